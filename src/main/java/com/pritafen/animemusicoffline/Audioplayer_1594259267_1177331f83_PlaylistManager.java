/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent chooses the work by intent action.
 * LOAD reads a playlist file and checks its age. EXPAND rebuilds the current playlist with tracks
 * from string-array resources and can save it afterwards. SAVE writes the current playlist to a
 * file. The last playlist loaded or expanded sits in a static field that callers share through the
 * static getter and setter, and each status change is also written to private shared preferences
 * so that the static status queries can read progress from other components.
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

public class Audioplayer_1594259267_1177331f83_PlaylistManager extends IntentService {
	
	/**
	 * Replaces the playlist that later EXPAND and SAVE requests work on; being static, it outlives
	 * any one service instance.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, so it must be set before onHandleIntent runs, which
		// the service lifecycle ensures.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// When the status is SAVING, the file's cancel flag is left untouched on destroy, so only
		// a load in progress is marked cancelled here.
		if (this.status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches the file or builder the worker thread is busy with instead of waiting behind
			// it; the cancelled flag then stays true for the rest of this instance.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
                stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(ARG_FILENAME);
				// Without the extra the limit is 24 hours; createLoadIntent passes 0, which turns
				// the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(ARG_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after loading finishes and wins even if a playlist was
				// read, giving CANCELLED_LOADING.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
						(playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(ARG_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				}
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist changes only on success, and before the broadcast, so
					// receivers that call getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(ARG_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever a previous LOAD or setCurrentPlaylist left here.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				Playlist builtPlaylist = null;
				// Each missing ID extra becomes 0, so all four resource extras must be supplied
				// for getStringArray to find the arrays.
				final int filesResId = intent.getIntExtra(ARG_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(ARG_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(ARG_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(ARG_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(ARG_FILENAME);
				// Saving needs the flag and a filename that is not empty; a null filename passes
				// this test but savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(ARG_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The builder goes into the field so onStartCommand or onDestroy can
						// cancel it while addTracks runs; id and title come from the current
						// playlist, the other metadata is copied below, and the tracks come from
						// the four arrays.
						playlistBuilder = new Playlist.PlaylistBuilder(playlist.id,
								playlist.title);
						if (playlistBuilder != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistBuilder.description = playlist.description;
							playlistBuilder.artwork = playlist.artwork;
							playlistBuilder.author = playlist.author;
							playlistBuilder.category = playlist.category;
							builtPlaylist = playlistBuilder.addTracks(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled builder is reported as CANCELLED_EXPANDING even when build returned
				// nothing.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (builtPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (builtPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The built playlist replaces the shared one before receivers are told.
					currentPlaylist = builtPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				// Saving runs after the expanded broadcast, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(builtPlaylist, filename);
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or filename ends in ERROR_SAVING and an error broadcast.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(ARG_FILENAME);
				savePlaylist(playlist, filename);
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field so a cancel from the main thread can flag it during load.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before load, so the time spent reading does not count toward
				// the file's age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled()) {
					return null;
				}
				if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Example: a limit of 86,400,000 ms and a file stamped 25 hours ago give an age of
				// 90,000,000, which exceeds the limit, so the status is STALE and null is
				// returned. A timestamp in the future (negative age) is stale as well, and a limit
				// of 0 or less accepts any age.
				final long age = now - playlistFile.timestamp;
				final long maxAge = maxAgeMillisecs;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException from save all fall through
		// to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field feeds the EXTRA_STATUS of broadcasts, and the preference feeds the static queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_ACTION_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the work that
				// follows it begins.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; the stored value is always written with
	 * name(), so valueOf can parse it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_ACTION_PREFIX,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * These read the stored status rather than an instance field, so they work from any component
	 * without a running service, and the last status stays readable after the service stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1594259267_1177331f83_PlaylistManager.class);
		intent.putExtra(ARG_FILENAME, filename);
		// A limit of 0 disables the staleness check, so the file loads whatever its age.
		intent.putExtra(ARG_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra always says which step failed; the filename and playlist id are added
		// only when known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	public Audioplayer_1594259267_1177331f83_PlaylistManager() {
		super("Audioplayer_1594259267_1177331f83_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		// The prefix without the dot also names the shared preferences file.
		return PLAYLIST_MANAGER_ACTION_PREFIX + ".";
	}
	
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
	 */
	private static final long DEFAULT_MAX_AGE = 1000L /* milliseconds */ * 60L /* seconds */ * 60L /* minutes */ *
			24L /* hours */;
	
	public static final String PLAYLIST_MANAGER_ACTION_PREFIX =
			"com.pritafen.animemusicoffline.Audioplayer_1594259267_1177331f83.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + ".action.CANCEL";
	
	
	public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + ".broadcast.ERROR";
	
	public static final String EXTRA_STATUS = "com.pritafen.animemusicoffline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.pritafen.animemusicoffline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.pritafen.animemusicoffline.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Load requests and all broadcasts use this same key for the filename.
	 */
	public static final String ARG_FILENAME = EXTRA_FILENAME;
	public static final String ARG_MAX_AGE_MILLISECS = "com.pritafen.animemusicoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String ARG_FILES_RES_ID = "com.pritafen.animemusicoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String ARG_TITLES_RES_ID = "com.pritafen.animemusicoffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String ARG_DESCRIPTIONS_RES_ID = "com.pritafen.animemusicoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String ARG_TRACK_TYPES_RES_ID = "com.pritafen.animemusicoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String ARG_SAVE_AFTER_EXPANDING = "com.pritafen.animemusicoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static Playlist currentPlaylist;
	
	/**
	 * These are volatile because onStartCommand and onDestroy read them on the main thread while
	 * the worker thread writes them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
}
