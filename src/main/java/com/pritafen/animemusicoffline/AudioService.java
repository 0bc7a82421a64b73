package com.pritafen.animemusicoffline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays one track or stream at a time, from the URI that a player hands it. The playlist managers
 * tell it when a playlist is loaded, and when one is expanded into another: playback from a
 * playlist that is replaced stops.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.pritafen.animemusicoffline.AudioService.action.PLAY";

    /**
     * The playlist last loaded, kept only to tell whether an expanded playlist is the one that
     * playback may come from, so that playback stops when it is replaced.
     */
    private static volatile Playlist playlist;
    /**
     * The running service's player.
     */
    static MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * Called on a manager's worker thread with the playlist as it was before it was expanded.
     */
    static void onPlaylistExpanded(Playlist old) {
        // Compared by identity: only the very object last loaded stops playback.
        if (old == playlist) {
            playlist = null;
            // The player is reset on the main thread, where the service creates and releases it,
            // so the null check and the reset see the same state.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (player != null) {
                    player.reset();
                }
            });
        }
    }

    static void play(Context context, ScrapeResult result) {
        context.startService(new Intent(ACTION_PLAY, Uri.parse(result.url), context, AudioService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        // Playback starts as soon as asynchronous preparation ends.
        player.setOnPreparedListener(MediaPlayer::start);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // reset lets a new source be set, whatever state the last track left the player in.
            player.reset();
            try {
                player.setDataSource(this, intent.getData());
                player.prepareAsync();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        // If the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        player.release();
        player = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
