package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Replacement for the OpenUDID library, written from its callers: an ID for the app, random on
 * first use and kept in the app's preferences from then on.
 */
public class OpenUDID_manager {
    private static final String PREFERENCES = "openudid_prefs";
    private static final String KEY = "openudid";
    private static String openUDID;

    public static void sync(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY, id).commit();
        }
        openUDID = id;
    }

    public static boolean isInitialized() {
        return openUDID != null;
    }

    public static String getOpenUDID() {
        return openUDID;
    }
}
