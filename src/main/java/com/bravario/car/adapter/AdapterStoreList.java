/*
 * Shows stores grouped by district in a sectioned list. Each DistBean in mDists is one section:
 * its stores are that section's rows and its name fills the section header. Callers fill the data
 * through setItems, addItems or clearItems, and each of these ends with notifyDataSetChanged so
 * the list redraws. Row and header views are recycled, with a small holder kept in each view's
 * tag, so the child TextViews are looked up only when a view is first inflated.
 */
package com.bravario.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.model.bean.DistBean;
import com.bravario.car.model.bean.StoreBean;
import com.melnetro.SectionedBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class AdapterStoreList extends SectionedBaseAdapter {
    /**
     * Owned by the adapter: setItems and addItems copy the given elements in with addAll, so later
     * changes to the caller's list are not seen until one of them is called again.
     */
    private List<DistBean> mDists;
    private Context mContext;
    protected LayoutInflater inflater;

    public AdapterStoreList(Context context) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(mContext);
        mDists = new ArrayList<>();
    }

    public void addItems(List<DistBean> dists) {
        mDists.addAll(dists);
        notifyDataSetChanged();
    }

    public void setItems(List<DistBean> dists) {
        mDists.clear();
        mDists.addAll(dists);
        notifyDataSetChanged();
    }

    public void clearItems() {
        mDists.clear();
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int section, int position) {
        return mDists.get(section).getStores().get(position);
    }

    @Override
    public long getItemId(int section, int position) {
        // Adds the store counts of sections 0 through section, then subtracts one. With sections
        // of 2 and 3 stores, every row of section 1 gets 2 + 3 - 1 = 4, since position does not
        // enter the sum.
        int id = 0;
        for (int i = 0; i < mDists.size(); i++) {
            id += mDists.get(i).getStores().size();
            if (i == section) {
                break;
            }
        }
        // With no sections the loop never runs and the result is -1; a section past the end sums
        // every section.
        return id - 1;
    }

    @Override
    public int getSectionCount() {
        return mDists.size();
    }

    @Override
    public int getCountForSection(int section) {
        return mDists.get(section).getStores().size();
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.pinned_listview_item, null);
            viewHolder = new ViewHolder();
            viewHolder.store = (TextView) convertView.findViewById(R.id.store);
            viewHolder.address = (TextView) convertView.findViewById(R.id.address);
            viewHolder.exchg_address = (TextView) convertView.findViewById(R.id.exchg_addr);
            viewHolder.txt_store_time = (TextView) convertView.findViewById(R.id.txt_store_time);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        StoreBean s = (StoreBean) getItem(section, position);
        viewHolder.store.setText(s.getStore());
        viewHolder.address.setText(s.getAddress());
        // Visibility is set on every bind because a recycled row may carry the state of the store
        // it showed before.
        viewHolder.exchg_address.setVisibility(s.isEmptyExchag_addr() ? View.GONE : View.VISIBLE);
        viewHolder.exchg_address.setText(s.getExchg_addr());
        viewHolder.txt_store_time.setText(s.getStoreTime());
        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        HeaderViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.pinned_listview_item_header, null);
            viewHolder = new HeaderViewHolder();
            viewHolder.txt_header = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (HeaderViewHolder) convertView.getTag();
        }
        DistBean d = mDists.get(section);
        viewHolder.txt_header.setText(d.getName());
        return convertView;
    }

    private class HeaderViewHolder {
        TextView txt_header;
    }

    private class ViewHolder {
        TextView store;
        TextView address;
        TextView exchg_address;
        TextView txt_store_time;
    }

}
