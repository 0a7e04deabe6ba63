/*
 * A full-screen file browser that either picks an existing file (open mode) or takes a typed name
 * in a chosen folder (save mode), and returns the result as a file Uri through setResult. Callers
 * go through startFileOpen or startFileSave, which pass the mode, filter list, title, name and
 * start folder as intent extras. onCreate reads these, waits for storage permission where needed,
 * and then initViews wires the spinner, list and buttons before the first directory loads.
 * navigateTo is where currentDir changes, both adapters refresh and back-history is pushed; goBack
 * pops that history. selectedFile links the list's context menu to the delete and rename dialogs.
 */
package com.taltero.mobile.core.io;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.dialog.AlertDialogs;
import com.welralin.atokmobile.service.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class FileChooser extends ThemedActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, TextWatcher, View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        AdapterView.OnItemSelectedListener {
    /**
     * Options-menu ids; the context menu's rename and delete entries use the literal ids 2 and 1
     * instead.
     */
    private static final int MENU_NEW_FOLDER = 0;
    private static final int MENU_RELOAD = 3;
    private static final int MENU_FILE_TYPE = 4;
    /**
     * Ids for showDialog/onCreateDialog: the Activity builds each dialog once and keeps it, and
     * onPrepareDialog refreshes its contents before every show.
     */
    private static final int DIALOG_NEW_FOLDER = 0;
    private static final int DIALOG_CONFIRM_DELETE = 1;
    private static final int DIALOG_RENAME = 2;
    private static final int DIALOG_FILE_TYPE = 3;
    /**
     * True for open and false for save; in open mode the name field is read-only and is filled
     * only by tapping a file.
     */
    private boolean openMode;
    private File currentDir;
    /**
     * Folders left through navigateTo with saveHistory true, oldest first; goBack removes from the
     * end and cancels the chooser when the list is empty.
     */
    private ArrayList<File> history = new ArrayList<File>();
    /**
     * Labels from the caller's string-array resource; the chosen one is turned into extensions by
     * FileUtils.parseExtensions for the list adapter.
     */
    private String[] filters;
    private String currentFilter;
    /**
     * The file whose context menu was opened; it is read later by the delete and rename dialogs
     * and kept across recreation.
     */
    private File selectedFile;
    private Spinner locationSpinner;
    private ImageButton backButton;
    private ImageButton upButton;
    private ImageButton newButton;
    private EditText fileNameEdit;
    private ListView fileList;
    private Button positiveButton;
    /**
     * Icon map shared by both adapters and every FileItem, so an icon resolved once is reused for
     * later rows.
     */
    private HashMap<String, Drawable> iconCache = new HashMap<String, Drawable>();
    private String initialFileName;
    /**
     * Set in restoreState; initViews consults the saved* fields only when this is true.
     */
    private boolean isRestoring;
    private String savedCurrentDir;
    private String savedFileName;
    private String savedSelected;
    /**
     * Start-folder Uri from the launching intent, used when no saved directory survives
     * recreation.
     */
    private Uri intentData;

    public static void startFileOpen(final Activity activity, final int filterRes,
                                     final int requestCode) throws IOException {
        launchFileChooser(activity, null, filterRes, true, requestCode);
    }

    public static void startFileSave(final Activity activity,
                                     final String fileName,
                                     final int filterRes,
                                     final int requestCode) throws IOException {
        launchFileChooser(activity, fileName, filterRes, false, requestCode);
    }

    private static void launchFileChooser(final Activity activity,
                                          final String fileName,
                                          final int filterRes,
                                          final boolean open,
                                          final int requestCode) throws IOException {
        // Throws before starting anything when external storage is not mounted.
        if (!DeviceUtils.isExternalStorageMounted()) {
            throw new IOException("cannot use external storage");
        }
        // The start folder is the ATOK directory on external storage if it exists, otherwise the
        // storage root.
        String path = Environment.getExternalStorageDirectory().getPath() + "/ATOK/";
        if (!(new File(path).exists())) {
            path = Environment.getExternalStorageDirectory().getPath() + "/";
        }

        final Intent intent = new Intent(activity, FileChooser.class);
        intent.putExtra("action", open);
        intent.putExtra("filter", activity.getResources().getStringArray(filterRes));
        // The title is chosen by mode, and a file name is passed only for save.
        intent.putExtra("title", open ? R.string.open_file : R.string.user_dic_select_export);
        intent
                .putExtra("file_name", open ? null : fileName);
        // The start folder travels as the intent's data Uri, which restoreState copies into
        // intentData.
        intent.setData(Uri.fromFile(new File(path)));
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // A missing extra means open mode.
        openMode = intent.getBooleanExtra("action", true);
        setTitle(intent.getIntExtra("title", openMode ? R.string.open_file
                : R.string.save_as));
        filters = intent.getStringArrayExtra("filter");
        // A filter chosen before recreation takes precedence over the default first entry.
        if (savedInstanceState != null) {
            currentFilter = savedInstanceState
                    .getString("filter");
        }
        if (currentFilter == null && filters != null && filters.length > 0) {
            currentFilter = filters[0];
        }

        // restoreState only copies values; initViews applies them once the views exist.
        restoreState(savedInstanceState, intent);

        setContentView(R.layout.file_chooser);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // Before Marshmallow the install-time grant is enough. Otherwise the views are wired only
        // once WRITE_EXTERNAL_STORAGE is held, and the fields that initViews sets stay null until
        // then.
        if (!DeviceUtils.isMarshmallowOrLater()
                || ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            initViews();
        } else {
            checkStoragePermission();
        }
    }

    private void restoreState(final Bundle savedInstanceState, final Intent intent) {
        initialFileName = intent.getStringExtra("file_name");

        isRestoring = (savedInstanceState != null);
        if (isRestoring) {
            savedCurrentDir = savedInstanceState.getString("current_dir");
            savedFileName = savedInstanceState
                    .getString("file_name");
            savedSelected = savedInstanceState.getString("selected");
        }

        intentData = intent.getData();
    }

    private void initViews() {
        locationSpinner = (Spinner) findViewById(R.id.Location);
        backButton = (ImageButton) findViewById(R.id.Back);
        upButton = (ImageButton) findViewById(R.id.Up);
        newButton = (ImageButton) findViewById(R.id.New);
        fileNameEdit = (EditText) findViewById(R.id.FileName);
        fileList = (ListView) findViewById(R.id.FileList);
        positiveButton = (Button) findViewById(R.id.PositiveButton);

        locationSpinner.setAdapter(new PathSpinnerAdapter(this, iconCache));
        locationSpinner.setOnItemSelectedListener(this);
        fileNameEdit.addTextChangedListener(this);
        fileNameEdit.getInputExtras(true).putBoolean("notAllowEmoji", true);

        fileList.setOnItemClickListener(this);
        registerForContextMenu(fileList);

        final FileListAdapter adapter = new FileListAdapter(this, iconCache);
        // The extension filter must be on the adapter before the first load in reloadDirectory.
        adapter.setExtensionFilter(FileUtils.parseExtensions(currentFilter));
        fileList.setAdapter(adapter);

        backButton.setOnClickListener(this);
        upButton.setOnClickListener(this);
        newButton.setOnClickListener(this);

        // Starts disabled; afterTextChanged and onItemClick enable it once the name field is
        // non-empty.
        positiveButton.setEnabled(false);
        positiveButton.setOnClickListener(this);
        // In open mode the name can come only from selecting a file in the list.
        if (openMode) {
            fileNameEdit.setEnabled(false);
            fileNameEdit.setFocusable(false);
        }

        final String fileName = initialFileName;
        if (fileName != null) {
            fileNameEdit.setText(fileName);
        }

        if (isRestoring) {
            currentDir = savedCurrentDir != null ? new File(savedCurrentDir) : null;
            String name = savedFileName;
            // If the saved directory has vanished, the saved name is dropped with it and the
            // intent's folder is used instead.
            if (currentDir == null || !currentDir.exists()) {
                currentDir = null;
                name = null;
            }
            // In open mode a saved name is dropped when that file no longer exists in the restored
            // folder; save mode keeps it, because the file may be new.
            if (name != null && openMode
                    && !new File(currentDir, name).exists()) {
                name = null;
            }
            if (name != null) {
                fileNameEdit.setText(name);
            }
            if (savedSelected != null) {
                selectedFile = new File(savedSelected);
            }
        }

        // Fallback order: the folder FileUtils.parentDirectory returns for the intent Uri, then
        // the external storage root if mounted, then the folder above the app's files directory,
        // then the system root.
        if (currentDir == null) {
            File dir = FileUtils.parentDirectory(FileUtils.fileFromUri(intentData));
            if (dir == null) {
                if (DeviceUtils.isExternalStorageMounted()) {
                    dir = Environment.getExternalStorageDirectory();
                } else {
                    dir = FileUtils.parentDirectory(getFilesDir());
                }
            } else {
                currentDir = dir;
            }
            if (dir == null) {
                dir = Environment.getRootDirectory();
            }
            currentDir = dir;
        }

        // Loads currentDir without recording history, so Back from the first folder cancels the
        // chooser.
        reloadDirectory();
    }

    /**
     * Re-lists the current folder without adding a history entry. Used after a folder is created,
     * renamed or deleted, after a filter change, and from the Reload menu item.
     */
    private final void reloadDirectory() {
        navigateTo(currentDir, false);
    }

    @Override
    public void onDestroy() {
        // fileList stays null when the activity ends before storage permission was granted;
        // otherwise the adapter's pending items are cleared.
        if (fileList != null) {
            ((FileListAdapter) fileList.getAdapter()).clearPendingItems();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in onCreate and restoreState. Each is written only when known, so
        // a null on restore means the value was absent.
        if (currentDir != null) {
            outState.putString("current_dir", currentDir.getAbsolutePath());
        }
        if (fileNameEdit != null) {
            outState
                    .putString("file_name",
                            fileNameEdit.getText().toString());
        }
        if (currentFilter != null) {
            outState.putString("filter", currentFilter);
        }
        if (selectedFile != null) {
            outState.putString("selected", selectedFile.getAbsolutePath());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.add(0, MENU_NEW_FOLDER, 0, R.string.new_folder);
        menu.add(0, MENU_RELOAD, 1, R.string.reload);
        // The file type entry appears only when the caller supplied filters, and DIALOG_FILE_TYPE
        // depends on that.
        if (filters != null) {
            menu.add(0, MENU_FILE_TYPE, 2, R.string.file_type);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case MENU_NEW_FOLDER:
                showDialog(DIALOG_NEW_FOLDER);
                return true;
            case MENU_RELOAD:
                reloadDirectory();
                return true;
            case MENU_FILE_TYPE:
                showDialog(DIALOG_FILE_TYPE);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        final AdapterView.AdapterContextMenuInfo info;
        try {
            // Only adapter-view menus carry a list position; any other menu info is logged and
            // ignored.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (final ClassCastException e) {
            LogGuard.checkObjectThrowableDebug(this, "unknown menu", e);
            return;
        }
        final ListAdapter listAdapter = fileList.getAdapter();
        if (listAdapter == null) {
            return;
        }
        // The adapter's getView with no convertView supplies a FileItem for that position. Its
        // icon is loaded here so the menu header can show it.
        final FileItem item = (FileItem) listAdapter
                            .getView(info.position, null, null);
        item.loadIcon(iconCache);
        menu.setHeaderIcon(item.getIcon());
        menu.setHeaderTitle(item.getName());
        // These ids are matched literally in onContextItemSelected.
        menu.add(0, 2, 0, R.string.rename);
        menu.add(0, 1, 0, R.string.delete);
        final File file = item.getFile();
        final String type = FileUtils.mimeTypeOf(file);
        // Remembered for the delete or rename dialog that the chosen entry opens.
        selectedFile = file;
        // When a MIME type is known, addIntentOptions adds alternative-category entries for
        // activities that handle this Uri and type.
        if (type != null) {
            final Uri uri = Uri.fromFile(file);
            final Intent mazContent = new Intent(null, uri);
            mazContent.setDataAndType(uri, type);
            menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
                    new ComponentName(this, FileChooser.class), null,
                    mazContent, 0, null);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        super.onContextItemSelected(item);
        // The file may have been removed since the menu opened; in that case no dialog is shown.
        if (selectedFile == null || !selectedFile.exists()) {
            return false;
        }
        switch (item.getItemId()) {
            case 1:
                showDialog(DIALOG_CONFIRM_DELETE);
                return true;
            case 2:
                showDialog(DIALOG_RENAME);
                return true;
        }
        return false;
    }

    /**
     * Shared by both buttons of the delete dialog. Only the positive button acts, and the dialog
     * is dismissed either way.
     */
    private DialogInterface.OnClickListener deleteListener = new DialogInterface
            .OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                final File file = selectedFile;
                if (file != null && file.exists()) {
                    final String errorMessage = file.getName() + " "
                            + getString(R.string.failed_delete_post);
                    // File.delete removes only empty directories, so deleting a non-empty folder
                    // fails and shows the toast.
                    if (!file.delete()) {
                        Toast.makeText(getApplicationContext(),
                                errorMessage,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        reloadDirectory();
                    }
                }
            }
            dialog.dismiss();
        }
    };

    private DialogInterface.OnClickListener renameListener = new DialogInterface
            .OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                final File file = selectedFile;
                if (file != null && file.exists()) {
                    final EditText editText = (EditText) ((AlertDialog) dialog)
                            .findViewById(R.id.FileName);
                    // The typed text is resolved against the file's own parent folder.
                    final File name = new File(file.getParentFile(), editText
                            .getText().toString());
                    final String errorMessage = file.getName() + " "
                            + getString(R.string.failed_rename_post);
                    // renameTo reports failure by returning false rather than throwing; the list
                    // reloads only on success.
                    if (!file.renameTo(name)) {
                        Toast.makeText(getApplicationContext(),
                                errorMessage,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        reloadDirectory();
                    }
                }
            }
            dialog.dismiss();
        }
    };

    private DialogInterface.OnClickListener newFolderListener = new DialogInterface
            .OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                final EditText editText = (EditText) ((AlertDialog) dialog)
                        .findViewById(R.id.FolderName);
                final File folder = new File(currentDir, editText
                        .getText().toString());
                // A name that already exists is silently ignored. mkdir creates a single level
                // directly inside currentDir.
                if (!folder.exists()) {
                    if (!folder.mkdir()) {
                        Toast.makeText(getApplicationContext(),
                                R.string.failed_makedir,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        reloadDirectory();
                    }
                }
            }
            dialog.dismiss();
        }
    };

    private DialogInterface.OnClickListener filterListener = new DialogInterface
            .OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // which is the tapped row's index into the same filters array given to setItems, so it
            // can index filters directly.
            currentFilter = filters[which];
            ((FileListAdapter) fileList.getAdapter())
                    .setExtensionFilter(FileUtils
                            .parseExtensions(currentFilter));
            // The reload applies the new extension filter to the folder currently shown.
            reloadDirectory();
            dialog.dismiss();
        }
    };

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Per-use content such as texts and prefilled names is set in onPrepareDialog, because the
        // Activity reuses each dialog built here.
        AlertDialog dialog = null;
        switch (id) {
            case DIALOG_NEW_FOLDER:
                final View folderView = LayoutInflater.from(this).inflate(R.layout
                        .dlg_new_folder, null);
                dialog = AlertDialogs.create(this).setTitle(
                        R.string.new_folder).setView(folderView).setPositiveButton(R.string.ok,
                        newFolderListener).setNegativeButton(R.string.cancel,
                        newFolderListener).create();
                break;
            case DIALOG_CONFIRM_DELETE:
                final View textView = LayoutInflater.from(this).inflate(R.layout.text, null);
                dialog = AlertDialogs.create(this).setTitle(
                        getString(R.string.confirm_delete_title))
                        .setView(textView).setPositiveButton(R.string.yes, deleteListener)
                        .setNegativeButton(R.string.no, deleteListener).create();
                break;
            case DIALOG_RENAME:
                final View nameView = LayoutInflater.from(this).inflate(R.layout
                        .dlg_rename, null);
                dialog = AlertDialogs.create(this).setTitle(
                        getString(R.string.rename)).setView(nameView).setPositiveButton(
                        R.string.ok, renameListener).setNegativeButton(R.string.cancel,
                        renameListener).create();
                break;
            case DIALOG_FILE_TYPE:
                // Reachable only from the file type menu item, which onCreateOptionsMenu adds only
                // when filters is non-null.
                assert filters != null;
                dialog = AlertDialogs.create(this).setTitle(R.string.file_type).setItems(
                        filters, filterListener).create();
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_NEW_FOLDER:
                ((EditText) dialog.findViewById(R.id.FolderName)).setText("");
                break;
            case DIALOG_CONFIRM_DELETE:
                // selectedFile was set in onCreateContextMenu and checked to exist in
                // onContextItemSelected.
                final File file = selectedFile;
                String message = "\"" + file.getName() + "\" "
                        + getString(R.string.confirm_delete_post);
                if (file.isDirectory()) {
                    // Folders get a prefix. For example, a folder named docs yields the folder
                    // label, a space, "docs" and then the confirmation text.
                    message = getString(R.string.folder) + " " + message;
                }
                ((TextView) dialog.findViewById(R.id.Text)).setText(message);
                break;
            // Prefills the current name and labels the field as a folder name or a file name.
            case DIALOG_RENAME:
                ((EditText) dialog.findViewById(R.id.FileName)).setText(selectedFile
                        .getName());
                ((TextView) dialog.findViewById(R.id.Title))
                        .setText(selectedFile.isDirectory()
                                ? R.string.folder_name
                                : R.string.file_name);
                break;
        }
    }

    private void navigateTo(File newDir, final boolean saveHistory) {
        // A null or non-directory target is logged and replaced by the system root directory.
        if (newDir == null || !newDir.isDirectory()) {
            LogGuard.checkObjectInfo(this, "bad location! : " + newDir);
            newDir = Environment.getRootDirectory();
        }
        // History grows only on an actual move, so reselecting the current folder pushes no
        // duplicate entry.
        if (saveHistory && !newDir.equals(currentDir)) {
            history.add(currentDir);
        }
        currentDir = newDir;
        // Open mode clears the chosen name because it belonged to the previous folder; save mode
        // keeps the typed name.
        if (openMode) {
            fileNameEdit.setText("");
            positiveButton.setEnabled(false);
        }
        ((PathSpinnerAdapter) locationSpinner.getAdapter())
                .setDirectory(currentDir);
        ((FileListAdapter) fileList.getAdapter()).loadDirectory(currentDir);
        // Selects the spinner's last entry after setDirectory has rebuilt the spinner for
        // currentDir.
        locationSpinner.setSelection(locationSpinner.getCount() - 1);
    }

    @Override
    public void onClick(final View v) {
        if (v == positiveButton) {
            final String fileName = fileNameEdit.getText().toString();
            // An empty name does nothing; the button is normally disabled in that case anyway.
            if (fileName.length() > 0) {
                final Intent resultData = new Intent();
                // The result Uri joins the folder on screen with the typed name; in save mode that
                // file need not exist yet.
                resultData.setData(Uri.fromFile(new File(currentDir, fileName)));
                setResult(RESULT_OK, resultData);
                finish();
            }
        } else if (v == backButton) {
            goBack();
        } else if (v == upButton) {
            // getParentFile is null at the filesystem root, where Up does nothing.
            final File newDir = currentDir.getParentFile();
            if (newDir != null) {
                navigateTo(newDir, true);
            }
        } else if (v == newButton) {
            showDialog(DIALOG_NEW_FOLDER);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent,
                               final View view,
                               final int position,
                               final long id) {
        // List rows are FileItem views, so the clicked view carries its File.
        final File file = ((FileItem) view).getFile();
        if (file.isDirectory()) {
            navigateTo(file, true);
        } else {
            // Selecting a file copies its name into the field, and setText also triggers
            // afterTextChanged.
            final boolean flag = file.getName().length() > 0;
            fileNameEdit.setText(file.getName());
            if (positiveButton.isEnabled() != flag) {
                positiveButton.setEnabled(flag);
            }
        }
    }

    @Override
    public boolean
    onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        return false;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back walks the folder history first and cancels only once the history is empty.
                goBack();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void goBack() {
        if (history.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // Pops the most recent entry and navigates with saveHistory false so it is not pushed
            // again. For example, with history [/a, /b] while in /c, Back goes to /b and leaves
            // [/a].
            final int lastIndex = history.size() - 1;
            final File lastDir = history.get(lastIndex);
            history.remove(lastIndex);
            navigateTo(lastDir, false);
        }
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent,
                               final View view,
                               final int position,
                               final long id) {
        // Spinner entries are FileItem views; choosing a folder moves there with history, so Back
        // can return.
        if (view != null) {
            final File dir = ((FileItem) view).getFile();
            if (dir.isDirectory()) {
                navigateTo(dir, true);
            }
        }
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Keeps the positive button enabled exactly when the name field is non-empty; for example,
        // clearing the field disables it.
        final boolean enabled = s.toString().length() > 0;
        if (positiveButton.isEnabled() != enabled) {
            positiveButton.setEnabled(enabled);
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence s,
                                  final int start,
                                  final int count,
                                  final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s,
                              final int start,
                              final int before,
                              final int count) {
    }

    private void checkStoragePermission() {
        // If the user has already denied once, a non-cancelable explanation comes before the
        // system prompt; otherwise the prompt appears directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AlertDialogs.create(this)
                    .setTitle(R.string.application_name)
                    .setMessage(R.string.filechooser_permission_confirm)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            requestStoragePermission(FileChooser.this);
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            requestStoragePermission(this);
        }
    }

    private static final int REQUEST_CODE_PERMISSION = 1;

    private void requestStoragePermission(final Activity activity) {
        // The outcome arrives in onRequestPermissionsResult under REQUEST_CODE_PERMISSION.
        ActivityCompat.requestPermissions(activity, new String[]{
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, REQUEST_CODE_PERMISSION);
    }

    private void openAppSettings() {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: Uri opens this app's detail screen, where storage permission can be turned on
        // by hand.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        FileChooser.this.startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // On a grant, initViews runs only after the user confirms the non-cancelable notice.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AlertDialogs.create(this)
                        .setTitle(R.string.application_name)
                        .setMessage(R.string.filechooser_permission_allow)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                FileChooser.this.initViews();
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                // Denied but still askable: explain, then close the chooser when the dialog is
                // dismissed.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialogs.create(FileChooser.this)
                            .setTitle(R.string.application_name)
                            .setMessage(R.string.filechooser_permission_disallow)
                            .setPositiveButton(android.R.string.ok, null)
                            .setCancelable(false)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(final DialogInterface dialog) {
                                    FileChooser.this.finish();
                                }
                            })
                            .show();
                } else {
                    // A false rationale after a denial means the system will not prompt again, so
                    // this dialog offers the app settings screen. Either button closes the chooser
                    // through the dismiss listener.
                    AlertDialogs.create(FileChooser.this)
                            .setTitle(R.string.application_name)
                            .setMessage(R.string.filechooser_permission_neverask)
                            .setPositiveButton(R.string.filechooser_permission_change, new DialogInterface
                                    .OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    FileChooser.this.openAppSettings();
                                }
                            })
                            .setNegativeButton(R.string.close, null)
                            .setCancelable(false)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(final DialogInterface dialog) {
                                    FileChooser.this.finish();
                                }
                            })
                            .show();
                }
            }
        }
    }
}
