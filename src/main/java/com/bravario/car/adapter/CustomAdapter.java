/*
 * Shows a flat list of stores and puts a district title above the first store of each run of equal
 * districts. It also serves a MelneTro list with a pinned header: as the list scrolls, onScroll
 * hands the first visible position to the MelneTro. Through the PinnedHeaderAdapter methods, the
 * adapter reports a header state for a position and writes that position's district into the
 * header view. Both the inline titles and the header state compare a store's district with a
 * neighbour's: needTitle looks at the previous row, isMove at the next.
 */
package com.bravario.car.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.model.bean.StoreBean;
import com.bravario.car.view.MelneTro;

import java.util.List;

public class CustomAdapter extends BaseAdapter implements AbsListView.OnScrollListener, MelneTro.PinnedHeaderAdapter {
    /**
     * Held by reference, not copied; getCount and getItem treat a null list as empty.
     */
    private List<StoreBean> mData;
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public CustomAdapter(Context pContext, List<StoreBean> pData) {
        this.mContext = pContext;
        this.mData = pData;
        this.mLayoutInflater = LayoutInflater.from(mContext);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.store_listview_item, null);
            viewHolder = new ViewHolder();
            viewHolder.dist = (TextView) convertView.findViewById(R.id.dist);
            viewHolder.store = (TextView) convertView.findViewById(R.id.store);
            viewHolder.address = (TextView) convertView.findViewById(R.id.address);
            viewHolder.exchg_address = (TextView) convertView.findViewById(R.id.exchg_addr);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        StoreBean s = (StoreBean) getItem(position);
        viewHolder.store.setText(s.getStore());
        viewHolder.address.setText(s.getAddress());
        viewHolder.exchg_address.setVisibility(s.isEmptyExchag_addr() ? View.GONE : View.VISIBLE);
        viewHolder.exchg_address.setText(s.getExchg_addr());
        // The title is shown or hidden on every bind so recycled rows do not keep a stale
        // district.
        if (needTitle(position)) {
            viewHolder.dist.setText(s.getDist());
            viewHolder.dist.setVisibility(View.VISIBLE);
        } else {
            viewHolder.dist.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or beyond the end give null, which needTitle and isMove use to detect the
        // edges of the list.
        return mData != null && position < getCount() ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only a MelneTro is told the first visible row, and other lists ignore
        // scrolling.
        if (view instanceof MelneTro) {
            ((MelneTro) view).controlPinnedHeader(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public int getPinnedHeaderState(int position) {
        // Returns 0 for an empty list or a negative position, 2 when the next row belongs to
        // another district, and 1 otherwise. For districts A, A, B, position 1 gives 2 and
        // position 0 gives 1.
        if (getCount() == 0) {
            return 0;
        }
        if (position < 0) {
            return 0;
        }

        if (isMove(position)) {
            return 2;

        }
        return 1;
    }

    @Override
    public void configurePinnedHeader(View headerView, int position, int alpaha) {
        StoreBean s = (StoreBean) getItem(position);
        String headerValue = s.getDist();
        // An empty district leaves the header's previous text in place.
        if (!TextUtils.isEmpty(headerValue)) {
            TextView headerTextView = (TextView) headerView.findViewById(R.id.header);
            headerTextView.setText(headerValue);

        }
    }

    /**
     * Position 0 always gets a title. Later rows get one only when both rows and both districts
     * are non-null and differ, so for A, A, B positions 0 and 2 are titled.
     */
    private boolean needTitle(int position) {
        if (position == 0) {
            return true;
        }
        if (position < 0) {
            return false;
        }
        StoreBean currentEntity = (StoreBean) getItem(position);
        StoreBean previousEntity = (StoreBean) getItem(position - 1);
        if (currentEntity == null || previousEntity == null) {
            return false;
        }
        String currentTitle = currentEntity.getDist();
        String previousTitle = previousEntity.getDist();
        if (previousTitle == null || currentTitle == null) {
            return false;
        }
        return !currentTitle.equals(previousTitle);
    }

    /**
     * Keeps the last index whose district matches, because the loop does not stop early. For A, B,
     * B and dist B the result is 2; no match returns 0, the same as a match at index 0.
     */
    public int getStoreSelectByDist(String dist) {
        int f = 0;
        for (int i = 0; i < mData.size(); i++) {
            if (dist.equals(mData.get(i).getDist())) {
                f = i;
            }
        }
        return f;
    }

    private boolean isMove(int position) {
        boolean move = false;
        StoreBean currentEntity = (StoreBean) getItem(position);
        StoreBean nextEntity = (StoreBean) getItem(position + 1);
        if (currentEntity == null || nextEntity == null) {
            return false;
        }
        String currentTitle = currentEntity.getDist();
        String nextTitle = nextEntity.getDist();

        if (currentTitle != null && nextTitle != null) {
            if (!currentTitle.equals(nextTitle)) {
                move = true;
            }
        }
        return move;
    }

    private class ViewHolder {
        TextView dist;
        TextView store;
        TextView address;
        TextView exchg_address;
    }
}
