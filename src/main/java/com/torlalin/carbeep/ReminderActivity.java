/*
 * Lets the user set a reminder time for the current car and schedules an alarm for it. On creation
 * the user, car id and car name are read from preferences, and any saved reminder is loaded from
 * DatabaseFunctions to pre-fill the note, time and notify-before minutes. On Set, setAlarm
 * subtracts the notify-before minutes, rolls the time to the next day if it has already passed,
 * then inserts or updates the car's reminder row and creates or updates the alarm through
 * NotifyAlaramManger. The public static hour and minute hold the chosen time, and static setTime
 * redraws the label from them, so code outside an instance can refresh it.
 */
package com.torlalin.carbeep;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torlalin.carbeep.alarm.NotifyAlaramManger;
import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.fragment.TimePickerFragment;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.utilities.Logcat;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;

public class ReminderActivity extends SherlockFragmentActivity {

	private static final String tag = "ReminderActivity";
	
	private Button buttonCancel,buttonSet;
	private CheckBox checkTicket, checkNotify;
	/**
	 * Static so that static setTime can reach it; onDestroy clears it only when it still belongs
	 * to the dying instance.
	 */
	private static TextView textTime;
	private EditText editMinute,editNote;
	/**
	 * Filled from preferences in initGlobal and used as the key pair for every reminder query and
	 * write.
	 */
	private static String userId = "", carId = "", carName = "";
	private ActionBar mActionBar;
	
	/**
	 * hour and minute are the chosen reminder time; alarmHour and alarmMinute are that time after
	 * subtracting the notify-before minutes.
	 */
	public static int hour = 0, minute = 0, alarmHour = 0, alarmMinute = 0;
	/**
	 * Epoch milliseconds of the next firing, computed in setAlarm.
	 */
	public static long triggerAlarm = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reminder);
		
		// Opens the database before anything else because the reminder lookup in initGlobal
		// depends on it.
		initGlobal();
	}

	/**
	 * Initializing global variables
	 */
	@SuppressLint("InflateParams")
	private void initGlobal(){
		
		//initializing database
		DatabaseFunctions.openDB(this);
		
		
		//setting actionbar
		mActionBar = getSupportActionBar();
		mActionBar.setTitle("");
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setIcon(R.drawable.blank);
		mActionBar.setDisplayShowCustomEnabled(true);
		
		View viewActionBar = LayoutInflater.from(
				this).inflate(
				R.layout.layout_actionbar_title, null);
		TextView textActionBar = (TextView) viewActionBar.findViewById(R.id.text_actionbar_title);
		textActionBar.setText(R.string.reminder);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(Gravity.CENTER);
		mActionBar.setCustomView(viewActionBar, params);
		
		
		textTime = (TextView) findViewById(R.id.text_time);
		checkNotify = (CheckBox) findViewById(R.id.check_notify);
		checkTicket = (CheckBox) findViewById(R.id.check_ticket);
		editMinute = (EditText) findViewById(R.id.edit_minute);
		editNote = (EditText) findViewById(R.id.edit_note);
		buttonCancel = (Button) findViewById(R.id.button_cancel);
		buttonSet = (Button) findViewById(R.id.button_set);
		
		// Both inputs start disabled, and the checkbox listeners below keep each one enabled only
		// while its checkbox is ticked.
		textTime.setEnabled(false);
		editMinute.setEnabled(false);
		
		userId = PreferenceData.getStringPref("userId", ReminderActivity.this);
		carId = PreferenceData.getStringPref("carId", ReminderActivity.this);
		carName = PreferenceData.getStringPref("carName", ReminderActivity.this);
		
		// A null bundle leaves every control at its layout default.
		Bundle retrievedData = DatabaseFunctions.getReminder(carId, userId);
		
		if(retrievedData!=null){
			
			String note = retrievedData.getString("reminder_note");
			// Bundle.getInt returns 0 for a missing key, so a reminder with no notify-before value
			// reads as 0 and leaves that checkbox unticked.
			int getHour = retrievedData.getInt("reminder_hour");
			int getMinute = retrievedData.getInt("reminder_minute");
			int getMinuteBefore = retrievedData.getInt("reminder_before");
			
			if(note!=null){
				if(note.length()>0){
					editNote.setText(note);
				}
			}
			
			// The key's presence decides whether a time was saved, because a stored hour of 0
			// (midnight) is a valid value.
			if(retrievedData.containsKey("reminder_hour")){

				hour = getHour;
				minute = getMinute;
				checkTicket.setChecked(true);
				textTime.setEnabled(true);
				// Label has no zero padding, e.g. 9 and 5 give "9 : 5".
				setTime();
			}
			
			if(getMinuteBefore>0){
				
				checkNotify.setChecked(true);
				editMinute.setEnabled(true);
				editMinute.setText(String.valueOf(getMinuteBefore));
			}
		}
		
		textTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				showTimePickerDialog();
			}
		});
		
		buttonCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});
		
		buttonSet.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Saving needs a ticked ticket box and a non-empty time label; otherwise only the
				// toast is shown.
				if(checkTicket.isChecked() && textTime.getText().toString().length()>0){
					setAlarm();
					finish();
				}else{
					Toast.makeText(ReminderActivity.this, "Please set reminder time", Toast.LENGTH_LONG).show();
				}
				
			}
		});
		
		checkNotify.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				editMinute.setEnabled(isChecked);
			}
		});
		
		checkTicket.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				textTime.setEnabled(isChecked);
			}
		});
	}
	
	/**
	 * Set Alarm according to reminder
	 */
	protected void setAlarm(){
		
		String putNote = "";
		int putHour = 0, putMinute = 0, putBeforeMinute = 0;
		
		if(editNote.getText().length()>0)
		    putNote = editNote.getText().toString();
		
		if(textTime.getText().length()>0){
		    
			putHour = hour;
		    putMinute = minute;
		}
		
		Calendar calNow = Calendar.getInstance();
		Calendar calSet = Calendar.getInstance();

		alarmHour = putHour;
	    
		if(checkNotify.isChecked() && editMinute.getText().length()>0){
			
			putBeforeMinute = Integer.valueOf(editMinute.getText().toString());
			// The result can go negative, e.g. 9:05 with 15 minutes before gives minute -10; the
			// default lenient Calendar turns hour 9, minute -10 into 8:50.
			alarmMinute = putMinute - putBeforeMinute;
		}else{
			
			alarmMinute = putMinute;
		}

		calSet.set(Calendar.HOUR_OF_DAY, alarmHour);
		calSet.set(Calendar.MINUTE, alarmMinute);
		calSet.set(Calendar.SECOND, 0);

		// A time still ahead today fires today; otherwise one day is added, e.g. at 18:00 an 8:50
		// alarm becomes 8:50 tomorrow.
		if (calSet.compareTo(calNow) > 0) {
			Logcat.e(tag, "Time not passed");

			triggerAlarm = calSet.getTimeInMillis();

		} else {
			Logcat.e(tag, "Time passed");

			calSet.add(Calendar.DATE, 1);

			triggerAlarm = calSet.getTimeInMillis();
		}
		
		// The car name is stored under a key that includes the car id, so each car keeps its own
		// entry.
		PreferenceData.setStringPref("carName" + carId, ReminderActivity.this, carName);
		
		// The first reminder for a car inserts a row and creates an alarm; later ones update the
		// row and reuse its stored request id to replace the existing alarm.
		if(!DatabaseFunctions.isReminderSetForCar(carId, userId)){
			
			Logcat.e(tag, "Alarm not set for this carId : "+carId);
			
			DatabaseFunctions.addReminder(putNote, carId, putHour, putMinute, putBeforeMinute, 0, userId);
			
			NotifyAlaramManger.setAlaram(ReminderActivity.this, triggerAlarm, carId, carName);
			
		}else{
			
			Logcat.e(tag, "Alarm already set for this carId : "+carId);
			
			DatabaseFunctions.updateReminder(carId,userId,putNote, putHour, putMinute, putBeforeMinute, 0);
			
			NotifyAlaramManger.updateAlaram(ReminderActivity.this, DatabaseFunctions.getReminderRequestId(carId, userId), triggerAlarm, carId, carName);
		}
	}
	
	/**
	 * show time picker
	 */
	protected void showTimePickerDialog() {
	    DialogFragment newFragment = new TimePickerFragment();
	    newFragment.show(getSupportFragmentManager(), "Ticket expiry time");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returns true without inflating any items, so the bar shows only the custom title and the
		// home button.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item.getItemId()==android.R.id.home){

			finish();
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		// Clears the static reference only when it points at this instance's view, so a newer
		// instance's label is left in place.
		if(textTime == findViewById(R.id.text_time))
			textTime = null;
		super.onDestroy();
	}
	
/**
 * Reads the static hour and minute; call it only while an instance is alive, because onDestroy can
 * set textTime to null.
 */
public static void setTime(){
		
		textTime.setText(hour+" : "+minute);
	}
}
