/*
 * Keeps login-related settings (email, server, last login app version, username) in a
 * SharedPreferences file named "Preferences". Each setter opens an editor, writes one key and
 * applies it. Getters return a default when a key has never been stored.
 */
package com.tellelin.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesRepositoryImpl implements PreferencesRepository {
    private static final String FILE_NAME = "Preferences";
    //Preference keys
    private static final String EMAIL_KEY = "email";
    private static final String LAST_LOGIN_APP_VERSION_KEY = "lastLoginAppVersionKey";
    private static final String SERVER_KEY = "server";
    private static final String USERNAME_KEY = "username";

    private final SharedPreferences sharedPreferences;

    public PreferencesRepositoryImpl(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
        sharedPreferences = context.getSharedPreferences(FILE_NAME, 0);
    }
    /**
     * Returned by the string getters when their key has no stored value.
     */
    public static final String DEFAULT_STRING = "";



    @Override
    public void clear() {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removes every key in this file, the username included, not just the keys this class
        // writes.
        editor.clear();
        // apply updates the in-memory copy at once, so getters see the change right away. It
        // writes to disk in the background and reports no failure.
        editor.apply();
    }


    @Override
    public void setEmail(String email) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(EMAIL_KEY, email);
        editor.apply();
    }

    @Override
    public void setLastLoginAppVersion(int lastLoginAppVersion) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(LAST_LOGIN_APP_VERSION_KEY, lastLoginAppVersion);
        editor.apply();
    }

    @Override
    public void setServer(String server) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SERVER_KEY, server);
        editor.apply();
    }


    @Override
    public String getEmail() {
        return sharedPreferences.getString(EMAIL_KEY, DEFAULT_STRING);
    }

    @Override
    public int getLastLoginAppVersion() {
        // Returns -1 when no version was ever stored, which separates that case from any stored
        // value other than -1.
        return sharedPreferences.getInt(LAST_LOGIN_APP_VERSION_KEY, -1);
    }

    @Override
    public String getServer() {
        return sharedPreferences.getString(SERVER_KEY, DEFAULT_STRING);
    }

    @Override
    public String getUsername() {
        // The username comes back only if something has stored it under USERNAME_KEY; otherwise
        // DEFAULT_STRING.
        return sharedPreferences.getString(USERNAME_KEY, DEFAULT_STRING);
    }
}
