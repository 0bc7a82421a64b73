/*
 * Runs queued requests to write an audio cache map to a file on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onCreate registers a quiet notification channel.
 * onStartCommand runs on the main thread for every start: it puts the service in the foreground on
 * Android O and later and handles the cancel action. onHandleIntent then performs the save. The
 * cancel path and onDestroy reach the running save only through the volatile cancellable field,
 * which the worker sets before each save.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    /**
     * AudioCacheUpdater uses the same channel id and notification id, so both services post into
     * one channel and share one notification slot.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * Records whether startForeground has been called, so that the worker and onDestroy call
     * stopForeground only while it is in effect.
     */
    private boolean inForeground;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Cancellable cancellable;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26. Below that the service never calls
        // startForeground, so no channel is needed.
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
        if (cancellable != null) {
            cancellable.cancel();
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
            // On O and later every start, a cancel included, calls startForeground with the same
            // id, so the one notification is reposted rather than a second one added.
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
                // The cancel runs here on the main thread because the worker thread is busy with
                // the save and would reach this intent only after it. cancel() flags the running
                // save, and stopSelf ends the service.
                if (action.equals("com.pritafen.animemusicoffline.AudioCacheSaver.action.CANCEL")) {
                    if (cancellable != null)
                        cancellable.cancel();
                    stopForeground(true);
                    inForeground = false;
                    stopSelf();
                }
            }
        }

        // The super call queues every intent, cancel intents included, for onHandleIntent on the
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename =
                intent.getStringExtra("com.pritafen.animemusicoffline.extra.FILENAME");

        AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
        // A save that returns, cancelled or not, breaks out of this labelled block past the ERROR
        // broadcast. A missing map, an empty filename or an IOException falls through to that
        // broadcast.
        handling:
        {
            if (audioCacheMap != null) {
                if (filename != null && filename.length() > 0) {
                    // A fresh signal per request, so a cancel applies only to the save in
                    // progress. The worker keeps its own reference, as onDestroy clears the field.
                    final Cancellable signal = new CancelSignal();
                    cancellable = signal;

                    try {
                        audioCacheMap.save(this, filename, signal);
                        // After save returns, the signal's flag chooses between the CANCELLED and
                        // SAVED broadcasts. Both copy the request's extras so receivers can tell
                        // which file the outcome belongs to.
                        if (signal.isCancelled()) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.pritafen.animemusicoffline.AudioCacheSaver.broadcast.CANCELLED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            if (intent != null)
                                broadcast.putExtras(intent.getExtras());
                            broadcaster.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.pritafen.animemusicoffline.AudioCacheSaver.broadcast.SAVED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            if (intent != null)
                                broadcast.putExtras(intent.getExtras());
                            broadcaster.sendBroadcast(broadcast);
                        }
                        break handling;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            Intent broadcast = new Intent();
            broadcast.setAction("com.pritafen.animemusicoffline.AudioCacheSaver.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // A cancel request has no extras; putExtras(Intent) copies none where
            // putExtras(getExtras()) would throw.
            if (intent != null)
                broadcast.putExtras(intent);
            broadcaster.sendBroadcast(broadcast);
        }

        // Drops the foreground state after each request so the notification does not stay up
        // between queued saves.
        if (inForeground) {
            stopForeground(true);
            inForeground = false;
        }
    }
}
