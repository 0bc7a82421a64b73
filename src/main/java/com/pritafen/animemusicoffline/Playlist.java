/*
 * Holds a playlist's descriptive fields and tracks, and two helpers that produce one. PlaylistFile
 * reads and writes a playlist as a JSON object in the app's private files, and PlaylistBuilder
 * gathers tracks from parallel arrays and then copies its fields into a new Playlist. Each helper
 * tracks its progress in a volatile CancelState that moves from PENDING to RUNNING and then to
 * FINISHED or FAILED; once CANCELLED is set, the code never replaces it. The fixed order of FIELDS
 * ties the JSON keys to fieldValues and setFieldValues by index.
 */
package com.pritafen.animemusicoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The music that a player lists. Each of the three playlist managers fills its own share of the
 * fields; a saved playlist keeps them all.
 */
public class Playlist {

    public String id;
    public String playlistId;
    public String name;
    public String title;
    public String description;
    public String creator;
    public String coverImage;
    public List<String> tags;
    public String artwork;
    public String author;
    public String category;
    public String playlistType;
    public String trackType;
    public List<AudioItem> tracks = new ArrayList<>();

    /**
     * The name at index i is the key for the value at index i of fieldValues and setFieldValues;
     * tags and tracks are handled apart because they are lists.
     */
    private static final String[] FIELDS = {"id", "playlistId", "name", "title", "description",
            "creator", "coverImage", "artwork", "author", "category", "playlistType", "trackType"};

    /**
     * Same order as FIELDS; a new field must go in at the same index here, in FIELDS and in
     * setFieldValues.
     */
    String[] fieldValues() {
        return new String[]{id, playlistId, name, title, description, creator, coverImage,
                artwork, author, category, playlistType, trackType};
    }

    /**
     * Expects at least twelve values in FIELDS order; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    void setFieldValues(String[] values) {
        id = values[0];
        playlistId = values[1];
        name = values[2];
        title = values[3];
        description = values[4];
        creator = values[5];
        coverImage = values[6];
        artwork = values[7];
        author = values[8];
        category = values[9];
        playlistType = values[10];
        trackType = values[11];
    }

    /**
     * A playlist as it is read from, or written to, the app's private file of a name. Another
     * thread may set cancelState to CANCELLED while it runs; a load then stops at its next step,
     * while a save that has started writes its file.
     */
    public static class PlaylistFile {

        public enum CancelState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile CancelState cancelState = CancelState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Null until a load completes, unless a playlist was given to the constructor.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return cancelState == CancelState.PENDING;
        }

        public boolean isRunning() {
            return cancelState == CancelState.RUNNING;
        }

        public boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        public boolean hasFailed() {
            return cancelState == CancelState.FAILED;
        }

        /**
         * The playlist that was given or last loaded, or null if neither has happened.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, an unreadable one
         * IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // start keeps CANCELLED, so a file cancelled beforehand is still opened, but loading
            // stops after the first read.
            start();
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    // This early return skips finish and leaves playlist untouched, and the state
                    // stays CANCELLED.
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                String[] values = new String[FIELDS.length];
                for (int i = 0; i < FIELDS.length; i++) {
                    // A key that is absent from the file loads as null.
                    values[i] = json.has(FIELDS[i]) ? json.getString(FIELDS[i]) : null;
                }
                loaded.setFieldValues(values);
                // Tags are optional: without the key the field stays null rather than becoming an
                // empty list.
                JSONArray tags = json.optJSONArray("tags");
                if (tags != null) {
                    loaded.tags = new ArrayList<>();
                    for (int i = 0; i < tags.length(); i++) {
                        loaded.tags.add(tags.getString(i));
                    }
                }
                // tracks, timestamp and each track's four strings are required; a missing one
                // throws JSONException, which ends the load as FAILED.
                JSONArray tracks = json.getJSONArray("tracks");
                // A cancel during this loop stops adding tracks, but the tracks read so far still
                // become the playlist below.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.getString("source"), track.getString("title"),
                            track.getString("details"), track.getString("trackType")));
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException e) {
                // Parse errors are wrapped so that callers handle one exception type; the state
                // becomes FAILED before the throw.
                cancelState = CancelState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            } catch (IOException e) {
                cancelState = CancelState.FAILED;
                throw e;
            }
            finish();
        }

        /**
         * Writes the playlist with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            // The JSON text is built completely before the file is opened, so a JSONException
            // leaves any earlier file as it was.
            start();
            byte[] bytes;
            try {
                JSONObject json = new JSONObject();
                String[] values = playlist.fieldValues();
                for (int i = 0; i < FIELDS.length; i++) {
                    // With org.json a null value removes the key, so null fields are left out of
                    // the file and load reads them back as null.
                    json.put(FIELDS[i], values[i]);
                }
                if (playlist.tags != null) {
                    json.put("tags", new JSONArray(playlist.tags));
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("source", track.source)
                            .put("title", track.title)
                            .put("details", track.details)
                            .put("trackType", track.trackType));
                }
                // The save time goes into both the file and this object's timestamp.
                timestamp = System.currentTimeMillis();
                bytes = json.put("tracks", tracks).put("timestamp", timestamp).toString()
                        .getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                cancelState = CancelState.FAILED;
                throw new IOException(e);
            }
            // Without MODE_APPEND any earlier file is overwritten. A cancel during the write does
            // not stop it, and finish then keeps CANCELLED.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(bytes);
            } catch (IOException e) {
                cancelState = CancelState.FAILED;
                throw e;
            }
            finish();
        }

        /**
         * Moves to RUNNING unless the file is already cancelled, so a cancel made before the call
         * is kept.
         */
        private void start() {
            if (!isCancelled()) {
                cancelState = CancelState.RUNNING;
            }
        }

        /**
         * In the same way, FINISHED never hides a cancel that came in while the work ran.
         */
        private void finish() {
            if (!isCancelled()) {
                cancelState = CancelState.FINISHED;
            }
        }
    }

    /**
     * Builds a playlist, whose fields it holds until then, from the string arrays of its tracks'
     * files, titles, descriptions and types. It starts with the identifier and name that it is
     * given in both the fields that hold them; the caller copies whatever else the new playlist
     * keeps.
     */
    public static class PlaylistBuilder extends Playlist {

        /**
         * The builder's own state, separate from any PlaylistFile, though it uses the same enum.
         */
        private volatile PlaylistFile.CancelState state = PlaylistFile.CancelState.PENDING;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.playlistId = id;
            this.name = name;
            this.title = name;
        }

        public boolean isPending() {
            return state == PlaylistFile.CancelState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.CancelState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.CancelState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistFile.CancelState.CANCELLED;
        }

        /**
         * Adds a track for each file; arrays of different lengths leave nothing to build.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                state = PlaylistFile.CancelState.RUNNING;
            }
            // For example, three files with two titles: the state becomes FAILED, no track is
            // added and build returns null; a builder that is already cancelled stays CANCELLED
            // instead.
            if (files.length != titles.length || files.length != descriptions.length
                    || files.length != trackTypes.length) {
                if (!isCancelled()) {
                    state = PlaylistFile.CancelState.FAILED;
                }
                return this;
            }
            // Tracks are added after those from earlier calls; a cancel stops the loop partway and
            // keeps the tracks already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Returns this in every case, so calls can be chained into build.
            return this;
        }

        /**
         * The playlist, or null when its tracks could not be added.
         */
        public Playlist build() {
            // Only FAILED gives null; a cancelled builder still returns a playlist with the tracks
            // added before the cancel.
            if (state == PlaylistFile.CancelState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.setFieldValues(fieldValues());
            // The new playlist shares this builder's tags list object, while its tracks are copied
            // into a list of its own.
            playlist.tags = tags;
            playlist.tracks.addAll(tracks);
            if (!isCancelled()) {
                state = PlaylistFile.CancelState.FINISHED;
            }
            return playlist;
        }
    }
}
