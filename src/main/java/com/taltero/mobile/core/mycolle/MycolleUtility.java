/*
 * Activity that shows the symbol lists in tabs and lets the user add, edit, delete, reorder,
 * clear, export and import items. Selecting a tab sets currentTab and currentItems, edits go to
 * currentItems, and refresh redraws the page. Menu, context-menu and list-click actions arrive as
 * integer ids in onOptionsItemSelected(int), which edits the list or opens a MycolleDialogFragment
 * through showMycolleDialog; button presses return through onPositiveClick and onNegativeClick.
 * Export and import first pass through FileChooser and onActivityResult, which sets targetFile.
 * onPause saves through MycolleStore.
 */
package com.taltero.mobile.core.mycolle;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltero.mobile.core.apptheme.ThemedListActivity;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.io.FileChooser;
import com.taltero.mobile.core.io.FileUtils;
import com.taltero.mobile.core.keyboard.KeyboardType;
import com.welralin.atokmobile.service.R;

import java.io.File;
import java.io.IOException;

/**
 * マイコレ設定のユーティリティクラス
 */
public class MycolleUtility extends ThemedListActivity implements
        ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, MycolleDialogFragment.OnMycolleActionListener {

    /**
     * Tab positions set in onCreate for each OS version; -1 means the tab does not exist, so
     * currentTab never matches it.
     */
    private static int pictographTab;
    private static int unicodeTab;
    private static int generalTab;
    /* 各タブに対応する記号の種別 */
    static {
        if (DeviceUtils.isBeforeJellyBean()) {
            tabSymbols = new KeyboardType[] {
                KeyboardType.SYMBOL_PICTOGRAPH,
                KeyboardType.SYMBOL_EMOTICON,
                KeyboardType.SYMBOL_GENERAL
            };
        } else if (DeviceUtils.isKitKatOrLater()) {
            tabSymbols = new KeyboardType[] {
                KeyboardType.SYMBOL_UNICODE,
                KeyboardType.SYMBOL_EMOTICON,
                KeyboardType.SYMBOL_GENERAL
            };
        } else {
            tabSymbols = new KeyboardType[] {
                KeyboardType.SYMBOL_PICTOGRAPH,
                KeyboardType.SYMBOL_UNICODE,
                KeyboardType.SYMBOL_EMOTICON,
                KeyboardType.SYMBOL_GENERAL
            };
        }
    }
    /**
     * The list of the current tab; it must be reassigned whenever currentTab changes so edits land
     * in the visible tab.
     */
    private MycolleStore.ItemList currentItems;
    private MycollePagerAdapter pagerAdapter;
    private ViewPager viewPager;
    public static KeyboardType[] tabSymbols;
    /**
     * Set by a click or long click before the context menu or edit dialog reads it.
     */
    private int selectedPosition;
    private MycolleFile fileTransfer = new MycolleFile();
    private int currentTab;
    private MycolleStore store;
    private String errorMessage;
    /**
     * Text of the item being edited, or "" when adding; kept across recreation so onPositiveClick
     * can spot unchanged text and find the item to replace.
     */
    private CharSequence previousText;
    private TabLayout tabLayout;
    /**
     * File picked in onActivityResult, shown by the file dialogs and used for the export or
     * import; kept across recreation.
     */
    private File targetFile;

    void refresh() {
        refreshPages(false);
    }

    /**
     * Reloads every cached page when refreshAll is true, as onResume does; otherwise only the page
     * of the selected tab.
     */
    private void refreshPages(boolean refreshAll) {
        if (refreshAll) {
            pagerAdapter.refreshAll();
        } else {
            int currentPage = tabLayout.getSelectedTabPosition();
            pagerAdapter.refreshPage(currentPage);
        }
    }

    private void selectTab(int which) {
        // The context menu acts on currentItems, which is about to change, so it is closed when
        // the tab really changes.
        if (currentTab != which) {
            closeContextMenu();
        }
        currentTab = which;
        currentItems = store.getList(tabSymbols[currentTab], this);
        // The pager and tab bar drive each other: onPageSelected selects the tab, whose listener
        // calls selectTab, which sets the pager item. Selecting an already selected tab goes to
        // onTabReselected, which does nothing, so the loop stops.
        viewPager.setCurrentItem(which);
        refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogGuard.checkObjectDebug(this, "onCreate "  + hashCode());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.mycolle_list);

        // Restores the file and edit text that onSaveInstanceState stored, so a dialog shown
        // before recreation still has its data.
        if (savedInstanceState != null) {
            String sFile = savedInstanceState.getString("targetFile");
            if (sFile != null) {
                targetFile = new File(sFile);
            }
            previousText = savedInstanceState.getString("oldMycolle");
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        String tabsTitle[];
        if (DeviceUtils.isBeforeJellyBean()) {
            tabsTitle = new String[] {
                getString(R.string.pictograph),
                getString(R.string.emoticon),
                getString(R.string.symbol)
            };
            // In each branch these positions follow the order of the titles in tabsTitle; -1 marks
            // a tab this version does not show.
            pictographTab = 0;
            unicodeTab = -1;
            generalTab = 1;
        } else if (DeviceUtils.isKitKatOrLater()) {
            tabsTitle = new String[] {
                getString(R.string.pictograph),
                getString(R.string.emoticon),
                getString(R.string.symbol)
            };
            pictographTab = -1;
            unicodeTab = 0;
            generalTab = 1;
        } else {
            tabsTitle = new String[] {
                getString(R.string.pictograph),
                getString(R.string.unicode),
                getString(R.string.emoticon),
                getString(R.string.symbol)
            };
            pictographTab = 0;
            unicodeTab = 1;
            generalTab = 2;
        }

        // 初期ID
        int listId = getIntent().getIntExtra("extra_list", 0);

        store = MycolleStore.getInstance();
        // currentTab still holds its default 0 here, so the first list comes from tabSymbols[0];
        // this call also makes the store load its file.
        currentItems = store.getList(tabSymbols[currentTab], this);

        // Viewpager
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(this);

        // Page count comes from the titles, so the pager has as many pages as the tab bar has
        // tabs.
        pagerAdapter = new MycollePagerAdapter(this, tabsTitle.length);
        viewPager.setAdapter(pagerAdapter);

        // --tab設定
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        for (String tab: tabsTitle) {
            tabLayout.addTab(tabLayout.newTab().setText(tab));
        }
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                onTabChosen(tab.getPosition());
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Do nothing
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Do nothing
            }
        });

        // --tabの表示初期化
        viewPager.setCurrentItem(listId);
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        // A plain click opens the edit dialog through action 1, which chooses dialog 2, 12 or 13
        // by tab.
        selectedPosition = position;
        onOptionsItemSelected(1);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
        // Returns false so the long press goes on to open the context menu, which reads the
        // position stored here.
        selectedPosition = position;
        return false;
    }

    private void onTabChosen(int tabIndex) {
        selectTab(tabIndex);
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if(null != tab) {
            tab.select();
        }
    }

    @Override
    protected void onResume() {
        LogGuard.checkObjectDebug(this, "onResume "  + hashCode());
        super.onResume();
        // Reloads every page because the lists may have changed while the activity was paused.
        refreshPages(true);
    }

    @Override
    protected void onPause() {
        LogGuard.checkObjectDebug(this, "onPause "  + hashCode());
        // Saving here keeps edits made in this screen; save writes only if some list is dirty.
        store.save(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LogGuard.checkObjectDebug(this, "onDestroy "  + hashCode());
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogGuard.checkObjectDebug(this, "onSaveInstanceState "  + hashCode());
        super.onSaveInstanceState(outState);

        if (targetFile != null) {
            outState.putString("targetFile", targetFile.getPath());
        }
        if (previousText != null) {
            outState.putCharSequence("oldMycolle", previousText);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Titles the menu with the selected item and hides moves that cannot apply. Example: for
        // the first of three items only delete, move down and move to last appear.
        CharSequence idx = currentItemText();

        LinearLayout customTitle = (LinearLayout) getLayoutInflater().inflate(
                R.layout.list_menu_item_layout, null);
        ((TextView) customTitle.findViewById(R.id.alertTitle)).setText(idx);

        menu.setHeaderView(customTitle);

        // 4:削除 5:上へ 6:下へ 7:先頭へ 8:末尾へ
        menu.add(0, 4, 1, R.string.delete);

        if (selectedPosition != 0) {
            menu.add(0, 5, 2, R.string.move_up);
        }
        if (selectedPosition != currentItems.size() - 1) {
            menu.add(0, 6, 3, R.string.move_down);
        }

        if (selectedPosition != 0) {
            menu.add(0, 7, 4, R.string.move_first);
        }
        if (selectedPosition != currentItems.size() - 1) {
            menu.add(0, 8, 5, R.string.move_last);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Context-menu ids 4 to 8 share the same dispatcher as the options menu.
        return onOptionsItemSelected(menuItem.getItemId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        LogGuard.checkObjectWarn(this, "onCreateOptionsMenu");
        // Cleared first so repeated calls never add the same items twice.
        menu.clear();
        // 2:追加 3:全て削除 9:エクスポート 10:インポート
        menu.add(0, 2, 1, R.string.add)
                .setIcon(android.R.drawable.ic_menu_add).setEnabled(true)
                .setShortcut('1', 'n');
        menu.add(0, 3, 2, R.string.delete_all)
                .setIcon(android.R.drawable.ic_menu_delete).setShortcut('4', 'a');
        menu.add(0, 9, 3, R.string.export_)
                .setIcon(android.R.drawable.ic_menu_save).setShortcut('5', 'e');
        // Import is offered only outside the free and medical free editions.
        if (!DeviceUtils.isFreeOrMedicalFreeEdition()) {
            menu.add(0, 10, 4, R.string.import_)
                    .setIcon(android.R.drawable.ic_menu_set_as)
                    .setShortcut('6', 'i');
        }
        updateMenuState(menu);
        return super.onCreateOptionsMenu(menu);
    }

    private CharSequence currentItemText() {
        return currentItems.get(selectedPosition);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        LogGuard.checkObjectWarn(this, "onPrepareOptionsMenu");
        super.onPrepareOptionsMenu(menu);
        updateMenuState(menu);
        return true;
    }

    private void updateMenuState(Menu menu) {
        // Delete all is enabled only when the current list has at least one item.
        boolean currentTabItemsEmpty = (currentItems.size() > 0);
        menu.findItem(3)
                .setEnabled(currentTabItemsEmpty);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onOptionsItemSelected(item.getItemId());
    }

    /**
     * Shared dispatcher for ids 1 to 10 from list clicks, the options menu and the context menu.
     * idx stays "" when selectedPosition is past the end of the current list.
     */
    boolean onOptionsItemSelected(int itemId) {
        CharSequence idx = "";
        if (selectedPosition < currentItems.size()) {
            idx = currentItemText();
        }
        switch (itemId) {
            case 1: // 項目の選択
                // The pictograph and unicode tabs get their own dialogs, 12 and 13, instead of the
                // edit dialog 2.
                if (currentTab == pictographTab) {
                    showMycolleDialog(12);
                } else if (currentTab == unicodeTab) {
                    showMycolleDialog(13);
                } else {
                    showMycolleDialog(2);
                }
                break;
            case 2: // 追加
                if (currentTab == pictographTab) {
                    showMycolleDialog(10);
                } else if (currentTab == unicodeTab) {
                    showMycolleDialog(11);
                } else if (currentItems.size() >= MycolleStore.ItemList.MAXSIZE) {
                    showMycolleDialog(7);
                } else {
                    showMycolleDialog(1);
                }
                break;
            case 3: // 全て削除
                // The confirmation dialog depends on the tab, but ids 3 to 6 all end in removeAll
                // in onPositiveClick.
                if (currentTab == pictographTab) {
                    showMycolleDialog(3);
                } else if (currentTab == unicodeTab) {
                    showMycolleDialog(4);
                } else if (currentTab == generalTab) {
                    showMycolleDialog(5);
                } else {
                    showMycolleDialog(6);
                }
                break;
            case 4:
                currentItems.removeItem(idx);
                refresh();
                break;
            case 5:
                currentItems.moveUp(idx);
                refresh();
                break;
            case 6:
                currentItems.moveDown(idx);
                refresh();
                break;
            case 7:
                currentItems.moveToFirst(idx);
                refresh();
                break;
            case 8:
                currentItems.moveToLast(idx);
                refresh();
                break;
            case 9:
            // Both go through FileChooser; export uses request code 1 and import request code 0,
            // matching the cases in onActivityResult.
            case 10:
                startFileChooser(itemId);
                break;
            default:
                return false;
        }
        return true;
    }

    private void startFileChooser(int actionMode) {
        IOException throwable = null;
        switch (actionMode) {
            case 9:
                try {
                    FileChooser.startFileSave(this, "mycolle.txt", R.array.user_dic_filter, 1);
                } catch (IOException e) {
                    throwable = e;
                }
                break;
            case 10:
                try {
                    FileChooser.startFileOpen(this, R.array.user_dic_filter, 0);
                } catch (IOException e) {
                    throwable = e;
                }
                break;
            default:
                return;
        }

        // If the chooser could not be started, the storage error is shown in error dialog 16.
        if (throwable != null) {
            errorMessage = getResources().getString(R.string.dialog_message_error_porting_cannot_use_external_storage);
            showMycolleDialog(16);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogGuard.checkObjectDebug(this, "onAcitivityResult");
        // Starts as error dialog 16; -1 means show nothing, as when the user cancels the chooser.
        int nextDialog = 16;
        switch (requestCode) {
            case 0: // インポート元の選択
                if (resultCode == RESULT_OK && data != null) {
                    File file = FileUtils.fileFromUri(data.getData());
                    targetFile = file;
                    // Import continues to confirmation dialog 18 only when the picked file exists.
                    if (file != null && file.exists()) {
                        nextDialog = 18;
                    } else {
                        errorMessage = getResources().getString(R.string.dialog_message_error_import_settings_file_missing);
                    }
                } else {
                    nextDialog = -1;
                }
                break;
            case 1: // エクスポート先の選択
                if (resultCode == RESULT_OK && data != null) {
                    File file = FileUtils.fileFromUri(data.getData());
                    if (file != null) {
                        String ext = FileUtils.extensionOf(file);
                        // Appends .txt when the extension is missing or different. Example: "list"
                        // becomes "list.txt", "a.csv" becomes "a.csv.txt".
                        if (ext == null || !ext.equals("txt")) {
                            // 拡張子がtxtでなければ付与する
                            file = new File(file.getPath() + ".txt");
                        }

                        targetFile = file;
                        // Dialog 15 when the file already exists, 17 when it does not; both lead
                        // to the export in onNegativeClick.
                        if (file.exists()) {
                            nextDialog = 15;
                        } else {
                            nextDialog = 17;
                        }
                    }
                } else {
                    nextDialog = -1;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                nextDialog = -1;
                break;
        }
        if (nextDialog != -1) {
            showMycolleDialog(nextDialog);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = false;
        // Back finishes the activity directly; onPause then saves the lists.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            processed = true;
        }
        return processed;
    }

    /**
     * Builds the dialog for id with the arguments it needs and dismisses any dialog still showing
     * under the shared tag first, so at most one is shown at a time.
     */
    private void showMycolleDialog(int id) {
        MycolleDialogFragment f;
        int maxLength;
        CharSequence idx;
        switch (id) {
            case 1:
            case 2:
                // The general tab allows 100 characters, other tabs 10.
                if (currentTab == generalTab) {
                    maxLength = MycolleStore.ItemList.MAX_TEXT_LENGTH;
                } else {
                    maxLength = MycolleStore.ItemList.MAX_SUB_LENGTH;
                }
                if (id == 1) {
                    f = MycolleDialogFragment.newInstanceWithMaxLength(id, maxLength);
                    // Empty previousText marks an add, so onPositiveClick treats any non-empty
                    // text as new.
                    previousText = "";
                } else {
                    idx = currentItems.get(selectedPosition);
                    f = MycolleDialogFragment.newInstanceWithText(id, maxLength, idx);
                    previousText = idx;
                }
                break;
            case 16:
                f = MycolleDialogFragment.newInstanceWithError(id, errorMessage);
                break;
            case 15:
            case 17:
            case 18:
            case 19:
                f = MycolleDialogFragment.newInstanceForFile(id, targetFile);
                break;
            case 20:
                f = MycolleDialogFragment.newInstanceWithReport(id, fileTransfer);
                break;
            default:
                f = MycolleDialogFragment.newInstance(id);
                break;
        }
        dismissDialog();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(f, "MycolleDialogFragment");
        ft.commit();
    }

    private void dismissDialog() {
        MycolleDialogFragment f = (MycolleDialogFragment) getSupportFragmentManager().findFragmentByTag("MycolleDialogFragment");
        if (f != null) {
            Dialog d = f.getDialog();
            if (d != null && d.isShowing()) {
                f.dismiss();
            }
        }
    }

    @Override
    public void onNegativeClick(int id, DialogInterface dialog, int choice) {
        dialog.dismiss();
        int nextDialog = 16;
        if (choice != DialogInterface.BUTTON_NEGATIVE) {
            switch (id) {
                case 15:
                case 17:
                    if (fileTransfer.exportFile(this, targetFile, "txt")) {
                        nextDialog = 19;
                    } else {
                        errorMessage = getResources().getString(R.string.dialog_message_error_export_file_failed_output);
                    }
                    break;
                case 18:
                    if (fileTransfer.importFile(this, targetFile)) {
                        nextDialog = 20;
                        // Redraws the current page so imported items appear at once.
                        refresh();
                    } else {
                        errorMessage = getResources().getString(R.string.dialog_message_error_import_file_missing);
                    }
                    break;
                default:
                    nextDialog = -1;
                    break;
            }
        } else {
            finish();
            nextDialog = -1;
        }

        if (nextDialog != -1) {
            showMycolleDialog(nextDialog);
        }
    }

    @Override
    public void onPositiveClick(int id, DialogInterface dialog, int choice) {
        String s;
        switch (id) {
            case 1:
            case 2:
                s = getDialogText((Dialog) dialog);
                if (s.length() <= 0) {
                    showMycolleDialog(8);
                } else if (DeviceUtils.containsPrivateUseChar(s)) {
                    showMycolleDialog(14);
                } else if (previousText.equals(s)) {
                    // 変更なし。何もしない。
                    break;
                } else if (currentItems.contains(s)) {
                    showMycolleDialog(9);
                } else {
                    if (id == 1) {
                        // Checks the 500-item cap again, since addItem would refuse the item
                        // anyway.
                        if (currentItems.size() < MycolleStore.ItemList.MAXSIZE) {
                            currentItems.addItem(s);
                        }
                    } else {
                        // Finds the edited item by its old text, because positions may have moved
                        // since the dialog opened.
                        int pos = currentItems.indexOf(previousText);
                        if (pos != -1) {
                            currentItems.replaceItem(s, pos);
                        }
                    }
                }
                refresh();
                break;
            // 全て削除確認OK押下時の処理
            case 3:
            case 4:
            case 5:
            case 6:
                // The confirmation ids 3 to 6 from delete all share this one action.
                currentItems.removeAll();
                refresh();
                break;
            default:
                break;
        }
    }

    private String getDialogText(Dialog dialog) {
        EditText edit = (EditText) dialog.findViewById(R.id.Title);
        String text = edit.getText().toString();
        // 改行文字を半角スペースに変換
        return text.replaceAll("\n", " ");
    }
}
