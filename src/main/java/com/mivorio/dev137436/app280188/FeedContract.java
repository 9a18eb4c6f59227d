package com.mivorio.dev137436.app280188;

import android.net.Uri;

/**
 * Addresses and tables of the feed store (FeedProvider): one channel per feed address, and the
 * channels' items.
 */
final class FeedContract {
    /**
     * The provider's matcher and every address here are built from this, so the two stay in step.
     */
    static final String AUTHORITY = "com.mivorio.dev137436.app280188.feeds";

    /** Columns _id, title, link (the feed's address, one row each) and last_update. */
    static final class Channels {
        static final String TABLE = "channels";
        static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    }

    /**
     * Columns _id, channel_id, title, link, summary, description, content, pubdate, media_link,
     * thumb, _data and last_update (when the item was last seen in its feed).
     */
    static final class Items {
        static final String TABLE = "items";
        /**
         * A single row is addressed by appending its _id to this address.
         */
        static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    }
}
