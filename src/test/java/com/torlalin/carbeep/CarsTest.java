/*
 * Drives AddCarActivity in its three modes, chosen by the addCar extra: after sign-up, adding from
 * the profile, and updating the user's existing cars. Each test registers and signs in a new user,
 * puts cars on the backend directly with a multipart POST where needed, and reads the screen's
 * result back through GetMyCars. The static helpers open the profile, start the car screen, wait
 * until its brand and colour lists are set, and feed it pictures as the gallery or the camera
 * would.
 */
package com.torlalin.carbeep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torlalin.carbeep.adapter.ColorsAdapter;
import com.torlalin.carbeep.fragment.ProfileFragment;
import com.torlalin.carbeep.objects.Global;
import com.torlalin.carbeep.objects.PreferenceData;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** The car jobs: add a car after sign-up and from the profile, browse and update own cars, delete a car; the input rules. */
public class CarsTest extends AppTestBase {

	/**
	 * The id newUser returned for this test's user; myCars lists that user's cars.
	 */
	private String userId;

	@Before
	public void signedInUser() throws Exception {
		// Resets AddCarActivity's static myCars so that nothing from an earlier test carries over.
		setStatic(AddCarActivity.class, "myCars", null);
		String name = uniqueName("car");
		userId = newUser(name, "secret1");
		signIn(userId, name, "secret1");
	}

	/** Opens the host's profile from the drawer and waits for the profile with its cars. */
	static ProfileFragment openProfile() throws Exception {
		HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		// The drawer click swaps in the profile fragment; the wait lasts until the profile hides
		// its image progress bar, which is taken as its cars having loaded.
		host.onDrawerItemClick(HostActivity.PROFILE);
		ShadowLooper.idleMainLooper();
		final ProfileFragment profile = (ProfileFragment) host.getSupportFragmentManager().findFragmentById(R.id.frameLayout_host);
		waitFor(() -> profile.getView().findViewById(R.id.progressbar_images).getVisibility() == View.GONE);
		return profile;
	}

	/** Clicks a profile button and returns the intent of the screen it starts. */
	static Intent click(ProfileFragment profile, int button) {
		profile.getView().findViewById(button).performClick();
		// Returns null if the click started no screen.
		return shadowOf(profile.getActivity()).getNextStartedActivity();
	}

	/** Opens AddCarActivity with a started intent and waits for the brand and colour lists. */
	static AddCarActivity open(Intent intent) throws Exception {
		final AddCarActivity screen = Robolectric.buildActivity(AddCarActivity.class, intent).setup().get();
		// The screen counts as ready once both the colour spinner and the brand field have
		// adapters.
		waitFor(() -> ((Spinner) screen.findViewById(R.id.spinner_color)).getAdapter() != null
				&& ((AutoCompleteTextView) screen.findViewById(R.id.auto_brand_filter)).getAdapter() != null);
		return screen;
	}

	/** A small JPEG as a camera or gallery leaves it. */
	static File jpeg() throws Exception {
		File file = File.createTempFile("car", ".jpg");
		// The temp file is removed when the JVM exits.
		file.deleteOnExit();
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// Any solid colour will do: the tests compare sizes and bytes, not pixels.
		bitmap.eraseColor(0xFFCC2200);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** Taps the picture and picks the camera, which answers with its small 40x30 copy of the photo taken. */
	static void takePhoto(Activity screen, int picture) {
		screen.findViewById(picture).performClick();
		// Item 1 of the picture dialog is the camera; item 0, used in addCarAfterSignUp, is the
		// gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// The camera's reply carries its bitmap in the data extra.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
	}

	/** Adds a car for the user as the app's upload does, with a picture if given; returns its id. */
	static String addCarInBackend(String userId, String plate, int brand, int color, File pic) throws Exception {
		// The car's fields go in the query string; only the picture goes in the multipart body,
		// under CarPic.
		HttpPost post = new HttpPost(Global.SERVER_URL + "AddCar.aspx?userid=" + userId + "&color=" + color
				+ "&Year=2010&Platenumber=" + plate + "&Brandid=" + brand + "&Model=M" + plate);
		MultipartEntity entity = new MultipartEntity();
		if (pic != null)
			entity.addPart("CarPic", new FileBody(pic));
		post.setEntity(entity);
		// consumeContent releases the connection; the reply itself is not read.
		new DefaultHttpClient().execute(post).getEntity().consumeContent();
		JSONArray cars = backend("GetMyCars.aspx?userid=" + userId).getJSONArray("Result");
		// The new car is taken to be the last one GetMyCars lists, which relies on cars being
		// listed in the order they were added.
		return cars.getJSONObject(cars.length() - 1).getString("ID");
	}

	private static void fill(Activity screen, String plate, String brand, String model, String year, int color) {
		((TextView) screen.findViewById(R.id.edit_platename)).setText(plate);
		((TextView) screen.findViewById(R.id.auto_brand_filter)).setText(brand);
		((TextView) screen.findViewById(R.id.edit_series)).setText(model);
		((TextView) screen.findViewById(R.id.edit_year)).setText(year);
		((Spinner) screen.findViewById(R.id.spinner_color)).setSelection(color);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static CharSequence error(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getError();
	}

	private static int shownWidth(ImageView image) {
		Drawable shown = image.getDrawable();
		// -1 means the view shows something other than a bitmap.
		return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap().getWidth() : -1;
	}

	private JSONArray myCars() throws Exception {
		return backend("GetMyCars.aspx?userid=" + userId).getJSONArray("Result");
	}

	@Test
	public void addCarAfterSignUp() throws Exception {
		final AddCarActivity screen = open(new Intent(app, AddCarActivity.class).putExtra("addCar", "SignUpActivity"));
		Spinner colors = (Spinner) screen.findViewById(R.id.spinner_color);
		assertTrue(colors.getAdapter() instanceof ColorsAdapter);
		// There is one more row than there are colours, because the adapter's position 0 is the
		// placeholder drawn in hint colour.
		assertEquals(backend("GetColors.aspx").getJSONArray("Result").length() + 1, colors.getAdapter().getCount());
		assertEquals(backend("GetCarBrands.aspx").getJSONArray("Result").length(),
				((AutoCompleteTextView) screen.findViewById(R.id.auto_brand_filter)).getAdapter().getCount());

		screen.findViewById(R.id.image_car).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		// Item 0 opened the gallery; the picked file comes back as the result's data URI.
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File photo = jpeg();
		byte[] taken = Files.readAllBytes(photo.toPath());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The 40x30 JPEG is shown at its own width of 40.
		assertEquals(40, shownWidth((ImageView) screen.findViewById(R.id.image_car)));

		fill(screen, "AB 123", "BMW", "X5", "2015", 2);
		screen.findViewById(R.id.button_custom).performClick();
		waitFor(() -> screen.isFinishing());
		assertEquals(HostActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		JSONObject car = myCars().getJSONObject(0);
		// Spinner position 2 comes back from the backend as ColorID 2.
		assertEquals("AB 123|BMW|X5|2015|2", car.getString("PlateNumber") + "|" + car.getString("BrandName") + "|"
				+ car.getString("ModelName") + "|" + car.getString("Year") + "|" + car.getString("ColorID"));
		InputStream picture = new URL(car.getString("picurl")).openStream();
		assertEquals(40, BitmapFactory.decodeStream(picture).getWidth());
		picture.close();
		assertArrayEquals(taken, Files.readAllBytes(photo.toPath())); // the user's photo as it was
	}

	@Test
	public void maybeLaterOpensHostWithoutCar() throws Exception {
		AddCarActivity screen = open(new Intent(app, AddCarActivity.class).putExtra("addCar", "SignUpActivity"));
		// In the sign-up mode this button leads on to the host without saving a car.
		screen.findViewById(R.id.button_done).performClick();
		assertEquals(HostActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, myCars().length());
	}

	@Test
	public void addCarFromProfile() throws Exception {
		Intent intent = click(openProfile(), R.id.button_add_car);
		// From the profile the extra is addCar, and button_done saves the car before the screen
		// closes.
		assertEquals("addCar", intent.getStringExtra("addCar"));
		final AddCarActivity screen = open(intent);
		fill(screen, "CD 9", "Audi", "A4", "2012", 1);
		screen.findViewById(R.id.button_done).performClick();
		waitFor(() -> screen.isFinishing());
		assertEquals("CD 9", myCars().getJSONObject(0).getString("PlateNumber"));
	}

	@Test
	public void browseAndUpdateOwnCars() throws Exception {
		// Brand ids and colour ids go in as numbers and come back on screen as names; only the
		// first car has a picture.
		addCarInBackend(userId, "ONE1", 1, 1, jpeg());
		addCarInBackend(userId, "TWO2", 2, 3, null);
		Intent intent = click(openProfile(), R.id.button_edit_car);
		assertEquals("updateCar", intent.getStringExtra("addCar"));
		final AddCarActivity screen = open(intent);
		final ImageView picture = (ImageView) screen.findViewById(R.id.image_car);
		waitFor(() -> text(screen, R.id.edit_platename).equals("ONE1") && shownWidth(picture) == 40);
		assertEquals("Audi", text(screen, R.id.auto_brand_filter));
		// With two cars only the labels for cars 1 and 2 are shown.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.text_two).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.text_three).getVisibility());

		screen.findViewById(R.id.image_next).performClick();
		assertEquals("TWO2|BMW|Silver", text(screen, R.id.edit_platename) + "|" + text(screen, R.id.auto_brand_filter)
				+ "|" + ((Spinner) screen.findViewById(R.id.spinner_color)).getSelectedItem());
		// The second car has no picture, so what is shown is not the 40-wide upload.
		assertEquals(48, shownWidth(picture));
		screen.findViewById(R.id.text_one).performClick();
		assertEquals("ONE1", text(screen, R.id.edit_platename));
		// Previous on the first car stays on it rather than wrapping around to the last one.
		screen.findViewById(R.id.image_previous).performClick();
		assertEquals("ONE1", text(screen, R.id.edit_platename));

		screen.findViewById(R.id.text_two).performClick();
		fill(screen, "TWO3", "Citroen", "C3", "2019", 4);
		takePhoto(screen, R.id.image_car);
		// The camera's 40x30 photo replaces the shown picture; after the upload it is checked by
		// its height of 30.
		assertEquals(40, shownWidth(picture));
		screen.findViewById(R.id.button_done).performClick();
		// Saving updates car 2 in place: it stays at index 1 and car 1 keeps its plate.
		waitFor(() -> myCars().getJSONObject(1).getString("PlateNumber").equals("TWO3"));
		JSONObject car = myCars().getJSONObject(1);
		assertEquals("Citroen|C3|2019|4", car.getString("BrandName") + "|" + car.getString("ModelName") + "|"
				+ car.getString("Year") + "|" + car.getString("ColorID"));
		InputStream photo = new URL(car.getString("picurl")).openStream();
		assertEquals(30, BitmapFactory.decodeStream(photo).getHeight());
		photo.close();
		assertEquals("ONE1", myCars().getJSONObject(0).getString("PlateNumber"));
	}

	@Test
	public void deleteCarShowsTheNextThenCloses() throws Exception {
		addCarInBackend(userId, "DEL1", 1, 1, null);
		addCarInBackend(userId, "DEL2", 2, 2, null);
		final AddCarActivity screen = open(click(openProfile(), R.id.button_edit_car));
		waitFor(() -> text(screen, R.id.edit_platename).equals("DEL1"));
		screen.findViewById(R.id.button_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting the first of two cars shows the one that followed it.
		waitFor(() -> text(screen, R.id.edit_platename).equals("DEL2"));
		assertEquals("DEL2", myCars().getJSONObject(0).getString("PlateNumber"));
		assertEquals(1, myCars().length());
		screen.findViewById(R.id.button_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting the only car left closes the screen.
		waitFor(() -> screen.isFinishing());
		assertEquals(0, myCars().length());
	}

	@Test
	public void afterADeleteTheIndexLabelsPointAtCarsThatExist() throws Exception {
		for (int i = 1; i <= 4; i++)
			addCarInBackend(userId, "LB" + i, 1, 1, null);
		final AddCarActivity screen = open(click(openProfile(), R.id.button_edit_car));
		waitFor(() -> text(screen, R.id.edit_platename).equals("LB1"));
		for (int i = 0; i < 3; i++)
			screen.findViewById(R.id.image_next).performClick();
		// At car 4 of 4 the third label reads 4.
		assertEquals("LB4|4", text(screen, R.id.edit_platename) + "|" + text(screen, R.id.text_three));
		screen.findViewById(R.id.button_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After car 4 of 4 is deleted the screen shows the new last car, and the labels read 1, 2
		// and 3 so that none names a missing car.
		waitFor(() -> text(screen, R.id.edit_platename).equals("LB3"));
		assertEquals("1|2|3", text(screen, R.id.text_one) + "|" + text(screen, R.id.text_two) + "|" + text(screen, R.id.text_three));

		screen.findViewById(R.id.text_three).performClick();
		screen.findViewById(R.id.button_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(screen, R.id.edit_platename).equals("LB2"));
		// Deleting car 3 of 3 leaves two cars, so the third label is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.text_three).getVisibility());
		assertEquals("LB1 LB2", myCars().getJSONObject(0).getString("PlateNumber") + " " + myCars().getJSONObject(1).getString("PlateNumber"));
		screen.findViewById(R.id.text_one).performClick();
		screen.findViewById(R.id.button_custom).performClick(); // Set reminder
		// The reminder button stores the shown car's plate as carName, which after the deletes
		// must be the car at label 1.
		assertEquals("LB1", PreferenceData.getStringPref("carName", app));
	}

	/** AddCarActivity.inputsValid: plate, colour, a year of four digits, a brand from the list, a model. */
	@Test
	public void inputRules() throws Exception {
		// addCar mode, so button_done validates the input and saves.
		AddCarActivity screen = open(new Intent(app, AddCarActivity.class).putExtra("addCar", "addCar"));
		// Colour position 0 is the placeholder row and counts as no colour chosen.
		fill(screen, "", "", "", "", 0);
		screen.findViewById(R.id.button_done).performClick();
		// All the rules are checked in one pass: a toast for the colour and an error on each
		// field.
		assertEquals(app.getString(R.string.color_required), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.error_required), error(screen, R.id.edit_platename));
		assertEquals(app.getString(R.string.error_required), error(screen, R.id.edit_year));
		assertEquals(app.getString(R.string.brand_required), error(screen, R.id.auto_brand_filter));
		assertEquals(app.getString(R.string.error_select_series), error(screen, R.id.edit_series));

		// A three-digit year and a brand not in the list fail, while the plate and the model pass.
		fill(screen, "EF 1", "Tesla", "Y", "201", 1);
		screen.findViewById(R.id.button_done).performClick();
		assertNull(error(screen, R.id.edit_platename));
		assertNull(error(screen, R.id.edit_series));
		assertEquals(app.getString(R.string.error_invalid_year), error(screen, R.id.edit_year));
		assertEquals(app.getString(R.string.brand_required), error(screen, R.id.auto_brand_filter));
		// Idling lets any request start before the test checks that nothing was saved.
		ShadowLooper.idleMainLooper();
		assertEquals(0, myCars().length());
	}
}
