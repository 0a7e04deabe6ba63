/*
 * Shows the activities that accept a text-replace intent, with this app's own contact picker
 * first, starts the one the user picks for a result, and keeps the string it returns in the static
 * replaceResult before finishing. When started through open with an index, it skips the list and,
 * after a 500 ms delay, starts the entry at that position of the recently used history instead. In
 * one edition each start first waits for a confirm dialog, and the pending fields carry the choice
 * until onConfirmed. The history holds at most 20 entries in static fields shared by every
 * instance, and loadHistory and saveHistory keep it in default shared preferences. Static
 * editor-target fields record one editor's package and field id for later matching.
 */
package com.taltero.mobile.core.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;

import com.taltero.mobile.core.apptheme.ThemeStyle;
import com.taltero.mobile.core.dialog.ConfirmDialogFragment;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;
import com.taltero.mobile.core.view.IconTextAdapter;
import com.taltero.mobile.core.view.IconTextItem;
import com.welralin.atokmobile.service.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AtokDirect extends AppCompatActivity implements ContactPickerConfirmDialogFragment.ConfirmListener, ConfirmDialogFragment.ConfirmListener {

	/**
	 * Comes from the "replace_key" extra and is passed unchanged to whichever activity is started.
	 */
	private String replaceKey = null;
	/**
	 * Stays -1 unless the "index_key" extra is 0 or more, which selects the delayed history launch
	 * in onCreate instead of the list.
	 */
	int itemIndex = -1;
	
	/**
	 * A null package means no editor target is recorded; setEditorTarget and clearEditorTarget are
	 * the only writers.
	 */
	private static String editorPackage = null;
	private static int editorFieldId = -1;
	/**
	 * Set in onActivityResult to the returned string, or to null when the started activity gives
	 * no OK result.
	 */
	public static String replaceResult = null;
	private static final String contactPickerClassName = ContactPickerActivity.class.getName();
	
	/**
	 * Hold the arguments of launch while the confirm dialog is open, so onConfirmed can start the
	 * same choice.
	 */
	private String pendingReplace;
	private int pendingIndex;
	private boolean pendingFromHistory;

    /**
     * Icon and label pair that buildItems makes for each history entry that still resolves.
     */
    public class ActivityItem
    {
    	public Drawable icon;
    	public String   label;

    	public ActivityItem( Drawable ic, String lb )
    	{
    		icon  = ic;
    		label = lb;
    	}
    }

	// 「最近使ったしいたけモード」関連の情報
	
	/**
	 * 「最近使ったしいたけモード」の履歴情報のリスト
	 */
	static LinkedList<RecentEntry> history = new LinkedList<RecentEntry>();

	/**
	 * 「最近使ったしいたけモード」の履歴が変更されたかどうか
	 */
	static boolean historyChanged = false;
	
	/**
	 * 「最近使ったしいたけモード」用の履歴情報項目
	 */
	private class RecentEntry {
		private String packageName;
		private String className;
		
		RecentEntry(String packageName, String className) {
			this.packageName = packageName;
			this.className = className;
		}
		
		/**
		 * Joins package and class with no separator, in the same way as the keys of
		 * mapActivitiesByKey and the duplicate check in loadHistory, so the three can be compared;
		 * for example "a.b" and "a.b.C" give "a.ba.b.C".
		 */
		public String getKey() {
			return getPackageName() + getClassName();
		}
		
		public String getPackageName(){
			return packageName;
		}
		
		public String getClassName(){
			return className;
		}
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        if (DeviceUtils.isAppPassEdition()) {
            // 残っている確認ダイアログを消しておく
            dismissConfirmDialog();
        }

    	// ランチャ経由で呼び出されていないか確認する
		Intent drectIntent = getIntent();
		// The index is set by open; any value of 0 or more takes the branch below.
		itemIndex = drectIntent.getIntExtra("index_key", -1);
		replaceKey = drectIntent.getStringExtra("replace_key");
		
		if (itemIndex >= 0) {
			// The theme is set before super.onCreate so it applies to the window; this path sets
			// no layout.
			setTheme(R.style.Theme_ApplicationFullscreen);
			super.onCreate(savedInstanceState);
			// The timer thread is a daemon and only posts to handler, so launch runs on the thread
			// that created the activity, where dialogs and activity starts belong.
			timer = new Timer(true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							// Passing true makes the index count into the history, not into the
							// activity list.
							launch(replaceKey, itemIndex, true);
						}
					});
				}
			}, 500L);
			return;
		}
		
    	super.onCreate(savedInstanceState);
    	
    	// Window features must be requested before setContentView below.
    	requestWindowFeature(Window.FEATURE_LEFT_ICON);

        ThemeStyle current = ThemeStyle.current(this);
        setTheme(current.themeFor(3));
		
    	setContentView(R.layout.mushroom_list);

    	boolean isEnableSyncSettings = SyncPreferences.isSyncEnabled();

    	// The left icon depends on both the platform level and whether sync is enabled.
    	if (DeviceUtils.isBeforeIceCreamSandwich()) {
            setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
            		isEnableSyncSettings ? R.drawable.new_atokdirect_p : R.drawable.atokdirect_p);
    	} else {
            setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
    				isEnableSyncSettings ? R.drawable.new_atokdirect_n : R.drawable.atokdirect_n);
    	}
        
    	List<IconTextItem> items = new ArrayList<IconTextItem>();
    	// startReplace queries again and looks up the tapped position in the same order, so the
    	// adapter must keep the list order unchanged.
    	List<ActivityInfo> infoList = getReplaceActivities();
 
    	PackageManager pm = getPackageManager();
    	
        for (int idx = 0; idx < infoList.size(); ++idx)
        {
            ActivityInfo info = infoList.get(idx);
            
            items.add( new IconTextItem( info.loadIcon(pm), info.loadLabel(pm).toString() ) );
        }

    	IconTextAdapter icon_adapter = new IconTextAdapter(this, R.layout.icon_name_list_item, items);

        ListView listview = (ListView) findViewById(R.id.MushroomList);
    	listview.setAdapter(icon_adapter);

    	listview.setOnItemClickListener(
    		new AdapterView.OnItemClickListener() {
    			@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				AtokDirect.this.launch(replaceKey, position, false);
    			}
		});
	}

	/**
	 * 選択されたアプリを指定して開始する。
	 * 確認が必要な場合には確認ダイアログを表示する。
	 *
	 * @param intentAction 置換対象の文字列
	 * @param position 選択された項目の位置
	 * @param isrecentlyused 最近使ったしいたけモードかどうか
	 */
	private void launch(String intentAction, int position, boolean isrecentlyused) {
		// Outside that edition the choice starts at once; inside it, onConfirmed resumes the start
		// and onCancelled finishes the screen.
		if (DeviceUtils.isAppPassEdition()) {
			pendingReplace = intentAction;
			pendingIndex = position;
			pendingFromHistory = isrecentlyused;
			// Any earlier dialog with the same tag is closed first, so only one confirm dialog is
			// shown at a time.
			dismissConfirmDialog();
			ConfirmDialogFragment.newInstance(ConfirmDialogFragment.ConfirmType.APP).show(getSupportFragmentManager(), "ConfirmDialogFragment");
		} else {
			startReplace(intentAction, position, isrecentlyused);
		}
	}

	/**
	 * The tag lookup matches the tag used in launch and onCreate.
	 */
	private void dismissConfirmDialog() {
		Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag("ConfirmDialogFragment");
		if (dialogFragment instanceof DialogFragment) {
			((DialogFragment) dialogFragment).dismiss();
		}
	}

	/**
	 * 確認されたので、選択されたアプリを開始する。
	 */
	@Override
	public void onConfirmed() {
		startReplace(pendingReplace, pendingIndex, pendingFromHistory);
	}

	/**
	 * 取り消されたら、この画面を即終了する。
	 */
	@Override
	public void onCancelled() {
		finish();
	}

	/**
	 * 選択されたアプリを指定して開始する。
	 *
	 * @param intentAction 置換対象の文字列
	 * @param position 選択された項目の位置
	 * @param isrecentlyused 最近使ったしいたけモードかどうか
	 */
	private void startReplace(String intentAction, int position, boolean isrecentlyused) {
		
		Intent callIntent = createReplaceIntent();
		callIntent.putExtra("replace_key", intentAction);

	    if (position >= 0) {
		// Only a choice from the list is recorded in the history; starting from the history leaves
		// its order alone, so index 2 starts the third entry without moving it to the front.
		if (!isrecentlyused) {
		    List<ActivityInfo> infoList = getReplaceActivities();
		    
		    if (position < infoList.size()) {
			ActivityInfo info = infoList.get(position);
			callIntent.setClassName( info.packageName, info.name );
			addHistory( info.packageName, info.name );
		    }
		} else {
		    if (position < history.size()) {
			RecentEntry entry = history.get(position);
			callIntent.setClassName(entry.getPackageName(), entry.getClassName());
		    }
		}
	    }
	    
	    // A position past the history or the list (changed since, or a history not loaded in this
	    // process) selects nothing to start.
	    if (callIntent.getComponent() == null) {
		finish();
		return;
	    }
	    String compName = callIntent.getComponent().getClassName();
	    // The consent dialog appears before the contact picker only while its preference still
	    // says to show it. Its answer arrives in onContactPickerConfirmed or onDeclined.
	    if ( DeviceUtils.isAnyKnownEdition() && contactPickerClassName.equals(compName)
		    && ContactPickerConfirmDialogFragment.shouldShowConfirm(getApplicationContext())) {
		new ContactPickerConfirmDialogFragment().show(getSupportFragmentManager(), "ContactPickerConfirmDialogFragment");
	    } else {
		// Request code 1 is the only one that onActivityResult accepts as a result.
		startActivityForResult(callIntent, 1);
	    }
	}
	
	/**
	 * 連絡先選択の前に説明を見せて同意を得たら、連絡先選択画面を開く
	 */
	@Override
	public void onContactPickerConfirmed() {
	    // Starts the picker by explicit class, bypassing startReplace so the consent dialog is not
	    // shown again, and without the replace_key extra.
	    Intent callIntent = new Intent(this, ContactPickerActivity.class);
	    startActivityForResult(callIntent, 1);
	}
	
	/**
	 * 連絡先選択の前に説明を見せて同意されなかったら、元の画面に戻る。
	 */
	@Override
	public void onDeclined() {
	    finish();
	}
	
	/**
	 * Leaves the history with the contact picker as its only entry and marks it changed so
	 * saveHistory writes it.
	 */
	private void resetHistory(Context con) {
    	history.clear();
    	
    	addHistory(con.getPackageName(), contactPickerClassName);
    	historyChanged = true;
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// Only request code 1 with RESULT_OK yields a string; every other outcome clears
    	// replaceResult, and the screen finishes in each case, so it serves one replacement only.
    	if (requestCode == 1 && resultCode == RESULT_OK) {
    		replaceResult = data.getStringExtra( "replace_key" );
    	}
    	else
    	{
    		replaceResult = null;
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);    	

    	finish();
	}
	
	/**
	 * Static so that queryActivities can build the same action and category without an instance.
	 */
	static Intent createReplaceIntent() {
    	Intent replaceIntent = new Intent();
    	replaceIntent.setAction("com.adamrocker.android.simeji.ACTION_INTERCEPT");
    	replaceIntent.addCategory("com.adamrocker.android.simeji.REPLACE");
		return replaceIntent;
	}
    
    /**
     * 第一引数のContextを使って置換用のIntentを処理できるActivityを列挙する。
     * @param con アクティビティを取得するための起点となるContext
     * @return 置換用のIntentを処理できるActivityのリスト
     */
    public static List<ActivityInfo> queryActivities(Context con) {
    	PackageManager pm = con.getPackageManager();
    	
    	List<ResolveInfo> resolvedList = pm.queryIntentActivities(createReplaceIntent(), 0);
    	
    	List<ActivityInfo> finalList = new ArrayList<ActivityInfo>();
    	
    	// This app's picker is added at index 0 when the package manager knows it; if lookup fails
    	// the list holds only the resolved activities, in the order returned.
    	try
        {
        	ComponentName compName = new ComponentName(con.getPackageName(), contactPickerClassName);
		finalList.add( pm.getActivityInfo( compName, 0 ) );
	    
        }
        catch ( PackageManager.NameNotFoundException e )
        {
        	// 見つからなければ候補に加えない
        }
    	
        for ( ResolveInfo reso : resolvedList )
        {
            finalList.add( reso.activityInfo );
        }
        
        return finalList;
    }
    
    public List<ActivityInfo> getReplaceActivities() {
    	return queryActivities(this);
    }
    
    public HashMap<String,ActivityInfo> mapActivitiesByKey(Context con) {
    	HashMap<String,ActivityInfo> map = new HashMap<String,ActivityInfo>();
    	List<ActivityInfo> list = queryActivities(con);
    	
    	// Keys match RecentEntry.getKey; a later activity with the same key replaces an earlier
    	// one.
    	for (int c = 0; c < list.size(); c++) {
    		map.put(list.get(c).packageName+list.get(c).name, list.get(c));
    	}
    	
    	return map;
    }
    
    /**
     * Items come out in history order; history entries whose key no longer resolves are skipped
     * and gathered for removal after the first loop, so that loop does not shrink the list it is
     * indexing.
     */
    public List<ActivityItem> buildItems(Context con, int place) {
    	List<ActivityItem> items = new ArrayList<ActivityItem>();
    	PackageManager pm = con.getPackageManager();
    	
    	HashMap<String,ActivityInfo> activities = mapActivitiesByKey(con);
    	List<String> removeList = new ArrayList<String>();
        
    	for (int c = 0; c < history.size(); c++) {
    		String key = history.get(c).getKey();
    		
    		if (!activities.containsKey(key)) {
    			removeList.add(key);
    			continue;
    		}
    		
    		ActivityInfo info = activities.get(key);
    		items.add( new ActivityItem( info.loadIcon(pm), info.loadLabel(pm).toString() ) );
    	}
    	
    	for (String key : removeList) {
    		for (int c = 0; c < history.size(); c++) {
    			if (history.get(c).getKey().equals(key)) {
    				history.remove(c);
    			}
    		}
    	}
    	
    	return items;
    }
    
    public void open(ContextWrapper con, String replaceKey, int index) {
    	// Starting from the application context needs FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP reuses an
    	// instance already at the top of the task.
    	Intent replace = new Intent(con.getApplicationContext(), AtokDirect.class);
    	replace.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		 // 呼び出し元のIntentに代替アプリからのreplaceKeyとindexを継承する
    	replace.putExtra("replace_key", replaceKey);
    	replace.putExtra("index_key", index);
    	    	
    	con.startActivity(replace);
    }
    
    /**
     * Reads slots 0 to 19 and keeps a slot only when both its package and class strings exist,
     * keeping the first of any duplicate key and closing gaps; slots A, missing class, A again, B
     * give the history A, B.
     */
    public void loadHistory(Context con) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( con.getApplicationContext() );
    	
    	if (prefs != null) {
    		history.clear();
    		
    		String prefix = con.getString(R.string.pref_mushroom_history_pkg);
    		String prefix2 = con.getString(R.string.pref_mushroom_history_cls);
    		HashMap<String,Object> duplicates = new HashMap<String,Object>();
    		StringBuilder sb = new StringBuilder();
    		
    		for (int c = 0; c < 20; c++) {
    			String packageName = prefs.getString(prefix+Integer.toString(c), null);
    			if (packageName != null) {
    				String className = prefs.getString(prefix2+Integer.toString(c), null);
    				
    				if (className != null) {
    					sb.setLength(0);
    					sb.append(packageName).append(className);
    					
    					// 重複エントリを弾く
    					if (!duplicates.containsKey(sb.toString())) {
        					history.add(new RecentEntry(packageName, className));
        					duplicates.put(sb.toString(), null);
    					}
    				}
    			}
    		}
    		
    		// 履歴が空の場合
    		if (history.isEmpty()) {
    			// An empty result puts the contact picker back as the only entry.
    			resetHistory(con);
    		}
    	}
    }
    
    public void saveHistory(Context con) {
    	
    	// Nothing is written unless the history changed since the last save.
    	if (historyChanged) {
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( con.getApplicationContext() );
	    	
	    	if (prefs != null) {
	    		SharedPreferences.Editor editor = prefs.edit();
	    		
	    		String prefix = con.getString(R.string.pref_mushroom_history_pkg);
	    		String prefix2 = con.getString(R.string.pref_mushroom_history_cls);
	    		int used = history.size();
	    		
	    		// Slots past the current size are removed, so entries of a longer earlier history
	    		// do not come back on the next load.
	    		for (int c = 0; c < 20; c++) {
	    			if (c < used) {
	    				RecentEntry stored = history.get(c);
	    				
	    				editor.putString(prefix+Integer.toString(c), stored.getPackageName());
	    				editor.putString(prefix2+Integer.toString(c), stored.getClassName());
	    			} else {
	    				editor.remove(prefix+Integer.toString(c));
	    				editor.remove(prefix2+Integer.toString(c));
	    			}
	    		}
	    		
	    		// commit writes synchronously before the flag is cleared.
	    		editor.commit();
	    		
	    		historyChanged = false;
	    	}
    	}
    }
    
    /**
     * 選択したしいたけモードのエントリを「最近使ったしいたけモード」の履歴に追加する。
     * 
     * このメソッドで最大エントリ数を上回る履歴エントリは削除されて切り捨てられる。
     */
    private void addHistory(String packageName, String className) {
    	RecentEntry stored = new RecentEntry(packageName, className);

    	int used = history.size();
    	int c = 0;
    	
    	while (c < used) {
    		// Matches by class name alone, whatever the package, and removes only the first match;
    		// adding B to A, B, C gives B, A, C.
    		if (history.get(c).getClassName().equals(stored.getClassName())) {
    			history.remove(c);
    			break;
    		}
    		
    		c++;
    	}
    	
    	history.addFirst(stored);
    	
    	// Keeps the 20-entry limit that loadHistory and saveHistory also use, dropping the oldest
    	// entry.
    	if (history.size() > 20) {
    		history.removeLast();
    	}
    	
    	historyChanged = true;
    }
    
    private Timer timer = null;
    /**
     * Bound to the thread that constructs the activity, which is where the timer task posts
     * launch.
     */
    private Handler handler = new Handler();
    
    public static void clearEditorTarget()
    {
    	editorPackage = null;
    	editorFieldId = -1;
    }
    
    public static void setEditorTarget( EditorInfo ei )
    {
    	editorPackage = ei.packageName;
    	editorFieldId = ei.fieldId;
    }
    
    public static boolean hasEditorTarget()
    {
    	return editorPackage != null;
    }
    
    public static boolean matchesEditorTarget( EditorInfo ei )
    {
    	// Needs a recorded target, the same field id and a package equal when case is ignored; a
    	// null package in ei never matches.
    	return hasEditorTarget() && editorFieldId == ei.fieldId && editorPackage.equalsIgnoreCase( ei.packageName );
    }
}
