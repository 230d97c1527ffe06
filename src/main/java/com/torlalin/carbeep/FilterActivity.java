/*
 * Screen where the user narrows a search of other users' cars by gender, age, country, distance,
 * plate number, brand, colour, mood, photo and online status. On creation it wires the widgets,
 * restores the last criteria from preferences, and starts background fetches for the brand, colour
 * and mood lists; each fetch fills its widget and then re-applies the saved choice. A
 * LocationClient runs between onResume and onPause and keeps lat and lng current, which decides
 * whether the nearby option may stay checked. The search button snapshots the widgets into fields,
 * saves them, builds a query fragment and runs SearchCarApi. On a non-empty result it hands the
 * JSON to static fields on SearchFragment and finishes.
 */
package com.torlalin.carbeep;

import android.app.ProgressDialog;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torlalin.carbeep.adapter.ColorsAdapter;
import com.torlalin.carbeep.adapter.MoodsAdapter;
import com.torlalin.carbeep.fragment.SearchFragment;
import com.torlalin.carbeep.interfaces.LoadNextListener;
import com.torlalin.carbeep.objects.CarBrand;
import com.torlalin.carbeep.objects.Colors;
import com.torlalin.carbeep.objects.Mood;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.utilities.JSONParser;
import com.torlalin.carbeep.utilities.Logcat;
import com.torlalin.carbeep.utilities.Utility;
import com.torlalin.carbeep.objects.Global;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterActivity extends SherlockActivity
		implements LoadNextListener, GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {
	
	/**
	 * Passed to requestLocationUpdates in showMyLocation. Each update then arrives in
	 * onLocationChanged, which refreshes lat and lng and stores them.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(3000)         // 3 seconds
            .setFastestInterval(16)    // 16 ms
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	
	/**
	 * These literal values go straight into the query string and into preferences. The set*Radio
	 * methods compare restored strings against the same constants.
	 */
	private static final String FEMALE = "Female";
	private static final String MALE = "Male";
	private static final String STATUS_ALL = "All";
	private static final String GENDER_ALL = "All";
	private static final String PHOTO_ALL = "all";
	private static final String PHOTO_YES = "yes";
	private static final String PHOTO_NO = "no";
	private static final String ONLINE = "true";
	private static final String OFFLINE = "false";
	private static final String tag = "FilterActivity";
	/**
	 * With a threshold of 1, suggestions appear after a single typed character.
	 */
	private static final int THRESHOLD = 1;
	
	private ActionBar mActionBar;
	private TextView textActionBar;
	private RadioGroup radioGender;
	private RadioGroup radioStatus;
	private RadioGroup radioPhoto;
	private SeekBar seekAgeMin;
	private SeekBar seekAgeMax;
	private SeekBar seekNearby;
	private TextView textAgeMax;
	private TextView textAgeMin;
	private TextView textNearby;
	private AutoCompleteTextView autoTextBrand;
	private AutoCompleteTextView autoTextCountry;
	private Spinner spinnerColor;
	private Spinner spinnerMood;
	private EditText editPlateNumber;
	private CheckBox checkNearby;
	/**
	 * Hold the current radio choice. They start at the "All"/"all" values and change only through
	 * the radio callbacks or the set*Radio restore methods.
	 */
	private String status = STATUS_ALL;
	private String gender = GENDER_ALL;
	private String photo = PHOTO_ALL;
	/**
	 * Stays null until GetCarBrands succeeds. The search click and setBrandPosition both check for
	 * null first.
	 */
	private ArrayList<CarBrand> carBrands;
	private String[] countries;
	/**
	 * Values from progressMinAge through plateNumber are snapshots taken on the search click. The
	 * same snapshot feeds both the filter string and saveSearchCriteria.
	 */
	private int progressMinAge;
	private int progressMaxAge;
	private String countrySelected;
	private boolean nearbyChecked;
	private int progressNearby;
	private String plateNumber;
	/**
	 * Query fragment that starts with "&". executeDetailedSearch appends it after the userid
	 * parameter.
	 */
	private String filter;
	private String url;
	private ProgressBar progressBrand;
	private ProgressBar progressColor;
	private ProgressBar progressMood;
	private ArrayList<Colors> colors;
	private Button buttonSearch;
	private ArrayList<Mood> moods;
	private MoodsAdapter mMoodsAdapter;
	/**
	 * 0 means no mood was read from the spinner; the click handler turns it into -1 before
	 * sending.
	 */
	private int moodId = 0;
	private RelativeLayout layoutMood;
	/**
	 * Empty until the first search click. It is set to "-1" when the typed brand matches no loaded
	 * brand.
	 */
	private String brandId = "";
	private String colorId = "";
	/**
	 * 0.0 is treated as an unknown location: the nearby checkbox refuses to stay checked, and the
	 * query sends lat and lng empty.
	 */
	private double lat = 0.0;
	private double lng = 0.0;
	private LatLng latlng;
	private LocationClient mLocationClient;
	
	
	
	
	
	
	
	@Override
	  protected void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      setContentView(R.layout.activity_filter);
	      // All view lookup, restoring and listener wiring happen in initGlobal, so the layout
	      // must be set first.
	      initGlobal();
	  }
	
	
	 @Override
	public void loadNext() {
		
	}
	 
	 
	 @Override
	protected void onResume() {
		 Logcat.e(tag, "onResume called");
		 
			// Location work happens only when showGpsSettings returns true. A still-connected
			// client is reused; otherwise a new client connects, and its onConnected callback
			// calls showMyLocation.
			if(Utility.showGpsSettings(this, false)) {
				
				if(mLocationClient != null && mLocationClient.isConnected()) {
					showMyLocation();
				} else {
					mLocationClient = new LocationClient(this, this, this);
			        mLocationClient.connect();
				}
				
				// This only warns; the location client has already been started above.
				if(!Utility.isOnline(this))
					Toast.makeText(this, R.string.network_unavailable_on_location, Toast.LENGTH_LONG).show();
			
			}

		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// The client is disconnected here, so on the next onResume isConnected is false and a
		// fresh client is built.
		if(mLocationClient != null) {
			mLocationClient.disconnect();
		}
		super.onPause();
	}



	/**
	 * Steps run in a fixed order: views are looked up before loadSearchCriteria, which needs them,
	 * and the seek bar and radio listeners are attached only after the restore. For that reason
	 * the age and distance labels are set by hand further down. The radio fields are assigned
	 * directly by the set*Radio methods.
	 */
	private void initGlobal() {
		 
		 mActionBar = getSupportActionBar();
	     mActionBar.setTitle("");
	     mActionBar.setDisplayHomeAsUpEnabled(true);
	     mActionBar.setHomeButtonEnabled(true);
	     mActionBar.setIcon(R.drawable.blank);
	     mActionBar.setDisplayShowCustomEnabled(true);
	     
	     // A custom centered title view replaces the blank default title.
	     View v = LayoutInflater.from(this).inflate(R.layout.layout_actionbar_title, null);
	     textActionBar = (TextView) v.findViewById(R.id.text_actionbar_title);
	     textActionBar.setText(R.string.filter);
	     ActionBar.LayoutParams params = new ActionBar.LayoutParams(Gravity.CENTER);
	     mActionBar.setCustomView(v, params);
	     
	     radioGender = (RadioGroup) findViewById(R.id.radiogroup_gender);
	     radioStatus = (RadioGroup) findViewById(R.id.radiogroup_status);
	     radioPhoto = (RadioGroup) findViewById(R.id.radiogroup_photo); 
	     seekAgeMin = (SeekBar) findViewById(R.id.seek_age_min);
	     seekAgeMax = (SeekBar) findViewById(R.id.seek_age_max);
	     seekNearby = (SeekBar) findViewById(R.id.seek_nearby);
	     textAgeMax = (TextView) findViewById(R.id.text_age_max_value);
	   	 textAgeMin = (TextView) findViewById(R.id.text_age_min_value);
	   	 textNearby = (TextView) findViewById(R.id.text_nearby_value);
	   	 autoTextBrand = (AutoCompleteTextView) findViewById(R.id.auto_brand_filter);
	   	 autoTextCountry = (AutoCompleteTextView) findViewById(R.id.auto_country_filter);
	   	 spinnerColor = (Spinner) findViewById(R.id.spinner_color);
	   	 spinnerMood = (Spinner) findViewById(R.id.spinner_mood);
	   	 layoutMood = (RelativeLayout) findViewById(R.id.layout_mood);
	   	 progressMood = (ProgressBar) findViewById(R.id.progress_mood);
	   	 progressBrand = (ProgressBar) findViewById(R.id.progress_brand);
	   	 progressColor = (ProgressBar) findViewById(R.id.progress_color);
	   	 editPlateNumber = (EditText) findViewById(R.id.edit_platenumber);
	   	 checkNearby = (CheckBox) findViewById(R.id.check_nearby);
	   	 buttonSearch = (Button) findViewById(R.id.button_search);
	   	 
	   	 
	   	 autoTextCountry.setThreshold(THRESHOLD); 	
	   	 autoTextBrand.setThreshold(THRESHOLD);
	   	 
	   	 // The same array backs both the country suggestions and the exact-match check on search.
	   	 countries = getResources().getStringArray(R.array.countries);
	   	 ArrayAdapter<String> adapter = new ArrayAdapter<String>(FilterActivity.this, R.layout.item_list_text, countries);
	     autoTextCountry.setAdapter(adapter);
	     
	     // Unchecked here, and loadSearchCriteria cannot re-check it yet because lat and lng are
	     // still 0.0 during onCreate. onConnected runs setNearbyChecked again once a location
	     // exists.
	     checkNearby.setChecked(false);
	     seekNearby.setEnabled(false);
	   	 loadSearchCriteria();
	   	 
	   	 // Each task fills its own widget in onPostExecute. When offline, carBrands, colors and
	   	 // moods stay null, and the search click skips those lookups.
	   	 if(Utility.isOnline(this)) {
	   		 new GetCarBrands().execute(Global.SERVER_URL + "GetCarBrands.aspx");
	   		 new GetColors().execute(Global.SERVER_URL + "GetColors.aspx");
	   		 new GetMoods().execute(Global.SERVER_URL + "GetMoods.aspx?");
		  } else {
		    Toast.makeText(this, getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
		  }
	   	 
	   	 buttonSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(Utility.isOnline(FilterActivity.this)) {
					// The country must equal a resource entry exactly. Empty text is allowed and
					// sends an empty country.
					boolean countryFound = false;
					String country =  autoTextCountry.getText().toString();
					for(int i=0; i<countries.length; i++) {
						if(countries[i].equals(country)) {
							countryFound = true;
							break;
						}
					}
					
					if(!countryFound && autoTextCountry.getText().toString().length() != 0) {
						autoTextCountry.setError(getString(R.string.select_country_properly));
						return;
					}
					
					// A brand is matched by exact name, and the matched index is then used to read
					// its id.
					boolean brandFound = false;
					int brandPosition = -1;
					if(carBrands != null) {
						for(int i=0; i<carBrands.size(); i++) {
							if(carBrands.get(i).getName().equals(autoTextBrand.getText().toString())) {
								brandFound = true;
								brandPosition = i;
								break;
							}
						}
					}
					
					// Snapshot of every widget, shared by saveSearchCriteria and the filter string
					// below.
					progressMinAge = seekAgeMin.getProgress();
					progressMaxAge = seekAgeMax.getProgress();
					countrySelected = autoTextCountry.getText().toString();
					nearbyChecked = checkNearby.isChecked();
					progressNearby = seekNearby.getProgress();
					plateNumber = editPlateNumber.getText().toString();
					// Empty or unmatched brand text gives "-1".
					brandId = brandFound ? carBrands.get(brandPosition).getId() : "-1";
					
					// The spinner position indexes straight into colors. If colors never loaded,
					// colorId keeps its earlier value, initially "".
					if(colors != null) {
						int posColor = spinnerColor.getSelectedItemPosition();
						Colors color = colors.get(posColor);
						colorId = color.getColorId();
					}
					
					// A mood is read only after GetMoods has filled both the list and the adapter.
					if(moods != null && moods.size() > 0 && mMoodsAdapter != null) {
						int pos = spinnerMood.getSelectedItemPosition();
						Mood mood = moods.get(pos);
						moodId = mood.getId();
					}
					
					// Example: moods never loaded, so moodId stays 0 and is sent as -1. Once set
					// to -1 it stays -1 on later clicks unless a mood is read from the spinner.
					moodId = moodId == 0 ? -1 : moodId;
					
					// Criteria are saved before the brand check, so they are stored even when the
					// click stops at the brand error below.
					saveSearchCriteria();
					
					 
					// The error appears only for non-empty unmatched text; an empty brand passes
					// with brandid -1.
					if(!brandFound && autoTextBrand.getText().toString().length() != 0) {
						autoTextBrand.setError(getString(R.string.select_brand_properly));
						return;
					}
					
					// Seek bar progress 0 corresponds to age 17
					filter = "&gender="+gender+"&minage="+(progressMinAge+17)+"&maxage="+(progressMaxAge+17)+"&country="+Uri.encode(countrySelected)+"&distance="+(nearbyChecked ? progressNearby : 0)+"&platenumber="+Uri.encode(plateNumber)+"&brandid="+brandId+"&colorid="+colorId+"&lat="+(lat != 0 ? lat : "")+"&lng="+(lng != 0 ? lng : "")+"&mood="+moodId+"&pics="+photo+"&online="+status;
					
					Logcat.e(tag, "filter String : "+filter);
					
					// Static flag on SearchFragment, true exactly when a plate number was typed.
					if(plateNumber != null && plateNumber.length() > 0) {
						SearchFragment.showPlateNumber = true;
					} else {
						SearchFragment.showPlateNumber = false;
					}
					      
					executeDetailedSearch();
					
				} else {
					Toast.makeText(FilterActivity.this, R.string.network_not_available, Toast.LENGTH_LONG).show();
				}
			}
		});
	   	 
	   	 // Tapping anywhere on the mood row opens the spinner.
	   	 layoutMood.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				spinnerMood.performClick();
			}
		});
	   	 
	   	// Tapping shows the full list without typing the one character the threshold otherwise
	   	// needs.
	   	autoTextCountry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				autoTextCountry.showDropDown();
			}
		});
	   	
	   	autoTextBrand.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				autoTextBrand.showDropDown();
			}
		});
	   	
	   	 // loadSearchCriteria ran before these listeners existed, so the restored progress has not
	   	 // updated the labels yet.
	   	 textAgeMin.setText((seekAgeMin.getProgress()+17) + " years");
	   	 textAgeMax.setText((seekAgeMax.getProgress()+17) + " years");
	   	 
	   	 seekAgeMin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				// When the min thumb is released past max, max is pushed up to match. Example: min
				// 30, max 20 gives max 30.
				if(seekAgeMax.getProgress() < seekBar.getProgress()) {
					seekAgeMax.setProgress(seekBar.getProgress());
				}
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				textAgeMin.setText((progress+17)+" years");
				
			}
		});
	   	 
	   	 seekAgeMax.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				textAgeMax.setText((progress+17)+" years");
				
				// Max may not go below min. Example: min 10, user drags max to 5, max is reset to
				// 10, and the re-entered callback sets the label to "27 years".
				if(progress <= seekAgeMin.getProgress()) {
					seekBar.setProgress(seekAgeMin.getProgress());
				}
			}
		});
	   	 
	   	 textNearby.setText(seekNearby.getProgress()+" km");
	   	 seekNearby.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				textNearby.setText(progress+" km");
			}
		});
	   	 
	   	 
	   	 radioGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				setGender(checkedId);
			}
		});
	     
	   	 radioStatus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				setStatus(checkedId);
			}
		});
	   	 
	   	 radioPhoto.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				setPhoto(checkedId);
			}
		});
	   	 
	   	 // Enabling follows every checked change, including ones made in code by setNearbyChecked
	   	 // and loadDefaultCriteria.
	   	 checkNearby.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				seekNearby.setEnabled(isChecked);
			}
		});
	   	 
	   	 // The checkbox has already toggled when this runs. A new check is undone when GPS is off
	   	 // or no location is known. The toast is shown only in the case where GPS is on but there
	   	 // is no fix.
	   	 checkNearby.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(checkNearby.isChecked()) {
					 
					Logcat.e(tag, "latlng : "+lat+"   "+lng);
					
					 boolean isGpsEnabled = Utility.showGpsSettings(FilterActivity.this, false);
					 
					 // Nearby search needs GPS and a known location
					 if(!isGpsEnabled || lat == 0.0 || lng == 0.0) {
						 checkNearby.setChecked(false);
						 if(isGpsEnabled && (lat == 0.0 || lng == 0.0))
							 Toast.makeText(FilterActivity.this, R.string.gps_not_available, Toast.LENGTH_LONG).show();
					 }
					
				}
			}
		});
	   	 
	}
	
	
	
	/**
	 * Builds the first-page URL from the user id and the filter. SearchFragment.urlSearch receives
	 * it before "&pageindex=0" is appended, so the stored copy carries no page index.
	 */
	private void executeDetailedSearch() {
		try {
			if(Utility.isOnline(this)) {
				int pageIndex = 0;
				if(filter != null && filter.length() > 0) {
					    
					    	url = Global.SERVER_URL + "SearchPlateNumbers.aspx?userid="+Uri.encode(PreferenceData.getStringPref("userId", FilterActivity.this))+filter;
					    	SearchFragment.urlSearch = url;
					    	url += "&pageindex="+pageIndex;
					    	Logcat.e(tag, "Detailed Search Url : "+url);
				        	new SearchCarApi().execute(url);
				}
			} else {
				Toast.makeText(this, R.string.network_not_available, Toast.LENGTH_LONG).show();
			}
		} catch(Exception e) {
			Logcat.e(tag, "executeDetailedSearch Error : "+e.toString());
		}
		
	}




	/**
	 * Maps a radio id to the query value; any unknown id falls back to All.
	 */
	protected void setGender(int checkedId) {
		 switch(checkedId) {
	   	    case R.id.radio_male_all :
	   	    	 gender = MALE;
	   	    	 break;
	   	    case R.id.radio_female_all :
	   	    	 gender = FEMALE;
	   	    	 break;
	   	    case R.id.radio_all :
   	    		 gender = GENDER_ALL;
   	    		 break;
   	    	default :
   	    		gender = GENDER_ALL;
   	    		break;
	   	    	
	   	 }
	}


	/**
	 * Maps to the online values "true" and "false", or All for the all radio and any unknown id.
	 */
	protected void setStatus(int checkedId) {
		 switch(checkedId) {
	   	    case R.id.radio_online :
	   	    	 status = ONLINE;
	   	    	 break;
	   	    case R.id.radio_offline :
	   	    	status = OFFLINE;
	   	    	break;
	   	    case R.id.radio_all_status :
	   	    	status = STATUS_ALL;
	   	    	break;
	   	    default :
	   	    	status = STATUS_ALL;
	   	    	break;
	   	 }
	}


	/**
	 * Maps to "yes", "no" or "all"; any unknown id gives "all".
	 */
	protected void setPhoto(int checkedId) {
		 switch(checkedId) {
	   	    case R.id.radio_with :
	   	    	 photo = PHOTO_YES;
	   	    	 break;
	   	    case R.id.radio_without :
	   	    	photo = PHOTO_NO;
	   	    	break;
	   	    case R.id.radio_all_photo :
	   	    	photo = PHOTO_ALL;
	   	    	break;
	   	    default :
	   	    	photo = PHOTO_ALL;
	   	    	break;
	   	 }
	}
	
	/**
	 * Ages and distance are stored as raw seek bar progress, not as years or km. These keys are
	 * read back by loadSearchCriteria, setBrandPosition, setColorPosition and setMood.
	 */
	private void saveSearchCriteria() {
		PreferenceData.setStringPref("searchGender", FilterActivity.this, gender);
		PreferenceData.setIntPref("searchMinAge", FilterActivity.this, progressMinAge);
		PreferenceData.setIntPref("searchMaxAge", FilterActivity.this, progressMaxAge);
		PreferenceData.setStringPref("searchCountry", FilterActivity.this, countrySelected);
		PreferenceData.setBoolPref("searchNearByEnabled", FilterActivity.this, nearbyChecked);
		PreferenceData.setIntPref("searchDistance", FilterActivity.this, progressNearby);
		PreferenceData.setStringPref("searchPlatenumber", FilterActivity.this, plateNumber);
		PreferenceData.setStringPref("searchBrandId", FilterActivity.this, brandId);
		PreferenceData.setStringPref("searchColorId", FilterActivity.this, colorId);
		PreferenceData.setIntPref("searchMoodId", FilterActivity.this, moodId);
		PreferenceData.setStringPref("searchStatus", FilterActivity.this, status);
		PreferenceData.setStringPref("searchPhoto", FilterActivity.this, photo);
	}
	
	/**
	 * Brand and colour are restored here only if their lists are already loaded; otherwise they
	 * are restored when their fetch finishes. Mood is restored only by setMood after GetMoods.
	 */
	private void loadSearchCriteria() {
		setGenderRadio(PreferenceData.getStringPref("searchGender", FilterActivity.this));
		setStatusRadio(PreferenceData.getStringPref("searchStatus", FilterActivity.this));
		setPhotoRadio(PreferenceData.getStringPref("searchPhoto", FilterActivity.this));
		seekAgeMin.setProgress(PreferenceData.getIntPref("searchMinAge", FilterActivity.this));
		int maxAgeSaved = PreferenceData.getIntPref("searchMaxAge", FilterActivity.this);
		// A stored 0 is read as "never saved" and restores the maximum, so a saved max progress of
		// 0 also comes back as full.
		if(maxAgeSaved == 0) {
			seekAgeMax.setProgress(seekAgeMax.getMax());
		} else {
			seekAgeMax.setProgress(maxAgeSaved);
		}
		autoTextCountry.setText(PreferenceData.getStringPref("searchCountry", FilterActivity.this));
		// Restored as checked only if a location is already known.
		setNearbyChecked();
		seekNearby.setEnabled(checkNearby.isChecked());
		seekNearby.setProgress(PreferenceData.getIntPref("searchDistance", FilterActivity.this));
		editPlateNumber.setText(PreferenceData.getStringPref("searchPlatenumber", FilterActivity.this));
		setBrandPosition();
		
		setColorPosition();
		
	}
	
	/**
	 * Called from the reset menu item. It changes only the widgets; preferences are overwritten at
	 * the next search.
	 */
	private void loadDefaultCriteria() {
		setGenderRadio(GENDER_ALL);
		setStatusRadio(STATUS_ALL);
		setPhotoRadio(PHOTO_ALL);
		seekAgeMin.setProgress(0);
		seekAgeMax.setProgress(seekAgeMax.getMax());
		autoTextCountry.setText("");
		checkNearby.setChecked(false);
		seekNearby.setEnabled(checkNearby.isChecked());
		seekNearby.setProgress(0);
		editPlateNumber.setText("");
		autoTextBrand.setText("");
		spinnerMood.setSelection(0);
		spinnerColor.setSelection(0);
	}
	
	private void setNearbyChecked() {
		// The saved preference alone is not enough: both coordinates must also be non-zero.
		checkNearby.setChecked(PreferenceData.getBoolPref("searchNearByEnabled", FilterActivity.this) && lat != 0.0 && lng != 0.0);
	}
	
	/**
	 * Runs only when more than one colour is loaded. It selects the entry whose id equals the
	 * saved colour id.
	 */
	private void setColorPosition() {
		try {
			if(colors != null && colors.size() > 1) {
				int position = -1;
				String colorId = PreferenceData.getStringPref("searchColorId", FilterActivity.this);
				for(int i=0; i<colors.size(); i++) {
					if(colors.get(i).getColorId().equals(colorId)) {
						position = i;
						break;
					}
				}
				
				spinnerColor.setSelection(position);
			}
		} catch(Exception e) {
			Logcat.e(tag, "setColorPosition error : "+e.toString());
		}
		
	}
	
	/**
	 * Runs only when more than one brand is loaded. On an id match it writes the brand's name into
	 * the text field; with no match the text is left as it is.
	 */
	private void setBrandPosition() {
		try {
			if(carBrands != null && carBrands.size() > 1) {
				int brandPosition = -1;
				String brandId = PreferenceData.getStringPref("searchBrandId", FilterActivity.this);
				for(int i=0; i<carBrands.size(); i++) {
					if(carBrands.get(i).getId().equals(brandId)) {
						brandPosition = i;
						break;
					}
				}
				
				if(brandPosition != -1) {
					autoTextBrand.setText(carBrands.get(brandPosition).getName());
				}
			}
		} catch(Exception e) {
			Logcat.e(tag, "setBrandPosition error : "+e.toString());
		}
		
	}
	
	/**
	 * Sets both the field and the matching radio button. A value matching none of the three
	 * constants leaves both unchanged.
	 */
	private void setGenderRadio(String gender) {
		if(gender.equals(MALE)) {
			this.gender = MALE;
			RadioButton radioMale = (RadioButton) findViewById(R.id.radio_male_all);
			radioMale.setChecked(true);
		} else if(gender.equals(FEMALE)) {
			this.gender = FEMALE;
			RadioButton radioFemale = (RadioButton) findViewById(R.id.radio_female_all);
			radioFemale.setChecked(true);
		} else if (gender.equals(GENDER_ALL)) {
			this.gender = GENDER_ALL;
			RadioButton radioAll = (RadioButton) findViewById(R.id.radio_all);
			radioAll.setChecked(true);
		}
	}
	
	private void setPhotoRadio(String photo) {
		if(photo.equals(PHOTO_YES)) {
			this.photo = PHOTO_YES;
			RadioButton radioWith = (RadioButton) findViewById(R.id.radio_with);
			radioWith.setChecked(true);
		} else if(photo.equals(PHOTO_NO)) {
			this.photo = PHOTO_NO;
			RadioButton radioWithout = (RadioButton) findViewById(R.id.radio_without);
			radioWithout.setChecked(true);
		} else if (photo.equals(PHOTO_ALL)) {
			this.photo = PHOTO_ALL;
			RadioButton radioAll = (RadioButton) findViewById(R.id.radio_all_photo);
			radioAll.setChecked(true);
		}
	}
	/**
	 * The constant is the receiver of equals, so a null status matches nothing and changes
	 * nothing.
	 */
	private void setStatusRadio(String status) {
		if(ONLINE.equals(status)) {
			this.status = ONLINE;
			RadioButton radioOnline = (RadioButton) findViewById(R.id.radio_online);
			radioOnline.setChecked(true);
		} else if(OFFLINE.equals(status)) {
			this.status = OFFLINE;
			RadioButton radioOffline = (RadioButton) findViewById(R.id.radio_offline);
			radioOffline.setChecked(true);
		} else if (STATUS_ALL.equals(status)) {
			this.status = STATUS_ALL;
			RadioButton radioAll = (RadioButton) findViewById(R.id.radio_all_status);
			radioAll.setChecked(true);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		this.getSupportMenuInflater().inflate(R.menu.filter, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Home closes the screen; reset restores the defaults in place.
		if(item.getItemId() == android.R.id.home) {
			finish();
		} else if(item.getItemId() == R.id.action_reset) {
			loadDefaultCriteria();
		}
		return super.onOptionsItemSelected(item);
	}	
	
	
	private void fillMoods(ArrayList<Mood> moods) {
		
		// The adapter is kept because setMood and the search click check it for non-null.
		mMoodsAdapter = new MoodsAdapter(moods, this);
		spinnerMood.setAdapter(mMoodsAdapter);
		
	}
	
	/**
	 * The local moodId shadows the field. If no loaded mood has the saved id, the spinner keeps
	 * its current selection.
	 */
	private void setMood() {
		int moodId = PreferenceData.getIntPref("searchMoodId", this);
		if(moods != null && moods.size() > 0 && mMoodsAdapter != null) {
			
			for(int i=0; i<moods.size(); i++) {
				if(moods.get(i).getId() == moodId) {
					spinnerMood.setSelection(i);
					break;
				}
			}
		} 
	}
	
	private void fillAutoTextCarBrand() {
		
		try {
			
			if(carBrands != null && carBrands.size() > 0) {
				 // ArrayAdapter shows each CarBrand through its toString. The saved brand is then
				 // re-applied once the list exists.
				 ArrayAdapter<CarBrand> adapterCarBrands = new ArrayAdapter<CarBrand>(FilterActivity.this, R.layout.item_list_text, carBrands);
				 autoTextBrand.setAdapter(adapterCarBrands);
				 setBrandPosition();
			}
		} catch(Exception e) {
			
		}
	}
	
	private void fillSpinnerColors() {
		try {
			
			if(colors != null && colors.size() > 0) {
				
				// The saved colour is applied right after the adapter is set, because the spinner
				// has no entries before that.
				ColorsAdapter colorsAdapter = new ColorsAdapter(colors, this);
				spinnerColor.setAdapter(colorsAdapter);		
				setColorPosition();
			}
			
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * The background fetch returns null on any failure. onPostExecute runs on the UI thread, hides
	 * the progress bar, parses when a result exists and fills the brand field.
	 */
	class GetCarBrands extends AsyncTask<String, Void, JSONObject> {

		
		@Override
		protected void onPreExecute() {
			progressBrand.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject object = null;
			JSONParser jparser = new JSONParser();
			try {
			    object  = jparser.getJSONFromUrl(params[0], null);
			} catch(Exception e) {
				
			}
			return object;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				progressBrand.setVisibility(View.GONE);
				if(result != null) {
					carBrands = CarBrand.getCarBrands(result);
				}
				fillAutoTextCarBrand();
			} catch(Exception e) {
	
			}
			super.onPostExecute(result);
		}
	}


    /**
     * Registers for updates, then reads the last known location once. If reading it throws, lat
     * and lng keep their previous values and nothing is saved. The returned value is not used by
     * callers.
     */
    private LatLng showMyLocation() {
 	   
 	   if(mLocationClient != null && mLocationClient.isConnected()) {
 		 
 		   mLocationClient.requestLocationUpdates(REQUEST, this);
 		   
	 	   try {
	 		  latlng = new LatLng(mLocationClient.getLastLocation()
							.getLatitude(), mLocationClient.getLastLocation()
							.getLongitude());
	 		  
	 		  if(latlng != null) {
	 			  lat = latlng.latitude;
	 			  lng = latlng.longitude;
	 		  }
	 		  saveLocation(lat, lng);
		   } catch(Exception e) {
			   
		   }
 	   } else {
 		   Toast.makeText(this, R.string.location_unavailable, Toast.LENGTH_LONG).show();
 	   }
	   
	   return latlng;
    }
	   
   
   /**
    * Stored as floats, so coordinates lose some precision in preferences.
    */
   private void saveLocation(double lat, double lng) {
   	PreferenceData.setFloatPref("lat", FilterActivity.this, (float) lat);
   	PreferenceData.setFloatPref("lng", FilterActivity.this, (float) lng);
   }
	
	/**
	 * Same flow as GetCarBrands, filling colors and the colour spinner.
	 */
	class GetColors extends AsyncTask<String, Void, JSONObject> {

		
		@Override
		protected void onPreExecute() {
			progressColor.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject object = null;
			JSONParser jparser = new JSONParser();
			try {
			    object  = jparser.getJSONFromUrl(params[0], null);
			} catch(Exception e) {
				
			}
			return object;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				progressColor.setVisibility(View.GONE);
				if(result != null) {
					colors = Colors.getColors(result);
				}
				fillSpinnerColors();
			} catch(Exception e) {
	
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Parses only when the response has a "Result" key; otherwise the mood spinner stays unfilled
	 * and no saved mood is applied.
	 */
	class GetMoods extends AsyncTask<String, Void, JSONObject> {
		
		@Override
		protected void onPreExecute() {
			progressMood.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject object = null;
			JSONParser jparser = new JSONParser();
			try {
			    object  = jparser.getJSONFromUrl(params[0], null);
			} catch(Exception e) {
				
			}
			return object;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {	
			progressMood.setVisibility(View.GONE);
			if(result != null && result.has("Result")) {
				moods = Mood.getMoods(result);
				fillMoods(moods);
				setMood();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Keeps lat and lng current, which the nearby check and the lat/lng query values read.
		if(location != null) {
			lat = location.getLatitude();
			lng = location.getLongitude();
			saveLocation(lat, lng);
		}
	}


	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
	}

	/**
	 * After connecting, a location may now be known, so the nearby checkbox is re-evaluated from
	 * the saved preference.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		
		showMyLocation();
		setNearbyChecked();
		
	}


	@Override
	public void onDisconnected() {
		
	}
	
	
	
	/**
	 * Runs behind a non-cancelable progress dialog. The url field is kept only so the failure
	 * branch can log it.
	 */
	class SearchCarApi extends AsyncTask<String, Void, JSONObject> {
		
		ProgressDialog pd;
		String url;
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(FilterActivity.this);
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
				Logcat.e(tag, "SearchUrl : "+params[0]);
				url = params[0];
			    object  = jparser.getJSONFromUrl(params[0], null);
			} catch(Exception e) {
				
			}
			return object;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {	
			
			try {
				 pd.dismiss();
			     // A null result means the fetch failed and is reported as a server error. A
			     // missing, null or empty "Result" array counts as no result.
			     if(result != null) {
			    	 
			    	 if(result != null && result.has("Result") && !result.isNull("Result")) {
			    		 JSONArray searchResult = result.getJSONArray("Result");
			    		 if(searchResult.length() > 0) {
			    			 
			    			 // The result is handed to SearchFragment through static fields; this
			    			 // screen then closes.
			    			 SearchFragment.filterResult = result;
			    			 SearchFragment.detailedSearch = true;
			    			 finish();
			    			 
			    		 } else {
			    			 Toast.makeText(FilterActivity.this, R.string.no_result_found, Toast.LENGTH_LONG).show();
			    		 }
			    	 } else {
			    		 Toast.makeText(FilterActivity.this, R.string.no_result_found, Toast.LENGTH_LONG).show();
			    	 }
			    	 
			     } else {
			    	 Logcat.e(tag, "Url : "+url);
			    	 Utility.serverError(FilterActivity.this);
			     }
			} catch(Exception e) {
				Logcat.e(tag, "SearchCarApi Error : "+e.toString());
				Toast.makeText(FilterActivity.this, R.string.no_result_found, Toast.LENGTH_LONG).show();
			}
			
			super.onPostExecute(result);
		}
	}
	
	
}
