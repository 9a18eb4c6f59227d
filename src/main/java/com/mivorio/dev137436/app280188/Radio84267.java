/*
 * Runs a radio station list screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through AudioListAdapter, and drives playback by sending intents to a bound AudioService whose
 * own playlist it keeps in step with this one. onStart binds the player service and registers
 * three broadcast receivers, and onStop saves an expandable playlist, unbinds and unregisters
 * them, so service and broadcast state is live only between those calls. Loading and expansion run
 * in Radio84267_PlaylistManager and come back through PlaylistManagerReceiver, which swaps in the
 * new list. Context-menu actions show track info in dialogs, share an item, manage its cache
 * entry, or set it as a ringtone, notification or alarm sound once permissions allow.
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

public class Radio84267 extends MivorioActivity implements View.OnClickListener, ListItemListeners.ItemClickListener, ListItemListeners.ItemContextMenuListener, AudioListAdapter.AdapterClickListener, AudioListAdapter.AdapterContextMenuListener {
  /**
   * Dashboard position used to name the app in share text when nothing else describes the track;
   * it stays -1 until onCreate asks AppNameProvider for it.
   */
  int dashboardIndex = -1;
  private static boolean enabled = true;
  /**
   * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
   * can be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Background colour given to the music controls by onToolbarSwatchReady once the toolbar swatch
   * is known.
   */
  private int toolbarColor;
  /**
   * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied when
   * the description is shown, so a rotation keeps the reader's place in a long description.
   */
  int trackInfoScrollY;
  /**
   * True while dialog 2 (track info) is open; its OK button or a cancel clears it, and it is saved
   * so a recreated activity knows the dialog was on screen.
   */
  boolean showingTrackInfo;
  /**
   * Texts shown in the track-info dialog. setTrackInfo fills them, onPrepareDialog shows a section
   * only when its text is non-empty, and every one is saved and restored across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoDescription;
  String trackInfoShoutcast;
  /**
   * Item whose info is being fetched: set from the context menu, read by onPrepareDialog to start
   * the lookup, and cleared on result or error. It is saved only while non-null, so onCreate can
   * tell a lookup was running.
   */
  AudioItem trackInfoItem;
  /**
   * The running lookup task, kept so cancelling the progress dialog or destroying the activity can
   * cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URI of the last live stream whose page could not be read; isNewHtml compares against it so
   * that stream is not fetched again. It is written from a task callback, and volatile makes a
   * write visible to other threads.
   */
  volatile String lastBadHtml;
  /**
   * A set-as request waiting on a permission: type 1, 2 or 3 for ringtone, notification or alarm,
   * and the list index. -1 in both means nothing is pending. The type also serves as the
   * permission request code, so onRequestPermissionsResult can resume the right action.
   */
  private int pendingType = -1;
  private int pendingItemIndex = -1;
  private String statusText;
  private boolean playFirstTrack;
  private PlayMode playMode = PlayMode.STREAM;
  /**
   * Whether the track arrays need expanding by the playlist manager. It decides whether onCreate
   * loads a saved playlist or builds one in place, whether onStop saves it, and whether onRestart
   * reloads it.
   */
  private boolean playlistExpandable;
  /**
   * One Toast reused by showToast, so a new status message replaces the text of the last one
   * instead of queueing behind it.
   */
  private Toast toast = null;
  private int textColor = 0xdfffffff;
  private int accentColor = 0xdfffffff;
  /**
   * playerBound holds between onServiceConnected and a disconnect. bindRequested is set as soon as
   * bindService is called, so onStart and playTrack do not bind a second time while the connection
   * is pending, and onStop unbinds when either flag is set.
   */
  private boolean playerBound = false;
  private boolean cacheBound = false;
  private boolean bindRequested = false;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The list this screen shows. The service may hold this same playlist or another one;
   * isSamePlaylist decides which, and many actions touch the service only when the two match.
   */
  private Playlist playlist;
  /**
   * Switches for the set-as and share context-menu entries; each is checked both when the menu is
   * built and again when an entry is chosen.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  /**
   * When false, onCreateOptionsMenu removes the share action from the toolbar; when true it is
   * pinned as always shown.
   */
  private boolean shareVisible = true;

  /**
   * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog each time
   * the dialog opens.
   */
  private View trackInfoView;
  /**
   * Refresh action in the toolbar; null until the menu is built and whenever no refresh is needed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can expand the
   * refresh item once it is created; saved across rotation.
   */
  private boolean progressPending;
  /**
   * Whether the toolbar keeps the refresh item at all; true for an expandable playlist.
   */
  private boolean refreshNeeded;
  /**
   * Views are found lazily by id: a null field is looked up again on next use. onStop and
   * playTrack clear some of them on purpose so the next update fetches fresh values.
   */
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCache audioCache;
  private Radio84267.CacheSyncTask cacheSyncTask;
  /**
   * Visibility the blink timer applies on its next tick: true shows the elapsed time, false hides
   * it.
   */
  private boolean blinkState = false;
  /**
   * Created with the activity, so runnables posted to it from task callbacks run on the thread
   * that owns the dialogs.
   */
  private final Handler handler = new Handler();
  private ServiceConnection playerConnection = new ServiceConnection() {
    // Takes the service from the binder, refreshes the controls and restarts blinking if this
    // playlist is paused. When the service already holds a non-empty matching list, the activity
    // adopts the service's instance so both share one index and state; when it holds none, it is
    // given this playlist.
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Radio84267.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      Radio84267.this.playerBound = true;
      Radio84267.this.updatePlaybackUi();
      if(Radio84267.this.audioService != null && Radio84267.this.isPlayingCurrentPlaylist() && Radio84267.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if(Radio84267.this.blinkTimer != null) {
          Radio84267.this.blinkTimer.start();
        }
      }

      if(Radio84267.this.playlist != null && Radio84267.this.audioService != null) {
        Playlist servicePlaylist = Radio84267.this.audioService.getPlaylist();
        if(servicePlaylist != null && servicePlaylist.size() != 0) {
          // A different non-empty playlist in the service is left untouched, so playback started
          // from another screen keeps running.
          if(Radio84267.this.playlist.isSamePlaylist(servicePlaylist)) {
            Radio84267.this.playlist = servicePlaylist;
            Radio84267.this.audioService.playerType = 3;
            Radio84267.this.audioService.setAutoPlay(false);
            AudioListAdapter adapter = (AudioListAdapter)Radio84267.this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          Radio84267.this.audioService.setPlaylist(Radio84267.this.playlist);
          Radio84267.this.audioService.playerType = 3;
          Radio84267.this.audioService.setAutoPlay(false);
        }

        if(Radio84267.this.playFirstTrack) {
          Radio84267.this.playTrack(0);
          Radio84267.this.playFirstTrack = false;
        }
      }
    }

    // Only the flag is cleared here; audioService keeps its last reference until onDestroy sets it
    // to null.
    public final void onServiceDisconnected(ComponentName name) {
      Radio84267.this.playerBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Radio84267.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      Radio84267.this.cacheBound = true;
      Radio84267.this.audioCacheService.loadCache("Radio84267_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName name) {
      Radio84267.this.cacheBound = false;
      Radio84267.this.audioCache = null;
    }
  };
  // Toggles the elapsed time on and off while playback is paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    public final void run() {
      if(Radio84267.this.timeCurrentView != null) {
        if(Radio84267.this.blinkState) {
          Radio84267.this.timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          Radio84267.this.timeCurrentView.setVisibility(View.INVISIBLE);
        }

        // Flipping after the change makes each tick do the opposite of the last; starting from
        // false, the first tick hides the time and the second shows it again.
        Radio84267.this.blinkState = !Radio84267.this.blinkState;
      }
    }
  });
  private Runnable progressRunnable = new Runnable() {
    // Shows the elapsed time once and reschedules itself one second later only while the service
    // reports playing, so it stops by itself after a pause or stop. A position of -1 means none
    // and is shown as 0:00.
    public final void run() {
      if(Radio84267.this.audioService != null) {
        int position;
        if(Radio84267.this.seekBar != null) {
          position = Radio84267.this.audioService.getPosition();
          if(position != -1) {
            Radio84267.this.seekBar.setProgress(position);
            Radio84267.this.setCurrentTime(TimeFormatter.format(position));
          } else {
            Radio84267.this.seekBar.setProgress(position);
            Radio84267.this.setCurrentTime("0:00");
          }

          if(Radio84267.this.audioService.isPlaying()) {
            Radio84267.this.seekBar.postDelayed(this, 1000L);
          }
        } else {
          position = Radio84267.this.audioService.getPosition();
          if(position != -1) {
            Radio84267.this.setCurrentTime(TimeFormatter.format(position));
          } else {
            Radio84267.this.setCurrentTime("0:00");
          }

          if(Radio84267.this.audioService.isPlaying()) {
            Radio84267.this.timeCurrentView.postDelayed(this, 1000L);
            return;
          }
        }

      }
    }
  };
  /**
   * Rotation of the default display read in onCreate; it stays -1 if no display was returned.
   */
  private int displayRotation = -1;
  /**
   * Builds the share text for an item. With a title it reads "Title (Artist, Album, Year)",
   * keeping only the non-empty parts; for example title "Song", artist "A" and year "1999" give
   * "Song (A, 1999)". With no title it uses the URI, and a null item gives an empty string. A
   * text that is not empty is wrapped in the listening_to string.
   */
  private String getListeningText(AudioItem item) {
    String text;
    if(item != null) {
      text = item.title;
      if(text != null && text.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.date;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        if(artist != null && artist.length() > 0) {
          hasArtist = true;
        } else {
          hasArtist = false;
        }

        if(album != null && album.length() > 0) {
          hasAlbum = true;
        } else {
          hasAlbum = false;
        }

        if(year != null && year.length() > 0) {
          hasYear = true;
        } else {
          hasYear = false;
        }

        if(hasArtist || hasAlbum || hasYear) {
          String details = text + " (";
          if(hasArtist) {
            details = details + artist;
            if(hasAlbum) {
              details = details + ", " + album;
            }

            if(hasYear) {
              details = details + ", " + year;
            }
          } else if(hasAlbum) {
            details = details + album;
            if(hasYear) {
              details = details + ", " + year;
            }
          } else if(hasYear) {
            details = details + year;
          }

          text = details + ")";
        }

        // For a web-URL item the URI is added after a space; a title "Song" with no tags therefore
        // gives "Song", a space, then the URI.
        if(item.isWebUrl()) {
          if(text.length() > 0) {
            text = text + " ";
          }

          text = text + item.uri;
        }
      } else {
        String uri = item.uri;
        if(uri != null && uri.length() > 0) {
          text = item.uri;
        } else {
          text = "";
        }
      }
    } else {
      text = "";
    }

    // listening_to takes the finished text as its format argument; an empty text skips the wrapper
    // and returns an empty string, which callers replace with the app name.
    return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
  }

  /**
   * Runs a set-as request, first making sure the app may write to external storage. The type and
   * index are stored before any prompt so a later permission result can resume the request; when
   * permission is already held, type 1, 2 or 3 maps to the RingtoneManager type and the pending
   * state is cleared at once.
   */
  private void trySetAs(int type, int itemIndex) {
    this.pendingType = type;
    this.pendingItemIndex = itemIndex;
    if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the platform says a rationale should be shown, the app explains first: OK asks again,
      // while the cancel button or a dismissal drops the pending request.
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              Radio84267.this.pendingType = -1;
              Radio84267.this.pendingItemIndex = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE:
              // The pending type is used as the request code, so onRequestPermissionsResult knows
              // which kind of sound to set.
              ActivityCompat.requestPermissions(Radio84267.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio84267.this.pendingType);
              return;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            Radio84267.this.pendingType = -1;
            Radio84267.this.pendingItemIndex = -1;
          }
        };
        this.showPermissionDialog(this.getString(R.string.file_save_permission_request), clickListener, cancelListener);
      } else {
        // No rationale is needed, so the permission is requested directly, again with the type as
        // request code.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      switch(type) {
      case 1:
        this.startSetAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        this.startSetAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        this.startSetAs(itemIndex, RingtoneManager.TYPE_ALARM);
      }

      this.pendingType = -1;
      this.pendingItemIndex = -1;
      return;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist JSON, passing a maximum age in
   * milliseconds. The outcome arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
   * PlaylistManagerReceiver. onCreate passes 0 instead of the default when a track-info dialog is
   * being restored.
   */
  private void startPlaylistLoad(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev137436.app280188.Radio84267.PlaylistManager.action.LOAD", null, this, Radio84267_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.FILENAME", "Radio84267_playlist.json");
    intent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    this.startService(intent);
  }

  /**
   * Called from a lookup callback. The lookup state is cleared at once; then, on the handler, the
   * progress dialog (3) is removed and the info dialog (2) is filled and shown scrolled to the
   * top.
   */
  private void showTrackInfo(final AudioItem item, final Episode info) {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if(this.handler != null) {
      this.handler.post(new Runnable() {
        public final void run() {
          Radio84267.this.removeDialog(3);
          Radio84267.this.setTrackInfo(item, info);
          Radio84267.this.trackInfoScrollY = 0;
          Radio84267.this.showingTrackInfo = true;
          Radio84267.this.showDialog(2);
          Radio84267.this.isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies the order to both the activity's playlist and the service's, which may be different
   * objects, and stores the enum name under PLAYLIST_MODE in the shared AudioActivity preferences.
   * A null or empty message shows no toast, which the options-menu callers rely on.
   */
  private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String statusMsg) {
    if(this.playlist != null) {
      this.playlist.playbackOrder = playbackOrder;
    }

    Playlist servicePlaylist;
    if(this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }

    if(servicePlaylist != null) {
      servicePlaylist.playbackOrder = playbackOrder;
    }

    SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app280188.AudioActivity", Context.MODE_PRIVATE);
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("PLAYLIST_MODE", playbackOrder.name());
        // commit writes the preference synchronously before returning.
        editor.commit();
      }
    }

    if(statusMsg != null && statusMsg.length() > 0) {
      this.showToast(statusMsg);
    }
  }

  /**
   * Same pattern as setPlaybackOrder, but the service is updated through its setRepeatMode and the
   * value is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMsg) {
    if(this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }

    if(this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }

    SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app280188.AudioActivity", Context.MODE_PRIVATE);
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if(statusMsg != null && statusMsg.length() > 0) {
      this.showToast(statusMsg);
    }
  }

  /**
   * Fills the track-info fields. Shoutcast details are added only for real metadata: the empty
   * sentinel is compared by identity, so only Episode.empty() itself counts as no data.
   */
  private void setTrackInfo(AudioItem item, Episode info) {
    if(info != null && info != Episode.empty()) {
      String separator = System.getProperty("line.separator");
      // A song title reported by the stream follows the station title after a blank line; station
      // "Jazz" and song "Blue" give "Jazz", an empty line, then "Blue".
      if(info.getSongTitle().length() > 0) {
        this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
      } else {
        this.trackInfoTitle = item.title;
      }

      // The Shoutcast block lists status, current and unique listeners, peak, maximum and bitrate,
      // one per line; any nonzero streamStatus counts as online.
      this.trackInfoShoutcast = new StringBuilder()
          .append(info.streamStatus != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline))
          .append(separator)
          .append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
          .append(separator)
          .append(this.getString(R.string.metadata_peak_listeners, info.peakListeners))
          .append(separator)
          .append(this.getString(R.string.metadata_max_listeners, info.maxListeners))
          .append(separator)
          .append(this.getString(R.string.metadata_bitrate, info.bitrate))
          .toString();
    } else {
      this.trackInfoTitle = item.title;
      this.trackInfoShoutcast = "";
    }

    // Artist, album and year are the tags read from a file or asset; a stream has none, so
    // onPrepareDialog hides those rows.
    this.trackInfoArtist = item.artist;
    this.trackInfoAlbum = item.album;
    this.trackInfoYear = item.date;
    this.trackInfoDescription = item.description;
  }

  /**
   * A lookup that failed ends without the info dialog: the progress dialog goes and the user is
   * told.
   */
  private void showTrackInfoError() {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    this.removeDialog(3);
    Toast.makeText(this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  /**
   * Both buttons share one click listener, which tells them apart by its which argument; back or a
   * touch outside goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows pause while playing and play otherwise, but playing counts only when the service holds
   * this screen's playlist; playing=true with another playlist in the service still shows the play
   * button.
   */
  private void updateControls(boolean playing) {
    if(playing && this.isPlayingCurrentPlaylist()) {
      playing = true;
    } else {
      playing = false;
    }

    if(this.playButton == null) {
      this.playButton = this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      if(playing) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if(this.pauseButton == null) {
      this.pauseButton = this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      if(playing) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /**
   * True only when the cache service is bound, the URI is non-empty and the file at the cache
   * service's path exists; an empty URI returns false before any path is built.
   */
  private boolean isCachedFileAvailable(String uri) {
    return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
  }

  /**
   * Receives a URI and returns true when it is non-null and differs from lastBadHtml; null gives
   * false.
   */
  private boolean isNewHtml(String html) {
    boolean isNew = false;

    if(html != null && !html.equals(this.lastBadHtml)) {
      isNew = true;
    }

    return isNew;
  }

  /**
   * Used when canWriteSettings is false. It stores the request, explains why, and on OK opens the
   * system write-settings screen for this package with request code 50, where onActivityResult
   * resumes the request through trySetAs if access was granted.
   */
  private void requestWriteSettings(int type, int itemIndex) {
    this.pendingType = type;
    this.pendingItemIndex = itemIndex;
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      public final void onClick(DialogInterface dialog, int which) {
        switch(which) {
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          Radio84267.this.pendingType = -1;
          Radio84267.this.pendingItemIndex = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mivorio.dev137436.app280188"));
          Radio84267.this.startActivityForResult(intent, 50);
        }

      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      public final void onCancel(DialogInterface dialog) {
        Radio84267.this.pendingType = -1;
        Radio84267.this.pendingItemIndex = -1;
      }
    };
    this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), clickListener, cancelListener);
  }

  /**
   * Hands a newly loaded playlist to the service while keeping its place. If the service's list
   * differs from the activity's old one, work goes on only when it matches the new list; the
   * playing item's index is then carried over. The new list always takes the service's playback
   * state before replacing the service's list.
   */
  private void applyPlaylist(Playlist newPlaylist) {
    if(this.audioService != null && newPlaylist != null) {
      Playlist current = this.audioService.getPlaylist();
      if(current != null) {
        Playlist.isDebugEnabled();
        if(!current.isEqualTo(this.playlist)) {
          // A service playing an unrelated playlist is not changed at all.
          if(!current.isSamePlaylist(newPlaylist)) {
            return;
          }

          int index = current.getCurrentIndex();
          // The stored index is trusted only while it still names the service's current item;
          // otherwise the item is looked up in the new list, first by identity and then by URI.
          if(index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem item = this.audioService.getCurrentItem();
            if(item != null) {
              index = newPlaylist.indexOf(item);
              if(index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }

          // An index of -1 or out of range leaves the new list's own index alone.
          if(newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        newPlaylist.playerState = this.audioService.getPlaybackState();
      }

      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  private void showToast(String message) {
    if(message != null && message.length() > 0) {
      if(this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if(this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }

  }

  /**
   * A value of -1 means take the toolbar theme's colour; any other value is used as given. The
   * accent starts as the text colour and is replaced by the theme value when the theme resolves;
   * the text colour then tints play, pause and stop and colours the title and time.
   */
  private void applyColors(int textColor) {
    int themeId;
    if(textColor == -1) {
      themeId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
      if(themeId != 0) {
        this.textColor = ThemeAttributes.toColor(ThemeAttributes.resolveThemeValue(this, themeId));
      }
    } else {
      this.textColor = textColor;
    }

    this.accentColor = this.textColor;
    themeId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
    if(themeId != 0) {
      this.accentColor = ThemeAttributes.toColorOrDefault(ThemeAttributes.resolveThemeValue(this, themeId), this.textColor);
    }

    ImageView imageView;
    TextView textView;
    imageView = this.findViewById(R.id.play);
    if(imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = this.findViewById(R.id.pause);
    if(imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    textView = this.findViewById(R.id.track_title);
    if(textView != null) {
      textView.setTextColor(this.textColor);
    }

    textView = this.findViewById(R.id.time_current);
    if(textView != null) {
      textView.setTextColor(this.textColor);
    }

    imageView = this.findViewById(R.id.stop);
    if(imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

  }

  /**
   * Checks in order that external storage is mounted, that a playlist exists, that the index gives
   * an item, that it is not a live stream, and that a ringtone is asked for only on a device with
   * telephony; each failure has its own toast. On success SetRingtoneService gets the item, the
   * playlist folder and the RingtoneManager type.
   */
  private void startSetAs(int itemIndex, int type) {
    if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if(this.playlist != null) {
        AudioItem item;
        if(this.playlist.isValidIndex(itemIndex)) {
          item = this.playlist.getItem(itemIndex);
        } else {
          item = null;
        }

        if(item != null) {
          if(item.trackType.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type)), Toast.LENGTH_LONG).show();
          } else if(!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev137436.app280188.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev137436.app280188.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev137436.app280188.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
    } else {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private void setCurrentTime(String time) {
    if(this.timeCurrentView == null) {
      this.timeCurrentView = this.findViewById(R.id.time_current);
    }

    if(this.timeCurrentView != null) {
      this.timeCurrentView.setText(time);
    }

  }

  /**
   * Moves the playlist index first, then, if the adapter has an item there and the service exists,
   * gives the service this playlist and starts that index by intent. With no item or no service
   * only the index moves. Clearing trackTitleView makes updatePlaybackUi fetch the now-playing
   * text again.
   */
  private void playTrack(int position) {
    if(this.playlist != null) {
      this.playlist.setCurrentIndex(position);
    }

    AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
    AudioItem item;
    if(adapter != null) {
      item = adapter.getItem(position);
    } else {
      item = null;
    }

    if(item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev137436.app280188.extra.TRACK_INDEX", position);
      this.startService(intent);
      this.trackTitleView = null;
      // If the service is not bound yet, binding uses the same play intent and the UI update waits
      // for onServiceConnected.
      if(!this.playerBound) {
        this.bindRequested = true;
        this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        this.updatePlaybackUi();
      }
    }

  }

  /**
   * The text is kept in statusText even when the view is missing, so it survives rotation and the
   * Stopped handling can compare against it.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if(this.trackTitleView == null) {
      this.trackTitleView = this.findViewById(R.id.track_title);
    }

    if(this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }

  }

  /**
   * Maps a RingtoneManager type to its label for messages; any other value throws
   * IllegalArgumentException, so only the three types startSetAs receives may be passed in.
   */
  private String getTypeName(int type) {
    switch(type) {
    case RingtoneManager.TYPE_RINGTONE:
      return this.getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION:
      return this.getString(R.string.notification_sound);
    case RingtoneManager.TYPE_ALARM:
      return this.getString(R.string.alarm_sound);
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Builds a playlist carrying this screen's id and settings, with no tracks added here, parks it
   * in the manager as the current playlist, and asks the manager to expand the four track arrays
   * and save the JSON afterwards. The refresh action stays expanded until PLAYLIST_EXPANDED or an
   * expansion error arrives.
   */
  private void startPlaylistExpand() {
    Intent intent = new Intent("com.mivorio.dev137436.app280188.Radio84267.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio84267_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.playlistId = "Radio84267/radio_playlist_280188_137436_84267";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.playbackOrder = this.getPlaybackOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.activityClassName = this.getClass().getName();
    Radio84267_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.FILES_RES_ID", R.array.Radio84267_track_files);
    intent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio84267_track_titles);
    intent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio84267_track_descriptions);
    intent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio84267_track_types);
    intent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.FILENAME", "Radio84267_playlist.json");
    intent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    this.showRefreshAction();
  }

  /**
   * Creates the adapter on the first call and afterwards only hands it the current playlist, then
   * scrolls to the row stored by savePreferences, 0 when none was stored.
   */
  private void refreshList() {
    if(this.recyclerView != null) {
      if(this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio84267));
      } else {
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }

      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if(prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if(this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }

      if(this.playFirstTrack && this.playlist != null && this.audioService != null) {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // The first track starts when the service is stopped, or paused on a different playlist;
        // paused on this same playlist stays paused. The flag is cleared either way.
        if(this.audioService.isStopped() || (this.audioService.isPaused()) && !samePlaylist) {
          this.playTrack(0);
        }

        this.playFirstTrack = false;
      }

    }
  }

  private Playlist.PlaybackOrder getPlaybackOrder() {
    Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
    if(order == null) {
      if(this.playlist != null) {
        order = this.playlist.playbackOrder;
      } else if(this.audioService != null) {
        order = this.audioService.getSavedPlaybackOrder();
      } else {
        order = Playlist.PlaybackOrder.SEQUENTIAL;
      }
    }

    return order;
  }

  /**
   * Stores the first fully visible row so refreshList can scroll back; when none is fully visible,
   * NO_POSITION is stored as 0. With a playlist it also stores its player state and current index.
   */
  private void savePreferences() {
    if(this.layoutManager != null) {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      int listIndex = firstVisible;
      if(firstVisible == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if(prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if(editor != null) {
          editor.putInt("listIndex", listIndex);
          if(this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * True when the service exists and holds a playlist that isSamePlaylist matches with this one,
   * whatever its playback state; false with no service or no playlist.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean result;
    if(this.audioService != null && this.playlist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      result = this.playlist.isSamePlaylist(servicePlaylist);
    } else {
      result = false;
    }

    return result;
  }

  /**
   * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
   * returned there.
   */
  private boolean canWriteSettings() {
    boolean result;
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    } else {
      result = true;
    }

    return result;
  }

  /**
   * Only a phone type of NONE means no telephony; a missing TelephonyManager counts as having it.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    boolean result;
    if(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      result = false;
    } else {
      result = true;
    }

    return result;
  }

  /**
   * Expands the refresh item's action view; if the menu is not built yet, progressPending asks
   * onCreateOptionsMenu to do it later.
   */
  private void showRefreshAction() {
    if(this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.progressPending = false;
    } else {
      this.progressPending = true;
    }

  }

  private void hideRefreshAction() {
    if(this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }

    this.progressPending = false;
  }

  /**
   * Does nothing unless the service holds this playlist. The title is fetched only when
   * trackTitleView is null, which playTrack and onStop arrange; the time is shown at once, and
   * while playing progressRunnable is scheduled one second later to keep it moving.
   */
  private void updatePlaybackUi() {
    if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
      if(this.audioService.hasTrack()) {
        if(this.trackTitleView == null) {
          this.setTrackTitle(this.audioService.getNowPlayingText());
        }

        int position = this.audioService.getPosition();
        if(position != -1) {
          this.setCurrentTime(TimeFormatter.format(position));
        } else {
          this.setCurrentTime("0:00");
        }

        if(this.audioService.isPlaying() && this.timeCurrentView != null) {
          this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
        }
      } else {
        this.setCurrentTime("0:00");
      }

      this.updateControls(this.audioService.isPlaying());
    }

  }

  /**
   * Parks the playlist in the manager and asks it to write the JSON file; the PLAYLIST_SAVED reply
   * needs no handling here.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev137436.app280188.Radio84267.PlaylistManager.action.SAVE", null, this, Radio84267_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.FILENAME", "Radio84267_playlist.json");
    Radio84267_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * A row tap plays that position; a negative position is ignored.
   */
  @Override
  public void onItemClick(int pos) {
    if(pos >= 0) {
      this.playTrack(pos);
      getEventName();
      this.getActivityTitleForAnalytics();
    }

  }

  /**
   * Group ids encode the action and the item id carries the list position, so
   * onContextItemSelected knows both: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
   * Ringtone is offered only on a device with telephony.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if(this.playlist != null && this.playlist.isValidIndex(position)) {
      AudioItem item = this.playlist.getItem(position);
      if(item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if(this.ringtoneEnabled && this.hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if(this.notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if(this.alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if(this.shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }

    }
  }

  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Radio84267_activity_title);
  }

  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request 50 returns from the write-settings screen. If the grant now holds and a request is
   * pending, trySetAs resumes it, which may still ask for storage permission; otherwise the
   * pending request is dropped.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(requestCode == 50) {
      if(this.canWriteSettings()) {
        if(this.pendingType != -1 && this.pendingItemIndex != -1) {
          this.trySetAs(this.pendingType, this.pendingItemIndex);
        }
      } else {
        this.pendingType = -1;
        this.pendingItemIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  public void onBackPressed() {
    super.onBackPressed();
  }

  public void onClick(View view) {
    if(view != null) {
      int id = view.getId();
      if(id == R.id.play) {
        // Play hands the service this playlist and resumes at its current index, or 0 when there
        // is no playlist.
        if(this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          int trackIndex;
          if(this.playlist != null) {
            trackIndex = this.playlist.getCurrentIndex();
          } else {
            trackIndex = 0;
          }

          intent.putExtra("com.mivorio.dev137436.app280188.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev137436.app280188.extra.PLAYER_TYPE", 3);
          this.startService(intent);
          getEventName();
          this.getActivityTitleForAnalytics();
        }
      } else if(id == R.id.pause) {
        if(this.audioService != null) {
          Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          this.startService(pauseIntent);
        }
      } else if(id == R.id.stop) {
        if(this.audioService != null) {
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(stopIntent);
        }
      } else if(id == R.id.prev) {
        // When the service plays this list, previous and next go to the service; otherwise only
        // the list's own index moves and the rows are redrawn to mark the new current track.
        if(this.isPlayingCurrentPlaylist()) {
          Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          this.startService(prevIntent);
        } else if(this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if(id == R.id.next) {
        if(this.isPlayingCurrentPlaylist()) {
          Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          this.startService(nextIntent);
        } else if(this.playlist != null) {
          this.playlist.next(Playlist.AdvanceCause.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if(id == R.id.indicator_shuffle) {
        // Shuffle toggles between the two orders, with a toast naming the new state.
        if(this.getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
          this.setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
          return;
        }

        this.setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
      } else if(id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
        // toast; with no playlist the cycle starts from OFF.
        switch(repeatMode) {
        case OFF:
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
          return;
        case ONE_TRACK:
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
          return;
        case ALL_TRACKS:
          this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
          return;
        default:
          return;
        }
      }
    }

  }

  /**
   * Dispatches by group id, with the item id as list position; an id of -1 or an unknown group
   * goes to the superclass. Groups 1 to 3 first need write-settings access, which
   * requestWriteSettings obtains before trySetAs handles storage permission.
   */
  public boolean onContextItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    boolean handled;
    if(itemId != -1) {
      switch(menuItem.getGroupId()) {
      case 1:
        if(this.ringtoneEnabled) {
          if(this.canWriteSettings()) {
            this.trySetAs(1, itemId);
            break;
          }

          this.requestWriteSettings(1, itemId);
        }
        break;
      case 2:
        if(this.notificationEnabled) {
          if(this.canWriteSettings()) {
            this.trySetAs(2, itemId);
            break;
          }

          this.requestWriteSettings(2, itemId);
        }
        break;
      case 3:
        if(this.alarmEnabled) {
          if(this.canWriteSettings()) {
            this.trySetAs(3, itemId);
            break;
          }

          this.requestWriteSettings(3, itemId);
        }
        break;
      case 4:
        if(this.shareEnabled) {
          Intent shareIntent;
          if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if(item != null) {
              String text = this.getListeningText(item);
              if(text.length() == 0) {
                // With nothing to describe the item, the share text names the app instead.
                text = this.getString(R.string.listening_to, AppNameProvider.getAppName(this, this.dashboardIndex));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              shareIntent = null;
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            shareIntent = null;
          }

          if(shareIntent != null) {
            this.startActivity(shareIntent);
          }
        }
        break;
      case 6:
        if(this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if(item != null) {
            item.trackType.isLiveStream();
            this.trackInfoItem = item;
            // Showing dialog 3 starts the lookup: onPrepareDialog reads trackInfoItem and launches
            // the matching task.
            this.showDialog(3);
          }
        }
        break;
      // Groups 11 and 12 download the same way, 11 with autoplay on and 12 with it off; live
      // streams and items not marked downloadable are skipped, and without a bound cache service
      // the request goes by intent.
      case 11:
        if(this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if(item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
            if(this.audioCacheService != null) {
              this.audioCacheService.startDownload(item.uri, false, true);
            } else {
              Intent intent = new Intent("com.mivorio.dev137436.app280188.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", item.uri);
              intent.putExtra("com.mivorio.dev137436.app280188.extra.AUTOPLAY", true);
              this.startService(intent);
            }

            getEventName();
            this.getActivityTitleForAnalytics();
          }
        }
        break;
      case 12:
        if(this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if(item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
            if(this.audioCacheService != null) {
              this.audioCacheService.startDownload(item.uri, false, false);
              break;
            }

            Intent intent = new Intent("com.mivorio.dev137436.app280188.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", item.uri);
            intent.putExtra("com.mivorio.dev137436.app280188.extra.AUTOPLAY", false);
            this.startService(intent);
          }
        }
        break;
      case 13:
        if(this.playlist != null && this.audioCacheService != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if(item != null) {
            this.audioCacheService.cancelDownload(item.uri);
          }
        }
        break;
      case 14:
        this.playTrack(itemId);
        getEventName();
        this.getActivityTitleForAnalytics();
        break;
      case 15:
        this.playTrack(itemId);
        getEventName();
        this.getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause and stop act only on the row that is the current track of the service's playlist
        // when it matches this one.
        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          this.startService(pauseIntent);
        }
        break;
      case 17:
        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(stopIntent);
        }
        break;
      case 18:
        if(this.audioService != null && this.playlist != null) {
          boolean changed;
          // Restart seeks the playing item to 0 and resets its stored cache position; for any
          // other row only the cache position is reset, which needs the cache service.
          if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);
            if(this.audioCacheService != null) {
              this.audioCacheService.setPosition(this.playlist.getItemUri(itemId), 0);
            }

            changed = true;
          } else if(this.audioCacheService != null) {
            this.audioCacheService.setPosition(this.playlist.getItemUri(itemId), 0);
            changed = true;
          } else {
            changed = false;
          }

          if(changed) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if(this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if(item != null) {
            if(this.audioCacheService != null) {
              this.audioCacheService.deleteItem(item.uri);
              break;
            }

            // Without a bound cache service the delete is sent by intent instead.
            Intent intent = new Intent("com.mivorio.dev137436.app280188.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", item.uri);
            this.startService(intent);
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
      }

      handled = true;
    } else {
      handled = super.onContextItemSelected(menuItem);
    }

    return handled;
  }

  /**
   * Inflates the controls, wires the buttons, restores dialog and refresh state from the bundle,
   * then chooses how the playlist arrives. If the manager is already busy the activity waits for
   * its broadcast; otherwise an expandable track list is loaded from the saved JSON, and a plain
   * one is built from the resource arrays and shown at once.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setToolbarTitle(R.string.Radio84267_activity_title);
    ViewStub stub = this.findViewById(R.id.music_controls);
    if(stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // NO_ID leaves the inflated root with the id from its own layout.
      stub.setInflatedId(ViewStub.NO_ID);
      View inflated = stub.inflate();
      if(inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if(this.playButton == null) {
      this.playButton = this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if(this.pauseButton == null) {
      this.pauseButton = this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    if(this.stopButton == null) {
      this.stopButton = this.findViewById(R.id.stop);
    }

    if(this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }

    this.recyclerView = this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if(this.dashboardIndex == -1) {
      this.dashboardIndex = AppNameProvider.getDashboardIndex(this);
    }

    boolean restoringTrackInfo;
    if(savedInstanceState != null) {
      // A saved lookup item counts as restoring track info even when the info dialog was not yet
      // shown.
      restoringTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if(this.trackInfoItem != null) {
        restoringTrackInfo = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if(this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }

      // These flags let a refresh started before rotation keep its expanded action.
      this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    this.playFirstTrack = false;
    if(!Radio84267_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio84267_track_types, R.array.Radio84267_track_files);
      if(this.playlistExpandable) {
        this.refreshNeeded = true;
        long maxAgeMillis;
        if(!this.showingTrackInfo && !restoringTrackInfo) {
          maxAgeMillis = Radio84267_PlaylistManager.DEFAULT_MAXAGE_MILLISECS;
        } else {
          maxAgeMillis = 0L;
        }

        this.startPlaylistLoad(maxAgeMillis);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Radio84267/radio_playlist_280188_137436_84267";
        builder = builder.addTracks(this, R.array.Radio84267_track_files, R.array.Radio84267_track_titles, R.array.Radio84267_track_descriptions, R.array.Radio84267_track_types);
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = this.getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = this.getClass().getName();
        this.playlist = builder.build();
        this.refreshList();
      }
    } else {
      // Without a bundle the refresh flags are recomputed from the arrays; with one they were
      // restored above.
      if(savedInstanceState == null) {
        this.refreshNeeded = Playlist.isExpandable(this, R.array.Radio84267_track_types, R.array.Radio84267_track_files);
        this.playlistExpandable = this.refreshNeeded;
      }

      if(Radio84267_PlaylistManager.isExpanding(this)) {
        this.showRefreshAction();
      }
    }

    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.setupAds(this, this.findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if(display != null) {
      this.displayRotation = display.getRotation();
    }

    this.applyColors(-1);
  }

  /**
   * Dialog 2 shows track info, with its texts set in onPrepareDialog each time it opens. Dialog 3
   * is the indeterminate progress shown during a lookup; cancelling it cancels the task and
   * removes the dialog, so the next showDialog(3) builds a fresh one.
   */
  protected Dialog onCreateDialog(int id) {
    switch(id) {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface dialog, int which) {
          Radio84267.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        public final void onCancel(DialogInterface dialog) {
          Radio84267.this.showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(this.getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public final void onCancel(DialogInterface dialog) {
          if(Radio84267.this.trackInfoTask != null) {
            Radio84267.this.trackInfoTask.cancel(true);
            Radio84267.this.trackInfoTask = null;
            Radio84267.this.trackInfoItem = null;
            Radio84267.this.removeDialog(3);
          }

        }
      });
      return progressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  /**
   * Share is pinned or removed according to shareVisible; refresh is kept only when refreshNeeded,
   * and an expansion requested before the menu existed is applied now.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if(this.shareVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if(shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if(this.refreshNeeded) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if(this.progressPending) {
        this.showRefreshAction();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Cancels any running lookup and drops the service reference.
   */
  protected void onDestroy() {
    super.onDestroy();
    if(this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }

    this.trackInfoItem = null;
    this.audioService = null;
  }

  /**
   * Share prefers the service's now-playing text, ignoring the no_track placeholder and adding a
   * web URI; then the playlist's current item; then the app name.
   */
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled;
    switch(menuItem.getItemId()) {
    case R.id.share:
      String text = "";
      if(this.audioService != null && this.audioService.hasTrack()) {
        String nowPlaying = this.audioService.getNowPlayingText();
        if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
          text = this.getString(R.string.listening_to, nowPlaying);
        }

        AudioItem currentItem = this.audioService.getCurrentItem();
        if(currentItem != null && currentItem.isWebUrl()) {
          if(text.length() > 0) {
            text = text + " ";
          }

          text = text + currentItem.uri;
        }
      } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
        text = this.getListeningText(this.playlist.getCurrentItem());
      }

      String shareText;
      if(text.length() == 0) {
        shareText = this.getString(R.string.listening_to, AppNameProvider.getAppName(this, this.dashboardIndex));
      } else {
        shareText = text;
      }

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      this.startActivity(shareIntent);
      handled = true;
      break;
    case R.id.stop:
      if(this.audioService != null) {
        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }

      handled = true;
      break;
    case R.id.refresh:
      this.savePreferences();
      this.startPlaylistExpand();
      getEventName();
      this.getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.shuffle_mode_on:
      this.setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
      // Shuffle items return false after applying the order, so the superclass also sees them.
      handled = false;
      break;
    case R.id.shuffle_mode_off:
      this.setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if(this.playlist != null) {
        this.setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if(this.playlist != null) {
        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_all:
      if(this.playlist != null) {
        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    // goto_current_track only shows the no-current-track toast.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    default:
      handled = false;
    }

    return handled || super.onOptionsItemSelected(menuItem);
  }

  /**
   * Saves scroll position and playlist state each time the screen leaves the foreground.
   */
  protected void onPause() {
    super.onPause();
    this.savePreferences();
    this.retainingInstance = false;
  }

  /**
   * Runs before each showing of a managed dialog. For 2, each section shows with its heading and
   * divider only when its text is non-empty, and the description's scroll is restored by a post so
   * it runs after layout.
   */
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if(id == 2) {
      if(this.showingTrackInfo && this.trackInfoView != null) {
        TextView textView = this.trackInfoView.findViewById(R.id.title_text);
        if(textView != null) {
          if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
            textView.setText(this.trackInfoTitle);
          } else {
            textView.setText(this.getString(R.string.track_has_no_title));
          }
        }

        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
        View line = this.trackInfoView.findViewById(R.id.artist_line);
        textView = this.trackInfoView.findViewById(R.id.artist_text);
        if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if(textView != null) {
            textView.setText(this.trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }

          if(line != null) {
            line.setVisibility(View.GONE);
          }

          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        textView = this.trackInfoView.findViewById(R.id.album_text);
        if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if(textView != null) {
            textView.setText(this.trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }

          if(line != null) {
            line.setVisibility(View.GONE);
          }

          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        textView = this.trackInfoView.findViewById(R.id.year_text);
        if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if(textView != null) {
            textView.setText(this.trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }

          if(line != null) {
            line.setVisibility(View.GONE);
          }

          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
        if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if(textView != null) {
            textView.setText(this.trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }

          if(line != null) {
            line.setVisibility(View.GONE);
          }

          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        textView = this.trackInfoView.findViewById(R.id.description_text);
        if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if(textView != null) {
            textView.setText(this.trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
              scrollView.post(new Runnable() {
                public final void run() {
                  scrollView.scrollTo(0, Radio84267.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }

          if(line != null) {
            line.setVisibility(View.GONE);
          }

          if(textView != null) {
            textView.setVisibility(View.GONE);
            return;
          }
        }
      }
    } else if(id == 3) {
      // For 3 the lookup starts here, so showDialog(3) both shows progress and launches the task.
      // A live stream goes to Downloader unless its URI failed before, in which case empty info is
      // shown at once; a file or asset has its tags read by AssetTrackInfoTask or
      // UrlTrackInfoTask.
      final AudioItem item = this.trackInfoItem;
      if(item != null) {
        if(item.trackType.isLiveStream()) {
          if(this.isNewHtml(item.uri)) {
            this.trackInfoItem = item;
            TrackInfoTaskEventListener callback = new TrackInfoTaskEventListener() {
              public final void onInfoLoaded(Episode info) {
                Radio84267.this.showTrackInfo(item, info);
              }

              // A page that cannot be read is remembered, so it is not fetched again.
              public final void onInfoError(InfoErrorType error) {
                Radio84267.this.lastBadHtml = item.uri;
                Radio84267.this.showTrackInfoError();
              }
            };
            Downloader downloader = new Downloader(callback);
            this.trackInfoTask = downloader;
            downloader.execute(new String[]{item.uri});
            return;
          }

          this.showTrackInfo(item, Episode.empty());
          return;
        }

        this.trackInfoItem = item;
        TrackInfoTaskEventListener callback = new TrackInfoTaskEventListener() {
          // The tags come on the task's own item, which takes the station's title and description.
          public final void onPostExecute(AudioItem tags, String title, String artist, String album, String description, Episode info) {
            tags.title = item.title;
            tags.description = item.description;
            Radio84267.this.showTrackInfo(tags, info);
          }

          public final void onInfoError(InfoErrorType error) {
            Radio84267.this.showTrackInfoError();
          }
        };
        if(item.isAsset()) {
          AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
          this.trackInfoTask = assetTask;

          try {
            String path = item.uri;
            // An asset path is taken relative to the playlist folder when one is set; folder
            // "radio" and uri "a.mp3" give "radio/a.mp3".
            String folder = this.playlist.folder;
            if(folder != null && !"".equals(folder)) {
              path = folder + '/' + path;
            }

            AssetFileDescriptor descriptor = this.getAssets().openFd(path);
            assetTask.execute(new AssetFileDescriptor[]{descriptor});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if(this.handler != null) {
              this.handler.post(new Runnable() {
                public final void run() {
                  Radio84267.this.removeDialog(3);
                  Radio84267.this.setTrackInfo(item, Episode.empty());
                  Radio84267.this.trackInfoScrollY = 0;
                  Radio84267.this.showingTrackInfo = true;
                  Radio84267.this.showDialog(2);
                }
              });
              return;
            }
          }

          return;
        }

        UrlTrackInfoTask urlTask = new UrlTrackInfoTask(callback);
        this.trackInfoTask = urlTask;
        urlTask.execute(new String[]{item.uri});
        return;
      }

      // With no item the progress dialog is just removed.
      if(this.handler != null) {
        this.handler.post(new Runnable() {
          public final void run() {
            Radio84267.this.removeDialog(3);
          }
        });
        return;
      }
    }

  }

  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 are the pending types set by trySetAs: a grant starts the matching set-as, a
   * denial does nothing, and the pending request is cleared in every case.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch(requestCode) {
    case 1:
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        this.startSetAs(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        this.startSetAs(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        this.startSetAs(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    this.pendingType = -1;
    this.pendingItemIndex = -1;
  }

  /**
   * Coming back from stopped, an expandable list refreshes: EXPANDED status runs expansion again
   * and SAVED reloads with the default max age; other statuses do nothing.
   */
  protected void onRestart() {
    super.onRestart();
    if(this.playlistExpandable) {
      AdHelper.resetInterstitial();
      LoadStatus status = Radio84267_PlaylistManager.getStatus(this);
      if(status == LoadStatus.EXPANDED) {
        this.startPlaylistExpand();
      } else if(status == LoadStatus.SAVED) {
        this.startPlaylistLoad(Radio84267_PlaylistManager.DEFAULT_MAXAGE_MILLISECS);
      }
    }

  }

  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  protected void onResume() {
    super.onResume();
  }

  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The lookup item is saved only while a lookup runs, and the scroll only while the info dialog
   * is showing; the keys match those read in onCreate.
   */
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if(this.trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }

    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if(this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
    outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds to AudioService unless already bound or pending, registers each of the three receivers
   * if its field is null, then refreshes the controls. The receiver fields are non-null only
   * between onStart and onStop, which keeps a receiver from being registered twice.
   */
  protected void onStart() {
    super.onStart();
    this.playMode = PodcastPreferences.getDefaultPlayMode(this);
    if(!this.playerBound && !this.bindRequested) {
      this.bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev137436.app280188.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev137436.app280188.extra.PLAYER_TYPE", 3);
      this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }

    if(this.audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev137436.app280188.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev137436.app280188.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev137436.app280188.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev137436.app280188.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev137436.app280188.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new Radio84267.AudioServiceReceiver();
      if(this.audioServiceReceiver != null) {
        this.registerReceiver(this.audioServiceReceiver, audioFilter);
      }
    }

    if(this.setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev137436.app280188.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev137436.app280188.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new Radio84267.SetRingtoneReceiver();
      if(this.setRingtoneReceiver != null) {
        this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
      }
    }

    if(this.playlistManagerReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev137436.app280188.Radio84267.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev137436.app280188.Radio84267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev137436.app280188.Radio84267.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev137436.app280188.Radio84267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev137436.app280188.Radio84267.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new Radio84267.PlaylistManagerReceiver();
      if(this.playlistManagerReceiver != null) {
        this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
      }
    }

    this.updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds, unregisters the three receivers and drops cached views, so the next
   * onStart begins from a clean state.
   */
  protected void onStop() {
    super.onStop();
    if(this.playlistExpandable && !Radio84267_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }

    if(this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    if(this.playerBound || this.bindRequested) {
      this.unbindService(this.playerConnection);
      this.playerBound = false;
      this.bindRequested = false;
    }

    if(this.audioServiceReceiver != null) {
      this.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if(this.setRingtoneReceiver != null) {
      this.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if(this.playlistManagerReceiver != null) {
      this.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    this.trackTitleView = null;
    this.seekBar = null;
    this.hideRefreshAction();
  }

  /**
   * A background of -1 keeps the controls' colour; a foreground of -1 makes applyColors fall back
   * to the theme.
   */
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    if(backgroundColor != -1) {
      this.toolbarColor = backgroundColor;
      LinearLayout controls = this.findViewById(R.id.music_controls);
      if(controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }

    this.applyColors(foregroundColor);
  }

  protected void onUserLeaveHint() {
  }

  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
    }

    /**
     * LOADED and EXPANDED replace the activity's playlist with the manager's result, with repeat
     * off and the current playback order, as in the other players. The service is switched to it
     * only if it was idle or already on the same playlist, so playback of another playlist is not
     * taken over.
     */
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean updateService;
      if("com.mivorio.dev137436.app280188.Radio84267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        updateService = true;
        // updateService is decided before the playlist is swapped, comparing the service's list
        // with the old one; a service with no playlist counts as idle.
        if(Radio84267.this.audioService == null || Radio84267.this.audioService.getPlaylist() != null && !Radio84267.this.audioService.getPlaylist().isSamePlaylist(Radio84267.this.playlist)) {
          updateService = false;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaybackOrder playbackOrder = Radio84267.this.getPlaybackOrder();
        Playlist loaded = Radio84267_PlaylistManager.getCurrentPlaylist();
        if(loaded != null) {
          Radio84267.this.playlist = loaded;
          Radio84267.this.playlist.repeatMode = repeatMode;
          Radio84267.this.playlist.playbackOrder = playbackOrder;
          Radio84267.this.applyPlaylist(Radio84267.this.playlist);
          Radio84267.this.refreshList();
          // A loaded list is saved back at once, while an expanded one is saved by the manager as
          // requested in startPlaylistExpand.
          Radio84267.this.savePlaylist();
          if(updateService) {
            Radio84267.this.audioService.setPlaylist(Radio84267.this.playlist);
            Radio84267.this.audioService.playerType = 3;
          }

          Radio84267.this.updatePlaybackUi();
          if(Radio84267.this.audioService != null && Radio84267.this.isPlayingCurrentPlaylist() && Radio84267.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio84267.this.blinkTimer != null) {
            Radio84267.this.blinkTimer.start();
          }
        }
      } else if("com.mivorio.dev137436.app280188.Radio84267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no saved list could be loaded, the playlist is expanded from the resource arrays
        // instead.
        Radio84267.this.startPlaylistExpand();
      } else if("com.mivorio.dev137436.app280188.Radio84267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        updateService = true;
        if(Radio84267.this.audioService == null || Radio84267.this.audioService.getPlaylist() != null && !Radio84267.this.audioService.getPlaylist().isSamePlaylist(Radio84267.this.playlist)) {
          updateService = false;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaybackOrder playbackOrder = Radio84267.this.getPlaybackOrder();
        Playlist expanded = Radio84267_PlaylistManager.getCurrentPlaylist();
        if(expanded != null) {
          Radio84267.this.playlist = expanded;
          Radio84267.this.playlist.repeatMode = repeatMode;
          Radio84267.this.playlist.playbackOrder = playbackOrder;
          Radio84267.this.applyPlaylist(Radio84267.this.playlist);
          Radio84267.this.refreshList();
          if(updateService) {
            Radio84267.this.audioService.setPlaylist(Radio84267.this.playlist);
            Radio84267.this.audioService.playerType = 3;
          }
        }

        Radio84267.this.hideRefreshAction();
      } else if(!"com.mivorio.dev137436.app280188.Radio84267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        if("com.mivorio.dev137436.app280188.Radio84267.PlaylistManager.broadcast.ERROR".equals(action)) {
          String statusName = intent.getStringExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.STATUS");
          if(statusName != null) {
            LoadStatus status = LoadStatus.valueOf(statusName);
            switch(status) {
            case ERROR_EXPANDING:
              Radio84267.this.hideRefreshAction();
              return;
            default:
              return;
            }
          }
        }

      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!"com.mivorio.dev137436.app280188.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev137436.app280188.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  abstract class GetTrackInfoCallback {
    GetTrackInfoCallback() {
    }

    abstract void onResult(Episode info);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    /**
     * Every broadcast is ignored while the service plays another playlist. STATE_CHANGED updates
     * buttons, blinking and rows; POSITION_CHANGED updates the time; NOW_PLAYING_TEXT_CHANGED sets
     * the title, with an empty text meaning no_track; ERROR shows its message as the title.
     */
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(Radio84267.this.isPlayingCurrentPlaylist()) {
        int position;
        String text;
        if("com.mivorio.dev137436.app280188.broadcast.STATE_CHANGED".equals(action)) {
          text = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.STATE");
          intent.getIntExtra("com.mivorio.dev137436.app280188.extra.PLAYER_TYPE", 0);
          switch(AudioService.PlaybackState.valueOf(text)) {
          case Playing:
            Radio84267.this.updatePlaybackUi();
            Radio84267.this.updateControls(true);
            if(Radio84267.this.blinkTimer != null && Radio84267.this.timeCurrentView != null) {
              Radio84267.this.blinkTimer.stop();
              Radio84267.this.timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          // Paused starts the elapsed time blinking; Playing, Preparing and Stopped stop it and
          // leave the time visible.
          case Paused:
            Radio84267.this.updateControls(false);
            if(Radio84267.this.blinkTimer != null) {
              Radio84267.this.blinkTimer.start();
            }
            break;
          case Preparing:
            if(Radio84267.this.audioService != null) {
              Radio84267.this.setTrackTitle(Radio84267.this.audioService.getNowPlayingText());
            }

            Radio84267.this.updateControls(true);
            if(Radio84267.this.blinkTimer != null && Radio84267.this.timeCurrentView != null) {
              Radio84267.this.blinkTimer.stop();
              Radio84267.this.timeCurrentView.setVisibility(View.VISIBLE);
            }

            if(Radio84267.this.seekBar != null) {
              Radio84267.this.seekBar.setProgress(0);
            }

            Radio84267.this.setCurrentTime("0:00");
            break;
          case Stopped:
            if(Radio84267.this.seekBar == null) {
              Radio84267.this.seekBar = Radio84267.this.findViewById(R.id.seekbar);
            }

            if(Radio84267.this.seekBar != null) {
              Radio84267.this.seekBar.setProgress(0);
            }

            Radio84267.this.setCurrentTime("0:00");
            Radio84267.this.updateControls(false);
            if(Radio84267.this.blinkTimer != null && Radio84267.this.timeCurrentView != null) {
              Radio84267.this.blinkTimer.stop();
              Radio84267.this.timeCurrentView.setVisibility(View.VISIBLE);
            }

            // Stopping clears the title unless it already shows the no_track text.
            if(Radio84267.this.statusText != null && !Radio84267.this.statusText.equals(Radio84267.this.getString(R.string.no_track))) {
              Radio84267.this.setTrackTitle("");
            }
            break;
          default:
            break;
          }

          RecyclerView.Adapter adapter = Radio84267.this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          String extra;
          if("com.mivorio.dev137436.app280188.broadcast.POSITION_CHANGED".equals(action)) {
            if(Radio84267.this.seekBar != null) {
              position = intent.getIntExtra("com.mivorio.dev137436.app280188.extra.SEEK_POSITION", 0);
              Radio84267.this.seekBar.setProgress(position);
              Radio84267.this.setCurrentTime(TimeFormatter.format(position));
            } else {
              position = intent.getIntExtra("com.mivorio.dev137436.app280188.extra.SEEK_POSITION", 0);
              Radio84267.this.setCurrentTime(TimeFormatter.format(position));
            }
          } else if("com.mivorio.dev137436.app280188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            extra = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.NOW_PLAYING_TEXT");
            if(extra == null || extra.length() == 0) {
              text = Radio84267.this.getString(R.string.no_track);
            } else {
              text = extra;
              if(Radio84267.this.audioService != null) {
                text = extra;
                // When stopped with something other than no_track already shown, the title is
                // cleared rather than updated; a missing title or the no_track placeholder is
                // replaced by the new text.
                if(Radio84267.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                  text = extra;
                  if(Radio84267.this.statusText != null) {
                    text = extra;
                    if(!Radio84267.this.statusText.equals(Radio84267.this.getString(R.string.no_track))) {
                      text = "";
                    }
                  }
                }
              }
            }

            Radio84267.this.setTrackTitle(text);
          } else {
            if("com.mivorio.dev137436.app280188.broadcast.TRACK_CHANGED".equals(action)) {
              return;
            }

            if("com.mivorio.dev137436.app280188.broadcast.ERROR".equals(action)) {
              extra = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.ERROR_MESSAGE");
              if(extra != null) {
                Radio84267.this.setTrackTitle(extra);
                return;
              }
            }
          }
        }
      }

    }
  }

  /**
   * Reconciles cache entries with the disk and with playback in the background, then redraws the
   * rows on the main thread only if something changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio84267 host;

    /**
     * Walks the playlist and stops early when cancelled. Each cached item whose file is gone is
     * marked unavailable, queued downloads start when online, and a playing or streaming entry
     * that is no longer current becomes STOPPED; the current item of a shared playlist takes
     * PLAYING, STREAMING or PAUSED from the service.
     */
    protected final Object doInBackground(Object[] params) {
      boolean changed;
      if(this.host.playlist != null && this.host.audioCacheService != null) {
        boolean canDownload = NetworkChecker.isOnline();
        if(this.host.audioService != null) {
          boolean samePlaylist = this.host.playlist.isSamePlaylist(this.host.audioService.getPlaylist());
          AudioItem currentItem;
          if(samePlaylist) {
            currentItem = this.host.audioService.getCurrentItem();
          } else {
            // With another playlist in the service, items are compared with AudioItem.empty()
            // rather than the service's current item.
            currentItem = AudioItem.empty();
          }

          int count = this.host.playlist.size();
          changed = false;

          for(int index = 0; index < count && !this.isCancelled(); ++index) {
            AudioItem item = this.host.playlist.getItem(index);
            if(item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if(this.host.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = this.host.audioCacheService.getItem(uri);
                // A cached entry stays available only while its file exists on disk.
                if(cacheItem.available && !this.host.isCachedFileAvailable(uri)) {
                  this.host.audioCacheService.setAvailable(uri, false);
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                if(canDownload && state == CacheItem.CacheState.QUEUED) {
                  if(item.isDownloadable() && !item.trackType.isLiveStream()) {
                    this.host.audioCacheService.startDownload(item.uri, false, false);
                  }
                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                  this.host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              if(samePlaylist && isCurrent) {
                if(this.host.audioService.isPlaying()) {
                  if(this.host.audioService.isStreaming()) {
                    this.host.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    this.host.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if(this.host.audioService.isPaused()) {
                  this.host.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service only disk availability is checked.
          int count = this.host.playlist.size();
          changed = false;

          for(int index = 0; index < count && !this.isCancelled(); ++index) {
            AudioItem item = this.host.playlist.getItem(index);
            if(item != null) {
              String uri = item.uri;
              if(this.host.audioCacheService.hasItem(uri) && this.host.audioCacheService.getItem(uri).available && !this.host.isCachedFileAvailable(uri)) {
                this.host.audioCacheService.setAvailable(uri, false);
                changed = true;
              }
            }
          }
        }
      } else {
        changed = false;
      }

      return changed;
    }

    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // A cancelled task or one that changed nothing leaves the list as it is.
      if(!this.isCancelled() && changed && this.host.recyclerView != null) {
        RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

    }
  }
}
