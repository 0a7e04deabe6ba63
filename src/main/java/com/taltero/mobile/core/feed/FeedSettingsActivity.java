/*
 * Sets up the feed settings screen: it inflates the layout, makes the toolbar the action bar and,
 * on first creation only, places a FeedSettingsFragment into the content container under a fixed
 * tag.
 */
package com.taltero.mobile.core.feed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import com.taltero.mobile.core.apptheme.ThemedPreferenceActivityAppCompat;
import com.welralin.atokmobile.service.R;

public final class FeedSettingsActivity extends ThemedPreferenceActivityAppCompat {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_settings);
        setSupportActionBar((Toolbar)findViewById(R.id.tool_bar));

        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // itself, and replacing it again would build a second instance.
        if (savedInstanceState == null) {
            final String FRAGMENT_TAG = "FeedSettingsFragment";
            // An instance already registered under the tag is reused instead of creating a new
            // one.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (fragment == null) {
                fragment = new FeedSettingsFragment();
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content, fragment, FRAGMENT_TAG);
            transaction.commit();
        }
    }
}
