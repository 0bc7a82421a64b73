package com.pritafen.animemusicoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map on the IntentService worker thread, registers the map with
 * AudioCacheService under the file's name, and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * as local broadcasts that carry the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcaster;
    /**
     * Set for each load on the worker thread, and read on the main thread by onStartCommand and
     * onDestroy.
     */
    private Cancellable cancellable;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // IntentService lets the running load finish after onDestroy; cancelling here makes it
        // return early instead.
        if (cancellable != null) {
            cancellable.cancel();
            cancellable = null;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled on the main thread, so that it reaches the load that is running.
        if (intent != null && "com.pritafen.animemusicoffline.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            if (cancellable != null)
                cancellable.cancel();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename = intent.getStringExtra("com.pritafen.animemusicoffline.extra.FILENAME");
        String result = "ERROR";
        // A missing or empty file name sends ERROR without reading anything.
        if (filename != null && filename.length() > 0) {
            AudioCacheMap audioCacheMap = new AudioCacheMap();
            cancellable = new CancelSignal();
            try {
                audioCacheMap.load(this, filename, cancellable);
                // A cancelled load may hold only part of the file, so it is never registered.
                if (cancellable.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(filename, audioCacheMap);
                    result = "LOADED";
                }
            } catch (FileNotFoundException ex) {
                result = "FILE_NOT_FOUND";
            } catch (IOException ex) {
                // Any other read or parse failure leaves the result as ERROR.
                ex.printStackTrace();
            }
        }

        Intent broadcast = new Intent();
        broadcast.setAction("com.pritafen.animemusicoffline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, the file name among them, go back with the result, so a receiver
        // can match it to its request.
        broadcast.putExtras(intent);
        broadcaster.sendBroadcast(broadcast);
    }
}
