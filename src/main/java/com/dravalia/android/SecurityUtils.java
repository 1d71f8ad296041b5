/*
 * Treats a stored access token as being logged in and logs out by removing it; both methods use
 * the preferences and key that LoginWebActivity writes.
 */
package com.dravalia.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SecurityUtils {

	public static boolean isAuthenticated(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		String clientAccessToken = prefs.getString(LoginWebActivity.PREF_CLIENT_ACCESS_TOKEN, null);
		// Any stored string counts, including an empty one.
		return clientAccessToken != null;
	}

	public static void logout(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(LoginWebActivity.PREF_CLIENT_ACCESS_TOKEN);
		editor.apply();
	}

}
