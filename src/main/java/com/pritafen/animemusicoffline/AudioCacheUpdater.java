/*
 * Marks one entry of an audio cache map file as downloaded. A SET_DOWNLOADED request loads the map
 * from the named file, records the key's path, downloaded flag and DOWNLOADED status, and saves
 * the map back. It then sends a local SAVED, CANCELLED or ERROR broadcast carrying the request's
 * extras. As in AudioCacheSaver, onStartCommand runs on the main thread, enters the foreground on
 * Android O and later and handles the cancel action, while onHandleIntent does the work on the
 * worker thread. The load and the save each put a fresh signal in the volatile cancellable field,
 * so a cancel or onDestroy stops whichever step is running.
 */
package com.pritafen.animemusicoffline;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * Set only when startForeground has been called on O and later; it guards each stopForeground
     * call in the worker and in onDestroy.
     */
    private boolean inForeground;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread sets and clears it while the main thread reads it in
     * onStartCommand and onDestroy.
     */
    private volatile Cancellable cancellable;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // The field is read once because the worker may clear it between the null check and
        // cancel(). The local copy keeps both on the same signal.
        Cancellable running = cancellable;
        if (running != null) {
            running.cancel();
            cancellable = null;
        }

        if (inForeground) {
            stopForeground(true);
            inForeground = false;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification =
                        new NotificationCompat.Builder(getApplicationContext(), channelId)
                                .setContentTitle(getString(R.string.audio_notification_saving))
                                .setContentText("")
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setSmallIcon(R.drawable.ic_save_white_24dp)
                                .setShowWhen(false)
                                .build();
                inForeground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            if (action != null) {
                // The cancel is handled on the main thread so that it reaches a load or save that
                // is already running, rather than waiting in the worker's queue behind it.
                if (action.equals("com.pritafen.animemusicoffline.AudioCacheUpdater.action.CANCEL")) {
                    // Copied to a local for the same reason as in onDestroy: the worker may null
                    // the field at any moment.
                    Cancellable running = cancellable;
                    if (running != null)
                        running.cancel();
                    stopForeground(true);
                    inForeground = false;
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Each outcome sends its broadcast and then breaks out of this labelled statement, so only
        // the foreground cleanup below runs after it.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            // Any other action, including a cancel intent that reaches the worker, changes nothing
            // and sends no broadcast.
            if ("com.pritafen.animemusicoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pritafen.animemusicoffline.extra.AUDIO_CACHE_FILENAME");
                // Filename, key and path must each be non-null and non-empty. If any one fails,
                // control drops to the single ERROR broadcast after the nested checks.
                if (filename != null && filename.length() > 0) {
                    String key = intent.getStringExtra("com.pritafen.animemusicoffline.extra.KEY");
                    if (key != null && key.length() > 0) {
                        String path = intent.getStringExtra("com.pritafen.animemusicoffline.extra.PATH");
                        if (path != null && path.length() > 0) {
                            // Starts from an empty map, so when the file does not exist yet the
                            // saved map holds just this key.
                            AudioCacheMap audioCacheMap = new AudioCacheMap();
                            // Each load and each save gets its own signal, which the worker keeps
                            // as onDestroy clears the field. The field is cleared once the step
                            // ends so that a later cancel, or onDestroy, does not touch a
                            // finished operation.
                            Cancellable signal = new CancelSignal();
                            cancellable = signal;
                            try {
                                audioCacheMap.load(this, filename, signal);
                                // A cancelled load stops before any setter runs, so the file is
                                // never rewritten with a partly loaded map.
                                if (signal.isCancelled()) {
                                    broadcastCancelled(intent);
                                    cancellable = null;
                                    break handling;
                                }
                                cancellable = null;
                            } catch (FileNotFoundException ex) {
                                // no cache file yet: continue with an empty map
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                broadcastError(intent);
                                cancellable = null;
                                break handling;
                            }
                            // These setters run only after a successful load or a missing file.
                            // For example, key "a" with path "/x" saves entry a with path /x,
                            // downloaded true and status DOWNLOADED, alongside whatever the load
                            // read.
                            audioCacheMap.setPath(key, path);
                            audioCacheMap.setDownloaded(key, true);
                            audioCacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                            if (filename != null && filename.length() > 0) {
                                // The save gets a new signal, so a cancel aimed at the finished
                                // load cannot mark the save as cancelled.
                                signal = new CancelSignal();
                                cancellable = signal;
                                try {
                                    audioCacheMap.save(this, filename, signal);
                                    // A cancelled save reports CANCELLED instead of SAVED. The map
                                    // may or may not have reached the file.
                                    if (signal.isCancelled()) {
                                        broadcastCancelled(intent);
                                        break handling;
                                    }
                                    cancellable = null;
                                    Intent broadcast = new Intent();
                                    broadcast.setAction("com.pritafen.animemusicoffline.AudioCacheUpdater.broadcast.SAVED");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null)
                                        broadcast.putExtras(intent.getExtras());
                                    broadcaster.sendBroadcast(broadcast);
                                    break handling;
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            // Reached only when the save throws an IOException, because the
                            // filename check above has already passed.
                            broadcastError(intent);
                            break handling;
                        }
                    }
                }
                // Reached when the filename, key or path extra is missing or empty.
                broadcastError(intent);
            } else if ("com.pritafen.animemusicoffline.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

        // Clears the foreground state after each request so the notification does not linger
        // between queued requests.
        if (inForeground) {
            stopForeground(true);
            inForeground = false;
        }
    }

    /**
     * Copies the request's extras so receivers can match the outcome to the filename and key they
     * sent.
     */
    private void broadcastCancelled(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pritafen.animemusicoffline.AudioCacheUpdater.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcast.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sends the same extras as the other outcome broadcasts, under the ERROR action.
     */
    private void broadcastError(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pritafen.animemusicoffline.AudioCacheUpdater.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcast.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(broadcast);
    }
}
