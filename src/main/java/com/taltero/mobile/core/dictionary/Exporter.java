/*
 * Runs a dictionary export as a themed progress activity. The theme is set before super.onCreate,
 * and createTask gives DictionaryActivity an ExportWordsTask built from the target_index int array
 * extra, which is null when the intent lacks it.
 */
package com.taltero.mobile.core.dictionary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.taltero.mobile.core.apptheme.ThemeStyle;
import com.welralin.atokmobile.service.R;

public final class Exporter extends DictionaryActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final Context context = this;
		final ThemeStyle theme = ThemeStyle.current(context);
		final int resId = theme.themeFor(3);
		setTheme(resId);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_export);
	}

	@Override
	protected DictionaryTaskBase createTask() {
		final Intent intent = getIntent();
		final int[] idxes = intent.getIntArrayExtra("target_index");
		return new ExportWordsTask(this, idxes);
	}

}
