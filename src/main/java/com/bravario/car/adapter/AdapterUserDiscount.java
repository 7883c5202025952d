/*
 * Lists the user's coupons and lets the user pick one to hand back to the screen that asked for
 * it. Each row shows the coupon's title, validity and status text, with a different background for
 * used coupons. Tapping a row puts the coupon number and save value into a result Intent, sets
 * result code 12 and finishes the host, so the context must be an Activity, as the constructor
 * requires.
 */
package com.bravario.car.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.model.bean.CouponListBean;

public class AdapterUserDiscount extends MBaseAdapter<CouponListBean.Coupon> {

    public AdapterUserDiscount(Activity mContext) {
        super(mContext);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_user_discount_layout, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final CouponListBean.Coupon item = (CouponListBean.Coupon) getItem(i);
        viewHolder.tvsave.setText(item.getCouponTitle(context));
        viewHolder.tvvaliddate.setText(item.getValidDate(context));
        viewHolder.tvstatus.setText(item.getCouponStatusString(context));
        // Both branches set a background so a recycled row never keeps the drawable of a coupon it
        // showed earlier.
        if (item.isCouponUsed()) {
            viewHolder.lytStatus.setBackgroundResource(R.drawable.icon_new_undiscount_bottom);
        } else {
            viewHolder.lytStatus.setBackgroundResource(R.drawable.icon_new_discount_bottom);
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The caller reads these under the keys couponCode and couponMoney with result
                // code 12. The listener is replaced on each bind so it always captures the row's
                // current item.
                Intent i = new Intent();
                i.putExtra("couponCode", item.coupon_no);
                i.putExtra("couponMoney", item.save);

                ((Activity) context).setResult(12, i);
                ((Activity) context).finish();

            }
        });
        return convertView;
    }

    public class ViewHolder {
        TextView tvsave;
        TextView tvstatus;
        TextView tvvaliddate;
        RelativeLayout lytStatus;


        public ViewHolder(View rootView) {
            tvsave = (TextView) rootView.findViewById(R.id.tv_save);
            tvstatus = (TextView) rootView.findViewById(R.id.tv_status);
            tvvaliddate = (TextView) rootView.findViewById(R.id.tv_valid_date);
            lytStatus=(RelativeLayout)rootView.findViewById(R.id.lyt_coupon_status);
        }
    }
}
