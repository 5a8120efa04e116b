/*
 * Launches the app as a launcher would and saves each screen shown as a PNG under target/. Host is
 * built first, then the package manager resolves the MAIN/LAUNCHER activity, which is created and
 * taken through setup; host.run then drives the looper and services until idle before the screen
 * is drawn. With the screen system property set, the matching home list entry is tapped and the
 * activity it starts is built, run and saved the same way.
 */
package com.fenrevio.KicauLovebirdOffline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: launches the manifest's launcher activity as Android does and saves the screen
 * as target/screen-home.png, its services run by Host as Android would; with -Dscreen=NAME (a class name of the home list, such as
 * Audio294160) it taps that entry and saves the screen it opens as target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // Built before the activity starts so the service binders it registers are there when the
        // activity binds.
        Host host = new Host();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0).activityInfo.name;
        // The intent names the resolved class, as the one a launcher sends does.
        main.setClassName(RuntimeEnvironment.getApplication(), launcher);
        Activity home = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), main).setup().get();
        host.run();
        save(home, "home");
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty())
            return;
        String[] classes = home.getResources().getStringArray(R.array.home_classes);
        for (int i = 0; i < classes.length; i++)
            if (classes[i].endsWith("." + screen))
            {
                RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler);
                // Scrolling and then idling lays the row out, without which
                // findViewHolderForAdapterPosition can return null.
                list.scrollToPosition(i);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                // The click only records the intent started; the activity is built here from it.
                Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
                Activity opened = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                host.run();
                save(opened, screen);
                return;
            }
        // Reached only when no home entry ends with the requested name.
        throw new AssertionError("no screen " + screen + " on the home list");
    }

    static void save(Activity activity, String name) throws Exception
    {
        // Runs pending main-thread work first so the drawn screen shows its final state.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // A fixed 480 by 800 layout matches the bitmap, so every saved screen has the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; without a target folder the stream cannot
        // be opened.
        try (FileOutputStream out = new FileOutputStream("target/screen-" + name + ".png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
