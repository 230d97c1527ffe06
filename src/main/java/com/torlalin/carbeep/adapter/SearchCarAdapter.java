/*
 * Binds a list of MyCar search results to list rows, reusing recycled rows through a ViewHolder
 * kept in each row's tag. For each row, getView fills in online status, mood, profile picture,
 * name, age, distance and plate number. When the last row is bound and Utility.isLoading is false,
 * it asks the LoadNextListener for more results. Online status comes from isOnline, which prefers
 * XMPP roster presence over the car's own flag, and the mood icon comes from setMoodIcon.
 */
package com.torlalin.carbeep.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlalin.carbeep.R;
import com.torlalin.carbeep.fragment.SearchFragment;
import com.torlalin.carbeep.interfaces.LoadNextListener;
import com.torlalin.carbeep.objects.MyCar;
import com.torlalin.carbeep.service.XMPPChatService;
import com.torlalin.carbeep.utilities.Logcat;
import com.torlalin.carbeep.utilities.Utility;
import com.torlalin.carbeep.utilities.XMPPUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Presence;

public class SearchCarAdapter extends BaseAdapter {
	private static final String tag = "SearchCarAdapter";
	private ArrayList<MyCar> myCars;
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Read only under DETAILED_SEARCH, where it decides whether the plate text is visible.
	 */
	private boolean showPlateNumber;
	/**
	 * Compared with SearchFragment.SEARCH_BY_PLATE and DETAILED_SEARCH; any other value hides the
	 * plate text.
	 */
	private int mSearchType;
	private LoadNextListener loadNextListener;

	public SearchCarAdapter(ArrayList<MyCar> myCars, Context context,
			int searchType, boolean showPlateNumber, LoadNextListener callBack) {
		// The list is kept by reference, so its size at bind time decides both the row count and
		// the last-row load trigger.
		this.myCars = myCars;
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.mSearchType = searchType;
		this.showPlateNumber = showPlateNumber;
		this.loadNextListener = callBack;
	}

	public int getCount() {
		return myCars.size();
	}

	public Object getItem(int position) {
		return myCars.get(position);
	}

	/**
	 * The position doubles as the id, so ids follow list order rather than the cars themselves.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// A null convertView means there is no row to recycle, so a new one is inflated and its
		// child views are cached in a ViewHolder stored as the tag; later binds skip the
		// findViewById lookups.
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.item_search_list, null);

			holder = new ViewHolder();
			holder.imageProfilePic = (ImageView) convertView
					.findViewById(R.id.image_profilepic);
			holder.imageStatus = (ImageView) convertView
					.findViewById(R.id.image_status);
			holder.imageMood = (ImageView) convertView
					.findViewById(R.id.image_mood);
			holder.layoutUserDetails = (RelativeLayout) convertView
					.findViewById(R.id.layout_user_detail);
			holder.textUserName = (TextView) convertView
					.findViewById(R.id.text_user_name);
			holder.textUserAge = (TextView) convertView
					.findViewById(R.id.text_user_age);
			holder.textPlateNumbers = (TextView) convertView
					.findViewById(R.id.text_platenumbers);
			holder.textDistance = (TextView) convertView
					.findViewById(R.id.text_distance);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		try {
			// Binding the last row requests the next page, and the Utility.isLoading check stops a
			// rebind of that row from asking again during a load; with 20 results, binding
			// position 19 calls loadNext.
			if (position == (myCars.size() - 1) && !Utility.isLoading) {
				loadNextListener.loadNext();
			}
			// ONLINE STATUS
			if (isOnline(myCars.get(position))) {
				holder.imageStatus.setImageResource(R.drawable.online_icon);
			} else {
				holder.imageStatus.setImageResource(R.drawable.offline_icon);
			}

			// MOOD
			setMoodIcon(holder.imageMood, myCars.get(position).getMoodId());

			// PROFILE PIC
			int profilePicResource = 0;
			// Any gender other than exactly "Female", including a different case or none, gets the
			// male default picture.
			if ("Female".equals(myCars.get(position).getGender())) {
				profilePicResource = R.drawable.profile_female;
			} else {
				profilePicResource = R.drawable.profile_male;
			}

			// An empty thumb cancels a load still pending for this recycled row and shows the default
			// picture; the default is also the placeholder and the error image while a thumb loads.
			if (myCars.get(position).getCarThumb().length() > 0) {
				Picasso.with(context).load(myCars.get(position).getCarThumb())
						.resize(100, 100).error(profilePicResource)
						.placeholder(profilePicResource)
						.into(holder.imageProfilePic);
			} else {
				Picasso.with(context).cancelRequest(holder.imageProfilePic);
				holder.imageProfilePic.setImageResource(profilePicResource);
			}
			// USER NAME
			holder.textUserName.setText(myCars.get(position).getUserName());

			// USER AGE
			holder.textUserAge.setText(" | " + myCars.get(position).getAge());

			// DISTANCE
			if (myCars.get(position).getDistance() == -1) {
				// A distance of -1 hides the field and clears its text; any other value, such as
				// 3, shows as "3 km".
				holder.textDistance.setVisibility(View.GONE);
				holder.textDistance.setText("");
			} else {
				holder.textDistance.setVisibility(View.VISIBLE);
				holder.textDistance.setText(myCars.get(position).getDistance()
						+ " km");
			}

			// SHAPE BACKGROUND FOR USER NAME & AGE
			if ("Female".equals(myCars.get(position).getGender())) {
				// Both branches set the same plate text and differ only in background shape: the
				// plate shape for "Female" and the general shape otherwise.
				holder.layoutUserDetails
						.setBackgroundResource(R.drawable.search_plate_text_shape);
				holder.textPlateNumbers.setText(myCars.get(position)
						.getPlateNumber());
			} else {
				holder.layoutUserDetails
						.setBackgroundResource(R.drawable.search_all_text_shape);
				holder.textPlateNumbers.setText(myCars.get(position)
						.getPlateNumber());
			}

			// PLATE NUMBER : VISIBILITY & NUMBER SHOWN
			if (mSearchType == SearchFragment.SEARCH_BY_PLATE) {
				// Under plate search only the text is set here; visibility is not touched.
				holder.textPlateNumbers.setText(myCars.get(position)
						.getPlateNumber());
			} else if (mSearchType == SearchFragment.DETAILED_SEARCH) {
				if (showPlateNumber) {
					holder.textPlateNumbers.setVisibility(View.VISIBLE);
				} else {
					holder.textPlateNumbers.setVisibility(View.GONE);
				}
				holder.textPlateNumbers.setText(myCars.get(position)
						.getPlateNumber());
			} else {
				holder.textPlateNumbers.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			// Any exception while binding is logged, and the row is still returned, possibly only
			// partly filled.
			Logcat.e(tag, "getView Error : " + ex.toString());
		}
		return convertView;
	}

	/**
	 * Starts from true, which stands when the roster reports ONLINE for userId@SERVER_NAME. The
	 * car's own flag decides when the device has no network, when there is no roster, or when
	 * presence is not ONLINE but the connection is missing or unauthenticated. Only an
	 * authenticated connection with a non-ONLINE presence gives false.
	 */
	private boolean isOnline(MyCar myCar) {
		boolean isOnline = true;
		if (Utility.isOnline(context)) {
			if (XMPPChatService.getRoster() != null) {
				String userId = myCar.getUserId();
				Presence presence = XMPPChatService.getRoster().getPresence(
						userId + "@" + XMPPChatService.SERVER_NAME);
				Presence.Mode mode = presence.getMode();
				int presenceMode = XMPPUtils.getPresenceMode(mode,
						presence.isAvailable());
				// any mode other than ONLINE counts as offline while connected
				if (presenceMode != XMPPChatService.ONLINE) {
					if (XMPPChatService.getConnection() == null || !XMPPChatService.getConnection().isAuthenticated()) {
						isOnline = myCar.isOnline();
					} else {
						isOnline = false;
					}
				}
			} else {
				isOnline = myCar.isOnline();
			}
		} else {
			isOnline = myCar.isOnline();
		}
		return isOnline;
	}

	/**
	 * Maps mood ids 1 to 7 to their icons; any other id, such as 0, clears the image so a recycled
	 * row does not keep the previous car's mood.
	 */
	private void setMoodIcon(ImageView imageMood, int moodId) {
		switch (moodId) {
		case 1:
			imageMood.setImageResource(R.drawable.mood_busy);
			break;
		case 2:
			imageMood.setImageResource(R.drawable.mood_do_not_disturb);
			break;
		case 3:
			imageMood.setImageResource(R.drawable.mood_beep_me);
			break;
		case 4:
			imageMood.setImageResource(R.drawable.mood_dancing);
			break;
		case 5:
			imageMood.setImageResource(R.drawable.mood_meeting);
			break;
		case 6:
			imageMood.setImageResource(R.drawable.mood_religion);
			break;
		case 7:
			imageMood.setImageResource(R.drawable.mood_meet_outside);
			break;
		default:
			imageMood.setImageDrawable(null);
			break;
		}
	}

	/**
	 * Holds a row's child views, found once on inflation and read back from the row tag on reuse.
	 */
	public class ViewHolder {
		ImageView imageProfilePic;
		ImageView imageStatus;
		ImageView imageMood;
		TextView textUserName;
		TextView textUserAge;
		TextView textPlateNumbers;
		TextView textDistance;
		RelativeLayout layoutUserDetails;
	}
}
