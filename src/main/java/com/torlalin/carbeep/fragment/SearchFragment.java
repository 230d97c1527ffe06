/*
 * Shows a grid of cars and their users returned by a search server, with a plate-number search, an
 * all-users search, a default search built from stored age, gender and distance preferences, and a
 * detailed search whose JSON arrives through the static filterResult. Each network search stores
 * its base URL in urlSearch, appends a page index and runs SearchCarApi, whose onPostExecute hands
 * the JSON to processJsonResult. That method replaces or extends the shared static myCars and
 * userList lists and rebuilds or refreshes the SearchCarAdapter. Further pages are requested
 * through loadNext, the LoadNextListener callback passed to each adapter, until pageIndex reaches
 * maxPageIndex. A LocationClient connected in onResume keeps lat and lng current and saved in
 * preferences for use in the URLs, and two local broadcast receivers, registered in onResume and
 * removed in onPause, refresh the chat badge and the grid.
 */
package com.torlalin.carbeep.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlalin.carbeep.FilterActivity;
import com.torlalin.carbeep.FriendProfileActivity;
import com.torlalin.carbeep.HostActivity;
import com.torlalin.carbeep.R;
import com.torlalin.carbeep.adapter.SearchCarAdapter;
import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.interfaces.LoadNextListener;
import com.torlalin.carbeep.objects.MyCar;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.objects.UserIdAndName;
import com.torlalin.carbeep.service.XMPPChatService;
import com.torlalin.carbeep.utilities.JSONParser;
import com.torlalin.carbeep.utilities.Logcat;
import com.torlalin.carbeep.utilities.Utility;
import com.torlalin.carbeep.utilities.XMPPUtils;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Presence;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends SherlockFragment implements LoadNextListener,
GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener, LocationListener
{

	public static final String tag = "SearchFragment";
	private ActionBar mActionbar;
	private View mView;
	private SearchCarAdapter searchCarAdapter;

	private static GridView gridCarList;
	private RelativeLayout mlayoutmain;

	private Button buttonSearchPlate, buttonSearchOptions;

	private EditText editPlatNumber;
	private ListView listSearchOptions;

	/**
	 * Read by executeDetailedSearch when detailedSearch is set at resume; it is not assigned
	 * anywhere in this class.
	 */
	public static JSONObject filterResult;

	private static final String ALL = "All";

	/**
	 * Static so results outlive this fragment instance: initGlobal redisplays this list instead of
	 * searching again whenever urlSearch is already non-empty.
	 */
	private static ArrayList<MyCar> myCars;
	/**
	 * Filled alongside myCars with one UserIdAndName per car, in the same order as the cars are
	 * added.
	 */
	public static ArrayList<UserIdAndName> userList;
	private TextView textEmptyView;

	private LatLng latlng;

	/**
	 * Zero means no location is known yet; every URL builder sends an empty lat or lng value in
	 * that case rather than 0.0.
	 */
	private double lat = 0.0, lng = 0.0;

	private String userId = "";
	private int mNotificationCount;
	/**
	 * Copied from the server's TotalPages; loadNextRecords only fetches while pageIndex + 1 is
	 * below it, so TotalPages 3 allows pages 0, 1 and 2.
	 */
	public static int maxPageIndex = 0;
	private int pageIndex = 0;

	/**
	 * The first three values match positions in R.array.search_menu, which searchOptionAction uses
	 * as indexes; DEFAULT_SEARCH is not a menu position and is labelled with entry 1.
	 */
	public static final int SEARCH_ALL = 0;
	public static final int SEARCH_BY_PLATE = 1;
	public static final int DETAILED_SEARCH = 2;
	public static final int DEFAULT_SEARCH = 3;

	private int searchType;

	/**
	 * True only between onResume and onPause; showNoResult does nothing while it is false.
	 */
	private boolean fragmentRunning = false;
	/**
	 * Checked once per resume; onPause clears it, so filterResult is applied again only if the
	 * flag is set again.
	 */
	public static boolean detailedSearch = false;

	/**
	 * Asks for high-accuracy updates with a 3000 ms interval and a 30000 ms fastest interval; used
	 * by showMyLocation.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(3000).setFastestInterval(30 * 1000)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	private LocationClient mLocationClient;

	private ProgressBar progress;

	/**
	 * Base URL of the last network search, without the pageindex parameter; an empty string tells
	 * initGlobal that no search has run yet.
	 */
	public static String urlSearch = "";

	/**
	 * Intent extra key carrying the tapped grid position to FriendProfileActivity.
	 */
	public static final String SEARCH_POSITION = "searchPosition";
	public static final String POSITION = "position";

	public static final String DETAILED_SEARCH_DATA = "detailedSearchData";

	/**
	 * userId is read before initGlobal because initGlobal may start loadDefaultSearch, which puts
	 * userId in the URL and the cache query.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		HostActivity.currentFragment = HostActivity.SEARCH;
		mView = inflater.inflate(R.layout.fragment_search, null);
		userId = PreferenceData.getStringPref("userId", getActivity());

		initGlobal();
		setHasOptionsMenu(true);

		return mView;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume()
	{
		HostActivity.exit = false;
		fragmentRunning = true;
		showNotification();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				receiverNotification,
				new IntentFilter("chatBroadcastNotification"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				receiverRosterUpdated,
				new IntentFilter("actionRosterUpdated"));

		// The LocationClient is only created and connected when Utility.showGpsSettings returns
		// true; the location itself is read later in onConnected.
		if (Utility.showGpsSettings(getActivity(), PreferenceData
				.getBoolPref("showGpsDialog", getActivity())))
		{
			mLocationClient = new LocationClient(getActivity(), this, this);
			mLocationClient.connect();

			if (!Utility.isOnline(getActivity()))
				Toast.makeText(getActivity(),
						R.string.network_unavailable_on_location,
						Toast.LENGTH_LONG).show();
		}

		// Runs after the location client starts so the detailed result replaces whatever the grid
		// was showing.
		if (detailedSearch) executeDetailedSearch();

		super.onResume();
	}

	/**
	 * Undoes everything onResume registers or connects, keeping the receivers and location updates
	 * paired with the visible lifetime of the fragment.
	 */
	@Override
	public void onPause()
	{
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				receiverRosterUpdated);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				receiverNotification);

		if (mLocationClient != null)
		{
			mLocationClient.disconnect();
		}

		fragmentRunning = false;
		detailedSearch = false;

		super.onPause();
	}

	/**
	 * Binds the views, puts the logo in a centred custom action bar view, fills the options list,
	 * then either starts the first search or redisplays the retained static results, and finally
	 * installs every click, focus and scroll listener.
	 */
	private void initGlobal()
	{
		mActionbar = getSherlockActivity().getSupportActionBar();
		mActionbar.setTitle("");
		mlayoutmain = (RelativeLayout) mView.findViewById(R.id.container);

		View view = LayoutInflater
				.from(getActivity())
				.inflate(R.layout.layout_search_actionbar_title, null);
		ImageView logo = (ImageView) view.findViewById(R.id.image_logo);
		logo.setImageResource(R.drawable.logo);

		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				Gravity.CENTER);
		mActionbar.setCustomView(view, params);

		editPlatNumber = (EditText) mView.findViewById(R.id.edit_platenumber);
		editPlatNumber.setText("");
		buttonSearchPlate = (Button) mView
				.findViewById(R.id.button_platnumber_search);
		buttonSearchOptions = (Button) mView
				.findViewById(R.id.button_advanced_search);

		listSearchOptions = (ListView) mView
				.findViewById(R.id.list_search_options);

		gridCarList = (GridView) mView.findViewById(R.id.grid_car_search);

		textEmptyView = (TextView) mView.findViewById(R.id.text_empty_view);
		gridCarList.setEmptyView(textEmptyView);

		progress = (ProgressBar) mView.findViewById(R.id.progress);

		fillSpinnerSearchOptions();

		// A null urlSearch falls into the else branch too; only an empty string counts as no
		// previous search.
		if (SearchFragment.urlSearch != null
				&& SearchFragment.urlSearch.length() == 0)
		{
			Logcat.e(SearchFragment.tag, "test 1");
			myCars = new ArrayList<MyCar>();
			userList = new ArrayList<UserIdAndName>();
			// Position SEARCH_BY_PLATE maps to loadDefaultSearch in searchOptionAction, so the
			// first screen shows the preference-based search, not a plate search.
			searchOptionAction(SEARCH_BY_PLATE);
		}
		else
		{
			// searchType is an instance field, so on a newly created fragment it still holds its
			// default 0 here and the SEARCH_ALL label and adapter mode are used.
			fillSearchCarList(searchType);
			switch (searchType)
			{
				case SEARCH_ALL :
					buttonSearchOptions.setText(getResources().getStringArray(
							R.array.search_menu)[SEARCH_ALL]);
					break;
				case SEARCH_BY_PLATE :
					buttonSearchOptions
							.setText(R.string.search_types);
					break;
				case DETAILED_SEARCH :
					buttonSearchOptions.setText(getResources().getStringArray(
							R.array.search_menu)[DETAILED_SEARCH]);
					break;
				case DEFAULT_SEARCH :
					// the default search is the second menu entry
					buttonSearchOptions.setText(getResources().getStringArray(
							R.array.search_menu)[1]);
					break;
			}
		}

		// Tapping the plate field and any focus change on it both hide the floating options list.
		editPlatNumber.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				listSearchOptions.setVisibility(View.INVISIBLE);
				Log.e("", "setOnClickListener");
			}
		});

		editPlatNumber.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				listSearchOptions.setVisibility(View.INVISIBLE);
				Log.e("", "setOnFocusChangeListener");

			}
		});

		buttonSearchPlate.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				listSearchOptions.setVisibility(View.INVISIBLE);
				if (Utility.isOnline(getActivity()))
				{

					if (inputsValid())
					{

						// Resetting both counters makes the new search start at page 0, so
						// processJsonResult replaces rather than appends.
						pageIndex = 0;
						maxPageIndex = 0;

						searchType = SEARCH_BY_PLATE;

						// Plate and user id are URI-encoded; the age range 17 to 127 and the other
						// filters are fixed values for a plate search.
						String url = "http://"
								+ XMPPChatService.CARDATE_IP
								+ "/cardate/SearchPlateNumbers.aspx?"
								+ "platenumber="
								+ Uri.encode(editPlatNumber.getText()
										.toString()) + "&"
								+ "userid="
								+ Uri.encode(PreferenceData.getStringPref(
										"userId", getActivity())) + "&"
								+ "lat=" + (lat != 0 ? lat : "") + "&" + "lng="
								+ (lng != 0 ? lng : "") + "&" + "minage=17&"
								+ "maxage=127&" + "colorid=-1&"
								+ "brand=-1&distance=0&country=";

						// Stored without the page number so loadNextRecords and refreshSearch can
						// append a different pageindex to the same query.
						SearchFragment.urlSearch = url;
						url = url + "&pageindex=" + pageIndex;
						Logcat.e(SearchFragment.tag, "LookUp Url : " + url);

						// Cleared before the request so the old results vanish at once instead of
						// after the reply.
						if (myCars != null) myCars.clear();
						if (searchCarAdapter != null)
							searchCarAdapter.notifyDataSetChanged();
						if (userList != null) userList.clear();

						buttonSearchOptions.setText(R.string.search_types);

						new SearchCarApi(searchType).execute(url);
					}
				}
				else
				{
					Toast.makeText(getActivity(),
							R.string.network_not_available, Toast.LENGTH_LONG)
							.show();
				}
			}
		});

		buttonSearchOptions.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				toggleListView();
			}
		});

		// The tapped position is one of the menu indexes that searchOptionAction switches on.
		listSearchOptions
				.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{

					@Override
					public void onItemClick(AdapterView<?> arg0,
							View arg1,
							int position,
							long arg3)
					{
						editPlatNumber.setText("");
						searchOptionAction(position);
						toggleListView();
					}
				});

		gridCarList.setOnScrollListener(new AbsListView.OnScrollListener()
		{

			@Override
			public void onScrollStateChanged(AbsListView listView,
					int scrollState)
			{
				listSearchOptions.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onScroll(AbsListView arg0,
					int arg1,
					int arg2,
					int arg3)
			{
			}
		});

		// Only the grid position is sent; the two flags start the profile screen in a new task and
		// clear the existing task.
		gridCarList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0,
					View arg1,
					int position,
					long arg3)
			{
				editPlatNumber.setText("");
				listSearchOptions.setVisibility(View.INVISIBLE);

				Log.e("position", "position: " + position);
				Intent intentProfile = new Intent(getActivity(),
						FriendProfileActivity.class);
				intentProfile.putExtra(SearchFragment.SEARCH_POSITION, position);
				intentProfile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intentProfile);
			}
		});

	}

	private void toggleListView()
	{
		if (listSearchOptions.getVisibility() == View.VISIBLE)
			listSearchOptions.setVisibility(View.INVISIBLE);
		else
			listSearchOptions.setVisibility(View.VISIBLE);
	}

	/**
	 * Any failure while building the adapter is only logged, leaving the options list empty.
	 */
	private void fillSpinnerSearchOptions()
	{
		try
		{
			listSearchOptions.setAdapter(new ArrayAdapter<String>(
					getActivity(),
					R.layout.item_list_text, getResources().getStringArray(
							R.array.search_menu)));
		}
		catch (Exception e)
		{
			Logcat.e(SearchFragment.tag, "fillSpinnerSearchOptions Exception : "
					+ e.toString());
		}
	}

	/**
	 * The label is looked up by index, so section must lie within R.array.search_menu; positions
	 * other than 0 to 2 change only the label.
	 */
	private void searchOptionAction(int section)
	{
		Logcat.e(SearchFragment.tag, "searchOptionAction");
		buttonSearchOptions.setText(getResources().getStringArray(
				R.array.search_menu)[section]);
		switch (section)
		{
			case SEARCH_ALL :
				Logcat.e(SearchFragment.tag, "test 2");
				loadAllUsers();
				break;

			case SEARCH_BY_PLATE :
				Logcat.e(SearchFragment.tag, "test 3");
				loadDefaultSearch();
				break;

			case (DETAILED_SEARCH) :
				Logcat.e(SearchFragment.tag, "test 4");
				showAcvancedSearch();
				break;

		}
	}

	/**
	 * Shows the last cached results for this user immediately, then, when online, requests page 0
	 * of the preference-based search, which overwrites the cache in processJsonResult.
	 */
	private void loadDefaultSearch()
	{
		try
		{
			myCars = DatabaseFunctions.getLatestDisplayedList(userId);
			if (myCars != null && myCars.size() > 0)
			{
				for (MyCar myCar : myCars)
				{
					// userList is appended to without clearing; on the first call initGlobal has
					// just created it empty.
					userList
							.add(new UserIdAndName(myCar.getUserId(), myCar
									.getUserName()));
				}
				fillSearchCarList(DEFAULT_SEARCH);
			}

			if (Utility.isOnline(getActivity()))
			{
				pageIndex = 0;

				String gender = PreferenceData.getStringPref("showGender",
						getActivity());
				// Stored ages are offsets from 17, so a stored 0 becomes 17 and a stored 10
				// becomes 27; the URL then clamps to 17..127, so a stored 200 gives 217 and is
				// sent as 127.
				int minAge = 17
						+ PreferenceData.getIntPref("showMinAge",
								getActivity());
				int maxAge = 17
						+ PreferenceData.getIntPref("showMaxAge",
								getActivity());
				int nearby = PreferenceData.getIntPref("showNearby",
						getActivity());

				// A blank gender preference is sent as "All" and a negative distance as 0.
				String url = "http://"
						+ XMPPChatService.CARDATE_IP
						+ "/cardate/SearchPlateNumbers.aspx?" +
						"userid=" + userId +
						"&gender="
						+ (gender.length() > 0 ? gender : ALL) + "&minage=" +
						(minAge < 17 ? 17 : minAge)
						+ "&maxage=" + (maxAge > 127 ? 127 : maxAge)
						+ "&country=&distance="
						+ (nearby < 0 ? 0 : nearby) +
						"&platenumber=" +
						"&brandid=-1&colorid=" +
						"&lat=" + (lat != 0 ? lat : "") +
						"&lng=" + (lng != 0 ? lng : "")
						+ "&mood=-1";

				urlSearch = url;

				url = url + "&pageindex=" + pageIndex;

				searchType = DEFAULT_SEARCH;
				new SearchCarApi(searchType).execute(url);
			}
			else
			{
				Toast.makeText(
						getActivity(), R.string.network_not_available,
						Toast.LENGTH_SHORT).show();
			}
		}
		catch (Exception e)
		{
			Logcat.e(SearchFragment.tag, "loadDefaultSearch Exception : "
					+ e.toString());
		}
	}

	/**
	 * Clears any plate error and opens the filter screen; its result is applied here through
	 * filterResult in onResume when detailedSearch is set.
	 */
	private void showAcvancedSearch()
	{
		editPlatNumber.setError(null);

		Intent intentFilter = new Intent(getActivity(), FilterActivity.class);
		startActivity(intentFilter);
	}

	/**
	 * With maxPageIndex 3, successive calls fetch pages 1 and 2, then stop because 3 < 3 fails.
	 */
	public void loadNextRecords()
	{
		if ((pageIndex + 1) < maxPageIndex)
		{
			pageIndex++;
			String url = urlSearch + "&pageindex=" + pageIndex;

			new SearchCarApi(searchType).execute(url);
		}
	}

	/**
	 * Repeats the last network query from page 0 with the stored searchType, clearing the shown
	 * lists first.
	 */
	public void refreshSearch()
	{
		pageIndex = 0;
		String url = urlSearch + "&pageindex=" + pageIndex;

		if (myCars != null) myCars.clear();
		if (searchCarAdapter != null) searchCarAdapter.notifyDataSetChanged();
		if (userList != null) userList.clear();

		new SearchCarApi(searchType).execute(url);
	}

	/**
	 * An empty field gets the required error, whitespace only such as "  " gets the invalid-plate
	 * error, and any other text clears the error.
	 */
	private boolean inputsValid()
	{
		boolean result = true;

		if (TextUtils.isEmpty(editPlatNumber.getText()))
		{
			editPlatNumber.setError(getResources().getString(
					R.string.error_required));
			result = false;
		}
		else
		{
			if (editPlatNumber.getText().toString().trim().length() == 0)
			{
				editPlatNumber.setError(getResources().getString(
						R.string.error_invalid_platnumber));
				result = false;
			}
			else
				editPlatNumber.setError(null);
		}
		return result;
	}

	/**
	 * Falls back to the last saved coordinates when no live fix has arrived; those were saved as
	 * float, so they carry less precision than the live doubles.
	 */
	private void loadAllUsers()
	{
		if (Utility.isOnline(getActivity()))
		{
			pageIndex = 0;

			editPlatNumber.setText("");
			if (lat == 0) lat = PreferenceData.getFloatPref(
					"lat",
					getActivity());
			if (lng == 0) lng = PreferenceData.getFloatPref(
					"lng",
					getActivity());

			String url = "http://"
					+ XMPPChatService.CARDATE_IP
					+ "/cardate/GetAllUsers.aspx?" + "userid="
					+ Uri.encode(userId) + "&lat=" + (lat != 0 ? lat : "") +
					"&lng=" + (lng != 0 ? lng : "");

			urlSearch = url;

			url = url + "&pageindex=" + pageIndex;
			if (myCars != null) myCars.clear();
			if (searchCarAdapter != null) searchCarAdapter.notifyDataSetChanged();
			if (userList != null) userList.clear();

			searchType = SEARCH_ALL;
			new SearchCarApi(searchType).execute(url);
		}
		else
		{
			Toast.makeText(
					getActivity(), R.string.network_not_available,
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Needs no request: filterResult is processed directly with pageIndex 0, so it replaces the
	 * grid and maxPageIndex is set again from its TotalPages.
	 */
	private void executeDetailedSearch()
	{
		try
		{
			editPlatNumber.setText("");

			textEmptyView.setText(R.string.no_result_found);
			pageIndex = 0;
			maxPageIndex = 0;
			if (myCars != null) myCars.clear();
			if (searchCarAdapter != null) searchCarAdapter.notifyDataSetChanged();
			if (userList != null) userList.clear();

			searchType = DETAILED_SEARCH;
			processJsonResult(filterResult);
		}
		catch (Exception e)
		{
			Logcat.e(SearchFragment.tag, "executeDetailedSearch Error : "
					+ e.toString());
		}
	}

	/**
	 * Last requested URL, written by SearchCarApi.doInBackground and only used in the server-error
	 * log.
	 */
	String url;

	/**
	 * A null object is reported as a server error; a missing or null Result shows the no-result
	 * state; otherwise page 0 replaces the shared lists and later pages append to them, then the
	 * grid is rebuilt for page 0 or merely notified for later pages.
	 */
	private void processJsonResult(JSONObject resultObject)
	{
		try
		{
			if (resultObject != null)
			{
				int total = 0;
				JSONArray resultArray;

				if (resultObject != null
					&& resultObject.has("Result")
					&& !resultObject.isNull("Result"))
				{

					if (resultObject.has("TotalPages")
						&& !resultObject.isNull("TotalPages"))
					{

						total = resultObject.getInt("TotalPages");
						maxPageIndex = total;
					}

					// This local list shadows the static field, which is why the shared list is
					// always written as SearchFragment.myCars below.
					ArrayList<MyCar> myCars = new ArrayList<MyCar>();
					resultArray = resultObject.getJSONArray("Result");
					myCars = MyCar.getMyCars(resultArray);

					Logcat.e(SearchFragment.tag,
							"total fetched cars : " + myCars.size());
					if (pageIndex == 0)
					{
						if (SearchFragment.myCars != null)
							SearchFragment.myCars.clear();
						if (searchCarAdapter != null)
							searchCarAdapter.notifyDataSetChanged();
						if (userList != null) userList.clear();
					}
					for (int i = 0; i < myCars.size(); i++)
					{
						// If the shared list is null, this add throws and the outer catch only
						// logs it.
						SearchFragment.myCars.add(myCars.get(i));
						userList
								.add(new UserIdAndName(myCars.get(i)
										.getUserId(), myCars.get(i)
										.getUserName()));
					}

					Logcat.e(SearchFragment.tag,
							"userList size : " + userList.size());

					if (SearchFragment.myCars != null
						&& (SearchFragment.myCars.size() > 0))
					{
						if (pageIndex == 0)
						{
							Logcat.e(SearchFragment.tag,
									"page Index == 0 ");
							if (searchType == DEFAULT_SEARCH)
							{
								Logcat.e(SearchFragment.tag,
										"searchType == DEFAULT_SEARCH");
								// Only page 0 of the default search replaces this user's cached
								// rows, which loadDefaultSearch shows instantly next time.
								DatabaseFunctions.deleteDisplayedUsers(userId);
								for (MyCar myCar : SearchFragment.myCars)
								{
									DatabaseFunctions.addDisplayedUser(
											myCar.getUserId(),
											userId,
											myCar.getUserName(),
											myCar.getCarThumb(),
											myCar.getDistance(),
											myCar.getGender(),
											myCar.getMood(),
											myCar.getMoodId(),
											myCar.getAge(),
											myCar.isOnline() ? DatabaseFunctions.IS_ONLINE : DatabaseFunctions.IS_OFFLINE);
								}
							}

							fillSearchCarList(searchType);
						}
						else
						{
							// The current adapter already wraps the shared list, so a change
							// notification is enough for appended pages.
							searchCarAdapter.notifyDataSetChanged();
						}
					}
					else
						showNoResult(searchType);
				}
				else
				{
					showNoResult(searchType);
				}
			}
			else
			{
				Log.e(tag, "serverError for Url : " + url);
				Log.e(tag, "result " + resultObject);
				Utility.serverError(getActivity());
			}
		}
		catch (Exception e)
		{
			Logcat.e(tag, "processJsonResult Error : " + e.toString());
		}
	}

	/**
	 * Plate searches get their own message, detailed searches no toast, and every other type the
	 * generic one; the shared list and adapter are then replaced with empty ones, while userList
	 * is left as it is.
	 */
	private void showNoResult(int searchType)
	{
		if (fragmentRunning)
		{
			if (searchType == SEARCH_BY_PLATE)
				Toast.makeText(
						getActivity(), R.string.no_car_found_plate,
						Toast.LENGTH_LONG).show();
			else if (searchType != DETAILED_SEARCH)
				Toast.makeText(
						getActivity(), R.string.no_cars_found,
						Toast.LENGTH_LONG).show();

			myCars = new ArrayList<MyCar>();
			searchCarAdapter = new SearchCarAdapter(
					myCars, getActivity(), searchType, showPlateNumber,
					SearchFragment.this);
			gridCarList.setAdapter(searchCarAdapter);
		}
	}

	/**
	 * Passed to every adapter this class creates; nothing in this class changes it.
	 */
	public static boolean showPlateNumber = false;

	/**
	 * Builds a new adapter over the shared static list each time; when that list is null the grid
	 * keeps its current adapter.
	 */
	public void fillSearchCarList(int searchType)
	{
		try
		{
			if (SearchFragment.myCars != null)
			{
				searchCarAdapter = new SearchCarAdapter(
						SearchFragment.myCars, getActivity(),
						searchType, showPlateNumber, SearchFragment.this);
				gridCarList.setAdapter(searchCarAdapter);
			}
		}
		catch (Exception e)
		{
			Logcat.e(SearchFragment.tag,
					"fillSearchCarList Exception : " + e.toString());
		}
	}

	/**
	 * The searchType captured here is used only in the failure path; processJsonResult reads the
	 * fragment's own field.
	 */
	class SearchCarApi extends AsyncTask<String, Void, JSONObject>
	{
		int searchType;

		public SearchCarApi(int searchType)
		{
			super();
			this.searchType = searchType;
		}

		@Override
		protected void onPreExecute()
		{
			Utility.isLoading = true;
			progress.setVisibility(View.VISIBLE);
			// On a page-0 reload that already has results on screen, such as the cached default
			// list, the spinner is hidden so those results stay visible.
			if (myCars != null && myCars.size() > 0 && pageIndex == 0)
			{
				progress.setVisibility(View.GONE);
			}
			// Blanked while loading so the no-result text does not flash; onPostExecute restores
			// it.
			textEmptyView.setText("");
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params)
		{
			JSONObject resultObject = null;
			JSONParser jparser = new JSONParser();
			try
			{
				Logcat.e(SearchFragment.tag, "SearchUrl : " + params[0]);
				url = params[0];
				// Any failure is swallowed and leaves null, which processJsonResult reports as a
				// server error.
				resultObject = jparser.getJSONFromUrl(params[0], null);
			}
			catch (Exception e)
			{
			}
			return resultObject;
		}

		@Override
		protected void onPostExecute(JSONObject resultObject)
		{
			try
			{
				Utility.isLoading = false;
				Log.e(tag, "JSONObject result : " + resultObject);
				progress.setVisibility(View.GONE);
				textEmptyView.setText(R.string.no_result_found);
				processJsonResult(resultObject);
			}

			catch (Exception e)
			{
				Logcat.e(tag, "ListMyCars Error : " + e.toString());
				// Reached only by failures before processJsonResult, since that method catches its
				// own exceptions.
				showNoResult(searchType);
			}

			super.onPostExecute(resultObject);
		}
	}

	/**
	 * Looks up the roster presence of userId@SERVER_NAME and returns true only when XMPPUtils maps
	 * it to XMPPChatService.ONLINE; with no roster it returns false.
	 */
	private boolean isOnline(String userId)
	{
		boolean online = false;
		if (XMPPChatService.getRoster() != null)
		{

			final Presence availability = XMPPChatService.getRoster()
					.getPresence(
							userId
							+ "@"
							+ XMPPChatService.SERVER_NAME);

			Presence.Mode userMode = availability.getMode();
			int mode = XMPPUtils.getPresenceMode(
					userMode,
					availability.isAvailable());

			switch (mode)
			{
				case XMPPChatService.ONLINE :
					online = true;
					break;
			}
		}
		return online;
	}

	/**
	 * Requires a connected client; it starts periodic updates, then copies the last known fix into
	 * lat and lng and saves them. If no fix exists the exception is swallowed, lat and lng keep
	 * their values and the previous latlng is returned.
	 */
	private LatLng showMyLocation()
	{

		if (mLocationClient != null && mLocationClient.isConnected())
		{

			mLocationClient.requestLocationUpdates(REQUEST, this); // LocationListener

			try
			{
				latlng = new LatLng(mLocationClient.getLastLocation()
						.getLatitude(), mLocationClient.getLastLocation()
						.getLongitude());

			    if(latlng != null)
			    {
			        lat = latlng.latitude;
			        lng = latlng.longitude;
			    }
			    saveLocation(lat, lng);
			}
			catch (Exception e)
			{
			}

		}
		else
		{
			Toast.makeText(getActivity(), R.string.location_unavailable,
					Toast.LENGTH_LONG).show();
		}
		return latlng;

	}

	/**
	 * Stored as float preferences under "lat" and "lng", which loadAllUsers reads back.
	 */
	private void saveLocation(double lat, double lng)
	{
		PreferenceData.setFloatPref("lat", getActivity(),
				(float) lat);
		PreferenceData.setFloatPref("lng", getActivity(),
				(float) lng);
	}

	/**
	 * Null locations are ignored, so lat and lng keep their last values.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		if (location != null)
		{
			lat = location.getLatitude();
			lng = location.getLongitude();
			saveLocation(lat, lng);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
	}

	/**
	 * Called after the connect started in onResume.
	 */
	@Override
	public void onConnected(Bundle connectionHint)
	{
		showMyLocation();
	}

	@Override
	public void onDisconnected()
	{
	}

	/**
	 * Rebuilt whenever showNotification invalidates the menu; the badge shows mNotificationCount
	 * and is hidden when the count is zero or less.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		try
		{

			inflater.inflate(R.menu.search, menu);
			MenuItem item = menu.findItem(R.id.action_chat_notification);
			View chatNotification = item.getActionView();
			TextView mTextNotificationNumber = (TextView) chatNotification
					.findViewById(R.id.text_number);
			listSearchOptions.setVisibility(View.INVISIBLE);

			if (mNotificationCount > 0)
			{
				mTextNotificationNumber.setText("" + mNotificationCount);
				mTextNotificationNumber.setVisibility(View.VISIBLE);
			}
			else
			{
				mTextNotificationNumber.setVisibility(View.GONE);
			}
			chatNotification.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					listSearchOptions.setVisibility(View.INVISIBLE);
					openChatsFragment();
				}
			});
		}
		catch (Exception e)
		{
			Logcat.e(SearchFragment.tag, "onCreateOptionMenu Error : "
					+ e.toString());
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The refresh item reruns the last search; every item also hides the options list.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		listSearchOptions.setVisibility(View.INVISIBLE);
		if (item.getItemId() == R.id.action_refresh)
		{
			refreshSearch();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Registered for "chatBroadcastNotification" only between onResume and onPause.
	 */
	private BroadcastReceiver receiverNotification = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			showNotification();
		}
	};

	/**
	 * Reads the count from the database, then invalidates the menu so onCreateOptionsMenu redraws
	 * the badge.
	 */
	private void showNotification()
	{
		mNotificationCount = DatabaseFunctions
				.getNotificationCount(userId);
		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * LoadNextListener callback; this fragment is passed to every SearchCarAdapter it creates.
	 */
	@Override
	public void loadNext()
	{
		loadNextRecords();
	}

	/**
	 * popBackStackImmediate with flags 0 pops back to an existing ChatsFragment entry and keeps
	 * it. Only when none is found is a new one added under the class name, so a later call finds
	 * that entry.
	 */
	private void openChatsFragment()
	{
		SherlockFragment fragment = new ChatsFragment();
		FragmentManager fragmentManager = getFragmentManager();
		boolean fragmentPopped = fragmentManager.popBackStackImmediate(
				fragment.getClass().getName() , 0);

		if (!fragmentPopped)
		{ // fragment not in back stack

			FragmentTransaction chatsTransaction = getFragmentManager().beginTransaction();
			chatsTransaction.addToBackStack(fragment.getClass().getName());
			chatsTransaction.replace(R.id.frameLayout_host, fragment);
			chatsTransaction.commit();
		}
	}

	/*
	 * This broadcast signals that the roster is updated (online / offline
	 * changes); once we receive it, we refresh the search adapter.
	 */

	private BroadcastReceiver receiverRosterUpdated = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

			if (searchCarAdapter != null)
			{
				searchCarAdapter.notifyDataSetChanged();
			}

		}
	};
}
