/*
 * Keeps a paged list of cars for a city, a service type and a filter condition, and maps service
 * categories to labels and images. listCars posts a query runnable to the worker. Three
 * lock-guarded slots track it: the query in flight, at most one queued query, and the last
 * finished query. A newer query replaces the queued one. When a reply arrives, the finished query
 * moves to the last-finished slot. If a query is queued, it is promoted and the reply is dropped.
 * Otherwise the page is parsed and posted to mHandler, where it is appended for a load-more or
 * replaces the list, and observers get the cursor. loadMore and loadRefresh repeat the last
 * finished query only when nothing is in flight or queued. carAt and size treat the pages as one
 * flat list.
 */
package com.bravario.car.model.item;

import android.content.Context;
import android.location.Location;

import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.model.conn.ConnProxySimu;
import com.bravario.car.model.item.gson.Gson_CarList;
import com.bravario.car.model.item.gson.Gson_CarListCondition;
import com.bravario.car.model.item.gson.Gson_S;
import com.bravario.car.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Item_CarList extends Item_Base {

    //---------------------------------------------------------------------------------------------
    public static int SERVICE_CATEGORY_NONE = 0;
    public static int SERVICE_CATEGORY_AIR = 1;
    public static int SERVICE_CATEGORY_RAIL = 2;
    public static int SERVICE_CATEGORY_BUSINESS = 3;
    public static int SERVICE_CATEGORY_WEDDING = 4;
    public static int SERVICE_CATEGORY_SPECIFIC = 5;
    public static int SERVICE_CATEGORY_CHEAP = 6;
    public static int SERVICE_CATEGORY_ALL = 99;

    /**
     * Category 99 has its own label. Categories 0 to 6 index the array, where 0 gives the empty
     * first entry, and any other value above 6 gives an empty string.
     */
    public static String getServiceCategoryLabel(int category) {
        if (category == SERVICE_CATEGORY_ALL) {
            return "所有";
        }

        String[] LABELS = {"",
                "机场专区",
                "高铁专区",
                "商务专区",
                "婚礼专区",
                "个性专区",
                "超低特价",
                };
        if (category <= 6) {
            return LABELS[category];
        }
        return "";
    }

    /**
     * Same mapping as the labels: 99 has its own image, 0 to 6 index the array, and other values
     * above 6 give 0.
     */
    public static int getServiceCategoryImageResID(int category) {
        if (category == SERVICE_CATEGORY_ALL) {
            return R.drawable.category_service_all;
        }

        int[] IMAGEIDS = {0,
                R.drawable.category_service_air,
                R.drawable.category_service_air,
                R.drawable.category_service_business,
                R.drawable.category_service_wedding,
                R.drawable.category_service_specific,
                R.drawable.category_service_cheap,
        };
        if (category <= 6) {
            return IMAGEIDS[category];
        }
        return 0;
    }

    /**
     * Categories in display order. NONE and RAIL are not offered.
     */
    public int[] getServiceCategories() {
        int[] categories = {SERVICE_CATEGORY_AIR,
                SERVICE_CATEGORY_BUSINESS,
                SERVICE_CATEGORY_WEDDING,
                SERVICE_CATEGORY_SPECIFIC,
                SERVICE_CATEGORY_CHEAP,
                SERVICE_CATEGORY_ALL
        };
        return categories;
    }

    //---------------------------------------------------------------------------------------------
    private Gson_CarListCondition mGson_Condition;
    /**
     * Pages in the order loaded, one Gson_CarList per reply. It is changed only in onCreate and on
     * mHandler's thread, so read it from that thread.
     */
    private List<Gson_CarList> mCars;

    /**
     * Guards the three query slots, which the caller's thread and the worker both touch.
     */
    private Object mQuery_Lock = new Object();
    /**
     * The query whose reply is awaited, or null when idle.
     */
    private WhichRunnable_QueryCarList mQuery_Running;
    /**
     * At most one query waiting behind the running one. It is promoted when the running one
     * finishes.
     */
    private WhichRunnable_QueryCarList mQuery_Pending;
    /**
     * The last finished query. loadMore and loadRefresh reuse its parameters, and its cursor
     * decides whether a reply is a load-more.
     */
    private WhichRunnable_QueryCarList mQuery_RunOver;

    public Item_CarList(Context appContext) {
        super(appContext);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mGson_Condition = new Gson_CarListCondition();
        mCars = new ArrayList<Gson_CarList>();
        // With the simulation proxy, a first query runs at once for a fixed city at cursor 0.
        // mConnProxy must therefore be set before onCreate.
        if (mConnProxy instanceof ConnProxySimu) {
            listCars("guangzhou", null, "0", 0, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public Gson_CarListCondition getCondition() {
        return mGson_Condition;
    }

    /**
     * The runnable is always posted. The slots only decide which reply is used and which ones are
     * dropped.
     */
    private void listCars(String city, String location, String service_type, int cursor, Gson_CarListCondition condition) {
        if (city != null) {
            WhichRunnable_QueryCarList r = new WhichRunnable_QueryCarList(city, location, service_type, condition, cursor);
            Utils.Log.d("Item_CarList listCars running:" + mQuery_Running + ", pending:" + mQuery_Pending);
            synchronized (mQuery_Lock) {
                if (mQuery_Running == null) {
                    mQuery_Running = r;
                } else if (mQuery_Pending == null) {
                    mQuery_Pending = r;
                } else {
                    // the new query replaces the one still waiting in the queue
                    mWorker.removeCallbacks(mQuery_Pending);
                    mQuery_Pending = r;
                }
            }
            mWorker.post(r);
        }
    }

    public void listCars(String city, String location, String service_type, Gson_CarListCondition condition) {
        // A public query always starts from page 1, so its reply replaces the list.
        listCars(city, location, service_type, 1, condition);
    }

    public boolean couldLoadMore() {
        // True only when the last loaded page reports cars remaining, so an empty list gives
        // false.
        return mCars != null && mCars.size() > 0 && mCars.get(mCars.size()-1).car_remaining > 0;
    }

    // Loads the next page using the parameters of the last finished query.
    public void loadMore() {
        boolean hasRunning, hasPending, hasRunOver;
        WhichRunnable_QueryCarList r;
        // The slots are read under the lock, but listCars is called outside it because it takes
        // the lock itself.
        synchronized (mQuery_Lock) {
            hasRunning = mQuery_Running != null;
            hasPending = mQuery_Pending != null;
            hasRunOver = mQuery_RunOver != null;
            r = mQuery_RunOver;
        }
        Utils.Log.d("Item_CarList loadMore hasRunning:" + hasRunning + ", hasPending:" + hasPending + ", hasRunOver:" + hasRunOver + ", r:" + r);
        // Does nothing while a query is in flight or queued, or before any query has finished. For
        // example, a last finished cursor of 2 requests cursor 3.
        if (!hasRunning && !hasPending && hasRunOver) {
            listCars(r.city, r.location, r.service_type, r.cursor+1, r.condition);
        }
    }

    // Reloads from the first page using the parameters of the last finished query.
    public void loadRefresh() {
        boolean hasRunning, hasPending, hasRunOver;
        WhichRunnable_QueryCarList r;
        synchronized (mQuery_Lock) {
            hasRunning = mQuery_Running != null;
            hasPending = mQuery_Pending != null;
            hasRunOver = mQuery_RunOver != null;
            r = mQuery_RunOver;
        }
        Utils.Log.d("Item_CarList loadMore hasRunning:" + hasRunning + ", hasPending:" + hasPending + ", hasRunOver:" + hasRunOver + ", r:" + r);
        // Uses the same idle check as loadMore, but restarts at cursor 1 so the reply replaces the
        // list.
        if (!hasRunning && !hasPending && hasRunOver) {
            listCars(r.city, r.location, r.service_type, 1, r.condition);
        }
    }

    /**
     * Walks the pages and subtracts each page's size. For example, with pages of 10 and 10,
     * position 13 gives index 3 of the second page. A position past the total gives null.
     */
    public Gson_CarList.CarListItem carAt(int position) {
        for (Gson_CarList carlist : mCars) {
            if (position < carlist.car_list.size()) {
                return carlist.car_list.get(position);
            } else {
                position -= carlist.car_list.size();
            }
        }
        return null;
    }

    /**
     * The total number of cars across all loaded pages.
     */
    public int size() {
        int size = 0;
        for (Gson_CarList carlist : mCars) {
            size += carlist.car_list.size();
        }
        return size;
    }

    //---------------------------------------------------------------------------------------------
    private static final int WHICH_QUERYCARLIST = 1;

    /**
     * One page query. It is the worker runnable, the parameter source for the proxy and the reply
     * handler, and it is tracked through the three slots.
     */
    private class WhichRunnable_QueryCarList implements IWhich {
        public String city;
        public String location;
        public Gson_CarListCondition condition;
        public int cursor;
        public String service_type;

        public WhichRunnable_QueryCarList(String city, String location, String service_type, Gson_CarListCondition condition, int cursor) {
            this.city = city;
            this.location = location;
            this.service_type = service_type;
            this.condition = condition;
            this.cursor = cursor;
        }

        @Override
        public int which() {
            return WHICH_QUERYCARLIST;
        }

        @Override
        public void run() {
            // Async is false, so Item_Base handles the reply on whatever thread the proxy calls
            // back from.
            mConnProxy.queryCarList(this, Item_CarList.this, false);
        }


        @Override
        public String toString() {
            return "{ city:" + city + ", location:" + location + ", condition:" + condition + ", cursor:" + cursor + " }";
        }

        @Override
        public Map<String, String> listParams(IWhich which) {

            Map<String, String> map = new HashMap<String, String>();
            // City, location and cursor are read from mQuery_Running, while service_type and
            // condition come from this runnable.
            map.put("city", mQuery_Running.city);
            map.put("location", mQuery_Running.location);
            map.put("cursor", String.valueOf(mQuery_Running.cursor));
            map.put("imei", Utils.IMEI.getIMEI());
            map.put("service_type", service_type);
            map.put("sort_item", condition.getOrderValue());

            Item_Location item = (Item_Location) getItem(ItemType.ITEM_LOCATION);
            Location myloc = item.getMyLocation();
            // Without a known position, latitude and longitude are sent as empty strings.
            if (myloc == null) {
                map.put("latitude", "");
                map.put("longitude", "");
            } else {
                map.put("latitude", String.valueOf(myloc.getLatitude()));
                map.put("longitude", String.valueOf(myloc.getLongitude()));
            }

            HashMap<String, String> conditionMap = new HashMap<String, String>();
            // The price range is sent as a pair when either bound is positive. For example, a from
            // of 100 and a to of 0 sends both values.
            if (condition.price_from > 0 || condition.price_to > 0) {
                conditionMap.put("price_from", String.valueOf(condition.price_from));
                conditionMap.put("price_to", String.valueOf(condition.price_to));
            }
            if (condition.location_by_level > 0) {
                conditionMap.put("distance", condition.getDistanceValue());
            }
            if (condition.gear_box_index > 0) {
                conditionMap.put("gear_box", condition.getGearBoxValue());
            }
            if (condition.rent_period_index > 0) {
                conditionMap.put("long_rent_config", condition.getRentPeriodValue());
            }
            if (condition.optional_value > 0) {
                conditionMap.put("config", condition.getConfigValue());
            }
            if (condition.car_level_value > 0) {
                conditionMap.put("level", condition.getCarLevelValue());
            }
            if (condition.brand != null) {
                conditionMap.put("brand", condition.brand);
            }
            if (condition.volume_index > 0) {
                conditionMap.put("volume", condition.getVolumeValue());
            }
            if (condition.carriable_index > 0) {
                conditionMap.put("carriable", condition.getCarriableValue());
            }

            // The filter JSON is added only when at least one filter is set.
            if (conditionMap.size() > 0) {
                String searchValue = Utils.hashMapToJson(conditionMap);
                Utils.Log.d("Item_CarList listParams searchValue:" + searchValue);
                map.put("searchlist", searchValue);
            }

            if (condition.get_time != null)
            {
                map.put("time_from", condition.get_time);
                Utils.Log.d("Item_CarList listParams get_time:" + condition.get_time);
            }
            if (condition.back_time != null)
            {
                map.put("time_to", condition.back_time);
                Utils.Log.d("Item_CarList listParams back_time:" + condition.back_time);
            }

            return map;
        }

        @Override
        public void handleResponseJson(IWhich which, String json) {
            Utils.Log.d("Item_CarList handleResponseJson which:" + which + ", json:" + json);

            final boolean final_isLoadMore;
            final int final_cursor;
            synchronized (mQuery_Lock) {
                if (mQuery_RunOver != null) {
                    // A reply counts as a load-more only when its cursor is exactly one past the
                    // last finished one. For example, 2 then 3 appends, while 2 then 1 replaces.
                    final_isLoadMore = (mQuery_RunOver.cursor + 1 == mQuery_Running.cursor);
                    final_cursor = mQuery_Running.cursor;
                } else {
                    final_isLoadMore = false;
                    // The first reply ever always replaces the list and reports cursor 1.
                    final_cursor = 1;
                }
                mQuery_RunOver = mQuery_Running;
                mQuery_Running = null;

                // a newer query is queued, so this response is dropped
                if (mQuery_Pending != null) {
                    mQuery_Running = mQuery_Pending;
                    mQuery_Pending = null;
                    return;
                }
            }

            Type type = new TypeToken<Gson_CarList>(){}.getType();
            final Gson_CarList gson = (Gson_CarList)Gson_S.fromJson(json, type);

            if (gson != null) {
                Utils.Log.d("Item_CarList handleResponseJson gson:" + gson);
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A load-more appends the page. Any other reply clears the list first, so a
                    // reply that fails to parse leaves it empty.
                    if (final_isLoadMore) {
                        if (gson != null) {
                            mCars.add(gson);
                        }
                    } else {
                        mCars.clear();
                        if (gson != null) {
                            mCars.add(gson);
                        }
                    }
                    for (Item_Observer obs: mObservers) {
                        ((Item_CarListObserver)obs).onCarListGot(final_cursor);
                    }
                }
            });
        }

        @Override
        public void handleResposneError(IWhich which, AppConstants.ErrorNO err) {
            // Error handling releases the slots the same way a reply does, so a failure never
            // leaves a query stuck in the running slot.
            synchronized (mQuery_Lock) {
                // A failed query also becomes RunOver, so the next loadMore or loadRefresh builds
                // on its parameters and cursor. A failed load-more is not recorded, so the same
                // page is asked for again.
                if (mQuery_RunOver == null || mQuery_Running.cursor != mQuery_RunOver.cursor + 1)
                    mQuery_RunOver = mQuery_Running;
                mQuery_Running = null;

                if (mQuery_Pending != null) {
                    mQuery_Running = mQuery_Pending;
                    mQuery_Pending = null;
                    return;
                }
            }
            // Error notification is skipped when a queued query was promoted, as with a dropped
            // reply.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mObservers.size(); i++) {
                        mObservers.get(i).onItemError(Item_CarList.this, err);
                    }
                }
            });
        }
    }

    //---------------------------------------------------------------------------------------------
    public interface Item_CarListObserver extends Item_Observer {
        /**
         * The cursor is the finished query's page number, or 1 for the first reply ever.
         */
        void onCarListGot(int cursor);
    }
}
