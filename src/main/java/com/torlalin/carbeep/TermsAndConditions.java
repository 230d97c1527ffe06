/*
 * Shows the terms text in a TextView that scrolls itself through ScrollingMovementMethod, with no
 * ScrollView wrapped around it.
 */
package com.torlalin.carbeep;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

public class TermsAndConditions extends SherlockActivity{
	

	TextView tv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_and_conditions);
		
		  tv=(TextView)findViewById(R.id.termstext);
		  tv.setMovementMethod(new ScrollingMovementMethod());
	}



}
