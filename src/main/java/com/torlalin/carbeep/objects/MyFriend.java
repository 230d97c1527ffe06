/*
 * Holds one friend entry for a chat list and builds lists of them from a server JSON response.
 * getMyFriends and getUnknownBlocked each pick an array from the response and pass every element
 * to the private getMyFriend. getMyFriend copies the profile keys, adds the latest message and the
 * unread count from DatabaseFunctions for the pair of friend id and own userId, then sets a status
 * from the "Blocked" key. The unknown flag chosen by the list method decides how that key is read.
 */
package com.torlalin.carbeep.objects;

import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.utilities.Logcat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFriend {

	private static final String tag = "MyFriend";

	private String friendUserId;
	private String userName;
	private String name;
	private String lastName;
	private String profilePic;
	private String lastMessage;
	private long lastMessageTime;
	private double distance;
	private String gender;
	private String mood;
	private int moodId;
	private int status;
	private boolean isOnline;
	private int totalUnreadMessages;

	/**
	 * Every string starts as "" and status as DatabaseFunctions.FRIEND, so an entry missing a key
	 * still shows as an unblocked friend with empty text.
	 */
	public MyFriend() {
		friendUserId = "";
		userName = "";
		name = "";
		lastName = "";
		profilePic = "";
		gender = "";
		mood = "";
		lastMessage = "";
		status = DatabaseFunctions.FRIEND;
		isOnline = false;

	}

	public String getUserId() {
		return friendUserId;
	}

	public void setUserId(String friendUserId) {
		this.friendUserId = friendUserId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getProfilePic() {
		return profilePic;
	}

	public void setProfilePic(String profilePic) {
		this.profilePic = profilePic;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}

	/**
	 * Passes the stored milliseconds to DateFormatter.getElapsedDateTime; with no stored message
	 * the value is 0.
	 */
	public String getLastMessageTime() {
		return DateFormatter.getElapsedDateTime(lastMessageTime);
	}
	
	/**
	 * The same stored time as plain decimal text, e.g. "0" when no message was found.
	 */
	public String getLastMessageTimeInMili() {
		return lastMessageTime + "";
	}

	public void setLastMessageTime(long lastMessageTime) {
		this.lastMessageTime = lastMessageTime;
	}

	/**
	 * Rounded on each read to at most two decimals, with '.' as the decimal mark in any locale,
	 * e.g. 12.3456 gives 12.35; the field keeps full precision.
	 */
	public double getDistance() {
		DecimalFormat formater = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));

		return Double.valueOf(formater.format(distance));

	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getMood() {
		return mood;
	}

	public void setMood(String mood) {
		this.mood = mood;
	}

	public int getMoodId() {
		return moodId;
	}

	public void setMoodId(int moodId) {
		this.moodId = moodId;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public int getTotalUnreadMessages() {
		return totalUnreadMessages;
	}

	public void setTotalUnreadMessages(int totalUnreadMessages) {
		this.totalUnreadMessages = totalUnreadMessages;
	}

	/**
	 * Each element is parsed with unknown set to false, so its "Blocked" value chooses between
	 * FRIEND and FRIEND_BLOCKED.
	 */
	public static ArrayList<MyFriend> getMyFriends(JSONObject json, String userId) {
		ArrayList<MyFriend> myFriends = null;

		try {
			// When both keys are present and non-null, "FriendList" is used. Returns null when
			// neither is, and a partial list when an element fails.
			if((json.has("Result") && !json.isNull("Result")) 
					|| (json.has("FriendList") && !json.isNull("FriendList")) ){
				JSONArray jarray = new JSONArray();
				if(json.has("FriendList") && !json.isNull("FriendList")){
					jarray = json.getJSONArray("FriendList");
				}else{
					jarray = json.getJSONArray("Result");
				}

				myFriends = new ArrayList<MyFriend>();

				for (int i = 0; i != jarray.length(); i++) {
					myFriends.add(MyFriend.getMyFriend(jarray.getJSONObject(i), userId, false));
				}
			}

		} catch (Exception e) {
			Logcat.e(tag, "getMyFriends Error : " + e.toString());
		}

		return myFriends;
	}


	/**
	 * Returns null when "NoneFriendBlockedList" is missing or null, and a partial list if an
	 * element fails. With unknown set to true, any entry that has a non-null "Blocked" becomes
	 * UNKNOWN_BLOCKED whatever its value, and an entry without it stays FRIEND.
	 */
	public static ArrayList<MyFriend> getUnknownBlocked(JSONObject json, String userId) {
		ArrayList<MyFriend> myFriends = null;

		try {
			if(json.has("NoneFriendBlockedList") && !json.isNull("NoneFriendBlockedList")){

				JSONArray jarray = new JSONArray();
				jarray = json.getJSONArray("NoneFriendBlockedList");

				myFriends = new ArrayList<MyFriend>();

				for (int i = 0; i != jarray.length(); i++) {
					myFriends.add(MyFriend.getMyFriend(jarray.getJSONObject(i), userId, true));
				}
			}

		} catch (Exception e) {
			Logcat.e(tag, "getUnknownBlocked Error : " + e.toString());
		}

		return myFriends;
	}

	/**
	 * An exception is logged and the friend is returned with only the fields set before it. Later
	 * steps, including both database lookups, are then skipped.
	 */
	private static MyFriend getMyFriend(JSONObject json, String userId, boolean unknown) {
		MyFriend myFriend = null;

		try {

			myFriend = new MyFriend();

			if (json.has("ID") && !json.isNull("ID")) { myFriend.setUserId(json.getString("ID")); }
			if (json.has("UserName") && !json.isNull("UserName")) { myFriend.setUserName(json.getString("UserName")); }
			if (json.has("Name") && !json.isNull("Name")) { myFriend.setName(json.getString("Name")); }
			if (json.has("LastName") && !json.isNull("LastName")) { myFriend.setLastName(json.getString("LastName")); }
			if (json.has("Distance") && !json.isNull("Distance")) { myFriend.setDistance(json.getDouble("Distance")); }
			if (json.has("Online") && !json.isNull("Online")) { myFriend.setOnline(json.getBoolean("Online")); }
			if (json.has("ProfilePic") && !json.isNull("ProfilePic")) { myFriend.setProfilePic(json.getString("ProfilePic")); }
			if (json.has("Gender") && !json.isNull("Gender")) { myFriend.setGender(json.getString("Gender")); }
			if (json.has("Mood") && !json.isNull("Mood")) {
				String mood = json.getString("Mood");
				if(mood != null && mood.length()>0)
					myFriend.setMood("I am in a " +mood);
				else
					myFriend.setMood("");
			}
			if (json.has("IDMood") && !json.isNull("IDMood")) { myFriend.setMoodId(json.getInt("IDMood")); }

			// last message
			Chat chat = DatabaseFunctions.getLastMessageForUser(myFriend.getUserId(), userId);
			if(chat != null){
				myFriend.setLastMessage(chat.getMessage());
				myFriend.setLastMessageTime(chat.getMessageTimeMill());
			}

			// unread messages
			myFriend.setTotalUnreadMessages( DatabaseFunctions.getTotalUnreadForFriendId(myFriend.getUserId(), userId));

			if(json.has("Blocked") && !json.isNull("Blocked")){
				if(unknown)
					myFriend.setStatus(DatabaseFunctions.UNKNOWN_BLOCKED);
				else{
					// getBoolean also accepts the text "true" or "false"; any other value throws
					// and leaves status at FRIEND.
					boolean isBlocked = json.getBoolean("Blocked");
					myFriend.setStatus(isBlocked ? DatabaseFunctions.FRIEND_BLOCKED : DatabaseFunctions.FRIEND);
				}
			}

		}catch(Exception e){
			Logcat.e(tag, "getMyFriend Error : " + e.toString());
		}
		return myFriend;
	}



}
