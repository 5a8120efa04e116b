package com.fenrevio.KicauLovebirdOffline;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, sets up the
 * toolbar and its colours, leads Up to the parent screen and calls the ad hook once the screen is shown.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether a screen's parent, the first class of its parent class names, can be opened with
     * the given navigation style. Only the "material" style leads Up through the toolbar.
     */
    public static class ParentChecker
    {
        public boolean isReachable(AndromoActivity activity, String navigationStyle)
        {
            String[] parents = activity.getParentClassNamesArray();
            return "material".equals(navigationStyle) && parents != null && parents.length > 0
                    && !parents[0].equals(activity.getClass().getName())
                    && activity.getPackageManager().resolveActivity(activity.getParentIntent(), 0) != null;
        }
    }

    /** Inflates the screen's layout. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() { return false; }

    protected boolean isParentReachable() { return false; }

    protected boolean isDetailActivity() { return false; }

    protected boolean getHandleCustomWindowColor() { return false; }

    protected String getActivityTitleForAnalytics() { return String.valueOf(getTitle()); }

    protected String getActivityTypeForAnalytics() { return getClass().getSimpleName(); }

    public String[] getParentClassNamesArray() { return new String[0]; }

    /**
     * The toolbar's colours, once known: its background and a colour that reads on it; -1 for none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor) { }

    /** Called once the screen has been laid out, where a screen loads its ad. */
    public void onDelayedAdLoad() { }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled())
        {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        TypedArray colors = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
        int swatch = colors.getColor(0, -1);
        colors.recycle();
        if (swatch != -1)
        {
            double luminance = 0.299 * Color.red(swatch) + 0.587 * Color.green(swatch) + 0.114 * Color.blue(swatch);
            // Color.WHITE is -1, which means no colour, so a near white stands for it.
            onToolbarSwatchReady(swatch, luminance < 140 ? 0xFFFEFEFE : Color.BLACK);
        }
        else
            onToolbarSwatchReady(-1, -1);
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    /**
     * The screen's own menu is shown unless hideMenu is set.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu)
    {
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            startActivity(getParentIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    Intent getParentIntent()
    {
        return new Intent().setClassName(this, getParentClassNamesArray()[0]);
    }
}
