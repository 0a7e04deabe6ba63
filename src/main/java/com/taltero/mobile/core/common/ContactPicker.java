package com.taltero.mobile.core.common;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * Keeps building the pick request apart from turning its result into word candidates.
 */
public interface ContactPicker {
    /**
     * Creates an {@link Intent} to pick a contact.
     * @return an Intent to run an activity
     */
    Intent createPickIntent();

    /**
     * Extracts word candidates of the picked contact.
     * @param context the calling activity
     * @param intent the result of the pick activity
     * @return the extracted words
     */
    List<String> extractContacts(Activity context, Intent intent);
}
