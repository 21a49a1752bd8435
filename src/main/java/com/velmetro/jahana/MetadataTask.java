package com.velmetro.jahana;

import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the title, artist, album and year of the file at the uri it is executed with.
 */
final class MetadataTask extends TrackInfoTask<String, Metadata> {
    private final MetadataCallback callback;

    MetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Metadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0]);
            return read(retriever);
        } catch (RuntimeException e) {
            // A file that cannot be read gives empty metadata; the caller falls back to the
            // playlist item's own fields.
            return new Metadata(null, null, null, null);
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Metadata metadata) {
        callback.done(metadata);
    }

    static Metadata read(MediaMetadataRetriever retriever) {
        return new Metadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
