/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and sound type extras. setSound then opens the asset or downloads the remote file, writes
 * the bytes into a MediaStore audio row and makes that row the default for the type. On Android Q
 * and later the file is created through MediaStore under the type's relative path; earlier
 * versions write into the public folder and register the path. Any IOException or RuntimeException
 * along the way becomes the ERROR broadcast, so every intent ends in exactly one broadcast.
 */
package net.mivorio.dev594165.app865689;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stores a track (an asset, or a remote file it downloads) as a sound file and sets it as the
 * default ringtone, notification or alarm sound; then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    /**
     * Prefix of the extra names and of both broadcast actions, so senders and listeners must build
     * them from the same string.
     */
    private static final String PREFIX = "net.mivorio.dev594165.app865689.SetRingtoneService.";
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false for a null intent or any failure, which then sends ERROR.
        boolean set = false;
        if (intent != null) {
            try {
                @SuppressWarnings("deprecation")
                AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
                // A missing type extra reads as 0, which matches none of the RingtoneManager types
                // and so gives ERROR.
                set = setSound(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
                        intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Unable to set the sound", e);
            }
        }
        // The DEFAULT category is added to the intent, so a receiver's filter must list that
        // category to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR")).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** False for no item, a live stream or an unknown type; throws on a failed copy or setting. */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // The type picks the public folder; an unknown type returns before the item is looked at
        // or any stream is opened.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        if (item == null || item.type.isLiveStream()) {
            return false;
        }
        String name;
        InputStream in;
        if (item.isAsset()) {
            // The same folder rule as playback; the file takes the asset's own name.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            // Example: folder "sounds" and uri "a/b.mp3" give path "sounds/a/b.mp3" and name
            // "b.mp3"; a path without a slash is its own name, since lastIndexOf gives -1.
            name = path.substring(path.lastIndexOf('/') + 1);
            in = getAssets().open(path);
        } else {
            // With no content disposition or MIME type, the name is guessed from the URL alone.
            name = URLUtil.guessFileName(item.uri, null, null);
            in = download(item.uri);
        }
        Uri uri;
        // The input stream is open from here on; the finally closes it whether the copy or a
        // MediaStore step fails.
        try {
            // The MIME type comes from the file name's extension; with no known extension the row
            // is stored as audio/mpeg.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name)));
            ContentValues values = new ContentValues();
            // An empty item title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore makes the file in the type's folder; the bytes go
                // through the new row. An earlier copy of the same name is replaced.
                Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                String relativePath = directory + "/";
                // Finds earlier rows with the same folder and display name and deletes each by id
                // before the new row is inserted.
                Cursor old = resolver.query(base, new String[]{MediaStore.MediaColumns._ID},
                        MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                        new String[]{relativePath, name}, null);
                if (old != null) {
                    try {
                        while (old.moveToNext()) {
                            resolver.delete(ContentUris.withAppendedId(base, old.getLong(0)), null, null);
                        }
                    } finally {
                        old.close();
                    }
                }
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                // The row is created before any bytes are written; a null uri becomes an
                // IOException and so the ERROR broadcast.
                uri = resolver.insert(base, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                // openOutputStream may give null; copy turns that into an IOException.
                copy(in, resolver.openOutputStream(uri));
            } else {
                // Before Q the file goes straight into the public folder, which needs external
                // storage write access.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                // A file of the same name is overwritten before its row is touched.
                copy(in, new FileOutputStream(file));
                String path = file.getAbsolutePath();
                Uri base = MediaStore.Audio.Media.getContentUriForPath(path);
                // Rows already pointing at this path are removed, so the insert leaves one row for
                // the file.
                resolver.delete(base, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                values.put(MediaStore.MediaColumns.DATA, path);
                uri = resolver.insert(base, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + path);
                }
            }
        } finally {
            in.close();
        }
        // Only reached once a row exists. Writing the default needs permission to change system
        // settings; a refusal comes as a SecurityException, a RuntimeException that onHandleIntent
        // reports as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("No output");
        }
        try {
            // Copies in 8 KB chunks until read returns -1; only out is closed here, while in stays
            // with the caller.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    /** The body of a 200 answer for the url. */
    private static InputStream download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // Only a 200 keeps the connection; any other code frees it and throws before anything
            // is written.
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        // The returned body is closed by the finally in setSound.
        return connection.getInputStream();
    }
}
