/*
 * Fetches paged lists of pending comments for two fixed categories, indexed by to
 * (PENDING_TO_OWNER or PENDING_TO_RENTER), one query at a time per index. Parallel arrays of
 * length PENDING_TO_MAX hold each index's pages, its Running, Pending and RunOver query slots, and
 * its lock. listPendingComments fills the slots and posts the query to mWorker. The response
 * handler shifts the slots, drops its result if a newer query waits, and otherwise posts a change
 * to mHandler that appends or replaces pages before notifying observers. loadMore and loadRefresh
 * re-issue the last finished query.
 */
package com.bravario.car.model.item;

import android.content.Context;

import com.bravario.car.AppConstants;
import com.bravario.car.model.item.gson.Gson_CommentPendingList;
import com.bravario.car.model.item.gson.Gson_S;
import com.bravario.car.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Item_CommentListPendingToOthers extends Item_Base {
	/**
	 * Pages per index, in order received; every array is sized and filled in onCreate, and any to
	 * outside 0..1 throws.
	 */
	private List<Gson_CommentPendingList>[] mPendingComments;

	private WhichRunnable_ListComments[] mQuery_Runnings;
	private WhichRunnable_ListComments[] mQuery_RunOvers;
	private WhichRunnable_ListComments[] mQuery_Pendings;
	private Object[] mQuery_Locks;

	public static final int PENDING_TO_OWNER = 0;
	public static final int PENDING_TO_RENTER = 1;
	public static final int PENDING_TO_MAX = 2;

	public Item_CommentListPendingToOthers(Context appContext) {
		super(appContext);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mPendingComments = new List[PENDING_TO_MAX];
		mQuery_Locks = new Object[PENDING_TO_MAX];
		mQuery_RunOvers = new WhichRunnable_ListComments[PENDING_TO_MAX];
		mQuery_Runnings = new WhichRunnable_ListComments[PENDING_TO_MAX];
		mQuery_Pendings = new WhichRunnable_ListComments[PENDING_TO_MAX];

		for (int i = 0; i < PENDING_TO_MAX; i++) {
			mPendingComments[i] = new ArrayList<Gson_CommentPendingList>();
			mQuery_Locks[i] = new Object();
			mQuery_RunOvers[i] = mQuery_Runnings[i] = mQuery_Pendings[i] = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nothing to DO
	}

	/**
	 * One page request for index to, run on mWorker and answered through mConnProxy's callbacks.
	 */
	class WhichRunnable_ListComments implements IItem.IWhich {

		public String phone;
		public int cursor;
		public int to;

		public WhichRunnable_ListComments(int to, String phone, int cursor) {
			this.phone = phone;
			this.cursor = cursor;
			this.to = to;
		}

		@Override
		public int which() {
			return 0;
		}

		@Override
		public void run() {
			mConnProxy.commentPendingList(this,
					Item_CommentListPendingToOthers.this, false);
		}

		@Override
		public void handleResponseJson(IItem.IWhich which, String json) {
			Utils.Log.d("Item_CommentPendingList listPendingcomments handleResponseJson json:"
					+ json);
			final boolean final_isLoadMore;
			final int final_cursor;

			// With no RunOver yet, the pages are replaced and cursor 1 is reported.
			boolean isLoadMore = false;
			int cursor = 1;
			synchronized (mQuery_Locks[to]) {
				// Append only when this query's cursor is one past the last finished one, for
				// example RunOver 1 and Running 2. A refresh to cursor 1 clears and refills.
				if (null != mQuery_RunOvers[to]) {
					if (mQuery_RunOvers[to].cursor + 1 == mQuery_Runnings[to].cursor) {
						isLoadMore = true;
					} else {
						isLoadMore = false;
					}
					cursor = mQuery_Runnings[to].cursor;
				}
				mQuery_RunOvers[to] = mQuery_Runnings[to];
				mQuery_Runnings[to] = null;

				// A newer query is waiting, so this response is ignored and that query's result
				// will be applied instead.
				if (null != mQuery_Pendings[to]) {
					mQuery_Runnings[to] = mQuery_Pendings[to];
					mQuery_Pendings[to] = null;
					return;
				}
			}

			Type type = new TypeToken<Gson_CommentPendingList>() {
			}.getType();
			final Gson_CommentPendingList gson = Gson_S.fromJson(json, type);
			if (null != gson) {
				Utils.Log.d("Item_CommentPendingList handleResponseJson gson:" + gson);
			}

			final_isLoadMore = isLoadMore;
			final_cursor = cursor;
			// Pages change and observers run on mHandler; each observer must implement
			// Item_CommentListPendingToOthersObserver for the cast.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (final_isLoadMore) {
						if (gson != null) {
							mPendingComments[to].add(gson);
						}
					} else {
						mPendingComments[to].clear();
						if (gson != null) {
							mPendingComments[to].add(gson);
						}
					}

					for (IItem.Item_Observer obs : mObservers) {
						((Item_CommentListPendingToOthersObserver) obs)
								.onCommentListPendingGot(to, final_cursor);
					}
				}
			});
		}

		@Override
		public void handleResposneError(IItem.IWhich which, final AppConstants.ErrorNO err) {

			synchronized (mQuery_Locks[to]) {
				// A failed query becomes RunOver only when none exists yet, so the next loadMore
				// asks for the failed page again.
				if (null == mQuery_RunOvers[to]) {
					mQuery_RunOvers[to] = mQuery_Runnings[to];
				}
				mQuery_Runnings[to] = null;

				if (null != mQuery_Pendings[to]) {
					mQuery_Runnings[to] = mQuery_Pendings[to];
					mQuery_Pendings[to] = null;
					return;
				}
			}

			// Reached only when no query is queued behind the failed one.
			Utils.Log.d("Item_CommentList listcomments handleResposneError json:"
					+ err);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					for (IItem.Item_Observer obs : mObservers) {
						obs.onItemError(Item_CommentListPendingToOthers.this,
								err);
					}
				}
			});
		}

		@Override
		public Map<String, String> listParams(IItem.IWhich which) {
			Map<String, String> map = new HashMap<String, String>();
			// Index 0 sends category OWNER, and any other index sends RENTER; phone and cursor are
			// always sent.
			if (to == 0) {
				map.put("category", "OWNER");
			} else {
				map.put("category", "RENTER");
			}
			map.put("phone", this.phone);

			map.put("cursor", String.valueOf(cursor));

			return map;
		}
	}

	/**
	 * A null phone is ignored. The first free slot gets the query and a full queue replaces
	 * Pending; the query is posted to mWorker either way.
	 */
	private void listPendingComments(int to, String phone, int cursor) {
		if (null != phone) {
			WhichRunnable_ListComments r = new WhichRunnable_ListComments(to,
					phone, cursor);

			Utils.Log.d("Item_CommentListPending listPendingComments running:"
					+ mQuery_Runnings[to] + ", pending:" + mQuery_Pendings[to]);
			synchronized (mQuery_Locks[to]) {
				if (null == mQuery_Runnings[to]) {
					mQuery_Runnings[to] = r;
				} else if (null == mQuery_Pendings[to]) {
					mQuery_Pendings[to] = r;
				} else {
					// drop the queued query that the new one replaces
					mWorker.removeCallbacks(mQuery_Pendings[to]);
					mQuery_Pendings[to] = r;
				}
			}
			mWorker.post(r);
		}
	}

	/**
	 * Starts a fresh list at cursor 1; its response replaces the pages, whether or not a query
	 * finished before.
	 */
	public void listPendingComments(int to, String myPhone) {
		this.listPendingComments(to, myPhone, 1);
	}

	/**
	 * True when the newest page reports pending_comment_remaining above zero.
	 */
	public boolean couldLoadMore(int to) {
		return null != mPendingComments[to]
				&& mPendingComments[to].size() > 0
				&& 0 < mPendingComments[to].get(mPendingComments[to].size() - 1).pending_comment_remaining;
	}

	/**
	 * Runs only when nothing is running or queued and a query has finished; requests RunOver's
	 * cursor plus one with its phone.
	 */
	public void loadMore(int to) {
		boolean hasRunning;
		boolean hasPending;
		boolean hasRunOver;
		WhichRunnable_ListComments r;
		synchronized (mQuery_Locks[to]) {
			hasRunning = (null == mQuery_Runnings[to]) ? false : true;
			hasPending = (null == mQuery_Pendings[to]) ? false : true;
			hasRunOver = (null == mQuery_RunOvers[to]) ? false : true;
			r = mQuery_RunOvers[to];
		}
		Utils.Log.d("Item_CommentPendingList loadMore hasRunning:" + hasRunning
				+ ", hasPending:" + hasPending + ", hasRunOver:" + hasRunOver
				+ ", r:" + r);
		if (!hasRunning && !hasPending && hasRunOver) {
			this.listPendingComments(to, r.phone, r.cursor + 1);
		}
	}

	/**
	 * Same checks as loadMore, but requests cursor 1, which always replaces the stored pages
	 * because cursors start at 1.
	 */
	public void loadRefresh(int to) {
		boolean hasRunning;
		boolean hasPending;
		boolean hasRunOver;
		WhichRunnable_ListComments r;
		synchronized (mQuery_Locks[to]) {
			hasRunning = (null == mQuery_Runnings[to]) ? false : true;
			hasPending = (null == mQuery_Pendings[to]) ? false : true;
			hasRunOver = (null == mQuery_RunOvers[to]) ? false : true;
			r = mQuery_RunOvers[to];
		}
		Utils.Log.d("Item_CommentPendingList loadMore hasRunning:" + hasRunning
				+ ", hasPending:" + hasPending + ", hasRunOver:" + hasRunOver
				+ ", r:" + r);
		if (!hasRunning && !hasPending && hasRunOver) {
			this.listPendingComments(to, r.phone, 1);
		}
	}

	/**
	 * Sums pending_comment_list sizes over all pages of this index.
	 */
	public int size(int to) {
		int c = 0;
		for (Gson_CommentPendingList t : mPendingComments[to]) {
			c += t.pending_comment_list.size();
		}
		return c;
	}

	/**
	 * Position counts across pages: with pages of 5 and 5, position 7 skips the first page and
	 * returns item 2 of the second. Null past the end.
	 */
	public Gson_CommentPendingList.Gson_CommentPending commentAt(int to, int position) {
		for (Gson_CommentPendingList t : mPendingComments[to]) {
			if (position < t.pending_comment_list.size()) {
				return t.pending_comment_list.get(position);
			}
			position -= t.pending_comment_list.size();
		}
		return null;
	}

	public interface Item_CommentListPendingToOthersObserver extends
			IItem.Item_Observer {
		/**
		 * to is the index that changed, and cursor is 1 for a fresh list or the applied query's
		 * cursor.
		 */
		public void onCommentListPendingGot(int to, int cursor);
	}
}
