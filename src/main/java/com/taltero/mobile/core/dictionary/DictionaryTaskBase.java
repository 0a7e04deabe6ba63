/*
 * Common base for background dictionary jobs that take a File and publish Word progress. The
 * constructor opens a UserDictionary, loads the part-of-speech names and makes this task the click
 * handler of the dialog button. Helpers find and set views in the owning activity. closeEngine
 * saves and closes the dictionary under the task's lock.
 */
package com.taltero.mobile.core.dictionary;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.CompatAsyncTask;
import com.welralin.atokmobile.service.R;

import java.io.File;

abstract class DictionaryTaskBase extends
        CompatAsyncTask<File, Word, Boolean> implements View.OnClickListener {

    protected final Resources resources;
    protected final UserDictionary userDictionary;
    protected final String[] partOfSpeechNames;
    private final Activity activity;

    protected DictionaryTaskBase(Activity activity) {
        this.activity = activity;
        resources = activity.getResources();
        partOfSpeechNames = resources.getStringArray(R.array.part_of_speech);
        // Each task opens its own UserDictionary, and closeEngine is what saves and closes it
        // again.
        userDictionary = UserDictionary.open(activity);
        Button button = getAbortButton();
        button.setText(R.string.abort);
        button.setOnClickListener(this);
    }

    /**
     * Saves user words before closing. After close the engine is null, and later dictionary calls
     * return false or -1. A running import holds this task's lock, so this waits for it to end.
     */
    synchronized void closeEngine() {
        userDictionary.saveEngine();
        userDictionary.close();
    }

    protected final void setViewText(int viewId, int resId) {
        TextView view = (TextView) activity.findViewById(viewId);
        if (view != null) {
            view.setText(resId);
        }
    }

    protected final void setViewText(int viewId, CharSequence text) {
        TextView view = (TextView) activity.findViewById(viewId);
        if (view != null) {
            view.setText(text);
        }
    }

    protected final String getString(int resId) {
        return resources.getString(resId);
    }

    protected final View findView(int viewId) {
        return activity.findViewById(viewId);
    }

    protected final Button getAbortButton() {
        return (Button) findView(R.id.dlgButton);
    }

    protected final void finishActivity() {
        activity.finish();
    }

    @Override
    public final void onClick(View v) {
        // A click first tries to cancel the task. Only when cancel returns false does it finish
        // the activity, so one button serves as abort while running and as close afterwards.
        if (!cancel(true)) {
            finishActivity();
        }
    }

    protected static String formatLine(Word word,
            String[] partOfSpeechNamesPc) {
        // hinshi is 1-based, and so are the pcIndices entries. For example, hinshi 3 reads
        // pcIndices[2], and a value of 5 there selects partOfSpeechNamesPc[4]. The result is
        // reading, tab, text, tab, name and "*", ending in CRLF.
        int hinshiIndex = PartOfSpeechMap.pcIndices[word.getHinshi() - 1] - 1;
        return word.getReading() + "\t" + word.getText() + "\t"
                + partOfSpeechNamesPc[hinshiIndex] + "*\r\n";
    }
}
