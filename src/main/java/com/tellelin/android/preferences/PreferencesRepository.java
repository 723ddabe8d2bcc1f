/*
 * Declares the same reads and writes as PreferencesBusiness, one for one, as the storage side.
 */
package com.tellelin.android.preferences;

/**
 * Storage of the app's own preferences.
 */
public interface PreferencesRepository {
    void clear();

    String getEmail();

    int getLastLoginAppVersion();

    String getServer();

    String getUsername();

    void setEmail(String email);

    void setLastLoginAppVersion(int lastLoginAppVersion);

    void setServer(String server);
}
