/*
 * Implements StreamingParamsManagerService by forwarding each call unchanged to a
 * StreamingParamsManagerBusinessImpl built from the given context. Any exception or null result
 * therefore comes straight from that business object.
 */
package com.tellelin.android.player.managers;

import android.content.Context;

import com.tellelin.android.data.StreamingParamsDTO;
import com.tellelin.android.exceptions.StreamingParamsNotFoundException;
import com.tellelin.android.preferences.StreamingParamsManagerBusiness;
import com.tellelin.android.preferences.StreamingParamsManagerBusinessImpl;

public class StreamingParamsManagerServiceImpl implements StreamingParamsManagerService {

    private StreamingParamsManagerBusiness streamingParamsManagerBusiness;

    /**
     * Each service instance builds its own business object from the context passed here.
     */
    public StreamingParamsManagerServiceImpl(Context context) {
        streamingParamsManagerBusiness = new StreamingParamsManagerBusinessImpl(context);
    }

    @Override
    public StreamingParamsDTO getAnotherStreamingParams() throws StreamingParamsNotFoundException {
        return streamingParamsManagerBusiness.getAnotherStreamingParams();
    }

    @Override
    public StreamingParamsDTO getLANStreamingParams() {
        return streamingParamsManagerBusiness.getLANStreamingParams();
    }

    @Override
    public StreamingParamsDTO getPreferedStreamingParams() {
        return streamingParamsManagerBusiness.getPreferedStreamingParams();
    }
}
