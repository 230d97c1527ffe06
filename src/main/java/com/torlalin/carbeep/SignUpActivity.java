/*
 * Builds the sign-up form, checks its fields, and registers the user by sending every value as a
 * GET query string to the server's registration page. Then it reacts to the JSON reply. The radio
 * listeners keep gender and showGender up to date, and validation and the request URL read those
 * fields, not the radio groups. A click on sign-up runs inputsValid, saves the match preferences,
 * then starts ExecuteSignUp. On an "ok" result it stores the user id and password, starts
 * XMPPChatService, marks the user signed in and moves to AddCarActivity. The static date fields
 * and textDob let setDOB update the form from a static context.
 */
package com.torlalin.carbeep;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v4.content.LocalBroadcastManager;

import com.torlalin.carbeep.fragment.DatePickerFragment;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.service.XMPPChatService;
import com.torlalin.carbeep.utilities.JSONParser;
import com.torlalin.carbeep.utilities.Logcat;
import com.torlalin.carbeep.utilities.Utility;
import com.torlalin.carbeep.objects.Global;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.json.JSONObject;

public class SignUpActivity extends SherlockFragmentActivity {

	public static final String tag = "SignUpActivity";

	private static final String ALL = "All";
	private static final String FEMALE = "Female";
	private static final String MALE = "Male";
	
	private RadioGroup radioGender;
	private RadioGroup radioShowGender;

	private SeekBar seekAgeMin;
	private SeekBar seekAgeMax;
	private SeekBar seekNearby;

	private TextView textNearby;
	private TextView textAgeMin;
	private TextView textAgeMax;
	/**
	 * Static so that the static setDOB can write to it; it holds whatever view the most recent
	 * initGlobal call assigned.
	 */
	private static TextView textDob;
	private EditText editName;
	private EditText editEmail;
	private EditText editPassword;
	private EditText editPasswordConfirm;
	private Button buttonSignUp;

	/**
	 * showGender starts as ALL, so "All" is sent if the second radio group is never touched;
	 * gender starts empty, which inputsValid rejects, so a gender choice is required.
	 */
	private String showGender = ALL;
	private String gender = "";

	private ActionBar mActionbar;
	private TextView textActionBar;

	private ProgressDialog pd;

	/**
	 * Static so setDOB can set them without an instance; they are 0 until a date has been set, and
	 * the date click handler passes them back to the picker as its starting values.
	 */
	public static int day = 0;
	public static int month = 0;
	public static int year = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		initGlobal();
	}

	private void initGlobal() {
		mActionbar = getSupportActionBar();
		mActionbar.setTitle("");
		mActionbar.setDisplayHomeAsUpEnabled(false);
		mActionbar.setIcon(R.drawable.logo);
		mActionbar.setHomeButtonEnabled(true);
		mActionbar.setDisplayShowCustomEnabled(true);
		View viewActionBar = LayoutInflater.from(this).inflate(
				R.layout.layout_actionbar_title, null);
		textActionBar = (TextView) viewActionBar
				.findViewById(R.id.text_actionbar_title);
		textActionBar.setText(R.string.sign_up);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(Gravity.CENTER);
		mActionbar.setCustomView(viewActionBar, params);

		textDob = (TextView) findViewById(R.id.text_dateofbirth_value);
		editEmail = (EditText) findViewById(R.id.edit_email);
		editName = (EditText) findViewById(R.id.edit_name);
		editPassword = (EditText) findViewById(R.id.edit_password);
		editPasswordConfirm = (EditText) findViewById(R.id.edit_password_confirm);
		radioGender = (RadioGroup) findViewById(R.id.radiogroup_gender);
		radioShowGender = (RadioGroup) findViewById(R.id.radiogroup_show_gender);

		seekAgeMin = (SeekBar) findViewById(R.id.seek_age_min);
		seekAgeMax = (SeekBar) findViewById(R.id.seek_age_max);
		seekNearby = (SeekBar) findViewById(R.id.seek_nearby);

		textAgeMax = (TextView) findViewById(R.id.text_age_max_value);
		textAgeMin = (TextView) findViewById(R.id.text_age_min_value);
		textNearby = (TextView) findViewById(R.id.text_nearby_value);

		buttonSignUp = (Button) findViewById(R.id.button_signup);

		// These input types are applied only above API level GINGERBREAD_MR1; on older devices the
		// layout's own input types stay in effect.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			editEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			editPasswordConfirm
					.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			editPassword
					.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}

		buttonSignUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Nothing is saved or sent unless every check in inputsValid passes; on failure,
				// the field errors and toasts set there are the only feedback.
				if (inputsValid()) {
					clearFocus();
					int progressMinAge = seekAgeMin.getProgress();
					int progressMaxAge = seekAgeMax.getProgress();
					int progressNearby = seekNearby.getProgress();
					// Preferences are written before the connectivity check and the request, so
					// they stay stored even when the device is offline or registration fails.
					// Progress values are stored raw, without the 17 offset that the URL adds.
					PreferenceData.setStringPref("showGender", SignUpActivity.this,
							showGender);
					PreferenceData.setIntPref("showMinAge", SignUpActivity.this, progressMinAge);
					PreferenceData.setIntPref("showMaxAge", SignUpActivity.this, progressMaxAge);
					PreferenceData.setIntPref("showNearby", SignUpActivity.this, progressNearby);

					// Each text value is percent-encoded with Uri.encode so characters such as &
					// or = cannot break the query. Email and name are trimmed, but the password is
					// sent exactly as typed. Example: a min-age progress of 8 sends pminage=25.
					String url = Global.SERVER_URL + "Registration.aspx?"
							+ "email="
							+ Uri.encode(editEmail.getText().toString().trim())
							+ "&UserName="
							+ Uri.encode(editName.getText().toString().trim())
							+ "&Password="
							+ Uri.encode(editPassword.getText().toString())
							+ "&gender="
							+ Uri.encode(gender)
							+ "&birthdate="
							+ Uri.encode(textDob.getText().toString())
							+ "&pgender="
							+ Uri.encode(showGender)
							+ "&pminage="
							+ (progressMinAge + 17)// min age value is 17
							+ "&pmaxage="
							+ (progressMaxAge + 17) + "&pnearby="
							+ progressNearby;

					
					System.out.println("DOB:"+textDob.getText().toString());
					System.out.println("Uri.encode(textDob.getText().toString())"+ Uri.encode(textDob.getText().toString()));
					
					
					// Connectivity is checked only at click time; when offline a toast is shown
					// and no task starts.
					if (Utility.isOnline(SignUpActivity.this)) {
						ExecuteSignUp mSignUp = new ExecuteSignUp();
						// The untrimmed password goes in as a second parameter so the task can
						// keep it and store it after a successful registration.
						mSignUp.execute(url,editPassword.getText().toString());
					} else {
						Toast.makeText(SignUpActivity.this,
								getString(R.string.network_not_available),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		textDob.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The "from" marker and the last picked date, all zeros before any pick, go to the
				// picker as arguments.
				DatePickerFragment datePickerFragment = new DatePickerFragment();
				Bundle bundleDate = new Bundle();
				bundleDate.putString("from", "SignUpActivity");
				bundleDate.putInt("day", day);
				bundleDate.putInt("month", month);
				bundleDate.putInt("year", year);

				datePickerFragment.setArguments(bundleDate);
				String dateTag = getString(R.string.pick_date_of_birth);
				datePickerFragment.show(getSupportFragmentManager(), dateTag);
			}
		});

		radioGender
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						setGender(checkedId);
					}
				});

		radioShowGender
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						setShowGender(checkedId);
					}
				});
		// Labels start from the layout's initial progress, because onProgressChanged fires only on
		// later changes.
		textAgeMin.setText((seekAgeMin.getProgress() + 17) + " years");// min age value is 17
		textAgeMax.setText((seekAgeMax.getProgress() + 17) + " years");// min age value is 17

		seekAgeMin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// When a drag on the min bar ends, the max bar is raised to match, so max is not
				// left below min; e.g. min 10 and max 6 both end at 10, shown as "27 years".
				if (seekAgeMax.getProgress() < seekBar.getProgress()) {
					seekAgeMax.setProgress(seekBar.getProgress());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				clearFocus();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				textAgeMin.setText((progress + 17) + " years");// min age value is 17
			}
		});
		seekAgeMax.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				clearFocus();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				textAgeMax.setText((progress + 17) + " years");// min age value is 17
				// Any max value at or below the min bar's progress snaps back to the min's
				// progress. This also runs when the min bar's listener raises max from code.
				if (progress <= seekAgeMin.getProgress()) {
					seekBar.setProgress(seekAgeMin.getProgress());
				}
			}
		});
		// Distance uses the progress directly as kilometres, with no offset as the ages have.
		textNearby.setText(seekNearby.getProgress() + " km");

		seekNearby.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				clearFocus();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				textNearby.setText(progress + " km");
			}
		});
	}
	
	/**
	 * Runs before the request is built and whenever a drag starts on a seek bar, so no text field
	 * keeps focus or the keyboard.
	 */
	private void clearFocus() {
		editEmail.clearFocus();
		editName.clearFocus();
		editPassword.clearFocus();
		editPasswordConfirm.clearFocus();
	}
	@Override
	protected void onDestroy() {
		// Only a hint to the VM to collect garbage before the activity is torn down.
		System.gc();
		super.onDestroy();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/*
	 * Set gender on click/selection of button
	 */
	protected void setGender(int checkedId) {
		// Any other id, including -1 when the group is cleared, resets gender to empty, which
		// inputsValid then reports.
		switch(checkedId) {
			case R.id.radio_male:
				gender = MALE;
				break;
			case R.id.radio_female:
				gender = FEMALE;
				break;
			default:
				gender = "";
				break;
		}
	}

	/*
	 * Set showGender on click/selection of button
	 */
	protected void setShowGender(int checkedId) {
		// Ids that are not one of the three buttons fall back to ALL, so showGender is never
		// empty.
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

	/*
	 * start MainActivity on back pressed
	 */
	@Override
	public void onBackPressed() {
		// Back opens MainActivity and finishes this screen instead of popping the back stack.
		startMainActivity();
	}

	/*
	 * Creating the options menu
	 * @param Menu menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are inflated; returning true keeps the options menu enabled but empty.
		return true;
	}

	/*
	 * handling backbutton event
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home icon enabled in initGlobal acts the same as back.
		switch (item.getItemId()) {
			case android.R.id.home:
				startMainActivity();
				return true;
			default:
				return super.onOptionsItemSelected(item);
            }
		}

	/**
	 * Stores the date for the next picker opening and writes it as month/day/year with no padding;
	 * e.g. (3, 7, 1990) shows "3/7/1990". That text is what validation tests and what is sent as
	 * birthdate. textDob must already be set by initGlobal.
	 */
	public static void setDOB(int selectedMonth, int selectedDay,
			int selectedYear) {
		month = selectedMonth;
		day = selectedDay;
		year = selectedYear;
		textDob.setText(month + "/" + day + "/" + year);
	}

	/*
	 * Starts MainActivity
	 */
	private void startMainActivity() {

		Intent intentMain = new Intent(this, MainActivity.class);
		startActivity(intentMain);
		finish();
	}

	/**
	 * Every check runs even after an earlier one fails, so all errors appear at once, and each
	 * passing field has its old error cleared. Name must be 1–50 characters, email must match
	 * Patterns.EMAIL_ADDRESS, password must be 5–20 characters and match its confirmation, and a
	 * gender and date of birth must be chosen.
	 */
	protected boolean inputsValid() {
		boolean valid = true;
		if (TextUtils.isEmpty(editName.getText())) {
			editName.setError(getResources().getString(R.string.error_required));
			valid = false;
		} else if (editName.getText().length() > 50) {
			editName.setError(getResources().getString(
					R.string.error_name_too_long));
			valid = false;
		} else {
			editName.setError(null);
		}

		if (TextUtils.isEmpty(editEmail.getText())) {
			editEmail.setError(getResources().getString(R.string.error_required));
			valid = false;
		} else if (!Patterns.EMAIL_ADDRESS.matcher(editEmail.getText())
				.matches()) {
			editEmail.setError(getResources().getString(
					R.string.error_invalid_email));
			valid = false;
		} else {
			editEmail.setError(null);
		}

		if (TextUtils.isEmpty(editPassword.getText())) {
			editPassword
					.setError(getResources().getString(R.string.error_required));
			valid = false;
		} else if (editPassword.getText().length() < 5
				|| editPassword.getText().length() >20) {
			editPassword.setError(getResources().getString(
					R.string.error_password_length));
			valid = false;
		} else {
			editPassword.setError(null);
		}

		if (TextUtils.isEmpty(editPasswordConfirm.getText())) {
			editPasswordConfirm.setError(getResources().getString(
					R.string.error_required));
			valid = false;
		} else if (!TextUtils.equals(editPassword.getText(),
				editPasswordConfirm.getText())) {
			editPasswordConfirm.setError(getResources().getString(
					R.string.error_passwork_mismatch));
			valid = false;
		} else {
			editPasswordConfirm.setError(null);
		}

		// Gender and date have no editable field to attach an error to, so toasts report them.
		if (TextUtils.isEmpty(gender)) {
			Toast.makeText(this, R.string.select_gender, Toast.LENGTH_LONG)
					.show();
			valid = false;
		}

		if (TextUtils.isEmpty(textDob.getText())) {

			Toast.makeText(this, R.string.select_dob, Toast.LENGTH_LONG).show();
			valid = false;
		}

		return valid;
	}

	/**
	 * Background registration call: params[0] is the request URL and params[1] the password. The
	 * password field is set in doInBackground and read in onPostExecute, which runs after it on
	 * the UI thread.
	 */
	class ExecuteSignUp extends AsyncTask<String, Void, JSONObject> {

		String password;

		@Override
		protected void onPreExecute() {

			// One dialog is created and reused across repeated attempts; it is not cancelable, so
			// the form cannot be used until a result arrives.
			if (pd == null) {
				pd = new ProgressDialog(SignUpActivity.this);
			}
			pd.setMessage(getString(R.string.processing_please_wait));
			pd.setCancelable(false);
			pd.show();

			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {

			// If the parser throws, object stays null, and onPostExecute then shows the server
			// error message.
			JSONObject object = null;
			JSONParser jParser = new JSONParser();

			password = params[1];

			try {
				// the query string carries the password, so only the base url is logged
				Logcat.e(tag, "SignUp Url : " + params[0].split("\\?")[0]);
				object = jParser.getJSONFromUrl(params[0], null);

			} catch (Exception ex) {

			}

			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			try {

				if (pd != null)
					pd.dismiss();

				// A null result shows the server error; a Result of "ok" stores the account and
				// moves on; any other Result string is shown as a toast. A reply with a missing or
				// null Result only dismisses the dialog.
				if (result != null) {
					if (result.has("Result") && !result.isNull("Result")) {

						String resultString = result.getString("Result");
						Logcat.e(tag, "result : " + resultString);

						if (resultString.equals("ok")) {
                            Logcat.e(tag, "result : " + result);

							// The numeric ID is stored as a string; a non-integer ID throws and
							// lands in the catch below.
							if (result.has("ID")) {
								PreferenceData.setStringPref("userId", SignUpActivity.this,""+ result.getInt("ID"));
							}

							PreferenceData.setStringPref("userPassword", SignUpActivity.this, password);

							// The service is started only after the userId and password
							// preferences have been written.
							Intent intent = new Intent(SignUpActivity.this,XMPPChatService.class);
							startService(intent);

							// Must run before startAddCarActivity finishes this activity, because
							// it reads the name from editName.
							loginUserToApp();
							startAddCarActivity();

						} else {
							pd.dismiss();
							// The server's Result text is shown to the user unchanged.
							Toast.makeText(SignUpActivity.this, resultString,Toast.LENGTH_LONG).show();
						}
					}
				} else {
					pd.dismiss();
					Toast.makeText(SignUpActivity.this,
							R.string.server_error_message, Toast.LENGTH_LONG)
							.show();
				}
			} catch (Exception e) {
				// Errors here are only logged; the dialog was already dismissed at the top, so the
				// user gets no message.
				Logcat.e(tag, "SignUp Error : " + e.toString());
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Marks the session signed in, stores the trimmed name, and turns beep and notification sounds
	 * on by default.
	 */
	private void loginUserToApp() {
		PreferenceData.setBoolPref("signedIn", SignUpActivity.this, true);
		PreferenceData.setStringPref("userName", SignUpActivity.this, editName
				.getText().toString().trim());
		PreferenceData.setBoolPref("beepSound", SignUpActivity.this, true);
		PreferenceData
				.setBoolPref("notificationSound", SignUpActivity.this, true);

	}

	private void startAddCarActivity() {

		Intent intentAddCar = new Intent(this, AddCarActivity.class);
		// The "addCar" extra tells AddCarActivity it was opened from sign-up; finish keeps back
		// from returning here.
		intentAddCar.putExtra("addCar", "SignUpActivity");
		startActivity(intentAddCar);
		finish();
	}

	private void stopChatService() {
		Intent chatIntent = new Intent("chatBroadcastSend");
		chatIntent.putExtra("chatAction", XMPPChatService.ACTION_TYPE_STOP);
		LocalBroadcastManager.getInstance(this).sendBroadcast(chatIntent);
	}
}
