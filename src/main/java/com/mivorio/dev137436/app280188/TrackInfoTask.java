package com.mivorio.dev137436.app280188;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.function.Consumer;

/**
 * Finds out about one track off the main thread and tells the listener: the stream's info, or
 * Episode.empty() with the track's tags read into item. A null result is an error.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Integer, Episode> {
    private final TrackInfoTaskEventListener listener;
    /** The track asked about; the tasks that read tags fill in its texts. */
    final AudioItem item = AudioItem.empty();

    TrackInfoTask(TrackInfoTaskEventListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the tags of the source that open hands the retriever into item: Episode.empty()
     * when they were read, null when the source cannot be opened.
     */
    final Episode readTags(Consumer<MediaMetadataRetriever> open) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource failures arrive as RuntimeException and become a null result, which is
            // shown as COULD_NOT_OPEN_FILE.
            open.accept(retriever);
            item.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            item.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            item.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            item.date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return Episode.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Released in every case. An error from release is swallowed so it cannot replace
                // the result.
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    protected void onPreExecute() {
        listener.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Callers of publishProgress must pass two values, progress then max; fewer throws here.
        listener.onLoad(values[0], values[1]);
    }

    @Override
    protected void onPostExecute(Episode episode) {
        // With no result, neither onPostExecute nor onInfoLoaded is called.
        if (episode == null) {
            listener.onInfoError(InfoErrorType.COULD_NOT_OPEN_FILE);
            return;
        }
        listener.onPostExecute(item, item.title, item.artist, item.album, item.description, episode);
        listener.onInfoLoaded(episode);
    }

    @Override
    protected void onCancelled(Episode episode) {
        // Both cancel callbacks run, the one with the track first. episode may be null.
        listener.onCancelled(item, episode);
        listener.onCancelled();
    }
}
