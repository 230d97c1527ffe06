/*
 * On a received broadcast, starts XMPPChatService if the user is signed in and schedules an alarm
 * for each pending reminder of the stored user. Each alarm time comes from getAlarmTime. Any
 * exception while opening the database or scheduling ends the loop silently.
 */
package com.torlalin.carbeep.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.objects.Reminder;
import com.torlalin.carbeep.service.XMPPChatService;
import com.torlalin.carbeep.utilities.Logcat;

import java.util.ArrayList;
import java.util.Calendar;

public class NotifyBootWakeUp extends BroadcastReceiver {
	private static final String tag = "NotifyBootWakeUp";

	@Override
	public void onReceive(Context context, Intent intent) {

		// START XMPP SERVICE
		if (PreferenceData.getBoolPref("signedIn",
				context)) {
			Intent intentXMPPService = new Intent(context,
					XMPPChatService.class);
			context.startService(intentXMPPService);
		}

		// SET CALL REMINDERS
		try {
			DatabaseFunctions.openDB(context);
			ArrayList<Reminder> reminders = DatabaseFunctions
					.getPendingReminders(PreferenceData.getStringPref(
							"userId", context));
			for (int i = 0; i < reminders.size(); i++) {
				// Each reminder gets a new request code and the plate stored for its own car.
				NotifyAlaramManger
						.setAlaram(
								context,
								getAlarmTime(
										reminders.get(i).getHour(),
										reminders.get(i).getMinute(),
										reminders.get(i).getMinuteBefore()),
								reminders.get(i).getCarId(),
								PreferenceData.getStringPref(
										"carName" + reminders.get(i).getCarId(),
										context));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds today's date at the given hour and at minute minus minuteBefore, with seconds set to
	 * 0, moving to the next day when that moment is not in the future. A negative minute rolls
	 * back through the lenient Calendar: hour 9, minute 10 and minuteBefore 15 give 8:55.
	 * Milliseconds are left as they were.
	 */
	private long getAlarmTime(int hour, int minute, int minuteBefore) {
		Calendar calNow = Calendar.getInstance();
		Calendar calSet = Calendar.getInstance();
		int minuteToSet = 0;
		String time = "";
		if (minuteBefore > 0) {
			minuteToSet = minute - minuteBefore;
		} else {
			minuteToSet = minute;
		}
		calSet.set(Calendar.HOUR_OF_DAY, hour);
		calSet.set(Calendar.MINUTE, minuteToSet);
		calSet.set(Calendar.SECOND, 0);
		if (calSet.compareTo(calNow) > 0) {
			Logcat.e(tag, "Time not passed");
			time = calSet.getTimeInMillis() + "";
		} else {
			Logcat.e(tag, "Time passed");
			// Adding one DATE keeps the same clock time on the following day.
			calSet.add(Calendar.DATE, 1);
			time = calSet.getTimeInMillis() + "";
		}
		return Long.parseLong(time);
	}
}
