package com.torlalin.carbeep;

import static org.junit.Assert.fail;

import android.app.Application;

import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.objects.Global;
import com.torlalin.carbeep.objects.PreferenceData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * What the tests share: a fresh app state for each test (Robolectric keeps statics between
 * tests), calls to the stand-in backend as another user's phone would make them, and waiting
 * for the app's background work while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Application app;

	@Before
	public void freshAppState() throws Exception {
		app = RuntimeEnvironment.getApplication();
		setStatic(DatabaseFunctions.class, "db", null);
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Calls a backend page, e.g. backend("Login.aspx?UserName=a&Password=b"). */
	protected static JSONObject backend(String pageAndQuery) throws Exception {
		InputStream in = new URL(Global.SERVER_URL + pageAndQuery).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			return new JSONObject(out.toString("UTF-8"));
		} finally {
			in.close();
		}
	}

	/** A user name no other test uses in this run. */
	protected static String uniqueName(String prefix) {
		return prefix + Long.toString(System.nanoTime() % 2000000000L, 36);
	}

	/** Registers a user through the backend, as another phone would; returns its id. */
	protected static String newUser(String name, String password) throws Exception {
		return String.valueOf(backend("Registration.aspx?email=" + name + "%40example.com&UserName=" + name
				+ "&Password=" + password + "&gender=Male&birthdate=1%2F1%2F1990&pgender=All&pminage=17"
				+ "&pmaxage=127&pnearby=0").getInt("ID"));
	}

	/** Stores what the app keeps after signing a user in. */
	protected void signIn(String userId, String name, String password) {
		PreferenceData.setStringPref("userId", app, userId);
		PreferenceData.setStringPref("userName", app, name);
		PreferenceData.setStringPref("userPassword", app, password);
		PreferenceData.setBoolPref("signedIn", app, true);
		PreferenceData.setBoolPref("beepSound", app, true);
		PreferenceData.setBoolPref("notificationSound", app, true);
	}

	/** Runs the main looper until the condition holds, while background work goes on (15 s at most). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			Thread.sleep(20);
		}
	}
}
