package com.fenrevio.KicauLovebirdOffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it into the shared
 * Ringtones, Notifications or Alarms folder, adds the copy to the media store as that kind of sound
 * and makes it the default of its kind. Broadcasts RINGTONE_SET or ERROR when done.
 */
public class SetRingtoneService extends IntentService
{
    static final String EXTRA_AUDIO_ITEM = "com.fenrevio.KicauLovebirdOffline.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's asset folder, for asset tracks; may be null. */
    static final String EXTRA_AUDIO_FOLDER = "com.fenrevio.KicauLovebirdOffline.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String EXTRA_RINGTONE_TYPE = "com.fenrevio.KicauLovebirdOffline.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.fenrevio.KicauLovebirdOffline.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.fenrevio.KicauLovebirdOffline.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = ACTION_ERROR;
        try
        {
            Uri sound = addToMediaStore(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            if (sound != null)
            {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                result = ACTION_RINGTONE_SET;
            }
        }
        catch (IOException | RuntimeException e)
        {
            Log.w(TAG, "Could not copy " + item.uri, e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Copies the track into the shared folder of the sound type and adds the copy to the media
     * store, marked as that type. Returns the copy's media store uri, or null.
     */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException
    {
        String directory = type == RingtoneManager.TYPE_ALARM
                ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // An asset lies under the playlist's folder; a file is read from its URL.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // Since Android 10 the media store makes the file, and the copy is written to its uri.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound != null)
                {
                    copy(in, getContentResolver().openOutputStream(sound));
                }
                return sound;
            }
            File shared = Environment.getExternalStoragePublicDirectory(directory);
            shared.mkdirs();
            File file = new File(shared, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        finally
        {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
            {
                out.write(buffer, 0, n);
            }
        }
        finally
        {
            out.close();
        }
    }
}
