package com.tellelin.android.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Singleton to manage the user agreements by getting and setting the terms and conditions to the {@link android.content.SharedPreferences}.
 */

public class UserAgreementsManager {

    public static final String SEPARATOR = ";";
    private static final String LOG_TAG = UserAgreementsManager.class.getSimpleName();
    private static final String PREFS_TOS_AGREED_KEY = "prefs_tos_agreed_key";
    /**
     * Holds no state of its own. All data lives in the default SharedPreferences under
     * PREFS_TOS_AGREED_KEY.
     */
    private static UserAgreementsManager instance;

    private UserAgreementsManager() {
    }

    /**
     * Gets the instance.
     * @return Singleton instance for
     * {@link com.tellelin.android.login.UserAgreementsManager}.
     */
    public static UserAgreementsManager getInstance() {
        if (instance == null) {
            instance = new UserAgreementsManager();
        }
        return instance;
    }

    /**
     * Adds the user to a Set to know that the user has agreed to the services Terms & Conditions.
     * @param context is the Context of the app.
     * @param username represents the user that has agreed to the Terms & Conditions.
     * @param server represents the server that has responded with the user's authorization.
     * @param versionAgreement represents the agreement version.
     */
    public void addUserToArrayTosAgreed(Context context, String username, String server, String versionAgreement) {
        Log.d(LOG_TAG, "Add user to tos list : " + username + " and for server : " + server + " for tos version : " + versionAgreement);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The set returned by getStringSet must not be modified in place. A copy is edited and
        // written back so the change is persisted.
        HashSet<String> set = (HashSet<String>) prefs.getStringSet(PREFS_TOS_AGREED_KEY, null);
        if (set == null) {
            set = new HashSet<>();
        } else {
            set = new HashSet<>(set);
        }
        String dataToAdd = username + SEPARATOR + server + SEPARATOR + versionAgreement;
        set.add(dataToAdd);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(PREFS_TOS_AGREED_KEY, set).apply();
        Log.d(LOG_TAG, "User " + username + " added to the tos agreed list");
    }

    /**
     * Clears the Set if the Terms & Conditions version does not match the provided version.
     * @param context is the Context of the app.
     * @param currentVersionTos is the new version of the Terms & Conditions.
     */
    public void checkVersionTos(Context context, String currentVersionTos) {
        Log.d(LOG_TAG, "Checking tos version" + currentVersionTos);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> set = prefs.getStringSet(PREFS_TOS_AGREED_KEY, null);
        if (set == null || set.isEmpty()) {
            return;
        }
        // Only the first readable entry decides. A matching version stops the loop, and a
        // different one removes this set from the default preferences.
        for (String stringTos : set) {
            String delims = ";";
            String[] tokens = stringTos.split(delims);
            if (tokens.length == 0) {
                continue;
            }
            // The version is the third field of the stored entry.
            String versionTos = tokens[2];
            if (!currentVersionTos.equals(versionTos)) { // a different TOS version clears the stored preferences
                Log.d(LOG_TAG, "Tos version has changed, deleting tos users list");
                prefs.edit().remove(PREFS_TOS_AGREED_KEY).apply();
            } else {
                Log.d(LOG_TAG, "Tos version didn't change");
                break;
            }
        }
    }

    /**
     * Gets the record of the user response action of the Terms & Conditions agreement.
     * @param context is the Context of the app.
     * @param currentlyLoggedUsername is the name of the user that logged in.
     * @param currentServer is the server URL.
     * @param tosVersion is the version of the Terms & Conditions agreement.
     * @return true if the the user agreed to Terms & Conditions, false if there are any differences on the provided properties.
     */
    public boolean getTosAgreedFromUser(Context context, String currentlyLoggedUsername, String currentServer, String tosVersion) {
        Log.d(LOG_TAG, "Check tos for user : " + currentlyLoggedUsername + " and for server : " + currentServer + " for tos version : " + tosVersion);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> set = prefs.getStringSet(PREFS_TOS_AGREED_KEY, null);
        // Despite the variable's name, true is returned only when some entry matches the username,
        // server and version exactly. An empty or missing set gives false.
        boolean needToAcceptTos = false;
        if (set == null || set.isEmpty()) {
            return needToAcceptTos;
        }
        for (String stringUserTos : set) {
            // Empty entries are skipped because they have no fields to compare.
            if (stringUserTos.isEmpty()) {
                continue;
            }
            String delims = SEPARATOR;
            String[] tokens = stringUserTos.split(delims);
            String username = tokens[0];
            String server = tokens[1];
            String versionTos = tokens[2];
            if (currentlyLoggedUsername.equals(username) && currentServer.equals(server) && tosVersion.equals(versionTos)) { //user already agree the current version of the terms & conditions
                Log.d("TosPreferences", "User has already agreed tos version : " + tosVersion);
                needToAcceptTos = true;
            }
        }
        return needToAcceptTos;
    }
}
