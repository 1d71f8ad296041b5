/*
 * Home screen that shows either the login entry or the post button, depending on whether an access
 * token is stored. Both child activities are started for a result, so when either returns,
 * onActivityResult rebuilds the menu and re-reads the login state through onConfigure. The logout
 * item is shown only while logged in, and logout clears the token and refreshes the screen in the
 * same way.
 */
package com.dravalia.android;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.dravalia.android.activity.Preferences;

public class WelcomeActivity extends SherlockActivity {

	private static final String TAG = WelcomeActivity.class.getSimpleName();
	
	private View loginView;
	private View postBtn;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		setContentView(R.layout.activity_welcome);

		loginView = findViewById(R.id.welcome_login);
		loginView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(WelcomeActivity.this, LoginWebActivity.class), R.id.welcome_login);
			}
		});
		
		postBtn = findViewById(R.id.welcome_post);
		postBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(WelcomeActivity.this, PostActivity.class), R.id.welcome_post);
			}
		});
		
		onConfigure();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.welcome, menu);

		MenuItem logoutItem = menu.findItem(R.id.action_logout);
		// Evaluated each time the menu is built, so invalidateOptionsMenu is needed to update it
		// after the token changes.
		logoutItem.setVisible(SecurityUtils.isAuthenticated(WelcomeActivity.this));

		menu.findItem(R.id.action_settings).setVisible(false);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			startActivity(new Intent(this, Preferences.class));
			break;
		case R.id.action_logout:
			doLogout();
			break;
		}

		// The superclass is called for handled items too, and its result is what is returned.
		return super.onOptionsItemSelected(item);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void doLogout() {

		SecurityUtils.logout(WelcomeActivity.this);

		// Makes onCreateOptionsMenu run again so the logout item hides now that the token is gone.
		invalidateOptionsMenu();
		
		onConfigure();
		Toast.makeText(this, "You have been logged out.", Toast.LENGTH_SHORT).show();
	}
	
	private void onConfigure() {
		// The two views always take opposite states, so exactly one of login and post is visible.
		loginView.setVisibility(SecurityUtils.isAuthenticated(WelcomeActivity.this) ? View.GONE : View.VISIBLE);
		postBtn.setVisibility(SecurityUtils.isAuthenticated(WelcomeActivity.this) ? View.VISIBLE : View.GONE);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked, since the state is re-read from preferences whether the
		// child succeeded or was cancelled.
		Log.i(TAG, "Child Activity finished, request="+requestCode+" result="+resultCode+" data="+data);
		invalidateOptionsMenu();
		onConfigure();
	}

}
