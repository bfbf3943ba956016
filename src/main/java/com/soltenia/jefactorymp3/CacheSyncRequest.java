package com.soltenia.jefactorymp3;

/**
 * A queued cache synchronization.
 */
public class CacheSyncRequest {
}
