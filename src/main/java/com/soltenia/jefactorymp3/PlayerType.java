package com.soltenia.jefactorymp3;

/**
 * The kind of player the audio service uses; MediaPlayer streaming is the only one.
 */
public enum PlayerType {
    STREAM
}
