package com.pritafen.animemusicoffline;

import android.net.Uri;

/**
 * One track or station of a playlist. Its name is its title, and its file name is the last part
 * of the URI it comes from.
 */
public class AudioItem {
    public final String source;
    public final String fileName;
    public final String title;
    public final String name;
    public final String details;
    public final String trackType;

    public AudioItem(String source, String title, String details, String trackType) {
        this.source = source;
        // For example, a source ending in "/music/song.mp3" gives "song.mp3". A URI with no path
        // gives null.
        this.fileName = Uri.parse(source).getLastPathSegment();
        this.title = title;
        // The name is always the title.
        this.name = title;
        this.details = details;
        this.trackType = trackType;
    }
}
