/*
 * Groups static Android helpers: a connectivity check, a server-error toast, cancelling two
 * chat-service notifications, and a GPS check that can prompt the user to open location settings.
 * Although the class extends Service, onBind returns null, so binding to it yields no interface.
 */
package com.torlalin.carbeep.utilities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.Toast;

import com.torlalin.carbeep.R;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.service.XMPPChatService;

public class Utility extends Service {

	/**
	 * Static and reassigned on every showGpsSettings call, so it only ever holds the manager from
	 * the latest context passed in.
	 */
	private static LocationManager locationManager;
	public static boolean isLoading = false;

	/**
	 * True only when a ConnectivityManager exists and reports an active network that is connected
	 * or connecting; false when either the manager or the active network is missing.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null && cm.getActiveNetworkInfo() != null) {
			return cm.getActiveNetworkInfo().isConnectedOrConnecting();
		}
		return false;
	}

	public static void serverError(Context mContext) {
		Toast.makeText(mContext, R.string.server_error_message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Cancels by the ids XMPPChatService exposes, so these must equal the ids used when the
	 * message and beep notifications were posted.
	 */
	public static void removeNotifications(Context mContext) {
		NotificationManager notification = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notification.cancel(XMPPChatService.messageNotificationId);
		notification.cancel(XMPPChatService.beepNotificationId);
	}

	/**
	 * Returns true only when both the GPS and network providers are enabled. GPS is checked first,
	 * so when it is off the network provider is never consulted and the GPS dialog is shown. When
	 * GPS is on but the network provider is off, the combined dialog is shown instead.
	 * disableDialog suppresses both dialogs but still returns false.
	 */
	public static boolean showGpsSettings(final Context mContext,
			boolean disableDialog) {
		locationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		boolean success = false;

		if (!locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

			if (!disableDialog) {
				AlertDialog.Builder gpsAlert = new AlertDialog.Builder(
						mContext);
				gpsAlert.setTitle(R.string.titleGpsAlert);
				gpsAlert.setMessage(R.string.messageGpsAlert);
				gpsAlert.setPositiveButton(R.string.titleGpsAlert,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent gpsIntent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								mContext.startActivity(gpsIntent);
							}
						});
				gpsAlert.setNegativeButton(R.string.titleCancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancel stores "showGpsDialog" as true before closing; the
								// positive button only opens location settings and writes no
								// preference.
								PreferenceData.setBoolPref("showGpsDialog",
										mContext, true);
								dialog.cancel();
							}
						});
				gpsAlert.show();
			}
			success = false;

		} else {

			if (!locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

				if (!disableDialog) {
					AlertDialog.Builder gpsNetworkAlert = new AlertDialog.Builder(
							mContext);
					gpsNetworkAlert.setTitle(R.string.titleGpsNetworkAlert);
					gpsNetworkAlert.setMessage(R.string.messageGpsNetworkAlert);
					gpsNetworkAlert.setPositiveButton(R.string.titleGpsAlert,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent gpsIntent = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									mContext.startActivity(gpsIntent);
								}
							});
					gpsNetworkAlert.setNegativeButton(R.string.titleCancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Same preference write as in the GPS-only dialog, so either
									// dialog's cancel leaves the same stored state.
									PreferenceData.setBoolPref(
											"showGpsDialog", mContext, true);
									dialog.cancel();
								}
							});
					gpsNetworkAlert.show();
				}

				success = false;

			} else {
				success = true;
			}
		}
		return success;
	}

	/**
	 * Returns no binder, so a client that binds receives nothing to call.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}
