/*
 * Runs an OAuth2 implicit-grant login inside a WebView. It builds the authenticate URL from the
 * configured base URI, lets the user sign in on the server's pages, and checks each navigation for
 * the redirect whose fragment carries the access token. The token is stored in the default shared
 * preferences under PREF_CLIENT_ACCESS_TOKEN, where PostActivity and SecurityUtils read it, and
 * the activity then finishes with RESULT_OK.
 */
package com.dravalia.android;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.bugsense.trace.BugSenseHandler;

/**
 * Login web
 */
public class LoginWebActivity extends SherlockActivity {

	private static final String TAG = LoginWebActivity.class.getSimpleName();
	public static final String CLIENT_ID = "dravalia";
	/**
	 * PostActivity and SecurityUtils read the token under this key, so renaming it loses tokens
	 * already stored under the old one.
	 */
	protected static final String PREF_CLIENT_ACCESS_TOKEN = "PREF_CLIENT_ACCESS_TOKEN";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		setContentView(R.layout.activity_login_web);
		DravaLiaApplication app = (DravaLiaApplication) getApplication();

		// Paths are appended directly, so the base URI must end with a slash: a base ending in "/"
		// gives ".../oauth2/authenticate".
		String authenticateBaseUri = app.getDravaLiaServiceConfig().getBaseUri()+"oauth2/authenticate";
		String redirectUri = app.getDravaLiaServiceConfig().getBaseUri()+"token_recipient";
		// The redirect URI goes into the query as it is, without URL encoding.
		String authenticateUri = authenticateBaseUri+"?client_id="+CLIENT_ID+"&response_type=token&redirect_uri="+redirectUri;
		Log.i(TAG, "Authenticating at: "+authenticateUri);
		
	    WebView webview = (WebView) findViewById(R.id.login_webview);
	    webview.getSettings().setJavaScriptEnabled(true);
	    webview.setWebViewClient(new WebViewClient(){
	        // Checking when navigation starts catches the redirect before the token_recipient page
	        // has to load.
	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon){

	            final String fragment = "#access_token=";
	            
	            // The token runs from the marker to the next parameter (token_type, expires_in) or the end.
	            int start = url.indexOf(fragment);
	            if (start > -1) {
	                // For a URL ending "#access_token=abc&token_type=bearer" the substring is
	                // "abc&token_type=bearer" and the split keeps "abc"; with nothing after the
	                // marker an empty string is stored.
	                String accessToken = url.substring(start+fragment.length(), url.length()).split("&")[0];
	                
	                Log.i(TAG, "OAuth complete, token received");
	                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	                SharedPreferences.Editor editor = prefs.edit();
	                editor.putString(PREF_CLIENT_ACCESS_TOKEN, accessToken);
	                // apply updates the in-memory preferences at once, so the caller's check after
	                // this activity finishes already sees the token.
	                editor.apply();
	                
	                Toast.makeText(LoginWebActivity.this, "Login successful", Toast.LENGTH_SHORT).show();
	                setResult(RESULT_OK);
	                finish();
	            }
	        }
	    });
	    webview.loadUrl(authenticateUri);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.login_web, menu);
		return true;
	}

}
