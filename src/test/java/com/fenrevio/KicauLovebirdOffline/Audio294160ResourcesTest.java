package com.fenrevio.KicauLovebirdOffline;

import static org.junit.Assert.*;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Audio294160's resources: its track arrays and assets, and the layouts and menu the screen reads. */
@RunWith(RobolectricTestRunner.class)
public class Audio294160ResourcesTest
{
    @Test
    public void trackArraysAreParallelAndEachAssetOpensUncompressed() throws Exception
    {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Resources res = activity.getResources();
        String[] files = res.getStringArray(R.array.Audio294160_track_files);
        String[] types = res.getStringArray(R.array.Audio294160_track_types);
        assertEquals(files.length, res.getStringArray(R.array.Audio294160_track_titles).length);
        assertEquals(files.length, res.getStringArray(R.array.Audio294160_track_descriptions).length);
        assertEquals(files.length, types.length);
        for (int i = 0; i < files.length; i++)
        {
            assertEquals("asset", types[i]);
            // openFd is how AudioService opens an asset track: it needs the file stored uncompressed.
            AssetFileDescriptor fd = activity.getAssets().openFd("Audio294160/" + files[i]);
            // (not closed: under Robolectric on JDK 17 close() needs java.io opened to it)
            assertTrue(files[i], fd.getLength() > 1000);
        }
    }

    @Test
    public void screenLayoutsAndMenuHoldTheViewsTheScreenReads()
    {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        activity.setContentView(R.layout.audio_main);
        ViewStub stub = (ViewStub) activity.findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        assertTrue(stub.inflate() instanceof LinearLayout);
        assertTrue(activity.findViewById(R.id.music_controls) instanceof LinearLayout);
        assertTrue(activity.findViewById(R.id.recycler) instanceof RecyclerView);
        assertTrue(activity.findViewById(R.id.contentAdLayout) instanceof LinearLayout);
        assertTrue(activity.findViewById(R.id.seekbar) instanceof SeekBar);
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
            assertNotNull(((ImageButton) activity.findViewById(id)).getDrawable());
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total})
            assertTrue(activity.findViewById(id) instanceof TextView);

        View info = activity.getLayoutInflater().inflate(R.layout.audio_track_info, null);
        assertTrue(info.findViewById(R.id.scrollview) instanceof ScrollView);
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text})
            assertTrue(info.findViewById(id) instanceof TextView);

        // The screen shows refresh progress by expanding the item, and checks one mode per submenu.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertTrue(((MenuItemImpl) refresh).hasCollapsibleActionView());
        MenuItem single = menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single);
        single.setChecked(true);
        menu.findItem(R.id.repeat_mode_off).setChecked(true);
        assertFalse(single.isChecked());
    }
}
