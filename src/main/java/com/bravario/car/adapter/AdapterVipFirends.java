/*
 * Lets the user mark up to three contacts from a list, each row showing a name, a phone number and
 * a toggle. The chosen state lives on each ContactsBean, while the adapter's count tracks how many
 * have been turned on through its toggles. Every change calls notifyDataSetChanged so the toggles
 * redraw.
 */
package com.bravario.car.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.model.bean.ContactsBean;

public class AdapterVipFirends extends MBaseAdapter<ContactsBean> {
    /**
     * Starts at 0 and is changed only by the click handler, so contacts handed in already selected
     * are not included in it.
     */
    private int count = 0;

    public AdapterVipFirends(Context mContext) {
        super(mContext);
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.item_vip_friends, null);
            viewHolder = new ViewHolder();
            viewHolder.txtPhone = (TextView) view.findViewById(R.id.tv_phone);
            viewHolder.txtName = (TextView) view.findViewById(R.id.tv_name);
            viewHolder.txtSelected = (TextView) view.findViewById(R.id.tv_selected);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        final ContactsBean contacts = (ContactsBean) getItem(position);
        viewHolder.txtName.setText(contacts.getName());
        viewHolder.txtPhone.setText(contacts.getPhone());
        // The toggle's selected state mirrors the bean on each bind, which keeps recycled rows in
        // step.
        if (contacts.isSelected()) {
            viewHolder.txtSelected.setSelected(true);
        } else {
            viewHolder.txtSelected.setSelected(false);
        }
        viewHolder.txtSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contacts.isSelected()) {
                    contacts.setIsSelected(false);
                    count--;
                    notifyDataSetChanged();
                } else {
                    // With three contacts already selected, a fourth tap shows a message and
                    // changes nothing. Unselecting one drops count to 2 and allows another pick.
                    if (count < 3) {
                        contacts.setIsSelected(true);
                        count++;
                        notifyDataSetChanged();
                    } else {
                        Toast.makeText(context, context.getString(R.string.the_most_num_of_request_friends_is_three), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        return view;
    }

    private class ViewHolder {
        TextView txtName;
        TextView txtPhone;
        TextView txtSelected;
    }
}
