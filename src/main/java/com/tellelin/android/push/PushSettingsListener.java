/*
 * Reports push settings results to the settings screen: a per-switch update succeeding or failing,
 * settings being synchronised, or remote settings being unreachable.
 */
package com.tellelin.android.push;

import com.tellelin.android.data.PushSettingsDTO;

public interface PushSettingsListener {
    void onPushSettingsUpdateSuccessfully(PushSettingsDTO pushSettingsDTO);
    void onPushSettingsUpdateFailed(String resourceKey);
    void onPushSettingsSynchronized(PushSettingsDTO pushSettingsDTO, boolean directlyFromBackend);
    void onRemotePushSettingsNotAccessible(PushSettingsDTO pushSettingsDTO);
}
