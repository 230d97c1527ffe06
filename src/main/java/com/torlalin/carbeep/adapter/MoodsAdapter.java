/*
 * Lists Mood objects as rows, each with a name and an icon. setMoodIcon picks the icon from the
 * mood's numeric id. The first row's name is drawn in the hint color and every other row's name in
 * black. Recycled rows keep their holder as the view tag, so child lookups happen only on
 * inflation.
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
import com.torlalin.carbeep.objects.Mood;
import com.torlalin.carbeep.utilities.Logcat;

import java.util.ArrayList;

public class MoodsAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context context;
	private ArrayList<Mood> mMoods;
	private static final String tag = "MoodsAdapter";

	public MoodsAdapter(ArrayList<Mood> mMoods, Context context) {
		this.mMoods = mMoods;
		this.context = context;
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		// The count tracks the caller's list directly, so the list must be non-null.
		return mMoods.size();
	}

	public Object getItem(int position) {
		return mMoods.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_list_mood, null);
			holder = new ViewHolder();

			holder.textMoodName = (TextView) convertView
					.findViewById(R.id.text_mood);
			holder.imageMood = (ImageView) convertView
					.findViewById(R.id.image_mood);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			// The color is set in both branches. A recycled row that last showed position 0 then
			// does not keep the hint color at another position.
			if (position == 0) {
				// Resources.getColor(int) resolves the color resource into an ARGB int.
				holder.textMoodName.setTextColor(context.getResources()
						.getColor(R.color.hint_color));
			} else {
				holder.textMoodName.setTextColor(Color.BLACK);
			}
			holder.textMoodName.setText(mMoods.get(position).getName());
			setMoodIcon(holder.imageMood, mMoods.get(position).getId());
		} catch (Exception e) {
			Logcat.e(tag, "getView Error : " + e.toString());
		}
		return convertView;
	}

	/**
	 * Ids 1 to 7 each map to one mood drawable. Any other id, for example 0, clears the image, so
	 * a recycled row never keeps an earlier mood's icon.
	 */
	private void setMoodIcon(ImageView imageMood, int id) {
		// Setting Mood Icon According to Moods
		switch (id) {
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
	 * Caches the mood name and icon views of an inflated row.
	 */
	public class ViewHolder {
		TextView textMoodName;
		ImageView imageMood;
	}
}
