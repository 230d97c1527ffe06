/*
 * Stores the app's settings and profile values in one private SharedPreferences file named by
 * PREFS_SETTINGS, through typed static get/set pairs keyed by the string constants declared here.
 * Each setter opens the file, writes one value and commits it. Each getter returns a fixed default
 * when the key is absent. A key must be read with the type it was written with, because
 * SharedPreferences throws ClassCastException when the stored type differs.
 */
package com.torlalin.carbeep.objects;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceData {

	// Preference Define
	public static final String PREFS_SETTINGS = "SettingsPreference";

	// Keys
	public static final String KEY_REFERER = "referer"; // Referer String
	/**
	 * The caller picks the value type for each key by choosing which setter and getter to call;
	 * the key names here fix no type.
	 */
	public static final String KEY_USER_ID = "userId";
	public static final String KEY_USER_NAME = "userName";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_USER_PASSWORD = "userPassword";
	public static final String KEY_NAME = "name";
	public static final String KEY_LAST_NAME = "lastName";
	public static final String KEY_PROFILEPIC = "profilePic";
	public static final String KEY_GENDER = "gender";
	public static final String KEY_FBID = "fbId";
	public static final String KEY_BIRTHDATE = "birthday";
	public static final String KEY_COUNTRY = "country";
	public static final String KEY_CITY = "city";
	public static final String KEY_LAT = "lat";
	public static final String KEY_LNG = "lng";
	public static final String KEY_SIGNEDIN = "signedIn";
	public static final String KEY_NOTIFICATION_SOUND = "notificationSound";
	public static final String KEY_BEEP_SOUND = "beepSound";
	public static final String KEY_MOOD = "mood";
	public static final String KEY_MOOD_ID = "moodId";
	
	public static final String SHOW_GPS_DIALOG = "showGpsDialog";

	public static final String SHOW_MAX_AGE = "showMaxAge";
	public static final String SHOW_MIN_AGE = "showMinAge";
	public static final String SHOW_NEARBY = "showNearby";
	
	public static final String KEY_PROFILE_FETCHED = "profileFetched";
	public static final String REG_CALLED = "reg_called";

	/*
	 * Configuration
	 */

	// SEARCH
	public static final String SEARCH_MIN_AGE = "searchMinAge";
	/**
	 * Search settings share the same file as the profile keys, so clearData removes them as well.
	 */
	public static final String SEARCH_MAX_AGE = "searchMaxAge";
	public static final String SEARCH_DISTANCE = "searchDistance";
	public static final String SEARCH_GENDER = "searchGender";
	public static final String SEARCH_STATUS = "searchStatus";
	public static final String SEARCH_PHOTO = "searchPhoto";
	public static final String SEARCH_BRANDID = "searchBrandId";
	public static final String SEARCH_PLATENUMBER = "searchPlatenumber";
	public static final String SEARCH_COLORID = "searchColorId";
	public static final String SEARCH_MOOD_ID = "searchMoodId";
	public static final String SEARCH_NEARBY_ENABLED = "searchNearByEnabled";
	public static final String SEARCH_COUNTRY = "searchCountry";

	public static final String SHOW_GENDER = "showGender";

	// **********************************************************************************************
	// String
	public static void setStringPref(String prefKey, Context context,
			String textValue) {

		// Get Prefernce
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_SETTINGS, Context.MODE_PRIVATE);
		// commit writes to disk on the calling thread and returns whether it succeeded; every
		// setter in this class, and clearData, ignores that result.
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(prefKey, textValue);
		editor.commit();

	}

	/**
	 * Returns "" for a missing key, so an absent value and a stored empty string look the same.
	 */
	public static String getStringPref(String prefKey, Context context) {

		return context.getSharedPreferences(PREFS_SETTINGS,
				Context.MODE_PRIVATE).getString(prefKey, "");

	}

	// **********************************************************************************************
	// integer
	public static void setIntPref(String prefKey, Context context,
			int noOfResult) {

		// Get Prefernce
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Writing under a key that held another type replaces that value, and later reads must
		// then use getIntPref.
		editor.putInt(prefKey, noOfResult);
		editor.commit();

	}

	/**
	 * Defaults to 0 when the key is missing, so a stored 0 cannot be told apart from no value.
	 */
	public static int getIntPref(String prefKey, Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_SETTINGS, Context.MODE_PRIVATE);
		return settings.getInt(prefKey, 0);

	}
	// **********************************************************************************************
	// float
	public static void setFloatPref(String prefKey, Context context,
			float noOfResult) {
		// Get Prefernce
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat(prefKey, noOfResult);
		editor.commit();

	}

	public static float getFloatPref(String prefKey, Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_SETTINGS, Context.MODE_PRIVATE);
		// As with getIntPref, a missing key reads as 0.
		return settings.getFloat(prefKey, 0);

	}
	// **********************************************************************************************
	// long
	public static void setLongPref(String prefKey, Context context,
			long noOfResult) {
		// Get Prefernce
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(prefKey, noOfResult);
		editor.commit();

	}

	public static long getLongPref(String prefKey, Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_SETTINGS, Context.MODE_PRIVATE);
		// A missing key reads as 0, for example a time never stored.
		return settings.getLong(prefKey, 0);

	}

	// **********************************************************************************************
	// boolean
	public static void setBoolPref(String prefKey, Context context,
			boolean status) {

		SharedPreferences settings = context.getSharedPreferences(
				PREFS_SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(prefKey, status);
		editor.commit();

	}

	/**
	 * Returns false for a missing key, e.g. KEY_SIGNEDIN reads false until something first writes
	 * it.
	 */
	public static boolean getBoolPref(String prefKey, Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_SETTINGS, Context.MODE_PRIVATE);
		return settings.getBoolean(prefKey, false);

	}

	// **********************************************************************************************
	public static void clearData(Context context) {
		// Removes every key in this file, profile and search settings alike, so afterwards all
		// getters return their defaults.
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}

}
