/*
 * Links a player to the cache service: the constructor registers for the service's local
 * broadcasts, starts the service so that it outlives the binding, and binds to it. Requests are
 * kept by URL with their listener until a result, a cancel or an error broadcast removes them.
 * Requests made before the binding completes are sent once the service connects. release drops the
 * receiver and the binding.
 */
package com.pritafen.animemusicoffline;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps a player's tracks in the offline cache: it starts and binds AudioCacheService, mounts the
 * player's cache file, and has each track asked for downloaded. The listener hears on the main
 * thread: onStatus with 0 while the track downloads, -1 when it fails and -3 when it is cancelled,
 * and then onResult, with the cached file or null after a failure.
 */
public class Downloader {

    /**
     * Callbacks for one request; after onResult the request is gone and that listener hears
     * nothing more about it.
     */
    public interface ResponseListener {
        void onResult(ScrapeResult result);

        void onStatus(String status, int code);
    }

    private static final String EXTRA_FROM_URI = "com.pritafen.animemusicoffline.extra.FROM_URI";

    private final Context context;
    private final String cacheFilename;
    /**
     * Pending requests, keyed by URL in the order they were made; asking again for the same URL
     * replaces its listener.
     */
    private final Map<String, ResponseListener> requests = new LinkedHashMap<>();
    /**
     * Null until the service connects and again after it disconnects; download calls into it only
     * when it is set.
     */
    private AudioCacheApi cache;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands over the service, which is pointed at this player's cache file
            // before any request reaches it.
            cache = ((AudioCacheBinder<AudioCacheApi>) binder).getService();
            cache.switchFilename(cacheFilename);
            // The keys are copied first because request can fail and remove its URL from the map,
            // which would break an iteration over the live key set.
            for (String url : requests.keySet().toArray(new String[0])) {
                request(url);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            ResponseListener listener = requests.get(url);
            // Broadcasts for URLs this player did not ask for, or has already finished, are
            // ignored.
            if (listener == null) {
                return;
            }
            String action = intent.getAction();
            if (action.endsWith("AudioCache.broadcast.DOWNLOADING")) {
                listener.onStatus(context.getString(R.string.status_downloading), 0);
            } else if (action.endsWith("CANCELLED")) {
                fail(url, context.getString(R.string.download_cancelled), -3);
            } else if (action.endsWith("ERROR")) {
                fail(url, intent.getStringExtra("com.pritafen.animemusicoffline.extra.ERROR_MESSAGE"), -1);
            } else {
                requests.remove(url);
                String path = intent.getStringExtra("com.pritafen.animemusicoffline.extra.TO_PATH");
                listener.onResult(new ScrapeResult(Uri.fromFile(new File(path)).toString()));
            }
        }
    };

    public Downloader(Context context, String cacheFilename) {
        this.context = context;
        this.cacheFilename = cacheFilename;
        IntentFilter filter = new IntentFilter("com.pritafen.animemusicoffline.AudioCache.broadcast.DOWNLOADING");
        filter.addAction("com.pritafen.animemusicoffline.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.pritafen.animemusicoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.pritafen.animemusicoffline.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.pritafen.animemusicoffline.FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // One explicit intent serves both calls; the started copy carries the START action, and
        // being started keeps the service running after unbindService.
        Intent service = new Intent(context, AudioCacheService.class);
        context.startService(new Intent(service).setAction("com.pritafen.animemusicoffline.AudioCache.action.START"));
        context.bindService(service, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Asks for the track at the URL; it is requested as soon as the service is bound.
     */
    public void download(String url, ResponseListener listener) {
        requests.put(url, listener);
        if (cache != null) {
            request(url);
        }
    }

    /**
     * The started service is not stopped here, and listeners still pending hear nothing more.
     */
    public void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unbindService(connection);
    }

    private void request(String url) {
        // A false answer from requestDownload is reported as no connection and ends the request
        // with code -1.
        if (!cache.requestDownload(url)) {
            fail(url, context.getString(R.string.no_connection), -1);
        }
    }

    private void fail(String url, String status, int code) {
        // The request is removed before the callbacks run, so a listener that asks for the same
        // URL again in onResult starts a fresh request.
        ResponseListener listener = requests.remove(url);
        listener.onStatus(status, code);
        listener.onResult(null);
    }
}
