/*
 * Runs the sign-in screen. When the user taps the button, it validates the username and password
 * fields and builds a Login.aspx GET URL with both values encoded. The ExecuteSignIn task then
 * fetches the response as JSON off the UI thread while a progress dialog shows. On an "ok" result,
 * the server's user id and the typed password go into preferences and XMPPChatService is started.
 * Next, loginUserToApp copies search defaults into preferences and friend lists into the local
 * database, and HostActivity opens. The order matters because loginUserToApp reads the "userId"
 * preference that onPostExecute writes just before it. Back and the home button both return to
 * MainActivity.
 */
package com.torlalin.carbeep;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v4.content.LocalBroadcastManager;

import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.objects.MyFriend;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.service.XMPPChatService;
import com.torlalin.carbeep.utilities.JSONParser;
import com.torlalin.carbeep.utilities.Logcat;
import com.torlalin.carbeep.utilities.Utility;
import com.torlalin.carbeep.objects.Global;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class SignInActivity extends SherlockActivity
{
	private final static String tag = "SignInActivity";
	private EditText editName;
	private EditText editPassword;
	ImageView imageBack;
	private TextView textResetPassword;
	private Button buttonSignIn;
	/**
	 * Created lazily by ExecuteSignIn on its first run and reused by later sign-in attempts from
	 * the same activity.
	 */
	private ProgressDialog pd;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin);
		
		// The database is opened here so that loginUserToApp can delete and add friend rows after
		// a successful sign-in.
		DatabaseFunctions.openDB(SignInActivity.this);
		
		try
		{
			// Any exception during view setup is swallowed, so the screen can stay up with some
			// listeners unattached.
			initGlogal();
		}
		catch(Exception e)
		{
			
		}
	}
	
	private void initGlogal() {

        editName = (EditText) findViewById(R.id.edit_name);
        editPassword = (EditText) findViewById(R.id.edit_password);
        textResetPassword = (TextView) findViewById(R.id.text_reset_password);
        buttonSignIn = (Button) findViewById(R.id.button_signin);
        
        // The email and password input types are applied only above API level 10.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1)
		{
        	editName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        	editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}

        editName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });
        
        buttonSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (inputsValid()) {
                	
                	// Uri.encode escapes reserved characters, so a password containing "&" becomes
                	// "%26" and cannot split the query. The username is trimmed but the password
                	// is sent exactly as typed.
                	String signInUrl = Global.SERVER_URL + "Login.aspx?UserName=" + Uri.encode(editName.getText().toString().trim()) + "&Password="+Uri.encode(editPassword.getText().toString());
                    
                	// log the request without the password
                	Logcat.e(tag, signInUrl.substring(0, signInUrl.indexOf("&Password=")) + "&Password=***");
                    
                    if(Utility.isOnline(SignInActivity.this)) 
        			{
        				// The task reads its parameters by position: index 0 is the URL, 1 the
        				// username and 2 the password.
        				new ExecuteSignIn().execute(signInUrl, editName.getText().toString().trim(), editPassword.getText().toString());
        			}
        			else
        			{
        				Toast.makeText(SignInActivity.this, getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
        			}
                }
            }
        });

        textResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            	Intent intentResetPassword = new Intent(SignInActivity.this, ResetPasswordActivity.class);
    	    	startActivity(intentResetPassword);
    	    	finish();
            }
        });

    }

	@Override
	protected void onDestroy()
	{
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// No menu resource is inflated; returning true only lets the action bar handle the home
		// item below.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	startMainActivity();
	            return true;

	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onBackPressed()
	{
		// Back is routed to MainActivity and this activity finishes, instead of the default pop.
		startMainActivity();
	}
	
	private void startMainActivity()
	{
		Intent intentMain = new Intent(SignInActivity.this, MainActivity.class);
		startActivity(intentMain);
		finish();
		
	}

	/**
	 * Both fields are always checked, even when the first fails, so both errors show at once.
	 * Length uses the untrimmed text. For example, a 51-character name gets error_name_too_long,
	 * and a password "abcd" of length 4 gets error_password_length. Passwords of 5 to 20
	 * characters pass.
	 */
	protected boolean inputsValid() {
        boolean result = true;

        if (TextUtils.isEmpty(editName.getText())) {
            editName.setError("Username "+getResources().getString(R.string.error_required));
            result = false;
        } else if (editName.getText().length() > 50) {
        	editName.setError(getResources().getString(R.string.error_name_too_long));
            result = false;
        } else {
        	editName.setError(null);
        }

        if (TextUtils.isEmpty(editPassword.getText())) {
            editPassword.setError("Password "+getResources().getString(R.string.error_required));
            result = false;
        } else if (editPassword.getText().length() < 5 || editPassword.getText().length() > 20) {
        	editPassword.setError(getResources().getString(R.string.error_password_length));
            result = false;
        } else {
        	editPassword.setError(null);
        }

        return result;

    }
	
	/**
	 * Expects "userId" to be stored already. The username is read again from the edit field rather
	 * than from the task.
	 */
	private void loginUserToApp(JSONObject result) {

        PreferenceData.setBoolPref("signedIn", SignInActivity.this, true);
        PreferenceData.setStringPref("userName", SignInActivity.this, editName.getText().toString().trim());

        String myId = PreferenceData.getStringPref("userId", SignInActivity.this);

        PreferenceData.setBoolPref("beepSound", SignInActivity.this, true);
        PreferenceData.setBoolPref("notificationSound", SignInActivity.this, true);

        if(result != null)
        {
        	ArrayList<MyFriend> myFriends = new ArrayList<MyFriend>();
        
        	//*** define default search list
        	if (result.has("DefaultSearchCriteria") && !result.isNull("DefaultSearchCriteria")) 
        	{
            	try 
            	{
	            	JSONObject rObj =  result.getJSONObject("DefaultSearchCriteria");
	            	
		        	if (rObj.has("pgender") && !rObj.isNull("pgender")) 
		        	{
		        		PreferenceData.setStringPref("showGender", SignInActivity.this, rObj.getString("pgender"));
		        	}
		        	
		        	if (rObj.has("pminage") && !rObj.isNull("pminage")) 
		        	{
		        		// The stored value is the server age minus 17, so a pminage of 18 is saved
		        		// as 1. The same offset applies to pmaxage.
		        		PreferenceData.setIntPref("showMinAge", SignInActivity.this, rObj.getInt("pminage") - 17);
		        	}
		        	
		        	if (rObj.has("pmaxage") && !rObj.isNull("pmaxage")) 
		        	{
		        		PreferenceData.setIntPref("showMaxAge", SignInActivity.this, rObj.getInt("pmaxage") - 17);
		        	}
		        	
		        	if (rObj.has("pnearby") && !rObj.isNull("pnearby")) 
		        	{
		        		PreferenceData.setIntPref("showNearby", SignInActivity.this, rObj.getInt("pnearby"));
		        	}
            	} 
            	catch (Exception e) 
	            {
	            	// A JSON error stops the remaining criteria fields after the failing one. The
	            	// friend lists below are still processed.
	            	Logcat.e(tag, "loginUserToApp Exception : "+e.toString());
	            }
        	}
	        	
	        //*** retrieve user friend list
        	if (result.has("FriendList") && !result.isNull("FriendList")) 
	        {
	        	myFriends = MyFriend.getMyFriends(result, myId);
	        	
	            // Existing friends are deleted before the new ones are added, so an empty
	            // FriendList from the server clears the stored friends.
	            DatabaseFunctions.deleteAllFriends(myId);
	            
	            if(myFriends.size() > 0) 
	            {
	            	for(MyFriend myFriend : myFriends) 
	            	{
                    	DatabaseFunctions.addFriend(myFriend.getUserId(), myId, myFriend.getUserName(), myFriend.getStatus(),
                    		myFriend.getProfilePic(), myFriend.getDistance(), myFriend.getGender(), myFriend.getMood(), myFriend.getMoodId());
                    }
	            } 
	            
	        }
	        
	      //*** retrieve user none friend list
        	if (result.has("NoneFriendBlockedList") && !result.isNull("NoneFriendBlockedList")) 
	        {
	        	// Each entry in this list is stored with status UNKNOWN_BLOCKED, whatever status
	        	// the parsed MyFriend carries.
	        	myFriends = MyFriend.getUnknownBlocked(result, myId);
	        	
	        	DatabaseFunctions.deleteAllUnknown(myId);
	            
	            if(myFriends.size() > 0)
	            {
	            	for(MyFriend myFriend : myFriends)
	            	{
	                    DatabaseFunctions.addFriend(myFriend.getUserId(), myId, myFriend.getUserName(), DatabaseFunctions.UNKNOWN_BLOCKED, 
	                    		myFriend.getProfilePic(), myFriend.getDistance(), myFriend.getGender(), myFriend.getMood(), myFriend.getMoodId());
	                }
	            }
	        }
        }
    }
	
	private void startHostActivity() {

        Intent intentHost = new Intent(SignInActivity.this, HostActivity.class);
        startActivity(intentHost);
        finish();

    }
	
	private void stopChatService() {

        // Asks the chat service to stop through a local broadcast with the action
        // "chatBroadcastSend" and the chatAction extra. Only receivers registered in this process
        // get it.
        Intent intentChatServiceBroadCaster = new Intent("chatBroadcastSend");
        intentChatServiceBroadCaster.putExtra("chatAction", XMPPChatService.ACTION_TYPE_STOP);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentChatServiceBroadCaster);

    }

	/**
	 * AsyncTask fetches the sign-in response from the given url
	 * as a json object and handles it on the UI thread.
	 */
	class ExecuteSignIn extends AsyncTask<String, Void, JSONObject> {

		String username;
		String password;
		
		@Override
		protected void onPreExecute() {

			
			if (pd == null)
				pd = new ProgressDialog(SignInActivity.this);
			
			pd.setMessage("Processing, Please wait...");
			// The dialog cannot be cancelled, which blocks the screen until onPostExecute
			// dismisses it.
			pd.setCancelable(false);
			pd.show();

			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {

			JSONObject jsonExe = null;
			JSONParser jsonParser = new JSONParser();
			
			// The credentials are kept on the task because onPostExecute needs the password to
			// store it.
			username = params[1];
			password = params[2];

			try {

				// Any failure here, whether network or parse, becomes null. onPostExecute reports
				// null as a server error.
				jsonExe = jsonParser.getJSONFromUrl(params[0], null);

			} catch (Exception e) {
				
				jsonExe = null;
			}

			return jsonExe;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				
				if (pd != null)
					pd.dismiss();

				if (result != null) {

					if (result.has("Result") && !result.isNull("Result")) {

						String resultString = result.getString("Result");
						Logcat.e(tag, "result : "+resultString);
						
						// Only the exact, case-sensitive string "ok" counts as success. Any other
						// non-null Result shows signin_failed.
						if (resultString.equals("ok")) {

							if (result.has("ID") && !result.isNull("ID")) {
								// The numeric ID is stored as a string, so 42 becomes "42". If ID
								// is absent, any earlier stored value is kept.
								PreferenceData.setStringPref("userId", SignInActivity.this, ""+result.getInt("ID"));
							}

							PreferenceData.setStringPref("userPassword", SignInActivity.this, password);
							
							Intent intentXMPPService = new Intent(SignInActivity.this, XMPPChatService.class);
				        	startService(intentXMPPService);
				        	
							// Must run after the userId preference is written, because
							// loginUserToApp reads it to key the friend rows.
							loginUserToApp(result);
							startHostActivity();

						} else {
							
							pd.dismiss();
							Toast.makeText(SignInActivity.this, R.string.signin_failed, Toast.LENGTH_LONG).show();

						}

					}

				} else {
					pd.dismiss();
					Toast.makeText(SignInActivity.this, R.string.server_error_message, Toast.LENGTH_LONG).show();					

				}

			} catch (Exception e)
			{
				// Exceptions from reading the JSON or from the steps after success are only
				// logged. The dialog was already dismissed at the top of this method.
				Logcat.e(tag, "SignIn Error : "+e.toString());
			}

			super.onPostExecute(result);
		}

	}
	
}
