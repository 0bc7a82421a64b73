/*
 * Drives the three player activities through Robolectric's activity lifecycle against a local
 * WebHost that serves fixed audio and playlist bytes, with ShadowMediaPlayer standing in for
 * playback and ShadowMediaMetadataRetriever supplying tags. Each Player descriptor holds what
 * differs between activities, so most tests loop over a list of them and use the activity's simple
 * name as the assertion message. launch can save a playlist file under the player's filename
 * before the activity is built. The helpers row, click and longClick then act on the list's
 * children, and each launch and click ends in ServiceHost.settle() before assertions read player
 * state, toasts or dialogs.
 */
package com.pritafen.animemusicoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * The three players, launched as Android launches them, with a local web host as the media host
 * and Robolectric's shadows giving the media player and the tags.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * What differs between the players.
     */
    private static final class Player {
        /**
         * The activity class that launch builds, and the source of the name that toString gives.
         */
        final Class<? extends Activity> type;
        /**
         * The file that launch saves a playlist into, and that the first test expects to exist
         * after launch.
         */
        final String playlistFilename;
        /**
         * A string-array resource id whose entries the first test expects as the text of the first
         * two rows.
         */
        final int titles;
        /**
         * Reads the activity's own error field, which is named errorMessage or lastErrorMessage
         * depending on the activity, so tests can compare it without a shared type.
         */
        final Function<Activity, String> errorMessage;

        Player(Class<? extends Activity> type, String playlistFilename, int titles, Function<Activity, String> errorMessage) {
            this.type = type;
            this.playlistFilename = playlistFilename;
            this.titles = titles;
            this.errorMessage = errorMessage;
        }

        @Override
        public String toString() {
            // Used as the assertion message, so a failure inside a loop names the player it
            // happened for.
            return type.getSimpleName();
        }
    }

    private static final Player AUDIOPLAYER_M = new Player(AudioplayerM.class, AudioplayerM.PLAYLIST_FILENAME,
            R.array.audioplayer_m_titles, activity -> ((AudioplayerM) activity).errorMessage);
    private static final Player COLLECTION = new Player(Audioplayer_1594259267_1177331f83.class,
            Audioplayer_1594259267_1177331f83.PLAYLIST_FILENAME, R.array.audioplayer_1594259267_titles,
            activity -> ((Audioplayer_1594259267_1177331f83) activity).lastErrorMessage);
    private static final Player RADIO = new Player(ShoutcastradioActivity.class, ShoutcastradioActivity.PLAYLIST_FILENAME,
            R.array.shoutcastradio_titles, activity -> ((ShoutcastradioActivity) activity).errorMessage);
    /**
     * RADIO is left out because these tests go through the offline cache of tracks, while the
     * radio resolves a station playlist into a stream.
     */
    private static final List<Player> AUDIO_PLAYERS = Arrays.asList(AUDIOPLAYER_M, COLLECTION);

    private final Application context = RuntimeEnvironment.getApplication();
    private WebHost web;

    @Before
    public void startWebHost() throws IOException {
        // Every test starts from a fresh ServiceHost process.
        ServiceHost.newProcess();
        // Every source reports MediaInfo(2000, 0): a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        web = new WebHost();
        // Each audio body is 4000 zero bytes, which is what the cache-length check compares
        // against. a.pls names stream.mp3 as File1, b.m3u names other.mp3 after its header, and
        // empty.pls has no entries. The playlists hold full URLs built by web(), so they point
        // back at this host. /missing.wav is never served, and the failure test expects a 404 for
        // it.
        web.serve("/a.wav", 200, "audio/wav", new byte[4000]).serve("/b.wav", 200, "audio/wav", new byte[4000])
                .serve("/stream.mp3", 200, "audio/mpeg", new byte[4000]).serve("/other.mp3", 200, "audio/mpeg", new byte[4000])
                .serve("/a.pls", 200, "audio/x-scpls", ("[playlist]\nFile1=" + web("/stream.mp3") + "\n").getBytes())
                .serve("/b.m3u", 200, "audio/x-mpegurl", ("#EXTM3U\n" + web("/other.mp3") + "\n").getBytes())
                .serve("/empty.pls", 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=0\n".getBytes());
    }

    @After
    public void stopWebHost() {
        web.close();
        // Only the two audio players' cache filenames are unregistered here; the radio player has
        // none.
        for (String name : new String[]{AudioplayerM.CACHE_FILENAME, Audioplayer_1594259267_1177331f83.CACHE_FILENAME}) {
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    @Test
    public void eachPlayerListsThePlaylistBuiltFromItsArraysAndSavesIt() {
        // No paths are passed, so no playlist is saved before launch. The comparison list holds
        // rows 0 and 1, so the equality holds only if the titles array has exactly two entries.
        for (Player player : Arrays.asList(AUDIOPLAYER_M, COLLECTION, RADIO)) {
            Activity activity = launch(player);
            List<String> titles = Arrays.asList(context.getResources().getStringArray(player.titles));
            assertEquals(player.toString(), titles, Arrays.asList(text(row(activity, 0)), text(row(activity, 1))));
            assertTrue(context.getFileStreamPath(player.playlistFilename).exists());
        }
    }

    @Test
    public void audioPlayersPlayATappedTrackFromTheOfflineCache() throws IOException {
        for (Player player : AUDIO_PLAYERS) {
            // Row 1 is the /b.wav track. The cached file must hold all 4000 served bytes, and the
            // player's source is that file's URI, not the web URL.
            Activity activity = launch(player, "/a.wav", "/b.wav");
            click(row(activity, 1));

            String cached = ServiceHost.get(AudioCacheService.class).getFilePath(web("/b.wav"));
            assertEquals(player.toString(), 4000, new File(cached).length());
            assertPlaying(Uri.fromFile(new File(cached)));
        }
    }

    @Test
    public void radioPlaysTheStreamThatTheStationsPlaylistNames() {
        // Row 0 is a.pls, which resolves to stream.mp3, and row 1 is b.m3u, which resolves to
        // other.mp3. Here the player's source is the stream URL itself, with no cache in between.
        Activity activity = launch(RADIO, "/a.pls", "/b.m3u");
        click(row(activity, 0));
        assertPlaying(Uri.parse(web("/stream.mp3")));
        click(row(activity, 1));
        assertPlaying(Uri.parse(web("/other.mp3")));
    }

    @Test
    public void failuresKeepTheirTextAndShowIt() throws InterruptedException {
        for (Player player : AUDIO_PLAYERS) {
            Activity activity = launch(player, "/missing.wav");
            click(row(activity, 0));
            // The status text must be kept in the activity's field and also shown as the latest
            // toast.
            assertEquals(player.toString(), "HTTP 404 Not Found", player.errorMessage.apply(activity));
            assertEquals("HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
        }
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The held path counts down started when its response begins, then waits for release.
        web.serveHeld("/held.wav", new byte[4000], started, release);
        Activity cancelled = launch(AUDIOPLAYER_M, "/held.wav");
        // performClick is used without the settle that click() adds, so the cancel below is sent
        // while the held response is still open.
        row(cancelled, 0).performClick();
        ServiceHost.runRequests();
        assertTrue(started.await(10, TimeUnit.SECONDS));
        ServiceHost.get(AudioCacheService.class).cancelDownload(web("/held.wav"));
        ServiceHost.runRequests();
        release.countDown();
        ServiceHost.settle();
        assertEquals(context.getString(R.string.download_cancelled), ShadowToast.getTextOfLatestToast());

        Activity radio = launch(RADIO, "/empty.pls", "http://127.0.0.1:1/closed.pls");
        click(row(radio, 0));
        assertEquals(context.getString(R.string.no_stream_found), RADIO.errorMessage.apply(radio));
        click(row(radio, 1));
        assertTrue(RADIO.errorMessage.apply(radio).startsWith("java.net.ConnectException"));
        assertEquals(RADIO.errorMessage.apply(radio), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyFailureCodesKeepTheirText() {
        // These activities are built but never set up; only the listener-to-field path is
        // exercised.
        AudioplayerM audioplayer = Robolectric.buildActivity(AudioplayerM.class).get();
        Audioplayer_1594259267_1177331f83 collection = Robolectric.buildActivity(Audioplayer_1594259267_1177331f83.class).get();
        ShoutcastradioActivity radio = Robolectric.buildActivity(ShoutcastradioActivity.class).get();
        AudioItem item = new AudioItem(web("/a.wav"), "A", "", "audio");
        // Codes 0, -2 and 1 must leave all three fields null.
        for (int code : new int[]{0, -2, 1}) {
            new AudioplayerM.DownloadListener(audioplayer, item).onStatus("progress", code);
            new Audioplayer_1594259267_1177331f83.DownloadListener(collection, item).onStatus("progress", code);
            new ShoutcastradioActivity.ScraperListener(radio, item).onError("progress", code);
        }
        assertEquals(Arrays.asList(null, null, null),
                Arrays.asList(audioplayer.errorMessage, collection.lastErrorMessage, radio.errorMessage));
        // The check runs after each code, so -1 alone and -3 alone must each store the text.
        for (int code : new int[]{-1, -3}) {
            new AudioplayerM.DownloadListener(audioplayer, item).onStatus("failed " + code, code);
            new Audioplayer_1594259267_1177331f83.DownloadListener(collection, item).onStatus("failed " + code, code);
            new ShoutcastradioActivity.ScraperListener(radio, item).onError("failed " + code, code);
            assertEquals(Arrays.asList("failed " + code, "failed " + code, "failed " + code),
                    Arrays.asList(audioplayer.errorMessage, collection.lastErrorMessage, radio.errorMessage));
        }
    }

    @Test
    public void longTapShowsTheTagsOfWhatPlaysAndOnlyTheItemsOwnFieldsElse() {
        for (Player player : Arrays.asList(AUDIOPLAYER_M, COLLECTION, RADIO)) {
            boolean radio = player == RADIO;
            // Row 0 is played first, so the tags registered below belong to the source that is
            // playing.
            Activity activity = radio ? launch(player, "/a.pls", "/empty.pls") : launch(player, "/a.wav", "/b.wav");
            click(row(activity, 0));
            // Built the same way assertPlaying builds it: the stream URL for the radio, and the
            // cached file's URI for the audio players.
            DataSource playing = radio ? DataSource.toDataSource(web("/stream.mp3"))
                    : DataSource.toDataSource(context, Uri.fromFile(new File(
                    ServiceHost.get(AudioCacheService.class).getFilePath(web("/a.wav")))));
            // Clears the previous player's metadata and exceptions before new tags are added.
            ShadowMediaMetadataRetriever.reset();
            ShadowMediaMetadataRetriever.addMetadata(playing, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
            ShadowMediaMetadataRetriever.addMetadata(playing, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");

            longClick(row(activity, 0));
            String info = dialogText();
            assertTrue(player + ": " + info, info.contains("The Artist") && info.contains("The Album"));
            // Besides the tags, the dialog is expected to show the item's details for the radio
            // and its title for the audio players.
            assertTrue(info, info.contains(radio ? "first details" : "first title"));

            longClick(row(activity, 1));
            info = dialogText();
            // Row 1 is not playing, so only its own fields appear and none of the playing source's
            // tags.
            assertTrue(player + ": " + info, info.contains("second title") && !info.contains("The Artist"));

            // After this exception, reading tags for the playing source is expected to end in the
            // unable_to_get_track_info toast rather than a dialog.
            ShadowMediaMetadataRetriever.addException(playing, new IllegalArgumentException("unreadable"));
            longClick(row(activity, 0));
            assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // Finishes the activity before the next player is launched.
            activity.finish();
        }
    }

    @Test
    public void columnsFollowTheListsWidthOnALargeScreenOnly() {
        // The xlarge qualifier is the only case where the span is expected to follow the list's
        // width.
        for (String qualifiers : new String[]{"w1200dp-h800dp-xlarge-mdpi", "w400dp-h700dp-normal-mdpi"}) {
            RuntimeEnvironment.setQualifiers(qualifiers);
            RecyclerView list = new RecyclerView(context);
            ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(context, 3);
            list.setLayoutManager(layoutManager);
            list.layout(0, 0, 2400, 100);
            // Called directly so that the span is worked out from the width the list was just laid
            // out at.
            layoutManager.onAttachedToWindow(list);
            // 2400 px in 6 columns of 400 px comes nearest to the 1200 px screen's 3 columns.
            assertEquals(qualifiers, qualifiers.contains("xlarge") ? 6 : 3, layoutManager.getSpanCount());
            // Attached again at the screen's width, it takes the given 3 columns as its minimum again.
            list.layout(0, 0, 1200, 100);
            layoutManager.onAttachedToWindow(list);
            assertEquals(qualifiers, 3, layoutManager.getSpanCount());
        }
    }

    private String web(String path) {
        return path.startsWith("http") ? path : web.url(path);
    }

    /**
     * Launches the player; with paths, on a saved playlist of tracks at those paths of the web host.
     */
    private Activity launch(Player player, String... paths) {
        // With no paths, nothing is saved.
        if (paths.length > 0) {
            Playlist playlist = new Playlist();
            // id and playlistId both take the player's simple name.
            playlist.id = player.toString();
            playlist.playlistId = player.toString();
            // Tracks get "first …" and "second …" titles and details, so at most two paths fit.
            String[] names = {"first", "second"};
            for (int i = 0; i < paths.length; i++) {
                playlist.tracks.add(new AudioItem(web(paths[i]), names[i] + " title", names[i] + " details", "audio"));
            }
            try {
                new Playlist.PlaylistFile(playlist).save(context, player.playlistFilename);
            } catch (IOException e) {
                // A failed save turns into an AssertionError, so callers need no throws clause.
                throw new AssertionError(e);
            }
        }
        // setup() runs the activity through its create, start and resume steps.
        Activity activity = Robolectric.buildActivity(player.type).setup().get();
        ServiceHost.settle();
        return activity;
    }

    private static View row(Activity activity, int position) {
        // getChildAt counts laid-out child views, not adapter positions.
        return ((RecyclerView) activity.findViewById(R.id.list)).getChildAt(position);
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    private static void click(View row) {
        row.performClick();
        ServiceHost.settle();
    }

    private static void longClick(View row) {
        row.performLongClick();
        ServiceHost.settle();
    }

    private static String dialogText() {
        // Reads the message of the most recent AlertDialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void assertPlaying(Uri uri) {
        // AudioService.player is read as a static field.
        ShadowMediaPlayer player = shadowOf(AudioService.player);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // The expected source is built from the application context, as the cached-file and stream
        // cases both need.
        assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), player.getDataSource());
    }
}
