/*
 * Turns each selected ContactsBean into a row showing its name and phone; the contacts come in
 * through MBaseAdapter's setItems or addItems, and the list calls getView for each visible row.
 */
package com.bravario.car.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.model.bean.ContactsBean;

/**
 * Rows of the contacts a user asked to confirm the membership, each with its name and phone.
 */
public class AdapterSelectedVipContacts extends MBaseAdapter<ContactsBean> {

    public AdapterSelectedVipContacts(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when none is recycled; the texts are set on every call, because a
        // reused row still shows its earlier contact.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_selected_vip_contacts, null);
        }
        ContactsBean contacts = getItem(position);
        ((TextView) convertView.findViewById(R.id.txt_selected_vip_contacts)).setText(contacts.getName());
        ((TextView) convertView.findViewById(R.id.txt_vip_contacts_phone)).setText(contacts.getPhone());
        return convertView;
    }
}
