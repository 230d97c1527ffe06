/*
 * Shows the signed-in user's profile: personal details read from stored preferences, a browsable
 * list of the user's cars, and a chat notification badge in the action bar. On each resume it
 * first draws the stored details. It then fetches the profile from the server in a background
 * task, whose result is written back to preferences and redrawn, so cached values stay on screen
 * until the response arrives. The car list, the current car index and the notification count are
 * fields shared by the click handlers, loadImage and the options menu. A local broadcast refreshes
 * the badge count while the fragment is resumed.
 */
package com.torlalin.carbeep.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torlalin.carbeep.AddCarActivity;
import com.torlalin.carbeep.EditProfileActivity;
import com.torlalin.carbeep.HostActivity;
import com.torlalin.carbeep.R;
import com.torlalin.carbeep.ViewImageActivity;
import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.objects.MyCar;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.utilities.JSONParser;
import com.torlalin.carbeep.utilities.Logcat;
import com.torlalin.carbeep.utilities.Utility;
import com.torlalin.carbeep.objects.Global;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Views are looked up once in onCreateView through initGlobal, and data is loaded in onResume, so
 * every field used by the loaders is set before they run.
 */
public class ProfileFragment extends SherlockFragment {

	private TextView textStateCity, textCountry, textPlateNumber, textCarIndex, textCarName, textName, textDob, textColor, textActionBarMood;
	private ImageView imageGender, imageCars, imagePrevious, imageNext, imageReminder, imageColor, imageProfilePic, imageActionBarMood;
	private Button buttonAddNewCar, buttonEditCars, buttonMyFriends, buttonEditInfo;
	private ActionBar mActionBar;
	/**
	 * userId is read once in initGlobal and used both for the profile URL and for the local
	 * notification count.
	 */
	private String fullName, userId, profilePicUrl;
	/**
	 * currentImage is a zero-based index into myCars and is meaningful only while myCars has
	 * entries. mNotificationCount is read by onCreateOptionsMenu each time the menu is rebuilt.
	 */
	private int currentImage, mNotificationCount;
	/**
	 * Stays null until the first server response with a Cars array is parsed.
	 */
	private ArrayList<MyCar> myCars;
	private ProgressBar progressImages;
	private View mView;
	private static final String tag = "ProfileFragment";
	private static final String FEMALE = "Female", MALE = "Male";
	/**
	 * ADD_CAR is used both as the extra key and as one of its two values, so AddCarActivity
	 * receives either ADD_CAR or UPDATE_CAR under the same key to choose its mode.
	 */
	public static final String ADD_CAR = "addCar", UPDATE_CAR = "updateCar";
	public static final String SEARCH_DEVICE_ID = "searchDeviceId";
	/**
	 * Preference key whose stored value becomes the custom action bar title.
	 */
	public static final String USER_NAME = "userName";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Records in the host activity's static field which screen is currently shown.
		HostActivity.currentFragment = HostActivity.PROFILE;
		mView = inflater.inflate(R.layout.fragment_profile, null);
		// Without this, onCreateOptionsMenu is never called and the chat badge does not appear.
		setHasOptionsMenu(true);
		// Must run after mView is inflated, because every view lookup in initGlobal goes through
		// mView.
		initGlobal();
		return mView;
	}

	@Override
	public void onResume() {
		// Draws cached preference values straight away, so the screen is filled before the network
		// reply.
		loadUserDetails();
		// Recounts notifications, since chats may have arrived while the fragment was paused.
		showNotification();
		// Registered here and removed in onPause, so the receiver only updates the badge while the
		// fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverNotification, new IntentFilter("chatBroadcastNotification"));
		if (Utility.isOnline(getActivity())) {
			// Uri.encode escapes characters such as spaces or '&' in the user id, so they cannot
			// break the query string.
			String url = Global.SERVER_URL + "GetProfileByDeviceID.aspx?userid=" + Uri.encode(userId);
			new getProfile().execute(url);
		} else {
			Toast.makeText(getActivity(), R.string.network_not_available, Toast.LENGTH_LONG).show();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		// Matches the registration in onResume; skipping it would leave a receiver tied to a
		// paused fragment.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverNotification);
		super.onPause();
	}

	/*
	 * Receive Notification Broadcast when Notification is Received 
	 */
	private BroadcastReceiver receiverNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast's contents are ignored; the count is reread from the database each
			// time.
			showNotification();
		}
	};

	/*
	 * Initialize Variable and Objects
	 */
	private void initGlobal() {
		mActionBar = getSherlockActivity().getSupportActionBar();
		// The title is blanked because the centred custom view below shows the user's name
		// instead.
		mActionBar.setTitle("");
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_actionbar_profile, null);
		TextView textActionBar = (TextView) view.findViewById(R.id.text_actionbar_title);
		textActionBar.setText(PreferenceData.getStringPref(USER_NAME, getActivity()));
		textActionBarMood = (TextView) view.findViewById(R.id.text_actionbar_mood);
		imageActionBarMood = (ImageView) view.findViewById(R.id.image_actionbar_mood);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(Gravity.CENTER);
		mActionBar.setCustomView(view, params);

		imageCars = (ImageView) mView.findViewById(R.id.image_cars);
		imagePrevious = (ImageView) mView.findViewById(R.id.image_previous);
		imageNext = (ImageView) mView.findViewById(R.id.image_next);
		imageReminder = (ImageView) mView.findViewById(R.id.image_reminder);
		progressImages = (ProgressBar) mView.findViewById(R.id.progressbar_images);

		textCarIndex = (TextView) mView.findViewById(R.id.text_car_index);
		textCarName = (TextView) mView.findViewById(R.id.text_car_name);
		textPlateNumber = (TextView) mView.findViewById(R.id.text_plate_number);
		textName = (TextView) mView.findViewById(R.id.text_name);
		textDob = (TextView) mView.findViewById(R.id.text_age);
		textCountry = (TextView) mView.findViewById(R.id.text_country);
		textStateCity = (TextView) mView.findViewById(R.id.text_city);
		textColor = (TextView) mView.findViewById(R.id.text_color);
		imageColor = (ImageView) mView.findViewById(R.id.image_color);
		imageProfilePic = (ImageView) mView.findViewById(R.id.image_profile);
		imageGender = (ImageView) mView.findViewById(R.id.image_gender);

		buttonEditInfo = (Button) mView.findViewById(R.id.button_edit_info);
		buttonMyFriends = (Button) mView.findViewById(R.id.button_myfriends);
		buttonAddNewCar = (Button) mView.findViewById(R.id.button_add_car);
		buttonEditCars = (Button) mView.findViewById(R.id.button_edit_car);

		userId = PreferenceData.getStringPref("userId", getActivity());

		/*
		 * Open Edit Profile Activity
		 */
		buttonEditInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentEditProfile = new Intent(getActivity(), EditProfileActivity.class);
				startActivity(intentEditProfile);
			}
		});
		
		/*
		 * Open My Friends Fragment
		 */
		buttonMyFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMyFriendsFragment();
			}
		});
		
		/*
		 * Open Activity to Update Car Details
		 */
		buttonEditCars.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentEditCars = new Intent(getActivity(), AddCarActivity.class);
				intentEditCars.putExtra(ADD_CAR, UPDATE_CAR);
				startActivity(intentEditCars);
			}
		});

		/*
		 * Open Activity to Add New Car
		 */
		buttonAddNewCar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentAddCar = new Intent(getActivity(), AddCarActivity.class);
				intentAddCar.putExtra(ADD_CAR, ADD_CAR);
				startActivity(intentAddCar);
			}
		});

		/*
		 * Show Previous Car Picture 
		 */
		imagePrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops at the first car. The pre-decrement updates currentImage before loading,
				// so the index and the car shown stay in step.
				if (currentImage != 0) {
					loadImage(--currentImage);
				}
			}
		});

		/*
		 * Show Next Car Picture 
		 */
		imageNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops at the last car: with 3 cars the index stays at 2, and the counter stays
				// at "3/3".
				if (currentImage != (myCars.size() - 1)) {
					loadImage(++currentImage);
				}
			}
		});

		/*
		 * Open ViewImageActivity to load Car Profile Picture in Fullscreen
		 */
		imageCars.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list is null before the first server response and empty when the user has no
				// cars.
				if (myCars != null && myCars.size() > 0) {
					String imageUrl = myCars.get(currentImage).getCarPic();
					// Cars without a picture URL do not open the full-screen viewer.
					if (imageUrl != null && imageUrl.length() > 0) {
						Intent intentViewImage = new Intent(getActivity(), ViewImageActivity.class);
						intentViewImage.putExtra("imageUrl", imageUrl);
						startActivity(intentViewImage);
					}
				}
			}
		});
		
		/*
		 * Open ViewImageActivity to load Profile Picture in Fullscreen
		 */
		imageProfilePic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The URL comes from preferences in loadUserDetails; an empty value means there is
				// nothing to view.
				if (profilePicUrl != null && profilePicUrl.length() > 0) {
					Intent intentViewImage = new Intent(getActivity(), ViewImageActivity.class);
					intentViewImage.putExtra("imageUrl", profilePicUrl);
					startActivity(intentViewImage);
				}
			}
		});


	}
	
	private void openMyFriendsFragment() {
		boolean fragmentPopped = false;

		SherlockFragment fragment = new MyFriendsFragment();
		FragmentManager fragmentManager = getFragmentManager();

		// Pops back to an existing back-stack entry named after the class and returns true if one
		// exists, so an open MyFriendsFragment is reused instead of stacked again. The new
		// instance is only used when no entry is found.
		fragmentPopped = fragmentManager.popBackStackImmediate(fragment.getClass().getName(), 0);
		if (!fragmentPopped) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// Naming the entry with the class name is what lets a later popBackStackImmediate call
			// find it.
			fragmentTransaction.addToBackStack(fragment.getClass().getName());
			fragmentTransaction.replace(R.id.frameLayout_host, fragment);
			fragmentTransaction.commit();
		}
	}

	/**
	 * Same reuse-or-replace pattern as openMyFriendsFragment, reached from the chat badge in the
	 * action bar.
	 */
	private void openChatsFragment() {
		boolean fragmentPopped = false;

		SherlockFragment fragment = new ChatsFragment();
		FragmentManager fragmentManager = getFragmentManager();
		
		/*
		 * Check if fragment is already in Open in Back Stack
		 * If not then create new transaction
		 */
		fragmentPopped = fragmentManager.popBackStackImmediate(fragment.getClass().getName(), 0);
		
		if (!fragmentPopped) {
			FragmentTransaction chatsTransaction = getFragmentManager().beginTransaction();
			chatsTransaction.addToBackStack(fragment.getClass().getName());
			chatsTransaction.replace(R.id.frameLayout_host, fragment);
			chatsTransaction.commit();
		}
	}

	/**
	 * Load User's Profile Details 
	 */
	private void loadUserDetails() {

		/*
		 * Load Male and Female Icons and Set Default Picture accordingly
		 */
		int defaultProfilePic = R.drawable.profile_search_default;
		// Any value other than "Male" or "Female" leaves the gender icon unchanged and uses the
		// male default picture.
		String gender = PreferenceData.getStringPref("gender", getActivity());
		if (gender.equals(MALE)) {
			imageGender.setImageResource(R.drawable.ic_male);
			defaultProfilePic = R.drawable.profile_search_default;
		} else if (gender.equals(FEMALE)) {
			imageGender.setImageResource(R.drawable.ic_female);
			defaultProfilePic = R.drawable.profile_female_square;
		}

		/*
		 * Load Profile Icons from already saved Profile Pic URL: using Picasso
		 */
		profilePicUrl = PreferenceData.getStringPref("profilePic", getActivity());
		if (profilePicUrl != null && !profilePicUrl.isEmpty()) {
			// Picasso scales and crops the image to a 150x150 square; the gender-based default
			// shows while loading and if the load fails.
			Picasso.with(getActivity()).load(profilePicUrl).resize(150, 150).centerCrop().placeholder(defaultProfilePic).error(defaultProfilePic).into(imageProfilePic);
		} else {
			imageProfilePic.setImageResource(defaultProfilePic);
		}

		/*
		 * Load User's Name
		 */
		fullName = PreferenceData.getStringPref("name", getActivity());
		// The last name is appended after a space, and trim removes that space when either part is
		// empty: "Ann" + " " + "" becomes "Ann". If both are empty the result is "", and the
		// placeholder text is shown.
		fullName += (" " + PreferenceData.getStringPref("lastName", getActivity()));
		fullName = fullName.trim();
		if (fullName.length() > 0) {
			textName.setTextColor(getResources().getColor(R.color.actionbar_bg));
			textName.setText(fullName);
		} else {
			textName.setTextColor(Color.LTGRAY);
			textName.setText(R.string.name);
		}

		/*
		 * Load User's Date of Birth
		 */
		String dob = PreferenceData.getStringPref("birthday", getActivity());
		if (dob != null && !dob.isEmpty()) {
			// The birthday is read as month/day/year, split at the first and last slash:
			// "7/15/1990" gives month 7, day 15 and year 1990.
			String month = dob.substring(0, dob.indexOf("/"));
			String year = dob.substring(dob.lastIndexOf("/") + 1, dob.length());
			String day = dob.substring(dob.indexOf("/") + 1, dob.lastIndexOf("/"));
			Calendar cal = Calendar.getInstance();
			Logcat.e(tag, "month : " + cal.get(Calendar.MONTH));

			String age;
			// Encodes today and the birthday as month*100+day so they compare as single numbers;
			// Calendar.MONTH is zero-based, hence the +1. For example, today March 5 is 305 and a
			// birthday of July 15 is 715; since 305 < 715, the birthday has not passed yet and one
			// more year is subtracted. If the two values are equal, the birthday counts as
			// reached.
			if ((cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH) >= Integer.valueOf(month) * 100 + Integer.valueOf(day)) {
				age = (String.valueOf(cal.get(Calendar.YEAR) - Integer.valueOf(year)));
			} else {
				age = (String.valueOf((cal.get(Calendar.YEAR) - 1) - Integer.valueOf(year)));
			}
			textDob.setTextColor(Color.BLACK);
			textDob.setText(age + " years old");
		} else {
			textDob.setTextColor(Color.LTGRAY);
			textDob.setText(R.string.age);
		}
		
		/*
		 * Load user's Current Mood Message
		 */
		String mood = PreferenceData.getStringPref("mood", getActivity());
		if(mood != null && !mood.isEmpty()) {
			textActionBarMood.setVisibility(View.VISIBLE);
			textActionBarMood.setText(mood);
			// The icon is only changed when mood text exists; otherwise the icon view keeps
			// whatever it showed before.
			int moodId=PreferenceData.getIntPref("moodId", getActivity());
			setMoodIcon(moodId);
		} else {
			textActionBarMood.setVisibility(View.GONE);
		}
		/*
		 * Load User's State/City
		 */
		String stateCity = PreferenceData.getStringPref("city", getActivity());
		if (stateCity != null && !stateCity.isEmpty()) {
			textStateCity.setTextColor(Color.BLACK);
			textStateCity.setText(stateCity);
		} else {
			textStateCity.setTextColor(Color.LTGRAY);
			textStateCity.setText(R.string.state_city);
		}

		/*
		 * Load User's Country
		 */
		String country = PreferenceData.getStringPref("country", getActivity());
		if (country != null && !country.isEmpty()) {
			textCountry.setTextColor(Color.BLACK);
			textCountry.setText(country);
		} else {
			textCountry.setTextColor(Color.LTGRAY);
			textCountry.setText(R.string.country);
		}
	}
	
	/**
	 * Set Status/Mood image based on given ID
	 * @param moodId : Status/Mood ID 
	 */
	private void setMoodIcon(int moodId) {
		// Only ids 1 to 7 have icons; any other id leaves the current image unchanged.
		switch (moodId) {
			case 1: imageActionBarMood.setImageResource(R.drawable.mood_busy);
								  break;  
			case 2:	
								  imageActionBarMood.setImageResource(R.drawable.mood_do_not_disturb);
								  break;
			case 3:	
								  imageActionBarMood.setImageResource(R.drawable.mood_beep_me);
								  break;  
			case 4: imageActionBarMood.setImageResource(R.drawable.mood_dancing);
								  break;  
			case 5: imageActionBarMood.setImageResource(R.drawable.mood_meeting);
							  	  break;  
			case 6:  imageActionBarMood.setImageResource(R.drawable.mood_religion);
							          break;
			case 7: imageActionBarMood.setImageResource(R.drawable.mood_meet_outside);
								  break;  
		}
	}

	/**
	 * Load Car Picture from List of Pictures 
	 * @param position: Position of the Image in List of Car Pictures
	 */
	public void loadImage(int position) {
		try {
			Logcat.e(tag, "car image path : " + myCars.get(position).getCarPic());
			if (position < myCars.size() && position >= 0) {
				// Shown one-based: position 0 of 3 cars displays "1/3".
				textCarIndex.setText((position + 1) + "/" + myCars.size());
				if (!myCars.get(position).getCarPic().isEmpty()) {
					Picasso.with(getActivity()).load(myCars.get(position).getCarPic()).placeholder(R.drawable.car_default).error(R.drawable.car_default).into(imageCars);
					// The default background is cleared so it doesn't show around the loaded
					// picture; the empty-URL branch below does the reverse and shows the default
					// as the background with no image.
					imageCars.setBackgroundResource(0);
				} else {
					imageCars.setImageDrawable(null);
					imageCars.setBackgroundResource(R.drawable.car_default);
				}
				
				//If Car is Set to Reminder then Load Reminder Image
				if (myCars.get(position).isReminderSet()) {
					imageReminder.setVisibility(View.VISIBLE);
				} else {
					imageReminder.setVisibility(View.GONE);
				}
				
				//Set Car Title, Year and Plate Number
				textCarName.setText(myCars.get(position).getBrandName() + " | " + myCars.get(position).getModelName() + "\n" + myCars.get(position).getYear());
				
				// The hex string goes to Color.parseColor, which throws on text it can't parse.
				// That exception is absorbed by the catch below, so later fields such as the plate
				// number keep the previous car's values.
				if (myCars.get(position).getColor() != null && myCars.get(position).getColor().getColorHex().length() > 0) {
					textColor.setVisibility(View.VISIBLE);
					// The white background sits behind the colour swatch drawable.
					imageColor.setBackgroundColor(Color.WHITE);
					imageColor.setImageDrawable(new ColorDrawable(Color.parseColor(myCars.get(position).getColor().getColorHex())));
				} else {
					textColor.setVisibility(View.GONE);
					imageColor.setBackgroundColor(Color.TRANSPARENT);
					imageColor.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
				textPlateNumber.setText("car plate | " + myCars.get(position).getPlateNumber());
			} else { 
				// An out-of-range position only resets the picture to the default car background.
				imageCars.setBackgroundResource(R.drawable.car_default);
			}
		} catch (Exception e) {
			
		}
	}


@Override
public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	try {
		// Runs again after every supportInvalidateOptionsMenu call in showNotification, so the
		// badge is rebuilt with the latest count each time.
		inflater.inflate(R.menu.chat_notification, menu);
		MenuItem item = menu.findItem(R.id.action_chat_notification);
		View chatNotification = item.getActionView();

		TextView mTextNotificationNumber = (TextView) chatNotification.findViewById(R.id.text_number);

		// A count of zero hides the number entirely instead of showing "0".
		if (mNotificationCount > 0) {
			mTextNotificationNumber.setText("" + mNotificationCount);
			mTextNotificationNumber.setVisibility(View.VISIBLE);
		} else {
			mTextNotificationNumber.setVisibility(View.GONE);
		}
		// Taps on a custom action view do not reach onOptionsItemSelected, so the listener is set
		// on the view itself.
		chatNotification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openChatsFragment();
			}
		});
	} catch (Exception e) {
		Logcat.e(tag, "onCreateOptionMenu Error : " + e.toString());
	}
	super.onCreateOptionsMenu(menu, inflater);
}

private void showNotification() {
	// Reads the count from the local database for this user; invalidating the menu makes the
	// action bar call onCreateOptionsMenu again to redraw the badge.
	mNotificationCount = DatabaseFunctions.getNotificationCount(userId);
	getActivity().supportInvalidateOptionsMenu();
}



/**
 * A non-static inner task, so its callbacks use the fragment's views and fields directly;
 * onPreExecute and onPostExecute run on the main thread.
 */
class getProfile extends AsyncTask<String, Void, JSONObject> {
	@Override
	protected void onPreExecute() {
		// Shown for the length of the request and hidden first thing in onPostExecute.
		progressImages.setVisibility(View.VISIBLE);
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		JSONObject object = null;
		JSONParser jparser = new JSONParser();
		try {
			// Any failure leaves the result null, which onPostExecute reports as a server error.
			object = jparser.getJSONFromUrl(params[0], null);
		} catch (Exception e) {
		}
		return object;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		try {
			progressImages.setVisibility(View.GONE);
			// A null result is reported as a server error; a reply without a usable "Result"
			// object only hides the progress bar.
			if (result != null) {
				if (result.has("Result") && !result.isNull("Result")) {

					// Each profile field below is stored only when present and non-null, so
					// missing fields keep their previously stored values.
					JSONObject json = result.getJSONObject("Result");

					/*
					 * Save User's Name
					 */
					if(json.has("Name") && !json.isNull("Name"))
						PreferenceData.setStringPref("name", getActivity(), json.getString("Name"));
					
					/*
					 * Save User's Last Name
					 */
					if(json.has("LastName") && !json.isNull("LastName"))
						PreferenceData.setStringPref("lastName", getActivity(), json.getString("LastName"));
					
					/*
					 * Save User's Gender
					 */
					if(json.has("Gender") && !json.isNull("Gender"))
						PreferenceData.setStringPref("gender", getActivity(), json.getString("Gender"));
					
					/*
					 * Save User's DOB
					 */
					if(json.has("BirthDate") && !json.isNull("BirthDate"))
						PreferenceData.setStringPref("birthday", getActivity(), json.getString("BirthDate"));
					
					/*
					 * Save User's Country
					 */
					if(json.has("Country") && !json.isNull("Country"))
						PreferenceData.setStringPref("country", getActivity(), json.getString("Country"));
					
					/*
					 * Save User's State / City
					 */
					if(json.has("City") && !json.isNull("City"))
						PreferenceData.setStringPref("city", getActivity(), json.getString("City"));
					
					/*
					 * Save Profile Image URL 
					 */
					if(json.has("ProfilePic") && !json.isNull("ProfilePic"))
						PreferenceData.setStringPref("profilePic", getActivity(), json.getString("ProfilePic"));
					
					/*
					 * Save User's Current Mood ID
					 */
					if(json.has("IDMood") && !json.isNull("IDMood"))
						PreferenceData.setIntPref("moodId", getActivity(), json.getInt("IDMood"));
					
					/*
					 * Save User's Mood Message
					 */
					if(json.has("Mood") && !json.isNull("Mood")) {
						String mood = json.getString("Mood");
						if(mood != null && mood.length()>0) {
							PreferenceData.setStringPref("mood", getActivity(), "I am in a " +mood);
						}
					}
					
					/*
					 * Display User's Profile Information
					 */
					loadUserDetails();

					/*
					 * Get User's Car Details
					 */
					Logcat.e(tag, "Num of Pics : " + json.getJSONArray("Cars").length());
					// Requires a "Cars" array. If it is missing, a JSONException jumps to the
					// catch below, after the profile fields have already been saved and redrawn,
					// and myCars keeps its previous list.
					myCars = MyCar.getMyCars(json.getJSONArray("Cars"));
					if (myCars != null && myCars.size() > 0) {
						buttonEditCars.setVisibility(View.VISIBLE);
						textCarIndex.setVisibility(View.VISIBLE);
						textPlateNumber.setVisibility(View.VISIBLE);
						imageNext.setVisibility(View.VISIBLE);
						imagePrevious.setVisibility(View.VISIBLE);
						textColor.setVisibility(View.VISIBLE);
						
						//Check if User's Car is under Reminder
						for (MyCar myCar : myCars) {
							// Reminder state comes from the local database, keyed by car ID and
							// user, not from the server reply.
							myCar.setReminderSet(DatabaseFunctions.isReminderActiveForCar(myCar.getID(), PreferenceData.getStringPref("userId", getActivity())));
						}
						/*
						 * Set Initial Position of Car to Show
						 */
						currentImage = 0;
						// Restarts at the first car, since the new list may be shorter than the
						// previous index.
						loadImage(currentImage);
						imagePrevious.setVisibility(View.VISIBLE);
						imageNext.setVisibility(View.VISIBLE);
					} else {
						// With no cars, the navigation, counter, colour and plate are hidden, and
						// the default car picture is shown.
						buttonEditCars.setVisibility(View.GONE);
						textCarIndex.setVisibility(View.GONE);
						textCarName.setText("");
						textColor.setVisibility(View.GONE);
						imageColor.setBackgroundColor(Color.TRANSPARENT);
						imageColor.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
						textPlateNumber.setVisibility(View.GONE);
						imageNext.setVisibility(View.GONE);
						imagePrevious.setVisibility(View.GONE);
						imageCars.setImageResource(R.drawable.car_default);
					}
				}
			} else {
				// Reached only when the request produced no JSON at all.
				Utility.serverError(getActivity());
			}
		} catch (Exception e) {
			// Exceptions are only logged; the progress bar is already hidden because that is the
			// first step in this block.
			Logcat.e(tag, "UpdateProfile Error : " + e.toString());
		}
		super.onPostExecute(result);
	}
}
}
