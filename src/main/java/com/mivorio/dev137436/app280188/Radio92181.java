/*
 * Runs a radio playlist screen: it lists the stations in a RecyclerView and drives playback
 * through a bound AudioService by starting that service with play, pause, stop, next and previous
 * action intents. The shared `playlist` field is either built at once from four resource arrays
 * or, when expandable, loaded, expanded and saved as Radio92181_playlist.json by
 * Radio92181_PlaylistManager, which answers through PlaylistManagerReceiver. onStart binds the
 * service and registers three receivers; onStop saves the playlist file, unbinds and unregisters
 * them, so playback UI updates arrive only between those calls. Service broadcasts keep the title,
 * timer, seek bar and play/pause buttons in step, while a context menu offers sharing, a track
 * info dialog (ids 3 and 2) and sound settings gated by permission requests.
 */
package com.mivorio.dev137436.app280188;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and for the list adapter's row clicks and
 * row context menus, so all user input reaches the methods below.
 */
public class Radio92181 extends MivorioActivity implements View.OnClickListener, ListItemListeners.ItemClickListener, ListItemListeners.ItemContextMenuListener, AudioListAdapter.AdapterClickListener, AudioListAdapter.AdapterContextMenuListener {
    /**
     * Static, so one checker serves every instance; isParentReachable is its only user here.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    private static boolean initialized = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCache trackCache;
    /**
     * Background pass that checks cache entries against files and playback state; onStop cancels
     * it and drops the reference.
     */
    private CacheRefreshTask cacheRefreshTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Filled from the binder in audioServiceConnection and cleared in onDestroy. Binding is
     * asynchronous, so code here checks it for null, directly or through isPlayingPlaylist, before
     * use.
     */
    private AudioService audioService;
    /**
     * Filled when audioCacheConnection connects; while it is null, the cache actions fall back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * True when the resource track list must be expanded by the playlist manager; only then is the
     * playlist loaded from and saved to the JSON file, and onRestart and onStop act on it.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets it false; when true, the first refreshPlaylistView or service connection that
     * can act plays row 0 and clears it, so auto play happens once.
     */
    private boolean autoPlayOnLoad;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; it is saved across recreation and compared with the
     * no_track string to decide whether the title is blanked on stop.
     */
    private String statusText;
    /**
     * True while the track info dialog (id 2) is open; its OK and cancel handlers clear it.
     * Together with gettingTrackItem it makes onCreate load the saved playlist with a maximum age
     * of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The trackInfo fields are written by showTrackInfo, read by onPrepareDialog for dialog 2, and
     * carried through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set by the context menu before dialog 3 opens and cleared
     * when the lookup ends, fails or is cancelled.
     */
    AudioItem gettingTrackItem;
    /**
     * Scroll offset of the info text; onSaveInstanceState reads it from the dialog and
     * onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    /**
     * The running info lookup; onDestroy and the progress dialog's cancel handler cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    /**
     * -1 means not yet looked up; onCreate fills it, and it selects the app name used as fallback
     * share text.
     */
    int dashboardIndex = -1;
    /**
     * Held only while the menu shows a refresh item; null otherwise, which makes
     * startRefreshAnimation defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation asked for before the options menu existed, so
     * onCreateOptionsMenu can start it; it is also kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * One Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors, which tints the play, pause and stop icons and the title and
     * time texts with it.
     */
    private int accentColor = 0xdfffffff;
    private int textColor = 0xdfffffff;

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    /**
     * serviceBound turns true only in onServiceConnected; serviceBindRequested marks a bindService
     * call already made, so onStart and playTrackAt do not bind twice. onStop unbinds when either
     * is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * With these defaults, onCreateItemContextMenu adds no ringtone, notification or alarm
     * entries, while share stays on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Created with the activity, so posted runnables run on the thread that built it; used to open
     * and close dialogs from lookup callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Gives "radio_event": "Radio" lowercased followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Blink on/off flag
    private boolean blinkOn = false;

    // Blink timer, toggles the time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time text's visibility; blinkOn starts false, so the first tick
        // hides the text and the next one shows it.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Stores the first fully visible row as "listIndex" in this activity's preferences;
     * refreshPlaylistView scrolls back to it. With no fully visible row, NO_POSITION becomes row
     * 0.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // playerState is read without a null check, so it must be set before
                        // this runs; playerState and currentTrack are written only when a playlist
                        // exists.
                        AudioService.PlaybackState state = playlist.playerState;
                        editor.putString("playerState", state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds a playlist with no tracks but the fixed id and settings, registers it with the
     * manager, then asks the manager service to EXPAND it from the four resource ids passed as
     * extras and save the result; the outcome comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev137436.app280188.Radio92181.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio92181_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Radio92181/radio_playlist_280188_137436_92181";
        int filesResId = R.array.Radio92181_track_files;
        int titlesResId = R.array.Radio92181_track_titles;
        int descriptionsResId = R.array.Radio92181_track_descriptions;
        int trackTypesResId = R.array.Radio92181_track_types;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = this.getClass().getName();
        Playlist playlist = builder.build();

        // Registered before startService, because the intent carries only resource ids and the
        // filename, not the playlist.
        Radio92181_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.FILES_RES_ID", filesResId);
        intent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        intent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        intent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);

        intent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.FILENAME", "Radio92181_playlist.json");
        // Asks the manager to write the expanded playlist to the JSON file as well.
        intent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows progress in the refresh item until stopRefreshAnimation runs on PLAYLIST_EXPANDED
        // or ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * The playlist itself goes to the manager through the static setCurrentPlaylist; the SAVE
     * intent names only the file, so both steps must happen before the service handles it.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev137436.app280188.Radio92181.PlaylistManager.action.SAVE", null, Radio92181.this, Radio92181_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.FILENAME", "Radio92181_playlist.json");
        Radio92181_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the JSON file, with maxMseconds as its maximum age; onCreate passes
     * 0 or one day (24*60*60*1000 = 86,400,000 ms). A PLAYLIST_NOT_LOADED answer leads to
     * loadPlaylistFromResources.
     */
    private void loadSavedPlaylist(long maxMseconds) {
        Intent intent = new Intent("com.mivorio.dev137436.app280188.Radio92181.PlaylistManager.action.LOAD", null, Radio92181.this, Radio92181_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.FILENAME", "Radio92181_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMseconds);
        startService(intent);
    }

    /**
     * The first call creates the adapter over the current playlist; later calls hand the new
     * playlist to the existing adapter. Then the list returns to the saved "listIndex" row.
     * Nothing happens before onCreate has set recyclerView.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio92181));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Auto play starts row 0 only when the service is stopped, or paused on another
            // playlist; a paused track of this same playlist is left alone. The flag is cleared
            // either way.
            if (autoPlayOnLoad && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayOnLoad = false;
            }
        }
    }

    /**
     * Marks the row current, then sends the service's play action with TRACK_INDEX. Needs
     * recyclerView, so it may run only after onCreate. The row must resolve through the adapter;
     * otherwise nothing is sent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Player type 3 is the value this screen gives the service everywhere it hands
                // over a playlist.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app280188.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached view makes updatePlaybackUi fetch the now playing text again
                // and look the view up anew.
                trackTitleView = null;
                // When not yet bound, the bind callback refreshes the UI; when bound, the UI is
                // refreshed at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Acts only when the service plays this playlist. A position of -1 shows "0:00"; while
     * playing, progressUpdater is scheduled to tick one second later.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title is fetched only when the view reference is null, which happens
                    // first after playTrackAt or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Expanding the action view shows its progress; without a menu item yet, the flag asks
     * onCreateOptionsMenu to do it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets the order on the activity's playlist and on the service's playlist, which can be
     * different objects, then stores it under PLAYLIST_MODE in the shared AudioActivity
     * preferences. Menu callers pass a null message and get no toast; the shuffle indicator passes
     * one.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String message) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
        }
        SharedPreferences prefs = Radio92181.this.getSharedPreferences("com.mivorio.dev137436.app280188.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaybackOrder for repeat mode, stored under REPEAT_MODE; the service is
     * told through setRepeatMode rather than through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = Radio92181.this.getSharedPreferences("com.mivorio.dev137436.app280188.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True only when both objects exist and the service's playlist has the same identity as ours;
     * most playback UI updates are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Null or empty URIs are rejected before the cache service is asked for a path.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Looks the time view up lazily, so calls made before the controls exist do nothing.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service plays and stops by itself once it does
     * not. A position of -1 shows "0:00". With a seek bar it posts through the seek bar, otherwise
     * through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio92181_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared checker with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Negative positions, such as NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id picks the action and its item id carries the row position, which
     * onContextItemSelected reads back. The info entry appears only for a row with an item; the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns true for any group handled below and lets super handle other menu items and
     * NO_POSITION ids.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        // Each context entry carries the row position as its id, set in onCreateItemContextMenu.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        // Groups FIRST to FIRST+2 first need the write settings permission and then storage
        // permission; once both pass, requestStoragePermissionAndAct sets the sound.
        switch (item.getGroupId()) {
            case Menu.FIRST:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndAct(REQUEST_PERMISSION_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
                    }
                }
                handled = true;
                break;
            case Menu.FIRST + 1:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndAct(REQUEST_PERMISSION_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, position);
                    }
                }
                handled = true;
                break;
            case Menu.FIRST + 2:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndAct(REQUEST_PERMISSION_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, position);
                    }
                }
                handled = true;
                break;
            case Menu.FIRST + 3:
                // Share text comes from the row's item; an empty result is replaced by "listening
                // to" with the app name.
                intent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppNameProvider.getAppName(this, dashboardIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;
            // Only records the item and opens progress dialog 3; onPrepareDialog then starts the
            // lookup.
            case Menu.FIRST + 5:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        boolean live = audioItem.trackType.isLiveStream();
                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                handled = true;
                break;
            // FIRST+10 downloads with auto play and FIRST+11 without; live streams and items that
            // are not downloadable are skipped. With a bound cache service the call is direct,
            // else a DOWNLOAD intent carries the URI and the flag.
            case Menu.FIRST + 10:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !(audioItem.trackType.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true);
                        } else {
                            Intent svcIntent = new Intent("com.mivorio.dev137436.app280188.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", audioItem.uri);
                            svcIntent.putExtra("com.mivorio.dev137436.app280188.extra.AUTOPLAY", true);
                            startService(svcIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                handled = true;
                break;
            case Menu.FIRST + 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !(audioItem.trackType.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, false);
                        } else {
                            Intent svcIntent = new Intent("com.mivorio.dev137436.app280188.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", audioItem.uri);
                            svcIntent.putExtra("com.mivorio.dev137436.app280188.extra.AUTOPLAY", false);
                            startService(svcIntent);
                        }
                    }
                }
                handled = true;
                break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case Menu.FIRST + 12:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;
            // FIRST+13 and FIRST+14 both simply play the row.
            case Menu.FIRST + 13:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case Menu.FIRST + 14:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Pause and stop act only on the row that the service is playing from this playlist;
            // other rows are ignored.
            case Menu.FIRST + 15:
                if (audioService != null && playlist != null) {
                    boolean playing = isPlayingPlaylist() && playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        String action = audioService.getPauseAction();
                        intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            case Menu.FIRST + 16:
                if (audioService != null && playlist != null) {
                    boolean playing = isPlayingPlaylist() && playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        String action = audioService.getStopAction();
                        intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            // Restart: the playing row seeks to 0 and its cached position is reset; another row
            // only has its cached position reset, which needs the cache service. The list redraws
            // when anything changed.
            case Menu.FIRST + 17:
                if (audioService != null && playlist != null) {
                    boolean jump = false;
                    boolean playing = isPlayingPlaylist() && playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemUri(position), 0);
                        }
                        jump = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemUri(position), 0);
                            jump = true;
                        }
                    }
                    if (jump) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            // Removes the row's cached copy, directly or through a DELETE intent when the cache
            // service is not bound.
            case Menu.FIRST + 18:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent svcIntent = new Intent("com.mivorio.dev137436.app280188.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", audioItem.uri);
                            startService(svcIntent);
                        }
                    }
                }
                handled = true;
                break;
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Builds share text as "title (album, artist, year)", leaving out empty parts; for example
     * title "A", artist "B", year "C" gives "A (B, C)". Without a title the URI is used, and a
     * text that is not empty is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With an album all present parts follow it, e.g. title "T", album "L", artist
                // "R", year "Y" gives "T (L, R, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title;
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            nowPlaying += year;
                        }
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                // For a web URL the URI follows the text after one space.
                if (audioItem.isWebUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                } else {
                    nowPlaying = "";
                }
            }
        }
        // An empty result stays empty so callers can put in their own fallback.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate sets the content view through setContentView(), so the lookups below
        // find audio_main's views.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio92181_activity_title);

        // Fills the music_controls stub with radio_controls; NO_ID keeps the layout's own id. The
        // buttons are looked up only after this inflation.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // recyclerView is used without null checks in later methods, so the layout must contain
        // R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (dashboardIndex == -1) {
            dashboardIndex = AppNameProvider.getDashboardIndex(this);
        }

        // isSaved is true when a track info lookup or dialog must be restored.
        boolean isSaved = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isSaved = gettingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoPlayOnLoad = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file and
        // anything else is built from resources and shown at once.
        if (!Radio92181_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio92181_track_types, R.array.Radio92181_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A restored info dialog passes 0 as maximum age; otherwise one day, 24*60*60*1000
                // = 86,400,000 ms.
                long maxMilliseconds = (showingTrackInfo || isSaved) ? 0L : (24 * 60 * 60 * 1000);
                loadSavedPlaylist(maxMilliseconds);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Radio92181/radio_playlist_280188_137436_92181";
                int filesResId = R.array.Radio92181_track_files;
                int titlesResId = R.array.Radio92181_track_titles;
                int descriptionsResId = R.array.Radio92181_track_descriptions;
                int trackTypesResId = R.array.Radio92181_track_types;
                // Unlike loadPlaylistFromResources, the tracks are added here directly, so no
                // manager round trip is needed.
                builder = builder.addTracks(this, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playbackOrder = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = this.getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is already loading or expanding, e.g. after recreation, so only the
            // flags are set, on a fresh start, and the animation resumes; the answer arrives as a
            // broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio92181_track_types, R.array.Radio92181_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio92181_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys now control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.setupAds(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * On return from a stopped state, an expandable playlist is expanded again if the manager last
     * expanded it, or reloaded from the file (max age one day) if it last saved it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resetInterstitial();
            LoadStatus playlistStatus = Radio92181_PlaylistManager.getStatus(this);
            if (playlistStatus == LoadStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (playlistStatus == LoadStatus.SAVED) {
                loadSavedPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Binds with PLAYER_TYPE 3 unless a bind is done or pending, then registers each receiver
     * once; onStop unregisters them. updatePlaybackUi does nothing until the service is connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app280188.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app280188.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev137436.app280188.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev137436.app280188.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev137436.app280188.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev137436.app280188.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev137436.app280188.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, broadcastFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev137436.app280188.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev137436.app280188.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev137436.app280188.Radio92181.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev137436.app280188.Radio92181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev137436.app280188.Radio92181.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev137436.app280188.Radio92181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev137436.app280188.Radio92181.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * From API 33 a receiver registered at runtime must state whether it is exported;
     * RECEIVER_NOT_EXPORTED takes only broadcasts from this app.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the scroll row and playback state each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the playlist file unless the manager is already saving or expanding, then unbinds and
     * unregisters. The cached title view and seek bar are dropped so the next start looks them up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio92181_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running info lookup so its callbacks do not act on a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    /**
     * The info text's scroll offset is read from the dialog only while it shows; otherwise the
     * last stored value, if any, is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Share is pinned as an action with its icon when shareVisible; refresh stays only when
     * needRefreshAction, and a deferred animation starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return from the system write settings screen, a granted permission continues to the
     * storage step with the pending type and row; a refusal clears both.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionAndAct(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Share prefers the service's now playing text, unless it equals no_track, plus the URI for
     * web items; otherwise the current playlist item; otherwise the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean found = false;

        switch (item.getItemId()) {
            case R.id.share: {
                found = true;
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            nowPlaying = buildNowPlayingText(audioItem);
                        }
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppNameProvider.getAppName(this, dashboardIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                found = true;
                break;
            }
            // Saves the scroll row first, then expands the playlist again from resources.
            case R.id.refresh: {
                found = true;
                savePlaylistState();
                loadPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // The shuffle cases leave found false, so super also receives the item.
            case R.id.shuffle_mode_off: {
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    found = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    found = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    found = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                found = true;
                break;
            }
        }
        return found || super.onOptionsItemSelected(item);
    }

    /**
     * A background of -1 means no swatch color; the controls keep their background and only the
     * title color is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    /**
     * color -1 resolves the accent from the toolbar_theme attribute, keeping the old accent if the
     * attribute is not found; any other value is used as it is.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int attr = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                accentColor = ThemeAttributes.toColor(ThemeAttributes.resolveThemeValue(this, attr));
            }
        } else {
            accentColor = color;
        }
        textColor = accentColor;
        int attr = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
        if (attr != 0) {
            textColor = ThemeAttributes.toColorOrDefault(ThemeAttributes.resolveThemeValue(this, attr), accentColor);
        }
        ImageView iconView = findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        iconView = findViewById(R.id.stop);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * On connect the screen adopts the service and refreshes its UI; a paused track of this
     * playlist makes the time blink.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist with the same id, the screen
                // switches to that object so both share one playlist; if it holds none, ours is
                // handed to it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending auto play now starts row 0, since the service is available.
                if (autoPlayOnLoad) {
                    playTrackAt(0);
                    autoPlayOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service switches to this screen's own cache file, Radio92181_cache.dat.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCacheFile("Radio92181_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackCache = null;
        }
    };
    private boolean cacheBound;

    /**
     * doInBackground reads host fields off the main thread, and onPostExecute redraws the list on
     * the main thread when an entry changed; host must be set before execute.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio92181 host;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (host.playlist != null && host.audioCacheService != null) {
                boolean networkAvailable = NetworkChecker.isOnline();
                // Without a bound audio service only file availability is checked, in the else
                // branch.
                if (host.audioService != null) {
                    boolean playlistIsCurrent = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in so no
                    // row counts as playing.
                    AudioItem currentItem = playlistIsCurrent ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int size = host.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean trackIsPlaying = audioItem.isSameAs(currentItem);
                            if (host.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);
                                // An entry stays marked available only while its cached file
                                // exists on disk; otherwise it is flagged unavailable, which the
                                // adapter must redraw.
                                if (cacheItem.available && !host.isCachedFileAvailable(uri)) {
                                    host.audioCacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading only when online, and only for
                                // downloadable items that are not live streams.
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !(audioItem.trackType.isLiveStream())) {
                                        host.audioCacheService.startDownload(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsCurrent || !trackIsPlaying)) {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playlistIsCurrent && trackIsPlaying) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = host.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (host.audioCacheService.hasItem(uri)
                                    && host.audioCacheService.getItem(uri).available
                                    && !host.isCachedFileAvailable(uri)) {
                                host.audioCacheService.setAvailable(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the service broadcasts registered in onStart, and only while the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int positionMilliseconds;

            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev137436.app280188.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev137436.app280188.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state;
                    try {
                        // A missing or unknown STATE name makes valueOf throw, and the broadcast
                        // is dropped.
                        state = AudioService.PlaybackState.valueOf(stateName);
                    } catch (RuntimeException e) {
                        return;
                    }

                    switch (state) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // On stop the title is blanked unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused starts the blink timer; the other states stop it and leave the
                        // time visible.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                    }
                    // The list redraws after each state change so rows show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app280188.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // SEEK_POSITION is in milliseconds and defaults to 0.
                        positionMilliseconds = intent.getIntExtra("com.mivorio.dev137436.app280188.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(positionMilliseconds);
                        setTimeText(TimeFormatter.format(positionMilliseconds));
                    } else {
                        positionMilliseconds = intent.getIntExtra("com.mivorio.dev137436.app280188.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(positionMilliseconds));
                    }
                } else if ("com.mivorio.dev137436.app280188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a text that arrives while the service is
                    // stopped blanks the title if it showed something else.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev137436.app280188.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev137436.app280188.broadcast.ERROR".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.ERROR_MESSAGE");
                    if (trackTitle != null) {
                        setTrackTitle(trackTitle);
                    }
                }
            }
        }
    }

    /**
     * Needs mounted external storage, a valid row and a track that is not a live stream; a
     * ringtone also needs telephony. It then starts SetRingtoneService with the item, the playlist
     * folder and the sound type; each failure shows its own toast.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.mivorio.dev137436.app280188.SetRingtoneService.AUDIO_ITEM", audioItem);
                        svcIntent.putExtra("com.mivorio.dev137436.app280188.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svcIntent.putExtra("com.mivorio.dev137436.app280188.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(svcIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other type throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    String action = audioService.getPlayAction();
                    // Without a playlist the play intent asks for track 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app280188.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev137436.app280188.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service when it plays this playlist; otherwise
                // only the playlist's current row moves and the list redraws.
                if (isPlayingPlaylist()) {
                    String action = audioService.getPreviousAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceCause.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String newStatus = "";
                switch (repeatMode) {
                    case OFF: {
                        newStatus = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, newStatus);
                        break;
                    }
                    case ONE_TRACK: {
                        newStatus = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, newStatus);
                        break;
                    }
                    case ALL_TRACKS: {
                        newStatus = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, newStatus);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Starts from SEQUENTIAL; the value goes to new playlists, the manager receiver and the
     * shuffle indicator.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;

        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playbackOrder = audioService.getSavedPlaybackOrder();
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Reusing one Toast replaces the text of a toast still on screen instead of queueing another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * URI of a live stream whose info lookup failed; it is read from lookup callbacks and saved as
     * "LastBad7Html". isNewTrackInfo compares against it.
     */
    volatile String lastBadHtml;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Progress dialog for an info lookup; cancelling it cancels the lookup and removes the
            // dialog so the next request builds it anew.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            // The info dialog keeps its content view in trackInfoView, which onPrepareDialog fills
            // and onSaveInstanceState reads the scroll offset from.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * A null or empty value hides heading, line and text; views that are missing are skipped.
     */
    private void showTrackInfoSection(View heading, View line, TextView text, String value) {
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields; a missing title shows track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    View view = trackInfoView;
                    TextView textView = view.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    showTrackInfoSection(view.findViewById(R.id.artist_heading), view.findViewById(R.id.artist_line),
                            view.findViewById(R.id.artist_text), trackInfoArtist);
                    showTrackInfoSection(view.findViewById(R.id.album_heading), view.findViewById(R.id.album_line),
                            view.findViewById(R.id.album_text), trackInfoAlbum);
                    showTrackInfoSection(view.findViewById(R.id.year_heading), view.findViewById(R.id.year_line),
                            view.findViewById(R.id.year_text), trackInfoYear);
                    showTrackInfoSection(view.findViewById(R.id.shoutcast_heading), view.findViewById(R.id.shoutcast_line),
                            view.findViewById(R.id.shoutcast_text), trackInfoShoutcast);
                    View trackInfoDescriptionHeadingView = view.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLineView = view.findViewById(R.id.description_line);
                    textView = view.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoDescriptionHeadingView != null) {
                            trackInfoDescriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionLineView != null) {
                            trackInfoDescriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = view.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the text has been
                                // laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoDescriptionHeadingView != null) {
                            trackInfoDescriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionLineView != null) {
                            trackInfoDescriptionLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = gettingTrackItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewTrackInfo(audioItem.uri)) {
                        gettingTrackInfoFromUri(audioItem);
                    } else {
                        showTrackInfo(audioItem, Episode.empty());
                    }
                } else {
                    gettingTrackInfoFromFile(audioItem);
                }
            } else if (handler != null) {
                // Without an item there is nothing to look up, so removal of the dialog is posted
                // to run after this prepare step.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * False for null and for the URI that last failed.
     */
    private boolean isNewTrackInfo(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Runs a Downloader on the stream URI; its listener passes the result to onInfoLoaded, or on
     * error marks the URI and ends the lookup.
     */
    private void gettingTrackInfoFromUri(AudioItem audioItem) {
        gettingTrackItem = audioItem;
        TrackInfoTaskEventListener listener = new TrackInfoTaskEventListener() {

            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(AudioItem item, String title, String artist, String album, String description, Episode episode) {
                new Radio92181$15(Radio92181.this, audioItem).onInfoLoaded(episode);
            }

            @Override
            public void onLoad(int progress, int max) {

            }

            @Override
            public void onCancelled(AudioItem item, Episode episode) {

            }

            @Override
            public void onInfoError(InfoErrorType errorType) {
                // The statistics page is remembered as bad, so it is not fetched again.
                new Radio92181$15(Radio92181.this, audioItem).onError(audioItem.uri, -1);
                stopLoadingIndicator();
                handler.post(new Radio92181$18(Radio92181.this));
            }
        };
        Downloader downloadTask = new Downloader(listener);
        // Stored before execute so cancelling the progress dialog can stop it.
        trackInfoTask = downloadTask;
        downloadTask.execute(new String[]{audioItem.uri});
    }

    /**
     * Assets open through an AssetFileDescriptor and other URIs go to UrlTrackInfoTask; both
     * report to the same listener with artist, album and the item's date.
     */
    private void gettingTrackInfoFromFile(final AudioItem audioItem) {
        gettingTrackItem = audioItem;
        TrackInfoTaskEventListener listener = new TrackInfoTaskEventListener() {

            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(AudioItem item, String title, String artist, String album, String description, Episode episode) {
                new Radio92181$16(Radio92181.this, audioItem).onTrackInfoLoaded(new TrackInfo(artist, album, item.date));
            }

            @Override
            public void onLoad(int progress, int max) {

            }

            @Override
            public void onCancelled(AudioItem item, Episode episode) {

            }

            @Override
            public void onInfoError(InfoErrorType errorType) {
                stopLoadingIndicator();
                handler.post(new Radio92181$18(Radio92181.this));
            }
        };
        if (audioItem.isAsset()) {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
            trackInfoTask = assetTask;
            try {
                String uri = audioItem.uri;
                String folder = playlist.folder;
                // A non-empty folder is joined with a slash, e.g. folder "music" and uri "a.mp3"
                // give "music/a.mp3".
                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                gettingTrackItem = null;
                if (handler != null) {
                    handler.post(new Radio92181$17(this, audioItem));
                }
            }
        } else {
            UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
            trackInfoTask = urlTask;
            urlTask.execute(new String[]{audioItem.uri});
        }
    }

    /**
     * Clears the lookup state, then on the handler closes the progress dialog, fills the trackInfo
     * fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final Episode episode) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (episode != null && episode != Episode.empty()) {
                        String separator = System.getProperty("line.separator");
                        // The song title follows the station title after a blank line.
                        if (episode.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + episode.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The stream block lists, one per line, online or offline status, current
                        // and unique listeners, peak listeners, max listeners and bitrate.
                        trackInfoShoutcast = new StringBuilder()
                                .append(episode.streamStatus != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                .append(separator)
                                .append(getString(R.string.metadata_current_listeners,
                                        episode.currentListeners, episode.uniqueListeners))
                                .append(separator)
                                .append(getString(R.string.metadata_peak_listeners, episode.peakListeners))
                                .append(separator)
                                .append(getString(R.string.metadata_max_listeners, episode.maxListeners))
                                .append(separator)
                                .append(getString(R.string.metadata_bitrate, episode.bitrate))
                                .toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year stay blank for a radio item; the description comes
                    // from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /** Ends the track info lookup: no task runs and no item waits for its info. */
    void stopLoadingIndicator() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /** Starts the track info views afresh: the text shows from its top. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Closes a track info dialog left from an earlier track, so the next one is made anew. */
    void hideTrackInfo() {
        removeDialog(2);
    }

    /**
     * Before API 23 there is no runtime check, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Keeps the action and row as pending, then asks the user; OK opens the system write settings
     * screen for this package, whose result reaches onActivityResult with REQUEST_WRITE_SETTINGS.
     * Cancel, back or a dismissed dialog clears the pending values.
     */
    private void requestWriteSettingsPermission(int permissionType, int itemIndex) {
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app280188"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Keeps the action and row pending. Without storage permission it shows a rationale dialog or
     * requests at once, using the action type as request code so onRequestPermissionsResult can
     * dispatch on it; with permission it sets the sound now and clears the pending values.
     */
    private void requestStoragePermissionAndAct(int permissionType, int itemIndex) {
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from the field, so it is the type
                                // stored at the top of this call.
                                ActivityCompat.requestPermissions(Radio92181.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        permissionType);
            }
        } else {
            switch (permissionType) {
                case REQUEST_PERMISSION_SET_RINGTONE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_SET_NOTIFICATION:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_SET_ALARM_SOUND:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The row comes from pendingItemIndex, set before the request; the pending values are cleared
     * after any result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * statusText is recorded even when the view does not exist yet, so it can be saved and
     * compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Pause shows only while playing this playlist; in all other cases play shows and pause is
     * gone.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Moves the current track of the new playlist to the item the service is playing and hands the playlist to the service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Needs both the service and the new playlist; without a service playlist the new one is
        // handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // Callers assign the field before calling, so this compares with the new playlist;
                // when equal, the index is left as it is.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist with another id is left in place and not replaced.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the service's current
                    // item; otherwise the item is searched in the new playlist, first as an item
                    // and then by URI. E.g. with index 4 but the item at row 2 of the new list,
                    // row 2 becomes current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, which savePlaylistState
                // later writes.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app280188.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app280188.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's answers to the load, expand and save requests made above.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app280188.Radio92181.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service holds no playlist
                // or one with the same id as the old one.
                boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist newPlaylist = Radio92181_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // A loaded playlist gets repeat OFF and the current order, is synced with the
                    // service, shown and saved again; a paused track of this playlist resumes
                    // blinking.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistFile();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app280188.Radio92181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or expired saved file falls back to expanding from resources.
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev137436.app280188.Radio92181.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case but without saving, since the expand request already
                // asked for it, and the refresh animation ends.
                boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist newPlaylist = Radio92181_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev137436.app280188.Radio92181.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app280188.Radio92181.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, stopping the animation; a missing or unknown
                // status is ignored.
                String statusString = intent.getStringExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    LoadStatus playlistStatus;
                    try {
                        playlistStatus = LoadStatus.valueOf(statusString);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Codes 1 to 3 serve as pendingPermissionType values and as permission request codes; 50 marks
     * the return from the write settings screen.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * -1 in both pending fields means no sound action waits for a permission.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
}
