/*
 * Preference that, when tapped, opens a dialog showing the license text from the raw atok_lic
 * resource in a padded, scrolling TextView, with one positive button labelled with the close
 * string.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltero.mobile.core.common.StringUtils;
import com.taltero.mobile.core.dialog.AlertDialogs;
import com.welralin.atokmobile.service.R;

/*
 * Preference that shows the EULA text in a dialog
 */
public final class EulaDialog extends Preference
{
    private final Context context;

    public EulaDialog(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }


    @Override
    protected void onClick()
    {
        // A null listener on the positive button leaves the dialog to dismiss itself when pressed.
        // The content view is rebuilt and the text reloaded on every tap.
        AlertDialogs.create(context)
                .setTitle(R.string.dialog_title_eula)
                .setView(createContentView())
                .setPositiveButton(R.string.close, null)
                .show();
    }

    private View createContentView()
    {
        final ScrollView sv = new ScrollView(context);
        final TextView ml = new TextView(context);
        final int dps = 5;
        final float scale = context.getResources().getDisplayMetrics().density;
        // Converts 5 dp to pixels, rounding to the nearest pixel: density 1.5 gives 7.5 + 0.5 = 8
        // px, and density 2 gives 10.5, truncated to 10.
        final int pixPadding = (int) (dps * scale + 0.5f);
        ml.setPadding(pixPadding, pixPadding, pixPadding, pixPadding);
        final String licText = StringUtils.loadRawText(context.getApplicationContext(), R.raw.atok_lic);
        ml.setText(licText);
        sv.addView(ml);
        return sv;
    }
}
