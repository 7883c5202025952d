/*
 * Shows where the current car stands on an AMap map, with a rent button that floats above its
 * marker. The car comes from the shared car item; without one, the activity finishes before any
 * views are built. The marker's position and title come from intent extras. The activity acts as
 * the map's location source, and the user's first good fix zooms the camera to fit both the user
 * and the car. Tapping rent goes to order submission, logon or renter authorisation depending on
 * the user's state, and the map view's lifecycle calls are forwarded from the matching activity
 * callbacks.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_Car;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_Car;
import com.bravario.car.util.Utils;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

public class ActivityCarDetailLocation extends Activity 
    implements View.OnClickListener, AppConstants, LocationSource, AMapLocationListener
{
    private BravarioApplication mApp;
    private AppModel mModel;
    private Item_Car mItem_Car;
    private Item_User mItem_User;
    /**
     * These default to null and 0.0 when the intent lacks a location, so the marker then sits at
     * latitude 0, longitude 0 with no title.
     */
    private String mInitLocation;
    private double mInitLongitude;
    private double mInitLatitude;
    
    private TextView mTextRentNow;
    private Marker mLocationMarker;
    /**
     * The user's first good fix. Once it is set, later fixes no longer move the camera.
     */
    private LatLng mMyLocation;
    private Gson_Car mGson_Car;
    private MapView mMapView;;
    private AMap mAMap;
    /**
     * Created lazily in activate and released in deactivate, so null means no updates are
     * requested.
     */
    private LocationManagerProxy aMapManager; 
    private LocationSource.OnLocationChangedListener mListener;
    
    /**
     * Created during activity construction on the main thread, so runnables posted to it run
     * there.
     */
    private Handler mHandler = new Handler();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
       
        mApp = (BravarioApplication)getApplicationContext();
        mModel = mApp.getModel();
        mItem_Car = (Item_Car)mModel.getOrNewItem(IItem.ItemType.ITEM_CAR);
        mItem_User = (Item_User)mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
        mGson_Car = mItem_Car.getCar();
        // Finish without building views, since the title and the marker icon both need the car.
        if(mGson_Car == null)
        {
            finish();
        }
        else
        {
            setupViews(savedInstanceState);
        }
    }


    @Override
    protected void onResume() 
    {
        super.onResume();
        // The map view must receive the activity's resume and pause to run its own lifecycle.
        mMapView.onResume();
    }

    @Override
    protected void onPause() 
    {
        super.onPause();
        mMapView.onPause();
        // Stops location updates and drops the listener whenever the activity is paused.
        deactivate();
    }
    
    @Override
    public void onStart() 
    {        
        super.onStart();
    }
    
    @Override
    public void onStop() 
    {
        super.onStop();
    }

    
    @Override
    protected void onDestroy() 
    {   
        super.onDestroy();
        
        // The map view is not set up when the activity finished early without a car
        if(mMapView != null)
            mMapView.onDestroy();
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        // Pairs with the savedInstanceState passed to mMapView.onCreate in setupViews.
        mMapView.onSaveInstanceState(outState);
    }
    
    private void setupViews(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_cardetail_location);
        Bundle extra = getIntent().getBundleExtra("bundle_extra_activity");
        if(extra != null)
        {
            mInitLocation = extra.getString("location");
            // getDouble returns 0.0 when the key is absent.
            mInitLongitude = extra.getDouble("longitude");
            mInitLatitude = extra.getDouble("latitude");
        }
        findViewById(R.id.title_back).setOnClickListener(this);
        TextView textTitle = (TextView)findViewById(R.id.title_text);
        textTitle.setText(mGson_Car.brand+" "+mGson_Car.model);
        mTextRentNow = (TextView)findViewById(R.id.rent_now);
        mTextRentNow.setOnClickListener(this);
        
        mMapView = (MapView)findViewById(R.id.map);
        // onCreate must run on the map view before initMap calls getMap.
        mMapView.onCreate(savedInstanceState);
        initMap();
        
        // The icon depends on the gearbox type. The anchor 0.5, 1.0 puts the icon's bottom centre
        // on the car's position, so the icon extends upwards.
        int resid = mGson_Car.isGearBoxManual() ? R.drawable.ic_car_manual : R.drawable.ic_car_auto;
        mLocationMarker = mAMap.addMarker(new MarkerOptions()
                                .anchor(0.5f, 1.0f)
                                .icon(BitmapDescriptorFactory.fromResource(resid))
                                .position(new LatLng(mInitLatitude, mInitLongitude))
                                .title(mInitLocation));
        mLocationMarker.showInfoWindow();
    }
    
    private void positeRentNow()
    {
        if(mLocationMarker != null)
        {
            // Centres the button horizontally on the marker and puts its bottom at the top of the
            // icon. For example, a marker at screen point (200, 400), a 100x40 button and a
            // 60-pixel icon give x 150 and y 300.
            Point point = mAMap.getProjection().toScreenLocation(mLocationMarker.getPosition());
            int x_temp = point.x - (mTextRentNow.getWidth() >> 1);
            int y_temp = point.y - mLocationMarker.getIcons().get(0).getHeight() - mTextRentNow.getHeight();
            mTextRentNow.setVisibility(View.VISIBLE);
            mTextRentNow.setX(x_temp);
            mTextRentNow.setY(y_temp);
        } 
    }
    
    private void initMap()
    {
        // Guards against attaching the location source and camera listener twice.
        if(mAMap == null)
        {
            mAMap = mMapView.getMap();
            // The map calls activate and deactivate on this activity to start and stop location
            // updates for its my-location layer.
            mAMap.setLocationSource(this);
            mAMap.setMyLocationEnabled(true);
            mAMap.getUiSettings().setMyLocationButtonEnabled(true);
            // The rent button is repositioned on every camera change, since the marker's screen
            // point moves as the map pans or zooms.
            mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() 
            {                 
                @Override 
                public void onCameraChangeFinish(CameraPosition cameraPosition) {}                  
                @Override 
                public void onCameraChange(CameraPosition cameraPosition) 
                {  
                    //================RE POSITE THE RENT BUTTON ABOVE THE CAR MARKER====================
                    positeRentNow();
                }
            });
        }
    }
    
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.title_back:
                finish();
                break;
            case R.id.rent_now:
            {
                // Users with complete authorisation info go straight to the order. Otherwise,
                // users who have never logged on are sent to logon, and all others to fill in
                // renter authorisation.
                if(mItem_User.getUser() != null && mItem_User.getUser().isAuthInfoFilled())
                    ActivityOrderSubmit.launchMe(this);
                else if(!mItem_User.isLoggedOn() && !mItem_User.wasLoggedOn())
                {
                    //================NOT LOGGED ON=================
                    Intent intent = new Intent();
                    intent.setClass(this, ActivityLogon.class);
                    startActivity(intent);
                }
                else
                {
                    //==============FILL THE AUTHORIZATION INFO================
                    Intent intent = new Intent();
                    intent.setClass(this, ActivityAuthRenter.class);
                    startActivity(intent);
                }
                break;
            }
        }
    }


    /**
     * The platform location callbacks are empty; fixes arrive through the AMapLocation overload
     * below.
     */
    @Override
    public void onLocationChanged(Location location) 
    {        }
    @Override
    public void onProviderDisabled(String provider) 
    {    }
    @Override
    public void onProviderEnabled(String provider) 
    {    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) 
    {   }
    @Override
    public void onLocationChanged(AMapLocation aLocation) 
    {
        if(aLocation != null)
            Utils.Log.d("ActivityCarLocation onLocationChanged loc:"+aLocation);
        // Fixes are ignored after deactivate, when mListener is null.
        if (mListener != null && aLocation != null) 
        {
            Utils.Log.d("ActivityCarLocation onLocationChanged errorCode:"+aLocation.getAMapException().getErrorCode());
            // Error code 0 marks a valid fix; any other code is only logged.
            if(aLocation.getAMapException().getErrorCode() == 0)
            {
                mListener.onLocationChanged(aLocation);// 显示系统小蓝点
                Utils.Log.d("ActivityCarLocation onLocationChanged will posite mylocation");
                // Only the first fix fits the camera, and the car marker must exist to form the
                // bounds.
                if(mMyLocation == null)
                {
                    if(mLocationMarker != null)
                    {
                        mMyLocation = new LatLng(aLocation.getLatitude(), aLocation.getLongitude());
                        // Posted to the handler, so the camera move runs on the main thread after
                        // this callback returns.
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run() 
                            {
                                //==============SHOW THE LOCATION BOUNDARY OF BOTH CAR AND USER================
                                LatLngBounds bounds = LatLngBounds.builder()
                                        .include(mLocationMarker.getPosition())
                                        .include(mMyLocation)
                                        .build();
                                
                                // 50 is the padding kept around the bounds, in pixels.
                                mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                            }
                        });
                    }
                }
            }
            else
                Utils.Log.e("ActivityCarDetailLocation onLocationChanged error:"+aLocation.getAMapException().getErrorCode());
        }
    }


    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) 
    {
        Utils.Log.d("ActivityCarLocation activate...");
        // The listener is replaced on every activate, but the location manager is created only
        // once until deactivate clears it.
        mListener = listener;
        if(aMapManager == null)
        {
            aMapManager = LocationManagerProxy.getInstance(this);
            // A minimum time of -1 asks this SDK for a single fix rather than periodic updates.
            // 100000 is the minimum distance, in metres.
            aMapManager.requestLocationData("lbs", -1, 100000, this);
        }
    }


    @Override
    public void deactivate() 
    {
        Utils.Log.d("ActivityCarLocation deactivate ...");
        mListener = null;
        if(aMapManager != null)
        {
            aMapManager.removeUpdates(this);
            // The proxy is destroyed, so the next activate obtains a fresh instance.
            aMapManager.destroy();
        }
        aMapManager = null;
    }
    
    /**
     * Starts the activity only when context and title are non-null. Longitude and latitude are
     * sent only together with a location, otherwise the map receives zeros, and context must be an
     * Activity.
     */
    public static void launchMe(Context context, String title, String location, double longitude, double latitude)
    {
        if(context != null && title != null)
        {
            Intent intent = new Intent();
            intent.setClass(context, ActivityCarDetailLocation.class);
            Bundle extra = new Bundle();
            extra.putString("title", title);
            if(location != null)
            {
                extra.putString("location", location);
                extra.putDouble("longitude", longitude);
                extra.putDouble("latitude", latitude);
            }
            intent.putExtra("bundle_extra_activity", extra);
            ((Activity)context).startActivity(intent);
        }
    }

}
