/*
 * Queries the phone-number table of the contacts provider for each number and its display name,
 * and builds a ContactsBean from every row. A failed or refused query gives null, while an address
 * book with no numbers gives an empty list, so callers can tell the two apart.
 */
package com.bravario.car.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.bravario.car.model.bean.ContactsBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone's address book.
 */
public class ContactsUtils {

    private static final String TAG = "ContactsUtils";

    /**
     * One ContactsBean per phone number, so a contact with two numbers gives two. Spaces and
     * dashes are taken out of the number, "138 0000-0000" gives "13800000000". Returns null when
     * the contacts cannot be read, e.g. without the READ_CONTACTS permission.
     */
    public static List<ContactsBean> getPhoneContracts(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER };
        Cursor cursor;
        try {
            cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection, null, null, null);
        } catch (SecurityException e) {
            LogUtil.e(TAG, "getPhoneContracts met an error:" + e);
            return null;
        }
        if (cursor == null) {
            return null;
        }

        List<ContactsBean> contactses = new ArrayList<ContactsBean>();
        try {
            while (cursor.moveToNext()) {
                // Columns are read by index in projection order: 0 is the display name and 1 is
                // the number.
                String name = cursor.getString(0);
                String number = cursor.getString(1);
                number = number.replace(" ", "").replace("-", "");
                // There is no de-duplication: the same number saved twice gives two beans.
                contactses.add(new ContactsBean(name, number));
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            cursor.close();
        }
        return contactses;
    }
}
