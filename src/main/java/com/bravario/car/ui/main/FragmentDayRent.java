/*
 * Shows a list of day-rent area items taken from the global configuration. The fragment registers
 * with the app model when its activity is created. When the model reports it is initialized, the
 * fragment gets the ConfigAction, subscribes to it and fills the adapter if the config is already
 * loaded. It fills the adapter again each time a "global_config_load" action succeeds.
 */
package com.bravario.car.ui.main;

import android.os.Bundle;
import android.widget.ListView;

import com.bravario.car.R;
import com.bravario.car.adapter.MainAdapter;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.ConfigAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.ui.BaseFragment;

public class FragmentDayRent extends BaseFragment implements ActionListener,
		AppModel.ModelObserver {
	private ListView lv_fragment_main;
	private MainAdapter mainAdapter;
	private ConfigAction mConfigAction;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContent(R.layout.fragment_new_main);
		mAppModel.attach(this);
		initView();
	}

	/**
	 * 初始化listview，初始化布局等
	 */
	private void initView() {
		lv_fragment_main = (ListView) mRootView
				.findViewById(R.id.lv_fragment_main);
		mainAdapter = new MainAdapter(getActivity());
		lv_fragment_main.setAdapter(mainAdapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unsubscribes from the config action that onInitialized attached, so it stops calling
		// back into this fragment.
		mConfigAction.detach(this);
	}

	@Override
	public void onInitialized() {
		mConfigAction = ((ConfigAction) mAppModel
				.getAction(AppModel.ActionType.ConfigAction));
		mConfigAction.attach(this);
		if (mConfigAction.getmGlobalConfig() != null) {
			mainAdapter.setItems(mConfigAction.getAreaType1Data());
		}
	}

	@Override
	public void onInitializing() {
	}

	@Override
	public void onSuccess(String act) {
		// Other action names are ignored, and a null config leaves the list as it was.
		if ("global_config_load".equals(act)) {
			if (mConfigAction.getmGlobalConfig() != null) {
				mainAdapter.setItems(mConfigAction.getAreaType1Data());
			}
		}
	}

	/**
	 * Failures are ignored, so the list keeps whatever items it last had.
	 */
	@Override
	public void onFailure(String act, int errorCode, String msg) {
	}
}
