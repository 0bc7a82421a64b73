package com.pritafen.animemusicoffline;

/**
 * One entry of the offline audio cache: where the file of a key (the audio's URI) is kept, and the
 * state of its download.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public String path = "";
    public String tempPath = "";
    public boolean pinned;
    public boolean downloaded;
    public int progress;

    /**
     * An entry that is in no map, for keys that are not there.
     */
    public static CacheItem empty() {
        // Each call gives a new entry, so changing one never changes another.
        return new CacheItem();
    }
}
