/*
 * Lists the entries of a UserDictionary in a ListView and routes add, modify, delete, delete-all,
 * import, export and paging actions from clicks, the context menu, the options menu and keys
 * through performMenuAction. Word edits go to WordRegisterDialogFragment. Confirmations and the
 * import/export settings use managed dialogs whose positive buttons come from
 * DictionaryMenuActions. File picking, export and import run as separate activities, and their
 * results come back through onActivityResult. The dictionary is saved, closed and set to null on
 * every pause and reopened on resume, so each user checks mDict for null. When
 * DeviceUtils.isPassportBuild() is true, the list is split into pages of 5000 entries and list
 * positions are offset by the page start.
 */
package com.taltero.mobile.core.dictionary;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.CoreFactory;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.apptheme.ThemedListActivity;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.common.WordListAdapter;
import com.taltero.mobile.core.dialog.AlertDialogs;
import com.taltero.mobile.core.dialog.AtokDialogFragment;
import com.taltero.mobile.core.io.FileChooser;
import com.taltero.mobile.core.io.FileUtils;
import com.welralin.atokmobile.service.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DictionaryUtility extends ThemedListActivity
                               implements AtokDialogFragment.DismissListener, WordRegisterDialogFragment.WordRegisterListener {

	//data
	private DictionaryMenuActions mController;
	private UserDictionary mDict;
	/**
	 * Absolute dictionary index of the entry last clicked, long-clicked or chosen by key; on paged
	 * builds it already includes the page offset. The modify and delete actions and the context
	 * menu read it.
	 */
	int mSelectedIndex;
	/**
	 * Zero-based page shown when paging is on. updateList clamps it, and it is reset to 0 after an
	 * import and whenever the count fits on one page.
	 */
	private int mPageIndex;
	/**
	 * Number of pages, or 0 when there are 5000 words or fewer; goToNextPage and updateMenuItems
	 * compare against it.
	 */
	private int mPageCount;

	//View
	private ListView mList;
	private TextView mStatus;
	/**
	 * mStorageImage and mPageInfo are looked up only on paged builds and otherwise stay null.
	 */
	private ImageView mStorageImage;
	private TextView mPageInfo;

	void refresh() {
		updateViews(false);
	}

	/**
	 * Refreshes the list first, then the status; updateStatusText also recomputes mPageCount,
	 * which updateMenuItems relies on.
	 */
	void updateViews(boolean scrollTop) {
		updateList(scrollTop);
		updateStatusText();
	}

	/**
	 * Copies the visible entries out of the dictionary and hands them to the list adapter,
	 * creating the adapter on the first call.
	 */
	private void updateList(boolean scrollTop) {
		List<Word> entries = new ArrayList<Word>();
		if (mDict != null) {
			int start, end;
			if (DeviceUtils.isPassportBuild()) {
				int count = mDict.getRegistrationCount();
				// If words were removed so that the current page now starts past the end, jump to
				// the last page: with mPageIndex 3 and 12000 words, 15000 >= 12000, so the index
				// becomes 11999 / 5000 = 2.
				if (mPageIndex > 0 && mPageIndex * 5000 >= count) {
					mPageIndex = Math.max(0, (count - 1) / 5000);
				}
				start = mPageIndex * 5000;
				// end may pass the count on the last page; the loop below skips any entry that
				// comes back null.
				end = start + 5000;
			} else {
				int count = mDict.getRegistrationCount();
				start = 0;
				end = count;
			}
			for (int i = start; i < end; ++i) {
				Word entry = mDict.getRegistration(i);
				if (entry != null) {
					entries.add(entry);
				}
			}
		}

		ListAdapter adapter = mList.getAdapter();
		if (adapter instanceof WordListAdapter) {
			final WordListAdapter wa = (WordListAdapter)adapter;
			// Scrolls to the top only when the adapter reports that its words changed and the
			// caller asked for it.
			if (wa.updateWords(entries) && scrollTop) {
				mList.setSelectionFromTop(0, 0);
			}
		} else {
			// On the first call there is no WordListAdapter yet, so one is created and scrollTop
			// has no effect.
			WordListAdapter wa = new WordListAdapter(this, R.layout.word_cell, entries);
			mList.setAdapter(wa);
		}
	}

	/**
	 * Shows the word count and, on paged builds, the page label and a storage image chosen from
	 * the dictionary weight.
	 */
	private void updateStatusText() {
		Resources res = getResources();
		String info = Integer.toString((mDict == null ? 0 : mDict.getRegistrationCount()))
				+ res.getString(R.string.user_dic_word_count_post);
		mStatus.setText(info);
		mStatus.invalidate();

		if (DeviceUtils.isPassportBuild()) {
			int count = mDict.getRegistrationCount();
			if (count > 5000) {
				// Ceiling division: for 12001 words, 12001 / 5000 gives 2, and 2 * 5000 < 12001
				// raises it to 3 pages, shown as a label such as 1/3.
				int pageCount = count / 5000;
				if ((pageCount * 5000) < count) pageCount++;
				mPageCount = pageCount;
				info = String.valueOf(mPageIndex + 1)
						+ "/"
						+ String.valueOf(pageCount)
						+ " "
						+ res.getString(R.string.page);
				mPageInfo.setText(info);
				mPageInfo.invalidate();
			} else {
				// A single page needs no label, and mPageCount 0 keeps the next-page menu item
				// disabled.
				mPageIndex = 0;
				mPageCount = 0;
				mPageInfo.setText("");
				mPageInfo.invalidate();
			}

			if (mStorageImage != null) {
				double weight = 0.0;
				if (mDict != null) {
					weight = mDict.getWeight(this);
				}
				// The weight picks one of six images: exactly 0 gives 000, up to 25 gives 025, up
				// to 50 gives 050, up to 75 gives 075, up to 99.9 gives 099, and anything higher,
				// such as 99.95, keeps 100.
				int imageId = R.drawable.ic_udic_storage_rate_100;
				if (0.0 == weight) {
					imageId = R.drawable.ic_udic_storage_rate_000;
				} else if (weight <= 25.0) {
					imageId = R.drawable.ic_udic_storage_rate_025;
				} else if (25.0 < weight && weight <= 50.0) {
					imageId = R.drawable.ic_udic_storage_rate_050;
				} else if (50.0 < weight && weight <= 75.0) {
					imageId = R.drawable.ic_udic_storage_rate_075;
				} else if (75.0 < weight && weight <= 99.9) {
					imageId = R.drawable.ic_udic_storage_rate_099;
				}
				mStorageImage.setImageResource(imageId);
			}
		}
	}

	UserDictionary getDictionary() {
		return mDict;
	}

	// --------------------------------------------------------------------------------
	// ActivityのHooks
	// --------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogGuard.checkObjectDebug(this, "onCreate " + this.hashCode());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_dictionary);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);

		// Opened before the controller and views are set up so that the refresh at the end of
		// onCreate has data; onResume reopens it only after onPause has closed it.
		mDict = UserDictionary.open(this);
		mController = new DictionaryMenuActions(this);

		mStatus = (TextView) findViewById(R.id.UserWordsCount);
		mList = (ListView) findViewById(R.id.wordListView);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A plain click turns the page-relative position into a dictionary index and opens
				// the modify dialog (action 2).
				mSelectedIndex = position;
				if (DeviceUtils.isPassportBuild()) {
					mSelectedIndex += mPageIndex * 5000;
				}
				// 単語の修正
				performMenuAction(2);
			}
		});
		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				mSelectedIndex = position;
				if (DeviceUtils.isPassportBuild()) {
					mSelectedIndex += mPageIndex * 5000;
				}
				// Returning false lets the long click go on to open the context menu, which reads
				// the mSelectedIndex set here.
				return false;
			}
		});
		mList.setOnCreateContextMenuListener(this);

		if (savedInstanceState != null) {
		    // Restores the controller's own state, which onSaveInstanceState wrote into the
		    // bundle.
		    mController.restoreState(savedInstanceState);
		}

		if (DeviceUtils.isPassportBuild()) {
			mStorageImage = (ImageView) findViewById(R.id.dicStorage);
			mStorageImage.setImageResource(R.drawable.ic_udic_storage_rate_000);
			mStorageImage.setVisibility(View.VISIBLE);
			mPageInfo = (TextView)findViewById(R.id.PageInfo);
			mPageInfo.setVisibility(View.VISIBLE);
		}
		refresh();
	}

	@Override
	public void onStart() {
		super.onStart();
		// In legacy mode a sync-in-progress dialog fragment is shown over the list. It is looked
		// up by tag first so that recreation does not stack a second copy, and its dismissal
		// finishes the activity through onDismissed.
		if (CoreFactory.shouldUseLegacy(this)) {
			if (getSupportFragmentManager().findFragmentByTag("AtokDialogFragment") == null) {
				AtokDialogFragment.newInstance(getString(R.string.dialog_title_sync), getString(R.string.message_sync_executing_in_background), false)
			       .show(getSupportFragmentManager(), "AtokDialogFragment");
			}
		}
	}

	@Override
	protected void onResume() {
		LogGuard.checkObjectDebug(this, "onResume " + this.hashCode());
		super.onResume();
		// Reopens the dictionary that onPause closed; updateViews(true) then reloads the list and
		// scrolls to the top if its contents changed.
		if(mDict == null) {
			mDict = UserDictionary.open(this);
		}
		updateViews(true);
		// The application is marked ready while this screen is resumed and marked not ready again
		// in onPause.
		if (getApplicationContext() instanceof BaseAtok) {
			((BaseAtok)getApplicationContext()).markReady();
		}
	}

	@Override
	protected void onPause() {
		LogGuard.checkObjectDebug(this, "onPause " + this.hashCode());
		// Save and close on every pause.
		if(mDict != null) {
			mDict.saveEngine();
			mDict.close();
			// With mDict null, performMenuAction and the options menu treat the dictionary as
			// closed until onResume.
			mDict = null;
		}
		super.onPause();
		if (getApplicationContext() instanceof BaseAtok) {
			((BaseAtok)getApplicationContext()).markNotReady();
		}
	}

	@Override
	protected void onDestroy () {
		LogGuard.checkObjectDebug(this, "onDestroy " + this.hashCode());
		// onPause normally has already closed the dictionary, so this runs only when it is still
		// open.
		if(mDict != null) {
			mDict.saveEngine();
			mDict.close();
			mDict = null;
		}
		super.onDestroy();
		mList.setAdapter(null);
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		LogGuard.checkObjectDebug(this, "onSaveInstanceState " + this.hashCode());
		super.onSaveInstanceState(state);
		mController.saveState(state);
	}

	// --------------------------------------------------------------------------------
	// Contextメニューの実装
	// --------------------------------------------------------------------------------

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The long-click listener sets mSelectedIndex before this menu is built; no items are
		// added when that index yields no word.
		Word info = mDict.getRegistration(mSelectedIndex);
		if (info != null) {
			LinearLayout titleView = (LinearLayout)getLayoutInflater().inflate(R.layout.list_menu_item_layout, null);
			TextView title = (TextView)titleView.findViewById(R.id.alertTitle);
			title.setText(info.getText());
			menu.setHeaderView(titleView);
			MenuItem item;
			// Item id 3 maps to the delete confirmation in performMenuAction.
			item = menu.add(0, 3, 2, R.string.delete);
			item.setIcon(android.R.drawable.ic_menu_delete).setShortcut('3', 'D');
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return performMenuAction(item.getItemId());
	}

	// --------------------------------------------------------------------------------
	// オプションメニューの実装
	// --------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		LogGuard.checkObjectWarn(this, "onCreateOptionsMenu");
		boolean ret = false;
		menu.clear();

		// While the dictionary is closed no menu is offered, except on Android N and later in
		// multi-window mode, where a paused activity can still be visible; there the dictionary is
		// reopened.
		if(mDict == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				if (isInMultiWindowMode()) {
					mDict = UserDictionary.open(this);
				} else {
					return ret;
				}
			} else {
				return ret;
			}
		}

		MenuItem item;
		// Item ids are the action codes that performMenuAction switches on: 1 add, 6 delete all, 5
		// import, 4 export, and 7 and 8 for paging.
		item = menu.add(0, 1, 1, R.string.add);
		item.setIcon(android.R.drawable.ic_menu_add).setEnabled(true).setShortcut('1', 'n');
		item = menu.add(0, 6, 4, R.string.delete_all);
		item.setIcon(android.R.drawable.ic_menu_delete).setShortcut('4', 'a');
		item = menu.add(0, 5, 5, R.string.user_dic_import);
		item.setIcon(android.R.drawable.ic_menu_set_as).setShortcut('7', 'u');
		item = menu.add(0, 4, 6, R.string.user_dic_export);
		item.setIcon(android.R.drawable.ic_menu_save).setShortcut('8', 't');
		if (DeviceUtils.isPassportBuild()) {
			menu.add(0, 7, 7, R.string.prev_page);
			menu.add(0, 8, 8, R.string.next_page);
		}
		updateMenuItems(menu);

		ret = super.onCreateOptionsMenu(menu);
		return ret;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		LogGuard.checkObjectWarn(this, "onPrepareOptionsMenu");
		super.onPrepareOptionsMenu(menu);
		updateMenuItems(menu);
		return true;
	}

	private void updateMenuItems(Menu menu) {
		// Delete all and export need at least one listed word. On paged builds, previous is
		// enabled past the first page and next only before the last, so it stays off when
		// mPageCount is 0.
		boolean isValid = mList.getCount() > 0;
		menu.findItem(6).setEnabled(isValid);
		menu.findItem(4).setEnabled(isValid);
		if (DeviceUtils.isPassportBuild()) {
			menu.findItem(7).setEnabled(mPageIndex > 0);
			menu.findItem(8).setEnabled(!((mPageIndex + 1) >= mPageCount));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return performMenuAction(item.getItemId());
	}

	/**
	 * Runs the action for an id and returns whether it was handled. Nothing runs and false is
	 * returned while the dictionary is closed, and the paging actions return false at either end.
	 */
	boolean performMenuAction(int id) {
		boolean handled = false;

		if (mDict != null) {
			handled = true;
			switch (id) {
			// 単語の追加
			case 1:
                WordRegisterDialogFragment.newRegisterInstance().show(getSupportFragmentManager(), WordRegisterDialogFragment.TAG);
				break;

			// 単語の修正
			case 2:
				// Modify opens the dialog only when the selected index still yields a word.
				Word info = mDict.getRegistration(mSelectedIndex);
				if (info != null) {
					WordRegisterDialogFragment.newModifyInstance(mSelectedIndex, info).show(getSupportFragmentManager(), WordRegisterDialogFragment.TAG);
				}
			    break;

			// 単語の削除
			case 3:
                // Delete and delete all go through managed confirmation dialogs 14 and 13, which
                // onCreateDialog builds.
                showDialog(14);
			    break;

			// 全単語の削除
			case 6:
                showDialog(13);
			    break;

			// エクスポート
			case 4: {
                openFileChooser(false);
			    break;
			}

			// インポート
			case 5: {
                openFileChooser(true);
			    break;
			}

			// 前のページ
			case 7: {
	            handled = goToPreviousPage();
			    break;
			}

			// 次のページ
			case 8: {
	            handled = goToNextPage();
			    break;
			}

			default:
		        handled = false;
		        break;
			}
		}

		return handled;
	}

	private void openFileChooser(boolean isImport) {
		Intent intent = new Intent(getApplicationContext(), FileChooser.class);
		// Request code 0 marks an import file choice and 1 an export destination, matching the
		// cases in onActivityResult.
		int request = (!isImport) ? 1 : 0;
		intent.putExtra("action", isImport);
		intent.putExtra("filter", getResources().getStringArray(R.array.user_dic_filter));
		intent.putExtra("title", (isImport ? R.string.open_file : R.string.user_dic_select_export));
		startActivityForResult(intent, request);
	}

    // --------------------------------------------------------------------------------
	// エクスポート/インポートの開始
	// --------------------------------------------------------------------------------

	void startExportOrImport(boolean isMustExport) {
		// Export runs as a plain activity, while import is started for result with code 2 so that
		// its completion reloads the list; both take the controller's target path.
		Intent intent;
		intent = new Intent(getApplicationContext(), (isMustExport) ? Exporter.class : Importer.class);
		if (isMustExport) {
			intent.putExtra("target_file", mController.getTargetPath());
			startActivity(intent);
		} else {
			intent.putExtra("ignore_auto", mController.isIgnoreAutoWords());
			intent.putExtra("register", mController.isRegister());
			intent.putExtra("target_file", mController.getTargetPath());
			startActivityForResult(intent, 2);
		}
	}

	// --------------------------------------------------------------------------------
	// Intent出力による復帰処理
	// --------------------------------------------------------------------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		LogGuard.checkObjectDebug(this, "onAcitivityResult");

		switch (requestCode) {
		// インポートするファイルの選択
		case 0: {
			// The chosen import file is stored in the controller even if it does not exist, but
			// import settings dialog 15 opens only for an existing file.
			if (resultCode == Activity.RESULT_OK && intent != null) {
				final File file = FileUtils.fileFromUri(intent.getData());
				mController.setTargetFile(file);
				if (file != null && file.exists()) {
					showDialog(15);
				}
			}
			break;
		}

		// エクスポート先ファイルの選択
        case 1: {
            if (resultCode == Activity.RESULT_OK && intent != null) {
            	final File file = FileUtils.fileFromUri(intent.getData());
            	if (file != null) {
            		final String extension = FileUtils.extensionOf(file);
                    final File target;
                    // Any file whose extension is missing or not txt gets .txt appended to its
                    // full path, so an existing other extension stays in front of it.
                    if (extension == null || !extension.equals("txt")) {
                        target = new File(file.getPath() + ".txt");
                    } else {
                        target = file;
                    }
                    mController.setTargetFile(target);
                    showDialog(16);
            	}
            }
            break;
        }

		// インポートの完了
		case 2: {
			// After an import the dictionary is reopened if needed and the view returns to the
			// first page; Importer's finish always reports RESULT_OK.
			if (resultCode == Activity.RESULT_OK) {
				if(mDict == null) {
					mDict = UserDictionary.open(this);
				}
				mPageIndex = 0;
				updateViews(true);
			}
			break;
		}

		default:
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	// --------------------------------------------------------------------------------
	// ボタン処理
	// --------------------------------------------------------------------------------

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
            // Forward delete acts on the row that has keyboard focus. -1 means no row is selected,
            // and the key then falls through to false.
            int position = mList.getSelectedItemPosition();
            if (position > -1) {
                mSelectedIndex = position;
                if (DeviceUtils.isPassportBuild()) {
                    mSelectedIndex += mPageIndex * 5000;
                }
                return performMenuAction(3);
            }
        }
        return false;
	}

	// --------------------------------------------------------------------------------
	// ダイアログの作成/準備処理
	// --------------------------------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int id) {
		LogGuard.checkObjectDebug(this, "onCreateDialog : " + id);
		Dialog dialog = null;
		// Each dialog's positive button gets the controller's listener for that id, so the dialog
		// actions themselves live in DictionaryMenuActions.
		final DialogInterface.OnClickListener listener = mController.createClickListener(id);

		switch (id) {
		// 単語削除確認ダイアログ
		case 14: {
			dialog = AlertDialogs.create(this)
					    .setTitle(R.string.user_dic_dlg_title)
					    .setMessage(R.string.user_dic_alert_delete)
					    .setNegativeButton(R.string.no, null)
					    .setPositiveButton(R.string.yes, listener)
					    .create();
			break;
		}

		// 全単語削除確認ダイアログ
		case 13: {
			dialog = AlertDialogs.create(this)
					    .setTitle(R.string.user_dic_dlg_title)
					    .setMessage(R.string.user_dic_alert_delete_all)
					    .setNegativeButton(R.string.no, null)
					    .setPositiveButton(R.string.yes, listener)
					    .create();
			break;
		}

		// インポート設定ダイアログ
		case 15: {
			// The import and export dialogs inflate views with a FileName text, which
			// onPrepareDialog fills each time the dialog is shown.
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.dlg_import, null);
			dialog = AlertDialogs.create(this)
				    .setView(view)
				    .setTitle(R.string.user_dic_import)
				    .setPositiveButton(R.string.register, listener)
				    .setNegativeButton(R.string.cancel, null)
				    .create();
			break;
		}

		// エクスポート設定ダイアログ
		case 16: {
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.dlg_export, null);
			dialog = AlertDialogs.create(this)
					    .setView(view)
					    .setTitle(R.string.user_dic_export)
					    .setPositiveButton(R.string.execute, listener)
					    .setNegativeButton(R.string.cancel, null)
					    .create();
			break;
		}

		// 上書き確認ダイアログ
        case 17: {
        	// The overwrite message is also rebuilt in onPrepareDialog, because a managed dialog
        	// is created once and reused; only the prepare step sees a later target path.
        	String message = mController.getTargetPath()
				        		+ " " + getString(R.string.confirm_overwrite_post);
			dialog = AlertDialogs.create(this)
					    .setTitle(R.string.user_dic_dlg_title)
					    .setMessage(message)
					    .setPositiveButton(R.string.yes, listener)
					    .setNegativeButton(R.string.no, null)
					    .create();
            break;
        }

        // エラーダイアログ
        case 19: {
            // The error dialog gets no message here; onPrepareDialog sets the controller's current
            // error text on every show.
            dialog = AlertDialogs.create(this)
                        .setTitle(R.string.user_dic_dlg_title)
                        .setPositiveButton(R.string.ok, listener)
                        .create();
            break;
        }

        default:
        	dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		LogGuard.checkObjectDebug(this, "onPrepareDialog : " + id);
		super.onPrepareDialog(id, dialog);

		switch(id) {
		// インポート/エクスポート設定ダイアログの更新
		case 15:
		case 16: {
			TextView info = (TextView)dialog.findViewById(R.id.FileName);
			info.setText(mController.getTargetPath());
			break;
		}

		// 上書き確認ダイアログの更新
		case 17: {
			String message = mController.getTargetPath()
								+ " " + getString(R.string.confirm_overwrite_post);
			AlertDialog ctrl = (AlertDialog)dialog;
			ctrl.setMessage(message);
			break;
		}

        // エラーダイアログの更新
        case 19: {
			AlertDialog ctrl = (AlertDialog)dialog;
			ctrl.setMessage(mController.getErrorMessage());
            break;
        }
		}
	}

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onWordError(int id) {
        switch (id) {
            // The cooperation request shows its own view from WordRegisterDialogFragment; any
            // other id is used directly as the message string resource.
            case R.string.request_cooperation: {
                AlertDialogs.create(this)
                        .setTitle(R.string.request_cooperation)
                        .setView(WordRegisterDialogFragment.createCooperationView(this))
                        .setPositiveButton(R.string.close, null)
                        .show();
                break;
            }
            default:
                AlertDialogs.create(this)
                        .setTitle(R.string.word_reg_error_dlg)
                        .setMessage(id)
                        .setPositiveButton(R.string.ok, null)
                        .setCancelable(true)
                        .show();
        }
    }

    @Override
    public void onWordRegistered() {
    	// After a registration the dictionary is saved, closed and opened again, and refresh then
    	// reads from the reopened instance.
    	if(mDict != null) {
			mDict.saveEngine();
			mDict.close();
    	}
		mDict = UserDictionary.open(this);
		refresh();
    }

    @Override
    public void onWordDialogDismissed() {
        // 表示元と同じActivityなので何もしない
    }

	// --------------------------------------------------------------------------------
	// ページ処理
	// --------------------------------------------------------------------------------

	private boolean goToPreviousPage() {
		boolean res = true;
		// Paging returns false at the first or last page, so performMenuAction reports the item as
		// unhandled; otherwise the list reloads and scrolls to the top.
		if (mPageIndex > 0) {
			mPageIndex--;
			updateViews(true);
		} else {
			res = false;
		}
		return res;
	}

	private boolean goToNextPage() {
		boolean res = true;
		if ((mPageIndex + 1) < mPageCount) {
			mPageIndex++;
			updateViews(true);
		} else {
			res = false;
		}
		return res;
	}

    @Override
    public void onDismissed() {
        finish();
    }
}
