/*
 * Passes each preference read and write straight to a repository built from the given Context,
 * with no logic of its own. Defaults and storage therefore come from PreferencesRepositoryImpl.
 * The username is offered for reading only.
 */
package com.tellelin.android.preferences;

import android.content.Context;

public class PreferencesBusinessImpl implements PreferencesBusiness {
    /**
     * Created once in the constructor; every call goes to this one repository.
     */
    private PreferencesRepository preferences;

    public PreferencesBusinessImpl(Context context) {
        preferences = new PreferencesRepositoryImpl(context);
    }

    @Override
    public void clear() {
        preferences.clear();
    }

    @Override
    public String getEmail() {
        return preferences.getEmail();
    }

    @Override
    public int getLastLoginAppVersion() {
        return preferences.getLastLoginAppVersion();
    }

    @Override
    public String getServer() {
        return preferences.getServer();
    }

    @Override
    public String getUsername() {
        return preferences.getUsername();
    }

    @Override
    public void setEmail(String email) {
        preferences.setEmail(email);
    }

    @Override
    public void setLastLoginAppVersion(int lastLoginAppVersion) {
        preferences.setLastLoginAppVersion(lastLoginAppVersion);
    }

    @Override
    public void setServer(String server) {
        preferences.setServer(server);
    }
}
