package com.mivorio.dev137436.app280188;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlist handed to it.
 */
public class AudioService extends Service {
    public enum PlaybackState { Playing, Paused, Preparing, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
