/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: it loads a playlist
 * from a file, expands one from string array resources, or saves one to a file, and reports each
 * outcome with a local broadcast. A LOAD or EXPAND result is placed in the static currentPlaylist,
 * and only its id travels in the broadcast, so receivers read the list back through
 * getCurrentPlaylist. SAVE and EXPAND read their input from that same field. Each step writes its
 * PlaylistStatus both to a field and to SharedPreferences, which lets readStatus and the is…
 * helpers answer from any context. A CANCEL intent is acted on in onStartCommand before it is
 * queued, so it can reach a job that is already running.
 */
package com.pritafen.animemusicoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ShoutcastradioPlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives a single service instance and other components can read it
     * after the broadcast. setCurrentPlaylist, broadcastLoaded and broadcastExpanded are the
     * writers shown here.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * One PlaylistFile slot serves both loading and saving, and status SAVING tells onDestroy
     * which job it currently holds.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by onStartCommand on the main thread and checked by onHandleIntent on the worker thread,
     * hence volatile. Nothing in this instance resets it to false.
     */
    private volatile boolean cancelled;

    public ShoutcastradioPlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Shoutcastradio_1594286531_37da6ed2a8_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created once per instance here, so the broadcast helpers use it without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the file is not cut off midway; only a load in flight is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is handed to the worker queue. That is why
     * CANCEL can act here while a LOAD or EXPAND is still busy in onHandleIntent. It raises the
     * shared flag, marks any live loader and expander, and asks the service to stop. The intent
     * still goes to super and is queued like any other.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.pritafen.animemusicoffline.Shoutcastradio_1594286531_37da6ed2a8.PlaylistManager.action.CANCEL"
                    .equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Dispatches on the action. Each branch sets its status first, so readers of the stored status
     * see the job as busy before any work starts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pritafen.animemusicoffline.Shoutcastradio_1594286531_37da6ed2a8.PlaylistManager.action.LOAD"
                    .equals(action)) {
                // Handle load playlist as a new task
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.pritafen.animemusicoffline.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms (24 hours) when the extra is missing. createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra("com.pritafen.animemusicoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename != null && !"".equals(filename)) {
                    final Playlist result = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel can arrive at any point during loadPlaylist, so the flag and the
                    // loader's own state are checked after it returns. Either one turns the
                    // outcome into CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())) {
                        // expander may be left over from an earlier EXPAND in the same instance,
                        // so its cancel state also blocks the load result.
                        if (expander == null || !expander.isCancelled()) {
                            if (result != null) {
                                broadcastLoaded(result, filename);
                            } else {
                                // loadPlaylist has already recorded the reason (NOT_FOUND, STALE
                                // or ERROR_LOADING), and broadcastNotLoaded copies it into its
                                // STATUS extra.
                                broadcastNotLoaded(filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.pritafen.animemusicoffline.Shoutcastradio_1594286531_37da6ed2a8.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a concurrent setCurrentPlaylist cannot swap the list
                // halfway through the expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Kept so error broadcasts name the playlist that was being expanded.
                    final String originalId = playlist.playlistId;
                    // Each id selects a string array resource, and the four arrays are passed side
                    // by side to addTracks.
                    final int filesResId = intent.getIntExtra("com.pritafen.animemusicoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.pritafen.animemusicoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int playlistDescResId = intent.getIntExtra("com.pritafen.animemusicoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.pritafen.animemusicoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.pritafen.animemusicoffline.PlaylistManager.extra.FILENAME");
                    // A save is attempted only when the extra asks for it and the filename is not
                    // the empty string. savePlaylist itself turns a null name into ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.pritafen.animemusicoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Handle expand playlist as a new task
                    Playlist result = null;
                    if (!cancelled) {
                        final Playlist restoredPlaylist = playlist;
                        if (restoredPlaylist != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                // The builder is stored in the field before the long addTracks
                                // call, so onStartCommand or onDestroy can cancel it while it
                                // runs.
                                expander = new Playlist.PlaylistBuilder(restoredPlaylist.playlistId, restoredPlaylist.name);
                                if (expander != null) {
                                    final String[] fileNames = resources.getStringArray(filesResId);
                                    final String[] fileTitles = resources.getStringArray(titlesResId);
                                    final String[] playlistDescriptions = resources.getStringArray(playlistDescResId);
                                    final String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
                                    // Identity and type fields are copied from the source, so the
                                    // built result keeps its id, types and title alongside the
                                    // tracks from the arrays.
                                    expander.id = restoredPlaylist.id;
                                    expander.playlistType = restoredPlaylist.playlistType;
                                    expander.trackType = restoredPlaylist.trackType;
                                    expander.title = restoredPlaylist.title;
                                    result = expander
                                            .addTracks(fileNames, fileTitles, playlistDescriptions, playlistTrackTypes)
                                            .build();
                                }
                            }
                        }
                    } else {
                        // Cancelled before any work: the error names the playlist, and the method
                        // returns without building.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    }

                    // A cancel during addTracks or build shows up here and wins over any result
                    // the builder returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpanded(result);
                        // The save runs after the broadcast, so its SAVING and SAVED statuses
                        // replace EXPANDED in the stored status.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                } else {
                    // With no current playlist to expand, the error carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.pritafen.animemusicoffline.Shoutcastradio_1594286531_37da6ed2a8.PlaylistManager.action.SAVE"
                    .equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Handle save playlist as a new task
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.pritafen.animemusicoffline.PlaylistManager.extra.FILENAME");
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, filename);
            } else if ("com.pritafen.animemusicoffline.Shoutcastradio_1594286531_37da6ed2a8.PlaylistManager.action.CANCEL"
                    .equals(action)) {

            }
        }
    }

    /**
     * Loads the file, then accepts it only if it is recent enough. It returns null for stale,
     * missing, failed or cancelled loads and records which case it was in the status.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // now is taken before load, so the time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled()
                        && !loader.hasFailed()) {
                    // Check if this playlist is obsolete
                    final long age = now - loader.timestamp;
                    // Worked example: with maxAge 86400000, timestamp 1000 and now 5000, age is
                    // 4000, which is inside the window, so the result is FRESH. A timestamp later
                    // than now gives a negative age and is treated as STALE. A maxAge of 0 or less
                    // accepts any age.
                    if (maxPlaylistAgeMillis <= 0
                            || (age >= 0 && age <= maxPlaylistAgeMillis)) {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers can tell it apart from other
                // read errors through the STATUS extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes the playlist through a new PlaylistFile held in loader, and onDestroy leaves it alone
     * because status is SAVING. On success it ends in SAVED plus a saved broadcast. A null
     * playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null
                && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Save the playlist to the file system
            this.loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);

                    // Returning here keeps the shared error tail below from running on success.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change in this class goes through here, so the field used in broadcasts and the
     * stored copy read by readStatus stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    private void storeStatus(String name, PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences("com.pritafen.animemusicoffline.Shoutcastradio_1594286531_37da6ed2a8.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(name, status.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // on, and other components reading it see the current step.
                settingsEditor.commit();
            }
        }
    }

    /**
     * Returns the last stored status, or UNKNOWN when none was ever stored. storeStatus writes
     * status.name(), which valueOf maps back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences("com.pritafen.animemusicoffline.Shoutcastradio_1594286531_37da6ed2a8.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                result = PlaylistStatus.valueOf(settings.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return ShoutcastradioPlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // On success, LOADING and EXPANDING are each followed by a write to currentPlaylist, so
        // this tells callers a new list may be about to arrive.
        final PlaylistStatus status = ShoutcastradioPlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        // SAVING and EXPANDING are the two jobs that read currentPlaylist as their input.
        final PlaylistStatus status = ShoutcastradioPlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a LOAD intent aimed at this service. The 0 max age makes loadPlaylist skip the age
     * check, so any readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.pritafen.animemusicoffline.Shoutcastradio_1594286531_37da6ed2a8.PlaylistManager.action.LOAD",
                null, context, ShoutcastradioPlaylistManager.class);
        loadIntent.putExtra("com.pritafen.animemusicoffline.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.pritafen.animemusicoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.pritafen.animemusicoffline.Shoutcastradio_1594286531_37da6ed2a8.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist itself is handed over through the static field, only its id goes into the intent
            currentPlaylist = playlist;
            intent.putExtra("com.pritafen.animemusicoffline.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.pritafen.animemusicoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pritafen.animemusicoffline.Shoutcastradio_1594286531_37da6ed2a8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra carries the reason set during loading.
        intent.putExtra("com.pritafen.animemusicoffline.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.pritafen.animemusicoffline.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.pritafen.animemusicoffline.Shoutcastradio_1594286531_37da6ed2a8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist itself is handed over through the static field, only its id goes into the intent
            currentPlaylist = playlist;
            intent.putExtra("com.pritafen.animemusicoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pritafen.animemusicoffline.Shoutcastradio_1594286531_37da6ed2a8.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritafen.animemusicoffline.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses one error action for every failure, and the STATUS extra tells the failures apart. The
     * filename and id are added only when known, so receivers must cope with either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.pritafen.animemusicoffline.Shoutcastradio_1594286531_37da6ed2a8.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritafen.animemusicoffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.pritafen.animemusicoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.pritafen.animemusicoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the common prefix of the action strings this service uses, so callers can build or
     * match them.
     */
    public static String getActionPrefix() {
        return "com.pritafen.animemusicoffline.Shoutcastradio_1594286531_37da6ed2a8.PlaylistManager.";
    }
}
