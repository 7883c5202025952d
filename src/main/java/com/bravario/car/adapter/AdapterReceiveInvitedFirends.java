/*
 * List adapter for invites shown from the inviter's side. Each RequestInviteBean.Invite row shows
 * the inviter, the send time and two tappable texts, agree and disagree. A tap calls onAgreeClick
 * or onUnagrerClick with the row position on the one registered listener. The adapter reports only
 * the position, and the host must look up the invite and handle the answer.
 */
package com.bravario.car.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.model.bean.RequestInviteBean;

public class AdapterReceiveInvitedFirends extends MBaseAdapter<RequestInviteBean.Invite> {

    /**
     * Implemented by the host. Both methods receive the adapter position of the tapped row.
     */
    public interface OnAgreeOrUnagreeClickListener {
        void onAgreeClick(int postion);

        void onUnagrerClick(int postion);
    }

    private OnAgreeOrUnagreeClickListener onAgreeOrUnagreeClickListener;

    public AdapterReceiveInvitedFirends(Context context) {
        super(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_has_receive_invited_friends, null);
            viewHolder = new ViewHolder();
            viewHolder.tv_content = (TextView) convertView.findViewById(R.id.txt_requester);
            viewHolder.tv_agree = (TextView) convertView.findViewById(R.id.tv_agree);
            viewHolder.tv_unagree = (TextView) convertView.findViewById(R.id.tv_unagree);
            viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Rows are recycled, so the text, time and both listeners are set again on every bind.
        RequestInviteBean.Invite item = (RequestInviteBean.Invite) getItem(position);
        // With a name, the text is the name, a full-width colon, then inviter: "A" and "B" give
        // "A：B". A null name shows only inviter. An empty name still takes the first branch and
        // gives "：B".
        if (item.inviter_name != null) {
            viewHolder.tv_content.setText(item.inviter_name + "：" + item.inviter);
        } else {
            viewHolder.tv_content.setText(item.inviter);
        }

        viewHolder.tv_time.setText(item.send_time);

        // The listener is attached on each bind and captures the final position. A missing
        // listener makes the tap do nothing.
        viewHolder.tv_agree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onAgreeOrUnagreeClickListener != null) {
                    onAgreeOrUnagreeClickListener.onAgreeClick(position);
                }
            }
        });

        // Same pattern as agree, and it calls onUnagrerClick instead.
        viewHolder.tv_unagree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onAgreeOrUnagreeClickListener != null) {
                    onAgreeOrUnagreeClickListener.onUnagrerClick(position);
                }
            }
        });

        return convertView;
    }

    /**
     * Only one listener is kept. A later call replaces it, and null makes both texts ignore taps.
     */
    public void setOnAgreeOrUnagreeClickListener(OnAgreeOrUnagreeClickListener onAgreeOrUnagreeClickListener) {
        this.onAgreeOrUnagreeClickListener = onAgreeOrUnagreeClickListener;
    }

    private class ViewHolder {
        TextView tv_content;
        TextView tv_agree;
        TextView tv_unagree;
        TextView tv_time;
    }

}
