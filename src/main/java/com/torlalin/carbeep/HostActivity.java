/*
 * Hosts the signed-in screen, where a navigation drawer switches the single frame between search,
 * chats, profile, friends and settings fragments and also offers sign-out and account deletion.
 * onCreate starts the chat service if it is not running, opens the database and calls initGlobal,
 * which picks the first fragment from a service intent extra, from saved state, or defaults to
 * search. Drawer clicks and some back presses go through openFragment, which keeps the static
 * currentFragment and openSearchFragment in step with what is shown. Sign-out and a successful
 * account deletion run the same teardown: stop the chat service, clear notifications and
 * preferences, close the Facebook session and return to MainActivity.
 */
package com.torlalin.carbeep;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;
import android.support.v4.content.LocalBroadcastManager;

import com.torlalin.carbeep.adapter.DrawerAdapter;
import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.fragment.ChatsFragment;
import com.torlalin.carbeep.fragment.MyFriendsFragment;
import com.torlalin.carbeep.fragment.ProfileFragment;
import com.torlalin.carbeep.fragment.SearchFragment;
import com.torlalin.carbeep.fragment.SettingsFragment;
import com.torlalin.carbeep.interfaces.OnDrawerClickListener;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.service.XMPPChatService;
import com.torlalin.carbeep.utilities.JSONParser;
import com.torlalin.carbeep.utilities.Logcat;
import com.torlalin.carbeep.utilities.Utility;
import com.torlalin.carbeep.objects.Global;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;

import org.json.JSONObject;

public class HostActivity extends SherlockFragmentActivity implements OnDrawerClickListener {

	private static final String tag = "HostActivity";

	private DrawerLayout 		mDrawerLayout;
	private ListView 			mListView;
	private DrawerAdapter				adapter;

	private ActionBarDrawerToggle	mDrawerToggle;
	private ActionBar					mActionBar;

	/**
	 * Drawer positions handled by openFragment; the same numbers are saved under "menuPosition"
	 * and restored in initGlobal.
	 */
	public static final int		SEARCH 			= 1;
	public static final int		CHATS			= 2;
	public static final int 	PROFILE			= 3;
	public static final int 	FRIENDS 		= 4;
	public static final int 	SETTINGS		= 5;
	public static final int		SIGN_OUT		= 6;
	public static final int		DELETE_ACCOUNT	= 7;
	/**
	 * Set only when the activity opens on chats because of the service extra; it makes a back
	 * press on a one-entry stack open search instead of the exit prompt, and every openFragment
	 * call clears it.
	 */
	public static boolean		openSearchFragment = false;
	/**
	 * Two-press exit flag: the first qualifying back press sets it and shows a toast, the second
	 * finishes the activity.
	 */
	public static boolean		exit = false;
	/**
	 * Static and 0 until a fragment is chosen; openFragment does nothing but toggle the drawer
	 * when asked for the position already stored here.
	 */
	public static int			currentFragment = 0;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logcat.e(tag, "onCreate");
		setContentView(R.layout.activity_host);
		startService();

		DatabaseFunctions.openDB(this);

		initGlobal(savedInstanceState);
	}

	private void startService() {
		if (!isMyServiceRunning()) {
			startService(new Intent(HostActivity.this, XMPPChatService.class));
		}
	}

	/**
	 * Scans every running service and returns true at the first one whose class name matches
	 * XMPPChatService, so a second instance is not started.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (XMPPChatService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onResume() {
		// Resetting here means a back press from an earlier visit does not count as the first of
		// the two exit presses.
		exit = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The search URL is a static field of SearchFragment, so it is cleared here or it would
		// carry over into a later instance of this activity.
		SearchFragment.urlSearch = "";
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// With one stack entry, back goes to search if the chats screen came from the service
		// extra, otherwise it starts the exit prompt. With zero entries (chats added without a
		// stack entry) it starts the exit prompt. Otherwise it pops normally.
		if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
			if(openSearchFragment == true){
				openFragment(SEARCH, false);
			}
			else{
				alertAndFinish();
			}
		} 
		else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			alertAndFinish();
		} 
		else {
			super.onBackPressed();
		}
	}

	private void alertAndFinish() {
		if (exit)
			finish();
		else {
			Toast.makeText(HostActivity.this, R.string.exit_message,
					Toast.LENGTH_SHORT).show();
			exit = true;
		}
	}

	public void initGlobal(Bundle savedInstanceState) {

		// get the action bar
		mActionBar = getSupportActionBar();
		mActionBar.setTitle("");
		mActionBar.setIcon(R.drawable.ic_drawer);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowCustomEnabled(true);
		

			// Three start cases: service extra shows chats, saved state restores the stored
			// position, otherwise search is shown.
			if (getIntent().hasExtra("XMPPChatService")) {
				currentFragment = CHATS;
				openSearchFragment = true;
				// Added without addToBackStack, so the back stack stays empty and the first back
				// press goes straight to the exit prompt.
				SherlockFragment fragment = new ChatsFragment();
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				fragmentTransaction.add(R.id.frameLayout_host,
						fragment).commit();
			} 
			else if(savedInstanceState != null)  {
				Logcat.e(tag, "initGlobal");
				currentFragment = savedInstanceState.getInt("menuPosition");
				// currentFragment already equals the saved position, so openFragment takes its
				// else branch and only calls toggleDrawer. That call does nothing here, because
				// mDrawerLayout is still null until further down.
				openFragment(currentFragment, true);
			}
			else {
					currentFragment = SEARCH;				
					FragmentManager fragmentManager = getSupportFragmentManager();
					SherlockFragment fragment = new SearchFragment();
					FragmentTransaction fragmentTransaction = fragmentManager
							.beginTransaction();
					// The entry is named by the class name so openFragment can later pop back to
					// it by name. With this one entry, back from search reaches the exit prompt.
					fragmentTransaction.addToBackStack(fragment.getClass()
							.getName());
					fragmentTransaction.add(R.id.frameLayout_host,
							new SearchFragment()).commit();
				}

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				Gravity.START);
		mListView = (ListView) findViewById(R.id.list_drawer);
		adapter = new DrawerAdapter(this, this);
		mListView.setAdapter(adapter);
		
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.blank, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				adapter.notifyDataSetChanged();
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View view) {
				supportInvalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerToggle.setDrawerIndicatorEnabled(true);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Logcat.e(tag, "onNewIntent");
		setIntent(intent);
		// A new intent carrying the service extra swaps in chats as a new back-stack entry.
		// commitAllowingStateLoss is used because this can arrive after onSaveInstanceState, when
		// a plain commit would throw.
		if (getIntent().hasExtra("XMPPChatService")) {
			currentFragment = CHATS;
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.addToBackStack(new ChatsFragment().getClass()
					.getName());
			fragmentTransaction.replace(R.id.frameLayout_host,
					new ChatsFragment()).commitAllowingStateLoss();
		}
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logcat.e(tag, "onSaveInstanceState");
		try {
			// Read back by initGlobal under the same key after recreation.
			outState.putInt("menuPosition", currentFragment);	
		} catch (Exception e) {
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator with the drawer's restored open or closed state.
		mDrawerToggle.syncState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			toggleDrawer();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void toggleDrawer() {
		// The null check covers calls made before initGlobal assigns the drawer, such as the
		// saved-state path.
		if (mDrawerLayout != null) {
			if (!mDrawerLayout.isDrawerOpen(mListView)) {
				openDrawer();

			} else {
				closeDrawer();
			}
		}
	}
	
	private void openDrawer() {
		mDrawerLayout.openDrawer(mListView);
	}

	private void closeDrawer() {
		mDrawerLayout.closeDrawer(mListView);
	}
	
	/**
	 * Each fragment case first tries to pop back to an existing entry named by that fragment's
	 * class. With flag 0, the entries above it are popped and it becomes the top. If no such entry
	 * exists, it replaces the frame and pushes a new entry. Example: stack [Search, Chats], open
	 * PROFILE gives [Search, Chats, Profile], then open CHATS pops Profile back to [Search,
	 * Chats].
	 */
	public void openFragment(int position, boolean toggleDrawer) {
		openSearchFragment = false;
		if(currentFragment != position){
			switch (position) {
			case SEARCH:
				if(toggleDrawer)
					toggleDrawer();
				currentFragment = position;
				SherlockFragment fragment = new SearchFragment();
				FragmentManager fragmentManager = getSupportFragmentManager();
				// This instance is only used for its class name; a second new instance is what
				// gets added if the pop finds nothing.
				boolean fragmentPopped = fragmentManager.popBackStackImmediate (fragment.getClass().getName(), 0);
				if (!fragmentPopped){ //fragment not in back stack, create it.			
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.addToBackStack(fragment.getClass().getName());
					fragmentTransaction.replace(R.id.frameLayout_host, new SearchFragment()).commit();
				}
				break;
			case CHATS:
				if(toggleDrawer)
					toggleDrawer();
				currentFragment = position;
				fragment = new ChatsFragment();
				fragmentManager = getSupportFragmentManager();
				fragmentPopped = fragmentManager.popBackStackImmediate (fragment.getClass().getName(), 0);
				if (!fragmentPopped){ 
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.addToBackStack(fragment.getClass().getName());
					fragmentTransaction.replace(R.id.frameLayout_host, new ChatsFragment())
							.commit();
				}
				break;
			case PROFILE:
				if(toggleDrawer)
					toggleDrawer();
				currentFragment = position;
				fragment = new ProfileFragment();
				fragmentManager = getSupportFragmentManager();
				fragmentPopped = fragmentManager.popBackStackImmediate (fragment.getClass().getName(), 0);
				if (!fragmentPopped){ //fragment not in back stack, create it.			
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.addToBackStack(fragment.getClass().getName());
					fragmentTransaction.replace(R.id.frameLayout_host, new ProfileFragment())
							.commit();
				}
				break;
			case FRIENDS:
				if(toggleDrawer)
					toggleDrawer();
				currentFragment = position;
				fragment = new MyFriendsFragment();
				fragmentManager = getSupportFragmentManager();
				fragmentPopped = fragmentManager.popBackStackImmediate (fragment.getClass().getName(), 0);
				if (!fragmentPopped){ //fragment not in back stack, create it.			
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.addToBackStack(fragment.getClass().getName());
					fragmentTransaction.replace(R.id.frameLayout_host, new MyFriendsFragment())
							.commit();
				}
				break;
			case SETTINGS:
				if(toggleDrawer)
					toggleDrawer();
				currentFragment = position;
				fragment = new SettingsFragment();
				fragmentManager = getSupportFragmentManager();
				fragmentPopped = fragmentManager.popBackStackImmediate (fragment.getClass().getName(), 0);
				if (!fragmentPopped){ //fragment not in back stack, create it.			
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.addToBackStack(fragment.getClass().getName());
					fragmentTransaction.replace(R.id.frameLayout_host, new SettingsFragment()).commit();
				}
				break;
			// SIGN_OUT and DELETE_ACCOUNT never set currentFragment, so choosing either of them
			// again still runs.
			case SIGN_OUT:		
				toggleDrawer();
				// Order: stop chat traffic and clear notifications before clearing the stored user
				// data, then close the Facebook session and leave for MainActivity.
				stopChatService();			
				Utility.removeNotifications(this);
				signOut();
				callFacebookLogout(this);
				startMainActivity();					
				break;
			case DELETE_ACCOUNT:
				toggleDrawer();
				openDeleteAccountDialog();
				break;		
			default:
				break;
			}
		}
		else{
			// Choosing the position already shown only opens or closes the drawer.
			toggleDrawer();
		}
	}

	@Override
	public void onDrawerItemClick(int position) {
		openFragment(position, true);
	}
	
	private void stopChatService(){
		// Stops the service by sending a local broadcast carrying the stop action code, not by
		// calling stopService.
		Intent chatIntent = new Intent("chatBroadcastSend");
		chatIntent.putExtra("chatAction", XMPPChatService.ACTION_TYPE_STOP);
		LocalBroadcastManager.getInstance(this).sendBroadcast(chatIntent);
	}
	
	protected void signOut(){
		// Clears the stored preferences, including the "userId" read by the delete request.
		PreferenceData.clearData(this);
	}
	
	private void openDeleteAccountDialog(){

        AlertDialog.Builder dialogBuilder;
        final AlertDialog dialog;

        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(R.string.message_delete_account).setTitle(R.string.delete_account).setPositiveButton((getString(R.string.delete)), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                try{
                    // The stored user id is URI-encoded into the query. The request runs only when
                    // online; otherwise a toast is shown.
                    String url = Global.SERVER_URL + "DeleteUser.aspx?userid=" +
                            Uri.encode(PreferenceData.getStringPref("userId", HostActivity.this));

                    if(Utility.isOnline(HostActivity.this)) {
                        new deleteAccount().execute(url);
                    }
                    else {
                        Toast.makeText(HostActivity.this, R.string.network_not_available, Toast.LENGTH_LONG).show();
                    }
                }
                catch(Exception e){

                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog = dialogBuilder.create();
        dialog.show();

    }

	
    /**
     * Shows a progress dialog that cannot be cancelled, fetches the delete response as JSON off
     * the main thread, then acts on it on the main thread.
     */
    class deleteAccount extends AsyncTask<String, Void, JSONObject>{

        ProgressDialog pd;

        @Override
        protected void onPreExecute(){
            pd = new ProgressDialog(HostActivity.this);
            pd.setMessage(getString(R.string.processing_please_wait));
            pd.setCancelable(false);
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
        	
        	JSONObject object = null;
        	JSONParser jparser = new JSONParser();
        	try{
        		// Any exception here leaves the result null, which onPostExecute reports as a
        		// server error.
        		object = jparser.getJSONFromUrl(params[0], null);
        	}
        	catch(Exception e){
        		
        	}
        	
    		return object;
        }

        @Override
        protected void onPostExecute(JSONObject result){
            try{
            	pd.dismiss();
                // A Result of "ok" runs the same teardown as sign-out. Any other non-null Result
                // is shown as a toast. A missing or null Result does nothing, and a null response
                // calls serverError.
                if(result != null) {
                	if(result.has("Result") && !result.isNull("Result")){
                		if(result.getString("Result").equals("ok")){
                			signOut();
                			Utility.removeNotifications(HostActivity.this);
                			stopChatService();
                			callFacebookLogout(HostActivity.this);
                			startMainActivity();
                		}
                		else{
                			Toast.makeText(HostActivity.this, result.getString("Result"), Toast.LENGTH_LONG).show();	
                		}
                	}
                }
                else {
                	Utility.serverError(HostActivity.this);
                }
            }
            catch(Exception e){
                Logcat.e(tag, "deleteAccount Error : " + e.toString());
            }

            super.onPostExecute(result);
        }
    }
    
    private void startMainActivity(){
    	Intent intentMain = new Intent(HostActivity.this, MainActivity.class);
		startActivity(intentMain);
		finish();
    }
    
    /**
     * If an active session exists and is open, it is closed and its token cleared. If there is no
     * active session, one is created for the context, made active and then closed, so any cached
     * token is cleared either way.
     */
    public static void callFacebookLogout(Context context) {
    	Session session = Session.getActiveSession();
    	if (session != null) {
    		if (!session.isClosed()) {
    			session.closeAndClearTokenInformation();
    		}
    	} else {
    		session = new Session(context);
    		Session.setActiveSession(session);
    		session.closeAndClearTokenInformation();
    	}
    }

}
