/*
 * An EditTextPreference for integers bounded by the max, min and default attributes, which are
 * read without a namespace. The constructor sets up the edit box and appends the range to the
 * dialog title. When the box loses focus, the typed value is clamped into range, or replaced by
 * the default if it does not parse.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

public final class NumberPreference extends EditTextPreference
        implements View.OnFocusChangeListener {

    private final int defaultValue;
    private final int maxValue;
    private final int minValue;

    public NumberPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without attributes the range is 0 to Integer.MAX_VALUE, and the default falls back to
        // min.
        maxValue = attrs.getAttributeIntValue(null, "max", Integer.MAX_VALUE);
        minValue = attrs.getAttributeIntValue(null, "min", 0);
        defaultValue = attrs.getAttributeIntValue(null, "default", minValue);

        EditText editText = super.getEditText();
        editText.setGravity(Gravity.RIGHT);
        editText.setLines(1);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER |
                (minValue < 0 ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
        editText.setOnFocusChangeListener(this);
        setDialogTitle(getDialogTitle() + "　( " + minValue + " - " + maxValue +" )");
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int i) {
        return Integer.toString(defaultValue);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Acts only when this preference's own edit box loses focus.
        if (hasFocus || view != getEditText()) {
            return;
        }

        String inputValue = getEditText().getText().toString();
        int validValue = defaultValue;

        try {
            int n = Integer.parseInt(inputValue);
            // With min 1 and max 10, "25" becomes 10 and "-3" becomes 1. Empty text, "abc", or a
            // number too large for an int throws NumberFormatException and shows the default
            // instead.
            validValue = Math.min(maxValue, Math.max(minValue, n));
            if (validValue != n) {
                getEditText().setText(Integer.toString(validValue));
            }
        } catch (NumberFormatException e) {
            getEditText().setText(Integer.toString(validValue));
        }
    }
}
