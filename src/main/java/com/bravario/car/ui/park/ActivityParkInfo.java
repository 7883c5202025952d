/*
 * Shows the user's parking appointment as a list of label and value rows, using park info held by
 * the shared ParkAction. On creation it attaches to that action. If info is already cached, the
 * rows are built at once; otherwise the screen enters the loading state, and onRefresh requests
 * the info, whose success result builds the rows. Each row pairs an entry of a string-array
 * resource with a bean field chosen by index. The rows go to an inner adapter that recycles row
 * views through a holder.
 */
package com.bravario.car.ui.park;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.adapter.MBaseAdapter;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.ParkAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.FreeParkInfoBean;
import com.bravario.car.ui.BaseActivity;
import com.bravario.car.ui.main.ActivityMain;
import com.bravario.car.ui.mycar.ActivityMyCar;

import java.util.ArrayList;
import java.util.List;

public class ActivityParkInfo extends BaseActivity implements ActionListener, View.OnClickListener {

    private ParkAction mParkAction;
    private UserAction mUserAction;
    private TextView txtTitle;
    private RelativeLayout lytBack;
    private ListView lv_info;
    private FreeParkInfoBean mFreeParkInfo;
    private TextView tv_share_car;
    private TextView tv_rent_car;
    private AdapterAppointmentInfo adapterAppointmentInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHead(R.layout.head_base);
        setContent(R.layout.activity_appointment_info_layout);
        initView();
        controller();
    }

    private void initView() {
        lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
        lytBack.setOnClickListener(this);
        txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(R.string.subscribe_info);

        lv_info = (ListView) findViewById(R.id.lv_info);
        tv_share_car = (TextView) findViewById(R.id.tv_share_car);
        tv_rent_car = (TextView) findViewById(R.id.tv_rent_car);
        tv_share_car.setOnClickListener(this);
        tv_rent_car.setOnClickListener(this);
    }

    private void controller() {

        mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
        mParkAction = (ParkAction) mAppModel.getAction(AppModel.ActionType.ParkAction);
        // Attaching is what routes ParkAction results to onSuccess and onFailure; onDestroy
        // detaches again so the shared action stops calling back into a finished screen.
        mParkAction.attach(this);

        // A null result means nothing has been fetched yet, so only the loading state is shown
        // here; showResult must not run before info exists because it reads fields of the bean.
        if (mParkAction.getParkInfo() == null) {
            initLoadStatus(Status.Loading);
        } else {
            showResult();
        }
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        initLoadStatus(Status.Loading);
        // The operation tag passed here is the same literal that onSuccess and onFailure compare
        // against, so both must change together.
        mParkAction.getParkInfo(mUserAction.getUser().getPhone(), "ParkAction_getParkInfo");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mParkAction.detach(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_share_car:
            Intent shareCar = new Intent(ActivityParkInfo.this, ActivityMyCar.class);
            startActivity(shareCar);
            break;
        case R.id.tv_rent_car:
            // Instead of opening a new screen, this switches the main screen to its first page,
            // closes its drawer and finishes, returning the user there.
            ActivityMain.closeDrawer();
            ActivityMain.setCurrentItem(0);
            finish();
            break;
        case R.id.lyt_back:
            this.finish();
            break;
        default:
            break;
        }
    }

    /**
     * Builds one row per entry of the title array, mapping positions 0 to 5 to store, start time,
     * end time, flight number, plate and amount. For example, a six-entry array gives six filled
     * rows, while any seventh entry would get its label with a null value.
     */
    private void showResult() {
        mFreeParkInfo = mParkAction.getParkInfo();
        String[] title = getResources().getStringArray(R.array.arr_appointment_info);
        ParkInfoItem parkInfoItem;
        List<ParkInfoItem> parkInfos = new ArrayList<ParkInfoItem>();
        for (int i = 0; i < title.length; i++) {

            parkInfoItem = new ParkInfoItem();
            parkInfoItem.label = title[i];
            switch (i) {
            case 0:
                parkInfoItem.value = mFreeParkInfo.getStore();
                break;
            case 1:
                parkInfoItem.value = mFreeParkInfo.getTime_from();
                break;
            case 2:
                parkInfoItem.value = mFreeParkInfo.getTime_to();
                break;
            case 3:
                parkInfoItem.value = mFreeParkInfo.getFlight_no();
                break;
            case 4:
                parkInfoItem.value = mFreeParkInfo.getCar_no();
                break;
            case 5:
                parkInfoItem.value = mFreeParkInfo.getAmountStr(ActivityParkInfo.this);
                break;
            default:
                break;
            }
            parkInfos.add(parkInfoItem);
        }
        // A new adapter is created on every call and replaces the previous one, so repeated
        // successes do not add duplicate rows.
        adapterAppointmentInfo = new AdapterAppointmentInfo(this);
        lv_info.setAdapter(adapterAppointmentInfo);
        adapterAppointmentInfo.setItems(parkInfos);
    }

    class AdapterAppointmentInfo extends MBaseAdapter<ParkInfoItem> {

        public AdapterAppointmentInfo(Activity context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Only a fresh row is inflated and given a holder; a recycled row reuses the holder
            // stored in its tag, which avoids repeated view lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_appointment_info_layout, null);
                viewHolder = new ViewHolder();
                viewHolder.txtLabel = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.txtValue = (TextView) convertView.findViewById(R.id.tv_content);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ParkInfoItem parkInfoItem = (ParkInfoItem) getItem(position);
            viewHolder.txtLabel.setText(parkInfoItem.label);
            viewHolder.txtValue.setText(parkInfoItem.value);
            return convertView;

        }

        private class ViewHolder {
            TextView txtLabel;
            TextView txtValue;
        }

    }

    class ParkInfoItem {
        String label;
        String value;

    }

    @Override
    public void onSuccess(String operation) {
        // ParkAction is shared by several screens, so only this screen's tag is handled and any
        // other operation is ignored.
        if ("ParkAction_getParkInfo".equals(operation)) {
            initLoadStatus(Status.Success);
            showResult();
        }
    }

    @Override
    public void onFailure(String operation, int errCode, String reason) {
        if ("ParkAction_getParkInfo".equals(operation)) {
            // A failed fetch only switches to the network-error state; the list keeps whatever
            // rows it already had.
            initLoadStatus(Status.NetworkErr);
        }
    }
}
