/*
 * Shows a one-to-one chat screen with another user. It loads stored history from the local
 * database, sends text and beeps as local broadcasts to the chat service, and appends incoming
 * messages that arrive on a local broadcast named after the peer. onResume works out the peer from
 * one of four intent extras, sets the peer's status, registers the receivers (onPause unregisters
 * them) and decides whether to show the add/block bar. For a peer not stored locally, GetProfile
 * fetches the profile from the server and saves it as unknown. actionFriend sends add, block and
 * unblock requests; on an "ok" result it updates the stored friend status and the block, add,
 * unknownBlocked and friendBlocked flags that gate sending.
 */
package com.torlalin.carbeep;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlalin.carbeep.adapter.ChatAdapter;
import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.fragment.ChatsFragment;
import com.torlalin.carbeep.objects.Chat;
import com.torlalin.carbeep.objects.MyFriend;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.service.XMPPChatService;
import com.torlalin.carbeep.utilities.JSONParser;
import com.torlalin.carbeep.utilities.Logcat;
import com.torlalin.carbeep.utilities.Utility;
import com.torlalin.carbeep.utilities.XMPPUtils;
import com.torlalin.carbeep.objects.Global;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.json.JSONObject;

public class ChatActivity extends SherlockActivity {

	private static final String tag = "ChatActivity";
	/**
	 * Static, so it is shared by every instance; onResume reloads it from preferences before any
	 * database call uses it.
	 */
	private static String userId = "";
	public final static String MALE = "Male";
	public final static String FEMALE = "Female";

	private ActionBar mActionBar;
	private TextView textActionBar;
	private ListView listChat;
	private EditText editMessage;
	private ImageButton buttonSend, buttonBeep;
	private Button buttonAdd, buttonBlock;
	private LinearLayout layoutAction;
	private ImageView imageUser;

	/**
	 * These profile values come from the intent, or from GetProfile, and are passed to
	 * DatabaseFunctions.addFriend when the peer is saved.
	 */
	private String userName = "";
	private String gender = ""; 
	private String mood = "";
	private int moodId = -1;
	private String profilePicUrl="";

	/**
	 * Set by setFriendStatus and stored with every outgoing message written to the database.
	 */
	private int userStatus;
	private String receiverUserId;
	/**
	 * Index into the static ChatsFragment.myFriends list, read only on the "chatsListPosition"
	 * path.
	 */
	private int friendListPosition;
	private MyFriend myFriend;
	/**
	 * Backs chatAdapter; the send, receive and beep paths append to it and then call
	 * notifyDataSetChanged.
	 */
	private ArrayList<Chat> chatMessages;
	private ChatAdapter chatAdapter;
	/**
	 * If block is true, the block button sends a block request; if false, it sends an unblock
	 * request. add tells actionFriend's result handler whether the request was an add or a
	 * block/unblock. If either blocked flag is true, send and beep open the unblock dialog
	 * instead.
	 */
	private boolean block = true,add = true,unknownBlocked=false,
			friendBlocked=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		initGlobal();	
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so the next onResume reads the new extras; myFriend is
		// cleared so a new list position is looked up again.
		setIntent(intent);
		myFriend = null;
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		Logcat.e(tag, "onResume");
		userId = PreferenceData.getStringPref("userId", this);
		Utility.removeNotifications(this);
		// Starts empty; fillListView then replaces it with the stored history, or with null if the
		// database returns none.
		chatMessages = new ArrayList<Chat>();
		// Four entry paths are checked in this order and only the first match is used; if none
		// matches, receiverUserId keeps its previous value.
		if (getIntent().hasExtra("myFriendUserName")) {
			userName = getIntent().getExtras().getString("myFriendUserName");
			textActionBar.setText(userName);
			receiverUserId = getIntent().getExtras().getString("userId");
			gender = getIntent().getExtras().getString("gender");
			setProfilePic(receiverUserId);
			fillListView(receiverUserId);
		} else if (getIntent().hasExtra("chatsListPosition")) {

			friendListPosition = getIntent().getExtras().getInt("chatsListPosition");
			// The friend is fetched from the shared list only once per intent, so later resumes
			// reuse the same object even if the list changes.
			if (myFriend == null) {
				myFriend = ChatsFragment.myFriends.get(friendListPosition);
			}
			userName = myFriend.getUserName();
			gender = myFriend.getGender();
			textActionBar.setText(userName);
			receiverUserId = myFriend.getUserId();
			Logcat.e(tag, "userName : " + userName);
			Logcat.e(tag, "receiverUserId : " + receiverUserId);
			fillListView(receiverUserId);
			setProfilePic(receiverUserId);

		} else if (getIntent().hasExtra("senderUserId")) {
			receiverUserId = getIntent().getExtras().getString("senderUserId");
			userName = getIntent().getExtras().getString("senderName");
			textActionBar.setText(userName);
			fillListView(receiverUserId);
			setProfilePic(receiverUserId);

		} else if (getIntent().hasExtra("searchUserId")) {
			receiverUserId = getIntent().getExtras().getString("searchUserId");
			userName = getIntent().getExtras().getString("userName");
			gender= getIntent().getExtras().getString("gender");
			textActionBar.setText(userName);
			fillListView(receiverUserId);
			setProfilePic(receiverUserId);

		}
		setFriendStatus();
		DatabaseFunctions.updateMessageStatus(receiverUserId, userId, 0, 1);
		// The action name includes the peer id, so only this peer's messages reach receiverChat.
		// Receivers are registered on every resume and unregistered in onPause, so they stay
		// paired.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverChat, new IntentFilter("chatBroadcastReceive"+ receiverUserId));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverRosterUpdated, new IntentFilter("actionRosterUpdated"));
		// A peer not stored as friend or unknown gets the action bar and a server profile lookup;
		// GetProfile then stores the peer as UNKNOWN.
		if(!DatabaseFunctions.isFriendOrUnkown(receiverUserId, userId)){
			layoutAction.setVisibility(View.VISIBLE);
			if(Utility.isOnline(this)){
				String url =Global.SERVER_URL + "GetProfileByDeviceID.aspx?userid="+Uri.encode(receiverUserId);
				new GetProfile().execute(url);
			}else{
				Toast.makeText(this, R.string.network_not_available, Toast.LENGTH_LONG).show();
			}
		}else{
			if(DatabaseFunctions.isUnknownNotBlocked(receiverUserId, userId)){
				layoutAction.setVisibility(View.VISIBLE);
			}else if(DatabaseFunctions.isUnknownBlocked(receiverUserId, userId)){
				layoutAction.setVisibility(View.VISIBLE);
				buttonBlock.setText(R.string.unblock);
				block=false;
				unknownBlocked=true;
			}else if(DatabaseFunctions.isFriendBlocked(receiverUserId, userId)){
				friendBlocked=true;
			}
		}
		super.onResume();
	}

	private void setProfilePic(String receiverUserId) {
		// This local variable shadows the profilePicUrl field, so the field is not changed here.
		String profilePicUrl= DatabaseFunctions.getProfilePic(receiverUserId, userId);
		int defaultProfilePic;
		// Gender only chooses the fallback image; null or any value other than "Male" or "Female"
		// falls back to the male picture.
		if(gender!=null && gender.equals(MALE)){
			defaultProfilePic = R.drawable.profile_male;
		}
		else if(gender!=null && gender.equals(FEMALE)){
			defaultProfilePic = R.drawable.profile_female;
		}else{
			defaultProfilePic = R.drawable.profile_male;
		}
		if(profilePicUrl!=null && !profilePicUrl.isEmpty()){
			// Picasso shows the default while loading and on error, and scales the image to 50x50
			// with a center crop to fit the action bar.
			Picasso.with(this).load(profilePicUrl)
			.placeholder(defaultProfilePic).resize(50, 50)
			.centerCrop().error(defaultProfilePic).into(imageUser);
		}else{
			imageUser.setImageResource(defaultProfilePic);
		}

	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverChat);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverRosterUpdated);
		super.onPause();		
	}

	private void initGlobal() {

		mActionBar = getSupportActionBar();
		mActionBar.setTitle("");
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setIcon(R.drawable.blank);

		mActionBar.setDisplayShowCustomEnabled(true);
		// The action bar title is a custom view holding the peer's name and picture; textActionBar
		// and imageUser must be bound here before onResume writes to them.
		View view = LayoutInflater.from(this).inflate(R.layout.layout_chat_actionbar_title, null);
		textActionBar = (TextView) view.findViewById(R.id.text_actionbar_title);
		imageUser= (ImageView) view.findViewById(R.id.image_user);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				Gravity.CENTER);
		mActionBar.setCustomView(view, params);


		listChat = (ListView) findViewById(R.id.list_chat);
		editMessage = (EditText) findViewById(R.id.edit_message);
		buttonSend = (ImageButton) findViewById(R.id.button_send);
		buttonBeep= (ImageButton) findViewById(R.id.button_beep);
		buttonAdd= (Button) findViewById(R.id.button_add);
		buttonBlock=(Button) findViewById(R.id.button_block);
		layoutAction=(LinearLayout) findViewById(R.id.layout_action);

		buttonSend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(!unknownBlocked && !friendBlocked){
					// Text is trimmed, so input of only spaces is not sent. The field is cleared
					// before sending, so a failure leaves no text to resend.
					String message = editMessage.getText().toString().trim();
					if (!message.isEmpty()) {
						long time = System.currentTimeMillis();
						editMessage.setText("");
						sendMessage(message, false, time);
					}
				}else{
					openUnknownBlockedDialog();
				}

			}
		});
		buttonBeep.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!unknownBlocked && !friendBlocked){
					sendBeep();
				}else{
					openUnknownBlockedDialog();
				}	
			}
		});

		buttonAdd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(Utility.isOnline(ChatActivity.this)){
					String url = Global.SERVER_URL+"AddFriend.aspx"+"?from_id="+Uri.encode(userId)+"&to_id="+Uri.encode(receiverUserId);
					// add is set before the task starts, so onPostExecute takes the friend-add
					// branch.
					add=true;
					new actionFriend().execute(url);
				}
				else{
					Toast.makeText(ChatActivity.this, R.string.network_not_available, Toast.LENGTH_LONG).show();
				}}
		});

		buttonBlock.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// add is cleared so the result is handled as block/unblock; block then picks the
				// endpoint.
				add=false;
				if(block){
					if(Utility.isOnline(ChatActivity.this)){
						String url_block = Global.SERVER_URL+"BlockFriend.aspx"+"?from_id="+Uri.encode(userId)+"&to_id="+Uri.encode(receiverUserId);
						new actionFriend().execute(url_block);
					}else{
						Toast.makeText(ChatActivity.this, R.string.network_not_available, Toast.LENGTH_LONG).show();
					}
				}else{
					if(Utility.isOnline(ChatActivity.this)){
						String url_block = Global.SERVER_URL+"UnBlockFriend.aspx"+"?from_id="+Uri.encode(userId)+"&to_id="+Uri.encode(receiverUserId);
						new actionFriend().execute(url_block);
					}else{
						Toast.makeText(ChatActivity.this, R.string.network_not_available, Toast.LENGTH_LONG).show();
					}
				}	

			}
		});

		imageUser.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intentProfile= new Intent(ChatActivity.this, FriendProfileActivity.class);
				intentProfile.putExtra("userName", userName);
				intentProfile.putExtra("searchUserId", receiverUserId);
				startActivity(intentProfile);

			}
		});

		listChat.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The copy dialog is shown only below Honeycomb. Returning false leaves the long
				// press unconsumed.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
					openCopyDialog(chatMessages.get(position).getMessage());
				}
				return false;
			}
		});


	}

	public void sendBeep() {
		try {
			// The localized beep string is the broadcast text; sendMessage stores a different "you
			// sent a beep" text locally.
			String message = getString(R.string.beep);
			long time = System.currentTimeMillis();
			sendMessage(message, true, time);
		} catch (Exception e) {
			Logcat.e(tag, "sendBeep Error : " + e.toString());
		}
	}

	private void openCopyDialog(final String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] copy = {getString(R.string.copy)};
		builder.setItems(copy, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				ClipboardManager clipboard = (ClipboardManager) getSystemService(
						Context.CLIPBOARD_SERVICE);
				// Uses the older android.text.ClipboardManager, which only takes plain text.
				clipboard.setText(text);
			}

		});
		AlertDialog imageAction = builder.create();
		imageAction.show();
	}

	private void openUnknownBlockedDialog(){
		Builder dialogBuilder = new AlertDialog.Builder(ChatActivity.this);
		dialogBuilder.setMessage( getString(R.string.blocked_contact_message) +" "+userName+ ".")
		.setPositiveButton(R.string.unblock,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				// Setting add and block to false makes actionFriend take the unblock branch, which
				// then clears whichever blocked flag is set.
				add=false;
				block=false;
				if(Utility.isOnline(ChatActivity.this)){
					String url_block = Global.SERVER_URL+"UnBlockFriend.aspx"+"?from_id="+Uri.encode(userId)+"&to_id="+Uri.encode(receiverUserId);
					new actionFriend().execute(url_block);
				}else{
					Toast.makeText(ChatActivity.this, R.string.network_not_available, Toast.LENGTH_LONG).show();
				}
			}
		})
		.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}

	private void fillListView(String friendUserId) {
		try{
			// When the database returns null, chatMessages becomes null and the old adapter stays
			// attached; any exception here is silently ignored.
			chatMessages = DatabaseFunctions.getChatHistoryForFriendId(friendUserId, userId);
			if (chatMessages != null) {
				chatAdapter = new ChatAdapter(chatMessages, this);
				listChat.setAdapter(chatAdapter);
			}
		}catch(Exception e){

		}
	}

	private void addMessage(String message, long time) {
		try {
			Logcat.e(tag, "Message Received : " + message);
			// The message is stored under receiverUserId, not the sender id from the broadcast; it
			// is shown only if the broadcast action matched this peer. If chatAdapter or
			// chatMessages is null, the exception is caught and logged.
			chatMessages.add(new Chat(receiverUserId, time, message, 2, 1));
			chatAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			Logcat.e(tag, "addMessage Error : " + e.toString());
		}

	}
	private void addBeep(String senderUserId, long time) {
		try {
			// Beeps use the sender id from the broadcast and a fixed localized text, not any text
			// from the intent.
			chatMessages.add(new Chat(senderUserId, time, getString(R.string.beep_message), 4, 1));
			chatAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			try {
				Logcat.e(tag, "addBeep Error : " + e.toString());
			} catch (Exception e2) {
			}
		}

	}

	private void sendMessage(String message, boolean isBeep, long time) {
		// The chat service picks up this local broadcast to do the actual sending; this activity
		// only writes locally and notifies.
		Intent chatIntent = new Intent("chatBroadcastSend");
		chatIntent.putExtra("chatUserId", receiverUserId);
		chatIntent.putExtra("chatMessage", message);
		// The send time is also stored in the database as a string, for example 1700000000000L
		// becomes "1700000000000".
		chatIntent.putExtra("Time", time);
		if (isBeep) {
			chatIntent.putExtra("chatAction", XMPPChatService.ACTION_TYPE_BEEP);
			// A beep stores and shows the localized "you sent a beep" text, while the broadcast
			// carries the beep string with ACTION_TYPE_BEEP.
			DatabaseFunctions.addChatMessage(receiverUserId, userId,
					getString(R.string.you_sent_a_beep), time + "",
					3, 2, userStatus);
			chatMessages.add(new Chat(receiverUserId, time,getString(R.string.you_sent_a_beep), 3, 3));
		} else {
			chatIntent.putExtra("chatAction", XMPPChatService.ACTION_TYPE_MESSAGE);
			DatabaseFunctions.addChatMessage(receiverUserId, userId, message, time + "",
					1, 2, userStatus);
			chatMessages.add(new Chat(receiverUserId, time, message, 1, 2));
		}

		// The database and list are updated before the broadcast, so the message appears even if
		// the service never processes it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(chatIntent);
		chatAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returns true without adding items, so the options menu is empty apart from the home
		// button.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			closeActivity();
		}
		return super.onOptionsItemSelected(item);
	}

	private void closeActivity() {

		// Only the "senderUserId" entry path opens HostActivity before finishing, with an extra
		// naming the chat service; the other paths just finish.
		if (getIntent().hasExtra("senderUserId")) {
			Intent intentHost = new Intent(this, HostActivity.class);
			intentHost.putExtra("XMPPChatService", "XMPPChatService");
			startActivity(intentHost);
		}
		finish();

	}

	private void setFriendStatus() {
		// When the roster shows the peer online, status is ONLINE. Otherwise, OFFLINE is chosen
		// only when the device has network and the XMPP connection exists and is connected and
		// authenticated; every other case gives ONLINE.
		if (isOnline(receiverUserId)) {
			userStatus = XMPPChatService.ONLINE;
		} else {
			if (Utility.isOnline(this)) {
				if (!(XMPPChatService.getConnection() != null
						&& XMPPChatService.getConnection().isConnected() && XMPPChatService
						.getConnection().isAuthenticated())) {
					userStatus = XMPPChatService.ONLINE;
				} else {
					userStatus = XMPPChatService.OFFLINE;
				}
			} else {
				userStatus = XMPPChatService.ONLINE;

			}
		}
	}

	private boolean isOnline(String user) {
		boolean online = true;
		if (XMPPChatService.getRoster() != null) {
			// The roster is keyed by full JID; for example, user "42" becomes "42@" followed by
			// XMPPChatService.SERVER_NAME.
			Presence availability = XMPPChatService.getRoster().getPresence(user + "@" + XMPPChatService.SERVER_NAME);

			Mode userMode = availability.getMode();
			// Mode and availability are reduced to one of the service's status codes, and only
			// ONLINE counts as online.
			int presenceMode = XMPPUtils.getPresenceMode(userMode,
					availability.isAvailable());

			if (presenceMode == XMPPChatService.ONLINE) {
				online = true;
			} else {
				online = false;
			}
		} else {
			// With no roster, for example before the service has connected, the peer is treated as
			// offline.
			online = false;
		}

		return online;
	}

	private BroadcastReceiver receiverChat = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Logcat.e(tag, "Chat Broadcast Received");
			// Extras are checked in order: text message, then beep, then status update; a status
			// update only redraws the list.
			if (intent.hasExtra("chatMessage")) {
				String senderUserId = intent.getExtras().getString(
						"chatUserId");
				String message = intent.getExtras().getString(
						"chatMessage");
				long time = intent.getExtras().getLong("Time");
				addMessage(message, time);
			} else if (intent.hasExtra("chatMessageBeep")) {
				String senderUserId = intent.getExtras().getString(
						"chatUserId");
				long time = intent.getExtras().getLong("Time");
				addBeep(senderUserId, time);
			}else if(intent.hasExtra("chatStatusUpdate")){
				chatAdapter.notifyDataSetChanged();
			}

		}
	};	

	private BroadcastReceiver receiverRosterUpdated = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Logcat.e(tag, "received roster updated");
			// Recomputes userStatus so messages sent later store the peer's current presence.
			setFriendStatus();
		}
	};

	class GetProfile extends AsyncTask<String, Void, JSONObject> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			// The dialog is created only once per task and cannot be cancelled, so the screen is
			// blocked until onPostExecute dismisses it.
			if (pd == null) {
				pd = new ProgressDialog(ChatActivity.this);
			}
			pd.setMessage(getString(R.string.loading));
			pd.setCancelable(false);
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject object= null;
			JSONParser jparser = new JSONParser();
			try {
				Logcat.e(tag, "GetProfile Url : "+params[0]);
				// Any network or parse error is swallowed and null is returned; onPostExecute then
				// throws on result.has, and that exception is caught and logged.
				object = jparser.getJSONFromUrl(params[0], null);
			} catch (Exception e) {
			}
			return object;		
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try{
				pd.dismiss();
				if(result.has("Result")&& !result.isNull("Result")){
					JSONObject json= result.getJSONObject("Result");

					// Each field overwrites the activity's value only when it is present and not
					// null; otherwise values from the intent are kept.
					if(json.has("ProfilePic")&& !json.isNull("ProfilePic")){
						profilePicUrl= json.getString("ProfilePic");
					}

					if(json.has("UserName")&& !json.isNull("UserName")){
						userName=json.getString("UserName");
					}

					if(userName!=null && userName.length()>0){
						textActionBar.setText(userName);
					}

					if(json.has("Gender")&& !json.isNull("Gender")){
						gender=json.getString("Gender");
					}
					
					if(json.has("Mood")&&!json.isNull("Mood")){
						mood= json.getString("Mood");
					}

					if(json.has("IDMood")&& !json.isNull("IDMood")){
						moodId= json.getInt("IDMood");
					}

					int defaultProfilePic;
					if(gender.equals(MALE)){
						defaultProfilePic = R.drawable.profile_male;
					}
					else if(gender.equals(FEMALE)){
						defaultProfilePic = R.drawable.profile_female;
					}else{
						// Unlike setProfilePic, an unmatched gender falls back to the search
						// default picture here.
						defaultProfilePic = R.drawable.profile_search_default;
					}

					if(profilePicUrl!=null && !profilePicUrl.isEmpty()){
						Picasso.with(ChatActivity.this).load(profilePicUrl).resize(50, 50).centerCrop()
						.placeholder(defaultProfilePic).error(defaultProfilePic).into(imageUser);
					}else{
						imageUser.setImageResource(defaultProfilePic);
					}

					// Saves the peer as UNKNOWN with -1.0 for that argument, so the next onResume
					// treats the peer as a stored unknown instead of fetching again.
					DatabaseFunctions.addFriend(receiverUserId, userId, userName, DatabaseFunctions.UNKNOWN, profilePicUrl, -1.0, gender, mood, moodId);
				}
			}catch(Exception e){
				Logcat.e(tag, "getProfile Error : "+e.toString());

			}
			super.onPostExecute(result);

		}
	}

	class actionFriend extends AsyncTask<String, Void, JSONObject> {

		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			// A new dialog is created on every run, because a new task object is created on each
			// button press.
			pd = new ProgressDialog(ChatActivity.this);
			pd.setMessage(getString(R.string.processing_please_wait));
			pd.setCancelable(false);
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject object= null;
			JSONParser jparser = new JSONParser();
			try {
				Logcat.e(tag, "actionFriend url : "+params[0]);
				object = jparser.getJSONFromUrl(params[0], null);
			} catch (Exception e) {
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				pd.dismiss();
				if(result!=null){
					if(result.has("Result")&& !result.isNull("Result")){
						// Only the exact string "ok" counts as success; any other Result text is
						// shown to the user as a toast.
						if(result.getString("Result").equals("ok")){
							if(add){
								// When the peer is already stored, only the status changes: a
								// blocked unknown becomes FRIEND_BLOCKED, anything else becomes
								// FRIEND. Otherwise a new FRIEND row is inserted from the cached
								// profile fields.
								if(DatabaseFunctions.isFriendOrUnkown(receiverUserId, userId)){
									if(DatabaseFunctions.isUnknownBlocked(receiverUserId, userId)){
										DatabaseFunctions.updateFriendStatus(receiverUserId, userId, DatabaseFunctions.FRIEND_BLOCKED);
									}else{
										DatabaseFunctions.updateFriendStatus(receiverUserId, userId, DatabaseFunctions.FRIEND);
									}
								}else{
									DatabaseFunctions.addFriend(receiverUserId, userId, userName, DatabaseFunctions.FRIEND, profilePicUrl, -1.0, gender, mood, moodId);
								}
								layoutAction.setVisibility(View.GONE);
							}else{
								// block still holds the pre-request value here: true means a block
								// just succeeded, so the label flips to Unblock and sending is
								// disabled.
								if(block){
									buttonBlock.setText(R.string.unblock);
									unknownBlocked=true;
									DatabaseFunctions.updateFriendStatus(receiverUserId, userId, DatabaseFunctions.UNKNOWN_BLOCKED);
									block=false;
								}else{
									// After an unblock, the peer goes back to UNKNOWN if it was a
									// blocked unknown, or to FRIEND if it was a blocked friend;
									// the button label changes only in the unknown case.
									if(unknownBlocked){
										unknownBlocked=false;
										DatabaseFunctions.updateFriendStatus(receiverUserId, userId, DatabaseFunctions.UNKNOWN);
										buttonBlock.setText(R.string.block);
										block=true;
									}else if(friendBlocked){
										friendBlocked=false;
										DatabaseFunctions.updateFriendStatus(receiverUserId, userId, DatabaseFunctions.FRIEND);
									}
								}
							}
						}else{
							Toast.makeText(ChatActivity.this, result.getString("Result"), Toast.LENGTH_LONG).show();
						}
					}
				}else{
					// A null result means the request or parsing failed in doInBackground; a
					// response without a Result value is ignored silently.
					Utility.serverError(ChatActivity.this);
				}
			} catch (Exception e) {
				Logcat.e(tag, "actionFriend Error : "+e.toString());

			}
			super.onPostExecute(result);
		}

	}
}
