/*
 * Posts order comments and loads paged comment lists for two categories, renter and owner.
 * commentOwner and commentRenter post a task to mWorker whose reply, parsed as Gson_AuthResult, is
 * reported on mHandler as onCommentOK or onCommentFailed. For listing, each category keeps, under
 * its own lock, one running request, at most one pending request and the last finished one, the
 * runover. A reply is either appended to mComments as a next page or replaces the pages, and
 * observers then get onUserCommentsListed. loadMore and loadRefresh reuse the runover's phone and
 * car number. size and commentAt read the pages as one flat list. onCreate allocates every array,
 * so it must run before anything else.
 */
package com.bravario.car.model.item;

import android.content.Context;

import com.bravario.car.AppConstants;
import com.bravario.car.model.item.gson.Gson_AuthResult;
import com.bravario.car.model.item.gson.Gson_CommentList;
import com.bravario.car.model.item.gson.Gson_S;
import com.bravario.car.model.item.gson.Gson_UserComments;
import com.bravario.car.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Item_Comment extends Item_Base {

    /* loaded pages per category, one entry per cursor, in load order */
    private List<Gson_UserComments> mComments[];
    
    /**
     * One lock per category, guarding the three request slots below.
     */
    private Object[] mQuery_Locks;
    /**
     * The last finished list request per category; its parameters seed loadMore and loadRefresh.
     */
    private WhichRunnable_UserComments mQuery_RunOvers[];
    /**
     * The list request currently in flight per category, or null.
     */
    private WhichRunnable_UserComments mQuery_Runnings[];
    /**
     * At most one queued request per category; a newer request replaces it.
     */
    private WhichRunnable_UserComments mQuery_Pendings[];
    
    public static final int CATEGORY_RENTER = 0;
    public static final int CATEGORY_OWNER = 1;
    /**
     * All per-category arrays have this length, so valid categories are 0 and 1.
     */
    public static final int CATEGORY_MAX = 1 + 1;
    
    public interface Item_CommentObserver extends IItem.Item_Observer {
        void onCommentOK();
        void onCommentFailed( String content );
    	void onUserCommentsListed(int category, int cursor);
    }
    
    public Item_Comment(Context appContext) {
        super(appContext);
    }

    public void onCreate() {
        super.onCreate();
        
        mQuery_Locks = new Object[CATEGORY_MAX];
        mQuery_RunOvers = new WhichRunnable_UserComments[CATEGORY_MAX];
        mQuery_Runnings = new WhichRunnable_UserComments[CATEGORY_MAX];
        mQuery_Pendings = new WhichRunnable_UserComments[CATEGORY_MAX];
        // Java cannot create a generic array directly, so a raw List array is allocated and filled
        // with ArrayLists below.
        mComments = new List[CATEGORY_MAX];
        for (int i = 0; i < CATEGORY_MAX; ++i) {
            mQuery_Locks[i] = new Object();
            mComments[i] = new ArrayList<Gson_UserComments>();
        }
    }
    
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Posts a comment on an order, category is "OWNER" or "RENTER".
     */
    private void comment(String order_no, String category, String content, int rating) {
        // Null arguments are dropped silently, and no observer is told.
        if (order_no == null || category == null || content == null)
            return;
        mWorker.post(new WhichRunnable_Comment(order_no, category, content, rating));
    }
    
    public void commentOwner(String order_no, String content, int rating) {
        comment(order_no, "OWNER", content, rating);
    }
    
    public void commentRenter(String order_no, String content, int rating) {
        comment(order_no, "RENTER", content, rating);
    }

    class WhichRunnable_Comment implements IItem.IWhich {

        public String order_no;
        public String category;
        public String content;
        public int rating;
        
        public WhichRunnable_Comment(String order_no, String category, String content, int rating) {
            this.order_no = order_no;
            this.category = category;
            this.content = content;
            this.rating = rating;
        }
        
        @Override
        public int which() {
            return 0;
        }

        @Override
        public void run() {
            mConnProxy.comment(
                    WhichRunnable_Comment.this, Item_Comment.this, true);
        }

        @Override
        public void handleResponseJson(IItem.IWhich which, String json) {
            Utils.Log.d("Item_Comment comment handleResponseJson json:" + json);
            Type type = new TypeToken<Gson_AuthResult>(){}.getType();
            final Gson_AuthResult gson = Gson_S.fromJson(json, type);
        	if( gson != null )
        		Utils.Log.d("Item_Comment handleResponseJson comment gson:" + gson);
            // A reply that fails to parse and a reply that does not pass both go to
            // onCommentFailed; the reason is null when parsing failed.
            if (gson == null || !gson.isPass()) {
                mHandler.post(new Runnable() {
                    @Override public void run() {
                        String reason = gson == null ? null : gson.reason;
                        for (IItem.Item_Observer obs : mObservers) {
                        	((Item_CommentObserver)obs).onCommentFailed(reason);
                        }
                    }
                });
                return ;
            }

            mHandler.post(new Runnable() {
                @Override public void run() {
                    for (IItem.Item_Observer obs : mObservers) {
                    	((Item_CommentObserver)obs).onCommentOK();
                    }
                }
            });
        }
        
        
        @Override
        public void handleResposneError(IItem.IWhich which, final AppConstants.ErrorNO errNo) {
            Utils.Log.d("Item_Comment comment handleResposneError json:" + errNo);
            mHandler.post(new Runnable() {
                @Override public void run() {
                    for (IItem.Item_Observer obs : mObservers) {
                        obs.onItemError(Item_Comment.this, errNo);
                    }
                }
            });
        }
        
        @Override
        public Map<String, String> listParams(IItem.IWhich which) {
            Map<String, String> map = new HashMap<String, String>();    
            map.put("order_no", order_no);
            map.put("category", category);
            map.put("content", content);
            map.put("rating", String.valueOf(rating));
            return map;
        }
        
    }
    
    public void listRenterComments(String phone) {
        // Renter lists are keyed by phone with an empty car number and owner lists by car number
        // with an empty phone; listParams sends only the key that matches the category.
        listUserComments(CATEGORY_RENTER, phone, "", 1);
    }
    
    public void listOwnerComments(String carno) {
        listUserComments(CATEGORY_OWNER, "", carno, 1);
    }
    
    /**
     * Only the newest page is checked. Example: comment_remaining of 5 on the last page gives
     * true, while 0, or no pages at all, gives false.
     */
    public boolean couldLoadMore(int category) {
        return mComments[category] != null && mComments[category].size() > 0
                && mComments[category].get(mComments[category].size() - 1).comment_remaining > 0;
    }
    
    private void listUserComments(
            int category, String phone, String carno, int cursor) {
        // Empty strings are accepted; only null is dropped.
        if (phone == null || carno == null)
            return ;
        WhichRunnable_UserComments r = new WhichRunnable_UserComments(
                category, phone, carno, cursor);
        Utils.Log.d("Item_MyCarOrderList listOrders category:" + category
                + " running:" + mQuery_Runnings[category]
                + ", pending:" + mQuery_Pendings[category]);
        // Example: with nothing running the new request becomes running; with one running and none
        // pending it becomes pending; with both set, the older pending task is removed from
        // mWorker and the new one takes its slot.
        synchronized(mQuery_Locks[category]) {
            if (mQuery_Runnings[category] == null)
                mQuery_Runnings[category] = r;
            else if (mQuery_Pendings[category] == null)
                mQuery_Pendings[category] = r;
            else {
                // remove last pending runnable, because it might be zombie.
                mWorker.removeCallbacks(mQuery_Pendings[category]);
                mQuery_Pendings[category] = r;
            }
        }
        // Posted even when it only takes the pending slot; the slots decide which reply is kept,
        // not when the request runs.
        mWorker.post(r);
    }
    
    public void loadMore(int category) {
        boolean hasRunning, hasPending, hasRunOver;
        WhichRunnable_UserComments r;
        synchronized(mQuery_Locks[category]) {
            hasRunning = mQuery_Runnings[category] != null;
            hasPending = mQuery_Pendings[category] != null;
            hasRunOver = mQuery_RunOvers[category] != null;
            r = mQuery_RunOvers[category];
        }
        Utils.Log.d("Item_MyCarOrderList loadMore category:" + category
                + " hasRunning:" + hasRunning
                + ", hasPending:" + hasPending
                + ", hasRunOver:" + hasRunOver
                + ", r:" + r);
        // Example: if the last finished request had cursor 2 and nothing is running or pending,
        // cursor 3 is requested with the same phone and car number. Nothing happens before any
        // request has finished.
        if (!hasRunning && !hasPending && hasRunOver)
            listUserComments(r.category, r.phone, r.carno, r.cursor + 1);
    }
    
    public void loadRefresh(int category) {
        boolean hasRunning, hasPending, hasRunOver;
        WhichRunnable_UserComments r;
        synchronized(mQuery_Locks[category]) {
            hasRunning = mQuery_Runnings[category] != null;
            hasPending = mQuery_Pendings[category] != null;
            hasRunOver = mQuery_RunOvers[category] != null;
            r = mQuery_RunOvers[category];
        }
        Utils.Log.d("Item_MyCarOrderList loadRefresh category:" + category
                + " hasRunning:" + hasRunning
                + ", hasPending:" + hasPending
                + ", hasRunOver:" + hasRunOver
                + ", r:" + r);
        // Same gate as loadMore, but it restarts at cursor 1, which the reply handler treats as a
        // replacement of all pages.
        if (!hasRunning && !hasPending && hasRunOver)
            listUserComments(r.category, r.phone, r.carno, 1);
    }
    
    public int size(int category) {
        int size = 0;
        // The total is the sum of every loaded page's comment count.
        for (Gson_UserComments list : mComments[category]) {
            size += list.comment_list.size();
        }
        return size;
    }
    
    public Gson_CommentList.Comment commentAt(int category, int position) {
        Gson_CommentList.Comment comment = null;
        // Example: with two pages of 10, position 13 skips the first page, becomes 3 and returns
        // the fourth comment of page two; a position past the end returns null.
        for (Gson_UserComments list : mComments[category]) {
            if (position < list.comment_list.size()) {
                comment = list.comment_list.get(position);
                break;
            } else {
                position -= list.comment_list.size();
            }
        }
        return comment;
    }
    
    class WhichRunnable_UserComments implements IItem.IWhich {

        public int category;
        public String phone;
        public String carno;
        public int cursor;
                
        public WhichRunnable_UserComments(int category, String phone, String carno, int cursor) {
            this.category = category;
            this.phone = phone;
            this.carno = carno;
            this.cursor = cursor;
        }
        
        public void run() {
        	// Any category other than renter uses the owner request.
        	if (category == CATEGORY_RENTER) {
        		mConnProxy.renterComments(WhichRunnable_UserComments.this, Item_Comment.this, true);
        	} else {
        		mConnProxy.ownerComments(WhichRunnable_UserComments.this, Item_Comment.this, true);
        	}
            
        }

        public int which() {
            return 0;
        }

        @Override
        public void handleResponseJson(IItem.IWhich which, String json) {
            Utils.Log.d("Item_Comment usercomments handleResponseJson json:" + json);

            boolean isLoadMore = false;
            int cursor = 1;
            
            // Example: a runover with cursor 1 and a running request with cursor 2 mean a load
            // more at cursor 2; a runover with cursor 2 and a running request with cursor 1 mean a
            // refresh, which replaces the pages. Without a runover, cursor stays 1 and the pages
            // are replaced.
            synchronized(mQuery_Locks[category]) {
                if (mQuery_RunOvers[category] != null) {
                    isLoadMore = mQuery_RunOvers[category].cursor + 1 == mQuery_Runnings[category].cursor;
                    cursor = mQuery_Runnings[category].cursor;
                }
                // The finished request becomes the runover before its reply is parsed, so later
                // paging builds on it even if parsing fails.
                mQuery_RunOvers[category] = mQuery_Runnings[category];
                mQuery_Runnings[category] = null;
                
                // When a newer request is pending, it is promoted to running and this reply is
                // discarded without parsing or notifying anyone.
                if (mQuery_Pendings[category] != null) {
                    mQuery_Runnings[category] = mQuery_Pendings[category];
                    mQuery_Pendings[category] = null;
                    return ;
                }
            }
            
            Type type = new TypeToken<Gson_UserComments>(){}.getType();
            final Gson_UserComments gson = Gson_S.fromJson(json, type);
            if (gson != null)
                Utils.Log.d("Item_Comment handleResponseJson gson:" + gson);
            
            final boolean final_isLoadMore = isLoadMore;
            final int final_cursor = cursor;

            mHandler.post(new Runnable() {
                @Override public void run() {
                    // On a load more, a reply that fails to parse leaves the pages as they were.
                    // On a replacement, the pages are cleared, so observers see an empty list.
                    if (final_isLoadMore) {
                        if (gson != null)
                            mComments[category].add(gson);
                    } else {
                        // mComments is changed only inside posts to mHandler, and no lock guards
                        // it.
                        mComments[category].clear();
                        if (gson != null)
                            mComments[category].add(gson);
                    }
                    
                    for (IItem.Item_Observer obs : mObservers) {
                        ((Item_CommentObserver)obs).onUserCommentsListed(
                                WhichRunnable_UserComments.this.category, final_cursor);
                    }
                }
            });
        }

        @Override
        public void handleResposneError(IItem.IWhich which, final AppConstants.ErrorNO errNo) {
            // A failed request becomes runover only when none has finished before; otherwise the
            // earlier one stays, so loadMore and loadRefresh can repeat the failed page. A
            // pending request supersedes the error, and observers are not told.
            synchronized(mQuery_Locks[category]) {
                if (mQuery_RunOvers[category] == null)
                    mQuery_RunOvers[category] = mQuery_Runnings[category];
                mQuery_Runnings[category] = null;
                if (mQuery_Pendings[category] != null) {
                    mQuery_Runnings[category] = mQuery_Pendings[category];
                    mQuery_Pendings[category] = null;
                    return ;
                }
            }
            
            mHandler.post(new Runnable() {
                @Override public void run() {
                    for (IItem.Item_Observer obs : mObservers) {
                        obs.onItemError(Item_Comment.this, errNo);
                    }
                }
            });
        }
        
        @Override
        public Map<String, String> listParams(IItem.IWhich which) {
            Map<String, String> map = new HashMap<String, String>();
            // Renter requests send phone and cursor; owner requests send car_no and cursor.
            if (category == CATEGORY_RENTER) {
                map.put("phone", phone);
                map.put("cursor", String.valueOf(cursor));
            } else {
                map.put("cursor", String.valueOf(cursor));
                map.put("car_no", carno);
            }
            return map;
        }

    }
    
}
