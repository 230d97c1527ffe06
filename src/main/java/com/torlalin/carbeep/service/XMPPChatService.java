/*
 * Runs in the background as an Android service that keeps one XMPP chat session open for the
 * signed-in user, passes messages and beeps between that session and in-process broadcasts, and
 * reports the device location to the server on a timer. onCreate starts the location timer, opens
 * the database, reads the credentials from preferences, registers a local receiver for send
 * requests and a system receiver for connectivity changes, and then connects on a worker thread.
 * After login, the message, receipt and roster listeners pass incoming packets to processMessage
 * or processBeep. Those methods broadcast to a per-user receiver, or store the item and post a
 * notification when no receiver is listening. Outgoing items go through printMessage, and a
 * 30-second timer resends pending database rows until none remain. The connection, roster and
 * receipt listener are static and are shared with other code through getConnection and getRoster.
 */
package com.torlalin.carbeep.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.torlalin.carbeep.ChatActivity;
import com.torlalin.carbeep.HostActivity;
import com.torlalin.carbeep.R;
import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.objects.Chat;
import com.torlalin.carbeep.objects.Global;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.utilities.JSONParser;
import com.torlalin.carbeep.utilities.Logcat;
import com.torlalin.carbeep.utilities.Utility;
import com.torlalin.carbeep.utilities.XMPPUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.json.JSONObject;

/**
 * Implements the Play Services location callbacks so that a LocationClient built with this service
 * as both callback and listener reports back to onConnected.
 */
public class XMPPChatService extends Service implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		LocationListener {
	public static final String tag = "XMPPChatService";
	private Thread chatThread;
	private String mUsername;
	private String mPassword;
	private Timer timerLocation;
	private Timer timerMessage;
	public static final String ACTION_ROSTER_UPDATED = "actionRosterUpdated";
	/**
	 * SERVER_NAME is used as the TCP host, the XMPP service name, the domain part of every JID and
	 * the HTTP host of the profile and location requests.
	 */
	public static final String SERVER_NAME = Global.SERVER;
	public static final String CARDATE_IP = Global.SERVER;
	/**
	 * 5222 is the standard XMPP client port.
	 */
	private static final int CARDATE_PORT = 5222;
	/**
	 * These fields are static so that getConnection and getRoster callers see the current session,
	 * and each initializeConnection run replaces them.
	 */
	private static ConnectionConfiguration mConfiguration;
	private static XMPPConnection mConnection;
	private static ConnectionListener mConnectionListener;
	private PacketListener mMessageListener;
	private PacketListener mPresenceListener;
	private static Roster mRoster;
	public static final int OFFLINE = 0;
	public static final int ONLINE = 1;
	public static final String CHAT_ACTION = "chatAction";
	public static final int ACTION_TYPE_MESSAGE = 1;
	public static final int ACTION_TYPE_STOP = 2;
	public static final int ACTION_TYPE_BEEP = 3;
	public static final String CHAT_USER_ID = "chatUserId";
	public static final String CHAT_MESSAGE = "chatMessage";
	public static final String CHAT_MESSAGE_BEEP = "chatMessageBeep";
	public static final String CHAT_STATUS_UPDATE = "chatStatusUpdate";
	public static final String CHAT_ACTION_SEND = "chatBroadcastSend";
	public static final String CHAT_ACTION_RECEIVE = "chatBroadcastReceive";
	public static final String CHAT_ACTION_NOTIFICATION = "chatBroadcastNotification";
	public static final String CHAT_DATA = "chatBroadcastData";
	/**
	 * 30000 ms is 30 seconds, used as both the first delay and the period of the delivery-check
	 * timer.
	 */
	private static final int MESSAGE_CHECK_INTERVAL = 30000;
	/**
	 * Stops startMessageDeleveryCheck from scheduling a second timer. It is reset whenever the
	 * timer is cancelled.
	 */
	private boolean messageDeleveryCheckRunning = false;
	public static final String CHAT_TIME = "Time";
	public static final int ONGOING_NOTIFICATION_ID = 1050;
	public static final String SENDER_USER_ID = "senderUserId";
	public static final String SENDER_NAME = "senderName";
	public static final String NOTIFICATION_TOTAL_MESSAGES = "totalMessagesReceived";
	public static final String NOTIFICATION_TOTAL_USER = "messageFromTotalUser";
	public static final int messageNotificationId = 12321;
	public static final int beepNotificationId = 12322;
	public static final String LOGIN_ACTION = "loginAction";
	public static final String FROM = "from";
	private LocationClient mLocationClient;
	/**
	 * Asks for a high-accuracy fix every 5000 ms and accepts one as often as every 16 ms. It is
	 * used by showMyLocation.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(5000).setFastestInterval(16)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	/**
	 * Keeps the last fix across timer rounds, so a round whose read fails reports the previous
	 * coordinates again.
	 */
	private LatLng latlng;
	private static ReceiptReceivedListener mRecieptListener;
	// Packet id that marks a beep instead of a text message
	private static final String BEEP_ID = "70E1EA9B-4CB4-4EED-80E7-106059E4C78F";
	/**
	 * Static user id read in onCreate. It is the node part of the login JID and the local side of
	 * every database call.
	 */
	private static String userId = "";

	/**
	 * Returning null means the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	static {
		// Register the delivery receipt extension provider
		ProviderManager.getInstance().addExtensionProvider(
				"received", "urn:xmpp:receipts",
				new DeliveryReceipt.Provider());

		// Register the delivery receipt request extension provider
		ProviderManager.getInstance().addExtensionProvider(
				"request",
				new DeliveryReceiptRequest().getNamespace(),
				new DeliveryReceiptRequest.Provider());
	}

	public XMPPChatService() {
		Logcat.e(tag, "constructor created");
	}

	/**
	 * Returns null before the first connect and after a failed connect attempt.
	 */
	public static XMPPConnection getConnection() {

		return mConnection;
	}

	@Override
	public void onCreate() {

		// The location timer starts before the credentials are read and runs whether or not the
		// XMPP connect succeeds.
		setLocationUpdater();
		Logcat.e(tag, "onCreate called");
		DatabaseFunctions.openDB(XMPPChatService.this);
		userId = PreferenceData.getStringPref("userId",
				XMPPChatService.this);
		mUsername = PreferenceData.getStringPref("userName",
				XMPPChatService.this);
		mPassword = PreferenceData.getStringPref("userPassword",
				XMPPChatService.this);

		// chatReceiver listens only to in-process broadcasts, while NetworkStateReceiver is
		// registered system-wide for connectivity changes. onDestroy unregisters both.
		try {
			LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver,
					new IntentFilter(CHAT_ACTION_SEND));
			registerReceiver(NetworkStateReceiver, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));
		} catch (Exception ex) {
			Logcat.e(tag,
					"onCreate RegisterChatReceiver Error : "
							+ ex.toString());
		}
		// The network I/O of connect and login runs off the main thread, because Android rejects
		// network calls on the main thread.
		startChatThread();

		super.onCreate();
	}

	private void connectLocationClient() {
		mLocationClient = new LocationClient(this, this, this);
		mLocationClient.connect();
	}

	/**
	 * Each call starts a fresh thread and overwrites chatThread. It is called from onCreate, from
	 * both close callbacks and from NetworkStateReceiver.
	 */
	private void startChatThread() {

		chatThread = new Thread(new Runnable() {

			@Override
			public void run() {

				initializeConnection();
			}
		});
		chatThread.start();
	}

	private void initializeConnection() {

		try {
			// Without a network it returns quietly. NetworkStateReceiver starts another attempt
			// once connectivity returns.
			if (!Utility.isOnline(XMPPChatService.this)) {
				return;
			}

			mConfiguration = new ConnectionConfiguration(SERVER_NAME,
					CARDATE_PORT, SERVER_NAME);

			// The listener is removed before the old connection is disconnected, so that its
			// connectionClosed callback does not start yet another connect thread.
			if (mConnection != null && mConnection.isConnected()) {
				mConnection.removeConnectionListener(mConnectionListener);
				mConnection.disconnect();
			}

			mConnection = new XMPPConnection(mConfiguration);

			try {
				mConnection.connect();
			} catch (XMPPException e) {
				// Setting the field to null makes isOnline, printMessage and NetworkStateReceiver
				// treat the session as down.
				if (mConnection != null)
					mConnection.disconnect();
				mConnection = null;
				Logcat.e("OnConnect", "XMPPException : " + e.toString());
				return;
			}

			// Removes the old listener object from the new connection, so at most one listener of
			// this kind is attached.
			if (mConnectionListener != null)
				mConnection.removeConnectionListener(mConnectionListener);

			mConnectionListener = new ConnectionListener() {

				@Override
				public void reconnectionSuccessful() {
					Logcat.e(tag, "reconnectionSuccessful");
				}

				@Override
				public void reconnectionFailed(Exception e) {
					Logcat.e(tag, "reconnectionFailed, Error : "
							+ e);
				}

				@Override
				public void reconnectingIn(int time) {
					Logcat.e(tag, "reconnectingIn, Time : " + time);
				}

				// Both close callbacks start a new connect thread. Any close that happens while
				// this listener is attached therefore leads to a reconnect attempt.
				@Override
				public void connectionClosedOnError(Exception e) {
					Logcat.e(tag,
							"connectionClosedOnError, Error : " + e);
					startChatThread();
				}

				@Override
				public void connectionClosed() {
					Logcat.e(tag, "connectionClosed");
					startChatThread();
				}
			};

			mConnection.addConnectionListener(mConnectionListener);

			try {
				Logcat.e(
						tag,

						userId + "@" + SERVER_NAME);

				if (mConnection.isConnected()) {
					// Logs in as userId@SERVER_NAME. If login throws, the connection stays open
					// but is not authenticated, and no listeners are installed.
					mConnection
							.login(userId + "@" + SERVER_NAME, mPassword);
					Logcat.e(
							tag,
							"After Login,Authenticated : "
									+ mConnection.isAuthenticated());

					// Announces this client as available, installs the packet listeners, and then
					// flushes any messages still pending in the database.
					Presence presence = new Presence(Presence.Type.available);
					mConnection.sendPacket(presence);
					listenToServer();
					checkMessageDelevery();
					Logcat.e(tag, "connected");
				}
			} catch (XMPPException ex) {
				Logcat.e("Login", "Error login : " + ex.toString());
			}
		} catch (Exception e) {
			Logcat.e("OnConnect", "Error in connection : " + e.toString());
		}
	}

	/**
	 * Makes the service a foreground service with notification id 1050, which opens HostActivity
	 * when tapped.
	 */
	private void showOngoing() {
		Notification notification = new Notification(R.drawable.ic_launcher,
				null, System.currentTimeMillis());

		Intent notificationIntent = new Intent(this, HostActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		notification.setLatestEventInfo(this, getText(R.string.app_name), "",
				pendingIntent);
		startForeground(ONGOING_NOTIFICATION_ID, notification);
	}

	/**
	 * Posts stopForeground to a handler on the main looper, so the call runs on the main thread
	 * whichever thread calls this method.
	 */
	private void stopOnGoing() {
		Handler mainHandler = new Handler(getMainLooper());

		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				stopForeground(true);
			}
		};
		mainHandler.post(myRunnable);
	}

	/**
	 * closeChat runs first, to cancel the timers and disconnect, and then the receivers are
	 * removed. An exception skips the remaining steps, but super.onDestroy still runs.
	 */
	@Override
	public void onDestroy() {
		try {
			closeChat();
			LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReceiver);
			unregisterReceiver(NetworkStateReceiver);
			stopOnGoing();
		} catch (Exception ex) {
			Logcat.e(tag,
					"onDestroy Exception : " + ex.toString());
		}

		super.onDestroy();
	}

	/**
	 * Installs the chat-message and receipt listeners and loads the roster. Every later roster
	 * change reloads it and broadcasts ACTION_ROSTER_UPDATED.
	 */
	private void listenToServer() {
		try {
			registerMessageListener();
			setDelieveryListener();
			setRoster();
			mRoster.addRosterListener(new RosterListener() {

				@Override
				public void presenceChanged(Presence presence) {
					Logcat.e("Rooster listner", "Persence changed");
					setRoster();
				}

				@Override
				public void entriesUpdated(Collection<String> addresses) {
					Logcat.e("Rooster listner", "entries updated");
					setRoster();
				}

				@Override
				public void entriesDeleted(Collection<String> addresses) {
					Logcat.e("Rooster listner", "entries deleted");
					setRoster();
				}

				@Override
				public void entriesAdded(Collection<String> addresses) {
					Logcat.e("Rooster listner", "entries added");
					setRoster();
				}
			});

		} catch (Exception ex) {
			Logcat.e(tag, "listenToServer Error : " + ex.toString());
		}

	}

	/**
	 * Called after each successful send. The first run comes 30 s later and then one every 30 s,
	 * and each run resends only while the signedIn preference is true.
	 */
	private void startMessageDeleveryCheck() {

		if (!messageDeleveryCheckRunning) {
			TimerTask checkMessageDeleveryTask = new TimerTask() {

				@Override
				public void run() {
					Logcat.e(tag,
							"startMessageDeleveryCheck in run");
					if (PreferenceData.getBoolPref("signedIn",
							XMPPChatService.this))
						checkMessageDelevery();
				}
			};
			timerMessage = new Timer();
			timerMessage.scheduleAtFixedRate(checkMessageDeleveryTask,
					MESSAGE_CHECK_INTERVAL, MESSAGE_CHECK_INTERVAL);
			messageDeleveryCheckRunning = true;
		}
	}

	/**
	 * The first run comes after 100 ms, then one every 6*1000*100 = 600000 ms, which is 10
	 * minutes. Each run builds and connects a new LocationClient, and onConnected does the actual
	 * report.
	 */
	private void setLocationUpdater() {
		try {
			Logcat.e(tag,
					"LocationUpdate : setLocationUpdate called");
			TimerTask locationUpdateTask = new TimerTask() {

				@Override
				public void run() {
					connectLocationClient();
				}
			};
			timerLocation = new Timer();
			timerLocation.scheduleAtFixedRate(locationUpdateTask, 100,
					6 * 1000 * 100);
		} catch (Exception e) {
			Logcat.e(tag,
					"setLocationUpdate Error : " + e.toString());
		}
	}

	public static Roster getRoster() {
		return mRoster;
	}

	/**
	 * Needs mConnection to be non-null. It refreshes the shared roster and tells in-process
	 * listeners that it changed.
	 */
	private void setRoster() {
		mRoster = mConnection.getRoster();

		Intent intent = new Intent(ACTION_ROSTER_UPDATED);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Sent after every incoming message or beep with a body, whether or not it was stored, so
	 * screens listening for CHAT_ACTION_NOTIFICATION can refresh that sender's entry.
	 */
	private void updateNotification(String userId) {
		Intent intentNotification = new Intent(CHAT_ACTION_NOTIFICATION);
		intentNotification.putExtra(CHAT_USER_ID, userId);
		Logcat.e(tag, "broadcasting for userId : " + userId);
		LocalBroadcastManager.getInstance(XMPPChatService.this)
				.sendBroadcast(intentNotification);
	}

	/**
	 * Turns each listed presence type into a message-style notification from the sender's full
	 * JID. Any other type posts nothing.
	 */
	private void processPresence(Presence msgp) {
		Logcat.e("Presence", msgp.toXML());
		String from = msgp.getFrom();
		if (msgp.getType().equals(Presence.Type.subscribe))
		{
			showMessageNotification(from, "You have " + "friend request");
		} else if (msgp.getType().equals(Presence.Type.subscribed))
		{
			showMessageNotification(from,
					"Your friend " + "request accepted");
		} else if (msgp.getType().equals(Presence.Type.unsubscribe))
		{
			showMessageNotification(from, "unsubscribe");
		} else if (msgp.getType().equals(Presence.Type.unsubscribed))
		{
			showMessageNotification(from, "unsubscribed");
		} else if (msgp.getType().equals(Presence.Type.unavailable)) {
			showMessageNotification(from, "unavailable");
		} else if (msgp.getType().equals(Presence.Type.available)) {
			showMessageNotification(from, "available");
		}
	}

	/**
	 * True only when a connection exists, is connected and has logged in.
	 */
	protected boolean isOnline() {
		return mConnection != null && mConnection.isConnected()
				&& mConnection.isAuthenticated();
	}

	/**
	 * Removes the resource part from the sender JID and keeps the part before '@' as the sender
	 * id. A packet whose id equals BEEP_ID goes to processBeep. Any other id is parsed as the
	 * sender's timestamp, and a non-numeric id throws NumberFormatException, which the packet
	 * listener catches and logs.
	 */
	private void processMessage(Message message) {
		if (message.getBody() != null) {
			String from = StringUtils.parseBareAddress(message.getFrom());
			String senderUserId = getUserId(from);
			String msg = message.getBody();

			if (message.getPacketID().equals(BEEP_ID)) {
				long time = System.currentTimeMillis();
				processBeep(msg, senderUserId, time);
			} else if (!DatabaseFunctions.isUserBlocked(senderUserId, userId)) {
				long time = Long.valueOf(message.getPacketID());
				// Deduplicates on sender, recipient and timestamp. The sender's resend timer
				// reuses the same packet id, so a repeated delivery is dropped here.
				if (!DatabaseFunctions.isMessageReceived(senderUserId, userId, "" + time)) {
					Logcat.e(tag, "userName : " + senderUserId);
					Logcat.e(tag, "Message : " + msg);

					// The action is per sender, for example "chatBroadcastReceive" + "42".
					// sendBroadcast returns true only if some receiver matched, meaning a chat
					// screen for that user is registered. In that case the row is stored with
					// status 1 and no notification is posted, otherwise it is stored with status 0
					// and a notification is posted.
					Intent chatIntent = new Intent(CHAT_ACTION_RECEIVE
							+ senderUserId);
					chatIntent.putExtra(CHAT_USER_ID, senderUserId);
					chatIntent.putExtra(CHAT_MESSAGE, msg);
					chatIntent.putExtra(CHAT_TIME, time);
					boolean broadcastReceived = LocalBroadcastManager.getInstance(
							XMPPChatService.this).sendBroadcast(chatIntent);
					if (!broadcastReceived) {
						addMessage2DB(senderUserId, msg, 0, time);
						showMessageNotification(senderUserId, msg);
					} else
						addMessage2DB(senderUserId, msg, 1, time);
				}
			}

			updateNotification(senderUserId);
		} else
			Logcat.e("XMPPChatDemoActivity ", "Message is null");
	}

	/**
	 * Beep packets carry BEEP_ID instead of a timestamp, so the caller passes the local receive
	 * time. Items from blocked senders are dropped, and otherwise the same per-sender broadcast
	 * decides between status 1 and status 0 with a notification.
	 */
	private void processBeep(String message, String senderUserId, long time) {

		if (DatabaseFunctions.isUserBlocked(senderUserId, userId))
			return;

		Intent chatIntent = new Intent(CHAT_ACTION_RECEIVE + senderUserId);
		chatIntent.putExtra(CHAT_MESSAGE_BEEP, message);
		chatIntent.putExtra(CHAT_TIME, time);
		boolean broadcastReceived = LocalBroadcastManager.getInstance(
				XMPPChatService.this).sendBroadcast(chatIntent);

		if (!broadcastReceived) {
			Logcat.e(tag, "beep BroadCast not received");
			addBeep(senderUserId, 0, time);
			showBeepNotification(senderUserId);
		} else {
			Logcat.e(tag, "beep BroadCast received");
			addBeep(senderUserId, 1, time);
		}
	}

	/**
	 * Stores the localized beep text with type code 4, where addMessage2DB uses 2. Any database
	 * exception is swallowed.
	 */
	private void addBeep(String senderDeviceId, int messageStatus, long time) {
		try {
			DatabaseFunctions.addChatMessage(senderDeviceId,
					userId, getString(R.string.beep_message), time + "",
					4, messageStatus, 1);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the text before the first '@', for example "42@host" gives "42". Input without '@'
	 * gives index -1, and substring then throws StringIndexOutOfBoundsException.
	 */
	private String getUserId(String from) {
		return from.substring(0, from.indexOf("@"));
	}

	/**
	 * Reads every pending row for this user and looks up its stored type. Rows of type
	 * ACTION_TYPE_MESSAGE are resent as text with their timestamp id, and rows of type
	 * ACTION_TYPE_BEEP are resent with BEEP_ID. Rows without data or of another type are skipped.
	 * Before each resend the recipient's current status is saved. When no rows remain, the timer
	 * is cancelled and the running flag is cleared.
	 */
	private void checkMessageDelevery() {
		try {
			ArrayList<Chat> pendingChats = DatabaseFunctions
					.getPendingMessages(userId);

			Logcat.e(tag,
					"Total pending chats : " + pendingChats.size());

			if (pendingChats.size() > 0) {
				for (Chat chat : pendingChats) {
					int[] messageData = DatabaseFunctions
							.getMessageTypeUserStatus(chat.getUserId(),
									userId,
									"" + chat.getMessageTimeMill());
					if (messageData == null)
						continue;
					int messageType = messageData[0];
					int userStatus = messageData[1];
					Logcat.e(tag,
							"saved messageType : " + messageType);
					Logcat.e(tag,
							"saved userStatus : " + userStatus);

					// getFriendStatus is saved before printMessage, so the row records the
					// recipient state at the time of this resend attempt.
					if (messageType == ACTION_TYPE_MESSAGE) {
						DatabaseFunctions.updateMessageUserStatus(chat.getUserId(),
								userId,
								"" + chat.getMessageTimeMill(),
								getFriendStatus(chat.getUserId()));
						printMessage(chat.getUserId(), chat.getMessage(),
								chat.getMessageTimeMill(), true);
					} else if (messageType == ACTION_TYPE_BEEP) {
						DatabaseFunctions.updateMessageUserStatus(chat.getUserId(),
								userId,
								"" + chat.getMessageTimeMill(),
								getFriendStatus(chat.getUserId()));
						printMessage(chat.getUserId(), chat.getMessage(),
								chat.getMessageTimeMill(), false);

					}
				}
			} else {
				Logcat.e(tag,
						"pending chats are 0");
				timerMessage.cancel();
				messageDeleveryCheckRunning = false;
				Logcat.e(tag,
						"timerMessage cancelled on checkMessageDelevery");
			}
		} catch (Exception e) {
			Logcat.e(tag,
					"checkMessageDelevery Exception : " + e.toString());
		}
	}

	/**
	 * timerLocation is set to null so that NetworkStateReceiver can start a new one. timerMessage
	 * is only cancelled, and clearing the flag lets startMessageDeleveryCheck build a new one. The
	 * connection listener is removed before disconnect so the close does not start a reconnect. A
	 * null mConnection throws here and is logged.
	 */
	private void closeChat() {
		try {
			if (timerLocation != null) {
				timerLocation.cancel();
				timerLocation = null;
				Logcat.e(tag, "TimerLocation canceled");
			}
			if (timerMessage != null) {
				timerMessage.cancel();
				messageDeleveryCheckRunning = false;
				Logcat.e(tag, "TimerMessage canceled");
			}
			unregisterMessageListener();
			unregisterPresenceListener();
			mConnection.removeConnectionListener(mConnectionListener);
			mConnection.disconnect();
		} catch (Exception e) {
			Logcat.e(tag, "closeChat Error : " + e.toString());
		}
	}

	/**
	 * Sends to receiverUserId@SERVER_NAME with a receipt request. A text message uses its
	 * timestamp as the packet id, which the receiver parses back as time and dedup key, and a beep
	 * uses BEEP_ID. If the session is down, nothing is sent and the row stays pending for the
	 * timer. After a send, the row is marked status 3, the timer is started and the chat screen is
	 * told.
	 */
	private void printMessage(String receiverUserId, String message, long time,
			boolean isMessage) {
		try {
			String user = receiverUserId + "@" + SERVER_NAME;
			Message msg = new Message(user, Message.Type.chat);
			msg.setBody(message);
			if (isMessage)
				msg.setPacketID(time + "");
			else
				msg.setPacketID(BEEP_ID);

			DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
			if (mConnection == null || !mConnection.isConnected()
					|| !mConnection.isAuthenticated()) {
				Logcat.e(tag,
						"Send message Connection is null!");
			}

			else {
				mConnection.sendPacket(msg);
				startMessageDeleveryCheck();
				DatabaseFunctions.updateMessageStatusForTime(msg.getPacketID(),
						userId, 3);
				sendMessageDeliveryBroadcast(receiverUserId, msg.getPacketID());
			}
		} catch (Exception e) {
			Logcat.e(tag,
					"printMessage Error : " + e.toString());
		}
	}

	/**
	 * Expects the extras CHAT_ACTION, CHAT_USER_ID, CHAT_MESSAGE and CHAT_TIME. An absent
	 * CHAT_ACTION reads as 0 and matches no case. ACTION_TYPE_STOP stops the service, which leads
	 * to onDestroy.
	 */
	private BroadcastReceiver chatReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getExtras().getInt(CHAT_ACTION);
			switch (type) {
			case ACTION_TYPE_MESSAGE:
				Logcat.e("Send message",
						"User Id : " + intent.getExtras().getString(CHAT_USER_ID));
				printMessage(intent.getExtras().getString(CHAT_USER_ID), intent
						.getExtras().getString(CHAT_MESSAGE), intent.getExtras()
						.getLong(CHAT_TIME), true);
				break;
			case ACTION_TYPE_STOP:
				XMPPChatService.this.stopSelf();
				break;
			case ACTION_TYPE_BEEP:
				Logcat.e("Send beep",
						"User Id : " + intent.getExtras().getString(CHAT_USER_ID));
				printMessage(intent.getExtras().getString(CHAT_USER_ID), intent
						.getExtras().getString(CHAT_MESSAGE), intent.getExtras()
						.getLong(CHAT_TIME), false);
				break;
			}
		}
	};

	/**
	 * Stores an incoming text with type code 2 and the given read status, where 0 means no chat
	 * screen took it. Database exceptions are swallowed.
	 */
	private void addMessage2DB(String senderId, String message,
			int messageStatus, long now) {
		try {
			DatabaseFunctions.addChatMessage(senderId,
					userId, message, now + "", 2,
					messageStatus, 1);
		} catch (Exception e) {
		}
	}

	/**
	 * The title comes from the friend table, then from the roster entry name, then from the
	 * localized unknown string. For a first-time sender, while online, it also starts GetProfile
	 * so the friend table has a name next time.
	 */
	private void showMessageNotification(String senderUserId, String message) {
		String senderName = DatabaseFunctions.getFriendNameForUserId(
				senderUserId, userId);

		if (senderName == null || senderName.isEmpty()) {
			senderName = getUserName(senderUserId);
			if (!DatabaseFunctions.isMsgReceivedFromUser(senderUserId, userId)) {
				Logcat.e(tag, "message received");
				if (Utility.isOnline(this)) {
					Logcat.e(tag, "is online");
					String url = "http://"
							+ SERVER_NAME
							+ "/cardate/GetProfileByDeviceID.aspx?userid="
							+ Uri.encode(senderUserId);
					new GetProfile(senderUserId).execute(url);
				}

			}

			if (senderName == null || senderName.isEmpty())
				senderName = getString(R.string.unknown);
		}

		// The text depends on unread totals. One message shows the name and text and opens
		// ChatActivity. Several messages from one user show a count, such as "3 new messages".
		// Several users get a summary, such as "5 new messages from 2 users", that opens
		// HostActivity.
		Bundle unread = DatabaseFunctions.getTotalUnreadMessages(userId);
		int totalUser = unread.getInt(NOTIFICATION_TOTAL_USER);
		int totalMessages = unread.getInt(NOTIFICATION_TOTAL_MESSAGES);

		NotificationManager notificationManager = (NotificationManager) XMPPChatService.this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(XMPPChatService.this);
		builder.setSmallIcon(R.drawable.ic_launcher);

		Intent chatIntent = null;
		if (totalMessages == 1) {
			builder.setContentTitle(senderName);
			builder.setContentText(message);

			chatIntent = new Intent(XMPPChatService.this, ChatActivity.class);
			chatIntent.putExtra(SENDER_USER_ID, senderUserId);
			chatIntent.putExtra(SENDER_NAME, senderName);
		} else if (totalMessages > 1) {
			if (totalUser == 1) {
				builder.setContentTitle(senderName);
				builder.setContentText(totalMessages + " new " + "messages");

				chatIntent = new Intent(XMPPChatService.this,
						ChatActivity.class);
				chatIntent.putExtra(SENDER_USER_ID, senderUserId);
				chatIntent.putExtra(SENDER_NAME, senderName);
			} else {
				builder.setContentTitle(getResources()
						.getString(R.string.app_name));
				builder.setContentText(totalMessages + " new " + "messages"
						+ " from " + totalUser + " " + "users");

				chatIntent = new Intent(XMPPChatService.this,
						HostActivity.class);
				chatIntent.putExtra("XMPPChatService", "XMPPChatService");
			}
		}

		// A random request code keeps each PendingIntent distinct. Without it, a match with flags
		// 0 would return the earlier intent with its old sender extras.
		PendingIntent pendIntent = PendingIntent.getActivity(
				XMPPChatService.this, getRequestCode(), chatIntent, 0);
		builder.setContentIntent(pendIntent);
		builder.setAutoCancel(true);

		if (PreferenceData.getBoolPref("notificationSound",
				XMPPChatService.this))
			builder.setDefaults(Notification.DEFAULT_ALL);
		else
			builder.setDefaults(Notification.DEFAULT_LIGHTS);

		Notification myNotication = builder.build();
		// The fixed id means each new message notification replaces the previous one.
		notificationManager.notify(messageNotificationId, myNotication);
	}

	/**
	 * Looks up the roster entry for userId@SERVER_NAME. With no roster it returns "". With no
	 * entry, the null entry throws and the catch returns "". An entry without a name returns null,
	 * which callers also check.
	 */
	public static String getUserName(String userId) {
		String senderName = "";
		try {
			if (mRoster != null) {
				RosterEntry userData = mRoster.getEntry(userId + "@"
						+ XMPPChatService.SERVER_NAME);
				senderName = userData.getName();
			}
		} catch (Exception e) {
			Logcat.e(tag,
					"getUserName Exception : " + e.toString());
			senderName = "";
		}
		return senderName;
	}

	/**
	 * Same layout as showMessageNotification, but it counts unread beeps and uses its own fixed
	 * id. A roster name equal to the user id, compared ignoring case, counts as unknown. When
	 * beepSound is set, it plays the raw beep resource with lights and vibration.
	 */
	private void showBeepNotification(String senderUserId) {
		Bundle unread = DatabaseFunctions.getTotalUnreadBeeps(userId);
		int totalUser = unread.getInt(NOTIFICATION_TOTAL_USER);
		int totalMessages = unread.getInt(NOTIFICATION_TOTAL_MESSAGES);

		NotificationManager notificationManager = (NotificationManager) XMPPChatService.this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(XMPPChatService.this);
		builder.setSmallIcon(R.drawable.ic_launcher);

		Intent chatIntent = null;
		String senderName = DatabaseFunctions.getFriendNameForUserId(
				senderUserId, userId);
		if (senderName == null || senderName.isEmpty()) {
			senderName = getUserName(senderUserId);
			if (senderName != null && senderName.equalsIgnoreCase(senderUserId))
				senderName = getString(R.string.unknown);

			if (senderName == null || senderName.isEmpty())
				senderName = getString(R.string.unknown);
		}
		if (totalMessages == 1) {
			builder.setContentTitle(senderName);
			builder.setContentText(getString(R.string.beep_message));

			chatIntent = new Intent(XMPPChatService.this, ChatActivity.class);
			chatIntent.putExtra(SENDER_USER_ID, senderUserId);
			chatIntent.putExtra(SENDER_NAME, senderName);
		} else if (totalMessages > 1) {
			if (totalUser == 1) {
				builder.setContentTitle(senderName);
				builder.setContentText(totalMessages + " new " + "beeps");

				chatIntent = new Intent(XMPPChatService.this,
						ChatActivity.class);
				chatIntent.putExtra(SENDER_USER_ID, senderUserId);
				chatIntent.putExtra(SENDER_NAME, senderName);
			} else {
				builder.setContentTitle(getResources()
						.getString(R.string.app_name));
				builder.setContentText(totalMessages + " new " + "beeps"
						+ " from " + totalUser + " " + "users");

				chatIntent = new Intent(XMPPChatService.this,
						HostActivity.class);
				chatIntent.putExtra("XMPPChatService", "XMPPChatService");
			}
		}

		PendingIntent pendIntent = PendingIntent.getActivity(
				XMPPChatService.this, getRequestCode(), chatIntent, 0);
		builder.setContentIntent(pendIntent);
		builder.setAutoCancel(true);

		if (PreferenceData.getBoolPref("beepSound", XMPPChatService.this)) {
			builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
			builder.setSound(Uri.parse("android.resource://" + getPackageName()
					+ "/" + R.raw.beep));
		} else
			builder.setDefaults(Notification.DEFAULT_LIGHTS);

		Notification myNotication = builder.build();
		notificationManager.notify(beepNotificationId, myNotication);
	}

	/**
	 * nextInt(900000) returns 0 to 899999, so adding 100 gives 100 to 900099.
	 */
	private static int getRequestCode() {
		Random rand = new Random();
		int min = 100, max = 900000;
		int randomNum = rand.nextInt(max) + min;
		return randomNum;
	}

	/**
	 * When a network is active, it restarts the location timer if closeChat cleared it, and
	 * reconnects if the user is signed in and not connected. When the system reports
	 * EXTRA_NO_CONNECTIVITY, it closes the session. Any other change leaves state as it is.
	 */
	private BroadcastReceiver NetworkStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Logcat.e(tag, "Network connectivity change");
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null && ni.isConnectedOrConnecting()) {
					Logcat.e(tag, "Network " + ni.getTypeName()
							+ " connected");
					if (timerLocation == null)
						setLocationUpdater();
					if (PreferenceData.getBoolPref("signedIn", context)
							&& (mConnection == null || !mConnection
									.isConnected())) {
						Logcat.e(tag, "Trying to reconnect...");
						startChatThread();
					}
				} else if (intent.getBooleanExtra(
						ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
					Logcat.e(tag, "There's no network connectivity");
					closeChat();
				}
			} catch (Exception e) {
				Logcat.e(tag,
						"NetworkStateReceiver Exception : " + e.toString());
			}
		}
	};

	/**
	 * The listener field is not cleared, and registerMessageListener removes it again before
	 * adding a new one.
	 */
	private void unregisterMessageListener() {
		if (mConnection != null && mMessageListener != null) {
			mConnection.removePacketListener(mMessageListener);
			Logcat.e(tag, "MessageListener removed");
		}
	}

	private void unregisterPresenceListener() {
		if (mConnection != null && mPresenceListener != null) {
			mConnection.removePacketListener(mPresenceListener);
			Logcat.e(tag, "PresenceListener removed");
		}
	}

	/**
	 * The filter passes only messages of type chat, so normal, groupchat, headline and error
	 * messages never reach processMessage.
	 */
	private void registerMessageListener() {
		// remove old packet listener if it exists
		if (mMessageListener != null) {
			mConnection.removePacketListener(mMessageListener);
		}

		// listen for chat messages only
		PacketFilter filter = new MessageTypeFilter(Message.Type.chat);

		mMessageListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				try {
					if (packet instanceof Message) {
						Message msg = (Message) packet;

						processMessage(msg);
					}
				} catch (Exception e) {
					Logcat.e(tag,
							"failed to process packet:");
					e.printStackTrace();
				}

			}
		};
		mConnection.addPacketListener(mMessageListener, filter);
	}

	/**
	 * The PacketTypeFilter admits only Presence packets, so the cast in processPacket matches.
	 * Each call replaces the previous listener object.
	 */
	private void registerPresenceListener() {
		// reregister presence listener according to new connection
		if (mPresenceListener != null) {
			mConnection.removePacketListener(mPresenceListener);
		}

		mPresenceListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				try {
					Presence p = (Presence) packet;
					processPresence(p);
				} catch (Exception e) {
					Logcat.e(tag,
							"failed to process presence:");
					e.printStackTrace();
				}
			}
		};
		mConnection.addPacketListener(mPresenceListener, new PacketTypeFilter(
				Presence.class));
	}

	/**
	 * enableAutoReceipts makes this client answer incoming receipt requests. The listener marks a
	 * beep by sender and a text by its timestamp packet id with status 4, the step after the 3 set
	 * on send, and then tells that sender's chat screen.
	 */
	private void setDelieveryListener() {

		mRecieptListener = new ReceiptReceivedListener() {

			@Override
			public void onReceiptReceived(String fromJid, String toJid,
					String packetId) {
				Logcat.e("app", fromJid + ", " + toJid + ", " + packetId);
				String from = XMPPUtils.getUserId(fromJid);
				XMPPUtils.getUserId(toJid);
				if (packetId.equals(BEEP_ID))
					DatabaseFunctions.updateMessageStatusForBeep(from, userId,
							4);
				else
					DatabaseFunctions.updateMessageStatusForTime(packetId,
							userId, 4);

				sendMessageDeliveryBroadcast(from, packetId);
			}
		};
		DeliveryReceiptManager.getInstanceFor(mConnection)
				.enableAutoReceipts();
		DeliveryReceiptManager.getInstanceFor(mConnection)
				.addReceiptReceivedListener(mRecieptListener);
	}

	/**
	 * Uses the same per-user action as incoming messages. CHAT_STATUS_UPDATE carries the packet
	 * id, which is the timestamp for text, so the screen can find the row it refers to.
	 */
	protected void sendMessageDeliveryBroadcast(String fromUser,
			String packetId) {
		Intent chatIntent = new Intent(CHAT_ACTION_RECEIVE + fromUser);
		chatIntent.putExtra(CHAT_STATUS_UPDATE, packetId);
		LocalBroadcastManager.getInstance(XMPPChatService.this).sendBroadcast(
				chatIntent);
	}

	/**
	 * Fetches the sender's profile JSON in the background. onPostExecute copies the fields present
	 * under Result, using "" or -1 as defaults, and adds the sender as a friend. If the fetch
	 * failed, args is null, and the exception is caught and logged, so no friend is added.
	 */
	class GetProfile extends AsyncTask<String, Void, JSONObject> {

		String senderUserId = "";

		public GetProfile(String senderUserId) {
			this.senderUserId = senderUserId;
		}

		@Override
		protected JSONObject doInBackground(String... url) {
			JSONObject json = null;
			JSONParser jparser = new JSONParser();

			try {
				Logcat.e(tag,
						"GetProfile Url : " + url[0]);
				json = jparser.getJSONFromUrl(url[0], null);
			} catch (Exception e) {

			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject args) {
			try {
				if (args.has("Result")
						&& !args.isNull("Result")) {
					JSONObject result = args.getJSONObject("Result");
					String profilePic = "", userName = "", mood = "",gender = "";
					int idMood = -1;

					if (result.has("ProfilePic")
							&& !result
									.isNull("ProfilePic"))

						profilePic = result
								.getString("ProfilePic");
					
					if (result.has("UserName")
							&& !result
									.isNull("UserName"))

						userName = result
								.getString("UserName");
					
					if (result.has("Gender")
							&& !result
									.isNull("Gender"))

						gender = result
								.getString("Gender");
					
					if (result.has("Mood")
							&& !result
									.isNull("Mood"))

						mood = result
								.getString("Mood");
					
					if (result.has("IDMood")
							&& !result
									.isNull("IDMood"))

						idMood = result
								.getInt("IDMood");

					DatabaseFunctions.addFriend(senderUserId,
							userId, userName,
							DatabaseFunctions.UNKNOWN, profilePic, -1.0, gender,
							mood, idMood);
				}

			} catch (Exception e) {
				Logcat.e(tag,
						"getProfile Error : " + e.toString());
			}

			super.onPostExecute(args);
		}
	}

	/**
	 * Returns OFFLINE only when the device is online, the session is connected and authenticated,
	 * and the roster does not show the recipient as online. Every other case returns ONLINE.
	 */
	private int getFriendStatus(String receiverUserId) {
		return isOnline(receiverUserId) || !Utility.isOnline(this)
				|| getConnection() == null || !getConnection().isConnected()
				|| !getConnection().isAuthenticated() ? ONLINE
				: OFFLINE;
	}

	/**
	 * Without a roster it returns false. Otherwise the roster presence for user@SERVER_NAME is
	 * passed to XMPPUtils.getPresenceMode and compared with ONLINE.
	 */
	private boolean isOnline(String user) {
		boolean isOnline = false;
		if (mRoster != null) {
			Presence presence = mRoster.getPresence(user + "@" + SERVER_NAME);
			Presence.Mode mode = presence.getMode();
			isOnline = XMPPUtils
					.getPresenceMode(mode, presence.isAvailable()) == ONLINE;
		}
		return isOnline;
	}

	/**
	 * Requests updates with REQUEST and then reads the last known location. If that read throws,
	 * for example on a null location, latlng keeps its earlier value. Any value it holds is saved
	 * as float preferences "lat" and "lng".
	 */
	private LatLng showMyLocation() {
		Logcat.e(tag,
				"LocationUpdate : showMyLocation called");
		if (mLocationClient != null && mLocationClient.isConnected()) {
			mLocationClient.requestLocationUpdates(REQUEST, this);

			try {
				if (mLocationClient != null) {
					latlng = new LatLng(mLocationClient.getLastLocation()
							.getLatitude(), mLocationClient.getLastLocation()
							.getLongitude());
				}
			} catch (Exception e) {
				Logcat.e(tag,
						"LocationUpdate : showMyLocation Error : "
								+ e.toString());
			}
		} else
			Logcat.e(tag,
					"LocationUpdate : showMyLocation location null");

		if (latlng != null) {
			PreferenceData.setFloatPref("lat", XMPPChatService.this,
					(float) latlng.latitude);
			PreferenceData.setFloatPref("lng", XMPPChatService.this,
					(float) latlng.longitude);
		}

		return latlng;
	}

	/**
	 * Left empty. Coordinates are taken only from getLastLocation in showMyLocation.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	/**
	 * Runs once per timer round after the client connects. It sends the coordinates as query
	 * parameters of an HTTP GET and then disconnects, so each round connects, reports once and
	 * disconnects. Exceptions are ignored.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		try {
			latlng = showMyLocation();
			if (latlng != null) {

				String url = "http://" + SERVER_NAME
						+ "/cardate/UpdateLocation.aspx?userid="
						+ PreferenceData.getStringPref("userId", this)
						+ "&latitude=" + latlng.latitude + "&longitude="
						+ latlng.longitude;

				new updateLocation().execute(url);

			}
			mLocationClient.disconnect();
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Sends the location request off the main thread. The reply, null on failure, is only logged.
	 */
	class updateLocation extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... url) {
			JSONObject json = null;
			JSONParser jparser = new JSONParser();

			try {

				json = jparser.getJSONFromUrl(url[0], null);
			} catch (Exception e) {

			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject args) {

			try {
				Logcat.e(tag,
						"LocationUpdate : Response : " + args);
			} catch (Exception e) {
			}
			super.onPostExecute(args);
		}
	}

	/**
	 * Only logs. The next timer round builds a new LocationClient anyway.
	 */
	@Override
	public void onDisconnected() {
		Logcat.e(tag,
				"LocationUpdate : onDisconnected");
	}
}
