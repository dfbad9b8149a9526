/*
 * Singleton front for the private sp_toc preferences, looked up through BaseApplication on each
 * call, so it needs the application's onCreate to have run. A missing key reads as an empty
 * string, and writes use apply, which updates memory at once and disk later.
 */
package com.velrotor.toc.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrotor.toc.base.BaseApplication;

public class SPUtils {
    private static final SPUtils mInstance = new SPUtils();

    public enum SPField {
        USER_IDS
    }

    public static SPUtils getInstance() {
        return mInstance;
    }

    private SharedPreferences getSp() {
        return BaseApplication.getInstance().getSharedPreferences("sp_toc", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return getSp().getString(key, "");
    }

    public void putString(String key, String value) {
        getSp().edit().putString(key, value).apply();
    }

    public void clear() {
        getSp().edit().clear().apply();
    }
}
