/*
 * Keeps the favorite cars for a phone number as a list of fetched pages, and runs one query at a
 * time on mWorker. listFavorCars, loadMore and loadRefresh feed a small queue of three slots
 * (running, pending, last finished) guarded by mQuery_Lock, and the query's response and error
 * handlers move that queue forward. A response is parsed on the thread that delivers it, then
 * mFavorCars is changed and observers are told on mHandler, so carAt and size see a page only
 * after that post has run. Every registered observer must implement Item_FavorCarListObserver,
 * because the response handler casts to it.
 */
package com.bravario.car.model.item;

import android.content.Context;

import com.bravario.car.AppConstants;
import com.bravario.car.model.item.gson.Gson_CarList;
import com.bravario.car.model.item.gson.Gson_S;
import com.bravario.car.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Item_FavorCarList extends Item_Base {
    
    private static final int WHICH_QUERYFAVORCARLIST = 1;
    
    public interface Item_FavorCarListObserver extends IItem.Item_Observer {
        /**
         * 得到车辆列表
         * cursor = 1 表示刷新显示，否则表示“加载更多”动作
         */
        void onFavorCarListGot(int cursor);
    }
    
    /**
     * Holds one parsed response per page: a load-more appends to it and any other response resets
     * it. It is created in onCreate, so carAt, size and the response handler need onCreate to have
     * run first.
     */
    private List<Gson_CarList> mFavorCars;
    
    /**
     * The three slots below are written only while holding this lock.
     */
    private Object mQuery_Lock;
    /**
     * Holds at most one waiting request; a newer call replaces it and takes the older one off the
     * worker queue.
     */
    private WhichRunnable_QueryFavorCarList mQuery_Pending;
    private WhichRunnable_QueryFavorCarList mQuery_Running;
    /**
     * The last query that finished. loadMore and loadRefresh build on its phone and cursor, and
     * the response handler compares its cursor to tell a next page from a refresh.
     */
    private WhichRunnable_QueryFavorCarList mQuery_RunOver;
    
    public Item_FavorCarList(Context appContext) {
        super(appContext);
        mQuery_Lock = new Object();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mFavorCars = new ArrayList<Gson_CarList>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A null phone is ignored. In every other case the new runnable is posted to the worker,
     * whichever slot it lands in, so rapid calls collapse to the latest pending cursor.
     */
    private void listFavorCars(String phone, int cursor) {
        if(phone == null)
            return;
        WhichRunnable_QueryFavorCarList r = new WhichRunnable_QueryFavorCarList(
                phone, cursor);
        
        Utils.Log.d("Item_FavorCarList listFavorCars running:" + mQuery_Running + ", pending:" + mQuery_Pending);
        
        synchronized (mQuery_Lock) {
            Utils.Log.d("Item_FavorCarList listFavorCars in lock....");
            if(mQuery_Running == null) {
                mQuery_Running = r;
            } else if(mQuery_Pending == null) {
                mQuery_Pending = r;
            } else {
                mWorker.removeCallbacks(mQuery_Pending);
                mQuery_Pending = r;
            }
        }
        mWorker.post(r);
    }
    
    public void listFavorCars(String phone) {
        listFavorCars(phone, 1);
    }
    
    /**
     * Returns true only when at least one page exists and the last fetched page reports
     * car_remaining above 0.
     */
    public boolean couldLoadMore() {
        return (mFavorCars != null && 
                mFavorCars.size() > 0 && 
                mFavorCars.get(mFavorCars.size() - 1).car_remaining > 0);
    }
    
    /**
     * Asks for the page after the last finished one, and only when nothing is running or pending
     * and some query has finished; otherwise it does nothing. For example, a finished query with
     * cursor 2 leads to a request for cursor 3 for the same phone.
     */
    public void loadMore() {
        boolean hasRunning;
        boolean hasPending;
        boolean hasRunOver;
        WhichRunnable_QueryFavorCarList r;
        synchronized (mQuery_Lock) {
            Utils.Log.d("Item_FavorCarList loadMore in lock....");
            hasRunning = (mQuery_Running != null);
            hasPending = (mQuery_Pending != null);
            hasRunOver = (mQuery_RunOver != null);
            r = mQuery_RunOver;
        }
        Utils.Log.d("Item_FavorCarList loadMore hasRunning:" + hasRunning
                + ", hasPending:" + hasPending + ", hasRunOver:" + hasRunOver + ", r:" + r);
        if (!hasRunning && !hasPending && hasRunOver) {
            listFavorCars(r.phone, r.cursor + 1);
        }
    }
    
    /**
     * Has the same gate as loadMore but asks for cursor 1 again. Every cursor is at least 1, so
     * cursor 1 is never one past the finished cursor, and the response replaces the whole list.
     */
    public void loadRefresh() {
        boolean hasRunning;
        boolean hasPending;
        boolean hasRunOver;
        WhichRunnable_QueryFavorCarList r;
        synchronized (mQuery_Lock) {
            Utils.Log.d("Item_FavorCarList loadRefresh in lock....");
            hasRunning = (mQuery_Running != null);
            hasPending = (mQuery_Pending != null);
            hasRunOver = (mQuery_RunOver != null);
            r = mQuery_RunOver;
        }
        Utils.Log.d("Item_FavorCarList loadMore hasRunning:" + hasRunning
                + ", hasPending:" + hasPending + ", hasRunOver:" + hasRunOver + ", r:" + r);
        if (!hasRunning && !hasPending && hasRunOver) {
            listFavorCars(r.phone, 1);
        }
    }
    
    /**
     * Walks the pages in order, subtracting each page's size until the position fits. With pages
     * of 10 and 10 items, position 13 skips the first page and returns item 3 of the second. A
     * position at or past size() returns null.
     */
    public Gson_CarList.CarListItem carAt(int position) {
        Gson_CarList.CarListItem item = null;
        for (Gson_CarList carlist : mFavorCars) {
            if (position < carlist.car_list.size()) {
                item = carlist.car_list.get(position);
                break;
            }
            position -= carlist.car_list.size();
        }
        return item;
    }
    
    public int size() {
        int size = 0;
        for(Gson_CarList carlist : mFavorCars) {
            size += carlist.car_list.size();
        }
        return size;
    }
    
    /**
     * One request for a phone and page cursor. It is posted to mWorker, and the same object
     * carries the request parameters and the response and error handlers.
     */
    private class WhichRunnable_QueryFavorCarList implements IItem.IWhich {

        public String phone;
        public int cursor;
        
        public WhichRunnable_QueryFavorCarList(String phone, int cursor) {
            this.phone = phone;
            this.cursor = cursor;
        }
        
        @Override
        public int which() {
            return WHICH_QUERYFAVORCARLIST;
        }

        @Override
        public void run() {
            Utils.Log.e("Item_favorCarList listFavorCars this:" + this);
            mConnProxy.listFavorCars(this, Item_FavorCarList.this, false);
        }
        
        @Override
        public String toString() {
            return "{ phone:" + phone + ", cursor:" + cursor + " }";
        }

        @Override
        public Map<String, String> listParams(IItem.IWhich which) {
            Map<String,String> map = new HashMap<String,String>();
            map.put("phone", phone);
            map.put("cursor", String.valueOf(cursor));
            return map;
        }
        
        @Override
        public void handleResponseJson(IItem.IWhich which, String json) {

            Utils.Log.d("Item_FavorCarList handleResponseJson which:" + which
                    + ", json:" + json);

            // These defaults mean a refresh: if no query has finished before, the list is replaced
            // and observers get cursor 1.
            boolean loadMore = false;
            int cursor = 1;
            synchronized (mQuery_Lock) {
                Utils.Log.d("Item_FavorCarList handleResponseJson in lock....");
                if(mQuery_RunOver != null) {
                    // This counts as a next page only when the running cursor is exactly one past
                    // the finished one. Finished 2 and running 3 appends, while running 1 after
                    // finished 3 clears the list first.
                    loadMore = (mQuery_RunOver.cursor + 1 == mQuery_Running.cursor);
                    cursor = mQuery_Running.cursor;
                }
                mQuery_RunOver = mQuery_Running;
                mQuery_Running = null;
                // A queued request is promoted and this response is dropped: the list is not
                // touched and observers are not told. The dropped query still becomes the last
                // finished one, and the promoted runnable was already posted by listFavorCars.
                if(mQuery_Pending != null) {
                    mQuery_Running = mQuery_Pending;
                    mQuery_Pending = null;
                    Utils.Log.d("Item_FavorCarList handleResponseJson will out of lock....");
                    return;
                }
            }
            Utils.Log.d("Item_FavorCarList handleResponseJson out of lock....");

            // A null parse result still notifies observers. After a refresh it leaves the list
            // empty.
            Type type = new TypeToken<Gson_CarList>() {}.getType();
            final Gson_CarList gson = (Gson_CarList) Gson_S.fromJson(json, type);
            if(gson != null) {
                Utils.Log.d("Item_FavorCarList handleResponseJson gson:" + gson);
            }
            
            final boolean final_isLoadMore = loadMore;
            final int final_cursor = cursor;
            Utils.Log.d("Item_FavorCarList handleResponseJson loadMore:" + loadMore + ", cursor:" + cursor);
            // Every change to mFavorCars after its creation happens here, on mHandler's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (final_isLoadMore) {
                        if(gson != null) {
                            mFavorCars.add(gson);
                        }
                    } else {
                        mFavorCars.clear();                      
                        if(gson != null) {
                            mFavorCars.add(gson);
                        }
                    }
                    for(IItem.Item_Observer obs : mObservers) {
                        Utils.Log.d("Item_FavorCarList handleResponseJson notify ...");
                        ((Item_FavorCarListObserver)obs).onFavorCarListGot(final_cursor);
                    }
                }
            });
        }

        @Override
        public void handleResposneError(IItem.IWhich which, final AppConstants.ErrorNO err) {
            // Moves the queue forward the way a response does. If a pending request is promoted
            // the error is dropped; otherwise observers get onItemError on mHandler.
            synchronized (mQuery_Lock) {
                Utils.Log.d("Item_FavorCarList handleResponseError in lock....");
                // A failed query still counts as finished, so later loadMore or loadRefresh calls
                // are not blocked. A failed load-more keeps the last finished page as the base, so
                // the same page is asked for again.
                if (mQuery_Running == null || mQuery_Running.cursor == 1 || mQuery_RunOver == null) {
                    mQuery_RunOver = mQuery_Running;
                }
                mQuery_Running = null;
                if(mQuery_Pending != null) {
                    mQuery_Running = mQuery_Pending;
                    mQuery_Pending = null;
                    return;
                }
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for(IItem.Item_Observer obs : mObservers) {
                        obs.onItemError(Item_FavorCarList.this, err);
                    }
                }
            });
        }
    }
    
}
