/*
 * Carries a track's artist, album and year to a SongInfoListener.
 */
package com.soltenia.jefactorymp3;

public class SongInfo {
    public String artist;
    public String album;
    public String year;
}
