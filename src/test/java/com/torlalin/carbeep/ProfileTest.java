/*
 * Runs the profile screens as a signed-in user under Robolectric, setting server data through
 * backend pages and multipart uploads, then reading it back from the views and from the server
 * after the app saves. Most tests reach a screen through HostActivity's drawer and follow the
 * intents it records; others build an activity straight from an intent. Pictures arrive
 * asynchronously through Picasso, so waitForPicture polls while advancing the main looper's clock.
 * The fields host and userId are set by helpers and read by later ones, so signedInUser or
 * userWithProfileAndCars must run before openProfile, tap or serverProfile.
 */
package com.torlalin.carbeep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.torlalin.carbeep.fragment.MyFriendsFragment;
import com.torlalin.carbeep.objects.Global;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.service.XMPPChatService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * The profile jobs from their start, as a signed-in user against the stand-in servers: own profile, edit
 * profile with a photo, settings and terms, the image viewer, the show-me and roster screens (opened by
 * explicit intents); then the edit form's rules: the country list, the birth date picker, the mood placeholder.
 */
public class ProfileTest extends AppTestBase {

	/**
	 * Controller of the host built by openFromDrawer; tests pause and resume it, and tap reads
	 * started activities from its activity.
	 */
	private ActivityController<HostActivity> host;
	/**
	 * Set by signedInUser and used in every backend query for this user.
	 */
	private String userId;

	@Before
	public void freshScreenStatics() throws Exception {
		setStatic(Picasso.class, "singleton", null); // holds an earlier test's context and picture cache
		// EditProfileActivity keeps the picked date in static fields; zeroing them keeps one
		// test's picked birth date out of the next test's form.
		EditProfileActivity.day = EditProfileActivity.month = EditProfileActivity.year = 0;
	}

	/** Ann's birth date: today, 35 years ago. */
	private static Calendar annBorn() {
		Calendar born = Calendar.getInstance();
		// Calendar.add keeps month and day; from Feb 29 it lands on Feb 28 when the target year
		// has no such day.
		born.add(Calendar.YEAR, -35);
		return born;
	}

	/** A month that is not this one. */
	private static int nextMonth() {
		// Calendar.MONTH is 0-based, so +1 is this month 1 to 12 and the modulo wraps; December
		// gives 11+1=12, 12%12+1=1, January, and March gives 2+1=3, 3%12+1=4, April.
		return (Calendar.getInstance().get(Calendar.MONTH) + 1) % 12 + 1;
	}

	/** The M/D/YYYY form the app stores. */
	private static String date(Calendar day) {
		// No leading zeros: the 7th of March, 1989 reads 3/7/1989.
		return (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DATE) + "/" + day.get(Calendar.YEAR);
	}

	private static String age(int year, int month, int day) {
		// Counts whole years up to today, so a birthday still to come this year gives one less
		// than the difference of the years.
		return LocalDate.of(year, month, day).until(LocalDate.now()).getYears() + " years old";
	}

	/** A small one-colour PNG picture. */
	private static byte[] png(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the decoded picture keeps the given size and colour; the quality 100
		// does not matter for it.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Posts a backend page with one picture part, as another phone's upload does. */
	private static void upload(String pageAndQuery, String part, byte[] picture) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Global.SERVER_URL + pageAndQuery).openConnection();
		c.setDoOutput(true);
		// The boundary xx separates the single part; the body below opens with --xx and closes
		// with --xx--.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
		OutputStream out = c.getOutputStream();
		out.write(("--xx\r\nContent-Disposition: form-data; name=\"" + part + "\"; filename=\"p.png\"\r\n\r\n").getBytes());
		out.write(picture);
		out.write("\r\n--xx--\r\n".getBytes());
		out.close();
		// getResponseCode sends the request and waits for the reply; any status other than 200
		// fails the test.
		assertEquals(200, c.getResponseCode());
	}

	/** Runs the main looper and the device clock (Picasso batches its results) until the view shows a picture that wide. */
	private static void waitForPicture(final ImageView view, final int width) throws Exception {
		waitFor(() -> {
			// Each poll advances 200 ms of device time, so Picasso's batched delivery can run.
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			Drawable d = view.getDrawable();
			// The width picks out the awaited picture from any placeholder or earlier picture the
			// view already shows.
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width;
		});
	}

	/** A registered, signed-in user; profileQuery is applied with UpdateProfile as the user's other phone would. */
	private void signedInUser(String profileQuery) throws Exception {
		String name = uniqueName("pr");
		userId = newUser(name, "secret1");
		signIn(userId, name, "secret1");
		// A null query leaves the new user's profile as created.
		if (profileQuery != null)
			backend("UpdateProfile.aspx?userid=" + userId + profileQuery);
	}

	/** Ann Lee, 35 today, with a 60x45 photo, a black Audi with a 40x30 picture and a white BMW without one. */
	private void userWithProfileAndCars() throws Exception {
		signedInUser(null);
		// The profile fields and the 60x45 photo go in one multipart request; mood 3 is the Beep
		// me mood the screens show.
		upload("UpdateProfile.aspx?userid=" + userId + "&name=Ann&lastname=Lee&gender=Female&Dateofbirth=" + Uri.encode(date(annBorn()))
				+ "&Country=France&City=Paris&mood=3", "ProfilePic", png(60, 45, 0xff0000ff));
		upload("AddCar.aspx?userid=" + userId + "&color=1&Year=2010&Platenumber=AB123&Brandid=1&Model=A4", "CarPic", png(40, 30, 0xffff0000));
		// Colour 2 and no picture, so the second car shows a white swatch and no image.
		backend("AddCar.aspx?userid=" + userId + "&color=2&Year=2015&Platenumber=CD456&Brandid=2&Model=X5");
	}

	/** Opens the main screen and taps a drawer icon; returns the fragment container. */
	private View openFromDrawer(int iconId) {
		host = Robolectric.buildActivity(HostActivity.class).setup();
		ListView drawer = (ListView) host.get().findViewById(R.id.list_drawer);
		drawer.getChildAt(0).findViewById(iconId).performClick();
		// Runs the fragment switch the icon queued before the container is returned.
		ShadowLooper.idleMainLooper();
		return host.get().findViewById(R.id.frameLayout_host);
	}

	private View openProfile() throws Exception {
		final View profile = openFromDrawer(R.id.image_profile);
		// The first car's plate shows only after the profile and its cars have loaded.
		waitFor(() -> text(profile, R.id.text_plate_number).equals("car plate | AB123"));
		return profile;
	}

	private Intent tap(View root, int id) {
		root.findViewById(id).performClick();
		// Null if the tap started no activity.
		return shadowOf(host.get()).getNextStartedActivity();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static int icon(View root, int id) {
		// The resource id the drawable came from, so icons are compared by resource rather than by
		// pixels.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Opens EditProfileActivity as ProfileFragment does and waits for GetProfile and GetMoods. */
	private EditProfileActivity openEditProfile(Intent intent) throws Exception {
		final EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
		final Spinner mood = (Spinner) edit.findViewById(R.id.spinner_mood);
		// Both the mood adapter and the profileFetched preference must be set, so the form holds
		// the server's values before a test reads or edits it.
		waitFor(() -> mood.getAdapter() != null && PreferenceData.getBoolPref("profileFetched", edit));
		return edit;
	}

	private static void done(final Activity edit) throws Exception {
		edit.findViewById(R.id.button_done).performClick();
		// The edit screen finishes only after its save, so waiting for that lets the caller read
		// the server's new values.
		waitFor(edit::isFinishing);
	}

	private JSONObject serverProfile() throws Exception {
		return backend("GetProfile.aspx?userid=" + userId).getJSONObject("Result");
	}

	/** One finger (x, y) or two (x0, y0, x1, y1) on the screen. */
	private static MotionEvent touch(int action, float... xy) {
		// Two floats per finger: three values give one pointer and drop the last.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = coords[i].size = 1;
		}
		long now = SystemClock.uptimeMillis();
		// Down and event time are both now; the pointer count and arrays match, with no meta or
		// button state.
		return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static float[] matrix(ImageView view) {
		float[] values = new float[9];
		// The nine values of the 3x3 matrix, read through the Matrix index constants MSCALE_X and
		// MTRANS_X.
		view.getImageMatrix().getValues(values);
		return values;
	}

	@Test
	public void ownProfileShowsDetailsMoodAndCarsAndOpensItsScreens() throws Exception {
		userWithProfileAndCars();
		View profile = openProfile();
		assertEquals("Ann Lee", text(profile, R.id.text_name));
		assertEquals("35 years old", text(profile, R.id.text_age));
		assertEquals("France", text(profile, R.id.text_country));
		assertEquals("Paris", text(profile, R.id.text_city));
		assertEquals(R.drawable.ic_female, icon(profile, R.id.image_gender));
		View bar = host.get().getSupportActionBar().getCustomView();
		assertEquals("I am in a Beep me mood", text(bar, R.id.text_actionbar_mood));
		assertEquals(R.drawable.mood_beep_me, icon(bar, R.id.image_actionbar_mood));
		// The 60-wide upload shows at a width of 150 in the profile.
		waitForPicture((ImageView) profile.findViewById(R.id.image_profile), 150);

		ImageView swatch = (ImageView) profile.findViewById(R.id.image_color);
		assertEquals("1/2", text(profile, R.id.text_car_index));
		assertEquals("Audi | A4\n2010", text(profile, R.id.text_car_name));
		// The Audi's colour 1 shows black; the BMW's colour 2 shows white.
		assertEquals(0xff000000, ((ColorDrawable) swatch.getDrawable()).getColor());
		ImageView car = (ImageView) profile.findViewById(R.id.image_cars);
		waitForPicture(car, 40);
		profile.findViewById(R.id.image_next).performClick();
		assertEquals("2/2", text(profile, R.id.text_car_index));
		assertEquals("car plate | CD456", text(profile, R.id.text_plate_number));
		assertEquals(0xffffffff, ((ColorDrawable) swatch.getDrawable()).getColor());
		// The BMW has no picture, so the Audi's must not stay in the view.
		assertNull(car.getDrawable());
		profile.findViewById(R.id.image_previous).performClick();
		assertEquals("1/2", text(profile, R.id.text_car_index));

		Intent viewer = tap(profile, R.id.image_cars);
		assertEquals(ViewImageActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer gets the first car's picture URL as the server lists it.
		assertEquals(backend("GetMyCars.aspx?userid=" + userId).getJSONArray("Result").getJSONObject(0).getString("picurl"),
				viewer.getStringExtra("imageUrl"));
		assertEquals(EditProfileActivity.class.getName(), tap(profile, R.id.button_edit_info).getComponent().getClassName());
		// Both buttons open AddCarActivity; the addCar extra tells adding from updating.
		Intent add = tap(profile, R.id.button_add_car), update = tap(profile, R.id.button_edit_car);
		assertEquals(AddCarActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("addCar", add.getStringExtra("addCar"));
		assertEquals(AddCarActivity.class.getName(), update.getComponent().getClassName());
		assertEquals("updateCar", update.getStringExtra("addCar"));
		profile.findViewById(R.id.button_myfriends).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(host.get().getSupportFragmentManager().findFragmentById(R.id.frameLayout_host) instanceof MyFriendsFragment);
	}

	@Test
	public void editProfileChangesEveryFieldAndUploadsThePickedPhoto() throws Exception {
		userWithProfileAndCars();
		View profile = openProfile();
		Intent intent = tap(profile, R.id.button_edit_info);
		// Paused as when the edit screen covers it, so resuming later makes the profile load
		// again.
		host.pause();
		EditProfileActivity edit = openEditProfile(intent);
		View form = edit.getWindow().getDecorView();
		assertEquals("Ann", text(form, R.id.edit_name));
		assertEquals("Lee", text(form, R.id.edit_lastname));
		assertEquals("Paris", text(form, R.id.edit_city));
		assertEquals("France", text(form, R.id.auto_country_filter));
		assertEquals(date(annBorn()), text(form, R.id.text_dateofbirth_value));
		assertTrue(((RadioButton) edit.findViewById(R.id.radio_female)).isChecked());
		assertTrue(((RadioButton) edit.findViewById(R.id.radio_all)).isChecked());
		// The preferred maximum age starts at 127.
		assertEquals("127 years", text(form, R.id.text_age_max_value));
		Spinner mood = (Spinner) edit.findViewById(R.id.spinner_mood);
		assertEquals(8, mood.getAdapter().getCount());
		// Eight entries with the placeholder at 0, so mood 3 sits at position 3.
		assertEquals(3, mood.getSelectedItemPosition());

		((EditText) edit.findViewById(R.id.edit_name)).setText("Bea");
		((EditText) edit.findViewById(R.id.edit_lastname)).setText("Moss");
		((EditText) edit.findViewById(R.id.edit_city)).setText("Berlin");
		((EditText) edit.findViewById(R.id.auto_country_filter)).setText("Germany");
		edit.findViewById(R.id.radio_male).performClick();
		edit.findViewById(R.id.radio_female_all).performClick();
		((SeekBar) edit.findViewById(R.id.seek_age_min)).setProgress(3);
		((SeekBar) edit.findViewById(R.id.seek_age_max)).setProgress(20);
		((SeekBar) edit.findViewById(R.id.seek_nearby)).setProgress(50);
		// The age labels show progress plus 17: 3 gives 20 and 20 gives 37; the distance label
		// shows progress as it is.
		assertEquals("20 years", text(form, R.id.text_age_min_value));
		assertEquals("37 years", text(form, R.id.text_age_max_value));
		assertEquals("50 km", text(form, R.id.text_nearby_value));
		mood.setSelection(5);

		edit.findViewById(R.id.text_dateofbirth_value).performClick();
		ShadowLooper.idleMainLooper();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker opens on the stored birth month and year.
		assertEquals(annBorn().get(Calendar.MONTH), date.getDatePicker().getMonth());
		assertEquals(annBorn().get(Calendar.YEAR), date.getDatePicker().getYear());
		// updateDate takes a 0-based month, hence nextMonth() - 1 for the form's nextMonth().
		date.updateDate(1985, nextMonth() - 1, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(nextMonth() + "/15/1985", text(form, R.id.text_dateofbirth_value));

		// The camera path shows a 40-wide picture; the gallery pick below must replace it.
		CarsTest.takePhoto(edit, R.id.image_profile);
		assertEquals(40, ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.image_profile)).getDrawable()).getBitmap().getWidth());
		File picked = new File(app.getCacheDir(), "picked.jpg"); // a photo as the gallery keeps it
		Bitmap gallery = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(picked);
		gallery.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The file's bytes are kept to check the app leaves the user's photo unchanged.
		byte[] original = Files.readAllBytes(picked.toPath());
		edit.findViewById(R.id.image_profile).performClick();
		// Item 0 of the photo chooser starts a gallery pick.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick result carries the file URI, and the preview becomes the 64-wide picture.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertEquals(64, ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.image_profile)).getDrawable()).getBitmap().getWidth());

		done(edit);
		assertEquals(app.getString(R.string.profile_updated), ShadowToast.getTextOfLatestToast());
		JSONObject server = serverProfile();
		// One string holds every saved field; the last three are the preferred gender and the age
		// range and distance set above.
		assertEquals("Bea|Moss|Male|" + nextMonth() + "/15/1985|Germany|Berlin|5|Female|20|37|50", server.getString("Name") + "|"
				+ server.getString("LastName") + "|" + server.getString("Gender") + "|" + server.getString("BirthDate") + "|"
				+ server.getString("Country") + "|" + server.getString("City") + "|" + server.getInt("IDMood") + "|"
				+ server.getString("pgender") + "|" + server.getInt("pminage") + "|" + server.getInt("pmaxage") + "|"
				+ server.getInt("pnearby"));
		InputStream photo = new URL(server.getString("ProfilePic")).openStream();
		// The uploaded photo keeps the gallery picture's height of 48.
		assertEquals(48, BitmapFactory.decodeStream(photo).getHeight());
		photo.close();
		assertArrayEquals(original, Files.readAllBytes(picked.toPath())); // the user's photo as it was

		host.resume(); // back from the edit screen: the profile loads again
		// The progress bar hides once the reloaded profile and its pictures have arrived.
		waitFor(() -> profile.findViewById(R.id.progressbar_images).getVisibility() == View.GONE);
		assertEquals("Bea Moss", text(profile, R.id.text_name));
		// The age follows the new birth date.
		assertEquals(age(1985, nextMonth(), 15), text(profile, R.id.text_age));
		assertEquals("Germany", text(profile, R.id.text_country));
		assertEquals("Berlin", text(profile, R.id.text_city));
		assertEquals(R.drawable.ic_male, icon(profile, R.id.image_gender));
		assertEquals("I am in a Meeting", text(host.get().getSupportActionBar().getCustomView(), R.id.text_actionbar_mood));
		waitForPicture((ImageView) profile.findViewById(R.id.image_profile), 150);
	}

	/** As after a sign-in with no gender or birth date given. */
	@Test
	public void profileWithoutGenderOrBirthDateShowsAndKeepsTheRest() throws Exception {
		userWithProfileAndCars();
		// Gender and birth date are cleared on the server while the rest stays, with a distance of
		// 40.
		backend("UpdateProfile.aspx?userid=" + userId + "&gender=&Dateofbirth=&pnearby=40");
		View profile = openProfile();
		waitForPicture((ImageView) profile.findViewById(R.id.image_profile), 150);
		host.pause();
		host.resume(); // the stored details show again

		EditProfileActivity edit = openEditProfile(tap(profile, R.id.button_edit_info));
		assertEquals("Paris", text(edit.getWindow().getDecorView(), R.id.edit_city));
		// The form keeps the stored distance of 40, and saving keeps it and the city on the
		// server.
		assertEquals(40, ((SeekBar) edit.findViewById(R.id.seek_nearby)).getProgress());
		done(edit);
		assertEquals("Paris|40", serverProfile().getString("City") + "|" + serverProfile().getInt("pnearby"));
	}

	@Test
	public void settingsSetSoundsShareAndOpenTermsAndReport() throws Exception {
		signedInUser(null);
		View settings = openFromDrawer(R.id.image_settings);
		CheckBox beep = (CheckBox) settings.findViewById(R.id.check_beep_sound);
		CheckBox sound = (CheckBox) settings.findViewById(R.id.check_notification_sound);
		// Both sounds start on.
		assertTrue(beep.isChecked() && sound.isChecked());
		beep.performClick();
		// Each box writes only its own preference: turning off the beep sound leaves the
		// notification sound on.
		assertFalse(PreferenceData.getBoolPref("beepSound", app));
		assertTrue(PreferenceData.getBoolPref("notificationSound", app));
		sound.performClick();
		assertFalse(PreferenceData.getBoolPref("notificationSound", app));

		Intent share = tap(settings, R.id.button_share);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Check out \"CarBeep\"", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The share text ends with the app's package name.
		assertEquals(app.getString(R.string.share_text) + "com.torlalin.carbeep", share.getStringExtra(Intent.EXTRA_TEXT));

		Intent report = tap(settings, R.id.button_report);
		assertEquals(Intent.ACTION_CHOOSER, report.getAction());
		Intent mail = report.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The subject is URL-encoded in the mailto address and the body is empty.
		assertEquals("mailto:" + app.getString(R.string.support_email) + "?subject=Send%20Feedback&body=", mail.getDataString());

		Intent privacy = tap(settings, R.id.button_privacy);
		TermsAndConditions terms = Robolectric.buildActivity(TermsAndConditions.class, privacy).setup().get();
		TextView text = (TextView) terms.findViewById(R.id.termstext);
		assertEquals(app.getString(R.string.terms_text), text.getText().toString());
		// A finger drags up by 200 pixels, which must scroll the terms text down.
		text.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 300));
		text.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 200));
		text.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100));
		text.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
		assertTrue(text.getScrollY() > 0);
	}

	@Test
	public void imageViewerLoadsThePictureZoomsByPinchAndPansByDrag() throws Exception {
		userWithProfileAndCars();
		View profile = openProfile();
		waitForPicture((ImageView) profile.findViewById(R.id.image_profile), 150);
		Intent intent = tap(profile, R.id.image_profile);
		ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, intent).setup().get();
		ImageView image = (ImageView) viewer.findViewById(R.id.image_view);
		waitForPicture(image, 60);
		float[] shown = matrix(image);

		// Pointer index 1 goes into the action's index bits, so POINTER_DOWN and POINTER_UP refer
		// to the second finger.
		int secondFinger = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 60, 200));
		// The fingers start 200 apart and move 10 apart each step, reaching 300 apart; the image
		// scale must grow by more than a tenth.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | secondFinger, 60, 200, 260, 200));
		for (int i = 1; i <= 5; i++)
			image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60 - 10 * i, 200, 260 + 10 * i, 200));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | secondFinger, 10, 200, 310, 200));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 200));
		float[] zoomed = matrix(image);
		assertTrue(zoomed[Matrix.MSCALE_X] > shown[Matrix.MSCALE_X] * 1.1f);

		// A single-finger drag of 30 by 50 must move the image by the same amount and keep its
		// scale.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 150));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 130, 150));
		float[] panned = matrix(image);
		assertEquals(zoomed[Matrix.MSCALE_X], panned[Matrix.MSCALE_X], 0.001f);
		assertEquals(30, panned[Matrix.MTRANS_X] - zoomed[Matrix.MTRANS_X], 0.01f);
		assertEquals(50, panned[Matrix.MTRANS_Y] - zoomed[Matrix.MTRANS_Y], 0.01f);
	}

	@Test
	public void showMeStoresTheChosenGenderAgesAndDistance() {
		ShowMeActivity showMe = Robolectric.buildActivity(ShowMeActivity.class, new Intent(app, ShowMeActivity.class)).setup().get();
		View screen = showMe.getWindow().getDecorView();
		assertEquals("17 years", text(screen, R.id.text_age_min_value));
		assertEquals("127 years", text(screen, R.id.text_age_max_value));
		showMe.findViewById(R.id.radio_female_all).performClick();
		((SeekBar) showMe.findViewById(R.id.seek_age_min)).setProgress(10);
		((SeekBar) showMe.findViewById(R.id.seek_age_max)).setProgress(5); // below the minimum: held at it
		((SeekBar) showMe.findViewById(R.id.seek_nearby)).setProgress(30);
		// The minimum label is progress 10 plus 17; the maximum, set to 5, is held at the minimum
		// and also reads 27.
		assertEquals("27 years", text(screen, R.id.text_age_min_value));
		assertEquals("27 years", text(screen, R.id.text_age_max_value));
		assertEquals("30 km", text(screen, R.id.text_nearby_value));
		showMe.findViewById(R.id.button_done).performClick();
		// Female is stored for this choice, and the ages are stored as raw progress, 10 and 10.
		assertEquals("Female", PreferenceData.getStringPref("showGender", app));
		assertEquals(10, PreferenceData.getIntPref("showMinAge", app));
		assertEquals(10, PreferenceData.getIntPref("showMaxAge", app));
		assertEquals(30, PreferenceData.getIntPref("showNearby", app));
	}

	@Test
	public void rostersListTheLoggedInServiceRosterWithPresence() throws Exception {
		signedInUser(null);
		String friend = newUser(uniqueName("fr"), "secret2");
		// The friendship is added from this user to the friend, so the friend is in this user's
		// roster.
		assertEquals("ok", backend("AddFriend.aspx?from_id=" + userId + "&to_id=" + friend).getString("Result"));
		// Creating the service signs this user in and loads the roster, which the static getRoster
		// then returns.
		ServiceController<XMPPChatService> service = Robolectric.buildService(XMPPChatService.class).create();
		XMPPConnection friendPhone = new XMPPConnection(new ConnectionConfiguration("localhost", 5222, "localhost"));
		try {
			final String jid = friend + "@localhost";
			waitFor(() -> XMPPChatService.getRoster() != null && XMPPChatService.getRoster().getEntry(jid) != null);
			friendPhone.connect();
			// The friend signs in from a second connection, so the roster sees the friend's
			// presence change.
			friendPhone.login(friend, "secret2", "phone");
			waitFor(() -> XMPPChatService.getRoster().getPresence(jid).isAvailable());

			RostersActivity rosters = Robolectric.buildActivity(RostersActivity.class, new Intent(app, RostersActivity.class)).setup().get();
			final ListView list = (ListView) rosters.findViewById(R.id.list_roosters);
			// The roster holds the one friend, shown by full id and presence type.
			assertEquals(1, list.getAdapter().getCount());
			assertEquals(jid, text(list.getChildAt(0), R.id.text_roster_name));
			assertEquals(Presence.Type.available.toString(), text(list.getChildAt(0), R.id.text_roster_status));

			friendPhone.disconnect(); // the roster update redraws the list
			waitFor(() -> text(list.getChildAt(0), R.id.text_roster_status).equals(Presence.Type.unavailable.toString()));
		} finally {
			// The service and both connections close, and the static fields are cleared so later
			// tests start with no connection or roster.
			service.destroy();
			friendPhone.disconnect();
			setStatic(XMPPChatService.class, "mConnection", null);
			setStatic(XMPPChatService.class, "mRoster", null);
		}
	}

	// ---- the edit form's rules ----

	@Test
	public void countryMustBeOneOfTheList() throws Exception {
		// Stores a country name that is not in the app's list.
		signedInUser("&Country=Atlantis");
		EditProfileActivity edit = openEditProfile(new Intent(app, EditProfileActivity.class));
		EditText country = (EditText) edit.findViewById(R.id.auto_country_filter);
		assertEquals("", country.getText().toString()); // a stored country outside the list is not shown

		country.setText("Atlantis");
		edit.findViewById(R.id.button_done).performClick();
		ShadowLooper.idleMainLooper();
		// A country outside the list sets an error on the field and the screen stays open.
		assertEquals(app.getString(R.string.select_country_properly), country.getError().toString());
		assertFalse(edit.isFinishing());

		country.setText("Spain");
		done(edit);
		assertNull(country.getError());
		// With a country from the list the error clears and the save reaches the server.
		assertEquals("Spain", serverProfile().getString("Country"));
	}

	@Test
	public void birthDatePickerEndsEighteenYearsBack() throws Exception {
		signedInUser(null);
		EditProfileActivity edit = openEditProfile(new Intent(app, EditProfileActivity.class));
		edit.findViewById(R.id.text_dateofbirth_value).performClick();
		ShadowLooper.idleMainLooper();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 18;
		Calendar max = Calendar.getInstance();
		max.setTimeInMillis(date.getDatePicker().getMaxDate());
		// Calendar.MONTH 11 is December, so the last date offered is December 31 eighteen years
		// back.
		assertEquals(lastYear + "-11-31", max.get(Calendar.YEAR) + "-" + max.get(Calendar.MONTH) + "-" + max.get(Calendar.DAY_OF_MONTH));

		// A date five years past that limit is held at it, giving 12/31 of that year.
		date.updateDate(lastYear + 5, 0, 1);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("12/31/" + lastYear, ((TextView) edit.findViewById(R.id.text_dateofbirth_value)).getText().toString());
	}

	@Test
	public void moodPlaceholderIsGreyAndMeansNoMood() throws Exception {
		signedInUser("&mood=3");
		EditProfileActivity edit = openEditProfile(new Intent(app, EditProfileActivity.class));
		Spinner mood = (Spinner) edit.findViewById(R.id.spinner_mood);
		// The stored mood 3 is selected when the form opens.
		assertEquals(3, mood.getSelectedItemPosition());
		View placeholder = mood.getAdapter().getView(0, null, mood), beepMe = mood.getAdapter().getView(3, null, mood);
		assertEquals("Select mood", text(placeholder, R.id.text_mood));
		// The placeholder at position 0 reads Select mood in the hint colour with no icon, while a
		// real mood shows black text with its icon.
		assertEquals(app.getResources().getColor(R.color.hint_color), ((TextView) placeholder.findViewById(R.id.text_mood)).getCurrentTextColor());
		assertNull(((ImageView) placeholder.findViewById(R.id.image_mood)).getDrawable());
		assertEquals(0xff000000, ((TextView) beepMe.findViewById(R.id.text_mood)).getCurrentTextColor());
		assertEquals(R.drawable.mood_beep_me, icon(beepMe, R.id.image_mood));

		mood.setSelection(0);
		done(edit);
		// Saving with the placeholder selected stores no mood: -1 on the server and in moodId, and
		// an empty mood text.
		assertEquals(-1, serverProfile().getInt("IDMood"));
		assertEquals(-1, PreferenceData.getIntPref("moodId", app));
		assertEquals("", PreferenceData.getStringPref("mood", app));
	}
}
