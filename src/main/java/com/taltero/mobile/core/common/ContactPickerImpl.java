/*
 * Turns the result of a system contact pick into a flat list of word candidates. createPickIntent
 * starts the pick over the contacts URI, and extractContacts queries the URI that comes back. For
 * each row it appends the display name, the postal addresses, the phone numbers (only when the row
 * flags one) and the emails, in that order. Each helper runs its own query keyed by the contact
 * id. Null values are skipped, duplicates are kept, and every cursor is closed in a finally block.
 */
package com.taltero.mobile.core.common;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * A ContactPicker which uses ContactsContract.
 */
public class ContactPickerImpl implements ContactPicker {
    @Override
    public Intent createPickIntent() {
        // The picked contact's URI comes back as the result intent's data, which extractContacts
        // reads.
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        return intent;
    }

    @Override
    public List<String> extractContacts(Activity context, Intent intent) {
        List<String> contacts = new ArrayList<String>();

        Cursor contactsCursor = null;

        try {
            contactsCursor = DeviceUtils.queryContent(context, intent.getData(), null,
                    null, null, null);

            // Each row appends to the same list, so entries from all rows accumulate in row order.
            while (contactsCursor.moveToNext()) {
                String contactId = contactsCursor.getString(
                        contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));

                // Get names.
                addDisplayName(contactsCursor, contacts);

                addPostalAddresses(context, contactId, contacts);

                // Get phone numbers.
                if (contactsCursor.getString(
                        contactsCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))
                        .equalsIgnoreCase("1")) {
                    addPhoneNumbers(context, contactId, contacts);
                }

                addEmails(context, contactId, contacts);
            }
        } finally {
            // The null check covers a query that throws before the cursor is assigned; the close
            // still runs if a helper throws mid-loop.
            if (contactsCursor != null) {
                contactsCursor.close();
            }
        }
        return contacts;
    }

    protected void addPostalAddresses(Activity context, String contactId, List<String> contacts) {
        Cursor postalCursor = null;
        try {
            // The selection is built by concatenating the id into "contact_id = <id>" with no
            // selection arguments; the email and phone helpers use the same pattern.
            postalCursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, "" +
                            ContactsContract.Data.CONTACT_ID +
                            " = " + contactId,
                    null, null);
            while (postalCursor.moveToNext()) {
                String address = postalCursor.getString(
                        postalCursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                if (address != null) {
                    contacts.add(address);
                }
            }
        } finally {
            if (postalCursor != null) {
                postalCursor.close();
            }
        }
    }

    protected void addEmails(Activity context, String contactId, List<String> contacts) {
        Cursor emailCursor = null;
        try {
            emailCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null, "" + ContactsContract.CommonDataKinds.Email.CONTACT_ID +
                            " = " + contactId, null, null);
            while (emailCursor.moveToNext()) {
                String email = emailCursor.getString(
                        emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                if (email != null) {
                    contacts.add(email);
                }
            }
        } finally {
            if (emailCursor != null) {
                emailCursor.close();
            }
        }
    }

    protected void addDisplayName(Cursor contactsCursor, List<String> contacts) {
        String displayName = contactsCursor.getString(
                contactsCursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
        if (displayName != null) {
            contacts.add(displayName);
        }
    }

    protected void addPhoneNumbers(Activity context, String contactId, List<String> contacts) {
        Cursor phoneCursor = null;
        try {
            phoneCursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID +
                            " = " + contactId,
                    null, null);
            while (phoneCursor.moveToNext()) {
                String phone = phoneCursor.getString(
                        phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                if (phone != null) {
                    contacts.add(phone);
                }
            }
        } finally {
            if (phoneCursor != null) {
                phoneCursor.close();
            }
        }
    }
}
