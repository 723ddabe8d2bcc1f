/*
 * Stores a per-camera index in a private SharedPreferences file, keyed by the camera id string.
 * One editor, created in the constructor, serves every write, and each write commits synchronously
 * before returning. A camera with no stored index reads back as -1.
 */
package com.tellelin.android.player;

import android.content.Context;
import android.content.SharedPreferences;

public class StreamingParamsRepositoryImpl implements StreamingParamsRepository {

    private static final String FILE_NAME = "streaming_params";
    private final SharedPreferences sharedPreferences;
    private final SharedPreferences.Editor editor;

    public StreamingParamsRepositoryImpl(Context context) {
        sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    @Override
    public void removeStreamingParamsIndex(String cameraId) {
        editor.remove(cameraId);
        editor.commit();
    }

    @Override
    public void setStreamingParamsIndex(String cameraId, int currentIndex) {
        editor.putInt(cameraId, currentIndex);
        editor.commit();
    }

    @Override
    public int getStreamingParamsIndex(String cameraId) {
        return sharedPreferences.getInt(cameraId,-1);
    }
}
