/*
 * Lists the user's orders, filling each row from an OrderBean: brand, model and plate, order type,
 * cover image, formatted order number, creation time, status, total price, and pick-up and return
 * store info. isTimeSplitOrder sets two things: it blanks the model line, and it decides which
 * detail screen a tap opens. A tap starts either ActivityTimeSplitOrderDetail or
 * ActivityOrderDetailForTenant, passing the order number under the extra key order_no.
 */
package com.bravario.car.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.model.bean.OrderBean;
import com.bravario.car.ui.order.ActivityOrderDetailForTenant;
import com.bravario.car.ui.order.ActivityTimeSplitOrderDetail;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AdapterUserOrder extends MBaseAdapter<OrderBean> {

    public AdapterUserOrder(Activity mContext) {
        super(mContext);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_my_order_layout, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final OrderBean item = (OrderBean) getItem(i);
        //brand
        viewHolder.txtCarBrand.setText(item.brand);

        //model && car_no
        if (!item.isTimeSplitOrder()) {
            viewHolder.txtCarModel.setText(item.getModelAndCarNo());
        } else {
            // Cleared explicitly because a recycled row could still show the model of an order it
            // displayed before.
            viewHolder.txtCarModel.setText("");
        }
        //order type
        viewHolder.txt_ordertype.setText(item.getOrderTypeStr());

        // The cover loads asynchronously through the shared ImageLoader, using the mDisplayOptions
        // inherited from the base adapter.
        ImageLoader.getInstance().displayImage(item.cover, viewHolder.imgicon, mDisplayOptions);
        viewHolder.tvcarorderid.setText(item.getFormattedOrderNumber());
        viewHolder.tvordercreatetime.setText(item.order_time);
        viewHolder.tvorderstatus.setText(item.getNewStatusString(context));
        viewHolder.tvpriceday.setText(item.getTotalStr2());

        viewHolder.txtTakeCarStore.setText(item.getTakeCarInfo());
        viewHolder.txtBackCarStore.setText(item.getBackCarInfo());

        // A new listener is attached on every bind, so a recycled row opens the order it now shows
        // rather than the one it was created for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (item.isTimeSplitOrder()) {
                    Intent i = new Intent(context, ActivityTimeSplitOrderDetail.class);
                    i.putExtra("order_no", item.order_no);
                    context.startActivity(i);
                } else {
                    Intent i = new Intent(context, ActivityOrderDetailForTenant.class);
                    i.putExtra("order_no", item.order_no);
                    context.startActivity(i);
                }
            }
        });
        return convertView;
    }

    public class ViewHolder {
        ImageView imgicon;
        TextView txtCarBrand;
        TextView txtCarModel;
        TextView tvcarorderid;
        TextView tvordercreatetime;
        TextView tvorderstatus;
        TextView tvpriceday;
        TextView txtTakeCarStore;
        TextView txtBackCarStore;
        TextView txt_ordertype;


        /**
         * All child views are found once here when the row is inflated; getView then only sets
         * their content.
         */
        public ViewHolder(View rootView) {
            txtCarBrand = (TextView) rootView.findViewById(R.id.txt_car_brand);
            txtCarModel = (TextView) rootView.findViewById(R.id.txt_car_model);
            txt_ordertype = (TextView) rootView.findViewById(R.id.txt_order_type);
            imgicon = (ImageView) rootView.findViewById(R.id.img_icon);
            tvcarorderid = (TextView) rootView.findViewById(R.id.tv_car_order_id);
            tvordercreatetime = (TextView) rootView.findViewById(R.id.tv_order_create_time);
            tvorderstatus = (TextView) rootView.findViewById(R.id.tv_order_status);
            tvpriceday = (TextView) rootView.findViewById(R.id.tv_price_day);
            txtTakeCarStore = (TextView) rootView.findViewById(R.id.txt_take_car_store);
            txtBackCarStore = (TextView) rootView.findViewById(R.id.txt_back_car_store);
        }
    }
}
