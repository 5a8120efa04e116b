package com.fenrevio.KicauLovebirdOffline;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Its only change from PreferenceFragmentCompat is an empty a().
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
    @Override
    public final void a() { }
}
