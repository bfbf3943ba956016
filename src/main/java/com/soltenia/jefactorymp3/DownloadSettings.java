package com.soltenia.jefactorymp3;

/**
 * (Finished with the cache issue.)
 */
public final class DownloadSettings {

    private DownloadSettings() {
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
