package com.pritafen.animemusicoffline;

/**
 * Where the audio of a track or station can be played from: a file in the offline cache or a
 * stream, as a URI.
 */
public class ScrapeResult {
    /**
     * A URI string, such as the file URI that Downloader builds from a cached path.
     */
    public final String url;

    public ScrapeResult(String url) {
        this.url = url;
    }
}
