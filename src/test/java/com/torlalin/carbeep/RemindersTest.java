/*
 * Drives the reminder screen, its alarm, the notification it posts and the screen that
 * notification opens, all under Robolectric, for a signed-in user with one car in the backend.
 * Each test reaches ReminderActivity through the car editor (openReminder) or by storing the carId
 * and carName preferences and building it directly. It then fills the screen through set, which
 * works the time picker and presses Set. Assertions read the local reminder row through
 * DatabaseFunctions and the alarms and notifications the shadows recorded. processEnds nulls the
 * static database handle between steps, so the receiver, the boot handling and the notification
 * screen must open the database themselves for the later checks to pass.
 */
package com.torlalin.carbeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.torlalin.carbeep.alarm.NotificationReceiver;
import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.fragment.ProfileFragment;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.service.XMPPChatService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;

/** The ticket reminder: set, edit, alarm, notification and its screen; re-arming on boot; the profile's icon. */
public class RemindersTest extends AppTestBase {

	/**
	 * Ids of the user signed in by the setup and of that user's car with plate TIX1, used as keys
	 * for the local reminder rows.
	 */
	private String userId, carId;

	/**
	 * Static fields live for the whole test JVM, so the car list and the reminder screen's hour
	 * and minute are reset before each test. Otherwise a value left by an earlier test would show
	 * up here.
	 */
	@Before
	public void signedInUserWithCar() throws Exception {
		setStatic(AddCarActivity.class, "myCars", null);
		ReminderActivity.hour = ReminderActivity.minute = 0;
		String name = uniqueName("rem");
		userId = newUser(name, "secret1");
		signIn(userId, name, "secret1");
		// The car is added straight in the backend, so the car editor finds it there when it loads
		// the profile.
		carId = CarsTest.addCarInBackend(userId, "TIX1", 1, 1, null);
	}

	/**
	 * The application's AlarmManager. Robolectric's shadow of it records the alarms the app
	 * schedules and cancels.
	 */
	private AlarmManager alarms() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	/** Android ends the app's process (hours pass before an alarm or a tap, a reboot): the open database handle goes. */
	private static void processEnds() throws Exception {
		// With the handle gone, any later code that reads reminders has to reopen the database
		// itself.
		setStatic(DatabaseFunctions.class, "db", null);
	}

	/** Opens the reminder screen as the car editor's "Set reminder" button does. */
	private ReminderActivity openReminder() throws Exception {
		// The profile is opened, then its edit-car button, and the resulting AddCarActivity is
		// started.
		final AddCarActivity cars = CarsTest.open(CarsTest.click(CarsTest.openProfile(), R.id.button_edit_car));
		// The editor loads the car asynchronously, so the test waits until the plate field shows
		// TIX1 before pressing the button.
		waitFor(() -> ((TextView) cars.findViewById(R.id.edit_platename)).getText().toString().equals("TIX1"));
		cars.findViewById(R.id.button_custom).performClick();
		// The button hands the car to the reminder screen through these two preferences, not
		// through intent extras, which is why other tests can set them directly.
		assertEquals(carId, PreferenceData.getStringPref("carId", app));
		assertEquals("TIX1", PreferenceData.getStringPref("carName", app));
		// The reminder screen is built from the intent the editor tried to start, just as Android
		// would launch it.
		return Robolectric.buildActivity(ReminderActivity.class, shadowOf(cars).getNextStartedActivity()).setup().get();
	}

	/** Sets the ticket time through the time picker, the minutes before and the note, and presses "Set". */
	private void set(ReminderActivity screen, int hour, int minute, String before, String note) {
		screen.findViewById(R.id.text_time).performClick();
		// Lets the click's queued work run so the time picker dialog exists before ShadowDialog is
		// asked for it.
		ShadowLooper.idleMainLooper();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the picker's time-set callback, so the screen holds the chosen time before Set
		// reads it.
		ShadowLooper.idleMainLooper();
		((EditText) screen.findViewById(R.id.edit_minute)).setText(before);
		((EditText) screen.findViewById(R.id.edit_note)).setText(note);
		// Set both stores the reminder and closes the screen. The assertion that follows checks
		// the closing.
		screen.findViewById(R.id.button_set).performClick();
		assertTrue(screen.isFinishing());
	}

	/** hour:minute from now, to the minute. */
	private static Calendar inMinutes(int minutes) {
		// Seconds and milliseconds are zeroed because the picker only carries hours and minutes.
		// For example, 14:07:33.250 plus 120 minutes gives 16:07:00.000.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, minutes);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		return at;
	}

	/**
	 * One reminder's full life: it is scheduled, the process dies, the alarm fires, the
	 * notification is tapped and the OK button is pressed.
	 */
	@Test
	public void ticketReminderAlarmNotificationAndScreen() throws Exception {
		ReminderActivity screen = openReminder();
		screen.findViewById(R.id.check_ticket).performClick();
		screen.findViewById(R.id.check_notify).performClick();
		// Two hours ahead keeps the alarm, 15 minutes earlier, on the same day and still in the
		// future.
		Calendar ticket = inMinutes(120);
		set(screen, ticket.get(Calendar.HOUR_OF_DAY), ticket.get(Calendar.MINUTE), "15", "Meter on Main St");

		int requestCode = DatabaseFunctions.getReminderRequestId(carId, userId);
		// The request code stored with the reminder row also identifies its PendingIntent.
		assertTrue(requestCode >= 100);
		Bundle row = DatabaseFunctions.getReminder(carId, userId);
		assertEquals("Meter on Main St", row.getString("reminder_note"));
		assertEquals(15, row.getInt("reminder_before"));
		List<ScheduledAlarm> scheduled = shadowOf(alarms()).getScheduledAlarms();
		assertEquals(1, scheduled.size());
		ScheduledAlarm alarm = scheduled.get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// A repeating alarm with an interval of 60000 ms, one minute.
		assertEquals(60000, alarm.interval);
		ticket.add(Calendar.MINUTE, -15);
		// triggerAtTime is cut to whole seconds before it is compared. Example: a 16:07 ticket
		// with 15 minutes before gives 15:52:00.
		assertEquals(ticket.getTimeInMillis(), alarm.triggerAtTime / 1000 * 1000);
		assertEquals(NotificationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		processEnds();
		// The alarm fires after the process has ended, so NotificationReceiver runs with no open
		// database.
		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals("TIX1's ticket time is going to expire!", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Meter on Main St", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Firing turns the reminder inactive and cancels the repeating alarm, yet the row remains
		// until the notification screen's OK.
		assertFalse(DatabaseFunctions.isReminderActiveForCar(carId, userId));
		assertEquals(0, shadowOf(alarms()).getScheduledAlarms().size());

		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
		processEnds();
		// A second process end before the tap means NotificationActivity also starts without an
		// open database.
		NotificationActivity note = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
		assertEquals("Meter on Main St", ((TextView) note.findViewById(R.id.text_notification_note)).getText().toString());
		note.findViewById(R.id.button_ok).performClick();
		assertTrue(note.isFinishing());
		// After OK the reminder no longer counts as set for the car.
		assertFalse(DatabaseFunctions.isReminderSetForCar(carId, userId));
	}

	/**
	 * Opening the screen a second time loads the saved time, note and ticket box. Setting it again
	 * keeps the row and its request code and replaces the single alarm.
	 */
	@Test
	public void reopenedReminderShowsAndUpdatesTheSavedOne() throws Exception {
		ReminderActivity first = openReminder();
		first.findViewById(R.id.check_ticket).performClick();
		set(first, 10, 30, "", "First note");
		int requestCode = DatabaseFunctions.getReminderRequestId(carId, userId);

		ReminderActivity again = openReminder();
		// The saved time is shown as "hour : minute", with spaces around the colon.
		assertEquals("10 : 30", ((TextView) again.findViewById(R.id.text_time)).getText().toString());
		assertEquals("First note", ((TextView) again.findViewById(R.id.edit_note)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.check_ticket)).isChecked());
		again.findViewById(R.id.check_notify).performClick();
		set(again, 11, 45, "5", "Second note");
		// The same request code means the second Set updated the row rather than adding a new one.
		assertEquals(requestCode, DatabaseFunctions.getReminderRequestId(carId, userId));
		assertEquals("Second note", DatabaseFunctions.getReminder(carId, userId).getString("reminder_note"));
		List<ScheduledAlarm> scheduled = shadowOf(alarms()).getScheduledAlarms();
		// Still only one alarm, because the same request code replaces the earlier PendingIntent.
		assertEquals(1, scheduled.size());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(scheduled.get(0).triggerAtTime);
		assertEquals(11, at.get(Calendar.HOUR_OF_DAY));
		// 11:45 less 5 minutes gives 11:40.
		assertEquals(40, at.get(Calendar.MINUTE));
	}

	/**
	 * Two cars get reminders. The reboot is simulated by cancelling every alarm and ending the
	 * process, then BOOT_COMPLETED is broadcast. The app is expected to start the chat service and
	 * schedule one alarm per car, each with its own extras.
	 */
	@Test
	public void bootStartsChatAndRearmsEachPendingReminderWithItsOwnPlate() throws Exception {
		String secondCar = CarsTest.addCarInBackend(userId, "TIX2", 1, 1, null);
		// Each pair is a car id and its plate.
		for (String[] car : new String[][] { { carId, "TIX1" }, { secondCar, "TIX2" } }) {
			PreferenceData.setStringPref("carId", app, car[0]); // as the car editor's "Set reminder" stores them
			PreferenceData.setStringPref("carName", app, car[1]);
			// Built without an intent, the screen learns the car only from the two preferences
			// just stored.
			ReminderActivity screen = Robolectric.buildActivity(ReminderActivity.class).setup().get();
			screen.findViewById(R.id.check_ticket).performClick();
			screen.findViewById(R.id.check_notify).performClick();
			set(screen, 9, 10, "15", "");
		}
		// Cancelling through the recorded PendingIntents empties the shadow's list, as a reboot
		// would.
		for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) // the reboot drops the alarms
			alarms().cancel(alarm.operation);
		processEnds();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		// Booting starts XMPPChatService first, ahead of any reminders.
		assertEquals(XMPPChatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		List<ScheduledAlarm> scheduled = shadowOf(alarms()).getScheduledAlarms();
		assertEquals(2, scheduled.size());
		for (ScheduledAlarm alarm : scheduled) {
			Intent fire = shadowOf(alarm.operation).getSavedIntent();
			String car = fire.getStringExtra("carId");
			// Each alarm's intent must carry its own car's plate, so TIX2's alarm cannot reuse
			// TIX1's name.
			assertEquals(car.equals(carId) ? "TIX1" : "TIX2", fire.getStringExtra("carName"));
			// Both reminders get distinct request codes, so the second alarm does not replace the
			// first.
			assertEquals(DatabaseFunctions.getReminderRequestId(car, userId), fire.getIntExtra("requestCode", 0));
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(alarm.triggerAtTime);
			// 9:10 less 15 minutes gives 8:55 for both cars.
			assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
			assertEquals(55, at.get(Calendar.MINUTE));
		}
	}

	@Test
	public void profileShowsReminderIconForCarWithActiveReminder() throws Exception {
		// The database has to be open before a row can be added directly.
		DatabaseFunctions.openDB(app);
		// The reminder row is inserted straight into the local database, with no screen or alarm
		// involved.
		DatabaseFunctions.addReminder("", carId, 9, 10, 0, 0, userId);
		ProfileFragment profile = CarsTest.openProfile();
		// The profile's reminder icon follows the local row alone.
		assertEquals(View.VISIBLE, profile.getView().findViewById(R.id.image_reminder).getVisibility());
	}

	/** The alarm time: the ticket time less the minutes before (Calendar rolls a negative minute back), tomorrow once passed. */
	@Test
	public void alarmTimeRules() throws Exception {
		// The car is passed the way the editor passes it, so the screen can be built directly.
		PreferenceData.setStringPref("carId", app, carId);
		PreferenceData.setStringPref("carName", app, "TIX1");
		ReminderActivity screen = Robolectric.buildActivity(ReminderActivity.class).setup().get();
		screen.findViewById(R.id.check_ticket).performClick();
		screen.findViewById(R.id.check_notify).performClick();
		Calendar ticket = inMinutes(120);
		set(screen, ticket.get(Calendar.HOUR_OF_DAY), ticket.get(Calendar.MINUTE), "75", "");
		ticket.add(Calendar.MINUTE, -75);
		assertEquals(ticket.getTimeInMillis(), shadowOf(alarms()).getNextScheduledAlarm().triggerAtTime / 1000 * 1000);

		// A second screen for the same car, which loads the saved reminder again.
		screen = Robolectric.buildActivity(ReminderActivity.class).setup().get();
		((CheckBox) screen.findViewById(R.id.check_notify)).setChecked(false);
		// A ticket time an hour ago, with no minutes before. The time has passed today, so the
		// alarm falls on the same clock time tomorrow.
		ticket = inMinutes(-60);
		set(screen, ticket.get(Calendar.HOUR_OF_DAY), ticket.get(Calendar.MINUTE), "", "");
		ticket.add(Calendar.DATE, 1);
		assertEquals(ticket.getTimeInMillis(), shadowOf(alarms()).getNextScheduledAlarm().triggerAtTime / 1000 * 1000);
	}
}
