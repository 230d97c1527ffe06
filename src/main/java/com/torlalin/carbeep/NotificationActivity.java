/*
 * Shows the reminder note for the car whose id arrives in the "carId" extra, reading it from the
 * local database for the stored user id. Pressing OK deletes that reminder and closes the screen.
 */
package com.torlalin.carbeep;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.objects.PreferenceData;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

public class NotificationActivity extends SherlockActivity {
	
	private static final String tag = "NotificationActivity";
	
	private TextView 	textNote;
	private Button		buttonOk;
	
	private ActionBar 	mActionBar;
	
	/**
	 * The empty defaults stay in place when the intent has no "carId" extra.
	 */
	private String note = "", carId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        DatabaseFunctions.openDB(this);

        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("carId")){
        	carId = getIntent().getExtras().getString("carId");
        	// The note is the "reminder_note" value of the reminder stored for this car and the
        	// current user.
        	note = DatabaseFunctions.getReminder(carId, 
					PreferenceData.getStringPref("userId", this)).getString("reminder_note");
        }
        
        initGlobal();
	}
	
	protected void signOut(){
		PreferenceData.clearData(this);
	}
	
	private void initGlobal(){
        mActionBar = getSupportActionBar();
        mActionBar.setTitle("");
        mActionBar.setIcon(R.drawable.ic_drawer);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayShowCustomEnabled(true);

        // The title is a custom view, centered with ActionBar.LayoutParams, because the built-in
        // title was set to empty.
        View v = LayoutInflater.from(this).inflate(R.layout.layout_actionbar_title, null);
        ((TextView)v.findViewById(R.id.text_actionbar_title)).setText(R.string.ticket_expires);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(Gravity.CENTER);
        mActionBar.setCustomView(v, params);
		
		textNote = (TextView) findViewById(R.id.text_notification_note);
		buttonOk = (Button) findViewById(R.id.button_ok);
		
		// A null or empty note leaves the text the layout already has.
		if(note != null && note.length() > 0)
			textNote.setText(note);
		
		buttonOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The reminder is deleted by the same car id and user id used to load it, and only
				// then does the activity finish.
				DatabaseFunctions.deleteReminder(carId, 
						PreferenceData.getStringPref("userId", NotificationActivity.this));
				finish();			
			}
		});
	}
}
