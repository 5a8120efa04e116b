/*
 * Sets a bundled track as ringtone, notification sound and alarm sound through SetRingtoneService
 * and checks what the system then holds. setAsSound listens for the service's success and error
 * broadcasts, runs the service's intent handling directly on the test thread, then drains the main
 * looper so queued broadcasts reach the listener before it returns the actions seen. The test
 * calls it once per sound type and reads the media row behind each type's default URI.
 */
package com.fenrevio.KicauLovebirdOffline;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as ringtone, notification sound or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /** Runs the service on an asset of Audio294160's folder and returns the actions it broadcast. */
    static List<String> setAsSound(String file, int type)
    {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // A filter matches an intent only if it has every category the intent carries, so adding
        // the default category lets broadcasts carrying it still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                actions.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(file, "Duet", "Two birds", AudioItem.Source.ASSET));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio294160");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // handleIntent runs the work on the calling thread, so it is finished when this returns
        // and no worker thread is involved.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through a main-looper handler, so the receiver only sees
        // the broadcasts once the looper is idled.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    @Test
    public void trackBecomesTheDefaultOfEachSoundType() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int i = 0; i < types.length; i++)
        {
            // get(0) requires at least one broadcast, and the first must be success; a missing
            // broadcast fails with an index error.
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, setAsSound("lovebird_duet.wav", types[i]).get(0));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            Cursor row = app.getContentResolver().query(sound, null, null, null, null);
            assertTrue(row.moveToFirst());
            assertEquals("lovebird_duet.wav", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            // Reading a byte shows the URI leads to a stored copy with content, not just a row.
            InputStream copy = app.getContentResolver().openInputStream(sound);
            assertTrue(copy.read() != -1);
            copy.close();
            assertEquals("Duet", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            for (int j = 0; j < flags.length; j++)
                assertEquals(i == j ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[j])));
            row.close();
        }
    }

}
