/*
 * A row view showing one Word's reading, text and part-of-speech name. The child views are looked
 * up in onFinishInflate, so the cell must be inflated from a layout with Reading, Text and
 * PartOfSpeech ids before setItem is called. The part of speech comes from getHinshi, converted to
 * a name by PartOfSpeechMap.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.dictionary.PartOfSpeechMap;
import com.welralin.atokmobile.service.R;

public class WordCell extends LinearLayout {
    private TextView readingView;
    private TextView textView;
    private TextView partOfSpeechView;

    public WordCell(Context context) {
        // Delegates with null attributes.
        this(context, null);
    }

    public WordCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        readingView = (TextView) findViewById(R.id.Reading);
        textView = (TextView) findViewById(R.id.Text);
        partOfSpeechView = (TextView) findViewById(R.id.PartOfSpeech);
    }

    public void setItem(Word word) {
        // Uses the views found in onFinishInflate; each call overwrites all three labels.
        readingView.setText(word.getReading());
        textView.setText(word.getText());
        partOfSpeechView.setText(PartOfSpeechMap.getPartOfSpeechName(
                getContext(), word.getHinshi()));
    }
}
