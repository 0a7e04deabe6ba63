/*
 * Shows every confirmation, error, text-entry and import/export dialog of the mycolle list from
 * one DialogFragment, and an integer id picks the dialog. Static factories pack the id and
 * optional data (a file path, an error text, an import report, a length limit, existing text) into
 * the arguments Bundle. onCreateDialog unpacks them into fields and switches on the id. Ids 1 to
 * 14 are built inline and report OK through ConfirmListener, while ids 15 to 20 go through
 * buildMessageDialog, which gets title and message from resolveTitle and resolveMessage and
 * reports both buttons through CancelListener. Both listeners forward to the hosting activity only
 * when it implements OnMycolleActionListener.
 */
package com.taltero.mobile.core.mycolle;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.dialog.AlertDialogs;
import com.welralin.atokmobile.service.R;

import java.io.File;
import java.util.ArrayList;

public class MycolleDialogFragment extends DialogFragment {

    /**
     * Ids 1 to 14 pick the inline dialogs in onCreateDialog; each dialog passes its own id back to
     * the activity, so the activity can tell which dialog was confirmed.
     */
    public static final int MYCOLLE = 1;
    public static final int MODIFY_MYCOLLE = 2;
    public static final int DELETE_PICTOGRAPH_MYCOLLE = 3;
    public static final int DELETE_SINGLECHAR_MYCOLLE = 4;
    public static final int DELETE_EMOTICON_MYCOLLE = 5;
    public static final int DELETE_GENERALCHAR_MYCOLLE = 6;
    public static final int ERR_MYCOLLE_MAX = 7;
    public static final int ERR_LENGTH_MIN = 8;
    public static final int ERR_SAME_MYCOLLE = 9;
    public static final int ERR_ADD_IN_PICTOGRAPH = 10;
    public static final int ERR_ADD_IN_UNICODE = 11;
    public static final int ERR_EDIT_IN_PICTOGRAPH = 12;
    public static final int ERR_EDIT_IN_UNICODE = 13;
    public static final int ERR_INVALID_MYCOLLE = 14;

    /**
     * Ids 15 to 20 are the export/import dialogs, all routed to buildMessageDialog; their values
     * must stay distinct from the ones above because both sets share one switch in onCreateDialog.
     */
    public static final int EXPORT_MYCOLLE_CONFIRM = 15;
    public static final int PORTING_MYCOLLE_FAILED_MESSAGE = 16;
    public static final int EXPORT_MYCOLLE_ALERT = 17;
    public static final int IMPORT_MYCOLLE_ALERT = 18;
    public static final int EXPORT_MYCOLLE_END = 19;
    public static final int IMPORT_MYCOLLE_DONE = 20;

    /**
     * Bundle keys under which newInstanceFull stores the arguments and onCreateDialog reads them
     * back.
     */
    private static final String EXTRA_ID = "extra_id";
    private static final String EXTRA_FILE_PATH = "extra_file_path";
    private static final String EXTRA_ERROR_MSG = "extra_error_msg";
    private static final String EXTRA_ERROR_LIST = "extra_error_list";
    private static final String EXTRA_SKIP = "extra_skip";
    private static final String EXTRA_PICTOGRAPH_COUNT = "extra_pictograph_count";
    private static final String EXTRA_UNICODE_COUNT = "extra_unicode_count";
    private static final String EXTRA_EMOTION_COUNT = "extra_emotion_count";
    private static final String EXTRA_SYMBOL_COUNT = "extra_symbol_count";
    private static final String EXTRA_MAX_LENGTH = "extra_max_length";
    private static final String EXTRA_TEXT = "extra_text";

    /**
     * Copies of the arguments, filled at the start of each onCreateDialog; the getters below
     * return defaults (0 or null) until that has run.
     */
    private String filePath;
    private String errorMessage;
    private ArrayList<String> errors;
    private int skipCount;
    private int pictographCount;
    private int unicodeCount;
    private int emotionCount;
    private int symbolCount;
    private int maxLength;
    private CharSequence text;

    public int getSkipCount() {
        return skipCount;
    }

    public int getPictographCount() {
        return pictographCount;
    }

    public int getUnicodeCount() {
        return unicodeCount;
    }

    public int getEmotionCount() {
        return emotionCount;
    }

    public int getSymbolCount() {
        return symbolCount;
    }

    /**
     * Reads the error list from the import report; that list is put into the arguments only when a
     * report was passed to the factory.
     */
    public int getErrorCount() {
        return errors.size();
    }

    public String getError(int position) {
        return errors.get(position);
    }

    /**
     * The hosting activity implements this to receive clicks; id is the dialog constant and which
     * is the button index from DialogInterface.
     */
    interface OnMycolleActionListener {

        void onPositiveClick(int id, DialogInterface dialog, int which);

        void onNegativeClick(int id, DialogInterface dialog, int which);
    }

    /**
     * Each convenience factory delegates to newInstanceFull, passing null and -1 for the arguments
     * it does not carry.
     */
    static MycolleDialogFragment newInstance(int id) {
        return newInstanceFull(id, null, null, null, -1, null);
    }

    static MycolleDialogFragment newInstanceForFile(int id, File filePath) {
        return newInstanceFull(id, filePath, null, null, -1, null);
    }

    static MycolleDialogFragment newInstanceWithError(int id, String errorMsg) {
        return newInstanceFull(id, null, errorMsg, null, -1, null);
    }

    static MycolleDialogFragment newInstanceWithReport(int id, MycolleFile report) {
        return newInstanceFull(id, null, null, report, -1, null);
    }

    static MycolleDialogFragment newInstanceWithMaxLength(int id, int maxLength) {
        return newInstanceFull(id, null, null, null, maxLength, null);
    }

    static MycolleDialogFragment newInstanceWithText(int id, int maxLength, CharSequence text) {
        return newInstanceFull(id, null, null, null, maxLength, text);
    }

    /**
     * Stores only the values that are present, so onCreateDialog falls back to its defaults for
     * the rest. For a report, the error strings are copied into a new list and the five counters
     * are stored as separate ints. For example, a report with 3 errors and 2 skipped entries
     * yields a three-element list and an EXTRA_SKIP of 2.
     */
    static MycolleDialogFragment newInstanceFull(int id, File filePath, String errorMsg,
            MycolleFile report, int maxLength, CharSequence text) {

        MycolleDialogFragment frag = new MycolleDialogFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_ID, id);
        if (filePath != null) {
            args.putString(EXTRA_FILE_PATH, filePath.getPath());
        }
        if (errorMsg != null) {
            args.putString(EXTRA_ERROR_MSG, errorMsg);
        }
        if (report != null) {
            // Copies the errors one by one through the report's accessors, so the Bundle holds a
            // plain ArrayList of strings.
            ArrayList<String> errors = new ArrayList<String>();
            int len = report.getErrorCount();
            for (int idx = 0; idx < len; idx++) {
                errors.add(report.getError(idx));
            }
            args.putStringArrayList(EXTRA_ERROR_LIST, errors);
            args.putInt(EXTRA_SKIP, report.getSkippedCount());
            args.putInt(EXTRA_PICTOGRAPH_COUNT, report.getPictographCount());
            args.putInt(EXTRA_UNICODE_COUNT, report.getUnicodeCount());
            args.putInt(EXTRA_EMOTION_COUNT, report.getEmoticonCount());
            args.putInt(EXTRA_SYMBOL_COUNT, report.getGeneralCount());
        }
        // -1 serves as the absent marker for maxLength, so that value itself is never stored and
        // reads back as 0 in onCreateDialog.
        if (maxLength != -1) {
            args.putInt(EXTRA_MAX_LENGTH, maxLength);
        }
        if (text != null) {
            args.putCharSequence(EXTRA_TEXT, text);
        }

        frag.setArguments(args);
        return frag;
    }

    /**
     * Rebuilds all fields from the arguments each time the dialog is created, so the state
     * survives fragment recreation without extra saving. The id then chooses the layout, texts and
     * buttons, and an unknown id falls back to the plain dialog of DialogFragment.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;

        final int id = getArguments().getInt(EXTRA_ID, 0);
        filePath = getArguments().getString(EXTRA_FILE_PATH);
        errorMessage = getArguments().getString(EXTRA_ERROR_MSG);
        errors = getArguments().getStringArrayList(EXTRA_ERROR_LIST);
        skipCount = getArguments().getInt(EXTRA_SKIP, 0);
        pictographCount = getArguments().getInt(EXTRA_PICTOGRAPH_COUNT, 0);
        unicodeCount = getArguments().getInt(EXTRA_UNICODE_COUNT, 0);
        emotionCount = getArguments().getInt(EXTRA_EMOTION_COUNT, 0);
        symbolCount = getArguments().getInt(EXTRA_SYMBOL_COUNT, 0);
        maxLength = getArguments().getInt(EXTRA_MAX_LENGTH, 0);
        text = getArguments().getCharSequence(EXTRA_TEXT);

        LogGuard.checkObjectDebug(this, "onCreateDialog : " + id);

        // Shared by every inline case; its click reports the id this dialog was created with.
        final ConfirmListener positiveListener = new ConfirmListener(id);

        switch (id) {
            // Add and edit use the same dlg_edit_title layout; populateView sets the length filter
            // and the starting text, and Cancel has no listener, so it only dismisses.
            case MYCOLLE: {
                LayoutInflater factory = LayoutInflater.from(getActivity());
                final View dialogView = factory.inflate(R.layout.dlg_edit_title, null);
                populateView(id, dialogView);

                dialog = AlertDialogs.create(getActivity())
                        .setTitle(R.string.mycolle_add_mycolle)
                        .setView(dialogView)
                        .setPositiveButton(R.string.ok, positiveListener)
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                break;
            }

            case MODIFY_MYCOLLE: {
                LayoutInflater factory = LayoutInflater.from(getActivity());
                final View dialogView = factory.inflate(R.layout.dlg_edit_title, null);
                populateView(id, dialogView);

                dialog = AlertDialogs.create(getActivity())
                        .setTitle(R.string.mycolle_edit_mycolle)
                        .setView(dialogView)
                        .setPositiveButton(R.string.ok, positiveListener)
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                break;
            }

            // The four delete prompts differ only in their message; No has no listener, so only
            // Yes reaches the activity.
            case DELETE_PICTOGRAPH_MYCOLLE: {
                dialog = AlertDialogs.create(getActivity()).setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_alert_delete_all_pictograph)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, positiveListener)
                        .create();
                break;
            }

            case DELETE_SINGLECHAR_MYCOLLE: {

                dialog = AlertDialogs.create(getActivity()).setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_alert_delete_all_unicode)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, positiveListener)
                        .create();
                break;
            }

            case DELETE_EMOTICON_MYCOLLE: {

                dialog = AlertDialogs.create(getActivity()).setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_alert_delete_all_emotion)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, positiveListener)
                        .create();
                break;
            }

            case DELETE_GENERALCHAR_MYCOLLE: {

                dialog = AlertDialogs.create(getActivity()).setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_alert_delete_all_symbol)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, positiveListener)
                        .create();
                break;
            }

            // Error notices have only an OK button, which still reports through ConfirmListener so
            // the activity can react after the user acknowledges.
            case ERR_MYCOLLE_MAX: {

                dialog = AlertDialogs.create(getActivity()).setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_err_mycolle_max)
                        .setPositiveButton(R.string.ok, positiveListener)
                        .create();
                break;
            }

            case ERR_LENGTH_MIN: {
                dialog = AlertDialogs.create(getActivity()).setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_err_length_min)
                        .setPositiveButton(R.string.ok, positiveListener)
                        .create();
                break;
            }

            case ERR_SAME_MYCOLLE: {
                dialog = AlertDialogs.create(getActivity()).setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_err_same_mycolle)
                        .setPositiveButton(R.string.ok, positiveListener)
                        .create();
                break;
            }

            case ERR_ADD_IN_PICTOGRAPH: {
                dialog = AlertDialogs.create(getActivity()).setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_err_add_in_pictograph)
                        .setPositiveButton(R.string.ok, positiveListener)
                        .create();
                break;
            }

            case ERR_ADD_IN_UNICODE: {
                dialog = AlertDialogs.create(getActivity()).setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_err_add_in_pictograph)
                        .setPositiveButton(R.string.ok, positiveListener)
                        .create();
                break;
            }

            case ERR_EDIT_IN_PICTOGRAPH: {
                dialog = AlertDialogs.create(getActivity()).setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_err_edit_in_pictograph)
                        .setPositiveButton(R.string.ok, positiveListener)
                        .create();
                break;
            }

            case ERR_EDIT_IN_UNICODE: {
                dialog = AlertDialogs.create(getActivity()).setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_err_edit_in_pictograph)
                        .setPositiveButton(R.string.ok, positiveListener)
                        .create();
                break;
            }

            case ERR_INVALID_MYCOLLE: {
                dialog = AlertDialogs.create(getActivity()).setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_err_invalid_mycolle)
                        .setPositiveButton(R.string.ok, positiveListener)
                        .create();
                break;
            }

            // These six ids share buildMessageDialog, which computes title and message from the id
            // and the stored file path or error text.
            case EXPORT_MYCOLLE_CONFIRM:
            case PORTING_MYCOLLE_FAILED_MESSAGE:
            case EXPORT_MYCOLLE_ALERT:
            case IMPORT_MYCOLLE_ALERT:
            case EXPORT_MYCOLLE_END:
            case IMPORT_MYCOLLE_DONE: {
                dialog = buildMessageDialog(id);
                break;
            }

            default: {
                dialog = super.onCreateDialog(savedInstanceState);
                break;
            }
        }

        return dialog;
    }

    /**
     * Starts from a builder with a title and a no-op cancel listener, then the id decides the
     * button text and any extra view. IMPORT_MYCOLLE_DONE inflates the report layout, the failure
     * and export-end notices switch the positive text to OK, and the three prompts add a No
     * button. Both buttons use the same CancelListener, so the activity gets onNegativeClick for
     * either one and tells them apart by the which argument.
     */
    private Dialog buildMessageDialog(int id) {
        Dialog result = null;

        final CancelListener negativeListener = new CancelListener(id);
        // A back press or outside touch cancels the dialog without calling the activity.
        final DialogInterface.OnCancelListener nonCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // nothing is reported on cancel
            }
        };

        final String message = resolveMessage(id);
        final String title = resolveTitle(id);
        // Defaults to Yes; only the report, failure and export-end cases change it to OK.
        int okButtonId = R.string.yes;

        final AlertDialog.Builder builder = AlertDialogs.create(getActivity()).setTitle(title)
                .setOnCancelListener(nonCancelListener);

        View dialogView = null;
        switch (id) {
            case IMPORT_MYCOLLE_DONE: {
                LayoutInflater factory = LayoutInflater.from(getActivity());
                dialogView = factory.inflate(R.layout.dlg_import_mycolle_done, null);
                populateView(id, dialogView);
            }
            // falls through: the import result dialog also uses the OK button

            case PORTING_MYCOLLE_FAILED_MESSAGE:
            case EXPORT_MYCOLLE_END: {
                okButtonId = R.string.ok;
                break;
            }

            case EXPORT_MYCOLLE_CONFIRM:
            case EXPORT_MYCOLLE_ALERT:
            case IMPORT_MYCOLLE_ALERT: {
                builder.setNegativeButton(R.string.no, negativeListener);
                break;
            }
        }

        builder.setPositiveButton(okButtonId, negativeListener);
        // dialogView stays null except for the import report, so the other dialogs show only their
        // message.
        builder.setView(dialogView);

        // resolveMessage returns an empty string for IMPORT_MYCOLLE_DONE, so that dialog shows
        // only the inflated view and no message line.
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }

        result = builder.create();
        
        return result;
    }

    /**
     * Maps each message-dialog id to a title: the export ids get the export title, the import ids
     * get the import title, and the failure gets the list label. Any other id gets an empty title.
     */
    private String resolveTitle(int id) {
        String result = "";

        switch (id) {
            case EXPORT_MYCOLLE_CONFIRM:
            case EXPORT_MYCOLLE_ALERT:
            case EXPORT_MYCOLLE_END: {
                result = getString(R.string.mycolle_export);
                break;
            }
            case PORTING_MYCOLLE_FAILED_MESSAGE: {
                result = getString(R.string.mycolle_list_label);
                break;
            }
            case IMPORT_MYCOLLE_ALERT:
            case IMPORT_MYCOLLE_DONE: {
                result = getString(R.string.mycolle_import);
                break;
            }
        }

        return result;
    }

    /**
     * Builds the text from a resource string and the stored filePath. For an import alert with
     * path a.txt, the result is the alert text, a newline, then a.txt. The export confirmation
     * puts the path first, followed by a space and the overwrite question. IMPORT_MYCOLLE_DONE and
     * unlisted ids give an empty string.
     */
    private String resolveMessage(int id) {
        String result = "";

        switch (id) {
            case EXPORT_MYCOLLE_CONFIRM: {
                result = filePath + " "
                        + getString(R.string.confirm_overwrite_post);
                break;
            }
            case PORTING_MYCOLLE_FAILED_MESSAGE: {
                // When the factory gave no error text, falls back to the generic porting failure
                // message and keeps it in the field, so later calls see the same text.
                if (errorMessage == null) {
                    errorMessage = getResources().getString(
                            R.string.dialog_message_error_porting_unknown);
                }
                result = errorMessage;
                break;
            }
            case EXPORT_MYCOLLE_ALERT: {
                result = getString(R.string.mycolle_alert_export) + "\n" + filePath;
                break;
            }
            case IMPORT_MYCOLLE_ALERT: {
                result = getString(R.string.mycolle_alert_import) + "\n" + filePath;
                break;
            }
            case EXPORT_MYCOLLE_END: {
                result = getString(R.string.mycolle_done_export) + "\n" + filePath;
                break;
            }
        }

        return result;
    }

    /**
     * Fills the inflated layout for the import report or for the add/edit text field; other ids
     * leave the view untouched.
     */
    private void populateView(int id, View dialogView) {
        switch (id) {
            case IMPORT_MYCOLLE_DONE:
                // Which counters appear depends on the platform level. On KitKat or later the
                // SuccessPict label shows the unicode count and the unicode row is hidden. On the
                // JellyBean series both the pictograph and unicode counts are shown. Otherwise
                // only the pictograph count shows.
                TextView successPict = (TextView) dialogView.findViewById(R.id.SuccessPict);
                if (DeviceUtils.isKitKatOrLater()) {
                    successPict.setText(String.valueOf(getUnicodeCount()));
                    dialogView.findViewById(R.id.unicodeRow).setVisibility(View.GONE);
                } else if (DeviceUtils.isJellyBeanSeries()) {
                    successPict.setText(String.valueOf(getPictographCount()));
                    TextView successUnicode = (TextView) dialogView
                            .findViewById(R.id.SuccessUnicode);
                    successUnicode.setText(String.valueOf(getUnicodeCount()));
                } else {
                    successPict.setText(String.valueOf(getPictographCount()));
                    dialogView.findViewById(R.id.unicodeRow).setVisibility(View.GONE);
                }
                // The emoticon, symbol and skipped counts are shown on every platform level,
                // followed by the per-entry error list.
                TextView successEmotion = (TextView) dialogView.findViewById(R.id.SuccessEmotion);
                successEmotion.setText(String.valueOf(getEmotionCount()));
                TextView successSymbol = (TextView) dialogView.findViewById(R.id.SuccessSymbol);
                successSymbol.setText(String.valueOf(getSymbolCount()));
                TextView skipTxt = (TextView) dialogView.findViewById(R.id.Skip);
                skipTxt.setText(String.valueOf(getSkipCount()));
                fillErrorReport(dialogView);
                break;
            // A new entry starts empty and is capped at the length passed through
            // newInstanceWithMaxLength or newInstanceWithText, which reads back as 0 if none was
            // stored.
            case MYCOLLE:
                int max = maxLength;
                final EditText titleEditText1 = (EditText) dialogView.findViewById(R.id.Title);
                titleEditText1.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(max)
                });
                // getInputExtras(true) creates the extras Bundle if it is absent; the
                // notAllowEmoji flag reaches the input method through it.
                Bundle bundle1 = titleEditText1.getInputExtras(true);
                bundle1.putBoolean("notAllowEmoji", true);
                titleEditText1.setText("");
                break;
            // Editing uses the same filter and flag as adding, but starts with the existing text
            // from the arguments.
            case MODIFY_MYCOLLE:
                int maxLength = this.maxLength;
                final EditText titleEditText2 = (EditText) dialogView.findViewById(R.id.Title);
                titleEditText2.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(maxLength)
                });
                Bundle bundle2 = titleEditText2.getInputExtras(true);
                bundle2.putBoolean("notAllowEmoji", true);
                titleEditText2.setText(text);
                break;
        default:
            break;
        }
    }

    /**
     * Clears the container first, so re-creating the dialog does not append a second copy. It then
     * adds one full-width TextView per error, with 5 pixels of bottom padding.
     */
    private void fillErrorReport(View dialogView) {
        LinearLayout errorReport = (LinearLayout) dialogView.findViewById(R.id.ErrorReport);
        errorReport.removeAllViews();

        int errorCount = getErrorCount();
        for (int idx = 0; idx < errorCount; idx++) {
            String msg = getError(idx);
            TextView textView = new TextView(getActivity());
            textView.setText(msg);
            textView.setPadding(0, 0, 0, 5);
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            // Inserting at index idx keeps the views in the same order as the report.
            errorReport.addView(textView, idx);
        }

        // keep only the last 50 entries
        if (errorReport.getChildCount() > 50) {
            // Drops the oldest views from the front. For example, with 70 errors the call is
            // removeViews(0, 20), which leaves entries 20 to 69.
            errorReport.removeViews(0, errorReport.getChildCount() - 50);
        }
    }

    /**
     * ダイアログのOKボタンに対するリスナー
     * 
     */
    private final class ConfirmListener implements DialogInterface.OnClickListener {

        /**
         * The dialog constant this listener reports; it is fixed when onCreateDialog builds the
         * dialog.
         */
        private final int dialogId;

        ConfirmListener(int dialogId) {
            this.dialogId = dialogId;
        }

        /**
         * Looks up the activity at click time instead of holding a reference, so after recreation
         * the current host receives the call. If the host does not implement the interface, the
         * click is dropped and the dialog simply closes.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Activity activity = getActivity();
            if (activity instanceof OnMycolleActionListener) {
                ((OnMycolleActionListener) activity).onPositiveClick(dialogId, dialog,
                        which);
            }
        }
    }

    /**
     * エクスポート・インポートダイアログの各ボタンに対するリスナー
     * 
     */
    private final class CancelListener implements DialogInterface.OnClickListener {

        /**
         * The message-dialog id passed back with every click, matching the constant this dialog
         * was created with.
         */
        private final int dialogId;

        CancelListener(int dialogId) {
            this.dialogId = dialogId;
        }

        /**
         * Used for Yes/OK and No alike in the message dialogs. It forwards to onNegativeClick with
         * which set to the button index, so the activity must check which to learn whether the
         * user confirmed.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Activity activity = getActivity();
            if (activity instanceof OnMycolleActionListener) {
                ((OnMycolleActionListener) activity).onNegativeClick(dialogId, dialog,
                        which);
            }
        }
    }
}
