/*
 * Shows the XMPP roster held by XMPPChatService in a list. The list is filled once on creation and
 * again each time the local broadcast "actionRosterUpdated" arrives. The receiver is registered in
 * onResume and removed in onPause, so updates refresh the list only while the screen is in the
 * foreground.
 */
package com.torlalin.carbeep;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.torlalin.carbeep.adapter.RostersAdapter;
import com.torlalin.carbeep.service.XMPPChatService;
import com.torlalin.carbeep.utilities.Logcat;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.RosterEntry;

public class RostersActivity extends Activity {
	
	private static final String tag = "RostersActivity";
	private RostersAdapter rosterAdapter;
	private ArrayList<RosterEntry> mContacts;
	private ListView listRoosters;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rosters);
		initGlobal();
	}
	
    @Override
    protected void onResume() {
    	
    	// Registration here is paired with removal in onPause, so a broadcast sent while paused is
    	// missed and the list keeps the entries from its last fill.
    	LocalBroadcastManager.getInstance(this).registerReceiver(receiverRoster,
    			new IntentFilter("actionRosterUpdated"));
    	
    	super.onResume();
    }

    @Override
    protected void onPause() {
    	
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverRoster);
    	
    	super.onPause();
    }	

	private void initGlobal(){
		
		listRoosters = (ListView) findViewById(R.id.list_roosters);
		
		fillListView();
	}
	
	private void fillListView(){
		
		try{
			
			// Any exception from the roster lookup or adapter setup is logged and leaves the list
			// as it was.
			Collection<RosterEntry> entries = XMPPChatService.getRoster().getEntries();
			
			Logcat.e(tag, "Total Rosters : "+entries.size());
			
			if(entries!=null){
				
				// The entries are copied into a list, and each fill builds a new adapter rather
				// than updating the old one.
				mContacts = new ArrayList<RosterEntry>(entries);
				
				if(mContacts!=null){
					
					rosterAdapter = new RostersAdapter(mContacts, RostersActivity.this);
					
					listRoosters.setAdapter(rosterAdapter);
				}
			}
		}catch (Exception e) {
			Logcat.e(tag, "Error : "+e.toString());
		}
	}
	
	/**
	 * Runs on each local roster-update broadcast and rebuilds the list from the service's current
	 * roster.
	 */
	BroadcastReceiver receiverRoster = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			fillListView();
		}
	};
}
