/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the item, the
 * asset folder and the sound type; copy writes the audio into the public folder for that type;
 * setAsDefault registers the file with MediaStore and passes its content URI to RingtoneManager.
 * Streams are refused without trying, and any IOException or RuntimeException along the way
 * becomes the failure outcome. Whatever happens, exactly one toast and one local broadcast,
 * RINGTONE_SET or ERROR, are sent.
 */
package com.mivorio.dev702461.app843920;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification sound or alarm: copies it (a bundled asset, a
 * file, or a remote file from the audio cache or else its URL) to the public folder for that kind
 * of sound, adds it to the MediaStore as one and makes it the default. It tells the user with a
 * toast and the app with a local broadcast.
 */
public class SetRingtoneService extends IntentService {

    static final String PREFIX = "com.mivorio.dev702461.app843920.SetRingtoneService.";
    /**
     * Extras set by the caller: EXTRA_AUDIO_ITEM is a parcelable AudioItem, EXTRA_AUDIO_FOLDER is
     * the asset folder for bundled tracks, and EXTRA_RINGTONE_TYPE is a RingtoneManager TYPE_
     * constant.
     */
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means TYPE_RINGTONE. Any value other than TYPE_ALARM or TYPE_NOTIFICATION
        // is named as a ringtone and stored in the ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        boolean set = false;
        // Streams have no file to copy, so they go straight to the failure toast and broadcast.
        if (item != null && !item.type.isStream()) {
            try {
                setAsDefault(copy(item, folder, type), item, type);
                set = true;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        // With no item the title is empty, so the message can still be formatted.
        String title = item == null ? "" : item.title;
        // Both strings take the title and the kind of sound as format arguments.
        toast(getString(set ? R.string.ringtone_set : R.string.unable_to_set_ringtone, title, typeName));
        Intent done = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Any type that is neither alarm nor notification uses the ringtones folder, which matches
        // typeName above.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // The copy is named after the last path segment of the item's URI, so an earlier copy with
        // the same name is overwritten.
        File file = new File(dir, new File(item.uri).getName());
        AudioCacheMap cache = AudioCacheService.findCacheMap(PlaylistAdapter.CACHE_FILENAME);
        // Sources are tried in order: a bundled asset (inside folder when one is given), a local
        // FILE path, the cached copy of a remote track, and only then the remote URL itself.
        InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : item.type == AudioItem.Type.FILE ? new FileInputStream(item.uri)
                : cache != null && cache.isCached(item.uri) ? new FileInputStream(cache.getFilePath(item.uri))
                : new URL(item.uri).openStream();
        // The nested finally blocks close the output and then the input even when a read or write
        // throws.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /** Finds or adds the file's MediaStore row, marks it as this kind of sound and makes it the default. */
    private void setAsDefault(File file, AudioItem item, int type) {
        // The absolute path is both the stored DATA value and the key for finding an existing row,
        // so copying the same file again updates one row instead of adding a second.
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the file extension; for example, a .mp3 path gives audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(path)));
        // For each of the three known types exactly one flag is true, and IS_MUSIC is cleared so
        // the row is not marked as music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri uri;
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // The row's content URI is the collection URI with the row's _ID appended.
                uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
                getContentResolver().update(uri, values, null, null);
            } else {
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private void toast(final String text) {
        // onHandleIntent runs on a worker thread, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
