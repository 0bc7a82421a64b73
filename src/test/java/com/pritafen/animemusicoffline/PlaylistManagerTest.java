/*
 * Runs each of the three playlist manager services through startService intents, the way their
 * players send them. It checks the results through local broadcasts, each manager's static current
 * playlist and its stored status. Each Manager descriptor carries a service's action prefix and
 * its static accessors as method references, so every test loops over MANAGERS. recordBroadcasts
 * registers one receiver for the five broadcast actions of all managers and clears every current
 * playlist. run empties the recorded list before each request, so last and errorStatuses see only
 * that request. The cancel and status tests use a named pipe as the playlist file, which keeps a
 * load blocked until feed writes to it; the save test holds its save open with latches inside
 * fieldValues.
 */
package com.pritafen.animemusicoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The three playlist managers, each run by intent as its player runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * All three managers use this extra prefix; only the action and broadcast prefix differs per
     * manager.
     */
    private static final String EXTRA = "com.pritafen.animemusicoffline.PlaylistManager.extra.";

    /**
     * What differs between the managers, and what their players hand them.
     */
    private static final class Manager {
        final Class<? extends Service> type;
        final String prefix;
        /**
         * current and setCurrent are the manager's static accessors, which tests use to plant or
         * read the playlist outside any intent.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * The field reported as PLAYLIST_ID: playlistId for the radio manager, id for the other
         * two.
         */
        final Function<Playlist, String> id;
        /**
         * getStatus for two managers and readStatus for the radio manager.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        final Predicate<ContextWrapper> isExpanding;
        /**
         * For the second and third managers this is isLoadingOrExpanding and isBusy is
         * isSavingOrExpanding. For the first, isLoading and isBusy are methods of those names.
         */
        final Predicate<ContextWrapper> isLoading;
        final Predicate<ContextWrapper> isBusy;
        /**
         * Playlist fields that an expand must leave as they were in the seed. Each manager lists
         * its own six names.
         */
        final String[] keptFields;

        Manager(Class<? extends Service> type, String prefix, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                Function<Playlist, String> id, Function<ContextWrapper, PlaylistStatus> status,
                Predicate<ContextWrapper> isExpanding, Predicate<ContextWrapper> isLoading,
                Predicate<ContextWrapper> isBusy, String... keptFields) {
            this.type = type;
            this.prefix = prefix;
            this.current = current;
            this.setCurrent = setCurrent;
            this.id = id;
            this.status = status;
            this.isExpanding = isExpanding;
            this.isLoading = isLoading;
            this.isBusy = isBusy;
            this.keptFields = keptFields;
        }

        @Override
        public String toString() {
            // Used as the assertion message, so a failure names the manager.
            return type.getSimpleName();
        }
    }

    private static final List<Manager> MANAGERS = Arrays.asList(
            new Manager(Audioplayer_1594258355_49613c4cd3_PlaylistManager.class,
                    Audioplayer_1594258355_49613c4cd3_PlaylistManager.getActionPrefix(),
                    Audioplayer_1594258355_49613c4cd3_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1594258355_49613c4cd3_PlaylistManager::setCurrentPlaylist, playlist -> playlist.id,
                    Audioplayer_1594258355_49613c4cd3_PlaylistManager::getStatus,
                    Audioplayer_1594258355_49613c4cd3_PlaylistManager::isExpanding,
                    Audioplayer_1594258355_49613c4cd3_PlaylistManager::isLoading,
                    Audioplayer_1594258355_49613c4cd3_PlaylistManager::isBusy,
                    "id", "name", "description", "creator", "coverImage", "tags"),
            new Manager(Audioplayer_1594259267_1177331f83_PlaylistManager.class,
                    Audioplayer_1594259267_1177331f83_PlaylistManager.getActionPrefix(),
                    Audioplayer_1594259267_1177331f83_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1594259267_1177331f83_PlaylistManager::setCurrentPlaylist, playlist -> playlist.id,
                    Audioplayer_1594259267_1177331f83_PlaylistManager::getStatus,
                    Audioplayer_1594259267_1177331f83_PlaylistManager::isExpanding,
                    Audioplayer_1594259267_1177331f83_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1594259267_1177331f83_PlaylistManager::isSavingOrExpanding,
                    "id", "title", "description", "artwork", "author", "category"),
            new Manager(ShoutcastradioPlaylistManager.class, ShoutcastradioPlaylistManager.getActionPrefix(),
                    ShoutcastradioPlaylistManager::getCurrentPlaylist, ShoutcastradioPlaylistManager::setCurrentPlaylist,
                    playlist -> playlist.playlistId, ShoutcastradioPlaylistManager::readStatus,
                    ShoutcastradioPlaylistManager::isExpanding, ShoutcastradioPlaylistManager::isLoadingOrExpanding,
                    ShoutcastradioPlaylistManager::isSavingOrExpanding,
                    "playlistId", "id", "name", "title", "playlistType", "trackType"));

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver gets, in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void recordBroadcasts() {
        // Every test starts from a fresh ServiceHost process.
        ServiceHost.newProcess();
        IntentFilter filter = new IntentFilter();
        for (Manager manager : MANAGERS) {
            for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                // Action names take the form prefix + "broadcast." + name, the same form last and
                // errorStatuses match on.
                filter.addAction(manager.prefix + "broadcast." + action);
            }
            // The current playlist is static, so it is cleared here. The save test relies on this:
            // its first SAVE must find no playlist and answer ERROR_SAVING.
            manager.setCurrent.accept(null);
        }
        // An intent matches only if all its categories are in the filter, so this lets broadcasts
        // that carry CATEGORY_DEFAULT match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void loadGivesTheSavedPlaylistWithAllItsFields() throws Exception {
        for (Manager manager : MANAGERS) {
            // Every String field holds "<name> value", so the expected PLAYLIST_ID is "id value"
            // or "playlistId value".
            Playlist saved = fullPlaylist();
            new Playlist.PlaylistFile(saved).save(context, "saved.playlist");

            run(manager, load(manager, "saved.playlist"));

            Intent loaded = last(manager, "PLAYLIST_LOADED");
            assertEquals(manager.toString(), manager.id.apply(saved), loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            // All public fields are compared; tracks only by the first track's source and details.
            assertSameFields(saved, manager.current.get(), Playlist.class.getFields());
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(context));
        }
    }

    @Test
    public void loadAnswersNotFoundAndErrorLoading() {
        for (Manager manager : MANAGERS) {
            // A file that does not exist is answered with PLAYLIST_NOT_LOADED and NOT_FOUND.
            run(manager, load(manager, "missing.playlist"));
            assertEquals(manager.toString(), "NOT_FOUND", last(manager, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

            // A blank filename is expected to be answered on the ERROR action with ERROR_LOADING,
            // not NOT_FOUND.
            run(manager, load(manager, ""));
            assertEquals(manager.toString(), "ERROR_LOADING", last(manager, "ERROR").getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void staleOrFreshGoesByAgeAndMaxAgeZeroTakesAnyAge() throws Exception {
        for (Manager manager : MANAGERS) {
            // The aged file is 7,200,000 ms old, and the ahead file is stamped 60,000 ms in the
            // future.
            saveShiftedInTime("aged.playlist", -Duration.ofHours(2).toMillis());
            saveShiftedInTime("ahead.playlist", Duration.ofMinutes(1).toMillis());

            // An age of 2 h is within a limit of 3 h, so the playlist loads.
            run(manager, load(manager, "aged.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", Duration.ofHours(3).toMillis()));
            assertNotNull(manager.toString(), last(manager, "PLAYLIST_LOADED"));

            // An age of 2 h is over a limit of 1 h, so STALE.
            run(manager, load(manager, "aged.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", Duration.ofHours(1).toMillis()));
            assertEquals(manager.toString(), "STALE", last(manager, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

            // A timestamp in the future is STALE even under a limit of a day.
            run(manager, load(manager, "ahead.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", Duration.ofDays(1).toMillis()));
            assertEquals(manager.toString(), "STALE", last(manager, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

            // A limit of 0 accepts the 2 h old file.
            run(manager, load(manager, "aged.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
            assertNotNull(manager.toString(), last(manager, "PLAYLIST_LOADED"));
        }
    }

    @Test
    public void expandAddsTheTracksKeepsTheFieldsAndSavesWhenAsked() throws Exception {
        for (Manager manager : MANAGERS) {
            Playlist seed = fullPlaylist();
            // The seed has no tracks, so any tracks afterwards come from the expand.
            seed.tracks.clear();
            manager.setCurrent.accept(seed);

            run(manager, expand(manager).putExtra(EXTRA + "FILENAME", "expanded.playlist")
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

            Playlist expanded = manager.current.get();
            assertEquals(manager.toString(), manager.id.apply(seed),
                    last(manager, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            // Every manager expands from the audioplayer_m arrays. The first two sources must
            // equal the files array, which must therefore have two entries.
            assertEquals(Arrays.asList(context.getResources().getStringArray(R.array.audioplayer_m_files)),
                    Arrays.asList(expanded.tracks.get(0).source, expanded.tracks.get(1).source));
            assertEquals("Ending Theme", expanded.tracks.get(1).title);
            assertSameFields(seed, expanded, fields(manager.keptFields));
            assertEquals("expanded.playlist", last(manager, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

            manager.setCurrent.accept(null);
            // Reloading the saved file after the current playlist is cleared shows that the
            // expanded tracks, not the seed, were written.
            run(manager, load(manager, "expanded.playlist"));
            assertEquals(manager.toString(), 2, manager.current.get().tracks.size());
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrAnswersErrorSavingWithoutOne() throws InterruptedException {
        for (Manager manager : MANAGERS) {
            // No current playlist exists yet, because recordBroadcasts cleared it.
            run(manager, save(manager));
            assertEquals(manager.toString(), "ERROR_SAVING", last(manager, "ERROR").getStringExtra(EXTRA + "STATUS"));

            manager.setCurrent.accept(fullPlaylist());
            run(manager, save(manager));
            assertEquals("kept.playlist", last(manager, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
            // The delete confirms the file was written and clears it for the held save below.
            assertTrue(context.getFileStreamPath("kept.playlist").delete());

            // A CANCEL that comes while the save runs leaves it to write the file it reports.
            CountDownLatch saving = new CountDownLatch(1);
            CountDownLatch release = new CountDownLatch(1);
            // The save is expected to call fieldValues. This override signals saving, then blocks
            // until release, which holds the save at that point.
            manager.setCurrent.accept(new Playlist() {
                @Override
                String[] fieldValues() {
                    saving.countDown();
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    return super.fieldValues();
                }
            });
            // runRequests without settle lets the test thread carry on while the save is blocked.
            context.startService(save(manager));
            ServiceHost.runRequests();
            assertTrue(saving.await(10, TimeUnit.SECONDS));
            context.startService(new Intent(manager.prefix + "action.CANCEL", null, context, manager.type));
            ServiceHost.runRequests();
            release.countDown();
            ServiceHost.settle();
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(context));
            // The file must exist even though CANCEL came in while the save was running.
            assertTrue(manager.toString(), context.getFileStreamPath("kept.playlist").delete());
        }
    }

    @Test
    public void cancelStopsTheRunningLoadAndTheQueuedExpand() throws Exception {
        for (Manager manager : MANAGERS) {
            // The pipe blocks the load, and the EXPAND sent next waits behind it.
            File pipe = pipe();
            // A current playlist is set so that the queued expand has one to work on.
            manager.setCurrent.accept(fullPlaylist());
            context.startService(load(manager, pipe.getName()));
            context.startService(expand(manager));
            ServiceHost.runRequests();
            awaitStatus(manager, PlaylistStatus.LOADING);

            context.startService(new Intent(manager.prefix + "action.CANCEL", null, context, manager.type));
            ServiceHost.runRequests();
            // Feeding the pipe unblocks the load's read, so the cancelled load can finish before
            // settle returns.
            feed(pipe);
            ServiceHost.settle();

            // broadcasts is not cleared in this test, but errorStatuses keeps only this manager's
            // ERRORs. Exactly these two, in this order, are expected.
            assertEquals(manager.toString(), Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING"), errorStatuses(manager));
        }
    }

    @Test
    public void statusCallsAnswerFromTheStoredStatus() throws Exception {
        for (Manager manager : MANAGERS) {
            File pipe = pipe();
            context.startService(load(manager, pipe.getName()));
            ServiceHost.runRequests();
            awaitStatus(manager, PlaylistStatus.LOADING);
            // While only loading, isBusy must be false. For two managers isBusy is
            // isSavingOrExpanding, so a load alone does not count.
            assertTrue(manager.toString(), manager.isLoading.test(context));
            assertFalse(manager.isExpanding.test(context));
            assertFalse(manager.isBusy.test(context));

            // After the pipe is fed, the load completes and the status becomes FRESH.
            feed(pipe);
            ServiceHost.settle();
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(context));
            assertFalse(manager.isLoading.test(context));
        }
    }

    /**
     * Saves a playlist whose timestamp lies that far from the time of saving.
     */
    private void saveShiftedInTime(String filename, long shift) throws Exception {
        new Playlist.PlaylistFile(fullPlaylist()).save(context, filename);
        File file = context.getFileStreamPath(filename);
        // Saves normally, then rewrites only "timestamp" in the JSON. A shift of -7,200,000 makes
        // the file 2 hours older.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", json.getLong("timestamp") + shift);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Playlist fullPlaylist() {
        Playlist playlist = new Playlist();
        // Every public String field gets "<name> value", for example "id value". tags and tracks
        // are set below, and any other field keeps its default.
        for (java.lang.reflect.Field field : Playlist.class.getFields()) {
            if (field.getType() == String.class) {
                try {
                    field.set(playlist, field.getName() + " value");
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        playlist.tags = new ArrayList<>(Arrays.asList("anime", "music"));
        playlist.tracks.add(new AudioItem("http://localhost:8080/a.wav", "A", "first", "audio"));
        return playlist;
    }

    private static java.lang.reflect.Field[] fields(String... names) throws NoSuchFieldException {
        java.lang.reflect.Field[] fields = new java.lang.reflect.Field[names.length];
        for (int i = 0; i < names.length; i++) {
            // getField throws NoSuchFieldException for a name that is not a public field of
            // Playlist, which fails the test.
            fields[i] = Playlist.class.getField(names[i]);
        }
        return fields;
    }

    private static void assertSameFields(Playlist expected, Playlist actual, java.lang.reflect.Field... fields)
            throws IllegalAccessException {
        for (java.lang.reflect.Field field : fields) {
            // When tracks is among the fields, both playlists need at least one track; only the
            // first is compared.
            if (field.getName().equals("tracks")) {
                assertEquals(expected.tracks.get(0).source, actual.tracks.get(0).source);
                assertEquals(expected.tracks.get(0).details, actual.tracks.get(0).details);
            } else {
                // All other fields are compared by equals, with the field name as the message.
                assertEquals(field.getName(), field.get(expected), field.get(actual));
            }
        }
    }

    private Intent load(Manager manager, String filename) {
        // A maximum age of 0 accepts any timestamp. Tests that need a limit put MAX_AGE_MILLISECS
        // again, which replaces this value.
        return new Intent(manager.prefix + "action.LOAD", null, context, manager.type)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
    }

    private Intent expand(Manager manager) {
        // All three managers get the audioplayer_m resource arrays.
        return new Intent(manager.prefix + "action.EXPAND", null, context, manager.type)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_m_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_m_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_m_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_m_track_types);
    }

    private Intent save(Manager manager) {
        return new Intent(manager.prefix + "action.SAVE", null, context, manager.type)
                .putExtra(EXTRA + "FILENAME", "kept.playlist");
    }

    private void run(Manager manager, Intent intent) {
        // Cleared first, so last and errorStatuses see only this request's broadcasts.
        broadcasts.clear();
        context.startService(intent);
        ServiceHost.settle();
    }

    /**
     * A named pipe as the playlist file: a load of it waits until the test feeds it.
     */
    private File pipe() throws IOException, InterruptedException {
        File pipe = context.getFileStreamPath("pipe.playlist");
        // A pipe left by an earlier manager's loop is removed, since mkfifo fails on an existing
        // path.
        pipe.delete();
        pipe.getParentFile().mkdirs();
        // Needs the mkfifo command on the machine running the tests. A nonzero exit fails the
        // test.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        return pipe;
    }

    private void feed(File pipe) throws IOException {
        Playlist playlist = fullPlaylist();
        // Writes a normal playlist file, then copies its bytes into the pipe. Opening a FIFO for
        // writing waits until a reader has it open, which is the blocked load.
        new Playlist.PlaylistFile(playlist).save(context, "fed.playlist");
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(Files.readAllBytes(context.getFileStreamPath("fed.playlist").toPath()));
        }
    }

    private void awaitStatus(Manager manager, PlaylistStatus status) throws InterruptedException {
        // Polls up to 1000 times, 5 ms apart (about 5 s), because the load runs while the test
        // thread carries on; the assert reports the status if it was never reached.
        for (int i = 0; i < 1000 && manager.status.apply(context) != status; i++) {
            Thread.sleep(5);
        }
        assertEquals(manager.toString(), status, manager.status.apply(context));
    }

    private List<String> errorStatuses(Manager manager) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matches only this manager's prefix, and keeps the order of arrival.
            if (intent.getAction().equals(manager.prefix + "broadcast.ERROR")) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private Intent last(Manager manager, String action) {
        // Searches newest first. Returns null when no such broadcast came, which assertNotNull
        // then reports.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(manager.prefix + "broadcast." + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }
}
