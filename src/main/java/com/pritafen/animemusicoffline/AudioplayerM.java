/*
 * Shows one playlist's tracks in a one-column list and plays or describes them. onCreate registers
 * for the playlist manager's broadcasts and starts a load of PLAYLIST_FILENAME; a NOT_LOADED reply
 * sends EXPAND with the app's resource arrays, and each other reply replaces the list's tracks. A
 * tap hands the track's source to the Downloader, whose DownloadListener passes the result to play
 * and on to AudioService. A long tap shows progress dialog 3 and gives TrackInfo.lookup three
 * callbacks, which fill the info fields and show alert dialog 2.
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
 * Lists the anime music playlist that Audioplayer_1594258355_49613c4cd3_PlaylistManager loads,
 * plays a track on tap from the offline cache, which Downloader fills, and shows its tags on a
 * long tap.
 */
public class AudioplayerM extends Activity {

    /**
     * Computed once when the class loads; the receiver's actions are this prefix plus "broadcast."
     * and a name, and the expand request uses "action.EXPAND".
     */
    private static final String MANAGER_PREFIX = Audioplayer_1594258355_49613c4cd3_PlaylistManager.getActionPrefix();
    private static final String EXTRA_PREFIX = "com.pritafen.animemusicoffline.PlaylistManager.extra.";
    static final String PLAYLIST_FILENAME = "audioplayer_m.playlist";
    static final String CACHE_FILENAME = "audioplayer_m.cache";

    /**
     * Written by DownloadListener.onStatus and shown by play when a download ends with a null
     * result; it stays null until such a status arrives.
     */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoSource;
    /**
     * While false, onCreateDialog gives dialog 2 an empty message; each callback sets it true only
     * after buildInfoText has rebuilt infoText.
     */
    boolean trackInfoLoaded;

    private String infoText;
    /**
     * play sets both together; showTrackInfo compares the long-tapped item with playingItem by
     * reference to choose whether to pass playingUri.
     */
    private AudioItem playingItem;
    private String playingUri;
    private Downloader downloader;
    private final List<AudioItem> tracks = new ArrayList<>();

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.details);
            // Both listeners are set on every bind, because a recycled row must act on the item it
            // now shows rather than the one it was first bound to.
            holder.itemView.setOnClickListener(view -> downloader.download(item.source, new DownloadListener(AudioplayerM.this, item)));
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
            // Matched by suffix, so only the NOT_LOADED action takes this branch; PLAYLIST_LOADED
            // and PLAYLIST_EXPANDED both fall through to the copy below.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                // Nothing saved yet: the playlist is built from the app's arrays, and saved.
                Playlist playlist = new Playlist();
                playlist.id = "audioplayer_m";
                playlist.name = getString(R.string.audioplayer_m_title);
                Audioplayer_1594258355_49613c4cd3_PlaylistManager.setCurrentPlaylist(playlist);
                // Every extra key is EXTRA_PREFIX plus a name: four string-array resources, the
                // file to write, and the save flag. The branch returns without touching the list,
                // which keeps its rows until a later broadcast.
                startService(new Intent(MANAGER_PREFIX + "action.EXPAND", null, AudioplayerM.this,
                        Audioplayer_1594258355_49613c4cd3_PlaylistManager.class)
                        .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.audioplayer_m_files)
                        .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.audioplayer_m_titles)
                        .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.audioplayer_m_descriptions)
                        .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.audioplayer_m_track_types)
                        .putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME)
                        .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
                return;
            }
            // The list is replaced rather than appended to, so repeated broadcasts never duplicate
            // a track, and notifyDataSetChanged redraws every row.
            tracks.clear();
            tracks.addAll(Audioplayer_1594258355_49613c4cd3_PlaylistManager.getCurrentPlaylist().tracks);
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
        IntentFilter filter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load below is started, so the load's reply finds a receiver;
        // LocalBroadcastManager delivers on the main thread, the same thread that binds rows from
        // tracks.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        downloader = new Downloader(this, CACHE_FILENAME);
        startService(Audioplayer_1594258355_49613c4cd3_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // The receiver goes first, so no late broadcast refills the list of an activity being
        // destroyed.
        downloader.release();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info alert. showDialog caches a dialog per id and calls
        // onCreateDialog only the first time, so the callbacks remove 2 before showing it to have
        // the message rebuilt.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setMessage(trackInfoLoaded ? infoText : "").create();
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
        // For example, a long tap on the row now playing passes playingUri; a long tap on any
        // other row passes null in its place.
        TrackInfo.lookup(this, item == playingItem ? playingUri : null, new TrackInfoListener(this, item),
                new ItemInfoFallback(this, item), new TrackInfoFailure(this));
    }

    private void play(AudioItem item, ScrapeResult result) {
        // With no result nothing plays, and playingItem and playingUri keep the previous track, so
        // track info still follows the earlier one.
        if (result == null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }
        playingItem = item;
        playingUri = result.url;
        AudioService.play(this, result);
    }

    private void buildInfoText() {
        // The six fields fill the string resource's arguments in this order; every callback sets
        // all six before calling this.
        infoText = getString(R.string.audio_track_info, infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoSource);
    }

    static final class DownloadListener implements Downloader.ResponseListener {
        final AudioplayerM outer;
        final AudioItem item;

        DownloadListener(AudioplayerM outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(ScrapeResult result) {
            this.outer.play(this.item, result);
        }

        @Override
        public final void onStatus(String status, int code) {
            // Only codes -3 and -1 are stored; any other status leaves the last stored message in
            // place.
            if ((code == -3) || (code == -1)) {
                this.outer.errorMessage = status;
            }
        }
    }

    static final class TrackInfoListener implements TrackInfoCallback {
        final AudioplayerM outer;
        final AudioItem item;

        TrackInfoListener(AudioplayerM outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.outer.removeDialog(3);

            this.outer.trackInfoLoaded = false;

            this.outer.infoTitle = this.item.title;
            // Without tags, artist, album and year are blanked below; in both branches the comment
            // is empty and the source is the item's source, so the alert always has six values.
            if (trackInfo != null) {
                this.outer.infoArtist = trackInfo.artist;
                this.outer.infoAlbum = trackInfo.album;
                this.outer.infoYear = trackInfo.year;
                this.outer.infoComment = "";
                this.outer.infoSource = this.item.source;

                this.outer.buildInfoText();
                this.outer.trackInfoLoaded = true;
                this.outer.removeDialog(2);
                this.outer.showDialog(2);
                return;
            }
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
            this.outer.infoComment = "";
            this.outer.infoSource = this.item.source;

            this.outer.buildInfoText();
            this.outer.trackInfoLoaded = true;
            this.outer.removeDialog(2);
            this.outer.showDialog(2);
        }
    }

    static final class ItemInfoFallback implements Runnable {
        final AudioplayerM outer;
        final AudioItem item;

        ItemInfoFallback(AudioplayerM outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Unlike TrackInfoListener, this fallback removes dialog 2 before filling the fields
            // and never reads any tags, blanking artist, album and year.
            this.outer.removeDialog(3);

            this.outer.trackInfoLoaded = false;
            this.outer.removeDialog(2);

            this.outer.infoTitle = this.item.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
            this.outer.infoComment = "";
            this.outer.infoSource = this.item.source;

            this.outer.buildInfoText();
            this.outer.trackInfoLoaded = true;
            this.outer.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final AudioplayerM outer;

        TrackInfoFailure(AudioplayerM outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            // Only the progress dialog is removed; the info fields and trackInfoLoaded keep their
            // last values.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
