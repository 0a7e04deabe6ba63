/*
 * Lists the dictionaries available for download, sorted by provider class name, and tracks which
 * ones are already added. Every resume rebuilds the lists: class names and labels are parallel by
 * list position, and installed names hold the saved dictionaries that still have a provider. Saved
 * entries without a provider are dropped, and the title is set to installed/total. A tap adds the
 * dictionary after duplicate and capacity checks, saves it and syncs the running input method. A
 * long press opens a menu whose only item shows DownloadDictionaryDetails; selectedPosition
 * carries the chosen row from the listener to the handler.
 */
package com.taltero.mobile.core.dldic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.taltero.mobile.core.service.BaseAtokControlPanel;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public final class DownloadDictionaryList extends Fragment implements
        DownloadDictionaryMenuDialogFragment.OnMenuItemSelectedListener {
    private List<String> dictionaryNames;   // 実際に辞書配信で使用するパッケージ名
    private List<String> displayNames;      // ListViewとMenuに表示するラベル名
    private List<String> installedNames;    // 追加済みの辞書パッケージ名
    private int selectedPosition;           // 現在選択されている項目の位置

    public static DownloadDictionaryList newInstance() {
        return new DownloadDictionaryList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dldic_list, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the menu on pause so it is not left showing while populateList rebuilds the
        // lists on resume.
        Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag("DownloadDictionaryMenuDialogFragment");
        if (f instanceof DownloadDictionaryMenuDialogFragment) {
            ((DownloadDictionaryMenuDialogFragment)f).dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on each resume, so added or removed dictionaries show up when returning from
        // other screens.
        populateList();
    }

    /**
     * 辞書配信で使用できる辞書パッケージのリストを構築して表示する
     */
    private void populateList() {
        dictionaryNames = new ArrayList<String>();
        displayNames = new ArrayList<String>();
        installedNames = new ArrayList<String>();

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);

        // Sorting before the loop below keeps index i of the adapter, displayNames and
        // dictionaryNames pointing at the same provider.
        List<ProviderInfo> providerInfoList = DicInfoLoader.listProviders(getActivity());
        //パッケージ名でソートする
        Collections.sort(providerInfoList, new Comparator<ProviderInfo>() {

            @Override
            public int compare(ProviderInfo lhs, ProviderInfo rhs) {
                return compareByName(lhs, rhs);
            }

            public int compareByName(ProviderInfo lhs, ProviderInfo rhs) {
                // Plain String.compareTo, so the ordering is lexical and case-sensitive.
                return lhs.className.compareTo(rhs.className);
            }

        });
        for (ProviderInfo providerInfo: providerInfoList) {
            adapter.add(providerInfo.label);
            displayNames.add(providerInfo.label);
            dictionaryNames.add(providerInfo.className);
        }

        // 追加済み辞書リストをロード
        List<String> diskSet = DownloadDictionaryService.loadDictionaryNames(getActivity());
        // diskSetの中にdictionaryNamesが含まれていれば追加済み辞書
        for (String name: diskSet) {
            // A saved name is kept only if some provider has the same class name, and kept names
            // stay in their saved order.
            for (ProviderInfo providerInfo: providerInfoList) {
                if (name.equals(providerInfo.className)) {
                    installedNames.add(name);
                }
            }
        }

        // 廃止辞書があれば、ロード辞書リストから削除する
        if (DownloadDictionaryService.saveDictionaryNames(getActivity(), installedNames)) {
            Toast.makeText(getActivity(), getString(R.string.dldic_remove_message), Toast.LENGTH_SHORT).show();
            // getInstance can return null, in which case the sync is skipped.
            BaseAtokInputMethodService inputMethod = BaseAtokInputMethodService.getInstance();
            if (null != inputMethod) {
                inputMethod.syncDictionaries();
            }
        }

        // For example, 2 installed out of 5 available gives a title of the list label followed by
        // " (2/5)".
        getActivity().setTitle(getString(R.string.dldic_list_label) + " (" + installedNames.size() + "/" + displayNames.size() + ")");

        // The ListView is found through the activity's view hierarchy, so this needs the
        // fragment's view attached, which holds by onResume.
        ListView listView = (ListView)getActivity().findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                addDictionary();
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                showMenu();
                // Returning true consumes the long press, so the click listener does not also add
                // the dictionary.
                return true;
            }
        });
    }

    /**
     * Menu id 1 is the one onMenuItemSelected handles. The dialog is shown only if none with this
     * tag exists, so repeated long presses don't stack dialogs.
     */
    public void showMenu() {
        ArrayList<String> menuItems = new ArrayList<String>();
        ArrayList<Integer> menuIds = new ArrayList<Integer>();
        String name = displayNames.get(selectedPosition);

        // 詳細表示メニューを追加
        menuIds.add(1);
        menuItems.add(getString(R.string.dldic_settings_menu_details));

        Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag(
                "DownloadDictionaryMenuDialogFragment");
        if (null == f) {
            DownloadDictionaryMenuDialogFragment.newInstance(this, name, menuItems, menuIds)
                    .show(getActivity().getSupportFragmentManager(), "DownloadDictionaryMenuDialogFragment");
        }
    }

    @Override
    public void onMenuItemSelected(int menuId) {
        switch (menuId) {
            case 1:
                // Passes the provider class name, not the label, because DownloadDictionaryDetails
                // downloads by that name.
                String name = dictionaryNames.get(selectedPosition);

                if (getActivity() instanceof BaseAtokControlPanel) {
                    ((BaseAtokControlPanel)getActivity()).showFragment(
                            DownloadDictionaryDetails.newInstance(name),
                            "DownloadDictionaryDetails");
                }
                break;
        }
    }

    /**
     * Listview上で選択済みの辞書を追加する
     */
    private void addDictionary() {
        // Checks run in order: already added, then the capacity limit, which is the length of
        // prefKeys; for example, with 3 keys and 3 installed, the max error is shown.
        if (installedNames.contains(dictionaryNames.get(selectedPosition))) {
            Toast.makeText(
                    getActivity(),
                    this.getString(R.string.dldic_already_exist_message),
                    Toast.LENGTH_SHORT
            ).show();
        } else if (installedNames.size() >= DownloadDictionaryService.prefKeys.length) {
            Toast.makeText(
                    getActivity(),
                    this.getString(R.string.dldic_max_error_message),
                    Toast.LENGTH_SHORT
            ).show();
        } else {
            // The new name is appended to the end of the saved list.
            installedNames.add(dictionaryNames.get(selectedPosition));

            if (DownloadDictionaryService.saveDictionaryNames(getActivity(), installedNames)) {
                BaseAtokInputMethodService inputMethod = BaseAtokInputMethodService.getInstance();
                if (null != inputMethod) {
                    inputMethod.syncDictionaries();
                }
            }

            // Returns to the previous screen after adding, whether or not the save reported a
            // change.
            if (getActivity() instanceof BaseAtokControlPanel) {
                ((BaseAtokControlPanel)getActivity()).popBackStack();
            }
        }
    }
}
