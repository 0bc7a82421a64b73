/*
 * Keeps a list of stations in step with ShoutcastradioPlaylistManager, plays the one tapped and
 * shows track info for the one long-tapped. onCreate asks the manager service to load the saved
 * playlist, and the local broadcast receiver either copies the manager's current playlist into the
 * list or, when nothing was loaded, makes a new playlist current and asks the service to build it
 * from resource arrays and save it. A tap runs Scraper on the item's source, and ScraperListener
 * passes the outcome to play, which either toasts errorMessage or starts AudioService and
 * remembers the item and its URL. A long tap shows progress dialog 3 and starts TrackInfo.lookup,
 * whose three callbacks fill the info fields, build infoText and show dialog 2.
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
 * Lists the anime radio stations that ShoutcastradioPlaylistManager loads, plays a station's
 * stream on tap, which Scraper finds, and shows the tags of the stream that plays on a long tap.
 */
public class ShoutcastradioActivity extends Activity {

    /**
     * Prefix of the manager's action and broadcast names, joined below with "action.EXPAND" and
     * "broadcast.PLAYLIST_*"; the receiver's filter only matches if these joined names are the
     * ones the manager uses.
     */
    private static final String MANAGER_PREFIX = ShoutcastradioPlaylistManager.getActionPrefix();
    /**
     * The EXPAND request's extra keys are built on this fixed string, not on MANAGER_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.pritafen.animemusicoffline.PlaylistManager.extra.";
    /**
     * The same file name is loaded in onCreate and saved after expanding, so a playlist built on
     * the first run is the one found by later loads.
     */
    static final String PLAYLIST_FILENAME = "shoutcastradio.playlist";

    /**
     * Package-private, like the info fields, so the static nested listeners can write them;
     * ScraperListener.onError sets it and play reads it when the result is null.
     */
    String errorMessage;
    String infoName;
    String infoArtist;
    String infoTitle;
    String infoAlbum;
    String infoComment;
    String infoDetails;
    /**
     * Dialog 2 shows infoText only while this is true; the callbacks clear it before refilling the
     * fields and set it once infoText is rebuilt.
     */
    boolean infoRequested;

    private String infoText;
    /**
     * Set together with playingUri in play; showTrackInfo compares the tapped item to this by
     * identity, so only the playing station has a URI to read.
     */
    private AudioItem playingItem;
    private String playingUri;
    /**
     * Copy of the manager's current playlist tracks, replaced on each broadcast; the adapter reads
     * only this list.
     */
    private final List<AudioItem> tracks = new ArrayList<>();

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // ViewHolder is abstract, so an empty anonymous subclass wraps the inflated two-line
            // row.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.details);
            // Each tap starts a new Scraper whose listener captures this row's item, so the
            // station played is the one tapped even if the list is refreshed meanwhile.
            holder.itemView.setOnClickListener(view -> new Scraper(ShoutcastradioActivity.this,
                    new ScraperListener(ShoutcastradioActivity.this, item)).execute(item.source));
            // Returning true consumes the long click, so it does not also count as a tap that
            // would start playback.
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
            // Only PLAYLIST_NOT_LOADED seeds a playlist; PLAYLIST_LOADED and PLAYLIST_EXPANDED
            // both fall through to refreshing the list.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                // Nothing saved yet: the playlist is built from the app's arrays, and saved.
                Playlist playlist = new Playlist();
                playlist.playlistId = "shoutcastradio";
                playlist.name = getString(R.string.shoutcastradio_title);
                // The new, still empty playlist is made current before EXPAND is sent; the rows
                // shown later come from getCurrentPlaylist() when PLAYLIST_EXPANDED arrives.
                ShoutcastradioPlaylistManager.setCurrentPlaylist(playlist);
                startService(new Intent(MANAGER_PREFIX + "action.EXPAND", null, ShoutcastradioActivity.this,
                        ShoutcastradioPlaylistManager.class)
                        .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.shoutcastradio_files)
                        .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.shoutcastradio_titles)
                        .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.shoutcastradio_descriptions)
                        .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.shoutcastradio_track_types)
                        .putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME)
                        .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
                // Returning here leaves the list as it is, rather than refreshing it from the
                // playlist that has not yet been expanded.
                return;
            }
            // Clearing before addAll replaces the rows, so repeated LOADED or EXPANDED broadcasts
            // never duplicate them.
            tracks.clear();
            tracks.addAll(ShoutcastradioPlaylistManager.getCurrentPlaylist().tracks);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView list = findViewById(R.id.list);
        // A column grid with one column, so each station takes a full-width row.
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        // Broadcasts that carry CATEGORY_DEFAULT match only if the filter lists it as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is requested, so the manager's answer cannot
        // arrive while nothing listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(ShoutcastradioPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; otherwise LocalBroadcastManager would keep the
        // destroyed activity and still deliver to it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2's message is fixed when it is created, which is why the callbacks remove it
        // before showing it again with the new infoText.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setMessage(infoRequested ? infoText : "").create();
        }
        // The progress dialog is removed rather than dismissed by each callback, so the next long
        // tap creates a new one.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Reads the tags of the stream that plays off the main thread; another station has none to read.
     */
    private void showTrackInfo(final AudioItem item) {
        // Each of the three outcomes of lookup removes dialog 3, so it never outlives the request.
        showDialog(3);
        // For any item but the playing one the URI is null, and lookup then runs ItemInfoFallback,
        // which shows the item's own name and details.
        TrackInfo.lookup(this, item == playingItem ? playingUri : null, new TrackInfoListener(this, item),
                new ItemInfoFallback(this, item), new TrackInfoFailure(this));
    }

    private void play(AudioItem item, ScrapeResult result) {
        // Scraper calls onError before onResult, so by the time result is null ScraperListener has
        // already stored the message shown here.
        if (result == null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }
        playingItem = item;
        playingUri = result.url;
        AudioService.play(this, result);
    }

    private void buildInfoText() {
        // R.string.station_info takes six arguments in this order: name, artist, title, album,
        // comment, details.
        infoText = getString(R.string.station_info, infoName, infoArtist, infoTitle, infoAlbum, infoComment, infoDetails);
    }

    /**
     * Holds the activity strongly, so the activity stays reachable until the Scraper that holds
     * this listener has finished.
     */
    static final class ScraperListener implements Scraper.ResponseListener {
        final ShoutcastradioActivity outer;
        final AudioItem item;

        ScraperListener(ShoutcastradioActivity outer,
                AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(ScrapeResult result) {
            outer.play(item, result);
        }

        @Override
        public final void onError(String message, int response) {
            // -3 means no stream was found and -1 means the URL could not be read; any other code
            // leaves the earlier errorMessage in place.
            if ((response == -3) || (response == -1)) {
                outer.errorMessage = message;
            }
        }
    }

    static final class TrackInfoListener implements TrackInfoCallback {
        final ShoutcastradioActivity outer;
        final AudioItem item;

        TrackInfoListener(ShoutcastradioActivity outer,
                AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo track) {
            outer.removeDialog(3);
            outer.infoRequested = false;
            outer.infoName = item.name;
            // A null track means the audio carried no tags, so the station is shown with empty
            // artist, title and album.
            if (track != null) {
                outer.infoArtist = track.artist;
                outer.infoTitle = track.title;
                outer.infoAlbum = track.album;
            } else {
                outer.infoArtist = "";
                outer.infoTitle = "";
                outer.infoAlbum = "";
            }
            // Stream tags are never given a comment, and the details come from the playlist item,
            // not from the stream.
            outer.infoComment = "";
            outer.infoDetails = item.details;
            outer.buildInfoText();
            outer.infoRequested = true;
            // Removing dialog 2 forces onCreateDialog to run again and pick up the infoText just
            // built.
            outer.removeDialog(2);
            outer.showDialog(2);
        }
    }

    /**
     * Run when there was no URI to read: the dialog shows the item's name and details with every
     * tag left empty.
     */
    static final class ItemInfoFallback implements Runnable {
        final ShoutcastradioActivity outer;
        final AudioItem item;

        ItemInfoFallback(ShoutcastradioActivity outer,
                AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.infoRequested = false;
            outer.removeDialog(2);
            outer.infoName = item.name;
            outer.infoArtist = "";
            outer.infoTitle = "";
            outer.infoAlbum = "";
            outer.infoComment = "";
            outer.infoDetails = item.details;
            outer.buildInfoText();
            outer.infoRequested = true;
            outer.showDialog(2);
        }
    }

    /**
     * Run when the audio could not be read: only the progress dialog is removed, and the info
     * fields and dialog 2 are left as they were.
     */
    static final class TrackInfoFailure implements Runnable {
        final ShoutcastradioActivity outer;

        TrackInfoFailure(ShoutcastradioActivity outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
