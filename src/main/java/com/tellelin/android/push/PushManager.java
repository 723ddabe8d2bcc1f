/*
 * Sets up push notifications for the whole process. It decides from user roles whether push may be
 * offered, reads and writes the locally stored push flags through PreferencesManager, and sends
 * registration, unregistration and per-setting updates through one shared PushWSAsyncTasks.
 * Callers obtain it with getInstance, then call registerToBackend with a device token, change
 * single switches with updateDeviceSettings, or unregister. Network results come back through the
 * listener interfaces of this package. The device id kept in preferences ties these calls
 * together: registration success stores it, and unregistration, remote reads and setting updates
 * send it.
 */
package com.tellelin.android.push;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.tellelin.android.R;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.MobileDeviceTO;
import com.tellelin.android.data.PushSettingsDTO;
import com.tellelin.android.network.rest.asynctasks.PushWSAsyncTasks;
import com.tellelin.android.settings.PreferencesManager;

import java.util.Arrays;
import java.util.List;

public class PushManager {

    public static final String ITEM_CAMERA_EDGE_ERROR = "camera_edge_storage_error";
    public static final String ITEM_CAMERA_EDGE_OK = "camera_edge_storage_ok";
    public static final String ITEM_CAMERA_DOWN = "camera_down";
    public static final String ITEM_CAMERA_UP = "camera_up";
    public static final String ITEM_GENERIC_AID = "generic_aid";

    private static final String TAG = PushManager.class.getSimpleName();

    /**
     * Roles that let a user see the master push switch; having any one of them is enough for
     * isAllowedForPush.
     */
    private static List<Csts.VP_ROLE> RoleAllowedForPush = Arrays.asList(
            Csts.VP_ROLE.ROLE_OPERATOR,
            Csts.VP_ROLE.ROLE_VIEWER
    );

    private static PushManager instance;
    private Context context;
    private PreferencesManager preferencesManager;
    private static PushWSAsyncTasks pushWSAsyncTasks;


    private PushManager() {
    }


    /**
     * Only the first call builds the instance and the web-service task helper and stores the
     * context; later calls ignore their context argument and return the same object.
     */
    public static PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager();
            pushWSAsyncTasks = new PushWSAsyncTasks(context);
            instance.context = context;
            instance.preferencesManager = PreferencesManager.getInstance(context);
        }
        return instance;
    }

    // ROLE Whitelist for aid detection push
    private static List<Csts.VP_ROLE> RoleAllowedForAidDetectionPush = Arrays.asList(
            Csts.VP_ROLE.ROLE_OPERATOR,
            Csts.VP_ROLE.ROLE_VIEWER
    );


    // ROLE Whitelist for camera status push
    private static List<Csts.VP_ROLE> RoleAllowedForCameraStatusPush = Arrays.asList(
            Csts.VP_ROLE.ROLE_OPERATOR,
            Csts.VP_ROLE.ROLE_VIEWER
    );


    /**
     * Checks if a push allowed for user roles.
     *
     * @param userRoleList
     * @return
     */
    public static boolean isAllowedForAidDetectionPush(List<Csts.VP_ROLE> userRoleList) {
        // Becomes true as soon as any whitelisted role appears in userRoleList, and an empty list
        // gives false. The list must be non-null, since contains is called on it directly.
        boolean allowed = false;
        for (Csts.VP_ROLE role : RoleAllowedForAidDetectionPush) {
            if (userRoleList.contains(role)) {
                allowed = true;
                break;
            }
        }
        return allowed;
    }


    /**
     * Checks if push allowed for user roles.
     *
     * @param userRoleList
     * @return
     */
    public static boolean isAllowedForCameraStatusPush(List<Csts.VP_ROLE> userRoleList) {
        // Same any-match test against the camera-status whitelist; for example, a list holding
        // only ROLE_OPERATOR returns true on the first iteration.
        boolean allowed = false;
        for (Csts.VP_ROLE role : RoleAllowedForCameraStatusPush) {
            if (userRoleList.contains(role)) {
                allowed = true;
                break;
            }
        }
        return allowed;
    }


    /**
     * Checks if push allowed for user roles.
     *
     * @return
     */
    public static boolean isAllowedForPush(List<Csts.VP_ROLE> userRoleList) {
        // Unlike the two category checks, this one accepts a null role list and returns false for
        // it.
        if (userRoleList != null) {
            for (Csts.VP_ROLE role : RoleAllowedForPush) {
                if (userRoleList.contains(role)) {
                    return true;
                }
            }
        }
        return false;
    }


    public long getDeviceId() {
        return preferencesManager.getDeviceId();
    }


    /**
     * Each call reads the flags fresh from preferences, so changes made to the returned DTO stay
     * local until something stores them.
     */
    public PushSettingsDTO getLocalDeviceSettings() {
        return preferencesManager.getLocalPushSettings(context);
    }


    /**
     * The result arrives asynchronously on callback. The device id read from preferences may be 0
     * or -1 when the device was never registered or was reset.
     */
    public void getRemoteDeviceSettings(PushSettingsListener callback) {
        pushWSAsyncTasks.getPushDeviceRemote(getDeviceId(), callback);
    }


    /**
     * Check if push is enabled.
     *
     * @return
     */
    public boolean isPushEnabled() {
        return preferencesManager.isPushEnabled();
    }


    /**
     * Registers device to the backend for push.
     *
     * @param deviceToken
     */
    public void registerToBackend(String deviceToken, @Nullable final Activity activity) {

        // There are two listener variants. With an activity, a blocking progress dialog is shown
        // and dismissed in both outcomes; without one, only the settings are stored or a failure
        // toast is shown.
        final ProgressDialog progressDialog;
        PushRegistrationListener pushRegistrationListener;

        if (activity != null) {
            progressDialog = ProgressDialog.show(activity, null, activity.getResources().getString(R.string.updating_push_settings), true, false);
            pushRegistrationListener = new PushRegistrationListener() {
                @Override
                public void onPushRegistrationSuccess(MobileDeviceTO mobileDeviceTO) {
                    Log.d(TAG, "onPushRegistrationSuccess");
                    // Stores the server's settings and the id it assigned; setLocalPushSettings
                    // keeps that id only if at least one push category is on, and otherwise stores
                    // -1.
                    PreferencesManager.getInstance(context).setLocalPushSettings(context, mobileDeviceTO.toPushSettingsDTO(), mobileDeviceTO.getDeviceId());
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onPushRegistrationFailure() {
                    Log.d(TAG, "onPushRegistrationFailure");
                    Toast.makeText(PushManager.this.context, R.string.register_for_pn_failed, Toast.LENGTH_LONG).show();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            };
        } else {
            pushRegistrationListener = new PushRegistrationListener() {
                @Override
                public void onPushRegistrationSuccess(MobileDeviceTO mobileDeviceTO) {
                    Log.d(TAG, "onPushRegistrationSuccess");
                    PreferencesManager.getInstance(context).setLocalPushSettings(context, mobileDeviceTO.toPushSettingsDTO(), mobileDeviceTO.getDeviceId());
                }

                @Override
                public void onPushRegistrationFailure() {
                    Log.d(TAG, "onPushRegistrationFailure");
                    Toast.makeText(PushManager.this.context, R.string.register_for_pn_failed, Toast.LENGTH_LONG).show();
                }
            };
        }


        // A positive id means a known device, so its current local flags are sent along. A stored
        // 0 (never written) or -1 (after a reset or after all categories were switched off) is
        // sent as 0 with null settings; for example, after restoreDefaultSettings the stored -1
        // becomes 0 here.
        long deviceId = getDeviceId();
        PushSettingsDTO pushSettingsDTO = null;
        if (deviceId > 0) {
            pushSettingsDTO = preferencesManager.getLocalPushSettings(context);
        } else {
            deviceId = 0;
        }


        pushWSAsyncTasks.registerDevice(deviceId, deviceToken, pushSettingsDTO, pushRegistrationListener);
    }


    public void restoreDefaultSettings() {
        // Unregisters while the stored device id is still valid, because restorePushSettings then
        // overwrites it with -1. With a null activity, no dialog or listener is used.
        if (isPushEnabled()) {
            unregisterFromPush(null);
        }
        preferencesManager.restorePushSettings(context);
    }


    /**
     * Unregister from push
     *
     * @param activity
     */
    public void unregisterFromPush(@Nullable final Activity activity) {

        final ProgressDialog progressDialog;
        // Stays null when no activity is given, so the task receives no listener.
        PushUnregistrationListener pushUnregistrationListener = null;

        if (activity != null) {
            progressDialog = ProgressDialog.show(activity, null, activity.getResources().getString(R.string.updating_push_settings), true, false);

            pushUnregistrationListener = new PushUnregistrationListener() {
                @Override
                public void onUnregisterPushDeviceDoneSuccessfully() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }


                @Override
                public void onUnregisterPushDeviceError() {

                    // force restore saved preferences
                    PushSettingsDTO pushSettingsDTO = preferencesManager.getLocalPushSettings(activity);
                    // Writing the flags back through setLocalPushSettings recomputes the master
                    // enabled flag from the two category flags. This undoes a master switch value
                    // of off that the preference screen may already have saved.
                    preferencesManager.setLocalPushSettings(activity, pushSettingsDTO, getDeviceId());

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    Toast.makeText(activity, R.string.unregister_for_pn_failed, Toast.LENGTH_LONG).show();
                    // Recreating the activity rebuilds the preference screen from the restored
                    // stored values.
                    activity.finish();
                    activity.startActivity(activity.getIntent());
                }
            };
        }

        pushWSAsyncTasks.unregisterDevice(getDeviceId(), pushUnregistrationListener);
    }


    /**
     * Updates device settings.
     *
     * @param resourceKey
     * @param switchValue
     */
    public void updateDeviceSettings(String resourceKey, boolean switchValue, PushSettingsListener listener) {
        PushSettingsDTO pushSettingDTO = getLocalDeviceSettings();
        Boolean oldvalue = null;

        if (resourceKey != null) {
            // Only the two category keys are handled; any other key leaves oldvalue null, so
            // nothing is sent.
            if (resourceKey.equals(context.getString(R.string.pref_push_cameras_status_key))) {

                oldvalue = pushSettingDTO.isCameraConnectionStatus();
                pushSettingDTO.setCameraConnectionStatus(switchValue);

            } else if (resourceKey.equals(context.getString(R.string.pref_push_aid_detection_key))) {

                oldvalue = pushSettingDTO.isAidDetections();
                pushSettingDTO.setAidDetections(switchValue);
            }

            // A request is sent only when the value really changes, for example camera status
            // stored as false and switchValue true. The changed DTO is not stored locally here.
            if (oldvalue != null && oldvalue != switchValue) {
                pushWSAsyncTasks.updatePushSetting(getDeviceId(), resourceKey, pushSettingDTO, listener);
            }
        }
    }


    /**
     * Tries to update the pushSettings of a device.
     *
     * @param pushSettingsDTO
     * @param deviceId
     * @param callback
     */
    public void updateLocalPushSettings(PushSettingsDTO pushSettingsDTO, long deviceId, PushSettingsListener callback) {
        // Stores the settings and reports true only when they differ from the stored ones
        // according to PushSettingsDTO.equals. When they are equal, the callback still fires, with
        // false, so the screen can refresh.
        PushSettingsDTO localPushSettingsDTO = preferencesManager.getLocalPushSettings(context);

        if (localPushSettingsDTO == null || !localPushSettingsDTO.equals(pushSettingsDTO)) {
            preferencesManager.setLocalPushSettings(context, pushSettingsDTO, deviceId);
            if (callback != null) {
                callback.onPushSettingsSynchronized(pushSettingsDTO, true);
            }

        } else {
            if (callback != null) {
                callback.onPushSettingsSynchronized(pushSettingsDTO, false);
            }
        }

    }

}
