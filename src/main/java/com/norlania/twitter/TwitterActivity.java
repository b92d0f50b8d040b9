/*
 * Shows a translucent, title-less fullscreen activity that passes its incoming EXTRA_TEXT to the
 * Twitter app's post screen, waits for that result, reports success to TwitterService, then
 * closes.
 */
package com.norlania.twitter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class TwitterActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// make activity transparent
		setTheme(android.R.style.Theme_Translucent);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
		// launch the Twitter app's post activity
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.setClassName("com.twitter.android", "com.twitter.android.PostActivity");
		// The launching intent must carry extras, since getExtras() returns null when it has none.
		sendIntent.putExtra(
			Intent.EXTRA_TEXT, getIntent().getExtras().getString(Intent.EXTRA_TEXT));
		sendIntent.setType("text/plain");
		startActivityForResult(sendIntent, 80085); 		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for any other request code leave this activity open.
		if (requestCode == 80085) {		
			// Any result other than RESULT_OK, including cancel, is reported as false.
			TwitterService.TweetSent(resultCode == RESULT_OK);
			
			// always finish with RESULT_OK
			setResult(RESULT_OK, new Intent());
			finish();
		}
	}
}
