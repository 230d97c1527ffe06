/*
 * Binds rows for a friend or chat list; the fragment string passed in chooses the layout.
 * "ChatsFragment" shows the last message, its time, the unread count, an online dot and a picture,
 * while any other value shows only the name. Names that are missing or equal to the localized
 * "unknown" text are looked up through XMPPChatService and written back into the item.
 */
package com.torlalin.carbeep.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlalin.carbeep.R;
import com.torlalin.carbeep.objects.MyFriend;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.service.XMPPChatService;
import com.torlalin.carbeep.utilities.Logcat;
import com.torlalin.carbeep.utilities.XMPPUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Presence;

public class MyFriendsAdapter extends BaseAdapter
{
	private ArrayList<MyFriend> myFriends;
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Compared against "ChatsFragment" on every bind to pick the full or name-only layout.
	 */
	private String fragment;
	private String userId;
	
	public static final String MALE = "Male";
	public static final String FEMALE = "Female";
	
	private static final String tag = "MyFriendsAdapter";
	
	public MyFriendsAdapter(ArrayList<MyFriend> myFriends, Context context, String fragment)
	{
		this.myFriends = myFriends;
		this.context = context;
		this.fragment = fragment;
		
		mInflater = LayoutInflater.from(context);
		
		userId = PreferenceData.getStringPref("userId", context);
	}

	@Override
	public int getCount() {
		
		return myFriends.size();
	}

	@Override
	public Object getItem(int position) {
		
		return myFriends.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		
		if (convertView == null) 
		{
			convertView = mInflater.inflate(R.layout.item_myfriends_list, null);
			
			holder = new ViewHolder();
			
			holder.textName = (TextView) convertView.findViewById(R.id.text_user_name);
			holder.textMessage = (TextView) convertView.findViewById(R.id.text_last_message);
			holder.textMessageTime = (TextView) convertView.findViewById(R.id.text_message_time);
			holder.textTotalUnreadMessage = (TextView) convertView.findViewById(R.id.text_total_unread_message);
			holder.imageOnline = (ImageView) convertView.findViewById(R.id.image_online);
			holder.imageUser = (ImageView) convertView.findViewById(R.id.image_user);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		try
		{
			String senderName = myFriends.get(position).getUserName();
			// A null name, or one equal to the "unknown" placeholder, triggers a lookup by user
			// id; if that gives nothing the placeholder is used. The result is stored on the item,
			// so a name that was found skips the lookup on later binds.
			if(senderName == null || senderName.equals(context.getResources().getString(R.string.unknown)))
			{
				senderName = XMPPChatService.getUserName(myFriends.get(position).getUserId());
				if(senderName == null || senderName.isEmpty())
					senderName = context.getResources().getString(R.string.unknown);
				
				myFriends.get(position).setUserName(senderName);
			}
			
			holder.textName.setText(senderName);
			
			if(fragment.equals("ChatsFragment"))
			{
				holder.textMessage.setText(myFriends.get(position).getLastMessage());
				holder.textMessageTime.setText(myFriends.get(position).getLastMessageTime());
				// A count of zero or below clears the badge text, which also wipes a count left by
				// a recycled row.
				if(myFriends.get(position).getTotalUnreadMessages() > 0)
					holder.textTotalUnreadMessage.setText(String.valueOf(myFriends.get(position).getTotalUnreadMessages()));
				else
					holder.textTotalUnreadMessage.setText("");
				
				if(isOnline(myFriends.get(position).getUserId()))
					holder.imageOnline.setImageResource(R.drawable.online_icon);
				else
					holder.imageOnline.setImageResource(R.drawable.offline_icon);
				
				int resId = R.drawable.profile_male;
				// Gender is trimmed before comparing, so " Female " still picks the female
				// placeholder; anything but "Female" gets the male one.
				if(myFriends.get(position).getGender().toString().trim().equals(MALE))
					resId = R.drawable.profile_male;
				else if(myFriends.get(position).getGender().toString().trim().equals(FEMALE))
					resId = R.drawable.profile_female;
				else
					resId = R.drawable.profile_male;
				
				//if user has uploaded any profile pic
				if(myFriends.get(position).getProfilePic().length() > 0)
				{
					// Loads the picture at 80 by 80, center-cropped, with the gender drawable as
					// both placeholder and error image.
					Picasso.with(context)
					.load(myFriends.get(position).getProfilePic())
					.resize(80, 80)
					.centerCrop()
					.placeholder(resId)
					.error(resId)
					.into(holder.imageUser);
				}
				else
				{
					holder.imageUser.setImageResource(resId);
				}
			}
			else
			{
				// Outside the chats list the message line is removed from the layout, while the
				// time keeps its space but is hidden.
				holder.textMessage.setVisibility(View.GONE);
				holder.textMessageTime.setVisibility(View.INVISIBLE);
			}
		}
		catch(Exception e)
		{
			// Binding errors are only logged; the row is returned as far as it got.
			Logcat.e(tag, "getView Error : " + e.toString());
		}
		
		return convertView;
	}
	
	public class ViewHolder
	{
		TextView textName;
		TextView textMessage;
		TextView textMessageTime;
		TextView textTotalUnreadMessage;
		ImageView imageOnline;
		ImageView imageUser;
	}
	
	/**
	 * Unlike MyFriendListAdapter, there is no stored fallback: without a roster, or with any
	 * presence mode other than ONLINE, the user counts as offline.
	 */
	private boolean isOnline(String user)
	{
		boolean isOnline = false;
		if(XMPPChatService.getRoster() != null)
		{
			Presence userPresence = XMPPChatService.getRoster().getPresence(user + "@" + XMPPChatService.SERVER_NAME);
			Presence.Mode userMode = userPresence.getMode();
			int presenceMode = XMPPUtils.getPresenceMode(userMode, userPresence.isAvailable());
			
			if(presenceMode == XMPPChatService.ONLINE)
				isOnline = true;
		}
		
		return isOnline;
	}
}
