/*
 * Shows the user's friend list, switching each row between a normal look (name, mood icon,
 * distance, online dot) and a blocked look with an unblock button, plus an unfriend button for
 * blocked friends. The buttons open a confirmation dialog. Its positive button builds a server URL
 * and runs the actionFriend task. On an "ok" reply that task writes the new status through
 * DatabaseFunctions, removes the row from the shared list and refreshes the view. The static
 * unfriend flag set by the button listeners is what onPostExecute reads later to choose which
 * status to write, so it must be set before the dialog opens.
 */
package com.torlalin.carbeep.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlalin.carbeep.R;
import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.objects.MyFriend;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.service.XMPPChatService;
import com.torlalin.carbeep.utilities.JSONParser;
import com.torlalin.carbeep.utilities.Logcat;
import com.torlalin.carbeep.utilities.Utility;
import com.torlalin.carbeep.utilities.XMPPUtils;
import com.torlalin.carbeep.objects.Global;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Presence;
import org.json.JSONObject;

public class MyFriendListAdapter extends BaseAdapter
{
	/**
	 * Backing list shared with the caller; actionFriend removes entries from it by index after a
	 * successful server call.
	 */
	private ArrayList<MyFriend> myFriends;
	private Context context;
	private LayoutInflater mInflater;
	
	/**
	 * Static, so every instance of this adapter shares it; it holds the last button pressed and is
	 * read only when a task finishes.
	 */
	private static boolean unfriend;
	/**
	 * Id of the signed-in user, read from preferences, used as the second key in the distance and
	 * status lookups.
	 */
	private String userId;
	
	public static final String MALE = "Male";
	public static final String FEMALE = "Female";
	
	private static final String tag = "MyFriendListAdapter";
	
	public MyFriendListAdapter(ArrayList<MyFriend> myFriends, Context context)
	{
		this.myFriends = myFriends;
		this.context = context;
		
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
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		
		// Rows are recycled, so the child views are looked up once per inflated layout and kept in
		// a holder reached through the view's tag.
		if (convertView == null) 
		{
			convertView = mInflater.inflate(R.layout.friend_list_item, null);
			
			holder = new ViewHolder();
			
			holder.textName = (TextView) convertView.findViewById(R.id.text_user_name);
			holder.textMood = (TextView) convertView.findViewById(R.id.text_mood);
			holder.textBlockName = (TextView) convertView.findViewById(R.id.text_block_name);
			holder.textDistance = (TextView) convertView.findViewById(R.id.text_distance);
			holder.imageMood = (ImageView) convertView.findViewById(R.id.image_mood);
			holder.imageUser = (ImageView) convertView.findViewById(R.id.image_user);
			holder.imageStatus = (ImageView) convertView.findViewById(R.id.image_online);
			holder.buttonUnblock = (Button) convertView.findViewById(R.id.button_unblock);
			holder.buttonUnfriend = (Button) convertView.findViewById(R.id.button_unfriend);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Each branch sets the visibility of every view it uses because a recycled row may still
		// carry the layout of a different status.
		try
		{
			// Blocked friend: the name moves to the block label, and both the unblock and unfriend
			// buttons show.
			if(myFriends.get(position).getStatus() == DatabaseFunctions.FRIEND_BLOCKED)
			{
				holder.textBlockName.setText(myFriends.get(position).getUserName());
				holder.textBlockName.setVisibility(View.VISIBLE);
				holder.buttonUnblock.setVisibility(View.VISIBLE);
				holder.buttonUnfriend.setVisibility(View.VISIBLE);
				holder.textName.setVisibility(View.GONE);
				holder.textDistance.setVisibility(View.GONE);
				holder.imageStatus.setVisibility(View.INVISIBLE);
			}
			else if(myFriends.get(position).getStatus() == DatabaseFunctions.UNKNOWN_BLOCKED)
			{
				// A blocked non-friend gets the same layout without the unfriend button.
				holder.textBlockName.setText(myFriends.get(position).getUserName());
				holder.textBlockName.setVisibility(View.VISIBLE);
				holder.buttonUnblock.setVisibility(View.VISIBLE);
				holder.textName.setVisibility(View.GONE);
				holder.textDistance.setVisibility(View.GONE);
				holder.imageStatus.setVisibility(View.INVISIBLE);
				holder.buttonUnfriend.setVisibility(View.GONE);
			}
			else
			{
				holder.textName.setText(myFriends.get(position).getUserName());
				holder.textName.setVisibility(View.VISIBLE);
				holder.imageStatus.setVisibility(View.VISIBLE);
				holder.textMood.setText(myFriends.get(position).getMood());
				setMoodIcon(holder.imageMood, myFriends.get(position).getMoodId());
				holder.textDistance.setVisibility(View.VISIBLE);
				// getFriendDistance returns -1 when no distance is known, which blanks the text;
				// otherwise a value such as 3.5 becomes "3.5 km".
				double distance = DatabaseFunctions.getFriendDistance(myFriends.get(position).getUserId(), userId);
				if(distance != -1)
					holder.textDistance.setText(distance + " km");
				else
					holder.textDistance.setText("");
				
				holder.textBlockName.setVisibility(View.GONE);
				holder.buttonUnblock.setVisibility(View.GONE);
				holder.buttonUnfriend.setVisibility(View.GONE);
			}
			
			// Gender picks the placeholder picture: only an exact "Female" selects the female
			// drawable, and "Male", any other value or another letter case gets the male one.
			int resId = R.drawable.profile_male;
			if(myFriends.get(position).getGender().equals(MALE))
				resId = R.drawable.profile_male;
			else if(myFriends.get(position).getGender().equals(FEMALE))
				resId = R.drawable.profile_female;
			else
				resId = R.drawable.profile_male;
			
			//if user has uploaded any profile pic
			if(myFriends.get(position).getProfilePic().length() > 0)
			{
				// Picasso downloads the picture scaled to 80 by 80 and cropped to fill, showing
				// the gender drawable while loading and if the load fails.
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
				// Setting the resource here also replaces any picture a recycled row showed for
				// another friend.
				holder.imageUser.setImageResource(resId);
			}
			
			if(isOnline(myFriends.get(position)))
				holder.imageStatus.setImageResource(R.drawable.online_icon);
			else
				holder.imageStatus.setImageResource(R.drawable.offline_icon);
			
			// Listeners are reattached on every bind so they capture the position this row now
			// shows.
			holder.buttonUnblock.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Set before the dialog opens because actionFriend.onPostExecute reads this
					// static field, not the dialog's parameter, to choose which status to store.
					unfriend = false;
					openActionDialog(position, false, context.getString(R.string.unblock), context.getString(R.string.unblock_message));
				}
			});
			
			holder.buttonUnfriend.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					unfriend = true;
					openActionDialog(position, true, context.getString(R.string.unfriend), context.getString(R.string.unfriend_message));
				}
			});
		}
		catch(Exception e)
		{
			// Any failure while binding is only logged; the row is still returned with whatever
			// was set before the error.
			Logcat.e(tag, "getView Error : " + e.toString());
		}
		
		return convertView;
	}
	
	public class ViewHolder
	{
		TextView textName;
		TextView textMood;
		TextView textBlockName;
		TextView textDistance;
		ImageView imageMood;
		ImageView imageUser;
		ImageView imageStatus;
		Button buttonUnblock;
		Button buttonUnfriend;
	}
	
	/**
	 * Maps mood ids 1 to 7 to their icons; any other id clears the image so a recycled row does
	 * not keep an earlier friend's icon.
	 */
	private void setMoodIcon(ImageView imageMood, int moodId)
	{
		switch(moodId)
		{
			case 1 : 
				imageMood.setImageResource(R.drawable.mood_busy);
				break;
				
			case 2 : 
				imageMood.setImageResource(R.drawable.mood_do_not_disturb);
				break;
				
			case 3 : 
				imageMood.setImageResource(R.drawable.mood_beep_me);
				break;
				
			case 4 : 
				imageMood.setImageResource(R.drawable.mood_dancing);
				break;
				
			case 5 : 
				imageMood.setImageResource(R.drawable.mood_meeting);
				break;
				
			case 6 : 
				imageMood.setImageResource(R.drawable.mood_religion);
				break;
				
			case 7 : 
				imageMood.setImageResource(R.drawable.mood_meet_outside);
				break;
				
			default :
				imageMood.setImageDrawable(null);
				break;
		}
	}
	
	/**
	 * Builds a confirmation dialog whose positive button reuses the title as its label. On confirm
	 * it builds a GET URL with the stored user id as from_id and the row's friend as to_id, checks
	 * connectivity with Utility.isOnline, and starts actionFriend with the URL and the position as
	 * a string. When offline it only shows a toast.
	 */
	private void openActionDialog(final int position, final boolean unfriend, String title, String message)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setMessage(message).setTitle(title)
		.setPositiveButton(title, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if(unfriend)
				{
					// For example, with user 10 and friend 42 this gives SERVER_URL +
					// "UnfriendUser.aspx?from_id=10&to_id=42".
					String url_unfriend = Global.SERVER_URL + "UnfriendUser.aspx" 
							+ "?from_id=" 
							+ PreferenceData.getStringPref("userId", context)
							+ "&to_id="
							+ myFriends.get(position).getUserId();
					
					if(Utility.isOnline(context))
						new actionFriend().execute(url_unfriend, String.valueOf(position));
					else
						Toast.makeText(context, R.string.network_not_available, Toast.LENGTH_LONG).show();
				}
				else
				{
					// Same query layout as the unfriend URL, sent to the unblock page instead.
					String url_unblock = Global.SERVER_URL + "UnBlockFriend.aspx" 
							+ "?from_id=" 
							+ PreferenceData.getStringPref("userId", context)
							+ "&to_id="
							+ myFriends.get(position).getUserId();
					
					if(Utility.isOnline(context))
						new actionFriend().execute(url_unblock, String.valueOf(position));
					else
						Toast.makeText(context, R.string.network_not_available, Toast.LENGTH_LONG).show();
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}
	
	/**
	 * Decides the online dot. When the XMPP roster exists, an ONLINE presence mode means online.
	 * Any other mode counts as offline while the connection is authenticated, and otherwise falls
	 * back to the flag stored on the MyFriend. Without a roster the stored flag is used directly.
	 */
	private boolean isOnline(MyFriend myFriend)
	{
		boolean isOnline = false;
		if(XMPPChatService.getRoster() != null)
		{
			String user = myFriend.getUserId();
			
			Presence userPresence = XMPPChatService.getRoster().getPresence(user + "@" + XMPPChatService.SERVER_NAME);
			Presence.Mode userMode = userPresence.getMode();
			int presenceMode = XMPPUtils.getPresenceMode(userMode, userPresence.isAvailable());
			
			if(presenceMode == XMPPChatService.ONLINE)
				isOnline = true;
			else
			{
				if(XMPPChatService.getConnection() != null && XMPPChatService.getConnection().isAuthenticated())
					isOnline = false;
				else
					isOnline = myFriend.isOnline();
			}
		}
		else
		{
			isOnline = myFriend.isOnline();
		}
		
		return isOnline;
	}
	
	/**
	 * Runs the unfriend or unblock request off the UI thread, blocking input with a non-cancelable
	 * progress dialog until the reply is handled.
	 */
	class actionFriend extends AsyncTask<String, Void, JSONObject>
	{
		ProgressDialog pd;
		int listPosition;
		
		@Override
		protected void onPreExecute() 
		{
			pd = new ProgressDialog(context);
			pd.setMessage(context.getString(R.string.processing_please_wait));
			pd.setCancelable(false);
			pd.show();
			
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) 
		{
			JSONObject json = null;
			
			JSONParser jparser = new JSONParser();
			// The position arrives as the second string parameter and is kept for onPostExecute,
			// which removes that index.
			listPosition = Integer.valueOf(params[1]);
			
			Logcat.e(tag, "actionFriend url : " + params[0]);
			
			// Any network or parse error is swallowed, leaving json null, which onPostExecute
			// reports through Utility.serverError.
			try {
				json = jparser.getJSONFromUrl(params[0], null);
			} catch (Exception e) {
				
			}
			
			return json;
		}
		
		@Override
		protected void onPostExecute(JSONObject json) 
		{
			try
			{
				// Only a non-null "Result" counts as an answer; "ok" means success, and any other
				// value is shown to the user as the message.
				if(json != null && json.has("Result") && !json.isNull("Result"))
				{
					String result = json.getString("Result");
					
					if(result.equals("ok"))
					{
						// Unfriending moves the user to UNKNOWN_BLOCKED. Unblocking moves
						// FRIEND_BLOCKED to FRIEND and UNKNOWN_BLOCKED to UNKNOWN, based on the
						// row's status when the reply arrives.
						if(unfriend)
						{
							DatabaseFunctions.updateFriendStatus(myFriends.get(listPosition).getUserId(), userId, DatabaseFunctions.UNKNOWN_BLOCKED);
							Toast.makeText(context, R.string.friend_removed, Toast.LENGTH_LONG).show();
						}
						else
						{
							if(myFriends.get(listPosition).getStatus() == DatabaseFunctions.FRIEND_BLOCKED)
							{
								Logcat.e(tag, "blocked : " + myFriends.get(listPosition).getUserName());
								
								DatabaseFunctions.updateFriendStatus(myFriends.get(listPosition).getUserId(), userId, DatabaseFunctions.FRIEND);
								Toast.makeText(context, R.string.friend_unblocked, Toast.LENGTH_LONG).show();
							}
							else if(myFriends.get(listPosition).getStatus() == DatabaseFunctions.UNKNOWN_BLOCKED)
							{
								Logcat.e(tag, "unknown blocked : " + myFriends.get(listPosition).getUserName());
								
								DatabaseFunctions.updateFriendStatus(myFriends.get(listPosition).getUserId(), userId, DatabaseFunctions.UNKNOWN);
								Toast.makeText(context, R.string.user_unblocked, Toast.LENGTH_LONG).show();
							}
						}
						
						// The row is dropped from the list in every "ok" case, so it leaves this
						// screen once its status changes.
						myFriends.remove(listPosition);
						notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(context, json.getString("Result"), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Utility.serverError(context);
				}
			}
			catch(Exception e)
			{
				Logcat.e(tag, "blockFriend Error : " + e.toString());
			}
			
			// Dismissed after the try so the progress dialog closes even when handling the reply
			// throws.
			pd.dismiss();
			
			super.onPostExecute(json);
		}	
	}
}
