package com.soltenia.jefactorymp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its asset's file descriptor, which it closes.
 */
public class AssetInfoTask extends FileInfoTask {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object track) throws IOException {
        AssetFileDescriptor asset = (AssetFileDescriptor) track;
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            asset.close();
        }
    }
}
