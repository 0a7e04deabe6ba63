/*
 * Settings screen that lists the selected dictionaries and lets the user remove, reorder or
 * inspect them, open the screen that adds dictionaries, or search a store. Each resume rebuilds
 * the list from the service's name slots, keeping only names that still match a provider with a
 * non-empty label, and saves the filtered list back. A long press records the row index and opens
 * the menu dialog, whose chosen id comes back through onMenuItemSelected. That method edits
 * installedPackages, saves it and rebuilds the list.
 */
package com.taltero.mobile.core.dldic;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.service.BaseAtokControlPanel;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

import java.util.ArrayList;
import java.util.List;

public final class DownloadDictionarySettings extends Fragment implements
        View.OnClickListener, DownloadDictionaryMenuDialogFragment.OnMenuItemSelectedListener {

    /**
     * Chosen once at class load from an edition check in DeviceUtils; the search button opens this
     * URI.
     */
    public static final String storeUrl =
            DeviceUtils.isAmazonEdition() ? "amzn://apps/android?s=com.example.imekeyboard"
                    : "market://search?q=com.example.imekeyboard.dldic";

    private Button addButton;

    private Button searchButton;

    private TextView messageView;

    /**
     * Parallel to installedPackages, so both lists are indexed by selectedIndex.
     */
    private List<String> labels;

    private List<String> installedPackages;

    /**
     * Row position from the last long press; onMenuItemSelected uses it, so it must still match
     * the lists when the menu answers.
     */
    private int selectedIndex;

    public static DownloadDictionarySettings newInstance() {
        DownloadDictionarySettings settings = new DownloadDictionarySettings();
        return settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dldic_settings, null);

        messageView = (TextView) view.findViewById(R.id.text);
        // The message shows the slot count, which is the length of the service's key array.
        messageView.setText(getString(R.string.dldic_settings_message,
                new Object[] { DownloadDictionaryService.prefKeys.length }));

        addButton = (Button) view.findViewById(R.id.add);
        addButton.setOnClickListener(this);

        searchButton = (Button) view.findViewById(R.id.search);
        // On editions where isStoreSupported is false the search button is hidden and gets no
        // click listener.
        if (isStoreSupported() == false) {
            searchButton.setVisibility(View.GONE);
        } else {
            if (DeviceUtils.isIceCreamSandwichOrLater()) {
                searchButton.setAllCaps(false);
            }
            searchButton.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses any open item menu, since onResume rebuilds the lists and the stored index may
        // no longer point at the same row.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("DownloadDictionaryMenuDialogFragment");
        if (fragment instanceof DownloadDictionaryMenuDialogFragment) {
            DownloadDictionaryMenuDialogFragment d = (DownloadDictionaryMenuDialogFragment) fragment;
            d.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshDictionaryList();
    }

    private void refreshDictionaryList() {
        installedPackages = new ArrayList<String>();
        labels = new ArrayList<String>();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1);
        // The provider list is loaded once and searched for each selected name.
        List<ProviderInfo> list = DicInfoLoader.listProviders(getActivity());
        for (String name : DownloadDictionaryService.loadDictionaryNames(getActivity())) {
            String label = "";
            for (ProviderInfo item : list) {
                if (name.equals(item.className)) {
                    label = item.label;
                    break;
                }
            }
            // Names whose provider is gone, or whose label is empty, are dropped from the screen
            // and from the saved list.
            if (!"".equals(label)) {
                adapter.add(label);
                labels.add(label);
                installedPackages.add(name);
            }
        }
        if (labels.size() == 0) {
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
        // Returns true only when the filtered list differs from the slots, for example after an
        // uninstall, which triggers the removal toast and a sync by the running input method
        // service.
        if (DownloadDictionaryService.saveDictionaryNames(getActivity(), installedPackages)) {
            Toast.makeText(getActivity(), getString(R.string.dldic_remove_message), Toast.LENGTH_SHORT).show();
            BaseAtokInputMethodService imeService = BaseAtokInputMethodService.getInstance();
            if (null != imeService) {
                imeService.syncDictionaries();
            }
        }
        // The title shows usage, such as "(3/10)" with three dictionaries in ten slots.
        getActivity().setTitle(getString(R.string.dldic_settings_label) + " (" + labels.size()
                + "/" + DownloadDictionaryService.prefKeys.length + ")");
        ListView view = (ListView) getActivity().findViewById(android.R.id.list);
        view.setAdapter(adapter);
        view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                selectedIndex = position;
                showItemMenu();
                return true;
            }
        });
    }

    /**
     * Ids: 1 delete, 2 move up (not on the first row), 3 move down (not on the last row), 4
     * details.
     */
    public void showItemMenu() {
        ArrayList<String> menuNames = new ArrayList<String>();
        ArrayList<Integer> menuItems = new ArrayList<Integer>();
        String label = labels.get(selectedIndex);

        menuItems.add(1);
        menuNames.add(getString(R.string.dldic_settings_menu_delete));

        if (selectedIndex != 0) {
            menuItems.add(2);
            menuNames.add(getString(R.string.dldic_settings_menu_up));
        }

        if (selectedIndex != labels.size() - 1) {
            menuItems.add(3);
            menuNames.add(getString(R.string.dldic_settings_menu_down));
        }

        menuItems.add(4);
        menuNames.add(getString(R.string.dldic_settings_menu_details));

        // The tag check prevents a second menu when one is already showing.
        if (getActivity().getSupportFragmentManager().findFragmentByTag("DownloadDictionaryMenuDialogFragment") == null) {
            DownloadDictionaryMenuDialogFragment menu =
                    DownloadDictionaryMenuDialogFragment.newInstance(
                            this, label, menuNames, menuItems);
            menu.show(getActivity().getSupportFragmentManager(), "DownloadDictionaryMenuDialogFragment");
        }
    }

    @Override
    public void onMenuItemSelected(int itemId) {
        String packageName = installedPackages.get(selectedIndex);
        boolean isChanged = false;
        switch (itemId) {
        case 1:
            installedPackages.remove(selectedIndex);
            isChanged = true;
            break;
        case 2:
            installedPackages.remove(selectedIndex);
            installedPackages.add(selectedIndex - 1, packageName);
            isChanged = true;
            break;
        case 3:
            // Inserting at index+2 before removing moves the entry down one place; [A, B, C] with
            // index 0 becomes [A, B, A, C], then [B, A, C].
            installedPackages.add(selectedIndex + 2, packageName);
            installedPackages.remove(selectedIndex);
            isChanged = true;
            break;

        // Details edits nothing, so isChanged stays false and nothing is saved.
        case 4:
            if (getActivity() instanceof BaseAtokControlPanel) {
                ((BaseAtokControlPanel) getActivity()).showFragment(
                        DownloadDictionaryDetails.newInstance(packageName),
                        "DownloadDictionaryDetails");
            }
            break;
        default:
            break;
        }
        // Saving returns false when the list is unchanged, so the input method service is only
        // asked to sync after a real change.
        if (isChanged && DownloadDictionaryService.saveDictionaryNames(getActivity(), installedPackages)) {
            BaseAtokInputMethodService imeService = BaseAtokInputMethodService.getInstance();
            if (null != imeService) {
                imeService.syncDictionaries();
            }
        }
        refreshDictionaryList();
    }

    @Override
    public void onClick(View v) {
        if (v == addButton) {
            if (getActivity() instanceof BaseAtokControlPanel) {
                ((BaseAtokControlPanel) getActivity()).showFragment(
                        DownloadDictionaryList.newInstance(),
                        "DownloadDictionaryList");
            }
        } else if (v == searchButton) {
            // Checked again on click; if no activity can handle the URI, a toast is shown instead.
            if (isStoreSupported()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(
                            getActivity(),
                            getString(R.string.dldic_not_exist_market_message),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The store is offered except on the three editions that DeviceUtils reports here.
     */
    private boolean isStoreSupported() {
        return !DeviceUtils.isSmartPassEdition()
                && !DeviceUtils.isAppPassEdition()
                && !DeviceUtils.isSugotokuEdition();
    }
}
