/*
 * Keeps push and connection settings in the app's default SharedPreferences: the master push
 * switch, the two category switches and the device id. Most keys come from string resources, so
 * they match the keys of the preference screen. setLocalPushSettings derives the master switch and
 * the device id from the category flags, and restorePushSettings resets all four values. Readers
 * fall back to false or 0 when nothing is stored.
 */
package com.tellelin.android.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tellelin.android.R;
import com.tellelin.android.data.PushSettingsDTO;

public class PreferencesManager {

    private static PreferencesManager instance;
    private Context context;

    private static final String TAG_LOGS = "PreferencesManager";

    private PreferencesManager() {
    }

    /**
     * Only the first caller's context is kept; later arguments are ignored.
     */
    public static PreferencesManager getInstance(Context context) {
        if (instance == null) {
            instance = new PreferencesManager();
            instance.context = context;
        }
        return instance;
    }

    public String getDirectAccessType() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_directaccess_key), context.getResources().getString(R.string.default_pref_connection_type));
    }

    /**
     * Returns the locally stored push settings.
     *
     * @param context
     * @return
     */
    public PushSettingsDTO getLocalPushSettings(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns a new DTO on every call, never null, with both flags false when nothing is
        // stored.
        PushSettingsDTO result = new PushSettingsDTO();

        result.setCameraConnectionStatus(pref.getBoolean(context.getString(R.string.pref_push_cameras_status_key), false));
        result.setAidDetections(pref.getBoolean(context.getString(R.string.pref_push_aid_detection_key), false));

        return result;
    }


    /**
     * Returns the deviceId for mobile device attribution in the push mechanism.
     *
     * @return
     */
    public long getDeviceId() {
        // A value of 0 means nothing was ever stored, while -1 is written on reset or when all
        // categories are off. PushManager treats both values as unregistered.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("PUSH_DEVICE_ID_KEY", 0);
    }


    /**
     * Check if push notification are activated.
     *
     * @return
     */
    public boolean isPushEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_push_enabled_key), false);
    }


    public void restoreOtherSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Removing the key makes getDirectAccessType fall back to its resource default.
        prefs.edit()
                .remove(context.getString(R.string.pref_directaccess_key))
                .apply();
    }


    public void restorePushSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // A device id of -1 marks the device as unregistered, matching the value
        // setLocalPushSettings writes when push is off.
        prefs.edit()
                .putBoolean(context.getString(R.string.pref_push_enabled_key), false)
                .putLong("PUSH_DEVICE_ID_KEY", -1)
                .putBoolean(context.getString(R.string.pref_push_cameras_status_key), false)
                .putBoolean(context.getString(R.string.pref_push_aid_detection_key), false)
                .apply();
    }


    /**
     * Resynchronizes locally the latest settings done remotely.
     *
     * @param pushSettingsDTO
     * @param deviceId
     */
    public void setLocalPushSettings(Context context, PushSettingsDTO pushSettingsDTO, long deviceId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The master flag is on if any category is on. For example, camera true and aid false
        // gives enabled true and keeps deviceId, while both false gives enabled false and id -1.
        // apply updates memory at once and writes to disk asynchronously.
        boolean isPushEnabled = pushSettingsDTO.isCameraConnectionStatus() || pushSettingsDTO.isAidDetections();

        prefs.edit().putBoolean(context.getString(R.string.pref_push_enabled_key), isPushEnabled)
                .putLong("PUSH_DEVICE_ID_KEY", isPushEnabled ? deviceId : -1)
                .putBoolean(context.getString(R.string.pref_push_cameras_status_key), pushSettingsDTO.isCameraConnectionStatus())
                .putBoolean(context.getString(R.string.pref_push_aid_detection_key), pushSettingsDTO.isAidDetections())
                .apply();
    }


}
