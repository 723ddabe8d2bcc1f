/*
 * Record that also carries the list of playback chunks covering it; the record fields themselves
 * come from RecordTO.
 */
package com.tellelin.android.data;

import java.util.List;

public class RecordChunksTO extends RecordTO{

    private List<PlayBackChunkTO> playBackChunks;

    public RecordChunksTO() {
    }

    /**
     * Stores the given list by reference and leaves every inherited RecordTO field at its default.
     */
    public RecordChunksTO(List<PlayBackChunkTO> playBackChunks) {
        this.playBackChunks = playBackChunks;
    }

    public List<PlayBackChunkTO> getPlayBackChunks() {
        return playBackChunks;
    }

    public void setPlayBackChunks(List<PlayBackChunkTO> playBackChunks) {
        this.playBackChunks = playBackChunks;
    }

}
