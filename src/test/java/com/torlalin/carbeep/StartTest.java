/*
 * Robolectric tests that build the splash activity, let its main-looper work run, check that it
 * finishes and read the intent it started; the target then depends on whether a "userId" string
 * preference was stored before the splash was built.
 */
package com.torlalin.carbeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torlalin.carbeep.fragment.SearchFragment;
import com.torlalin.carbeep.objects.PreferenceData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The launcher: the splash screen routes to the start screen or, for a stored user, to the main screen. */
public class StartTest extends AppTestBase {

	private Intent splashRoute() {
		SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
		// Runs main-looper tasks due within the next three seconds, so the splash's routing
		// happens before isFinishing is checked.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void withoutStoredUserTheAppEndsOnMain() {
		Intent next = splashRoute();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(MainActivity.class, next).setup();
	}

	@Test
	public void withStoredUserTheAppEndsOnHostShowingSearch() {
		// The id is stored before the splash is built, so its routing sees a stored user.
		PreferenceData.setStringPref("userId", app, "1");
		Intent next = splashRoute();
		assertEquals(HostActivity.class.getName(), next.getComponent().getClassName());
		// Setting up the host with the splash's intent drives it through its startup before the
		// fragment in its host frame is checked.
		HostActivity host = Robolectric.buildActivity(HostActivity.class, next).setup().get();
		assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.frameLayout_host) instanceof SearchFragment);
	}
}
