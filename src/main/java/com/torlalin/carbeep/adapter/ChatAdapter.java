/*
 * Backs the chat list with the given Chat objects, binding each one to a recycled row whose
 * ViewHolder caches its child views. getView fills in the text and time, slides in rows whose Chat
 * is not yet marked loaded, and picks the side, bubble and icons from the message type. For type 1
 * rows, setMessageStatus looks up the delivery status in DatabaseFunctions using the user id read
 * from preferences in the constructor, stores it on the Chat, and shows a matching icon. The
 * adapter reads and changes the caller's list objects, so the loaded flag and status stay on them.
 */
package com.torlalin.carbeep.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlalin.carbeep.R;
import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.objects.Chat;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.utilities.Logcat;

import java.util.ArrayList;

public class ChatAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context context;
	private ArrayList<Chat> chat;
	private String userId;
	private static final String tag = "ChatAdapter";

	public ChatAdapter(ArrayList<Chat> chat, Context context) {
		this.chat = chat;
		this.context = context;
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		// Read once at construction, so a later change to the "userId" preference is not seen by
		// this adapter. It is passed as the second argument of every status lookup.
		userId = PreferenceData.getStringPref("userId", context);
	}

	public int getCount() {
		return chat.size();
	}

	public Object getItem(int position) {
		return chat.get(position);
	}

	public long getItemId(int position) {
		// The row id is simply the position.
		return position;
	}

	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// Inflation and the findViewById lookups happen only when there is no recycled view. The
		// holder stored as the tag lets later binds reuse those lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.chat_list_item, null);
			holder = new ViewHolder();

			holder.textMessage = (TextView) convertView
					.findViewById(R.id.text_message);
			holder.textTime = (TextView) convertView
					.findViewById(R.id.text_message_time);
			holder.imageMessageStatus = (ImageView) convertView
					.findViewById(R.id.image_message_status);
			holder.imageBeep = (ImageView) convertView
					.findViewById(R.id.image_beep);
			holder.layoutWrapper = (LinearLayout) convertView
					.findViewById(R.id.layout_wrapper);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			/* Making View selectable (For API 11 above) */
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				holder.textMessage.setTextIsSelectable(true);
			holder.textMessage.setText(chat.get(position).getMessage());
			holder.textTime.setText(chat.get(position).getChatTime());

			/* If item is loaded for the first time then animate it */
			if (!chat.get(position).isLoaded()) {
				Animation animation = AnimationUtils.loadAnimation(context,
						R.anim.push_up_in);
				animation.setDuration(300);
				convertView.startAnimation(animation);
				chat.get(position).setLoaded(true);
			}

			// Setting Layout and Background
			if (chat.get(position).getMessageType() == 1) {
				holder.layoutWrapper.setGravity(Gravity.RIGHT);
				holder.textMessage.setBackgroundResource(R.drawable.bubble_blue);
				holder.imageMessageStatus.setVisibility(View.VISIBLE);
				holder.imageBeep.setVisibility(View.GONE);
				setMessageStatus(position, holder.imageMessageStatus);
			} else if (chat.get(position).getMessageType() == 2) {
				holder.layoutWrapper.setGravity(Gravity.LEFT);
				holder.textMessage.setBackgroundResource(R.drawable.bubble_gray);
				holder.imageMessageStatus.setVisibility(View.GONE);
				holder.imageBeep.setVisibility(View.GONE);
			} else if (chat.get(position).getMessageType() == 4) { //Other user beeped
				holder.layoutWrapper.setGravity(Gravity.LEFT);
				holder.textMessage.setBackgroundResource(R.drawable.bubble_gray);
				holder.imageBeep.setVisibility(View.VISIBLE);
				holder.imageMessageStatus.setVisibility(View.GONE);
			} else if (chat.get(position).getMessageType() == 3) { //Logged in user beeped
				holder.layoutWrapper.setGravity(Gravity.RIGHT);
				holder.textMessage.setBackgroundResource(R.drawable.bubble_blue);
				holder.imageBeep.setVisibility(View.VISIBLE);
				holder.imageMessageStatus.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Logcat.e(tag, "getView Error : " + e.toString());
		}
		return convertView;
	}

	/**
	 * Queries the status with the chat's sender id, the logged-in userId and the message time in
	 * milliseconds as a string, then writes it back into the Chat. This runs on every bind of a
	 * type 1 row. Status 3 maps to the tick, 4 to the double tick, and anything else, for example
	 * 0, to the pending icon.
	 */
	private void setMessageStatus(int position, ImageView imageMessageStatus) {
		chat.get(position).setMessageStatus(
				DatabaseFunctions.getMessageStatus(chat.get(position)
						.getUserId(), userId, String.valueOf(chat.get(position)
						.getMessageTimeMill())));
		if (chat.get(position).getMessageStatus() == 3) { // 3 for message has
															// successfully
															// sent to user
			imageMessageStatus.setImageResource(R.drawable.tick);
		} else if (chat.get(position).getMessageStatus() == 4) { // 4 for
																	// message
																	// has
																	// successfully
																	// received
																	// by user
			imageMessageStatus.setImageResource(R.drawable.double_tick);
		} else { // any other status: message is still pending
			imageMessageStatus.setImageResource(R.drawable.pending);
		}
	}

	/**
	 * Caches the row's views so that rebinding skips findViewById.
	 */
	public class ViewHolder {
		TextView textMessage;
		TextView textTime;
		ImageView imageMessageStatus;
		ImageView imageBeep;
		LinearLayout layoutWrapper;
	}

}
