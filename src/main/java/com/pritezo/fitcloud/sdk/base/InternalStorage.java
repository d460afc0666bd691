/*
 * Opens the SDK's private preference file on construction and always returns that same
 * SharedPreferences object; MODE_PRIVATE restricts the file to the calling app.
 */
package com.pritezo.fitcloud.sdk.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preference file, kept apart from the app's preferences.
 */
public class InternalStorage {

    private static final String PREFERENCES_NAME = "fc_sdk_internal";

    private final SharedPreferences sharedPreferences;

    public InternalStorage(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }
}
