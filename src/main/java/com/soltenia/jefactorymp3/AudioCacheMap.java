package com.soltenia.jefactorymp3;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items by uri. Downloaded files live in one directory on external storage;
 * an item keeps its file's name there.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String fileName, String fileToDelete, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheProvider.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a map written by save from the app's private file; FileNotFoundException when absent.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = new CacheItem(in.readUTF());
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.stored = in.readBoolean();
                item.localPath = in.readUTF();
                item.progress = in.readInt();
                map.items.put(item.fileName, item);
            }
        }
        return map;
    }

    void save(Context context, String filename) throws IOException {
        List<CacheItem> all = new ArrayList<>(items.values());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(all.size());
            for (CacheItem item : all) {
                out.writeUTF(item.fileName);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.stored);
                out.writeUTF(item.localPath);
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * The other map's items replace this map's items for the same uri.
     */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    public boolean contains(String fileName) {
        return fileName != null && items.containsKey(fileName);
    }

    public boolean isCached(String fileName) {
        return getItem(fileName).stored;
    }

    public CacheItem getItem(String fileName) {
        CacheItem item = fileName != null ? items.get(fileName) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String fileName) {
        return getItem(fileName).status;
    }

    private CacheItem item(String fileName) {
        return items.computeIfAbsent(fileName, CacheItem::new);
    }

    public void setStatus(String fileName, CacheItem.Status status) {
        item(fileName).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(fileName, status);
    }

    public void setStored(String fileName, boolean stored) {
        item(fileName).stored = stored;
    }

    /**
     * Sets the saved playback position of an item the cache holds.
     */
    public void setProgress(String fileName, int progress) {
        if (contains(fileName))
            items.get(fileName).progress = progress;
    }

    /**
     * The item's file in the cache directory, or "" when it has none.
     */
    public String getCachePath(String fileName) {
        String localPath = getItem(fileName).localPath;
        return localPath.length() > 0 ? new File(getDirectory(), localPath).getPath() : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.soltenia.jefactorymp3/cache").getPath();
    }

    /**
     * A name for the uri's file in the cache directory, from the uri's last segment, numbered
     * when a file there or another item already has it.
     */
    public String createLocalPath(String fileName) {
        String name = Uri.parse(fileName).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        String path = name;
        for (int n = 1; isTaken(fileName, path); n++)
            path = name.substring(0, dot) + "-" + n + name.substring(dot);
        return path;
    }

    private boolean isTaken(String fileName, String path) {
        if (new File(getDirectory(), path).exists())
            return true;
        for (CacheItem item : items.values())
            if (!item.fileName.equals(fileName) && path.equals(item.localPath))
                return true;
        return false;
    }

    /**
     * An item's earlier file, when it had another, is deleted and the delete listener told.
     */
    public void setLocalPath(String fileName, String localPath) {
        CacheItem item = item(fileName);
        String old = item.localPath;
        item.localPath = localPath;
        File file = new File(getDirectory(), old);
        if (old.length() > 0 && !old.equals(localPath) && file.exists() && deleteListener != null)
            deleteListener.onDelete(fileName, file.getPath(), file.delete());
    }
}
