/*
 * Resets a user's password from an email address and a new password entered twice. A tap on the
 * reset button runs inputsValid, checks connectivity, then builds a GET URL with both values
 * encoded and passes it to the ResetPassword AsyncTask. The task shows a blocking progress dialog,
 * fetches JSON through JSONParser off the UI thread and, on an "ok" Result, returns to
 * SignInActivity. Back, the home icon and a successful reset all leave through openSignIn.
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
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torlalin.carbeep.utilities.JSONParser;
import com.torlalin.carbeep.utilities.Logcat;
import com.torlalin.carbeep.utilities.Utility;
import com.torlalin.carbeep.objects.Global;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import org.json.JSONObject;

public class ResetPasswordActivity extends SherlockActivity {

	private static final String tag = "ResetPasswordActivity";
	private EditText editEmail, editPassword, editPasswordConfirm;
	private Button buttonReset;
	
	private ActionBar mActionBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		initGlobal();
	}
	
	private void initGlobal(){
		
		mActionBar = getSupportActionBar();
		mActionBar.setTitle("");
		
		mActionBar.setIcon(R.drawable.ic_back);
		mActionBar.setHomeButtonEnabled(true);
				
		mActionBar.setDisplayShowCustomEnabled(true);
				
		View viewActionBar = LayoutInflater
				.from(this)
				.inflate(
						R.layout.layout_actionbar_title,
						null);
				
		TextView textActionBar = (TextView) viewActionBar
				.findViewById(R.id.text_actionbar_title);
		textActionBar.setText(R.string.reset_password);
				
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
		Gravity.CENTER);
				
		mActionBar.setCustomView(viewActionBar, params);
		
		
		
		editEmail = (EditText) findViewById(R.id.edit_email);
		editPassword = (EditText) findViewById(R.id.edit_password);
		editPasswordConfirm = (EditText) findViewById(R.id.edit_password_confirm);
		buttonReset = (Button) findViewById(R.id.button_reset_password);
		
		// Input types are applied only on releases that do not start with "2.3.7"; those devices
		// keep the layout's input types.
		if(!Build.VERSION.RELEASE.startsWith("2.3.7")){
			
			editEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			editPasswordConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		
		buttonReset.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(inputsValid()){
					
					// The request is sent only when validation passes and a network is available.
					if(Utility.isOnline(ResetPasswordActivity.this)){

						String url = Global.SERVER_URL + "ResetPassword.aspx?email=" + Uri.encode(editEmail.getText().toString()) 
								+ "&password=" + Uri.encode(editPassword.getText().toString());

						new ResetPassword().execute(url);

					}else{

						Toast.makeText(ResetPasswordActivity.this, R.string.network_not_available, Toast.LENGTH_LONG).show();
					}
					
					
				}
				
			}
		});
	}
	@Override
	public void onBackPressed() {
		
		// Back goes to the sign-in screen rather than to whatever activity was below this one.
		openSignIn();
			
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item.getItemId()==android.R.id.home){

			openSignIn();
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Validating inputs
	 * 
	 * @return true if all inputs are valid
	 */
	protected boolean inputsValid() {
		
		// Every field is checked even after one fails, so all errors appear together;
		// setError(null) clears a message left from an earlier attempt.
		boolean validInput = true;
		
		if (TextUtils.isEmpty(editEmail.getText())) {

			editEmail.setError(getResources().getString(R.string.error_required));
			validInput = false;

		} else {

			if (Patterns.EMAIL_ADDRESS.matcher(editEmail.getText()).matches()) {

				editEmail.setError(null);

			} else {

				editEmail.setError(getResources().getString(R.string.error_invalid_email));
				validInput = false;
			}
		}
		
		if (TextUtils.isEmpty(editPassword.getText())) {

			editPassword.setError(getResources().getString(R.string.error_required));
			validInput = false;

		} else {
			
			// The allowed length is 5 to 20 inclusive, e.g. 4 characters fail and 20 pass.
			if (editPassword.getText().length() < 5
					|| editPassword.getText().length() > 20) {

				editPassword.setError(getResources().getString(R.string.error_password_length));
				validInput = false;

			} else {

				editPassword.setError(null);
			}
		}
		
		if (TextUtils.isEmpty(editPasswordConfirm.getText())) {

			editPasswordConfirm.setError(getResources().getString(R.string.error_required));
			validInput = false;

		} else {
			
			// Checked only when the confirmation is non-empty, and compares character content, not
			// object identity.
			if (!TextUtils.equals(editPassword.getText(),
					editPasswordConfirm.getText())) {

				editPasswordConfirm.setError(getResources().getString(R.string.error_passwork_mismatch));
				validInput = false;

			} else {

				editPasswordConfirm.setError(null);
			}
		}
		
		return validInput;
	}
	
	private void openSignIn(){

		Intent intentSignIn = new Intent(ResetPasswordActivity.this, SignInActivity.class);
		startActivity(intentSignIn);
		// Finishing after the start removes this screen from the back stack.
		finish();

	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground, so the dialog
	 * shown first is always dismissed when the result arrives.
	 */
	class ResetPassword extends AsyncTask<String, Void, JSONObject>{

		ProgressDialog pd;
		
		@Override
		protected void onPreExecute() {

			pd = new ProgressDialog(ResetPasswordActivity.this);
			pd.setMessage("Processing, Please wait...");
			// Non-cancelable, so the user cannot act on the form while the request is running.
			pd.setCancelable(false);
			pd.show();

			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {

			JSONObject jData = null;
			JSONParser jParser = new JSONParser();
			try{

				// Any exception leaves jData null, which onPostExecute reports as a server error.
				jData = jParser.getJSONFromUrl(params[0],null);

			}catch (Exception e) {


			}

			return jData;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			try {

				pd.dismiss();
				
				if(result!=null){
					
					// A response with no Result or a null Result only dismisses the dialog and
					// shows no message.
					if(result.has("Result") && !result.isNull("Result")){
						
						// Only the exact string "ok" counts as success; any other value shows the
						// failure toast.
						if(result.getString("Result").equals("ok")){
							
							Toast.makeText(ResetPasswordActivity.this, R.string.password_reset_done, Toast.LENGTH_LONG).show();
							openSignIn();
							
						}else{
							
							Toast.makeText(ResetPasswordActivity.this, "Reset Password failed...", Toast.LENGTH_LONG).show();
						}
					}
					
				}else{
					
					Utility.serverError(ResetPasswordActivity.this);
				}
				
				
			} catch (Exception e) {
				// A JSON read error from getString is logged here.
				Logcat.e(tag, "ResetPassword Error : "+e.toString());
			}

			super.onPostExecute(result);
		}
		
	}

}
