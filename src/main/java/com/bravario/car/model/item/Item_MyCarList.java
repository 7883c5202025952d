/*
 * Keeps the owner's car list as pages of Gson_MyCarList and loads them through a queue with one
 * running and one pending request. listMyCars, loadMore and loadRefresh build a
 * WhichRunnable_QueryMyCarList and post it to mWorker. Its run asks mConnProxy for the query, and
 * the proxy then calls listParams and either handleResponseJson or handleResposneError. Those
 * callbacks update the three request slots under mQuery_Lock, then post to mHandler, where mMyCars
 * is appended to or replaced and observers are given the cursor. The read helpers walk mMyCars
 * page by page as if it were one flat list.
 */
package com.bravario.car.model.item;

import android.content.Context;

import com.bravario.car.AppConstants;
import com.bravario.car.model.conn.ConnProxySimu;
import com.bravario.car.model.item.gson.Gson_MyCar;
import com.bravario.car.model.item.gson.Gson_MyCarList;
import com.bravario.car.model.item.gson.Gson_S;
import com.bravario.car.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Item_MyCarList extends Item_Base{

    public static final int WHICH_QUERYMYCARLIST = 1;
    /**
     * Holds one entry per loaded page, in load order. It is changed in the mHandler runnables, by
     * addNewAddedCar, and emptied on logoff.
     */
    private List<Gson_MyCarList> mMyCars;
    
    public Item_MyCarList(Context appContext) {
        super(appContext);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMyCars = new ArrayList<Gson_MyCarList>();
        // With the simulated connection, the first page for a fixed test phone is requested as
        // soon as the list is created.
        if(mConnProxy instanceof ConnProxySimu) listMyCars("13800000000"); //模拟环境
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     * 登出相关清理
     */
    public void logoffCleanUp(){
        super.logoffCleanUp();
        // Only the loaded pages are dropped. The request slots keep their values, so loadMore and
        // loadRefresh still reuse the last finished phone.
        mMyCars.clear();
    }
    
    public static interface Item_MyCarListObserver extends IItem.Item_Observer{
        /**
         * cursor is the page number just applied; 0 comes from addNewAddedCar.
         */
        public void onMyCarListGot(int cursor);
    }

    
    /*
     * 如果有车成功添加,则添加到最开头;;;;这里有假定服务端返回cursor页码==cursor初始值1;;;;
     */
    public void addNewAddedCar(Gson_MyCar mycar){
        // Does nothing until at least one page is loaded, since the car goes into mMyCars.get(0).
        // Observers get cursor 0, so they treat it like a fresh first page and redraw
        // the whole list.
        if(mycar != null && mMyCars.size() > 0){
            //人为添加到最开头
            mMyCars.get(0).mycar_list.add(0, mycar);
            //通知监听者
            for(int i=0;i<mObservers.size();i++){
                ((Item_MyCarListObserver)mObservers.get(i)).onMyCarListGot(0); //人为设置为0页,就可以让监听者更新之
            }
        }
    }

    private void listMyCars(String phone,int cursor){
        // A null phone is dropped without any observer callback.
        if(phone == null) return; //ignore
        WhichRunnable_QueryMyCarList r = new WhichRunnable_QueryMyCarList(phone,cursor);
        Utils.Log.d("Item_MyCarList listMyCars running:"+mQuery_Running+", pending:"+mQuery_Pending);
        // A free running slot takes the request, otherwise it waits as pending. A third request
        // displaces the queued pending one, whose runnable is also removed from mWorker. Every
        // accepted request is still posted to mWorker.
        synchronized (mQuery_Lock) {
            if(mQuery_Running == null) mQuery_Running = r;
            else if(mQuery_Pending == null) mQuery_Pending = r; 
            else{ 
                //覆盖之,切记;;;
                mWorker.removeCallbacks(mQuery_Pending);
                mQuery_Pending = r;
            }
        }
        mWorker.post(r);
    }
    public void listMyCars(String phone) {
        // A plain listing always asks for page 1. Because no finished cursor is 0, that response
        // never counts as the next page, so it replaces mMyCars.
        listMyCars(phone,1);
    }
    
    public boolean couldLoadMore(){
        // More pages exist only when the last loaded page reports mycar_remaining above zero. An
        // empty list gives false.
        return mMyCars != null && mMyCars.size() > 0 && mMyCars.get(mMyCars.size()-1).mycar_remaining > 0;
    }
    public void loadMore() {
        boolean hasRunning, hasPending, hasRunOver; 
        WhichRunnable_QueryMyCarList r;
        synchronized (mQuery_Lock) {
            hasRunning = (mQuery_Running != null);
            hasPending = (mQuery_Pending != null);
            hasRunOver = (mQuery_RunOver != null);
            r = mQuery_RunOver;
        }
        Utils.Log.d("Item_MyCarList loadMore hasRunning:"+hasRunning
                +", hasPending:"+hasPending+", hasRunOver:"+hasRunOver+", r:"+r);
        // Runs only from idle: nothing running or queued, and at least one request finished. The
        // next cursor follows the last finished request. A failed load-more is not recorded, so
        // the same page is asked for again.
        if(hasRunning || hasPending || !hasRunOver) return;
        listMyCars(r.phone, r.cursor+1);
    }
    public void loadRefresh() {
        boolean hasRunning, hasPending, hasRunOver; 
        WhichRunnable_QueryMyCarList r;
        synchronized (mQuery_Lock) {
            hasRunning = (mQuery_Running != null);
            hasPending = (mQuery_Pending != null);
            hasRunOver = (mQuery_RunOver != null);
            r = mQuery_RunOver;
        }
        Utils.Log.d("Item_MyCarList loadRefresh hasRunning:"+hasRunning
                +", hasPending:"+hasPending+", hasRunOver:"+hasRunOver+", r:"+r);
        if(hasRunning || hasPending || !hasRunOver) return;
        // Same guard as loadMore. It repeats the last phone at page 1, and that response replaces
        // the whole list.
        listMyCars(r.phone, 1);
    }
    /**
     * One list request. phone and cursor are fixed at creation, and the same object moves through
     * the running, pending and run-over slots.
     */
    class WhichRunnable_QueryMyCarList implements IItem.IWhich{
        public String phone;
        public int cursor;
        public WhichRunnable_QueryMyCarList(String phone,int cursor){
            this.phone = phone;
            this.cursor = cursor;
        }
        @Override
        public int which() {
            return WHICH_QUERYMYCARLIST;
        }
        @Override
        public void run() {
            // Runs on mWorker. The proxy later calls listParams and one of the two handlers below.
            mConnProxy.queryMyCarList(this, Item_MyCarList.this, false);
        }
        @Override
        public Map<String, String> listParams(IItem.IWhich which) {
            Map<String,String> map = new HashMap<String,String>();
            // Parameters are read from mQuery_Running, the request holding the running slot when
            // the proxy asks, not from this object's own fields.
            map.put("owner_phone", mQuery_Running.phone);
            map.put("cursor", String.valueOf(mQuery_Running.cursor));
            return map;
        }
        @Override
        public void handleResponseJson(IItem.IWhich which, String json) {
            final boolean isLoadMore;
            final int cursor;
            synchronized (mQuery_Lock) {
                // With no finished request yet, the response is treated as page 1 and replaces the
                // list.
                if(mQuery_RunOver != null){
                    int runningCursor = mQuery_Running.cursor;
                    // A response appends only when it is exactly the page after the last finished
                    // one. For example, last finished cursor 2 and running cursor 3 append, while
                    // running cursor 1 after cursor 2 replaces the list.
                    if((mQuery_RunOver.cursor+1) == runningCursor) 
                        isLoadMore = true;
                    else
                        isLoadMore = false;
                    cursor = runningCursor;
                }else{
                    isLoadMore = false;
                    cursor = 1;
                }
                // This request becomes the last finished one before the pending check, so a later
                // loadMore counts from it.
                mQuery_RunOver = mQuery_Running;
                mQuery_Running = null;
                // When a request is pending, it takes the running slot and this response is
                // returned without being parsed or shown. The pending runnable was already posted
                // to mWorker.
                if(mQuery_Pending != null){
                    mQuery_Running = mQuery_Pending;
                    mQuery_Pending = null;
                    return; //继续运行pending请求
                }
            }
            Type type1 = new TypeToken<Gson_MyCarList>(){}.getType();
            // If gson is null, a replace still empties the list and observers are still called.
            final Gson_MyCarList gson = Gson_S.fromJson(json, type1);
            if(gson != null){
                Utils.Log.d("Item_MyCarList handleResponseJson gson:"+gson);
            }
            // mMyCars is only rebuilt inside this posted runnable, after the slots have been
            // updated.
            mHandler.post(new Runnable(){
                @Override
                public void run() {
                    if(isLoadMore){
                        if(gson != null)
                            mMyCars.add(gson);
                    }else{
                        mMyCars.clear();
                        if(gson != null)
                            mMyCars.add(gson);
                    }
                    //通知监听者
                    for(int i=0;i<mObservers.size();i++){
                        ((Item_MyCarListObserver)mObservers.get(i)).onMyCarListGot(cursor);
                    }
                }
            });
        }
        @Override
        public void handleResposneError(IItem.IWhich which, final AppConstants.ErrorNO err) {
            synchronized (mQuery_Lock) {
                // Worked case: if the last finished cursor is 2 and cursor 3 fails, the run-over
                // slot stays at 2, so the next loadMore asks for page 3 again. A failing refresh
                // at cursor 1 is recorded.
                if(mQuery_RunOver == null || mQuery_Running.cursor != mQuery_RunOver.cursor+1)
                    mQuery_RunOver = mQuery_Running;
                mQuery_Running = null;
                if(mQuery_Pending != null){
                    mQuery_Running = mQuery_Pending;
                    mQuery_Pending = null;
                    return; //继续运行pending请求
                }
            }
            // Errors reach observers only through onItemError, and mMyCars is left as it was.
            mHandler.post(new Runnable(){
                @Override
                public void run() {
                    for(int i=0;i<mObservers.size();i++){
                        mObservers.get(i).onItemError(Item_MyCarList.this,err);
                    }
                }
            });
        }
    }
    
    /**
     * Guards the three request slots. mQuery_RunOver holds the last request that finished,
     * successfully or not, except a failed load-more.
     */
    private Object mQuery_Lock = new Object();
    private WhichRunnable_QueryMyCarList mQuery_Running, mQuery_Pending, mQuery_RunOver;
    
    public List<String> getAllCarNOs(){
        ArrayList<String> array = new ArrayList<String>();
        // Collects the car numbers of every loaded car, by page and then by position, keeping
        // duplicates.
        for(Gson_MyCarList mycars : mMyCars)
            for(Gson_MyCar mycar : mycars.mycar_list)
                array.add(mycar.car_no);
        return array;
    }
    
    public Gson_MyCar findByCarNO(String carno){
        // Returns the first car whose car_no equals carno, searching pages in load order, or null
        // when none matches.
        for(Gson_MyCarList mycars : mMyCars){
            for(Gson_MyCar mycar : mycars.mycar_list)
                if(mycar.car_no.equals(carno)) 
                    return mycar;
        }
        return null;
    }
    
    public Gson_MyCar mycarAt(int position){
        Gson_MyCarList mycarlist;
        int which;
        // position counts across pages. With pages of 10 and 5 cars, position 12 skips the first
        // page (which becomes 2) and returns the third car of the second page. Positions past the
        // total give null.
        which = position; //第几页的第几个
        for(int i1=0;i1<mMyCars.size();i1++){
            mycarlist = mMyCars.get(i1);
            if(which < mycarlist.mycar_list.size())
                return mycarlist.mycar_list.get(which);
            which -= mycarlist.mycar_list.size();
        }
        return null;
    }
    
    public int size(){
        int size = 0;
        // Totals the cars over all loaded pages, including any added by addNewAddedCar.
        for(Gson_MyCarList mycars : mMyCars)
            size += mycars.mycar_list.size();
        return size;
    }
    
    public String getOwnerStatus(){
        String status;
        // One passed car anywhere makes the owner PASS. Otherwise any loaded car gives PENDING,
        // and no cars gives IDLE.
        for(Gson_MyCarList mycars : mMyCars){
            for(Gson_MyCar mycar : mycars.mycar_list)
                if(mycar.isPassed()){
                    status = "PASS";
                    return status;
                }
        }
        if(size() > 0) 
            status = "PENDING";
        else
            status = "IDLE";
        return status;
    }
    
    public int getOwnerStatusInt(){
        String status = getOwnerStatus();
        Utils.Log.d("ItemMycarList getOwnerStatusInt status:"+status);
        // Maps PENDING to 1, PASS to 2 and REJECTED to 3. Any other status, IDLE included, stays
        // 0.
        int s = 0;
        if(status.equals("PENDING")) s = 1;
        else if(status.equals("PASS")) s = 2;
        else if(status.equals("REJECTED")) s = 3;
        return s;
    }

}
