/*
 * Runs the app's search against a live backend under Robolectric. Other users are created through
 * the backend's pages (other) and placed near a simulated location fix set up by prepareDevice.
 * The user's side is driven the way a person would: openHost goes through the splash screen, then
 * come the advanced-search list, the plate field, the options menu and the filter screen. Results
 * are checked through the static SearchFragment.urlSearch, which holds the last request's URL, and
 * through the GridView's adapter and visible cells. Static search state is shared by all tests, so
 * prepareDevice clears it first, and waitFor polls until background loading ends.
 */
package com.torlalin.carbeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torlalin.carbeep.adapter.SearchCarAdapter;
import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.fragment.SearchFragment;
import com.torlalin.carbeep.objects.Global;
import com.torlalin.carbeep.objects.MyCar;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.utilities.Utility;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Search: the default search with paging and refresh, plate search, all users, and the filter screen. */
public class SearchTest extends AppTestBase {

	/**
	 * Image bytes uploaded as each created user's profile picture. The picture tests wait until it
	 * is shown in place of a resource drawable.
	 */
	static final byte[] PNG = android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUl"
			+ "EQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0);

	/**
	 * Id of the signed-in user, which appears as userid in every search URL.
	 */
	protected String me;

	@Before
	public void signedIn() throws Exception {
		prepareDevice(app);
		String name = uniqueName("me");
		signIn(me = newUser(name, "secret1"), name, "secret1");
		// The stored value is a slider position, and searches send it plus 17. Here 110 + 17 gives
		// maxage=127.
		PreferenceData.setIntPref("showMaxAge", app, 110); // as signing in stores the show-me ages
	}

	/** Search statics reset; GPS and network location on, with a last known fix. */
	static void prepareDevice(Application app) {
		// These statics outlive a test, so a search URL, filter result or loading flag left over
		// from an earlier test is cleared here.
		SearchFragment.urlSearch = "";
		SearchFragment.filterResult = null;
		SearchFragment.detailedSearch = false;
		SearchFragment.showPlateNumber = false;
		Utility.isLoading = false;
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.52);
		here.setLongitude(13.40);
		// The fix is stamped now so it counts as recent. The URLs later show it as
		// lat=52.52&lng=13.4, with no trailing zero.
		here.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/**
	 * Another phone's user: signs up, sets a profile (born dob, female, Germany/Berlin, "beep me"
	 * mood, a picture), reports a location near this device and adds a red BMW with the plate.
	 */
	static String other(String name, String plate, String dob) throws Exception {
		String id = newUser(name, "secret1");
		// The birth date is URL-encoded because of its slashes. The rest of the profile travels as
		// query parameters, and the picture travels in the body.
		HttpPost post = new HttpPost(Global.SERVER_URL + "UpdateProfile.aspx?userid=" + id + "&name=Ann&lastname=Lee"
				+ "&gender=Female&Dateofbirth=" + Uri.encode(dob) + "&Country=Germany&City=Berlin&mood=3");
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("ProfilePic", new ByteArrayBody(PNG, "me.png"));
		post.setEntity(entity);
		// The response body is consumed and discarded, since only the side effect on the backend
		// matters.
		new DefaultHttpClient().execute(post).getEntity().consumeContent();
		// 0.01 degrees north and east of the device, about 1.1 km by 0.6 km, roughly 1.3 km in
		// all, which the tests match as "1.x km".
		backend("UpdateLocation.aspx?userid=" + id + "&latitude=52.53&longitude=13.41");
		// Brandid 2 is the brand the filter screen sends as brandid=2 when BMW is typed.
		backend("AddCar.aspx?userid=" + id + "&color=5&Year=2015&Platenumber=" + Uri.encode(plate) + "&Brandid=2&Model=X5");
		return id;
	}

	/** The signed-in user starts the app: the splash screen opens the main screen. */
	static ActivityController<HostActivity> openHost() throws Exception {
		SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
		// Advances the main looper 3 seconds so the splash screen's delayed start of the next
		// activity runs.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup();
		// Utility.isLoading is the flag the search clears when its request ends. Hosts are
		// returned only after the first search has finished.
		waitFor(() -> !Utility.isLoading); // the default search on opening
		return host;
	}

	/** Android builds the options menu and delivers the tap on one of its items. */
	static void clickMenu(Activity activity, int id) {
		// The calls follow the order Android uses: create the panel menu, prepare it, then deliver
		// the selected item.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
	}

	/**
	 * Option positions as these tests use them: 0 lists all users, 1 reruns the default search and
	 * 2 opens the filter screen.
	 */
	static void chooseSearchOption(Activity host, int option) {
		host.findViewById(R.id.button_advanced_search).performClick();
		shadowOf((ListView) host.findViewById(R.id.list_search_options)).performItemClick(option);
	}

	static void plateSearch(Activity host, String plate) {
		((TextView) host.findViewById(R.id.edit_platenumber)).setText(plate);
		host.findViewById(R.id.button_platnumber_search).performClick();
	}

	/** The grid cell of the user: the user scrolls down (drawing the last row fetches the next page) until it shows. */
	static View cell(final GridView grid, final String userName) throws Exception {
		// A one-element array lets the lambda hand the found view back out.
		final View[] cell = new View[1];
		waitFor(() -> {
			int position = position(grid, userName);
			// Grid children cover only the visible rows, so the adapter position is turned into a
			// child index by subtracting the first visible position.
			cell[0] = position < 0 ? null : grid.getChildAt(position - grid.getFirstVisiblePosition());
			// The text is compared again because a child view may still hold a recycled row.
			if (cell[0] != null && text(cell[0], R.id.text_user_name).equals(userName))
				return true;
			if (grid.getCount() > 0)
				grid.setSelection(position < 0 ? grid.getCount() - 1 : position);
			return false;
		});
		return cell[0];
	}

	static int position(GridView grid, String userName) {
		// Without an adapter the loop does not run and the method returns -1, the same as when the
		// name is not found.
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++)
			if (((MyCar) grid.getAdapter().getItem(i)).getUserName().equals(userName))
				return i;
		return -1;
	}

	static String text(View view, int id) {
		View child = view.findViewById(id);
		// Hidden views read as "", so a missing distance and an empty one look the same to the
		// tests.
		return child.getVisibility() == View.VISIBLE ? ((TextView) child).getText().toString() : "";
	}

	@Test
	public void defaultSearchFillsTheGridAndRefreshes() throws Exception {
		// The slider position 94 plus 17 gives minage=111, so the grid only holds users aged 111
		// to 127, such as the ones born in 1911 and 1913.
		PreferenceData.setIntPref("showMinAge", app, 111 - 17);
		String ann = uniqueName("ann"), bea = uniqueName("bea"), cat = uniqueName("cat");
		other(ann, "B AN 1", "2/1/1911");
		other(bea, "B BE 2", "3/1/1913");
		HostActivity host = openHost().get();
		GridView grid = (GridView) host.findViewById(R.id.grid_car_search);
		View annCell = cell(grid, ann);
		assertTrue(SearchFragment.urlSearch.contains("SearchPlateNumbers.aspx?userid=" + me + "&gender=All&minage=111&maxage=127"));
		// The age is shown after a " | " separator, and here it has three digits.
		assertTrue(text(annCell, R.id.text_user_age).matches(" \\| 1\\d\\d"));
		final ImageView picture = (ImageView) annCell.findViewById(R.id.image_profilepic);
		waitFor(() -> { // Picasso delivers its batch of loaded pictures after 200 ms
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			// A drawable with no resource id of -1 is the loaded picture, no longer the default
			// resource.
			return shadowOf(picture.getDrawable()).getCreatedFromResId() == -1;
		});
		cell(grid, bea);
		ShadowLooper.idleMainLooper();
		// The opening search sent no position, so the cells show no distance.
		assertTrue(text(annCell, R.id.text_distance).isEmpty());

		// By now the device fix has arrived, so the repeated search sends a position and the cells
		// gain a distance in km.
		chooseSearchOption(host, 1); // shows the kept first page, then searches again
		waitFor(() -> !Utility.isLoading);
		assertTrue(text(cell(grid, ann), R.id.text_distance).endsWith(" km"));
		other(cat, "B CA 3", "4/1/1912");
		// The refresh menu item searches again, picking up the user added after the grid was
		// filled.
		clickMenu(host, R.id.action_refresh);
		cell(grid, cat);
		List<MyCar> kept = DatabaseFunctions.getLatestDisplayedList(me); // the first page, as the grid got it
		// At most 10 cars, one backend page, are kept for the user. With fewer shown, the count
		// equals the grid's.
		assertEquals(Math.min(10, grid.getCount()), kept.size());
		for (int i = 0; i < kept.size(); i++)
			assertEquals(((MyCar) grid.getAdapter().getItem(i)).getUserName(), kept.get(i).getUserName());
		// The kept cars keep the distance that the grid was given.
		assertTrue(kept.get(0).getDistance() > 0);
	}

	@Test
	public void lastRowFetchesNextPagesUntilTotalPages() throws Exception {
		String plate = uniqueName("PG"), last = null;
		// Eleven users fill one full page plus one more, so reaching the last one needs a second
		// page.
		for (int i = 0; i < 11; i++) // the backend's pages hold 10 users
			other(last = uniqueName("pg"), plate + i, "1/1/1990");
		HostActivity host = openHost().get();
		GridView grid = (GridView) host.findViewById(R.id.grid_car_search);
		plateSearch(host, plate);
		cell(grid, last);
		assertEquals(11, grid.getCount());
		// Going to the last row again must not start a third request, since there are no more
		// pages to fetch.
		grid.setSelection(10);
		ShadowLooper.idleMainLooper();
		assertFalse(Utility.isLoading);
		assertEquals(View.GONE, host.findViewById(R.id.progress).getVisibility());
	}

	@Test
	public void plateSearchShowsTheOwnerOrWhatIsWrong() throws Exception {
		String plate = uniqueName("PL"), bob = uniqueName("bob");
		// The plate search matches on the prefix, so "PL… 7" is found by searching for "PL…".
		other(bob, plate + " 7", "1/1/1990");
		HostActivity host = openHost().get();
		GridView grid = (GridView) host.findViewById(R.id.grid_car_search);
		plateSearch(host, plate);
		assertEquals(plate + " 7", text(cell(grid, bob), R.id.text_platenumbers));
		// A plate search sends the plate, the user and the device fix.
		assertTrue(SearchFragment.urlSearch.contains("platenumber=" + plate + "&userid=" + me + "&lat=52.52&lng=13.4"));

		plateSearch(host, plate + "X");
		// A plate nobody owns gives a toast and an empty grid.
		waitFor(() -> host.getString(R.string.no_car_found_plate).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, grid.getCount());
		TextView edit = (TextView) host.findViewById(R.id.edit_platenumber);
		plateSearch(host, "");
		// An empty plate and an all-blank plate get different field errors, and neither starts a
		// search.
		assertEquals(host.getString(R.string.error_required), edit.getError().toString());
		plateSearch(host, "   ");
		assertEquals(host.getString(R.string.error_invalid_platnumber), edit.getError().toString());
	}

	@Test
	public void allUsersFillsTheGrid() throws Exception {
		String dan = uniqueName("dan");
		other(dan, uniqueName("AU"), "1/1/1990");
		HostActivity host = openHost().get();
		GridView grid = (GridView) host.findViewById(R.id.grid_car_search);
		// Runs the pending location callback so the device fix is in place before the search is
		// chosen.
		ShadowLooper.idleMainLooper(); // the location arrives
		chooseSearchOption(host, 0);
		// The all-users URL ends at the position, with no filter parameters.
		assertTrue(SearchFragment.urlSearch.endsWith("GetAllUsers.aspx?userid=" + me + "&lat=52.52&lng=13.4"));
		assertTrue(text(cell(grid, dan), R.id.text_distance).matches("1\\.\\d+ km"));
	}

	@Test
	public void defaultSearchMeasuresFromTheReportedLocationAndShowsEmptyTextOnlyWhenEmpty() throws Exception {
		// A nearby limit of 50 is sent as distance=50 by the default search.
		PreferenceData.setIntPref("showNearby", app, 50);
		String fay = uniqueName("fay");
		other(fay, uniqueName("NB"), "1/1/1990");
		backend("UpdateLocation.aspx?userid=" + me + "&latitude=52.52&longitude=13.40"); // as the chat service reports it
		HostActivity host = openHost().get();
		GridView grid = (GridView) host.findViewById(R.id.grid_car_search);
		// The opening search goes out before the device fix, so lat and lng are empty and only the
		// distance limit is sent.
		assertTrue(SearchFragment.urlSearch.contains("&distance=50&") && SearchFragment.urlSearch.contains("&lat=&lng=&"));
		// Even so, a distance is shown. It is measured from the location stored in the backend for
		// this user.
		assertTrue(text(cell(grid, fay), R.id.text_distance).matches("1\\.\\d+ km"));
		View empty = host.findViewById(R.id.text_empty_view);
		assertEquals(View.GONE, empty.getVisibility());
		plateSearch(host, uniqueName("NONE"));
		// Waiting on both conditions avoids reading the empty view before the request has ended.
		waitFor(() -> grid.getCount() == 0 && !Utility.isLoading);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(host.getString(R.string.no_result_found), ((TextView) empty).getText().toString());
	}

	/** A device in Buenos Aires, south and west: the default, plate, all-users and filter searches send its position. */
	@Test
	public void searchesSendASouthernAndWesternPosition() throws Exception {
		// A negative latitude and longitude check that the sign is kept in every search URL.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-34.6);
		here.setLongitude(-58.38);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		String gus = uniqueName("gus"), plate = uniqueName("BA");
		// 0.01 degrees south and west of the device is about 1.1 km by 0.9 km, roughly 1.4 km.
		backend("UpdateLocation.aspx?userid=" + other(gus, plate, "1/1/1990") + "&latitude=-34.61&longitude=-58.39");
		HostActivity host = openHost().get();
		GridView grid = (GridView) host.findViewById(R.id.grid_car_search);
		ShadowLooper.idleMainLooper(); // the location arrives
		plateSearch(host, plate);
		assertTrue(SearchFragment.urlSearch.contains("&lat=-34.6&lng=-58.38&"));
		assertTrue(text(cell(grid, gus), R.id.text_distance).matches("1\\.\\d+ km"));
		chooseSearchOption(host, 1);
		assertTrue(SearchFragment.urlSearch.contains("&lat=-34.6&lng=-58.38&"));
		waitFor(() -> !Utility.isLoading);
		chooseSearchOption(host, 0);
		assertTrue(SearchFragment.urlSearch.endsWith("&lat=-34.6&lng=-58.38"));
		waitFor(() -> !Utility.isLoading);
		FilterActivity filter = openFilter(host);
		filter.findViewById(R.id.check_nearby).performClick();
		seek(filter, R.id.seek_nearby).setProgress(10);
		filter.findViewById(R.id.button_search).performClick();
		// The search runs when the filter screen closes.
		waitFor(filter::isFinishing);
		// A nearby limit of 10 sent by the filter search carries the same position.
		assertTrue(SearchFragment.urlSearch.contains("&distance=10&") && SearchFragment.urlSearch.contains("&lat=-34.6&lng=-58.38&"));
	}

	/** A row showing a car whose picture still loads, reused for a car without one, keeps that car's default picture. */
	@Test
	public void recycledRowKeepsTheDefaultPictureOfACarWithoutOne() throws Exception {
		String plate = uniqueName("RC");
		other(uniqueName("hal"), plate, "1/1/1990");
		// The backend's real search result for the one user with a picture.
		JSONArray found = backend("SearchPlateNumbers.aspx?userid=" + me + "&platenumber=" + plate).getJSONArray("Result");
		// A second car with no picture field and gender Female, appended by hand.
		found.put(new JSONObject().put("UserName", "nopic").put("Gender", "Female"));
		SearchCarAdapter adapter = new SearchCarAdapter(MyCar.getMyCars(found), app, 0, false, () -> {});
		// Two rows both start loading position 0's picture, and one of them is then reused.
		View row = adapter.getView(0, null, null), shown = adapter.getView(0, null, null);
		// Reusing the row for position 1 gives it a car whose gender sets the default picture.
		adapter.getView(1, row, null); // scrolled: the row now shows the car without a picture
		ImageView loaded = (ImageView) shown.findViewById(R.id.image_profilepic);
		waitFor(() -> { // Picasso delivers its batch of loaded pictures after 200 ms
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			// The picture arriving for the other row shows that the load has finished.
			return shadowOf(loaded.getDrawable()).getCreatedFromResId() == -1;
		});
		ImageView recycled = (ImageView) row.findViewById(R.id.image_profilepic);
		// The reused row still shows the female default, not position 0's picture.
		assertEquals(R.drawable.profile_female, shadowOf(recycled.getDrawable()).getCreatedFromResId());
	}

	/** The filter screen's location updates stop while it is away and once it closes, and start again when it is back. */
	@Test
	public void filterScreenStopsLocationUpdatesWhenLeft() throws Exception {
		ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		ActivityController<FilterActivity> filter = Robolectric.buildActivity(FilterActivity.class).setup();
		// The screen starts location updates once it is resumed, and they may register after
		// setup.
		waitFor(() -> !location.getRequestLocationUpdateListeners().isEmpty());
		filter.pause().stop();
		ShadowLooper.idleMainLooper();
		// Pausing and stopping the screen removes its location listeners.
		assertTrue(location.getRequestLocationUpdateListeners().isEmpty());
		filter.restart().start().resume();
		waitFor(() -> !location.getRequestLocationUpdateListeners().isEmpty());
		// Closing the screen for good also leaves no listener behind.
		filter.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
		assertTrue(location.getRequestLocationUpdateListeners().isEmpty());
	}

	/** MyCar's age, shown in the grid: full years from the M/D/YYYY birth date, the birthday counting from its day on. */
	@Test
	public void ageCountsFullYearsFromTheBirthDate() throws Exception {
		Calendar day = Calendar.getInstance();
		// Starting 35 years back, the loop writes birth dates of today and of tomorrow as
		// month/day/year.
		day.add(Calendar.YEAR, -35);
		JSONArray users = new JSONArray();
		for (int i = 0; i < 2; i++, day.add(Calendar.DATE, 1)) // born today and tomorrow, 35 years ago
			users.put(new JSONObject().put("BirthDate", (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DATE) + "/" + day.get(Calendar.YEAR)));
		List<MyCar> cars = MyCar.getMyCars(users);
		// Born on today's date 35 years ago counts as 35, and born one day later counts as 34,
		// since that birthday has not yet come.
		assertEquals("35 34", cars.get(0).getAge() + " " + cars.get(1).getAge());
	}

	static FilterActivity openFilter(Activity host) throws Exception {
		// Option 2 starts FilterActivity through an intent, and that intent is then used to build
		// the screen.
		chooseSearchOption(host, 2);
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(FilterActivity.class.getName(), intent.getComponent().getClassName());
		final FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
		// The color and mood lists and the brand list load asynchronously. More than one entry
		// means the loaded items have arrived.
		waitFor(() -> spinner(filter, R.id.spinner_color).getCount() > 1
				&& spinner(filter, R.id.spinner_mood).getCount() > 1
				&& ((AutoCompleteTextView) filter.findViewById(R.id.auto_brand_filter)).getAdapter() != null);
		return filter;
	}

	/**
	 * Small casts that keep the filter tests readable.
	 */
	static SeekBar seek(Activity activity, int id) {
		return (SeekBar) activity.findViewById(id);
	}

	static boolean checked(Activity activity, int id) {
		return ((CompoundButton) activity.findViewById(id)).isChecked();
	}

	static AdapterView<?> spinner(Activity activity, int id) {
		return (AdapterView<?>) activity.findViewById(id);
	}

	static TextView field(Activity activity, int id) {
		return (TextView) activity.findViewById(id);
	}

	@Test
	public void filterSearchSendsEveryCriterionAndKeepsThem() throws Exception {
		String plate = uniqueName("FL"), eve = uniqueName("eve");
		other(eve, plate, "1/1/1990");
		ActivityController<HostActivity> controller = openHost();
		HostActivity host = controller.get();
		FilterActivity filter = openFilter(host);
		filter.findViewById(R.id.radio_female_all).performClick();
		filter.findViewById(R.id.radio_offline).performClick();
		filter.findViewById(R.id.radio_with).performClick();
		// The sliders hold age less 17, so a progress of 13 and of 23 is sent as minage=30 and
		// maxage=40.
		seek(filter, R.id.seek_age_min).setProgress(30 - 17);
		seek(filter, R.id.seek_age_max).setProgress(40 - 17);
		field(filter, R.id.auto_brand_filter).setText("BMW");
		// Color and mood positions 5 and 3 are sent as colorid=5 and mood=3, and the typed brand
		// BMW as brandid=2.
		spinner(filter, R.id.spinner_color).setSelection(5);
		spinner(filter, R.id.spinner_mood).setSelection(3);
		field(filter, R.id.auto_country_filter).setText("Germany");
		filter.findViewById(R.id.check_nearby).performClick();
		seek(filter, R.id.seek_nearby).setProgress(10);
		field(filter, R.id.edit_platenumber).setText(plate);
		// The host is paused first, as it would be while the filter screen covers it.
		controller.pause();
		filter.findViewById(R.id.button_search).performClick();
		waitFor(filter::isFinishing);
		// The URL's parameter order is checked as well as its values.
		assertTrue(SearchFragment.urlSearch.endsWith("SearchPlateNumbers.aspx?userid=" + me + "&gender=Female&minage=30"
				+ "&maxage=40&country=Germany&distance=10&platenumber=" + plate + "&brandid=2&colorid=5&lat=52.52&lng=13.4"
				+ "&mood=3&pics=yes&online=false"));
		// Once resumed, the host shows the filter's result, which is exactly the one matching
		// user.
		controller.resume();
		GridView grid = (GridView) host.findViewById(R.id.grid_car_search);
		assertEquals(1, grid.getCount());
		assertEquals(plate, text(cell(grid, eve), R.id.text_platenumbers));

		// A second opening restores every criterion from the last search.
		filter = openFilter(host);
		assertTrue(checked(filter, R.id.radio_female_all));
		assertTrue(checked(filter, R.id.radio_offline));
		assertTrue(checked(filter, R.id.radio_with));
		assertEquals(13, seek(filter, R.id.seek_age_min).getProgress());
		assertEquals(23, seek(filter, R.id.seek_age_max).getProgress());
		assertEquals("BMW", field(filter, R.id.auto_brand_filter).getText().toString());
		assertEquals(5, spinner(filter, R.id.spinner_color).getSelectedItemPosition());
		assertEquals(3, spinner(filter, R.id.spinner_mood).getSelectedItemPosition());
		assertEquals("Germany", field(filter, R.id.auto_country_filter).getText().toString());
		assertTrue(checked(filter, R.id.check_nearby));
		assertEquals(10, seek(filter, R.id.seek_nearby).getProgress());
		assertEquals(plate, field(filter, R.id.edit_platenumber).getText().toString());

		// Reset brings the gender choice back to all, the top age back to 110 (sent as 127), and
		// clears the brand, color and nearby limit.
		clickMenu(filter, R.id.action_reset);
		assertTrue(checked(filter, R.id.radio_all));
		assertEquals(110, seek(filter, R.id.seek_age_max).getProgress());
		assertEquals("", field(filter, R.id.auto_brand_filter).getText().toString());
		assertEquals(0, spinner(filter, R.id.spinner_color).getSelectedItemPosition());
		assertFalse(checked(filter, R.id.check_nearby));
	}

	@Test
	public void filterFirstRunSendsDefaultsAndRejectsBrandOrCountryNotInList() throws Exception {
		FilterActivity filter = openFilter(openHost().get());
		TextView country = field(filter, R.id.auto_country_filter), brand = field(filter, R.id.auto_brand_filter);
		// A country typed but not in the loaded list blocks the search with a field error.
		country.setText("Atlantis");
		filter.findViewById(R.id.button_search).performClick();
		assertEquals(filter.getString(R.string.select_country_properly), country.getError().toString());
		country.setText("");
		brand.setText("Rocket");
		filter.findViewById(R.id.button_search).performClick();
		assertEquals(filter.getString(R.string.select_brand_properly), brand.getError().toString());
		// An unknown brand also keeps the screen open.
		assertFalse(filter.isFinishing());
		brand.setText("");
		filter.findViewById(R.id.button_search).performClick();
		waitFor(filter::isFinishing);
		// With nothing chosen, the defaults are sent: ages 17 to 127, distance 0, no brand, color
		// or mood (-1), all pictures and all online states.
		assertTrue(SearchFragment.urlSearch.endsWith("SearchPlateNumbers.aspx?userid=" + me + "&gender=All&minage=17"
				+ "&maxage=127&country=&distance=0&platenumber=&brandid=-1&colorid=-1&lat=52.52&lng=13.4&mood=-1&pics=all"
				+ "&online=All"));
	}
}
