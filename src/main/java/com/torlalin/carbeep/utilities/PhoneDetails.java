/*
 * Reads device, SIM, network and app details from Android system services and build constants,
 * each through its own static method with no shared state. The phone, SIM operator, MAC and
 * version lookups catch exceptions and fall back to "", null or a fixed value. getCountryCode,
 * getNetworkOperator and getDeviceId let failures reach the caller.
 */
package com.torlalin.carbeep.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneDetails {

	/**
	 * Returns "" when the lookup fails, because getMyPhoneNumber catches its own exceptions and
	 * keeps its initial empty string.
	 */
	public static String getPhoneNumber(Context context) {

		String phoneNumber = "";

		try {

			phoneNumber = getMyPhoneNumber(context);
			Log.e("Row Number", "" + phoneNumber);

		} catch (Exception ex) {
			Log.e("Error get phone number ", "" + ex.toString());
		}

		return phoneNumber;

	}

	/**
	 * Any exception from the service lookup or getLine1Number leaves the result as "". A null
	 * TelephonyManager causing a NullPointerException is one such case.
	 */
	public static String getMyPhoneNumber(Context context) {

		String phoneNumber = "";

		try {

			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			phoneNumber = mTelephonyMgr.getLine1Number();
		} catch (Exception e) {

			Log.e("Get Phone error", "" + e.toString());
		}

		return phoneNumber;

	}

	public static String getCountryCode(Context context) {

		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		return mTelephonyMgr.getNetworkCountryIso();

	}

	public static String getNetworkOperator(Context context) {

		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		return mTelephonyMgr.getNetworkOperatorName();

	}

	public static String getDeviceId(Context context) {

		String android_id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		return android_id;

	}

	/**
	 * The SIM operator string is the MCC followed by the MNC, so everything after the first three
	 * characters is taken; "12345" gives "45". A string shorter than three characters throws
	 * inside the try, and null is returned.
	 */
	public static String getMobileNetworkCode(Context context) {

		String ret = null;
		try {
			TelephonyManager tel;
			tel = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			ret = tel.getSimOperator().substring(3); // Returns the MNC
		} catch (Exception e) {

		}

		return ret;
	}

	/**
	 * Takes the first three characters, so "12345" gives "123"; a shorter operator string throws
	 * inside the try and null is returned.
	 */
	public static String getMobileCountryCode(Context context) {

		String ret = null;
		try {
			TelephonyManager tel;
			tel = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			ret = tel.getSimOperator().substring(0, 3); // Returns the MCC
		} catch (Exception e) {

		}

		return ret;
	}

	/**
	 * Returns the undivided operator string that the two methods above split, or null if the
	 * lookup throws.
	 */
	public static String getPLMN(Context context) {
		String ret = null;
		try {
			TelephonyManager tel;
			tel = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			ret = tel.getSimOperator(); // Returns the MCC & MNC
		} catch (Exception e) {

		}

		return ret;
	}

	public static String getAndroidVersion() {
		String androidOS = Build.VERSION.RELEASE;

		return androidOS;

	}

	public static String getDeviceName() {
		String deviceName = Build.MODEL;

		return deviceName;

	}

	public static String getDeviceType() {
		String deviceType = Build.BRAND;

		return deviceType;

	}

	public static String getApplicationVersion(Context context) {
		String app_ver = "na";

		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// "na" remains only when the package lookup fails.
			app_ver = info.versionName;

		} catch (PackageManager.NameNotFoundException e) {
		}
		return app_ver;
	}

	/**
	 * The result is "" if the lookup throws, and a fixed message replaces a null address, so this
	 * method never returns null.
	 */
	public static String getMacAddress(Context context) {
		String macAddress = "";
		try {
			WifiManager wimanager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			macAddress = wimanager.getConnectionInfo().getMacAddress();
			if (macAddress == null) {
				macAddress = "Device don't have mac address or wi-fi is disabled";
			}
		} catch (Exception e) {

		}

		return macAddress;
	}
}
