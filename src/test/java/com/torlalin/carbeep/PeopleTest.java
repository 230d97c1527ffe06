/*
 * Drives the friend features end to end as a signed-in user under Robolectric, with other users
 * made through the AppTestBase helpers and backend pages called directly to set up or read server
 * state. Each test reaches a screen (the plate search grid, the drawer's friends list or a
 * friend's profile), taps through it, then checks both the local friends table through status and
 * the server's list through backendFriends. Most actions finish on background work, so checks poll
 * with waitFor rather than assert at once. signedIn runs before every test and sets me, which
 * every helper reads.
 */
package com.torlalin.carbeep;

import static com.torlalin.carbeep.SearchTest.cell;
import static com.torlalin.carbeep.SearchTest.clickMenu;
import static com.torlalin.carbeep.SearchTest.openHost;
import static com.torlalin.carbeep.SearchTest.other;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.fragment.ChatsFragment;
import com.torlalin.carbeep.objects.PreferenceData;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Locale;

/** People: a user's profile, add friend and unfriend, block and unblock, and the friends list. */
public class PeopleTest extends AppTestBase {

	/**
	 * Id of the signed-in user; the owner in every local friends lookup and every backend query
	 * here.
	 */
	private String me;

	@Before
	public void signedIn() throws Exception {
		SearchTest.prepareDevice(app);
		String name = uniqueName("me");
		// The id from newUser is stored in me before signIn uses it, so helpers see the same user
		// the app signed in.
		signIn(me = newUser(name, "secret1"), name, "secret1");
		// Stored before any screen opens, so every test's searches start from the same maximum age
		// of 110.
		PreferenceData.setIntPref("showMaxAge", app, 110);
	}

	/** 0 friend, 1 blocked friend, 2 unknown, 3 blocked unknown in the local friends table; -1 no row. */
	private int status(String friend) {
		// The checks run in this order and the first true one decides; a blocked unknown fails the
		// first three and gives 3, and a user with no local row gives -1.
		return DatabaseFunctions.isFriend(friend, me) ? 0 : DatabaseFunctions.isFriendBlocked(friend, me) ? 1
				: DatabaseFunctions.isUnknownNotBlocked(friend, me) ? 2 : DatabaseFunctions.isUnknownBlocked(friend, me) ? 3 : -1;
	}

	/** The backend's friend list of this user, as "id:blocked" entries. */
	private String backendFriends() throws Exception {
		// Read live from the server on each call, so it shows what the app's requests left there.
		JSONArray list = backend("GetMyFriendList.aspx?userid=" + me).getJSONArray("FriendList");
		String ids = "";
		// Each entry ends with a space that trim removes, so two friends give "12:false 13:true"
		// and no friends give "", which the tests compare against.
		for (int i = 0; i < list.length(); i++)
			ids += list.getJSONObject(i).getInt("ID") + ":" + list.getJSONObject(i).getBoolean("Blocked") + " ";
		return ids.trim();
	}

	/** Plate search for the plate, then a tap on the user's grid cell opens the profile. */
	private FriendProfileActivity profileFromSearch(String plate, String userName) throws Exception {
		HostActivity host = openHost().get();
		SearchTest.plateSearch(host, plate);
		GridView grid = (GridView) host.findViewById(R.id.grid_car_search);
		View view = cell(grid, userName);
		// The position is looked up by name, because the grid's order follows the server's
		// results.
		grid.performItemClick(view, SearchTest.position(grid, userName), 0);
		// The item click only records the started intent on the host's shadow; openProfile builds
		// the activity from it.
		return openProfile(shadowOf(host).getNextStartedActivity());
	}

	private static FriendProfileActivity openProfile(Intent intent) throws Exception {
		// Fails early if the tap started some other screen, before building the profile from the
		// intent.
		assertEquals(FriendProfileActivity.class.getName(), intent.getComponent().getClassName());
		final FriendProfileActivity profile = Robolectric.buildActivity(FriendProfileActivity.class, intent).setup().get();
		// The city stays empty until the profile's data arrives, so once it has text later
		// assertions see the loaded profile.
		waitFor(() -> ((TextView) profile.findViewById(R.id.text_city)).getText().length() > 0);
		return profile;
	}

	/** Taps the drawer's icon (image_chat, image_friend, ...). */
	private static void drawer(Activity host, int icon) {
		((ListView) host.findViewById(R.id.list_drawer)).getChildAt(0).findViewById(icon).performClick();
		// Runs queued main-thread work, such as the fragment switch the icon starts, before the
		// caller looks at the screen.
		ShadowLooper.idleMainLooper();
	}

	private static ListView friendsList(Activity host, int count) throws Exception {
		final ListView list = (ListView) host.findViewById(R.id.list_requests);
		// Waits for an adapter with exactly count rows; with count 0 it waits for an empty
		// adapter, not for a missing one.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	/** Taps a friend in the list and picks an entry of the options dialog. */
	private static void friendOption(ListView list, int position, int option) {
		// The tap on a row opens an options dialog; the tests' inline comments name its entries as
		// 0 Chat, 1 View profile, 2 Block, 3 Unfriend.
		shadowOf(list).performItemClick(position);
		ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_options);
		shadowOf(options).performItemClick(option);
		ShadowLooper.idleMainLooper();
	}

	private static void confirm() {
		// Only valid after an action that showed a confirmation, as it presses the positive button
		// of the latest alert dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private void waitForStatus(final String friend, final int status) throws Exception {
		// Polls the local table, which changes only after the app's server request returns.
		waitFor(() -> status(friend) == status);
	}

	@Test
	public void profileShowsTheUserWithCarsAndNeighbours() throws Exception {
		// A unique plate prefix: Ann's cars get suffixes 1 and 2 and Bea's 3, so one plate search
		// finds both users.
		String plate = uniqueName("PR"), ann = uniqueName("ann"), bea = uniqueName("bea");
		Calendar today = Calendar.getInstance(); // Ann's 35th birthday
		// The birth date is today 35 years back, in M/D/YYYY, so the profile must read 35 on the
		// birthday itself, not 34.
		String annId = other(ann, plate + "1", (today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.DATE) + "/" + (today.get(Calendar.YEAR) - 35));
		// Ann's second car, colour 1, after the first one other created with the plate ending in
		// 1.
		backend("AddCar.aspx?userid=" + annId + "&color=1&Year=2010&Platenumber=" + plate + "2&Brandid=1&Model=A4");
		other(bea, plate + "3", "1/1/1990");
		FriendProfileActivity profile = profileFromSearch(plate, ann);
		assertEquals("Ann Lee", text(profile, R.id.text_name));
		assertEquals("35 years old", text(profile, R.id.text_age));
		assertEquals("Germany", text(profile, R.id.text_country));
		assertEquals("Berlin", text(profile, R.id.text_city));
		// The regex needs a point as decimal separator and a value from 1 to below 2 km.
		assertTrue(text(profile, R.id.text_nearby).matches("Nearby\n1\\.\\d+ km"));
		assertEquals("I am in a Beep me mood", text(profile, R.id.text_actionbar_mood));
		assertEquals(R.drawable.mood_beep_me, shadowOf(((ImageView) profile.findViewById(R.id.image_actionbar_mood))
				.getDrawable()).getCreatedFromResId());
		assertEquals("Offline", text(profile, R.id.text_online));
		// "1/2" counts Ann's two cars; next shows the Audi with a black swatch and previous
		// returns to the first.
		assertEquals("1/2", text(profile, R.id.text_car_index));
		assertEquals("BMW | X5\n2015", text(profile, R.id.text_car_name));
		assertEquals("car plate | " + plate + "1", text(profile, R.id.text_plate_number));
		assertEquals(0xFFD32F2F, swatch(profile));
		profile.findViewById(R.id.image_next).performClick();
		assertEquals("Audi | A4\n2010", text(profile, R.id.text_car_name));
		assertEquals(0xFF000000, swatch(profile));
		profile.findViewById(R.id.image_previous).performClick();
		assertEquals("1/2", text(profile, R.id.text_car_index));

		// The menu's next and previous actions step between the users the plate search found, so
		// the plate moves to Bea's car and back.
		clickMenu(profile, R.id.action_next);
		waitFor(() -> text(profile, R.id.text_plate_number).equals("car plate | " + plate + "3"));
		clickMenu(profile, R.id.action_previous);
		waitFor(() -> text(profile, R.id.text_plate_number).equals("car plate | " + plate + "1"));
		profile.findViewById(R.id.image_profile).performClick();
		// Tapping the photo opens the image viewer with the picture URL the server holds for Ann.
		Intent image = shadowOf(profile).getNextStartedActivity();
		assertEquals(ViewImageActivity.class.getName(), image.getComponent().getClassName());
		assertEquals(backend("GetProfileByDeviceID.aspx?userid=" + annId).getJSONObject("Result").getString("ProfilePic"),
				image.getStringExtra("imageUrl"));
		// Building the viewer from that intent checks it starts with it.
		Robolectric.buildActivity(ViewImageActivity.class, image).setup();
	}

	@Test
	public void distancesShowWithADecimalCommaAndSouthAndWestOfZero() throws Exception {
		Locale locale = Locale.getDefault();
		// The default locale is saved first and restored in finally, so other tests keep their
		// own.
		Locale.setDefault(Locale.GERMANY);
		try {
			String plate = uniqueName("DI"), ann = uniqueName("ann"), annId = other(ann, plate, "1/1/1990");
			HostActivity host = openHost().get();
			SearchTest.plateSearch(host, plate);
			GridView grid = (GridView) host.findViewById(R.id.grid_car_search);
			View view = cell(grid, ann);
			// The grid cell still shows a decimal point under the German locale.
			assertTrue(((TextView) view.findViewById(R.id.text_distance)).getText().toString().matches("1\\.\\d+ km"));

			// Ann and this device both move to negative latitude and longitude about 1 km apart,
			// so distance is worked out south and west of zero.
			backend("UpdateLocation.aspx?userid=" + annId + "&latitude=-34.61&longitude=-58.39");
			PreferenceData.setFloatPref("lat", app, -34.60f); // this device in Buenos Aires too
			PreferenceData.setFloatPref("lng", app, -58.38f);
			grid.performItemClick(view, SearchTest.position(grid, ann), 0);
			// The profile, unlike the grid cell, shows the distance with a decimal comma.
			assertTrue(text(openProfile(shadowOf(host).getNextStartedActivity()), R.id.text_nearby).matches("Nearby\n1,\\d+ km"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int swatch(Activity activity) {
		// The colour view must hold a ColorDrawable; any other drawable makes this cast throw.
		return ((ColorDrawable) ((ImageView) activity.findViewById(R.id.image_color)).getDrawable()).getColor();
	}

	@Test
	public void addFriendThenUnfriend() throws Exception {
		String plate = uniqueName("AF"), ann = uniqueName("ann");
		String annId = other(ann, plate, "1/1/1990");
		FriendProfileActivity profile = profileFromSearch(plate, ann);
		assertEquals("Add to friends", text(profile, R.id.text_add_friend));
		// The same layout toggles: the first tap adds Ann, and its label turns to Unfriend once
		// the request returns.
		profile.findViewById(R.id.layout_add_friend).performClick();
		waitFor(() -> text(profile, R.id.text_add_friend).equals("Unfriend"));
		assertEquals(0, status(annId));
		assertEquals(annId + ":false", backendFriends());

		profile.findViewById(R.id.layout_add_friend).performClick();
		waitFor(() -> text(profile, R.id.text_add_friend).equals("Add to friends"));
		// After unfriending, the local row stays as an unknown (2) rather than being removed,
		// while the server list empties.
		assertEquals(2, status(annId));
		assertEquals("", backendFriends());
	}

	@Test
	public void blockAndUnblockInTheFriendsListAndOnTheProfile() throws Exception {
		String ann = uniqueName("ann"), annId = other(ann, uniqueName("BL"), "1/1/1990");
		// Ann adds this user from her side, so the friends list has her as its only row.
		backend("AddFriend.aspx?from_id=" + annId + "&to_id=" + me); // on Ann's phone
		HostActivity host = openHost().get();
		drawer(host, R.id.image_friend);
		friendOption(friendsList(host, 1), 0, 2); // Block
		confirm();
		waitForStatus(annId, 1);
		assertEquals(annId + ":true", backendFriends());
		// This menu item switches the list to blocked friends, where Ann is now the only row.
		clickMenu(host, R.id.action_blocked_friends);
		ListView list = friendsList(host, 1);
		list.getChildAt(0).findViewById(R.id.button_unblock).performClick();
		confirm();
		waitForStatus(annId, 0);
		assertEquals(annId + ":false", backendFriends());

		// A second press switches back to the friends list, where the unblocked Ann is again one
		// row.
		clickMenu(host, R.id.action_blocked_friends);
		friendOption(friendsList(host, 1), 0, 1); // View profile
		FriendProfileActivity profile = openProfile(shadowOf(host).getNextStartedActivity());
		// The profile's block button cycles friend 0 to 1 and back; after an unfriend it cycles
		// unknown 2 to 3 and back, and reads Unblock while blocked.
		View block = profile.findViewById(R.id.button_block);
		block.performClick();
		waitForStatus(annId, 1);
		waitFor(() -> text(profile, R.id.button_block).equals("Unblock"));
		block.performClick();
		waitForStatus(annId, 0);
		profile.findViewById(R.id.layout_add_friend).performClick(); // Unfriend
		waitForStatus(annId, 2);
		block.performClick();
		waitForStatus(annId, 3);
		assertEquals("", backendFriends());
		waitFor(() -> text(profile, R.id.button_block).equals("Unblock"));
		block.performClick();
		waitForStatus(annId, 2);
		// Once unblocked, no blocked unknown is left on the server either.
		assertEquals(0, backend("GetMyFriendList.aspx?userid=" + me).getJSONArray("NoneFriendBlockedList").length());
	}

	@Test
	public void friendsListSearchesTogglesBlockedAndOpensChatAndProfile() throws Exception {
		String alice = uniqueName("alice"), bob = uniqueName("bob");
		String aliceId = other(alice, uniqueName("FR"), "1/1/1990"), bobId = other(bob, uniqueName("FR"), "1/1/1990");
		backend("AddFriend.aspx?from_id=" + aliceId + "&to_id=" + me);
		backend("AddFriend.aspx?from_id=" + bobId + "&to_id=" + me);
		HostActivity host = openHost().get();
		drawer(host, R.id.image_chat);
		drawer(host, R.id.image_friend);
		ListView list = friendsList(host, 2);
		// Alice is expected in the first row, before Bob.
		assertEquals(alice, ((TextView) list.getChildAt(0).findViewById(R.id.text_user_name)).getText().toString());

		RoboMenu menu = new RoboMenu(host);
		// RoboMenu collects the host's options menu, so its search action view can be driven
		// directly; setQuery with false filters without submitting.
		host.onCreatePanelMenu(0, menu);
		((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("BO", false);
		// The filter applies after queued main-thread work runs, leaving one row.
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(bob, ((TextView) list.getChildAt(0).findViewById(R.id.text_user_name)).getText().toString());
		((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("", false);
		// Clearing the query brings both rows back.
		assertEquals(2, list.getAdapter().getCount());

		clickMenu(host, R.id.action_blocked_friends);
		// With nobody blocked the blocked list is empty and shows the empty text.
		friendsList(host, 0);
		assertEquals(host.getString(R.string.no_blocked_contacts), text(host, R.id.text_empty));
		clickMenu(host, R.id.action_blocked_friends);

		// Option 0 on row 1 starts a chat with Bob, passing his id and user name.
		friendOption(friendsList(host, 2), 1, 0); // Chat
		Intent chat = shadowOf(host).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(bobId, chat.getStringExtra("userId"));
		assertEquals(bob, chat.getStringExtra("myFriendUserName"));
		// The host shows the chats fragment after the chat option.
		assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.frameLayout_host) instanceof ChatsFragment);

		drawer(host, R.id.image_friend);
		friendOption(friendsList(host, 2), 1, 1); // View profile
		FriendProfileActivity profile = openProfile(shadowOf(host).getNextStartedActivity());
		// The profile opened from the list shows Unfriend because Bob is a friend.
		assertEquals("Unfriend", text(profile, R.id.text_add_friend));
	}

	@Test
	public void friendsListOptionsActOnTheRowAfterASearchAndAnUnfriend() throws Exception {
		String ann = uniqueName("ann"), bob = uniqueName("bob"), cat = uniqueName("cat");
		String annId = other(ann, uniqueName("FO"), "1/1/1990");
		for (String id : new String[] { annId, other(bob, uniqueName("FO"), "1/1/1990"), other(cat, uniqueName("FO"), "1/1/1990") })
			backend("AddFriend.aspx?from_id=" + id + "&to_id=" + me);
		HostActivity host = openHost().get();
		drawer(host, R.id.image_friend);
		ListView list = friendsList(host, 3);
		RoboMenu menu = new RoboMenu(host);
		host.onCreatePanelMenu(0, menu);
		SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
		// With the query set to Cat's name only her row remains, so position 0 must act on the
		// filtered row, not on the first row of the full list.
		search.setQuery(cat, false);
		friendOption(list, 0, 1); // View profile
		assertEquals(cat, shownName(openProfile(shadowOf(host).getNextStartedActivity())));

		search.setQuery(ann, false);
		friendOption(list, 0, 3); // Unfriend
		confirm();
		waitForStatus(annId, 2);
		// After Ann's unfriend and a cleared query two rows remain; row 1's name is read from a
		// freshly built view and the option must open that same user.
		search.setQuery("", false);
		assertEquals(2, list.getAdapter().getCount());
		String second = ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.text_user_name)).getText().toString();
		friendOption(list, 1, 1);
		assertEquals(second, shownName(openProfile(shadowOf(host).getNextStartedActivity())));
	}

	@Test
	public void friendsRowsShowTheirOwnStateInADecimalCommaLocale() throws Exception {
		String ann = uniqueName("ann"), bea = uniqueName("bea"), bob = uniqueName("bob");
		// Bob is made with newUser rather than other, and never becomes a friend.
		String annId = other(ann, uniqueName("DC"), "1/1/1990"), beaId = other(bea, uniqueName("DC"), "1/1/1990"), bobId = newUser(bob, "secret1");
		backend("AddFriend.aspx?from_id=" + annId + "&to_id=" + me);
		backend("AddFriend.aspx?from_id=" + beaId + "&to_id=" + me);
		// This user blocks Bea, a friend, and Bob, who is not one.
		backend("BlockFriend.aspx?from_id=" + me + "&to_id=" + beaId);
		backend("BlockFriend.aspx?from_id=" + me + "&to_id=" + bobId);
		HostActivity host = openHost().get();
		// Bob gets a local row as a blocked unknown, since he was never a friend.
		DatabaseFunctions.addFriend(bobId, me, bob, DatabaseFunctions.UNKNOWN_BLOCKED, "", -1.0, "Male", "", -1);
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			drawer(host, R.id.image_friend);
			// The friends list shows Ann only; the blocked Bea is left out.
			View row = friendsList(host, 1).getChildAt(0);
			// Under the German locale the row's distance still uses a point.
			assertTrue(((TextView) row.findViewById(R.id.text_distance)).getText().toString().matches("1\\.\\d+ km"));
		} finally {
			Locale.setDefault(locale);
		}
		clickMenu(host, R.id.action_blocked_friends);
		ListView list = friendsList(host, 2);
		// Bob's row view is passed back as the reused view for Bea's position 0, so nothing set
		// for Bob may carry over: Bea's unfriend button shows and her name replaces his.
		View row = list.getAdapter().getView(1, null, list); // Bob's row, reused for Bea's as the list scrolls back
		list.getAdapter().getView(0, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.button_unfriend).getVisibility());
		assertEquals(bea, ((TextView) row.findViewById(R.id.text_block_name)).getText().toString());
	}

	private static String shownName(FriendProfileActivity profile) {
		// The name shown is the title in the profile's custom action bar.
		return ((TextView) profile.getSupportActionBar().getCustomView().findViewById(R.id.text_actionbar_title)).getText().toString();
	}

	@Test
	public void friendsSyncFollowsTheBackendsFriendsAndBlocks() throws Exception {
		String[] id = new String[4]; // a friend; a blocked friend; a friend who leaves; a blocked friend who leaves
		for (int i = 0; i < 4; i++) {
			id[i] = newUser(uniqueName("fs"), "secret1");
			backend("AddFriend.aspx?from_id=" + id[i] + "&to_id=" + me);
		}
		// This user blocks the second and fourth, so the friends list shows only the first and
		// third.
		backend("BlockFriend.aspx?from_id=" + me + "&to_id=" + id[1]);
		backend("BlockFriend.aspx?from_id=" + me + "&to_id=" + id[3]);
		HostActivity host = openHost().get();
		drawer(host, R.id.image_friend);
		friendsList(host, 2);
		assertEquals("0 1 0 1", status(id[0]) + " " + status(id[1]) + " " + status(id[2]) + " " + status(id[3]));

		// The third and fourth leave on the server; leaving the friends screen and opening it
		// again makes the app read the server once more, turning them into an unknown (2) and a
		// blocked unknown (3).
		backend("UnfriendUser.aspx?from_id=" + id[2] + "&to_id=" + me);
		backend("UnfriendUser.aspx?from_id=" + id[3] + "&to_id=" + me);
		drawer(host, R.id.image_search);
		drawer(host, R.id.image_friend);
		friendsList(host, 1);
		assertEquals("0 1 2 3", status(id[0]) + " " + status(id[1]) + " " + status(id[2]) + " " + status(id[3]));
	}
}
