package com.mivorio.dev137436.app280188;

import java.util.HashMap;

/**
 * Reads the tags of a track at a web address or file path.
 */
class UrlTrackInfoTask extends TrackInfoTask<String> {

    UrlTrackInfoTask(TrackInfoTaskEventListener listener) {
        super(listener);
    }

    @Override
    protected Episode doInBackground(String... uris) {
        // Set first, because isWebUrl reads item.uri.
        item.uri = uris[0];
        return readTags(retriever -> {
            if (item.isWebUrl()) {
                // Web addresses go through the overload with (empty) request headers; anything
                // else is opened as a path.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
        });
    }
}
