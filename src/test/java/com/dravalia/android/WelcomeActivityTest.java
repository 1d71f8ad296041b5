/*
 * Checks WelcomeActivity and the login flow under Robolectric against an in-process DravaLiaServer
 * that starts before and stops after each test, with no tokens registered. The user counts as
 * logged in when the default preferences hold a client access token. Without one the login button
 * shows; with one the post button and the logout item show. The login test plays the browser
 * itself: it sends the authorize request to the server and feeds the redirect to the login
 * WebView's client, which must store the issued token and finish with RESULT_OK. Other tests cover
 * loading client.properties, logout and the settings item.
 */
package com.dravalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.dravalia.android.activity.Preferences;
import com.dravalia.server.DravaLiaServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	/**
	 * The base URI that client.properties is expected to name; the API URI is this plus "api/".
	 */
	private static final String BASE = "http://localhost:18089/";

	private DravaLiaServer server;
	private WelcomeActivity welcome;

	@Before
	public void startService() throws Exception {
		DravaLiaServiceConfig config = ((DravaLiaApplication) RuntimeEnvironment.getApplication()).getDravaLiaServiceConfig();
		// No token is registered, so the server knows only the tokens its authorize endpoint
		// issues during a test.
		server = new DravaLiaServer(URI.create(config.getBaseUri()), URI.create(config.getApiUri()));
	}

	@After
	public void stopService() {
		server.stop();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private void showWelcome() {
		// Each call builds a new activity, so a token stored between calls is seen by the next
		// one.
		welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.onCreateOptionsMenu(new RoboMenu(welcome));
	}

	private void assertLoggedIn(boolean loggedIn) {
		// Exactly one of the login and post buttons is visible in either state.
		assertEquals(loggedIn ? View.GONE : View.VISIBLE, welcome.findViewById(R.id.welcome_login).getVisibility());
		assertEquals(loggedIn ? View.VISIBLE : View.GONE, welcome.findViewById(R.id.welcome_post).getVisibility());
		// A fresh menu is built for each check, so the item visibility read below reflects the
		// current state.
		RoboMenu menu = new RoboMenu(welcome);
		welcome.onCreateOptionsMenu(menu);
		assertEquals(loggedIn, menu.findItem(R.id.action_logout).isVisible());
		// Settings is hidden in both states, yet the settings test still dispatches it.
		assertFalse(menu.findItem(R.id.action_settings).isVisible());
	}

	@Test
	public void startLoadsClientProperties() {
		DravaLiaApplication app = (DravaLiaApplication) RuntimeEnvironment.getApplication();
		// The launcher intent must resolve to WelcomeActivity.
		assertEquals(WelcomeActivity.class.getName(),
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
		DravaLiaServiceConfig config = app.getDravaLiaServiceConfig();
		assertEquals(BASE, config.getBaseUri());
		assertEquals(BASE + "api/", config.getApiUri());
	}

	@Test
	public void startStopsWithoutClientProperties() throws Exception {
		// Turning the resource URI into a File works only while the resource is a plain file on
		// disk, not an entry inside a jar.
		File props = new File(DravaLiaApplication.class.getResource("/client.properties").toURI());
		File aside = new File(props.getPath() + ".aside");
		// Moving it aside makes the resource unfindable for the new application's onCreate.
		assertTrue(props.renameTo(aside));
		try {
			RuntimeException e = assertThrows(RuntimeException.class, () -> new DravaLiaApplication().onCreate());
			assertEquals("Cannot load global configuration from /client.properties", e.getMessage());
		} finally {
			// Restoring in finally keeps the file for later tests even when the assertion fails.
			aside.renameTo(props);
		}
	}

	@Test
	public void welcomeShowsLoginWithoutTokenAndPostWithOne() {
		showWelcome();
		assertLoggedIn(false);

		// The stored value need not be known to the server; its mere presence switches the screen
		// to logged in.
		prefs().edit().putString(LoginWebActivity.PREF_CLIENT_ACCESS_TOKEN, "stored").commit();
		showWelcome();
		assertLoggedIn(true);
	}

	@Test
	public void loginStoresTheTokenFromTheRedirect() throws Exception {
		showWelcome();
		welcome.findViewById(R.id.welcome_login).performClick();
		IntentForResult started = shadowOf(welcome).getNextStartedActivityForResult();
		// The request code is the login button's view id.
		assertEquals(R.id.welcome_login, started.requestCode);
		LoginWebActivity login = Robolectric.buildActivity(LoginWebActivity.class, started.intent).setup().get();
		WebView webView = (WebView) login.findViewById(R.id.login_webview);
		String url = shadowOf(webView).getLastLoadedUrl();
		// The URL carries client_id, response_type=token and a redirect_uri under the base, which
		// are the three parameters the server requires, or it answers 400.
		assertEquals(BASE + "oauth2/authenticate?client_id=dravalia&response_type=token&redirect_uri=" + BASE + "token_recipient", url);

		// The browser's part: the page starts, the service redirects, the redirect's page starts.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
		// The first page start is not the redirect, so the login must keep going.
		assertFalse(login.isFinishing());
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed so that the 302's Location header can be read; asking for
		// that header sends the request.
		connection.setInstanceFollowRedirects(false);
		String location = connection.getHeaderField("Location");
		shadowOf(webView).getWebViewClient().onPageStarted(webView, location, null);

		String token = prefs().getString(LoginWebActivity.PREF_CLIENT_ACCESS_TOKEN, null);
		// The stored token must be the one in the redirect's fragment, and the server must have
		// issued it.
		assertEquals(BASE + "token_recipient#access_token=" + token + "&token_type=bearer&expires_in=3600", location);
		assertTrue(server.tokens.contains(token));
		assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());

		// Delivering RESULT_OK back to the welcome screen must switch it to the logged-in state.
		shadowOf(welcome).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertLoggedIn(true);
	}

	@Test
	public void logoutRemovesTheToken() {
		prefs().edit().putString(LoginWebActivity.PREF_CLIENT_ACCESS_TOKEN, "stored").commit();
		showWelcome();
		shadowOf(welcome).clickMenuItem(R.id.action_logout);

		// Logout leaves no token in the preferences, so the lookup falls back to the null default.
		assertNull(prefs().getString(LoginWebActivity.PREF_CLIENT_ACCESS_TOKEN, null));
		assertEquals("You have been logged out.", ShadowToast.getTextOfLatestToast());
		assertLoggedIn(false);
	}

	@Test
	public void settingsBranchOpensPreferences() {
		showWelcome();
		// The item is dispatched directly even though assertLoggedIn shows it hidden.
		shadowOf(welcome).clickMenuItem(R.id.action_settings);
		Intent settings = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
		// Building the Preferences activity with the started intent checks that the screen can be
		// created, since a failure there throws.
		Robolectric.buildActivity(Preferences.class, settings).setup();
	}
}
