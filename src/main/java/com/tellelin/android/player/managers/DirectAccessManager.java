package com.tellelin.android.player.managers;

import android.content.Context;

import androidx.annotation.Nullable;

import com.tellelin.android.csts.Csts;
import com.tellelin.android.settings.PreferencesManager;

/**
 * Class responsible with storing the direct com type used by the player.
 * Its a shared class  in all the players.
 *
 */
public class DirectAccessManager {

    private PreferencesManager preferencesManager;
    private Context context;

    private static DirectAccessManager instance;

    /**
     * Lazily created singleton. Only the first context is used to get the preferences; later
     * contexts are ignored.
     */
    public static DirectAccessManager getInstance(Context context) {
        if (instance == null) {
            instance = new DirectAccessManager();
            instance.preferencesManager = PreferencesManager.getInstance(context);
        }
        return instance;
    }

    private DirectAccessManager() {
        super();
    }

    /**
     * Gets the current comunication type to use taking in consideration the provided type, the settings and if is LAN or not.
     *
     * @param isLAN If we are connected to the same LAN as the server.
     * @return The comunication type to use.
     */
    public Csts.CommunicationType getCurrentComTypeToUse(boolean isLAN, @Nullable Csts.CommunicationType comType) {
        // An explicit type wins over both the preference and the LAN flag.
        if (comType != null) {
            return comType;
        }
        // The stored preference must be the exact name of a CommunicationType constant, or valueOf
        // throws.
        Csts.CommunicationType commType = Csts.CommunicationType.valueOf(preferencesManager.getDirectAccessType());
        // BEST resolves to WAN only on LAN; off LAN BEST is returned unchanged.
        if (commType.equals(Csts.CommunicationType.BEST) && isLAN) {
            return Csts.CommunicationType.WAN;
        } else {
            return commType;
        }
    }


}
