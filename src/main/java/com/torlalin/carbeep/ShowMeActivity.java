/*
 * Collects which profiles the user wants shown: gender, an age range and a nearby distance in
 * kilometres. Profile fields and an optional picture arrive as intent extras. The two age bars are
 * offset by 17, so progress 0 shows 17 years, and their listeners keep the maximum at or above the
 * minimum. On Done the raw bar positions and the gender are saved to preferences, a registration
 * query is built from them and the profile extras, and a toast is shown when the device is
 * offline.
 */
package com.torlalin.carbeep;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.utilities.Utility;
import com.torlalin.carbeep.objects.Global;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

public class ShowMeActivity extends SherlockActivity{

	private static final String tag = "ShowMeActivity";
	
	private RadioGroup radioShowGender;
	private SeekBar seekAgeMin, seekAgeMax, seekNearby;
	private TextView textAgeMin, textAgeMax, textNearby, textActionBar;
	private Button buttonDone;
	private ProgressDialog pd;
	private static final String MALE = "Male";
	private static final String FEMALE = "Female";
	private static final String ALL = "All";
	/**
	 * showGender stays ALL until a radio button changes it through setShowGender.
	 */
	private String gender = "", showGender = ALL;
	/**
	 * Filled from intent extras in initGlobal; a missing extra leaves the field null.
	 */
	private String  fbLName,fbFName, fbUsername, fbId, fbEmail, fbBday, fbGender;
	private Bitmap bp;
	
	private ActionBar mActionbar;
	
	public static int day = 0, month = 0, year = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showme);
		initGlobal();
	}
	
	private void initGlobal(){
		
		mActionbar = getSupportActionBar();
		mActionbar.setTitle("");
		mActionbar.setDisplayHomeAsUpEnabled(false);

		mActionbar.setIcon(R.drawable.logo);
		mActionbar.setHomeButtonEnabled(true);
				
		mActionbar.setDisplayShowCustomEnabled(true);
				
		View viewActionBar = LayoutInflater
				.from(this)
				.inflate(
						R.layout.layout_actionbar_title,
						null);
				
		textActionBar = (TextView) viewActionBar
				.findViewById(R.id.text_actionbar_title);
				
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
		Gravity.CENTER);
				
		mActionbar.setCustomView(viewActionBar, params);
		
		radioShowGender = (RadioGroup) findViewById(R.id.radiogroup_show_gender);
		seekAgeMin = (SeekBar) findViewById(R.id.seek_age_min);
		seekAgeMax = (SeekBar) findViewById(R.id.seek_age_max);
		seekNearby = (SeekBar) findViewById(R.id.seek_nearby);
		textAgeMax = (TextView) findViewById(R.id.text_age_max_value);
		textAgeMin = (TextView) findViewById(R.id.text_age_min_value);
		textNearby = (TextView) findViewById(R.id.text_nearby_value);
		buttonDone = (Button) findViewById(R.id.button_done);
		
		Intent intent = getIntent();

		fbId = intent.getStringExtra("Id");
		fbFName = intent.getStringExtra("FName");
		fbLName = intent.getStringExtra("LName");
		fbUsername = intent.getStringExtra("UName");
		fbGender = intent.getStringExtra("Gender");
		fbBday = intent.getStringExtra("Bday");
		fbEmail = intent.getStringExtra("Email");
		
		if(getIntent().hasExtra("byteArray")) {
			
		    // Decoded only when the byteArray extra is present.
		    bp = BitmapFactory.decodeByteArray(getIntent().getByteArrayExtra("byteArray"),0,getIntent().getByteArrayExtra("byteArray").length);
		}
		
		buttonDone.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				int progressMinAge = seekAgeMin.getProgress();
				int progressMaxAge = seekAgeMax.getProgress();
				int progressNearby = seekNearby.getProgress();
				
				// Preferences store the raw bar positions without the offset of 17, while the
				// query adds it, e.g. progress 5 is stored as 5 and sent as pminage=22.
				PreferenceData.setStringPref("showGender", ShowMeActivity.this, showGender);
				PreferenceData.setIntPref("showMinAge", ShowMeActivity.this, progressMinAge);
				PreferenceData.setIntPref("showMaxAge", ShowMeActivity.this, progressMaxAge);
				PreferenceData.setIntPref("showNearby", ShowMeActivity.this, progressNearby);

				// age seek bars start at 17 years
				String url = Global.SERVER_URL + "Registration.aspx?email=" + Uri.encode(fbEmail)
						+ "&UserName=" + Uri.encode(fbUsername)
						+ "&Password=" + ""
						+ "&gender=" + Uri.encode(fbGender)
						+ "&birthdate=" + Uri.encode(fbBday)
						+ "&pgender="+ Uri.encode(showGender)
						+ "&pminage=" + (progressMinAge+17)
						+ "&pmaxage=" + (progressMaxAge+17)
						+ "&pnearby=" + progressNearby;

				if(!Utility.isOnline(ShowMeActivity.this)){

					Toast.makeText(ShowMeActivity.this, getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
				}
				
				
			}
		});
		
		radioShowGender.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				setShowGender(checkedId);
			}
		});
		
		// Labels are set before the listeners exist, so they show the layout's starting positions.
		textAgeMin.setText((seekAgeMin.getProgress()+17) + " years");
		textAgeMax.setText((seekAgeMax.getProgress()+17) + " years");
		
		seekAgeMin.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				// On release, a minimum above the maximum pulls the maximum up, e.g. min 30 and
				// max 20 become 30 and 30.
				if(seekAgeMax.getProgress()<seekBar.getProgress()){
					
					seekAgeMax.setProgress(seekBar.getProgress());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {


			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {

				textAgeMin.setText((progress+17)+" years");
				
			}
		});
		
		seekAgeMax.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {


			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {


			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {

				textAgeMax.setText((progress+17)+" years");
				
				// The maximum cannot go below the minimum: a lower value snaps back to it, and
				// equal values pass through unchanged.
				if(progress<=seekAgeMin.getProgress()){
					
					seekBar.setProgress(seekAgeMin.getProgress());
				}
				
			}
		});
		
		// The nearby bar has no offset, so progress 0 shows 0 km.
		textNearby.setText(seekNearby.getProgress()+" km");
		
		seekNearby.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {


			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {


			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {

				textNearby.setText(progress+" km");
				
			}
		});
	}	
	

	/**
	 * Maps the checked radio id to the gender string; any id not listed falls back to ALL.
	 */
	protected void setShowGender(int checkedId) {
		
		switch (checkedId) {
		
		case R.id.radio_male_all:

			showGender = MALE;

			break;
		case R.id.radio_female_all:

			showGender = FEMALE;

			break;
		case R.id.radio_all:

			showGender = ALL;

			break;
		default:
				showGender = ALL;
			break;
		}
	}
}
