package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Reads single values from the device's contacts.
 */
public class ContactLookup {

    private static String first(Context context, Uri uri, String column, String selection, String[] args) {
        // Only the one column is fetched, so it is read at index 0.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection, args, null);
        // ContentResolver.query can return null. That is reported the same as no match.
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row is read. No sort order is given, so with several matches the
            // provider's order decides.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // Closed on every path, including exceptions from the read.
            cursor.close();
        }
    }

    /** The contact's first email address, or null. */
    public static String getEmail(Context context, long contactId) {
        return first(context, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)});
    }

    /** The contact's first phone number, or null. */
    public static String getPhoneNumber(Context context, long contactId) {
        return first(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)});
    }

    /** The name of the contact with this number, or null when it is unknown. */
    public static String getDisplayName(Context context, String number) {
        // Encoded because the number becomes a path segment. Characters such as "#" or "/" would
        // otherwise change the URI.
        return first(context, Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                ContactsContract.PhoneLookup.DISPLAY_NAME, null, null);
    }

    /** The photo of the contact with this number, or null when it is unknown or has none. */
    public static Uri getPhotoUri(Context context, String number) {
        String photo = first(context, Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number)), ContactsContract.PhoneLookup.PHOTO_URI, null, null);
        // A contact with no photo value also yields null.
        return photo == null ? null : Uri.parse(photo);
    }
}
