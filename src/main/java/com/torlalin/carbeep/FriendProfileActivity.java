/*
 * Shows another user's profile fetched from the server (name, gender, age, location, mood,
 * distance, online state and a pager over their cars) and lets the user chat, send a beep, block
 * or unblock, and add or remove the friend. The screen opens either with a position into a list
 * copied from the search or friends list, which the action-bar arrows then step through, or with a
 * single user id and name. Every server call runs in an AsyncTask, and its onPostExecute updates
 * the local friend status through DatabaseFunctions and then redraws the buttons with
 * setBlockButton or setAddFriendButton. The fields friendUserId, userName, blocked and isFriend
 * link a profile load to the click handlers. Presence combines the profile's Online flag with XMPP
 * roster presence, and it is re-checked on resume and on each roster-updated broadcast while the
 * screen is resumed.
 */
package com.torlalin.carbeep;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.fragment.MyFriendsFragment;
import com.torlalin.carbeep.fragment.SearchFragment;
import com.torlalin.carbeep.objects.MyCar;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.objects.UserIdAndName;
import com.torlalin.carbeep.service.XMPPChatService;
import com.torlalin.carbeep.utilities.JSONParser;
import com.torlalin.carbeep.utilities.Logcat;
import com.torlalin.carbeep.utilities.Utility;
import com.torlalin.carbeep.utilities.XMPPUtils;
import com.torlalin.carbeep.objects.Global;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.jivesoftware.smack.packet.Presence;
import org.json.JSONObject;

public class FriendProfileActivity extends SherlockActivity {
	private static final String tag = "FriendProfileActivity";
	/**
	 * Extra key under which the chat button passes the shown profile's gender to ChatActivity,
	 * next to USER_NAME and SEARCH_USER_ID.
	 */
	public static final String GENDER = "gender";

	private ActionBar mActionbar;
	private TextView textActionBar, textActionBarMood, textCarName,
			textPlateNumber, textName, textCarIndex, textDob, textCountry,
			textStateCity, textStatus, textNearby, textColor, textAddFriend;
	private ImageView imageCars, imagePrevious, imageNext, imageGender,
			imageStatus, imageProfilePic, imageActionBarMood, imageColor,
			imageAddFriend;
	private Button buttonInviteChat, buttonBeep, buttonBlock;

	/**
	 * currentImage indexes myCars for the car pager, and listPosition indexes userList for
	 * previous/next profile navigation.
	 */
	private int currentImage, listPosition;

	/**
	 * Replaced on each successful profile load and stays null until the first one.
	 */
	private ArrayList<MyCar> myCars;
	/**
	 * A private copy of the source fragment's list, so navigation indices refer to the entries as
	 * they were when the screen opened.
	 */
	private ArrayList<UserIdAndName> userList;

	public static final String USER_NAME = "userName";
	public static final String SEARCH_USER_ID = "searchUserId";
	/**
	 * userId is the signed-in user's id from preferences and is sent as from_id; friendUserId and
	 * userName belong to the profile currently shown and change on each loadUser.
	 */
	private String userName, gender, friendUserId, userId;
	private static final String MALE = "Male";
	private static final String FEMALE = "Female";
	/**
	 * Last shown presence, set by showOnline/showOffline and stored with the local beep record.
	 */
	private int userStatus = 0;

	/**
	 * blocked and isFriend mirror the local database status and choose which server request the
	 * block and add-friend controls send; isOnline holds the profile's Online flag as a presence
	 * fallback; showNextPrevious controls whether the arrow menu is inflated.
	 */
	private boolean add = true, isOnline = false, blocked = false,
			isFriend = false, showNextPrevious = false;
	/**
	 * profilePicUrl is opened full size on tap, while the thumbnail is what the profile image
	 * shows.
	 */
	private String profilePicUrl, profileThumbnailUrl, mood = "";
	private int moodId;
	private RelativeLayout layoutAddFriend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_profile);
		initGlobal();
	}

	/**
	 * Re-evaluates the shown user's presence whenever the roster-updated local broadcast arrives.
	 */
	private BroadcastReceiver receiverRosterUpdated = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logcat.e(tag, "received roster updated");
			setFriendStatus();
		}
	};

	@Override
	protected void onResume() {
		// Registered only from onResume to onPause, so a paused screen receives no roster updates;
		// this must stay paired with the unregister in onPause.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				receiverRosterUpdated,
				new IntentFilter("actionRosterUpdated"));
		// Resets the status views and userStatus to offline, then setFriendStatus decides the real
		// state from the roster or the profile flag.
		showOffline();
		setFriendStatus();
		super.onResume();
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				receiverRosterUpdated);
		super.onPause();
	}

	private void initGlobal() {
		Log.e("initGlobal.SEARCH_POSITION", "initGlobal.SEARCH_POSITION: ");

		// The action bar shows a centered custom view with the title, the mood text and the mood
		// icon in place of the standard title.
		mActionbar = getSupportActionBar();

		mActionbar.setTitle("");
		mActionbar.setDisplayHomeAsUpEnabled(true);
		mActionbar.setHomeButtonEnabled(true);
		mActionbar.setIcon(R.drawable.blank);
		mActionbar.setDisplayShowCustomEnabled(true);

		LayoutInflater inflator = LayoutInflater.from(this);
		View viewActionBar = inflator.inflate(
				R.layout.layout_actionbar_friend_profile, null);

		textActionBar = (TextView) viewActionBar
				.findViewById(R.id.text_actionbar_title);
		textActionBarMood = (TextView) viewActionBar
				.findViewById(R.id.text_actionbar_mood);
		imageActionBarMood = (ImageView) viewActionBar
				.findViewById(R.id.image_actionbar_mood);

		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
				Gravity.CENTER);
		mActionbar.setCustomView(viewActionBar, layout);

		imageCars = (ImageView) findViewById(R.id.image_cars);
		imagePrevious = (ImageView) findViewById(R.id.image_previous);
		imageNext = (ImageView) findViewById(R.id.image_next);

		textCarName = (TextView) findViewById(R.id.text_car_name);
		textPlateNumber = (TextView) findViewById(R.id.text_plate_number);
		imageGender = (ImageView) findViewById(R.id.image_gender);
		textName = (TextView) findViewById(R.id.text_name);
		textCarIndex = (TextView) findViewById(R.id.text_car_index);
		textDob = (TextView) findViewById(R.id.text_age);
		textCountry = (TextView) findViewById(R.id.text_country);
		textStateCity = (TextView) findViewById(R.id.text_city);
		textStatus = (TextView) findViewById(R.id.text_online);
		textNearby = (TextView) findViewById(R.id.text_nearby);
		textColor = (TextView) findViewById(R.id.text_color);

		imageColor = (ImageView) findViewById(R.id.image_color);
		imageStatus = (ImageView) findViewById(R.id.image_status);
		imageProfilePic = (ImageView) findViewById(R.id.image_profile);

		buttonInviteChat = (Button) findViewById(R.id.button_chat);
		buttonBeep = (Button) findViewById(R.id.button_beep);
		buttonBlock = (Button) findViewById(R.id.button_block);
		layoutAddFriend = (RelativeLayout) findViewById(R.id.layout_add_friend);
		textAddFriend = (TextView) findViewById(R.id.text_add_friend);
		imageAddFriend = (ImageView) findViewById(R.id.image_add_friend);

		userId = PreferenceData.getStringPref("userId",
				FriendProfileActivity.this);
		// Three launch modes: a search-list position, a friends-list position (both enable the
		// arrows), or a single user id and name.
		if (getIntent().getExtras() != null) {
			if (getIntent().hasExtra("searchPosition")) {
				showNextPrevious = true;
				Log.e("SearchFragment.SEARCH_POSITION",
						"SearchFragment.SEARCH_POSITION: ");
				// The position defaults to 0 and is expected to be a valid index into the copied
				// list.
				listPosition = getIntent().getIntExtra(
						"searchPosition", 0);
				fillUserList(SearchFragment.userList);
				Logcat.e(tag,
						"Search userList size : " + SearchFragment.userList.size());
				Logcat.e(tag, "userList size : " + userList.size());
				loadUser(userList.get(listPosition).getUserId(), userList
						.get(listPosition).getUserName());
			} else if (getIntent().hasExtra(
					"friendListPosition")) {
				showNextPrevious = true;
				Log.e("FRIEND_LIST_POSITION.SEARCH_POSITION",
						"FRIEND_LIST_POSITION.SEARCH_POSITION: ");
				listPosition = getIntent().getIntExtra(
						"friendListPosition", 0);
				fillUserList(MyFriendsFragment.userList);
				Logcat.e(tag, "MyFriends userList size : "
						+ MyFriendsFragment.userList.size());
				Logcat.e(tag, "userList size : " + userList.size());
				loadUser(userList.get(listPosition).getUserId(), userList
						.get(listPosition).getUserName());
			} else if (getIntent().hasExtra(USER_NAME)) {
				Log.e("USER_NAME.SEARCH_POSITION",
						"USER_NAME.SEARCH_POSITION: ");
				friendUserId = getIntent().getExtras().getString(SEARCH_USER_ID);
				userName = getIntent().getExtras().getString(USER_NAME);
				loadUser(friendUserId, userName);
			}
		}

		// Passes whatever profile is current; gender stays null until a profile load has set it.
		buttonInviteChat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentChat = new Intent(FriendProfileActivity.this,
						ChatActivity.class);
				intentChat.putExtra(SEARCH_USER_ID, friendUserId);
				intentChat.putExtra(USER_NAME, userName);
				intentChat.putExtra(GENDER, gender);
				startActivity(intentChat);
			}
		});

		// The network check comes first; for a blocked user the beep is not sent, and the dialog
		// offers to unblock instead.
		buttonBeep.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utility.isOnline(FriendProfileActivity.this)) {
					if (!blocked) {
						sendBeep();
					} else
						openUnblockDialog();
				} else {
					Toast.makeText(FriendProfileActivity.this,
							R.string.network_not_available, Toast.LENGTH_LONG)
							.show();
				}
			}
		});

		buttonBlock.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current blocked flag chooses the unblock or block request, and actionFriend
				// reads the same flag on completion to decide which local status to write.
				if (blocked) {
					String url_unblock = Global.SERVER_URL + "UnBlockFriend.aspx?from_id="
							+ PreferenceData.getStringPref(
									"userId",
									FriendProfileActivity.this) + "&to_id="
							+ friendUserId;
					if (Utility.isOnline(FriendProfileActivity.this)) {
						new actionFriend().execute(url_unblock);
					} else {
						Toast.makeText(FriendProfileActivity.this,
								R.string.network_not_available,
								Toast.LENGTH_LONG).show();
					}
				} else {
					String url_block = Global.SERVER_URL + "BlockFriend.aspx?from_id="
							+ PreferenceData.getStringPref(
									"userId",
									FriendProfileActivity.this) + "&to_id="
							+ friendUserId;
					if (Utility.isOnline(FriendProfileActivity.this)) {
						new actionFriend().execute(url_block);
					} else {
						Toast.makeText(FriendProfileActivity.this,
								R.string.network_not_available,
								Toast.LENGTH_LONG).show();
					}
				}

			}
		});

		layoutAddFriend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utility.isOnline(FriendProfileActivity.this)) {
					String url;
					// isFriend, set by setAddFriendButton, chooses unfriend or add;
					// AddRemoveFriend reads it again on success to pick the database update.
					if (isFriend) {
						url = Global.SERVER_URL + "UnfriendUser.aspx?from_id="
								+ userId + "&to_id=" + friendUserId;
					} else {
						url = Global.SERVER_URL + "AddFriend.aspx?from_id="
								+ userId + "&to_id=" + friendUserId;
					}
					new AddRemoveFriend().execute(url);
				} else {
					Toast.makeText(FriendProfileActivity.this,
							R.string.network_not_available, Toast.LENGTH_LONG)
							.show();
				}

			}
		});

		imagePrevious.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops at the first car.
				if (currentImage != 0) {
					currentImage--;
					loadImage(currentImage);
				}
			}
		});

		imageNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops at the last car; with one car the last index is 0, so neither arrow moves.
				if (currentImage != myCars.size() - 1) {
					currentImage++;
					loadImage(currentImage);
				}
			}
		});

		imageCars.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the full image only when a car exists and its picture URL is non-empty.
				if (myCars != null && myCars.size() > 0) {
					String imageUrl = myCars.get(currentImage).getCarPic();
					if (imageUrl != null && imageUrl.length() > 0) {
						Intent intentViewImage = new Intent(
								FriendProfileActivity.this,
								ViewImageActivity.class);
						intentViewImage.putExtra("imageUrl", imageUrl);
						startActivity(intentViewImage);
					}
				}
			}
		});

		imageProfilePic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (profilePicUrl != null && profilePicUrl.length() > 0) {
					Intent intentViewImage = new Intent(
							FriendProfileActivity.this, ViewImageActivity.class);
					intentViewImage.putExtra("imageUrl", profilePicUrl);
					startActivity(intentViewImage);
				}
			}
		});
	}

	/**
	 * Does nothing but toast when offline. Otherwise it switches the current user, redraws both
	 * buttons from the local database before the fetch, and requests the profile with the stored
	 * location.
	 */
	private void loadUser(String id, String name) {
		if (Utility.isOnline(FriendProfileActivity.this)) {
			friendUserId = id;
			userName = name;
			setBlockButton();
			setAddFriendButton();
			double lat = 0, lng = 0;
			if (lat == 0)
				lat = PreferenceData.getFloatPref("lat",
						FriendProfileActivity.this);
			if (lng == 0)
				lng = PreferenceData.getFloatPref("lng",
						FriendProfileActivity.this);
			// A stored coordinate of exactly 0 is sent as an empty parameter; for example, lat 0
			// and lng 12.5 give "&lat=&lng=12.5". Only the id is URI-encoded.
			String url = Global.SERVER_URL + "GetProfileByDeviceID.aspx?userid="
					+ Uri.encode(friendUserId)
					+ "&lat="
					+ (lat != 0 ? lat : "")
					+ "&lng="
					+ (lng != 0 ? lng : "");
			// The title shows the list or extra name at once, before the profile arrives.
			textActionBar.setText(userName);
			new getProfile().execute(url);
		} else {
			Toast.makeText(FriendProfileActivity.this,
					R.string.network_not_available, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Copies the entries into a new list rather than keeping the fragment's reference.
	 */
	private void fillUserList(ArrayList<UserIdAndName> userList) {
		this.userList = new ArrayList<UserIdAndName>();
		this.userList.addAll(userList);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The previous/next menu exists only in the two list modes.
		if (showNextPrevious) {
			getSupportMenuInflater().inflate(R.menu.friend_profile, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isClicked = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			isClicked = true;
			break;
		case R.id.action_previous:
			// Stays on the first profile at position 0.
			if (listPosition > 0) {
				listPosition--;
				loadUser(userList.get(listPosition).getUserId(), userList
						.get(listPosition).getUserName());
			}
			isClicked = true;
			break;
		case R.id.action_next:
			// Stays on the last profile; with 5 entries, position 4 is the last and a further tap
			// does nothing.
			if (listPosition < userList.size() - 1) {
				listPosition++;
				loadUser(userList.get(listPosition).getUserId(), userList
						.get(listPosition).getUserName());
			}
			isClicked = true;
			break;
		default:
			isClicked = super.onOptionsItemSelected(item);
		}
		return isClicked;
	}

	/**
	 * Offered when a beep is attempted on a blocked user; its positive button sends the same
	 * unblock request as the block button.
	 */
	private void openUnblockDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				FriendProfileActivity.this);
		dialogBuilder
				.setMessage(
						getString(R.string.blocked_contact_beep) + " "
								+ userName + ".")
				.setPositiveButton(R.string.unblock,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								if (Utility
										.isOnline(FriendProfileActivity.this)) {
									String url_unblock = Global.SERVER_URL + "UnBlockFriend.aspx?from_id="
											+ userId
											+ "&to_id="
											+ friendUserId;
									new actionFriend().execute(url_unblock);
								} else {
									Toast.makeText(FriendProfileActivity.this,
											R.string.network_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
							}
						});

		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * The button is shown only when the local database reports a friend or unknown status, and
	 * only then is blocked recomputed; when the button is hidden, blocked keeps its previous
	 * value.
	 */
	public void setBlockButton() {
		if (DatabaseFunctions.isFriendOrUnkown(friendUserId, userId)) {
			buttonBlock.setVisibility(View.VISIBLE);
			if (DatabaseFunctions.isUserBlocked(friendUserId, userId)) {
				blocked = true;
				buttonBlock.setText(R.string.unblock);
			} else {
				blocked = false;
				buttonBlock.setText(R.string.block);
			}
		} else {
			buttonBlock.setVisibility(View.GONE);
		}
	}

	public void setAddFriendButton() {
		// A blocked friend also counts as a friend here, so the control offers unfriend.
		if (DatabaseFunctions.isFriendOrBlocked(friendUserId, userId)) {
			isFriend = true;
			textAddFriend.setText(R.string.unfriend);
			imageAddFriend.setImageResource(R.drawable.ic_unfriend);
		} else {
			isFriend = false;
			textAddFriend.setText(R.string.add_to_friends);
			imageAddFriend.setImageResource(R.drawable.ic_add_friend);
		}
		Logcat.e(tag, "isFriend : " + isFriend);
	}

	/**
	 * Mood ids 1 to 7 select an icon; any other value, including -1 for a missing mood, clears the
	 * icon.
	 */
	private void setMoodIcon(int moodId) {
		switch (moodId) {
		case 1:
			imageActionBarMood.setImageResource(R.drawable.mood_busy);
			break;
		case 2:
			imageActionBarMood.setImageResource(R.drawable.mood_do_not_disturb);
			break;
		case 3:
			imageActionBarMood.setImageResource(R.drawable.mood_beep_me);
			break;
		case 4:
			imageActionBarMood.setImageResource(R.drawable.mood_dancing);
			break;
		case 5:
			imageActionBarMood.setImageResource(R.drawable.mood_meeting);
			break;
		case 6:
			imageActionBarMood.setImageResource(R.drawable.mood_religion);
			break;
		case 7:
			imageActionBarMood.setImageResource(R.drawable.mood_meet_outside);
			break;
		default:
			imageActionBarMood.setImageDrawable(null);
			break;
		}
	}

	/**
	 * Loads one profile and fills every profile view. The progress dialog is built when the task
	 * is created, shown in onPreExecute and dismissed first in onPostExecute.
	 */
	class getProfile extends AsyncTask<String, Void, JSONObject> {
		final Dialog dialog = new Dialog(FriendProfileActivity.this);

		public getProfile() {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(R.layout.view_progress);
			dialog.setCancelable(false);
		}

		@Override
		protected void onPreExecute() {
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jsonObject = null;
			JSONParser jParser = new JSONParser();
			try {
				Logcat.e(tag, "GetProfile Url : " + params[0]);
				jsonObject = jParser.getJSONFromUrl(params[0], null);
			} catch (Exception e) {
			}
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				dialog.dismiss();
				if (result != null && result.has("Result")
						&& !result.isNull("Result")) {
					JSONObject json = result.getJSONObject("Result");
					String name = "", lastName;

					int defaultProfilePic = R.drawable.profile_search_default;

					// getString throws when the key is absent, and the outer catch then stops
					// filling the rest of the profile, so Gender, ProfilePic, Thumbnail, Country,
					// City and Cars are effectively required.
					gender = json.getString("Gender");
					gender = gender.toString().trim();
					gender = gender.replace("\n", " ").replace("\r", " ");

					// Only exact "Male" or "Female" after trimming change the icon; any other
					// value keeps the male-style default picture and leaves the gender icon as it
					// was.
					if (gender != null && !gender.isEmpty()) {
						if (gender.equals(MALE)) {
							Logcat.e("gender", "gender: yes");
							imageGender.setVisibility(View.VISIBLE);
							imageGender.setImageResource(R.drawable.ic_male);
							defaultProfilePic = R.drawable.profile_search_default;
						} else if (gender.equals(FEMALE)) {
							imageGender.setImageResource(R.drawable.ic_female);
							defaultProfilePic = R.drawable.profile_female_square;
						}
					} else {
						Logcat.e("gender", "gender");
					}

					profilePicUrl = json.getString("ProfilePic");
					profileThumbnailUrl = json.getString("Thumbnail");

					if (profileThumbnailUrl != null
							&& !profileThumbnailUrl.isEmpty()) {
						Logcat.e(tag,
								"profileThumbnailUrl: " + profileThumbnailUrl);
						Logcat.e(tag,
								"defaultProfilePic : " + defaultProfilePic);
						// The thumbnail is resized to 150x150 and center-cropped, and the gender
						// default shows while loading and on error.
						Picasso.with(FriendProfileActivity.this)
								.load(profileThumbnailUrl).resize(150, 150)
								.centerCrop().placeholder(defaultProfilePic)
								.error(defaultProfilePic).into(imageProfilePic);
					} else {
						imageProfilePic.setImageResource(defaultProfilePic);
					}

					// A missing, null or empty Mood hides the mood text.
					if (json.has("Mood") && !json.isNull("Mood")) {
						mood = json.getString("Mood");
						if (mood != null && mood.length() > 0) {
							textActionBarMood.setVisibility(View.VISIBLE);
							textActionBarMood.setText("I am in a " + mood);
						} else {
							textActionBarMood.setVisibility(View.GONE);
						}
					} else {
						textActionBarMood.setVisibility(View.GONE);
					}
					Logcat.e(tag, "Mood");
					if (json.has("IDMood") && !json.isNull("IDMood")) {
						moodId = json.getInt("IDMood");
						setMoodIcon(moodId);
					} else {
						setMoodIcon(-1);
					}

					// Overwritten only when Online is present, so a missing flag keeps the value
					// from the previous profile; setFriendStatus may then override it from roster
					// presence.
					if (json.has("Online") && !json.isNull("Online"))
						isOnline = json.getBoolean("Online");
					setFriendStatus();

					if (json.has("Name") && !json.isNull("Name")) {
						name = json.getString("Name");
						name = name.toString().trim();
						name = name.replace("\n", " ").replace("\r", " ");
					}

					lastName = "";
					if (json.has("LastName") && !json.isNull("LastName")) {
						lastName = json.getString("LastName");
						lastName = lastName.toString().trim();
						lastName = lastName.replace("\n", " ")
								.replace("\r", " ");
					}

					// The last name is appended even when empty, which leaves a trailing space; an
					// empty first name shows the grey placeholder instead.
					if (name != null && !name.isEmpty()) {
						textName.setTextColor(getResources().getColor(
								R.color.actionbar_bg));
						textName.setText(name + " " + lastName);
					} else {
						textName.setTextColor(Color.LTGRAY);
						textName.setText(R.string.name);
					}

					// A distance of -1 means no distance and clears the text; otherwise up to two
					// decimals are kept, so 3.456 becomes "3.46" and 2.0 becomes "2".
					if (json.has("Distance")) {
						double distance = json.getDouble("Distance");
						if (distance != -1) {
							DecimalFormat formate = new DecimalFormat("#.##");
							textNearby.setText(getString(R.string.near_by)
									+ "\n" + formate.format(distance)
									+ getString(R.string.km));
						} else {
							textNearby.setText("");
						}
					}

					String savedCountry = json.getString("Country");
					if (savedCountry != null && !savedCountry.isEmpty()) {
						textCountry.setTextColor(Color.BLACK);
						textCountry.setText(savedCountry);
					} else {
						textCountry.setTextColor(Color.LTGRAY);
						textCountry.setText(R.string.country);
					}

					// BirthDate is read as month/day/year by splitting at the first and last
					// slash.
					if (json.has("BirthDate") && !json.isNull("BirthDate")) {
						String dob = json.getString("BirthDate");
						try {
							String month = dob.substring(0, dob.indexOf("/"));
							String year = dob.substring(
									dob.lastIndexOf("/") + 1, dob.length());
							String day = dob.substring(dob.indexOf("/") + 1,
									dob.lastIndexOf("/"));
							// Calendar.MONTH is 0-11, so 1 is added to
							// compare it with the 1-12 month of the date.
							Calendar cal = Calendar.getInstance();
							Logcat.e(tag, "month : " + cal.get(Calendar.MONTH));
							String age;
							// Month and day are compared as month*100+day. Today 1/10 gives 110
							// and a birthday of 3/15 gives 315; since 110 < 315 the birthday is
							// still ahead, so the age is the current year minus 1 minus the birth
							// year.
							if ((cal.get(Calendar.MONTH) + 1) * 100
									+ cal.get(Calendar.DAY_OF_MONTH) >= Integer
									.valueOf(month) * 100 + Integer.valueOf(day)) {
								age = String.valueOf(cal.get(Calendar.YEAR)
										- Integer.valueOf(year));
							} else {
								age = String
										.valueOf((cal.get(Calendar.YEAR) - 1)
												- Integer.valueOf(year));
							}
							textDob.setText(age + " years old");
						} catch (Exception e) {
							textDob.setTextColor(Color.LTGRAY);
							textDob.setText(R.string.age);
						}
					}

					String city = json.getString("City");
					if (city != null && !city.isEmpty()) {
						textStateCity.setTextColor(Color.BLACK);
						textStateCity.setText(city);
					} else {
						textStateCity.setTextColor(Color.LTGRAY);
						textStateCity.setText(R.string.state_city);
					}

					// Redraws the block button after the profile, which reflects the local
					// database rather than the response.
					setBlockButton();

					myCars = MyCar.getMyCars(json.getJSONArray("Cars"));

					// With cars, the pager resets to the first car and shows its controls; with
					// none, it hides them and shows the default car background.
					if (myCars != null && myCars.size() > 0) {
						imageCars.setBackgroundResource(0);
						imageCars.setImageDrawable(null);
						currentImage = 0;
						imagePrevious.setVisibility(View.VISIBLE);
						imageNext.setVisibility(View.VISIBLE);
						textCarIndex.setVisibility(View.VISIBLE);
						textColor.setVisibility(View.VISIBLE);
						imageColor.setVisibility(View.VISIBLE);
						textCarName.setVisibility(View.VISIBLE);
						textPlateNumber.setVisibility(View.VISIBLE);
						loadImage(currentImage);
					} else {
						imagePrevious.setVisibility(View.GONE);
						imageNext.setVisibility(View.GONE);
						textCarIndex.setVisibility(View.GONE);
						textColor.setVisibility(View.INVISIBLE);
						imageColor.setVisibility(View.INVISIBLE);
						textCarName.setVisibility(View.INVISIBLE);
						textPlateNumber.setVisibility(View.INVISIBLE);
						imageCars.setImageDrawable(null);
						imageCars.setBackgroundResource(R.drawable.car_default);
					}
				} else
					Utility.serverError(FriendProfileActivity.this);
			} catch (Exception e) {
				Logcat.e(tag, "getProfile Error : " + e.toString());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Fills the car views for one index; indices outside the list only reset the background, and
	 * any exception leaves the remaining views unchanged.
	 */
	public void loadImage(int position) {
		Logcat.e(tag, "car image path : " + myCars.get(position).getCarPic());
		try {
			if (position < myCars.size() && position >= 0) {
				// One-based counter; for example, position 1 of 3 cars shows "2/3".
				textCarIndex.setText(String.valueOf(position + 1) + "/"
						+ myCars.size());
				if (myCars.get(position).getCarPic().length() > 0) {
					Picasso.with(FriendProfileActivity.this)
							.load(myCars.get(position).getCarPic())
							.placeholder(R.drawable.car_default)
							.error(R.drawable.car_default).into(imageCars);
					imageCars.setBackgroundResource(0);
				} else {
					imageCars.setImageDrawable(null);
					imageCars.setBackgroundResource(R.drawable.car_default);
				}

				Logcat.e(tag, "textCarName : "
						+ myCars.get(position).getBrandName());
				Logcat.e(tag, "myCars : " + myCars.get(position).getModelName());
				textCarName.setVisibility(View.VISIBLE);
				String BrandName = myCars.get(position).getBrandName();
				String ModelName = myCars.get(position).getModelName()
						.replace("\n", " ").replace("\r", " ");
				BrandName = BrandName.replace("\n", " ").replace("\r", " ");
				// Shows "Brand | Model" with the trimmed year on a second line, with line breaks
				// in the names turned into spaces.
				textCarName.setText(BrandName + " | " + ModelName + "\n"
						+ myCars.get(position).getYear().toString().trim());

				// Color.parseColor throws on a malformed hex value; the catch below then skips the
				// plate number.
				if (myCars.get(position).getColor() != null
						&& myCars.get(position).getColor().getColorHex().length() > 0) {
					textColor.setVisibility(View.VISIBLE);
					imageColor.setBackgroundColor(Color.WHITE);
					imageColor.setImageDrawable(new ColorDrawable(Color
							.parseColor(myCars.get(position).getColor()
									.getColorHex())));
				} else {
					textColor.setVisibility(View.GONE);
					imageColor.setBackgroundColor(Color.TRANSPARENT);
					imageColor.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
				}

				textPlateNumber.setText("car plate | "
						+ myCars.get(position).getPlateNumber());
			} else {
				imageCars.setBackgroundResource(R.drawable.car_default);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Broadcasts the beep to the chat service, then stores a local chat record with the current
	 * userStatus; the toast appears only if neither step throws.
	 */
	public void sendBeep() {
		try {
			String message = getString(R.string.beep);
			sendMessage(message);

			DatabaseFunctions.addChatMessage(friendUserId, userId,
					getString(R.string.you_sent_a_beep),
					System.currentTimeMillis() + "",
					3, 2,
					userStatus);
			Toast.makeText(this, R.string.beep_sent, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			// Beep not sent.
			Logcat.e(tag, "sendBeep Error : " + e.toString());
		}
	}

	/**
	 * Hands the message to the chat service by local broadcast, with the time in milliseconds and
	 * the beep action type.
	 */
	private void sendMessage(String message) {
		long time = System.currentTimeMillis();
		Intent chatIntent = new Intent("chatBroadcastSend");
		chatIntent.putExtra("chatUserId", friendUserId);
		chatIntent.putExtra("chatMessage", message);
		chatIntent.putExtra("Time", time);
		chatIntent.putExtra("chatAction", XMPPChatService.ACTION_TYPE_BEEP);
		LocalBroadcastManager.getInstance(this).sendBroadcast(chatIntent);
	}

	private void showOnline() {
		// userStatus is what sendBeep stores with the beep record.
		userStatus = XMPPChatService.ONLINE;
		textStatus.setTextColor(getResources().getColor(R.color.green_online));
		textStatus.setText(R.string.online);
		imageStatus.setImageResource(R.drawable.online_icon);
	}

	private void showOffline() {
		userStatus = XMPPChatService.OFFLINE;
		textStatus.setTextColor(getResources().getColor(R.color.red_offline));
		textStatus.setText(R.string.offline);
		imageStatus.setImageResource(R.drawable.offline_icon);
	}

	/**
	 * Adds or removes the friend on the server. On an "ok" Result it changes the local status so
	 * that any block state survives the change, then redraws the add-friend control; any other
	 * Result text is shown as a toast.
	 */
	class AddRemoveFriend extends AsyncTask<String, Void, JSONObject> {

		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(FriendProfileActivity.this);
			pd.setMessage(getString(R.string.processing_please_wait));
			pd.setCancelable(false);
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... str) {
			JSONObject json = null;
			JSONParser jParser = new JSONParser();
			try {
				Logcat.e(tag, "actionFriend url : " + str[0]);
				json = jParser.getJSONFromUrl(str[0], null);
			} catch (Exception e) {
			}
			return json;
		}

		protected void onPostExecute(JSONObject result) {
			try {
				pd.dismiss();
				if (result != null && result.has("Result")
						&& !result.isNull("Result")) {
					if (result.getString("Result").equals("ok")) {
						if (isFriend) {
							// Unfriending moves FRIEND to UNKNOWN and FRIEND_BLOCKED to
							// UNKNOWN_BLOCKED, so the block state is kept.
							if (DatabaseFunctions.isFriend(friendUserId, userId))
								DatabaseFunctions.updateFriendStatus(
										friendUserId, userId,
										DatabaseFunctions.UNKNOWN);
							else if (DatabaseFunctions.isFriendBlocked(
									friendUserId, userId))
								DatabaseFunctions.updateFriendStatus(
										friendUserId, userId,
										DatabaseFunctions.UNKNOWN_BLOCKED);
						} else {
							// Adding turns an existing unknown row into FRIEND, or into
							// FRIEND_BLOCKED if it was blocked; with no such row, it inserts a new
							// FRIEND row from the loaded profile with a distance of -1.0.
							if (DatabaseFunctions.isFriendOrUnkown(friendUserId,
									userId)) {
								if (DatabaseFunctions.isUnknownBlocked(
										friendUserId, userId))
									DatabaseFunctions.updateFriendStatus(
											friendUserId, userId,
											DatabaseFunctions.FRIEND_BLOCKED);
								else
									DatabaseFunctions.updateFriendStatus(
											friendUserId, userId,
											DatabaseFunctions.FRIEND);
							}

							else
								DatabaseFunctions.addFriend(friendUserId,
										userId, userName, DatabaseFunctions.FRIEND,
										profilePicUrl, -1.0, gender, mood, moodId);
						}
						setAddFriendButton();
					} else
						Toast.makeText(FriendProfileActivity.this,
								result.getString("Result"), Toast.LENGTH_LONG)
								.show();
				} else
					Utility.serverError(FriendProfileActivity.this);

			} catch (Exception e) {
				Logcat.e(tag, "actionFriend Error : " + e.toString());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Blocks or unblocks the user on the server. On an "ok" Result it flips the local block state
	 * while keeping the friend or unknown state, then redraws the block button.
	 */
	class actionFriend extends AsyncTask<String, Void, JSONObject> {

		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(FriendProfileActivity.this);
			pd.setMessage(getString(R.string.processing_please_wait));
			pd.setCancelable(false);
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... str) {
			JSONObject json = null;
			JSONParser jParser = new JSONParser();
			try {
				Logcat.e(tag, "actionFriend url : " + str[0]);
				json = jParser.getJSONFromUrl(str[0], null);
			} catch (Exception e) {
			}
			return json;
		}

		protected void onPostExecute(JSONObject result) {
			try {
				pd.dismiss();
				if (result != null && result.has("Result")
						&& !result.isNull("Result")) {
					if (result.getString("Result").equals("ok")) {
						// blocked still holds the state from before the request, so false here
						// means a block request just succeeded.
						if (!blocked) {
							if (DatabaseFunctions.isUnknownNotBlocked(
									friendUserId, userId))
								DatabaseFunctions.updateFriendStatus(
										friendUserId, userId,
										DatabaseFunctions.UNKNOWN_BLOCKED);
							else
								DatabaseFunctions.updateFriendStatus(
										friendUserId, userId, DatabaseFunctions.FRIEND_BLOCKED);

							Toast.makeText(FriendProfileActivity.this,
									R.string.friend_blocked, Toast.LENGTH_LONG)
									.show();
						} else {
							// Unblocking returns UNKNOWN_BLOCKED to UNKNOWN, and any other status
							// to FRIEND.
							if (DatabaseFunctions.isUnknownBlocked(friendUserId,
									userId))
								DatabaseFunctions.updateFriendStatus(
										friendUserId, userId,
										DatabaseFunctions.UNKNOWN);
							else
								DatabaseFunctions.updateFriendStatus(
										friendUserId, userId, DatabaseFunctions.FRIEND);
							Toast.makeText(FriendProfileActivity.this,
									R.string.friend_unblocked,
									Toast.LENGTH_LONG).show();
						}
						setBlockButton();
					} else
						Toast.makeText(FriendProfileActivity.this,
								result.getString("Result"), Toast.LENGTH_LONG)
								.show();
				} else
					Utility.serverError(FriendProfileActivity.this);

			} catch (Exception e) {
				Logcat.e(tag, "blockFriend Error : " + e.toString());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Shared by onResume, the roster receiver and the profile load, so the status views always
	 * come from the same decision.
	 */
	private void setFriendStatus() {
		if (isOnline(friendUserId))
			showOnline();
		else
			showOffline();
	}

	private boolean isOnline(String user) {
		// Falls back to the online flag from the profile when the roster
		// cannot tell.
		boolean online = isOnline;
		// Roster presence is asked for the user id joined with "@" and the chat server name;
		// without network or a roster, the profile flag is returned unchanged.
		if (Utility.isOnline(this)) {
			if (XMPPChatService.getRoster() != null) {
				Presence availability = XMPPChatService.getRoster().getPresence(
						user + "@" + XMPPChatService.SERVER_NAME);
				Presence.Mode userMode = availability.getMode();
				if (XMPPUtils.getPresenceMode(userMode, availability
						.isAvailable()) == XMPPChatService.ONLINE) {
					online = true;
				} else {
					// A non-online presence overrides the profile flag only while the connection
					// is authenticated; otherwise the profile flag stands.
					if (XMPPChatService.getConnection() != null && XMPPChatService.getConnection().isAuthenticated())
						online = false;
				}
			}
		}
		return online;
	}
}
