/*
 * Shows the whole navigation drawer as a single list row of seven icon buttons. The adapter itself
 * is the click listener for every icon: onClick maps the clicked view's id to a HostActivity
 * section constant and passes it to the OnDrawerClickListener given at construction. getView
 * caches the icons in a holder and attaches the listener on each bind.
 */
package com.torlalin.carbeep.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torlalin.carbeep.HostActivity;
import com.torlalin.carbeep.R;
import com.torlalin.carbeep.interfaces.OnDrawerClickListener;

public class DrawerAdapter extends BaseAdapter implements View.OnClickListener {

	private LayoutInflater mInflater;
	private Context context;
	private OnDrawerClickListener drawerClickListener;

	public DrawerAdapter(Context context, OnDrawerClickListener drawerClickListener) {
		this.context = context;
		this.drawerClickListener = drawerClickListener;
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// There is always exactly one row, because the whole drawer layout is one list item.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// No data backs the row, so callers always get null.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// The layout is inflated and its icons looked up only when no recycled view is passed in.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.drawer_item, null);
			holder = new ViewHolder();

			holder.imageSearch = (ImageView) convertView
					.findViewById(R.id.image_search);
			holder.imageChat = (ImageView) convertView
					.findViewById(R.id.image_chat);
			holder.imageProfile = (ImageView) convertView
					.findViewById(R.id.image_profile);
			holder.imageFriend = (ImageView) convertView
					.findViewById(R.id.image_friend);
			holder.imageSettings = (ImageView) convertView
					.findViewById(R.id.image_settings);
			holder.imageSignout = (ImageView) convertView
					.findViewById(R.id.image_signout);			
			holder.imageDelete = (ImageView) convertView
					.findViewById(R.id.image_delete);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			
			// The listeners are attached on every bind, not only on inflation. Setting the same
			// listener again just replaces it with itself.
			holder.imageChat.setOnClickListener(this);
			holder.imageDelete.setOnClickListener(this);
			holder.imageFriend.setOnClickListener(this);
			holder.imageProfile.setOnClickListener(this);
			holder.imageSearch.setOnClickListener(this);
			holder.imageSettings.setOnClickListener(this);
			holder.imageSignout.setOnClickListener(this);
			
		} catch (Exception e) {
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Each of the seven icon ids maps to one section constant, and any other id is ignored. A
		// non-null drawerClickListener is expected, since it is called directly.
		switch (v.getId()) {
		case R.id.image_profile:
			drawerClickListener.onDrawerItemClick(HostActivity.PROFILE);
			break;
		case R.id.image_search:
			drawerClickListener.onDrawerItemClick(HostActivity.SEARCH);
			break;
		case R.id.image_chat:
			drawerClickListener.onDrawerItemClick(HostActivity.CHATS);
			break;
		case R.id.image_friend:
			drawerClickListener.onDrawerItemClick(HostActivity.FRIENDS);
			break;
		case R.id.image_settings:
			drawerClickListener.onDrawerItemClick(HostActivity.SETTINGS);
			break;
		case R.id.image_signout:
			drawerClickListener.onDrawerItemClick(HostActivity.SIGN_OUT);
			break;
		case R.id.image_delete:
			drawerClickListener.onDrawerItemClick(HostActivity.DELETE_ACCOUNT);
			break;
		default:
			break;
		}
	}

	/**
	 * Holds the seven drawer icons found once per inflated row.
	 */
	public class ViewHolder {

		ImageView imageSearch;
		ImageView imageChat;
		ImageView imageProfile;
		ImageView imageFriend;
		ImageView imageSettings;
		ImageView imageSignout;
		ImageView imageDelete;
	}

}
