package com.galvatro.android53kf.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;

/**
 * Reads the length of a sound file.
 */
public class MediaStoreMusic {

    private static MediaStoreMusic mediaStoreMusic;

    public static synchronized MediaStoreMusic getInstance(Context context) {
        if (mediaStoreMusic == null)
            mediaStoreMusic = new MediaStoreMusic();
        return mediaStoreMusic;
    }

    /**
     * The duration in whole seconds, 0 when the file can't be read.
     */
    public int getMusicDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : (int) (Long.parseLong(ms) / 1000);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }
}
