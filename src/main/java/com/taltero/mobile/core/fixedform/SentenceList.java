/*
 * A single screen lists saved fixed-form sentences grouped by category. It lets the user add,
 * edit, retitle, delete, reorder and recategorize sentences, reset them all, and export or import
 * them as a text file. Group rows come from a category cursor, and each group's children are
 * queried per category by the inner tree adapter. Menu and context-menu choices open managed
 * dialogs by numeric id, and a DialogClickHandler bound to that id carries out the confirmed
 * action. The file path picked in the FileChooser result is kept in a field for the confirm
 * dialogs and for the background import or export task, whose result id selects the final dialog.
 */
package com.taltero.mobile.core.fixedform;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.taltero.mobile.core.apptheme.ThemedExpandableListActivity;
import com.taltero.mobile.core.common.CompatAsyncTask;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.dialog.AlertDialogs;
import com.taltero.mobile.core.io.FileChooser;
import com.taltero.mobile.core.io.FileUtils;
import com.welralin.atokmobile.service.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class SentenceList extends ThemedExpandableListActivity {

    /*ダイアログ*/
    private static final int DLG_ADD_SENTENCE_LIMIT_SHEET = 12;
    /**
     * Ids 10 to 19 are error dialogs that onCreateDialog's default branch builds from
     * getErrorMessageId. Id 8 is never shown; onActivityResult uses it to mean "no dialog".
     */
    private static final int DLG_EXPORT_CONFIRM           = 6;
    private static final int DLG_EXPORT_CONFIRM_OVERWRITE = 9;
    private static final int DLG_EXPORT_DONE              = 20;
    private static final int DLG_EXPORT_FAILED            = 16;
    private static final int DLG_EXPORT_INCOMPLETE_FILE_PATH   = 8;
    private static final int DLG_EXPORT_EXTERNAL_STRAGE_ERROR  = 11;
    private static final int DLG_IMPORT_CONFIRM     = 7;
    private static final int DLG_IMPORT_DONE        = 21;
    private static final int DLG_IMPORT_FILE_FORMAT = 14;
    private static final int DLG_IMPORT_FILE_MISS   = 15;
    private static final int DLG_TITLE_LENGTH_MIN   = 13;
    private static final int DLG_INIT_SENTENCE     = 5;
    private static final int DLG_DELETE_SENTENCE     = 3;
    private static final int DLG_EDIT_TITLE           = 2;
    private static final int DLG_CHANGE_CATEGORY     = 4;
    private static final int DLG_UNKNOWN_ERROR        = 19;
    
    /*メニュー*/
    private static final int MENU_ADD_SENTENCE       = Menu.FIRST;
    /**
     * Options-menu and context-menu ids are told apart only by which callback receives them:
     * onOptionsItemSelected or onContextItemSelected.
     */
    private static final int MENU_EDIT_TITLE         = Menu.FIRST+1;
    private static final int MENU_DELETE_SENTENCE    = Menu.FIRST+2;
    private static final int MENU_CHANGE_CATEGORY    = Menu.FIRST+3;
    private static final int MENU_INIT_SENTENCE      = Menu.FIRST+5;
    private static final int MENU_EDIT_CATEGORY      = Menu.FIRST+6;
    private static final int MENU_EXPORT             = Menu.FIRST+7;
    private static final int MENU_IMPORT             = Menu.FIRST+8;
    private static final int MENU_MOVE_UP            = Menu.FIRST+6;
    private static final int MENU_MOVE_DOWN          = Menu.FIRST+7;

    /**
     * Cap on the total number of sentences across all categories; adding is refused once the sum
     * of child counts reaches it.
     */
    private static final int MAX_SENTENCES           = 1000;

    /** Request code*/
    private static final int REQUEST_EXPORT_FILE   = 2;
    /**
     * The editor and category screens are started with request code 1, which onActivityResult
     * hands to super.
     */
    private static final int REQUEST_IMPORT_FILE   = 3;

    /**
     * Groups are category rows; children are that category's sentences, loaded by
     * getChildrenCursor.
     */
    private CategoryTreeAdapter categoryAdapter;

    /**
     * Replaced by each importFile call, so its counts and errors always describe the latest
     * import; onPrepareDialog reads them for DLG_IMPORT_DONE.
     */
    private FixedFormLoader importer;
    /**
     * Created anew in every exportFile call; the scan callbacks reach it through this field.
     */
    private MediaScannerConnection scanner;
    
    private ExpandableListView listView;
    /**
     * Non-null only while a task's progress spinner is up; dismissProgress clears it.
     */
    private ProgressDialog progressDialog;
    
    /**
     * These three are set when a sentence's context menu opens and read later by the title,
     * delete, move and category dialogs.
     */
    private long selectedId;
    private long selectedCategory;
    private String selectedTitle;
    
    /** ファイルへのフルパス(ファイル名を含む) */
    private String filePath;
    /** FileChooserの初期ディレクトリ */
    public String exportDirectory;

    /**
     * Expands at most the first ten categories. With 3 groups all 3 open; with 14 only groups 0 to
     * 9 open and the rest stay collapsed.
     */
    private void expandGroups() 
    {
        // The ternary below is min(size, 10).
        final int MAX_GROUP_SIZE = 10;
        int size = categoryAdapter.getGroupCount();
            size = (size < MAX_GROUP_SIZE) ? size : MAX_GROUP_SIZE;

        for (int i=0 ; i<size ; i++) {
            listView.expandGroup(i);
        }
    }

    
    /**
     * Builds the category tree, attaches the toolbar, expands groups and picks the FileChooser
     * start folder.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogGuard.checkObjectDebug(this,"onCreate "+this.hashCode());
        super.onCreate(savedInstanceState);
        
        Cursor cursor = DeviceUtils.queryContent(this, BaseSentenceProvider.CATEGORIES_URI,FixedFormContract.CATEGORY_COLUMNS, null, null, null);
        // If the category query fails, the activity finishes and skips all view setup, so listView
        // and categoryAdapter stay null.
        if(cursor == null)
        {
        	finish();
        }
        else
        {
        	categoryAdapter = new CategoryTreeAdapter(
                    this,
                    cursor,
                    R.layout.sentence_category_item, /*setGroupViewLayout*/
                    new String[] {"title" },
                    new int[] {R.id.category_name},
                    R.layout.sentence_simple_list_item_2, /*setChildViewLayout*/
                    new String[] {"title" ,"content"},
                    new int[] {android.R.id.text1 , android.R.id.text2});
            
            // The adapter is set before setContentView, and the list view is fetched after it.
            this.setListAdapter(categoryAdapter);
            
            this.setContentView(R.layout.sentence_expandable_list_content);
            final Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
            this.setToolbar(toolbar);
            
            listView  = getExpandableListView();
            listView.setGroupIndicator(null);
            listView.setChildIndicator(null);
            
            expandGroups();
           
            registerForContextMenu(listView);
            
            // Starts in a fixed subfolder of external storage and falls back to the storage root
            // when that folder is missing.
            exportDirectory = Environment.getExternalStorageDirectory().getPath()+"/ATOK/";
            final File d    = new File(exportDirectory);
            if(d.exists() == false)
                exportDirectory = Environment.getExternalStorageDirectory().getPath()+"/";
        }
    }

    /**
     * Tapping a sentence opens the editor with the row id that the adapter reports for the child.
     */
    @Override
     public boolean onChildClick (ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
           editSentence(id);
           return super.onChildClick(parent, v, groupPosition, childPosition, id);
      }
     
    /**
     * Expands groups again on return, e.g. after the editor or category screen changed the data.
     */
    @Override
     protected void onResume() {
         LogGuard.checkObjectDebug(this,"onResume "+this.hashCode());
         super.onResume();
         expandGroups();
     } 
    
    /**
     * Rebuilt from scratch each time; menu.clear() keeps items from being added twice.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) { 
        LogGuard.checkObjectWarn(this,"onCreateOptionsMenu");
        menu.clear();
        menu.add(0, MENU_ADD_SENTENCE, 1, R.string.add_new).setShortcut('1', 'n').setIcon(android.R.drawable.ic_menu_add);
        menu.add(0, MENU_INIT_SENTENCE, 5, R.string.initialize).setShortcut('5', 'i').setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        menu.add(0, MENU_EDIT_CATEGORY, 6, R.string.category).setShortcut('6', 'c').setIcon(android.R.drawable.ic_menu_edit);
        menu.add(0, MENU_EXPORT, 7, R.string.export_).setShortcut('7', 'e').setIcon(android.R.drawable.ic_menu_save);
        
        // Import is offered only when DeviceUtils.isFreeOrMedicalFreeEdition() returns false;
        // export is always listed.
        if(!DeviceUtils.isFreeOrMedicalFreeEdition())
        {
            menu.add(0, MENU_IMPORT, 8, R.string.import_).setShortcut('8', 'i').setIcon(android.R.drawable.ic_menu_set_as);
        }
        return super.onCreateOptionsMenu(menu);
    }

     
  
    /**
     * Returns false for ids it does not know, so other handlers may take them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case MENU_ADD_SENTENCE:
                // Counts the children of every category to enforce MAX_SENTENCES. For example, 600
                // + 400 = 1000 shows the limit dialog, while 999 still opens the editor.
                int categoryCount = categoryAdapter.getGroupCount();
                int totalNoOfSentences = 0;
                for(int i = 0 ; i < categoryCount ; i++)
                {
                    totalNoOfSentences += categoryAdapter.getChildrenCount(i);
                }
                
                if(totalNoOfSentences < MAX_SENTENCES)
                {
                    addSentence();   
                }
                else
                {
                    showDialog(DLG_ADD_SENTENCE_LIMIT_SHEET);
                }
                break;
            case MENU_INIT_SENTENCE:
                showDialog(DLG_INIT_SENTENCE); 
                break;
            case MENU_EDIT_CATEGORY:
                openCategoryList();
                break;
            case MENU_EXPORT:
                // false selects export mode and true selects import mode, both in the chooser
                // extras and in the request code.
                openFileChooser(false);
                break;
            case MENU_IMPORT:
                openFileChooser(true);
                break;                
            default:
                handled = false;
        }
        return handled;
    }    
    
    /**
     * 定型文の入力画面を起動する。
     */
    private void addSentence() {
        Intent i = new Intent(getApplicationContext(),SentenceEditor.class);
        i.setAction(Intent.ACTION_INSERT);
        i.setData(BaseSentenceProvider.getSentencesUri(1L));
        startActivityForResult(i, 1);
    }
    
    /**
     * 定型文の編集画面を起動する。
     * 
     * @param sentenceId 選択された定型文ID
     */
    private void editSentence(long sentenceId) {
        final Intent editor = new Intent(getApplicationContext(),SentenceEditor.class);
        editor.setAction(Intent.ACTION_EDIT);
        final Uri uri = Uri.withAppendedPath(BaseSentenceProvider.SENTENCES_URI, Long.toString(sentenceId));
        editor.setData(uri);
        startActivityForResult(editor, 1);
    }
    
    /**
     * FileChooserを起動する。
     * 
     * @param flag ファイル選択モード、取り込み（true）／書き出し（false）
     */

    
    private void openFileChooser(boolean flag)
    {
        // In export mode the chooser is seeded with the file name "fixed_form.txt"; in import mode
        // no name is given.
        Intent intent = new Intent(getApplicationContext(),FileChooser.class);
        intent.putExtra("action", flag);
        intent.putExtra("filter", getApplicationContext().getResources().getStringArray(R.array.user_dic_filter));
        intent.putExtra("title", flag ? R.string.open_file : R.string.user_dic_select_export);
        intent.putExtra("file_name",  flag ? null : "fixed_form.txt");
        
        // With no mounted external storage, no chooser is started and the storage error dialog (id
        // 11) is shown.
        if(DeviceUtils.isExternalStorageMounted())
        {
          intent.setData(Uri.fromFile(new File(exportDirectory)));
          startActivityForResult(intent,  flag ? REQUEST_IMPORT_FILE : REQUEST_EXPORT_FILE);

        } else {
            showDialog(DLG_EXPORT_EXTERNAL_STRAGE_ERROR); 
        }
    }
    
    /**
     * 全定型文を初期化する。
     */
    private void initializeSentences() {
        // One update on the provider's initialize URI with no values or selection; callers must
        // requery afterwards.
        getContentResolver().update(BaseSentenceProvider.INITIALIZE_URI,null,null,null);
    }
    


    /**
     * Writes all sentences to filePath and returns the id of the result dialog. IOException while
     * opening or writing gives DLG_EXPORT_FAILED, a successful write gives DLG_EXPORT_DONE, and
     * empty export text (nothing written, no exception) leaves DLG_UNKNOWN_ERROR. An IOException
     * on close also gives DLG_UNKNOWN_ERROR, because it is thrown before the written check. Runs
     * from ImportExportTask.
     */
    private int exportFile() {
        int msgId = DLG_UNKNOWN_ERROR;
            
        // Once connected, the client asks for filePath to be scanned as text/plain, and it
        // disconnects when the scan completes.
        MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {
            public void onScanCompleted(String path, Uri uri) {
                scanner.disconnect();
            }

            public void onMediaScannerConnected() {
                scanner.scanFile(filePath, "text/plain");
            }
        };
        
        // Must be assigned before connect(), because the client callbacks use this field.
        scanner = new MediaScannerConnection(getApplicationContext(), client);        
        FileOutputStream fos = null;
        boolean written = false;
            
            // Opening the stream creates or truncates the file even when there turns out to be
            // nothing to write.
            try {
                fos = new FileOutputStream(new File(filePath));

                written = writeExportData(fos);
                
            } catch (IOException e) {
                msgId = DLG_EXPORT_FAILED;
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    // connect() runs in finally, so a scan is requested whether or not the write
                    // succeeded.
                    scanner.connect();
                    // Checked only after close succeeds; if close throws, the catch below
                    // overrides any success.
                    if (written) {
                        msgId = DLG_EXPORT_DONE;
                    }
                } catch (IOException e) {
                    msgId = DLG_UNKNOWN_ERROR;
                }
            }

        return msgId;
    }
    
    /**
     * テキストを生成して出力する。
     * 
     * @param os OutputStream
     * @return 成功すればtrue
     * @throws IOException 出力エラー
     */
    private boolean writeExportData(FileOutputStream os) throws IOException {
        BufferedOutputStream bos = null;
        boolean written = false;
        try {
            final String content = FixedFormUtil.exportText(this);
            
            // Empty or null export text writes nothing and returns false. The file opened by the
            // caller is left empty.
            if(!TextUtils.isEmpty(content)) {
                // getBytes() with no argument uses the platform default charset, for both the body
                // and the header below.
                byte[] buf = content.getBytes();
                bos = new BufferedOutputStream(os);
                // A fixed comment header block always comes before the exported body.
                bos.write(
                    "//ATOK_FIXED_FORM_TEXT_HEADER_1\n//\u30b3\u30e1\u30f3\u30c8\n//!!\u30ab\u30c6\u30b4\u30ea\n//?\u30bf\u30a4\u30c8\u30eb#\u672c\u6587\u306e\u884c\u6570\n//\u672c\u6587(\u884c\u6570\u5206)\n\n".getBytes());
                bos.write(buf);
                bos.flush();
                written = true;
            }
            
        } finally {
            // Closing the buffered stream also closes the wrapped FileOutputStream. A close
            // failure makes the method return false even after a full write.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException ignore) {
                    return false;
                }
            }
        }
        return written;
    }
    
    /**
     * ファイル取り込み
     * @param append 取り込みダイアログのチェックボックスの状態
     */
    private int importFile(boolean append) {
        // Loads sentences from filePath through a fresh FixedFormLoader and returns a result
        // dialog id. append is the import dialog's checkbox state and is passed straight to the
        // loader.
        int msgId = DLG_UNKNOWN_ERROR;
        InputStream in = null;
        importer = new FixedFormLoader();
        // The catch order matters. FileNotFoundException and UnsupportedEncodingException are both
        // IOExceptions, so they must come before the general IOException catch to map to the
        // missing-file (15) and format (14) dialogs.
        try {
            in = new FileInputStream(new File(filePath));
            importer.importSentences(in, this, append);
            msgId = DLG_IMPORT_DONE;
        
        } catch (FileNotFoundException e) {
            msgId = DLG_IMPORT_FILE_MISS;
        
        } catch (UnsupportedEncodingException e) {
            msgId = DLG_IMPORT_FILE_FORMAT;
        
        } catch (IOException e) {
            msgId = DLG_UNKNOWN_ERROR;

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    msgId = DLG_UNKNOWN_ERROR;
                }
             
            }
        }
        // A failed close turns even a completed import into DLG_UNKNOWN_ERROR.
        return msgId;
    }    
    
    /**
     * 定型文カテゴリ設定画面を起動する。
     */
    private void openCategoryList() {
        Intent i = new Intent(getApplicationContext(),CategoryList.class);
        i.setAction(Intent.ACTION_MAIN);
        // Request code 1 is not one of the file requests, so its result goes to super.
        startActivityForResult(i, 1);        
    }
    
    /**
     * Builds a menu only for sentence rows; long-pressing a category row shows nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        // Group and child positions are unpacked from the packed position to fetch the child
        // cursor, already moved to the pressed row.
        if (ExpandableListView.PACKED_POSITION_TYPE_CHILD == type) {
            int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
            Cursor cursor = categoryAdapter.getChild(groupPos, childPos);
            // This state must be captured here, because the dialogs opened from the menu run after
            // the cursor may have moved.
            selectedId    = cursor.getLong(cursor.getColumnIndex("_id"));
            selectedCategory = cursor.getLong(cursor.getColumnIndex("category"));
            selectedTitle = cursor.getString(cursor.getColumnIndex("title")).trim();
            
            LinearLayout header = (LinearLayout)getLayoutInflater().inflate(R.layout.list_menu_item_layout, null);
            
            TextView title = (TextView)header.findViewById(R.id.alertTitle);
            title.setText(selectedTitle);

            menu.setHeaderView(header);
            menu.add(0, MENU_EDIT_TITLE, 1, R.string.ffs_edit_title);
            menu.add(0, MENU_DELETE_SENTENCE, 2, R.string.delete);
            menu.add(0, MENU_CHANGE_CATEGORY, 3, R.string.ffs_change_category_title);
            
            // Move up appears only when the row is not the first in its category, and move down
            // only when it is not the last.
            if (!cursor.isFirst()) {
                menu.add(0, MENU_MOVE_UP, 6, R.string.move_up);
            }
            if (!cursor.isLast()) {
                menu.add(0, MENU_MOVE_DOWN, 7, R.string.move_down);
            }
        }
    }

    /**
     * For move up and down, the method returns FixedFormUtil's result directly instead of handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The superclass result is ignored; handled is computed from the item id alone.
        super.onContextItemSelected(item);
        int id = item.getItemId();
        if(id == MENU_EDIT_TITLE) {
            showDialog(DLG_EDIT_TITLE);
        } else if (id == MENU_DELETE_SENTENCE) {
            showDialog(DLG_DELETE_SENTENCE);
        } else if (id == MENU_CHANGE_CATEGORY) {
            showDialog(DLG_CHANGE_CATEGORY);
        } else if (id == MENU_MOVE_UP || id == MENU_MOVE_DOWN){
            if (id == MENU_MOVE_UP) {
                return FixedFormUtil.moveUp(this, selectedCategory, selectedId);
            } else if (id == MENU_MOVE_DOWN) {
                return FixedFormUtil.moveDown(this, selectedCategory, selectedId);
            }
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * showDialog calls this once per id and then reuses the dialog, so per-showing text is set in
     * onPrepareDialog. Each dialog gets a DialogClickHandler bound to its own id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        LogGuard.checkObjectDebug(this,"onCreateDialog : "+id);
        // Built for every id, but only dialogs with a positive-button handler or a cursor list use
        // it.
        final DialogClickHandler handler = new DialogClickHandler(id);
        Dialog dialog;
        switch(id) {
          case DLG_DELETE_SENTENCE:
          case DLG_INIT_SENTENCE:
        	dialog = AlertDialogs.create(this)
              .setTitle(R.string.ffs_list_label)
              .setMessage(getDialogMessage(id))
              .setPositiveButton(R.string.yes, handler)
              .setNegativeButton(R.string.no, null).create();
            break;
          case DLG_CHANGE_CATEGORY:
          {
            // Lists every category except the sentence's current one, so the sentence cannot be
            // moved onto its own category.
            final Cursor cursor = DeviceUtils.queryContent(this, BaseSentenceProvider.CATEGORIES_URI,FixedFormContract.CATEGORY_COLUMNS, "_id <> " + selectedCategory,null, null);
            if(cursor != null) {
                dialog = AlertDialogs.create(this).setTitle(R.string.ffs_change_category_title).setCursor(cursor, handler, "title").create();
                // Removing the dialog on dismiss forces a rebuild next time, so the exclusion
                // above follows the newly selected sentence; the cursor is closed at the same
                // moment.
                dialog.setOnDismissListener(
                        new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface di) {
                                removeDialog(DLG_CHANGE_CATEGORY);
                                cursor.close();
                            }
                        });
                break;
            }
            // If the category query returns null, the superclass decides what this id produces.
            dialog = super.onCreateDialog(id);
            break;
          }
          case DLG_EXPORT_CONFIRM:
          case DLG_EXPORT_CONFIRM_OVERWRITE:
            dialog = AlertDialogs.create(this)
                .setTitle(R.string.ffs_export)
                .setMessage(getDialogMessage(id))
                .setPositiveButton(R.string.yes, handler)
                .setNegativeButton(R.string.no, null).create();
            break;
            
          case DLG_IMPORT_DONE:
          {
              // The count fields and error list in this layout are filled in onPrepareDialog from
              // the importer.
              View view = LayoutInflater.from(this).inflate(R.layout.dlg_import_ffs_done,null);
              dialog = AlertDialogs.create(this).setView(view).setTitle(R.string.ffs_import).setPositiveButton(R.string.ok, null/*no listener*/).create();
              break;
          }            
          case DLG_IMPORT_CONFIRM:
          {
            View view = LayoutInflater.from(this).inflate(R.layout.dlg_import_ffs,null);
            dialog = AlertDialogs.create(this)
                .setView(view)
                .setTitle(R.string.ffs_import)
                .setPositiveButton(R.string.yes, handler)
                .setNegativeButton(R.string.no, null).create();
            break;
          }            
          case DLG_EDIT_TITLE:
          {
            LayoutInflater li = LayoutInflater.from(this);
            View view = li.inflate(R.layout.dlg_edit_title,null);
            dialog = AlertDialogs.create(this)
                .setTitle(R.string.ffs_edit_title)
                .setView(view)
                .setPositiveButton(R.string.ok, handler)
                .setNegativeButton(R.string.cancel, null).create();
            break;
          }

          case DLG_EXPORT_DONE:
            dialog = AlertDialogs.create(this)
                .setTitle(R.string.ffs_export)
                .setMessage(getDialogMessage(id))
                .setPositiveButton(R.string.ok, null /*no listener*/)
                .create();
            break;
          default:
            // Covers error ids 10 to 19 generically. For example, 15 / 10 == 1 shows
            // err_import_ffs_file_missing, while 5 / 10 == 0 falls through to super.
            if (id/10 == 1) {
              dialog = AlertDialogs.create(this)
                  .setTitle(R.string.ffs_list_label)
                  .setMessage(getErrorMessageId(id))
                  .setPositiveButton(R.string.ok, null/*no listener*/)
                  .create();
            } else {
              dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    /**
     * Runs on every showing of a managed dialog, so values that change between showings are
     * refreshed here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
      LogGuard.checkObjectDebug(this,"onPrepareDialog : "+id);
      super.onPrepareDialog(id, dialog);
      switch(id) {
        case DLG_EDIT_TITLE:
          EditText text = (EditText)dialog.findViewById(R.id.Title);
          try {
            // Limits the title to 30 characters and pre-fills the current title. If the filter or
            // setText throws IllegalArgumentException, the dialog is dismissed.
            text.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(30)});
            text.setText(selectedTitle);
          } catch (IllegalArgumentException e) { 
            LogGuard.checkObjectThrowableDebug(this, "onPrepareDialog : EDIT_TITLE", e);
            dialog.dismiss();
          }
          break;
        // Shows the chosen path and clears the append checkbox on every showing, so append must be
        // ticked again for each import.
        case DLG_IMPORT_CONFIRM:
            ((TextView)dialog.findViewById(R.id.FileName)).setText(getDialogMessage(id));
            ((CheckBox)dialog.findViewById(R.id.CheckBox)).setChecked(false);
            break;            
        case DLG_EXPORT_CONFIRM:
        case DLG_EXPORT_CONFIRM_OVERWRITE:
            ((AlertDialog)dialog).setMessage(getDialogMessage(id));
            break;
        // Needs importer to be set by an earlier importFile; shows category, sentence and
        // duplicate counts, then the error lines.
        case DLG_IMPORT_DONE:
            ((TextView)dialog.findViewById(R.id.SuccessCategory)).setText(String.valueOf(importer.getCategoryCount()));
            ((TextView)dialog.findViewById(R.id.SuccessFFS)).setText(String.valueOf(importer.getSentenceCount()));
            ((TextView)dialog.findViewById(R.id.Skip)).setText(String.valueOf(importer.getDuplicateCount()));
            fillErrorReport(dialog);
            break;            
           
      } 
    }

    /**
     * Clears earlier rows, adds one TextView per loader error in order, then keeps only the last
     * 50.
     */
    private void fillErrorReport(Dialog dialog) {
        LinearLayout report = (LinearLayout)dialog.findViewById(R.id.ErrorReport);
        report.removeAllViews();
        int nbrErrorReports = importer.getErrorCount();
        for(int pos = 0; pos < nbrErrorReports; pos++) {
            String errorReport = importer.getError(pos);
            TextView row = new TextView(this);
            row.setText(errorReport);
            row.setPadding(0,0,0,5);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(p);
            // Adding at index pos keeps the rows in loader order.
            report.addView(row,pos);
        }
        // For 70 errors, the first 20 rows are removed and errors 21 to 70 remain.
        if(report.getChildCount() > 50) {
            report.removeViews(0, report.getChildCount()-50);
        }
    }
    
/**
 * Turns the FileChooser result into a file path and a confirm or error dialog. Other request codes
 * go to super.
 */
@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        LogGuard.checkObjectDebug(this,"onAcitivityResult");
        // The starting value acts as a "show nothing" marker, kept when the chooser is cancelled
        // or returns no data.
        int dialogId = DLG_EXPORT_INCOMPLETE_FILE_PATH;
        
        switch (requestCode) {
            case REQUEST_EXPORT_FILE:
                if (resultCode == RESULT_OK && intentData != null) {
                    File file = FileUtils.fileFromUri(intentData.getData());
                    if (file != null) {
                        String extension = FileUtils.extensionOf(file);
                        // Any name whose extension is not exactly "txt" gets ".txt" added. For
                        // example, "notes" becomes "notes.txt" and "a.csv" becomes "a.csv.txt".
                        if (extension == null || !extension.equals("txt")) {
                            file = new File(file.getPath() + ".txt");
                        }
                        filePath = file.getPath();
                        // An existing file leads to the overwrite confirmation (9); otherwise the
                        // plain confirmation (6) is shown.
                        dialogId = (file.exists()) ? DLG_EXPORT_CONFIRM_OVERWRITE : DLG_EXPORT_CONFIRM;
                        
                    }
                }
                break;
            case REQUEST_IMPORT_FILE:
                if (resultCode == RESULT_OK && intentData != null) {
                    File file = FileUtils.fileFromUri(intentData.getData());
                    if (file != null) {
                        filePath = file.getPath();
                    }

                    // A null or missing file shows the missing-file error (15); filePath then
                    // keeps any earlier value or the new path.
                    if (file == null || !file.exists()) {
                        dialogId = DLG_IMPORT_FILE_MISS;
                    } else {
                        dialogId = DLG_IMPORT_CONFIRM;
                    }
                }
                break;
                
            default:
                // Returns early so the dialog check below is skipped for foreign request codes.
                super.onActivityResult(requestCode, resultCode, intentData);
                return;
        }

        if (dialogId != DLG_EXPORT_INCOMPLETE_FILE_PATH) {
            showDialog(dialogId);
        }
    }
    
    /**
     * 選択された定型文を別のカテゴリに移動する。
     * 
     * @param newCategory ダイアログで選択された位置
     */
    private void moveSentenceToCategory(int newCategory) {
        // Moves only the sentence captured by the context menu. newCategory is the row position
        // the change-category dialog reports.
        long[] ids = { selectedId };
        
        FixedFormUtil.moveToCategory(
            this,
            this.selectedCategory,
            newCategory,
            ids);
    }

    /**
     * 選択された定型文を削除する。
     */
    private void deleteSentence() {
        // Deletes only the sentence captured by the context menu; the list is not requeried here.
        long[] ids = { selectedId };
        FixedFormUtil.deleteByIds(this,BaseSentenceProvider.SENTENCES_URI,ids);
    }
    
    /**
     * Builds the text for confirm and done dialogs from filePath; ids not listed return an empty
     * string.
     */
    private String getDialogMessage(int id) {
        String title = "";
        switch(id) {
          case DLG_EXPORT_CONFIRM:
              title = getString(R.string.ffs_alert_export) +"\n" +filePath;
              break;
          case DLG_EXPORT_DONE:
              title = getString(R.string.ffs_done_export);
              break;
            case DLG_DELETE_SENTENCE:
                title = getString(R.string.ffs_alert_delete_sentence);
                break;
            case DLG_EXPORT_CONFIRM_OVERWRITE:
                title = filePath +" "+getString(R.string.confirm_overwrite_post);           
                break;
          case DLG_IMPORT_CONFIRM:
              title = filePath;  
              break;
            case DLG_INIT_SENTENCE:
                title = getString(R.string.ffs_alert_init);
                break;
          case DLG_IMPORT_DONE:
              title = getString(R.string.ffs_done_import)+filePath;
              break;
        }
      return title;
    }
    
    /**
     * Maps error dialog ids to string resources; any other id returns 0.
     */
    private int getErrorMessageId(int id) {
        int errId = 0;
        switch(id) {
            case DLG_EXPORT_EXTERNAL_STRAGE_ERROR:
                errId = R.string.err_ffs_cannot_use_external_storage;
                break;
            case DLG_EXPORT_FAILED:
                errId = R.string.err_export_ffs_file_failed_writing;
                break;
            case DLG_IMPORT_FILE_MISS:
                errId = R.string.err_import_ffs_file_missing;
                break;
          case DLG_IMPORT_FILE_FORMAT:
            errId = R.string.err_import_ffs_file_incorrect;
            break;
          case DLG_TITLE_LENGTH_MIN:
            errId = R.string.err_title_length_min;
            break;
          case DLG_ADD_SENTENCE_LIMIT_SHEET:
              errId = R.string.err_sentence_max;
              break;
          case DLG_UNKNOWN_ERROR:
            errId = R.string.err_ffs_unknown;
            break;
        }
        return errId;
    }
    
    private void showToast(int resId) {
        Toast t = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
        t.show();
    }    
    
    /**
     * Runs an import or export with a progress spinner and shows the dialog id the work returns.
     * mode is the confirming dialog's id.
     */
    private class  ImportExportTask  extends CompatAsyncTask<Void,Void,Integer>{

        /**
         * overwrite holds the import checkbox state and is passed to importFile as append; exports
         * always pass false.
         */
        private int mode;
        private boolean overwrite;
        
        public ImportExportTask(int mode ,boolean overwrite)
        {
            this.mode = mode;
            this.overwrite = overwrite;
        }

        
        @Override
        protected void onPreExecute() {
            // Import mode shows the import progress text; both export modes share the export text.
            int messageId = (mode == DLG_IMPORT_CONFIRM) ? R.string.ffs_import_progress : R.string.ffs_export_progress;
            showProgress(messageId);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int dialogId = DLG_UNKNOWN_ERROR;
            // A mode outside these cases returns DLG_UNKNOWN_ERROR without doing any work.
            switch(mode) {
            case DLG_EXPORT_CONFIRM:
            case DLG_EXPORT_CONFIRM_OVERWRITE:
                dialogId = exportFile();
                break;
            case DLG_IMPORT_CONFIRM:
                dialogId = importFile(overwrite);
                break;
            }
            return dialogId;
        }

        @Override
        protected void onPostExecute(Integer dialogId) {
            handleResult(dialogId);
        }        
        
        /**
         * After an import, the category cursor is requeried and groups are re-expanded so imported
         * rows appear. The spinner is then closed and the result dialog is shown.
         */
        protected void handleResult(int dialogId)
        {
            if(mode == DLG_IMPORT_CONFIRM)
            {
                // Exports change no rows, so they skip this refresh.
                categoryAdapter.getCursor().requery();
                categoryAdapter.notifyDataSetChanged();
                listView.invalidateViews();
                expandGroups();   
            }
            
            // The spinner must be dismissed before showing the result, and dismissProgress clears
            // the field for the next task.
            dismissProgress();
            showDialog(dialogId);    
        }
        
    }
    
    /**
     * Supplies each category row's sentences as that group's children.
     */
    private class CategoryTreeAdapter extends SimpleCursorTreeAdapter {

        public CategoryTreeAdapter(Context context, Cursor cursor, int groupLayout,
                    String[] groupFrom, int[] groupTo, int childLayout,
                    String[] childFrom, int[] childTo) {
               super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
        }

        @Override
        protected Cursor getChildrenCursor(Cursor cursor) {
            // The group's _id becomes the category in the sentences URI; one query runs per
            // expanded or counted group.
            final long id = cursor.getLong(cursor.getColumnIndex("_id"));
            Uri sentencesURI = BaseSentenceProvider.getSentencesUri(id);
            return getContentResolver().query(sentencesURI,FixedFormContract.SENTENCE_COLUMNS ,  null, null, null);
        }
    }


    /**
     * Carries out a confirmed dialog's action according to the dialog id given at construction.
     */
    private final class DialogClickHandler implements DialogInterface.OnClickListener
    {
        private final int action;
        
        public DialogClickHandler(int action)
        {
            this.action = action;    
        }
        
        public void onClick(DialogInterface dialog, int which) {
            // which is used only for the category list, where it is the tapped position.
            switch(action)
            {
                case DLG_EDIT_TITLE:
                    String title = readTitle((Dialog)dialog);
                    // An empty title shows the minimum-length error instead of saving. The length
                    // is checked untrimmed, so spaces count as content.
                    if(title.length() > 0) {
                        saveTitle((Dialog)dialog);
                    } else {
                        showDialog(DLG_TITLE_LENGTH_MIN);
                    }
                    break;
                
                case DLG_CHANGE_CATEGORY:
                    // Unlike initialization, this refresh does not requery the group cursor.
                    moveSentenceToCategory(which);
                    categoryAdapter.notifyDataSetChanged();
                    listView.invalidateViews();
                    break;
                    
                case DLG_DELETE_SENTENCE:
                    deleteSentence();
                    break;
                    
                case DLG_INIT_SENTENCE:
                    initializeSentences();
                    
                    // Initialization can change categories, so the group cursor is requeried and
                    // groups are expanded again before the toast.
                    categoryAdapter.getCursor().requery();
                    categoryAdapter.notifyDataSetChanged();
                    listView.invalidateViews();
                    expandGroups();
                    
                    showToast(R.string.ffs_done_init);
                    break;
                case DLG_IMPORT_CONFIRM:
                    // The append checkbox state is read when Yes is tapped and passed into the
                    // import task.
                    CheckBox append = (CheckBox)((AlertDialog)dialog).findViewById(R.id.CheckBox);
                    ImportExportTask task = new ImportExportTask(action,append.isChecked());
                    task.executeCompat();
                    break;
                case DLG_EXPORT_CONFIRM_OVERWRITE:
                case DLG_EXPORT_CONFIRM:
                    // Both export confirmations start the same task; the mode passed in decides
                    // the work in doInBackground.
                    ImportExportTask exportTask = new ImportExportTask(action, false);
                    exportTask.executeCompat();
                    break;
            }
        }

        private String readTitle(Dialog dialog) {
            return ((EditText)dialog.findViewById(R.id.Title)).getText()
                .toString();
        }

        private void saveTitle(Dialog dialog) {
            // The sentence URI is built from the id captured by the context menu, and only the
            // title column is updated.
            final String selectedId = Long.toString(SentenceList.this.selectedId);
            final Uri uri = Uri.withAppendedPath(BaseSentenceProvider.SENTENCES_URI, selectedId);
            if(uri != null) {
                final ContentValues updated = new ContentValues();
                updated.put("title", readTitle(dialog));
                getContentResolver().update(uri, updated, null, null);
            }
        }

    }
    
    /**
     * The message is set only when the dialog is created. This works because dismissProgress drops
     * the instance, so each task builds a new one with its own text.
     */
    protected final void showProgress(int messageId) {
        if(progressDialog == null){
          progressDialog = new ProgressDialog(this);
          progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          progressDialog.setIndeterminate(true);
          progressDialog.setMessage(getString(messageId));
        }
        progressDialog.show(); 
    }

    /**
     * Nulling the field lets the next showProgress create a dialog with a new message.
     */
    protected final void dismissProgress() {
        if(progressDialog!=null){
          progressDialog.dismiss();
          progressDialog = null;
        }
    }
}
