package com.soltenia.jefactorymp3;

/**
 * One remote file's place in the audio cache: its uri, status, whether its download is stored,
 * its file in the cache directory and the saved playback position.
 */
public class CacheItem {

    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    private static final CacheItem EMPTY = new CacheItem("");

    public boolean stored;
    public Status status = Status.NONE;
    public String fileName;
    public String localPath = "";
    public int progress;

    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
