/*
 * Holds the callback an audio cache map calls after it sets an item's status.
 */
package com.soltenia.jefactorymp3;

public interface AudioCacheProvider {

    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }
}
