/*
 * Lets a signed-in user edit their profile and match preferences and sends them to the server. On
 * creation initGlobal wires the views, starts GetMoods to fill the mood spinner, and either
 * fetches the profile with GetProfile or, once a fetch has succeeded before, fills the form
 * straight from PreferenceData through loadProfile. The Done button builds an UpdateProfile query
 * URL from the form, and updateProfile posts it with an optional picture part built by
 * multipartUpload. Only an "ok" reply copies the form into PreferenceData through
 * saveProfileLocally and closes the screen. Age bars are stored locally as offsets from 17 while
 * the server sees real ages, so each crossing of that boundary adds or subtracts 17.
 */
package com.torlalin.carbeep;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torlalin.carbeep.adapter.MoodsAdapter;
import com.torlalin.carbeep.fragment.DatePickerFragment;
import com.torlalin.carbeep.objects.Mood;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.utilities.JSONParser;
import com.torlalin.carbeep.utilities.Logcat;
import com.torlalin.carbeep.utilities.Utility;
import com.torlalin.carbeep.objects.Global;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class EditProfileActivity extends SherlockFragmentActivity {

	public static final String tag = "EditProfileActivity";
	/**
	 * Request codes passed to startActivityForResult in addPhoto and matched in onActivityResult;
	 * they only need to differ from each other.
	 */
	private static final int SELECT_PHOTO = 222;
	private static final int SELECT_CAMERA_PHOTO = 333;
	/**
	 * These strings are compared by equals with saved and server-returned gender values, so letter
	 * case matters.
	 */
	private static final String MALE = "Male";
	private static final String FEMALE = "Female";
	private static final String ALL = "All";
	/**
	 * Country suggestions appear after one typed character.
	 */
	private static final int THRESHOLD = 1;
	/**
	 * Date of birth parts, static so the static setDOB can update them; loadProfile fills them
	 * from the saved month/day/year string and the date picker opens on them. 0 means not yet
	 * known.
	 */
	public static int day = 0, month = 0, year = 0;
	private ActionBar mActionBar;
	private EditText editName, editLastName, editCity;
	private AutoCompleteTextView editCountryFilter;
	private RadioGroup radioGender, radioShowGender;
	/**
	 * Static for the same reason: setDOB writes the formatted date into it without an activity
	 * instance.
	 */
	private static TextView textDOBvalue;
	private TextView textAgeMin, textAgeMax, textNearby;
	private SeekBar seekAgeMin, seekAgeMax, seekNearby;
	private String[] countries;
	private ImageView imageProfilePic;
	private ArrayList<Mood> moods;

	private Spinner spinnerMood;
	private ProgressBar progress;
	private MoodsAdapter mMoodsAdapter;
	private Button buttonDone;

	/**
	 * gender stays empty until a gender radio or a saved value sets it; profilePicUri stays empty
	 * until a picture is chosen, and multipartUpload attaches a picture only when it is non-empty.
	 */
	private String gender = "", profilePicUri = "", update_url = "";
	/**
	 * Preferred gender of matches, one of MALE, FEMALE or ALL, sent as pgender.
	 */
	private String showGender = ALL;
	private RelativeLayout layoutMood;
	/**
	 * Last picked or captured picture, already downscaled and turned upright; convertImageToFile
	 * writes this bitmap, not the original file, for upload.
	 */
	private Bitmap bitmapImage;
	/**
	 * Raw seek bar positions captured when Done is pressed, so saveProfileLocally stores the
	 * positions whose ages were actually sent.
	 */
	int progressMinAge;
	int progressMaxAge;
	int progressNearby;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before initGlobal because every findViewById there needs the inflated
		// views.
		setContentView(R.layout.activity_edit_profile);
		initGlobal();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes go through getPhoto, which tells a gallery pick from a camera
		// thumbnail by what the result intent carries; when data is null it changes nothing, and
		// any exception is only logged.
		try {
			switch (requestCode) {
			case SELECT_PHOTO:
				getPhoto(data);
				break;
			case SELECT_CAMERA_PHOTO:
				getPhoto(data);
				break;
			}
		} catch (Exception error) {
			Logcat.e(tag, "OnActivityResult Error : " + error.toString());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets up the action bar with a centred custom title, finds the views, starts the network
	 * loads and attaches the listeners; it must run after setContentView.
	 */
	private void initGlobal() {
		mActionBar = getSupportActionBar();
		mActionBar.setTitle("");
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setIcon(R.drawable.blank);
		mActionBar.setDisplayShowCustomEnabled(true);
		View viewActionBar = LayoutInflater.from(this).inflate(
				R.layout.layout_actionbar_title, null);
		TextView textTitle = (TextView) viewActionBar
				.findViewById(R.id.text_actionbar_title);
		textTitle.setText(R.string.profile);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				Gravity.CENTER);
		mActionBar.setCustomView(viewActionBar, params);

		editName = (EditText) findViewById(R.id.edit_name);
		editLastName = (EditText) findViewById(R.id.edit_lastname);
		editCity = (EditText) findViewById(R.id.edit_city);
		editCountryFilter = (AutoCompleteTextView) findViewById(R.id.auto_country_filter);
		radioGender = (RadioGroup) findViewById(R.id.radiogroup_gender);
		radioShowGender = (RadioGroup) findViewById(R.id.radiogroup_show_gender);
		seekAgeMin = (SeekBar) findViewById(R.id.seek_age_min);
		seekAgeMax = (SeekBar) findViewById(R.id.seek_age_max);
		seekNearby = (SeekBar) findViewById(R.id.seek_nearby);
		textAgeMax = (TextView) findViewById(R.id.text_age_max_value);
		textAgeMin = (TextView) findViewById(R.id.text_age_min_value);
		textNearby = (TextView) findViewById(R.id.text_nearby_value);
		textDOBvalue = (TextView) findViewById(R.id.text_dateofbirth_value);
		imageProfilePic = (ImageView) findViewById(R.id.image_profile);
		spinnerMood = (Spinner) findViewById(R.id.spinner_mood);
		layoutMood = (RelativeLayout) findViewById(R.id.layout_mood);
		progress = (ProgressBar) findViewById(R.id.progress);
		buttonDone = (Button) findViewById(R.id.button_done);

		editCountryFilter.setThreshold(THRESHOLD);
		// The same countries array backs the suggestions, the check in the Done handler and the
		// match in loadProfile, so all three accept exactly the same spellings.
		countries = getResources().getStringArray(R.array.countries);
		ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this,
				R.layout.item_list_text, countries);
		editCountryFilter.setAdapter(mAdapter);

		// Moods load independently of the profile; whichever finishes later still ends with the
		// saved mood selected, because both loadProfile and GetMoods call setMood.
		if (Utility.isOnline(EditProfileActivity.this))
			new GetMoods()
					.execute(Global.SERVER_URL + "GetMoods.aspx?");
		else
			Toast.makeText(EditProfileActivity.this,
					R.string.network_not_available, Toast.LENGTH_LONG).show();

		// profileFetched is only set after a successful GetProfile, so until then each opening
		// downloads the profile again; afterwards the form comes from local preferences only.
		if (!PreferenceData.getBoolPref("profileFetched", EditProfileActivity.this)) {
			String url = Global.SERVER_URL + "GetProfile.aspx?userid="
					+ Uri.encode(PreferenceData.getStringPref("userId", EditProfileActivity.this));
			new GetProfile().execute(url);
		} else
			loadProfile();

		radioGender
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						setGender(checkedId);
					}
				});

		textDOBvalue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker starts on the current day, month and year fields, which are 0 until a
				// date is loaded or picked, and receives this screen's name under "from".
				DialogFragment newFrag = new DatePickerFragment();

				Bundle bundleDate = new Bundle();
				bundleDate.putString("from", "EditProfileActivity");
				bundleDate.putInt("day", day);
				bundleDate.putInt("month", month);
				bundleDate.putInt("year", year);

				newFrag.setArguments(bundleDate);
				newFrag.show(getSupportFragmentManager(),
						getString(R.string.pick_date_of_birth));
			}
		});

		editCountryFilter.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Showing the whole list on focus lets the user browse countries without typing,
				// since the threshold alone waits for a character.
				if (hasFocus)
					editCountryFilter.showDropDown();
			}
		});

		editCountryFilter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editCountryFilter.showDropDown();
			}
		});

		imageProfilePic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addPhoto();
			}
		});

		buttonDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utility.isOnline(EditProfileActivity.this)) {
					// Only an empty field or an exact match of a listed country passes; a value
					// differing only in letter case is rejected because equals is case-sensitive.
					boolean countryFound = false;
					String country = editCountryFilter.getText().toString();
					for (int contry = 0; contry < countries.length; contry++) {
						if (countries[contry].equals(country)) {
							countryFound = true;
							break;
						}
					}

					if (!countryFound
							&& editCountryFilter.getText().toString().length() != 0) {
						editCountryFilter
								.setError(getString(R.string.select_country_properly));
						return;
					}

					editCountryFilter.setError(null);

					// moodId stays 0 while moods have not loaded, and a 0 id is sent as -1.
					int moodId = 0;
					if (moods != null && moods.size() > 0
							&& mMoodsAdapter != null)
						moodId = moods.get(spinnerMood.getSelectedItemPosition()).getId();

					// The raw positions are kept in fields for saveProfileLocally, while the URL
					// gets real ages: position 8 is sent as 25.
					progressMinAge = seekAgeMin.getProgress();
					progressMaxAge = seekAgeMax.getProgress();
					progressNearby = seekNearby.getProgress();

					// Each text value is passed through Uri.encode so spaces, ampersands and the
					// slashes in the date do not break the query; the numeric values need no
					// encoding.
					update_url = Global.SERVER_URL + "UpdateProfile.aspx?userid="
							+ Uri.encode(PreferenceData.getStringPref("userId", EditProfileActivity.this))
							+ "&name="
							+ Uri.encode(editName.getText().toString())
							+ "&lastname="
							+ Uri.encode(editLastName.getText().toString())
							+ "&gender="
							+ Uri.encode(gender)
							+ "&Dateofbirth="
							+ Uri.encode(textDOBvalue.getText().toString())
							+ "&Country="
							+ Uri.encode(editCountryFilter.getText().toString())
							+ "&City="
							+ Uri.encode(editCity.getText().toString())
							+ "&mood="
							+ (moodId == 0 ? -1 : moodId)
							+ "&pgender="
							+ Uri.encode(showGender)
							+ "&pminage="
							+ (progressMinAge + 17)
							+ "&pmaxage="
							+ (progressMaxAge + 17)
							+ "&pnearby="
							+ (progressNearby);

					Logcat.e(tag, "UpdateProfile : " + update_url);
					new updateProfile().execute(update_url);
				} else
					Toast.makeText(EditProfileActivity.this,
							getString(R.string.network_not_available),
							Toast.LENGTH_LONG).show();
			}
		});

		layoutMood.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap anywhere on the mood row opens the spinner's list.
				spinnerMood.performClick();
			}
		});

		radioShowGender
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						setShowGender(checkedId);
					}
				});

		// loadProfile may already have moved the bars before these listeners exist, so the labels
		// are read from the current positions here; position 0 reads as 17 years.
		textAgeMin.setText(17 + seekAgeMin.getProgress() + " years");
		textAgeMax.setText(17 + seekAgeMax.getProgress() + " years");
		seekAgeMin
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// When the minimum is dragged past the maximum, the maximum follows on
						// release: minimum released at 30 with maximum at 20 moves the maximum to
						// 30, keeping minimum no greater than maximum.
						if (seekAgeMax.getProgress() < seekBar.getProgress())
							seekAgeMax.setProgress(seekBar.getProgress());
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						clearFocus();
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						textAgeMin.setText(17 + progress + " years");
					}
				});

		seekAgeMax
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						clearFocus();
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						textAgeMax.setText(17 + progress + " years");
						// Dragging the maximum below the minimum snaps it back to the minimum, and
						// the resulting change event resets the label to the minimum's age.
						if (progress <= seekAgeMin.getProgress())
							seekBar.setProgress(seekAgeMin.getProgress());
					}
				});

		// Distance has no offset: the position is both the label in km and the value sent as
		// pnearby.
		textNearby.setText(seekNearby.getProgress() + " km");
		seekNearby
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						clearFocus();
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						textNearby.setText(progress + " km");
					}
				});
	}

	/**
	 * Any id other than the three buttons, including -1 when the group is cleared, falls back to
	 * ALL.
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

	/**
	 * Called when a seek bar drag starts so no text field keeps focus while the bars are moved.
	 */
	private void clearFocus() {
		editName.clearFocus();
		editLastName.clearFocus();
		editCountryFilter.clearFocus();
		editCity.clearFocus();
	}

	/**
	 * Fills the form from PreferenceData. The whole body shares one catch that discards
	 * exceptions, so a failure at any step leaves the later fields as laid out.
	 */
	private void loadProfile() {
		try {
			String gender = PreferenceData.getStringPref("gender", EditProfileActivity.this);
			setGenderRadio(gender);

			// Female profiles get the female placeholder; male and any other value share the
			// default one, used both while Picasso loads and if it fails.
			int profilePic = -1;
			if (gender.equals(MALE))
				profilePic = R.drawable.profile_search_default;
			else if (gender.equals(FEMALE))
				profilePic = R.drawable.profile_female_square;
			else
				profilePic = R.drawable.profile_search_default;

			String profilePicUrl = PreferenceData.getStringPref("profilePic", EditProfileActivity.this);
			if (profilePicUrl != null && !profilePicUrl.isEmpty())
				Picasso.with(EditProfileActivity.this).load(profilePicUrl)
						.placeholder(profilePic).error(profilePic)
						.into(imageProfilePic);
			else
				imageProfilePic.setImageResource(profilePic);

			editName.setText(PreferenceData.getStringPref("name", EditProfileActivity.this));
			editLastName.setText(PreferenceData.getStringPref("lastName", EditProfileActivity.this));

			String savedCountry = PreferenceData.getStringPref("country", EditProfileActivity.this);
			// The saved country is shown only if it exactly matches an entry, so the field never
			// starts with a value the Done check would reject.
			for (int ctry = 0; ctry < countries.length; ctry++) {
				if (savedCountry.equals(countries[ctry])) {
					editCountryFilter.setText(countries[ctry]);
					break;
				}
			}

			setMood();

			// The date is expected as month/day/year: "3/14/1990" gives month 3, day 14, year
			// 1990. If parsing fails, the previous static values stay but the raw string is still
			// shown.
			String dob = PreferenceData.getStringPref("birthday", EditProfileActivity.this);
			try {
				month = Integer.valueOf(dob.substring(0, dob.indexOf("/")));
				day = Integer.valueOf(dob.substring(dob.indexOf("/") + 1, dob.lastIndexOf("/")));
				year = Integer.valueOf(dob.substring(dob.lastIndexOf("/") + 1,
						dob.length()));
			} catch (Exception error) {
			}

			textDOBvalue.setText(dob);

			editCity.setText(PreferenceData.getStringPref("city", EditProfileActivity.this));

			showGender = PreferenceData.getStringPref("showGender", EditProfileActivity.this);
			setShowGenderRadio(showGender);

			// Stored values are bar positions, already reduced by 17 in GetProfile.
			seekAgeMin.setProgress(PreferenceData.getIntPref("showMinAge", EditProfileActivity.this));

			int maxAgeSaved = PreferenceData.getIntPref("showMaxAge", EditProfileActivity.this);
			// A stored 0 puts the maximum bar at its end, opening the range to the oldest age.
			if (maxAgeSaved == 0)
				seekAgeMax.setProgress(seekAgeMax.getMax());
			else
				seekAgeMax.setProgress(maxAgeSaved);

			seekNearby.setProgress(PreferenceData.getIntPref("showNearby", EditProfileActivity.this));
		} catch (Exception error) {
		}
	}

	/**
	 * Selects the spinner row whose mood id equals the saved one. It does nothing until GetMoods
	 * has filled moods and the adapter, and leaves the selection unchanged when no id matches,
	 * such as the -1 stored for no mood.
	 */
	private void setMood() {
		int savedMoodId = PreferenceData.getIntPref("moodId", EditProfileActivity.this);
		if (moods != null && moods.size() > 0 && mMoodsAdapter != null) {
			for (int i = 0; i < moods.size(); i++) {
				if (moods.get(i).getId() == savedMoodId) {
					spinnerMood.setSelection(i);
					break;
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes the screen without saving.
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Offers the add_image_action entries: item 0 picks from the gallery and item 1 starts the
	 * camera; both results come back through onActivityResult.
	 */
	public void addPhoto() {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				EditProfileActivity.this);
		builder.setItems(R.array.add_image_action,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						case 0:
							Intent intentPickImage = new Intent(
									Intent.ACTION_PICK);
							intentPickImage.setType("image/*");
							startActivityForResult(intentPickImage,
									SELECT_PHOTO);
							break;
						case 1:
							Intent takePicture = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(takePicture,
									SELECT_CAMERA_PHOTO);
							break;
						}
					}
				});
		AlertDialog imageAction = builder.create();
		imageAction.show();
	}

	/**
	 * A gallery or file result carries a URI: its path is resolved for the EXIF read, a downscaled
	 * bitmap is decoded through the content resolver and then turned upright.
	 */
	private void getPhoto(Intent data) throws IOException {
		if (data != null && data.getData() != null) {
			Uri selectedImage = data.getData();
			profilePicUri = getRealPathFromURI(selectedImage);

			Logcat.e(tag, "Image Path : " + profilePicUri);
			try {
				// decode a downscaled copy of the image
				bitmapImage = decodeUri(selectedImage);
				Logcat.e(tag, "Original Height : " + bitmapImage.getHeight()
						+ "  Width : " + bitmapImage.getWidth());

				// The orientation tag is read from the file path, so this needs getRealPathFromURI
				// to have produced a readable path; decoded pixels ignore EXIF and must be rotated
				// here.
				ExifInterface exif = new ExifInterface(profilePicUri);
				int orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

				// Only the three plain rotations are handled; normal and mirrored values leave the
				// bitmap as decoded.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					bitmapImage = rotateImage(bitmapImage, 90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					bitmapImage = rotateImage(bitmapImage, 180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					bitmapImage = rotateImage(bitmapImage, 270);
					break;
				}

				Logcat.e(tag, "After Rotation Height : " + bitmapImage.getHeight() + "  Width : "
						+ bitmapImage.getWidth());
				imageProfilePic.setImageBitmap(bitmapImage);
			} catch (FileNotFoundException error) {
				Logcat.e(tag, "GetPhoto Error : " + error.toString());
			}
		} else if (data != null && data.getParcelableExtra("data") != null) {
			// The camera, given no file to save to, returns a small copy of the photo.
			bitmapImage = data.getParcelableExtra("data");
			profilePicUri = "data"; // marks that there is a picture to upload
			imageProfilePic.setImageBitmap(bitmapImage);
		}
	}

	/**
	 * Builds a new bitmap through a rotation matrix with filtering on; for 90 or 270 degrees width
	 * and height swap, so 500x375 becomes 375x500.
	 */
	private Bitmap rotateImage(Bitmap bitmapImage, int angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		Bitmap rotatedImage = Bitmap.createBitmap(bitmapImage, 0, 0,
				bitmapImage.getWidth(), bitmapImage.getHeight(), matrix, true);
		return rotatedImage;
	}

	/**
	 * Resolves a content URI to a file path through the MediaStore DATA column of the first row;
	 * when the resolver returns no cursor, the URI's own path is used.
	 */
	private String getRealPathFromURI(Uri contentURI) {
		Cursor cursor = this.getContentResolver().query(contentURI, null, null,
				null, null);
		String result = "";
		if (cursor == null)
			result = contentURI.getPath();
		else {
			cursor.moveToFirst();
			int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			result = cursor.getString(idx);
			cursor.close();
		}
		return result;
	}

	/**
	 * Decodes in two passes: the first reads only the size, the second decodes with a power-of-two
	 * inSampleSize that keeps both sides at least 300 pixels.
	 */
	private Bitmap decodeUri(Uri selectedImage) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(selectedImage);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		final int REQUIRED_SIZE = 300;
		int width_tmp = options.outWidth, height_tmp = options.outHeight;
		int scale = 1;
		// Halves while both halves stay at least 300: 4000x3000 goes to 2000x1500, 1000x750, then
		// 500x375 with scale 8, and stops because 250 is under 300. An image under 600 on either
		// side keeps scale 1.
		while (true) {
			if (width_tmp / 2 < REQUIRED_SIZE
					|| height_tmp / 2 < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}
		BitmapFactory.Options optionsOut = new BitmapFactory.Options();
		optionsOut.inSampleSize = scale;
		in = getContentResolver().openInputStream(selectedImage);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, optionsOut);
		in.close();
		return bitmap;
	}

	/**
	 * Stores a picked date and shows it as month/day/year without zero padding, the same shape
	 * loadProfile parses: 3, 14, 1990 shows "3/14/1990".
	 */
	public static void setDOB(int selectedMonth, int selectedDay,
			int selectedYear) {
		month = selectedMonth;
		day = selectedDay;
		year = selectedYear;

		textDOBvalue.setText(month + "/" + day + "/" + year);
	}

	/**
	 * Maps the checked radio to the gender string sent to the server; any other id, including -1
	 * when the group is cleared, empties gender.
	 */
	protected void setGender(int checkedId) {
		switch (checkedId) {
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

	/**
	 * Sets the field directly because the group listener may not be attached yet when loadProfile
	 * runs during initGlobal. Any other string, including empty, leaves both the radios and the
	 * field unchanged.
	 */
	private void setGenderRadio(String gender) {
		if (gender.equals(MALE)) {
			this.gender = gender;
			RadioButton radioMale = (RadioButton) findViewById(R.id.radio_male);
			radioMale.setChecked(true);
		} else if (gender.equals(FEMALE)) {
			this.gender = gender;
			RadioButton radioFemale = (RadioButton) findViewById(R.id.radio_female);
			radioFemale.setChecked(true);
		}
	}

	/**
	 * Unknown values check no radio, though loadProfile has already copied the raw value into
	 * showGender before calling this.
	 */
	private void setShowGenderRadio(String gender) {
		if (gender.equals(MALE)) {
			showGender = gender;
			RadioButton radioMale = (RadioButton) findViewById(R.id.radio_male_all);
			radioMale.setChecked(true);
		} else if (gender.equals(FEMALE)) {
			showGender = gender;
			RadioButton radioFemale = (RadioButton) findViewById(R.id.radio_female_all);
			radioFemale.setChecked(true);
		} else if (gender.equals(ALL)) {
			showGender = gender;
			RadioButton radioAll = (RadioButton) findViewById(R.id.radio_all);
			radioAll.setChecked(true);
		}
	}

	/**
	 * Posts a multipart body to url, where all text fields are already in the query string, so the
	 * body holds at most the ProfilePic part. A non-empty imagePath only signals that a picture
	 * exists; the bytes come from bitmapImage. Returns the parsed reply, or null if the request,
	 * read or parse throws.
	 */
	public JSONObject multipartUpload(String url, String imagePath) {
		JSONObject jsonObj = null;
		File file = null;
		if (!imagePath.isEmpty()) {
			file = convertImageToFile(bitmapImage, imagePath);
			Logcat.e(tag, "ProfilePic URI : " + imagePath);
		}

		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			MultipartEntity multipartEntity = new MultipartEntity();
			if (file != null) {
				FileBody fileBody = new FileBody(file);
				multipartEntity.addPart("ProfilePic", fileBody);
			}

			httpPost.setEntity(multipartEntity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();

			jsonObj = new JSONObject(EntityUtils.toString(httpEntity));
		} catch (Exception error) {
			Logcat.e(tag, "multipart error : " + error.toString());
		}
		return jsonObj;
	}

	/**
	 * Writes the bitmap as PNG to a fixed name in the cache directory, replacing the previous
	 * upload file; the file is returned even if writing failed.
	 */
	private File convertImageToFile(Bitmap bitmap, String imagePath) {
		// A copy of the app's own: the picked picture stays as it is.
		File file = new File(getCacheDir(), "profilePic.png");
		try (OutputStream os = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.flush();
		} catch (Exception error) {
			Logcat.e(tag, "Error writing bitmap : " + error.toString());
		}
		return file;
	}

	/**
	 * Mirrors the form into the same preference keys loadProfile reads, so the next opening shows
	 * what was just saved without a fetch; ages are saved as raw positions to match.
	 */
	public void saveProfileLocally() {
		PreferenceData.setStringPref("name", EditProfileActivity.this,
				editName.getText().toString());
		PreferenceData.setStringPref("lastName", EditProfileActivity.this,
				editLastName.getText().toString());
		PreferenceData.setStringPref("gender", EditProfileActivity.this, gender);
		PreferenceData.setStringPref("birthday", EditProfileActivity.this,
				textDOBvalue.getText().toString());
		PreferenceData.setStringPref("country", EditProfileActivity.this,
				editCountryFilter.getText().toString());
		PreferenceData.setStringPref("city", EditProfileActivity.this,
				editCity.getText().toString());

		// Spinner position 0 counts as no mood and is saved as id -1 with empty text; otherwise
		// both the id and a display sentence are stored.
		if (moods != null && moods.size() > 0 && mMoodsAdapter != null
				&& spinnerMood.getSelectedItemPosition() != 0) {
			PreferenceData.setIntPref("moodId", EditProfileActivity.this, moods.get(spinnerMood.getSelectedItemPosition()).getId());
			PreferenceData.setStringPref("mood", EditProfileActivity.this,
					"I am in a "
							+ moods.get(spinnerMood.getSelectedItemPosition())
									.getName());
		} else {
			PreferenceData.setIntPref("moodId", EditProfileActivity.this, -1);
			PreferenceData.setStringPref("mood", EditProfileActivity.this, "");
		}

		PreferenceData.setStringPref("showGender", EditProfileActivity.this, showGender);
		PreferenceData.setIntPref("showMinAge", EditProfileActivity.this, progressMinAge);
		PreferenceData.setIntPref("showMaxAge", EditProfileActivity.this, progressMaxAge);
		PreferenceData.setIntPref("showNearby", EditProfileActivity.this, progressNearby);
	}

	/**
	 * Downloads the server profile into PreferenceData, then shows it through loadProfile.
	 */
	class GetProfile extends AsyncTask<String, Void, JSONObject> {

		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(EditProfileActivity.this);
			// The dialog cannot be dismissed, so the form stays blocked until the reply arrives or
			// fails.
			pd.setMessage(getString(R.string.loading));
			pd.setCancelable(false);
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject object = null;
			JSONParser jparser = new JSONParser();
			try {
				// Any exception leaves object null, which onPostExecute treats as no profile.
				object = jparser.getJSONFromUrl(params[0], null);
			} catch (Exception error) {
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				pd.dismiss();
				// Without a Result object nothing is stored and profileFetched stays false, so the
				// next opening tries again.
				if (result != null && result.has("Result")
						&& !result.isNull("Result")) {
					JSONObject json = result.getJSONObject("Result");
					// Each field is copied only when present and non-null, so a partial reply
					// keeps earlier local values for the missing keys.
					if (json.has("Name") && !json.isNull("Name"))
						PreferenceData.setStringPref("name", EditProfileActivity.this, json.getString("Name"));

					if (json.has("LastName") && !json.isNull("LastName"))
						PreferenceData.setStringPref("lastName", EditProfileActivity.this, json.getString("LastName"));

					if (json.has("Gender") && !json.isNull("Gender"))
						PreferenceData.setStringPref("gender", EditProfileActivity.this, json.getString("Gender"));

					if (json.has("BirthDate") && !json.isNull("BirthDate"))
						PreferenceData.setStringPref("birthday", EditProfileActivity.this, json.getString("BirthDate"));

					if (json.has("Country") && !json.isNull("Country"))
						PreferenceData.setStringPref("country", EditProfileActivity.this, json.getString("Country"));

					if (json.has("City") && !json.isNull("City"))
						PreferenceData.setStringPref("city", EditProfileActivity.this, json.getString("City"));

					if (json.has("pgender") && !json.isNull("pgender"))
						PreferenceData.setStringPref("showGender", EditProfileActivity.this, json.getString("pgender"));

					// Server ages are real ages; 17 is removed to get bar positions, so pminage 25
					// is stored as 8.
					if (json.has("pminage") && !json.isNull("pminage"))
						PreferenceData.setIntPref("showMinAge", EditProfileActivity.this, json.getInt("pminage") - 17);

					if (json.has("pmaxage") && !json.isNull("pmaxage"))
						PreferenceData.setIntPref("showMaxAge", EditProfileActivity.this, json.getInt("pmaxage") - 17);

					if (json.has("pnearby") && !json.isNull("pnearby"))
						PreferenceData.setIntPref("showNearby", EditProfileActivity.this, json.getInt("pnearby"));

					if (json.has("ProfilePic") && !json.isNull("ProfilePic"))
						PreferenceData.setStringPref("profilePic", EditProfileActivity.this, json.getString("ProfilePic"));

					if (json.has("IDMood") && !json.isNull("IDMood"))
						PreferenceData.setIntPref("moodId", EditProfileActivity.this, json.getInt("IDMood"));

					// The mood is stored as a ready sentence; an empty name keeps the previous
					// sentence.
					if (json.has("Mood") && !json.isNull("Mood")) {
						String mood = json.getString("Mood");
						if (mood != null && mood.length() > 0)
							PreferenceData.setStringPref("mood", EditProfileActivity.this, "I am in a " + mood);
					}

					// Reached only after every copy succeeded, since a throw above jumps to the
					// catch first.
					PreferenceData.setBoolPref("profileFetched", EditProfileActivity.this, true);
					loadProfile();
				}
			} catch (Exception error) {
				Logcat.e(tag, "UpdateProfile Error : " + error.toString());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Sends the update built by the Done button and, on success, saves locally and closes.
	 */
	class updateProfile extends AsyncTask<String, Void, JSONObject> {

		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(EditProfileActivity.this);
			pd.setMessage(getString(R.string.processing_please_wait));
			pd.setCancelable(false);
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject object = null;
			try {
				Logcat.e(tag, "UpdateProfile Url : " + params[0]);
				// profilePicUri is read here on the background thread and decides whether a
				// picture part is attached.
				object = multipartUpload(params[0], profilePicUri);
			} catch (Exception error) {
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				pd.dismiss();
				// A null reply means a network or parse failure and shows the server error; Result
				// "ok" saves and closes; any other Result text is shown as the message. A reply
				// without Result shows nothing.
				if (result != null) {
					Logcat.e(tag, "Update Result : " + result.toString());
					if (result.has("Result") && !result.isNull("Result")) {
						String resultString = result.getString("Result");
						if (resultString.equals("ok")) {
							// The local save runs only after the server accepted, so a failed
							// update leaves preferences untouched; the returned ProfilePic then
							// replaces the stored picture address.
							saveProfileLocally();

							if (result.has("ProfilePic")
									&& !result.isNull("ProfilePic"))
								PreferenceData.setStringPref("profilePic", EditProfileActivity.this, result.getString("ProfilePic"));

							Toast.makeText(EditProfileActivity.this, R.string.profile_updated, Toast.LENGTH_LONG).show();
							finish();
						} else
							Toast.makeText(EditProfileActivity.this, resultString, Toast.LENGTH_LONG).show();
					}
				} else
					Utility.serverError(EditProfileActivity.this);
			} catch (Exception error) {
				Logcat.e(tag, "UpdateProfile Error : " + error.toString());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Loads the mood list, showing the inline progress bar rather than a dialog so the form stays
	 * usable meanwhile.
	 */
	class GetMoods extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject object = null;
			JSONParser jparser = new JSONParser();
			try {
				object = jparser.getJSONFromUrl(params[0], null);
			} catch (Exception error) {
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			progress.setVisibility(View.GONE);
			// On failure no adapter is set, so the mood checks elsewhere see mMoodsAdapter null
			// and send or save no mood.
			if (result != null && result.has("Result")) {
				moods = Mood.getMoods(result);
				fillMoods(moods);
				setMood();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Setting mMoodsAdapter is what the null checks in setMood, the Done handler and
	 * saveProfileLocally test before indexing moods.
	 */
	private void fillMoods(ArrayList<Mood> moods) {
		mMoodsAdapter = new MoodsAdapter(moods, EditProfileActivity.this);
		spinnerMood.setAdapter(mMoodsAdapter);
	}
}
