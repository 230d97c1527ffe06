/*
 * Runs the chat feature end to end against a local XMPP server and the backend. The app's
 * XMPPChatService logs in as the signed-in user, and a plain Smack connection stands in for each
 * other user's phone. Each test creates users and a friendship through inherited helpers, starts
 * the service, and then drives messages either from a phone connection or from the app's screens.
 * It checks the stored history, message statuses, notifications and the chats list. The service's
 * static connection state and the LocalBroadcastManager singleton carry over between tests, so
 * they are wiped before and after each one.
 */
package com.torlalin.carbeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.fragment.ChatsFragment;
import com.torlalin.carbeep.objects.Chat;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.service.XMPPChatService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Chat: XMPPChatService, created as the host creates it, logs in to prosody as the signed-in user;
 * the other users are plain Smack 3.2.1 clients standing for their phones.
 */
public class ChatTest extends AppTestBase {

	private static final String PASSWORD = "secret1";
	/**
	 * Packet id that marks a message as a beep; the tests send and expect beeps under this exact
	 * id.
	 */
	private static final String BEEP_ID = "70E1EA9B-4CB4-4EED-80E7-106059E4C78F";
	/**
	 * Every phone connection opened by phone(), kept so stopChat can disconnect each one.
	 */
	private final List<XMPPConnection> phones = new ArrayList<XMPPConnection>();
	private ServiceController<XMPPChatService> service;
	private NotificationManager notifications;
	/**
	 * Counts CHAT_ACTION_NOTIFICATION local broadcasts; the tests expect one per incoming packet,
	 * including duplicates and ones from blocked senders, so waiting on it tells when all sent
	 * packets were handled.
	 */
	private AtomicInteger handled;
	private String me, friend, friendName;

	@Before
	public void resetChat() throws Exception {
		// Clears the service's static connection, roster, configuration and listeners by
		// reflection, so a test never reuses a connection logged in by an earlier test.
		for (String name : new String[] { "mConnection", "mRoster", "mConfiguration", "mConnectionListener", "mRecieptListener" })
			setStatic(XMPPChatService.class, name, null);
		// Drops the LocalBroadcastManager singleton so receivers from earlier tests are gone;
		// count() below must run after this so it registers on the fresh instance.
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		ChatsFragment.myFriends = null;
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Registered before any service starts, so no notification broadcast can be missed.
		handled = count(XMPPChatService.CHAT_ACTION_NOTIFICATION);
	}

	@After
	public void stopChat() throws Exception {
		// Null when a test failed before starting the service.
		if (service != null)
			service.destroy();
		for (XMPPConnection phone : phones)
			phone.disconnect();
		// Runs work the destroy and disconnects posted to the main looper before the broadcast
		// singleton is discarded.
		ShadowLooper.idleMainLooper();
		setStatic(LocalBroadcastManager.class, "mInstance", null);
	}

	/** Me and a friend, made friends through the backend; me signed in with the friend stored as sign-in stores it. */
	private void friends(int friendStatus) throws Exception {
		String myName = uniqueName("me");
		friendName = uniqueName("fr");
		// Each name is made unique, so users from earlier runs on the same server and backend do
		// not collide.
		me = newUser(myName, PASSWORD);
		friend = newUser(friendName, PASSWORD);
		// The backend must link the two users first; the service's roster load then finds the
		// friend under friendName, as the first test asserts.
		assertEquals("ok", backend("AddFriend.aspx?from_id=" + me + "&to_id=" + friend).getString("Result"));
		signIn(me, myName, PASSWORD);
		// The database must be open before addFriend writes the friend row locally with the given
		// status.
		DatabaseFunctions.openDB(app);
		DatabaseFunctions.addFriend(friend, me, friendName, friendStatus, "", -1.0, "Male", "", -1);
	}

	private void startService() throws Exception {
		// create() runs the service's onCreate as the host would, which starts the login.
		service = Robolectric.buildService(XMPPChatService.class).create();
		// The roster is checked too, because tests that follow read roster entries and rely on the
		// friend being known.
		waitFor(() -> XMPPChatService.getConnection() != null && XMPPChatService.getConnection().isAuthenticated()
				&& XMPPChatService.getRoster() != null);
	}

	private XMPPConnection phone(String userId) throws Exception {
		// Port 5222 with service name localhost, so user ids map to jids of the form id@localhost,
		// as the assertions expect.
		XMPPConnection phone = new XMPPConnection(new ConnectionConfiguration("localhost", 5222, "localhost"));
		phone.connect();
		// Resource "phone" keeps this session apart from the app's own session for the same user.
		phone.login(userId, PASSWORD, "phone");
		phones.add(phone);
		return phone;
	}

	private static PacketCollector inbox(XMPPConnection phone) {
		// Only chat-type messages are collected; the delivery receipts the app sends back are not
		// caught. Create it before the app sends, or the message is missed.
		return phone.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
	}

	private static Message received(PacketCollector inbox) {
		// Waits up to 10000 ms, then fails the test with a message rather than a
		// NullPointerException further on.
		Message m = (Message) inbox.nextResult(10000);
		assertNotNull("the other phone received nothing", m);
		return m;
	}

	/** The other phone sends a chat message with a receipt request, as the app sends it. */
	private void send(XMPPConnection phone, String body, String id) {
		Message m = new Message(me + "@localhost", Message.Type.chat);
		m.setBody(body);
		// An explicit id lets tests repeat an id to check deduplication, or use BEEP_ID to send a
		// beep.
		m.setPacketID(id);
		// Adds the receipt request the app itself puts on outgoing messages.
		DeliveryReceiptManager.addDeliveryReceiptRequest(m);
		phone.sendPacket(m);
	}

	private AtomicInteger count(String localAction) {
		final AtomicInteger n = new AtomicInteger();
		// Registers on the current singleton and is never unregistered; resetChat's singleton
		// reset is what stops it counting in later tests.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				n.incrementAndGet();
			}
		}, new IntentFilter(localAction));
		return n;
	}

	private ActivityController<ChatActivity> openChat() {
		Intent intent = new Intent(app, ChatActivity.class).putExtra("myFriendUserName", friendName)
				.putExtra("userId", friend).putExtra("gender", "Male");
		// setup() takes the activity through create, start and resume, so the chat is visible and
		// bound to the friend from the extras.
		return Robolectric.buildActivity(ChatActivity.class, intent).setup();
	}

	private static void type(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.edit_message)).setText(text);
		// Clicking send stores the text and hands it to the service, just as tapping the button
		// does.
		chat.findViewById(R.id.button_send).performClick();
	}

	private static String title(ChatActivity chat) {
		// The title sits in the action bar's custom view, not in the standard title.
		return ((TextView) chat.getSupportActionBar().getCustomView().findViewById(R.id.text_actionbar_title)).getText().toString();
	}

	/** The status icon of the chat's last row, bound afresh. */
	private static int tick(ChatActivity chat) {
		ListView list = (ListView) chat.findViewById(R.id.list_chat);
		// A null convertView makes the adapter build the row fresh, so the icon reflects the
		// current status rather than a stale bound view.
		View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		// Returns the drawable's resource id, which can then be compared with R.drawable.pending,
		// tick or double_tick.
		return shadowOf(((ImageView) row.findViewById(R.id.image_message_status)).getDrawable()).getCreatedFromResId();
	}

	private List<Chat> history(String userId) {
		// Argument order is friend first, then the signed-in user.
		return DatabaseFunctions.getChatHistoryForFriendId(userId, me);
	}

	private Notification notification(int id) throws Exception {
		// Notifications are posted from the service's packet handling, so the test waits for one
		// with this id to appear.
		waitFor(() -> shadowOf(notifications).getNotification(id) != null);
		return shadowOf(notifications).getNotification(id);
	}

	private static String text(Notification n, String key) {
		return String.valueOf(n.extras.getCharSequence(key));
	}

	private static Intent opens(Notification n) {
		// The saved intent is what tapping the notification would start, so tests can launch it
		// themselves.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	private static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first search that returns the view itself if it matches, otherwise the first matching
	 * descendant, or null when none matches.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		// The instanceof test stops the loop at once for leaf views.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void serviceLogsInLoadsTheRosterAndStopsOnTheStopBroadcast() throws Exception {
		friends(DatabaseFunctions.FRIEND);
		// Counted before the service starts, so the first roster broadcast cannot be lost.
		AtomicInteger rosterUpdates = count(XMPPChatService.ACTION_ROSTER_UPDATED);
		startService();
		// The full jid carries a resource after the slash, so only the prefix is compared.
		assertTrue(XMPPChatService.getConnection().getUser().startsWith(me + "@localhost/"));
		assertEquals(friendName, XMPPChatService.getRoster().getEntry(friend + "@localhost").getName());
		waitFor(() -> rosterUpdates.get() > 0);

		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(XMPPChatService.CHAT_ACTION_SEND).putExtra(XMPPChatService.CHAT_ACTION, XMPPChatService.ACTION_TYPE_STOP));
		ShadowLooper.idleMainLooper();
		// The stop action in the broadcast makes the service stop itself instead of being stopped
		// by the test.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void sentTextIsPendingThenSentThenDeliveredByTheReceipt() throws Exception {
		friends(DatabaseFunctions.FRIEND);
		startService();
		XMPPConnection phone = phone(friend);
		PacketCollector inbox = inbox(phone);
		ChatActivity chat = openChat().get();
		type(chat, "hello there");
		Chat row = history(friend).get(0);
		// The app uses the row's millisecond time as the packet id, so the message on the wire
		// must carry this same id.
		String id = String.valueOf(row.getMessageTimeMill());
		// Status 2 is pending: stored but not yet sent, shown by the pending icon.
		assertEquals(2, row.getMessageStatus());
		assertEquals(R.drawable.pending, tick(chat));

		// Sending happens on the main looper, so nothing leaves until it runs.
		ShadowLooper.idleMainLooper();
		Message m = received(inbox);
		assertEquals("hello there", m.getBody());
		assertEquals(id, m.getPacketID());
		assertNotNull(m.getExtension("request", DeliveryReceipt.NAMESPACE));
		// Once the packet has gone out the status becomes 3, the single tick.
		assertEquals(3, DatabaseFunctions.getMessageStatus(friend, me, id));
		assertEquals(R.drawable.tick, tick(chat));

		// The receipt travels back as a normal-type message to the full jid it came from, naming
		// the original id.
		Message receipt = new Message(m.getFrom(), Message.Type.normal);
		receipt.addExtension(new DeliveryReceipt(id));
		phone.sendPacket(receipt);
		// Status 4, the double tick, comes from the receipt listener, asynchronously on the
		// server's reply.
		waitFor(() -> DatabaseFunctions.getMessageStatus(friend, me, id) == 4);
		assertEquals(R.drawable.double_tick, tick(chat));
	}

	@Test
	public void receivedTextShowsInTheOpenChatOrIsNotifiedWhenClosed() throws Exception {
		friends(DatabaseFunctions.FRIEND);
		startService();
		XMPPConnection phone = phone(friend);
		ActivityController<ChatActivity> open = openChat();
		ListView list = (ListView) open.get().findViewById(R.id.list_chat);
		send(phone, "are you there", "1500000000000");
		// Both counts are waited on, because the list and the database are updated separately.
		waitFor(() -> list.getAdapter().getCount() == 1 && history(friend).size() == 1);
		// With the chat open the message is stored as read (status 1) and no notification is
		// posted.
		assertEquals(1, history(friend).get(0).getMessageStatus());
		assertNull(shadowOf(notifications).getNotification(XMPPChatService.messageNotificationId));

		// Closing the chat fully means the service no longer sees an open chat for this friend, so
		// the next message is notified.
		open.pause().stop().destroy();
		send(phone, "call me", "1500000060000");
		Notification n = notification(XMPPChatService.messageNotificationId);
		// Status 0 marks a notified, unread message.
		assertEquals(0, history(friend).get(1).getMessageStatus());
		assertEquals(friendName, text(n, Notification.EXTRA_TITLE));
		assertEquals("call me", text(n, Notification.EXTRA_TEXT));
		Intent tap = opens(n);
		assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(friend, tap.getStringExtra("senderUserId"));
		assertEquals(friendName, tap.getStringExtra("senderName"));

		// Opening the chat from the tap intent marks the waiting message read, turning status 0
		// into 1.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, tap).setup().get();
		assertEquals(friendName, title(chat));
		assertEquals(2, ((ListView) chat.findViewById(R.id.list_chat)).getAdapter().getCount());
		assertEquals(1, history(friend).get(1).getMessageStatus());
	}

	@Test
	public void pendingMessageIsResentWithItsIdAfterLogin() throws Exception {
		friends(DatabaseFunctions.FRIEND);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager network = shadowOf(connectivity);
		NetworkInfo up = connectivity.getActiveNetworkInfo();
		// No active network, so the service created next cannot log in; the null connection
		// asserted below confirms it.
		network.setActiveNetworkInfo(null);
		service = Robolectric.buildService(XMPPChatService.class).create();
		ChatActivity chat = openChat().get();
		type(chat, "when you are back");
		// The message stays pending at status 2 because there is no connection.
		ShadowLooper.idleMainLooper();
		Chat row = history(friend).get(0);
		String id = String.valueOf(row.getMessageTimeMill());
		assertEquals(2, row.getMessageStatus());
		assertNull(XMPPChatService.getConnection());

		// The friend's phone listens before the network returns, so the resent message is caught.
		PacketCollector inbox = inbox(phone(friend));
		network.setActiveNetworkInfo(up);
		// The connectivity broadcast makes the service log in and resend pending rows, keeping
		// each row's original id.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		Message m = received(inbox);
		assertEquals(id, m.getPacketID());
		assertEquals("when you are back", m.getBody());
		// Status 3 shows the resend went through the normal send path.
		waitFor(() -> DatabaseFunctions.getMessageStatus(friend, me, id) == 3);
	}

	@Test
	public void beepsGoOutFromChatAndProfile() throws Exception {
		friends(DatabaseFunctions.FRIEND);
		startService();
		XMPPConnection phone = phone(friend);
		PacketCollector inbox = inbox(phone);
		ActivityController<ChatActivity> chat = openChat();
		chat.get().findViewById(R.id.button_beep).performClick();
		ShadowLooper.idleMainLooper();
		Message m = received(inbox);
		assertEquals(BEEP_ID, m.getPacketID());
		assertEquals("Beep!", m.getBody());
		// Outgoing beeps are stored with message type 3.
		assertEquals(3, history(friend).get(0).getMessageType());
		// The chat is closed first so the profile screen sends the next beep on its own.
		chat.pause().stop().destroy();

		Intent profile = new Intent(app, FriendProfileActivity.class).putExtra("userName", friendName).putExtra("searchUserId", friend);
		FriendProfileActivity friendProfile = Robolectric.buildActivity(FriendProfileActivity.class, profile).setup().get();
		friendProfile.findViewById(R.id.button_beep).performClick();
		ShadowLooper.idleMainLooper();
		// The profile sends under the same beep id and confirms with a toast instead of a chat
		// row.
		assertEquals(BEEP_ID, received(inbox).getPacketID());
		assertEquals("Beep sent", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void incomingBeepIsNotifiedWithSoundLightsAndVibration() throws Exception {
		friends(DatabaseFunctions.FRIEND);
		startService();
		send(phone(friend), "Beep!", BEEP_ID);
		Notification n = notification(XMPPChatService.beepNotificationId);
		Chat beep = history(friend).get(0);
		// Incoming beeps are stored as type 4 and stay unread (status 0) when notified.
		assertEquals(4, beep.getMessageType());
		assertEquals(0, beep.getMessageStatus());
		assertEquals(friendName, text(n, Notification.EXTRA_TITLE));
		assertEquals("Beeped you!", text(n, Notification.EXTRA_TEXT));
		// The beep notification uses the app's raw beep sound, addressed by package and resource
		// id.
		assertEquals("android.resource://com.torlalin.carbeep/" + R.raw.beep, String.valueOf(n.sound));
		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE, n.defaults);

		String stranger = newUser(uniqueName("st"), PASSWORD);
		XMPPConnection phone = phone(stranger);
		phone.getRoster().createEntry(me + "@localhost", "me", null); // asks to follow me: my roster gets an entry with no name
		// The sender must be in my roster before the beep, or it would go through the
		// unknown-sender path.
		waitFor(() -> XMPPChatService.getRoster().getEntry(stranger + "@localhost") != null);
		send(phone, "Beep!", BEEP_ID);
		// The beep notification is replaced in place; two beeps from two senders give the
		// aggregate text.
		waitFor(() -> text(shadowOf(notifications).getNotification(XMPPChatService.beepNotificationId), Notification.EXTRA_TEXT).equals("2 new beeps from 2 users"));
	}

	@Test
	public void unknownSenderIsFetchedAndStoredAsUnknownAndNamed() throws Exception {
		friends(DatabaseFunctions.FRIEND);
		startService();
		String strangerName = uniqueName("st");
		String stranger = newUser(strangerName, PASSWORD);
		XMPPConnection phone = phone(stranger);
		send(phone, "who am i", "1500000000000");
		// Before the sender's details are fetched, the notification title falls back to "Unknown".
		assertEquals("Unknown", text(notification(XMPPChatService.messageNotificationId), Notification.EXTRA_TITLE));
		// The fetched sender is stored with the unknown status, not as a friend, together with
		// their real name.
		waitFor(() -> DatabaseFunctions.isUnknownNotBlocked(stranger, me));
		assertEquals(strangerName, DatabaseFunctions.getFriendNameForUserId(stranger, me));

		send(phone, "hello?", "1500000060000");
		// Two handled packets means the second message came after the name was stored, so its
		// notification uses the name.
		waitFor(() -> handled.get() == 2);
		Intent tap = opens(notification(XMPPChatService.messageNotificationId));
		assertEquals(strangerName, tap.getStringExtra("senderName"));
		assertEquals(strangerName, title(Robolectric.buildActivity(ChatActivity.class, tap).setup().get()));
	}

	@Test
	public void chatsListShowsFiltersOpensDeletesAndBlocks() throws Exception {
		friends(DatabaseFunctions.FRIEND);
		startService();
		send(phone(friend), "old news", "1500000000000");
		String otherName = uniqueName("ot");
		String other = newUser(otherName, PASSWORD);
		XMPPConnection otherPhone = phone(other);
		send(otherPhone, "first", "1600000000000");
		send(otherPhone, "latest", "1600000060000");
		// Three packets in all: one from the friend and two from the stranger, who also has to be
		// stored as unknown first.
		waitFor(() -> handled.get() == 3 && DatabaseFunctions.isUnknownNotBlocked(other, me));

		ActivityController<HostActivity> screen = Robolectric.buildActivity(HostActivity.class).setup();
		HostActivity host = screen.get();
		host.onDrawerItemClick(HostActivity.CHATS);
		// Lets the chats list finish loading before its rows are read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ListView list = (ListView) host.findViewById(R.id.list_requests);
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 is the newest chat; the stranger's last message, 1600000060000, is later than the
		// friend's 1500000000000.
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals(otherName, rowText(newest, R.id.text_user_name));
		assertEquals("latest", rowText(newest, R.id.text_last_message));
		// The unread badge counts the stranger's two messages.
		assertEquals("2", rowText(newest, R.id.text_total_unread_message));
		assertFalse(rowText(newest, R.id.text_message_time).isEmpty());
		assertEquals(friendName, rowText(list.getAdapter().getView(1, null, list), R.id.text_user_name));

		View decor = host.getWindow().getDecorView();
		decor.findViewById(R.id.action_search).performClick();
		SearchView search = find(decor, SearchView.class);
		// The first five characters of the friend's name keep only the friend's row, as the next
		// line expects.
		search.setQuery(friendName.substring(0, 5), false);
		assertEquals(1, list.getAdapter().getCount());
		search.setQuery("", false);
		assertEquals(2, list.getAdapter().getCount());

		list.performItemClick(null, 0, 0);
		// The row click starts ChatActivity; the test builds it from the intent that was actually
		// started.
		ActivityController<ChatActivity> open = Robolectric.buildActivity(ChatActivity.class, shadowOf(host).getNextStartedActivity()).setup();
		ChatActivity chat = open.get();
		assertEquals(otherName, title(chat));
		assertEquals(2, ((ListView) chat.findViewById(R.id.list_chat)).getAdapter().getCount());
		list.performItemClick(null, 1, 1); // the open chat gets the next row's intent
		// Delivered through newIntent to the chat already open, which must switch to the friend
		// and reload its one message.
		open.pause().newIntent(shadowOf(host).getNextStartedActivity()).resume();
		assertEquals(friendName, title(chat));
		assertEquals(1, ((ListView) chat.findViewById(R.id.list_chat)).getAdapter().getCount());

		// Option 1 on the friend's row toggles blocking; the first confirm blocks, both locally
		// and on the backend.
		chooseOption(list, 1, 1);
		waitFor(() -> DatabaseFunctions.isFriendBlocked(friend, me));
		assertEquals("Friend blocked", ShadowToast.getTextOfLatestToast());
		assertTrue(friendListEntry().getBoolean("Blocked"));
		// The same option on a blocked friend unblocks them, restoring plain friend status.
		chooseOption(list, 1, 1);
		waitFor(() -> DatabaseFunctions.isFriend(friend, me));
		assertEquals("Friend unblocked", ShadowToast.getTextOfLatestToast());
		assertFalse(friendListEntry().getBoolean("Blocked"));

		// Option 0 deletes the chat on row 0, the stranger's, removing its history but not the
		// friend's.
		chooseOption(list, 0, 0);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(history(other).isEmpty());
		assertEquals(1, history(friend).size());
		search.setQuery(otherName.substring(0, 5), false); // the deleted chat stays gone through a search
		assertEquals(0, list.getAdapter().getCount());

		search.setQuery("", false);
		screen.pause();
		// Deleted straight from the database while paused, so resume must reload the list rather
		// than keep the old rows.
		DatabaseFunctions.deleteChatForDeviceId(friend, me); // the last chat goes while the list is away
		screen.resume();
		assertEquals(0, list.getAdapter().getCount());
	}

	/** Long-presses a chats list row, picks an option of its dialog and confirms. */
	private static void chooseOption(ListView list, int row, int option) {
		// Calls the listener directly with a null view, as a long press would, with the row used
		// both as position and as id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		Dialog options = ShadowDialog.getLatestDialog();
		((ListView) options.findViewById(R.id.list_options)).performItemClick(null, option, option);
		// The positive button confirms, and the idle runs the action it posts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private JSONObject friendListEntry() throws Exception {
		// Index 0 is the friend, since this user has exactly one friend on the backend.
		return backend("GetMyFriendList.aspx?userid=" + me).getJSONArray("FriendList").getJSONObject(0);
	}

	@Test
	public void locationTimerSendsThePositionToTheBackendAndResumesAfterANetworkLoss() throws Exception {
		friends(DatabaseFunctions.FRIEND);
		String plate = uniqueName("P");
		// A car with a unique plate is needed so a plate search can find this user and report
		// their distance.
		assertEquals("ok", backend("AddCar.aspx?userid=" + me + "&color=1&Year=2010&Platenumber=" + plate + "&Brandid=1&Model=A").getString("Result"));
		deviceAt(52.52);
		startService();
		// The timer stores the last fix in preferences; the float compare works because both sides
		// are the same float conversion of the doubles set.
		waitFor(() -> PreferenceData.getFloatPref("lat", app) == 52.52f && PreferenceData.getFloatPref("lng", app) == 13.40f);

		String search = "SearchPlateNumbers.aspx?platenumber=" + plate + "&userid=" + friend + "&lat=52.5&lng=13.4&pageindex=0";
		waitFor(() -> backend(search).getJSONArray("Result").getJSONObject(0).getDouble("Distance") >= 0);
		// The search point is 0.02 degrees of latitude south, at the same longitude; at about
		// 111.2 km per degree that gives 2.22.
		assertEquals(2.22, backend(search).getJSONArray("Result").getJSONObject(0).getDouble("Distance"), 0.01);

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// The explicit no-connectivity extra, along with the null network, tells the service the
		// connection is lost.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		ShadowLooper.idleMainLooper();
		// Moving to 52.60 puts the car 0.10 degrees from the search point, about 11.1, which is
		// why the wait below checks for more than 11.
		deviceAt(52.60); // the car moves while offline
		shadowOf(connectivity).setActiveNetworkInfo(up);
		// Restoring the network must restart the timer, so the new position reaches the backend.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> backend(search).getJSONArray("Result").getJSONObject(0).getDouble("Distance") > 11);
	}

	/** GPS on, with a last known fix at the latitude and 13.40 east. */
	private void deviceAt(double latitude) {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(13.40);
		// The fix is stamped with the current time, which is what a new fix would carry.
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** The chat badge of the shown screen: its number, or "hidden". */
	private static String badge(HostActivity host) {
		// Idles the looper for one second first, so the badge reflects counts loaded in the
		// background.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		TextView number = (TextView) host.getWindow().getDecorView().findViewById(R.id.text_number);
		return number.getVisibility() == View.VISIBLE ? number.getText().toString() : "hidden";
	}

	@Test
	public void chatBadgeShowsTheUnreadCountAndOpensTheChats() throws Exception {
		friends(DatabaseFunctions.FRIEND);
		startService();
		HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		assertEquals("hidden", badge(host));
		send(phone(friend), "one", "1500000000000");
		// The badge appears only once the unread message is stored.
		waitFor(() -> badge(host).equals("1"));
		// The badge keeps the count across drawer switches to other screens.
		host.onDrawerItemClick(HostActivity.FRIENDS);
		assertEquals("1", badge(host));
		host.onDrawerItemClick(HostActivity.PROFILE);
		assertEquals("1", badge(host));

		((View) host.getWindow().getDecorView().findViewById(R.id.text_number).getParent()).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.frameLayout_host) instanceof ChatsFragment);
	}

	// ---- rules ----

	@Test
	public void messagesAndBeepsFromBlockedSendersAreDropped() throws Exception {
		friends(DatabaseFunctions.FRIEND_BLOCKED);
		String stranger = newUser(uniqueName("st"), PASSWORD);
		// The stranger is stored locally as an unknown but blocked sender.
		DatabaseFunctions.addFriend(stranger, me, "blocked stranger", DatabaseFunctions.UNKNOWN_BLOCKED, "", -1.0, "Male", "", -1);
		startService();
		XMPPConnection phone = phone(friend);
		send(phone, "let me in", "1500000000000");
		send(phone, "Beep!", BEEP_ID);
		send(phone(stranger), "me too", "1500000060000");
		// Waiting for all three handled packets proves each was processed, so the empty checks
		// below are not just early.
		waitFor(() -> handled.get() == 3);
		assertTrue(history(friend).isEmpty());
		assertTrue(history(stranger).isEmpty());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void aRepeatedPacketIdIsStoredOnce() throws Exception {
		friends(DatabaseFunctions.FRIEND);
		startService();
		XMPPConnection phone = phone(friend);
		send(phone, "once", "1500000000000");
		// The same id twice: only the first copy is stored, so two rows remain out of three sends.
		send(phone, "once", "1500000000000");
		send(phone, "twice", "1500000060000");
		waitFor(() -> handled.get() == 3);
		assertEquals(2, history(friend).size());
	}

	@Test
	public void unreadCountsArePerUserAndInTotal() throws Exception {
		friends(DatabaseFunctions.FRIEND);
		startService();
		XMPPConnection phone = phone(friend);
		send(phone, "one", "1500000000000");
		send(phone, "two", "1500000060000");
		send(phone, "Beep!", BEEP_ID);
		String other = newUser(uniqueName("ot"), PASSWORD);
		send(phone(other), "hi", "1500000120000");
		waitFor(() -> handled.get() == 4);
		// The friend's two messages plus the beep make 3; with the other user's 1 the total is 4.
		assertEquals(3, DatabaseFunctions.getTotalUnreadForFriendId(friend, me));
		assertEquals(1, DatabaseFunctions.getTotalUnreadForFriendId(other, me));
		assertEquals(4, DatabaseFunctions.getNotificationCount(me));

		// Opening the chat and replying marks the friend's messages read, leaving only the other
		// user's 1.
		type(openChat().get(), "my own");
		assertEquals(0, DatabaseFunctions.getTotalUnreadForFriendId(friend, me));
		assertEquals(1, DatabaseFunctions.getNotificationCount(me));
	}

	@Test
	public void notificationTakesItsThreeShapes() throws Exception {
		friends(DatabaseFunctions.FRIEND);
		startService();
		XMPPConnection phone = phone(friend);
		// One message from one sender: the title is the sender and the text is the message.
		send(phone, "first", "1500000000000");
		Notification one = notification(XMPPChatService.messageNotificationId);
		assertEquals(friendName, text(one, Notification.EXTRA_TITLE));
		assertEquals("first", text(one, Notification.EXTRA_TEXT));
		assertEquals(friend, opens(one).getStringExtra("senderUserId"));

		// A second message from the same sender keeps the sender as title, shows a count, and
		// still opens that chat.
		send(phone, "second", "1500000060000");
		waitFor(() -> handled.get() == 2);
		Notification several = notification(XMPPChatService.messageNotificationId);
		assertEquals(friendName, text(several, Notification.EXTRA_TITLE));
		assertEquals("2 new messages", text(several, Notification.EXTRA_TEXT));
		assertEquals(ChatActivity.class.getName(), opens(several).getComponent().getClassName());
		assertEquals(friend, opens(several).getStringExtra("senderUserId"));

		// A second sender switches to the app-wide shape, whose tap opens the host on the chats
		// list rather than any single chat.
		send(phone(newUser(uniqueName("ot"), PASSWORD)), "third", "1500000120000");
		waitFor(() -> handled.get() == 3);
		Notification users = notification(XMPPChatService.messageNotificationId);
		assertEquals("CarBeep", text(users, Notification.EXTRA_TITLE));
		assertEquals("3 new messages from 2 users", text(users, Notification.EXTRA_TEXT));
		Intent tap = opens(users);
		assertEquals(HostActivity.class.getName(), tap.getComponent().getClassName());
		HostActivity host = Robolectric.buildActivity(HostActivity.class, tap).setup().get();
		assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.frameLayout_host) instanceof ChatsFragment);
	}
}
