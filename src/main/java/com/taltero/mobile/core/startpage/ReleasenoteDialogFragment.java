/*
 * Fills in the extra section of the release note dialog with buttons that lead to other screens of
 * the app and to outside pages. On Ice Cream Sandwich and later, a recommendation block is set up
 * whose image and button both open theme selection. The cloud service, dictionary store and follow
 * buttons are wired on every version. Each launch combines the CLEAR_TOP and NEW_TASK flags.
 */
package com.taltero.mobile.core.startpage;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltero.mobile.core.cloud.AtokCloudServicePreferenceActivity;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.dldic.DownloadDictionarySettings;
import com.taltero.mobile.core.theme.NewThemeSelectionActivity;
import com.welralin.atokmobile.service.R;

public class ReleasenoteDialogFragment extends ReleasenoteDialogBase {

    @Override
    protected void onBindButtons(View root) {
        // Below Ice Cream Sandwich, nothing here sets text, an image or listeners on the
        // recommendation views.
        if (!DeviceUtils.isBeforeIceCreamSandwich()) {
            TextView recommendTitle = (TextView) root.findViewById(R.id.recommend_title);
            // The leading newline puts a blank line above the title.
            recommendTitle.setText("\n" + getString(R.string.releasenote_recomend_title));

            TextView recommendSummary = (TextView) root.findViewById(R.id.recommend_summary);
            recommendSummary.setText(getString(R.string.releasenote_recomend_summary));
            ImageView recommendImage = (ImageView) root.findViewById(R.id.recommend_image);
            recommendImage.setImageResource(R.drawable.recomend_func_theme);
            // The image and the button run the same action, so tapping either one opens theme
            // selection.
            recommendImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), NewThemeSelectionActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });

            Button recommendButton = (Button)root.findViewById(R.id.recommend_button);
            recommendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), NewThemeSelectionActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });

        }

        Button cloudButton = (Button)root.findViewById(R.id.use_cloud_service);
        cloudButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent cloudIntent = new Intent(getActivity(), AtokCloudServicePreferenceActivity.class);
                cloudIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(cloudIntent);
            }
        });
        Button searchExtendedDic = (Button)root.findViewById(R.id.search_extended_dic);
        searchExtendedDic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dldic = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(DownloadDictionarySettings.storeUrl));
                dldic.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                // If no installed app can handle the store URI, startActivity throws
                // ActivityNotFoundException, and a short toast is shown instead.
                try {
                    startActivity(dldic);
                }catch(ActivityNotFoundException e){
                    Toast.makeText(getActivity(), getString(R.string.dldic_not_exist_market_message), Toast.LENGTH_SHORT).show();
                }

            }
        });

        TextView jsSummary = (TextView) root.findViewById(R.id.follow_atok_js_summary);
        jsSummary.setText(getString(R.string.releasenote_summary_atok_js));
        Button jsTwitter = (Button)root.findViewById(R.id.follow_atok_js);
        // From Lollipop on, button text is shown in capitals by default; turning that off keeps
        // the label's own case.
        if(DeviceUtils.isLollipopOrLater()){
            jsTwitter.setAllCaps(false);
        }
        jsTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the external profile page in whatever app handles the https link.
                Intent twitter = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://twitter.com/example_vendor"));
                twitter.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(twitter);
            }
        });
    }

}
