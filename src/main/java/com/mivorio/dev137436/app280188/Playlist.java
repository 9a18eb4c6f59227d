package com.mivorio.dev137436.app280188;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks a player plays, with the current track and the rules for moving between tracks.
 * A screen builds it from its track arrays (PlaylistBuilder), or has its playlist manager expand
 * podcast feeds into episodes (PlaylistExpander) and keep the result in a file (PlaylistLoader).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    /** Whether the next track is loaded by itself when one ends, or waits for the user. */
    public enum LoadMode { AUTOMATIC, MANUAL }

    /** Why the playlist moves on: the user asked, or the current track came to its end. */
    public enum AdvanceCause { MANUAL, TRACK_ENDED }

    private static final String TAG = "Playlist";
    private static final Random random = new Random();

    /** The source, such as "Podcast5862/podcast_playlist_...": playlists with one id are one list. */
    public String id = "";
    public String name = "";
    public String title = "";
    public String description = "";
    public String author = "";
    public String imageUrl = "";
    /** The asset folder that asset tracks are relative to; empty for the asset root. */
    public String folder = "";
    /** The screen that shows this playlist's tracks. */
    public String className = "";
    /** Part of that screen's class name, for playlists that do not know the class. */
    public String classHint = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    /** The player's state for this playlist's current track, kept by AudioService. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    Playlist(String id, String name) {
        this.id = id != null ? id : "";
        this.name = name != null ? name : "";
        // The hint is the id before the first slash: "Podcast5862/podcast_playlist_x" gives
        // "Podcast5862". No slash, or a slash first, gives "".
        int slash = this.id.indexOf('/');
        classHint = slash > 0 ? this.id.substring(0, slash) : "";
    }

    /** True when the "Playlist" log tag is enabled for debug output. */
    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /** True when the track arrays name a podcast feed, so the playlist comes from expanding it. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Stops at the shorter array; a podcast entry with an empty address does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // With no current track (-1), no index counts as current, -1 included.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, so the answer is -1.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Both come from the same source (the same id), whatever their tracks. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** The same source with the same tracks in the same order. */
    public boolean isEqualTo(Object other) {
        // The current index and the repeat, order and load settings are not compared.
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    void add(AudioItem item) {
        // Appends only; the current index does not move.
        items.add(item);
    }

    /**
     * Moves to the next track and returns its index, or -1 when there is none (the current
     * track stays). When a track ends, repeat ONE_TRACK plays it again, and a MANUAL playlist
     * with repeat OFF stops; the end of the list wraps around only with repeat ALL_TRACKS.
     */
    public int next(AdvanceCause cause) {
        if (items.isEmpty()) {
            return -1;
        }
        if (cause == AdvanceCause.TRACK_ENDED) {
            // With no current track, ONE_TRACK falls through to an ordinary move. A MANUAL cause
            // ignores ONE_TRACK.
            if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
                return currentIndex;
            }
            if (loadMode == LoadMode.MANUAL && repeatMode == RepeatMode.OFF) {
                return -1;
            }
        }
        int index;
        // Shuffle needs two tracks or the loop would never end; it picks any track but the current
        // one and never returns -1, whatever the repeat mode.
        if (playbackOrder == PlaybackOrder.SHUFFLE && items.size() > 1) {
            do {
                index = random.nextInt(items.size());
            } while (index == currentIndex);
        } else {
            // From no current track (-1) this starts at 0. With 3 tracks and the current at 2,
            // repeat OFF gives -1 and 2 stays current; ALL_TRACKS gives 0.
            index = currentIndex + 1;
            if (index >= items.size()) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return -1;
                }
                index = 0;
            }
        }
        currentIndex = index;
        return index;
    }

    /**
     * Moves to the previous track and returns its index, or -1 at the first track (which stays
     * current) unless repeat ALL_TRACKS wraps to the last.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int index = currentIndex - 1;
        // With no current track the first track becomes current, whatever the repeat mode.
        if (currentIndex == -1) {
            index = 0;
        } else if (index < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // With 3 tracks and the current at 0, ALL_TRACKS gives 2.
            index = items.size() - 1;
        }
        currentIndex = index;
        return index;
    }

    /**
     * Builds a playlist from a screen's settings and, for a list that needs no expanding, from
     * its track arrays.
     */
    public static class PlaylistBuilder {
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        public String playlistId = "";
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName = "";
        public String folder = "";

        /** The context is the screen's; the tracks are read from it by addTracks. */
        public PlaylistBuilder(Context context) {
        }

        /** Adds a track for each entry of the arrays (addresses, titles, descriptions, types). */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(typesRes);
            // The address array sets the count; missing titles, descriptions or types read as "".
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.fromName(entry(types, i))));
            }
            return this;
        }

        public Playlist build() {
            // The name is the id after the first slash: "Podcast5862/podcast_playlist_x" gives
            // "podcast_playlist_x"; an id without a slash is its own name.
            Playlist playlist = new Playlist(playlistId, playlistId.substring(playlistId.indexOf('/') + 1));
            playlist.loadMode = loadMode;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            playlist.className = activityClassName;
            playlist.folder = folder;
            // The list is copied, so later addTracks calls leave this playlist alone; the
            // AudioItem objects are shared.
            playlist.items.addAll(tracks);
            return playlist;
        }
    }

    static String entry(String[] values, int index) {
        // A null or too-short array gives "" rather than throwing.
        return values != null && index < values.length ? values[index] : "";
    }

    /**
     * Saves a playlist to a file in the app's files folder, or loads one: load reads the file,
     * readPlaylist makes the playlist from it. Another thread may set state to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so a cancel set on another thread is seen by load and readPlaylist.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** When the loaded file was last written, in milliseconds. */
        public long lastModified;
        private final Playlist playlist;
        private JSONObject loaded;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        /** Reads the file; a missing file throws FileNotFoundException, a broken one IOException. */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.LOADING;
            File file = context.getFileStreamPath(fileName);
            // FileNotFoundException is an IOException, so callers that need to tell a missing file
            // from a broken one must catch it first.
            if (!file.exists()) {
                state = LoadState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            try {
                // Through AtomicFile, a file whose save was cut off is read from the copy kept
                // before that save.
                byte[] bytes = new AtomicFile(file).readFully();
                JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                // A cancel during reading keeps state CANCELLED, and what was read is dropped.
                if (isCancelled()) {
                    return;
                }
                loaded = json;
                // Milliseconds since the epoch, as File.lastModified gives them.
                lastModified = file.lastModified();
                state = LoadState.LOADED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist file " + fileName, e);
            }
        }

        /** The playlist of the loaded file; null when nothing was loaded or the load was cancelled. */
        public Playlist readPlaylist(Context context) {
            if (loaded == null || isCancelled()) {
                return null;
            }
            Playlist result = new Playlist(loaded.optString("id"), loaded.optString("name"));
            result.title = loaded.optString("title");
            result.description = loaded.optString("description");
            result.author = loaded.optString("author");
            result.imageUrl = loaded.optString("imageUrl");
            result.folder = loaded.optString("folder");
            result.className = loaded.optString("className");
            // Missing keys give the defaults, but an unknown name in the file throws
            // IllegalArgumentException from valueOf.
            result.repeatMode = RepeatMode.valueOf(loaded.optString("repeatMode", RepeatMode.OFF.name()));
            result.playbackOrder = PlaybackOrder.valueOf(loaded.optString("playbackOrder", PlaybackOrder.SEQUENTIAL.name()));
            result.loadMode = LoadMode.valueOf(loaded.optString("loadMode", LoadMode.AUTOMATIC.name()));
            JSONArray tracks = loaded.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri"), track.optString("title"),
                        track.optString("description"), AudioItem.TrackType.fromName(track.optString("type")));
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.date = track.optString("date");
                item.duration = track.optInt("duration");
                result.items.add(item);
            }
            // Must come after the tracks are added, since the index is checked against the size;
            // an index beyond the tracks leaves no current track.
            result.setCurrentIndex(loaded.optInt("currentIndex", -1));
            return result;
        }

        /** Writes the playlist given to the constructor; the old file stays until the new one is whole. */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.SAVING;
            AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
            FileOutputStream out = null;
            try {
                // The keys must match those readPlaylist reads. The JSON is built whole before the
                // file is opened, so a JSON error never touches the file.
                JSONObject json = new JSONObject();
                json.put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl).put("folder", playlist.folder)
                        .put("className", playlist.className).put("repeatMode", playlist.repeatMode.name())
                        .put("playbackOrder", playlist.playbackOrder.name()).put("loadMode", playlist.loadMode.name())
                        .put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.trackType.name())
                            .put("artist", item.artist).put("album", item.album).put("date", item.date)
                            .put("duration", item.duration));
                }
                json.put("tracks", tracks);
                // startWrite keeps the old file aside until finishWrite; failWrite drops the
                // partial file and restores the old one.
                out = file.startWrite();
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(out);
                state = LoadState.SAVED;
            } catch (JSONException | IOException e) {
                if (out != null) {
                    file.failWrite(out);
                }
                state = LoadState.FAILED;
                // A JSONException reaches the caller wrapped in an IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Makes a playlist from track arrays, turning each podcast feed address into the feed's
     * episodes (read over HTTP). The header fields fill in from the first feed where empty.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }
        /** The namespace of the podcast tags (itunes:duration and the like). */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String title = "";
        public String description = "";
        public String author = "";
        public String imageUrl = "";
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Both fields are volatile because cancel runs on another thread than expand.
         */
        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Stops a running expansion; may be called from another thread. */
        public void cancel() {
            state = State.CANCELLED;
            // Copied once so the null check and disconnect use the same connection, even if
            // readFeed clears the field in between. Disconnecting makes a blocked read throw,
            // which expand then ignores as cancelled.
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled expander stays cancelled and cannot be run again.
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            try {
                // Feed episodes and plain tracks keep the order of the arrays.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(entry(types, i));
                    if (type == AudioItem.TrackType.PODCAST) {
                        readFeed(files[i]);
                    } else {
                        tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    }
                }
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (IOException | XmlPullParserException e) {
                if (!isCancelled()) {
                    Log.w(TAG, "Could not expand " + id + ": " + e);
                    state = State.FAILED;
                }
            }
            return this;
        }

        /** The expanded playlist; null when the expansion failed or was cancelled. */
        public Playlist toPlaylist() {
            if (state != State.DONE) {
                return null;
            }
            // Repeat, order, load mode, folder and class name keep the Playlist defaults.
            Playlist playlist = new Playlist(id, name);
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.items.addAll(tracks);
            return playlist;
        }

        /** Adds the feed's items that have an enclosure, in the feed's order. */
        private void readFeed(String address) throws IOException, XmlPullParserException {
            HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
            // Published before connecting so cancel can disconnect a connection that is still
            // waiting.
            connection = http;
            try {
                // 30 s to connect, then up to 60 s of silence between reads.
                http.setConnectTimeout(30000);
                http.setReadTimeout(60000);
                http.setRequestProperty("Accept", "application/rss+xml, application/xml, text/xml");
                int code = http.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + address);
                }
                InputStream in = http.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                String feedTitle = "";
                AudioItem item = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    // Tags in the podcast namespace become "itunes:" plus the local name, whatever
                    // prefix the feed itself uses.
                    String tag = ITUNES.equals(parser.getNamespace()) ? "itunes:" + parser.getName() : parser.getName();
                    if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        // Only an item with an enclosure address is kept; the null check covers an
                        // end tag without a start tag. Each episode's album is its own feed's
                        // title.
                        if (item != null && item.uri.length() > 0) {
                            item.album = feedTitle;
                            tracks.add(item);
                        }
                        item = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(tag)) {
                        // Episodes are FILE tracks whose address comes from the enclosure.
                        item = new AudioItem("", "", "", AudioItem.TrackType.FILE);
                    } else if (item != null) {
                        readItemField(parser, tag, item);
                    } else if (parser.getDepth() == 3) {
                        if ("title".equals(tag)) {
                            feedTitle = parser.nextText().trim();
                            // Each feed's title names its episodes' album, but only the first
                            // non-empty title becomes the playlist title.
                            title = title.length() > 0 ? title : feedTitle;
                        } else if ("description".equals(tag) && description.length() == 0) {
                            description = parser.nextText().trim();
                        } else if ("itunes:author".equals(tag) && author.length() == 0) {
                            author = parser.nextText().trim();
                        } else if ("itunes:image".equals(tag) && imageUrl.length() == 0) {
                            imageUrl = attribute(parser, "href");
                        }
                    } else if ("url".equals(tag) && parser.getDepth() == 4 && imageUrl.length() == 0) {
                        imageUrl = parser.nextText().trim();
                    }
                }
            } finally {
                // The field is cleared before disconnecting, so a later cancel finds nothing to
                // close. Disconnect runs on every path, errors included.
                connection = null;
                http.disconnect();
            }
        }

        private static void readItemField(XmlPullParser parser, String tag, AudioItem item) throws IOException, XmlPullParserException {
            if ("title".equals(tag)) {
                item.title = parser.nextText().trim();
            } else if ("description".equals(tag) || "itunes:summary".equals(tag) && item.description.length() == 0) {
                item.description = parser.nextText().trim();
            } else if ("pubDate".equals(tag)) {
                item.date = parser.nextText().trim();
            } else if ("itunes:duration".equals(tag)) {
                item.duration = parseDuration(parser.nextText().trim());
            } else if ("itunes:author".equals(tag)) {
                item.artist = parser.nextText().trim();
            } else if ("enclosure".equals(tag)) {
                item.uri = attribute(parser, "url");
            }
        }

        private static String attribute(XmlPullParser parser, String name) {
            String value = parser.getAttributeValue(null, name);
            return value != null ? value.trim() : "";
        }

        /** Seconds of "h:mm:ss", "mm:ss" or plain seconds; 0 when unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                // "1:02:03" gives 3723, "45:10" gives 2710 and "90" gives 90. An empty text splits
                // to one empty part, which fails to parse and gives 0, as does "1.5".
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }
}
