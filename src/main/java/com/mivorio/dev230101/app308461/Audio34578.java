/*
 * Shows a soundboard playlist in a RecyclerView and drives playback through a bound AudioService,
 * while an AudioCacheService tracks downloaded copies of remote tracks. The playlist is either
 * built directly from resource arrays or loaded and expanded by Audio34578_PlaylistManager, which
 * answers through local broadcasts. PlaylistManagerReceiver then adopts the new list, hands it to
 * the audio service and starts CacheSyncTask, which reconciles each row's cache state on a worker
 * thread. The playlist, audioService and cacheService fields are shared by the receivers, both
 * service connections, the dialogs and that task. onStart binds the services and registers the
 * receivers, and onStop undoes all of it. Setting a tone passes through the write-settings check,
 * then the storage-permission check, and only then starts SetRingtoneService.
 */
package com.mivorio.dev230101.app308461;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.content.res.Resources;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio34578 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.PlaylistAdapterClickListener, PlaylistAdapter.PlaylistAdapterMenuListener {
	/**
	 * File name passed to the playlist manager for load, save and expand requests, and for the
	 * reload intent attached to download-and-play, so every path reads and writes the same saved
	 * list.
	 */
	private static final String PLAYLIST_FILENAME = "Audio34578_playlist.json";
	/**
	 * Given to every builder in onCreate and expandPlaylist, so lists rebuilt from resources or
	 * expanded later carry the same id.
	 */
	private static final String PLAYLIST_ID = "Audio34578/playlist_0";
	/**
	 * Name of the shared-preferences file that holds the repeat mode; loadRepeatModePref reads it
	 * and setRepeatMode writes it.
	 */
	private static final String PREFS_SOUNDBOARD = "com.mivorio.dev230101.app308461.SoundBoardActivity";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Key for the first fully visible row, kept in this activity's own getPreferences file rather
	 * than in the soundboard preferences.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), used as the maximum age of a
	 * saved playlist; onCreate passes 0 instead while track-info state is being restored.
	 */
	private static final long DAY_MS = 86400000L;

	/**
	 * Position of this class in activity_000_classes, found once in onCreate; -1 means not yet
	 * found or not present. The share actions use it to pick a title through ActivityTitles when
	 * no track text is available.
	 */
	int activityIndex = -1;
	private String statusText;

	private Playlist playlist;

	private static boolean defaultEnabled = true;
	/**
	 * Static, so one resolver serves every instance of the activity.
	 */
	private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();

	private AudioService audioService;
	private AudioCacheService cacheService;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private PendingTask pendingTask;
	private CacheSyncTask cacheSyncTask;

	private boolean cacheBound;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched while progress dialog 3 shows. It is saved in the
	 * instance state, and when it comes back non-null onCreate loads the playlist with a maximum
	 * age of 0.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * True while track-info dialog 2 is on screen; the dialog's OK and cancel handlers clear it,
	 * and onSaveInstanceState stores the scroll offset only while it is set.
	 */
	boolean showingTrackInfo;
	MetadataTask metadataTask;
	/**
	 * Uri of the last live stream whose metadata lookup returned StreamMetadata.none().
	 * shouldFetchMetadata refuses that uri so it is not fetched again, and the value survives
	 * recreation through the saved state.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is started once the service connects or the list view refreshes; onCreate
	 * resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; while set, onDestroy
	 * and onUserLeaveHint leave playback running.
	 */
	private boolean configRetained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu starts it once refreshMenuItem is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * pendingType and pendingIndex carry the tone type (1 ringtone, 2 notification, 3 alarm) and
	 * the row across permission prompts, with -1 meaning nothing pending. The type also serves as
	 * the runtime-permission request code.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	private int lastX = -536870913;
	private int lastY = -536870913;

	/**
	 * serviceBound is set by the connection callback, while serviceBindRequested is set as soon as
	 * bindService is called. Together they stop onStart from binding twice and let onStop unbind a
	 * binding that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean shareOnActionBar = false;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * Flipped on each blinker run to alternate the current-time label's visibility.
	 */
	private boolean timeVisible = false;
	private int toolbarSwatch;

	/**
	 * Created with the looper of the thread that builds the activity, which is the main thread.
	 * Metadata callbacks post their dialog changes through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate; onPause compares the current rotation against it to
	 * tell a rotation from a real pause.
	 */
	private int initialRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra. It is played once the service connects or
	 * the list refreshes, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio34578_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Registered in onStart for the cache service's LOADED broadcast, so the rows are re-synced
     * once the cache map is ready.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			startCacheSync();
        }
    }

	/**
	 * Receives playback broadcasts from the audio service through LocalBroadcastManager and acts
	 * on them only while this activity's playlist is the one being played.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another list are ignored, so this screen's rows and seek bar never
			// follow a different activity's playback.
			if (!isPlayingPlaylist()) return;

			if ("com.mivorio.dev230101.app308461.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev230101.app308461.extra.STATE");
				intent.getIntExtra("com.mivorio.dev230101.app308461.extra.PLAYER_TYPE", 0);

				// Rebinding every row lets the play and pause indicators follow the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev230101.app308461.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in the same units as the seek bar progress and
					// TimeFormatter; a missing extra counts as 0.
					int position = intent.getIntExtra("com.mivorio.dev230101.app308461.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					// The label is looked up lazily and cached in the field; onStop does not clear
					// it.
					if (timeCurrentView == null) timeCurrentView = findViewById(
							R.id.time_current);
					if (timeCurrentView != null)
					{
						timeCurrentView.setText(TimeFormatter.format(position));
					}
				}
			}
			else if ("com.mivorio.dev230101.app308461.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				return;
			}
			else if ("com.mivorio.dev230101.app308461.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev230101.app308461.broadcast.ERROR".equals(action))
			{
				// The error text goes to the track title view through setStatusText, which also
				// stores it so it can be restored after recreation.
				String error = intent.getStringExtra("com.mivorio.dev230101.app308461.extra.ERROR_MESSAGE");
				if (error != null) setStatusText(error);
			}
		}
	}

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev230101.app308461.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev230101.app308461.SetRingtoneService.ERROR".equals(action);
			}
        }
    }

	/**
	 * Reacts to the playlist manager's results. A loaded list is adopted and saved, a missing list
	 * triggers expansion from resources, an expanded list is adopted and the spinner stopped, and
	 * an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev230101.app308461.Audio34578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced: true when the service has no list or its
				// list matches the old one, so the service gets the new list only if it was
				// playing ours or nothing. It stays false when the service is unbound.
				boolean wasPlaying = false;
				if (audioService != null) {
					Playlist activeList = audioService.getPlaylist();
					wasPlaying = (activeList == null || activeList.matches(playlist));
				}
				// The current repeat and shuffle settings are copied onto the incoming list, so a
				// reload does not reset them.
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				// The manager hands the list over through a static slot rather than through the
				// broadcast intent.
				Playlist newPlaylist = Audio34578_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The adopted list is written back; savePlaylistToFile also puts the field
					// into the manager's static slot before starting the save.
					savePlaylistToFile();
					if (wasPlaying) {
						// audioService cannot be null here, because wasPlaying becomes true only
						// inside the non-null branch above.
						audioService.setPlaylist(playlist);
						audioService.clientType = 1;
					}
					startCacheSync();
				}
			}
			else if ("com.mivorio.dev230101.app308461.Audio34578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list exists, so one is built by expanding the resource arrays;
				// the manager answers with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("com.mivorio.dev230101.app308461.Audio34578.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption steps as PLAYLIST_LOADED, without the save, because the expand
				// request already asked the manager to save after expanding.
				boolean wasPlaying = false;
				if (audioService != null) {
					Playlist activeList = audioService.getPlaylist();
					wasPlaying = (activeList == null || activeList.matches(playlist));
				}
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Audio34578_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.clientType = 1;
					}
					startCacheSync();
				}
				// Runs even when no list arrived, so the spinner cannot be left spinning.
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev230101.app308461.Audio34578.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev230101.app308461.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException if the status extra is not a
					// PlaylistStatus constant name.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is this app's LocalBinder, and the service instance is taken from the
			// reference it holds.
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist activeList = audioService.getPlaylist();
				// An empty service receives our list. A matching service list replaces our
				// instance, so the activity, the adapter and the service share one object and one
				// current index.
				if (activeList == null || activeList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.clientType = 1;
					audioService.setContinuousPlay(false);
				} else {
					// use the service's list when it is the same as ours
					if (playlist.matches(activeList)) {
						playlist = activeList;
						audioService.clientType = 1;
						audioService.setContinuousPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(activeList);
					}
				}

				// An explicit autoplay track takes precedence over the generic start at track 0,
				// and both flags are cleared once used.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps pointing at the old instance until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Same binder pattern as the audio service; cacheBound was already set in onStart, and
			// is set again here.
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheBound = true;

			// switch the service over to the shared cache file
			String sharedFilename = "audio_cache.dat";
			if (sharedFilename.length() > 0) {
				if (cacheService.cacheMap != null) {
					// A cache already loaded under another name is saved before the service
					// switches to the shared file, so its entries are written out first. A cache with no
					// name loads the shared file with the flag set to true instead.
					if (!sharedFilename.equals(cacheService.currentFileName)) {
						if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
							cacheService.switchToFile(sharedFilename, true);
						} else {
							cacheService.saveCache(cacheService.currentFileName);
							cacheService.switchToFile(sharedFilename, false);
						}
					}
				} else {
					cacheService.switchToFile(sharedFilename, false);
				}
			}

			// merge this activity's old cache file into the shared one
			String oldFilename = "Audio34578_cache.dat";
			// The per-activity cache file is merged into the shared one at most once, guarded by
			// wasNotFound, which the merge sets. It is skipped when it is the file currently
			// loaded. The cache service deletes it once AudioCacheLoader has merged it.
			if (oldFilename.length() > 0 && !AudioCacheService.wasNotFound(cacheService, oldFilename)
					&& !oldFilename.equals(cacheService.currentFileName)) {
				// The merge runs in AudioCacheLoader, started from the cache service's context,
				// with the old file name and a flag asking it to merge and then delete.
				Intent mergeIntent = new Intent(cacheService, AudioCacheLoader.class);
				mergeIntent.putExtra("com.mivorio.dev230101.app308461.extra.FILENAME", oldFilename);
				mergeIntent.putExtra("com.mivorio.dev230101.app308461.extra.MERGE_AND_DELETE", true);
				cacheService.startService(mergeIntent);
			}

			// The rows are re-synced against whichever cache file is now loaded.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Clears any pending cache task along with the bound flag.
			pendingTask = null;
		}
	};

	/**
	 * Each run flips the current-time label between visible and invisible, so repeated runs make
	 * it blink.
	 */
	private DelayedRunnable blinker = new DelayedRunnable(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				int v = timeVisible ? View.VISIBLE : View.INVISIBLE;
				timeCurrentView.setVisibility(v);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while playing and mirrors the position into the seek bar and
	 * time label. It re-posts itself only while isPlaying() is true, so the loop ends on its own
	 * when playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				// -1 means the service has no position; the bar receives -1 and the label shows
				// "0:00".
				if (position != -1) {
					seekBar.setProgress(position);
					if (timeCurrentView == null) timeCurrentView = findViewById(
							R.id.time_current);
					if (timeCurrentView != null) {
						timeCurrentView.setText(TimeFormatter.format(position));
					}
				} else {
					seekBar.setProgress(position);
					if (timeCurrentView == null) timeCurrentView = findViewById(
							R.id.time_current);
					if (timeCurrentView != null) {
						timeCurrentView.setText("0:00");
					}
				}
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Builds share text from a track. For example, title "Rain", empty album, artist "Ana" and
	 * year "1999" give "Rain (Ana, 1999)"; a link-bearing item then gets " " plus its uri. Without
	 * a title the uri alone is used, and a null item passes an empty string into listening_to.
	 */
	private String buildNowPlaying(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				// create a string from title, album, and artist,
				// including the ones with content
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				nowPlaying = item.title;
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) nowPlaying += ", " + artist;
						if (hasYear) nowPlaying += ", " + year;
					} else if (hasArtist) {
						nowPlaying += artist;
						if (hasYear) nowPlaying += ", " + year;
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.hasLink()) nowPlaying += (nowPlaying.length() > 0 ? " " : "") + item.uri;
			} else if (item.uri != null && item.uri.length() > 0) {
				nowPlaying = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * The caller has already handled the write-settings check. Without storage permission, this
	 * either shows a rationale dialog or requests the permission directly, using the type as
	 * request code, and onRequestPermissionsResult finishes the job. With permission, the tone is
	 * set at once and the pending values are cleared.
	 */
	private void requestSetTone(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is pendingType (1 to 3), which
										// onRequestPermissionsResult maps back to a
										// RingtoneManager type.
										ActivityCompat.requestPermissions(Audio34578.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// showConfirmDialog gives both buttons this listener, so
										// declining lands here and clears the pending request.
										pendingType = -1;
										pendingIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			return;
		}

		// otherwise already have permission
		switch (type) {
		default:
			break;
		case 1:
			setAsSound(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsSound(index, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Fills the track-info fields for a live stream. The current song is placed two line
	 * separators below the title, and the stream block lists status, current and unique listeners,
	 * peak, maximum and bitrate on separate lines. Artist, album and year are blanked because
	 * stream metadata does not provide them here.
	 */
	private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcast;
		// StreamMetadata.none() is compared by reference, and any metadata identical to it is
		// treated as no data.
		if (metadata != null && metadata != StreamMetadata.none()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getCurrentSong().length() > 0
					? item.title + separator + separator + metadata.getCurrentSong() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(separator)
					.append(getString(R.string.metadata_bitrate,
							metadata.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a stream lookup ends. A none() result records the uri in lastBadHtml so the next
	 * request skips the fetch. The dialog swap, which removes progress dialog 3 and shows info
	 * dialog 2, is posted to the handler.
	 */
	private void showStreamTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		if (metadata == StreamMetadata.none()) lastBadHtml = item.uri;
		metadataTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setStreamTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					shouldFetchMetadata(item.uri);
				}
			});
		}
	}

	/**
	 * Needs a connected cache service; the name is resolved inside the service's cache directory,
	 * and a null or empty name counts as missing.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * False for a null url or for the stream whose last lookup failed.
	 */
	private boolean shouldFetchMetadata(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Gives newPlaylist to the service while keeping the service on the track it is playing. When
	 * the service has a list that differs from ours, the new list must match it, or the method
	 * returns without touching the service. The service's index is kept if it still points at its
	 * current item; otherwise the current item is searched for, first by equals and then by uri
	 * ignoring case. Last, the playback position is copied over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist activeList = audioService.getPlaylist();
			if (activeList != null) {
				Playlist.ensureLoaded();
				boolean sameList;
				// This compares the field, not newPlaylist; the receiver assigns the field to
				// newPlaylist before calling, so in that path the new list is the one compared
				// with the service's.
				if (playlist != activeList) {
					// Fails only when the field is null, which makes the lists count as different.
					if (playlist instanceof Playlist) {
						sameList = ObjectUtils.equal(activeList.name, playlist.name)
								&& ObjectUtils.equal(activeList.id, playlist.id)
								&& ObjectUtils.equal(activeList.description, playlist.description)
								&& ObjectUtils.equal(activeList.audioFolder, playlist.audioFolder)
								&& ObjectUtils.equal(activeList.shuffleMode, playlist.shuffleMode)
								&& ObjectUtils.equal(activeList.sortOrder, playlist.sortOrder)
								&& ObjectUtils.equal(activeList.repeatMode, playlist.repeatMode)
								&& ObjectUtils.equal(activeList.activityClassName, playlist.activityClassName)
								&& ObjectUtils.equal(activeList.items, playlist.items)
								&& ObjectUtils.equal(activeList.sourceFile, playlist.sourceFile);
					} else {
						sameList = false;
					}
				} else {
					sameList = true;
				}
				if (!sameList) {
					if (!activeList.matches(newPlaylist)) {
						// A list that does not match the one playing is left out of the service
						// entirely.
						return;
					}
					// find the service's current track in the new list
					int index = activeList.getCurrentIndex();
					// For example, if the service sits at index 3 but the item there is no longer
					// its current item because the list was reordered, the index is reset and the
					// new list is searched instead.
					if (index == -1 || !AudioItem.isSame(activeList.getItem(index), audioService.getCurrentItem())) {
						index = -1;
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (current.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								String uri = current.uri;
								if (newPlaylist.items != null && uri != null) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1 or one out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carrying the last position over lets playback on the new list resume at the same
				// point.
				newPlaylist.lastPosition = audioService.getLastPosition();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.clientType = 1;
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative indices, which the adapter may report for rows without a position, are ignored.
		if (index < 0) return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu group encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the
	 * item id carries the row index; onContextItemSelected reads both back. The ringtone entry
	 * appears only on devices with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) menu.setHeaderTitle(item.title);
			else menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row index, and -1 is passed to the superclass.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			default:
				return super.onContextItemSelected(item);
			case 6: {
				// context menu - show track info
				AudioItem info = playlist != null ? playlist.getItem(index) : null;
				if (info != null) {
					gettingTrackInfoItem = info;
					showDialog(3);
				}
				break;
			}
			// Each tone case first checks the write-settings grant, which matters from API 23, and
			// requestSetTone then checks storage permission.
			case 1:
				// ringtone
				if (!ringtoneAllowed) break;
				if (canWriteSettings()) {
					requestSetTone(1, index);
				} else {
					requestWriteSettings(1, index);
				}
				break;
			case 2:
				// notification
				if (!notificationAllowed) break;
				if (canWriteSettings()) {
					requestSetTone(2, index);
				} else {
					requestWriteSettings(2, index);
				}
				break;
			case 3:
				// alarm
				if (!alarmAllowed) break;
				if (canWriteSettings()) {
					requestSetTone(3, index);
				} else {
					requestWriteSettings(3, index);
				}
				break;
			case 4: {
				// share
				if (!shareAllowed) break;
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String nowPlaying = buildNowPlaying(audioItem);
						// Falls back to the activity's title when the built text is empty.
						if (nowPlaying.length() == 0) nowPlaying =
								getString(R.string.listening_to, ActivityTitles.get(
										this, activityIndex));
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) startActivity(intent);
				break;
			}
			// Download and play applies only to remote tracks that are not live streams. A play
			// intent for AudioService is wrapped in a PendingIntent that the cache service fires
			// after the download. It carries the playlist id, the manager prefix, the title and a
			// pending LOAD intent that reloads this list.
			case 11: {
				// context menu - download and play
				AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
				if (audioItem == null) break;
				if (!audioItem.isRemote() || audioItem.trackType.isLiveStream()) break;

				// Each PendingIntent gets its own request code from RequestCodes.next, so the play
				// and reload intents do not replace each other.
				int requestCode = RequestCodes.next();

				final String title = audioItem.title;
				Intent playBroadcast = new Intent("com.mivorio.dev230101.app308461.audio.action.PLAY",
						null, this, AudioService.class);
				playBroadcast.putExtra("com.mivorio.dev230101.app308461.extra.TRACK_INDEX",
						index);
				playBroadcast.putExtra("com.mivorio.dev230101.app308461.extra.PLAYER_TYPE",
						1);
				if (playlist != null) playBroadcast.putExtra(
						"com.mivorio.dev230101.app308461.extra.PLAYLIST_ID", playlist.id);
				playBroadcast.putExtra(
						"com.mivorio.dev230101.app308461.extra.PLAYLIST_MANAGER_PREFIX",
						Audio34578_PlaylistManager.getPrefix());
				if (title != null && !title.isEmpty()) playBroadcast
						.putExtra("com.mivorio.dev230101.app308461.extra.TITLE", title);

				// pending intents
				Intent autoRefresh = Audio34578_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
				playBroadcast.putExtra("com.mivorio.dev230101.app308461.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), autoRefresh, 0));

				PendingIntent autoPlay = PendingIntent.getService(this, requestCode, playBroadcast, 0);
				if (autoPlay != null) {
					// A bound cache service is called directly; otherwise the service is started
					// with a DOWNLOAD intent carrying the same autoplay intent.
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false, true, autoPlay);
					} else {
						Intent downloadIntent = new Intent("com.mivorio.dev230101.app308461.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev230101.app308461.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev230101.app308461.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev230101.app308461.extra.AUTOPLAY_INTENT", autoPlay);
						startService(downloadIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
				}
				break;
			}
			// Plain download of remote, non-live tracks: queued directly when the cache service is
			// bound, otherwise started through a DOWNLOAD intent with autoplay off.
			case 12: {
				// context menu - download
				AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
				if (audioItem == null) break;
				if (!audioItem.isRemote() || audioItem.trackType.isLiveStream()) break;

				Intent intent;
				if (cacheService == null) {
					intent = new Intent("com.mivorio.dev230101.app308461.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev230101.app308461.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.mivorio.dev230101.app308461.extra.AUTOPLAY", false);
					startService(intent);
				} else {
					cacheService.queueDownload(audioItem.uri);
				}
				break;
			}
			// A cancel is sent only for items queued or downloading. It goes to FileDownloader
			// with the uri, the current time and the cache file name.
			case 13: {
				// context menu - cancel the download
				if (playlist == null || cacheService == null) break;
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem == null) break;

				String uri = audioItem.uri;
				if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
					CacheItem.CacheItemStatus state = cacheService.cacheMap.getStatus(uri);
					if (state == CacheItem.CacheItemStatus.QUEUED || state == CacheItem.CacheItemStatus.DOWNLOADING) {
						Intent cancelIntent = new Intent("com.mivorio.dev230101.app308461.FileDownloader.action.CANCEL",
								null, cacheService.getApplicationContext(), FileDownloader.class);
						cancelIntent.putExtra("com.mivorio.dev230101.app308461.extra.FROM_URI", uri);
						cancelIntent.putExtra("com.mivorio.dev230101.app308461.extra.TIMESTAMP",
								System.currentTimeMillis());
						cancelIntent.putExtra("com.mivorio.dev230101.app308461.extra.AUDIO_CACHE_FILENAME",
								cacheService.currentFileName);
						cacheService.startService(cancelIntent);
					}
				}
				break;
			}
			case 14:
			case 15:
				// context menu - play
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause (16) or stop (17) applies only when our list is the service's list and the row
			// is its current track.
			case 16:
			case 17: {
				// context menu - pause or stop, only if playing the right list
				if (audioService == null || playlist == null) break;
				boolean pausing = (item.getGroupId() == 16);
				boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if (!playing) break;

				audioService.clientType = 1;
				audioService.setContinuousPlay(false);

				Intent controlIntent = new Intent(
						pausing ? audioService.getPauseAction() : audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(controlIntent);
				break;
			}
			// On the row being played, playback is stopped and reset and its download progress set
			// to 0. On any other row only the progress is reset, which needs the cache service.
			// The rows are redrawn whenever anything changed.
			case 18: {
				// context menu - delete (and reset download progress)
				// only stop it if they're currently listening to the same list
				// otherwise just reset the download
				if (audioService == null || playlist == null) break;
				boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				boolean needRefresh = false;
				if (playing) {
					audioService.clientType = 1;
					audioService.setContinuousPlay(false);

					audioService.stopAndReset();
					if (cacheService != null) {
						cacheService.updateProgress(playlist.getItemUri(index), 0);
					}
					needRefresh = true;
				} else {
					if (cacheService != null) {
						cacheService.updateProgress(playlist.getItemUri(index), 0);
						needRefresh = true;
					}
				}
				if (needRefresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				break;
			}
			// Deletes the cached copy through the bound service, or through a DELETE intent when
			// it is not bound.
			case 19: {
				// context menu - delete cached item
				AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
				if (audioItem == null) break;

				if (cacheService == null) {
					Intent intent = new Intent("com.mivorio.dev230101.app308461.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev230101.app308461.extra.FROM_URI", audioItem.uri);
					startService(intent);
				} else {
					cacheService.deleteCachedFile(audioItem.uri);
				}
				break;
			}
			}
			// Returns true for every group handled here, including cases that stop early.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The current index is set first so the service receives the list already pointing at the
	 * track. The item comes from the adapter; if it is missing or the service is unbound, nothing
	 * plays, but the index stays changed.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) item = adapter.getItem(index);
		if (item == null || audioService == null) return;

		audioService.setPlaylist(playlist);
		audioService.clientType = 1;
		audioService.setContinuousPlay(false);

		Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
		playIntent.putExtra("com.mivorio.dev230101.app308461.extra.TRACK_INDEX", index);
		startService(playIntent);
		// Cleared so setStatusText looks the title view up again.
		trackTitleView = null;
		if (!serviceBound) {
			serviceBindRequested = true;
			// Binding with the play intent covers the case where the service is not connected yet.
			bindService(playIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Both buttons share okListener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener okListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Asks the user to allow writing system settings, then opens the system screen for this
	 * package with request code 50; onActivityResult continues from there.
	 */
	private void requestWriteSettings(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev230101.app308461"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingIndex = -1;
				}
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Re-checks the grant on return. If it was given, the tone request resumes from the saved
		// type and index; otherwise they are cleared.
		if (requestCode == 50 ) { //write settings request code
			if (canWriteSettings()) {
				// Granted
				if (pendingType != -1 && pendingIndex != -1) {
					requestSetTone(pendingType, pendingIndex);
				}
			} else {
				// Denied
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the tone types passed by requestSetTone; the pending values are
		// cleared afterwards in every case.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Checks, in order: storage mounted, list present, valid index, not a live stream, and
	 * telephony when setting a ringtone. Each failure shows a toast. On success it starts
	 * SetRingtoneService with the item, the list's audio folder and the RingtoneManager type.
	 */
	private void setAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) item = playlist.getItem(index);
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)), Toast.LENGTH_LONG)
								.show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
						return;
					}

					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.mivorio.dev230101.app308461.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.mivorio.dev230101.app308461.SetRingtoneService.AUDIO_FOLDER",
							playlist.audioFolder);
					ringtoneIntent.putExtra("com.mivorio.dev230101.app308461.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ringtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	@SuppressLint("InlinedApi")
	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		default:
			// Only the three RingtoneManager types used by this activity are accepted.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 the write-settings permission is granted at install, so it counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it
		// out.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static String getEventName() {
		// Yields "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Creates the adapter the first time, and later swaps the list into the existing one, then
	 * restores the saved scroll position. Pending autoplay starts only when the service is
	 * stopped, or paused on a different list. autoPlayTrack is reset whether or not it played.
	 * With no service yet, autoplay waits for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingSameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingSameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playingSameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingSameList)) {
					playTrack(0);
				}
			} else return;
			autoPlayPending = false;
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The saved preference wins. loadRepeatModePref falls back to OFF when nothing is stored,
		// so the list and service fallbacks below apply only when the preferences object is null.
		Playlist.RepeatMode mode = loadRepeatModePref();
		if (mode == null) {
			if (playlist != null) mode = playlist.repeatMode;
			else if (audioService != null) mode = audioService.getRepeatMode();
			else mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffle == null) {
			if (playlist != null) shuffle = playlist.shuffleMode;
			else if (audioService != null) shuffle = audioService.getShuffleMode();
			else shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	/**
	 * Puts a fresh list with only id, order, modes and class name into the manager's static slot.
	 * It then asks the manager to fill it from the resource arrays and save it, and starts the
	 * spinner. The reply arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent refreshIntent = new Intent("com.mivorio.dev230101.app308461.Audio34578.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Audio34578_PlaylistManager.class);

		// Create a playlist builder to describe this playlist
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_ID;
		builder.sortOrder = Playlist.SortOrder.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio34578_PlaylistManager.setLoadedPlaylist(builder.build());

		refreshIntent.putExtra("com.mivorio.dev230101.app308461.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio34578_track_files);
		refreshIntent.putExtra("com.mivorio.dev230101.app308461.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio34578_track_titles);
		refreshIntent.putExtra("com.mivorio.dev230101.app308461.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio34578_track_descriptions);
		refreshIntent.putExtra("com.mivorio.dev230101.app308461.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio34578_track_types);
		refreshIntent.putExtra("com.mivorio.dev230101.app308461.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		refreshIntent.putExtra("com.mivorio.dev230101.app308461.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// This should do an async refresh - we'll get a message later
		startService(refreshIntent);

		startRefreshProgress();
	}

	/**
	 * The manager loads the saved file if it is no older than maxAgeMillis and answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev230101.app308461.Audio34578.PlaylistManager.action.LOAD",
				null, this, Audio34578_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev230101.app308461.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev230101.app308461.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void savePlaylistToFile() {
		Intent saveIntent = new Intent("com.mivorio.dev230101.app308461.Audio34578.PlaylistManager.action.SAVE",
				null, this, Audio34578_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev230101.app308461.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves the list from its static slot, so the field must be placed there
		// before the save starts.
		Audio34578_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	private Playlist.RepeatMode loadRepeatModePref() {
		SharedPreferences preferences = getSharedPreferences(PREFS_SOUNDBOARD,
				Context.MODE_PRIVATE);
		if (preferences != null)
			return Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name()));
		return null;
	}

	private void restoreScrollPosition() {
		// getPreferences is private to this activity, so the scroll index does not mix with the
		// soundboard preferences; row 0 is the default.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, and row 0 is stored instead; commit writes
			// synchronously.
			if (listIndex == -1) listIndex = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					editor.commit();
				}
			}
		}
	}

	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			// The spinner is the refresh item's expanded action view; without the menu item the
			// request is remembered for onCreateOptionsMenu.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else startProgressWhenReady = true;
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private boolean isPlayingPlaylist() {
		// True only when both service and list exist and the service's list matches ours.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the list view, finds this class's index, restores dialog and refresh state, and
		// reads the autoplay extra. It then waits for a load already under way, loads a saved
		// expandable list, or builds a single list straight from resources.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio34578_activity_title);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (activityIndex == -1) {
			String[] activities = getResources().getStringArray(R.array.activity_000_classes);
			String ourClassName = getClass().getName();
			String packagePrefix = getPackageName() + ".";
			// need to know our class index in the array
			int index = -1;
			// Class names in the array lack the package, so the prefix is added. For example,
			// package "a.b" and entry "Audio34578" give "a.b.Audio34578".
			for (int i = 0, len = activities.length; i < len; i++) {
				if (ourClassName.equals(packagePrefix + activities[i])) {
					index = i;
					break;
				}
			}
			activityIndex = index;
		}

		boolean deferLoad = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// An unfinished metadata fetch from before recreation forces a fresh load.
			if (gettingTrackInfoItem != null) deferLoad = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setStatusText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is already loading, its broadcast will deliver the list. Here only the
		// refresh flags are set for a fresh start, and the spinner is shown if expansion is in
		// progress.
		if (!Audio34578_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Age 0 makes the manager skip the saved file while track-info state is being
				// restored; otherwise a file up to one day old is accepted.
				final long maxAgeMillis = (showingTrackInfo || deferLoad) ? 0 : DAY_MS;
				loadPlaylist(maxAgeMillis);
			}
			else {
				// This is a single playlist, so build it manually
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				builder.id = PLAYLIST_ID;
				builder.buildState = Playlist.PlaylistBuilder.BuildState.RESOURCES;
				Resources res = getResources();
				final String[] files = res.getStringArray(R.array.
						Audio34578_track_files);
				final String[] titles = res.
						getStringArray(R.array.Audio34578_track_titles);
				final String[] descriptions =
						res.getStringArray(R.array.Audio34578_track_descriptions);
				String[] tracktypesStrings =
						res.getStringArray(R.array.Audio34578_track_types);
				// The four resource arrays are passed together and read as parallel per-track
				// arrays.
				builder.setTracks(files, titles, descriptions, tracktypesStrings);
				builder.sortOrder = Playlist.SortOrder.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = this.getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio34578_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContainer);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation at creation is the baseline for onPause's check.
		if (display != null) initialRotation = display.getRotation();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys must match the ones read in onCreate, including "LastBad7Html". The dialog's
		// scroll offset is saved only while the dialog is showing and its view exists.
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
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
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After a restart, an expandable list is refreshed from the manager's last status:
		// EXPANDED expands again and SAVED reloads a file up to a day old.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus loadStatus = Audio34578_PlaylistManager.readStatus(this);
			if (loadStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (loadStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DAY_MS);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// stop playback unless the pause is due to a rotation
		boolean playing = (audioService != null && audioService.isPlaying());
		if (playing) {
			Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (initialRotation == rotation) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
			}
		}
		saveScrollPosition();
		// Reset here, and set again only if a configuration change is being retained.
		configRetained = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type is refreshed on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// The audio service is bound through a SoundboardService START intent with player type 1;
		// serviceBindRequested prevents a second bind before the connection arrives.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent audioIntent = new Intent("com.mivorio.dev230101.app308461.soundboard.action.START", null,
					this, SoundboardService.class);
			audioIntent.putExtra("com.mivorio.dev230101.app308461.extra.PLAYER_TYPE", 1);
			bindService(audioIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev230101.app308461.AudioCache.action.START", null,
					this, AudioCacheService.class);
			// The cache service is started before binding so it keeps running after unbind.
			// cacheBound is set right away so a quick restart does not bind twice.
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true;
		}
		// A null field means the receiver is not registered, so each receiver is registered once
		// and onStop nulls it out.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app308461.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev230101.app308461.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev230101.app308461.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev230101.app308461.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev230101.app308461.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
        if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app308461.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev230101.app308461.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app308461.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app308461.Audio34578.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev230101.app308461.Audio34578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev230101.app308461.Audio34578.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev230101.app308461.Audio34578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev230101.app308461.Audio34578.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Expandable lists are saved when leaving, unless the manager is already saving.
		if (playlistExpandable && !Audio34578_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}
		if (cacheSyncTask != null) {
			// cancel(true) interrupts the worker and also keeps onPostExecute from touching the
			// list.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also covers a bind requested but not yet connected.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Views are dropped so they are looked up again on return.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	public void onDestroy() {
		// Playback stops on a real destroy but continues through a configuration change; a running
		// metadata fetch is cancelled as well.
		if (audioService != null && !configRetained) {
			if (audioService.isPlaying()) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
		}
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the destroy that follows as a configuration change.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
		// Leaving the activity, for example with the home button, stops playback unless a
		// configuration change is under way.
		if (audioService != null && !configRetained) {
			if (audioService.isPlaying()) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		// -1 means no color was found, and the previous swatch is kept.
		if (backgroundColor != -1) this.toolbarSwatch = backgroundColor;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		// The share item is shown on the action bar only when shareOnActionBar is set, and removed
		// otherwise.
		if (shareOnActionBar) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				mi.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for lists that can be refreshed, and a spinner requested
		// earlier is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Applies the mode to the service, the list and the saved preference. An empty or null
	 * toastText shows nothing, and a single Toast is reused so repeated taps replace its text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) playlist.repeatMode = mode;
		SharedPreferences preferences = getSharedPreferences(PREFS_SOUNDBOARD,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(toastText);
			toast.show();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			SubMenu subMenu = mi.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
                int optionToCheck = R.id.repeat_mode_off;
                // OFF and any other mode check the off item.
                switch (mode) {
                    default:
                        break;
                    case ONE_TRACK:
                        optionToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionToCheck = R.id.repeat_mode_all;
                        break;
                }
                mi = subMenu.findItem(optionToCheck);
				if (mi != null) mi.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		// The repeat items are handled only when a list exists; otherwise the superclass gets
		// them.
		if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		} else if (id == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.share) {
			String nowPlaying = "";
			// The service's now-playing text is preferred unless it is the no_track placeholder,
			// and a link is appended when the current item has one. Without service text, the
			// list's current item is used, and then the activity title.
			if (audioService != null && audioService.hasNowPlaying()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0 &&
						!trackName.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, trackName);
				}
				// add a link if available
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasLink()) {
					if (nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying += currentItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlaying(playlist.getCurrentItem());
				}
			}
			if (nowPlaying.length() == 0) nowPlaying =
					getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
			handled = true;
		} else if (id == R.id.refresh) {
			// The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
			// restore it.
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adContainer = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContainer);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		default:
			dialog = super.onCreateDialog(id);
			break;
		// Dialog 2 shows track info and keeps its inflated view in trackInfoView, which
		// onPrepareDialog fills; closing it either way clears showingTrackInfo.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								android.content.DialogInterface dialog,
								int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(
								android.content.DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		// Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running metadata
		// task and removes the dialog.
		case 3: {
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress
					.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(android.content.DialogInterface dialogInterface) {
							if (metadataTask != null) {
								metadataTask.cancel(true);
								metadataTask = null;
								gettingTrackInfoItem = null;
								removeDialog(3);
							}
						}
					});
			break;
		}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each row is shown only when its text is non-empty, and an empty title shows
			// track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
						trackInfoShoutcast);
				// The scroll restore is posted so it runs after layout, and only when the
				// description row is shown.
				if (showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text,
						trackInfoDescription)) {
					// restore the saved scroll position once laid out
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3) {
			// Opening dialog 3 starts the fetch. Live streams use StreamMetadataTask unless the
			// uri last failed, assets use AssetMetadataTask on an asset file descriptor, and other
			// items use FileMetadataTask on the uri. Every result is posted to the handler to swap
			// dialog 3 for dialog 2.
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					if (shouldFetchMetadata(item.uri)) {
						gettingTrackInfoItem = item;
						StreamMetadataTask streamTask = new StreamMetadataTask(new StreamMetadataTask.Listener() {
							@Override
							public void onMetadataRetrieved(StreamMetadata metadata) {
								showStreamTrackInfo(item, metadata);
							}
						});
						metadataTask = streamTask;
						streamTask.execute(item.uri);
						return;
					}
					// A stream that failed before goes straight to the info dialog with no
					// metadata.
					showStreamTrackInfo(item, StreamMetadata.none());
					return;
				}
				gettingTrackInfoItem = item;
				MetadataTask.TrackInfoListener listener = new MetadataTask.TrackInfoListener() {
					@Override
					public void onTrackInfoRetrieved(final String title, final String album, final String artist,
							final String year) {
						metadataTask = null;
						gettingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					metadataTask = assetTask;
					try {
						String uri = item.uri;
						String folder = playlist.audioFolder;
						// For example, folder "sounds" and uri "bell.mp3" give "sounds/bell.mp3";
						// a null or empty folder leaves "bell.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the dialog falls back to the title,
						// album, artist and year stored with the item.
						e.printStackTrace();
						metadataTask = null;
						gettingTrackInfoItem = null;
						if (handler != null) {
							// fall back to the details stored with the item
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackInfoTitle = item.title;
									trackInfoAlbum = item.album;
									trackInfoArtist = item.artist;
									trackInfoYear = item.year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				FileMetadataTask fileTask = new FileMetadataTask(listener);
				metadataTask = fileTask;
				fileTask.execute(item.uri);
				return;
			}
			// With no item to fetch, the progress dialog is simply removed.
			if (handler != null) {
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
	 * Shows or hides a heading, separator and text together. Returns true only when the text is
	 * non-empty and the text view exists.
	 */
	private boolean showTrackInfoRow(int headingId, int lineId, int textId, String text) {
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView textView = trackInfoView.findViewById(textId);
		if (text != null && text.length() > 0) {
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (line != null) line.setVisibility(View.VISIBLE);
			if (textView != null) {
				textView.setText(text);
				textView.setVisibility(View.VISIBLE);
				return true;
			}
		} else {
			if (heading != null) heading.setVisibility(View.GONE);
			if (line != null) line.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}
		return false;
	}

	/**
	 * Stores the text for the saved state even when the title view cannot be found.
	 */
	private void setStatusText(String status) {
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;
		int viewId = v.getId();
		// Play sends the list's current index, or 0 when there is no list, with player type 1.
		if (viewId == R.id.play) {
			if (audioService == null) return;
			audioService.setPlaylist(playlist);
			audioService.clientType = 1;

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("com.mivorio.dev230101.app308461.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
			playIntent.putExtra("com.mivorio.dev230101.app308461.extra.PLAYER_TYPE", 1);
			startService(playIntent);
			getEventName();
			getActivityTitleForAnalytics();
		} else if (viewId== R.id.pause) {
			if (audioService == null) return;
			Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
			startService(pauseIntent);
		} else if (viewId == R.id.stop) {
			if (audioService == null) return;
			Intent stopIntent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
			startService(stopIntent);
		} else if (viewId == R.id.prev) {
			// While the service plays our list, prev and next go to the service; otherwise only
			// the list's own cursor moves and the rows are redrawn.
			if (isPlayingPlaylist()) {
				// if they're currently playing a list, try to go to the previous track
				// otherwise, just move the list back one track
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(prevIntent);
			} else {
				// move back one
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					return;
				}
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				// if they're currently playing a list, try to go to the next track
				// otherwise, just move the list ahead one track
				Intent nextIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(nextIntent);
			} else {
				// move ahead one
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					return;
				}
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffle = getShuffleMode();
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffle = Playlist.ShuffleMode.SHUFFLE;
				String shuffleString = getString(R.string.audio_shuffle_is_on);
			}
			else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				String shuffleString = getString(R.string.audio_shuffle_is_off);
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Each tap cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast
			// naming the new mode.
			Playlist.RepeatMode repeat = getRepeatMode();
			switch (repeat) {
			case OFF:
				// repeat current song
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				// repeat playlist
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				// repeat off
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/**
	 * Runs the cache sync over the list shown, once the cache service is connected, its map is
	 * loaded or a new list arrives; a run still going is cancelled.
	 */
	private void startCacheSync() {
		// Cancelling with interruption stops a previous run between items, because its loop checks
		// isCancelled.
		if (cacheSyncTask != null) cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = Audio34578.this;
		cacheSyncTask.execute();
	}

	// Brings the cache states of the playlist's items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute; the task reads this activity's fields from its
		 * worker thread.
		 */
		Audio34578 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.cacheService != null) {
				String storageState = Environment.getExternalStorageState();
				// Mounted read-write or read-only, either allows cached files to be read.
				boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean connected = NetworkChecker.isAvailable();
				if (activity.audioService != null) {
					// Only when the service plays this list can any row be the current one.
					boolean playingList = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem current;
					if (playingList) {
						current = activity.audioService.getCurrentItem();
					} else {
						current = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track == null) continue;
						String uri = track.uri;
						boolean isCurrent;
						if (current != null && track.uri != null && current.uri != null) {
							// Uris are normalized and compared ignoring case, so different forms
							// of the same address match.
							isCurrent = AudioItem.normalizeUri(track.uri)
									.equalsIgnoreCase(AudioItem.normalizeUri(current.uri));
						} else {
							isCurrent = false;
						}
						if (activity.cacheService.hasItem(uri)) {
							CacheItem cached = activity.cacheService.getCacheItem(uri);
							// A downloaded flag whose file is missing, or whose storage is
							// unreadable, is cleared. A DOWNLOADED status without the flag gets
							// the flag if the file exists, and is reset to NONE if it does not.
							if (cached.downloaded) {
								if (!(storageReadable && activity.isCachedFileAvailable(cached.fileName))) {
									activity.cacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cached.status == CacheItem.CacheItemStatus.DOWNLOADED) {
								if (storageReadable && activity.isCachedFileAvailable(cached.fileName)) {
									activity.cacheService.setItemFlag(uri, true);
								} else {
									activity.cacheService.updateStatus(uri, CacheItem.CacheItemStatus.NONE);
								}
								changed = true;
							}
							CacheItem.CacheItemStatus cachedState = cached.status;
							// With a network, queued remote tracks that are not live streams are
							// queued for download again.
							if (connected && cachedState == CacheItem.CacheItemStatus.QUEUED) {
								if (track.isRemote() && !track.trackType.isLiveStream()) {
									activity.cacheService.queueDownload(track.uri);
								}
							} else if ((cachedState == CacheItem.CacheItemStatus.PLAYING || cachedState == CacheItem.CacheItemStatus.STREAMING)
									&& (!playingList || !isCurrent)) {
								activity.cacheService.updateStatus(uri, CacheItem.CacheItemStatus.STOPPED);
								changed = true;
							}
						}
						// The current row becomes STREAMING or PLAYING while playing, or PAUSED
						// while paused; in any other state it is left unchanged.
						if (playingList && isCurrent) {
							CacheItem.CacheItemStatus newState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newState = CacheItem.CacheItemStatus.STREAMING;
								} else {
									newState = CacheItem.CacheItemStatus.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheItemStatus.PAUSED;
							}
							activity.cacheService.updateStatus(uri, newState);
							changed = true;
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track == null) continue;
						String uri = track.uri;
						if (activity.cacheService.hasItem(uri)) {
							CacheItem cached = activity.cacheService.getCacheItem(uri);
							if (cached.downloaded) {
								if (storageReadable && activity.isCachedFileAvailable(cached.fileName)) {
									continue;
								}
								activity.cacheService.setItemFlag(uri, false);
							} else {
								if (cached.status != CacheItem.CacheItemStatus.DOWNLOADED) {
									continue;
								}
								if (storageReadable && activity.isCachedFileAvailable(cached.fileName)) {
									activity.cacheService.setItemFlag(uri, true);
								} else {
									activity.cacheService.updateStatus(uri, CacheItem.CacheItemStatus.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			// The flag tells onPostExecute whether the rows need redrawing.
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean result = (Boolean) o;
			// Runs on the main thread and redraws the rows only for an uncancelled run that
			// changed something.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
