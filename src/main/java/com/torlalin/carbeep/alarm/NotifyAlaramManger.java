/*
 * Schedules, reschedules and cancels reminder alarms that broadcast to NotificationReceiver. Each
 * alarm is a PendingIntent keyed by a request code. setAlaram draws a new random code and stores
 * it with the reminder; updateAlaram reuses a given code, so its PendingIntent and alarm replace
 * the old ones; cancelAlaram rebuilds a matching PendingIntent from the code alone. Alarms repeat
 * every MINUTE from the start time until cancelled.
 */
package com.torlalin.carbeep.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.utilities.Logcat;

import java.util.Random;

public class NotifyAlaramManger {
	public static final String CAR_ID = "carId";
	public static final String CAR_NAME = "carName";
	public static final String REQUEST_CODE = "requestCode";
	/**
	 * One minute in milliseconds, used as the repeat interval.
	 */
	public static final int MINUTE = 60 * 1000;

	private static final String tag = "NotifyAlaramManger";

	// SETUP A REPEATING ALARM FOR A REMINDER WITH A NEW REQUEST CODE
	public static void setAlaram(Context context, long time, String carId,
			String carName) {
		int requestCode = getRequestCode();

		Logcat.e(tag, "setAlarm requestCode : " + requestCode);

		// SET REQUEST CODE IN REMINDER
		DatabaseFunctions.updateRequestCode(carId, PreferenceData
				.getStringPref("userId", context),
				requestCode);

		Intent myIntent = new Intent(context, NotificationReceiver.class);
		myIntent.putExtra(NotifyAlaramManger.CAR_ID, carId);
		myIntent.putExtra(NotifyAlaramManger.CAR_NAME, carName);
		myIntent.putExtra(NotifyAlaramManger.REQUEST_CODE, requestCode);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				requestCode, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm is due.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, MINUTE,
				pendingIntent);
		Logcat.e("alaram", "alaram set");
	}

	private static int getRequestCode() {
		// Codes range from 100 to 900099; drawing a code already in use makes the new alarm
		// replace that one.
		return 100 + new Random().nextInt(900000);
	}

	// RESCHEDULE THE ALARM OF AN EXISTING REQUEST CODE
	public static void updateAlaram(Context context, int requestCode, long time, String carId, String carName) {

		Logcat.e(tag, "updateAlarm requestCode : " + requestCode);

		Intent myIntent = new Intent(context, NotificationReceiver.class);
		myIntent.putExtra(NotifyAlaramManger.CAR_ID, carId);
		myIntent.putExtra(NotifyAlaramManger.CAR_NAME, carName);
		myIntent.putExtra(NotifyAlaramManger.REQUEST_CODE, requestCode);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				requestCode, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, MINUTE,
				pendingIntent);
		Logcat.e("alaram", "alaram updated");
	}

	// CANCEL THE ALARM OF A REQUEST CODE
	public static void cancelAlaram(Context context, int requestCode) {
		// No extras are needed, because PendingIntent matching compares the request code and the
		// intent's target, not its extras.
		Intent myIntent = new Intent(context, NotificationReceiver.class);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				requestCode, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);

		Logcat.e("alaram", "alaram canceled for request code : " + requestCode);
	}
}
