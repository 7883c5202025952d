/*
 * List adapter that draws each RequestInviteBean.Invite as one row, using an accepted layout when
 * the invite has an invitee and a pending layout otherwise. Items come from MBaseAdapter's
 * getItem. getView recycles rows through a ViewHolder kept in the view tag, so each view it
 * changes has to be set again on every call.
 */
package com.bravario.car.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.model.bean.RequestInviteBean;

public class AdaoterMyInvited extends MBaseAdapter<RequestInviteBean.Invite> {

    public AdaoterMyInvited(Activity context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // The children are looked up only when a new row is inflated, and recycled rows reuse the
        // holder from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_has_invited_friends, null);
            viewHolder = new ViewHolder();
            viewHolder.txt_content_inviting = (TextView) convertView.findViewById(R.id.txt_content_inviting);
            viewHolder.lyt_content_invited = ((LinearLayout) convertView.findViewById(R.id.lyt_content_invited));
            viewHolder.txt_invitee = (TextView) convertView.findViewById(R.id.txt_invitee);
            viewHolder.txt_invite_code = (TextView) convertView.findViewById(R.id.txt_invite_code);
            viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        RequestInviteBean.Invite item = (RequestInviteBean.Invite) getItem(position);
        // An invite counts as accepted only when invitee is non-null and non-empty. In that case
        // the pending text is hidden, the code text is cleared and the invitee block is shown.
        if (item.invitee != null && !item.invitee.isEmpty()) {
            viewHolder.txt_content_inviting.setVisibility(View.GONE);
            viewHolder.txt_invite_code.setText("");
            viewHolder.lyt_content_invited.setVisibility(View.VISIBLE);
            // The two strings are joined with no separator: "A" and "B" give "AB". A null
            // invitee_name is written as the text "null".
            String name = item.invitee_name + item.invitee;
            viewHolder.txt_invitee.setText(name);
        } else {// 邀请中
            // In the pending state the invite code itself is shown so it can still be shared.
            viewHolder.txt_content_inviting.setVisibility(View.VISIBLE);
            viewHolder.txt_invite_code.setVisibility(View.VISIBLE);
            viewHolder.txt_invite_code.setText(item.invite_code);
            viewHolder.lyt_content_invited.setVisibility(View.GONE);
        }
        // The send time is set in both branches.
        viewHolder.tv_time.setText(item.send_time);

        return convertView;
    }

    private class ViewHolder {
        TextView txt_content_inviting;
        LinearLayout lyt_content_invited;
        TextView txt_invitee;
        TextView txt_invite_code;
        TextView tv_time;
    }

}
