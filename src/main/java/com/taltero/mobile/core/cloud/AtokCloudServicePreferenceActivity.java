/*
 * Hosts the cloud-service settings in content_frame under a toolbar, with one
 * AtokCloudServicePreferenceFragment for each preference screen. The root fragment is placed when
 * the activity is first created. When the user opens a nested PreferenceScreen, the library calls
 * onPreferenceStartScreen, which swaps in a new fragment rooted at that screen's key and pushes it
 * on the back stack. The title follows the visible screen: it is set on entry and restored after
 * Back from the fragment left in content_frame.
 */
package com.taltero.mobile.core.cloud;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;

import com.taltero.mobile.core.apptheme.ThemedPreferenceActivityAppCompat;
import com.welralin.atokmobile.service.R;

public class AtokCloudServicePreferenceActivity extends ThemedPreferenceActivityAppCompat implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atok_cloud_service_preference_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        // Because the toolbar is the action bar, the titles set later in this class appear on it.
        setSupportActionBar(toolbar);

        // On recreation the fragment manager restores the existing fragments and back stack
        // itself, so adding the root again would place a second copy on top.
        if (savedInstanceState == null) {
            // ルートのPreferenceFragmentを表すタグ
            String ATOK_SERVICE_PREFERENCE_FRAGMENT_TAG = "AtokCloudServicePreferenceFragment";
            Fragment atokServicePreferenceFragment = getSupportFragmentManager().findFragmentByTag(ATOK_SERVICE_PREFERENCE_FRAGMENT_TAG);
            if (atokServicePreferenceFragment == null) {
                atokServicePreferenceFragment = new AtokCloudServicePreferenceFragment();
            }

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // FragmentTransactionを使って表示する
            fragmentTransaction.replace(R.id.content_frame, atokServicePreferenceFragment, ATOK_SERVICE_PREFERENCE_FRAGMENT_TAG);
            fragmentTransaction.commit();
        }

    }

    /**
     * PreferenceFragmentCompat.OnPreferenceStartScreenCallbackの実装
     * このメソッドでPreferenceScreen単位のフラグメント遷移を行う
     * @param preferenceFragmentCompat PreferenceFragmentCompat
     * @param preferenceScreen 次に切り替わるPreferenceScreen
     * @return 常にtrue
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // 遷移用のPreferenceFragmentCompat
        AtokCloudServicePreferenceFragment nextPreferenceFragment = new AtokCloudServicePreferenceFragment();

        // 表示したいPreferenceScreen用のパラメータをセットする
        Bundle bundle = new Bundle();
        // PreferenceFragmentCompat reads this argument as the root key it passes to
        // onCreatePreferences, so the new fragment inflates only the subtree under the chosen
        // screen rather than the whole XML.
        bundle.putString("android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", preferenceScreen.getKey());
        nextPreferenceFragment.setArguments(bundle);

        fragmentTransaction.replace(R.id.content_frame, nextPreferenceFragment, preferenceScreen.getKey());

        // BackStackに入ると戻ってくることができる
        fragmentTransaction.addToBackStack(preferenceScreen.getKey());
        fragmentTransaction.commit();

        // The title is taken from the screen passed in because commit() runs the transaction
        // later, so the new fragment has no screen yet.
        setActivityTitle(preferenceScreen.getTitle());

        // Returning true tells the fragment that navigation was handled here.
        return true;
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed pops the back stack before updateTitle reads content_frame, so Back
        // from a nested screen shows the parent screen's title.
        super.onBackPressed();
        // タイトルを戻す
        updateTitle();
    }


    private void setActivityTitle(CharSequence title) {
        // タイトルをセットする
        setTitle(title);
    }

    private void updateTitle() {
        // The cast relies on this activity placing only AtokCloudServicePreferenceFragment in
        // content_frame. With no fragment, or when isAdded() is false, the title is left as it is.
        AtokCloudServicePreferenceFragment currentPreferenceFragment = (AtokCloudServicePreferenceFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (currentPreferenceFragment != null && currentPreferenceFragment.isAdded()) {
            PreferenceScreen rootPreferenceScreen = currentPreferenceFragment.getPreferenceScreen();
            // タイトルをセットする
            setTitle(rootPreferenceScreen.getTitle());
        }

    }


}
