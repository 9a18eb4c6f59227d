package com.mivorio.dev137436.app280188;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist handed to it with the framework's MediaPlayer. Screens bind to it (the
 * binder is a ServiceBinder) to hand over their playlist, and start it with the play, pause,
 * stop, previous and next actions. It reports through broadcasts: STATE_CHANGED, POSITION_CHANGED
 * (each second while playing), NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR. A track the
 * audio cache holds is played from its file, any other is streamed. While a track plays the
 * service stays in the foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing covers both the wait for the audio cache and the player's own asynchronous
     * preparation.
     */
    public enum PlaybackState { Playing, Paused, Preparing, Stopped }

    private static final String PACKAGE = "com.mivorio.dev137436.app280188";
    static final String ACTION_START = PACKAGE + ".audio.action.START";
    static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    static final String EXTRA_SEEK_TO = PACKAGE + ".extra.SEEK_TO";
    static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PACKAGE + ".extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    static final String EXTRA_FILE = PACKAGE + ".extra.FILE";
    static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** Which kind of screen handed over the playlist (the podcast's is 2); sent with each state. */
    int playerType;
    /** The playlist's current index as the player last saw it. */
    int currentIndex = -1;

    private Playlist playlist;
    private MediaPlayer player;
    /** The track the player holds (the screens move the playlist's index before they send PLAY). */
    private AudioItem loadedItem;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private boolean streaming;
    private boolean startWhenPrepared;
    private int seekWhenPrepared;
    private boolean playlistActive;
    private boolean autoPlay;
    private boolean foreground;
    /** Screens are bound (Android calls onBind or onRebind for the first, onUnbind after the last). */
    private boolean hasClients;
    private AudioCache cache;
    private boolean cacheBindRequested;
    /** A track waits for the cache's answer before it opens its source. */
    private boolean waitingForCache;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only a ServiceBinder yields the cache. Any other binder leaves it null, and the
            // waiting track then opens without a cached file.
            cache = binder instanceof ServiceBinder ? (AudioCache) ((ServiceBinder<?>) binder).serviceRef.get() : null;
            // Opens the playlist's current track when the bind arrives, so only the latest track
            // chosen during the wait is opened.
            if (waitingForCache) {
                waitingForCache = false;
                openTrack();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Without the cache, positions are not saved and tracks open from their asset or
            // address.
            cache = null;
        }
    };

    private final Runnable positionReporter = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once playback leaves Playing.
            if (playbackState == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        hasClients = true;
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        hasClients = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops the service only when nothing is loaded. Otherwise stop() ends it later, since no
        // screen is bound then.
        hasClients = false;
        if (playbackState == PlaybackState.Stopped) {
            stopSelf();
        }
        // Returning true makes Android call onRebind for the next screen, so hasClients becomes
        // true again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the process is killed, the service is not recreated without a new
        // intent.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        // The player type stays as it was when the intent carries none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // With no playlist the index stays -1, and play() reports that there is no track.
            if (index == -1 && playlist != null) {
                // No track chosen: the current one, or else the first.
                index = Math.max(playlist.getCurrentIndex(), 0);
            }
            play(index, intent.getIntExtra(EXTRA_SEEK_TO, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // skipTo ignores -1.
            skipTo(playlist != null ? playlist.previous() : -1);
        } else if (ACTION_NEXT.equals(action)) {
            skipTo(playlist != null ? playlist.next(Playlist.AdvanceCause.MANUAL) : -1);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            // The position is saved before the player is released and before the cache is let go,
            // since saving needs both.
            savePosition();
            releasePlayer();
        }
        handler.removeCallbacksAndMessages(null);
        unbindCache();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes over a playlist. One from the same source keeps the track that is playing; one from
     * another source stops it. With auto play on, a new source starts playing its current track.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == playlist) {
            return;
        }
        boolean sameSource = newPlaylist != null && newPlaylist.isSamePlaylist(playlist);
        // Taken before anything stops, so the track that plays can be found again in the new
        // playlist.
        AudioItem playing = playbackState != PlaybackState.Stopped ? getCurrentItem() : null;
        if (!sameSource && playbackState != PlaybackState.Stopped) {
            savePosition();
            releasePlayer();
            unbindCache();
            setState(PlaybackState.Stopped);
        }
        playlist = newPlaylist;
        if (playlist == null) {
            currentIndex = -1;
            return;
        }
        // The new playlist points at the track that plays, so its current item and the loaded
        // track agree.
        if (playing != null && playlist.indexOf(playing) != -1) {
            playlist.setCurrentIndex(playlist.indexOf(playing));
        }
        playlist.playerState = playbackState;
        currentIndex = playlist.getCurrentIndex();
        // Math.max turns a current index of -1 into the first track.
        if (!sameSource && autoPlay && playlist.size() > 0) {
            play(Math.max(currentIndex, 0), -1);
        }
    }

    /** The current track, or AudioItem.empty() when there is none. */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        return item != null ? item : AudioItem.empty();
    }

    public boolean hasTrack() {
        return playlist != null && playlist.getCurrentItem() != null;
    }

    public boolean hasPlayer() {
        return player != null;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** The current track comes over the network rather than from a file. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean isLocalPlayback() {
        return player != null && !streaming;
    }

    /** The play position in milliseconds; -1 when no track is loaded. */
    public int getPosition() {
        return isLoaded() ? player.getCurrentPosition() : -1;
    }

    /** The current track's length in milliseconds; -1 when no track is loaded. */
    public int getDuration() {
        return isLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int milliseconds) {
        if (isLoaded()) {
            player.seekTo(milliseconds);
        } else if (playbackState == PlaybackState.Preparing) {
            // Kept until onPrepared. In Stopped the seek is dropped.
            seekWhenPrepared = milliseconds;
        }
    }

    /** "Artist - title" of the current track, or the no-track text. */
    public String getNowPlayingText() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            return getString(R.string.no_track);
        }
        // For example, artist "A" and title "T" give "A - T"; an empty artist gives "T" alone.
        return item.artist.length() > 0 ? item.artist + " - " + item.title : item.title;
    }

    public Playlist.PlaybackOrder getSavedPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Marks the playlist as the one a screen shows: the notification then stays while a track is
     * paused, not only while it plays.
     */
    public void setPlaylistActive(boolean active) {
        playlistActive = active;
        updateNotification();
    }

    /** Whether a playlist from a new source starts playing as soon as it is handed over. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Plays the track at the index from the position given (-1 for the start). The paused
     * loaded track resumes; the playing one only seeks.
     */
    private void play(int index, int seekTo) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.no_track));
            return;
        }
        // Same track still loaded: no reload. Playing only seeks, Paused resumes, and Preparing
        // undoes an earlier pause so it starts once prepared.
        if (playlist.getItem(index).isSameAs(loadedItem) && player != null && playbackState != PlaybackState.Stopped) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (playbackState == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            } else if (playbackState == PlaybackState.Preparing) {
                startWhenPrepared = true;
            }
            return;
        }
        startTrack(index, seekTo);
    }

    /**
     * Makes the track current and opens it. While a track is loaded the service stays bound to
     * the audio cache, so the first track waits for the cache to answer.
     */
    private void startTrack(int index, int seekTo) {
        if (player != null) {
            // Saves the old track's position while the player still holds it.
            savePosition();
            releasePlayer();
        }
        playlist.setCurrentIndex(index);
        currentIndex = index;
        loadedItem = playlist.getItem(index);
        // The index is set before setState, so the Preparing broadcast already carries the new
        // track.
        broadcastTrackChanged(index);
        Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(text);
        startWhenPrepared = true;
        seekWhenPrepared = seekTo;
        setState(PlaybackState.Preparing);
        // The cache is bound once while tracks are loaded, and unbindCache clears the flag. If
        // bindService fails, nothing waits and the track opens at once without a cache.
        if (!cacheBindRequested) {
            Intent intent = new Intent(PACKAGE + ".AudioCache.action.START", null, this, AudioCacheService.class);
            cacheBindRequested = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
            waitingForCache = cacheBindRequested;
        }
        // While an earlier bind is still pending, waitingForCache stays true, and the connection
        // opens the track when it arrives.
        if (!waitingForCache) {
            openTrack();
        }
    }

    /** Prepares the current track: its cached file, its asset, or else its address. */
    private void openTrack() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        // Only a track still in Preparing opens; any other state means playback was stopped
        // meanwhile.
        if (item == null || playbackState != PlaybackState.Preparing) {
            return;
        }
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The new position is known once the seek completes (before, the player may give the old one).
        player.setOnSeekCompleteListener(mediaPlayer -> broadcastPosition());
        try {
            String file = cachedFile(item);
            // Only a remote address counts as streaming; a cached file, an asset or a local
            // address does not.
            streaming = false;
            if (file != null) {
                player.setDataSource(file);
            } else if (item.isAsset()) {
                // For example, folder "sounds" and uri "a.mp3" give "sounds/a.mp3". An empty or
                // null folder uses the uri alone.
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                // The descriptor may be closed as soon as setDataSource returns.
                try (AssetFileDescriptor asset = getAssets().openFd(path)) {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            } else {
                streaming = item.isRemote();
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    /** The downloaded file of the track when the audio cache has it on disk; null otherwise. */
    private String cachedFile(AudioItem item) {
        if (cache == null || !cache.isCached(item.uri)) {
            return null;
        }
        String path = cache.getFilePath(item.uri);
        // The cache may list a file that is gone. Such a track is played from its asset or address
        // instead.
        return path != null && path.length() > 0 && new File(path).exists() ? path : null;
    }

    /** Moves to the track chosen by previous or next; it plays if the player was busy. */
    private void skipTo(int index) {
        if (index == -1) {
            return;
        }
        // When stopped, only the index moves and nothing plays.
        if (playbackState != PlaybackState.Stopped) {
            startTrack(index, -1);
        } else {
            currentIndex = index;
            broadcastTrackChanged(index);
        }
    }

    private void pause() {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            // Saved on pause, so the track resumes there even after the service ends.
            savePosition();
            setState(PlaybackState.Paused);
        } else if (playbackState == PlaybackState.Preparing) {
            // Clearing the flag makes onPrepared end in Paused instead of playing.
            startWhenPrepared = false;
        }
    }

    private void stop() {
        if (player != null) {
            savePosition();
            releasePlayer();
        }
        unbindCache();
        if (playbackState != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // With screens bound the service stays; onUnbind stops it once they leave.
        if (!hasClients) {
            stopSelf();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Both -1 and 0 mean from the start, so no seek is made for them.
        if (seekWhenPrepared > 0) {
            mediaPlayer.seekTo(seekWhenPrepared);
        }
        if (startWhenPrepared) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /** Goes on as the playlist's rules say (repeat, next track), or stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        AudioItem finished = playlist.getCurrentItem();
        // The cache may have disconnected, so it is checked before use.
        if (cache != null && finished != null) {
            cache.setPosition(finished.uri, 0);
        }
        // The playlist decides, with TRACK_ENDED, whether to repeat, advance or end (-1).
        int next = playlist.next(Playlist.AdvanceCause.TRACK_ENDED);
        if (next != -1) {
            startTrack(next, -1);
        } else {
            releasePlayer();
            unbindCache();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(playlist != null ? playlist.getCurrentItem() : null);
        // True tells MediaPlayer the error is handled, so it does not also call onCompletion.
        return true;
    }

    private void fail(AudioItem item) {
        releasePlayer();
        unbindCache();
        setState(PlaybackState.Stopped);
        // With no track, the title part is empty.
        broadcastError(getString(R.string.error_playing_track, item != null ? item.title : ""));
    }

    /** Prepared and not stopped: the player has a position. */
    private boolean isLoaded() {
        // Preparing is excluded because the player has no valid position or duration before it is
        // prepared.
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    private void releasePlayer() {
        // The reporter is removed first, so it never reads a released player.
        handler.removeCallbacks(positionReporter);
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
    }

    /** Keeps the position in the audio cache, so that the track resumes there. */
    private void savePosition() {
        // The position goes to loadedItem, not to the playlist's current item, which screens may
        // already have moved.
        if (cache != null && loadedItem != null && isLoaded()) {
            cache.setPosition(loadedItem.uri, player.getCurrentPosition());
        }
    }

    /** Lets go of the audio cache once no track is loaded, so that it may close and save itself. */
    private void unbindCache() {
        // Unbinding a connection that was never bound throws, hence the flag.
        if (cacheBindRequested) {
            unbindService(cacheConnection);
        }
        cacheBindRequested = false;
        // A late connection then opens no track.
        waitingForCache = false;
        cache = null;
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
            // currentIndex follows the playlist on every state change.
            currentIndex = playlist.getCurrentIndex();
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        sendBroadcast(intent);
        // Removed before reposting, so at most one report loop runs.
        handler.removeCallbacks(positionReporter);
        if (state == PlaybackState.Playing) {
            handler.post(positionReporter);
        }
        updateNotification();
    }

    private void broadcastTrackChanged(int index) {
        Intent intent = broadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        sendBroadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
        sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    private Intent broadcast(String action) {
        // Limited to this app's package, so only its own receivers get the broadcasts.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
    }

    /** In the foreground while playing, or while a track is loaded for an active playlist. */
    private void updateNotification() {
        // A paused or preparing track keeps the notification only for an active playlist. Stopped
        // always drops it.
        boolean show = playbackState == PlaybackState.Playing
                || playlistActive && (playbackState == PlaybackState.Paused || playbackState == PlaybackState.Preparing);
        if (show) {
            Notification notification = buildNotification();
            // From Q on, the foreground type is given as media playback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Calling startForeground again while already in the foreground replaces the
                // notification.
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            foreground = true;
        } else if (foreground) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            foreground = false;
        }
    }

    /** Shows the track and its state; a tap opens the playlist's screen. */
    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists changes nothing, so this runs on every build.
            // Low importance makes no sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (playlist != null && (playlist.className.length() > 0 || playlist.classHint.length() > 0)) {
            // className wins over classHint; a hint "X" gives PACKAGE + ".X".
            open = new Intent().setClassName(this, playlist.className.length() > 0 ? playlist.className : PACKAGE + "." + playlist.classHint);
        }
        if (open != null) {
            // FLAG_IMMUTABLE keeps whoever fires the intent from altering it. Android 12 and up
            // require the mutability to be stated.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        String stateText = playbackState == PlaybackState.Paused ? getString(R.string.audio_paused)
                : playbackState == PlaybackState.Preparing ? getString(R.string.audio_buffering) : getString(R.string.audio_playing);
        // Marked ongoing only while playing.
        return builder.setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(getNowPlayingText())
                .setContentText(stateText)
                .setOngoing(playbackState == PlaybackState.Playing)
                .build();
    }
}
