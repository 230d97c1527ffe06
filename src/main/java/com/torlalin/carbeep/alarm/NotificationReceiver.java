/*
 * Handles a reminder alarm set by NotifyAlaramManger. It reads the car id, name and request code
 * from the intent, loads the reminder note from the database, and posts a notification that opens
 * NotificationActivity for that car. It then marks the reminder as called and cancels the alarm by
 * its request code, so the one-minute repeat stops after this firing. showNotification reads the
 * fields that onReceive sets, so it must run after they are filled.
 */
package com.torlalin.carbeep.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.torlalin.carbeep.NotificationActivity;
import com.torlalin.carbeep.R;
import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.utilities.Logcat;

import java.util.Random;

public class NotificationReceiver extends BroadcastReceiver {
	private Context mContext;

	private String tag = "NotificationReceiver";

	private String carId = "", carName = "", note = "";
	private int requestCode = 0;

	@Override
	public void onReceive(Context context, Intent intent) {

		mContext = context;
		try {
			DatabaseFunctions.openDB(context);
		} catch (Exception e) {
			Logcat.e(tag, "onReceive Error : " + e.toString());
		}

		String userId = PreferenceData.getStringPref("userId", context);

		// Without a car id extra, the fields keep their current values (empty by default), and the
		// notification, database update and cancel still run with them.
		if (intent.getExtras() != null) {
			if (intent.getExtras().containsKey(NotifyAlaramManger.CAR_ID)) {

				requestCode = intent.getIntExtra(
						NotifyAlaramManger.REQUEST_CODE, 0);

				carId = intent.getStringExtra(NotifyAlaramManger.CAR_ID);
				carName = intent.getStringExtra(NotifyAlaramManger.CAR_NAME);

				note = DatabaseFunctions.getReminder(carId, userId).getString(
						"reminder_note");
			}
		}
		showNotification(carName + "'s ticket time is going to expire!");

		// UPDATE STATUS TO DATABASE
		DatabaseFunctions.updateCalledReminder(carId, userId);

		// CANCEL THE NOTIFY ALARAM
		NotifyAlaramManger.cancelAlaram(mContext, requestCode);
	}

	private int getNotificationId() {
		// A random id from 100000 to 999999 means each reminder usually posts its own notification
		// rather than replacing an earlier one.
		return 100000 + (new Random().nextInt(900000));
	}

	private static int getRequestCode() {
		return 100 + new Random().nextInt(900000);
	}

	public void showNotification(String tit) {
		NotificationManager mNotifyMgr = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				mContext);
		mBuilder.setContentTitle(tit).setSmallIcon(R.drawable.ic_launcher);
		if (note != null && note.length() > 0) {
			mBuilder.setContentText(note);
		}
		Intent notificationIntent = new Intent(mContext, NotificationActivity.class);
		notificationIntent.putExtra(NotifyAlaramManger.CAR_ID, carId);

		// A random request code from 100 to 900099 keeps this PendingIntent apart from others
		// aimed at the same activity. Without it, flag 0 could hand back an existing one that
		// carries an older car id extra.
		PendingIntent pendIntent = PendingIntent.getActivity(mContext,
				getRequestCode(), notificationIntent, 0);

		mBuilder.setContentIntent(pendIntent);
		mBuilder.setAutoCancel(true);
		mBuilder.setDefaults(Notification.DEFAULT_SOUND);

		mNotifyMgr.notify(getNotificationId(), mBuilder.build());
	}
}
