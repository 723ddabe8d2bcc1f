package com.tellelin.android.preferences;

import com.tellelin.android.data.StreamingParamsDTO;
import com.tellelin.android.exceptions.StreamingParamsNotFoundException;

/**
 * Picks streaming params for the current connection and remembers the choice per network name.
 */
public interface StreamingParamsManagerBusiness {

    // returns null when there is neither a Wi-Fi nor a mobile connection
    StreamingParamsDTO getPreferedStreamingParams();

    StreamingParamsDTO getAnotherStreamingParams() throws StreamingParamsNotFoundException; // throws when no untested params are left

    /**
     * Returns the LAN streaming params.
     */
    StreamingParamsDTO getLANStreamingParams();
}
