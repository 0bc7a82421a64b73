package com.pritafen.animemusicoffline;

import android.app.PendingIntent;

/**
 * What a client bound to {@link AudioCacheService} through {@link AudioCacheBinder} calls.
 */
public interface AudioCacheApi {

    /**
     * Called with the key and its new status after the map's lock has been released and the map
     * trimmed.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void switchFilename(String filename);

    void loadAndMerge(String filename);

    boolean requestDownload(String key);

    boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playback);

    void cancelDownload(String key);
}
