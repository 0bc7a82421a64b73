/*
 * Downloads run one at a time on the IntentService worker thread, while CANCEL intents are first
 * seen on the main thread in onStartCommand. Three shared fields link the two threads:
 * cancelledUris marks URIs to skip, currentUri names the download in progress, and cancellable is
 * the signal that its copy loop polls. A CANCEL is also queued like any other request, so it
 * clears its mark only after every request queued before it has run. Each outcome goes out as a
 * local broadcast that copies all of the request's extras, so listeners match it by FROM_URI.
 */
package com.pritafen.animemusicoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI over HTTP into TO_PATH on the IntentService worker thread, one request at a
 * time, through a temporary file beside it. It reports DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR as local broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.pritafen.animemusicoffline.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.pritafen.animemusicoffline.extra.FROM_URI";

    private LocalBroadcastManager broadcaster;
    /**
     * URIs whose downloads were cancelled before they ran; the CANCEL request, queued behind them,
     * clears its URI again.
     */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();
    /**
     * Set for the length of a download, so that a cancel on the main thread can tell whether its
     * URI is the one running.
     */
    private volatile String currentUri;
    /**
     * Written by the worker and read on the main thread in onStartCommand and onDestroy, hence
     * volatile.
     */
    private volatile Cancellable cancellable;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service cancels the copy in progress; the worker sees this at its next
        // chunk.
        if (cancellable != null) {
            cancellable.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled on the main thread: it stops the download of that URI that is running,
        // or one queued behind it, and no other.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // The URI is marked even when it is not running, so requests for it that are
                // queued ahead of this CANCEL report CANCELLED instead of downloading.
                cancelledUris.add(fromUri);
                Cancellable running = cancellable;
                if (fromUri.equals(currentUri) && running != null) {
                    running.cancel();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Reaching the worker means that every request queued before this CANCEL is done, so
            // the mark is cleared and later requests for the URI run normally.
            cancelledUris.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra("com.pritafen.animemusicoffline.extra.TO_PATH");
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast(intent, "ERROR", "No URI or path to download");
            return;
        }
        if (cancelledUris.contains(fromUri)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        File target = new File(toPath);
        // An existing target counts as downloaded unless OVERWRITE is set, and then no connection
        // is made.
        if (target.exists() && !intent.getBooleanExtra("com.pritafen.animemusicoffline.extra.OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }

        currentUri = fromUri;
        cancellable = new CancelSignal();
        // The bytes go to a temporary file beside the target, and it replaces the target only
        // after a complete, uncancelled copy, so a cut-off download leaves no partial file at
        // TO_PATH.
        File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            broadcast(intent, "DOWNLOADING", null);
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.pritafen.animemusicoffline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status of 400 or above ends the request as an ERROR, for example "HTTP 404 Not
            // Found".
            int code = connection.getResponseCode();
            if (code >= 400) {
                broadcast(intent, "ERROR", "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String mimeType = connection.getContentType();
            // Parameters and case are dropped before the refusal check, so "Audio/MPEG; charset=x"
            // becomes "audio/mpeg"; a missing type is compared as empty.
            mimeType = mimeType == null ? "" : mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> refused = intent.getStringArrayListExtra("com.pritafen.animemusicoffline.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                broadcast(intent, "ERROR", "Refused content of type " + mimeType);
                return;
            }

            // -1 when the server sends no length; the value is passed on unchanged in every
            // PROGRESS broadcast.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            temp.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[65536];
                // read returns -1 at the end of the stream. Each chunk of up to 64 KiB is checked
                // for a cancel before it is written, so a cancelled download stops within one
                // chunk.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancellable.isCancelled()) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    Intent progress = new Intent();
                    progress.putExtras(intent);
                    progress.putExtra("com.pritafen.animemusicoffline.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.pritafen.animemusicoffline.extra.TOTAL_BYTES", totalBytes);
                    broadcast(progress, "PROGRESS", null);
                }
            }
            // Checked again after the loop, so a cancel that arrives after the last chunk still
            // reports CANCELLED and leaves the target unchanged.
            if (cancellable.isCancelled()) {
                broadcast(intent, "CANCELLED", null);
            } else if (temp.renameTo(target)) {
                broadcast(intent, "DOWNLOADED", null);
            } else {
                broadcast(intent, "ERROR", "Unable to write " + toPath);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcast(intent, "ERROR", ex.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Removes what is left of the temporary file after a failure or a cancel; after a
            // successful rename it no longer exists.
            temp.delete();
            currentUri = null;
        }
    }

    /**
     * The action is the FileDownloader broadcast prefix followed by the result, for example
     * ...broadcast.DOWNLOADED; ERROR_MESSAGE is added only when one is given.
     */
    private void broadcast(Intent intent, String result, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pritafen.animemusicoffline.FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        if (errorMessage != null) {
            broadcast.putExtra("com.pritafen.animemusicoffline.extra.ERROR_MESSAGE", errorMessage);
        }
        broadcaster.sendBroadcast(broadcast);
    }
}
