package com.soltenia.jefactorymp3;

/**
 * Tags read from a track. (Filled in with the track info issue.)
 */
public class TrackMetadata {
}
