package com.pritafen.animemusicoffline;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Finds the stream of a station off the main thread: its URL answers either with audio, which is
 * the stream itself, or with a .pls or .m3u playlist, whose first entry is. The listener hears on
 * the main thread: onError with -1 when the URL can't be read, or -3 when it names no stream, and
 * then onResult, with null after an error.
 */
public class Scraper extends AsyncTask<String, Void, ScrapeResult> {

    public interface ResponseListener {
        void onResult(ScrapeResult result);

        void onError(String message, int response);
    }

    private final Context context;
    private final ResponseListener listener;
    private String errorMessage;
    private int errorCode;

    public Scraper(Context context, ResponseListener listener) {
        // Only the application context is kept, so a task that finishes after the activity is gone
        // does not keep the activity alive.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected ScrapeResult doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            int code = connection.getResponseCode();
            // Any 4xx or 5xx status goes to the catch below as an IOException and is reported as
            // -1.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            // Playlists come as audio/x-scpls or audio/x-mpegurl; any other audio is the stream.
            if (contentType != null && contentType.startsWith("audio/")
                    && !contentType.contains("scpls") && !contentType.contains("mpegurl")) {
                return new ScrapeResult(urls[0]);
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    // A .pls entry is FileN=URL; an .m3u one is a line that is not a comment.
                    if (line.matches("(?i)file\\d+=.+")) {
                        line = line.substring(line.indexOf('=') + 1).trim();
                    }
                    // Only http and https lines count, so headers, comments and blank lines are
                    // passed over; the first match wins.
                    if (line.matches("(?i)https?://\\S+")) {
                        return new ScrapeResult(line);
                    }
                }
            }
            errorMessage = context.getString(R.string.no_stream_found);
            errorCode = -3;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            errorMessage = e.toString();
            errorCode = -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(ScrapeResult result) {
        if (result == null) {
            listener.onError(errorMessage, errorCode);
        }
        // Runs after onError as well, so a listener that stores the message in onError has it when
        // it handles the null.
        listener.onResult(result);
    }
}
