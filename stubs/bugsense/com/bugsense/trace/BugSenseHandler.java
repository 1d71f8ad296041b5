/*
 * Stand-in for BugSense's crash-reporting client, which no registry serves. It lets the app start
 * and reports nothing: no session is started and no crash leaves the device.
 */
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

	public static void initAndStartSession(Context context, String apiKey) {
	}
}
