/*
 * Fetches a live stream's statistics page and turns it into an Episode. The page address is
 * "7.html" resolved against the stream address, and at most about 8 KB of the body is read. HTML
 * tags are stripped and the text is split into seven comma-separated fields. Null comes back for a
 * non-200 response, fewer than seven fields, a read error or a non-numeric field.
 */
package com.mivorio.dev137436.app280188;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's statistics page (Shoutcast's "7.html" beside the stream), whose body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
class Downloader extends TrackInfoTask<String> {

    Downloader(TrackInfoTaskEventListener listener) {
        super(listener);
    }

    @Override
    protected Episode doInBackground(String... uris) {
        item.uri = uris[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uris[0]), "7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The server answers a browser with the page, a player with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                // Reading stops at end of stream, on cancellation, or once 8192 bytes are held.
                // The size is checked before each write, so up to 1023 more bytes can slip in.
                for (int n; (n = in.read(buffer)) != -1 && body.size() < 8192 && !isCancelled(); ) {
                    body.write(buffer, 0, n);
                }
            }
            // The limit of 7 keeps commas in the song title: "5,1,9,100,7,128,Foo, Bar" gives the
            // title "Foo, Bar".
            String[] fields = body.toString(StandardCharsets.UTF_8.name()).replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) {
                return null;
            }
            Episode episode = new Episode();
            episode.currentListeners = Integer.parseInt(fields[0].trim());
            episode.streamStatus = Integer.parseInt(fields[1].trim());
            episode.peakListeners = Integer.parseInt(fields[2].trim());
            episode.maxListeners = Integer.parseInt(fields[3].trim());
            episode.uniqueListeners = Integer.parseInt(fields[4].trim());
            episode.bitrate = Integer.parseInt(fields[5].trim());
            episode.songTitle = fields[6].trim();
            return episode;
        } catch (IOException | NumberFormatException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
