/*
 * Full-screen image viewer that reads a URL from the IMAGE_URL intent extra and loads it with
 * Picasso into a TouchImageView. A missing or empty URL shows a transparent image. The action bar
 * home icon closes the screen.
 */
package com.torlalin.carbeep;

import android.os.Bundle;

import com.torlalin.carbeep.objects.TouchImageView;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.picasso.Picasso;

public class ViewImageActivity extends SherlockActivity {

	/**
	 * Intent extra key under which callers pass the image URL.
	 */
	public static final String IMAGE_URL = "imageUrl";
	private ActionBar mActionbar;
	private TouchImageView imageView; 
	private String imageUrl;
	private static final String tag = "ViewImageActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_image);
		initGlobal();
	}
	
	private void initGlobal() {
		mActionbar = getSupportActionBar();
		mActionbar.setTitle("");
		mActionbar.setDisplayHomeAsUpEnabled(false);
		mActionbar.setHomeButtonEnabled(true);
		mActionbar.setIcon(R.drawable.ic_back);
		
		imageView = (TouchImageView) findViewById(R.id.image_view);
		imageUrl = getIntent().getStringExtra(IMAGE_URL);
		
		try {
			if (imageUrl != null && imageUrl.length() > 0) {
				// Transparent is used as both placeholder and error image, so a slow or failed
				// load leaves the view blank.
				Picasso.with(this).load(imageUrl)
						.error(android.R.color.transparent).placeholder(android.R.color.transparent).into(imageView);
			} else {
				imageView.setImageResource(android.R.color.transparent);
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
