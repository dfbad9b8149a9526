/*
 * Backs CookieJarImpl: add stores each cookie's header text in the private CookiePrefsFile
 * preferences, and get parses every entry for the request's host back against that URL.
 */
package com.velrotor.toc.net.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * cookie按 host|name 保存在SharedPreferences中，读取时丢弃过期的
 */
public class PersistentCookieStore {
    private final SharedPreferences cookiePrefs;

    public PersistentCookieStore(Context context) {
        cookiePrefs = context.getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE);
    }

    public void add(HttpUrl url, List<Cookie> cookies) {
        SharedPreferences.Editor editor = cookiePrefs.edit();
        for (Cookie cookie : cookies) {
            // Path and domain are not in the key, so a newer cookie with the same host and name
            // replaces the old entry.
            editor.putString(url.host() + "|" + cookie.name(), cookie.toString());
        }
        editor.apply();
    }

    public List<Cookie> get(HttpUrl url) {
        List<Cookie> cookies = new ArrayList<>();
        for (Map.Entry<String, ?> entry : cookiePrefs.getAll().entrySet()) {
            // The separator in the prefix keeps host a.com from matching keys of a.com.cn;
            // Cookie.parse gives null for text it cannot parse or whose domain does not fit the
            // URL.
            Cookie cookie = entry.getKey().startsWith(url.host() + "|") ? Cookie.parse(url, (String) entry.getValue()) : null;
            // A cookie set without Expires or Max-Age, like the test server's SESSIONID, parses
            // back with a far-future expiry and so is kept across restarts.
            if (cookie != null && cookie.expiresAt() > System.currentTimeMillis()) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }
}
