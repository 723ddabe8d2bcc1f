package com.tellelin.android.preferences;

/**
 * The app's own preferences, as the rest of the app reads and writes them.
 */
public interface PreferencesBusiness {
    void clear();

    String getEmail();

    int getLastLoginAppVersion();

    String getServer();

    String getUsername();

    void setEmail(String email);

    void setLastLoginAppVersion(int lastLoginAppVersion);

    void setServer(String server);
}
