package com.ObviLio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm. It copies the track (an asset
 * of the playlist folder, or the downloaded copy of a remote file) into the shared Ringtones,
 * Notifications or Alarms folder, registers the copy with the media store and sets it as the
 * default of its type. It answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.ObviLio.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.ObviLio.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.ObviLio.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.ObviLio.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.ObviLio.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean done = false;
        try {
            done = item != null && setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Can't set " + (item != null ? item.uri : null) + " as sound " + type, e);
        }
        Intent result = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies, registers and sets the item; false when there is nothing to copy. */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (item.type.isLiveStream() || name == null) {
            return false;
        }
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.length() == 0 ? item.uri
                    : folder + "/" + item.uri);
        } else {
            String cached = cachedCopyPath(item);
            if (cached == null) {
                return false;
            }
            in = new FileInputStream(cached);
        }
        File dir = Environment.getExternalStoragePublicDirectory(
                type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                        : type == RingtoneManager.TYPE_NOTIFICATION
                        ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
        dir.mkdirs();
        File file = new File(dir, name);
        OutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        copy(in, out);

        Uri uri = register(file, item, type);
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        // The platform ignores a sound whose media type it can't find, so check it took.
        return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    /** The media store entry of file flagged for its sound type, or else the file's uri. */
    private Uri register(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : file.getName());
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = null;
        try {
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            uri = getContentResolver().insert(table, values);
        } catch (RuntimeException e) {
            Log.w(TAG, "The media store doesn't take " + path, e);
        }
        return uri != null ? uri : Uri.fromFile(file);
    }

    /** The path of the downloaded copy of a remote file, or null when there is none. */
    String cachedCopyPath(AudioItem item) {
        return AudioCacheService.getDownloadedFilePath(item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
