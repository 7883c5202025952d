/*
 * Pages through the balance history for a phone number by cursor, starting at 1. Three slots
 * guarded by mQuery_Lock keep at most one query running and one queued; a newer queued query
 * replaces the older one. The last completed query is kept as the base for loadMore and
 * loadRefresh. Each response either appends a page or replaces all pages, on the UI handler, and
 * observers then get the cursor that was answered. size and balanceAt read the stored pages as one
 * flat list.
 */
package com.bravario.car.model.item;

import android.content.Context;

import com.bravario.car.model.item.gson.Gson_BalanceList;
import com.bravario.car.model.item.gson.Gson_S;
import com.bravario.car.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Item_BalanceList extends Item_Base {

    /**
     * Guards the three query slots, which the caller's thread and the worker thread both touch.
     */
    private Object mQuery_Lock = new Object();
    /**
     * Query posted and awaiting its response. It is set whenever any query is in flight.
     */
    private WhichRunnable_ListBalances mQuery_Running;
    /**
     * Newer query already posted to the worker behind the running one. It becomes running when the
     * running query finishes.
     */
    private WhichRunnable_ListBalances mQuery_Pending;
    /**
     * Last finished query. loadMore and loadRefresh take their phone and cursor from it.
     */
    private WhichRunnable_ListBalances mQuery_RunOver;

    /**
     * Holds one parsed page per successful response, in cursor order. It is created in onCreate,
     * so size and balanceAt require onCreate to have run, and it is changed only inside runnables
     * posted to mHandler.
     */
    private List<Gson_BalanceList> mBalances;

    public Item_BalanceList(Context appContext) {
        super(appContext);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBalances = new ArrayList<Gson_BalanceList>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Every query is posted to the worker immediately. The slots only record which reply is
     * current, so a pending query still runs on the worker after the running one.
     */
    private void listBalances(String phone, int cursor) {
        if (phone != null) {
            WhichRunnable_ListBalances r = new WhichRunnable_ListBalances(phone, cursor);
            Utils.Log.d("Item_BalanceList listBalances running:" + mQuery_Running + ", pending:" + mQuery_Pending);
            synchronized(mQuery_Lock) {
                if (mQuery_Running == null) {
                    mQuery_Running = r;
                } else if (mQuery_Pending == null) {
                    mQuery_Pending = r;
                } else {
                    // replace the older pending query with the newest one
                    mWorker.removeCallbacks(mQuery_Pending);
                    mQuery_Pending = r;
                }
            }
            mWorker.post(r);
        }
    }

    public void listBalances(String phone) {
        // Public entry point that always starts from the first page.
        listBalances(phone, 1);
    }

    /**
     * Empty or not-yet-created storage gives false. Otherwise the answer depends only on the
     * balance_remaining value of the most recently stored page.
     */
    public boolean couldLoadMore() {
        return (mBalances != null && mBalances.size() > 0
                && mBalances.get(mBalances.size()-1).balance_remaining > 0);
    }

    public void loadMore() {
        boolean hasRunning, hasPending, hasRunOver;
        WhichRunnable_ListBalances r;
        synchronized(mQuery_Lock) {
            hasRunning = mQuery_Running != null;
            hasPending = mQuery_Pending != null;
            hasRunOver = mQuery_RunOver != null;
            r = mQuery_RunOver;
        }
        Utils.Log.d("Item_BalanceList loadMore hasRunning:" + hasRunning + ", hasPending:" + hasPending
                + ", hasRunOver:" + hasRunOver + ", r:" + r);
        // Acts only when nothing is in flight and some query has finished. For example, if the
        // last finished cursor was 3, cursor 4 is requested. Before any query has finished it does
        // nothing.
        if (!hasRunning && !hasPending && hasRunOver) {
            listBalances(r.phone, r.cursor + 1);
        }
    }

    public void loadRefresh() {
        boolean hasRunning, hasPending, hasRunOver;
        WhichRunnable_ListBalances r;
        synchronized(mQuery_Lock) {
            hasRunning = mQuery_Running != null;
            hasPending = mQuery_Pending != null;
            hasRunOver = mQuery_RunOver != null;
            r = mQuery_RunOver;
        }
        Utils.Log.d("Item_CommentList loadMore hasRunning:" + hasRunning + ", hasPending:" + hasPending
                + ", hasRunOver:" + hasRunOver + ", r:" + r);
        if (!hasRunning && !hasPending && hasRunOver) {
            // Re-requests cursor 1 for the same phone. In the reply handler, runOver.cursor + 1
            // cannot equal 1 because cursors start at 1, so the reply replaces all stored pages.
            listBalances(r.phone, 1);
        }
    }

    public int size() {
        // Total rows across all pages; for example, pages of 10 and 4 rows give 14.
        int size = 0;
        for (Gson_BalanceList gson : mBalances) {
            size += gson.pay_list.size();
        }
        return size;
    }

    public Gson_BalanceList.Balance balanceAt(int position) {
        // Walks the pages and subtracts each page's size until the position falls inside one. With
        // pages of 10 and 4, position 12 returns row 2 of the second page, and position 14 or more
        // returns null.
        for (Gson_BalanceList gson : mBalances) {
            if (position < gson.pay_list.size()) {
                return gson.pay_list.get(position);
            } else {
                position -= gson.pay_list.size();
            }
        }
        return null;
    }

    class WhichRunnable_ListBalances implements IWhich {
        public String phone;
        public int cursor;

        public WhichRunnable_ListBalances(String phone, int cursor) {
            this.phone = phone;
            this.cursor = cursor;
        }

        @Override
        public int which() {
            return 0;
        }

        @Override
        public void run() {
            // The connection proxy later calls back into this object's handlers for the response.
            mConnProxy.balanceList(this, Item_BalanceList.this, false);
        }

        @Override
        public void handleResponseJson(IWhich which, String json) {
            Utils.Log.d("Item_BalanceList listBalance handleResponseJson json:" + json);
            boolean isLoadMore = false;
            int cursor = 1;
            // Slot bookkeeping runs before parsing, so a superseded reply is discarded without the
            // cost of parsing it.
            synchronized(mQuery_Lock) {
                if (mQuery_RunOver != null) {
                    // A reply counts as load-more only when it is exactly the next page after the
                    // last finished one. For example, last finished 2 and now 3 means append; last
                    // finished 3 and now 1 means replace.
                    isLoadMore = (mQuery_RunOver.cursor + 1 == mQuery_Running.cursor);
                    cursor = mQuery_Running.cursor;
                }
                mQuery_RunOver = mQuery_Running;
                mQuery_Running = null;
                if (mQuery_Pending != null) {
                    // a newer query is queued; drop this response
                    mQuery_Running = mQuery_Pending;
                    mQuery_Pending = null;
                    return;
                }
            }
            Type type = new TypeToken<Gson_BalanceList>(){}.getType();
            final Gson_BalanceList gson = Gson_S.fromJson(json, type);
            if (gson != null) {
                Utils.Log.d("Item_BalanceList handleResponseJson gson:" + gson);
            }
            // Copies into final locals so the UI runnable can capture them.
            final boolean final_isLoadMore = isLoadMore;
            final int final_cursor = cursor;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A failed parse while loading more leaves the stored pages untouched. A
                    // failed parse on a first or refresh query still clears them. In both cases
                    // observers are notified.
                    if (final_isLoadMore) {
                        if (gson != null) {
                            mBalances.add(gson);
                        }
                    } else {
                        mBalances.clear();
                        if (gson != null) {
                            mBalances.add(gson);
                        }
                    }
                    for (Item_Observer obs : mObservers) {
                        ((Item_BalanceListObserver)obs).onBalanceListGot(final_cursor);
                    }
                }
            });
        }

        @Override
        public void handleResposneError(IWhich which, final ErrorNO err) {
            synchronized(mQuery_Lock) {
                // An earlier successful query is kept as the base, so a failed loadMore can be
                // retried from the same cursor. Only when no query has ever finished does the
                // failed query become the base.
                if (mQuery_RunOver == null) {
                    mQuery_RunOver = mQuery_Running;
                }
                mQuery_Running = null;
                // An error on a query that a newer queued query has superseded is swallowed, and
                // no observer is told.
                if (mQuery_Pending != null) {
                    mQuery_Running = mQuery_Pending;
                    mQuery_Pending = null;
                    return;
                }
            }
            Utils.Log.d("Item_BalanceList listBalances handleResposneError json:" + err);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Item_Observer obs : mObservers) {
                        obs.onItemError(Item_BalanceList.this, err);
                    }
                }
            });
        }

        @Override
        public Map<String, String> listParams(IWhich which) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("phone", phone);
            // Sent as a decimal string, starting at "1" for the first page.
            map.put("cursor", String.valueOf(cursor));
            return map;
        }
    }

    /**
     * Every observer attached to this item must implement this interface, because the reply
     * handler casts to it. listedCursor is the cursor of the query whose reply was just applied.
     */
    public interface Item_BalanceListObserver extends Item_Observer {
        void onBalanceListGot(int listedCursor);
    }

}
