/*
 * Shows the signed-in user's friends, or their blocked contacts, from the local database in a
 * list. From that list the user can open a chat, view a profile, block or unfriend. When the view
 * is created, a server fetch starts that reconciles the remote friend list into the database and
 * reloads the list if rows were added or dropped. Static lists are shared by all members:
 * myFriends backs the adapter and is narrowed by search, myFriendsAll keeps the unfiltered set,
 * and userList holds id/name pairs in the same order as myFriends. The getMyFriends flag switches
 * between friends mode and blocked mode, and local broadcasts refresh the badge and rows while the
 * screen is resumed.
 */
package com.torlalin.carbeep.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlalin.carbeep.ChatActivity;
import com.torlalin.carbeep.FriendProfileActivity;
import com.torlalin.carbeep.HostActivity;
import com.torlalin.carbeep.R;
import com.torlalin.carbeep.adapter.ListMenuAdapter;
import com.torlalin.carbeep.adapter.MyFriendListAdapter;
import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.objects.Chat;
import com.torlalin.carbeep.objects.MyFriend;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.objects.UserIdAndName;
import com.torlalin.carbeep.utilities.JSONParser;
import com.torlalin.carbeep.utilities.Logcat;
import com.torlalin.carbeep.utilities.Utility;
import com.torlalin.carbeep.objects.Global;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Most list state is static, so it outlives any one instance and other classes can reach it
 * directly.
 */
public class MyFriendsFragment extends SherlockFragment {

	private ListView listMyFriends;
	/**
	 * myFriends is the list handed to the adapter; myFriendsAll is the full set for the current
	 * mode, rebuilt on each loadFriendList so filter can restore it.
	 */
	public static ArrayList<MyFriend> myFriends, myFriendsAll;
	private MyFriendListAdapter myFriendsAdapter;
	/**
	 * Kept index-aligned with myFriends: rebuilt by loadFriendList and filter, and trimmed at the
	 * same index after a block or unfriend.
	 */
	public static ArrayList<UserIdAndName> userList;
	/**
	 * True from view creation or resume until pause; fillListView and the server reconciliation
	 * skip list updates while it is false.
	 */
	private boolean activityRunning = false;
	private ActionBar mActionBar;
	public static String userId = "";
	private int mNotificationCount;
	private TextView textActionBar, textEmpty;
	private static int listPosition;
	/**
	 * Chosen action shared by the options dialog, the confirmation dialog and actionFriend's
	 * result handler: true means unfriend, false means block.
	 */
	private static boolean unfriend;
	/**
	 * True selects friends mode, false selects blocked mode; the options menu item toggles it.
	 */
	public static boolean getMyFriends;
	public static final String tag = "MyFriendsFragment";
	/**
	 * Intent extra keys read by ChatActivity and FriendProfileActivity.
	 */
	public static final String USER_NAME = "myFriendUserName";
	public static final String USER_ID = "userId";
	public static final String GENDER = "gender";
	public static final String FRIEND_LIST_POSITION = "friendListPosition";
	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		HostActivity.currentFragment = HostActivity.FRIENDS;
		mView = inflater.inflate(R.layout.fragment_friends, null);
		setHasOptionsMenu(true);
		activityRunning = true;
		// The user id is read before initGlobal because every database query and server URL below
		// is keyed on it.
		userId = PreferenceData.getStringPref("userId",
				getActivity());
		initGlobal();
		return mView;
	}

	@Override
	public void onResume() {
		activityRunning = true;
		showNotification();
		// Both receivers are registered here and unregistered in onPause, so they only fire while
		// the fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				receiverRosterUpdated,
				new IntentFilter("actionRosterUpdated"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				receiverNotification,
				new IntentFilter("chatBroadcastNotification"));
		// A fresh list is needed because loadFriendList appends to myFriends rather than replacing
		// it; each resume rebuilds from the database, so changes made on other screens show on
		// return.
		myFriends = new ArrayList<MyFriend>();
		loadFriendList();
		super.onResume();
	}

	@Override
	public void onPause() {
		activityRunning = false;
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				receiverRosterUpdated);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				receiverNotification);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// myFriends is static, so it is emptied here rather than left holding rows after the
		// fragment is gone.
		if (myFriends != null) {
			myFriends.clear();
		}
		super.onDestroy();
	}

	private void initGlobal() {
		mActionBar = getSherlockActivity().getSupportActionBar();
		mActionBar.setTitle("");
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setHomeButtonEnabled(true);
		// A custom view with a centered title replaces the default action bar title.
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.layout_actionbar_title, null);
		textActionBar = (TextView) view.findViewById(R.id.text_actionbar_title);
		textActionBar.setText(R.string.my_friends);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(Gravity.CENTER);
		mActionBar.setCustomView(view, params);
		textEmpty = (TextView) mView.findViewById(R.id.text_empty);
		listMyFriends = (ListView) mView.findViewById(R.id.list_requests);
		// The ListView shows text_empty whenever its adapter has no rows.
		listMyFriends.setEmptyView(textEmpty);
		// Each new view starts in friends mode.
		getMyFriends = true;
		if (Utility.isOnline(getActivity())) {
			// The fetch runs asynchronously and only updates the database when it finishes; the
			// lines below immediately show what is already stored locally.
			new getMyFriends().execute();
		} else {
			Toast.makeText(getActivity(), R.string.network_not_available,
					Toast.LENGTH_LONG).show();
		}
		myFriends = new ArrayList<MyFriend>();
		loadFriendList();
		listMyFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped row is stored, but options open only in friends mode, so taps in
				// blocked mode do nothing.
				listPosition = position;
				if (getMyFriends) {
					showFriendOptions(position);
				}
			}
		});
	}

	/**
	 * Reads the current mode's rows from the database and builds a copy of each with its last
	 * message and unread count. It appends the copies to myFriends, rebuilds userList and
	 * myFriendsAll, then attaches the adapter. Any exception is logged and leaves the lists partly
	 * filled.
	 */
	private void loadFriendList() {
		try {
			ArrayList<MyFriend> friends = null;
			if (getMyFriends) {
				textEmpty.setText(getResources().getString(R.string.no_friends));
				friends = DatabaseFunctions.getFriendsListForStatus(DatabaseFunctions.FRIEND, userId);
			} else {
				textEmpty
						.setText(getResources().getString(R.string.no_blocked_contacts));
				// Blocked mode merges two statuses: blocked friends come first, then blocked users
				// who were not friends.
				friends = DatabaseFunctions.getFriendsListForStatus(DatabaseFunctions.FRIEND_BLOCKED, userId);
				ArrayList<MyFriend> unknownBlocked = DatabaseFunctions
						.getFriendsListForStatus(DatabaseFunctions.UNKNOWN_BLOCKED, userId);
				if (unknownBlocked != null && unknownBlocked.size() > 0) {
					for (MyFriend unknown : unknownBlocked) {
						friends.add(unknown);
					}
				}
			}
			// When the query returns nothing, userList keeps its previous contents, while
			// myFriendsAll is still reset below.
			if (friends != null && friends.size() > 0) {
				Logcat.e(tag, "friends size : " + friends.size());
				userList = new ArrayList<UserIdAndName>();
				for (MyFriend myFriend : friends) {
					MyFriend friend = new MyFriend();
					friend.setUserId(myFriend.getUserId());
					friend.setUserName(myFriend.getUserName());
					friend.setStatus(myFriend.getStatus());
					friend.setProfilePic(myFriend.getProfilePic());
					friend.setDistance(myFriend.getDistance());
					friend.setGender(myFriend.getGender());
					friend.setMood(myFriend.getMood());
					friend.setMoodId(myFriend.getMoodId());
					// The last chat message fills the preview text and time; friends with no
					// stored chat keep those fields unset.
					Chat chat = DatabaseFunctions.getLastMessageForUser(
							myFriend.getUserId(), userId);
					if (chat != null) {
						friend.setLastMessage(chat.getMessage());
						friend.setLastMessageTime(chat.getMessageTimeMill());
					}
					friend.setTotalUnreadMessages(DatabaseFunctions
							.getTotalUnreadForFriendId(friend.getUserId(), userId));
					myFriends.add(friend);
					userList.add(new UserIdAndName(myFriend.getUserId(), myFriend
							.getUserName()));
				}
				Logcat.e(tag, "userList size : " + userList.size());
			}
			// Taken after loading so filter can restore the full list; it holds the same MyFriend
			// objects as myFriends.
			myFriendsAll = new ArrayList<MyFriend>();
			myFriendsAll.addAll(myFriends);
			// fillListView attaches an adapter only for a non-empty list; setFriendStatus then
			// redraws rows in friends mode.
			fillListView();
			setFriendStatus();
		} catch (Exception e) {
			Logcat.e(tag, "loadFriendList Error : " + e.toString());
		}
	}

	/**
	 * The parameter shadows the static listPosition, and the handlers use the parameter. The
	 * option rows come from R.array.my_friends_options and are matched by index in the switch, so
	 * that array's order must stay chat, profile, block, unfriend.
	 */
	public void showFriendOptions(final int listPosition) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_options);
		ListView listOptions = (ListView) dialog.findViewById(R.id.list_options);
		TextView textTitle = (TextView) dialog.findViewById(R.id.text_title);
		textTitle.setText(myFriends.get(listPosition).getUserName());
		ListMenuAdapter menuAdapter = new ListMenuAdapter(getActivity(),
				getActivity().getResources().getStringArray(R.array.my_friends_options),
				tag);
		listOptions.setAdapter(menuAdapter);
		listOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				switch (position) {
				case 0:
					// The chat gets the friend's name, id and gender. The host then switches to
					// the chats screen, so leaving the chat lands there.
					Intent intentChat = new Intent(getActivity(), ChatActivity.class);
					intentChat.putExtra(USER_NAME,
							myFriends.get(listPosition).getUserName());
					intentChat.putExtra(USER_ID, myFriends.get(listPosition).getUserId());
					intentChat.putExtra(GENDER, myFriends.get(listPosition).getGender());
					startActivity(intentChat);
					openChatsFragment();
					dialog.dismiss();
					break;
				case 1:
					Intent intentProfile = new Intent(getActivity(),
							FriendProfileActivity.class);
					// The profile screen receives only the row index, not the user id.
					intentProfile.putExtra(FRIEND_LIST_POSITION, listPosition);
					startActivity(intentProfile);
					dialog.dismiss();
					break;
				case 2:
					// The flag is set before the confirmation opens because both the confirm
					// handler and the server result read it.
					unfriend = false;
					openActionDialog(listPosition, getActivity().getString(R.string.block),
							getActivity().getString(R.string.block_message));
					dialog.dismiss();
					break;
				case 3:
					unfriend = true;
					openActionDialog(listPosition,
							getActivity().getString(R.string.unfriend),
							getActivity().getString(R.string.unfriend_message));
					dialog.dismiss();
					break;
				}
			}
		});
		dialog.show();
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		try {
			// Pre-Honeycomb devices need the Sherlock menu inflater
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				inflater = getSherlockActivity().getSupportMenuInflater();
			}
			inflater.inflate(R.menu.friends, menu);
			// The badge shows mNotificationCount and is hidden at zero; showNotification
			// invalidates the menu so this method runs again with the new count.
			MenuItem item = menu.findItem(R.id.action_chat_notification);
			View chatNotification = item.getActionView();
			final TextView mTextNotificationNumber = (TextView) chatNotification
					.findViewById(R.id.text_number);
			if (mNotificationCount > 0) {
				mTextNotificationNumber.setText("" + mNotificationCount);
				mTextNotificationNumber.setVisibility(View.VISIBLE);
			} else {
				mTextNotificationNumber.setVisibility(View.GONE);
			}
			chatNotification.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openChatsFragment();
				}
			});
			SearchManager searchManager = (SearchManager) getActivity().getSystemService(
					Context.SEARCH_SERVICE);
			// Below Honeycomb the action view is the Sherlock SearchView, otherwise the platform
			// one. Both filter on every keystroke and return false on submit so default handling
			// still runs.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				final SearchView searchView = (SearchView) menu
						.findItem(R.id.action_search).getActionView();
				searchView.setSearchableInfo(searchManager
						.getSearchableInfo(getActivity().getComponentName()));
				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String query) {
						return false;
					}

					@Override
					public boolean onQueryTextChange(String newText) {
						filter(newText);
						return false;
					}
				});
			} else {
				final android.widget.SearchView searchView = (android.widget.SearchView) menu
						.findItem(R.id.action_search).getActionView();
				searchView.setSearchableInfo(searchManager
						.getSearchableInfo(getActivity().getComponentName()));
				searchView
						.setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {
							@Override
							public boolean onQueryTextSubmit(String query) {
								return false;
							}

							@Override
							public boolean onQueryTextChange(String newText) {
								filter(newText);
								return false;
							}
						});
			}
		} catch (Exception e) {
			Logcat.e(tag, "onCreateOptionMenu Error : " + e.toString());
		}
		// Runs even when inflating or wiring the menu threw.
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Lowercases the query with the default locale and keeps names that contain it; for example
	 * "an" keeps "Dan" and "ANNA". An empty query restores everything. Nothing happens until an
	 * adapter exists.
	 */
	public void filter(String charText) {
		charText = charText.toLowerCase(Locale.getDefault());
		if (myFriends != null && myFriendsAll != null && myFriendsAdapter != null) {
			// The same list object given to the adapter is refilled in place, then the adapter is
			// notified.
			myFriends.clear();
			if (charText.length() == 0) {
				myFriends.addAll(myFriendsAll);
			} else {
				for (MyFriend myFriend : myFriendsAll) {
					if (myFriend.getUserName().toLowerCase(Locale.getDefault())
							.contains(charText)) {
						myFriends.add(myFriend);
					}
				}
			}
			// Rebuilt so userList indices match the filtered rows.
			userList = new ArrayList<UserIdAndName>();
			for (MyFriend myFriend : myFriends) {
				userList.add(new UserIdAndName(myFriend.getUserId(), myFriend.getUserName()));
			}
			myFriendsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Toggles the mode and swaps the title. The item's icon and label switch to name the other
		// mode, for example "My friends" while blocked contacts are shown.
		if (item.getItemId() == R.id.action_blocked_friends) {
			if (getMyFriends) {
				getMyFriends = false;
				textActionBar.setText(R.string.blocked_friends);
				item.setIcon(R.drawable.ic_list);
				item.setTitle(R.string.my_friends);
			} else {
				getMyFriends = true;
				textActionBar.setText(R.string.my_friends);
				item.setIcon(R.drawable.block_user_pic);
				item.setTitle(R.string.blocked_friends);
			}
			// Cleared first because loadFriendList appends to myFriends.
			clearList();
			loadFriendList();
		}
		return super.onOptionsItemSelected(item);
	}

	private void clearList() {
		if (myFriends != null) {
			myFriends.clear();
		}
		if (myFriendsAdapter != null) {
			myFriendsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds a new adapter on every call, but only while running and with at least one row.
	 */
	public void fillListView() {
		if (activityRunning && myFriends.size() > 0) {
			myFriendsAdapter = new MyFriendListAdapter(myFriends, getActivity());
			listMyFriends.setAdapter(myFriendsAdapter);
			Logcat.e(tag, "fillListView > friendListSize : " + myFriends.size());
		}
	}

	/**
	 * If a ChatsFragment entry is on the back stack, pops back to it; flag 0 keeps that entry
	 * itself. Otherwise it replaces the host container and records the step under the class name.
	 */
	private void openChatsFragment() {
		SherlockFragment fragment = new ChatsFragment();
		FragmentManager fragmentManager = getFragmentManager();
		boolean fragmentPopped = fragmentManager.popBackStackImmediate(fragment
				.getClass().getName(), 0);
		if (!fragmentPopped) {
			FragmentTransaction chatsTransaction = getFragmentManager()
					.beginTransaction();
			chatsTransaction.addToBackStack(fragment.getClass().getName());
			chatsTransaction.replace(R.id.frameLayout_host, fragment);
			chatsTransaction.commit();
		}
	}

	/**
	 * The positive button reuses the title text. Confirming builds the server URL from the user id
	 * and the friend id at position, then runs actionFriend with that URL and the position as a
	 * string.
	 */
	private void openActionDialog(final int position, String title, String message) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setMessage(message).setTitle(title)
				.setPositiveButton(title, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (unfriend) {
							// The unfriend flag picks the endpoint: UnfriendUser when true,
							// BlockFriend when false.
							String url_unfriend = Global.SERVER_URL + "UnfriendUser.aspx?from_id="
									+ PreferenceData.getStringPref("userId",
											getActivity()) + "&to_id="
									+ myFriends.get(position).getUserId();
							if (Utility.isOnline(getActivity())) {
								new actionFriend().execute(url_unfriend, position + "");
							} else {
								Toast.makeText(getActivity(), R.string.network_not_available,
										Toast.LENGTH_LONG).show();
							}
						} else {
							String url_block = Global.SERVER_URL + "BlockFriend.aspx?from_id="
									+ PreferenceData.getStringPref("userId",
											getActivity()) + "&to_id="
									+ myFriends.get(position).getUserId();
							if (Utility.isOnline(getActivity())) {
								new actionFriend().execute(url_block, position + "");
							} else {
								Toast.makeText(getActivity(), R.string.network_not_available,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	private BroadcastReceiver receiverNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showNotification();
		}
	};

	/**
	 * Counts notifications in the database and invalidates the options menu so onCreateOptionsMenu
	 * redraws the badge. It runs on resume and on each chatBroadcastNotification.
	 */
	private void showNotification() {
		mNotificationCount = DatabaseFunctions.getNotificationCount(
				userId);
		getActivity().supportInvalidateOptionsMenu();
	}

	private BroadcastReceiver receiverRosterUpdated = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logcat.e(tag, "received roster updated");
			// A roster update only redraws the rows; nothing is reloaded from the database.
			setFriendStatus();
		}
	};

	private void setFriendStatus() {
		try {
			if (getMyFriends && myFriendsAdapter != null) {
				myFriendsAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			Logcat.e(tag, "setFriendStatus Exception : " + e.toString());
		}
	}

	/**
	 * Takes the request URL in params[0] and the row index, as a decimal string, in params[1]. A
	 * non-cancelable progress dialog blocks the screen until the result is handled.
	 */
	class actionFriend extends AsyncTask<String, Void, JSONObject> {
		int listPosition;
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(getActivity());
			pd.setMessage(getActivity().getString(R.string.processing_please_wait));
			pd.setCancelable(false);
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject object = null;
			JSONParser jparser = new JSONParser();
			try {
				// Any exception from parsing the index or from the request leaves object null,
				// which onPostExecute treats as a server error.
				listPosition = Integer.valueOf(params[1]);
				object = jparser.getJSONFromUrl(params[0], null);
			} catch (Exception e) {
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				if (result != null && result.has("Result")
						&& !result.isNull("Result")) {
					// Success is a "Result" field equal to "ok"; any other value is shown to the
					// user as a toast.
					if (result.getString("Result").equals("ok")) {
						// Unfriending stores status UNKNOWN and blocking stores FRIEND_BLOCKED for
						// that friend.
						if (unfriend) {
							DatabaseFunctions.updateFriendStatus(
									myFriends.get(listPosition).getUserId(), userId,
									DatabaseFunctions.UNKNOWN);
							Toast.makeText(getActivity(), R.string.friend_removed,
									Toast.LENGTH_LONG).show();
						} else {
							DatabaseFunctions.updateFriendStatus(
									myFriends.get(listPosition).getUserId(), userId,
									DatabaseFunctions.FRIEND_BLOCKED);
							Toast.makeText(getActivity(), R.string.friend_blocked,
									Toast.LENGTH_LONG).show();
						}
						// The row is removed from myFriends, the removed object is also dropped
						// from myFriendsAll, and userList loses the same index so it stays
						// aligned.
						myFriendsAll.remove(myFriends.remove(listPosition));
						userList.remove(listPosition);
						myFriendsAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(getActivity(), result.getString("Result"),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Utility.serverError(getActivity());
				}
			} catch (Exception e) {
				Logcat.e(tag, "blockFriend Error : " + e.toString());
			}
			// Dismissed outside the try so the progress dialog also closes after an error.
			pd.dismiss();
			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches the server friend list for the user with the last saved coordinates, then reconciles
	 * it into the local database.
	 */
	class getMyFriends extends AsyncTask<String, Void, JSONObject> {
		String url;

		@Override
		protected void onPreExecute() {
			if (getMyFriends) {
				double lat = PreferenceData.getFloatPref("lat",
						getActivity());
				double lng = PreferenceData.getFloatPref("lng",
						getActivity());
				// A saved coordinate of 0.0 is sent as an empty value; for example lat 0.0 and lng
				// 2.5 give "&lat=&lng=2.5".
				url = Global.SERVER_URL + "GetMyFriendList.aspx?userid="
						+ PreferenceData.getStringPref("userId",
								getActivity()) + "&lat=" + (lat != 0.0 ? lat : "") + "&lng="
						+ (lng != 0.0 ? lng : "");
			}
			Logcat.e(tag, url);
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject object = null;
			JSONParser jparser = new JSONParser();
			try {
				object = jparser.getJSONFromUrl(url, null);
			} catch (Exception e) {
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			ArrayList<MyFriend> friendedList = null, unknownBlocked = null;
			try {
				if (result != null) {
					// Both the friend list and the unknown-blocked list must parse non-null before
					// any reconciliation happens.
					friendedList = MyFriend.getMyFriends(result, userId);
					unknownBlocked = MyFriend.getUnknownBlocked(result, userId);
				}
				if (friendedList != null && unknownBlocked != null) {
					boolean changed = false;
					ArrayList<MyFriend> localFriendList = DatabaseFunctions
							.getAllFriendsName(userId);
					if (localFriendList != null) {
						// First pass: each server friend already stored gets its distance, picture
						// and mood refreshed. Any friend not stored is inserted and marks changed.
						for (int i = 0; i < friendedList.size(); i++) {
							boolean friendStored = false;
							for (int j = 0; j < localFriendList.size(); j++) {
								if (friendedList.get(i).getUserId()
										.equals(localFriendList.get(j).getUserId())) {
									DatabaseFunctions.updateFriendDistance(
											friendedList.get(i).getUserId(), userId,
											friendedList.get(i).getDistance());
									DatabaseFunctions.updateFriendProfilePic(
											friendedList.get(i).getUserId(), userId,
											friendedList.get(i).getProfilePic());
									DatabaseFunctions.updateFriendMood(
											friendedList.get(i).getUserId(), userId,
											friendedList.get(i).getMood(),
											friendedList.get(i).getMoodId());
									friendStored = true;
									break;
								}
							}
							if (!friendStored) {
								changed = true;
								DatabaseFunctions.addFriend(
										friendedList.get(i).getUserId(), userId,
										friendedList.get(i).getUserName(),
										friendedList.get(i).getStatus(),
										friendedList.get(i).getProfilePic(),
										friendedList.get(i).getDistance(),
										friendedList.get(i).getGender(),
										friendedList.get(i).getMood(),
										friendedList.get(i).getMoodId());
							}
						}
						// Redraws the current rows after the stored fields change.
						if (myFriendsAdapter != null) {
							myFriendsAdapter.notifyDataSetChanged();
						}
						// Second pass: each stored row missing from the server list marks changed.
						// A friend drops to UNKNOWN and a blocked friend to UNKNOWN_BLOCKED; rows
						// with other statuses keep theirs.
						for (int i = 0; i < localFriendList.size(); i++) {
							boolean friendRemoved = true;
							for (int j = 0; j < friendedList.size(); j++) {
								if (localFriendList.get(i).getUserId()
										.equals(friendedList.get(j).getUserId())) {
									friendRemoved = false;
									break;
								}
							}
							if (friendRemoved) {
								changed = true;
								if (DatabaseFunctions.isFriend(
										localFriendList.get(i).getUserId(), userId)) {
									DatabaseFunctions.updateFriendStatus(
											localFriendList.get(i).getUserId(), userId,
											DatabaseFunctions.UNKNOWN);
								} else if (DatabaseFunctions.isFriendBlocked(
										localFriendList.get(i).getUserId(), userId)) {
									DatabaseFunctions.updateFriendStatus(
											localFriendList.get(i).getUserId(), userId,
											DatabaseFunctions.UNKNOWN_BLOCKED);
								}
							}
						}
					}
					// Unknown-blocked users only get their picture and mood refreshed; none are
					// inserted here.
					for (int i = 0; i < unknownBlocked.size(); i++) {
						DatabaseFunctions.updateFriendProfilePic(
								unknownBlocked.get(i).getUserId(), userId,
								unknownBlocked.get(i).getProfilePic());
						DatabaseFunctions.updateFriendMood(
								unknownBlocked.get(i).getUserId(), userId,
								unknownBlocked.get(i).getMood(), unknownBlocked.get(i).getMoodId());
					}
					// Reloads only when rows were added or dropped and the fragment is running.
					// For example, 3 server friends with 2 stored causes one insert and a reload.
					// The list is cleared first because loadFriendList appends.
					if (changed) {
						if (activityRunning) {
							if (myFriends != null) {
								myFriends.clear();
								if (myFriendsAdapter != null)
									myFriendsAdapter.notifyDataSetChanged();
							}
							loadFriendList();
						}
					}
				}
			} catch (Exception e) {
				Logcat.e(tag, "getMyFriends Error : " + e.toString());
			}
			super.onPostExecute(result);
		}
	}
}
