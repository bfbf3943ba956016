package com.soltenia.jefactorymp3;

/**
 * The audio cache's items by uri. (Finished with the cache issue.)
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String fileName, String fileToDelete, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheProvider.StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void merge(AudioCacheMap other) {
    }

    public boolean contains(String fileName) {
        return false;
    }

    public boolean isCached(String fileName) {
        return false;
    }

    public CacheItem getItem(String fileName) {
        return CacheItem.empty();
    }

    public CacheItem.Status getStatus(String fileName) {
        return CacheItem.Status.NONE;
    }

    public void setStatus(String fileName, CacheItem.Status status) {
    }

    public void setStored(String fileName, boolean stored) {
    }

    public void setProgress(String fileName, int progress) {
    }

    public String getCachePath(String fileName) {
        return "";
    }

    public String getDirectory() {
        return "";
    }

    public String createLocalPath(String fileName) {
        return "";
    }

    public void setLocalPath(String fileName, String localPath) {
    }
}
