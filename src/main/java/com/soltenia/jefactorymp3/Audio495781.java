/*
 * Shows one audio playlist in a RecyclerView, controls playback through a bound AudioService, and
 * offers per-track actions: setting a track as ringtone, notification or alarm sound, sharing it,
 * showing its metadata, and managing cached downloads. onStart binds the audio and cache services
 * and registers four local broadcast receivers, and onStop undoes each of these steps. The
 * playlist is built from resource arrays, or it comes back from Audio495781_PlaylistManager as the
 * broadcast answer to LOAD or EXPAND requests, and it is then handed to the service. Shuffle and
 * repeat modes are kept in shared preferences and are applied both to this activity's playlist and
 * to the service's copy. Service broadcasts drive the seek bar, the time labels and the play/pause
 * buttons, and a background CacheSyncTask matches each item's cache status against the files on
 * storage.
 */
package com.soltenia.jefactorymp3;

import android.Manifest;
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
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
import java.util.ArrayList;

// main activity
public class Audio495781 extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
		AudioListAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * Position of this class in R.array.activity_000_classes, found in onCreate by comparing full
	 * class names. It stays -1 when no entry matches. ActivityTitles.get uses it for the fallback
	 * share text.
	 */
	int activityIndex = -1;	
	/**
	 * Last toolbar swatch received in onToolbarSwatchReady, which also paints it as the background
	 * of the player controls.
	 */
	private int toolbarColor;

	//pending perm request info (for Android 6+)
	private int pendingPermRequest = -1;
	/**
	 * Paired with pendingPermRequest, which holds 1 for ringtone, 2 for notification or 3 for
	 * alarm. This field holds the playlist index waiting for a permission or settings result. Both
	 * are reset to -1 when the request is finished, declined or cancelled, and onActivityResult
	 * acts only while both differ from -1.
	 */
	private int pendingPermTrack = -1;

	//receiver for broadcasts from playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Dispatches on the action string of playlist manager broadcasts. LOADED and EXPANDED
		 * install the manager's current playlist, NOT_LOADED starts an expansion, and ERROR only
		 * matters for expansion failures.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// get status
			String status = intent.getAction();
			
			//playlist manager status
			if ("com.soltenia.jefactorymp3.Audio495781.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(status))
			{
				// Computed before the playlist field is replaced, so the old list is what gets
				// compared. It is true when the service has no playlist yet or already holds this
				// activity's list, which means the reloaded list can replace the service's copy
				// without interrupting another list.
				boolean autostart = audioService != null && 
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));
					
				//repeat, shuffle modes	
				Playlist.RepeatMode repeat = loadRepeatMode();
				// Both modes are read from preferences before the new list is touched, so modes
				// saved by the user override whatever the stored playlist carried.
				Playlist.ShuffleMode shuffle = loadShuffleMode();

				//we have a saved or built-in playlist				
				Playlist loaded = Audio495781_PlaylistManager.getCurrentPlaylist();
				// A null result leaves the previous playlist and view untouched.
				if (loaded != null)
				{
					playlist = loaded;

					//set repeat, shuffle mode right away (for cold start)
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// The list is reshuffled only when it has no order yet, so a shuffle order
					// restored with the playlist is kept across reloads.
					if (shuffle == Playlist.ShuffleMode.SHUFFLE && playlist.shuffleOrder == null)
						playlist.shuffle();

					//hand it to the audio service
					syncServicePlaylist(playlist);

					//refresh the playlist view,
					refreshPlaylistView();
					// Runs after the adapter holds the new list so cache status is reconciled
					// against the new items. It does nothing while the cache service is unbound.
					syncCache();

					//update modes
					updateShuffleIndicator(loadShuffleMode());
					// Re-reads preferences so the indicators match the modes just applied to the
					// list.
					updateRepeatIndicator(loadRepeatMode());

					//save new playlist
					savePlaylist();

					//apply it automatically if playing
					if (autostart)
					{
						// The service adopts the new playlist object, and its start position is
						// reset to 0, as in every other hand-over in this class.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					//update seekbar state
					updateSeekBarState();

					//update blink timer
					if (audioService != null && isPlaylistPlaying() &&
						audioService.getState() == AudioService.State.Paused)
						startBlinking();
				}
			}				
				
			else if ("com.soltenia.jefactorymp3.Audio495781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(status))
			{
				// No saved playlist exists, so one is rebuilt from resources; the manager answers
				// later with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}				
				
			else if ("com.soltenia.jefactorymp3.Audio495781.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(status))
			{
				// Same installation steps as the loaded case, except that this branch does not
				// call savePlaylist, because the expand request already carries
				// SAVE_AFTER_EXPANDING. It also does not touch the seek bar or blink timer.
				boolean autostart = audioService != null && 
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));

				//repeat, shuffle modes	
				Playlist.RepeatMode repeat = loadRepeatMode();
				Playlist.ShuffleMode shuffle = loadShuffleMode();
					
				//we have a file playlist
				Playlist loaded = Audio495781_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;

					//set repeat, shuffle mode right away (for cold start)
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					if (shuffle == Playlist.ShuffleMode.SHUFFLE && playlist.shuffleOrder == null)
						playlist.shuffle();

					//hand it to the audio service
					syncServicePlaylist(playlist);

					//update the view
					refreshPlaylistView();
					syncCache();

					//update modes
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					//apply it automatically if playing
					if (autostart)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				//no refresh animation
				stopRefreshAnimation();
			}
			else if ("com.soltenia.jefactorymp3.Audio495781.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(status))
			{
				//nothing to do
			}
			else if ("com.soltenia.jefactorymp3.Audio495781.PlaylistManager.broadcast.ERROR".equals(status))
			{
				//get status code
				String statusString = intent.getStringExtra(
					"com.soltenia.jefactorymp3.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The STATUS extra must be the name of a PlaylistStatus constant, because
					// valueOf throws for any other string.
					PlaylistStatus code = PlaylistStatus.valueOf(statusString);
					// Only an expansion error changes the UI, by stopping the spinner that
					// expandPlaylist started; save and load errors are ignored.
					switch (code)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						//turn off the refresh animation
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}
	/**
	 * Created and registered in onStart, then unregistered and set to null in onStop. The null
	 * check in onStart therefore registers it exactly once per start.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	//receiver for SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Both ringtone service actions are received but leave the activity unchanged.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// get status
			String status = intent.getAction();

			//ringtone set
			if ("com.soltenia.jefactorymp3.SetRingtoneService.RINGTONE_SET".equals(status))
			{
				//nothing to do
			}

			//error
			else if ("com.soltenia.jefactorymp3.SetRingtoneService.ERROR".equals(status))
			{
				//nothing to do
			}
		}
	}
	private SetRingtoneReceiver setRingtoneReceiver;

	//receiver for audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * When the cache map finishes loading, the item statuses are reconciled again, because
		 * earlier syncs may have run against an empty map.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			//the cache map has loaded
			if ("com.soltenia.jefactorymp3.AudioCache.broadcast.LOADED".equals(intent.getAction()))
				syncCache();
		}
	}
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	//receiver for audio service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * The empty first branch swallows every playback broadcast while the service plays some
		 * other playlist, so that playback never moves this activity's controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// get status
			String status = intent.getAction();
				
			//only handle broadcasts for our own playlist
			if (!isPlaylistPlaying())
			{
			}
		   //playback stuff
			else if ("com.soltenia.jefactorymp3.broadcast.STATE_CHANGED".equals(status))
			{
				// The STATE extra must name an AudioService.State constant, because valueOf throws
				// for a missing or unknown value.
				AudioService.State state = AudioService.State.valueOf(intent.getStringExtra(
					"com.soltenia.jefactorymp3.extra.STATE"));
				intent.getIntExtra("com.soltenia.jefactorymp3.extra.PLAYER_TYPE", 0);
				switch (state)
				{
				// While preparing, the title comes from the service and the pause button shows.
				// The blink is stopped and position and time are reset to zero.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopProgressTicker();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					// The seek bar is looked up again because onStop sets the field to null.
					if (seekBar == null)
						seekBar = findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					// After the blink stops, the title is blanked unless it already shows the
					// no-track text, so that message survives a stop.
					stopProgressTicker();

					//clear status text if we didn't specify no track
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				// Playing refreshes the duration, position and title through updateSeekBarState,
				// which also posts progressUpdater, and then makes sure the time label is visible
				// and not blinking.
				case Playing:
					updateSeekBarState();
					updatePlayPauseButtons(true);
					stopProgressTicker();
					break;

				// Paused starts the time blink; progressUpdater stops re-posting itself because
				// isPlaying is now false.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				//update list display
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the rows so per-track status icons follow playback.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			//current position changed
			else if ("com.soltenia.jefactorymp3.broadcast.POSITION_CHANGED".equals(status))
			{
				if (seekBar != null)
				{
					// The position uses the same units as the seek bar maximum, which
					// updateSeekBarState sets from getDuration; a missing extra shows as 0.
					int position = intent.getIntExtra(
						"com.soltenia.jefactorymp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}

			//now playing text changed
			else if ("com.soltenia.jefactorymp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(status))
			{
				String trackTitle = intent.getStringExtra(
					"com.soltenia.jefactorymp3.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string. When the service is
				// stopped and the title is not already that string, the label is blanked. For
				// example, stopped with the title "Song" gives "", and stopped with the no-track
				// text shown keeps it.
				if (trackTitle == null || trackTitle.length() == 0)
					trackTitle = getString(R.string.no_track);
				else if (audioService != null &&
					audioService.getState() == AudioService.State.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					//stopped, so don't show the text
					trackTitle = "";
				}
				setTrackTitle(trackTitle);
			}

			//track changed
			else if ("com.soltenia.jefactorymp3.broadcast.TRACK_CHANGED".equals(status))
			{
				//nothing to do
			}

			//error
			else if ("com.soltenia.jefactorymp3.broadcast.ERROR".equals(status))
			{
				//get error message
				String errorMsg = intent.getStringExtra(
					"com.soltenia.jefactorymp3.extra.ERROR_MESSAGE");

				//display error msg
				if (errorMsg != null)
					setTrackTitle(errorMsg);
			}
		}
	}
	private AudioServiceReceiver audioServiceReceiver;

	// background audio service (for playback)
	private AudioService audioService;
	/**
	 * serviceBound is true only between onServiceConnected and onStop or a disconnect.
	 * serviceStarting marks a bind that is still pending, so onStart and playTrack do not bind
	 * twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	//background audio caching service (for cache management)
	private AudioCacheService audioCacheService;
	/**
	 * Gates syncCache: a sync runs only while the cache service is connected.
	 */
	private boolean cacheServiceBound;

	//local broadcasts
	private LocalBroadcastManager localBroadcastManager;

	//context menu options
	private boolean ringtoneEnabled = true;
	/**
	 * With ringtoneEnabled, these flags decide which items populateContextMenu adds and whether
	 * onContextItemSelected acts on groups 1 to 4.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareItemEnabled = true;
	
	//refresh options
	private boolean refreshAnimating;
	/**
	 * refreshAnimating records a spinner request made before the refresh menu item existed.
	 * refreshNeeded decides whether that item is kept at all. Both are saved and restored with the
	 * instance state.
	 */
	private boolean refreshNeeded;

	//share options
	private boolean shareMenuEnabled = true;  

	// UI elements
	protected RecyclerView recyclerView;
	/**
	 * Source of the first fully visible row saved as "listIndex" and the target of the scroll
	 * restored in refreshPlaylistView.
	 */
	protected LinearLayoutManager layoutManager;
	private TextView titleView;
	private TextView currentTimeView, totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;

	//indicators
	private int accentColor = 0xdfffffff, tintColor = 0xdfffffff;

	//best audio player type
	private PlayerType playerType = PlayerType.STREAM;


	//show track info stuff
	View trackInfoView;
	/**
	 * showingTrackInfo and the trackInfo strings hold the contents of info dialog 2.
	 * onPrepareDialog fills the views from them, and onSaveInstanceState carries them over
	 * recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * pendingTask is the running metadata task, cancelled by the progress dialog or onDestroy.
	 * pendingItem is the track being queried and is saved as "GettingTrackInfo" so a fetch can
	 * resume after recreation.
	 */
	TrackInfoTask pendingTask;
	AudioItem pendingItem;
	/**
	 * isNewHtml compares this with a live track's URI, and a stream is queried again only when the
	 * URI differs. It is restored from and saved to the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Set when a non-configuration instance is requested and cleared in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * True when the playlist is produced by the manager's expansion. It decides whether onRestart
	 * reloads and onStop saves the playlist.
	 */
	private boolean playlistExpandable;

	//used for simple alerts
	private Toast toast = null;

	//used to track status so we can set the title
	private String statusText;

	//checks the current theme
	private static AndromoActivity.ThemeHelper themeHelper = 
		new AndromoActivity.ThemeHelper();

	//blink state of the current time while paused
	private boolean blinkHidden = false;

	//blink timer
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Each run flips the current time label between visible and invisible; blinkHidden records
		// which of the two was set last.
		@Override
		public void run()
		{
			if (currentTimeView == null)
				return;
			if (blinkHidden)
				currentTimeView.setVisibility(View.VISIBLE);
			else
				currentTimeView.setVisibility(View.INVISIBLE);
			blinkHidden = !blinkHidden;
		}
	});

	//for autoplaying when list is refreshed
	private boolean autoPlayPending;

	//for cache synchronization
	private CacheSyncTask cacheSyncTask;

	//update status for player UI
	private final Handler handler = new Handler();
	/**
	 * Runs every 1000 ms while playing, moving the seek bar and time label. It stops re-posting
	 * itself as soon as the service is no longer playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			int current;
			if (seekBar != null)
			{
				current = audioService.getCurrentPosition();
				// A position of -1 means the service has no position, so the label falls back to
				// "0:00".
				if (current != -1)
				{
					seekBar.setProgress(current);
					setCurrentTimeText(TimeFormatter.format(current));
				}
				else
				{
					seekBar.setProgress(current);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	//used for track-specific title bar
	private String buildNowPlayingText(AudioItem item)
	{
		//determine now playing text
		String title = "";
		// Built as <name>[ (<artist>[, <album>][, <year>])][ <uri>]. For example, title "Song",
		// artist "A" and year "1999" give "Song (A, 1999)", and a remote item adds a space and its
		// URI. A null item still yields the listening_to text with an empty title.
		if (item != null)
		{
			//we have a track
			String name = item.title;

			//if we have one, build now playing text
			if (name != null && name.length() > 0)
			{
				// now playing text has format:
				// <name>[ ([<artist>][, <album>][, <year>])][ <uri>]

				//if we have artist, album or year,
				//append that stuff to track
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					// When the artist is missing, the album leads, and a lone year stands alone:
					// album "X" with year "2001" gives "Song (X, 2001)".
					title += name + " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else
					{
						if (hasAlbum)
						{
							title += album;
							if (hasYear)
								title += ", " + year;
						}
						else if (hasYear)
							title += year;
					}
					title += ")";
				}
				else
					title = name;

				//append the uri of remote tracks
				if (item.isRemote())
				{
					// The URI is appended only for remote items, so local file paths never appear
					// in shared text.
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
			}

			//try just the uri
			else if (item.uri != null && item.uri.length() > 0)
			{
				// Without a title the URI alone is used, whether or not the item is remote.
				title = item.uri;
			}
		}

		// The assembled title is formatted into the listening_to string resource.
		return getString(R.string.listening_to, title);
	}


	//update the play, pause buttons
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		//update play status
		isPlaying = isPlaying && isPlaylistPlaying();

		//here's where we handle actions for play button
		if (playButton == null)
			playButton = findViewById(R.id.play);
		// The incoming flag is ANDed with isPlaylistPlaying, so while another list plays this
		// activity still offers play. When both buttons exist, exactly one of them is visible and
		// the other is GONE.
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		//here's where we handle actions for pause button
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the tint color, SHUFFLE keeps the current icon and
	 * switches to the accent color, and any other mode gets the tint color. The method returns
	 * early if the layout has no indicator.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
	{
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);		
		if (shuffleIndicator == null)
			return;

		int color = 0;
		switch (shuffle)
		{
		case SEQUENTIAL:
			shuffleIndicator.setImageDrawable(
				getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = tintColor;
			break;
		case SHUFFLE:
			color = accentColor;
			break;
		default:
			shuffleIndicator.setImageDrawable(
				getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			return;
		}

		shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);		
	}

	/**
	 * Applies a shuffle mode to this activity's list and to the service's copy, updates the
	 * indicator, persists the mode under "PLAYLIST_MODE", and shows a toast only when a message is
	 * given, which the indicator button does and the menu does not.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
		String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			// Every call with SHUFFLE draws a fresh order, even when the list was already
			// shuffled.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		if (audioService != null)
		{
			Playlist p = audioService.getPlaylist();
			if (p != null)
			{
				p.shuffleMode = shuffleMode;
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				{
					boolean syncshuffle = false;
					Playlist current = playlist;
					// The activity's order is copied into the service list when that list is empty
					// or the same size. For example, 12 order entries and 12 service items are
					// copied; with 10 service items the service list reshuffles on its own.
					if (current != null && current.shuffleOrder != null &&
						(p.items == null || p.items.size() == 0 ||
						current.shuffleOrder.size() == p.items.size()))
					{
						// A new ArrayList is created so that later changes to either order do not
						// affect the other list.
						p.shuffleOrder = new ArrayList<Integer>(current.shuffleOrder);
						syncshuffle = true;
					}
					if (!syncshuffle)
						p.shuffle();
				}
			}
		} 
		updateShuffleIndicator(shuffleMode);
		
		//apply setting
		SharedPreferences settings = this.getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				// commit writes synchronously, so an immediate loadShuffleMode already sees the
				// new value.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		//show toast if specified
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	/**
	 * OFF shows the repeat icon in the tint color, ONE_TRACK shows the repeat-one icon, and
	 * ALL_TRACKS shows the repeat icon; both repeat modes end with the accent color. Unknown modes
	 * fall back to the tint color. The method returns early if the layout has no indicator.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat)
	{
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);		
		if (repeatIndicator == null)
			return;

		int color = 0;
		switch (repeat)
		{
		case OFF:
			repeatIndicator.setImageDrawable(
				getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			color = tintColor;
			break;
		case ONE_TRACK:
			repeatIndicator.setImageDrawable(
				getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			color = accentColor;
			break;
		case ALL_TRACKS:
			repeatIndicator.setImageDrawable(
				getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIndicator.setColorFilter(ThemeUtils.getColor(this,
				R.attr.colorPrimary));
			color = accentColor;
			break;
		default:
			repeatIndicator.setImageDrawable(
				getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			return;
		}

		repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);		
	}

	/**
	 * The service is updated first, then the local list, the indicator and the "REPEAT_MODE"
	 * preference, so a null service or playlist skips only its own step.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);
		
		//apply setting
		SharedPreferences settings = this.getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		//show toast if specified (change happened from menu)
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	//show a short toast, reusing the same toast object
	private void showToast(String message)
	{
		if (message == null || message.length() == 0)
			return;
		// One Toast object is reused, so a new message replaces the shown text rather than
		// queueing another toast.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 * Dismissing with back goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, 
		android.content.DialogInterface.OnClickListener listener,
		android.content.DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder =
			new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener);

		//cancel button uses the same listener
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Stores the request, then asks the user to grant the system write-settings permission. OK
	 * opens that settings screen for this package, and onActivityResult resumes the sound change
	 * under request code 50. Cancel or back clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{	
		pendingPermRequest = type;
		pendingPermTrack = index;
		
		final android.content.DialogInterface.OnClickListener listener = 
			new android.content.DialogInterface.OnClickListener() 
			{
	            @Override
	            public void onClick(DialogInterface dialog, int which) 
	            {
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.soltenia.jefactorymp3"));
					// Request code 50 is the value onActivityResult matches on return from the
					// settings screen.
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermRequest = -1;
					pendingPermTrack = -1;
					break;
				}
	            }
	        };
		
		final android.content.DialogInterface.OnCancelListener cancelListener = 
			new android.content.DialogInterface.OnCancelListener() 
			{
	            @Override
	            public void onCancel(DialogInterface dialog) 
	            {
	    				pendingPermRequest = -1;
	    				pendingPermTrack = -1;
	            }
	        };

		// ask for permission
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			listener, cancelListener);        
	}
	
	/**
	 * Once write-settings access exists, storage permission is needed as well. If it is granted,
	 * the sound is set at once. Otherwise the system request is made either directly or after a
	 * rationale dialog, with the type (1 to 3) as request code, so onRequestPermissionsResult can
	 * map the result back.
	 */
	private void setSoundWithPermission(int type, int index)
	{
		pendingPermRequest = type;
		pendingPermTrack = index;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
			PackageManager.PERMISSION_GRANTED)
		{
			// Types 1, 2 and 3 map to RingtoneManager ringtone, notification and alarm; any other
			// value sets nothing.
			switch (type)
			{
			case 1:
				setSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			 
			// The pending request is cleared after a direct set, because no result callback
			// follows.
			pendingPermRequest = -1;
			pendingPermTrack = -1;
		}	
		else
		{
			final android.content.DialogInterface.OnClickListener listener = 
				new android.content.DialogInterface.OnClickListener() 
				{
		            @Override
		            public void onClick(DialogInterface dialog, int which) 
		            {
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						// pendingPermRequest still holds 1, 2 or 3 here, because only the negative
						// and cancel paths clear it.
						ActivityCompat.requestPermissions(Audio495781.this,
							new String[]
					    		{
					    		Manifest.permission.WRITE_EXTERNAL_STORAGE,
					    		}, pendingPermRequest);
						break;

					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermRequest = -1;
						pendingPermTrack = -1;
						break;
					}
		            }
		        };
		        
			final android.content.DialogInterface.OnCancelListener cancelListener = 
				new android.content.DialogInterface.OnCancelListener() 
				{
		            @Override
		            public void onCancel(DialogInterface dialog) 
		            {
		    				pendingPermRequest = -1;
		    				pendingPermTrack = -1;
		            }
		        };

			// The rationale dialog appears only when the platform says the user should see one,
			// typically after a prior denial; otherwise the request goes straight to the system
			// prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// ask for permission
				showPermissionDialog(getString(R.string.file_save_permission_request), 
					listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]
						{
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						}, pendingPermRequest);
			}
		}
	}

	/**
	 * Checks every precondition and then hands the work to SetRingtoneService. External storage
	 * must be mounted, a playlist must exist, the index must be valid, live streams are rejected,
	 * and a ringtone needs a phone. Each failure shows a long toast naming the problem.
	 */
	private void setSound(int index, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			//get track from user
			AudioItem item = null;
			if (playlist != null)
			{
				// An invalid index leaves item null, which leads to the
				// could-not-get-selected-item toast.
				if (playlist.isValidIndex(index))
				{
					// track index
					item = playlist.getItem(index);
				}
			}
			else
			{
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
				return;
			}

			//no track, just return
			if (item != null)
			{
				//can't set from live (there's no file!)
				if (item.type.isLiveStream())
				{
					// A live stream has no file to copy, so the sound type name is put into the
					// refusal message.
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}

				//can't set from wifi (no phone)
				if (type == RingtoneManager.TYPE_RINGTONE &&
						!this.hasTelephony())
				{
					// On devices without telephony a ringtone is refused, while notification and
					// alarm sounds are still allowed.
					Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				//set service
				Intent intent = 
					new Intent(this, SetRingtoneService.class);
				// The service receives the item, the playlist folder and the RingtoneManager type,
				// and reports back through the broadcasts that SetRingtoneReceiver listens for.
				intent.putExtra("com.soltenia.jefactorymp3.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.soltenia.jefactorymp3.SetRingtoneService.AUDIO_FOLDER",
					playlist.folder);
				intent.putExtra("com.soltenia.jefactorymp3.SetRingtoneService.RINGTONE_TYPE",
					type);
				startService(intent);
				return;
			}
			else
			{
				Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
		}

		//no external storage!
		Toast.makeText(this, 
			getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Request codes 1 to 3 are the sound types from setSoundWithPermission, and the track comes
	 * from pendingPermTrack stored before the request. Any other code goes to the superclass.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults)
    {
		switch (requestCode)
		{
		case 1:
			// An empty grantResults array, which happens when the request is interrupted, counts
			// as a denial.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSound(pendingPermTrack, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSound(pendingPermTrack, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSound(pendingPermTrack, RingtoneManager.TYPE_ALARM);
			break;
        
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Cleared after every result, granted or not, so a stale index cannot be reused later.
		pendingPermRequest = -1;
		pendingPermTrack = -1;
	}

	/**
	 * maxAge is passed through as MAX_AGE_MILLISECS. onCreate passes 86,400,000 (24 × 60 × 60 ×
	 * 1000) normally and 0 while the info dialog is shown or being fetched. The manager answers
	 * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		//load the playlist (async)
		Intent intent = new Intent("com.soltenia.jefactorymp3.Audio495781.PlaylistManager.action.LOAD", null,
    		this, Audio495781_PlaylistManager.class);
		intent.putExtra("com.soltenia.jefactorymp3.PlaylistManager.extra.FILENAME", "Audio495781_playlist.json");
		intent.putExtra("com.soltenia.jefactorymp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The manager's current playlist is set before the SAVE intent is sent, and the manager then
	 * writes it to the same JSON file that loadPlaylist reads.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.soltenia.jefactorymp3.Audio495781.PlaylistManager.action.SAVE", null, 
			this, Audio495781_PlaylistManager.class);
		intent.putExtra("com.soltenia.jefactorymp3.PlaylistManager.extra.FILENAME", 
			"Audio495781_playlist.json");
		Audio495781_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * True only when both the service and this list exist and the service's playlist isSameAs this
	 * one. Receivers, buttons and the seek bar use it to ignore playback of other lists.
	 */
	private boolean isPlaylistPlaying()
	{
		if (audioService == null || playlist == null)
			return false;
		return playlist.isSameAs(audioService.getPlaylist());
	}	

	/**
	 * statusText mirrors the shown title so receivers can check it against the no-track string.
	 * The title view is looked up lazily because onStop and playTrack set it to null.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null)
			titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * The item id of every entry is the playlist index, which onContextItemSelected reads back
	 * with getItemId. Groups are 6 for info, 1 for ringtone (only with telephony), 2 for
	 * notification, 3 for alarm and 4 for share.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int index)
	{
		//helpful context menu
		if (playlist != null && playlist.isValidIndex(index))
		{
			//title
			AudioItem track = playlist.getItem(index);
			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				// The info entry is added only when the track object exists; otherwise the header
				// falls back to a generic title.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			//set as ringtone, notification sound, alarm sound
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

			//share
			if (shareItemEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Negative indexes, such as a click on no row, are ignored.
	 */
	@Override
	public final void onItemClicked(int index)
	{
		if (index < 0)
			return;

		//get selected track
		playTrack(index);

		//analytics values
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	//play a track
	private void playTrack(int track)
	{
		//get selected track
		if (playlist != null)
			playlist.setCurrentIndex(track);
		// The item is read through the adapter's playlist, which refreshPlaylistView and
		// onServiceConnected keep pointing at the same list as this.playlist.
		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if (adapter != null && adapter.playlist != null)
			item = adapter.playlist.getItem(track);
		// Without an item or a service nothing is started, although the current index was already
		// moved above.
		if (item == null || audioService == null)
			return;

		//play this track
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setResumePlayback(false);
		Intent intent = new Intent(audioService.getPlayAction(),
			null, this, audioService.getClass());
		intent.putExtra("com.soltenia.jefactorymp3.extra.TRACK_INDEX", track);
		startService(intent);

		//forget prev item shown
		titleView = null;

		//wait for service or just fill it in if already bound
		if (!serviceBound)
		{
			// If the service is not bound, the same intent is used to bind, and onServiceConnected
			// refreshes the controls. serviceStarting stops onStart from binding a second time
			// meanwhile.
			serviceStarting = true;
			bindService(intent, audioServiceConnection, 
				Context.BIND_AUTO_CREATE);
		}
		else
			updateSeekBarState();
	}

	//true if the cached file still exists on storage
	private boolean hasCachedFile(String fileName)
	{
		// Called from CacheSyncTask's background thread. It is false when the cache service is
		// missing or the name is empty, and otherwise checks whether the file exists under the
		// service's cache path.
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
			new File(audioCacheService.getCachePath(fileName)).exists();
	}

	private boolean isNewHtml(String html)
	{
		// A null URL counts as not new, so no stream query is made for it.
		return html != null && !html.equals(lastBadHtml);
	}

	private void showTrackInfo(final AudioItem track,
		final ShoutcastInfo info)
	{
		// The fetch is complete, so pending references are dropped before the dialog work is
		// posted.
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			// The dialog work is posted to the handler because this method is called from task
			// callbacks, and dialogs must be shown on the main thread.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Metadata counts only when info exists and is not the shared empty instance,
					// which is what the non-query paths pass in.
					boolean valid = info != null && info != ShoutcastInfo.empty();

					//remove the progress-dialog
					removeDialog(3);

					//update fields
					String crlf = System.getProperty("line.separator");
					// With valid song data the title stacks the track title and the song title:
					// "Radio X" and "Tune" become "Radio X", a blank line, then "Tune".
					trackInfoTitle = valid && info.getSongTitle().length() > 0 ?
						(track.title + crlf + crlf + info.getSongTitle()) : track.title;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					if (valid)
					{
						// Five lines joined by the platform line separator: online status, current
						// and unique listeners, peak listeners, maximum listeners and bitrate.
						trackInfoShoutcast =
							getString(info.online != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + crlf + 
							getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + crlf +
							getString(R.string.metadata_peak_listeners,
								info.peakListeners) + crlf +
							getString(R.string.metadata_max_listeners,
								info.maxListeners) + crlf +
							getString(R.string.metadata_bitrate,
								info.bitrate);
					}
					else
						trackInfoShoutcast = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog(2) builds the dialog on first use, and onPrepareDialog then fills
					// it from the fields set above.
					showDialog(2);
					isNewHtml(track.uri);
				}
			});
		}
	}

	//show the tags of a track's metadata in the info dialog
	void addTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		// Does the same as the local-file branch of onPrepareDialog: it closes the progress
		// dialog, falls back to the item title when the tag title is empty, and shows the info
		// dialog.
		removeDialog(3);
		trackInfoTitle = metadata.title != null && metadata.title.length() > 0 ?
			metadata.title : item.title;
		trackInfoArtist = metadata.artist;
		trackInfoAlbum = metadata.album;
		trackInfoYear = metadata.year;
		trackInfoShoutcast = "";
		trackInfoDescription = item.description;
		trackInfoScrollY = 0;
		showingTrackInfo = true;
		showDialog(2);
	}

	//close the info dialog
	void hideTrackInfo()
	{
		// Closing the dialog also lifts any orientation lock set while it was shown.
		showingTrackInfo = false;
		removeDialog(2);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	//remember the rotation the info dialog opens in
	void rememberTrackInfoOrientation()
	{
		// Records the current rotation; onCreate also records it.
		Display display = 
			((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	//keep the screen in its orientation while the info dialog shows
	void lockOrientation()
	{
		// Fixes the screen in its current orientation until hideTrackInfo releases it.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	//hand a loaded playlist to the audio service, keeping the current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands a freshly loaded list to the service while trying to keep the service's current
		// track. The fields of this activity's list are compared with those of the service's list.
		// When they differ, the new list must still be isSameAs the service list, and the playing
		// track's index is then found in the new list. Without a service list the new one is
		// handed over as is.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist current = audioService.getPlaylist();
		if (current != null)
		{
			Playlist.prepare();
			Playlist own = playlist;
			boolean same = true;
			if (own != current)
			{
				// instanceof is false only for null, so a null own playlist counts as different.
				if (own instanceof Playlist)
				{
					if (!ObjectUtils.equal(current.key, own.key) ||
						!ObjectUtils.equal(current.id, own.id) ||
						!ObjectUtils.equal(current.source, own.source) ||
						!ObjectUtils.equal(current.folder, own.folder) ||
						!ObjectUtils.equal(current.shuffleMode, own.shuffleMode) ||
						!ObjectUtils.equal(current.title, own.title) ||
						!ObjectUtils.equal(current.repeatMode, own.repeatMode) ||
						!ObjectUtils.equal(current.flags, own.flags) ||
						!ObjectUtils.equal(current.items, own.items) ||
						!ObjectUtils.equal(current.shuffleOrder, own.shuffleOrder))
						same = false;
				}
				else
					same = false;
			}

			// When the lists match field for field, no index search is needed and only the state
			// is copied.
			if (!same)
			{
				// A service playing another playlist keeps it untouched, and the new list is not
				// handed over.
				if (!current.isSameAs(newPlaylist))
					return;

				// find the index of the current item on the new playlist
				int currIndex = current.getCurrentIndex();
				// The service's own index is reused unchanged when it still points at the playing
				// track. Otherwise the track is searched in the new list.
				if (currIndex == -1 ||
					!AudioItem.isSameTrack(current.getItem(currIndex), audioService.getCurrentItem()))
				{
					currIndex = -1;
					AudioItem curAudioItem = audioService.getCurrentItem();
					if (curAudioItem != null && newPlaylist.items != null)
					{
						// The first search relies on AudioItem equality. If that finds nothing, a
						// case-insensitive URI match is tried, so "A.MP3" matches "a.mp3".
						currIndex = newPlaylist.items.indexOf(curAudioItem);
						if (currIndex == -1 && curAudioItem.uri != null)
						{
							int numTracks = newPlaylist.items.size();
							for (int n = 0; n < numTracks; ++n)
							{
								if (curAudioItem.uri.equalsIgnoreCase(
									newPlaylist.items.get(n).uri))
								{
									currIndex = n;
									break;
								}
							}
						}
					}
				}

				//set new track
				if (newPlaylist.isValidIndex(currIndex))
					newPlaylist.setCurrentIndex(currIndex);
			}

			//set state
			newPlaylist.state = audioService.getState();
		}

		//save new playlist
		audioService.setPlaylist(newPlaylist);
		// Like every hand-over in this class, the start position is reset to 0.
		audioService.startPosition = 0;
	}

	/**
	 * The write-settings check exists only from API 23; older releases grant it with the manifest,
	 * so true is returned.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing telephony manager counts as having a phone. Only a manager reporting
	 * PHONE_TYPE_NONE makes this false, which blocks the ringtone option.
	 */
	private boolean hasTelephony()
	{
		//find telephony manager
		TelephonyManager manager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != 
			TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With a refresh item, a ProgressBar replaces its icon. Without one, refreshAnimating is set
	 * so that onCreateOptionsMenu starts the spinner once the item exists.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(new android.widget.ProgressBar(this));
			refreshAnimating = false;
		}
		else
			refreshAnimating = true;
	}

	/**
	 * Clears the action view and any deferred spinner request.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			refreshItem.setActionView(null);
		refreshAnimating = false;
	}

	/**
	 * Binds the current list to the adapter, creating it on first use, restores the saved scroll
	 * row, and runs a pending autoplay.
	 */
	private void refreshPlaylistView()
	{
		//don't show update if there's no view
		if (recyclerView == null)
			return;

		//get adapter
		if (recyclerView.getAdapter() == null)
		{
			// create adapter
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
		}
		else
		{
			// update the adapter
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		//scroll to correct location
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		// getPreferences is this activity's private file, which is separate from getPrefs where
		// the modes live; "listIndex" is written by savePlaybackState.
		if (settings != null)
		{
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		//start playing if requested
		if (playlist != null && audioService != null)
		{
			// The intent's track plays only when the service is stopped, or paused on another
			// list, so running playback is not interrupted. The request is consumed either way:
			// with the service playing, "AutoPlayTrack" 3 is dropped without playing.
			if (autoPlayTrack >= 0)
			{
				boolean sameplaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() &&
					!sameplaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{					
				// Same rule for a pending autoplay of the first track; when neither request
				// exists, the method returns before clearing the flag.
				boolean sameplaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() &&
					!sameplaylist))
					playTrack(0);
			}
			else
				return;

			//reset because we're done
			autoPlayPending = false;
		}
	}
	
	/**
	 * Shared preference file for the "PLAYLIST_MODE" and "REPEAT_MODE" keys, kept apart from the
	 * per-activity file from getPreferences.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.soltenia.jefactorymp3.AudioActivity",
				Context.MODE_PRIVATE);
	}
	
	/**
	 * With preferences available, the stored name is decisive and defaults to OFF; valueOf throws
	 * if the stored string is not a constant. The fallback to the playlist, then the service, then
	 * OFF runs only when getPrefs yields null.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		//load saved mode
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = this.getPrefs();
		if (settings != null)
		{
			String repeatModeString = 
				settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		
		//if none, look for audio service
		if (repeatMode == null)
		{			
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;			
		}
		
		//return it
		return repeatMode;
	}	
	
	/**
	 * Same scheme as loadRepeatMode, with SEQUENTIAL as default and final fallback.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		//load saved mode
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = this.getPrefs();
		if (settings != null)
		{
			String shuffleModeString = 
				settings.getString("PLAYLIST_MODE", 
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode =
				Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		
		//if none, look for audio service
		if (shuffleMode == null)
		{			
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		//return it
		return shuffleMode;
	}	
	
	/**
	 * Saves the first fully visible row and, when a playlist exists, its state name and current
	 * index into the activity's private preferences. Without a layout manager nothing is saved.
	 */
	private void savePlaybackState()
	{
		//don't crash
		if (layoutManager == null)
			return;
		
		// remember index of current item
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION, for example with an empty list, is stored as row 0.
		if (index == RecyclerView.NO_POSITION)
			index = 0;

		//save prefs
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}		
	}

	
	// playlist and refresh status
	private MenuItem refreshItem;
	/**
	 * The list shown by this activity. onCreate, playlist manager broadcasts and
	 * onServiceConnected replace it; onServiceConnected swaps in the service's instance when both
	 * are the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Index from the "AutoPlayTrack" intent extra, -1 when absent. It is consumed by
	 * refreshPlaylistView or onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	// state
	private int displayRotation = -1;

	// state for cache synchronization
	private CacheSyncRequest cacheSyncRequest;
	
	//refresh playlist
	private void expandPlaylist()
	{
		// Asks the manager to rebuild the playlist from the four resource arrays and save it
		// afterwards. The manager's current playlist is first seeded with an empty list carrying
		// this id, the automatic update mode and the saved modes. The answer arrives as
		// PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
		Intent intent = new Intent("com.soltenia.jefactorymp3.Audio495781.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio495781_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio495781/playlist_930702_683406_495781";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio495781_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.soltenia.jefactorymp3.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio495781_track_files);
		intent.putExtra("com.soltenia.jefactorymp3.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio495781_track_titles);
		intent.putExtra("com.soltenia.jefactorymp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio495781_track_descriptions);
		intent.putExtra("com.soltenia.jefactorymp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio495781_track_types);
		intent.putExtra("com.soltenia.jefactorymp3.PlaylistManager.extra.FILENAME", "Audio495781_playlist.json");
		intent.putExtra("com.soltenia.jefactorymp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		//turn on the refresh status
		startRefreshAnimation();
	}


	/**
	 * Lowercases the literal and appends "_event", giving "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for error messages. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int id = 0;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(id);
	}

	///////////////////////////////////////////////////////////////////////////
	// child class override api
	///////////////////////////////////////////////////////////////////////////
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio495781_activity_title);
	}

	@Override
	protected  boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity() 
	{
		return false;
	}

	/**
	 * The parent is reachable only under the material theme.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isTheme(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The same array that onCreate scans to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		//set content view
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		//chain up
		super.onCreate(savedInstanceState);

		//use local receiver manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// title view
		setToolbarTitle(R.string.Audio495781_activity_title);

		// controls
		ViewStub stub = findViewById(R.id.music_controls);
		// View.NO_ID as inflated id lets the inflated root keep the id from its own layout instead
		// of taking one from the stub.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}		

		//control buttons
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		//UI elements for list view
		recyclerView = findViewById(R.id.recycler);
		// Many later methods use recyclerView without null checks, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		//get activity class index
		if (activityIndex == -1)
		{
			String[] activityclasses = 
				getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String prefixName = getPackageName() + ".";
			// Each entry is prefixed with the package name and a dot and compared with the full
			// class name. For example, an entry "Audio495781" matches
			// com.soltenia.jefactorymp3.Audio495781. The first match wins.
			for (int n = 0, count = activityclasses.length; n < count; n++)
			{
				if (className.equals(prefixName +
					activityclasses[n]))
				{
					activityIndex = n;
					break;
				}
			}
		}

		// These locals shadow the fields and only steer how the playlist is loaded below.
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;

		//restore state
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			// The bundle keys here must match those written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			// A restored spinner request is honoured once onCreateOptionsMenu creates the refresh
			// item.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = 
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		//look for intent
		Intent intent = getIntent();
		if (intent != null)
		{
			// A track index from the launching intent; refreshPlaylistView or onServiceConnected
			// plays it once the list and service are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		//by default
		autoPlayPending = false;
		
		//playlist
		if (!Audio495781_PlaylistManager.hasPlaylist(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				// An expandable list is loaded asynchronously, with a 24-hour max age. The age is
				// 0 when info is showing or being fetched.
				refreshNeeded = true;

				//if not showing info, load playlist
				if (!showingTrackInfo && !gettingTrackInfo)
					loadPlaylist(24 * 60 * 60 * 1000L);
				else
					loadPlaylist(0);
			}
			else
			{
				// A non-expandable list is built synchronously from the four resource arrays,
				// without a round trip through the manager.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio495781/playlist_930702_683406_495781";
				builder.source = Playlist.Builder.Source.RESOURCES;
				Resources res = getResources();
				builder.setTracks(res.getStringArray(R.array.Audio495781_track_files),
					res.getStringArray(R.array.Audio495781_track_titles),
					res.getStringArray(R.array.Audio495781_track_descriptions),
					res.getStringArray(R.array.Audio495781_track_types));
				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			//no saved instance, so check if the playlist can expand
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this);

			//show the list the manager holds
			playlist = Audio495781_PlaylistManager.getCurrentPlaylist();
			// The manager already holds a playlist, so it is shown at once. A fresh start decides
			// expandability here, while a recreation keeps the flags restored from the bundle.
			refreshPlaylistView();

			//already expanding, so turn on progress
			if (Audio495781_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		//allow volume buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//content ad
		AdManager.showBanner(this, findViewById(R.id.contentAdLayout));

		// get the current rotation of the display
		Display display = 
			((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is stored in displayRotation. Afterwards applyThemeColors(-1) derives the
		// accent color from the toolbar theme.
		if (display != null)
			displayRotation = display.getRotation();

		//tint controls
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Binds to both services and registers the four receivers, each only if its field is null. It
	 * ends by syncing the seek bar, which shows idle until the audio service connects.
	 */
	@Override
	protected void onStart()
	{
		//chain up
		super.onStart();

		//determine best audio player to use
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to audio service so we can use it
		if (!serviceBound && !serviceStarting)
		{
			// The bind uses the service's START action and can create the service; serviceStarting
			// blocks a second bind until the connection arrives.
			serviceStarting = true;
			Intent intent = new Intent("com.soltenia.jefactorymp3.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.soltenia.jefactorymp3.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		}

		//bind to audio cache service
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
			Context.BIND_AUTO_CREATE);

		//create receiver and register
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.soltenia.jefactorymp3.broadcast.STATE_CHANGED");
			filter.addAction(
				"com.soltenia.jefactorymp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.soltenia.jefactorymp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.soltenia.jefactorymp3.broadcast.TRACK_CHANGED");
			filter.addAction(
				"com.soltenia.jefactorymp3.broadcast.ERROR");
			// Each filter adds the default category alongside its actions.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.soltenia.jefactorymp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
				"com.soltenia.jefactorymp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.soltenia.jefactorymp3.Audio495781.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
				"com.soltenia.jefactorymp3.Audio495781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
				"com.soltenia.jefactorymp3.Audio495781.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
				"com.soltenia.jefactorymp3.Audio495781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
				"com.soltenia.jefactorymp3.Audio495781.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// This receiver gets the cache-loaded broadcast and resyncs the list's cache state.
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.soltenia.jefactorymp3.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		//update seekbar state
		updateSeekBarState();
	}

	@Override
	protected void onUserLeaveHint()
	{
		//nothing to do
	}

	/**
	 * The scroll row and playback state are saved on every pause, before the activity may be
	 * stopped or destroyed.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();

		// not retaining configuration any more
		retainingConfig = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		//chain up
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The keys written here are read back in onCreate; the info dialog's scroll offset is
	 * refreshed from the live view first.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		//save pending track show for info
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the dialog's scroll view while it is still shown, so
		// onPrepareDialog can restore it after recreation.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview); 
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// last non-configuration instance
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Runs only for expandable lists. If the manager reports EXPANDED, the list is expanded again.
	 * If it reports SAVED, the list is reloaded with a 24-hour max age. Any other status leaves
	 * the list alone.
	 */
	@Override
	protected void onRestart()
	{
		//chain up
		super.onRestart();

		//reload playlist, if it's new
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();

			// is playlist expanding?
			PlaylistStatus status = Audio495781_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				//expand the playlist
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000L);			
		}
	}
	
	/**
	 * Undoes onStart in order. It saves the playlist unless a save is running, cancels the cache
	 * sync, unbinds both services, unregisters and clears the receivers so onStart registers them
	 * again, and drops the cached views.
	 */
	@Override
	protected void onStop()
	{
		//chain up
		super.onStop();

		//save the playlist
		if (playlistExpandable && !Audio495781_PlaylistManager.isSaving(this))
			savePlaylist();

		//stop async cache sync task
		if (cacheSyncTask != null)
		{
			// The sync task is cancelled with interruption and its reference dropped, so a new
			// sync starts fresh after restart.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		//unbind from audio service
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		//unbind from audio cache service
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;

		//unregister receiver
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		//clear UI elements
		titleView = null;
		// Receivers look the seek bar up again when it is null, so dropping it here is safe.
		seekBar = null;
		
		stopRefreshAnimation();
	}

	/**
	 * A running metadata task is cancelled before teardown, and the service reference is cleared
	 * only at this point.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		//no more audio service
		audioService = null;

		//chain up
		super.onDestroy();
	}

	/**
	 * Code 50 returns from the write-settings screen. If access is now granted and a request is
	 * still pending, the sound change continues with the storage permission step; otherwise the
	 * pending request is cleared.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		switch (requestCode)
		{
		case 50:
			if (canWriteSettings())
			{
				if (pendingPermRequest != -1 && pendingPermTrack != -1)
					setSoundWithPermission(pendingPermRequest, pendingPermTrack);
			}
			else
			{
				pendingPermRequest = -1;
				pendingPermTrack = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Share is always shown as an action when enabled. The refresh item exists only when
	 * refreshNeeded is set, and any deferred spinner request starts once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		//inflate menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			//set share item
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);  
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		//refresh item
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// startRefreshAnimation now finds the item, so it shows the spinner and clears the
			// deferred flag.
			if (refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		//chain up
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Before each display, the shuffle and repeat submenus check the entry matching the stored
	 * preference.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		//get the shuffle submenu
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			// get sub menu
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null)
			{
				// check the current shuffle option
				MenuItem shuffleItem = subMenu.findItem(
					loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
			}
		}
		
		//get the repeat submenu
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			// get sub menu
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null)
			{
				// check the current repeat option
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// OFF and any unexpected mode both check the repeat-off entry.
				int repeatIndex = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case ONE_TRACK:
					repeatIndex = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatIndex = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem repeatItem = subMenu.findItem(repeatIndex);
				if (repeatItem != null)
					repeatItem.setChecked(true);
			}
		}

		//chain up
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles this activity's menu items. Anything not marked processed also goes to the
	 * superclass, and false is returned only when the superclass returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		//handle extra navigation
		boolean processed = false;	
		int id = item.getItemId();		
		switch (id)
		{
		// This entry shows the no-current-track toast and does nothing else.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			processed = true;
			break;

		// The scroll row is saved before the list is rebuilt, so refreshPlaylistView can return to
		// it.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			processed = true;
			break;

		case R.id.repeat_mode_all:
			// Without a playlist, repeat entries stay unprocessed and pass to the superclass.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;

		// The share text comes first from the service's loaded track, with the URI added for
		// remote tracks, then from the list's current item, and last from the activity title. For
		// example, a remote "Song" gives listening_to("Song") followed by a space and its URI.
		case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.isTrackLoaded())
				{
					String name = audioService.getNowPlayingText();
					if (name != null && name.length() > 0 &&
						!name.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, name);

					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote())
					{
						if (text.length() > 0)
							text += " ";
						text += track.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				//put activity title as fallback
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to,
						ActivityTitles.get(this, activityIndex));
				}

				//create intent
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, text);

				//done
				startActivity(share);
			}
			processed = true;
			break;

		// Shuffle entries leave processed false, so the item also goes to the superclass after the
		// mode is applied.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		// Stop goes through the service's stop action; the resulting STATE_CHANGED broadcast
		// updates the controls.
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
			processed = true;
			break;
		}

		//chain up
		if (!processed)
		{
			if (!super.onOptionsItemSelected(item))
				return false;
		}
		return true;
	}	

	/**
	 * The item id is the playlist index set by populateContextMenu, and an id of -1 goes straight
	 * to the superclass. Groups 1 to 4 and 6 come from this activity's menu, and groups 11 to 19
	 * handle download, playback and cache actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		//track info
		if (groupId == 6)
		{
			// Info stores the track as pendingItem and shows progress dialog 3; onPrepareDialog
			// then starts the metadata fetch.
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(itemId);
				if (track != null)
				{
					track.type.isLiveStream();
					pendingItem = track;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId)
		{
		// Groups 1 to 3 first need write-settings access. For example, on API 23 or later without
		// it, ringtone for index 7 opens the settings screen, and a grant returns through
		// onActivityResult to setSoundWithPermission(1, 7).
		case 1:
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
					setSoundWithPermission(1, itemId);
				else
					requestWriteSettingsPermission(1, itemId);
				return true;
			}
			// A disabled option falls through to the final return true without acting.
			break;

		case 2:
			if (notificationEnabled)
			{
				if (canWriteSettings())
					setSoundWithPermission(2, itemId);
				else
					requestWriteSettingsPermission(2, itemId);
				return true;
			}
			break;

		case 3:
			if (alarmEnabled)
			{
				if (canWriteSettings())
					setSoundWithPermission(3, itemId);
				else
					requestWriteSettingsPermission(3, itemId);
				return true;
			}
			break;

		// Shares one track's now-playing text, falling back to the activity title. Missing
		// playlists or items show a toast instead.
		case 4:
			if (shareItemEnabled)
			{
				Intent share = null;
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);
					if (track != null)
					{
						String text = buildNowPlayingText(track);
						if (text.length() == 0)
							text = getString(R.string.listening_to,
								ActivityTitles.get(this, activityIndex));
						share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				if (share != null)
				{
					startActivity(share);
					return true;
				}
			}
			break;

		default:
			{
				switch (groupId)
				{
				// Downloads a track and then plays it. A PendingIntent to the service's PLAY
				// action carries the index, playlist id, manager prefix, optional title and a
				// nested PendingIntent that reloads the playlist. Live or non-downloadable tracks
				// are ignored.
				case 11:
					{
						//download and play afterwards
						if (playlist == null)
							return true;
						AudioItem track = playlist.getItem(itemId);
						if (track == null || !track.isDownloadable() || track.type.isLiveStream())
							return true;

						// Separate RequestCodes.next() values keep the two PendingIntents
						// distinct, so the platform does not merge one into the other.
						int requestCode = RequestCodes.next();
						Playlist current = playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.soltenia.jefactorymp3.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.soltenia.jefactorymp3.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.soltenia.jefactorymp3.extra.PLAYER_TYPE", 0);
						if (current != null)
							playIntent.putExtra("com.soltenia.jefactorymp3.extra.PLAYLIST_ID", current.id);
						playIntent.putExtra("com.soltenia.jefactorymp3.extra.PLAYLIST_MANAGER_PREFIX",
							Audio495781_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.soltenia.jefactorymp3.extra.TITLE", title);
						Intent loadIntent = Audio495781_PlaylistManager.createLoadIntent(this,
							"Audio495781_playlist.json");
						playIntent.putExtra("com.soltenia.jefactorymp3.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pending == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							return true;
						}
						if (audioCacheService != null)
						{
							audioCacheService.download(track.uri, false, true, pending);
							// With the cache service bound, it downloads directly, and break leads
							// to the closing return true.
							break;
						}
						// Without a bound cache service, a DOWNLOAD intent with AUTOPLAY and the
						// play PendingIntent is sent to AudioCacheService instead.
						Intent download = new Intent("com.soltenia.jefactorymp3.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						download.putExtra("com.soltenia.jefactorymp3.extra.FROM_URI", track.uri);
						download.putExtra("com.soltenia.jefactorymp3.extra.AUTOPLAY", true);
						download.putExtra("com.soltenia.jefactorymp3.extra.AUTOPLAY_INTENT", pending);
						startService(download);
					}
					break;

				// Download only: the bound service is used when available, otherwise a DOWNLOAD
				// intent with AUTOPLAY false; every path returns true.
				case 12:
					{
						//download only
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(itemId);
							if (track != null && track.isDownloadable() && !track.type.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.downloadFile(track.uri);
									return true;
								}
								Intent download = new Intent("com.soltenia.jefactorymp3.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.soltenia.jefactorymp3.extra.FROM_URI", track.uri);
								download.putExtra("com.soltenia.jefactorymp3.extra.AUTOPLAY", false);
								startService(download);
								return true;
							}
						}
					}
					return true;

				// Cancel acts only for a URI whose cache status is QUEUED or DOWNLOADING. The
				// FileDownloader cancel intent carries the URI, the current time and the cache
				// file name.
				case 13:
					{
						//cancel a queued or running download
						if (playlist != null && audioCacheService != null)
						{
							AudioItem track = playlist.getItem(itemId);
							if (track != null)
							{
								AudioCacheService service = audioCacheService;
								String uri = track.uri;
								if (service.cache != null && uri != null && uri.length() > 0)
								{
									CacheItem.Status status = service.cache.getStatus(uri);
									if (status == CacheItem.Status.QUEUED ||
										status == CacheItem.Status.DOWNLOADING)
									{
										Intent cancel = new Intent("com.soltenia.jefactorymp3.FileDownloader.action.CANCEL",
											null, service.getApplicationContext(), FileDownloader.class);
										cancel.putExtra("com.soltenia.jefactorymp3.extra.FROM_URI", uri);
										cancel.putExtra("com.soltenia.jefactorymp3.extra.TIMESTAMP",
											System.currentTimeMillis());
										cancel.putExtra("com.soltenia.jefactorymp3.extra.AUDIO_CACHE_FILENAME",
											service.currentFile);
										service.startService(cancel);
										return true;
									}
								}
							}
						}
					}
					return true;

				// Both groups play the track through playTrack.
				case 14:
				case 15:
					playTrack(itemId);
					break;

				// Pause acts only when the service plays this list and the item is its current
				// track; otherwise nothing happens.
				case 16:
					if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId))
					{
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
						return true;
					}
					return true;

				// Stop follows the same rule as pause: only this list's current track is stopped.
				case 17:
					if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId))
					{
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
						return true;
					}
					return true;

				// Resets a track's progress. The current track is also sought to 0 in the service,
				// while another track only has its stored cache progress cleared. The list is
				// redrawn when anything changed.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId))
						{
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							changed = true;
						}
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					return true;

				// Deletes the cached file through the bound service, or with a DELETE intent when
				// it is not bound.
				case 19:
					{
						//delete the cached file
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(itemId);
							if (track != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.deleteCachedFile(track.uri);
									return true;
								}
								Intent delete = new Intent("com.soltenia.jefactorymp3.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								delete.putExtra("com.soltenia.jefactorymp3.extra.FROM_URI", track.uri);
								startService(delete);
								return true;
							}
						}
					}
					return true;

				default:
					return super.onContextItemSelected(item);
				}

				//analytics values
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}
		}
		return true;
	}
	
	/**
	 * Routes the player control clicks. Play, pause and stop go to the service as action intents,
	 * prev and next move playback or just the selection, and the indicators cycle the modes.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		//process click
		switch(v.getId())
		{
		// The service gets this playlist before the play intent. The index is the list's current
		// one, or 0 without a list.
		case R.id.play:
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				intent.putExtra("com.soltenia.jefactorymp3.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.soltenia.jefactorymp3.extra.PLAYER_TYPE", 0);
				startService(intent);

				// analytics values
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.pause:
			if (audioService != null)
			{
				Intent intent =	new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent intent =	new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
			break;

		// While this list plays, the service skips back. Otherwise only the list's current index
		// moves and rows redraw, without starting playback.
		case R.id.prev:
			if (isPlaylistPlaying())
			{
				Intent intent =	new Intent(audioService.getPrevAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.movePrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			break;

		// Same as prev, with a MANUAL advance when the list is not playing.
		case R.id.next:
			if (isPlaylistPlaying())
			{
				Intent intent =	new Intent(audioService.getNextAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.moveNext(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			break;

		// The button toggles between sequential and shuffle, and the new state is announced in a
		// toast.
		case R.id.indicator_shuffle:
		{
			//find selected item
			Playlist.ShuffleMode shuffle = loadShuffleMode();
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		break;

		// The button cycles repeat OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, announcing each
		// step.
		case R.id.indicator_repeat:
		{
			//find selected item
			Playlist.RepeatMode repeat = loadRepeatMode();
			switch (repeat)
			{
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
		}
		break;
		}
	}

	/**
	 * Dialog 2 shows track info and dialog 3 shows progress while info is fetched. A created
	 * dialog is reused by later showDialog calls until removeDialog discards it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case 2:
		{
			// track info dialog
			trackInfoView = LayoutInflater.from(this).inflate(
				R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);

			// button
			android.content.DialogInterface.OnClickListener cancelListener = 
				new android.content.DialogInterface.OnClickListener() 
				{
		            @Override
		            public void onClick(DialogInterface dialog, int which) 
		            {
		            	// Pressing OK or back clears the flag, so the dialog is not reshown after
		            	// recreation.
		            	showingTrackInfo = false;
		            }
		        };

			android.content.DialogInterface.OnCancelListener backListener = 
				new android.content.DialogInterface.OnCancelListener() 
				{
		            @Override
		            public void onCancel(DialogInterface dialog) 
		            {
		            	showingTrackInfo = false;
		            }
		        };

			// return the dialog
			dialog = builder.setView(trackInfoView)
				.setNegativeButton(android.R.string.ok, cancelListener)
				.setOnCancelListener(backListener).create();
		}
		break;

		case 3:
		{
			// progress while getting track info
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog stops a running fetch and forgets its track; with no
			// task running, the dialog just closes.
			android.content.DialogInterface.OnCancelListener cancelListener = 
				new android.content.DialogInterface.OnCancelListener() 
				{
		            @Override
		            public void onCancel(DialogInterface dialog) 
		            {
						// cancel processing and remove dialog
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);						
						}
		            }
		        };
			progress.setOnCancelListener(cancelListener);
			dialog = progress;
		}
		break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * For dialog 2, each section is filled from the saved fields or hidden when empty. For dialog
	 * 3, the fetch for pendingItem starts here, so it also runs when the dialog is re-shown after
	 * recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		//chain up
		super.onPrepareDialog(id, dialog);

		//state
		switch (id)
		{
		case 2:
			if (!showingTrackInfo || trackInfoView == null)
				break;

			//set track info page
			String field = trackInfoTitle != null && 
				trackInfoTitle.length() > 0 ?
				trackInfoTitle : getString(R.string.track_has_no_title);
			// An empty or missing title shows the track_has_no_title string.
			TextView trackTitleText =
				trackInfoView.findViewById(R.id.title_text);
			if (trackTitleText != null)
				trackTitleText.setText(field);

			//artist
			View artistHeading = 
				trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = 
				trackInfoView.findViewById(R.id.artist_line);
			TextView artistText =
				trackInfoView.findViewById(R.id.artist_text);
			// Each section's heading, divider line and text are shown together or set to GONE
			// together, so no empty heading is left on screen.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}

			//album
			View albumHeading = 
				trackInfoView.findViewById(R.id.album_heading);
			View albumLine = 
				trackInfoView.findViewById(R.id.album_line);
			TextView albumText =
				trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);	
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}

			//year
			View yearHeading = 
				trackInfoView.findViewById(R.id.year_heading);
			View yearLine = 
				trackInfoView.findViewById(R.id.year_line);
			TextView yearText =
				trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) 
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null) 
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}

			//shoutcast
			View shoutcastHeading = 
				trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = 
				trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText =
				trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) 
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) 
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}

			//description
			View descriptionHeading = 
				trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = 
				trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText =
				trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) 
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);					
					descriptionText.setVisibility(View.VISIBLE);

					//set scroll
					final ScrollView scrollView = 
						trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted to run after the dialog content has been laid out,
						// restoring the offset saved before recreation.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY); 
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) 
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);				
			}
			break;

		case 3:
		{
			//get track info?
			final AudioItem track = pendingItem;
			// Without a track, removal of the progress dialog is posted to the handler rather than
			// done inside onPrepareDialog.
			if (track == null)
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);							
						}
					});
				}
				break;
			}

			//query the stream if it's a live track
			if (track.type.isLiveStream())
			{
				//is this a new URL?
				if (isNewHtml(track.uri))
				{
					//save current track
					pendingItem = track;

					// start a new one
					ShoutcastInfoTask task = new ShoutcastInfoTask(
						new ShoutcastInfoTask.Listener()
						{
							// The result returns through showTrackInfo, which posts the dialog
							// work to the main thread.
							@Override
							public void onShoutcastInfo(ShoutcastInfo info)
							{
								showTrackInfo(track, info);
							}
						});
					// The task is stored so cancelling the dialog can stop it. If the URI is not
					// new, the stream is not queried and the info is shown without stream data.
					pendingTask = task;
					task.execute(new String[] {track.uri});
				}

				//reuse old metadata
				else
					showTrackInfo(track, ShoutcastInfo.empty());
			}

			//use asset or file if it's local
			else
			{
				// Local tracks read their tags with an asset or file task, and the listener below
				// fills the dialog fields.
				pendingItem = track;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
				{
					// Clears the pending references and then posts the dialog update to the main
					// thread, showing the tags with a fallback to the track title.
					@Override
					public void onTrackInfo(final String title, final String artist,
						final String album, final String year)
					{
						pendingTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									trackInfoTitle = title != null && title.length() > 0 ?
										title : track.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = track.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};

				//asset
				if (track.isAsset())
				{
					// The asset path is joined with the playlist folder when one is set. For
					// example, folder "music" with URI "a.mp3" opens "music/a.mp3".
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingTask = task;
					try
					{
						//open the file
						String path = track.uri;
						String folder = playlist.folder;
						if (folder != null && !"".equals(folder))
							path = folder + "/" + path;
						AssetFileDescriptor asset =
							getAssets().openFd(path);

						//execute
						task.execute(new AssetFileDescriptor[] {asset});
					}
					catch (IOException ex)
					{
						// When the asset cannot be opened, info is shown without tags instead of
						// leaving the progress dialog open.
						ex.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(track, ShoutcastInfo.empty());
								}
							});
						}
					}
				}

				//file
				else
				{
					// Other local tracks pass their URI straight to the file task.
					FileInfoTask task = new FileInfoTask(listener);
					pendingTask = task;
					task.execute(new String[] {track.uri});
				}
			}
		}
		break;
		}
	}

	//tint the player controls
	private void applyThemeColors(int accent)
	{
		// get accent color
		if (accent != -1)
			accentColor = accent;
		else
		{
			// An accent of -1 asks for the toolbar theme's accent; without a toolbar theme, the
			// previous accentColor is kept.
			int theme = ThemeUtils.getResourceId(this,
				R.attr.toolbar_theme);
			if (theme != 0)
			{
				int[] accents = ThemeUtils.getColors(this, theme);
				accent = ThemeUtils.getAccentColor(accents);
				accentColor = accent;
			}
		}
		// The tint starts as the accent and is replaced by the theme's tint color when a toolbar
		// theme exists.
		tintColor = accentColor;
		int theme = ThemeUtils.getResourceId(this,
			R.attr.toolbar_theme);
		if (theme != 0)
		{
			int[] accents = ThemeUtils.getColors(this, theme);
			tintColor = ThemeUtils.getTintColor(accents, accentColor);
		}

		// controls and time text
		ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(accentColor);
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(accentColor);
		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		//shuffle and repeat colors
		ImageView shuffle =	findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(tintColor,
				PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(tintColor,
				PorterDuff.Mode.SRC_IN);
		}
		
		// total time text
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(accentColor);
	}


	/**
	 * Receives the toolbar swatch and accent; the accent is passed on to applyThemeColors, where
	 * -1 triggers the theme lookup.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch,
		int accent)
	{
		//toolbar color as background for the player controls
		if (swatch != -1)
		{
			// remember it
			toolbarColor = swatch;

			// apply this color as the background color
			LinearLayout playerLayout =
				findViewById(R.id.music_controls);
			// R.id.music_controls must resolve to a LinearLayout, or the lookup above throws
			// ClassCastException. A swatch of -1 leaves the background unchanged.
			if (playerLayout != null)
				playerLayout.setBackgroundColor(toolbarColor);
		}

		//tint controls
		applyThemeColors(accent);
	}

	/**
	 * Re-finds the seek bar each time and sets up the controls for the service's track when this
	 * list plays. Otherwise it resets everything to an idle state with the no-track title.
	 */
	private void updateSeekBarState()
	{
		//find control
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		//update seekbar if playing
		if (audioService != null && isPlaylistPlaying())
		{
			//enable seekbar
			seekBar.setEnabled(true);

			//update position if playing
			int duration;
			// Until the service has loaded a track, only the progress is zeroed and the maximum is
			// left unchanged.
			if (audioService.isTrackLoaded())
			{
				//get max
				seekBar.setMax(audioService.getDuration());

				// track title
				if (titleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());

				// progress
				duration = audioService.getCurrentPosition();
				String time;
				if (duration != -1)
				{
					seekBar.setProgress(duration);
					time = TimeFormatter.format(duration);
				}
				else
				{
					seekBar.setProgress(0);
					time = "0:00";
				}				
				setCurrentTimeText(time);

				// total time
				duration = audioService.getDuration();
				if (duration != -1)
					time = TimeFormatter.format(duration);
				else
					time = "0:00";
				setTotalTimeText(time);

				// start progress timer if playing
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
				seekBar.setProgress(0);

			//seekbar status change listener
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress,
						boolean fromUser)
					{
						// Only user drags act. The service seeks only while this list plays, but
						// the time label follows the drag in either case.
						if (fromUser && audioService != null)
						{
							// seek
							if (isPlaylistPlaying())
								audioService.seekTo(progress);

							//displayed current time
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				}
			);

			//set button status
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			//disable seek bar
			seekBar.setEnabled(false);

			//set buttons
			seekBar.setProgress(0);
			// The idle state disables seeking, zeroes both times, shows no track, stops the blink
			// and redraws the rows.
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopProgressTicker();

			//update list display
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	//start blinking the current time (while paused)
	private void startBlinking()
	{
		// The blink runnable is posted once after the timer interval; the running flag keeps
		// repeated calls from stacking posts.
		if (blinkTimer != null)
		{
			BlinkTimer timer = blinkTimer;
			if (!timer.running)
			{
				timer.handler.postDelayed(timer.runnable, timer.interval);
				timer.running = true;
			}
		}
	}

	//stop blinking and show the current time
	private void stopProgressTicker()
	{
		// Runs only when the time view has been found. It removes pending blink runs and forces
		// the time visible again.
		if (blinkTimer != null && currentTimeView != null)
		{
			BlinkTimer timer = blinkTimer;
			timer.handler.removeCallbacks(timer.runnable);
			timer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	//connection to audio service
	private ServiceConnection audioServiceConnection =
		new ServiceConnection()
	{
		// Stores the service from the binder, refreshes the controls and blink, reconciles
		// playlists, runs a pending autoplay, and finally refreshes the mode indicators.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = 
				(ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			//set the controls
			updateSeekBarState();

			//set timer
			if (audioService != null && isPlaylistPlaying() &&
				audioService.getState() == AudioService.State.Paused)
				startBlinking();

			//set playlist if we have none
			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				if (p != null && p.getCount() != 0)
				{
					//same playlist, use the service's one
					if (playlist.isSameAs(p))
					{
						// When both are the same playlist, the activity adopts the service's
						// instance, so index and state changes are shared by both.
						playlist = p;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						//apply it
						AudioListAdapter adapter =
							(AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(p);
					}
				}
				else
				{
					// A service with no list, or an empty one, takes this activity's list; a
					// different non-empty list is left alone.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}

				//user asked to play a specific track
				if (autoPlayTrack >= 0)
				{
					// Unlike refreshPlaylistView, autoplay here starts the track whatever the
					// service is doing.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}

				//need to autoplay
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			//set shuffle, repeat state (for cold start)
			updateShuffleIndicator(loadShuffleMode());
			// Mode indicators are refreshed here so a cold start shows the saved modes once the
			// service is known.
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag changes; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	//connection to audio cache service
	private ServiceConnection cacheServiceConnection =
		new ServiceConnection()
	{
		// Points the cache service at "audio_cache.dat". Without a loaded cache it simply sets the
		// file. With a cache but no current file, it sets the file with true. Otherwise it
		// registers and saves the old file's map before switching.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = 
				(ServiceBinder)service;
			audioCacheService =	(AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;

			// switch the cache service to the shared cache file
			String cacheFileName = "audio_cache.dat";
			if (cacheFileName.length() > 0)
			{
				if (audioCacheService.cache != null)
				{
					if (!cacheFileName.equals(audioCacheService.currentFile))
					{
						//nothing to merge, just set the new file
						if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0)
							audioCacheService.setCurrentFile(cacheFileName, true);

						//save the old file, then switch
						else
						{
							AudioCacheService.registerCacheMap(audioCacheService.currentFile, audioCacheService.cache);
							audioCacheService.saveCache(audioCacheService.currentFile);
							audioCacheService.setCurrentFile(cacheFileName, false);
						}
					}
				}
				else
					audioCacheService.setCurrentFile(cacheFileName, false);
			}

			//merge old cache file, if any exists and not already done so
			// A per-activity cache file, if present and not already the current file, is merged
			// into the current one and then deleted by AudioCacheLoader.
			String oldCacheFileName = "Audio495781_cache.dat";
			if (oldCacheFileName.length() > 0 &&
				!AudioCacheService.isNotFound(audioCacheService, oldCacheFileName) &&
				!oldCacheFileName.equals(audioCacheService.currentFile))
			{
				//merge
				Intent intent = 
					new Intent(audioCacheService, AudioCacheLoader.class);
				// The loader gets the old file name and MERGE_AND_DELETE, and is started through
				// the cache service's context.
				intent.putExtra("com.soltenia.jefactorymp3.extra.FILENAME",
					oldCacheFileName);
				intent.putExtra("com.soltenia.jefactorymp3.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}

			//sync the list's cache state
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// The queued sync is dropped with the connection, since syncCache does nothing while
			// unbound.
			cacheServiceBound = false;
			cacheSyncRequest = null;
		}
	};

	//sync the list's cache state while the cache service is bound; queued while a sync runs
	private void syncCache()
	{
		// Runs at most one sync at a time. A call made while a task runs only leaves a request,
		// and onPostExecute then runs one follow-up sync. For example, three calls during one run
		// lead to a single extra run.
		if (!cacheServiceBound)
			return;
		if (cacheSyncTask != null && cacheSyncTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			cacheSyncRequest = new CacheSyncRequest();
			return;
		}
		cacheSyncRequest = null;
		// The task keeps a reference to this activity and reads its fields from the background
		// thread.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	//syncs the cache state of the playlist items in the background
	final class CacheSyncTask extends AsyncTask
	{
		//pointer to original activity
		Audio495781 activity;

		/**
		 * Runs off the main thread. For each item known to the cache, it matches the stored flag
		 * and DOWNLOADED status against the file on storage. With a service, it also marks the
		 * playing item and stops stale PLAYING or STREAMING items. It returns whether any row
		 * needs redrawing.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean updatelistrequired = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				//state
				String state = Environment.getExternalStorageState();
				// A read-only mount still counts, because only the existence of files is checked.
				boolean mediaMounted =
					Environment.MEDIA_MOUNTED.equals(state) ||
					Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean autoDownloads = DownloadSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					//get play state
					boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// While another list plays, nowPlaying is the empty item, so no row is treated
					// as now playing.
					AudioItem nowPlaying;
					if (playing)
						nowPlaying = activity.audioService.getCurrentItem();
					else
						nowPlaying = AudioItem.empty();

					int numitems = activity.playlist.getCount();
					for (int n = 0; n < numitems && !isCancelled(); ++n)
					{
						AudioItem item = activity.playlist.getItem(n);
						if (item == null)
							continue;

						//get the key
						String key = item.uri;
						// URIs are normalized and compared case-insensitively, so small variants
						// of one address match the same item.
						boolean isNowPlaying = nowPlaying != null && item.uri != null &&
							nowPlaying.uri != null &&
							AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
								AudioItem.normalizeUri(nowPlaying.uri));

						//see if it's in the cache
						if (activity.audioCacheService.isReady(key))
						{
							// A stored item whose file is gone, or whose storage is unmounted,
							// loses its stored flag.
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
							if (cacheItem.stored)
							{
								//remove from cache if the file is gone
								if (!(mediaMounted && activity.hasCachedFile(cacheItem.fileName)))
								{
									activity.audioCacheService.setStored(key, false);
									updatelistrequired = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								//modify status if file not found
								if (mediaMounted && activity.hasCachedFile(cacheItem.fileName))
									activity.audioCacheService.setStored(key, true);
								else
									activity.audioCacheService.setStatus(key, CacheItem.Status.NONE);
								// A DOWNLOADED item that is not stored becomes stored if its file
								// exists, or drops to NONE otherwise; both cases redraw the list.
								updatelistrequired = true;
							}

							CacheItem.Status status = cacheItem.status;

							//start queued downloads if auto download is on
							if (autoDownloads &&
								status == CacheItem.Status.QUEUED)
							{
								// With auto-download on, queued items start downloading, except
								// live streams and non-downloadable ones.
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.audioCacheService.downloadFile(item.uri);
							}

							//set old files not playing if not playing now
							else if ((status == CacheItem.Status.PLAYING ||
								status == CacheItem.Status.STREAMING) &&
								(!playing || !isNowPlaying))
							{
								// Items still marked PLAYING or STREAMING that the service is not
								// playing are set to STOPPED.
								activity.audioCacheService.setStatus(key, CacheItem.Status.STOPPED);
								updatelistrequired = true;
							}
						}

						//it's playing now
						if (playing && isNowPlaying)
						{
							// The now-playing item gets STREAMING or PLAYING while playing, PAUSED
							// while paused, and is skipped in any other service state.
							CacheItem.Status newStatus;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									newStatus = CacheItem.Status.STREAMING;
								else
									newStatus = CacheItem.Status.PLAYING;
							}
							else
							{
								if (!activity.audioService.isPaused())
									continue;
								newStatus = CacheItem.Status.PAUSED;
							}
							activity.audioCacheService.setStatus(key, newStatus);
							updatelistrequired = true;
						}
					}
				}
				else
				{
					// Without a service, only the stored and downloaded reconciliation runs; play
					// statuses are not touched.
					int numitems = activity.playlist.getCount();
					for (int n = 0; n < numitems && !isCancelled(); ++n)
					{
						AudioItem item = activity.playlist.getItem(n);
						if (item == null)
							continue;

						String key = item.uri;
						if (activity.audioCacheService.isReady(key))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
							if (cacheItem.stored)
							{
								// A stored item whose file still exists needs no change and no
								// redraw.
								if (mediaMounted && activity.hasCachedFile(cacheItem.fileName))
									continue;
								activity.audioCacheService.setStored(key, false);
							}
							else
							{
								if (cacheItem.status != CacheItem.Status.DOWNLOADED)
									continue;
								if (mediaMounted && activity.hasCachedFile(cacheItem.fileName))
									activity.audioCacheService.setStored(key, true);
								else
									activity.audioCacheService.setStatus(key, CacheItem.Status.NONE);
							}
							// Reached only after a status change, so the list is redrawn.
							updatelistrequired = true;
						}
					}
				}
			}

			//return that list should be updated
			return new Boolean(updatelistrequired);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the main thread. It redraws the rows if the sync changed anything, unless
			// the task was cancelled.
			Boolean updatelistrequired = (Boolean)result;
			if (!isCancelled() && updatelistrequired && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			//run the sync that was asked for meanwhile
			if (!isCancelled() && activity.cacheSyncTask == this && activity.cacheSyncRequest != null)
			{
				// The reference is cleared first because this task is not yet FINISHED while
				// onPostExecute runs; otherwise syncCache would only queue another request.
				activity.cacheSyncTask = null;
				activity.syncCache();
			}
		}

		/**
		 * A cancelled task receives this instead of onPostExecute, so any sync queued during it is
		 * not started from here.
		 */
		@Override
		protected final void onCancelled()
		{
		}
	}
}
