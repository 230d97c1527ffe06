/*
 * Shows a string array of menu entries as rows, each with a label and an icon. The label always
 * comes from the array. The icon and gray text depend on the fragment name given at construction
 * and on the row position. For "MyFriendsFragment", they are set only while the static
 * MyFriendsFragment.getMyFriends flag is true; "SearchFragment" and "ChatsFragment" each style
 * their first two positions.
 */
package com.torlalin.carbeep.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlalin.carbeep.R;
import com.torlalin.carbeep.fragment.MyFriendsFragment;
import com.torlalin.carbeep.utilities.Logcat;

public class ListMenuAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private String[] listMenu;
	private Context context;
	private String fragment;
	private static final String tag = "MyCarsAdapter";

	public ListMenuAdapter(Context context, String[] listMenu, String fragment) {
		this.listMenu = listMenu;
		this.context = context;
		this.fragment = fragment;
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		// There is one row per array element, so the array must be non-null.
		return listMenu.length;
	}

	public Object getItem(int position) {
		return listMenu[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_list_menu, null);
			holder = new ViewHolder();

			holder.textName = (TextView) convertView
					.findViewById(R.id.text_title);
			holder.imageIcon = (ImageView) convertView
					.findViewById(R.id.image_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			holder.textName.setText(listMenu[position]);
			// The label is set before this check. If fragment is null, equals throws inside the
			// try; the error is logged and the row shows only its label.
			if(fragment.equals("MyFriendsFragment")){
				// The static flag is read at bind time. While it is false, rows get their labels
				// but no icon or color from this branch.
				if(MyFriendsFragment.getMyFriends){
					// Positions 0 to 3 get the chat, profile, block and unfriend icons; later
					// positions are left unstyled.
					switch (position) {
					case 0:
						holder.imageIcon.setImageResource(R.drawable.chat_icon);
						holder.textName.setTextColor(Color.GRAY);
						break;
					case 1:
						holder.imageIcon.setImageResource(R.drawable.profile);
						holder.textName.setTextColor(Color.GRAY);
						break;
					case 2:
						holder.imageIcon.setImageResource(R.drawable.block);
						holder.textName.setTextColor(Color.GRAY);
						break;
					case 3:
						holder.imageIcon.setImageResource(R.drawable.unfriend);
						holder.textName.setTextColor(Color.GRAY);
						break;
					default:
						break;
					}
				}
			}else if(fragment.equals("SearchFragment")){
				// Position 0 is chat and position 1 is report-fake; other positions are left
				// unstyled.
				switch (position) {
				case 0:
					holder.imageIcon.setImageResource(R.drawable.chat_icon);
					holder.textName.setTextColor(Color.GRAY);
					break;
				case 1:
					holder.imageIcon.setImageResource(R.drawable.report_fake_icon);
					holder.textName.setTextColor(Color.GRAY);
					break;
				default:
					break;
				}
			}else if(fragment.equals("ChatsFragment")){
				// Position 0 is delete-chat and position 1 is block; other positions are left
				// unstyled.
				switch (position) {
				case 0:
					holder.imageIcon.setImageResource(R.drawable.delete_chat);
					holder.textName.setTextColor(Color.GRAY);
					break;
				case 1:
					holder.imageIcon.setImageResource(R.drawable.block);
					holder.textName.setTextColor(Color.GRAY);
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			Logcat.e(tag, "getView Error : " + e.toString());
		}
		return convertView;
	}

	public class ViewHolder {
		TextView textName;
		ImageView imageIcon;
	}
}
