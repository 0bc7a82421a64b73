/*
 * Shows a collection's tracks in a one-column list and plays or describes them. onCreate registers
 * for the playlist manager's three broadcasts and starts loading PLAYLIST_FILENAME; NOT_LOADED
 * triggers an EXPAND from resource arrays, and the other two replace the shown tracks. Tapping a
 * row downloads through Downloader and plays the result via AudioService. A long tap shows
 * progress dialog 3 while TrackInfo.lookup runs, and whichever callback it invokes fills title,
 * artist, album, genre, comment and file name for alert dialog 2.
 */
package com.pritafen.animemusicoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the anime music collection that Audioplayer_1594259267_1177331f83_PlaylistManager loads,
 * plays a track on tap from the offline cache, which Downloader fills, and shows its tags on a
 * long tap.
 */
public class Audioplayer_1594259267_1177331f83 extends Activity {

    /**
     * The manager loads and the EXPAND request saves under the first name; the Downloader is
     * constructed with the second.
     */
    static final String PLAYLIST_FILENAME = "audioplayer_1594259267.playlist";
    static final String CACHE_FILENAME = "audioplayer_1594259267.cache";

    /**
     * Holds the message of the last status with code -3 or -1 from a DownloadListener; play shows
     * it when a download ends with a null result, and it is null before any.
     */
    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFileName;
    /**
     * Guards dialog 2: onCreateDialog uses infoText only while this is true, and each info
     * callback sets it true just after buildInfoText.
     */
    boolean trackInfoShown;

    private String infoText;
    private AudioItem playingItem;
    /**
     * Set only by play; a long tap passes playingUri to the lookup only when its item is
     * playingItem, compared by reference.
     */
    private String playingUri;
    private Downloader downloader;
    private final List<AudioItem> tracks = new ArrayList<>();

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The abstract ViewHolder needs a subclass, so an empty anonymous one wraps the
            // inflated two-line row.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.details);
            // Set anew on each bind so a recycled row's click and long click refer to the item at
            // this position, not a previously bound one.
            holder.itemView.setOnClickListener(view -> downloader.download(item.source, new DownloadListener(Audioplayer_1594259267_1177331f83.this, item)));
            holder.itemView.setOnLongClickListener(view -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matched by suffix; only NOT_LOADED enters this branch, while LOADED and EXPANDED
            // fall through to replace the tracks below.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                // Nothing saved yet: the playlist is built from the app's arrays, and saved.
                Playlist playlist = new Playlist();
                playlist.id = "audioplayer_1594259267";
                // This playlist sets title, not name, and is stored as the manager's current
                // playlist before EXPAND is started.
                playlist.title = getString(R.string.audioplayer_1594259267_title);
                Audioplayer_1594259267_1177331f83_PlaylistManager.setCurrentPlaylist(playlist);
                // The extra keys are the manager's own ARG_ constants: four string-array
                // resources, the file to write, and the save flag. The list is left as it is until
                // a later broadcast.
                startService(new Intent(Audioplayer_1594259267_1177331f83_PlaylistManager.getActionPrefix() + "action.EXPAND",
                        null, Audioplayer_1594259267_1177331f83.this, Audioplayer_1594259267_1177331f83_PlaylistManager.class)
                        .putExtra(Audioplayer_1594259267_1177331f83_PlaylistManager.ARG_FILES_RES_ID, R.array.audioplayer_1594259267_files)
                        .putExtra(Audioplayer_1594259267_1177331f83_PlaylistManager.ARG_TITLES_RES_ID, R.array.audioplayer_1594259267_titles)
                        .putExtra(Audioplayer_1594259267_1177331f83_PlaylistManager.ARG_DESCRIPTIONS_RES_ID, R.array.audioplayer_1594259267_descriptions)
                        .putExtra(Audioplayer_1594259267_1177331f83_PlaylistManager.ARG_TRACK_TYPES_RES_ID, R.array.audioplayer_1594259267_track_types)
                        .putExtra(Audioplayer_1594259267_1177331f83_PlaylistManager.ARG_FILENAME, PLAYLIST_FILENAME)
                        .putExtra(Audioplayer_1594259267_1177331f83_PlaylistManager.ARG_SAVE_AFTER_EXPANDING, true));
                return;
            }
            // Cleared before adding, so every LOADED or EXPANDED broadcast leaves exactly the
            // current playlist's tracks, then all rows are redrawn.
            tracks.clear();
            tracks.addAll(Audioplayer_1594259267_1177331f83_PlaylistManager.getCurrentPlaylist().tracks);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);
        // Registered before the load is started below, so its reply cannot arrive with no
        // receiver; the actions are the manager's own constants.
        IntentFilter filter = new IntentFilter(Audioplayer_1594259267_1177331f83_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1594259267_1177331f83_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1594259267_1177331f83_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        downloader = new Downloader(this, CACHE_FILENAME);
        startService(Audioplayer_1594259267_1177331f83_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        downloader.release();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog keeps the dialog it first creates for an id, so onCreateDialog builds the
        // alert once; callers remove dialog 2 before each showDialog(2) to rebuild it with the
        // current infoText.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setMessage(trackInfoShown ? infoText : "").create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Reads the tags of the track that plays off the main thread; another track has none to read.
     */
    private void showTrackInfo(final AudioItem item) {
        showDialog(3);
        // For example, long-tapping the playing row passes its URI; long-tapping any other row, or
        // any row before a track has played, passes null.
        TrackInfo.lookup(this, item == playingItem ? playingUri : null, new TrackInfoListener(this, item),
                new ItemInfoFallback(this, item), new TrackInfoFailure(this));
    }

    private void play(AudioItem item, ScrapeResult result) {
        // A null result plays nothing and keeps playingItem and playingUri, so a later long tap
        // still matches the previous track.
        if (result == null) {
            Toast.makeText(this, lastErrorMessage, Toast.LENGTH_LONG).show();
            return;
        }
        playingItem = item;
        playingUri = result.url;
        AudioService.play(this, result);
    }

    private void buildInfoText() {
        // The six arguments go to the collection_track_info resource in this order; genre takes
        // the place of a year, and the file name is the last path segment of the source URI, which
        // is null when the URI has no path.
        infoText = getString(R.string.collection_track_info, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName);
    }

    static final class DownloadListener implements Downloader.ResponseListener {
        final Audioplayer_1594259267_1177331f83 outer;
        final AudioItem item;

        DownloadListener(Audioplayer_1594259267_1177331f83 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(ScrapeResult result) {
            this.outer.play(this.item, result);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Other codes are ignored, so lastErrorMessage keeps the last -3 or -1 message.
            if (code == -3 || code == -1) {
                this.outer.lastErrorMessage = message;
            }

        }
    }

    static final class TrackInfoListener implements TrackInfoCallback {
        final Audioplayer_1594259267_1177331f83 outer;
        final AudioItem item;

        TrackInfoListener(Audioplayer_1594259267_1177331f83 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            this.outer.removeDialog(3);
            // Cleared while the fields change and set back to true only once infoText holds the
            // new text.
            this.outer.trackInfoShown = false;
            this.outer.infoTitle = this.item.title;
            // With tags, artist, album and genre come from them; without, they become empty
            // strings. Both branches then share the comment, file name and dialog steps below, so
            // the alert shows the same six fields either way.
            if (info != null) {
                this.outer.infoArtist = info.artist;
                this.outer.infoAlbum = info.album;
                this.outer.infoGenre = info.genre;
            } else {
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoGenre = "";
            }

            this.outer.infoComment = "";
            this.outer.infoFileName = this.item.fileName;
            this.outer.buildInfoText();
            this.outer.trackInfoShown = true;
            this.outer.removeDialog(2);
            this.outer.showDialog(2);
        }
    }

    static final class ItemInfoFallback implements Runnable {
        final Audioplayer_1594259267_1177331f83 outer;
        final AudioItem item;

        ItemInfoFallback(Audioplayer_1594259267_1177331f83 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // This fallback fills in only the title and file name and blanks the other fields. It
            // takes the same steps as TrackInfoListener, but removes dialog 2 before the fields are
            // set.
            this.outer.removeDialog(3);
            this.outer.trackInfoShown = false;
            this.outer.removeDialog(2);
            this.outer.infoTitle = this.item.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
            this.outer.infoComment = "";
            this.outer.infoFileName = this.item.fileName;
            this.outer.buildInfoText();
            this.outer.trackInfoShown = true;
            this.outer.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1594259267_1177331f83 outer;

        TrackInfoFailure(Audioplayer_1594259267_1177331f83 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Only the progress dialog is dismissed; the info fields and trackInfoShown keep their
            // last values.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
