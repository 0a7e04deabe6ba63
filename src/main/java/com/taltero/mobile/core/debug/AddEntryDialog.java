/*
 * Dialog for adding one new entry to the app's default SharedPreferences. The user picks a type
 * from five choices, types a key, and gives a value either as text or through a TRUE/FALSE
 * spinner. onItemSelected swaps which of those two value widgets is shown to match the type. reset
 * and setKey prepare the fields before each show. buildEntry then checks the input, writes it with
 * a single commit, and returns the new DebugPreference, or null when the input is rejected.
 */
package com.taltero.mobile.core.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.welralin.atokmobile.service.R;

final class AddEntryDialog extends AlertDialog implements OnItemSelectedListener {
    private final Spinner typeSpinner;
    private final EditText keyField;
    private final EditText valueField;
    private final Spinner boolSpinner;

    /**
     * Order matters: positions 0 to 4 are the type indices tested by the switches in buildEntry
     * and onItemSelected, so INTEGER is 0 and STRING is 4. Reordering this array without those
     * switches would store values under the wrong type.
     */
    private static final String[] typeNames = {"INTEGER", "LONG", "FLOAT", "BOOLEAN", "STRING"};
    /**
     * Position 0, TRUE, is read as true by buildEntry; any other position gives false.
     */
    private static final String[] boolNames = {"TRUE", "FALSE"};

    protected AddEntryDialog(Context context) {
        super(context);
        setTitle(R.string.add_new);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent and handed to setView, so the dialog hosts the layout; the four
        // widgets below are looked up inside it.
        View layout = inflater.inflate(R.layout.dlg_debug_add, null);
        setView(layout);

        this.typeSpinner = (Spinner) layout.findViewById(R.id.spinner1);
        this.keyField = (EditText) layout.findViewById(R.id.key);
        this.valueField = (EditText) layout.findViewById(R.id.value);
        this.boolSpinner = (Spinner) layout.findViewById(R.id.spinner2);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, android.R.id.text1, typeNames);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        this.typeSpinner.setAdapter(adapter);
        // The dialog listens to its own type spinner so that choosing a type swaps between the
        // text field and the boolean spinner.
        this.typeSpinner.setOnItemSelectedListener(this);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, android.R.id.text1, boolNames);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        this.boolSpinner.setAdapter(adapter);
    }

    void setKey(String key) {
        keyField.setText(key);
    }

    void reset() {
        typeSpinner.setSelection(0);
        keyField.setText("");
        valueField.setText("");
        boolSpinner.setSelection(0);
    }

    /**
     * Returns null when the key is empty, when the key already exists in the default
     * SharedPreferences, or when the value field is visible but empty. A boolean entry skips the
     * value check because its field is hidden. Numeric text that fails to parse throws
     * NumberFormatException before anything is written, so the caller must catch it. Example: type
     * LONG, key "k" and value "-12" give putLong("k", -12L) and a DebugPreference("k", -12L).
     */
    DebugPreference buildEntry() {
        DebugPreference entry = null;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String key = keyField.getText().toString();
        if ((key.length() <= 0) || preferences.contains(key)) {
            return entry;
        }
        String value = valueField.getText().toString();
        if ((valueField.getVisibility() == View.VISIBLE) && (value.length() <= 0)) {
            return entry;
        }

        Editor editor = preferences.edit();
        switch (typeSpinner.getSelectedItemPosition()) {
            case 0:
                int iValue = Integer.parseInt(value);
                editor.putInt(key, iValue);
                entry = new DebugPreference(key, iValue);
                break;
            case 1:
                long lValue = Long.parseLong(value);
                editor.putLong(key, lValue);
                entry = new DebugPreference(key, lValue);
                break;
            case 2:
                float fValue = Float.parseFloat(value);
                editor.putFloat(key, fValue);
                entry = new DebugPreference(key, fValue);
                break;
            case 3:
                boolean bValue = (boolSpinner.getSelectedItemPosition() == 0);
                editor.putBoolean(key, bValue);
                entry = new DebugPreference(key, bValue);
                break;
            case 4:
                editor.putString(key, value);
                entry = new DebugPreference(key, value);
                break;
            // Reached only when no valid type position is selected; nothing is committed and null
            // is returned.
            default:
                return entry;
        }
        // commit writes synchronously, so the key is stored before the caller adds the entry to
        // its list.
        editor.commit();
        return entry;
    }

    /**
     * Keeps the input widgets in step with the chosen type. INTEGER and LONG allow a sign, FLOAT
     * also allows a decimal point, STRING takes plain text, and BOOLEAN hides the text field in
     * favour of the TRUE/FALSE spinner.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0:
            case 1:
                valueField.setVisibility(View.VISIBLE);
                valueField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                boolSpinner.setVisibility(View.GONE);
                break;
            case 2:
                valueField.setVisibility(View.VISIBLE);
                valueField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                boolSpinner.setVisibility(View.GONE);
                break;
            case 3:
                valueField.setVisibility(View.GONE);
                boolSpinner.setVisibility(View.VISIBLE);
                break;
            case 4:
                valueField.setVisibility(View.VISIBLE);
                valueField.setInputType(InputType.TYPE_CLASS_TEXT);
                boolSpinner.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
