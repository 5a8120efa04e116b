/*
 * Shows the settings screen under a toolbar, putting an AndromoPreferencesFragment into
 * settings_container and filling it from R.xml.preferences.
 */
package com.fenrevio.KicauLovebirdOffline;

import android.os.Bundle;

/**
 * Hosts AndromoPreferencesFragment with the app's preferences (R.xml.preferences).
 */
public class SettingsActivity extends AndromoActivity
{
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.activity_settings);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return new ParentChecker().isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent screen's class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.settings_title);
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow runs the transaction before it returns, so the fragment is already added when
        // the preferences are loaded into it on the next line.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, fragment).commitNow();
        fragment.addPreferencesFromResource(R.xml.preferences);
    }
}
