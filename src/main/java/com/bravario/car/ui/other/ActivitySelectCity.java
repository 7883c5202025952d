/*
 * Shows a grid of cities and returns the tapped city under the key city with result code 10. The
 * category extra picks the source list: all cities from ConfigAction, or the cities from
 * TimeSplitCityAndStoreAction. A second grid lists saved cities filtered against that list. A tap
 * in either grid adds the city to the saved selection, persists it and then returns it. A location
 * request starts during onCreate, and its success or failure callback posts a message to the
 * handler, which swaps the progress view for the current-city text.
 */
package com.bravario.car.ui.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.adapter.CityGridAdapter;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.ConfigAction;
import com.bravario.car.model.action.LocationAction;
import com.bravario.car.model.action.TimeSplitCityAndStoreAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.SelectedCityBean;
import com.bravario.car.ui.BaseActivity;
import com.bravario.car.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class ActivitySelectCity extends BaseActivity implements ActionListener, View.OnClickListener {
	
	private ConfigAction mConfigAction;
	private TimeSplitCityAndStoreAction mTimeSplitCityAndStoreAction;
	private GridView gridview_last_visit;
	private GridView gridview;
	private CityGridAdapter adapterCityList;
	private CityGridAdapter lastAdapterCityList;
	private List<String> citys;
	
	/**
	 * Message codes passed from the location callbacks to the handler; the message's obj carries
	 * the text to show.
	 */
	private static final int FAIL = 0;
	private static final int SUCCESS = 1;
	
	/**
	 * Values of the category extra; the two launchers set them and controller reads them.
	 */
	private static final int ALL_CITY = 1;
	private static final int TIME_SPLIT_CITY = 2;
	
	/**
	 * Created with the activity, so it runs on the main thread's looper. The listener callbacks
	 * post messages here instead of touching tv_current_location themselves.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case SUCCESS:
				dismissLocation();
				tv_current_location.setText(msg.obj.toString());
				break;

			case FAIL:
				dismissLocation();
				tv_current_location.setText(msg.obj.toString());
				
				break;
			}
		}
	};

	private LocationAction mLocationAction;
	private LinearLayout ll_progress;
	private RelativeLayout lytBack;
	private TextView txtTitle;
	private TextView tv_current_location;
	private SelectedCityBean selectedCity;

	/**
	 * setHead and setContent must run before initView, because initView looks up views from those
	 * layouts.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHead(R.layout.head_base);
		setContent(R.layout.activity_select_city_layout);
		initView();
		controller();
	}

	private void initView() {
		lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
		lytBack.setOnClickListener(this);
		
		txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText(R.string.select_city);
		tv_current_location = (TextView) findViewById(R.id.tv_current_location);
		
		tv_current_location.setOnClickListener(this);
		ll_progress = (LinearLayout) findViewById(R.id.ll_progress);
		gridview_last_visit = (GridView) findViewById(R.id.gridview_last_visit);
		gridview = (GridView) findViewById(R.id.gridview);
	}
	
	private void controller(){
		// Attached here, before startLocation runs at the end of this method, and detached again
		// in onDestroy.
		mLocationAction = (LocationAction) mAppModel.getAction(AppModel.ActionType.LocationAction);
		mLocationAction.attach(this);
		
		mConfigAction = (ConfigAction) mAppModel.getAction(AppModel.ActionType.ConfigAction);
		mTimeSplitCityAndStoreAction = (TimeSplitCityAndStoreAction) mAppModel.getAction(AppModel.ActionType.TimeSplitCityAndStoreAction);
		
		selectedCity = SharedPreferencesUtil.SelectedCity.getSelectedCity(this);
		
		// With no category extra this defaults to ALL_CITY, and any unknown value leaves both
		// grids working from an empty list.
		int category = getIntent().getIntExtra("category", ALL_CITY);
		switch (category) {
		case ALL_CITY:
			citys = mConfigAction.getAllCities();
			break;
		case TIME_SPLIT_CITY:
			citys = mTimeSplitCityAndStoreAction.getCityStrs();
			break;
		default:
			citys = new ArrayList<String>();
			break;
		}
		
		lastAdapterCityList = new CityGridAdapter(this);
		gridview_last_visit.setAdapter(lastAdapterCityList);
		// The recent-city grid is built from the saved selection, filtered by getExistCity against
		// the current list.
		lastAdapterCityList.setItems(selectedCity.getExistCity(citys));
		
		adapterCityList = new CityGridAdapter(this);
		gridview.setAdapter(adapterCityList);
		adapterCityList.setItems(citys);

		// Both grids follow the same steps: record the city, persist the updated selection, return
		// it with result code 10 and finish.
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String city = (String) adapterCityList.getItem(position);
				selectedCity.addCity(city);
				SharedPreferencesUtil.SelectedCity.setSelectedCity(ActivitySelectCity.this, selectedCity);
				
				Intent intent = new Intent();
				intent.putExtra("city", city);
				setResult(10, intent);
				finish();
			}
		});
		
		gridview_last_visit.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String city = (String) lastAdapterCityList.getItem(position);
				selectedCity.addCity(city);
				SharedPreferencesUtil.SelectedCity.setSelectedCity(ActivitySelectCity.this, selectedCity);
				
				Intent intent = new Intent();
				intent.putExtra("city", city);
				setResult(10, intent);
				finish();					
			}
		});
		
		// This operation tag must match the string checked in onSuccess and onFailure, or the
		// result never reaches the handler.
		mLocationAction.startLocation("LocationAction_location_city_select");
		progressLocation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pairs with the attach in controller.
		mLocationAction.detach(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.lyt_back:
			finish() ;
			break ;
		}
	}

	
	/**
	 * Shown while location is pending; dismissLocation reverses it when the handler receives
	 * either outcome.
	 */
	private void progressLocation() {
		tv_current_location.setVisibility(View.GONE);
		ll_progress.setVisibility(View.VISIBLE);
	}

	private void dismissLocation() {
		tv_current_location.setVisibility(View.VISIBLE);
		ll_progress.setVisibility(View.GONE);
	}

	/**
	 * Both launchers differ only in the category extra; the caller's requestCode is passed through
	 * unchanged.
	 */
	public static void launchMeForAllCity(Activity activity,
			int requestCode) {
		Intent intent = new Intent(activity, ActivitySelectCity.class);
		intent.putExtra("category", ALL_CITY);
		activity.startActivityForResult(intent, requestCode);
	}
	
	public static void launchMeForTimeSplitCity(Activity activity,
			int requestCode) {
		Intent intent = new Intent(activity, ActivitySelectCity.class);
		intent.putExtra("category", TIME_SPLIT_CITY);
		activity.startActivityForResult(intent, requestCode);
	}
	
	
	@Override
	public void onSuccess(String operation) {
		// Callbacks for other operations are ignored. The city name is read from the location
		// action at this point and sent on as the message object.
		if ("LocationAction_location_city_select".equals(operation)) {
			Message msg = Message.obtain();
			msg.what = SUCCESS;
			msg.obj = mLocationAction.getLocation().city;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onFailure(String operation, int errCode, String reason) {
		if ("LocationAction_location_city_select".equals(operation)) {
			Message msg = Message.obtain();
			msg.what = FAIL;
			// On failure the handler shows a fixed string resource in place of a city name.
			msg.obj = getResources().getString(R.string.location_failed);
			handler.sendMessage(msg);
		}
	}
}
