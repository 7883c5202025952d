/*
 * Runs the car search screen, showing one of five views in a single root view: loading, a category
 * picker, a car list, a map or a network error. switchTo swaps these views. Startup runs through
 * observer callbacks. onInitialized fetches the config, car list and location items and starts
 * location updates. A location fix, a timeout or a nearest-city answer then leads to a saved or
 * chosen city, and doListCars asks the car list item for cars. onCarListGot picks the view to show
 * from mCurrentCategory and mIsMapActive. City, location, category, search and filter changes all
 * feed back into doListCars, which shows the loading view first.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_CarList;
import com.bravario.car.model.item.Item_GlobalConfig;
import com.bravario.car.model.item.Item_Location;
import com.bravario.car.model.item.gson.Gson_CarListCondition;
import com.bravario.car.model.item.gson.Gson_CityLocationDistance;
import com.bravario.car.model.item.gson.Gson_GlobalConfig;
import com.bravario.car.util.Utils;

/**
 * FragmentFindCar has its own independent title bar.
 */
public class FragmentFindCar extends FragmentWithTitle implements View.OnClickListener,
        Item_Location.Item_LocationObserver, Item_CarList.Item_CarListObserver, FindCarFirstFrame.OnCategoryListener,
        FindCarListFrame.OnConditionListener, FindCarMapFrame.OnMapListener {

    /**
     * Status codes double as indexes into FSTATUS_LAYOUTS, so their values 0 to 4 must stay in the
     * same order as that array.
     */
    private static final int FSTATUS_LOADING = 0;
    private static final int FSTATUS_CONTENT_FIRSTFRAME = 1;
    private static final int FSTATUS_CONTENT_LISTFRAME = 2;
    private static final int FSTATUS_CONTENT_MAPFRAME = 3;
    private static final int FSTATUS_ERROR = 4;

    /**
     * Layout inflated for each status, read as FSTATUS_LAYOUTS[fstatus]; for example
     * FSTATUS_CONTENT_MAPFRAME (3) inflates find_car_map_frame.
     */
    private static final int FSTATUS_LAYOUTS[] = {
        R.layout.bar_loading_progress,
        R.layout.find_car_first_frame,
        R.layout.find_car_list_frame,
        R.layout.find_car_map_frame,
        R.layout.network_err,
    };
    /**
     * -1 matches no status, so the first switchTo after creation, or after onDestroyView, always
     * inflates a layout.
     */
    private int mCurrentStatus = -1;

    /**
     * These three items stay null until onInitialized fills them; doListCars checks mItem_CarList
     * so that it skips listing before then.
     */
    private Item_GlobalConfig mItem_GlobalConfig;
    private Item_CarList mItem_CarList;
    private Item_Location mItem_Location;

    /**
     * SERVICE_CATEGORY_NONE means the category picker is shown; any other value means that
     * category's list or map.
     */
    private int mCurrentCategory = Item_CarList.SERVICE_CATEGORY_NONE;
    /**
     * Condition object taken from mItem_CarList and passed to every frame and to each listCars
     * call; cleared when returning to no category.
     */
    private Gson_CarListCondition mGson_Condition;

    private ViewGroup mViewRoot;
    private TextView mSelectorCity, mSelectorLocation;
    private PopupWindow mSelectorCityWindow, mSelectorLocationWindow;
    private ListView mSelectorCityList, mSelectorLocationList;

    /**
     * Selections are compared by reference against objects looked up in mItem_GlobalConfig; a null
     * location means all locations.
     */
    private Gson_GlobalConfig.City mCitySelected;
    private Gson_GlobalConfig.Location mLocationSelected;
    /**
     * Set when a new city is picked. The location popup then relists even if the same entry is
     * chosen, or relists on dismiss if nothing is chosen.
     */
    private boolean mCityChanged = false;

    private boolean mDialogSwitchCityAllowed = true;
    private AlertDialog mDialogSwitchCity;

    // FrameWorks
    private FindCarFirstFrame mFrameFirst;
    private FindCarListFrame mFrameList;

    /**
     * Whether a category shows the map instead of the list; toggled by the title map button.
     */
    private boolean mIsMapActive = false;
    private FindCarMapFrame mFrameMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.Log.d("FragmentFindCar onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.Log.d("FragmentFindCar onCreateView");

        // Inflated without attaching; from then on the root holds only the current status layout,
        // starting with the loading view.
        mViewRoot = (ViewGroup)inflater.inflate(R.layout.fragment_find_car, container, false);
        setupViews(savedInstanceState);
        return mViewRoot;
    }

    @Override
    public void onStart() {
        super.onStart();

        Utils.Log.d("FragmentFindCar onStart");
    }

    @Override
    public void onStop() {
        super.onStop();

        Utils.Log.d("FragmentFindCar onStop");
        // The map frame is paused here and resumed in onResume; the other frames get no pause or
        // resume calls.
        if (mFrameMap != null) {
            mFrameMap.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mFrameMap != null) {
            mFrameMap.onResume();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Frames hold views of the destroyed view tree, so each is destroyed and dropped.
        // Resetting mCurrentStatus makes the next switchTo inflate into the new root.
        if (mFrameFirst != null) {
            mFrameFirst.onDestroy();
            mFrameFirst = null;
        }
        if (mFrameList != null) {
            mFrameList.onDestroy();
            mFrameList = null;
        }
        if (mFrameMap != null) {
            mFrameMap.onDestroy();
            mFrameMap = null;
        }
        mCurrentStatus = -1;

        Utils.Log.d("FragmentFindCar onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Utils.Log.d("FragmentFindCar onDestroy");
        // Stops location updates and unregisters from both items attached in onInitialized; either
        // may still be null if that callback never ran.
        if (mItem_Location != null) {
            mItem_Location.stopLocationUpdates();
            mItem_Location.detach(this);
        }
        if (mItem_CarList != null) {
            mItem_CarList.detach(this);
        }
    }

    @Override
    public boolean onBackKey() {
        // Back is consumed only inside a category, where it returns to the category picker; at the
        // picker it is left to the caller.
        boolean handled = false;

        if (mCurrentCategory != Item_CarList.SERVICE_CATEGORY_NONE) {
            switchToCategory(Item_CarList.SERVICE_CATEGORY_NONE);
            handled = true;
        }

        return handled;
    }

    @Override
    public void onTitleSet() {
        Utils.Log.d("FragmentFindCar onTitleSet");

        // The title may be absent. The cached selectors are needed later by
        // updateTitleAccordingToCategory, both popups and every city change.
        if (mViewTitle != null) {
            ((ViewGroup)mViewTitle).findViewById(R.id.title_map).setOnClickListener(this);
            ((ViewGroup)mViewTitle).findViewById(R.id.title_search).setOnClickListener(this);
            ((ViewGroup)mViewTitle).findViewById(R.id.title_city_text).setOnClickListener(this);
            ((ViewGroup)mViewTitle).findViewById(R.id.title_location_text).setOnClickListener(this);

            mSelectorCity = (TextView)((ViewGroup)mViewTitle).findViewById(R.id.title_city_text);
            mSelectorLocation = (TextView)((ViewGroup)mViewTitle).findViewById(R.id.title_location_text);
        }
    }

    private void updateTitleAccordingToCategory() {
        // Picker mode shows the city name with a drop-down arrow and no location or map button; it
        // relies on mCitySelected already being set.
        if (mCurrentCategory == Item_CarList.SERVICE_CATEGORY_NONE) {
            Drawable drawableRight = getResources().getDrawable(R.drawable.ic_arrow_down_white);
            // setCompoundDrawables draws nothing without bounds, so the bounds are set to the
            // drawable's own minimum size first.
            drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
            mSelectorCity.setCompoundDrawables(null, null, drawableRight, null);
            mSelectorCity.setText(mCitySelected.city);

            mSelectorLocation.setVisibility(View.INVISIBLE);

            ((ViewGroup)mViewTitle).findViewById(R.id.title_map).setVisibility(View.INVISIBLE);
        } else {
            Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_back_pressed);
            drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());

            // Inside a category the title shows the category label in place of the city, with a
            // back arrow on the left.
            mSelectorCity.setText(Item_CarList.getServiceCategoryLabel(mCurrentCategory));
            mSelectorCity.setCompoundDrawables(drawableLeft, null, null, null);

            // The location selector is hidden for SERVICE_CATEGORY_AIR and shown for every other
            // category.
            mSelectorLocation.setVisibility(
                    mCurrentCategory == Item_CarList.SERVICE_CATEGORY_AIR ? View.INVISIBLE : View.VISIBLE);

            ((ViewGroup)mViewTitle).findViewById(R.id.title_map).setVisibility(View.VISIBLE);
        }
    }

    public boolean isMapActive() {
        return mIsMapActive;
    }

    /**
     * Builds the controller for a freshly inflated layout. Every frame gets the same car list item
     * and condition object, and the map also gets the current city and location. The loading
     * status needs no setup.
     */
    private void setupAccordingToStatus(View layout, int fstatus) {
        switch (fstatus) {
        case FSTATUS_CONTENT_FIRSTFRAME:
            mFrameFirst = new FindCarFirstFrame(getActivity(), layout, mItem_CarList, mGson_Condition);
            mFrameFirst.setOnCategoryListener(this);
            break;
        case FSTATUS_CONTENT_LISTFRAME:
            mFrameList = new FindCarListFrame(getActivity(), layout, mItem_CarList, mGson_Condition);
            mFrameList.setOnConditionListener(this);
            break;
        case FSTATUS_CONTENT_MAPFRAME:
            mFrameMap = new FindCarMapFrame(getActivity(), layout, mItem_CarList, mGson_Condition);
            mFrameMap.setOnMapListener(this);
            mFrameMap.setCityLocation(mCitySelected, mLocationSelected);
            break;
        case FSTATUS_ERROR:
            layout.findViewById(R.id.button_refresh).setOnClickListener(this);
            break;
        }
    }

    private void switchTo(int fstatus) {
        Utils.Log.d("FragmentFindCar switchTo fstatus:" + fstatus + ", curr:" + mCurrentStatus);
        // A call for the status already shown does nothing. A repeated request for loading, or a
        // relist result for the frame on screen, therefore keeps the existing frame.
        if (mCurrentStatus != fstatus) {
            // Clean last status
            if (mCurrentStatus == FSTATUS_CONTENT_FIRSTFRAME && mFrameFirst != null) {
                mFrameFirst.onDestroy();
                mFrameFirst = null;
            }
            if (mCurrentStatus == FSTATUS_CONTENT_LISTFRAME && mFrameList != null) {
                mFrameList.onDestroy();
                mFrameList = null;
            }
            if (mCurrentStatus == FSTATUS_CONTENT_MAPFRAME && mFrameMap != null) {
                mFrameMap.onDestroy();
                mFrameMap = null;
            }

            // Setup new status
            LayoutInflater inflater = (LayoutInflater)getActivity().getLayoutInflater();
            mViewRoot.removeAllViews();
            // With attachToRoot true, inflate returns mViewRoot itself, so lookups in
            // setupAccordingToStatus search the new layout through the root.
            View layout = inflater.inflate(FSTATUS_LAYOUTS[fstatus], mViewRoot, true);
            setupAccordingToStatus(layout, fstatus);

            // Record new status
            mCurrentStatus = fstatus;
        }
    }

    private void switchToCategory(int category) {
        Utils.Log.d("FragmentFindCar switchToCategory current:" + mCurrentCategory + ", new:" + category);
        // Example: going back to NONE clears the conditions, restores the city title and relists.
        // If no city is chosen yet, doListCars does nothing, but the switchTo below still shows
        // loading.
        if (mCurrentCategory != category) {
            mCurrentCategory = category;

            if (mCurrentCategory == Item_CarList.SERVICE_CATEGORY_NONE) {
                // Returning to the picker drops all filter conditions, so the next category starts
                // unfiltered.
                mGson_Condition.clearAll();
            }

            updateTitleAccordingToCategory();
            doListCars(mCitySelected, mLocationSelected);
            switchTo(FSTATUS_LOADING);
        }
    }

    /**
     * The saved state is not read; the view always starts on the loading layout and waits for
     * onInitialized.
     */
    private void setupViews(Bundle savedInstanceState) {
        switchTo(FSTATUS_LOADING);
    }

    private void popupSelectorCity() {
        // No city list can be built until onInitialized has loaded the config.
        if (mItem_GlobalConfig == null) {
            return;
        }
        // The popup is built once and reused, and its adapter is filled with cities only on this
        // first build.
        if (mSelectorCityWindow == null) {
            mSelectorCityList = new ListView(getActivity());
            mSelectorCityList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.selector_item);
            adapter.addAll(mItem_GlobalConfig.getAllCities());
            mSelectorCityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Dismissing first lets the dismiss listener clear the title row's selected
                    // state.
                    mSelectorCityWindow.dismiss();

                    Gson_GlobalConfig.City city = mItem_GlobalConfig.cityAt(position);
                    // Picking a different city resets the location to all, flags mCityChanged for
                    // the location popup and relists at once.
                    if (mCitySelected != city) {
                        mCitySelected = city;
                        mSelectorCity.setText(mCitySelected.city);

                        mLocationSelected = null;
                        mCityChanged = true;
                        mSelectorLocation.setText(R.string.selector_location_all);

                        doListCars(mCitySelected, mLocationSelected);
                    }
                }
            });
            mSelectorCityList.setAdapter(adapter);
            mSelectorCityList.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean handled = false;

                    // The popup is focusable, so the back key reaches this list; here it closes
                    // the popup instead of leaving the screen.
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && mSelectorCityWindow != null
                            && mSelectorCityWindow.isShowing()) {
                        mSelectorCityWindow.dismiss();
                        handled = true;
                    }

                    return handled;
                }
            });
            // The 5x5 size is replaced below by the title row's width and content height. The
            // width is read once, when the window is first built.
            mSelectorCityWindow = new PopupWindow(mSelectorCityList, 5, 5, true);
            mSelectorCityWindow.setWidth(((ViewGroup)mSelectorCity.getParent()).getWidth());
            mSelectorCityWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mSelectorCityWindow.setOutsideTouchable(true);
            mSelectorCityWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_popup));
            mSelectorCityWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    ((ViewGroup)mSelectorCity.getParent()).setSelected(false);
                };
            });
        }
        // Tapping the city title toggles the popup, and the title row stays marked as selected
        // while it is open.
        if (mSelectorCityWindow.isShowing()) {
            mSelectorCityWindow.dismiss();
        } else {
            ((ViewGroup)mSelectorCity.getParent()).setSelected(true);
            mSelectorCityWindow.showAsDropDown((View)mSelectorCity.getParent());
        }
    }

    private void popupSelectorLocation() {
        // Locations belong to a city, so without one only a hint is shown.
        if (mCitySelected == null) {
            Toast.makeText(getActivity(), R.string.msg_select_city_first, Toast.LENGTH_SHORT).show();
        } else {
            if (mSelectorLocationWindow == null) {
                mSelectorLocationList = new ListView(getActivity());
                mSelectorLocationList.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.selector_item);
                mSelectorLocationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The flag is read and cleared before dismiss. Otherwise the dismiss
                        // listener, which relists when the flag is set, would list a second time.
                        boolean cityChanged = mCityChanged;
                        mCityChanged = false;
                        mSelectorLocationWindow.dismiss();

                        Gson_GlobalConfig.Location location = null;
                        // Row 0 is the "all" entry, so rows shift by one: tapping row 3 gives
                        // locationAt(2), and row 0 leaves location null.
                        if (position > 0) {
                            location = mItem_GlobalConfig.locationAt(position - 1, mCitySelected);
                        }
                        // After a city change the list is refreshed even when the same entry is
                        // picked; for example, choosing "all" again leaves location null, which
                        // equals the reset value.
                        if (cityChanged || mLocationSelected != location) {
                            mCityChanged = false;

                            mLocationSelected = location;
                            if (location == null) {
                                mSelectorLocation.setText(R.string.selector_location_all);
                            } else {
                                mSelectorLocation.setText(mLocationSelected.location);
                            }
                            doListCars(mCitySelected, mLocationSelected);
                        }
                    }
                });
                mSelectorLocationList.setAdapter(adapter);
                mSelectorLocationList.setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean handled = false;

                        if (keyCode == KeyEvent.KEYCODE_BACK
                                && mSelectorLocationWindow != null
                                && mSelectorLocationWindow.isShowing()) {
                            mSelectorLocationWindow.dismiss();
                            handled = true;
                        }

                        return handled;
                    }
                });
                mSelectorLocationWindow = new PopupWindow(mSelectorLocationList, 5, 5, true);
                mSelectorLocationWindow.setWidth(((ViewGroup)mSelectorLocation.getParent()).getWidth());
                mSelectorLocationWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                mSelectorLocationWindow.setOutsideTouchable(true);
                mSelectorLocationWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_popup));
                mSelectorLocationWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        ((ViewGroup)mSelectorLocation.getParent()).setSelected(false);
                        // Closing without a choice after a city change still relists cars for the
                        // new city with all locations.
                        if (mCityChanged) {
                            mCityChanged = false;
                            doListCars(mCitySelected, mLocationSelected);
                        }
                    }
                });
            }
            // Refilled on every opening, because the selected city may have changed since the
            // popup was last shown.
            ArrayAdapter<String> adapter = (ArrayAdapter<String>)mSelectorLocationList.getAdapter();
            adapter.clear();
            adapter.add(getString(R.string.selector_location_all));
            adapter.addAll(mItem_GlobalConfig.allLocationsInCity(mCitySelected));
            adapter.notifyDataSetChanged();

            if (mSelectorLocationWindow.isShowing()) {
                mSelectorLocationWindow.dismiss();
            } else {
                ((ViewGroup)mSelectorLocation.getParent()).setSelected(true);
                mSelectorLocationWindow.showAsDropDown(((ViewGroup)mSelectorLocation.getParent()));
            }
        }
    }

    private void doListCars(Gson_GlobalConfig.City city, Gson_GlobalConfig.Location location) {
        // Does nothing before a city is known or before onInitialized has created the items.
        if (city != null && mItem_CarList != null) {
            // Switch to background loading
            switchTo(FSTATUS_LOADING);

            // List cars
            mItem_CarList.listCars(city.city, location == null ? "ALL" : location.location,
                    String.valueOf(mCurrentCategory), mGson_Condition);

            // Save location everytime user changes city or location
            String locationName = location == null ? "ALL" : location.location;
            // The choice is saved so that a later loadLastLocation can restore it through
            // onLastLocation, with "ALL" as the location name when none is chosen.
            mItem_Location.saveLastLocation(city.city, locationName);
        }
    }

    /**
     * Prompts to switch to the given city. The dialog is built once; later calls only update its
     * message and show it again.
     */
    private void popupDialogSwitchCity(final String city) {
        String msg = String.format(getString(R.string.msg_nearest_location), city);

        if (mDialogSwitchCity == null) {
            mDialogSwitchCity = new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.msg_nearest_location_title))
            .setMessage(msg)
            .setPositiveButton(R.string.button_switch, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Switching looks the city up in the config, resets the location to all and
                    // relists.
                    mCitySelected = mItem_GlobalConfig.findCity(city);
                    mSelectorCity.setText(city);
                    mLocationSelected = null;
                    mSelectorLocation.setText(getString(R.string.selector_location_all));
                    doListCars(mCitySelected, mLocationSelected);
                }
            })
            .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDialogSwitchCityAllowed = false;
                }
            })
            .show();
        } else {
            mDialogSwitchCity.setMessage(msg);
            mDialogSwitchCity.show();
        }
    }

    @Override
    public void onClick(View v) {
        Utils.Log.d("FragmentFindCar onClick view id:" + v.getId());

        switch (v.getId()) {
        case R.id.title_search:
            Intent intent = new Intent();
            intent.setClass(getActivity(), ActivityCarListSearch.class);
            // Request code 500 is the value onActivityResult checks for the search result.
            startActivityForResult(intent, 500);
            break;
        case R.id.title_map:
            // The map toggle flips the flag and swaps the button icon. It then shows the map
            // frame, or returns to the list or the picker depending on the category.
            mIsMapActive = !mIsMapActive;
            setMapActive(mIsMapActive);

            ImageView mapView = (ImageView)v;
            if (mIsMapActive) {
                mapView.setImageResource(R.drawable.ic_map_list);
                switchTo(FSTATUS_CONTENT_MAPFRAME);
            } else {
                mapView.setImageResource(R.drawable.ic_map);
                switchTo(mCurrentCategory == Item_CarList.SERVICE_CATEGORY_NONE ? FSTATUS_CONTENT_FIRSTFRAME
                        : FSTATUS_CONTENT_LISTFRAME);
            }

            break;
        case R.id.title_city_text:
            // In picker mode the city title opens the city list; inside a category it acts as the
            // back arrow set by updateTitleAccordingToCategory.
            if (mCurrentCategory == Item_CarList.SERVICE_CATEGORY_NONE) {
                popupSelectorCity();
            } else {
                switchToCategory(Item_CarList.SERVICE_CATEGORY_NONE);
            }
            break;
        case R.id.title_location_text:
            popupSelectorLocation();
            break;
        case R.id.button_refresh:
            // The error view's refresh retries the current city and location.
            doListCars(mCitySelected, mLocationSelected);
            break;
        }
    }

    //================================= Item_LocationObserver ================================//
    @Override
    public void onInitializing() {
        Utils.Log.d("FragmentFindCar onInitializing...");
    }

    @Override
    public void onInitialized() {
        Utils.Log.d("FragmentFindCar onInitialized...");

        // Get items
        mItem_GlobalConfig = (Item_GlobalConfig) mModel.getOrNewItem(IItem.ItemType.ITEM_GLOBALCONFIG);

        // The fragment attaches as an observer before any listing, so onCarListGot and onItemError
        // receive the results.
        mItem_CarList = (Item_CarList) mModel.getOrNewItem(IItem.ItemType.ITEM_CARLIST);
        mItem_CarList.attach(this);
        mGson_Condition = mItem_CarList.getCondition();

        mItem_Location = (Item_Location) mModel.getOrNewItem(IItem.ItemType.ITEM_LOCATION);
        mItem_Location.attach(this);
        // Updates start only after attaching, so the location callbacks below can reach this
        // fragment.
        mItem_Location.startLocationUpdates();

        // Set initial content
        TextView loadingText = (TextView)mViewRoot.findViewById(R.id.progress_bar_text);
        // The caption exists only while the loading layout is shown; under any other status the
        // lookup returns null and is skipped.
        if (loadingText != null) {
            loadingText.setText("正在定位中...");
        }
    }

    @Override
    public void onCurrentLocation(Location l) {
        Utils.Log.d("FragmentFindCar onCurrentLocation l:" + l);

        // One fix is enough, so updates stop at once.
        mItem_Location.stopLocationUpdates();

        // With no city yet, the saved choice is loaded and arrives in onLastLocation; otherwise
        // whichever of the list or picker frames exists refreshes its cars.
        if (mCitySelected == null) {
            mItem_Location.loadLastLocation();
        } else {
            if (mFrameList != null) {
                mFrameList.refreshCarList();
            }
            if (mFrameFirst != null) {
                mFrameFirst.refreshCarList();
            }
        }
    }

    @Override
    public void onNearestLocation(Gson_CityLocationDistance gson) {
        Utils.Log.d("FragmentFindCar onNearestLocation city:" + gson.city
                + ", location:" + gson.location + ", distance:" + gson.distance);

        // The nearest city is used only when nothing was saved; a saved choice takes precedence.
        Gson_CityLocationDistance last = mItem_Location.getLastLocation();
        if (last == null) {
            mCitySelected = mItem_GlobalConfig.findCity(gson.city);
            mSelectorCity.setText(gson.city);
            mLocationSelected = null;
            mSelectorLocation.setText(getString(R.string.selector_location_all));
            doListCars(mCitySelected, mLocationSelected);
        } else if (!last.city.equals(gson.city)) {
        }

        mItem_Location.stopLocationUpdates();
    }

    @Override
    public void onLastLocation(Gson_CityLocationDistance gson) {
        Utils.Log.d("FragmentFindCar onLastLocation city:" + gson.city
                + ", location:" + gson.location + ", distance:" + gson.distance);

        // Set content
        TextView loadingText = (TextView)mViewRoot.findViewById(R.id.progress_bar_text);
        if (loadingText != null) {
            loadingText.setText("正在拼命加载...");
        }

        // Load
        mCitySelected = mItem_GlobalConfig.findCity(gson.city);
        // If the saved city is not in the config, nothing is listed and the loading view stays. A
        // saved location the config does not know falls back to all.
        if (mCitySelected != null) {
            mSelectorCity.setText(gson.city);
            mLocationSelected = mItem_GlobalConfig.findLocation(gson.location, mCitySelected);
            mSelectorLocation.setText(mLocationSelected == null ?
                    getString(R.string.selector_location_all) : gson.location);
            doListCars(mCitySelected, mLocationSelected);
        }
    }

    @Override
    public void onLocateTimeout() {
        Utils.Log.d("FragmentFindCar onLocateTimeout mCitySelected:" + mCitySelected);
        Toast.makeText(getActivity(), "定位失败", Toast.LENGTH_LONG).show();

        // A timeout falls back to the saved choice only when no city is chosen yet; an existing
        // choice is kept.
        if (mCitySelected == null) {
            mItem_Location.loadLastLocation();
        }
    }

    //================================= Item_CarListObserver ================================//
    @Override
    public void onItemError(IItem item, AppConstants.ErrorNO err) {
        Utils.Log.d("FragmentFindCar onItemError err:" + err);

        // Only car list errors show a message and switch to the error view, whose refresh button
        // retries; location errors change nothing here.
        if (item instanceof Item_Location) {
        } else if (item instanceof Item_CarList) {
            // Show error report
            Utils.ErrHandler.toastErrMsg(getActivity(), err);

            // Switch to error frame
            switchTo(FSTATUS_ERROR);
        }
    }

    @Override
    public void onCarListGot(int cursor) {
        Utils.Log.d("FragmentFindCar onCarListGot cursor:" + cursor);
        // The category decides first. With no category the picker shows even if the map flag is
        // set; otherwise mIsMapActive chooses map or list.
        if (mCurrentCategory == Item_CarList.SERVICE_CATEGORY_NONE) {
            switchTo(FSTATUS_CONTENT_FIRSTFRAME);
        } else if (mIsMapActive) {
            switchTo(FSTATUS_CONTENT_MAPFRAME);
        } else {
            switchTo(FSTATUS_CONTENT_LISTFRAME);
        }
    }

    //================================= OnConditionListener ================================//
    @Override
    public void onConditionChosen(Gson_CarListCondition condition) {
        // Switch to background loading
        switchTo(FSTATUS_LOADING);
        // The condition argument is not read, and listing uses the shared mGson_Condition given to
        // the frames. doListCars switches to loading again, which does nothing because loading is
        // already shown.
        doListCars(mCitySelected, mLocationSelected);
    }

    @Override
    public void onLocationChosen(Gson_GlobalConfig.Location location) {
        // Unlike doListCars, this does not switch to loading. When onCarListGot later asks for the
        // status already shown, the current frame stays instead of being rebuilt.
        if (mLocationSelected != location) {
            mLocationSelected = location;

            mSelectorLocation.setText(mLocationSelected.location);

            // List cars without switching the frame
            mItem_CarList.listCars(mCitySelected.city, location.location, String.valueOf(mCurrentCategory),
                    mGson_Condition);

            // Save location everytime user changes city or location
            String locationName = location == null ? "ALL" : location.location;
            mItem_Location.saveLastLocation(mCitySelected.city, locationName);
        }
    }

    //================================= OnCategoryListener ================================//
    @Override
    public void onCategoryChosen(int category) {
        switchToCategory(category);
    }

    //================================= ActivityResult ================================//
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.Log.d("FragmentFindCar onActivityResult requestCode:" + requestCode
                + ", resultCode:" + resultCode + ", intent:" + data);

        // Any result that is not cancelled counts. From the picker it opens SERVICE_CATEGORY_ALL,
        // which relists; inside a category it relists with the current conditions.
        if (requestCode == 500 && resultCode != Activity.RESULT_CANCELED) {
            if (mCurrentCategory == Item_CarList.SERVICE_CATEGORY_NONE) {
                switchToCategory(Item_CarList.SERVICE_CATEGORY_ALL);
            } else {
                doListCars(mCitySelected, mLocationSelected);
                switchTo(FSTATUS_LOADING);
            }
        }
    }

}
