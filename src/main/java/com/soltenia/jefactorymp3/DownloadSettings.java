package com.soltenia.jefactorymp3;

/**
 * Download settings. The app offers no setting to download queued tracks by itself.
 */
public final class DownloadSettings {

    private DownloadSettings() {
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
