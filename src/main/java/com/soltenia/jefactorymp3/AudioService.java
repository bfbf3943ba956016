/*
 * The service plays on the main thread, driven by start intents for play, pause, stop, previous
 * and next, and by bound screens through its getters and setters. A PLAY for a list it does not
 * hold sends that list's load PendingIntent and remembers the id and index. When the manager
 * reports a loaded list through the static hooks, the list is posted to the main handler and
 * adopted. Every track change goes through load, which drops the old player, builds a new one,
 * picks asset, cached file or URL, and prepares asynchronously. The player callbacks then start
 * playback, advance or report failure, and state, track, text, seek and error changes go out as
 * local broadcasts.
 */
package com.soltenia.jefactorymp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the screen's playlist with MediaPlayer: bundled tracks from the assets, local files by
 * path, remote files from the audio cache when it holds them, else by URL, as live streams. It
 * takes start intents and reports through local broadcasts.
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from load until the player is prepared; only Playing and Paused count as a
     * loaded track.
     */
    public enum State { Preparing, Stopped, Playing, Paused }

    /**
     * Broadcast actions are PREFIX + "broadcast." + name and extra keys are PREFIX + "extra." +
     * name.
     */
    private static final String PREFIX = "com.soltenia.jefactorymp3.";

    /**
     * The running service, for the playlist manager's worker thread.
     */
    private static volatile AudioService instance;

    /**
     * hand() runs off the main thread, so it posts here. adopt then touches playlist and the
     * request fields on the same thread as onStartCommand and the player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcasts;
    private MediaPlayer player;
    private Playlist playlist;
    private State state = State.Stopped;
    /**
     * Whether the current track plays from the network rather than from a file.
     */
    private boolean streaming;
    /**
     * The track the player was last loaded with.
     */
    private AudioItem loadedItem;
    /**
     * Milliseconds to seek to when the next track is prepared; it is cleared after use, so later
     * tracks start at zero.
     */
    int startPosition;
    private boolean resumePlayback;
    /**
     * The list a PLAY intent asked for while the service held another or none, and its track.
     */
    private String requestedId;
    /**
     * Pairs with requestedId; applied as the current index when that list arrives.
     */
    private int requestedIndex;

    /**
     * The manager loaded a list: the service takes it when it holds that list or was asked to play it.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        hand(playlist);
    }

    /**
     * An expanded list is handled exactly like a freshly loaded one.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        hand(playlist);
    }

    private static void hand(final Playlist loaded) {
        // The volatile field is read once, so the null check and the post use the same service
        // even if onDestroy clears it meanwhile.
        final AudioService service = instance;
        if (service != null && loaded != null)
            service.handler.post(() -> service.adopt(loaded));
    }

    private void adopt(Playlist loaded) {
        // A list that is neither the requested one nor a copy of the held one is ignored. Example:
        // PLAY asks for list "a" at index 3 while "b" is held; when "a" arrives, index 3 becomes
        // current and loads.
        if (requestedId != null && requestedId.equals(loaded.id)) {
            requestedId = null;
            playlist = loaded;
            loaded.setCurrentIndex(requestedIndex);
            load();
        } else if (playlist != null && playlist.isSameAs(loaded)) {
            // The track now playing stays current in the new copy.
            AudioItem item = getCurrentItem();
            // Stays -1 when the new copy no longer holds the playing track, and -1 is passed on as
            // is.
            int index = -1;
            for (int n = 0; n < loaded.getCount() && index == -1; n++)
                if (AudioItem.isSameTrack(loaded.getItem(n), item))
                    index = n;
            // The player is not reloaded; the track keeps playing even if its index moved in the
            // new copy.
            loaded.setCurrentIndex(index);
            playlist = loaded;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcasts = LocalBroadcastManager.getInstance(this);
        // Set so the static hooks can reach this service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        // A newer instance that already replaced this one is left in place.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action matches no branch, so the call only returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // With the extra missing, -1 goes to play.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String id = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // The list is fetched only when a load intent came and the held list is missing or has
            // another id. Otherwise the index plays from the held list, and play returns at once
            // if there is none.
            if (load != null && (playlist == null || !ObjectUtils.equal(playlist.id, id))) {
                requestedId = id;
                requestedIndex = index;
                try {
                    // The loaded list comes back later through onPlaylistLoaded. If sending fails,
                    // the request is cleared so a later load is not mistaken for it.
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    requestedId = null;
                }
            } else
                play(index);
        } else if (getPauseAction().equals(action)) {
            // Only a playing track pauses; a track still preparing ignores PAUSE.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // A track is loaded only when the list reports that its current track moved. Skips
            // here use MANUAL, while track ends use AUTOMATIC.
            if (playlist != null && playlist.movePrevious())
                load();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.moveNext(Playlist.AdvanceMode.MANUAL))
                load();
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /**
     * The paused track resumes where it was; any other track starts anew. The screen may already
     * have made the asked-for track current, so the paused one is the track the player holds.
     */
    private void play(int index) {
        if (playlist == null)
            return;
        // Example: paused on track 2, PLAY with index 2 resumes at the paused position; PLAY with
        // index 5 makes 5 current and starts it from the beginning.
        if (state == State.Paused && AudioItem.isSameTrack(playlist.getItem(index), loadedItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        load();
    }

    private void load() {
        // Releasing first means at most one player exists at a time.
        release();
        AudioItem item = getCurrentItem();
        // With no current track the service stops itself.
        if (item == null) {
            stop();
            return;
        }
        loadedItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            // The saved position is applied before start, so playback begins there.
            if (startPosition > 0)
                mp.seekTo(startPosition);
            startPosition = 0;
            mp.start();
            setState(State.Playing);
        });
        player.setOnCompletionListener(mp -> {
            // When the list has no next track, the service stops.
            if (playlist != null && playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC))
                load();
            else
                stop();
        });
        player.setOnErrorListener((mp, what, extra) -> {
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            fail(item);
            return true;
        });
        String cached = cachedPath(item);
        // Example: a REMOTE track whose cached file exists plays from that file and is not
        // streaming; without the file it streams its URL.
        streaming = item.isRemote() && cached.isEmpty();
        setState(State.Preparing);
        // Sent before the data source is opened, so screens see the new track and Preparing even
        // if opening then fails.
        send("TRACK_CHANGED", null, null);
        send("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", getNowPlayingText());
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; with no folder,
                // "a.mp3" is opened.
                String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor asset = getAssets().openFd(path);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // The descriptor is closed once the player has taken its data source.
                asset.close();
            } else
                player.setDataSource(cached.isEmpty() ? item.uri : cached);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Runtime failures from the player or the asset lookup also end in the error
            // broadcast.
            fail(item);
        }
    }

    /**
     * The file the screen's audio cache holds for a remote track, or "" when it holds none.
     */
    private static String cachedPath(AudioItem item) {
        // Only the map registered under this fixed name is consulted; with none registered, remote
        // tracks play by URL.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        String path = cache != null && item.isRemote() && cache.isCached(item.uri)
                ? cache.getCachePath(item.uri) : "";
        // A cached entry whose file is gone falls back to the URL.
        return new File(path).exists() ? path : "";
    }

    private void fail(AudioItem item) {
        release();
        setState(State.Stopped);
        // Falls back to the uri when the track has no title.
        String name = item.title != null && !item.title.isEmpty() ? item.title : item.uri;
        send("ERROR", "ERROR_MESSAGE", getString(R.string.unable_to_play, name));
    }

    private void stop() {
        release();
        setState(State.Stopped);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            // Clearing the field makes isTrackLoaded and isStreaming false until the next load.
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // Every state change is broadcast with the state's name.
        send("STATE_CHANGED", "STATE", newState.name());
    }

    private void send(String action, String extra, Object value) {
        Intent intent = new Intent(PREFIX + "broadcast." + action);
        // Integer values such as SEEK_POSITION stay ints; anything else is sent as a String, and
        // with no extra name the broadcast carries no extra.
        if (value instanceof Integer)
            intent.putExtra(PREFIX + "extra." + extra, (Integer) value);
        else if (extra != null)
            intent.putExtra(PREFIX + "extra." + extra, (String) value);
        broadcasts.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The list is swapped without touching the player or the track now loaded.
        this.playlist = playlist;
    }

    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    public State getState() {
        return state;
    }

    /**
     * The current track as "title (artist, album, year)", leaving out empty parts; its uri when it
     * has no title; empty without a track.
     */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null)
            return "";
        if (item.title == null || item.title.isEmpty())
            return item.uri;
        StringBuilder details = new StringBuilder();
        for (String part : new String[] {item.artist, item.album, item.year})
            if (part != null && !part.isEmpty())
                details.append(details.length() > 0 ? ", " : "").append(part);
        // Example: title "Song", artist "Ann", empty album, year empty gives "Song (Ann)"; with no
        // details it is just "Song".
        return details.length() > 0 ? item.title + " (" + details + ")" : item.title;
    }

    public int getCurrentPosition() {
        // Returns -1 while preparing or with no player, so the player is never asked before it is
        // prepared.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isTrackLoaded() {
        return player != null && (state == State.Playing || state == State.Paused);
    }

    public boolean isStreaming() {
        return player != null && streaming;
    }

    public void seekTo(int position) {
        if (isTrackLoaded()) {
            player.seekTo(position);
            // Screens learn of the seek through this broadcast, not only through polling.
            send("POSITION_CHANGED", "SEEK_POSITION", position);
        }
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The mode lives on the playlist object, so a list adopted later brings its own mode. With
        // no list the call does nothing.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list these read as OFF and SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Start intents must use these strings, since onStartCommand compares actions against them.
     */
    public String getPlayAction() {
        return "com.soltenia.jefactorymp3.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.soltenia.jefactorymp3.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.soltenia.jefactorymp3.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.soltenia.jefactorymp3.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.soltenia.jefactorymp3.audio.action.NEXT";
    }
}
