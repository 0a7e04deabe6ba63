/*
 * Preference that, when clicked, opens a dialog with the privacy policy text from a raw resource
 * followed by a line with tappable links. Both sit in a padded vertical layout inside a scroll
 * view so long text can be scrolled.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltero.mobile.core.common.StringUtils;
import com.taltero.mobile.core.dialog.AlertDialogs;
import com.welralin.atokmobile.service.R;

/**
 * プライバシーポリシーの案内を表示する Preference です。
 */
public class AppPrivacyPolicyDialog extends Preference {

	private final Context context;

	public AppPrivacyPolicyDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void onClick() {
		AlertDialogs.create(context).setTitle(R.string.app_privacy_policy_title)
				.setView(buildContent()).setPositiveButton(R.string.close, null)
				.show();
	}

	private View buildContent() {
		ScrollView scrollView = new ScrollView(context);
		// Converts 5 dp to pixels, rounded to the nearest: at density 1.5, 7.5 + 0.5 gives 8.
		int padding = (int) (5 * context.getResources().getDisplayMetrics().density + 0.5f);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		TextView text = new TextView(context);
		text.setText(StringUtils.loadRawText(context.getApplicationContext(), R.raw.app_privacy_policy));
		layout.addView(text);

		TextView link = new TextView(context);
		link.setText(R.string.app_privacy_policy_link);
		// LinkMovementMethod makes the links in this string respond to taps.
		link.setMovementMethod(LinkMovementMethod.getInstance());
		layout.addView(link);

		scrollView.addView(layout);
		return scrollView;
	}

}
