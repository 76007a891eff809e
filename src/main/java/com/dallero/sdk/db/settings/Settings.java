package com.dallero.sdk.db.settings;

import android.content.Context;

/**
 * <h1>Settings of the database layer, kept in the SDK's shared preferences</h1>
 */
public class Settings {

    private static final String PREFS_NAME = "Dallero";
    private static final String KEY_PACKAGE_EXPIRE_LIMIT = "package_expire_limit";

    /**
     * @return hours after its creation time at which a packages row expires (24 when not set)
     */
    public static int getPackageExpireLimit(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_PACKAGE_EXPIRE_LIMIT, 24);
    }
}
