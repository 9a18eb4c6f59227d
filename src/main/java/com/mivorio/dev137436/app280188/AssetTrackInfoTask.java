package com.mivorio.dev137436.app280188;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of a track packed with the app.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetTrackInfoTask(TrackInfoTaskEventListener listener) {
        super(listener);
    }

    @Override
    protected Episode doInBackground(AssetFileDescriptor... files) {
        try {
            // Only the first descriptor is used; its offset and length pick the track out of the
            // packed file.
            return readTags(retriever -> retriever.setDataSource(files[0].getFileDescriptor(),
                    files[0].getStartOffset(), files[0].getLength()));
        } finally {
            try {
                // Closed whether or not the tags could be read.
                files[0].close();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }
}
