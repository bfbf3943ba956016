package com.soltenia.jefactorymp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screen's playlist in the background. (Playback itself lands with the playback issue.)
 */
public class AudioService extends Service {

    public enum State { Preparing, Stopped, Playing, Paused }

    private Playlist playlist;
    private State state = State.Stopped;
    int startPosition;
    private boolean resumePlayback;

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    public State getState() {
        return state;
    }

    public String getNowPlayingText() {
        return "";
    }

    public int getCurrentPosition() {
        return -1;
    }

    public int getDuration() {
        return -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isTrackLoaded() {
        return false;
    }

    public boolean isStreaming() {
        return false;
    }

    public void seekTo(int position) {
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return "com.soltenia.jefactorymp3.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.soltenia.jefactorymp3.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.soltenia.jefactorymp3.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.soltenia.jefactorymp3.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.soltenia.jefactorymp3.audio.action.NEXT";
    }
}
