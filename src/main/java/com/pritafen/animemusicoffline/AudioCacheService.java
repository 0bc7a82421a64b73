/*
 * Keeps one audio cache map mounted under a cache filename and drives the helper services that
 * download, save, load and update cache files. It listens to their local broadcasts and sends its
 * own events the same way. Requests arrive as start intents or through the public AudioCacheApi
 * methods, and onBind hands out a binder wrapping the service. Downloads go to FileDownloader,
 * saves to AudioCacheSaver and loads to AudioCacheLoader, while finished downloads for a cache
 * file that is no longer mounted go to AudioCacheUpdater. A static registry holds maps by
 * filename, and the saver is started with only a filename after the map is registered under it. A
 * counter of started downloads keeps the service in the foreground until the counted downloads
 * have ended, and then unsaved changes are written out.
 */
package com.pritafen.animemusicoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.pritafen.animemusicoffline.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so it is shared by every instance and by any code in the process that calls
     * registerCacheMap or getCacheMap. It stays null until the first registration with a non-empty
     * name creates it as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Name of the cache file the mounted map belongs to, empty until switchFilename names one.
     * Download intents carry it, and the receivers compare against it to tell whether a result
     * belongs to the mounted map.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight. startSaver refuses a second save of the same name while it is
     * set, and the saver receiver ignores results for any other name. Only one name is held, so
     * starting a save for a different name replaces it.
     */
    private String savingFilename;
    /**
     * Name of the load started by startLoader, used the same way: a repeat load of that name is
     * refused, and CANCELLED, FILE_NOT_FOUND and ERROR results of plain loads count only for it.
     * loadAndMerge does not set it.
     */
    private String loadingFilename;
    /**
     * A name to load once the running save ends. The saver receiver starts and clears it, and
     * startLoader clears it when that name is loaded directly, so it is not loaded twice.
     */
    private String queuedFilename = "";
    /**
     * Wall-clock milliseconds compared by hasUnsavedChanges. lastUpdateTime moves on each status
     * change reported by the mounted map and after a load or merge. lastSaveTime moves only when
     * the saver confirms a save of savingFilename.
     */
    private long lastUpdateTime;
    private long lastSaveTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys of downloads this service started or saw start. The set is created on the first add and
     * reset to null when the last key is removed, so null and empty both mean nothing is pending.
     * downloadFile returns early for a key in it.
     */
    private Set<String> pendingDownloads;
    private AudioCacheApi.StatusListener statusListener;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Calls to startDownloadForeground minus the end events counted against them. When it falls to
     * zero or below, it is clamped to 0, unsaved changes are saved and the foreground state ends.
     */
    private int activeDownloads;
    /**
     * Given to each map this service creates and attached to registered maps it adopts. Deletions
     * made inside a map become DELETED broadcasts, or an ERROR broadcast naming the path when the
     * delete failed.
     */
    private AudioCacheMap.MapDeleteListener deleteListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built at construction with deleteListener, which is declared above and so already set.
     * mapListener is declared below and is still null at this point, so onCreate attaches it.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
    /**
     * Each status change in the mounted map stamps lastUpdateTime, which is what makes
     * hasUnsavedChanges true. The change is then rebroadcast and passed on to the listener
     * registered through AudioCacheApi, if there is one.
     */
    private StatusListener mapListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, Status status) {
            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, status);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. The id audio_cache is the one
        // getNotificationBuilder uses, and NotificationCompat ignores it on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, so the progress notification makes no sound.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Rebuilds the map if it is missing or is the shared EMPTY_MAP, then attaches mapListener,
        // which the field initializer could not do.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY_MAP) {
            this.cacheMap = new AudioCacheMap(getCacheCapacity(), this.deleteListener);
        }
        this.cacheMap.mapListener = this.mapListener;
        // The null checks register a receiver only when none is held. onDestroy unregisters each
        // one and nulls it again. Each filter lists the result actions of one helper service.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pritafen.animemusicoffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pritafen.animemusicoffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.pritafen.animemusicoffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.pritafen.animemusicoffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.pritafen.animemusicoffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.pritafen.animemusicoffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.pritafen.animemusicoffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.pritafen.animemusicoffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter2);
                // The in-flight guards start empty, so the first save or load of any non-empty
                // name passes startSaver and startLoader.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.pritafen.animemusicoffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.pritafen.animemusicoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter3.addAction("com.pritafen.animemusicoffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.pritafen.animemusicoffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter3);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter("com.pritafen.animemusicoffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter4.addAction("com.pritafen.animemusicoffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter4.addAction("com.pritafen.animemusicoffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter4);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM do no work here; they only make sure the service is created and
        // running.
        if (action.equals("com.pritafen.animemusicoffline.AudioCache.action.START")) {
        } else if (action.equals("com.pritafen.animemusicoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.pritafen.animemusicoffline.extra.FILENAME");
            // With no filename extra, the mounted file's name is used. If neither is set, the null
            // or empty name reaches saveCache, which then does nothing.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a status change was stamped after
            // the last confirmed save.
            if (!intent.getBooleanExtra("com.pritafen.animemusicoffline.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.pritafen.animemusicoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.pritafen.animemusicoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // Null or empty names, and the name already loading, are dropped inside startLoader.
            startLoader(filename);
        } else if (action.equals("com.pritafen.animemusicoffline.AudioCache.action.SET_ITEM")) {
        } else {
            if (action.equals("com.pritafen.animemusicoffline.AudioCache.action.DOWNLOAD")) {
                // The boolean result is dropped; callers learn the outcome only from the
                // broadcasts sent by downloadFile and the receivers.
                downloadFile(intent.getStringExtra("com.pritafen.animemusicoffline.extra.FROM_URI"), intent.getBooleanExtra("com.pritafen.animemusicoffline.extra.OVERWRITE", false), intent.getBooleanExtra("com.pritafen.animemusicoffline.extra.AUTOPLAY", false), intent.getParcelableExtra("com.pritafen.animemusicoffline.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.pritafen.animemusicoffline.AudioCache.action.DELETE")) {
                deleteCache(intent.getStringExtra("com.pritafen.animemusicoffline.extra.FROM_URI"));
            }
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    private void startDownloadForeground(Notification notification) {
        // Counted before startForeground, and the end events decrement it. The progress updates
        // use the same notification id, so they replace this notification.
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFilename; when that name is empty, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // lastSaveTime is set only when the saver confirms.
            startSaver(this.currentFilename, this.cacheMap);
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, this.cacheMap);
    }

    /**
     * The intent carries only the filename, so the map is first put in the static registry under
     * that name, where getCacheMap can find it. A second request for the name already being saved
     * is dropped until a saver result clears savingFilename. startForegroundService is used, and
     * on Android O and later it expects the started service to enter the foreground promptly.
     */
    private void startSaver(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0 && cacheMap != null && !key.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(key, cacheMap);
            intent.putExtra("com.pritafen.animemusicoffline.extra.FILENAME", key);
            this.savingFilename = key;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Started with plain startService and without MERGE_AND_DELETE. Its LOADED result is applied
     * only if the name is still currentFilename when it arrives.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pritafen.animemusicoffline.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            if (filename.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    /**
     * A null map removes the entry, because ConcurrentHashMap accepts no null values. A null or
     * empty name is ignored, so nothing is stored under an empty key. A later registration under
     * the same name replaces the earlier map.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cacheMap != null) {
                    cacheRegistry.put(filename, cacheMap);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or for a name
     * that was never registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheRegistry == null) {
            return null;
        }
        return cacheRegistry.get(filename);
    }

    // Files the loader reported as missing are remembered so they are not requested again
    private boolean hasBeenNotFound(String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                // Reads the flag that markNotFound writes under notfound_ followed by the name. An
                // empty name is never looked up and counts as found.
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Loads another cache file so its entries can be combined with the mounted ones. It is skipped
     * for the mounted name and for names already marked missing. It leaves loadingFilename alone,
     * so it can run beside a plain load. Its result is handled by the MERGE_AND_DELETE branches of
     * AudioCacheLoaderReceiver, which delete the file afterwards.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0 && !hasBeenNotFound(filename) && !filename.equals(this.currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pritafen.animemusicoffline.extra.FILENAME", filename);
            intent.putExtra("com.pritafen.animemusicoffline.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * If no map is registered under the name, a fresh map is mounted at once and filled
     * later by the loader. A registered map is reused and given this service's listeners. With
     * saveAndMerge set, the entries of the previously mounted map are merged into it.
     */
    private void switchCacheFile(String filename, boolean saveAndMerge) {
        AudioCacheMap registeredMap = getCacheMap(filename);
        if (registeredMap == null) {
            // The outgoing map is kept so its entries can still be merged into the new one.
            AudioCacheMap previousMap = this.cacheMap;
            this.cacheMap = new AudioCacheMap(getCacheCapacity(), this.deleteListener);
            this.cacheMap.mapListener = this.mapListener;
            if (saveAndMerge && previousMap != null) {
                this.cacheMap.mergeFrom(previousMap);
            }
            registerCacheMap(filename, this.cacheMap);
            // The load starts after registration, so the fresh map is what getCacheMap returns for
            // this name until another registration replaces it.
            startLoader(filename);
        } else {
            // An adopted map may have been built elsewhere, so the listeners are attached before
            // it becomes the mounted map. No load is started in this branch.
            registeredMap.deleteListener = this.deleteListener;
            registeredMap.mapListener = this.mapListener;
            // Skips the merge when there is no current map, or when the registered map already is
            // the current one and would be merged into itself.
            if (saveAndMerge && !(this.cacheMap == null || registeredMap == this.cacheMap)) {
                registeredMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = registeredMap;
        }
        this.currentFilename = filename;
    }

    /**
     * Example: with a map mounted as a, switching to b registers the map under a, starts its save,
     * then mounts b without merging, so a's entries stay in a. With a map but no name yet, the
     * entries gathered so far are merged into b instead. When a map is mounted, passing the same
     * name does nothing; with no map, the switch goes straight to an unmerged mount.
     */
    public final void switchFilename(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    switchCacheFile(filename, true);
                    return;
                } else {
                    // Registered before the save so the map stays reachable under its old name
                    // after the switch replaces cacheMap.
                    registerCacheMap(this.currentFilename, this.cacheMap);
                    saveCache(this.currentFilename);
                }
            }
            switchCacheFile(filename, false);
        }
    }

    /**
     * True once a status change or load has been stamped later than the last confirmed save. Both
     * fields start at 0, so a new service reports no changes until the first update.
     */
    private boolean hasUnsavedChanges() {
        return this.lastUpdateTime > this.lastSaveTime;
    }

    private void addPending(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Same as downloadFile without overwrite, autoplay or a playback intent. It also returns true
     * when the key is already pending or its file is already on disk.
     */
    public final boolean requestDownload(String key) {
        return downloadFile(key, false, false, null);
    }

    /**
     * Built once and reused, so the content text and progress set by a PROGRESS event stay on it
     * for the next build. onlyAlertOnce keeps repeated updates quiet, and ongoing keeps the
     * notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * The checks run in order. A pending key returns true at once, so repeated requests start only
     * one download. No map or an empty uri returns false. Without overwrite, a key whose recorded
     * file still exists is marked READY and announced as ALREADY_IN_CACHE. With no connection,
     * false is returned before anything is counted. A recorded file that is missing on disk falls
     * through to a new download.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playback) {
        if (isPending(fromUri)) {
            return true;
        }
        if (this.cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!overwrite && this.cacheMap.hasFile(fromUri)) {
            String filePath = this.cacheMap.getFilePath(fromUri);
            if (new File(filePath).exists()) {
                this.cacheMap.setStatus(fromUri, Status.READY);
                broadcastAlreadyInCache(fromUri, filePath);
                return true;
            }
        }
        if (!ConnectivityUtil.isAvailable()) {
            return false;
        }
        // Foreground is entered and counted only for a download that is really started.
        startDownloadForeground(getNotificationBuilder().setContentText("").build());
        this.cacheMap.setStatus(fromUri, Status.QUEUED);
        // Makes sure the cache directory exists before paths in it are derived and handed to the
        // downloader.
        new File(this.cacheMap.getDirectory()).mkdirs();
        String tmpPath = this.cacheMap.createTempPath(fromUri);
        // The temp path is stored in the map, where getTempPath returns it, while TO_PATH below
        // carries the final file path.
        this.cacheMap.setTempPath(fromUri, tmpPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.pritafen.animemusicoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.pritafen.animemusicoffline.extra.TO_PATH", this.cacheMap.getFilePath(fromUri));
        intent.putExtra("com.pritafen.animemusicoffline.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.pritafen.animemusicoffline.extra.AUTOPLAY", autoplay);
        // Tags the download with the mounted cache file's name. The receiver compares it with
        // currentFilename when the result arrives to decide which map records it.
        intent.putExtra("com.pritafen.animemusicoffline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        intent.putExtra("com.pritafen.animemusicoffline.extra.TIMESTAMP", System.currentTimeMillis());
        if (playback != null) {
            intent.putExtra("com.pritafen.animemusicoffline.extra.AUTOPLAY_INTENT", playback);
        }
        intent.putExtra("com.pritafen.animemusicoffline.extra.OVERWRITE", overwrite);
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("text/html");
        intent.putStringArrayListExtra("com.pritafen.animemusicoffline.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
        startService(intent);
        // Marked pending only after the downloader is started. The DOWNLOADING broadcast adds the
        // key again, which the set ignores.
        addPending(fromUri);
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, and their status is not changed here. The
     * downloader's CANCELLED broadcast sets it and releases the foreground count.
     */
    public final void cancelDownload(String key) {
        if (this.cacheMap != null && key != null && key.length() > 0) {
            Status status = this.cacheMap.getStatus(key);
            if (status == Status.QUEUED || status == Status.DOWNLOADING) {
                Intent intent = new Intent("com.pritafen.animemusicoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.pritafen.animemusicoffline.extra.FROM_URI", key);
                intent.putExtra("com.pritafen.animemusicoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.pritafen.animemusicoffline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns false with no map, an empty key, no connection, or no recorded file for the key.
     * Otherwise it returns true, even when the recorded path is empty and nothing is done. The
     * delete itself runs in a DeleteTask and reports later.
     */
    public final boolean deleteCache(String key) {
        if (this.cacheMap == null || key == null || key.length() <= 0 || !ConnectivityUtil.isAvailable() || !this.cacheMap.hasFile(key)) {
            return false;
        }
        String filePath = this.cacheMap.getFilePath(key);
        if (filePath != null && filePath.length() > 0) {
            if (new File(filePath).exists()) {
                new DeleteTask(new DeleteTask.DeleteTaskListener() {
                    @Override
                    public final void onDeleteFinished(boolean deleted) {
                        if (deleted) {
                            // cacheMap is read when the task finishes, so the change lands in
                            // whichever map is mounted at that moment.
                            AudioCacheService.this.cacheMap.setPinned(key, false);
                            AudioCacheService.this.cacheMap.setStatus(key, Status.READY);
                            AudioCacheService.this.broadcastDeleted(key, filePath);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                    }
                }).execute(filePath);
            } else {
                // A file already gone from disk is only unpinned and set READY, with no DELETED
                // broadcast.
                this.cacheMap.setPinned(key, false);
                this.cacheMap.setStatus(key, Status.READY);
            }
        }
        return true;
    }

    /**
     * The accessors below pass through to the mounted map. While cacheMap is null, as it is after
     * onDestroy, they return an empty string, CacheItem.empty() or false.
     */
    public final String getCacheDirectory() {
        return this.cacheMap != null ? this.cacheMap.getDirectory() : "";
    }

    public final CacheItem getItem(String key) {
        return this.cacheMap != null ? this.cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return this.cacheMap != null ? this.cacheMap.hasItem(key) : false;
    }

    public final boolean hasFile(String key) {
        return this.cacheMap != null ? this.cacheMap.hasFile(key) : false;
    }

    public final void setPinned(String key, boolean value) {
        if (this.cacheMap != null) {
            this.cacheMap.setPinned(key, value);
        }
    }

    public final void setProgress(String key, int value) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, value);
        }
    }

    public final void setStatus(String key, Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }
    }

    public final void setProgressAndStatus(String key, int value, Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressAndStatus(key, value, status);
        }
    }

    public final String getFilePath(String key) {
        return this.cacheMap != null ? this.cacheMap.getFilePath(key) : "";
    }

    public final String getTempPath(String key) {
        return this.cacheMap != null ? this.cacheMap.getTempPath(key) : "";
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late helper broadcast reaches a service whose
        // map is about to be cleared.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // This save starts after the saver receiver is gone, so its result neither updates
        // lastSaveTime nor sends SAVED.
        saveIfChanged();
        // The map can outlive the service in the static registry, so its listeners are detached to
        // stop callbacks into this destroyed instance.
        if (this.cacheMap != null) {
            this.cacheMap.mapListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new AudioCacheBinder<>(this);
    }

    /**
     * Outgoing events go through LocalBroadcastManager, so they reach only receivers in this
     * process. Each event carries the DEFAULT category and the key or filename in an extra.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pritafen.animemusicoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pritafen.animemusicoffline.extra.FROM_URI", key);
        intent.putExtra("com.pritafen.animemusicoffline.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pritafen.animemusicoffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pritafen.animemusicoffline.extra.FROM_URI", key);
        intent.putExtra("com.pritafen.animemusicoffline.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pritafen.animemusicoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pritafen.animemusicoffline.extra.FROM_URI", key);
        intent.putExtra("com.pritafen.animemusicoffline.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, and the key goes under FILE rather than FROM_URI as in
     * the download events.
     */
    private void broadcastStatusChange(String key, Status status) {
        Intent intent = new Intent();
        intent.setAction("com.pritafen.animemusicoffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pritafen.animemusicoffline.extra.STATUS", status.name());
        intent.putExtra("com.pritafen.animemusicoffline.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pritafen.animemusicoffline.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pritafen.animemusicoffline.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.pritafen.animemusicoffline.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pritafen.animemusicoffline.extra.FILENAME", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.pritafen.animemusicoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pritafen.animemusicoffline.extra.FILENAME", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pritafen.animemusicoffline.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pritafen.animemusicoffline.extra.FROM_URI", key);
        intent.putExtra("com.pritafen.animemusicoffline.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR with no message and an empty FILE; broadcastErrorMessage is the form that names the
     * key.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pritafen.animemusicoffline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pritafen.animemusicoffline.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.pritafen.animemusicoffline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pritafen.animemusicoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.pritafen.animemusicoffline.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Static and given a Context so the receivers can call it with the outer service. apply writes
     * asynchronously. Nothing in this class clears the flag, so hasBeenNotFound keeps skipping the
     * name.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Capacity passed to every AudioCacheMap this class constructs.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // had unbound.
        return true;
    }

    /**
     * A result is applied to the mounted map when its AUDIO_CACHE_FILENAME equals currentFilename,
     * or when the mounted map already has the key. Otherwise DOWNLOADING, PROGRESS, CANCELLED and
     * ERROR are ignored, while DOWNLOADED is still forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCurrentlyMounted = false;
            String action = intent.getAction();
            String audiocacheFilename = intent.getStringExtra("com.pritafen.animemusicoffline.extra.AUDIO_CACHE_FILENAME");
            if (audiocacheFilename != null && audiocacheFilename.equals(AudioCacheService.this.currentFilename)) {
                isCurrentlyMounted = true;
            }
            if ("com.pritafen.animemusicoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.pritafen.animemusicoffline.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentlyMounted || AudioCacheService.this.cacheMap.hasItem(key))) {
                    String path = intent.getStringExtra("com.pritafen.animemusicoffline.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(key, Status.DOWNLOADING);
                    AudioCacheService.this.addPending(key);
                    AudioCacheService.this.broadcastDownloading(key, path);
                }
            }
            if ("com.pritafen.animemusicoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pritafen.animemusicoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentlyMounted || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.pritafen.animemusicoffline.extra.TO_PATH");
                        // A finished download is pinned. The DOWNLOADED status reaches listeners
                        // through mapListener, which also stamps lastUpdateTime, so the next save
                        // includes it.
                        AudioCacheService.this.cacheMap.setPinned(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.pritafen.animemusicoffline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pritafen.animemusicoffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the download still
                                    // counts as done.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key is removed below, because isPending would be
                        // false afterwards. It decides whether this result releases one count of
                        // activeDownloads.
                        boolean tracked = isCurrentlyMounted || AudioCacheService.this.isPending(fromUri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // Example: two started downloads give a count of 2. The first end leaves 1
                        // and the service stays in the foreground. The second reaches 0, which
                        // saves changes and removes the notification.
                        if (tracked) {
                            AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Downloads started for another cache file are recorded in that file by the updater service
                    if (!isCurrentlyMounted) {
                        String path = intent.getStringExtra("com.pritafen.animemusicoffline.extra.TO_PATH");
                        // Example: a download started while a was mounted ends after the switch to
                        // b. The event names a, so the updater is asked to record KEY and PATH in
                        // a, and if the key is still pending, the updater's SAVED result releases
                        // the count. If b's map also holds the key, this event updates b and
                        // releases the count itself, and the later SAVED only repeats DOWNLOADED.
                        if (audiocacheFilename != null && !audiocacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent serviceIntent = new Intent("com.pritafen.animemusicoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the download result are copied, AUTOPLAY and its
                                // PendingIntent included. The updater's SAVED result then carries
                                // them back to AudioCacheUpdaterReceiver, which starts autoplay
                                // after the save.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.pritafen.animemusicoffline.extra.AUDIO_CACHE_FILENAME", audiocacheFilename);
                            serviceIntent.putExtra("com.pritafen.animemusicoffline.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.pritafen.animemusicoffline.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            if ("com.pritafen.animemusicoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.pritafen.animemusicoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentlyMounted || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.pritafen.animemusicoffline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.pritafen.animemusicoffline.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.pritafen.animemusicoffline.extra.TO_PATH");
                    if (toPath == null) {
                        toPath = "";
                    } else {
                        // The notification shows only the file name: the text after the last
                        // slash, or after the last backslash when there is no slash. For example,
                        // /cache/a/song.mp3 gives song.mp3. A path with neither is shown whole.
                        int lastSlash = toPath.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = toPath.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            toPath = toPath.substring(lastSlash + 1);
                        }
                    }
                    // Byte counts are narrowed to int for the progress bar. Notifying with the
                    // foreground id replaces the notification set by startDownloadForeground.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, AudioCacheService.this.getNotificationBuilder().setContentText(toPath).setProgress((int) totalBytes, (int) progressBytes, false).build());
                }
            }
            if ("com.pritafen.animemusicoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pritafen.animemusicoffline.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentlyMounted || AudioCacheService.this.cacheMap.hasItem(key))) {
                    // Cancellation frees the pending key and the foreground count the same way a
                    // finished download does, but nothing is pinned and no DOWNLOADED event is
                    // sent.
                    AudioCacheService.this.cacheMap.setStatus(key, Status.CANCELLED);
                    boolean tracked = isCurrentlyMounted || AudioCacheService.this.isPending(key);
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    if (tracked) {
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            if ("com.pritafen.animemusicoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.pritafen.animemusicoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentlyMounted || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    AudioCacheService.this.cacheMap.setStatus(fromUri, Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.pritafen.animemusicoffline.extra.ERROR_MESSAGE");
                    // When the downloader gave no message, the generic ERROR with an empty FILE is
                    // sent instead.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
                    }
                    boolean tracked = isCurrentlyMounted || AudioCacheService.this.isPending(fromUri);
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    if (tracked) {
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of the updater runs started for downloads whose cache file was not mounted.
     * Events are matched by the KEY extra, not by cache filename.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritafen.animemusicoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pritafen.animemusicoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.pritafen.animemusicoffline.extra.PATH");
                    if (intent.getBooleanExtra("com.pritafen.animemusicoffline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.pritafen.animemusicoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a key still pending here releases a foreground count. If the downloader
                    // receiver already handled the key, it is gone from the set and only the
                    // DOWNLOADED event is repeated for listeners.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, toPath);
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(key, toPath);
                }
            } else if ("com.pritafen.animemusicoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pritafen.animemusicoffline.extra.KEY");
                // Cancel and error send no broadcast of their own; they only free the pending key
                // and its foreground count.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.pritafen.animemusicoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pritafen.animemusicoffline.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Results for any name other than savingFilename are ignored. Each accepted result clears
     * savingFilename, so the name can be saved again, and starts a queued load if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritafen.animemusicoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pritafen.animemusicoffline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // A status change made while the save ran was stamped earlier than this time,
                    // so hasUnsavedChanges treats it as saved.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.pritafen.animemusicoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pritafen.animemusicoffline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Cancel and error leave lastSaveTime unchanged, so the same changes still
                    // count as unsaved.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.pritafen.animemusicoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pritafen.animemusicoffline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Two kinds of load report here: plain loads from startLoader, and merge loads from
     * loadAndMerge marked by MERGE_AND_DELETE. Plain results count only for the name being loaded
     * or mounted. Merge results never touch loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritafen.animemusicoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pritafen.animemusicoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Example: with b mounted, loadAndMerge(a) succeeds. The loaded map for a
                    // takes b's entries, becomes the mounted map and is registered under b. Then
                    // a's file is deleted, marked missing and dropped from the registry.
                    if (intent.getBooleanExtra("com.pritafen.animemusicoffline.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        if (!(filename == null || filename.length() <= 0 || filename.equals(AudioCacheService.this.currentFilename))) {
                            // Relies on a map for this name being in the registry; if none is
                            // there, nothing is merged and no LOADED is sent.
                            AudioCacheMap tmpCacheMap = getCacheMap(filename);
                            if (tmpCacheMap != null) {
                                if (tmpCacheMap != null) {
                                    tmpCacheMap.deleteListener = AudioCacheService.this.deleteListener;
                                    tmpCacheMap.mapListener = AudioCacheService.this.mapListener;
                                    if (!(tmpCacheMap == AudioCacheService.this.cacheMap || AudioCacheService.this.cacheMap == null)) {
                                        tmpCacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = tmpCacheMap;
                                    // Registered under the mounted name, so a later save of that
                                    // name writes the combined map.
                                    registerCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                                }
                                // The merged source file is deleted and marked so it is not loaded again
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                // getFileStreamPath points into the app's private files directory,
                                // and the deletion outcome is not acted on.
                                if (file.exists()) {
                                    new DeleteTask(new DeleteTask.DeleteTaskListener() {
                                        @Override
                                        public final void onDeleteFinished(boolean deleted) {
                                        }
                                    }).execute(path);
                                }
                                // Marked even when the file was not on disk, so loadAndMerge will
                                // not request this name again.
                                markNotFound(AudioCacheService.this, filename);
                                if (!(filename == null || filename.length() <= 0 || AudioCacheService.cacheRegistry == null)) {
                                    AudioCacheService.cacheRegistry.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping lastUpdateTime makes the merged map count as unsaved, so
                            // the next saveIfChanged writes it.
                            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // Merge is requested. If the registry now holds a different map for this
                        // name, the entries gathered in the mounted map since the switch are
                        // merged into it, and it becomes the mounted map.
                        AudioCacheService.this.switchCacheFile(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedFilename)) {
                            AudioCacheService.this.queuedFilename = "";
                        }
                        AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.pritafen.animemusicoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pritafen.animemusicoffline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.pritafen.animemusicoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.pritafen.animemusicoffline.extra.FILENAME");
                // A missing merge source is remembered so that loadAndMerge skips it later. A
                // missing plain load sends a generic ERROR and clears the guard, leaving the
                // mounted map as it is.
                if (intent.getBooleanExtra("com.pritafen.animemusicoffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.pritafen.animemusicoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pritafen.animemusicoffline.extra.FILENAME");
                // Errors on merge loads are ignored entirely.
                if (!intent.getBooleanExtra("com.pritafen.animemusicoffline.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }
}
