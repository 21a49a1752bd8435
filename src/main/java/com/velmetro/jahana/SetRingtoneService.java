/*
 * Handles each request on the IntentService worker thread. It reads the item, folder and type
 * extras, then has open supply the source stream and copy move its bytes into a new public file.
 * It registers that file, sets it as the default and sends exactly one local broadcast. Any
 * IOException or RuntimeException along the way, including a missing item, replaces the result
 * with the ERROR intent.
 */
package com.velmetro.jahana;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registered with
 * MediaStore as that kind of sound, and makes it the default for its RingtoneManager type (1
 * ringtone, 2 notification, 4 alarm). Answers with RINGTONE_SET, or ERROR and a message.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.velmetro.jahana.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.velmetro.jahana.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra counts as a ringtone.
        int type = intent.getIntExtra("com.velmetro.jahana.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent("com.velmetro.jahana.SetRingtoneService.RINGTONE_SET");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Any type other than alarm or notification, unknown values included, goes to the
            // Ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file keeps the source's last path segment as its name, e.g. a uri ending in
            // /sounds/bell.ogg gives bell.ogg. The same name is the title when the item has none.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.hasTitle() ? item.title : name);
            // The MIME type is looked up from the name's extension. An unknown extension puts
            // null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Exactly one of the three flags is true for types 1, 2 and 4. Any other type leaves
            // all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri soundUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore makes the file in the public folder and hands out a stream to fill it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // When insert gives no uri nothing is copied, and the null check below reports the
                // failure.
                if (soundUri != null) {
                    copy(open(item, folder), getContentResolver().openOutputStream(soundUri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked. A folder that cannot be made surfaces as
                // the FileOutputStream's exception.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(open(item, folder), new FileOutputStream(file));
                // Before Q, MediaStore finds the file through its absolute path in DATA, so the
                // bytes are written before the insert.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                soundUri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (soundUri == null) {
                throw new IOException("MediaStore did not register " + name);
            }
            // The type decides which default is replaced: ringtone, notification or alarm.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        } catch (IOException | RuntimeException e) {
            result = new Intent("com.velmetro.jahana.SetRingtoneService.ERROR");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // String.valueOf turns a null message into the text "null", so the extra is always a
            // string.
            result.putExtra("com.velmetro.jahana.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Sent on success and on failure alike, so each request gets exactly one reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static void copy(InputStream from, OutputStream to) throws IOException {
        // Try-with-resources closes both streams, even when a read or write throws.
        try (InputStream in = from; OutputStream out = to) {
            byte[] buffer = new byte[8192];
            // The loop stops on -1 at end of stream, and also on a read that returns 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * An asset lies under the playlist folder; a web file is fetched; anything else is a local
     * file, with or without the file scheme.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // E.g. folder "sounds" and uri "bell.ogg" open asset "sounds/bell.ogg". A null or
            // empty folder opens the uri as it is.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
            return new URL(item.uri).openStream();
        }
        // A file: uri is reduced to its path. A bare path is used unchanged.
        return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
    }
}
