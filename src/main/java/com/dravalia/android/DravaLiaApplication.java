/*
 * Loads the service configuration from the /client.properties classpath resource once, when the
 * app process starts, and keeps it for the activities. They read it through
 * getDravaLiaServiceConfig to build their login and API URIs.
 */
package com.dravalia.android;

import android.app.Application;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

public class DravaLiaApplication extends Application {

	private static final String TAG = DravaLiaApplication.class.getSimpleName();
	
	private DravaLiaServiceConfig dravaLiaServiceConfig;

	public void onCreate() {
		Properties props = new Properties();
		Log.d(TAG, "Loading global configuration from /client.properties");
		// A missing resource gives a null stream, whose load throws; that and any read error are
		// rethrown, so the app stops at startup rather than running without configuration.
		try (InputStream in = DravaLiaApplication.class.getResourceAsStream("/client.properties")) {
			props.load(in);
		} catch (Exception e) {
			throw new RuntimeException("Cannot load global configuration from /client.properties", e);
		}
		
		dravaLiaServiceConfig = new DravaLiaServiceConfig();
		// A key absent from the file is stored as null.
		dravaLiaServiceConfig.setBaseUri(props.getProperty("dravaliaBaseUri"));
		dravaLiaServiceConfig.setApiUri(props.getProperty("dravaliaApiUri"));
		Log.i(TAG, "Loaded configuration: "+dravaLiaServiceConfig);
		
		super.onCreate();
	}
	
	public DravaLiaServiceConfig getDravaLiaServiceConfig() {
		return dravaLiaServiceConfig;
	}
}
