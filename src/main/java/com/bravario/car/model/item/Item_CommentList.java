/*
 * Keeps paged comment lists per car number and fetches them one query at a time per key.
 * listComments files each request into a per-key slot under that key's lock: Running, or Pending
 * if one is in flight, and posts it to mWorker. The response handler shifts the slots and, if a
 * newer query is waiting, drops its own result. Otherwise it parses the page and posts to mHandler
 * a change that appends or replaces the stored pages and then notifies observers. loadMore and
 * loadRefresh re-issue the last finished query with the next cursor or cursor 1, and size,
 * commentAt and commentListAt read the stored pages.
 */
package com.bravario.car.model.item;

import android.content.Context;

import com.bravario.car.AppConstants;
import com.bravario.car.model.item.gson.Gson_CommentList;
import com.bravario.car.model.item.gson.Gson_S;
import com.bravario.car.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Item_CommentList extends Item_Base {
	/**
	 * Key for the list fetched with category RENTER and no car number; every other key is sent as
	 * an OWNER car number.
	 */
	public static final String FROM_OWNER = "FROM_OWNER";

	/**
	 * Created in onCreate, so no query may run before it; entries are added lazily by listComments
	 * and never removed.
	 */
	private HashMap<String, Data> mCommentsMap;

	/**
	 * State for one key: the pages received in order, plus three query slots that change only
	 * while holding mQuery_Lock.
	 */
	class Data {
		public List<Gson_CommentList> mComments;
		
		public WhichRunnable_ListComments mQuery_Running;
		public WhichRunnable_ListComments mQuery_RunOver;
		public WhichRunnable_ListComments mQuery_Pending;
		public Object mQuery_Lock;
	}

	public Item_CommentList(Context appContext) {
		super(appContext);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mCommentsMap = new HashMap<String, Data>();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Nothing to DO
	}

	/**
	 * One list request; it is posted to mWorker as a Runnable and is also passed to mConnProxy,
	 * which reports back through handleResponseJson or handleResposneError.
	 */
	class WhichRunnable_ListComments implements IItem.IWhich {

		public String phone;
		public String car_no;
		public int cursor;

		public WhichRunnable_ListComments(String phone, String car_no,
				int cursor) {
			this.phone = phone;
			this.car_no = car_no;
			this.cursor = cursor;
		}

		@Override
		public int which() {
			return 0;
		}

		@Override
		public void run() {
			mConnProxy.commentHistoryList(this, Item_CommentList.this, false);
		}

		@Override
		public void handleResponseJson(IItem.IWhich which, String json) {
			Utils.Log.d("Item_CommentList listcomments handleResponseJson json:"
					+ json);
			final boolean final_isLoadMore;
			final int final_cursor;

			// Defaults apply to the first response for a key (no RunOver yet): the stored pages
			// are replaced and observers get cursor 1, whatever cursor was sent.
			boolean isLoadMore = false;
			int cursor = 1;
			Data data = mCommentsMap.get(car_no);
			synchronized (data.mQuery_Lock) {
				// Append only when this query follows the last finished one: RunOver cursor 2 and
				// Running cursor 3 appends, while Running cursor 1 after RunOver 3 clears the list
				// first.
				if (null != data.mQuery_RunOver) {
					if (data.mQuery_RunOver.cursor + 1 == data.mQuery_Running.cursor) {
						isLoadMore = true;
					} else {
						isLoadMore = false;
					}
					cursor = data.mQuery_Running.cursor;
				}
				data.mQuery_RunOver = data.mQuery_Running;
				data.mQuery_Running = null;

				// A newer query is already posted, so this page is discarded and only that query's
				// response will update the list.
				if (null != data.mQuery_Pending) {
					data.mQuery_Running = data.mQuery_Pending;
					data.mQuery_Pending = null;
					return;
				}
			}

			Type type = new TypeToken<Gson_CommentList>() {
			}.getType();
			final Gson_CommentList gson = Gson_S.fromJson(json, type);
			if (null != gson) {
				Utils.Log.d("Item_CommentList handleResponseJson gson:" + gson);
			}

			final_isLoadMore = isLoadMore;
			final_cursor = cursor;
			// The list change and the observer calls happen on mHandler. Observers must implement
			// Item_CommentListObserver, or the cast fails.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (final_isLoadMore) {
						if (gson != null) {
							data.mComments.add(gson);
						}
					} else {
						data.mComments.clear();
						if (gson != null) {
							data.mComments.add(gson);
						}
					}

					for (IItem.Item_Observer obs : mObservers) {
						((Item_CommentListObserver) obs).onCommentListGot(
								car_no, final_cursor);
					}
				}
			});
		}

		@Override
		public void handleResposneError(IItem.IWhich which, final AppConstants.ErrorNO err) {
			Data data = mCommentsMap.get(car_no);
			synchronized (data.mQuery_Lock) {
				// The failed query becomes RunOver only when none has finished yet, so later
				// loadMore and loadRefresh build on the last query that did finish.
				if (null == data.mQuery_RunOver) {
					data.mQuery_RunOver = data.mQuery_Running;
				}
				data.mQuery_Running = null;

				if (null != data.mQuery_Pending) {
					data.mQuery_Running = data.mQuery_Pending;
					data.mQuery_Pending = null;
					return;
				}
			}

			// Observers hear of the error only when no newer query is waiting.
			Utils.Log.d("Item_CommentList listcomments handleResposneError json:"
					+ err);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					for (IItem.Item_Observer obs : mObservers) {
						obs.onItemError(Item_CommentList.this, err);
					}
				}
			});
		}

		@Override
		public Map<String, String> listParams(IItem.IWhich which) {
			Map<String, String> map = new HashMap<String, String>();
			// FROM_OWNER sends only phone with category RENTER; any real car number sends phone
			// and car_no with category OWNER.
			if (car_no.equals(FROM_OWNER)) {
				map.put("category", "RENTER");
				map.put("phone", this.phone);
			} else {
				map.put("category", "OWNER");
				map.put("phone", this.phone);
				map.put("car_no", this.car_no);
			}
			map.put("cursor", String.valueOf(cursor));

			return map;
		}

	}

	/**
	 * A null phone ignores the call. The Data entry is created outside the lock, and the slot
	 * change is made under it.
	 */
	private void listComments(String phone, String car_no, int cursor) {
		if (null != phone) {
			WhichRunnable_ListComments r = new WhichRunnable_ListComments(
					phone, car_no, cursor);
			Data data = mCommentsMap.get(car_no);
			if (data == null) {
				data = new Data();
				data.mComments = new ArrayList<Gson_CommentList>();
				data.mQuery_Lock = new Object();
				data.mQuery_Running = data.mQuery_Pending = data.mQuery_RunOver = null;
				mCommentsMap.put(car_no, data);
			}
			Utils.Log.d("Item_CommentList listComments running:"
					+ data.mQuery_Running + ", pending:" + data.mQuery_Pending);
			synchronized (data.mQuery_Lock) {
				// At most one query runs and one waits; a third call replaces the waiting one, so
				// only the newest request after the running one is kept.
				if (null == data.mQuery_Running) {
					data.mQuery_Running = r;
				} else if (null == data.mQuery_Pending) {
					data.mQuery_Pending = r;
				} else {
					// drop the queued query that the new one replaces
					mWorker.removeCallbacks(data.mQuery_Pending);
					data.mQuery_Pending = r;
				}
			}
			// Posted in every branch; a query placed in Pending still runs on the worker, and its
			// response is the one that gets applied.
			mWorker.post(r);
		}
	}

	public void listCommentsFromOwners(String myPhone) {
		// car_no:"FROM_OWNER" cursor:1
		this.listComments(myPhone, FROM_OWNER, 1);
	}

	public void listCommentsFromRenters(String ownerPhone, String car_no) {
		this.listComments(ownerPhone, car_no, 1);
	}

	/**
	 * True only when the last stored page reports commented_remaining above zero; false for an
	 * unknown key or an empty list.
	 */
	public boolean couldLoadMore(String car_no) {
		Data data = mCommentsMap.get(car_no);
		return null != data
				&& null != data.mComments
				&& data.mComments.size() > 0
				&& 0 < data.mComments.get(data.mComments.size() - 1).commented_remaining;
	}

	/**
	 * Acts only when idle with a finished query, asking for RunOver's cursor plus one with the
	 * same phone and car number. The slots are read under the lock, but listComments is called
	 * after it is released.
	 */
	public void loadMore(String car_no) {
		Data data = mCommentsMap.get(car_no);
		if (null != data) {
			boolean hasRunning;
			boolean hasPending;
			boolean hasRunOver;
			WhichRunnable_ListComments r;
			synchronized (data.mQuery_Lock) {
				hasRunning = (null == data.mQuery_Running) ? false : true;
				hasPending = (null == data.mQuery_Pending) ? false : true;
				hasRunOver = (null == data.mQuery_RunOver) ? false : true;
				r = data.mQuery_RunOver;
			}
			Utils.Log.d("Item_CommentList loadMore hasRunning:" + hasRunning
					+ ", hasPending:" + hasPending + ", hasRunOver:"
					+ hasRunOver + ", r:" + r);
			if (!hasRunning && !hasPending && hasRunOver) {
				this.listComments(r.phone, r.car_no, r.cursor + 1);
			}
		}
	}
	/**
	 * Same idle check as loadMore but asks for cursor 1. Cursors are never below 1, so RunOver
	 * cursor + 1 never equals 1 and the response replaces the list.
	 */
	public void loadRefresh(String car_no) {
		Data data = mCommentsMap.get(car_no);
		if (null != data) {
			boolean hasRunning;
			boolean hasPending;
			boolean hasRunOver;
			WhichRunnable_ListComments r;
			synchronized (data.mQuery_Lock) {
				hasRunning = (null == data.mQuery_Running) ? false : true;
				hasPending = (null == data.mQuery_Pending) ? false : true;
				hasRunOver = (null == data.mQuery_RunOver) ? false : true;
				r = data.mQuery_RunOver;
			}
			Utils.Log.d("Item_CommentList loadMore hasRunning:" + hasRunning
					+ ", hasPending:" + hasPending + ", hasRunOver:"
					+ hasRunOver + ", r:" + r);
			if (!hasRunning && !hasPending && hasRunOver) {
				this.listComments(r.phone, r.car_no, 1);
			}
		}
	}

	/**
	 * Total comments over all stored pages, 0 for an unknown key.
	 */
	public int size(String car_no) {
		int c = 0;

		Data data = mCommentsMap.get(car_no);
		if (null != data && null != data.mComments) {
			for (Gson_CommentList t : data.mComments) {
				c += t.commented_list.size();
			}
		}

		return c;
	}

	/**
	 * Walks the pages, subtracting each page's size: with pages of 10 and 10, position 13 becomes
	 * 3 in the second page. Null past the end.
	 */
	public Gson_CommentList.Comment commentAt(String car_no, int position) {
		Gson_CommentList.Comment c = null;

		Data data = mCommentsMap.get(car_no);
		if (null != data && null != data.mComments) {
			for (Gson_CommentList t : data.mComments) {
				if (position < t.commented_list.size()) {
					c = t.commented_list.get(position);
					break;
				} else {
					position -= t.commented_list.size();
				}				
			}
		}

		return c;
	}

	/**
	 * The argument is a position in the stored page list, and List.get throws if it is out of
	 * range.
	 */
	public Gson_CommentList commentListAt(String car_no, int cursor) {
		Data data = mCommentsMap.get(car_no);
		return (null != data && null != data.mComments) ? data.mComments
				.get(cursor) : null;
	}

	/**
	 * cursor is the value set in handleResponseJson: 1 for a key's first response, otherwise the
	 * applied query's cursor.
	 */
	public interface Item_CommentListObserver extends IItem.Item_Observer {
		public void onCommentListGot(String car_no, int cursor);
	}
}
