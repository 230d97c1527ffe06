/*
 * Runs each account flow through the app's screens under Robolectric and checks the outcome in the
 * app's preferences and database and through direct backend calls. Screens are chained with
 * next(), which polls until the previous screen has started the next one and then builds it,
 * because many steps wait on background network work. freshScreens resets the static screen,
 * search and chat service fields that Robolectric carries from test to test, and endChat shuts
 * down any XMPPChatService a test created. The later tests check validation and refused requests
 * by asserting that no dialog opens and no screen starts.
 */
package com.torlalin.carbeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.Session;
import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.fragment.SearchFragment;
import com.torlalin.carbeep.objects.Global;
import com.torlalin.carbeep.objects.MyFriend;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.service.XMPPChatService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The account jobs, each from its first screen (the start routing is StartTest's): install ping, sign up,
 * sign in, reset password, Facebook button, sign out, delete account; then the rules and error paths they rest on.
 */
public class AccountsTest extends AppTestBase {

	/**
	 * JUnit builds a new instance for each test, so this is null unless that test called
	 * createChat, which is what endChat checks.
	 */
	private ServiceController<XMPPChatService> chat;

	@Before
	public void freshScreens() throws Exception {
		// Statics outlive a test under Robolectric, so each screen flag goes back to its starting
		// value before the test runs.
		Global.referer = null;
		SignUpActivity.day = SignUpActivity.month = SignUpActivity.year = 0;
		HostActivity.currentFragment = 0;
		HostActivity.openSearchFragment = HostActivity.exit = false;
		SearchFragment.urlSearch = "";
		SearchFragment.detailedSearch = false;
		// Clears the chat service's static connection fields so that nothing from an earlier
		// test's chat service remains in them.
		for (String name : new String[] { "mConnection", "mConnectionListener", "mRoster" })
			setStatic(XMPPChatService.class, name, null);
		// Drops any Facebook session an earlier test left active.
		Session.setActiveSession(null);
	}

	/** Ends a chat service the test created: its connecting thread, then onDestroy (timers, XMPP connection). */
	@After
	public void endChat() throws Exception {
		if (chat == null)
			return;
		// chatThread is private, so it is read by reflection; joining it first (up to 20 s) lets
		// the connecting thread finish before onDestroy tears down what it set up.
		Field thread = XMPPChatService.class.getDeclaredField("chatThread");
		thread.setAccessible(true);
		((Thread) thread.get(chat.get())).join(20000);
		chat.destroy();
		// Runs whatever onDestroy posted to the main looper.
		ShadowLooper.idleMainLooper();
	}

	// ---- the host's part ----

	private static <T extends Activity> T open(Intent intent, Class<T> type) {
		// Fails unless a screen was started and it is of the expected class, then builds that
		// activity with the intent and runs it through create, start and resume, because
		// Robolectric does not launch started activities by itself.
		assertNotNull("no screen was started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		// The array lets the lambda hand back the intent it found; polling is needed because the
		// start may come only after background work.
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return open(started[0], type);
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	private static CharSequence error(Activity screen, int id) {
		return ((EditText) screen.findViewById(id)).getError();
	}

	/** A finger moves the bar's thumb to the given part of its width. */
	private static void drag(SeekBar bar, float part) {
		long now = SystemClock.uptimeMillis();
		// x is the given part of the track between the paddings: part 0.5 on a 200-pixel bar with
		// 10-pixel paddings gives 10 + 0.5 × 180 = 100.
		float y = bar.getHeight() / 2f, x = bar.getPaddingLeft() + part * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// The finger goes down at the left edge, moves to the right edge, then moves back to x and
		// lifts there; the final progress comes from x.
		float[] xs = { 0, bar.getWidth(), x, x };
		for (int i = 0; i < actions.length; i++)
			bar.dispatchTouchEvent(MotionEvent.obtain(now, now + i, actions[i], xs[i], y, 0));
	}

	private MainActivity startScreen() {
		SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
		// Advances the looper 3 s so that delayed work the splash screen posted runs and starts
		// the next screen.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		return open(shadowOf(splash).getNextStartedActivity(), MainActivity.class);
	}

	/**
	 * Which screen the splash opens depends on the stored sign-in: startScreen expects
	 * MainActivity, hostScreen expects HostActivity, and open fails on the other one.
	 */
	private HostActivity hostScreen() {
		SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		return open(shadowOf(splash).getNextStartedActivity(), HostActivity.class);
	}

	/** Creates the chat service the app started, as Android would, and waits for its XMPP login. */
	private void createChat(Activity from) throws Exception {
		// Under Robolectric the app's startService is only recorded; building the service from
		// that same intent runs onCreate as a device would, and the wait lasts until the
		// connection reports that it is authenticated.
		Intent started = shadowOf(from).getNextStartedService();
		assertEquals(XMPPChatService.class.getName(), started.getComponent().getClassName());
		chat = Robolectric.buildService(XMPPChatService.class, started).create();
		waitFor(() -> XMPPChatService.getConnection() != null && XMPPChatService.getConnection().isAuthenticated());
	}

	private SignUpActivity signUpForm(String name, String password) throws Exception {
		MainActivity main = startScreen();
		click(main, R.id.button_signup);
		SignUpActivity signUp = next(main, SignUpActivity.class);
		// The email is derived from the name, as newUser derives it, so the same account can be
		// found by either.
		type(signUp, R.id.edit_email, name + "@example.com");
		type(signUp, R.id.edit_name, name);
		type(signUp, R.id.edit_password, password);
		type(signUp, R.id.edit_password_confirm, password);
		// Female is the user's own gender and male is the gender to show;
		// signUpRegistersTheUserAndOpensAddCar reads both back as Female and Male.
		click(signUp, R.id.radio_female);
		click(signUp, R.id.radio_male_all);
		click(signUp, R.id.text_dateofbirth_value);
		ShadowLooper.idleMainLooper();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 4 is May and the field reads 5/17/1990.
		date.updateDate(1990, 4, 17);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return signUp;
	}

	private static List<String> installPings(String deviceId) throws Exception {
		List<String> pings = new ArrayList<String>();
		// Reads the backend's request log, one request per line, and keeps the install lines that
		// carry this device id.
		for (String line : Files.readAllLines(new File("stubs/run/backend.log").toPath()))
			if (line.startsWith("install ") && line.contains("deviceid=" + deviceId))
				pings.add(line);
		return pings;
	}

	// ---- jobs (start: StartTest) ----

	@Test
	public void installPingCarriesTheStoredReferrerOnce() throws Exception {
		// A fresh device id keeps pings from other tests and runs out of the count.
		String deviceId = uniqueName("dev");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("42402");
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "organic"));
		ShadowLooper.idleMainLooper(); // a referrer shorter than its "utm_source=" prefix is no crash
		// The referrer arrives URL-encoded: %3D is = and %26 is &, so decoding and dropping the
		// leading utm_source= leaves play&utm_campaign=spring.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source%3Dplay%26utm_campaign%3Dspring"));
		ShadowLooper.idleMainLooper();
		assertEquals("play&utm_campaign=spring", PreferenceData.getStringPref("referer", app));

		startScreen();
		// reg_called becomes true once the install ping has gone out; the second start below must
		// not send another.
		waitFor(() -> PreferenceData.getBoolPref("reg_called", app));
		List<String> pings = installPings(deviceId);
		assertEquals(1, pings.size());
		assertTrue(pings.get(0), pings.get(0).contains("plmn=42402") && pings.get(0).contains("utm_campaign=spring"));

		startScreen();
		// The sleep gives a second ping, if one were sent, time to reach the log before counting.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals(1, installPings(deviceId).size());
	}

	@Test
	public void signUpRegistersTheUserAndOpensAddCar() throws Exception {
		String name = uniqueName("su");
		SignUpActivity signUp = signUpForm(name, "secret1");
		assertEquals("5/17/1990", ((TextView) signUp.findViewById(R.id.text_dateofbirth_value)).getText().toString());
		drag((SeekBar) signUp.findViewById(R.id.seek_age_min), 0.1f);
		drag((SeekBar) signUp.findViewById(R.id.seek_age_max), 0.5f);
		drag((SeekBar) signUp.findViewById(R.id.seek_nearby), 0.3f);
		int minAge = ((SeekBar) signUp.findViewById(R.id.seek_age_min)).getProgress();
		int maxAge = ((SeekBar) signUp.findViewById(R.id.seek_age_max)).getProgress();
		int nearby = ((SeekBar) signUp.findViewById(R.id.seek_nearby)).getProgress();
		// Only relations are checked, because the exact progress depends on the bar's pixel width.
		assertTrue(minAge > 0 && maxAge > minAge && maxAge < 110 && nearby > 0);
		// Seek bar progress counts years above 17: progress 40 shows as 57 years and is stored as
		// 57.
		assertEquals((maxAge + 17) + " years", ((TextView) signUp.findViewById(R.id.text_age_max_value)).getText().toString());
		click(signUp, R.id.button_signup);

		AddCarActivity addCar = next(signUp, AddCarActivity.class);
		// The extra tells AddCarActivity that it was opened straight after sign-up.
		assertEquals("SignUpActivity", addCar.getIntent().getStringExtra("addCar"));
		String userId = PreferenceData.getStringPref("userId", app);
		assertEquals(name, PreferenceData.getStringPref("userName", app));
		assertEquals("secret1", PreferenceData.getStringPref("userPassword", app));
		assertTrue(PreferenceData.getBoolPref("signedIn", app));
		JSONObject profile = backend("GetProfile.aspx?userid=" + userId).getJSONObject("Result");
		assertEquals("Female 5/17/1990 Male", profile.getString("Gender") + " " + profile.getString("BirthDate") + " " + profile.getString("pgender"));
		assertEquals((minAge + 17) + " " + (maxAge + 17) + " " + nearby, profile.getInt("pminage") + " " + profile.getInt("pmaxage") + " " + profile.getInt("pnearby"));
		createChat(signUp);
		// The XMPP user before the slash, which separates the resource, is the new user id.
		assertEquals(userId + "@localhost", XMPPChatService.getConnection().getUser().split("/")[0]);
	}

	@Test
	public void signInStoresTheAccountAndOpensHost() throws Exception {
		String name = uniqueName("si");
		String me = newUser(name, "secret2");
		String friend = newUser(uniqueName("fr"), "secret3");
		String blocked = newUser(uniqueName("bl"), "secret4");
		// One friend and one blocked user exist before sign-in, so the sign-in has to fetch both
		// lists into the local database.
		assertEquals("ok", backend("AddFriend.aspx?from_id=" + me + "&to_id=" + friend).getString("Result"));
		assertEquals("ok", backend("BlockFriend.aspx?from_id=" + me + "&to_id=" + blocked).getString("Result"));

		MainActivity main = startScreen();
		click(main, R.id.button_signin);
		SignInActivity signIn = next(main, SignInActivity.class);
		type(signIn, R.id.edit_name, name);
		type(signIn, R.id.edit_password, "secret2");
		click(signIn, R.id.button_signin);

		next(signIn, HostActivity.class);
		assertEquals(me, PreferenceData.getStringPref("userId", app));
		// newUser registered pgender All and pmaxage 127; the app stores the gender as All and the
		// maximum age as 110.
		assertEquals("All", PreferenceData.getStringPref("showGender", app));
		assertEquals(110, PreferenceData.getIntPref("showMaxAge", app));
		ArrayList<MyFriend> friends = DatabaseFunctions.getFriendsListForStatus(DatabaseFunctions.FRIEND, me);
		ArrayList<MyFriend> blockedOnes = DatabaseFunctions.getFriendsListForStatus(DatabaseFunctions.UNKNOWN_BLOCKED, me);
		assertEquals(friend, friends.get(0).getUserId());
		assertEquals(blocked, blockedOnes.get(0).getUserId());
		// Sign-in also starts the chat service; only the start is checked here.
		assertEquals(XMPPChatService.class.getName(), shadowOf(signIn).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void resetPasswordLetsTheUserSignInWithTheNewOne() throws Exception {
		String name = uniqueName("rp");
		String me = newUser(name, "oldpass");
		// Reset starts from the sign-in screen, so it is built directly without going through the
		// splash.
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
		click(signIn, R.id.text_reset_password);
		ResetPasswordActivity reset = next(signIn, ResetPasswordActivity.class);
		type(reset, R.id.edit_email, name + "@example.com");
		type(reset, R.id.edit_password, "newpass");
		type(reset, R.id.edit_password_confirm, "newpass");
		click(reset, R.id.button_reset_password);

		signIn = next(reset, SignInActivity.class);
		// The toast is shown once reset has returned to the sign-in screen.
		assertEquals(app.getString(R.string.password_reset_done), ShadowToast.getTextOfLatestToast());
		type(signIn, R.id.edit_name, name);
		type(signIn, R.id.edit_password, "newpass");
		click(signIn, R.id.button_signin);
		next(signIn, HostActivity.class);
		assertEquals(me, PreferenceData.getStringPref("userId", app));
	}

	@Test
	public void facebookButtonStartsFacebooksLoginScreen() {
		MainActivity main = startScreen();
		View button = null;
		// The button is searched for by its label among the touchable views; it stays null if no
		// label matches, and the click below then fails the test.
		for (View v : main.getWindow().getDecorView().getTouchables())
			if (v instanceof Button && ((Button) v).getText().toString().equals(main.getString(R.string.login_facebook)))
				button = v;
		button.performClick();
		ShadowLooper.idleMainLooper();
		// Facebook's login runs in its own activity started for a result; the test stops at
		// checking its class.
		Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
	}

	@Test
	public void signOutStopsChatAndReturnsToMain() throws Exception {
		String name = uniqueName("so");
		signIn(newUser(name, "secret5"), name, "secret5");
		HostActivity host = hostScreen();
		createChat(host);
		NotificationManager notifications = (NotificationManager) app.getSystemService(NotificationManager.class);
		// Two notifications posted under the service's ids, which sign-out has to cancel.
		notifications.notify(XMPPChatService.messageNotificationId, new Notification());
		notifications.notify(XMPPChatService.beepNotificationId, new Notification());

		click(host, R.id.image_signout);
		ShadowLooper.idleMainLooper();
		// Sign-out stops the service from within, clears the notifications, empties the stored
		// user id and closes the Facebook session.
		assertTrue(shadowOf(chat.get()).isStoppedBySelf());
		assertEquals(0, shadowOf(notifications).size());
		assertEquals("", PreferenceData.getStringPref("userId", app));
		assertTrue(Session.getActiveSession().isClosed());
		open(shadowOf(host).getNextStartedActivity(), MainActivity.class);
	}

	@Test
	public void deleteAccountRemovesTheUser() throws Exception {
		String name = uniqueName("da");
		signIn(newUser(name, "secret6"), name, "secret6");
		HostActivity host = hostScreen();
		click(host, R.id.image_delete);
		// Confirms the delete dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		next(host, MainActivity.class);
		// Logging in with the old credentials now fails, so the account is gone on the backend.
		assertEquals("Wrong user name or password", backend("Login.aspx?UserName=" + name + "&Password=secret6").getString("Result"));
	}

	// ---- rules and error paths ----

	@Test
	public void signUpShowsFieldErrorsAndSendsNothing() throws Exception {
		SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
		click(signUp, R.id.button_signup);
		String required = signUp.getString(R.string.error_required);
		// Each empty required field shows the same error text; the missing birth date is reported
		// by a toast instead.
		for (int id : new int[] { R.id.edit_name, R.id.edit_email, R.id.edit_password, R.id.edit_password_confirm })
			assertEquals(required, error(signUp, id));
		assertEquals(signUp.getString(R.string.select_dob), ShadowToast.getTextOfLatestToast());

		// A 51-character name, which gets the too-long error.
		type(signUp, R.id.edit_name, new String(new char[51]).replace('\0', 'n'));
		type(signUp, R.id.edit_email, "no-email");
		// A 4-character password gets the length error, and a confirmation that differs by one
		// letter gets the mismatch error.
		type(signUp, R.id.edit_password, "abcd");
		type(signUp, R.id.edit_password_confirm, "abcde");
		click(signUp, R.id.button_signup);
		assertEquals(signUp.getString(R.string.error_name_too_long), error(signUp, R.id.edit_name));
		assertEquals(signUp.getString(R.string.error_invalid_email), error(signUp, R.id.edit_email));
		assertEquals(signUp.getString(R.string.error_password_length), error(signUp, R.id.edit_password));
		assertEquals(signUp.getString(R.string.error_passwork_mismatch), error(signUp, R.id.edit_password_confirm));
		// No dialog and no next screen mean that no request was sent.
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(signUp).getNextStartedActivity());
	}

	@Test
	public void signInAndResetShowFieldErrorsAndSendNothing() {
		SignInActivity signIn = Robolectric.setupActivity(SignInActivity.class);
		click(signIn, R.id.button_signin);
		// Sign-in puts the field's name in front of the required message, unlike sign-up.
		assertEquals("Username " + signIn.getString(R.string.error_required), error(signIn, R.id.edit_name));
		assertEquals("Password " + signIn.getString(R.string.error_required), error(signIn, R.id.edit_password));
		type(signIn, R.id.edit_name, "someone");
		// 21 characters get the length error while the name now passes.
		type(signIn, R.id.edit_password, "abcdefghijklmnopqrstu");
		click(signIn, R.id.button_signin);
		assertNull(error(signIn, R.id.edit_name));
		assertEquals(signIn.getString(R.string.error_password_length), error(signIn, R.id.edit_password));

		ResetPasswordActivity reset = Robolectric.setupActivity(ResetPasswordActivity.class);
		click(reset, R.id.button_reset_password);
		assertEquals(reset.getString(R.string.error_required), error(reset, R.id.edit_email));
		// "a@b" is refused as an email, and the 3-letter passwords fail on length and on mismatch.
		type(reset, R.id.edit_email, "a@b");
		type(reset, R.id.edit_password, "abc");
		type(reset, R.id.edit_password_confirm, "abd");
		click(reset, R.id.button_reset_password);
		assertEquals(reset.getString(R.string.error_invalid_email), error(reset, R.id.edit_email));
		assertEquals(reset.getString(R.string.error_password_length), error(reset, R.id.edit_password));
		assertEquals(reset.getString(R.string.error_passwork_mismatch), error(reset, R.id.edit_password_confirm));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void wrongPasswordOrUnknownEmailIsRefused() throws Exception {
		String name = uniqueName("wp");
		newUser(name, "right1");
		SignInActivity signIn = Robolectric.setupActivity(SignInActivity.class);
		type(signIn, R.id.edit_name, name);
		type(signIn, R.id.edit_password, "wrong1");
		click(signIn, R.id.button_signin);
		// The toast comes only after the backend has answered, hence the wait.
		waitFor(() -> signIn.getString(R.string.signin_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(signIn).getNextStartedActivity());
		assertEquals("", PreferenceData.getStringPref("userId", app));

		ResetPasswordActivity reset = Robolectric.setupActivity(ResetPasswordActivity.class);
		type(reset, R.id.edit_email, uniqueName("nobody") + "@example.com");
		type(reset, R.id.edit_password, "newpass");
		type(reset, R.id.edit_password_confirm, "newpass");
		click(reset, R.id.button_reset_password);
		// This message is matched as literal text rather than read from resources.
		waitFor(() -> "Reset Password failed...".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(reset).getNextStartedActivity());
	}

	@Test
	public void duplicateUserNameIsRefused() throws Exception {
		String name = uniqueName("du");
		newUser(name, "first1");
		SignUpActivity signUp = signUpForm(name, "second2");
		// A new email leaves the user name as the only clash.
		type(signUp, R.id.edit_email, uniqueName("other") + "@example.com");
		click(signUp, R.id.button_signup);
		waitFor(() -> "User name is already taken".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(signUp).getNextStartedActivity());
		// signedIn stays false, so nothing of the refused account was stored.
		assertFalse(PreferenceData.getBoolPref("signedIn", app));
	}
}
