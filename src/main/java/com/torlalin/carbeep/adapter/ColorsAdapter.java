/*
 * Supplies the rows of a colour list: each row shows a Colors entry's name and, when the entry has
 * a hex string longer than one character, a swatch filled with that colour. Rows are reused
 * through a ViewHolder kept as the view's tag, so findViewById runs only when a new row is
 * inflated. Position 0 gets the hint colour for its text and every other row gets black.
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
import com.torlalin.carbeep.objects.Colors;
import com.torlalin.carbeep.utilities.Logcat;

import java.util.ArrayList;

/**
 * Colour list rows with the colour's name and swatch; the first entry is drawn in hint colour,
 * acting as a placeholder.
 */
public class ColorsAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context context;
	private ArrayList<Colors> mColors;
	private static final String tag = "ColorsAdapter";

	public ColorsAdapter(ArrayList<Colors> mColors, Context context) {
		this.mColors = mColors;
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return mColors.size();
	}

	public Object getItem(int position) {
		return mColors.get(position);
	}

	/**
	 * The position doubles as the id, so ids follow positions in mColors.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_list_color, null);
			holder = new ViewHolder();

			holder.textColorName = (TextView) convertView
					.findViewById(R.id.text_color);
			holder.imageColor = (ImageView) convertView
					.findViewById(R.id.image_color);
			// A recycled row in the else branch gets its children back from this tag without
			// searching again.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			String hex = mColors.get(position).getColorHex();
			// Both branches set the text colour because a recycled row may have been drawn at
			// position 0 before.
			if (position == 0) {
				holder.textColorName.setTextColor(context.getResources()
						.getColor(R.color.hint_color));
			} else {
				holder.textColorName.setTextColor(Color.BLACK);
			}
			holder.textColorName.setText(mColors.get(position).getColorName());
			// A null or one-character hex hides the swatch; INVISIBLE rather than GONE keeps the
			// swatch's space in the row.
			if (hex != null && hex.length() > 1) {
				holder.imageColor.setVisibility(View.VISIBLE);
				// Color.parseColor throws IllegalArgumentException on a string it cannot read; the
				// catch below logs it and the row is returned as far as it was filled.
				holder.imageColor.setBackgroundColor(Color.parseColor(hex));
			} else {
				holder.imageColor.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			Logcat.e(tag, "getView Error : " + e.toString());
		}
		return convertView;
	}

	public class ViewHolder {
		TextView textColorName;
		ImageView imageColor;
	}
}
