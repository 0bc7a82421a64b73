package com.pritafen.animemusicoffline;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of a track or stream.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;
    public String title;

    /**
     * Reads the tags at the URI off the main thread, then tells the callback on the main thread,
     * or runs nothingToRead when there is no URI, or failed when the audio can't be read.
     */
    static void lookup(final Context context, final String uri, final TrackInfoCallback callback,
                       final Runnable nothingToRead, final Runnable failed) {
        // The result is the next step to run, so one onPostExecute delivers all three outcomes on
        // the main thread.
        new AsyncTask<Void, Void, Runnable>() {
            @Override
            protected Runnable doInBackground(Void... nothing) {
                if (uri == null) {
                    return nothingToRead;
                }
                try {
                    final TrackInfo trackInfo = read(context, Uri.parse(uri));
                    // trackInfo may be null when the audio has no tags; the callback is still
                    // called.
                    return () -> callback.onTrackInfo(trackInfo);
                } catch (RuntimeException e) {
                    return failed;
                }
            }

            @Override
            protected void onPostExecute(Runnable next) {
                next.run();
            }
        }.execute();
    }

    /**
     * The tags of a file or an HTTP stream, or null when there are none.
     */
    private static TrackInfo read(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // startsWith("http") covers https too; content and file URIs go through the context.
            if (uri.getScheme() != null && uri.getScheme().startsWith("http")) {
                retriever.setDataSource(uri.toString(), new HashMap<String, String>());
            } else {
                retriever.setDataSource(context, uri);
            }
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // When all five tags are missing, the callback gets null rather than an empty
            // TrackInfo.
            if (info.artist == null && info.album == null && info.year == null && info.genre == null
                    && info.title == null) {
                return null;
            }
            return info;
        } finally {
            try {
                // release() declares IOException; it is only logged, so it never replaces the
                // result or the exception from the try.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
