/*
 * A compound view that inflates a small layout holding an icon and a count label into itself, then
 * offers setters for both. Every constructor stores the context and inflates, so the fields the
 * setters use are bound before construction returns.
 */
package com.torlalin.carbeep.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlalin.carbeep.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class IconChatNotification extends LinearLayout {
	private Context mContext;
	private ImageView imageIcon;
	private TextView textTotalNotification;

	public IconChatNotification(Context context) {
		super(context);
		mContext = context;
		inflateView();
	}

	public IconChatNotification(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		inflateView();
	}

	public IconChatNotification(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		inflateView();
	}

	/**
	 * Inflating with this as root attaches the layout's views as children of this LinearLayout and
	 * returns this, so the lookups search those children; each extra call attaches another copy.
	 */
	public void inflateView() {

		View main = inflate(mContext, R.layout.icon_notification, this);
		imageIcon = (ImageView) main.findViewById(R.id.image_icon);
		textTotalNotification = (TextView) main.findViewById(R.id.text_number);
	}

	/**
	 * Takes the count as text, so callers format the number themselves.
	 */
	public void setNotificationNumber(String number) {
		textTotalNotification.setText(number);
	}

	public void setNotificationIcon(int imageResourceId) {
		imageIcon.setImageResource(imageResourceId);
	}
}
