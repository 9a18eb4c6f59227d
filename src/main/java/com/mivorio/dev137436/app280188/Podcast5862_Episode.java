/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream, seek,
 * rewind, download, cancel or delete it. Playback runs in AudioService and caching in
 * AudioCacheService. The activity binds both in onStart and unbinds both in onStop, and in the
 * same window it registers three broadcast receivers that push playback state, position, track
 * changes and download events back into the views. trackIndex picks the shown item, and most
 * helpers compare it with the service's playlist and currentIndex to decide whether service state
 * belongs to this episode. Several view references are looked up lazily and cleared in onStop, so
 * the helpers look them up again before use.
 */
package com.mivorio.dev137436.app280188;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * A detail screen built on MivorioActivity. The small overrides below answer the base class's
 * questions about layout, toolbar, parent navigation and analytics, while the rest drives playback
 * and caching for a single episode.
 */
public class Podcast5862_Episode extends MivorioActivity {
    /**
     * Stays -1 until onCreate finds this screen's parent class in the class-name resource arrays.
     * It then holds that entry's position within the array that matched, and showTrack passes it
     * to AppNameProvider.getAppName.
     */
    int parentIndex = -1;
    /**
     * Static, so every instance of this screen shares one checker for the parent-reachability
     * test.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Position of the shown item in playlist, or -1 when nothing is shown. showTrack sets it only
     * after getItem returns an item. A value restored from saved state is shown again by onStart.
     */
    private int trackIndex = -1;
    private Playlist playlist;
    private boolean shareEnabled = false;
    /**
     * The bound flags become true only when a connection callback delivers a service. The
     * requested flags are set just before bindService, so onStart does not bind a second time
     * while a connection is still pending. onStop unbinds when either flag is set and then clears
     * both.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    private boolean cacheConnected;
    private boolean cacheBindRequested;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView statusView;
    private ProgressBar downloadProgress;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Default mode for the play button and the context-menu play entry. onStart overwrites it from
     * PodcastPreferences each time the screen starts, and the stream entry ignores it and always
     * passes STREAM.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Created with the activity, so its delayed runnables run on the thread that built the
     * activity. The cache receiver uses it to restore the status line a few seconds after a
     * delete.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Tint for the play and pause icons and the time, status, track and date texts.
     * applyToolbarColor replaces it from the theme or from the toolbar swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Phase of the pause blink. The blinker runnable flips it on every tick.
     */
    private boolean blinkOn;
    /**
     * Static switch that gates the download menu item, the cancel item, the delete item, and the
     * download entries of the context menu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * One shared instance of each listener. updateButtons swaps them onto buttonsView, so a tap on
     * the button area pauses while playing and plays otherwise.
     */
    private Podcast5862_Episode.PlayClickListener playClickListener = new Podcast5862_Episode.PlayClickListener();
    private Podcast5862_Episode.PauseClickListener pauseClickListener = new Podcast5862_Episode.PauseClickListener();
    /**
     * BlinkTimer repeatedly invokes this runnable while started. startBlinking runs it when
     * playback is paused, and stopBlinking stops it and forces the time visible again, so the text
     * is never left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Toggles the current time text so it blinks while paused
            if (Podcast5862_Episode.this.timeCurrentView != null) {
                // Shows the text on one tick and hides it on the next, because blinkOn is inverted
                // after each call.
                if (Podcast5862_Episode.this.blinkOn) {
                    Podcast5862_Episode.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Podcast5862_Episode.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Podcast5862_Episode.this.blinkOn = !Podcast5862_Episode.this.blinkOn;
            }
        }
    });

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Returns the same resource array that onCreate searches first when it looks for parentIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Null or empty paths never match. Because getCurrentFile returns "" when no track is shown, a
     * broadcast with an empty file extra cannot match a screen that shows nothing.
     */
    private boolean isCurrentFile(String path) {
        return path != null && path.length() > 0 && path.equals(this.getCurrentFile());
    }

    /**
     * The cache service's state wins over the given fallback unless it is NONE. For example, a
     * fallback of PLAYING with a cached state of STREAMING yields STREAMING. When the cache
     * service is unbound, the fallback is returned unchanged.
     */
    private CacheItem.CacheState resolveState(String path, CacheItem.CacheState state) {
        if (this.cacheService != null) {
            CacheItem.CacheState cachedState = this.cacheService.getStatus(path);
            if (cachedState != CacheItem.CacheState.NONE) {
                state = cachedState;
            }
        }
        return state;
    }

    /**
     * Its result is the key for every cache-service call here, and it is compared against the FILE
     * and FROM_URI extras of incoming broadcasts.
     */
    private String getCurrentFile() {
        // While trackIndex is -1 or out of range there is no item, and the file is "".
        return this.playlist != null && this.playlist.isValidIndex(this.trackIndex) ? this.playlist.getItem(this.trackIndex).uri : "";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast5862_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * True when the service holds this screen's playlist, whichever track the service is on. Stop
     * and rewind use this looser test.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Adds to isPlaylistActive the condition that the service's current index is the shown track.
     * Pause, context-menu entries and status mapping use it so that another episode's playback is
     * not shown on this one.
     */
    private boolean isCurrentTrackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex;
    }

    /**
     * False while the cache service is unbound. Otherwise it is true for every state except
     * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, STOPPED, ERROR or CANCELLED allow a
     * fresh download.
     */
    private boolean canDownload(String path) {
        boolean retVal = false;
        if (this.cacheService != null) {
            CacheItem.CacheState state = this.cacheService.getStatus(path);
            if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * True only for QUEUED or DOWNLOADING, the states in which a download can still be cancelled.
     * It is false without a cache service.
     */
    private boolean isDownloadPending(String path) {
        boolean retVal = false;
        if (this.cacheService != null) {
            CacheItem.CacheState state = this.cacheService.getStatus(path);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Fills every text view for the item at index and then refreshes status, progress, time, menus
     * and buttons. If getItem yields null, nothing changes, including trackIndex. Callers include
     * onStart, onNewIntent, the goto-current menu item, the TRACK_CHANGED broadcast and the audio
     * connection.
     */
    private void showTrack(int index) {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                this.trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateString = "";
                // A date that DateUtils2 cannot parse is shown as its raw string. A missing or
                // empty date leaves dateString empty, and the date view is then hidden below.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateUtils2.parse(item.date);
                    Date currentDate = new Date();
                    if (date != null) {
                        // Formats the date relative to now at minute resolution, with abbreviated
                        // units and month, so recent items read as an elapsed span instead of a
                        // calendar date.
                        Object relativeTime = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateString = relativeTime.toString();
                    } else {
                        dateString = item.date;
                    }
                }

                TextView titleText = this.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = this.findViewById(R.id.track_text);
                String trackString;
                if (this.trackIndex != -1 && this.playlist != null) {
                    // The count is one-based. For example, trackIndex 0 in a 12-item playlist
                    // passes 1 and 12 to the x_of_y format.
                    trackString = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateText = this.findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(dateString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }

                TextView descText = this.findViewById(R.id.description_text);
                if (descText != null) {
                    // Only a null description uses the no_description string. An empty description
                    // is set as is and shows blank.
                    if (description != null) {
                        descText.setText(description);
                    } else {
                        descText.setText(this.getString(R.string.no_description));
                    }
                }

                TextView artistLabel = this.findViewById(R.id.artist_heading);
                View artistLine = this.findViewById(R.id.artist_line);
                TextView artistText = this.findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Both calls do nothing until the cache service is bound. cacheConnection repeats
                // the same refresh when the service arrives.
                this.updateStatus(item.uri);
                this.updateProgressFor(item.uri);

                SeekBar timeBar;
                // Only a positive duration updates the total time and the seek bar maximum, scaled
                // by 1000: a duration of 90 gives a maximum of 90000. A zero duration leaves the
                // previous track's total and maximum in place.
                if (item.duration > 0) {
                    this.setTotalTime(TimeFormatter.formatDuration(item.duration));
                    timeBar = this.getSeekBar();
                    if (timeBar != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }

                // Both the goto item and the download items depend on which track is shown, so
                // they are recomputed after trackIndex changes.
                this.updateGotoItem();
                this.updateMenuItems();
                // Skipped while the audio service is unbound. In that case audioConnection calls
                // syncWithService when it connects.
                if (this.audioService != null) {
                    // The buttons follow the service's playing flag here. syncWithService, which
                    // runs for Playing, narrows this to the shown track.
                    this.updateButtons(this.audioService.isPlaying());
                    // Another episode's playback leaves this one shown as stopped.
                    AudioService.PlaybackState state = this.isCurrentTrackActive() ? this.audioService.getPlaybackState() : AudioService.PlaybackState.Stopped;
                    // A playing track takes its status from the cache, so a streamed or cached
                    // play can show its own label. A paused track blinks. A stopped track returns
                    // the seek bar to zero.
                    if (state == AudioService.PlaybackState.Playing) {
                        this.syncWithService();
                        this.stopBlinking();
                        this.setStatus(this.resolveState(this.getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        this.startBlinking();
                        this.setStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        this.resetSeekBar();
                        this.stopBlinking();
                        this.setStatus(this.resolveState(this.getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        this.stopBlinking();
                        if (this.playlist != null) {
                            AudioItem currItem = this.playlist.getItem(this.trackIndex);
                            if (currItem != null && currItem.isDownloadable() && (this.cacheService == null || !this.cacheService.isCached(currItem.uri))) {
                                this.setStatusText(this.getString(R.string.buffering));
                            }
                        }
                    }
                }

                this.getActivityTitleForAnalytics();
                (new StringBuilder("Podcast (")).append(AppNameProvider.getAppName(this, this.parentIndex)).append(")");
            }
        }
    }

    /**
     * Returns the cached seek bar, looking it up again after onStop has cleared the field.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * Restores a remembered position from the cache service, such as where the user last paused or
     * dragged. A position of 0 or less leaves the bar and time text untouched.
     */
    private void updateProgressFor(String path) {
        if (this.cacheService != null) {
            int position = this.cacheService.getPosition(path);
            if (position > 0) {
                SeekBar timeBar = this.getSeekBar();
                if (timeBar != null) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTime(TimeFormatter.format(position));
                }
            }
        }
    }

    /**
     * Copies the cache service's state for path into the status line. It does nothing while the
     * cache service is unbound.
     */
    private void updateStatus(String path) {
        if (this.cacheService != null) {
            CacheItem.CacheState state = this.cacheService.getStatus(path);
            this.setStatus(state);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows the label that
     * CacheItem.CacheState supplies for this context.
     */
    private void setStatus(CacheItem.CacheState status) {
        if (this.statusView == null) {
            this.statusView = this.findViewById(R.id.status_text);
        }

        if (this.statusView != null) {
            if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
                String text;
                text = status.getLabel(this);
                this.statusView.setText(text);
            } else {
                this.statusView.setText("");
            }
        }

    }

    /**
     * Brings the download, cancel and delete items in line with the cache state while the menu is
     * already showing. It calls supportInvalidateOptionsMenu only when a visibility actually
     * changed, which avoids a rebuild on every progress broadcast. onPrepareOptionsMenu recomputes
     * the same items whenever the menu is rebuilt.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;
        if (this.cacheService != null && this.playlist != null) {
            String target = this.getCurrentFile();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            // Downloadable here means the item can be downloaded and is not already in the cache.
            // The download and cancel items both build on this value.
            boolean isDownloadable = item != null && item.isDownloadable() && !this.cacheService.isCached(target);
            boolean visible;
            if (this.downloadItem != null) {
                visible = this.downloadItem.isVisible();
                boolean visibility = isDownloadable && this.canDownload(target);
                if (visible != visibility) {
                    this.downloadItem.setVisible(visibility);
                    menuChanged = true;
                }
            }

            if (this.cancelDownloadItem != null) {
                visible = this.cancelDownloadItem.isVisible();
                // Here cancel shows only while the state is DOWNLOADING. onPrepareOptionsMenu also
                // shows it for QUEUED through isDownloadPending.
                boolean visibility = isDownloadable && this.cacheService != null && this.cacheService.getStatus(target) == CacheItem.CacheState.DOWNLOADING;
                if (visible != visibility) {
                    this.cancelDownloadItem.setVisible(visibility);
                    menuChanged = true;
                }
            }

            if (this.deleteItem != null) {
                visible = this.deleteItem.isVisible();
                // Delete is offered only for a downloadable item that already sits in the cache.
                boolean visibility = item != null && item.isDownloadable() && this.cacheService.isCached(this.getCurrentFile());
                if (visible != visibility) {
                    this.deleteItem.setVisible(visibility);
                    menuChanged = true;
                }
            }
        } else {
            // Without a cache service or a playlist, there is nothing to download or delete, so
            // every visible download-related item is hidden.
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                menuChanged = true;
            }

            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }

            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                menuChanged = true;
            }
        }

        if (menuChanged) {
            this.supportInvalidateOptionsMenu();
        }

    }

    /**
     * Shows the goto item when the service plays this playlist but is on a different track than
     * the one shown. For example, with the service on index 3 and the screen on 5, the item
     * appears, and choosing it calls showTrack(3).
     */
    private void updateGotoItem() {
        if (this.gotoCurrentItem != null) {
            boolean visible = this.gotoCurrentItem.isVisible();
            boolean visibility = this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && this.playlist.getCurrentIndex() != this.trackIndex;
            if (visible != visibility) {
                this.gotoCurrentItem.setVisible(visibility);
                this.supportInvalidateOptionsMenu();
            }
        }

    }

    /**
     * Looks the view up only once per start. onStop does not clear timeTotalView, so the first
     * lookup is kept across restarts.
     */
    private void setTotalTime(String timeString) {
        if (this.timeTotalView == null) {
            this.timeTotalView = this.findViewById(R.id.time_total);
        }

        if (this.timeTotalView != null) {
            this.timeTotalView.setText(timeString);
        }

    }

    private void setCurrentTime(String timeString) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeString);
        }

    }

    /**
     * Returns the seek bar and the time text to the start, as shown for a stopped track.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Shows exactly one of the play and pause buttons and points the surrounding buttons view at
     * the matching listener. While playing, a tap on the area pauses; otherwise it plays.
     */
    private void updateButtons(boolean playing) {
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Calls startService first so that the service keeps running after onStop unbinds. It binds
     * only when no connection is up; with a connection up, it refreshes the views from the service
     * instead.
     */
    private void startAndBind(Intent intent) {
        this.startService(intent);
        if (!this.audioBound) {
            this.audioBindRequested = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            this.syncWithService();
        }

    }

    /**
     * Does nothing unless trackIndex is valid. It first hands this playlist to a bound service, so
     * the TRACK_INDEX sent with the PLAY action refers to it. Local or saved items play directly.
     * Remote downloadable items play from the cache, stream, or queue a download with autoplay,
     * depending on the cache contents and on mode. Other items fall through with no action.
     */
    private void playItem(PlayMode mode) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            String action;
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setPlaylistActive(true);
            }

            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                if (!item.isLocal() && !item.isSaved()) {
                    if (item.isRemote() && item.isDownloadable()) {
                        if (this.cacheService != null) {
                            if (this.cacheService.isCached(item.uri)) {
                                // file is in cache, play it locally
                                action = "com.mivorio.dev137436.app280188.audio.action.PLAY";
                                Intent intent = new Intent(action, null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev137436.app280188.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("com.mivorio.dev137436.app280188.extra.PLAYER_TYPE", 2);
                                // The seek bar position becomes both the SEEK_TO start point and
                                // the cache's remembered position, so playback resumes where the
                                // bar stands.
                                int seekPosition = this.getSeekPosition();
                                intent.putExtra("com.mivorio.dev137436.app280188.extra.SEEK_TO", seekPosition);
                                this.cacheService.setPosition(item.uri, seekPosition);
                                // A cached file still shows STREAMING when the service is already
                                // streaming this same file, since the PLAY request does not change
                                // how that file is being played.
                                if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
                                    this.setStatus(CacheItem.CacheState.STREAMING);
                                } else {
                                    this.setStatus(CacheItem.CacheState.PLAYING);
                                }

                                this.startAndBind(intent);
                            } else if (mode == PlayMode.STREAM) {
                                // user wants to stream the audio
                                action = "com.mivorio.dev137436.app280188.audio.action.PLAY";
                                Intent intent = new Intent(action, null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev137436.app280188.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("com.mivorio.dev137436.app280188.extra.PLAYER_TYPE", 2);
                                int seekPosition = this.getSeekPosition();
                                intent.putExtra("com.mivorio.dev137436.app280188.extra.SEEK_TO", seekPosition);
                                this.cacheService.setPosition(item.uri, seekPosition);
                                // The reverse case: a stream request for a file the service
                                // already plays locally keeps the PLAYING label.
                                if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isLocalPlayback()) {
                                    this.setStatus(CacheItem.CacheState.PLAYING);
                                } else {
                                    this.setStatus(CacheItem.CacheState.STREAMING);
                                }

                                this.startAndBind(intent);
                            } else {
                                // check if this file is allowed to be cached
                                if (this.canDownload(item.uri)) {
                                    // allowed, queue the audio for download and play
                                    String fromUri = item.uri;
                                    if (fromUri != null && fromUri.length() > 0) {
                                        // When NetworkChecker reports offline, nothing is queued
                                        // and only a toast is shown. A false return from
                                        // startDownload also shows a toast.
                                        if (NetworkChecker.isOnline()) {
                                            this.cacheService.setPosition(item.uri, this.getSeekPosition());
                                            if (!this.cacheService.startDownload(fromUri, false, true)) {
                                                Toast.makeText(
                                                        this,
                                                        R.string.error_unable_to_start_download,
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        } else {
                                            Toast.makeText(
                                                    this,
                                                    R.string.error_external_storage_not_available,
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    }
                                }
                            }
                        } else {
                            // Remote items need the bound cache service to choose between cache,
                            // stream and download. Without it, the user only gets a toast.
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } else {
                    // file is already local or in saved location, just play it
                    action = "com.mivorio.dev137436.app280188.audio.action.PLAY";
                    Intent intent = new Intent(action, null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev137436.app280188.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.mivorio.dev137436.app280188.extra.PLAYER_TYPE", 2);
                    int seekPosition = this.getSeekPosition();
                    intent.putExtra("com.mivorio.dev137436.app280188.extra.SEEK_TO", seekPosition);
                    if (this.cacheService != null) {
                        this.cacheService.setPosition(item.uri, seekPosition);
                    }
                    this.setStatus(CacheItem.CacheState.PLAYING);
                    this.startAndBind(intent);
                }
            }
        }

    }

    /**
     * Returns 0 when the seek bar cannot be found, which starts playback from the beginning.
     */
    private int getSeekPosition() {
        return this.getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }

    /**
     * Only pauses when the service is on this screen's playlist and track. It marks the cache
     * entry PAUSED before sending the PAUSE action, and the buttons change later when the
     * STATE_CHANGED broadcast arrives.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null) {
            boolean pausable = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex;
            if (pausable) {
                if (this.cacheService != null) {
                    this.cacheService.setStatus(this.getCurrentFile(), CacheItem.CacheState.PAUSED);
                }

                Intent intent = new Intent("com.mivorio.dev137436.app280188.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
                this.startService(intent);
            }
        }

    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }

    }

    /**
     * Stops only when the time view is known, and then forces it visible, because the blink may
     * have stopped on a hidden phase.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Skips an id that the menu already holds, so the same entry is never listed twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, title);
        }

    }

    /**
     * A foreground of -1 means no swatch colour: the colour comes from the theme's toolbar_theme
     * attribute, and a resolved value of 0 keeps the current accentColor. Any other value is used
     * directly.
     */
    private void applyToolbarColor(int foreground) {
        if (foreground == -1) {
            int theme = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.accentColor = ThemeAttributes.toColor(ThemeAttributes.resolveThemeValue(this, theme));
            }
        } else {
            this.accentColor = foreground;
        }

        ImageView imagePlay = this.findViewById(R.id.play);
        if (imagePlay != null) {
            imagePlay.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imagePause = this.findViewById(R.id.pause);
        if (imagePause != null) {
            imagePause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textTimeCurrent = this.findViewById(R.id.time_current);
        if (textTimeCurrent != null) {
            textTimeCurrent.setTextColor(this.accentColor);
        }

        TextView textStatus = this.findViewById(R.id.status_text);
        if (textStatus != null) {
            textStatus.setTextColor(this.accentColor);
        }

        TextView textTimeTotal = this.findViewById(R.id.time_total);
        if (textTimeTotal != null) {
            textTimeTotal.setTextColor(this.accentColor);
        }

        TextView textTrack = this.findViewById(R.id.track_text);
        if (textTrack != null) {
            textTrack.setTextColor(this.accentColor);
        }

        TextView textDate = this.findViewById(R.id.date_text);
        if (textDate != null) {
            textDate.setTextColor(this.accentColor);
        }

    }

    /**
     * A background of -1 leaves the control and header backgrounds as they are. The foreground is
     * passed on either way.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != -1) {
            this.toolbarColor = background;
            LinearLayout controls = this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }

            LinearLayout episodeHeader = this.findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(foreground);
    }

    /**
     * Order matters here. The playlist is taken from Podcast5862_PlaylistManager before a track is
     * shown, the track comes from the saved trackIndex or else the intent's TRACK_INDEX, and only
     * then are the services bound and the receivers registered. syncWithService at the end does
     * nothing until audioService is set by its connection.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (this.playlist == null) {
            this.playlist = Podcast5862_PlaylistManager.getCachedPlaylist();
        }

        if (this.playlist != null) {
            if (this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        this.showTrack(index);
                    }
                }
            }
        }

        // Read on every start, so a preference change takes effect when the user returns from the
        // preferences screen.
        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds with the START action rather than PLAY, so connecting alone never begins playback.
        if (!this.audioBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            String action = "com.mivorio.dev137436.app280188.audio.action.START";
            Intent intent = new Intent(action, null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app280188.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheConnected && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            String action = "com.mivorio.dev137436.app280188.AudioCache.action.START";
            Intent intent = new Intent(action, null, this.getApplicationContext(), AudioCacheService.class);
            this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so there is exactly one registration per start.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app280188.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app280188.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app280188.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app280188.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app280188.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new Podcast5862_Episode.AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app280188.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app280188.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app280188.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app280188.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloadReceiver = new Podcast5862_Episode.FileDownloaderReceiver();
            if (this.downloadReceiver != null) {
                this.registerReceiver(this.downloadReceiver, filter);
            }
        }

        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app280188.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app280188.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app280188.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app280188.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app280188.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app280188.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new Podcast5862_Episode.AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.registerReceiver(this.cacheReceiver, filter);
            }
        }

        this.syncWithService();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Persists the cache state to this screen's cache file, directly when the cache service is
     * bound and otherwise through a SAVE_CACHE start request. It then releases the bindings and
     * receivers that onStart set up, and clears the cached status and seek bar views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.cacheService != null) {
            this.cacheService.saveCache("Podcast5862_cache.dat");
        } else {
            String action = "com.mivorio.dev137436.app280188.AudioCache.action.SAVE_CACHE";
            Intent intent = new Intent(action, null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev137436.app280188.extra.FILENAME", "Podcast5862_cache.dat");
            this.startService(intent);
        }

        // Unbinds even when only a bind was requested and no connection ever arrived, then resets
        // both flags so the next onStart binds again.
        if (this.audioBound || this.audioBindRequested) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBindRequested = false;
            this.audioService = null;
        }

        if (this.cacheConnected || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheConnected = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }

        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.downloadReceiver != null) {
            this.unregisterReceiver(this.downloadReceiver);
            this.downloadReceiver = null;
        }

        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        this.statusView = null;
        this.seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saved under "Track". onCreate reads it back, and onStart shows that track.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", this.trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            Playlist thisPlaylist = Podcast5862_PlaylistManager.getCachedPlaylist();
            if (thisPlaylist != null) {
                this.playlist = thisPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                this.showTrack(index);
            }
        }

    }

    /**
     * Wires the play and pause buttons and the surrounding button area to their click listeners,
     * and registers all three for the context menu, so a long press opens the play, download and
     * stream choices.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Podcast5862_activity_title);
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            this.registerForContextMenu(this.playButton);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        // Searches activity_000_classes first and hidden_activity_classes second, prefixing each
        // entry with the package name and comparing it with the fixed parent class name. The index
        // kept is the position within the array that matched. For example, a match at the third
        // entry of the second array gives 2.
        if (this.parentIndex == -1) {
            int[] classArrays = {R.array.activity_000_classes, R.array.hidden_activity_classes};
            int arrayCount = classArrays.length;

            for (int arrayIndex = 0; arrayIndex < arrayCount; ++arrayIndex) {
                int subArray = classArrays[arrayIndex];
                String[] classNames = this.getResources().getStringArray(subArray);
                String prefix = this.getPackageName() + ".";
                int classCount = classNames.length;

                for (int classIndex = 0; classIndex < classCount; ++classIndex) {
                    String className = classNames[classIndex];
                    String activityPath = prefix + className;
                    if ("com.mivorio.dev137436.app280188.Podcast5862".equals(activityPath)) {
                        this.parentIndex = classIndex;
                        break;
                    }
                }

                if (this.parentIndex != -1) {
                    break;
                }
            }
        }

        // Bundle.getInt returns 0 when "Track" is absent. The restored index is displayed by
        // onStart, which calls showTrack whenever trackIndex is not -1.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
        }

        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast5862_PlaylistManager.getCachedPlaylist();
                this.showTrack(index);
            }
        }

        AdHelper.setupAds(this, this.findViewById(R.id.contentAdLayout));
        // Makes the volume keys control the music stream while this screen is in front, even when
        // nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.applyToolbarColor(-1);
    }

    /**
     * Recomputed each time the menu is rebuilt. The goto item needs the same playlist in the
     * service and a current index that is neither -1 nor the shown track. The download items
     * follow the cache state and are hidden when downloadsEnabled is off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.gotoCurrentItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean visibility = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();
                this.gotoCurrentItem.setVisible(visibility && currentTrack != -1 && currentTrack != this.trackIndex);
            } else {
                this.gotoCurrentItem.setVisible(false);
            }
        }

        boolean visibility;
        if (downloadsEnabled && this.cacheService != null && this.playlist != null) {
            String path = this.getCurrentFile();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            visibility = item != null && item.isDownloadable() && !this.cacheService.isCached(path);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(visibility && this.canDownload(path));
            }

            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(visibility && this.isDownloadPending(path));
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(item != null && item.isDownloadable() && this.cacheService.isCached(this.getCurrentFile()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }

            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so that updateGotoItem and
     * updateMenuItems can toggle them later. The share item is removed unless shareEnabled is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Builds the list from scratch on each long press and only when both the cache service and the
     * playlist are present. A non-downloadable or already cached item gets play, pause and stop. A
     * downloadable item not yet in the cache gets the download, cancel and stream entries plus
     * pause and stop. Rewind and delete are appended after either set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.cacheService != null && this.playlist != null) {
                AudioItem item = this.playlist.getItem(this.trackIndex);
                if (item == null || !item.isDownloadable() || this.cacheService.isCached(this.getCurrentFile())) {
                    if (this.audioService != null) {
                        if (!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }

                        if (this.isCurrentTrackActive() && this.audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }

                        if (this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else if (!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (downloadsEnabled && this.canDownload(this.getCurrentFile())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (this.isDownloadPending(this.getCurrentFile())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState state;
                    // Stream is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused. A QUEUED or CANCELLED file can still be
                    // streamed.
                    boolean canStream = this.cacheService != null && (state = this.cacheService.getStatus(this.getCurrentFile())) != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED;
                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    if (this.audioService != null) {
                        if (this.isCurrentTrackActive() && this.audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }

                        if (this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }

                // Rewind is offered only when the seek bar has moved past 0.
                if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                if (this.cacheService.isCached(this.getCurrentFile())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }

    }

    /**
     * Handles the numeric ids added in onCreateContextMenu. Download and delete fall back to start
     * requests to AudioCacheService when the cache service is not bound, while cancel needs the
     * bound service and does nothing otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        String action;
        Intent intent;
        switch (item.getItemId()) {
            case 11: // download-and-play
                if (this.cacheService != null) {
                    this.cacheService.startDownload(this.getCurrentFile(), false, true);
                } else {
                    action = "com.mivorio.dev137436.app280188.AudioCache.action.DOWNLOAD";
                    intent = new Intent(action, null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", this.getCurrentFile());
                    intent.putExtra("com.mivorio.dev137436.app280188.extra.AUTOPLAY", true);
                    this.startService(intent);
                }

                this.getActivityTitleForAnalytics();
                break;
            case 12: // download
                if (this.cacheService != null) {
                    this.cacheService.startDownload(this.getCurrentFile(), false, false);
                } else {
                    action = "com.mivorio.dev137436.app280188.AudioCache.action.DOWNLOAD";
                    intent = new Intent(action, null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", this.getCurrentFile());
                    intent.putExtra("com.mivorio.dev137436.app280188.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                break;
            case 13: // cancel-download
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFile());
                }
                break;
            case 14: // stream
                this.playItem(PlayMode.STREAM);
                this.getActivityTitleForAnalytics();
                break;
            case 15: // play
                this.playItem(this.playerMode);
                this.getActivityTitleForAnalytics();
                break;
            case 16: // pause
                if (this.isCurrentTrackActive()) {
                    this.pausePlayback();
                }
                break;
            case 17: // stop
                if (this.isPlaylistActive()) {
                    action = "com.mivorio.dev137436.app280188.audio.action.STOP";
                    intent = new Intent(action, null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }
                break;
            // Seeks the service to 0 and clears the remembered position of the playlist's current
            // item, which can differ from the shown one. The bar and the time text reset only when
            // the shown track is the active one.
            case 18: // rewind
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setPosition(currentItem.uri, 0);
                        }
                    }

                    SeekBar bar = this.getSeekBar();
                    if (bar != null && this.isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                break;
            case 19: // delete
                if (this.cacheService != null) {
                    this.cacheService.deleteItem(this.getCurrentFile());
                } else {
                    action = "com.mivorio.dev137436.app280188.AudioCache.action.DELETE";
                    intent = new Intent(action, null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", this.getCurrentFile());
                    this.startService(intent);
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Mirrors the context-menu actions for the options menu and adds stop, goto-current, share and
     * preferences.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String action;
        Intent intent;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (this.isPlaylistActive()) {
                    action = "com.mivorio.dev137436.app280188.audio.action.STOP";
                    intent = new Intent(action, null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }
                break;
            case R.id.download:
                if (this.cacheService != null) {
                    this.cacheService.startDownload(this.getCurrentFile(), false, false);
                } else {
                    action = "com.mivorio.dev137436.app280188.AudioCache.action.DOWNLOAD";
                    intent = new Intent(action, null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", this.getCurrentFile());
                    intent.putExtra("com.mivorio.dev137436.app280188.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                break;
            case R.id.cancel_download:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFile());
                }
                break;
            // Jumps the screen to the track the playlist marks as current, or shows a toast when
            // there is none or no playlist.
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    int currentTrack = this.playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        this.showTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.rewind:
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setPosition(currentItem.uri, 0);
                        }
                    }

                    SeekBar bar = this.getSeekBar();
                    if (bar != null && this.isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.delete:
                if (this.cacheService != null) {
                    this.cacheService.deleteItem(this.getCurrentFile());
                } else {
                    action = "com.mivorio.dev137436.app280188.AudioCache.action.DELETE";
                    intent = new Intent(action, null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", this.getCurrentFile());
                    this.startService(intent);
                }
                break;
            // Builds the shared text as the title, then the non-empty parts among artist, album
            // and formatted date in parentheses, then the item uri. For example, a title "Ep 5"
            // with an artist "A" and no album or date gives "Ep 5 (A) " plus the uri. Without a
            // playlist the activity title is shared, and with a playlist but no item at trackIndex
            // the text is empty.
            case R.id.share:
                String toShare = "";
                String toSharePref = this.getTitle().toString();
                if (this.playlist != null) {
                    AudioItem showing = this.playlist.getItem(this.trackIndex);
                    if (showing != null) {
                        toShare = showing.title;
                        String artist = showing.artist;
                        String album = showing.album;
                        String recorded = showing.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasRecorded = recorded != null && recorded.length() > 0;
                        if (hasArtist || hasAlbum || hasRecorded) {
                            toShare += " (";
                            if (hasArtist) {
                                toShare += artist;
                                if (hasAlbum) {
                                    toShare += ", " + album;
                                }

                                // A date that DateUtils2 cannot parse is left out silently, so the
                                // parentheses may hold only the artist and album.
                                if (hasRecorded) {
                                    Date date = DateUtils2.parse(recorded);
                                    if (date != null) {
                                        String formatted = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        toShare = toShare + ", " + formatted;
                                    }
                                }
                            } else if (hasAlbum) {
                                toShare += album;
                                if (hasRecorded) {
                                    Date date = DateUtils2.parse(recorded);
                                    if (date != null) {
                                        String formatted = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        toShare = toShare + ", " + formatted;
                                    }
                                }
                            } else if (hasRecorded) {
                                Date date = DateUtils2.parse(recorded);
                                if (date != null) {
                                    String formatted = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    toShare = toShare + formatted;
                                }
                            }

                            toShare = toShare + ")";
                        }

                        toShare = toShare + " ";
                        toShare = toShare + showing.uri;
                    }
                } else {
                    toShare = toSharePref;
                }

                Intent sharing = new Intent(Intent.ACTION_SEND);
                sharing.setType("text/plain");
                String shareText = this.getString(R.string.listening_to, toShare);
                sharing.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(sharing);
                break;
            case R.id.preferences:
                Intent settingsIntent = new Intent(this, PodcastPreferences.class);
                this.startActivity(settingsIntent);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Writes free text that is not a CacheItem.CacheState label, such as buffering, download
     * progress or error messages.
     */
    private void setStatusText(String text) {
        if (this.statusView == null) {
            this.statusView = this.findViewById(R.id.status_text);
        }

        if (this.statusView != null) {
            this.statusView.setText(text);
        }

    }

    /**
     * Looks the seek bar up again on every call and does nothing until both the bar and the audio
     * service exist. For the active track, it takes the maximum, position and total from the
     * service and starts the one-second progress poll if playing. For any other track, it shows
     * the position the cache remembers. It also installs the drag listener and sets the buttons.
     */
    private void syncWithService() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean isTrackActive = false;
            if (this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex) {
                isTrackActive = true;
            }

            if (this.audioService.hasPlayer() && isTrackActive) {
                this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }

                int duration = this.audioService.getDuration();
                if (duration > 0) {
                    this.setTotalTime(TimeFormatter.format(duration));
                } else {
                    this.setTotalTime("0:00");
                }

                if (this.audioService.isPlaying()) {
                    // Starts the poll in progressRunnable. The runnable reschedules itself only
                    // while the service keeps playing.
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                AudioItem item = null;
                if (this.playlist != null) {
                    item = this.playlist.getItem(this.trackIndex);
                }

                if (this.cacheService != null && item != null) {
                    int position = this.cacheService.getPosition(item.uri);
                    if (position > 0) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                // Only drags by the user count. The service seeks only when this track is the
                // active one, but the cache always records the position, so a later play starts
                // from it through getSeekPosition.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Podcast5862_Episode.this.audioService != null) {
                        boolean isTrackActive = false;
                        if (Podcast5862_Episode.this.playlist != null && Podcast5862_Episode.this.playlist.isSamePlaylist(Podcast5862_Episode.this.audioService.getPlaylist()) && Podcast5862_Episode.this.audioService.currentIndex == Podcast5862_Episode.this.trackIndex) {
                            isTrackActive = true;
                        }

                        if (isTrackActive) {
                            Podcast5862_Episode.this.audioService.seekTo(progress);
                        }

                        Podcast5862_Episode.this.setCurrentTime(TimeFormatter.format(progress));
                        if (Podcast5862_Episode.this.cacheService != null) {
                            Podcast5862_Episode.this.cacheService.setPosition(Podcast5862_Episode.this.getCurrentFile(), progress);
                        }
                    }

                }
            });
            // Shows the pause button only when the service plays this exact track, not another
            // episode of the same playlist.
            this.updateButtons(this.audioService.isPlaying() && isTrackActive);
        }

    }

    /**
     * The play action, bound to the play button and, when not playing, to the button area. It uses
     * the preferred playerMode.
     */
    private final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View v) {
            Podcast5862_Episode.this.playItem(Podcast5862_Episode.this.playerMode);
            Podcast5862_Episode.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * The pause action, bound to the pause button and, while playing, to the button area.
     */
    private final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View v) {
            Podcast5862_Episode.this.pausePlayback();
        }
    }

    /**
     * Moves the bar and the time text to the service position once a second for the shown track.
     * The chain ends when the service stops playing, and syncWithService starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (Podcast5862_Episode.this.seekBar != null && Podcast5862_Episode.this.audioService != null && (Podcast5862_Episode.this.audioService.isPlaying() || Podcast5862_Episode.this.audioService.isPaused())) {
                boolean isCurrent = false;
                if (Podcast5862_Episode.this.playlist != null && Podcast5862_Episode.this.playlist.isSamePlaylist(Podcast5862_Episode.this.audioService.getPlaylist()) && Podcast5862_Episode.this.audioService.currentIndex == Podcast5862_Episode.this.trackIndex) {
                    isCurrent = true;
                }

                if (isCurrent) {
                    int position = Podcast5862_Episode.this.audioService.getPosition();
                    if (position > 0) {
                        Podcast5862_Episode.this.seekBar.setProgress(position);
                        Podcast5862_Episode.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Podcast5862_Episode.this.seekBar.setProgress(0);
                        Podcast5862_Episode.this.setCurrentTime("0:00");
                    }
                }

                if (Podcast5862_Episode.this.audioService.isPlaying()) {
                    Podcast5862_Episode.this.seekBar.postDelayed(this, 1000L);
                }
            }

        }
    };

    /**
     * Reads the service from the binder's reference and reconciles playlists. An empty service
     * playlist receives this one. An equal one is adopted so both sides share the same instance. A
     * different one is replaced only when the service is not preparing, playing or paused, so
     * another screen's playback is never cut off.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Podcast5862_Episode.this.audioService = (AudioService) binder.serviceRef.get();
            if (Podcast5862_Episode.this.audioService != null) {
                Podcast5862_Episode.this.audioBound = true;
                Podcast5862_Episode.this.syncWithService();
                if (Podcast5862_Episode.this.playlist != null) {
                    Playlist servicePlaylist = Podcast5862_Episode.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Podcast5862_Episode.this.audioService.setPlaylist(Podcast5862_Episode.this.playlist);
                        Podcast5862_Episode.this.audioService.playerType = 2;
                    } else if (Podcast5862_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast5862_Episode.this.playlist = servicePlaylist;
                    } else if (servicePlaylist.playerState != AudioService.PlaybackState.Preparing && servicePlaylist.playerState != AudioService.PlaybackState.Playing && servicePlaylist.playerState != AudioService.PlaybackState.Paused) {
                        Podcast5862_Episode.this.audioService.setPlaylist(Podcast5862_Episode.this.playlist);
                        Podcast5862_Episode.this.audioService.playerType = 2;
                    }

                    Podcast5862_Episode.this.supportInvalidateOptionsMenu();
                    // Restarts the blink when the service is paused on the shown track, because
                    // the pause happened while this screen was not listening.
                    if (Podcast5862_Episode.this.audioService != null && Podcast5862_Episode.this.playlist.getCurrentIndex() == Podcast5862_Episode.this.trackIndex && Podcast5862_Episode.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        AudioItem file = Podcast5862_Episode.this.playlist.getCurrentItem();
                        if (file != null && file.isSameAs(Podcast5862_Episode.this.audioService.getCurrentItem())) {
                            Podcast5862_Episode.this.startBlinking();
                        }
                    }
                } else {
                    Playlist servicePlaylist = Podcast5862_Episode.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast5862_Episode.this.audioService.playerType == 2) {
                        String thisClassName = Podcast5862_Episode.this.getClass().getName();
                        if (thisClassName.equals(servicePlaylist.className) || thisClassName.contains(servicePlaylist.classHint)) {
                            Podcast5862_Episode.this.playlist = servicePlaylist;
                            Podcast5862_Episode.this.showTrack(Podcast5862_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }

        }

        // Leaves audioBindRequested set, so onStart does not bind again while the system
        // reconnects, and onStop still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Podcast5862_Episode.this.audioBound = false;
            Podcast5862_Episode.this.audioService = null;
        }
    };
    /**
     * Points the cache service at this screen's cache file before any lookups. It then refreshes
     * the status and menus for the shown item, and restores the remembered position only when the
     * item is not the active track, whose live position comes from the audio service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Podcast5862_Episode.this.cacheService = (AudioCacheService) binder.serviceRef.get();
            Podcast5862_Episode.this.cacheConnected = true;
            if (Podcast5862_Episode.this.cacheService != null) {
                Podcast5862_Episode.this.cacheService.switchCacheFile("Podcast5862_cache.dat");
                if (Podcast5862_Episode.this.playlist != null) {
                    AudioItem file = Podcast5862_Episode.this.playlist.getItem(Podcast5862_Episode.this.trackIndex);
                    if (file != null) {
                        Podcast5862_Episode.this.updateStatus(file.uri);
                        boolean isCurrent = false;
                        if (Podcast5862_Episode.this.audioService != null && Podcast5862_Episode.this.playlist.isSamePlaylist(Podcast5862_Episode.this.audioService.getPlaylist()) && Podcast5862_Episode.this.audioService.currentIndex == Podcast5862_Episode.this.trackIndex) {
                            isCurrent = true;
                        }

                        if (!isCurrent) {
                            Podcast5862_Episode.this.updateProgressFor(file.uri);
                        }
                    }

                    Podcast5862_Episode.this.updateMenuItems();
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Podcast5862_Episode.this.cacheConnected = false;
            Podcast5862_Episode.this.cacheService = null;
        }
    };

    /**
     * Handles broadcasts from AudioService. State changes apply only when they carry this screen's
     * player type and match the shown track, position updates only when the file matches, a track
     * change shows the new index, and an error marks the status. Now-playing text is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String targetFile;
            if ("com.mivorio.dev137436.app280188.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.STATE");
                boolean isValidState = false;
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app280188.extra.PLAYER_TYPE", 0);
                AudioItem currentFile = intent.getParcelableExtra("com.mivorio.dev137436.app280188.extra.CURRENT_ITEM");
                // A state is accepted only when the playlist's current index equals the shown
                // track and the broadcast's item is that same item. Anything else is treated as
                // belonging to another episode.
                if (playerType == 2 && Podcast5862_Episode.this.playlist != null && currentFile != null) {
                    if (Podcast5862_Episode.this.playlist.getCurrentIndex() == Podcast5862_Episode.this.trackIndex && currentFile.isSameAs(Podcast5862_Episode.this.playlist.getCurrentItem())) {
                        isValidState = true;
                    }
                }

                if (isValidState) {
                    // valueOf throws if the STATE extra is missing or names no PlaybackState
                    // constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    Podcast5862_Episode.this.updateButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        Podcast5862_Episode.this.syncWithService();
                        Podcast5862_Episode.this.stopBlinking();
                        Podcast5862_Episode.this.setStatus(Podcast5862_Episode.this.resolveState(Podcast5862_Episode.this.getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        Podcast5862_Episode.this.startBlinking();
                        Podcast5862_Episode.this.setStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        Podcast5862_Episode.this.resetSeekBar();
                        Podcast5862_Episode.this.stopBlinking();
                        Podcast5862_Episode.this.setStatus(Podcast5862_Episode.this.resolveState(Podcast5862_Episode.this.getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        Podcast5862_Episode.this.stopBlinking();
                        if (Podcast5862_Episode.this.playlist != null) {
                            AudioItem currItem = Podcast5862_Episode.this.playlist.getItem(Podcast5862_Episode.this.trackIndex);
                            if (currItem != null && currItem.isDownloadable() && (Podcast5862_Episode.this.cacheService == null || !Podcast5862_Episode.this.cacheService.isCached(currItem.uri))) {
                                Podcast5862_Episode.this.setStatusText(Podcast5862_Episode.this.getString(R.string.buffering));
                            }
                        }
                    }

                    if (state == AudioService.PlaybackState.Playing) {
                        Podcast5862_Episode.this.updateGotoItem();
                    }
                } else {
                    // A state for a different item leaves this episode looking stopped: the bar is
                    // reset, the play button shown and the blink stopped.
                    Podcast5862_Episode.this.resetSeekBar();
                    Podcast5862_Episode.this.updateButtons(false);
                    Podcast5862_Episode.this.stopBlinking();
                }
            } else if ("com.mivorio.dev137436.app280188.broadcast.POSITION_CHANGED".equals(action)) {
                targetFile = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.FILE");
                if (Podcast5862_Episode.this.isCurrentFile(targetFile)) {
                    // Moves the bar and the time text and also stores the position in the cache,
                    // so the episode reopens at the same spot.
                    int position = intent.getIntExtra("com.mivorio.dev137436.app280188.extra.SEEK_POSITION", 0);
                    if (Podcast5862_Episode.this.getSeekBar() != null) {
                        Podcast5862_Episode.this.seekBar.setProgress(position);
                        Podcast5862_Episode.this.setCurrentTime(TimeFormatter.format(position));
                    }

                    if (Podcast5862_Episode.this.cacheService != null) {
                        Podcast5862_Episode.this.cacheService.setPosition(targetFile, position);
                    }
                }
            } else if (!"com.mivorio.dev137436.app280188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.mivorio.dev137436.app280188.broadcast.TRACK_CHANGED".equals(action)) {
                    int newTrackIndex = intent.getIntExtra("com.mivorio.dev137436.app280188.extra.TRACK_INDEX", -1);
                    // A repeat of the shown index is ignored. A missing extra gives -1, which
                    // showTrack ignores whenever getItem returns null for it.
                    if (newTrackIndex != Podcast5862_Episode.this.trackIndex) {
                        Podcast5862_Episode.this.showTrack(newTrackIndex);
                    }
                } else if ("com.mivorio.dev137436.app280188.broadcast.ERROR".equals(action))
                {
                    if (Podcast5862_Episode.this.audioService != null) {
                        Podcast5862_Episode.this.setStatus(CacheItem.CacheState.ERROR);
                    }
                }
            }

        }
    }

    /**
     * Handles broadcasts from AudioCacheService for the shown file. DOWNLOADED and
     * ALREADY_IN_CACHE share the last branch, which hides the download bar and either starts
     * playback or marks the item downloaded. Deleted, cancelled, error and status-change events
     * update the status line and menus.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String targetFile;
            if ("com.mivorio.dev137436.app280188.AudioCache.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.FILENAME");
                if (file != null && file.equals("Podcast5862_cache.dat")) {
                    Podcast5862_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app280188.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                targetFile = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.FROM_URI");
                if (targetFile != null && targetFile.length() > 0 && targetFile.equals(Podcast5862_Episode.this.getCurrentFile())) {
                    Podcast5862_Episode.this.updateMenuItems();
                }
            } else if (!"com.mivorio.dev137436.app280188.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev137436.app280188.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.mivorio.dev137436.app280188.AudioCache.broadcast.DELETED".equals(action)) {
                    targetFile = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.FROM_URI");
                    if (targetFile != null && targetFile.length() > 0 && targetFile.equals(Podcast5862_Episode.this.getCurrentFile())) {
                        Podcast5862_Episode.this.setStatusText(context.getString(R.string.status_deleted));
                        if (Podcast5862_Episode.this.handler != null) {
                            // After 4500 ms the deleted notice is replaced with the current state:
                            // playing or paused from the audio service, or else the cache status.
                            // Menus are refreshed at the same time.
                            Podcast5862_Episode.this.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (Podcast5862_Episode.this.audioService != null) {
                                        if (Podcast5862_Episode.this.audioService.isPlaying()) {
                                            Podcast5862_Episode.this.setStatus(CacheItem.CacheState.PLAYING);
                                        } else if (Podcast5862_Episode.this.audioService.isPaused()) {
                                            Podcast5862_Episode.this.setStatus(CacheItem.CacheState.PAUSED);
                                        } else if (Podcast5862_Episode.this.cacheService != null) {
                                            Podcast5862_Episode.this.setStatus(Podcast5862_Episode.this.cacheService.getStatus(Podcast5862_Episode.this.getCurrentFile()));
                                        }
                                    } else if (Podcast5862_Episode.this.cacheService != null) {
                                        Podcast5862_Episode.this.setStatus(Podcast5862_Episode.this.cacheService.getStatus(Podcast5862_Episode.this.getCurrentFile()));
                                    }

                                    Podcast5862_Episode.this.updateMenuItems();
                                }
                            }, 4500L);
                        }

                        Toast.makeText(Podcast5862_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                } else if ("com.mivorio.dev137436.app280188.AudioCache.broadcast.CANCELLED".equals(action)) {
                    // The cancelled event is matched against the FILENAME extra rather than
                    // FROM_URI.
                    targetFile = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.FILENAME");
                    if (targetFile != null && targetFile.length() > 0 && targetFile.equals(Podcast5862_Episode.this.getCurrentFile())) {
                        Podcast5862_Episode.this.setStatus(CacheItem.CacheState.CANCELLED);
                        Podcast5862_Episode.this.updateMenuItems();
                    }
                } else if ("com.mivorio.dev137436.app280188.AudioCache.broadcast.ERROR".equals(action)) {
                    targetFile = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.FILE");
                    if (targetFile != null && targetFile.length() > 0 && targetFile.equals(Podcast5862_Episode.this.getCurrentFile())) {
                        String message = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Podcast5862_Episode.this.setStatusText(context.getString(R.string.error_message, message));
                        } else {
                            Podcast5862_Episode.this.setStatus(CacheItem.CacheState.ERROR);
                        }

                        Podcast5862_Episode.this.updateMenuItems();
                    }
                } else if ("com.mivorio.dev137436.app280188.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    targetFile = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.FILE");
                    if (targetFile != null && targetFile.length() > 0 && targetFile.equals(Podcast5862_Episode.this.getCurrentFile())) {
                        String statusString = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.STATUS");
                        if (statusString != null) {
                            // valueOf throws if the STATUS extra is not a CacheItem.CacheState
                            // name. A missing extra is skipped.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                            Podcast5862_Episode.this.setStatus(status);
                            Podcast5862_Episode.this.updateMenuItems();
                        }
                    }
                }
            } else {
                targetFile = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.FROM_URI");
                if (targetFile != null && targetFile.length() > 0 && targetFile.equals(Podcast5862_Episode.this.getCurrentFile())) {
                    if (Podcast5862_Episode.this.downloadProgress == null) {
                        Podcast5862_Episode.this.downloadProgress = Podcast5862_Episode.this.findViewById(R.id.download_progress);
                    }

                    if (Podcast5862_Episode.this.downloadProgress != null) {
                        Podcast5862_Episode.this.downloadProgress.setVisibility(View.GONE);
                    }

                    Podcast5862_Episode.this.updateMenuItems();
                    // The DOWNLOADED broadcast carries AUTOPLAY from the download request. When it
                    // is set, the item is marked PLAYING and a PLAY action starts it at the shown
                    // track, without a SEEK_TO extra.
                    if (intent.getBooleanExtra("com.mivorio.dev137436.app280188.extra.AUTOPLAY", false)) {
                        String playAction = "com.mivorio.dev137436.app280188.audio.action.PLAY";
                        Intent playIntent = new Intent(playAction, null, Podcast5862_Episode.this.getApplicationContext(), AudioService.class);
                        Podcast5862_Episode.this.setStatus(CacheItem.CacheState.PLAYING);
                        if (targetFile != null && Podcast5862_Episode.this.cacheService != null && Podcast5862_Episode.this.playlist != null) {
                            // -1 marks an unbound audio service. In that case only the state is
                            // stored, and the cache's remembered position stays as it was.
                            int msec = -1;
                            if (Podcast5862_Episode.this.audioService != null) {
                                msec = Podcast5862_Episode.this.audioService.getPosition();
                            }

                            if (msec != -1) {
                                Podcast5862_Episode.this.cacheService.setItemState(targetFile, msec, CacheItem.CacheState.PLAYING);
                            } else {
                                Podcast5862_Episode.this.cacheService.setStatus(targetFile, CacheItem.CacheState.PLAYING);
                            }
                        }

                        playIntent.putExtra("com.mivorio.dev137436.app280188.extra.TRACK_INDEX", Podcast5862_Episode.this.trackIndex);
                        playIntent.putExtra("com.mivorio.dev137436.app280188.extra.PLAYER_TYPE", 2);
                        Podcast5862_Episode.this.startAndBind(playIntent);
                    } else {
                        Podcast5862_Episode.this.setStatus(CacheItem.CacheState.DOWNLOADED);
                        if (targetFile != null && Podcast5862_Episode.this.cacheService != null && Podcast5862_Episode.this.playlist != null) {
                            int msec = -1;
                            if (Podcast5862_Episode.this.audioService != null) {
                                msec = Podcast5862_Episode.this.audioService.getPosition();
                            }

                            if (msec != -1) {
                                Podcast5862_Episode.this.cacheService.setItemState(targetFile, msec, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                Podcast5862_Episode.this.cacheService.setStatus(targetFile, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles download progress, cancellation and errors from the file downloader, but only for
     * the shown file. Each event refreshes the status line, the download bar and the menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String targetFile;
            if ("com.mivorio.dev137436.app280188.FileDownloader.broadcast.PROGRESS".equals(action)) {
                targetFile = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.FROM_URI");
                if (targetFile != null && targetFile.length() > 0 && targetFile.equals(Podcast5862_Episode.this.getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app280188.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app280188.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status shows progress against the total, and the bar
                    // works in TimeFormatter.toProgressUnits so byte counts fit an int. The bar
                    // hides once progress reaches the total. With an unknown total, only the byte
                    // count is shown and the bar is left alone.
                    if (totalBytes > 0L) {
                        String info = TimeFormatter.progress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        Podcast5862_Episode.this.setStatusText(info);
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int total = TimeFormatter.toProgressUnits(totalBytes);
                        if (Podcast5862_Episode.this.downloadProgress == null) {
                            Podcast5862_Episode.this.downloadProgress = Podcast5862_Episode.this.findViewById(R.id.download_progress);
                        }

                        if (Podcast5862_Episode.this.downloadProgress != null) {
                            Podcast5862_Episode.this.downloadProgress.setMax(total);
                            Podcast5862_Episode.this.downloadProgress.setProgress(progress);
                            Podcast5862_Episode.this.downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String info = TimeFormatter.progress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        Podcast5862_Episode.this.setStatusText(info);
                    }

                    Podcast5862_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app280188.FileDownloader.broadcast.CANCELLED".equals(action)) {
                targetFile = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.FROM_URI");
                if (targetFile != null && targetFile.length() > 0 && targetFile.equals(Podcast5862_Episode.this.getCurrentFile())) {
                    Podcast5862_Episode.this.setStatus(CacheItem.CacheState.CANCELLED);
                    if (Podcast5862_Episode.this.downloadProgress == null) {
                        Podcast5862_Episode.this.downloadProgress = Podcast5862_Episode.this.findViewById(R.id.download_progress);
                    }

                    if (Podcast5862_Episode.this.downloadProgress != null) {
                        Podcast5862_Episode.this.downloadProgress.setVisibility(View.GONE);
                    }

                    Podcast5862_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app280188.FileDownloader.broadcast.ERROR".equals(action)) {
                targetFile = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.FROM_URI");
                if (targetFile != null && targetFile.length() > 0 && targetFile.equals(Podcast5862_Episode.this.getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Podcast5862_Episode.this.setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        Podcast5862_Episode.this.setStatus(CacheItem.CacheState.ERROR);
                    }

                    if (Podcast5862_Episode.this.downloadProgress == null) {
                        Podcast5862_Episode.this.downloadProgress = Podcast5862_Episode.this.findViewById(R.id.download_progress);
                    }

                    if (Podcast5862_Episode.this.downloadProgress != null) {
                        Podcast5862_Episode.this.downloadProgress.setVisibility(View.GONE);
                    }

                    Podcast5862_Episode.this.updateMenuItems();
                }
            }

        }
    }
}
