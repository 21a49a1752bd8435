package com.velmetro.jahana;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the title, artist, album and year of the asset it is executed with, then closes it.
 */
final class StreamInfoTask extends TrackInfoTask<AssetFileDescriptor, Metadata> {
    private final MetadataCallback callback;

    StreamInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Metadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return MetadataTask.read(retriever);
        } catch (RuntimeException e) {
            // A file that cannot be read gives empty metadata; the caller falls back to the
            // playlist item's own fields.
            return new Metadata(null, null, null, null);
        } finally {
            MetadataTask.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Metadata metadata) {
        callback.done(metadata);
    }
}
