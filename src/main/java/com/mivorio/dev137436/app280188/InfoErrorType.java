/*
 * Pairs each reason that no track info could be shown with a string resource, which getMessage
 * looks up in the given context.
 */
package com.mivorio.dev137436.app280188;

import android.content.Context;

/**
 * Why no track info could be shown.
 */
enum InfoErrorType {
    COULD_NOT_OPEN_FILE(R.string.could_not_open_file),
    NO_TRACK_SELECTED(R.string.no_track_selected);

    private final int messageRes;

    InfoErrorType(int messageRes) {
        this.messageRes = messageRes;
    }

    String getMessage(Context context) {
        return context.getString(messageRes);
    }
}
