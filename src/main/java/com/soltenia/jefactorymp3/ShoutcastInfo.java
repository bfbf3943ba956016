package com.soltenia.jefactorymp3;

/**
 * A stream server's status. (Read for real with the track info issue.)
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
