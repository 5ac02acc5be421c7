package net.mivorio.dev594165.app865689;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
    private static final String PREFIX = "net.mivorio.dev594165.app865689.SetRingtoneService.";
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        if (intent != null) {
            try {
                @SuppressWarnings("deprecation")
                AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
                set = setSound(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
                        intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Unable to set the sound", e);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR")).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** False for no item, a live stream or an unknown type; throws on a failed copy or setting. */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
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
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file;
        InputStream in;
        if (item.isAsset()) {
            // The same folder rule as playback; the file takes the asset's own name.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
            in = getAssets().open(path);
        } else {
            file = new File(dir, URLUtil.guessFileName(item.uri, null, null));
            in = download(item.uri);
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String path = file.getAbsolutePath();
        Uri base = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(base, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(base, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /** The body of a 200 answer for the url. */
    private static InputStream download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection.getInputStream();
    }
}
