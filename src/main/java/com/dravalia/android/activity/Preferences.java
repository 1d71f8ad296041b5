package com.dravalia.android.activity;

import android.preference.PreferenceActivity;

/**
 * Settings screen built on PreferenceActivity; its force-sync flag is always false.
 */
public class Preferences extends PreferenceActivity {

    /**
     * Whether a sync should be forced.
     */
    private final boolean shouldForceSync = false;
}
