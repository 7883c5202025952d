/*
 * Lists time-split rental options taken from the global config's timing_list and opens the store
 * map for the one tapped. Items are filled in onInitialized and again whenever a
 * global_config_load succeeds; both paths replace the adapter items only when the config and its
 * list are non-null. Tapping requires login, otherwise the login screen opens. An optional host
 * listener is notified before the map opens.
 */
package com.bravario.car.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bravario.car.R;
import com.bravario.car.adapter.AdapterTimeSplitCarList;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.ConfigAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.GlobalConfigBean;
import com.bravario.car.ui.BaseFragment;
import com.bravario.car.ui.car.ActivityTimeSplitStoreMap;
import com.bravario.car.ui.personal.ActivityLogin;

/**
 * 分时租车
 * 展示分时租车列表
 */
public class FragmentTimeSplitCar extends BaseFragment implements ActionListener, AppModel.ModelObserver {

    private ListView list_time_split_car;
    private AdapterTimeSplitCarList mAdapter;
    private ConfigAction mConfigAction;
    private UserAction mUserAction;
    private FragmentTimeSplitCarListener mListener;



    /**
     * Host callback fired when a logged-in user taps an item, before the store map is started.
     */
    public interface FragmentTimeSplitCarListener {
        public void onHotClick();
    }

    public void setFragmentTimeSplitCarListener(FragmentTimeSplitCarListener listener) {
        mListener = listener;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContent(R.layout.fragment_time_split_car);
        mAppModel.attach(this);
        initView();
    }

    private void initView() {
        list_time_split_car = (ListView) mRootView.findViewById(R.id.list_time_split_car);
        mAdapter = new AdapterTimeSplitCarList(getActivity());
        list_time_split_car.setAdapter(mAdapter);
        list_time_split_car.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mUserAction is assigned in onInitialized, so taps rely on that callback having
                // run.
                if (mUserAction.isLoggedOn()) {
                    if (mListener !=null) {
                        mListener.onHotClick();
                    }
                    // Each adapter item is a config Timing entry, and its fields are passed to the
                    // map screen as extras.
                    GlobalConfigBean.Timing timing = (GlobalConfigBean.Timing)mAdapter.getItem(position);
                    Intent intent = new Intent(getActivity(), ActivityTimeSplitStoreMap.class);
                    intent.putExtra("title",timing.title);
                    intent.putExtra("service_type",timing.value);
                    intent.putExtra("area_type",timing.area_type);
                    intent.putExtra("price",timing.price);
                    intent.putExtra("photo_url",timing.photo);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), ActivityLogin.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the config action is detached, because the user action is read here but never
        // attached.
        mConfigAction.detach(this);
    }

    @Override
    public void onInitialized() {
        mConfigAction = (ConfigAction)mAppModel.getAction(AppModel.ActionType.ConfigAction);
        mConfigAction.attach(this);
        // The user action is kept only to check login state on tap.
        mUserAction = (UserAction)mAppModel.getAction(AppModel.ActionType.UserAction);

        // Shows the config already loaded, if any; later loads arrive through onSuccess.
        if (mConfigAction.getmGlobalConfig() != null && mConfigAction.getmGlobalConfig().timing_list != null) {
            mAdapter.setItems(mConfigAction.getmGlobalConfig().timing_list);
        }

    }

    @Override
    public void onInitializing() {

    }

    @Override
    public void onSuccess(String operation) {
        // Refreshes the list whenever the global config finishes loading.
        if ("global_config_load".equals(operation)) {
            if (mConfigAction.getmGlobalConfig() != null && mConfigAction.getmGlobalConfig().timing_list != null) {
                mAdapter.setItems(mConfigAction.getmGlobalConfig().timing_list);
            }

        }
    }

    @Override
    public void onFailure(String operation, int errCode, String reason) {

    }
}
