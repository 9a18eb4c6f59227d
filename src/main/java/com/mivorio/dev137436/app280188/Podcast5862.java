/*
 * Shows a podcast's episode list and drives playback, downloads and track details through two
 * bound services and several started ones. onStart binds the player and the download cache and
 * registers four broadcast receivers; onStop saves the playlist, cancels the cache sync, unbinds
 * and unregisters, so the service fields are checked for null before use. The playlist is built
 * straight from resource arrays or, when it can be expanded, loaded or expanded by a playlist
 * manager service that returns it through a static cached slot and a broadcast. A background
 * CacheSyncTask reconciles cache entries with files on disk and with the player's state.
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
import android.content.res.AssetManager;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles its own button clicks, list row clicks and row context menus; AudioListAdapter reports
 * row taps and menu requests back through the listener interfaces implemented here.
 */
public class Podcast5862 extends MivorioActivity implements View.OnClickListener,  ListItemListeners.ItemClickListener, ListItemListeners.ItemContextMenuListener, AudioListAdapter.AdapterClickListener, AudioListAdapter.AdapterContextMenuListener {
	/**
	 * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds and
	 * onPrepareDialog fills the dialog for each id.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone, notification or alarm request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Static switch read by onCreateItemContextMenu: the download entries (groups 11 and 12) are
	 * offered only while it is true.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound turns true when the cache service connects; cacheBindPending turns true as soon
	 * as bindService is called, so onStart does not bind twice and onStop also unbinds a
	 * connection that has not arrived yet.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Holds the most recently started sync task; onStop cancels only the task this field holds.
	 */
	private Podcast5862.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text, read from the scroll view in onSaveInstanceState and
	 * applied again by onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog. showTrackInfo fills them and onPrepareDialog reads
	 * them; a null or empty value hides that whole section of the dialog.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched behind the progress dialog. It is saved as a parcelable so
	 * the lookup can be resumed after recreation, and is cleared when the lookup ends or is
	 * cancelled.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose info lookup failed; isDifferentHtml skips a new lookup for
	 * that same uri. Being volatile, a write made by a lookup callback on any thread is seen by
	 * the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * playlistExpandable is true when the track arrays let the playlist manager expand the list
	 * and survives recreation through saved state. autoPlayPending, when set, makes the next
	 * service connection or adapter refresh start track 0 once.
	 */
	private boolean playlistExpandable, autoPlayPending, configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshSpinning remembers a spinner request made while the refresh menu item did not exist
	 * yet; needRefreshAction decides whether the options menu keeps that item at all.
	 */
	private boolean refreshSpinning, needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCache dataSource;
	private SeekBar progressBar;
	private TextView currentTimeView, trackTitleView;
	private int toolbarColor;
	private String statusText;
	/**
	 * -1 until onCreate looks it up; picks the app name used in share texts.
	 */
	int dashboardIndex = -1;
	/**
	 * Pending set-as request: code 1 ringtone, 2 notification, 3 alarm, with the row position of
	 * the item. Both return to -1 once the request is granted, refused or cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	/**
	 * Refreshed from the podcast preferences on each onStart.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	/**
	 * One toast reused by setRepeatMode, so quick repeated taps update a single toast's text.
	 */
	private Toast toast = null;
	private int savedFlagsA = 0xdfffffff, savedFlagsB = 0xdfffffff;
	/**
	 * Same pairing as cacheBound and cacheBindPending, for the audio player connection.
	 */
	private boolean audioBound = false;
	private boolean audioBindPending = false;
	/**
	 * Groups 1, 2 and 3 in onContextItemSelected act only when the matching one of these three
	 * flags is true.
	 */
	private boolean canSetRingtone = false;

	private boolean canSetNotification = false;

	private boolean canSetAlarm = false;

	/**
	 * shareEnabled adds the share entry to row menus and lets group 4 run; shareMenuVisible
	 * decides whether the toolbar share action is kept.
	 */
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;
	/**
	 * Phase of the time blinker: a run shows the time when true, hides it when false, then flips
	 * the value.
	 */
	private boolean timeBlinkOn = false;

	/**
	 * Created on the thread that builds the activity, the main thread, so runnables posted from
	 * lookup callbacks touch views and dialogs there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read at the end of onCreate; -1 until then.
	 */
	private int screenRotation = -1;

	/**
	 * On connect it merges this screen's playlist with whatever the service already holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is a ServiceBinder that holds the service through serviceRef, so this cast
			// only holds for services in the same process.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service already holding tracks keeps them: when they are the same playlist,
				// this screen adopts the service's instance, sharing its current index and state,
				// and the adapter is pointed at it; a different playlist is left alone. An empty
				// or missing service playlist is replaced by this screen's.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// playerType 2 is set wherever this screen hands its playlist to the
						// service.
						audioService.playerType = 2;
						audioService.setPlaylistActive(true);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlaylistActive(true);
				}
				// With the player state now known, a sync lets cache rows show playing, paused or
				// streaming correctly.
				startCacheSync();
				// Plays the first track once, then clears the flag so a later reconnect does not
				// start it again.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the menu so onPrepareOptionsMenu recomputes whether goto_current_track is
			// visible.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			audioBound = false;
		}
	};

	/**
	 * Connection for the download cache: on connect it selects this screen's cache file, lets the
	 * adapter read cache states and starts a sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The cache file name must match the one checked in the LOADED broadcast handler, or
			// the follow-up sync after loading never runs. Another screen's file is saved before
			// this one loads; this file, when already loaded, is kept as it is in memory.
			audioCacheService.switchCacheFile("Podcast5862_cache.dat");
			// If the player already holds this playlist, it is marked active again.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setPlaylistActive(true);
			}
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			// The sync task does nothing while audioCacheService is null, so it runs here, once
			// the field is set.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The adapter stops asking the lost service for states; audioCacheService itself keeps
			// its old reference.
			cacheBound = false;
			dataSource = null;
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};

	// Toggles the visibility of the current time view
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until setCurrentTimeText has found the time view.
			if (currentTimeView != null) {
				if (timeBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays; once the service is not playing the runnable
	 * does not post itself again, so it has to be posted anew to resume updates.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					// -1 from getPosition means no position: the bar is set to -1 and the time
					// reads 0:00.
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text as "title (artist, album, date) uri" and leaves out the parts that are
	 * empty. For example, title "Ep 1" with only an album "Show" gives "Ep 1 (Show) <uri>". With
	 * no title, the text is the uri alone, or empty. A text that is not empty is wrapped in the
	 * listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String describedTrack = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasArtist, hasAlbum, hasYear;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.date;
				hasArtist = (artist != null && artist.length() > 0);
				hasAlbum = (album != null && album.length() > 0);
				hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							// The date string is parsed by DateUtils2 and formatted in the device
							// locale as a date with an abbreviated month name.
							title = title + ", " + DateUtils.formatDateTime(this, DateUtils2.parse(year).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + DateUtils.formatDateTime(this, DateUtils2.parse(year).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasYear) {
						title = title + DateUtils.formatDateTime(this, DateUtils2.parse(year).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
					}
					title = title + ")";
				}
				// The title is never empty at this point, so a single space always separates it
				// from the uri.
				if (title.length() > 0) {
					title = title + " ";
				}
				title = title + item.uri;
				describedTrack = title;
			} else {
				// Without a title the uri alone is used; a null or empty uri leaves the text
				// empty.
				String location = item.uri;
				if (location == null || location.length() <= 0) {
					describedTrack = "";
				} else {
					describedTrack = item.uri;
				}
			}
		}
		// An empty text returns an empty string instead of a listening_to text, which lets callers
		// substitute the app name.
		return describedTrack.length() > 0 ? getString(R.string.listening_to, describedTrack) : "";
	}

	/**
	 * Runs a set-as action once the storage permission is held, asking for it first when needed.
	 * type is 1, 2 or 3 and doubles as the permission request code, so onRequestPermissionsResult
	 * maps it back to ringtone, notification or alarm for the stored item id.
	 */
	private void requestStoragePermission(final int type, final int id) {
		pendingRequestCode = type;
		pendingItemId = id;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says an explanation is due, a dialog asks first: OK requests the
			// permission, Cancel or dismissal clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast5862.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast5862.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = pendingItemId = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Podcast5862.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Permission already held: act at once and clear the pending request, since no
			// permission callback will follow.
			switch (type) {
				case 1:
					Podcast5862.this.setAudioAs(id, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					Podcast5862.this.setAudioAs(id, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					Podcast5862.this.setAudioAs(id, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = pendingItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file, passing maxAge in
	 * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the loaded list itself through the manager's static cached playlist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager.action.LOAD", null, this, Podcast5862_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.FILENAME", "Podcast5862_playlist.json");
		loadIntent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Called from lookup callbacks with loaded episode data, or with Episode.empty() when there is
	 * none. Clearing the task and item first means the progress dialog's cancel listener finds no
	 * task to cancel; the dialog work is posted to the handler so it runs on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final Episode episode) {
		trackInfoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Podcast5862.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Episode.empty() is compared by identity, so only that exact object counts as
					// no data. Without data the title is the item's alone and the stream section
					// stays empty.
					if (episode == null || episode == Episode.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String delimiter = System.getProperty("line.separator");
						String title = episode.getSongTitle();
						// A current song title goes under the item title after a blank line, for
						// example "Ep 1", blank line, "Live song".
						if (title.length() > 0) {
							trackInfoTitle = item.title + delimiter + delimiter + title;
						} else {
							trackInfoTitle = item.title;
						}
						// Builds the stream status line by line: online when streamStatus is any
						// non-zero value, offline at 0, then listener counts, peak, maximum and
						// bitrate.
						String status = episode.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						status += delimiter + getString(R.string.metadata_current_listeners, episode.currentListeners, episode.uniqueListeners);
						status += delimiter + getString(R.string.metadata_peak_listeners, episode.peakListeners);
						status += delimiter + getString(R.string.metadata_max_listeners, episode.maxListeners);
						status += delimiter + getString(R.string.metadata_bitrate, episode.bitrate);
						trackInfoShoutcast = status;
					}
					// Artist, album and year are cleared on every call, so those sections stay
					// hidden for a fresh lookup.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The first showDialog calls onCreateDialog; every call then runs
					// onPrepareDialog, which copies the fields above into the views.
					Podcast5862.this.showDialog(DIALOG_TRACK_INFO);
					Podcast5862.this.isDifferentHtml(item.uri);
				}
			});
		}
	}

	/** Ends the track info lookup: no task runs and no item waits for its info. */
	void stopLoadingIndicator() {
		trackInfoTask = null;
		pendingInfoItem = null;
	}

	/** Starts the track info views afresh: the text shows from its top. */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** Closes a track info dialog left from an earlier track, so the next one is made anew. */
	void hideTrackInfo() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Applies a repeat mode to the service and the local playlist, stores its name under
	 * REPEAT_MODE in a named preferences file, and toasts message when it is not empty; the
	 * options menu passes null, so its changes are silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev137436.app280188.SoundBoardActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously on the calling thread.
				editor.commit();
			}
		}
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
	 * Both buttons share clickListener, which tells them apart by its which argument;
	 * cancelListener covers back presses and taps outside.
	 */
	private void showChoiceDialog(final String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True when uri is set and differs from the last failed stream; with lastBadHtml null, any
	 * non-null uri passes.
	 */
	private boolean isDifferentHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Explains and then opens the system screen that lets the user allow this package to change
	 * system settings. The stored type and item id survive the trip, and onActivityResult
	 * continues with the storage permission when access was granted.
	 */
	private void requestWriteSettingsPermission(final int type, final int id) {
		pendingRequestCode = type;
		pendingItemId = id;
		showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int clicked) {
				switch (clicked) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.mivorio.dev137436.app280188"));
						startActivityForResult(permissionIntent, WRITE_SETTINGS_REQUEST_CODE);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = pendingItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = pendingItemId = -1;
			}
		});
	}

	/**
	 * Gives a newly loaded playlist to the service while keeping the track it is on. If the
	 * service holds a different playlist altogether, nothing is handed over. Otherwise the current
	 * index is carried across and the playback state copied before setPlaylist; a service with no
	 * playlist receives the new one as it is.
	 */
	private void setPlaylistFromService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.isDebugEnabled();
				if (!audioPlaylist.isEqualTo(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept when its item is the one being played;
					// otherwise the playing item is looked up in the new list, first as the same
					// item, then by uri. For example, with index -1 and an episode playing that
					// sits at position 5 of the new list, 5 is set; an index of -1 fails
					// isValidIndex and changes nothing.
					int audioTrack = audioPlaylist.getCurrentIndex();
					if (audioTrack == -1 || !AudioItem.areSame(audioPlaylist.getItem(audioTrack), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							audioTrack = newPlaylist.indexOf(audioItem);
							if (audioTrack == -1) {
								audioTrack = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							audioTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(audioTrack)) {
						newPlaylist.setCurrentIndex(audioTrack);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Shows message in the track title view and keeps it in statusText, which onSaveInstanceState
	 * stores so onCreate can show it again. The view is looked up lazily because playTrack and
	 * onStop clear the cached reference.
	 */
	private void showStatus(String message) {
		statusText = message;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(message);
	}

	/**
	 * Starts playback at position track. The item is read from the adapter's playlist, and nothing
	 * plays unless both it and the audio service exist. The service first receives this playlist,
	 * then a play intent with the index and, when the cache holds a saved position of 0 or more
	 * for the uri, a SEEK_TO extra to resume there.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.playlist != null ? adapter.playlist.getItem(track) : null;
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, Podcast5862.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app280188.extra.TRACK_INDEX", track);
			if (audioCacheService != null) {
				int seekTo = audioCacheService.getPosition(audioItem.uri);
				if (seekTo >= 0) {
					intent.putExtra("com.mivorio.dev137436.app280188.extra.SEEK_TO", seekTo);
				}
			}
			// startService keeps the player running on its own; binding follows only when this
			// screen is not bound yet.
			startService(intent);
			// Forces showStatus to look the title view up again.
			trackTitleView = null;
			if (!audioBound) {
				audioBindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}


	/**
	 * Hands the item at position id to SetRingtoneService as a ringtone, notification or alarm
	 * sound. Each failed check shows a toast and stops: external storage must be mounted, the
	 * playlist must exist, id must be a valid position and the item must not be a live stream.
	 */
	private void setAudioAs(int id, final int type) {
		String externalStorageState= Environment.getExternalStorageState();
		boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(externalStorageState);
		if (hasExternalStorage) {
			AudioItem audioItem;

			if (playlist != null) {
				if (playlist.isValidIndex(id)) {
					audioItem = playlist.getItem(id);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						Toast.makeText(Podcast5862.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
						audioItem = null;
					}
				} else {
					Toast.makeText(Podcast5862.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast5862.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				audioItem = null;
			}
			if (audioItem != null) {
				boolean hasPhone = true;
				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules
				// out a ringtone, while notification and alarm sounds still go ahead.
				if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
					hasPhone = false;
				}
				if (hasPhone || type != RingtoneManager.TYPE_RINGTONE) {
					Intent ringtoneIntent = new Intent(Podcast5862.this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.mivorio.dev137436.app280188.SetRingtoneService.AUDIO_ITEM", audioItem);
					ringtoneIntent.putExtra("com.mivorio.dev137436.app280188.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev137436.app280188.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ringtoneIntent);
				} else {
					Toast.makeText(Podcast5862.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			Toast.makeText(Podcast5862.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String label;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getAnalyticsEvent() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to expand the list from the track arrays. A template playlist with
	 * this screen's id, manual loading, playback order, repeat off and the episode screen's class
	 * name goes through the manager's static cached slot; the array ids and file name go in the
	 * intent, and SAVE_AFTER_EXPANDING has the result written to the file. The spinner runs until
	 * a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast5862_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Podcast5862.this);
		builder.playlistId = "Podcast5862/podcast_playlist_280188_137436_5862";
		builder.loadMode = Playlist.LoadMode.MANUAL;
		builder.playbackOrder = getPlayMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.mivorio.dev137436.app280188.Podcast5862_Episode";
		Podcast5862_PlaylistManager.setCachedPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast5862_track_files);
		expandIntent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast5862_track_titles);
		expandIntent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast5862_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast5862_track_types);
		expandIntent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.FILENAME", "Podcast5862_playlist.json");
		expandIntent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use, otherwise gives it the current playlist and, when bound,
	 * the cache; then scrolls back to the row savePosition stored, 0 by default.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(Podcast5862.this, Podcast5862.this, this, playlist, audioCacheService));
			} else {
				AudioListAdapter itemListAdapter = (AudioListAdapter) recyclerView.getAdapter();
				if (itemListAdapter != null) {
					itemListAdapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						itemListAdapter.setCache(audioCacheService);
					}
				}
			}
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int firstPosition = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstPosition);
				}
			}
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as stopped, or paused on a different playlist: a service paused on this
				// same playlist is left alone, and a playing service is not interrupted.
				if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
					playTrack(0);
				}
				// Cleared once the check has run, whether a track started or not.
				autoPlayPending = false;
			}
		}
	}

	private Playlist.PlaybackOrder getPlayMode() {
		Playlist.PlaybackOrder playMode = Playlist.PlaybackOrder.SEQUENTIAL;
		if (playMode == null) {

			if (playlist != null) {
				playMode = playlist.playbackOrder;
			} else if (audioService != null) {
				playMode = audioService.getSavedPlaybackOrder();
			} else {
				playMode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return playMode;
	}

	/**
	 * Stores the first fully visible row under listIndex for refreshAdapter, using 0 when no row
	 * is fully visible, plus the playlist's player state name and current index.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION) {
				firstPosition = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Looks the time view up on first use; the blinker and progress updates write through it.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}


	/**
	 * True only when the service is attached and holds the same playlist as this screen, by
	 * isSamePlaylist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API level M writing system settings needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * Spins the refresh action now when the menu item exists; otherwise records the request in
	 * refreshSpinning so onCreateOptionsMenu starts it once the item is found.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Collapses the spinner and drops any recorded request.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Passes the current playlist through the manager's static cached slot and asks it to write
	 * the playlist file; the manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager.action.SAVE", null, Podcast5862.this, Podcast5862_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.FILENAME", "Podcast5862_playlist.json");
		Podcast5862_PlaylistManager.setCachedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Each call makes a fresh task, since an AsyncTask instance runs only once; onStop cancels
	 * whichever task the field holds.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	/**
	 * Binds to the player with the START action and player type 2 without starting it; the two
	 * flags keep onStart and an autoplay download from binding twice.
	 */
	private void startAudioService() {
		if (!audioBound && !audioBindPending) {
			audioBindPending = true;
			Intent audioIntent = new Intent("com.mivorio.dev137436.app280188.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev137436.app280188.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Opens the episode screen for a tapped row once any interstitial has finished, passing the
	 * position and handing the playlist over through the manager's static cached slot. CLEAR_TOP
	 * reuses an episode screen already in the task. Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			Intent intent = new Intent(this, Podcast5862_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast5862_PlaylistManager.setCachedPlaylist(playlist);
			AdHelper.runAfterInterstitial(this, new ActivityStarter(this, intent));
		}
	}

	/**
	 * Builds the row menu. Each entry's group id is the action code that onContextItemSelected
	 * switches on, and its item id is the row position. Without a bound cache service only the
	 * share entry can appear.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		boolean isCurrent = true;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// Remote items that are not local and not yet cached get download and stream
				// actions; local or cached ones get the play controls and delete.
				if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {
					if (downloadEnabled) {
						CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
						// Download entries appear only while the item is not queued, downloading,
						// downloaded or playing; download-and-play is also hidden while it
						// streams.
						if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
					// Stream is offered in the same states, a queued item included, and is hidden
					// while the item already streams.
					if (streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// isCurrent means the service holds this playlist and this row is its current
					// track; audioService is dereferenced below only when isCurrent is true.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
						isCurrent = false;
					}
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getPosition(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
						isCurrent = false;
					}
					// This branch reads the state from the playlist, not from the service. A
					// current, paused row gets Play, Stop and, with a position past 0, Rewind; a
					// current, playing row gets Pause, Stop and maybe Rewind, but no Play.
					AudioService.PlaybackState playerState = playlist.playerState;
					if (!isCurrent || playerState != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (playerState != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getPosition(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && audioCacheService.isCached(item.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Parent screens are listed in the activity_000_classes array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast5862_activity_title);
	}

	/**
	 * Return from the write-settings screen: if access is now granted and a request is still
	 * pending, carry on with the storage permission for the same type and item, otherwise drop the
	 * request. super runs for every request code.
	 */
	@Override
	protected void onActivityResult(int rc, int resultCode, Intent data) {
		switch (rc) {
			case WRITE_SETTINGS_REQUEST_CODE:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemId != -1) {
						requestStoragePermission(pendingRequestCode, pendingItemId);
					}
				} else {
					pendingRequestCode = pendingItemId = -1;
				}
				break;
		}
		super.onActivityResult(rc, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons and the shuffle and repeat indicators. Play, pause and stop go
	 * to the service as intents and need it attached; previous and next go to the service only
	 * when it plays this playlist, and otherwise just move this screen's index and redraw the
	 * list.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					// The index sent is the playlist's current one, or 0 without a playlist.
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int playerType = 2;
					if (playlist != null) {
						int playbackTrack = playlist.getCurrentIndex();
						playIntent.putExtra("com.mivorio.dev137436.app280188.extra.TRACK_INDEX", playbackTrack);
					} else {
						playIntent.putExtra("com.mivorio.dev137436.app280188.extra.TRACK_INDEX", 0);
					}
					playIntent.putExtra("com.mivorio.dev137436.app280188.extra.PLAYER_TYPE", playerType);
					startService(playIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				return;
			}

			if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				return;
			}

			if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				return;
			}

			if (id == R.id.prev) {
				final boolean playingPlaylist = isPlayingPlaylist();
				if (playingPlaylist) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}

			if (id == R.id.next) {
				final boolean playingPlaylist = isPlayingPlaylist();
				if (playingPlaylist) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceCause.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}

			if (id == R.id.indicator_shuffle) {
				int textId;
				Playlist.PlaybackOrder playMode;
				// Switches to SHUFFLE when getPlayMode reports SEQUENTIAL and to SEQUENTIAL
				// otherwise, on this playlist and, when the service plays it, on the service's
				// copy too.
				if (getPlayMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					playMode = Playlist.PlaybackOrder.SHUFFLE;
					textId = R.string.audio_shuffle_is_on;
				} else {
					playMode = Playlist.PlaybackOrder.SEQUENTIAL;
					textId = R.string.audio_shuffle_is_off;
				}
				if (playlist != null) {
					playlist.playbackOrder = playMode;
				}
				if (isPlayingPlaylist()) {
					audioService.getPlaylist().playbackOrder = playMode;
				}
				Toast.makeText(this, getString(textId), Toast.LENGTH_SHORT).show();
				return;
			}

			if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
				// counts as OFF, so the tap picks ONE_TRACK, which still reaches the service and
				// the preferences.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				return;
			}

		}
	}

	/**
	 * Runs the action a row menu entry stands for: the group id picks it, the item id gives the
	 * row position. An item id of -1 and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean selected = true;
		int itemId = item.getItemId();
		if (itemId != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Setting a sound needs write-settings access first, from API level M, then
					// the storage permission; each step continues into the next once granted.
					if (canSetRingtone) {
						if (canWriteSettings()) {
							requestStoragePermission(1, itemId);
						} else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2:
					if (canSetNotification) {
						if (canWriteSettings()) {
							requestStoragePermission(2, itemId);
						} else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3:
					if (canSetAlarm) {
						if (canWriteSettings()) {
							requestStoragePermission(3, itemId);
						} else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								// Uses the row's description, or a listening_to text with the app
								// name when that is empty, and sends it as plain text with
								// ACTION_SEND.
								String trackInfo = describeTrack(audioItem);
								if (trackInfo.length() == 0) {
									trackInfo = (getString(R.string.listening_to, AppNameProvider.getAppName(this, dashboardIndex)));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioItem.trackType.isLiveStream();
							// Showing the progress dialog runs onPrepareDialog, which starts the
							// lookup for pendingInfoItem.
							pendingInfoItem = audioItem;
							Podcast5862.this.showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						// Remote non-live items only. A bound cache starts the download directly;
						// otherwise an intent starts the cache service with the uri and AUTOPLAY
						// true, and the DOWNLOADED broadcast later starts playback. The third
						// startDownload argument matches that AUTOPLAY value.
						if (audioItem != null && audioItem.isRemote()) {
							final boolean isLiveStream = audioItem.trackType.isLiveStream();
							if (!isLiveStream) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev137436.app280188.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev137436.app280188.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						// Same as group 11 with autoplay off.
						if (audioItem != null && audioItem.isRemote()) {
							final boolean isLiveStream = audioItem.trackType.isLiveStream();
							if (!isLiveStream) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, false);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev137436.app280188.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev137436.app280188.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				case 13:
					// Needs the bound cache; nothing happens without it.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
					playTrack(itemId);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(itemId);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop act only on the row that is the current track of the playlist
					// the service holds.
					if (audioService != null && playlist != null) {
						boolean playingItem = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playingItem && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 2;
							audioService.setPlaylistActive(true);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean playingItem = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playingItem && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 2;
							audioService.setPlaylistActive(true);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				case 18:
					// Rewind: on the service's current row the player seeks to 0 and the saved
					// cache position is reset; on any other row only the saved position is reset,
					// which needs the cache bound. The list redraws when either happened.
					if (audioService != null && playlist != null) {
						boolean playingItem = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean needItemRefresh = false;
						if (playingItem && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 2;
							audioService.setPlaylistActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getItemUri(itemId), 0);
							}
							needItemRefresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getItemUri(itemId), 0);
							needItemRefresh = true;
						}
						if (needItemRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						// Deletes the cached file through the bound cache, or by starting the
						// cache service with a DELETE intent; the DELETED broadcast then shows a
						// toast.
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev137436.app280188.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					selected = super.onContextItemSelected(item);
					break;
			}
		} else {
			selected = super.onContextItemSelected(item);
		}
		return selected;
	}

	/**
	 * Sets up the list, restores the dialog, status and refresh state saved by
	 * onSaveInstanceState, then gets a playlist: built at once from resource arrays when it cannot
	 * be expanded, or requested from the playlist manager, in which case playlist stays null until
	 * its broadcast arrives.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast5862_activity_title);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (dashboardIndex == -1) {
			dashboardIndex = AppNameProvider.getDashboardIndex(this);
		}
		// pendingState marks that a track info lookup was running when the state was saved.
		boolean pendingState = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				pendingState = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatus(statusText);
			}
			// A spinner requested before recreation is requested again once onCreateOptionsMenu
			// finds the refresh item.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		autoPlayPending = false;
		// A load starts only when the manager is not already loading or expanding; while it is
		// busy, this screen waits for its broadcast and shows the spinner if it is expanding.
		if (!Podcast5862_PlaylistManager.isLoadingOrExpanding(Podcast5862.this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5862_track_types, R.array.Podcast5862_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// maxAge is 0 when a track info dialog was open or pending, and one day, 86400000
				// ms, otherwise.
				long maxAge = showingTrackInfo || pendingState ? 0
						: DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Podcast5862/podcast_playlist_280188_137436_5862";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Podcast5862_track_files, R.array.Podcast5862_track_titles, R.array.Podcast5862_track_descriptions, R.array.Podcast5862_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.MANUAL;
				tracksBuilder.playbackOrder = getPlayMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.activityClassName = "com.mivorio.dev137436.app280188.Podcast5862_Episode";
				playlist = tracksBuilder.build();
				refreshAdapter();
			}
		} else {
			// Without saved state playlistExpandable and needRefreshAction are computed afresh;
			// with it, the restored values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5862_track_types, R.array.Podcast5862_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast5862_PlaylistManager.isExpanding(Podcast5862.this)) {
				startRefreshSpinner();
			}
		}
		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.setupAds(this, findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}
	}

	/**
	 * Builds the two managed dialogs. The track info view is kept in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach its children; OK or cancel clears
	 * showingTrackInfo. Cancelling the progress dialog cancels a running lookup and drops its
	 * item; with no task running nothing more is done.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(Podcast5862.this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingInfoItem = null;
							Podcast5862.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Keeps or removes the share and refresh actions. When the refresh item is kept, a spinner
	 * requested before the menu existed starts now; when it is removed, refreshMenuItem is nulled
	 * so later spinner calls only set the flag.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Cancels a still running info lookup and drops the references it and the player held.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
	}

	/**
	 * Options menu actions; anything not handled here, both shuffle items included, is passed to
	 * super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			case R.id.share: {
				String currentTrack = "";
				// Prefers the service's now-playing text, unless it is the no_track text, followed
				// by the playing item's uri; without a track in the service it describes the
				// playlist's current item; with nothing at all it shares a listening_to text with
				// the app name.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						currentTrack = (getString(R.string.listening_to, nowPlaying));
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentTrack.length() > 0)
							currentTrack = currentTrack + " ";
						currentTrack = currentTrack + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					currentTrack = describeTrack(playlist.getCurrentItem());
				}
				if (currentTrack.length() == 0) {
					currentTrack = (getString(R.string.listening_to, AppNameProvider.getAppName(this, dashboardIndex)));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first so refreshAdapter can return to it after the
				// expanded list arrives.
				savePosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				Playlist.PlaybackOrder playMode = Playlist.PlaybackOrder.SHUFFLE;
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				playMode = Playlist.PlaybackOrder.SEQUENTIAL;
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				// Opens the episode screen at the current track only when the service plays this
				// playlist and it has a current index, otherwise a toast; onPrepareOptionsMenu
				// applies the same rule to the item's visibility.
				if (playlist != null && audioService != null) {
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (isPlayingPlaylist && currentTrack != -1) {
						Intent mpIntent = new Intent(Podcast5862.this, Podcast5862_Episode.class);
						mpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mpIntent.putExtra("TRACK_INDEX", currentTrack);
						Podcast5862_PlaylistManager.setCachedPlaylist(playlist);
						startActivity(mpIntent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position whenever the screen leaves the foreground and clears
	 * configChanging, which onRetainCustomNonConfigurationInstance sets during a configuration
	 * change.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		configChanging = false;
	}

	/**
	 * Fills a dialog each time it is shown. The track info dialog shows or hides its title,
	 * artist, album, year, stream and description sections; the progress dialog starts the lookup
	 * for pendingInfoItem with a stream, asset or URL task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Nothing is filled unless showingTrackInfo is set and the view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty title falls back to the track_has_no_title text instead of hiding
					// the section.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						titleView.setText(getString(R.string.track_has_no_title));
					} else {
						titleView.setText(trackInfoTitle);
					}
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = trackInfoView.findViewById(R.id.artist_text);
				// Each section has a heading, a divider line and a text view: all three show when
				// the value is non-empty and all three are GONE otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the new text has been laid out
							// and the saved offset can be reached.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				boolean isLiveStream = item.trackType.isLiveStream();
				// Live streams are queried through a Downloader unless the same uri failed last
				// time, in which case the dialog opens at once without stream data. A failed query
				// records the uri in lastBadHtml and still opens the dialog, without stream data.
				if (isLiveStream) {
					final boolean differentHtml = isDifferentHtml(item.uri);
					if (differentHtml) {
						pendingInfoItem = item;
						TrackInfoTaskEventListener callback = new TrackInfoTaskEventListener() {
							public final void onInfoLoaded(final Episode episode) {
								showTrackInfo(item, episode);
							}

							public final void onInfoError(final InfoErrorType errorType) {
								lastBadHtml = item.uri;
								showTrackInfo(item, Episode.empty());
							}

							public final void onCancelled() {
							}
						};
						Downloader downloader = new Downloader(callback);
						trackInfoTask = downloader;
						downloader.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, Episode.empty());
					}
				} else {
					// Other items are read from the asset file or the url. A failure closes the
					// progress dialog and toasts the error message instead of opening the info
					// dialog.
					pendingInfoItem = item;
					TrackInfoTaskEventListener callback = new TrackInfoTaskEventListener() {
						public final void onInfoLoaded(final Episode episode) {
							showTrackInfo(item, episode);
						}

						public final void onInfoError(final InfoErrorType errorType) {
							trackInfoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										Podcast5862.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
										if (errorType != null) {
											Toast.makeText(Podcast5862.this, errorType.getMessage(Podcast5862.this), Toast.LENGTH_LONG).show();
										}
									}
								});
							}
						}

						public final void onCancelled() {
						}
					};
					final boolean isAsset = item.isAsset();
					if (isAsset) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try {
							AssetFileDescriptor afd;
							String filename = item.uri;
							String folder = playlist.folder;
							// Assets sit under the playlist's folder when it has one: folder audio
							// and uri ep1.mp3 open audio/ep1.mp3.
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetManager assetManager = getAssets();
							afd = assetManager.openFd(filename);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										Podcast5862.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Podcast5862.this, InfoErrorType.COULD_NOT_OPEN_FILE.getMessage(Podcast5862.this), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						Podcast5862.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Podcast5862.this, InfoErrorType.NO_TRACK_SELECTED.getMessage(Podcast5862.this), Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * goto_current_track is visible only when the service plays this playlist and it has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				boolean visible = isPlayingPlaylist && currentTrack != -1;
				menuItem.setVisible(visible);
			} else {
				menuItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the set-as types stored by requestStoragePermission; a grant
	 * runs setAudioAs for the stored item. The pending request is cleared afterwards in every
	 * case, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Podcast5862.this.setAudioAs(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Podcast5862.this.setAudioAs(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Podcast5862.this.setAudioAs(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = pendingItemId = -1;
	}

	/**
	 * Coming back from the stopped state, an expandable list is refreshed after resetting the
	 * interstitial: EXPANDED status re-expands it, SAVED reloads the file with a one-day limit,
	 * and other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resetInterstitial();
			LoadStatus loadStatus = Podcast5862_PlaylistManager.getStatus(Podcast5862.this);
			if (loadStatus == LoadStatus.EXPANDED) {
				expandPlaylist();
			} else if (loadStatus == LoadStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog, status and refresh state that onCreate reads back, so the keys must match
	 * those reads. The scroll offset is taken from the open info dialog so it can be restored
	 * there.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the four receivers. A receiver field stays null while
	 * unregistered, so each receiver is registered at most once between onStart and onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// playbackMode takes the default from the podcast preferences on every start.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		startAudioService();
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent intent = new Intent("com.mivorio.dev137436.app280188.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app280188.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app280188.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev137436.app280188.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev137436.app280188.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev137436.app280188.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev137436.app280188.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app280188.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app280188.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app280188.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app280188.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app280188.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app280188.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app280188.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app280188.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the sync, unbinds both services and unregisters every receiver.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast5862_PlaylistManager.isSavingOrExpanding(Podcast5862.this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioBound || audioBindPending) {
			unbindService(audioConnection);
			audioBound = audioBindPending = false;
		}
		// The adapter loses the cache before unbinding so its rows stop querying the service.
		AudioListAdapter itemListAdapter = (AudioListAdapter) recyclerView.getAdapter();
		if (itemListAdapter != null) {
			itemListAdapter.setCache(null);
		}
		if (cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = cacheBindPending = false;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		progressBar = null;

		// Also clears refreshSpinning, so a spinner request does not carry into the next start.
		stopRefreshSpinner();
	}

	/**
	 * A color of -1 leaves the stored toolbar color unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int secondaryColor) {
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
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
	 * Reacts to the playlist manager's load, expand, save and error broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service with the old
				// list: true when the service has no playlist or already plays this one.
				final boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playMode = getPlayMode();
				Playlist cachedPlaylist = Podcast5862_PlaylistManager.getCachedPlaylist();
				if (cachedPlaylist != null) {
					// The loaded list is adopted with repeat OFF and the order from getPlayMode,
					// handed to the service keeping its track, shown in the list and written back
					// to the file.
					playlist = cachedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playMode;

					setPlaylistFromService(playlist);
					refreshAdapter();
					savePlaylist();

					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file could be used, so the list is built by expanding instead.
				expandPlaylist();
			} else if ("com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as a load, except the file is not saved again here, since the expand intent
				// asked the manager to save it, and the spinner stops even when no list came back.
				final boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playMode = getPlayMode();
				Playlist cachedPlaylist = Podcast5862_PlaylistManager.getCachedPlaylist();
				if (cachedPlaylist != null) {
					playlist = cachedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playMode;

					setPlaylistFromService(playlist);
					refreshAdapter();

					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorTypeName = intent.getStringExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.STATUS");
				if (errorTypeName != null) {
					// Only ERROR_EXPANDING has an effect: it stops the spinner.
					LoadStatus errorType = LoadStatus.valueOf(errorTypeName);
					switch (errorType) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Updates the list and playback from the cache service's broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev137436.app280188.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev137436.app280188.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app280188.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int index = -1;
					if (playlist != null) {
						index = playlist.indexOfUri(fromUri);
					}
					// Acts only on uris in this playlist. With AUTOPLAY set, the playlist goes to
					// the service and a PLAY intent starts the downloaded track at its index;
					// startAudioService then binds if needed.
					if (index != -1) {
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app280188.extra.AUTOPLAY", false);
						if (autoplay) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setPlaylistActive(true);
							}
							Intent playIntent = new Intent("com.mivorio.dev137436.app280188.audio.action.PLAY", null, Podcast5862.this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev137436.app280188.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev137436.app280188.extra.PLAYER_TYPE", 2);
							startService(playIntent);
							startAudioService();
						}
					}
				}
			} else if ("com.mivorio.dev137436.app280188.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int index = -1;
					if (playlist != null) {
						index = playlist.indexOfUri(fromUri);
					}
					if (index != -1) {
						Toast.makeText(Podcast5862.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev137436.app280188.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.FILENAME");
				// Only the LOADED broadcast for this screen's cache file triggers a sync and a
				// redraw; other screens' files are ignored.
				if (filename != null && filename.equals("Podcast5862_cache.dat")) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev137436.app280188.AudioCache.broadcast.CANCELLED".equals(action)) {

			} else if ("com.mivorio.dev137436.app280188.AudioCache.broadcast.ERROR".equals(action)) {
				// Cache errors are shown as a toast when they carry a message.
				String message = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast5862.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlayingPlaylist = isPlayingPlaylist();
			if (isPlayingPlaylist) {
				if ("com.mivorio.dev137436.app280188.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev137436.app280188.extra.STATE");
					intent.getIntExtra("com.mivorio.dev137436.app280188.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev137436.app280188.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates reach the bar only after it has been found; the time text
					// follows the same position.
					if (progressBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev137436.app280188.extra.SEEK_POSITION", 0);
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev137436.app280188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev137436.app280188.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev137436.app280188.broadcast.ERROR".equals(action)) {
					// Player errors appear in the track title view through showStatus.
					String message = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.ERROR_MESSAGE");
					if (message != null) {
						showStatus(message);
					}
				}
			}
		}
	}

	// Brings the cache states in line with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}

		/**
		 * Runs on a worker thread over every playlist item, stopping early once cancelled. Without
		 * an audio service it only marks entries as unavailable. With one it also starts queued
		 * downloads of remote non-live items when online, resets PLAYING or STREAMING entries that
		 * are no longer the playing track to STOPPED, and sets the playing track to STREAMING,
		 * PLAYING or PAUSED. It returns whether any entry changed.
		 */
		@Override
		protected final Boolean doInBackground(Void[] voidarray) {

			boolean audioChanged = false;
			if (playlist != null && audioCacheService != null) {
				final boolean online = NetworkChecker.isOnline();
				if (audioService == null) {
					int index;
					int trackCount = playlist.size();
					index = 0;
					while (index < trackCount && !isCancelled()) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String from = audioItem.uri;
							boolean cached = audioCacheService.hasItem(from);
							if (cached) {
								CacheItem cacheItem = audioCacheService.getItem(from);
								if (cacheItem.available) {
									boolean hasFile = false;
									// An entry whose file is gone is marked as not downloaded.
									if (audioCacheService != null && from != null && from.length() > 0) {
										String file = audioCacheService.getFilePath(from);
										File f = new File(file);
										hasFile = f.exists();
									}
									if (!hasFile) {
										audioCacheService.setAvailable(from, false);
										audioChanged = true;
									}
								}
							}
						}
						++index;
					}
				} else {
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, rows are compared against
					// AudioItem.empty(), so no row counts as the playing track.
					AudioItem playingItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int index;
					int count = playlist.size();
					index = 0;
					while (index < count && !isCancelled()) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String from = audioItem.uri;
							boolean isPlayingTrack = audioItem.isSameAs(playingItem);
							boolean cached = audioCacheService.hasItem(from);
							if (cached) {
								CacheItem cacheItem = audioCacheService.getItem(from);
								if (cacheItem.available) {
									boolean hasFile = false;
									if (audioCacheService != null && from != null && from.length() > 0) {
										String file = audioCacheService.getFilePath(from);
										File f = new File(file);
										hasFile = f.exists();
									}
									if (!hasFile) {
										audioCacheService.setAvailable(from, false);
										audioChanged = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Example: online, a QUEUED entry starts its download; offline,
								// the QUEUED entry is left as it is.
								if (online && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote()) {
										final boolean isLiveStream = audioItem.trackType.isLiveStream();
										if (!isLiveStream) {
											audioCacheService.startDownload(audioItem.uri, false, false);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A row left PLAYING or STREAMING after the player moved to
									// another track becomes STOPPED.
									if (!isPlayingPlaylist || !isPlayingTrack) {
										audioCacheService.setStatus(from, CacheItem.CacheState.STOPPED);
										audioChanged = true;
									}
								}
							}
							// The playing row's state follows the player: STREAMING or PLAYING
							// while it plays, PAUSED while paused, unchanged when stopped.
							if (isPlayingPlaylist && isPlayingTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(from, CacheItem.CacheState.STREAMING);
										audioChanged = true;
									} else {
										audioCacheService.setStatus(from, CacheItem.CacheState.PLAYING);
										audioChanged = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(from, CacheItem.CacheState.PAUSED);
									audioChanged = true;
								}
							}
						}
						++index;
					}
				}
			}
			return audioChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list once, and only when the task ran to the end and changed something.
		 */
		@Override
		protected final void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
