package com.pritafen.animemusicoffline;

/**
 * TrackInfoListener implements this and shows the tags in dialog 2.
 */
public interface TrackInfoCallback {
    /**
     * Called on the main thread with the tags read, or null when the audio has none.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
