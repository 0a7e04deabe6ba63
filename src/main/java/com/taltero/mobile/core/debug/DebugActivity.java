/*
 * Debug screen that lists every entry in the app's default SharedPreferences and lets the user
 * change, add and delete them. A tap opens either a true/false list or a text editor, depending on
 * the entry's type. A long press opens a context menu with delete. The options menu offers add,
 * add-from-hidden-keys, export and import. Dialogs use the managed showDialog mechanism:
 * onCreateDialog builds each id once, and onPrepareDialog refreshes it on every show. Both, and
 * DialogClickListener, read the shared selectedEntry field, so it must be set before any dialog or
 * delete that uses it.
 */
package com.taltero.mobile.core.debug;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltero.mobile.core.dialog.AlertDialogs;
import com.welralin.atokmobile.service.R;

public final class DebugActivity extends Activity implements OnItemClickListener {
    private DebugEntryAdapter entryAdapter;
    /**
     * The entry the current dialog or context menu acts on. A tap or a long press sets it before
     * any dialog or delete reads it.
     */
    private DebugPreference selectedEntry;
    /**
     * Keys shown by the hide-filter dialog, kept so that a clicked row position can be mapped back
     * to its key.
     */
    private String[] hiddenKeys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.debug);
        final ListView listView = (ListView) findViewById(R.id.List);
        listView.setOnCreateContextMenuListener(this);
        // Returning false leaves the long press unconsumed, so the context menu still opens after
        // the entry it targets has been recorded.
        listView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectedEntry = entryAdapter.getItem(position);
                return false;
            }
        });
        entryAdapter = new DebugEntryAdapter(this, R.layout.debug_item, R.id.key);
        listView.setAdapter(entryAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedEntry = entryAdapter.getItem(position);
        // Boolean entries get a pick list instead of free text, so they cannot be given a value
        // that does not parse.
        if (selectedEntry.type == PreferenceType.BOOLEAN) {
            super.showDialog(DIALOG_SELECTION);
        } else {
            super.showDialog(DIALOG_EDIT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps the items from being added twice if the menu is built again.
        menu.clear();
        menu.add(Menu.NONE, MENU_ADD, Menu.FIRST, R.string.add_new).setIcon(android.R.drawable.ic_menu_add);
        menu.add(Menu.NONE, MENU_ADD_TO_HIDE, Menu.FIRST, R.string.debug_add_hide).setIcon(android.R.drawable.ic_menu_add);
        menu.add(Menu.NONE, MENU_EXPORT_DATA, Menu.FIRST, R.string.debug_export_data).setIcon(android.R.drawable.ic_menu_save);
        menu.add(Menu.NONE, MENU_IMPORT_DATA, Menu.FIRST, R.string.debug_import_data).setIcon(android.R.drawable.ic_menu_set_as);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case MENU_ADD:
                super.showDialog(DIALOG_ADD);
                break;
            case MENU_ADD_TO_HIDE:
                super.showDialog(DIALOG_ADD_FILTER);
                break;
            case MENU_EXPORT_DATA:
                super.showDialog(DIALOG_EXPORT_DATA);
                break;
            case MENU_IMPORT_DATA:
                super.showDialog(DIALOG_IMPORT_DATA);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, CONTEXTMENU_DELETE, Menu.FIRST, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Deletes the long-pressed entry from both the stored preferences and the adapter, so the
        // list matches storage without a reload.
        switch (item.getItemId()) {
            case CONTEXTMENU_DELETE:
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                Editor editor = preferences.edit();
                editor.remove(selectedEntry.key);
                editor.commit();
                entryAdapter.remove(selectedEntry);
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The managed-dialog mechanism calls this once per id and then reuses the result, so anything
     * that depends on the selected entry is applied again in onPrepareDialog. Each dialog gets its
     * own DialogClickListener bound to its id.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog d = null;
        DialogClickListener listener = new DialogClickListener(id);
        LayoutInflater inflater = null;

        switch (id) {
            case DIALOG_EDIT:
                inflater = LayoutInflater.from(this);
                String s = selectedEntry.key;
                View view = inflater.inflate(R.layout.dlg_edit_title, null);
                d = AlertDialogs.create(this)
                        .setTitle(s)
                        .setView(view)
                        .setPositiveButton(R.string.ok, listener)
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                break;
            case DIALOG_SELECTION:
                inflater = LayoutInflater.from(this);
                s = selectedEntry.key;
                view = inflater.inflate(R.layout.dlg_edit_title, null);
                d = AlertDialogs
                        .create(this)
                        .setTitle(s)
                        .setItems(R.array.setting_boolean, listener)
                        .create();
                break;
            case DIALOG_ADD:
                AddEntryDialog addEntryDialog = new AddEntryDialog(this);
                // Setting the buttons on the dialog itself, rather than through a builder, keeps
                // it an AddEntryDialog so the click handler can cast it back.
                addEntryDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.ok), listener);
                addEntryDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
                d = addEntryDialog;
                break;
            case DIALOG_ADD_FILTER:
                // The hide list is computed once, here; the click handler removes this dialog so
                // that the next show rebuilds it against the current entries.
                hiddenKeys = DebugKeyFilter.filterHidden(entryAdapter);
                d = AlertDialogs.create(this).setTitle(R.string.debug_add_hide).setItems(hiddenKeys, listener).create();
                break;
            case DIALOG_EXPORT_DATA:
                String message = getString(R.string.debug_exporting_data);
                // Export and import each show a progress dialog carrying its own message.
                d = new ProgressDialog(this);
                ((ProgressDialog)d).setMessage(message);
                break;
            case DIALOG_IMPORT_DATA:
                message = getString(R.string.debug_importing_data);
                d = new ProgressDialog(this);
                ((ProgressDialog)d).setMessage(message);
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Runs on every show, after onCreateDialog on the first one, and refreshes the content
        // that depends on the entry.
        super.onPrepareDialog(id, dialog, args);
        switch (id) {
            case DIALOG_EDIT:
                // The title is set again because the cached dialog was built for whichever entry
                // was selected first.
                dialog.setTitle(selectedEntry.key);
                final TextView v = (EditText) dialog.findViewById(R.id.Title);
                // INTEGER and LONG take signed whole numbers and FLOAT also takes a decimal point;
                // every other type, STRING included, falls back to plain text.
                switch (selectedEntry.type) {
                    case INTEGER:
                    case LONG:
                        v.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        break;
                    case FLOAT:
                        v.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        break;
                    default:
                        v.setInputType(InputType.TYPE_CLASS_TEXT);
                        break;
                }
                // The "notAllowEmoji" flag is handed to the input method through the field's input
                // extras.
                v.getInputExtras(true).putBoolean("notAllowEmoji", true);
                // Prefills the editor with the current value so the user edits it rather than
                // retyping it.
                v.setText(selectedEntry.value.toString());
                break;
            case DIALOG_SELECTION:
                dialog.setTitle(selectedEntry.key);
                break;
            case DIALOG_ADD:
                AddEntryDialog entryDialog = (AddEntryDialog) dialog;
                // Clears any earlier input. When the dialog is opened from the hide filter, the
                // chosen key arrives in args and is filled in.
                entryDialog.reset();
                if (args != null) {
                    entryDialog.setKey(args.getString(BUNDLE_KEY));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Routes each click by the dialog id it was created for, not by the dialog instance, so one
     * class serves every dialog.
     */
    private final class DialogClickListener implements OnClickListener {
        private final int dialogId;

        public DialogClickListener(int id) {
            this.dialogId = id;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (dialogId) {
                case DIALOG_EDIT:
                    String s = readTitleText((Dialog) dialog);
                    // Empty text is ignored, and the list refreshes only when setFromText reports
                    // that the value was accepted.
                    if ((s.length() > 0) && selectedEntry.setFromText(DebugActivity.this, s)) {
                        entryAdapter.notifyDataSetInvalidated();
                    }
                    break;
                case DIALOG_SELECTION:
                    // which is the tapped row of R.array.setting_boolean; row 0 is taken as true
                    // and any other row as false.
                    if (selectedEntry.setBoolean(DebugActivity.this, which == 0)) {
                        entryAdapter.notifyDataSetInvalidated();
                    }
                    break;
                case DIALOG_ADD:
                    AddEntryDialog entryDialog = (AddEntryDialog) dialog;
                    DebugPreference entry;
                    // Text that does not parse is treated like any other rejected input: the
                    // dialog closes and nothing is added.
                    try {
                        entry = entryDialog.buildEntry();
                    } catch (NumberFormatException e) {
                        entry = null;
                    }
                    if (entry != null) {
                        entryAdapter.add(entry);
                        entryAdapter.notifyDataSetInvalidated();
                    }
                    break;
                case DIALOG_ADD_FILTER:
                    // The filter dialog is discarded rather than cached, so its list is recomputed
                    // the next time it is opened.
                    removeDialog(DIALOG_ADD_FILTER);
                    // sub AddEntryDialog..
                    Bundle args = new Bundle();
                    // which indexes hiddenKeys because this dialog's rows were built from that
                    // same array.
                    args.putString(BUNDLE_KEY, hiddenKeys[which]);
                    showDialog(DIALOG_ADD, args);
                    break;
                default:
                    break;
            }
        }

        private String readTitleText(Dialog dialog) {
            // Newlines are turned into spaces, so a multi-line edit becomes one line; "a\nb"
            // becomes "a b".
            return ((EditText) dialog.findViewById(R.id.Title)).getText().toString().replaceAll("\n", " ");
        }
    }

    /**
     * Menu ids for the context menu and the options menu; the options ids only need to differ from
     * each other.
     */
    private static final int CONTEXTMENU_DELETE = 3;

    private static final int MENU_ADD = Menu.FIRST;
    private static final int MENU_ADD_TO_HIDE = Menu.FIRST + 1;
    private static final int MENU_EXPORT_DATA = Menu.FIRST + 9;
    private static final int MENU_IMPORT_DATA = Menu.FIRST + 10;

    /**
     * Managed-dialog ids; each must be unique because the framework caches one dialog per id.
     */
    private static final int DIALOG_EDIT = 1;
    private static final int DIALOG_SELECTION = 2;
    private static final int DIALOG_ADD = 3;
    private static final int DIALOG_ADD_FILTER = 4;
    private static final int DIALOG_EXPORT_DATA = 10;
    private static final int DIALOG_IMPORT_DATA = 11;

    private static final String BUNDLE_KEY = "bundle_key";
}
