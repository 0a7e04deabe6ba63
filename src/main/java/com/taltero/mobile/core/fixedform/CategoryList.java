/*
 * Lets the user add, rename and delete sentence categories, listing every category except ID 1.
 * The category cursor is copied into two parallel lists, titles and categoryIds, whose indexes
 * match the list rows. selectedPosition is set by a click or long click and picks the row that the
 * edit dialog, context menu and delete act on. Dialogs are managed through showDialog:
 * onCreateDialog builds each one once with a CategoryDialogHandler bound to its type, and
 * onPrepareDialog refills it before each showing. Every write goes through the content resolver
 * and is followed by reloadCategories, so the lists match the table again.
 */
package com.taltero.mobile.core.fixedform;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.taltero.mobile.core.apptheme.ThemedListActivity;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.dialog.AlertDialogs;
import com.welralin.atokmobile.service.R;

import java.util.ArrayList;
import java.util.List;

/**
 * フレームワークからのダイアログ制御を用いてカテゴリーの追加、編集、削除を行う
 * カテゴリーID 1 は対象外
 */
public final class CategoryList extends ThemedListActivity {
    /**
     * Dialog ids passed to showDialog; each is also the type a CategoryDialogHandler switches on,
     * so add, edit, delete and the limit error share one handler class.
     */
    private static final int TYPE_ADD_CATEGORY = 1;
    private static final int TYPE_EDIT_CATEGORY = 2;
    private static final int TYPE_DELETE_CATEGORY = 3;
    private static final int TYPE_ERR_CTGRY_MAX = 4;
    private static final int TYPE_ERR_CTGRY_LENGTH_MIN = 5;
    private static final int TYPE_ERR_SAME_CTGRY_TITLE = 6;

    private ListView listView;
    private Cursor cursor;

    /**
     * Title the dialog opened with: empty for add, or the row's current title for edit. It is set
     * in onPrepareDialog and compared in the handler so that an unchanged title is not saved.
     */
    private static String originalTitle;
    /**
     * Row index into titles, categoryIds and the adapter for the category being edited or deleted.
     */
    private int selectedPosition;

    /**
     * Parallel lists rebuilt together by reloadCategories; index i in both refers to the same list
     * row.
     */
    private List<String> titles;
    private List<Long> categoryIds;
    private ArrayAdapter<String> categoryAdapter;

    /** ダイアログハンドラ実装 */
    private final class CategoryDialogHandler implements DialogInterface.OnClickListener {
        private final int dialogType;

        public CategoryDialogHandler(int dialogType) {
            this.dialogType = dialogType;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The negative buttons have no listener, so only a positive button reaches here; a
            // type with no case, such as the category limit error, does nothing. For add and edit
            // the text is checked in order: empty, unchanged, then duplicate. Renaming 'Work' to
            // 'Work' writes nothing, while renaming it to a title another row already shows opens
            // the duplicate error instead of saving.
            switch (dialogType) {
            case TYPE_ADD_CATEGORY:
            case TYPE_EDIT_CATEGORY:
                String title = getTitleText((Dialog)dialog);
                // On add originalTitle is empty, so any non-empty title goes on to the duplicate
                // check.
                if (title.length() <= 0) {
                    showDialog(TYPE_ERR_CTGRY_LENGTH_MIN);
                } else if (!originalTitle.equals(title)) {
                    if (isDuplicate(title)) {
                        showDialog(TYPE_ERR_SAME_CTGRY_TITLE);
                    } else {
                        if (dialogType == TYPE_ADD_CATEGORY) {
                            insertNewCategory((Dialog)dialog);
                        } else {
                            updateCategoryTitle((Dialog)dialog);
                        }
                    }
                }

                break;
            case TYPE_DELETE_CATEGORY:
                // 文例をカテゴリーID 1 に移動し、カテゴリを削除する
                deleteCategory();
                break;
            }
        }

        /**
         * Reads the dialog's title field and turns each newline into a space, so 'a\nb' is stored
         * as 'a b'. The length filter set in onPrepareDialog caps the field at 30 characters.
         */
        private String getTitleText(Dialog dialog) {
            EditText etTitle = (EditText)dialog.findViewById(R.id.Title);
            return etTitle.getText().toString().replaceAll("\n", " ");
        }

        // 重複判定
        private boolean isDuplicate(String title) {
            // Compares against the adapter's titles, which are exactly the rows of the query, so
            // category ID 1 is not among them; the match is exact and case-sensitive.
            int count = categoryAdapter.getCount();
            for (int i = 0; i < count; ++i) {
                if (title.equals(categoryAdapter.getItem(i))) {
                    return true;
                }
            }
            return false;
        }

        // 新規登録
        private void insertNewCategory(Dialog dialog) {
            ContentValues values = new ContentValues();
            // The title is read from the dialog again rather than reused, and this read applies
            // the same newline replacement as the validated value.
            values.put("title", getTitleText(dialog));
            getContentResolver().insert(BaseSentenceProvider.CATEGORIES_URI, values);
            // Rebuilds the lists so the new row appears and positions stay aligned with
            // categoryIds.
            reloadCategories();
        }

        // 編集登録
        private void updateCategoryTitle(Dialog dialog) {
            // The row URI is the categories URI with the selected row's _id appended, taken from
            // categoryIds at selectedPosition.
            Uri uri = Uri.withAppendedPath(
                    BaseSentenceProvider.CATEGORIES_URI,
                    Long.toString(categoryIds.get(selectedPosition)));

            if (uri != null) {
                ContentValues values = new ContentValues();
                values.put("title", getTitleText(dialog));
                getContentResolver().update(uri, values, null, null);
                reloadCategories();
            }
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        LogGuard.checkObjectDebug(this, "onCreate " + hashCode());
        super.onCreate(savedInstanceState);

        // Before Honeycomb the window title bar is removed; the toolbar set below acts as the
        // action bar instead.
        if (!DeviceUtils.isHoneycombOrLater()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.sentence_list);
        Toolbar tbHeader = (Toolbar)findViewById(R.id.tool_bar);
        setSupportActionBar(tbHeader);

        listView = (ListView)findViewById(R.id.List);

        Button backButton = (Button)findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
        if (DeviceUtils.isHoneycombOrLater()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The selection '_id <> 1' hides category ID 1, the category that deleted categories hand
        // their sentences to. This cursor is kept and requeried on every reload rather than
        // reopened.
        cursor = DeviceUtils.queryContent(this,
                                          BaseSentenceProvider.CATEGORIES_URI,
                                          FixedFormContract.CATEGORY_COLUMNS,
                                          "_id <> 1",
                                          null, null);
        // Without a cursor there is nothing to list, so the activity closes before any listener is
        // set.
        if (cursor == null) {
            finish();
            return;
        }
        reloadCategories();

        // A tap opens the edit dialog for that row. selectedPosition must be set first, because
        // onPrepareDialog reads it to fill in the current title.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // カテゴリ編集
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectedPosition = position;
                showDialog(TYPE_EDIT_CATEGORY);
            }
        });
        // A long click only records the row and returns false, so the event is not consumed and
        // the context menu registered below still opens for the same row.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                selectedPosition = position;
                return false;
            }
        });
        listView.setOnCreateContextMenuListener(this);
    }

    /**
     * Requeries the shared cursor, copies every row's title and _id into fresh lists, then
     * installs a new adapter over them. Replacing the lists and the adapter together keeps list
     * positions, titles and categoryIds in step after any insert, update or delete.
     */
    private void reloadCategories() {
        cursor.requery();
        titles = new ArrayList<String>();
        categoryIds = new ArrayList<Long>();

        for (int i = 0; i < cursor.getCount(); ++i) {
            cursor.moveToPosition(i);
            titles.add(cursor.getString(cursor.getColumnIndex("title")));
            categoryIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
        }

        categoryAdapter = new ArrayAdapter<String>(this, R.layout.category_item, titles);
        listView.setAdapter(categoryAdapter);
    }

    @Override
    protected void onResume() {
        LogGuard.checkObjectDebug(this, "onResume " + hashCode());
        super.onResume();
    }

    @Override
    protected void onPause() {
        LogGuard.checkObjectDebug(this, "onPause " + hashCode());
        super.onPause();
    }

    // カテゴリ新規
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        LogGuard.checkObjectWarn(this, "onCreateOptionsMenu");
        menu.clear();

        // The add item uses id Menu.FIRST, which handleMenuItem maps to the add dialog or the
        // limit error.
        MenuItem menuItemAddNew = menu.add(0, Menu.FIRST, 1, R.string.add_new).setShortcut('1', 'n').
                setIcon(R.drawable.ic_add_white_24dp);
        if (DeviceUtils.isHoneycombOrLater()) {
            menuItemAddNew.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item.getItemId());
    }

    /**
     * Shared by the options menu and the context menu: Menu.FIRST adds, Menu.FIRST + 2 deletes and
     * the home button closes. Any other id returns false, so the caller treats it as not handled.
     */
    boolean handleMenuItem(int itemId) {
        switch (itemId){
            case Menu.FIRST:
                // At most 99 listed categories: with 98 rows the add dialog opens, and with 99 the
                // limit error is shown. Category ID 1 is not counted, since it is not in the list.
                if (categoryAdapter.getCount() < 99) {
                    showDialog(TYPE_ADD_CATEGORY);
                } else {
                    showDialog(TYPE_ERR_CTGRY_MAX);
                }
                break;
            case Menu.FIRST + 2:
                // カテゴリー削除
                showDialog(TYPE_DELETE_CATEGORY);
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                return false;
        }
        return true;
    }

    // コンテキストメニュー
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The header uses selectedPosition, which the long-click listener has already set for the
        // pressed row.
        menu.setHeaderTitle(categoryAdapter.getItem(selectedPosition));
        menu.add(0, Menu.FIRST + 2, 2, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        return handleMenuItem(item.getItemId());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        LogGuard.checkObjectDebug(this, "onCreateDialog : " + id);

        Dialog dialog;
        // Managed dialogs are built once per id and cached, so the handler bound here keeps its
        // type for every later showing of that dialog.
        CategoryDialogHandler handler = new CategoryDialogHandler(id);
        switch (id) {
            case TYPE_ADD_CATEGORY:
                {
                    // The add and edit dialogs share the title layout; onPrepareDialog resets
                    // their contents each time they are shown.
                    View layout = LayoutInflater.from(this).inflate(R.layout.dlg_edit_title, null);
                    dialog = AlertDialogs.create(this)
                        .setTitle(R.string.ffs_add_category)
                        .setView(layout)
                        .setPositiveButton(R.string.ok, handler)
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                }
                break;
            case TYPE_EDIT_CATEGORY:
                {
                    View layout = LayoutInflater.from(this).inflate(R.layout.dlg_edit_title, null);
                    dialog = AlertDialogs.create(this)
                        .setTitle(R.string.ffs_edit_category)
                        .setView(layout)
                        .setPositiveButton(R.string.ok, handler)
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                }
                break;
            case TYPE_DELETE_CATEGORY:   // カテゴリ削除
                {
                    dialog = AlertDialogs.create(this)
                        .setTitle(R.string.ffs_list_label)
                        .setMessage(R.string.ffs_alert_delete_category)
                        .setPositiveButton(R.string.yes, handler)
                        .setNegativeButton(R.string.no, null)
                        .create();
                }
                break;
            case TYPE_ERR_CTGRY_MAX:
                {
                    // カテゴリ数制限(99まで)
                    dialog = AlertDialogs.create(this)
                        .setTitle(R.string.ffs_list_label)
                        .setMessage(R.string.err_category_max)
                        .setPositiveButton(R.string.ok, handler)
                        .create();
                }
                break;
            case TYPE_ERR_CTGRY_LENGTH_MIN:
                {
                    // タイトルの入力での長さ制限
                    dialog = AlertDialogs.create(this)
                        .setTitle(R.string.ffs_list_label)
                        .setMessage(R.string.err_category_length_min)
                        .setPositiveButton(R.string.ok, null)
                        .create();
                }
                break;
            case TYPE_ERR_SAME_CTGRY_TITLE:
                {
                    // タイトルの入力での重複エラー(ユーザー入力)
                    dialog = AlertDialogs.create(this)
                        .setTitle(R.string.ffs_list_label)
                        .setMessage(R.string.err_same_category_title)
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
        LogGuard.checkObjectDebug(this, "onPrepareDialog : " + id);
        super.onPrepareDialog(id, dialog);
        // Runs before every showing of a cached dialog. For add it clears the field, and for edit
        // it refills it with the selected row's title. In both cases originalTitle is reset to
        // match.
        if (id == TYPE_ADD_CATEGORY) {
            EditText etTitle = (EditText)dialog.findViewById(R.id.Title);
            InputFilter[] fa = new InputFilter[1];
            fa[0] = new InputFilter.LengthFilter(30);
            etTitle.setFilters(fa);
            etTitle.setText("");
            originalTitle = "";
        } else if (id == TYPE_EDIT_CATEGORY) {
            EditText etTitle = (EditText)dialog.findViewById(R.id.Title);
            try {
                InputFilter[] fa = new InputFilter[1];
                fa[0] = new InputFilter.LengthFilter(30);
                etTitle.setFilters(fa);
                String text = categoryAdapter.getItem(selectedPosition);
                etTitle.setText(text);
                originalTitle = text;
            } catch (IllegalArgumentException e) {
                LogGuard.checkObjectThrowableDebug(this, "onPrepareDialog : EDIT_CATEGORY", e);
                dialog.dismiss();
            }
        }
    }

    // カテゴリ削除
    private void deleteCategory() {
        // Sentences of the deleted category are moved to category ID 1 before the row is removed,
        // each appended after that category's current highest sort_index. With a highest index of
        // 5 and three sentences, they get 6, 7 and 8 in cursor order.
        long categoryId = categoryIds.get(selectedPosition);
        // カテゴリーID 1 のsort_index値を取得
        ContentResolver resolver =getContentResolver();
        int index = FixedFormUtil.getMaxSortIndex(this, 1) ;
        // 指定カテゴリーの文例を取得
        Cursor cur = resolver.query(
                BaseSentenceProvider.getSentencesUri(categoryId), new String[]{"_id"}, null, null, null);
        if (cur != null) {
            // 文例のカテゴリーIDを 1 に更新する
            Uri uri = BaseSentenceProvider.SENTENCES_URI;
            // The category is written as the string '1'. One ContentValues is reused, and each put
            // overwrites the previous sentence's values.
            String categoryNone = Integer.toString(1);
            ContentValues values = new ContentValues();
            int count = cur.getCount();
            long sentenceId;
            int idColumnIndex = cur.getColumnIndex("_id");
            // The loop runs count times from the first row, so an empty cursor writes nothing.
            cur.moveToFirst();
            for (int ii = 0; ii < count; ++ii) {
                sentenceId = cur.getLong(idColumnIndex);
                Uri sentenceUri = Uri.withAppendedPath(uri, Long.toString(sentenceId));
                values.put("category", categoryNone);
                values.put("sort_index", ++index);
                resolver.update(sentenceUri, values, null, null);
                cur.moveToNext();
            }
            cur.close();
        }
        // カテゴリーを削除
        Uri uri = Uri.withAppendedPath(
        		BaseSentenceProvider.CATEGORIES_URI, Long.toString(categoryId));
        // The category is deleted even when the sentence query returned null; in that case no
        // sentences were moved.
        getContentResolver().delete(uri, null, null);
        reloadCategories();
    }
}
