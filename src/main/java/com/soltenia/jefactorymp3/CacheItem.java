package com.soltenia.jefactorymp3;

/**
 * One remote file's place in the audio cache. (Finished with the cache issue.)
 */
public class CacheItem {

    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean stored;
    public Status status = Status.NONE;
    public String fileName = "";

    public static CacheItem empty() {
        return EMPTY;
    }
}
