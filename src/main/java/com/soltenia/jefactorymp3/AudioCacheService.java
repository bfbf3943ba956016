/*
 * Holds the audio cache map for one named cache file and coordinates downloads, deletions, loads
 * and saves of that map through local broadcasts. Requests arrive through onStartCommand or the
 * public methods. A download starts FileDownloader, raises an active count, and keeps a foreground
 * notification while that count is above zero. FileDownloader, AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater report back through broadcasts, which four inner receivers turn into
 * status changes, pending-set updates and AudioCache rebroadcasts. Maps are shared through a
 * static name-to-map registry, and a save starts when the last change is newer than the last
 * confirmed save.
 */
package com.soltenia.jefactorymp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService keeps the audio cache map of the current cache file, starts downloads and
 * deletions of cached audio files, and loads and saves the cache files in the background.
 */

public class AudioCacheService extends Service implements AudioCacheProvider {
    /**
     * Name of the private SharedPreferences file that holds the markers written by markNotFound
     * and read by isNotFound.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file whose map is held in cache, empty until setCurrentFile runs. It is
     * sent with each download, so FileDownloaderReceiver can tell whether a reply belongs to the
     * file that is current when the reply arrives.
     */
    String currentFile = "";
    /**
     * Map that every item query and status change goes through. It is null after onDestroy, and
     * the query methods then fall back to empty results.
     */
    AudioCacheMap cache;
    // Cache maps shared with the loader and saver services, keyed by cache file name
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Each receiver is created and registered in onCreate, then unregistered and set to null in
     * onDestroy. The null checks stop a second registration while one is held.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file whose load has started and not yet been answered. loadFile skips a
     * request for that same name, and plain loader replies for any other name are ignored. It is
     * reset to empty on completion, cancellation or error.
     */
    private String loadingFile;
    /**
     * Name of the cache file whose save has started and not yet been answered. startSave skips
     * that name, and saver replies for other names are ignored.
     */
    private String savingFile;
    /**
     * A save is due while lastChangeTime is later than lastSaveTime. Status changes, loads and
     * merges advance the first; a SAVED reply advances the second. Both start at zero, so nothing
     * is due before the first change.
     */
    private long lastChangeTime, lastSaveTime;
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so the foreground notification and the later progress updates share
     * one builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of download requests still counted as running. download raises it, decrementActive
     * lowers it and clamps it at zero.
     */
    private int activeCount;
    /**
     * Optional outside listener; statusListener forwards each change to it after broadcasting.
     */
    private AudioCacheProvider.StatusListener listener;
    /**
     * Source names of downloads still awaited. A name in the set makes download return at once,
     * and on a reply its presence decides whether decrementActive runs. The set is set back to
     * null when it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Cache file to load once the running save ends. The saver receiver starts it on SAVED,
     * CANCELLED or ERROR, and it is cleared once that load starts.
     */
    private String pendingLoadFile = "";
    // Reports the result of deleting files removed from the cache
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(final String fileName, final String fileToDelete, boolean deleted) {
            // A successful delete is broadcast as DELETED with the source name and the removed
            // path. A failure becomes an ERROR whose message names the file that was not removed.
            if(deleted)
                broadcastDeleted(fileName, fileToDelete);
            else
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file,
                        fileToDelete));
        }
    };
    /**
     * Attached to whichever map is current. Each status change stamps lastChangeTime, which makes
     * a save due, then broadcasts STATUS_CHANGE, then reaches the outside listener if one is set.
     */
    private AudioCacheProvider.StatusListener statusListener = new AudioCacheProvider.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastChanges(fileName, status);
            if(listener != null)
                listener.onStatusChanged(fileName, status);
        }
    };

    /**
     * Stores a map under a cache file name in the static registry, or removes the entry when the
     * map is null. Null or empty names are ignored, and the registry is created on first use.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        if(map != null)
            cacheMaps.put(filename, map);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Returns null for a null or empty name, or when no map has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() == 0)
            return null;
        if (cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    // Whether the cache file was recorded in SharedPreferences as not found
    static boolean isNotFound(final Context context, final String filename) {
        // An empty name returns false without opening preferences. Otherwise the flag is read from
        // key "notfound_" + name and defaults to false; for example, name "a.json" reads key
        // "notfound_a.json".
        if (filename.length() == 0)
            return false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return false;
        return prefs.getBoolean("notfound_" + filename, false);
    }

    /**
     * Writes true under the same "notfound_" key that isNotFound reads. apply() returns before the
     * value reaches disk, but later reads in this process already see it. Null or empty names are
     * skipped.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename == null || filename.length() == 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putBoolean("notfound_" + filename, true);
                e.apply();
            }
        }
    }

    /**
     * Sends STATUS_CHANGE with the status enum name as text and the source name. It goes through
     * LocalBroadcastManager, so only receivers inside this app get it.
     */
    private void broadcastChanges(final String fileName, final CacheItem.Status status) {
        Intent statusChanged = new Intent();
        statusChanged.setAction("com.soltenia.jefactorymp3.AudioCache.broadcast.STATUS_CHANGE");
        statusChanged.addCategory(Intent.CATEGORY_DEFAULT);
        statusChanged.putExtra("com.soltenia.jefactorymp3.extra.STATUS", status.name());
        statusChanged.putExtra("com.soltenia.jefactorymp3.extra.FILE", fileName);
        broadcastManager.sendBroadcast(statusChanged);
    }

    /**
     * DOWNLOADED carries the source name under FROM_URI and the local file path under TO_PATH.
     */
    final void broadcastDownloaded(final String fileName, final String path) {
        Intent downloaded = new Intent();
        downloaded.setAction("com.soltenia.jefactorymp3.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.soltenia.jefactorymp3.extra.FROM_URI", fileName);
        downloaded.putExtra("com.soltenia.jefactorymp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(downloaded);
    }

    /**
     * Uses the same two extras as broadcastDownloaded under the DELETED action, so receivers read
     * both in the same way.
     */
    final void broadcastDeleted(final String fileName, final String path) {
        Intent downloaded = new Intent();
        downloaded.setAction("com.soltenia.jefactorymp3.AudioCache.broadcast.DELETED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.soltenia.jefactorymp3.extra.FROM_URI", fileName);
        downloaded.putExtra("com.soltenia.jefactorymp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(downloaded);
    }

    /**
     * Generic ERROR with an empty FILE extra and no message. Save and load failures use it, and so
     * do download errors that arrive without text.
     */
    final void broadcastError() {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.soltenia.jefactorymp3.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.soltenia.jefactorymp3.extra.FILE", "");
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * ERROR naming both the file and a message text, as used for failed deletes.
     */
    final void broadcastErrorMessage(final String fileName, final String errorMessage) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.soltenia.jefactorymp3.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.soltenia.jefactorymp3.extra.ERROR_MESSAGE", errorMessage);
        errorBroadcast.putExtra("com.soltenia.jefactorymp3.extra.FILE", fileName);
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * LOADED with the cache file name, sent after a load or merge has become part of the current
     * map.
     */
    final void broadcastLoaded(final String filename) {
        Intent saved = new Intent();
        saved.setAction("com.soltenia.jefactorymp3.AudioCache.broadcast.LOADED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.soltenia.jefactorymp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(saved);
    }

    /**
     * CANCELLED with the cache file name, sent when the save or load in progress for that name is
     * cancelled.
     */
    final void broadcastCancelled(final String filename) {
        Intent cancelled = new Intent();
        cancelled.setAction("com.soltenia.jefactorymp3.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.soltenia.jefactorymp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelled);
    }

    /**
     * Makes filename the current cache file. With no registered map, it creates an empty one,
     * registers it under the name and starts a load. With a registered map, it moves this
     * service's listeners onto that map and, when merge is true and another map was current,
     * merges the old map into it first. Example: current M1, registered M2, merge true gives
     * M2.merge(M1), then cache = M2.
     */
    final void setCurrentFile(final String filename, boolean merge) {
        AudioCacheMap existing = getCacheMap(filename);
        if (existing == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            registerCacheMap(filename, cache);
            // The load runs in AudioCacheLoader. Its LOADED reply reaches
            // AudioCacheLoaderReceiver, which calls this method again with merge true and this
            // time finds the registered map.
            loadFile(filename);
        } else {
            existing.deleteListener = deleteListener;
            existing.statusListener = statusListener;
            if (merge && cache != null && existing != cache)
                existing.merge(cache);
            cache = existing;
        }
        // currentFile is set here, so the LOADED reply for this name later matches and is
        // accepted.
        currentFile = filename;
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that name is already loading, and
     * records the name in loadingFile. A second call for the same name before the reply does
     * nothing.
     */
    final void loadFile(final String filename) {
        if (filename != null && filename.length() > 0) {
            if(!filename.equals(loadingFile)) {
                Intent load = new Intent(this, AudioCacheLoader.class);
                load.putExtra("com.soltenia.jefactorymp3.extra.FILENAME", filename);
                loadingFile = filename;
                startService(load);
                // Starting this load satisfies any deferred request for the same name.
                if (filename.equals(pendingLoadFile))
                    pendingLoadFile = "";
            }
        }
    }

    /**
     * False for a null name or when nothing is pending.
     */
    final boolean isPending(final String file) {
        return pendingDownloads != null && file != null && pendingDownloads.contains(file);
    }

    /**
     * The set is created on the first add; ArraySet ignores a name that is already present.
     */
    private void addPending(final String file) {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(file);
    }

    /**
     * Removing an absent name changes nothing. The set goes back to null once it is empty.
     */
    private void removePending(final String file) {
        if(pendingDownloads != null) {
            pendingDownloads.remove(file);
            if(pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFile. startSave
     * decides whether the save actually starts.
     */
    final void saveCache(final String filename) {
        startSave(filename, cache);
    }

    /**
     * Saves under currentFile only when a change is newer than the last confirmed save.
     */
    private void saveIfChanged() {
        if(hasChanged()) {
            startSave(currentFile, cache);
        }
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name already being saved. Otherwise
     * it registers the map under the name in the shared registry, marks savingFile and starts
     * AudioCacheSaver. AudioCacheSaverReceiver handles the reply.
     */
    private void startSave(final String filename, final AudioCacheMap currentMap) {
        if (filename != null && filename.length() > 0) {
            if (currentMap != null) {
                if(!filename.equals(savingFile)) {
                    Intent save = new Intent(this, AudioCacheSaver.class);
                    registerCacheMap(filename, currentMap);
                    save.putExtra("com.soltenia.jefactorymp3.extra.FILENAME", filename);
                    savingFile = filename;
                    // ContextCompat uses startForegroundService on Android 8 and later and plain
                    // startService before that.
                    ContextCompat.startForegroundService(this, save);
                }
            }
        }
    }

    /**
     * Example: a change at 1000 ms and a save confirmed at 900 ms give true. A confirmation at
     * 1200 ms gives false until the next change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Merges the map registered for another cache file with the current data and retires that
     * file. It returns false, changing nothing, for a null or empty name, the current name, or a
     * name with no registered map. Otherwise the other map takes this service's listeners, has the
     * current map merged into it, and becomes the current map, registered under currentFile. Its
     * file on disk is then deleted in the background, marked not found and removed from the
     * registry, and the method returns true.
     */
    private boolean mergeCache(final String filename) {
        if(filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap otherMap = getCacheMap(filename);
            if (otherMap != null) {
                if(otherMap != null) {
                    otherMap.deleteListener = deleteListener;
                    otherMap.statusListener = statusListener;
                    if (otherMap != cache && cache != null)
                        otherMap.merge(cache);
                    cache = otherMap;
                    // Registering under currentFile keeps the registry pointing at the map now in
                    // use, because the entry under the merged name is removed further down.
                    registerCacheMap(currentFile, cache);
                }
                // getFileStreamPath resolves the name in the app's private files directory. Only
                // an existing file is deleted, and the empty callback ignores the result.
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if(file.exists()) {
                    DeleteFileTask cleaner = new DeleteFileTask(new DeleteFileTask.Callback() {
                        @Override
                        public void onDeleted(boolean bySaf) {
                        }
                    });
                    cleaner.execute(path);
                }
                // From here on isNotFound answers true for this name.
                markNotFound(this, filename);
                if(filename != null && filename.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(filename);
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. Ongoing and only-alert-once make
     * repeated progress updates replace the notification quietly, and the user cannot swipe it
     * away while it shows.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache").setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Lowers the active count. When no download remains, it clamps the count at zero, saves the
     * current map if it changed and removes the foreground notification. Example: two downloads
     * give 2; the first end gives 1 with no save; the second gives 0, saves and leaves the
     * foreground. Further calls at zero stay at zero and repeat only the save check.
     */
    private void decrementActive() {
        activeCount--;
        if(activeCount <= 0) {
            activeCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built with this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Sets up the broadcast manager and notification channel, makes sure a map with the status
        // listener exists, and registers the four receivers.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8. Low importance, secret lock-screen
        // visibility, and no badge, lights or vibration keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel =
                    new NotificationChannel("audio_cache", name,
                            NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // A null map or the shared EMPTY instance is replaced with a fresh one, so the status
        // listener below is not attached to EMPTY. This map is not registered under any name,
        // because currentFile is still empty here.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteListener);
        cache.statusListener = statusListener;
        if(downloaderReceiver == null) {
            // Covers the five FileDownloader broadcasts handled in FileDownloaderReceiver.
            IntentFilter download = new IntentFilter("com.soltenia.jefactorymp3.FileDownloader.broadcast.DOWNLOADED");
            download.addAction("com.soltenia.jefactorymp3.FileDownloader.broadcast.DOWNLOADING");
            download.addAction("com.soltenia.jefactorymp3.FileDownloader.broadcast.PROGRESS");
            download.addAction("com.soltenia.jefactorymp3.FileDownloader.broadcast.CANCELLED");
            download.addAction("com.soltenia.jefactorymp3.FileDownloader.broadcast.ERROR");
            download.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, download);
        }
        if(saverReceiver == null) {
            IntentFilter save = new IntentFilter("com.soltenia.jefactorymp3.AudioCacheSaver.broadcast.SAVED");
            save.addAction("com.soltenia.jefactorymp3.AudioCacheSaver.broadcast.CANCELLED");
            save.addAction("com.soltenia.jefactorymp3.AudioCacheSaver.broadcast.ERROR");
            save.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, save);
                // Cleared when the receiver is registered, so no earlier name blocks the first
                // save.
                savingFile = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter load = new IntentFilter("com.soltenia.jefactorymp3.AudioCacheLoader.broadcast.LOADED");
            load.addAction("com.soltenia.jefactorymp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            load.addAction("com.soltenia.jefactorymp3.AudioCacheLoader.broadcast.CANCELLED");
            load.addAction("com.soltenia.jefactorymp3.AudioCacheLoader.broadcast.ERROR");
            load.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, load);
                // Cleared when the receiver is registered, so no earlier name blocks the first
                // load.
                loadingFile = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter update = new IntentFilter("com.soltenia.jefactorymp3.AudioCacheUpdater.broadcast.SAVED");
            update.addAction("com.soltenia.jefactorymp3.AudioCacheUpdater.broadcast.CANCELLED");
            update.addAction("com.soltenia.jefactorymp3.AudioCacheUpdater.broadcast.ERROR");
            update.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, update);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters every receiver first, so no reply reaches the map while it is torn down.
        // Then it starts a final save if one is due and detaches the listeners.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save runs in AudioCacheSaver with the map reached through the registry under
        // currentFile.
        saveIfChanged();
        if (cache != null) {
            // A map can stay in the static registry after this service is gone. Clearing its
            // listeners stops it from calling back into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int serviceid) {
        // Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the
        // service.
        final String action = intent.getAction();
        if (action.equals("com.soltenia.jefactorymp3.AudioCache.action.START")) {
        } else if (action.equals("com.soltenia.jefactorymp3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.soltenia.jefactorymp3.extra.FILENAME");
            // A null or empty FILENAME falls back to currentFile. When both are empty, startSave
            // skips the save.
            if(filename == null || filename.length() == 0) {
                if(currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // confirmed save.
            boolean ifchanged = intent.getBooleanExtra("com.soltenia.jefactorymp3.extra.ONLY_IF_CHANGED", false);
            if(!ifchanged || hasChanged())
                saveCache(filename);
        } else if (action.equals("com.soltenia.jefactorymp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.soltenia.jefactorymp3.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                // The same fallback as for saving; with no name at all, loadFile does nothing.
                if(currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.soltenia.jefactorymp3.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.soltenia.jefactorymp3.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false, and the PendingIntent may be null.
            String from_uri = intent.getStringExtra("com.soltenia.jefactorymp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.soltenia.jefactorymp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.soltenia.jefactorymp3.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.soltenia.jefactorymp3.extra.AUTOPLAY_INTENT");
            download(from_uri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.soltenia.jefactorymp3.AudioCache.action.DELETE")) {
            final String fileName = intent.getStringExtra("com.soltenia.jefactorymp3.extra.FROM_URI");
            deleteCachedFile(fileName);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated unless new start
        // requests are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * The setters forward to the current map and are ignored once onDestroy has cleared it.
     */
    public final void setProgress(final String fileName, final int progress) {
        if (cache != null)
            cache.setProgress(fileName, progress);
    }

    public final void setStatus(final String fileName, final CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(fileName, status);
    }

    public final void setStored(final String fileName, final boolean stored) {
        if (cache != null)
            cache.setStored(fileName, stored);
    }

    /**
     * Turns FileDownloader broadcasts into cache updates. Each broadcast carries the cache file
     * name that was current when download ran. A reply is handled when that name still equals
     * currentFile, or else when the current map has an item for the source name. The five actions
     * are checked one after another.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.soltenia.jefactorymp3.extra.AUDIO_CACHE_FILENAME");
            // A reply for a cache file that has since been replaced still updates the current map
            // when that map holds the item.
            boolean current = filename != null && filename.equals(currentFile);
            if ("com.soltenia.jefactorymp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fileName = intent.getStringExtra("com.soltenia.jefactorymp3.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && (current || cache.contains(fileName))) {
                    // Get filename we are sending to
                    final String localFileName = intent.getStringExtra("com.soltenia.jefactorymp3.extra.TO_PATH");
                    // Set status to DOWNLOADING
                    cache.setStatus(fileName, CacheItem.Status.DOWNLOADING);
                    // Marks the name pending, so a later end reply for it counts as one finished
                    // download.
                    addPending(fileName);
                    // Rebroadcast as an AudioCache DOWNLOADING event with the source name and
                    // target path.
                    Intent downloading = new Intent();
                    downloading.setAction("com.soltenia.jefactorymp3.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.soltenia.jefactorymp3.extra.FROM_URI", fileName);
                    downloading.putExtra("com.soltenia.jefactorymp3.extra.TO_PATH", localFileName);
                    broadcastManager.sendBroadcast(downloading);
                }
            }
            if ("com.soltenia.jefactorymp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.soltenia.jefactorymp3.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if(current || cache.contains(fileName)) {
                        final String path = intent.getStringExtra("com.soltenia.jefactorymp3.extra.TO_PATH");
                        // Stored is set before the status, so anything reacting to the DOWNLOADED
                        // status change already finds the item stored.
                        cache.setStored(fileName, true);
                        cache.setStatus(fileName, CacheItem.Status.DOWNLOADED);
                        // When autoplay was requested, the caller's PendingIntent is fired; a
                        // cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.soltenia.jefactorymp3.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.soltenia.jefactorymp3.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // ignore
                                }
                        }
                        // doPending is read before removePending clears the name. A current-file
                        // reply always counts; a foreign one counts only while its name is
                        // pending.
                        boolean doPending = current || isPending(fileName);
                        removePending(fileName);
                        broadcastDownloaded(fileName, path);
                        if(doPending)
                            decrementActive();
                    }
                    // A download for another cache file is recorded in that file by the updater
                    if(!current) {
                        // When the current map also holds the item, both this block and the one
                        // above run. The updater gets the original extras plus the cache file
                        // name, key and path, and AudioCacheUpdaterReceiver handles its reply.
                        final String path = intent.getStringExtra("com.soltenia.jefactorymp3.extra.TO_PATH");
                        if(filename != null && filename.length() > 0 &&
                                fileName != null && fileName.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent updater = new Intent(
                                    "com.soltenia.jefactorymp3.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null)
                                updater.putExtras(intent.getExtras());
                            updater.putExtra("com.soltenia.jefactorymp3.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("com.soltenia.jefactorymp3.extra.KEY", fileName);
                            updater.putExtra("com.soltenia.jefactorymp3.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }
            if ("com.soltenia.jefactorymp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fileName = intent.getStringExtra("com.soltenia.jefactorymp3.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && (current || cache.contains(fileName))) {
                    long progressBytes = intent.getLongExtra("com.soltenia.jefactorymp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.soltenia.jefactorymp3.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.soltenia.jefactorymp3.extra.TO_PATH");
                    // Only the last path segment is shown. A missing TOTAL_BYTES defaults to 0,
                    // and with progress also 0, setProgress(0, 0, false) shows no progress bar.
                    String targetName = path == null ? "" : fileNameOf(path);
                    Notification notification = getNotificationBuilder()
                            .setContentText(targetName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Uses the same id as startForeground in download, so the foreground
                    // notification is updated in place.
                    notificationManager.notify(R.id.audio_download_notification,
                            notification);
                }
            }
            if ("com.soltenia.jefactorymp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.soltenia.jefactorymp3.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && (current || cache.contains(fileName))) {
                    // Download is finished when CANCELLED broadcast is received
                    cache.setStatus(fileName, CacheItem.Status.CANCELLED);
                    // Current-file replies and pending names each end one active download.
                    if(current || isPending(fileName)) {
                        removePending(fileName);
                        decrementActive();
                    }
                }
            }
            if ("com.soltenia.jefactorymp3.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.soltenia.jefactorymp3.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && (current || cache.contains(fileName))) {
                    // Download is finished when ERROR broadcast is received
                    cache.setStatus(fileName, CacheItem.Status.ERROR);
                    // A non-empty message is passed on with the source name. Otherwise the generic
                    // error without a file is sent.
                    String errorMessage = intent.getStringExtra("com.soltenia.jefactorymp3.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        Intent errorBroadcast = new Intent();
                        errorBroadcast.setAction("com.soltenia.jefactorymp3.AudioCache.broadcast.ERROR");
                        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        errorBroadcast.putExtra("com.soltenia.jefactorymp3.extra.ERROR_MESSAGE", errorMessage);
                        errorBroadcast.putExtra("com.soltenia.jefactorymp3.extra.FILE", fileName);
                        broadcastManager.sendBroadcast(errorBroadcast);
                    } else
                        broadcastError();
                    if(current || isPending(fileName)) {
                        removePending(fileName);
                        decrementActive();
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies for the name in savingFile, so a late reply for an earlier save is
     * ignored. Each end state clears savingFile, which allows the next save, and then starts any
     * deferred load. Only SAVED stamps lastSaveTime, so after a cancel or error hasChanged still
     * reports the changes as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soltenia.jefactorymp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.soltenia.jefactorymp3.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    savingFile = "";
                    // Stamped on confirmation, so hasChanged returns false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent saved = new Intent();
                    saved.setAction("com.soltenia.jefactorymp3.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.soltenia.jefactorymp3.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saved);
                    // A load requested while saving is started now
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            if ("com.soltenia.jefactorymp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.soltenia.jefactorymp3.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    savingFile = "";
                    broadcastCancelled(filename);
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            if ("com.soltenia.jefactorymp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.soltenia.jefactorymp3.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    savingFile = "";
                    broadcastError();
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of loader replies. A plain load is the current cache file. A
     * MERGE_AND_DELETE load is another file whose map is merged into the current one and whose
     * file is then deleted. Plain replies are checked against currentFile or loadingFile; merge
     * replies are not tied to loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soltenia.jefactorymp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.soltenia.jefactorymp3.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.soltenia.jefactorymp3.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one and notify listeners
                        if(mergeCache(filename)) {
                            // Stamping the change time makes the merged data due for the next
                            // save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain LOADED reply for a file that is no longer current is dropped.
                        if (filename.equals(currentFile)) {
                            // The cache file for the current view has been loaded
                            setCurrentFile(filename, true);
                            // The load has happened, so a deferred request for the same name is
                            // dropped.
                            if (filename.equals(pendingLoadFile))
                                pendingLoadFile = "";
                            // setCurrentFile with merge true picked up the map registered under
                            // the name, merging the previous map into it if the two differed.
                            // Marking a change makes the next save write that result back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }
            if ("com.soltenia.jefactorymp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.soltenia.jefactorymp3.extra.FILENAME");
                // Only a cancel for the load in progress is reported; clearing loadingFile lets
                // the same name be loaded again.
                if(filename == null || !filename.equals(loadingFile))
                    return;
                        broadcastCancelled(filename);
                        loadingFile = "";
            }
            if ("com.soltenia.jefactorymp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.soltenia.jefactorymp3.extra.FILENAME");
                // For a merge, the missing file is only recorded with markNotFound, which skips a
                // null name. For a plain load, only the file in progress is reported, as a generic
                // error.
                if(intent.getBooleanExtra("com.soltenia.jefactorymp3.extra.MERGE_AND_DELETE", false)) {
                    // A cache file to merge was not found, so note it as 'not found'
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename == null || !filename.equals(loadingFile))
                        return;
                    broadcastError();
                    loadingFile = "";
                }
            }
            if ("com.soltenia.jefactorymp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.soltenia.jefactorymp3.extra.FILENAME");
                // Merge errors are dropped without a broadcast. A plain-load error for the file in
                // progress is reported and clears loadingFile.
                if(!intent.getBooleanExtra("com.soltenia.jefactorymp3.extra.MERGE_AND_DELETE", false)) {
                    if (filename == null || !filename.equals(loadingFile))
                        return;
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    public final boolean downloadFile(final String fileName) {
        // A download without overwrite, autoplay or PendingIntent.
        return download(fileName, false, false, null);
    }

    /**
     * Requests one audio file for the current cache file. It returns true when the file is queued,
     * already pending, or already on disk. After raising the active count and entering the
     * foreground, each path that queues nothing lowers the count again through decrementActive. A
     * queued download stays counted until a FileDownloader or AudioCacheUpdater reply for the name
     * lowers it.
     */
    public final boolean download(final String fileName, final boolean overwrite, final boolean autoplay,
                     final PendingIntent pendingIntent) {
        // A pending name returns true before the count is raised, so a repeated request is not
        // counted twice.
        if(isPending(fileName))
            return true;
        /* If we are downloading a new file, show notification early */
        Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
        activeCount++;
        // Posted with an empty text at once; PROGRESS broadcasts later fill in the file name and
        // bar.
        startForeground(R.id.audio_download_notification,
                notification);
        if (cache != null && fileName != null && fileName.length() > 0) {
            // Without overwrite, an item the map counts as cached is reused only while its file
            // still exists. If the file is gone, the code falls through and downloads it again.
            if (!overwrite && cache.isCached(fileName)) {
                // Already downloaded, broadcast that fact
                String cachePath = cache.getCachePath(fileName);
                if (new File(cachePath).exists()) {
                    cache.setStatus(fileName, CacheItem.Status.READY);
                    Intent alreadyInCache = new Intent();
                    alreadyInCache.setAction("com.soltenia.jefactorymp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyInCache.putExtra("com.soltenia.jefactorymp3.extra.FROM_URI", fileName);
                    alreadyInCache.putExtra("com.soltenia.jefactorymp3.extra.TO_PATH", cachePath);
                    broadcastManager.sendBroadcast(alreadyInCache);
                    // No download was started, so the count raised above is given back at once.
                    decrementActive();
                    return true;
                }
            }
            if (StorageUtils.isAvailable()) {
                /* Download request is OK, so queue the cache item for downloading */
                cache.setStatus(fileName, CacheItem.Status.QUEUED);
                // Make sure the directory exists
                String cachePath = cache.getDirectory();
                File dir = new File(cachePath);
                // mkdirs creates any missing parents, and an existing directory is left as it is.
                dir.mkdirs();
                // The new local path is stored on the item first; TO_PATH below is then read back
                // through getCachePath.
                String localPath = cache.createLocalPath(fileName);
                cache.setLocalPath(fileName, localPath);
                Intent audioIntent = new Intent(this, FileDownloader.class);
                audioIntent.putExtra("com.soltenia.jefactorymp3.extra.FROM_URI", fileName);
                audioIntent.putExtra("com.soltenia.jefactorymp3.extra.TO_PATH", cache.getCachePath(fileName));
                audioIntent.putExtra("com.soltenia.jefactorymp3.extra.ACCEPT_HEADER", "audio/*");
                audioIntent.putExtra("com.soltenia.jefactorymp3.extra.AUTOPLAY", autoplay);
                // Lets the reply be matched to the cache file that is current when it arrives.
                audioIntent.putExtra("com.soltenia.jefactorymp3.extra.AUDIO_CACHE_FILENAME", currentFile);
                audioIntent.putExtra("com.soltenia.jefactorymp3.extra.TIMESTAMP", System.currentTimeMillis());
                if(pendingIntent != null)
                    audioIntent.putExtra("com.soltenia.jefactorymp3.extra.AUTOPLAY_INTENT", pendingIntent);
                // Do not overwrite when downloading an audio file to the cache
                audioIntent.putExtra("com.soltenia.jefactorymp3.extra.OVERWRITE", false);
                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");
                audioIntent.putStringArrayListExtra("com.soltenia.jefactorymp3.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptables);
                startService(audioIntent);
                /* Download is queued, will continue broadcastDownloading when DOWNLOADING
                    broadcast is received
                */
                addPending(fileName);
                return true;
            } else {
                // Returns false when storage is unavailable or the name is empty, and in that case
                // the count is lowered again, so the notification goes.
                decrementActive();
                return false;
            }
        } else {
            // A null map or an empty name also gives back the count and returns false.
            decrementActive();
            return false;
        }
    }

    /**
     * Removes the local copy of a cached item. It returns true when the item is cached, and false
     * for a null map, a null or empty name, unavailable storage, or an item that is not cached. An
     * existing file is deleted in the background and the map is updated in the callback. A missing
     * file marks the item not stored and READY at once, and an empty path returns true with no
     * change.
     */
    public final boolean deleteCachedFile(final String fileName) {
        if (cache != null && fileName != null && fileName.length() > 0 && StorageUtils.isAvailable()) {
            if(cache.isCached(fileName)) {
                final String path = cache.getCachePath(fileName);
                if(path != null && path.length() > 0) {
                    if(new File(path).exists()) {
                        DeleteFileTask cleaner = new DeleteFileTask(new DeleteFileTask.Callback() {
                            @Override
                            public void onDeleted(boolean bySaf) {
                                // A true flag is taken as success: the item becomes not stored and
                                // READY, and DELETED is broadcast. Otherwise an error naming the
                                // path is sent and the item keeps its state.
                                if (bySaf) {
                                    cache.setStored(fileName, false);
                                    cache.setStatus(fileName, CacheItem.Status.READY);
                                    broadcastDeleted(fileName, path);
                                } else {
                                    broadcastErrorMessage(fileName,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        cleaner.execute(path);
                        // True here means the deletion has started, not that it has finished.
                        return true;
                    } else {
                        cache.setStored(fileName, false);
                        cache.setStatus(fileName, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final CacheItem getCacheItem(final String fileName) {
        // Falls back to CacheItem.empty() once onDestroy has cleared the map.
        return cache != null ? cache.getItem(fileName) : CacheItem.empty();
    }

    public final boolean isReady(final String fileName) {
        // Answers with cache.contains, not isCached; false when no map is held.
        return cache != null ? cache.contains(fileName) : false;
    }

    public final boolean isCached(final String fileName) {
        return cache != null ? cache.isCached(fileName) : false;
    }

    public final String getCachePath(final String fileName) {
        // Returns an empty string when no map is held.
        return cache != null ? cache.getCachePath(fileName) : "";
    }

    /**
     * Returns the part after the last '/', or after the last '\' when there is no '/'. Example:
     * "dir/sub/song.mp3" gives "song.mp3", and a name with no separator comes back unchanged; a
     * null path gives "".
     */
    private static String fileNameOf(String path) {
        if(path == null)
            return "";
        int index = path.lastIndexOf('/');
        if(index < 0)
            index = path.lastIndexOf('\\');
        if(index >= 0)
            path = path.substring(index + 1);
        return path;
    }

    /**
     * Handles replies from AudioCacheUpdater, which is started for downloads that belong to
     * another cache file. SAVED fires the autoplay PendingIntent if one was requested and always
     * broadcasts DOWNLOADED with the key and path. Each of the three replies lowers the active
     * count only while the key is pending, so a key that FileDownloaderReceiver already removed is
     * not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soltenia.jefactorymp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.soltenia.jefactorymp3.extra.KEY");
                if(fileName != null && fileName.length() > 0) {
                    final String path = intent.getStringExtra("com.soltenia.jefactorymp3.extra.PATH");
                    if (intent.getBooleanExtra("com.soltenia.jefactorymp3.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.soltenia.jefactorymp3.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                            try {
                                pendingIntent.send();
                            } catch(PendingIntent.CanceledException ex) {}
                    }
                    if(isPending(fileName)) {
                        removePending(fileName);
                        broadcastDownloaded(fileName, path);
                        decrementActive();
                    } else {
                        broadcastDownloaded(fileName, path);
                    }
                }
            }
            if ("com.soltenia.jefactorymp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.soltenia.jefactorymp3.extra.KEY");
                // A cancel or error for a key that is not pending changes nothing.
                if(fileName != null && fileName.length() > 0 && isPending(fileName)) {
                    removePending(fileName);
                    decrementActive();
                }
            }
            if ("com.soltenia.jefactorymp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.soltenia.jefactorymp3.extra.KEY");
                if(fileName != null && fileName.length() > 0 && isPending(fileName)) {
                    removePending(fileName);
                    decrementActive();
                }
            }
        }
    }
}
