/*
 * Mutable holder of three player flags: live playback, set by the constructor, plus LAN and
 * fallback communication type, both false until their setters are called.
 */
package com.tellelin.android.player.player;

public class PlayerConfig {

    private boolean isLive;
    private boolean isLAN;
    private boolean useFallbackComType;

    public PlayerConfig(boolean isLive) {
        this.isLive = isLive;
        this.isLAN = false;
        this.useFallbackComType = false;
    }

    public boolean isLAN() {
        return isLAN;
    }

    public boolean isLive() {
        return isLive;
    }

    public boolean isUseFallbackComType() {
        return useFallbackComType;
    }

    public void setIsLAN(boolean LAN) {
        isLAN = LAN;
    }

    public void setIsLive(boolean live) {
        isLive = live;
    }

    public void setUseFallbackComType(boolean useFallbackComType) {
        this.useFallbackComType = useFallbackComType;
    }
}
