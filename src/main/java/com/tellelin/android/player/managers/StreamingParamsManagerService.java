/*
 * Declares three ways to obtain streaming parameters: an alternative set, which may throw
 * StreamingParamsNotFoundException, the LAN set, and the preferred set.
 */
package com.tellelin.android.player.managers;

import com.tellelin.android.data.StreamingParamsDTO;
import com.tellelin.android.exceptions.StreamingParamsNotFoundException;

public interface StreamingParamsManagerService {
    StreamingParamsDTO getAnotherStreamingParams() throws StreamingParamsNotFoundException;

    StreamingParamsDTO getLANStreamingParams();

    StreamingParamsDTO getPreferedStreamingParams();
}
