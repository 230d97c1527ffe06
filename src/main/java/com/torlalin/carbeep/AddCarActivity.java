/*
 * Runs the screen for adding a car, or for editing and deleting the user's existing cars, against
 * a server reached over HTTP. The CAR_TASK extra picks the mode: "addCar" for a plain add,
 * "SignUpActivity" or "MainActivity" for an add that can be skipped, and "updateCar" for editing.
 * Background tasks fetch the brand list, the color list and, in edit mode, the user's cars. Their
 * results fill an autocomplete brand field, a color spinner and the static myCars list, and
 * carPosition together with the one/two/three window pages through that list. Saving checks the
 * inputs, puts the form values in a query string and posts a multipart request that may carry a
 * photo. A gallery or camera photo is downscaled, rotated to match its EXIF orientation and kept
 * for that upload.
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
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torlalin.carbeep.adapter.ColorsAdapter;
import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.objects.CarBrand;
import com.torlalin.carbeep.objects.Colors;
import com.torlalin.carbeep.objects.MyCar;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.utilities.JSONParser;
import com.torlalin.carbeep.utilities.Logcat;
import com.torlalin.carbeep.utilities.Utility;
import com.torlalin.carbeep.objects.Global;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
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

public class AddCarActivity extends SherlockActivity {

	final private static String tag = "AddCarActivity";
	/**
	 * Request codes for the gallery and the camera; onActivityResult sends both kinds of result to
	 * getPhoto.
	 */
	private static final int SELECT_PHOTO = 222;
	private static final int SELECT_CAMERA_PHOTO = 333;

	private ImageView imageCarPic;
	private Spinner spinnerColor;
	
	private EditText editPlateName;
	private EditText editCarModel;
	private EditText editYear;
	private AutoCompleteTextView editBrandFilter;

	private Button buttonCustom;
	private Button buttonDone;
	private Button buttonDeleteCar;

	private LinearLayout layoutIndex;
	private TextView textOne;
	private TextView textTwo;
	private TextView textThree;

	/**
	 * Path of the picked image, "data" for a camera thumbnail, or empty when there is no new
	 * picture; multipartUpload attaches a file only when this is non-empty, and loadCar resets it
	 * so a picture is not carried over to another car.
	 */
	private String carPicUri = "";
	/**
	 * Index into myCars of the car on screen; the update URL, the delete and the reminder button
	 * all read it.
	 */
	private int carPosition = 0;
	/**
	 * Zero-based myCars indexes shown by textOne, textTwo and textThree, displayed plus one;
	 * loadCar slides this window by one when the position leaves it.
	 */
	private int one = 0, two = 0, three = 0;
	/**
	 * Index into carBrands of the brand typed or loaded, or -1 when there is no match; inputsValid
	 * rejects -1, and that check runs before any URL uses the index.
	 */
	private int brandPosition = -1;
	/**
	 * Starts at -1 and keeps its last value when the next car's color id matches no entry in
	 * colors.
	 */
	private int colorPosition = -1;
	/**
	 * True in the two skippable-add modes; it must be set before setUpActionBar runs, because that
	 * method hides the Up button based on it.
	 */
	private boolean fromSignup = false;
	/**
	 * Downscaled and rotated picture; convertImageToFile writes it out when the car is saved.
	 */
	private Bitmap bitmapImage;
	private ArrayList<CarBrand> carBrands;
	private ArrayList<Colors> colors;

	ImageView imageBack;
	private ImageView imagePrevious, imageNext;
	/**
	 * Static, so the list outlives this instance; listMyCars replaces it, deleteCar removes from
	 * it, and addCar edits its entries in place.
	 */
	public static ArrayList<MyCar> myCars;
	/**
	 * CAR_NAME and CAR_ID are preference keys written before ReminderActivity opens; CAR_TASK is
	 * both the intent extra key and the value that means plain add mode.
	 */
	public static final String CAR_NAME = "carName";
	public static final String CAR_ID = "carId";
	public static final String CAR_TASK = "addCar";
	/**
	 * The autocomplete offers suggestions once one character has been typed.
	 */
	private static final int THRESHOLD = 1;

	/**
	 * Mode string taken from the intent; when there are no extras it stays empty, so Done goes
	 * through addUpdateCar with the AddCar URL and a success finishes the screen.
	 */
	private String adCar = "";
	private ActionBar mActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addcar);
		// Runs after setContentView because every findViewById call inside it needs the inflated
		// layout.
		initGlobal();
	}

	@Override
	protected void onDestroy() {
		// Removes the background drawable so the view stops holding the large image once the
		// screen goes away.
		imageBack.setImageResource(0);
		super.onDestroy();
	}


	/**
	 * Binds the views, sets labels and the action bar for the mode, starts the network fetches and
	 * wires the listeners; the fetches finish later, so the listeners can fire before the lists
	 * exist.
	 */
	private void initGlobal() {
		
		imageBack = (ImageView)findViewById(R.id.image_background);
		imageBack.setImageResource(R.drawable.add_my_car_bg);
		
		layoutIndex = (LinearLayout) findViewById(R.id.layout_index);
		imagePrevious = (ImageView) findViewById(R.id.image_previous);
		imageNext = (ImageView) findViewById(R.id.image_next);
		textOne = (TextView) findViewById(R.id.text_one);
		textTwo = (TextView) findViewById(R.id.text_two);
		textThree = (TextView) findViewById(R.id.text_three);
		
		editPlateName = (EditText) findViewById(R.id.edit_platename);

		spinnerColor = (Spinner) findViewById(R.id.spinner_color);
		editYear = (EditText) findViewById(R.id.edit_year);
		editBrandFilter = (AutoCompleteTextView) findViewById(R.id.auto_brand_filter);
		imageCarPic = (ImageView) findViewById(R.id.image_car);
		editCarModel = (EditText) findViewById(R.id.edit_series);
		buttonCustom = (Button) findViewById(R.id.button_custom);
		buttonDone = (Button) findViewById(R.id.button_done);
		buttonDeleteCar = (Button) findViewById(R.id.button_delete);

		// The numeric input type is not set on Android 2.3.7
		if (!Build.VERSION.RELEASE.startsWith("2.3.7")) {
			editYear.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		/**
		 * Get intent data is this screen load from sign up screen or main
		 * screen
		 */
		if (getIntent().getExtras() != null) {
			adCar = getIntent().getExtras().getString(AddCarActivity.CAR_TASK);
			// Plain add: only Done is shown; it saves, and a success closes the screen.
			if (adCar.equals(CAR_TASK)) {
				setUpActionBar(getString(R.string.add_car));
				buttonCustom.setVisibility(View.GONE);
				buttonDone.setText(R.string.done);
			} else if (adCar.equals("SignUpActivity") || adCar.equals("MainActivity")) {
				fromSignup = true;
				setUpActionBar(getString(R.string.add_car));
				buttonCustom.setVisibility(View.VISIBLE);
				buttonCustom.setText(R.string.add);
				
				buttonDone.setText(R.string.maybe_later);

			} else if (adCar.equals("updateCar")) {
				setUpActionBar(getString(R.string.edit_my_car));
				buttonCustom.setVisibility(View.VISIBLE);
				buttonCustom.setText(R.string.set_edit_reminder);
				buttonDone.setText(R.string.update);
				buttonDeleteCar.setVisibility(View.VISIBLE);

				if (Utility.isOnline(this)) {
					String userId = PreferenceData.getStringPref("userId", AddCarActivity.this);
					// The stored userId is appended to the query as it is.
					String url = Global.SERVER_URL + "GetMyCars.aspx?userid=" + userId;
					new listMyCars().execute(new String[] { url });
				} else {
					Toast.makeText(this, getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
				}
			}
		}

		editBrandFilter.setThreshold(THRESHOLD);
		clearFocus();

		// On a new instance carBrands is null, so brands are fetched on each start whenever the
		// network is up.
		if (carBrands == null || carBrands.size() <= 1) {
			if (Utility.isOnline(AddCarActivity.this)) {
				String url = Global.SERVER_URL + "GetCarBrands.aspx";
				new getCarBrands().execute(new String[] { url });
			} else {
				Toast.makeText(this, getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
			}
		}

		if ((colors == null) || colors.size() == 0) {
			if (Utility.isOnline(AddCarActivity.this)) {
				String url = Global.SERVER_URL + "GetColors.aspx";
				new getColors().execute(new String[] { url });
			} else {
				Toast.makeText(this, getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
			}
		}
		
		imageCarPic.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				addPhoto();
			}
		});

		buttonCustom.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Custom means save in the skippable-add modes and open reminders in every other
				// mode.
				if (adCar.equals("SignUpActivity") || adCar.equals("MainActivity")) {
					addUpdateCar();
				} else {
					// Stores the shown car's id and plate number under CAR_ID and CAR_NAME before
					// ReminderActivity starts.
					PreferenceData.setStringPref(CAR_ID, AddCarActivity.this,
							myCars.get(carPosition).getID());
					PreferenceData.setStringPref(CAR_NAME, AddCarActivity.this,
							myCars.get(carPosition).getPlateNumber());
					Intent intentReminder = new Intent(AddCarActivity.this, ReminderActivity.class);
					startActivity(intentReminder);
				}
			}
		});

		buttonDone.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// In the skippable-add modes Done skips saving; in all others it saves.
				if (adCar.equals("SignUpActivity") || adCar.equals("MainActivity")) {
					startHostActivity();
				} else {
					addUpdateCar();
				}
			}
		});

		buttonDeleteCar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openDeleteCarDialog(carPosition);
			}
		});

		// Opens the full suggestion list on focus or tap, so brands can be picked without typing.
		editBrandFilter.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					editBrandFilter.showDropDown();
				}
			}
		});

		editBrandFilter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				editBrandFilter.showDropDown();
			}
		});

		imagePrevious.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Previous stops at the first car and Next at the last, so the position only ever
				// moves by one step.
				if (carPosition != 0) {
					loadCar(--carPosition);
				}
			}
		});

		imageNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (carPosition != myCars.size() - 1) {
					loadCar(++carPosition);
				}
			}
		});

		textOne.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The labels show one-based numbers, so a label reading "5" selects index 4;
				// loadCar then slides the window if needed.
				carPosition = (Integer.valueOf(textOne.getText().toString()) - 1);
				loadCar(carPosition);
			}
		});

		textTwo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				carPosition = (Integer.valueOf(textTwo.getText().toString()) - 1);
				loadCar(carPosition);
			}
		});

		textThree.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				carPosition = (Integer.valueOf(textThree.getText().toString()) - 1);
				loadCar(carPosition);
			}
		});
	}

	/**
	 * The bar's own title is left empty and a centered custom view shows the given text instead;
	 * the Up button and home click are off when fromSignup is true.
	 */
	private void setUpActionBar(String title) {
		mActionBar = getSupportActionBar();
		mActionBar.setTitle("");

		if(fromSignup){
			mActionBar.setDisplayHomeAsUpEnabled(false);
			mActionBar.setHomeButtonEnabled(false);
			mActionBar.setIcon(R.drawable.blank);
		}else{
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setIcon(R.drawable.blank);
		}
		
		mActionBar.setDisplayShowCustomEnabled(true);

		View view = LayoutInflater.from(this).inflate(R.layout.layout_actionbar_title, null);
		TextView textActionBar = (TextView) view.findViewById(R.id.text_actionbar_title);
		textActionBar.setText(title);

		ActionBar.LayoutParams params = new ActionBar.LayoutParams(Gravity.CENTER);
		mActionBar.setCustomView(view, params);
	}

	/**
	 * Called after fields or adapters change so that no text field is left focused.
	 */
	private void clearFocus() {
		editPlateName.clearFocus();
		editBrandFilter.clearFocus();
		editYear.clearFocus();
		editCarModel.clearFocus();
	}

	/**
	 * Picks the brand by an exact, case-sensitive match of the typed text against brand names, so
	 * "toyota" does not match "Toyota" and leaves brandPosition at -1. It then validates, builds
	 * the URL and starts addCar. Nothing happens, and no message is shown, when the brand list has
	 * not loaded.
	 */
	private void addUpdateCar() {
		try {
			if (carBrands != null && carBrands.size() > 0) {
				boolean brandFound = false;
				for (int i = 0; i < carBrands.size(); i++) {

					if (carBrands.get(i).getName().equals(editBrandFilter.getText().toString())){
						brandPosition = i; 
						brandFound = true;
						break;
					}
				}
				if(!brandFound){
					brandPosition = -1;
				}
			} else {
				return;
			}
			if (!inputsValid()) {
				return;
			}
		} catch (Exception e) {
			Logcat.e(tag, "AddUpdate car error : " + e.toString());
			return;
		}
		try {
			String url = "";
			// An update names the car by its id; an add names the owner by the encoded userId.
			if (adCar.equals("updateCar")) {
				url = Global.SERVER_URL + "UpdateCar.aspx?carid=" + myCars.get(carPosition).getID();
			} else {
				url = Global.SERVER_URL + "AddCar.aspx?userid=" + Uri.encode(PreferenceData.getStringPref("userId", AddCarActivity.this));
			}

			// Typed values go through Uri.encode, while the ids are appended as they are; spinner
			// position 0 never gets here because inputsValid treats it as no color chosen.
			url = url + "&color=" + colors.get(spinnerColor.getSelectedItemPosition()).getColorId() + "&Year="
					+ Uri.encode(editYear.getText().toString()) + "&Platenumber=" + Uri.encode(editPlateName.getText().toString())
					+ "&Brandid=" + carBrands.get(brandPosition).getId() + "&Model=" + Uri.encode(editCarModel.getText().toString());

			if (Utility.isOnline(this)) {
				Logcat.e(tag, url);
				new addCar().execute(new String[] { url });
			} else {
				Toast.makeText(this, getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {

		}
	}

	private void startHostActivity() {
		// finish() removes this screen from the back stack, so Back from HostActivity does not
		// return here.
		Intent intentHost = new Intent(this, HostActivity.class);
		startActivity(intentHost);
		finish();

	}

	@SuppressWarnings("deprecation")
	public void addPhoto() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(R.array.add_image_action, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case 0: // Gallery
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
					photoPickerIntent.setType("image/*");
					startActivityForResult(photoPickerIntent, SELECT_PHOTO);
					break;
				case 1: // Camera
					Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(takePicture, SELECT_CAMERA_PHOTO);
				}
			}
		});
		AlertDialog imageAction = builder.create();
		imageAction.show();
	}

	/**
	 * Checks every field instead of stopping at the first failure, so all errors appear together,
	 * and passing fields get setError(null) to clear earlier errors. The year must be exactly four
	 * characters, so "99" gets the invalid-year error; its digits are checked no further here.
	 */
	protected boolean inputsValid() {
		boolean valid = true;

		if (TextUtils.isEmpty(editPlateName.getText())) {
			editPlateName.setError(getResources().getString(R.string.error_required));
			valid = false;
		} else {
			editPlateName.setError(null);
		}

		// The spinner has no setError, so a missing color is reported with a toast.
		if(spinnerColor.getSelectedItemPosition() == 0){
			Toast.makeText(this, R.string.color_required, Toast.LENGTH_LONG).show();
			valid = false;
		}
		
		if (TextUtils.isEmpty(editYear.getText())) {
			editYear.setError(getResources().getString(R.string.error_required));
			valid = false;
		} else if (editYear.getText().length() != 4) {
			editYear.setError(getResources().getString(R.string.error_invalid_year));
			valid = false;
		} else {
			editYear.setError(null);
		}

		// The brand needs both a matched list entry and non-blank text.
		if (brandPosition == -1 || editBrandFilter.getText().toString().trim().length() == 0) {
			Logcat.e(tag, "brandPosition : " + brandPosition);
			Logcat.e(tag, "brand text length : " + editBrandFilter.getText().toString().trim().length());
			editBrandFilter.setError(getString(R.string.brand_required));
			valid = false;
		} else {
			editBrandFilter.setError(null);
		}

		// The length is not trimmed here, so a model made only of spaces passes.
		if (editCarModel.getText().length() == 0) {
			editCarModel.setError(getResources().getString(R.string.error_select_series));
			valid = false;
		} else {
			editCarModel.setError(null);
		}

		return valid;
	}

	/**
	 * Runs on addCar's background thread. The car fields travel in the URL's query string, and the
	 * body carries only the optional CarPic part. Any failure, including a response that is not
	 * JSON, is logged and returns null.
	 */
	public JSONObject multipartUpload(String URL, String picUri) {

		JSONObject jsonObj = null;
		File file = null;

		// The path only decides whether a picture is attached; the file itself is written from
		// bitmapImage, so the camera marker "data" also triggers an upload.
		if (!picUri.isEmpty()) {
			file = convertImageToFile(bitmapImage, picUri);
			Logcat.e(tag, "CarPic URI : " + picUri);
		}
		try {

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(URL);
			MultipartEntity multipartEntity = new MultipartEntity();

			if (file != null) {
				multipartEntity.addPart("CarPic", new FileBody(file));
			}

			httpPost.setEntity(multipartEntity);
			HttpResponse httpResponse = httpClient.execute(httpPost);

			HttpEntity httpEntity = httpResponse.getEntity();
			String jsonString = EntityUtils.toString(httpEntity);

			Logcat.e(tag, "HttpEntity Response : " + jsonString);
			jsonObj = new JSONObject(jsonString);

		} catch (Exception e) {
			Logcat.e(tag, "multipart error : " + e.toString());

		}
		return jsonObj;
	}

	/**
	 * Each call overwrites the same cache file. PNG compression is lossless and ignores the
	 * quality argument, and the file is returned even if writing it failed.
	 */
	private File convertImageToFile(Bitmap bitmap, String picUri) {
		// A copy of the app's own: the picked picture stays as it is.
		File file = new File(getCacheDir(), "carPic.png");

		try (OutputStream os = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.flush();
		} catch (Exception e) {
			Logcat.e(tag, "Error writing bitmap : " + e.toString());
		}
		return file;
	}

	/**
	 * Called when the brand fetch completes; the ArrayAdapter shows each CarBrand through
	 * toString(). Brands and cars load in parallel in no fixed order, so this calls
	 * setBrandPosition and loadCar does too, and whichever finishes last shows the brand.
	 */
	private void fillSpinnerCarBrand() {
		try {
			if (carBrands != null && carBrands.size() > 0) {
				ArrayAdapter<CarBrand> adapterCarBrands = new ArrayAdapter<CarBrand>(this, R.layout.item_list_text, carBrands);
				editBrandFilter.setAdapter(adapterCarBrands);
				setBrandPosition();

				clearFocus();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Same pattern as the brand list: sets the adapter, then selects the current car's color in
	 * case the cars arrived first.
	 */
	private void fillSpinnerColors() {
		try {
			if (colors != null && colors.size() > 0) {
				ColorsAdapter colorsAdapter = new ColorsAdapter(colors, AddCarActivity.this);
				spinnerColor.setAdapter(colorsAdapter);
				setColorPosition();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Acts only in edit mode with cars loaded; it matches by color id against the car at
	 * carPosition, not at a passed position.
	 */
	private void setColorPosition() {
		try {
			if (myCars != null && myCars.size() > 0 && adCar.equals("updateCar")) {
				if (colors != null && colors.size() > 1) {

					for (int i = 0; i < colors.size(); i++) {
						if (myCars.get(carPosition).getColor().getColorId().equals(colors.get(i).getColorId())) {
							colorPosition = i;
							break;
						}
					}
					spinnerColor.setSelection(colorPosition);
				}
			}
		} catch (Exception e) {
			Logcat.e(tag, "setColorPosition error : " + e.toString());
		}
	}

	/**
	 * Compares ids as Integers, so "07" and "7" match; an id that is not numeric throws, and the
	 * error is logged.
	 */
	private void setBrandPosition() {
		try {
			if (myCars != null && myCars.size() > 0 && adCar.equals("updateCar")) {

				if (carBrands != null && carBrands.size() > 1) {
					for (int i = 0; i < carBrands.size(); i++) {
						if (Integer.valueOf(carBrands.get(i).getId()).equals(Integer.valueOf(myCars.get(carPosition).getBrandID()))) {
							brandPosition = i;
							break;
						}
					}
					// When no id matches, brandPosition keeps its earlier value.
					editBrandFilter.setText(carBrands.get(brandPosition).getName());
				}
			}
		} catch (Exception e) {
			Logcat.e(tag, "setBrandPosition error : " + e.toString());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// resultCode is not checked; getPhoto ignores a null intent, so a cancelled pick changes
		// nothing.
		switch (requestCode) {
			case SELECT_PHOTO:
				try {
					getPhoto(data);
				} catch (Exception e) {
					Logcat.e(tag, "OnActivityResult Error : " + e.toString());
				}
				break;
	
			case SELECT_CAMERA_PHOTO:
				try {
					getPhoto(data);
				} catch (Exception e) {
					Logcat.e(tag, "OnActivityResult Error : " + e.toString());
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Handles the two result shapes. A content URI is resolved to a file path for EXIF, decoded
	 * downscaled and rotated upright; otherwise the thumbnail bitmap in the "data" extra is used
	 * as it is.
	 */
	private void getPhoto(Intent data) throws IOException {
		if (data != null && data.getData() != null) {
			Uri selectedImage = data.getData();
			carPicUri = getRealPathFromURI(selectedImage);
			Logcat.e(tag, "Image Path : " + carPicUri);
			try {
				bitmapImage = decodeUri(selectedImage);

				Logcat.e(tag, "Original Height : " + bitmapImage.getHeight() + "  Width : " + bitmapImage.getWidth());

				// Orientation is read from the file path because the decoded bitmap does not carry
				// EXIF data.
				ExifInterface exif = new ExifInterface(carPicUri);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

				// Flipped or normal orientations leave the bitmap unchanged.
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						bitmapImage = rotateImage(bitmapImage, 90);
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						bitmapImage = rotateImage(bitmapImage, 270);
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						bitmapImage = rotateImage(bitmapImage, 180);
						break;
				}

				Logcat.e(tag, "After Rotation Height : " + bitmapImage.getHeight() + "  Width : " + bitmapImage.getWidth());

				imageCarPic.setImageBitmap(bitmapImage);

			} catch (FileNotFoundException e) {
				Logcat.e(tag, "GetPhoto Error : " + e.toString());
			}
		} else if (data != null && data.getParcelableExtra("data") != null) {
			// The camera, given no file to save to, returns a small copy of the photo.
			bitmapImage = data.getParcelableExtra("data");
			carPicUri = "data"; // marks that there is a picture to upload
			imageCarPic.setImageBitmap(bitmapImage);
		}
	}

	/**
	 * Returns a new filtered bitmap; a 90 degree turn of a 400x300 image gives 300x400.
	 */
	private Bitmap rotateImage(Bitmap bitmapImage, int angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bitmapImage, 0, 0, bitmapImage.getWidth(), bitmapImage.getHeight(), matrix, true);	
	}

	/**
	 * Decodes the image twice: once for its size only and once scaled, which is why the stream is
	 * opened again. Example for 4000x3000: halving gives 2000x1500 (scale 2), 1000x750 (4) and
	 * 500x375 (8); the next halves, 250 and 187, are under 300, so it decodes with inSampleSize 8
	 * at about 500x375.
	 */
	private Bitmap decodeUri(Uri selectedImage) throws IOException {

		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(selectedImage);
		BitmapFactory.decodeStream(in, null, o);
		in.close();

		// The new size we want to scale to
		final int REQUIRED_SIZE = 300;

		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		// When the size cannot be read, outWidth is -1, so -1/2 is 0, the loop breaks at once and
		// scale stays 1.
		int scale = 1;
		while (true) {
			if ((width_tmp / 2) < REQUIRED_SIZE || (height_tmp / 2) < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		in = getContentResolver().openInputStream(selectedImage);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
		in.close();
		return bitmap;

	}

	/**
	 * Asks the content resolver for the MediaStore DATA column of the first row; when the query
	 * returns no cursor, the URI's own path is used.
	 */
	private String getRealPathFromURI(Uri contentURI) {
		String result;
		Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
		if (cursor == null) {
			result = contentURI.getPath();
		} else {
			cursor.moveToFirst();
			int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			result = cursor.getString(idx);
			cursor.close();
		}
		return result;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		// Home finishes the screen; the button is only enabled when fromSignup is false.
		case android.R.id.home:
			finish();
			consumed = true;
			break;

		default:
			consumed = super.onOptionsItemSelected(item);
			break;
			
		}
		return consumed;
	}
	
	/**
	 * Fills the form from myCars at the given index and moves the three-label window. Callers set
	 * carPosition to that index first, since setColorPosition and setBrandPosition read
	 * carPosition. Example with five cars and the window at 0..2: Next to 3 gives position >
	 * three, so the window becomes 1..3, the labels read 2, 3 and 4, and the third is highlighted.
	 */
	public void loadCar(int position) {
		try {
			carPicUri = "";
			// An index outside the list, including any index when the list is empty, leaves the
			// screen unchanged.
			if (position >= 0 && position <= myCars.size() - 1) {
				// Going to the first car always resets the window to 0..2.
				if (position == 0) {
					one = position;
					two = position + 1;
					three = position + 2;
				} else if (position > three) {
					// Each assignment adds one, moving the window forward a single step; steps are
					// only ever one, so one shift keeps the position inside the window.
					one = ++one;
					two = ++two;
					three = ++three;
				} else if (position < one) {
					one = --one;
					two = --two;
					three = --three;
				}
				if (position == one) {
					textOne.setBackgroundResource(R.drawable.edit_shape);
					textTwo.setBackgroundResource(R.color.index_bg);
					textThree.setBackgroundResource(R.color.index_bg);
				} else if (position == two) {
					textOne.setBackgroundResource(R.color.index_bg);
					textTwo.setBackgroundResource(R.drawable.edit_shape);
					textThree.setBackgroundResource(R.color.index_bg);
				} else if (position == three) {
					textOne.setBackgroundResource(R.color.index_bg);
					textTwo.setBackgroundResource(R.color.index_bg);
					textThree.setBackgroundResource(R.drawable.edit_shape);
				}
				// Hidden labels, used when there are fewer than three cars, are not relabelled.
				if (textOne.getVisibility() == View.VISIBLE) {
					textOne.setText(one + 1 + "");
				}
				if (textTwo.getVisibility() == View.VISIBLE) {
					textTwo.setText(two + 1 + "");
				}
				if (textThree.getVisibility() == View.VISIBLE) {
					textThree.setText(three + 1 + "");
				}
				editCarModel.setText(myCars.get(position).getModelName());
				editPlateName.setText(myCars.get(position).getPlateNumber());
				setColorPosition();
				editYear.setText(myCars.get(position).getYear());
				setBrandPosition();
				
				// An empty picture URL shows the default image, and Picasso also shows the default
				// while loading and when loading fails.
				if (!myCars.get(position).getCarPic().isEmpty()) {
					Picasso.with(this).load(myCars.get(position).getCarPic()).placeholder(R.drawable.car_default).error(R.drawable.car_default).into(imageCarPic);
				} else {
					imageCarPic.setImageResource(R.drawable.car_default);
				}
				clearFocus();
			}
		} catch (Exception e) {
			Logcat.e(tag, "loadCar Error : " + e.toString());
		}
	}

	/**
	 * Asks for confirmation with the plate number in quotes; on confirm it sends DeleteCar for the
	 * car at the given position, once the network is found to be up.
	 */
	private void openDeleteCarDialog(final int position) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(getString(R.string.delete_car_message) + "\"" + myCars.get(position).getPlateNumber() + "\"").setTitle(getString(R.string.delete_car_title))
				.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String url = "";
						try {
							url = Global.SERVER_URL + "DeleteCar.aspx?carid=" + Uri.encode(myCars.get(position).getID());
							if (Utility.isOnline(AddCarActivity.this)) {
								new deleteCar().execute(new String[] { url, String.valueOf(position) });
							} else {
								Toast.makeText(AddCarActivity.this, R.string.network_not_available, Toast.LENGTH_LONG).show();
							}

						} catch (Exception e) {

						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	/************************************************* AsyncTasks ***************************************************************************/

	class deleteCar extends AsyncTask<String, Void, JSONObject> {

		ProgressDialog pd;

		protected void onPreExecute() {

			pd = new ProgressDialog(AddCarActivity.this);
			pd.setMessage(getString(R.string.processing_please_wait));
			pd.setCancelable(false);
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject object = null;
			JSONParser jparser = new JSONParser();
			try {
				object = jparser.getJSONFromUrl(params[0], null);
			} catch (Exception e) {

			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			try {
				pd.dismiss();
				if (result != null) {

					if (result.has("Result") && !result.isNull("Result")) {

						if (result.getString("Result").equals("ok")) {

							myCars.remove(carPosition);
							// Pulls the window back when it now extends past the last index; for
							// example, with four cars at window 1..3, deleting one leaves last
							// index 2, so the window becomes 0..2.
							if (three > myCars.size() - 1 && one > 0) {
								one--;
								two--;
								three--;
							}
							// Labels two and three are hidden once the list drops below two or
							// three cars.
							textTwo.setVisibility(myCars.size() > 1 ? View.VISIBLE : View.GONE);
							textThree.setVisibility(myCars.size() > 2 ? View.VISIBLE : View.GONE);
							// The next car slides into carPosition; when the deleted car was the
							// last one, the position steps back by one.
							if (myCars.size() > 0) {
								if (carPosition < myCars.size() - 1) {
									loadCar(carPosition);
								} else if (carPosition == myCars.size() - 1) {
									loadCar(carPosition);
								} else if (carPosition > myCars.size() - 1) {
									carPosition = carPosition - 1;
									loadCar(carPosition);
								}
							} else if (myCars.size() == 0) {
								// With no cars left, the screen closes.
								finish();
							}
						} else {
							Toast.makeText(AddCarActivity.this, R.string.failed_to_delete_car, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(AddCarActivity.this, R.string.failed_to_delete_car, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(AddCarActivity.this, R.string.failed_to_delete_car, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Logcat.e(tag, "ListSearchCars Error : " + e.toString());
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Saves through multipartUpload and reacts to the server's "Result". A value of "ok" opens
	 * HostActivity in the skippable-add modes, copies the form back into the myCars entry in edit
	 * mode so the list matches without a refetch, and otherwise finishes; any other value is shown
	 * as a toast.
	 */
	class addCar extends AsyncTask<String, Void, JSONObject> {
		ProgressDialog pd;

		protected void onPreExecute() {
			pd = new ProgressDialog(AddCarActivity.this);
			pd.setMessage(getString(R.string.processing_please_wait));
			pd.setCancelable(false);
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject object = null;
			try {
				object = multipartUpload(params[0], carPicUri);
			} catch (Exception e) {

			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				pd.dismiss();
				if (result != null) {
					if (result.has("Result") && !result.isNull("Result")) {
						String resultString = result.getString("Result");
						if (resultString.equals("ok")) {
							// A returned picture URL is kept only in edit mode and only when
							// non-empty.
							if (result.has("Picture") && !result.isNull("Picture")) {
								if (adCar.equals("updateCar")) {
									String pic = result.getString("Picture");
									if (pic.length() > 0) {
										myCars.get(carPosition).setCarPic(result.getString("Picture"));
									}
								}
							}
							if (adCar.equals("SignUpActivity") || adCar.equals("MainActivity")) {
								startHostActivity();
							} else if (adCar.equals("updateCar")) {
								

								myCars.get(carPosition).getColor().setColorId(colors.get(spinnerColor.getSelectedItemPosition()).getColorId());
								myCars.get(carPosition).getColor().setColorName(colors.get(spinnerColor.getSelectedItemPosition()).getColorName());
								myCars.get(carPosition).getColor().setColorHex(colors.get(spinnerColor.getSelectedItemPosition()).getColorHex());
								
								myCars.get(carPosition).setYear(editYear.getText().toString());
								myCars.get(carPosition).setPlateNumber(editPlateName.getText().toString());
								myCars.get(carPosition).setBrandID(carBrands.get(brandPosition).getId());
								myCars.get(carPosition).setBrandName(carBrands.get(brandPosition).getName());
								myCars.get(carPosition).setModelName(editCarModel.getText().toString());

							} else {
								finish();
							}
						} else {
							Toast.makeText(AddCarActivity.this, resultString, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// No response or unparsable JSON goes to Utility.serverError; a response
					// without "Result" shows nothing.
					Utility.serverError(AddCarActivity.this);
				}
			} catch (Exception e) {
				Logcat.e(tag, "AddCar Error : " + e.toString());
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Fetches the brand list. The adapter is filled even when the fetch failed, and
	 * fillSpinnerCarBrand then does nothing because the list is empty or null.
	 */
	class getCarBrands extends AsyncTask<String, Void, JSONObject> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			if (pd == null) {
				pd = new ProgressDialog(AddCarActivity.this);
			}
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
				object = jparser.getJSONFromUrl(params[0], null);
			} catch (Exception e) {

			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			try {
				pd.dismiss();

				if (result != null) {

					carBrands = CarBrand.getCarBrands(result);
				}
				fillSpinnerCarBrand();

			} catch (Exception e) {
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches the color list the same way and hands it to fillSpinnerColors.
	 */
	class getColors extends AsyncTask<String, Void, JSONObject> {

		ProgressDialog pd;

		protected void onPreExecute() {

			pd = new ProgressDialog(AddCarActivity.this);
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
				object = jparser.getJSONFromUrl(params[0], null);
			} catch (Exception e) {

			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			try {
				pd.dismiss();

				if (result != null) {
					colors = Colors.getColors(result);
				}
				fillSpinnerColors();

			} catch (Exception e) {
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Loads the user's cars. It marks each car's reminder state from the local database, shows as
	 * many index labels as there are cars up to three, then shows the first car.
	 */
	class listMyCars extends AsyncTask<String, Void, JSONObject> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(AddCarActivity.this);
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
				object = jparser.getJSONFromUrl(params[0], null);
			} catch (Exception e) {

			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			try {
				pd.dismiss();
				if (result != null) {

					if (result.has("Result") && !result.isNull("Result")) {
						myCars = MyCar.getMyCars(result.getJSONArray("Result"));
						for (int i = 0; i < myCars.size(); i++) {

							// The reminder flag is looked up by car id and the stored userId.
							myCars.get(i).setReminderSet(DatabaseFunctions.isReminderActiveForCar(myCars.get(i).getID(), PreferenceData.getStringPref("userId", AddCarActivity.this)));
						}
						if (myCars.size() > 0) {
							layoutIndex.setVisibility(View.VISIBLE);
							switch (myCars.size()) {
							case 1:
								textOne.setVisibility(View.VISIBLE);
								break;
							case 2:
								textOne.setVisibility(View.VISIBLE);
								textTwo.setVisibility(View.VISIBLE);
								break;
							default:
								textOne.setVisibility(View.VISIBLE);
								textTwo.setVisibility(View.VISIBLE);
								textThree.setVisibility(View.VISIBLE);
								break;
							}
						}
						// With an empty list, loadCar(0) fails its range check, so the form stays
						// blank.
						carPosition = 0;
						loadCar(carPosition);
					} else {
						Toast.makeText(AddCarActivity.this, R.string.failed_load_car_list, Toast.LENGTH_LONG).show();
					}
				} else {
					// A null result shows the no_car_found_nearby message.
					Toast.makeText(AddCarActivity.this, R.string.no_car_found_nearby, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Logcat.e(tag, "ListSearchCars Error : " + e.toString());
			}
			super.onPostExecute(result);
		}
	}
}
