/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a saved playlist
 * file, expanding the current playlist with tracks from string-array resources, and saving it to a
 * private file. Each job records its progress as a PlaylistStatus, both in a volatile field and in
 * shared preferences, so the static is* helpers can query it from other components. Each job
 * reports its outcome as a local broadcast. A load or expand stores its result in the static
 * currentPlaylist, which a later expand or save reads. A cancel intent is handled in
 * onStartCommand on the main thread, where it flags the running loader or expander while the
 * worker is still busy.
 */
package com.soltenia.jefactorymp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio495781_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance and is shared with the static accessors.
	 * Expand and save both start from it, so a load or expand has to run first.
	 */
	static private Playlist currentPlaylist;
	
	
    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Set only by a cancel intent and never reset, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    
    /**
     * Holds the last value written by saveStatus, and the status extra of every broadcast is read
     * from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio495781_PlaylistManager() {
        super("Audio495781_PlaylistManager");
    }
   
    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is, unlike the one-day
     * default onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio495781_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns the playlist, or null when the file is stale, missing or unreadable, or when the
     * loader ends cancelled or failed. In that last case no status is written, so the status stays
     * at whatever the caller last set. On success it also hands the playlist to
     * AudioService.onPlaylistLoaded before returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.State.FAILED) {
                    // now is taken before load, so age counts from the start of the read. Example:
                    // a max age of 86400000 and a timestamp 90000000 ms old gives STALE and a null
                    // result; a future timestamp (negative age) is also stale.
                    long age = now - loader.timestampMillis;
                    // A maximum age of zero or less accepts a playlist of any age
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        saveStatus(PlaylistStatus.STALE);
                    } else {
                        Playlist playlist = new Playlist(loader, this);
                        saveStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);  
                        return playlist;
                    }
                }
            } catch (FileNotFoundException noFileForPlaylist) {
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            } 
        }
        return null;
    }

    /**
     * Reads the same preferences file that saveStatus writes, so any component with a context can
     * check progress, and it returns UNKNOWN when nothing is stored yet. A stored name that is not
     * a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper serviceContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences props = 
                serviceContext.getSharedPreferences(
                        "com.soltenia.jefactorymp3.Audio495781.PlaylistManager", 
                        Context.MODE_PRIVATE);
        if (props != null && props.contains(STATUS)) {
            String statusString = 
                    props.contains(STATUS)? props.getString(STATUS, PlaylistStatus.UNKNOWN.name()): PlaylistStatus.UNKNOWN.name();
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }
    
    /**
     * The ACTION_ constants and broadcast action strings below all begin with this prefix; the
     * EXTRA_ keys use a different one.
     */
    public static String getActionPrefix() {
        return "com.soltenia.jefactorymp3.Audio495781.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Writes the playlist through a PlaylistLoader to a file in the app's private storage,
     * replacing any file with that name. A null playlist, or a null or empty filename, goes
     * straight to ERROR_SAVING. Success ends with SAVED and a PLAYLIST_SAVED broadcast carrying
     * the filename. A failed open, write, flush or close ends with ERROR_SAVING and an ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            saveStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // Marked RUNNING for the duration of the write; onDestroy leaves it alone in any
                // case because the status is SAVING.
                loader.state = Playlist.PlaylistLoader.State.RUNNING;
                DataOutputStream out = null;
                try {
                    out = 
                            new DataOutputStream
                            (new BufferedOutputStream
                                    (this.openFileOutput(filename, 
                                            Context.MODE_PRIVATE)));
                    loader.write(out);
                    loader.state = Playlist.PlaylistLoader.State.FINISHED;
                } catch (IOException e) {
                    loader.state = Playlist.PlaylistLoader.State.FAILED;
                    throw e;
                } finally {
                    // Flush and close run even after a failed write, and close even after a failed
                    // flush; an IOException from them also lands in the outer catch.
                    if (out != null) {
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }
                saveStatus(PlaylistStatus.SAVED);
                Intent alertIntent = new Intent();
                alertIntent.setAction(ACTION_PLAYLIST_SAVED);
                alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
                alertIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(alertIntent);
                return;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        // Reached on invalid arguments or a failed write
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first so a following broadcastError picks up this status. commit blocks
     * until the value is stored, so readStatus in another component sees it once this returns.
     */
    private void saveStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences props = 
                this.getSharedPreferences("com.soltenia.jefactorymp3.Audio495781.PlaylistManager", 
                        Context.MODE_PRIVATE);
        if (props != null) {
            SharedPreferences.Editor editor = props.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the status field, so callers must call saveStatus before this. A
     * null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent alertIntent = new Intent();
        alertIntent.setAction(ACTION_ERROR);
        alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alertIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            alertIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            alertIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(alertIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks only the static field in this process; the context argument is not used.
     */
    static boolean hasPlaylist(ContextWrapper serviceContext) {
        return currentPlaylist != null;
    }

    static boolean isSaving(ContextWrapper serviceContext) {
        return readStatus(serviceContext) == PlaylistStatus.SAVING;
    }

    static boolean isExpanding(ContextWrapper serviceContext) {
        return readStatus(serviceContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper serviceContext) {
        PlaylistStatus status = readStatus(serviceContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
    }

    /**
     * Only SAVING or EXPANDING count; a LOADING status does not make this true.
     */
    static boolean isBusy(ContextWrapper serviceContext) {
        PlaylistStatus status = readStatus(serviceContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the manager is in place before any
        // handler broadcasts.
        this.broadcastManager = 
                LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService calls this once its queue is empty or after stopSelf. Any loader or expander
     * still PENDING or RUNNING is marked cancelled here.
     */
    @Override
    public void onDestroy() {
        // Stop unfinished work unless a save is in progress
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.state == Playlist.PlaylistLoader.State.PENDING
                        || loader.state == Playlist.PlaylistLoader.State.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null
                && (expander.state == Playlist.PlaylistExpander.State.PENDING
                        || expander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order. LOAD and SAVE take a
     * filename extra. EXPAND takes four array resource IDs and, optionally, a filename and a save
     * flag.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before any checks so isLoading reports true while the file is read.
                saveStatus(PlaylistStatus.LOADING);
                String filename = 
                        intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillisecs = 
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                                86400000L);
                if (filename == null || "".equals(filename)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    // loadPlaylist writes its own result status; the checks below only decide
                    // which broadcast to send.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // The expander left over from an earlier expand in this instance is checked as
                    // well.
                    if (cancelled || 
                            (loader != null && loader.isCancelled()) || 
                            (expander != null && expander.isCancelled())) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent alertIntent = new Intent();
                            alertIntent.setAction(ACTION_PLAYLIST_LOADED);
                            alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Becomes the base for later expand and save intents.
                            currentPlaylist = loadedPlaylist;
                            alertIntent.putExtra(EXTRA_FILENAME, filename);
                            alertIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(alertIntent);
                        }
                    } else {
                        Intent alertIntent = new Intent();
                        alertIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or LOADING
                        // when the loader failed without throwing.
                        alertIntent.putExtra(EXTRA_STATUS, status.name());
                        alertIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(alertIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a playlist from an earlier load or expand. Without one it ends
                // with ERROR_EXPANDING and an ERROR broadcast that has no id.
                saveStatus(PlaylistStatus.EXPANDING);
                Playlist retrievedBasePlaylist = currentPlaylist, 
                        loadedExpandedPlaylist = null;
                if (retrievedBasePlaylist != null) {
                    String playlistId = retrievedBasePlaylist.id;
                    // A missing ID extra defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = 
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saving then depends only on
                    // the flag, and savePlaylist rejects the null name. Example: flag true and no
                    // filename extra gives EXPANDED, then SAVING, then ERROR_SAVING.
                    boolean saveAfterExpanding = 
                            !"".equals(filename) && 
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, retrievedBasePlaylist.id);
                        return;
                    } else if (retrievedBasePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = 
                                    new Playlist.PlaylistExpander(
                                            retrievedBasePlaylist.id, 
                                            retrievedBasePlaylist.title);
                            if (expander != null) {
                                String[] files = 
                                        resources.getStringArray(
                                                filesId);
                                String[] titles = 
                                        resources.getStringArray(
                                                titlesId);
                                String[] descriptions = 
                                        resources.getStringArray(
                                                descriptionsId);
                                String[] trackTypes = 
                                        resources.getStringArray(
                                                trackTypesId);
                                // The expander starts from the base playlist's id and title and is
                                // given its author, description, artwork and genre; the four
                                // resource arrays supply the tracks.
                                expander.author = retrievedBasePlaylist.author;
                                expander.description = 
                                        retrievedBasePlaylist.description;
                                expander.artwork = 
                                        retrievedBasePlaylist.artwork;
                                expander.genre = retrievedBasePlaylist.genre;
                                loadedExpandedPlaylist = 
                                        expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (loadedExpandedPlaylist != null) {
                            // The status is set before AudioService is told and before
                            // currentPlaylist is replaced. A save that follows moves it on to
                            // SAVING, then to SAVED or ERROR_SAVING.
                            saveStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(loadedExpandedPlaylist);
                            if (loadedExpandedPlaylist != null) {
                                Intent alertIntent = new Intent();
                                alertIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = loadedExpandedPlaylist;
                                alertIntent.putExtra(EXTRA_PLAYLIST_ID, loadedExpandedPlaylist.id);
                                broadcastManager.sendBroadcast(alertIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(loadedExpandedPlaylist, filename);
                            }
                        } else {
                            saveStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist ends with ERROR_SAVING.
                saveStatus(PlaylistStatus.SAVING);
                Playlist retrievedPlaylist = currentPlaylist;
                String filename = 
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(retrievedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * reaches a job the worker is still running. super still queues the cancel intent, which
     * onHandleIntent then ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The load and expand handlers check this after their work returns.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    public static final String ACTION_LOAD = "com.soltenia.jefactorymp3.Audio495781.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND = "com.soltenia.jefactorymp3.Audio495781.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE = "com.soltenia.jefactorymp3.Audio495781.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = "com.soltenia.jefactorymp3.Audio495781.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.soltenia.jefactorymp3.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS = 
            "com.soltenia.jefactorymp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_PLAYLIST_LOADED = "com.soltenia.jefactorymp3.Audio495781.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.soltenia.jefactorymp3.Audio495781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_EXPANDED = "com.soltenia.jefactorymp3.Audio495781.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_PLAYLIST_SAVED = "com.soltenia.jefactorymp3.Audio495781.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ACTION_ERROR = "com.soltenia.jefactorymp3.Audio495781.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = 
            "com.soltenia.jefactorymp3.PlaylistManager.extra.STATUS";
    
    public static final String EXTRA_PLAYLIST_ID = 
            "com.soltenia.jefactorymp3.PlaylistManager.extra.PLAYLIST_ID"; 

    public static final String EXTRA_TITLES_RES_ID = 
            "com.soltenia.jefactorymp3.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_FILES_RES_ID = 
            "com.soltenia.jefactorymp3.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = 
            "com.soltenia.jefactorymp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
            "com.soltenia.jefactorymp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 

    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
            "com.soltenia.jefactorymp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 

    /**
     * Key for the status name in the preferences file that saveStatus and readStatus share.
     */
    public static final String STATUS = "STATUS"; 

}
