/*
 * Builds the list offered by the "add hidden" menu: each string named in hiddenResIds whose key is
 * not yet an entry in the adapter, kept in array order.
 */
package com.taltero.mobile.core.debug;

import android.content.res.Resources;

import java.util.ArrayList;

final class DebugKeyFilter {
    private static final int[] hiddenResIds = {
    };

    static String[] filterHidden(DebugEntryAdapter adapter) {
        Resources resources = adapter.getContext().getResources();
        ArrayList<String> hiddenKeys = new ArrayList<>();
        for (int i = 0; i < hiddenResIds.length; i++) {
            hiddenKeys.add(resources.getString(hiddenResIds[i]));
        }

        // Scans every entry for each listed key and drops the key on its first match, so only
        // absent keys remain.
        for (int i = 0; i < hiddenResIds.length; i++) {
            String key = resources.getString(hiddenResIds[i]);
            for (int j = 0; j < adapter.getCount(); j++) {
                DebugPreference entry= adapter.getItem(j);
                if (key.equals(entry.key)) {
                    hiddenKeys.remove(key);
                    break;
                }
            }
        }

        return hiddenKeys.toArray(new String[0]);
    }
}
