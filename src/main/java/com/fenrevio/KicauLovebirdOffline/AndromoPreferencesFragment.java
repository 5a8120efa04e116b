package com.fenrevio.KicauLovebirdOffline;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Its only change from PreferenceFragmentCompat is an empty onCreatePreferences.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) { }
}
