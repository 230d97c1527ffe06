/*
 * Shows the splash layout and copies the stored referer preference into Global.referer. After a
 * delay it opens HostActivity when a non-empty userId is stored, otherwise MainActivity, and then
 * finishes. The delayed runnable is posted on a handler that onDestroy clears.
 */
package com.torlalin.carbeep;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.torlalin.carbeep.objects.Global;
import com.torlalin.carbeep.objects.PreferenceData;

public class SplashScreenActivity extends Activity {
	
	
/**
 * Delay in milliseconds before routing, i.e. three seconds.
 */
int SPLASH_TIME_OUT=3000;
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			setContentView(R.layout.activity_splashscreen);
			Global.referer = PreferenceData
					.getStringPref("referer", SplashScreenActivity.this);
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					// A null userId and an empty one both count as signed out and lead to
					// MainActivity.
					if (PreferenceData.getStringPref("userId",SplashScreenActivity.this) != null
							&& PreferenceData.getStringPref("userId", SplashScreenActivity.this).length() > 0) {
						Log.e("KEY_USER_ID", "KEY_USER_ID");
					        Intent intentHost = new Intent(
						        SplashScreenActivity.this, HostActivity.class);
					        startActivity(intentHost);
					        finish();

					} else {
						Log.e("else", "else");
						Intent intentMain = new Intent(SplashScreenActivity.this, MainActivity.class);
						startActivity(intentMain);
						Log.e("intentMain", "intentMain");
						// close this activity
						finish();
						Log.e("finish", "finish");
					}
				}
			}, SPLASH_TIME_OUT);
		}catch (Exception e) {
		}
		
	}
	
	@Override
	protected void onDestroy() {

		// Drops the pending runnable, so leaving the splash early does not open the next screen
		// after this one is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/*
	 * Starts the HostActivity
	 */
	private void startApp() {
		Intent intentHost = new Intent(this, HostActivity.class);
		startActivity(intentHost);
		finish();
	}

}
