/*
 * Drives the offline audio cache the way the app does: intents to AudioCacheService,
 * AudioCacheSaver and AudioCacheUpdater, plus direct calls on the service that the binder hands
 * over. Before each test, bindCache starts a fresh ServiceHost process, fills a patterned audio
 * body, starts a local WebHost, records every cache, saver and updater broadcast, binds the
 * service, mounts test.cache and drops the broadcasts seen so far. Each test then drains queued
 * work with ServiceHost.settle, or steps it with runRequests, and checks files, map entries and
 * the newest broadcast of an action found by last. closeWebHost stops the server and clears the
 * maps registered under the three file names, so no test sees another's map.
 */
package com.pritafen.animemusicoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.pritafen.animemusicoffline.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The offline audio cache, driven as the app drives it: intents to AudioCacheService, and calls on
 * the service that its binder hands a client.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PREFIX = "com.pritafen.animemusicoffline.";
    private static final String EXTRA = PREFIX + "extra.";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Filled with (byte) i, a pattern that repeats every 256 bytes, so a cut-short or reordered
     * copy fails assertArrayEquals.
     */
    private final byte[] audio = new byte[300000];
    private WebHost web;
    private AudioCacheService cache;

    /**
     * Keeps intents in the order they arrive, which is what lets last() pick the newest match by
     * searching from the end.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void bindCache() throws IOException {
        ServiceHost.newProcess();
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        web = new WebHost();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "SAVED", "LOADED",
                "CANCELLED", "DELETED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addAction(PREFIX + "AudioCacheSaver.broadcast.CANCELLED");
        filter.addAction(PREFIX + "AudioCacheUpdater.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
        // The connection sets cache when the service connects, and settle() runs before cache is
        // first used.
        context.bindService(new Intent(context, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                cache = ((AudioCacheBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        ServiceHost.settle();
        cache.switchFilename("test.cache");
        ServiceHost.settle();
        // The broadcasts from mounting test.cache are dropped, so each test checks only its own.
        broadcasts.clear();
    }

    @After
    public void closeWebHost() {
        web.close();
        for (String name : new String[]{"test.cache", "other.cache", "extra.cache"}) {
            // Clearing the registration for each name used keeps a map registered in one test,
            // such as the held one, out of the next.
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    @Test
    public void downloadFetchesTheFilePinsItAutoplaysAndAnswersAlreadyInCacheAfter() throws IOException {
        String url = web.serve("/song.mp3", 200, "audio/mpeg", audio).url("/song.mp3");
        // The autoplay broadcast is checked below as the last broadcast sent once the download is
        // done.
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        context.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        ServiceHost.settle();

        String path = cache.getFilePath(url);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertEquals(Status.DOWNLOADED, cache.getItem(url).status);
        assertTrue(cache.getItem(url).pinned);
        Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        assertEquals("test.AUTOPLAY", sent.get(sent.size() - 1).getAction());

        // Asking again for a file that is already downloaded still returns true, and answers
        // ALREADY_IN_CACHE instead of fetching it again.
        assertTrue(cache.requestDownload(url));
        ServiceHost.settle();
        assertEquals(url, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The file is cut down to 5 bytes, so the assertion after downloadFile shows the full
        // 300000-byte body was fetched again.
        Files.write(new File(path).toPath(), new byte[5]);
        assertTrue(cache.downloadFile(url, true, false, null));
        ServiceHost.settle();
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void refusedTypeAndHttpErrorEndInErrorWithNoFileLeft() {
        web.serve("/page", 200, "text/html; charset=utf-8", "<html></html>".getBytes())
                .serve("/gone.mp3", 404, "audio/mpeg", new byte[0]);
        for (String path : new String[]{"/page", "/gone.mp3"}) {
            String url = web.url(path);
            // Cleared for each URL, so last() finds this URL's ERROR and not the one from the
            // previous pass.
            broadcasts.clear();
            cache.requestDownload(url);
            ServiceHost.settle();
            assertEquals(Status.ERROR, cache.getItem(url).status);
            assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(EXTRA + "FILE").length() > 0);
            assertFalse(new File(cache.getFilePath(url)).exists());
            assertFalse(new File(cache.getFilePath(url) + AudioCacheMap.TEMP_SUFFIX).exists());
        }
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The test waits for started before cancelling and only counts down release after that, so
        // the cancel is handled while the transfer is still held.
        String url = web.serveHeld("/long.mp3", audio, started, release).url("/long.mp3");
        cache.requestDownload(url);
        // runRequests only steps the queued requests; settle() is held back until the held body
        // has been released.
        ServiceHost.runRequests();
        assertTrue(started.await(10, TimeUnit.SECONDS));

        cache.cancelDownload(url);
        ServiceHost.runRequests();
        release.countDown();
        ServiceHost.settle();

        assertEquals(Status.CANCELLED, cache.getItem(url).status);
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(new File(cache.getFilePath(url) + AudioCacheMap.TEMP_SUFFIX).exists());
    }

    @Test
    public void deleteRemovesTheFileAndUnpinsTheEntry() {
        String url = web.serve("/song.mp3", 200, "audio/mpeg", audio).url("/song.mp3");
        cache.requestDownload(url);
        ServiceHost.settle();
        String path = cache.getFilePath(url);

        context.startService(new Intent(PREFIX + "AudioCache.action.DELETE", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url));
        ServiceHost.settle();

        assertFalse(new File(path).exists());
        assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(Status.READY, cache.getItem(url).status);
        assertFalse(cache.getItem(url).pinned);
    }

    @Test
    public void saveWritesTheMountedMapAndOnlyIfChangedSkipsAnUnchangedOne() throws IOException {
        cache.setPinned("saved-key", true);
        cache.setStatus("saved-key", Status.READY);
        context.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class));
        ServiceHost.settle();

        assertEquals("test.cache", last("AudioCache.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(context, "test.cache", new CancelSignal());
        assertTrue(saved.getItem("saved-key").pinned);

        broadcasts.clear();
        // Nothing has changed since the save just made, so ONLY_IF_CHANGED leads to no SAVED
        // broadcast.
        context.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        ServiceHost.settle();
        assertNull(last("AudioCache.broadcast.SAVED"));
    }

    @Test
    public void cancelledSaveReportsCancelledAndWritesNothing() throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Its save counts down started and then waits up to 10 s for release before saving, which
        // keeps the saver busy long enough for the cancel to arrive.
        AudioCacheMap held = new AudioCacheMap() {
            @Override
            public void save(Context context, String filename, Cancellable cancellable) throws IOException {
                started.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                super.save(context, filename, cancellable);
            }
        };
        held.setStatus("key", Status.READY);
        // Registered under extra.cache so that the saver started with that file name saves this
        // map.
        AudioCacheService.registerCacheMap("extra.cache", held);
        context.startService(new Intent(context, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "extra.cache"));
        ServiceHost.runRequests();
        assertTrue(started.await(10, TimeUnit.SECONDS));

        context.startService(new Intent(PREFIX + "AudioCacheSaver.action.CANCEL", null, context, AudioCacheSaver.class));
        ServiceHost.runRequests();
        // The cancel's stopSelf() ends the service while the save still runs, as Android does.
        ServiceHost.destroy(AudioCacheSaver.class);
        release.countDown();
        ServiceHost.settle();

        assertEquals("extra.cache", last("AudioCacheSaver.broadcast.CANCELLED").getStringExtra(EXTRA + "FILENAME"));
        // The cancelled save must have written no file at all, not just sent CANCELLED.
        assertFalse(context.getFileStreamPath("extra.cache").exists());
    }

    @Test
    public void updaterEndedMidSaveReportsCancelled() throws Exception {
        AudioCacheMap large = new AudioCacheMap();
        // 200 keys of over 1000 characters each make large.cache big enough that its bytes cannot
        // all sit in the pipe at once.
        for (int i = 0; i < 200; i++) {
            large.setStatus("k".repeat(1000) + i, Status.DOWNLOADED);
        }
        large.save(context, "large.cache", new CancelSignal());
        File pipe = context.getFileStreamPath("extra.cache");
        // mkfifo puts a named pipe where extra.cache would be, so the updater reads whatever this
        // test writes to it; the command has to exist on the host.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        context.startService(new Intent(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED", null, context, AudioCacheUpdater.class)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "extra.cache").putExtra(EXTRA + "KEY", "key")
                .putExtra(EXTRA + "PATH", "/song"));
        ServiceHost.runRequests();
        // Opening a FIFO for writing blocks until a reader opens it, so this write goes to the
        // updater's load of extra.cache.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(Files.readAllBytes(context.getFileStreamPath("large.cache").toPath()));
        }

        // The save's write, larger than the pipe holds, waits until it is read.
        try (FileInputStream in = new FileInputStream(pipe)) {
            // Cancel and destroy happen while the updater's save is stuck writing to the pipe;
            // draining the pipe afterwards lets the save go on and see that it was ended.
            context.startService(new Intent(PREFIX + "AudioCacheUpdater.action.CANCEL", null, context, AudioCacheUpdater.class));
            ServiceHost.runRequests();
            ServiceHost.destroy(AudioCacheUpdater.class);
            in.transferTo(OutputStream.nullOutputStream());
        }
        ServiceHost.settle();

        assertEquals("key", last("AudioCacheUpdater.broadcast.CANCELLED").getStringExtra(EXTRA + "KEY"));
    }

    @Test
    public void firstSwitchKeepsTheEntriesMadeBeforeAnyFileWasMounted() throws IOException {
        AudioCacheMap saved = new AudioCacheMap();
        saved.setStatus("saved-key", Status.DOWNLOADED);
        saved.save(context, "other.cache", new CancelSignal());
        // A new process gives a service instance of its own, apart from the one bound in
        // bindCache.
        ServiceHost.newProcess();
        AudioCacheService unmounted = Robolectric.setupService(AudioCacheService.class);
        unmounted.setStatus("unnamed-key", Status.QUEUED);

        unmounted.switchFilename("other.cache");
        ServiceHost.settle();

        assertTrue(unmounted.hasFile("saved-key"));
        assertEquals(Status.QUEUED, unmounted.getItem("unnamed-key").status);
    }

    @Test
    public void switchingMountsTheLoadedFileWithTheEntriesAddedMeanwhile() throws IOException {
        AudioCacheMap other = new AudioCacheMap();
        other.setStatus("saved-key", Status.DOWNLOADED);
        other.save(context, "other.cache", new CancelSignal());

        cache.switchFilename("other.cache");
        // Set after the switch but before settle(), while the load is still pending, and it must
        // survive into the mounted map.
        cache.setStatus("added-key", Status.QUEUED);
        ServiceHost.settle();

        assertEquals("other.cache", last("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.hasFile("saved-key"));
        assertEquals(Status.QUEUED, cache.getItem("added-key").status);

        // Loading a file that does not exist ends with an ERROR broadcast.
        context.startService(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "missing.cache"));
        ServiceHost.settle();
        assertNotNull(last("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void mergeJoinsTheEntriesDeletesTheFileAndIsNotAskedAgain() throws IOException {
        AudioCacheMap extra = new AudioCacheMap();
        extra.setStatus("extra-key", Status.DOWNLOADED);
        extra.save(context, "extra.cache", new CancelSignal());

        // Merging adds extra.cache's entries and deletes the file.
        cache.loadAndMerge("extra.cache");
        ServiceHost.settle();
        assertTrue(cache.hasFile("extra-key"));
        assertFalse(context.getFileStreamPath("extra.cache").exists());

        extra.setStatus("late-key", Status.READY);
        extra.save(context, "extra.cache", new CancelSignal());
        // A file written again under the same name is not merged a second time, so late-key never
        // appears.
        cache.loadAndMerge("extra.cache");
        ServiceHost.settle();
        assertFalse(cache.hasItem("late-key"));
    }

    @Test
    public void downloadEndingAfterItsFileWasSwitchedAwayIsRecordedInThatFile() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        String url = web.serveHeld("/long.mp3", audio, started, release).url("/long.mp3");
        cache.requestDownload(url);
        ServiceHost.runRequests();
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // The switch happens mid-download; runRequests is stepped until SAVED shows that
        // test.cache has been written out before the download is released.
        cache.switchFilename("other.cache");
        while (last("AudioCache.broadcast.SAVED") == null) {
            ServiceHost.runRequests();
        }

        release.countDown();
        ServiceHost.settle();

        assertEquals(url, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap recorded = new AudioCacheMap();
        // Reading test.cache back shows the download that finished after the switch was recorded
        // in that file, with its full body on disk.
        recorded.load(context, "test.cache", new CancelSignal());
        assertEquals(Status.DOWNLOADED, recorded.getItem(url).status);
        assertArrayEquals(audio, Files.readAllBytes(new File(recorded.getFilePath(url)).toPath()));
    }

    @Test
    public void everyStatusChangeIsBroadcast() {
        cache.setStatus("key", Status.ERROR);
        // LocalBroadcastManager delivers through the main looper, so it must be idled before the
        // recorder sees the broadcast.
        shadowMainLooper().idle();
        Intent change = last("AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("key", change.getStringExtra(EXTRA + "FILE"));
        assertEquals("ERROR", change.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedUnpinnedEntryLeavesWithItsFile() throws IOException {
        List<String> deletions = new ArrayList<>();
        // A map of capacity 2 whose listener logs each evicted key together with whether its file
        // was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> deletions.add(key + " " + deleted));
        map.setPinned("pinned", true);
        map.setStatus("old", Status.DOWNLOADED);
        File oldFile = new File(map.getFilePath("old"));
        oldFile.getParentFile().mkdirs();
        assertTrue(oldFile.createNewFile());
        // A third entry goes past capacity: old, the least recently used unpinned entry, leaves
        // and its file is deleted, while the pinned entry stays.
        map.setStatus("new", Status.READY);

        assertTrue(map.hasItem("pinned"));
        assertFalse(map.hasItem("old"));
        assertTrue(map.hasItem("new"));
        assertFalse(oldFile.exists());

        // A file that can't be deleted is reported as such.
        File busy = new File(map.getFilePath("newer"));
        // newer's path is made a directory that is not empty, so deleting it fails and it is
        // logged with false once later entries push it out.
        assertTrue(new File(busy, "inside").mkdirs());
        map.setStatus("newer", Status.READY);
        map.setStatus("newest", Status.READY);
        assertEquals(List.of("old true", "newer false"), deletions);
    }

    @Test
    public void cancelledMapLoadAndSaveDoNothing() throws IOException {
        CancelSignal cancelled = new CancelSignal();
        cancelled.cancel();
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus("key", Status.READY);
        map.save(context, "extra.cache", cancelled);
        assertFalse(context.getFileStreamPath("extra.cache").exists());

        map.save(context, "extra.cache", new CancelSignal());
        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(context, "extra.cache", cancelled);
        assertFalse(loaded.hasItem("key"));
    }

    /**
     * Returns the newest recorded broadcast with this action, or null when there is none, which
     * the tests use to check that something was not sent.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(PREFIX + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }
}
