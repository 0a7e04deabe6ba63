/*
 * Edits one sentence row (its content, an optional title and its category) and writes the row back
 * through the content provider each time the activity pauses. For a new sentence an empty row is
 * inserted at start-up. onDestroy deletes the row whenever content or title ends up empty, and the
 * delete command relies on this. A null title means an automatic one, taken from the first
 * non-blank line of the content and stored with a trailing tab so the next load recognises it.
 * Cancel restores the original content, title and category through the cancelled flag, which
 * onPause and onDestroy both read.
 */
package com.taltero.mobile.core.fixedform;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltero.mobile.core.apptheme.ThemedListActivity;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.dialog.AlertDialogs;
import com.taltero.mobile.core.emoji.EmojiUtils;
import com.welralin.atokmobile.service.R;

/** 文例編集 */
public final class SentenceEditor extends ThemedListActivity {
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int TYPE_EDIT_TITLE = 1;
    private static final int TYPE_MOVE_CATEGORY = 2;
    private static final int TYPE_DELETE_SENTENCE = 3;
    private static final int TYPE_ERR_SENTENCE_LENGTH_MIN = 4;
    private static final int TYPE_ERR_TITLE_LENGTH_MIN = 5;

    /** カレントの文例ID */
    private long sentenceId;
    /** カレントのカテゴリID */
    private long categoryId;
    /**
     * Category the sentence had when the editor opened, or as restored after recreation. onPause
     * compares it with categoryId to decide whether sort_index must change, and cancel restores
     * it.
     */
    private long originalCategoryId;

    private boolean isNewSentence;
    /**
     * Set only by the cancel button and the home item. When true, onPause and onDestroy use
     * originalContent instead of the editor's text.
     */
    private boolean cancelled;

    /** 文例Uri */
    private Uri sentenceUri;

    /**
     * Explicit title, or null for an automatic title that deriveTitle computes from the content.
     */
    private String title;
    private String originalTitle;
    private String originalContent;

    private TextView titleView;
    private EditText editor;

    private Spinner categorySpinner;
    private SimpleCursorAdapter categoryAdapter;

    /**
     * The entered title is trimmed. A blank entry resets title to null, so the automatic title is
     * used again, and also shows the empty-title error.
     */
    private DialogInterface.OnClickListener titleDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface d, int which) {
            android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog)d;
            EditText etTitle = (EditText)dialog.findViewById(R.id.Title);
            title = etTitle.getText().toString().trim();
            if (title.length() == 0) {
                title = null;
                showDialog(TYPE_ERR_TITLE_LENGTH_MIN);
            }
            refreshView();
        }
    };

    /**
     * which is the clicked position in the dialog's list of other categories.
     * FixedFormUtil.moveToCategory receives it with the current category and this sentence's id,
     * and its return value becomes the current category.
     */
    private DialogInterface.OnClickListener categoryDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface d, int which) {
            // 対象の文例を選択されたカテゴリーに移動する
            categoryId = FixedFormUtil.moveToCategory(SentenceEditor.this, categoryId, which, new long[] { sentenceId });
            refreshView();
        }
    };

    /**
     * Emptying the editor makes onPause save empty content and onDestroy delete the row, so no
     * separate delete call is needed here.
     */
    private DialogInterface.OnClickListener deleteDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            editor.setText(""); // 空にして終了時に削除させる
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!DeviceUtils.isHoneycombOrLater()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        cancelled = false;

        final Intent intent = getIntent();
        final String action = intent.getAction();
        // ACTION_EDIT opens the row given by the intent's data; any other action creates a new
        // sentence under the intent's data URI.
        if (Intent.ACTION_EDIT.equals(action)) {
            // 既存の文例の編集
            isNewSentence = false;
            sentenceUri = intent.getData();
        } else {
            // 新規の文例作成
            isNewSentence = true;
            // After recreation, the row inserted the first time is reused through the saved URI,
            // so a rotation does not insert a second empty row. The URI is saved only while the
            // content is non-empty.
            if (savedInstanceState != null) {
                String saved = savedInstanceState.getString("original_uri");
                if (saved != null) {
                    sentenceUri = Uri.parse(saved);
                }
            }
            if (sentenceUri == null) {
                // Inserts a row with no values; the returned URI identifies the new sentence for
                // every later query, update and delete.
                sentenceUri = getContentResolver().insert(intent.getData(), null);
                if (sentenceUri == null) {
                    LogGuard.checkObjectInfo(this, "onCreate : uri not specified.");
                    finish();
                    return;
                }
            }
            // The result carries the new row's URI as the intent action. onDestroy replaces it
            // with RESULT_CANCELED if the row ends up deleted.
            setResult(RESULT_OK, (new Intent()).setAction(sentenceUri.toString()));
        }

        setContentView(R.layout.sentence_editor);

        Toolbar tbHeader = (Toolbar)findViewById(R.id.tool_bar);
        setSupportActionBar(tbHeader);
        if (DeviceUtils.isHoneycombOrLater()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final Cursor cursor = DeviceUtils.queryContent(this,
                                          sentenceUri,
                                          FixedFormContract.SENTENCE_COLUMNS,
                                          null, null, null);
        if (cursor == null) {
            LogGuard.checkObjectInfo(this, "onCreate : cursor not found.");
            finish();
            return;
        }

        if (!cursor.moveToFirst()) {
            LogGuard.checkObjectInfo(this, "onCreate : cursor could not move to first.");
            cursor.close();
            finish();
            return;
        }

        // getColumnIndexOrThrow makes a missing column fail here rather than at a later read.
        final int colIdxId = cursor.getColumnIndexOrThrow("_id");
        final int colIdxContent = cursor.getColumnIndexOrThrow("content");
        final int colIdxTitle = cursor.getColumnIndexOrThrow("title");
        final int colIdxCategory = cursor.getColumnIndexOrThrow("category");

        // 元データ取得
        sentenceId = cursor.getLong(colIdxId);
        String content = cursor.getString(colIdxContent);
        title = cursor.getString(colIdxTitle);
        // A title ending in a tab was stored by onPause as an automatic title; null makes
        // deriveTitle recompute it from the content.
        if (title.endsWith("\t")) {
            title = null;   // 自動タイトルとみなす
        }
        categoryId = cursor.getLong(colIdxCategory);
        cursor.close();

        editor = (EditText)findViewById(R.id.Editor);
        if (EmojiUtils.needsGalaxyNexusWorkaround()) {
            // 絵文字入力を禁止する
            editor.getInputExtras(true).putBoolean("notAllowEmoji", true);
        }
        titleView = (TextView)findViewById(R.id.Title);

        // On first start the originals are taken from the row. After recreation the row already
        // holds the edits that onPause saved, so the originals come from the saved state instead,
        // and cancel can still restore the starting values.
        if (savedInstanceState == null) {
            editor.setText(content);
            editor.selectAll();
            editor.setSelection(0);

            originalContent = content;
            originalTitle = title;
            originalCategoryId = categoryId;
        } else {
            editor.setTextKeepState(content);

            originalContent = savedInstanceState.getString("original_cotnent");
            originalTitle = savedInstanceState.getString("original_title");
            originalCategoryId = savedInstanceState.getLong("original_category");
        }

        Button btn = (Button)findViewById(R.id.ok);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Saving requires non-empty content and a non-empty explicit or derived title;
                    // finish then lets onPause write the row.
                    if (editor.length() <= 0) {
                        showDialog(TYPE_ERR_SENTENCE_LENGTH_MIN);
                    } else if (deriveTitle().length() == 0) {
                        showDialog(TYPE_ERR_TITLE_LENGTH_MIN);
                    } else {
                        finish();
                    }
                }
            });
        }

        btn = (Button)findViewById(R.id.cancel);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // 変更内容を取り消して、編集画面を閉じる
                    categoryId = originalCategoryId;
                    // The flag makes onPause write originalContent; the title and category are
                    // restored on the lines around it.
                    cancelled = true;
                    title = originalTitle;
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }

        categorySpinner = (Spinner)findViewById(R.id.CategoryList);

        // Supplies the spinner's choices; refreshView later scans this same cursor's _id column to
        // select the current category.
        final Cursor categoryCur = DeviceUtils.queryContent(this,
                                          BaseSentenceProvider.CATEGORIES_URI,
                                          FixedFormContract.CATEGORY_COLUMNS,
                                          "_id", null, null);
        if (categoryCur == null) {
            finish();
            return;
        }

        categoryAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_spinner_item, categoryCur,
                new String[] { "title" },
                new int[] { android.R.id.text1 });
        categoryAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setPrompt(getString(R.string.ffs_change_category_title));

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item id is the row's _id, so picking a spinner entry makes it the
                // current category. The cached move dialog is dropped because its list excludes
                // the current category.
                categoryId = categoryAdapter.getItemId(position);
                removeDialog(TYPE_MOVE_CATEGORY);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (DeviceUtils.isKitKatOrLater()) {
            editor.setTextColor(Color.BLACK);
        }

        refreshView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("original_title", originalTitle);
        outState.putString("original_cotnent", originalContent);
        outState.putLong("original_category", originalCategoryId);

        String content = editor.getText().toString();
        // With empty content onDestroy deletes the row, so the URI is not kept, and a recreated
        // new-sentence editor inserts a fresh row.
        if (content.length() > 0) {
            outState.putString("original_uri", sentenceUri.toString());
        }
    }

    @Override
    protected void onPause() {

        String content;
        if (cancelled) {
            content = originalContent;  // 変更を反映しない
        } else {
            content = editor.getText().toString();
        }

        ContentValues values = new ContentValues();
        // A local copy, so an automatic title is never stored in the field; this.title stays null
        // and the title keeps following the content.
        String title = this.title;
        // For an automatic title the editor is first set to the content being saved
        // (originalContent when cancelled), so deriveTitle works on that text. The appended tab
        // marks the title as automatic for the next load.
        if (title == null) {
            // 自動タイトル
            editor.setText(content);

            title = deriveTitle() + "\t";    // 自動的なタイトル末尾にタブをつけて保持する
        }
        values.put("title", title);
        values.put("content", content);
        values.put("category", categoryId);
        // Moving to another category appends the sentence there: the new sort_index is that
        // category's highest plus one, for example 7 when the highest is 6.
        if (originalCategoryId != categoryId) {
            // カテゴリが変更された場合は、sort_indexを更新する
            values.put("sort_index", FixedFormUtil.getMaxSortIndex(this, categoryId) + 1);
        }

        // Runs on every pause, not only on save, so leaving the editor any way other than cancel
        // stores the current text.
        getContentResolver().update(sentenceUri, values, null, null);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A row left with empty content or an empty title is deleted. For a new sentence the
        // result becomes RESULT_CANCELED, so the caller does not keep the URI of a removed row;
        // for an existing one it is RESULT_OK.
        String content = cancelled ? originalContent : editor.getText().toString();
        String title = deriveTitle();

        if (content.length() == 0 || title.length() == 0) {
            setResult(isNewSentence ? RESULT_CANCELED : RESULT_OK);
            getContentResolver().delete(sentenceUri, null, null);
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The save item is added only on Honeycomb and later, where it is always shown in the
        // toolbar.
        if (DeviceUtils.isHoneycombOrLater()) {
            menu.add(0, Menu.FIRST + 2, 0, R.string.save).setShortcut('1', 's')
                    .setIcon(R.drawable.ic_save_white_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        menu.add(0, Menu.FIRST, 0, R.string.ffs_edit_title)
            .setShortcut('1', 't')
            .setIcon(android.R.drawable.ic_menu_edit);
        menu.add(0, Menu.FIRST + 1, 0, R.string.ffs_change_category_title)
            .setShortcut('2', 'c')
            .setIcon(android.R.drawable.ic_menu_set_as);

        // Delete is offered only for an existing sentence; a new one is removed by onDestroy when
        // left empty.
        if (!isNewSentence) {
            menu.add(0, Menu.FIRST + 3, 0, R.string.delete)
                .setShortcut('4', 'd')
                .setIcon(android.R.drawable.ic_menu_delete);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST:
                showDialog(TYPE_EDIT_TITLE);
                break;
            case Menu.FIRST + 1:
                // カテゴリ変更
                showDialog(TYPE_MOVE_CATEGORY);
                break;
            case Menu.FIRST + 2:    // toolbar保存ボタン
                // Same checks as the ok button: content first, then the explicit or derived title.
                if (editor.length() <= 0) {
                    showDialog(TYPE_ERR_SENTENCE_LENGTH_MIN);
                } else if (deriveTitle().length() == 0) {
                    showDialog(TYPE_ERR_TITLE_LENGTH_MIN);
                } else {
                    finish();
                }
                break;
            case Menu.FIRST + 3:
                // 文例削除
                showDialog(TYPE_DELETE_SENTENCE);
                break;
            case android.R.id.home:
                // 変更内容を取り消して、編集画面を閉じる
                categoryId = originalCategoryId;
                cancelled = true;
                title = originalTitle;
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                break;
        }

        // The super result is returned for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TYPE_EDIT_TITLE:
                {
                    View layout = LayoutInflater.from(this).inflate(R.layout.dlg_edit_title, null);
                    dialog = AlertDialogs.create(this)
                        .setTitle(R.string.ffs_edit_title)
                        .setView(layout)
                        .setPositiveButton(R.string.ok, titleDialogListener)
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                }
                break;
            // The list offers every category except the current one, so the query is built from
            // categoryId when the dialog is created. refreshView and the spinner listener remove
            // this dialog whenever the category may have changed, so it is rebuilt.
            case TYPE_MOVE_CATEGORY:
                {
                    // カテゴリーをユーザーに選択させる
                    Cursor cur = DeviceUtils.queryContent(this,
                                                          BaseSentenceProvider.CATEGORIES_URI,
                                                          new String[]{ "_id", "title" },
                                                          "_id <> " + categoryId, null, null);
                    if (cur == null) {
                        AlertDialogs.create(this)
                            .setTitle(R.string.ffs_editor_label)
                            .setMessage(R.string.err_db_access)
                            .create();
                    }
                    dialog = AlertDialogs.create(this)
                        .setTitle(R.string.ffs_change_category_title)
                        .setCursor(cur, categoryDialogListener, "title")
                        .create();
                }
                break;
            case TYPE_DELETE_SENTENCE:   // 文例削除
                // 削除確認
                {
                    dialog = AlertDialogs.create(this)
                        .setTitle(R.string.ffs_editor_label)
                        .setMessage(R.string.ffs_msg_delete_this)
                        .setPositiveButton(R.string.yes, deleteDialogListener)
                        .setNegativeButton(R.string.no, null)
                        .create();
                }
                break;
            case TYPE_ERR_SENTENCE_LENGTH_MIN: // 文面の長さエラー（入力不備）
                {
                    dialog = AlertDialogs.create(this)
                        .setTitle(R.string.ffs_editor_label)
                        .setMessage(R.string.err_sentence_length_min)
                        .setPositiveButton(R.string.ok, null)
                        .create();
                }
                break;
            case TYPE_ERR_TITLE_LENGTH_MIN:    // タイトルの長さエラー（入力不備）
                {
                    dialog = AlertDialogs.create(this)
                        .setTitle(R.string.ffs_editor_label)
                        .setMessage(R.string.err_title_length_min)
                        .setPositiveButton(R.string.ok, null)
                        .create();
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Before each showing of the cached title dialog, the field gets the 30-character filter
        // and the current explicit or derived title.
        if (id == TYPE_EDIT_TITLE) {
            EditText etTitle = (EditText)dialog.findViewById(R.id.Title);
            InputFilter[] fa = new InputFilter[1];
            fa[0] = new InputFilter.LengthFilter(30);
            etTitle.setFilters(fa);
            etTitle.setText(deriveTitle());
        }
    }

    // 文例からタイトルを導き出す
    private String deriveTitle() {
        // An explicit title wins; otherwise the title is the first line of the content that is not
        // blank after trimming.
        if (this.title != null) {
            return this.title;
        }

        String content = editor.getText().toString();
        String temptitle = "";
        int index = 0;

        // Scans newline-terminated lines, with index marking the start of the next unread line.
        // For '\n  \nHello\nmore' the first two lines trim to empty, index reaches 4, and 'Hello'
        // is returned.
        int c = content.indexOf('\n');
        while (c >= 0) {
            temptitle = content.substring(index, c).trim();
            if (temptitle.length() > 0) {
                break;
            } else {
                index = c + 1;
            }
            c = content.indexOf('\n', index);
        }
        // If every newline-terminated line was blank, the untrimmed text after the last newline is
        // used, so '\n\nabc' gives 'abc'; content with no newline is taken whole.
        if (temptitle.length() == 0) {
            temptitle = content.substring(index);
        }

        // The cut to 30 characters happens before the final trim, so leading spaces of that last
        // line count toward the 30.
        if (temptitle.length() > 30) {
            temptitle = temptitle.substring(0, 30);
        }

        return temptitle.trim();
    }

    /**
     * Writes the new or edit header string with the title, then moves the spinner to the row whose
     * _id equals categoryId, leaving it unchanged if no row matches.
     */
    private void refreshView() {
        if (isNewSentence) {
            String title = getString(R.string.ffs_title_new);
            if (this.title == null) {
                titleView.setText(title);
            } else {
                // For a new sentence only an explicit title is shown; an existing one shows the
                // explicit or derived title.
                titleView.setText(title + " - " + this.title);
            }
        } else {
            String title = getString(R.string.ffs_title_edit);
            titleView.setText(title + " - " + deriveTitle());
        }

        Cursor cur = categoryAdapter.getCursor();
        int count = cur.getCount();
        int colIdxId = cur.getColumnIndex("_id");
        cur.moveToFirst();
        for (int i = 0; i < count; ++i) {
            if (categoryId == cur.getLong(colIdxId)) {
                categorySpinner.setSelection(i);
                break;
            }
            cur.moveToNext();
        }
        // Drops the cached move dialog so that its list, which omits the current category, is
        // rebuilt on the next showing.
        removeDialog(TYPE_MOVE_CATEGORY);
    }
}
