/*
 * Lists XMPP roster entries, showing each entry's user string and the text form of its current
 * presence, coloured by presence type. Presence is read live from XMPPChatService's roster on
 * every bind, so a row's status changes only when it is rebound.
 */
package com.torlalin.carbeep.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlalin.carbeep.R;
import com.torlalin.carbeep.service.XMPPChatService;
import com.torlalin.carbeep.utilities.Logcat;

import java.util.ArrayList;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;

public class RostersAdapter extends BaseAdapter
{
	private ArrayList<RosterEntry> mEntries;
	private Context context;
	private LayoutInflater mInflater;
	
	private static final String tag = "RostersAdapter";
	
	public RostersAdapter(ArrayList<RosterEntry> mEntries, Context context)
	{
		this.mEntries = mEntries;
		this.context = context;
		
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		
		return mEntries.size();
	}

	@Override
	public Object getItem(int position) {
		
		return mEntries.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		
		// Inflated rows keep their two text views in a holder on the tag, so recycled rows skip
		// the lookups.
		if (convertView == null) 
		{
			convertView = mInflater.inflate(R.layout.item_list_roster, null);
			
			holder = new ViewHolder();
			
			holder.textRosterName = (TextView) convertView.findViewById(R.id.text_roster_name);
			holder.textRosterStatus = (TextView) convertView.findViewById(R.id.text_roster_status);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		try
		{
			holder.textRosterName.setText(mEntries.get(position).getUser());
			
			// Presence is looked up by the entry's user string; if the service has no roster this
			// call throws and the catch below leaves the status text unchanged.
			Presence entryPresence = XMPPChatService.getRoster().getPresence(mEntries.get(position).getUser());
			Presence.Type userType = entryPresence.getType();
			
			// Shows the presence's toString output as it is, not a localized label.
			holder.textRosterStatus.setText(entryPresence.toString());
			
			// Colours: green for available, gray for subscribe, blue for subscribed, black for
			// unsubscribe, yellow for unsubscribed, cyan for unavailable and red for any other
			// type.
			if (userType == Presence.Type.available)
				holder.textRosterStatus.setTextColor(Color.GREEN);
			else if (userType == Presence.Type.subscribe)
				holder.textRosterStatus.setTextColor(Color.GRAY);
			else if (userType == Presence.Type.subscribed)
				holder.textRosterStatus.setTextColor(Color.BLUE);
			else if (userType == Presence.Type.unsubscribe)
				holder.textRosterStatus.setTextColor(Color.BLACK);
			else if (userType == Presence.Type.unsubscribed)
				holder.textRosterStatus.setTextColor(Color.YELLOW);
			else if (userType == Presence.Type.unavailable)
				holder.textRosterStatus.setTextColor(Color.CYAN);
			else
				holder.textRosterStatus.setTextColor(Color.RED);
			
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					
				}
			});
		}
		catch(Exception e)
		{
			// Failures are only logged; the view is still returned.
			Logcat.e(tag, "getView Error : " + e.toString());
		}
		
		return convertView;
	}
	
	public class ViewHolder
	{
		TextView textRosterName;
		TextView textRosterStatus;
	}
}
