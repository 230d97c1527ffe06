/*
 * Shows the device holder's conversations: loadFriendList reads them from DatabaseFunctions, adds
 * each one's last message and unread count, sorts newest first and hands the list to
 * MyFriendsAdapter. State lives largely in static fields (userId, listPosition, myFriends,
 * myFriendsAll) that the search filter, the delete action and the block task all mutate by row
 * index. Local broadcasts, registered only between onResume and onPause, either redraw or fully
 * reload the list. Block and unblock go to the server through the actionFriend task, which on
 * success changes the local friend status and reloads.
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
import com.torlalin.carbeep.HostActivity;
import com.torlalin.carbeep.R;
import com.torlalin.carbeep.adapter.ListMenuAdapter;
import com.torlalin.carbeep.adapter.MyFriendsAdapter;
import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.objects.Chat;
import com.torlalin.carbeep.objects.MyFriend;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.utilities.JSONParser;
import com.torlalin.carbeep.utilities.Logcat;
import com.torlalin.carbeep.utilities.Utility;
import com.torlalin.carbeep.objects.Global;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.widget.SearchView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONObject;

public class ChatsFragment extends SherlockFragment{

	public static final String tag="ChatsFragment";
	
	private View mView;
	private ActionBar mActionBar;
	private TextView textActionBar,textEmpty;
	private ListView listMyFriends;
	private MyFriendsAdapter myFriendsAdapter;
	/**
	 * Set on every tap or long press; actionFriend reads it when constructed to pick the friend it
	 * acts on.
	 */
	private static int listPosition;
	/**
	 * userBlocked is set by showFriendOptions for the long-pressed row and block chooses delete
	 * (false) or block/unblock (true); both are read later by openActionDialog and actionFriend.
	 */
	private boolean userBlocked=false,block;
	public static String userId="";
	
	/**
	 * Backs the adapter and is changed in place by filter and delete, so adapter positions are
	 * indices into this list as currently filtered.
	 */
	public static ArrayList<MyFriend> myFriends;
	/**
	 * Unfiltered copy holding the same MyFriend objects, used to restore the list when the search
	 * text empties.
	 */
	public static ArrayList<MyFriend> myFriendsAll;
	public static final String LIST_POSITION="chatsListPosition";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		HostActivity.currentFragment=HostActivity.CHATS;
		mView=inflater.inflate(R.layout.fragment_friends, null);
		// Must be read before initGlobal, whose loadFriendList queries with this id.
		userId=PreferenceData.getStringPref("userId", getActivity());
		setHasOptionsMenu(true);
		initGlobal();
		return mView;
		
	}

	@Override
	public void onResume() {
		
		// Registered only while resumed, so broadcasts sent while paused are missed; the reload
		// here makes the first display load the list twice, once from initGlobal too.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverRosterUpdated, new IntentFilter("actionRosterUpdated"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverNotification, new IntentFilter("chatBroadcastNotification"));

		loadFriendList();
		
		super.onResume();
	}

	@Override
	public void onPause() {

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverRosterUpdated);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverNotification);
		
		super.onPause();
	}

	@Override
	public void onDestroy() {

		// The list is static, so any other holder of this reference sees it emptied.
		if(myFriends!=null)
			myFriends.clear();
		super.onDestroy();
	}
	
	private BroadcastReceiver receiverRosterUpdated= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logcat.e(tag,"received roster updated");
			// Only redraws existing rows; nothing is re-read from the database.
			setFriendStatus();
		}
	}; 
	
	private BroadcastReceiver receiverNotification= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Only notifications naming a chat user trigger a reload; emptying the old list first
			// makes the current adapter show nothing until the new one is built.
			if(intent.hasExtra("chatUserId"))
			{
				Logcat.e(tag,"refreshChatsList: ");
				if(myFriends!=null)
				{
					myFriends.clear();
					if(myFriendsAdapter!=null)
						myFriendsAdapter.notifyDataSetChanged();
				}					
				loadFriendList();
			}
		}
	}; 

	
	
	private void initGlobal() {
		
		Logcat.e("initGlobal", "initGlobal");
		mActionBar=getSherlockActivity().getSupportActionBar();
		mActionBar.setTitle("");
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setHomeButtonEnabled(true);
	    View view=LayoutInflater.from(getActivity()).inflate(R.layout.layout_actionbar_title, null);
	    textActionBar=(TextView) view.findViewById(R.id.text_actionbar_title);
	    textActionBar.setText(R.string.chats);
	    ActionBar.LayoutParams params = new ActionBar.LayoutParams(Gravity.CENTER);
	    mActionBar.setCustomView(view, params);
	    
	    textEmpty=(TextView) mView.findViewById(R.id.text_empty);
	    listMyFriends=(ListView) mView.findViewById(R.id.list_requests);
	    textEmpty.setText(R.string.no_chats);
	    
	    listMyFriends.setEmptyView(textEmpty);
	    
	    // The row index sent to ChatActivity points into myFriends as filtered at tap time.
	    listMyFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

                listPosition=position;
                Intent intentChat=new Intent(getActivity(),ChatActivity.class);
                intentChat.putExtra(LIST_POSITION, position);
                startActivity(intentChat);

          }
		});
	    
	    listMyFriends.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				listPosition=position;
				showFriendOptions(position);
				// Returning true consumes the long press so the plain click listener does not fire
				// too.
				return true;
			}
		});
	    loadFriendList();
		
	}

	/**
	 * Builds fresh MyFriend copies, costing two extra queries per conversation; if anything throws
	 * mid-loop, myFriends keeps the rows built so far while myFriendsAll and the adapter keep the
	 * older list.
	 */
	private void loadFriendList() {
	    
		try {
			
			
			ArrayList<MyFriend> myFriends_temp=DatabaseFunctions.getChatsList(userId);
			
			myFriends=new ArrayList<MyFriend>();
			MyFriend myFriend_t=null;
			Chat chat=null;
            for (MyFriend myFriend : myFriends_temp) {
            	
            	myFriend_t=new MyFriend();
            	myFriend_t.setUserId(myFriend.getUserId());
            	myFriend_t.setUserName(myFriend.getUserName());
            	myFriend_t.setProfilePic(myFriend.getProfilePic());
            	myFriend_t.setGender(myFriend.getGender());
            	
            	chat=DatabaseFunctions.getLastMessageForUser(myFriend.getUserId(),userId);
            	// With no stored message, the friend keeps MyFriend's default last message and
            	// time.
            	if(chat!=null)
            	{
            		myFriend_t.setLastMessage(chat.getMessage());
            		myFriend_t.setLastMessageTime(chat.getMessageTimeMill());
            	}
            	
            	myFriend_t.setTotalUnreadMessages(DatabaseFunctions.getTotalUnreadForFriendId(myFriend_t.getUserId(),userId));
            	myFriends.add(myFriend_t);
				
			}
			
			// Comparing o2 to o1 reverses natural order, so a conversation at time 2000 comes
			// before one at 1000.
			Collections.sort(myFriends, new Comparator<MyFriend>() {
			    public int compare(MyFriend o1, MyFriend o2) {
			    	return o2.getLastMessageTimeInMili().compareTo(o1.getLastMessageTimeInMili());
			    }
			});
	    	
			
			// Copied after sorting so a cleared search restores the same order.
			myFriendsAll=new ArrayList<MyFriend>();
			myFriendsAll.addAll(myFriends);
			
	    	fillListView();
	    	setFriendStatus();

		} catch (Exception e) {
			Logcat.e(tag,"loadFriendList Error : "+e.toString());
		}
	    
	}
	
	/**
	 * The parameter shadows the static userId, so the device holder's id is read as
	 * ChatsFragment.userId; only the first matching row is updated and the list is not re-sorted,
	 * and with no message the row shows "" and time 0.
	 */
	private void updateDisplayForFriend(String userId)
	{
		for (MyFriend myFriend : myFriends) {
			
			if(myFriend.getUserId().equals(userId))
			{
				Chat chat = DatabaseFunctions.getLastMessageForUser(userId,ChatsFragment.userId);
            	if(chat!=null)
            	{
            		Logcat.e(tag, "chat not null");
            		myFriend.setLastMessage(chat.getMessage());
            		myFriend.setLastMessageTime(chat.getMessageTimeMill());
            	}
            	else
            	{
            		Logcat.e(tag, "chat null");
            		myFriend.setLastMessage("");
            		myFriend.setLastMessageTime(0);
            	}
            	
            	myFriend.setTotalUnreadMessages(DatabaseFunctions.getTotalUnreadForFriendId(userId,ChatsFragment.userId));
            	if(myFriendsAdapter!=null)
            		myFriendsAdapter.notifyDataSetChanged();
            	
            	break;
			}
			
		}
	}
	
	@SuppressLint("NewApi") @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		try {
			
			// Below Honeycomb the Sherlock menu inflater and SearchView are needed; newer versions
			// use the platform SearchView, both wired to the same filter.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
				inflater = getSherlockActivity().getSupportMenuInflater();
			  
			inflater.inflate(R.menu.chats, menu);

			
			SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	        	
	        	SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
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
				
			}
			else
			{
				android.widget.SearchView searchView = (android.widget.SearchView) menu.findItem(R.id.action_search).getActionView();
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
				searchView.setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {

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
			Logcat.e(tag,"onCreateOptionMenu Error : "+e.toString());
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Case-insensitive substring match on user name using the default locale: "an" keeps "Dana"
	 * and "ANNA"; empty text restores every row. Does nothing until both lists and the adapter
	 * exist.
	 */
	public void filter(String charText) {
		charText=charText.toLowerCase(Locale.getDefault());
		
		if(myFriends!=null && myFriendsAll!=null && myFriendsAdapter!=null)
		{
			myFriends.clear();
			if (charText.length() == 0) {
				myFriends.addAll(myFriendsAll);
			} else 
			{
				for (MyFriend myFriend : myFriendsAll) 
				{
					if (myFriend.getUserName().toLowerCase(Locale.getDefault()).contains(charText)) 
					{
						myFriends.add(myFriend);
					}
				}
			}
			
			myFriendsAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The parameter shadows the static listPosition; option 0 deletes the conversation, option 1
	 * blocks or, when the user is already blocked, unblocks.
	 */
	public void showFriendOptions(final int listPosition)
	{
		final Dialog dialog=new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_options);
		
		final ListView listOptions=(ListView) dialog.findViewById(R.id.list_options);
		TextView textTitle=(TextView) dialog.findViewById(R.id.text_title);
		textTitle.setText(myFriends.get(listPosition).getUserName());
		
		String[] listEntries=getActivity().getResources().getStringArray(R.array.chatlist_options);
		
		if(DatabaseFunctions.isUserBlocked(myFriends.get(listPosition).getUserId(), userId))
		{
			userBlocked=true;
			// Only this local copy of the string array is changed to show the unblock label.
			listEntries[1]=getActivity().getResources().getString(R.string.unblock);
		}
		else
			userBlocked=false;

		ListMenuAdapter menuAdapter=new ListMenuAdapter(getActivity(), listEntries,tag);
		listOptions.setAdapter(menuAdapter);
		
		listOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
				switch (position) {
				case 0:
					block=false;
					openActionDialog(listPosition,getString(R.string.delete_conversation),getString(R.string.message_delete_chat));
					dialog.dismiss();
					break;
				case 1:
					block=true;
					if(userBlocked)
						openActionDialog(listPosition,getString(R.string.unblock),getString(R.string.unblock_message));
					else
						openActionDialog(listPosition,getString(R.string.block),getString(R.string.block_message));
						
					dialog.dismiss();
					break;

				default:
					break;
				}
			}
		});
		
		dialog.show();
		
		 
	    
	}
	
	
	private void clearList()
	{
		if(myFriends!=null)
			myFriends.clear();
		
		if(myFriendsAdapter!=null)
			myFriendsAdapter.notifyDataSetChanged();
	}

	public void fillListView()
	{
		// A new adapter is built when there are rows or one already exists; with an empty list and
		// no adapter, no adapter is set.
		if(myFriends.size()>0 || myFriendsAdapter!=null)
	    {
	    	myFriendsAdapter=new MyFriendsAdapter(myFriends, getActivity(),tag);
	    	listMyFriends.setAdapter(myFriendsAdapter);
	    }
	}
	
	/**
	 * The positive button reuses the title as its label and runs the action chosen by block.
	 */
	private void openActionDialog(final int listPosition,String title,String message)
	{
		AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(getActivity());
		
		dialogBuilder.setMessage(message).setTitle(title)
		.setPositiveButton(title, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				if(block)
				{
					String url_block;
					// userBlocked, set when the options opened, chooses the unblock or block
					// endpoint; both send the holder's id as from_id and the row's user as to_id.
					if(userBlocked)
						url_block=Global.SERVER_URL + "UnBlockFriend.aspx?from_id="+PreferenceData.getStringPref("userId",getActivity())+"&to_id="+myFriends.get(listPosition).getUserId();
					else
						url_block=Global.SERVER_URL + "BlockFriend.aspx?from_id="+PreferenceData.getStringPref("userId",getActivity())+"&to_id="+myFriends.get(listPosition).getUserId();
					
	            	// When offline, only a toast is shown and no request or local change happens.
	            	if(Utility.isOnline(getActivity()))
	            		new actionFriend().execute(url_block);
	            	else
	            		Toast.makeText(getActivity(), R.string.network_not_available, Toast.LENGTH_LONG).show();
					
				}
				else
				{
					try {
						
						
						DatabaseFunctions.deleteChatForDeviceId(myFriends.get(listPosition).getUserId(),userId);
		                // The row leaves myFriends by index and the same object leaves
		                // myFriendsAll, where ArrayList.remove(Object) matches with equals.
		                myFriendsAll.remove(myFriends.remove(listPosition));
	                	myFriendsAdapter.notifyDataSetChanged();
	                	dialog.dismiss();
						
					} catch (Exception e) {
						Logcat.e(tag,"DeleteChatDialog delete error : "+e.toString());
					}
					
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog dialog=dialogBuilder.create();
		dialog.show();
	}

	private void setFriendStatus()
	{
		try {
			if(myFriendsAdapter!=null)
				myFriendsAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			Logcat.e(tag,"setFriendStatus Exception : "+e.toString());
		}
	}

/**
 * Inner, non-static task, so it reads the fragment's fields and activity; the result is applied on
 * the UI thread in onPostExecute.
 */
class actionFriend extends AsyncTask<String, Void, JSONObject>
{

	ProgressDialog pd;
	/**
	 * Captured at construction so the friend acted on stays fixed even after clearList and the
	 * reload change the list.
	 */
	String friendUserId=myFriends.get(listPosition).getUserId();
	
	@Override
	protected void onPreExecute() {
		
		pd = new ProgressDialog(getActivity());
		pd.setMessage(getString(R.string.processing_please_wait));
		pd.setCancelable(false);
		pd.show();
		
		super.onPreExecute();
	}
	
	@Override
	protected JSONObject doInBackground(String... params) {
		
		JSONObject object=null;
		

		JSONParser jparser = new JSONParser();
		try {
			Logcat.e( tag,"actionFriend url : " + params[0] );
			 object=jparser.getJSONFromUrl(params[0],null);
		} catch (Exception e) {}
		return object;
	}
	@Override
	protected void onPostExecute(JSONObject result) {
		
		try {

			pd.dismiss();
			
			if(result!=null)
			{
				// Only "ok" changes local state; any other non-null Result is shown as a toast,
				// and a missing or null Result just closes the progress dialog.
				if(result.has("Result") && !result.isNull("Result"))
				{
					if(result.getString("Result").equals("ok"))
					{
						// Four transitions: unblocking an unknown-blocked user gives UNKNOWN, else
						// FRIEND; blocking an unknown unblocked user gives UNKNOWN_BLOCKED, else
						// FRIEND_BLOCKED.
						if(userBlocked)
						{
							if(DatabaseFunctions.isUnknownBlocked(friendUserId,userId))
							{
								DatabaseFunctions.updateFriendStatus(friendUserId, userId, DatabaseFunctions.UNKNOWN);
								Toast.makeText(getActivity(),R.string.user_unblocked , Toast.LENGTH_LONG ).show();
							}
							else
							{
								DatabaseFunctions.updateFriendStatus(friendUserId, userId, DatabaseFunctions.FRIEND);
								Toast.makeText(getActivity(),R.string.friend_unblocked , Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							if(DatabaseFunctions.isUnknownNotBlocked(friendUserId,userId))
							{
								DatabaseFunctions.updateFriendStatus(friendUserId, userId, DatabaseFunctions.UNKNOWN_BLOCKED);
								Toast.makeText(getActivity(),R.string.user_blocked , Toast.LENGTH_LONG ).show();
							}
							else
							{
								DatabaseFunctions.updateFriendStatus(friendUserId, userId, DatabaseFunctions.FRIEND_BLOCKED);
								Toast.makeText(getActivity(),R.string.friend_blocked , Toast.LENGTH_LONG ).show();
							}
							
						}
					// Clearing first empties the old adapter, then the reload re-reads statuses
					// and rebuilds the list.
					clearList();
					loadFriendList();
					}
					else
						Toast.makeText(getActivity(),result.getString("Result") , Toast.LENGTH_LONG ).show();
				}

			}
			else
			{
				Utility.serverError(getActivity());
			}
			
			
		} catch (Exception e) {
			Logcat.e(tag,"blockFriend Error : "+e.toString());			
		}
		
		super.onPostExecute(result);
	}
}



}
