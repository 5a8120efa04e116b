/*
 * Robolectric tests of app-level behaviour: the launcher entry, the home list and its rows, the
 * e-mail and settings entries, the rate prompt, Glide's decode format, foreground tracking and the
 * icon view's sizing. startHome builds a fresh HomeActivity, row forces a layout so a list
 * position has a view holder, and openFromHome clicks the row whose title matches and returns the
 * intent that click started. The class has no fields, so tests share no state of their own. The
 * rate prompt test resets AppRate's static singleton by reflection before running the
 * application's onCreate again.
 */
package com.fenrevio.KicauLovebirdOffline;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** The app-level jobs: start, home list, e-mail, settings, rate prompt, Glide, foreground tracking. */
@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    static HomeActivity startHome()
    {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and accept clicks.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    static View row(RecyclerView list, int position)
    {
        // A RecyclerView creates view holders only during layout; measuring and laying it out at
        // 480 by 4000 pixels gives the rows up to position a holder, which
        // findViewHolderForAdapterPosition would otherwise return as null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the home entry with the given title and returns the intent it started. */
    static Intent openFromHome(HomeActivity home, String title)
    {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler);
        // The title's index in home_titles is used as the adapter position of its row.
        String[] titles = home.getResources().getStringArray(R.array.home_titles);
        for (int i = 0; i < titles.length; i++)
            if (titles[i].equals(title))
            {
                row(list, i).performClick();
                // Returns the oldest started intent not yet read, or null when the click started
                // nothing.
                return Shadows.shadowOf(home).getNextStartedActivity();
            }
        // Reached only when no entry in home_titles equals the given title.
        throw new AssertionError("no home entry " + title);
    }

    @Test
    public void launcherIsHomeAndListsTheScreens()
    {
        // Limiting the launcher query to this package makes the resolved activity the app's own.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(HomeActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0).activityInfo.name);
        HomeActivity home = startHome();
        // activity_000_classes must name HomeActivity as its first entry.
        assertEquals(HomeActivity.class.getName(), home.getResources().getStringArray(R.array.activity_000_classes)[0]);
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        View first = row(list, 0);
        assertTrue(first.findViewById(R.id.icon) instanceof AspectRatioImageView);
        // Measured with its height left open, as a scrolling parent does, the icon keeps its square shape.
        View icon = first.findViewById(R.id.icon);
        icon.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // A 60-pixel width gives a 60-pixel height.
        assertEquals(60, icon.getMeasuredHeight());
        assertEquals(home.getResources().getStringArray(R.array.home_titles)[0], ((TextView) first.findViewById(R.id.title)).getText().toString());
        // home_classes sets the row count: one row per entry.
        assertEquals(home.getResources().getStringArray(R.array.home_classes).length, list.getAdapter().getItemCount());
    }

    @Test
    public void emailEntryStartsComposerWithConfiguredAddress()
    {
        HomeActivity home = startHome();
        Intent mail = openFromHome(home, home.getString(R.string.Email26849_title));
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + home.getString(R.string.Email26849_address), mail.getData().toString());
        assertEquals(home.getString(R.string.Email26849_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void settingsShowsThePlayerTypePreferenceAndLeadsUpHome()
    {
        HomeActivity home = startHome();
        Intent open = openFromHome(home, home.getString(R.string.settings_title));
        // The settings activity is built from the intent the home entry started, so whatever that
        // intent carries reaches it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        AndromoPreferencesFragment fragment = (AndromoPreferencesFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        // The preference screen holds exactly one preference.
        assertEquals(1, fragment.getPreferenceScreen().getPreferenceCount());
        android.support.v7.preference.ListPreference type = (android.support.v7.preference.ListPreference) fragment.findPreference(PodcastPreferences.PLAYER_TYPE);
        // Setting the value through the preference stores it where
        // PodcastPreferences.getPlayerType reads it back.
        type.setValue(PlayerType.DOWNLOAD.name());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayerType(settings));
        // Tapping the Up item must start HomeActivity.
        Shadows.shadowOf(settings).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), Shadows.shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ratePromptShowsOnlyWhenDue() throws Exception
    {
        // AppRate keeps the first application it was given: a new one stands for this process.
        Field singleton = hotchemi.android.rate.AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // Clearing the static field makes the next onCreate set AppRate up again for this
        // application.
        singleton.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric has already created the application once for this test, so this second
        // onCreate brings the launch count to 2.
        app.onCreate();
        // Each start of the application counts one launch; the install day is today.
        assertEquals(2, app.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_launch_times", 0));
        startHome();
        // With the install day still today the prompt is not due, so no dialog appears.
        assertNull(ShadowDialog.getLatestDialog());
        // Moving the install date back two days (2 × 86,400,000 ms) makes the prompt due on the
        // next home start.
        app.getSharedPreferences("android_rate_pref_file", 0).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 2 * 86400000L).commit();
        startHome();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.rate_popup_text), message.getText().toString());
    }

    @Test
    public void glideFindsTheModuleAndPrefersArgb8888() throws Exception
    {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is a private field, so reflection reads the value Glide.get set up.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }

    @Test
    public void firstStartAndLastStopReportForeground()
    {
        // AppVisibility.foreground turns true when the first activity starts.
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(AppVisibility.foreground);
        ActivityController<SettingsActivity> second = Robolectric.buildActivity(SettingsActivity.class).setup();
        first.pause().stop();
        // One activity is still started, so the app still counts as in the foreground.
        assertTrue(AppVisibility.foreground);
        second.pause().stop();
        // Only after the last started activity stops does foreground turn false.
        assertFalse(AppVisibility.foreground);
    }

    @Test
    public void aspectRatioImageViewFitsTheNamedAncestor()
    {
        HomeActivity home = startHome();
        // The row's icon takes a fifth of the row's width, less padding, keeping the square shape.
        LinearLayout frame = new LinearLayout(home);
        // The icon sizes itself against the ancestor with this id, so the bare frame takes the
        // place of a home row.
        frame.setId(R.id.home_row);
        // Inflating with frame as the parent but without attaching gives the row's layout params;
        // the icon is then moved out of the row into frame.
        View icon = home.getLayoutInflater().inflate(R.layout.home_row, frame, false).findViewById(R.id.icon);
        ((LinearLayout) icon.getParent()).removeView(icon);
        frame.addView(icon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        frame.setLayoutParams(new LinearLayout.LayoutParams(400, 400));
        frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // The frame has no padding, so a fifth of its 400-pixel width is 80, and the height
        // matches.
        assertEquals(80, icon.getMeasuredWidth());
        assertEquals(80, icon.getMeasuredHeight());
    }
}
