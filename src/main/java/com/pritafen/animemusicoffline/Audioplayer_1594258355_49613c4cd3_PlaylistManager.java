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

/**
 * This class is responsible for loading, expanding and saving {@link Playlist}s, which define
 * the set of music that appears in the player user interface.
 * <p/>
 * The work is performed in the context of an {@link android.app.IntentService}, rather than
 * in an {@link android.app.Activity}, so that it runs as background processing.
 * <p/>
 * This implementation of {@link IntentService} is started by sending
 * {@link Intent}s with specific actions to its {@link #onHandleIntent(Intent)} method.
 * When this {@link IntentService} has completed its work, it sends
 * another {@link Intent} back as a local broadcast
 * so that the user interface can be updated.
 */
public class Audioplayer_1594258355_49613c4cd3_PlaylistManager extends IntentService {

    // These correlate with the {@link Intent} actions
    // we are able to receive and respond to.
    private static final String ACTION_PLAYLIST_LOAD = "com.pritafen.animemusicoffline.Audioplayer_1594258355_49613c4cd3.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.pritafen.animemusicoffline.Audioplayer_1594258355_49613c4cd3.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "com.pritafen.animemusicoffline.Audioplayer_1594258355_49613c4cd3.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_CANCEL = "com.pritafen.animemusicoffline.Audioplayer_1594258355_49613c4cd3.PlaylistManager.action.CANCEL";

    // Extra keys for the values we could be passed along with an {@link Intent}.
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pritafen.animemusicoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pritafen.animemusicoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "com.pritafen.animemusicoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.pritafen.animemusicoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pritafen.animemusicoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pritafen.animemusicoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pritafen.animemusicoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.pritafen.animemusicoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.pritafen.animemusicoffline.PlaylistManager.extra.STATUS";

    // Persistance
    // {@link SharedPreferences} name and keys that we use
    private static final String SP_NAME = "com.pritafen.animemusicoffline.Audioplayer_1594258355_49613c4cd3.PlaylistManager";
    private static final String SPK_STATUS = "STATUS";

    // Broadcasts and associated intent actions we send out
    // through the 'local' broadcast infrastructure.
    // These are appended to {@link #getActionPrefix()}.
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    // This is the full prefix for actions that {@link PlaylistManager}
    // receives or sends, and can be used by clients for detecting
    // these actions or for defining an {@link IntentFilter}.
    public static String getActionPrefix() {
        return "com.pritafen.animemusicoffline.Audioplayer_1594258355_49613c4cd3.PlaylistManager.";
    }

    //
    // Member variables
    //

    // This tells us the current operational status of
    // {@link PlaylistManager}.
    private volatile PlaylistStatus status;

    // This is the file we are current loading or saving.
    private volatile Playlist.PlaylistFile loader;

    // This is the playlist we are currently expanding.
    private volatile Playlist.PlaylistBuilder expander;

    // This keeps track of user cancellation requests.
    private volatile boolean cancelled;

    // This is the manager for sending broadcasts
    private LocalBroadcastManager broadcastManager;

    // This is the current playlist.  This is used to potentially trigger a Save operation
    // when we are expanding a {@link Playlist}.
    private static Playlist currentPlaylist;

    /**
     * Stored in a static field, so the current playlist is shared across service instances and
     * with callers in the same process, and survives this service being destroyed.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1594258355_49613c4cd3_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    //
    // {@link IntentService} methods
    //

    public Audioplayer_1594258355_49613c4cd3_PlaylistManager() {
        // Name the worked thread
        super(Audioplayer_1594258355_49613c4cd3_PlaylistManager.class.getSimpleName());

        // Set initial state
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get instance of {@link LocalBroadcastManager}
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save is left running on destroy so a partly written playlist file is not abandoned; loads
     * and expansions are cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel any unfinished work, except a save in progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
                }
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
     * Cancellation is handled here, on the main thread, because onHandleIntent runs requests one
     * at a time on the worker thread. A cancel queued there would only run after the current load
     * or expansion had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // The flag stays set for the life of this instance, so any later load or expand
                // request handled before the service stops is also reported as cancelled.
                this.cancelled = true;
                if (this.loader != null) {
                    loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed to the superclass, so it also reaches onHandleIntent,
        // where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Check we have the correct parameters
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel can arrive from the main thread while loadPlaylist is running, so all
                // three cancel signals are checked before any result is broadcast.
                if (cancelled
                        || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // A null playlist here has several causes: the file was not found, it was stale,
                // reading failed, or the loader failed. The status extra, set inside loadPlaylist,
                // tells the receiver which one.
                if (newPlaylist == null) {
                    // Playlist has not been loaded.
                    final Intent responseBroadcastIntent = new Intent();
                    responseBroadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                    responseBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseBroadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    responseBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(responseBroadcastIntent);
                } else {
                    // This is a valid playlist so broadcast it back so the it is set
                    if (newPlaylist != null) {
                        Intent responseBroadcastIntent = new Intent();
                        responseBroadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                        responseBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast is sent, so a
                        // receiver that calls getCurrentPlaylist gets the new one.
                        this.currentPlaylist = newPlaylist;
                        responseBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        responseBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(responseBroadcastIntent);
                    }
                }
            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                final Playlist oldPlaylist = this.currentPlaylist;
                if (oldPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                // The id is captured now so the error broadcasts below can still name the old
                // playlist.
                final String oldPlaylistId = oldPlaylist.id;
                // A missing resource id defaults to 0, and getStringArray(0) throws
                // Resources.NotFoundException, so all four array extras are required.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check and makes saveAfterExpanding true if the flag
                // is set. savePlaylist then rejects it and sends an error broadcast.
                final boolean saveAfterExpanding =
                        (!"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist newPlaylist = null;
                if (cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    // Get resources so we can pass them to playlist expander
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                        if (this.expander != null) {
                            final String[] filenames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistBuilder builder = this.expander;
                            // Carry the old playlist's properties over to the expanded one
                            builder.description = oldPlaylist.description;
                            builder.creator = oldPlaylist.creator;
                            builder.coverImage = oldPlaylist.coverImage;
                            // The tags are assigned by reference, not copied, so the old and new
                            // playlists share one tags object.
                            builder.tags = oldPlaylist.tags;
                            newPlaylist = builder
                                    .addTracks(filenames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // The expander is checked after building because a cancel from onStartCommand may
                // have been set while the tracks were being added.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, oldPlaylistId);
                } else if (newPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);

                    // This is called with the old playlist, before currentPlaylist is replaced
                    // below.
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    if (newPlaylist != null) {
                        Intent responseBroadcastIntent = new Intent();
                        responseBroadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                        responseBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        this.currentPlaylist = newPlaylist;
                        responseBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(responseBroadcastIntent);
                    }
                    // The save runs only after the expanded broadcast has been sent, so receivers
                    // see EXPANDED first and then SAVING/SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(newPlaylist, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, oldPlaylistId);
                }
            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                // This code assumes that a save operation is being requested
                // on the current playlist.
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist has been loaded or expanded, currentPlaylist is null and
                // savePlaylist reports ERROR_SAVING.
                this.savePlaylist(this.currentPlaylist, filename);
            } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // Any cancellation action is processed in {@link onStartCommand}.
            }
        }
    }

    /**
     * Load a playlist from internal storage whose name is given in
     * the {@code filename} parameter.
     *
     * @param filename        This is the name of the file to load.
     * @param maxAgeMillisecs The maximum acceptable age of the playlist in
     *                        milliseconds, or zero or less for no limit.
     * @return The {@link Playlist} that is loaded or null if there is
     * no such playlist, or no such file.  (Note that failure to load a playlist
     * also puts this service into an
     * {@link PlaylistStatus#ERROR_LOADING},
     * {@link PlaylistStatus#NOT_FOUND} or
     * {@link PlaylistStatus#STALE} status.)
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs) {
        Playlist newPlaylist = null;

        // The loader is kept in a field, not a local, so onStartCommand and onDestroy can mark it
        // cancelled while load() runs.
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            try {
                // The time is read before load() begins, so a slow read does not add its own
                // duration to the computed age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // If the load was cancelled, the status is left unchanged, still LOADING, and
                // null is returned; a failed load is ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {

                    // Playlist loaded successfully, but we need to check its modification
                    // date in case it is too old.
                    long ageMillisecs = now - this.loader.timestamp;
                    if (maxAgeMillisecs > 0) {
                        // A negative age means the timestamp is ahead of the clock, and it is
                        // treated as stale, not fresh.
                        if (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs) {
                            newPlaylist = this.loader.toPlaylist(this);
                            this.setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(newPlaylist);

                            return newPlaylist;
                        } else {
                            this.setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        newPlaylist = this.loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);

                        return newPlaylist;
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);

        // Saving reuses the loader field, so a cancel request during a save can also mark this
        // loader cancelled, even though onDestroy leaves a save alone.
        this.loader = new Playlist.PlaylistFile(playlistToSave);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }

    }

    /**
     * This updates operational status in memory and in persisted storage
     * so that the status is known to both running and restarted instances
     * of {@link Audioplayer_1594258355_49613c4cd3_PlaylistManager}.
     *
     * @param status The new operational status.
     */
    private void setStatus(PlaylistStatus status) {
        // The status is written to preferences as well as memory because other components read it
        // through getStatus, which goes only to the shared preferences.
        this.status = status;
        this.persistStatus(SPK_STATUS, status);
    }

    /**
     * Stores a status under the given key in the shared preferences.
     *
     * @param key    The preference key.
     * @param status The status to store.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before the next step or
                // broadcast. This runs on the worker thread, not the UI thread.
                spe.commit();
            }
        }
    }

    /**
     * Reads the persisted operational status. Use this from within an {@link android.app.Activity}.
     *
     * @param context The {@link ContextWrapper} used to reach the shared preferences.
     * @return The {@link PlaylistStatus} for the current operational status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(SPK_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus constant name. That can happen if a constant is renamed or
                // removed.
                status = PlaylistStatus.valueOf(sp.getString(SPK_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * @param context Get a {@link ContextWrapper} from within {@link android.app.Activity}.
     * @return true if {@link Audioplayer_1594258355_49613c4cd3_PlaylistManager} is currently expanding
     * a {@link Playlist}.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus ps = Audioplayer_1594258355_49613c4cd3_PlaylistManager.getStatus(context);
        return ps == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context Get a {@link ContextWrapper} from within {@link android.app.Activity}.
     * @return true if {@link Audioplayer_1594258355_49613c4cd3_PlaylistManager} is currently loading
     * or expanding a {@link Playlist}.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus ps = Audioplayer_1594258355_49613c4cd3_PlaylistManager.getStatus(context);
        return ps == PlaylistStatus.LOADING ||
                ps == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING is not counted as busy here, unlike in isLoading.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus ps = Audioplayer_1594258355_49613c4cd3_PlaylistManager.getStatus(context);
        return ps == PlaylistStatus.SAVING ||
                ps == PlaylistStatus.EXPANDING;
    }

    // Convenience methods for creating {@link Intent}s

    /**
     * @param context  The context the service is started from.
     * @param filename The name of the playlist file to load.
     * @return An {@link Intent} for loading a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context,
                Audioplayer_1594258355_49613c4cd3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 turns the age check off in loadPlaylist, so any saved playlist is accepted
        // regardless of age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    private void sendSavedBroadcast(String filename) {
        final Intent msgIntent = new Intent();
        msgIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msgIntent);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the reason for an error by this status, so setStatus must always be
        // called before this method.
        msgIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            msgIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(msgIntent);
    }
}
