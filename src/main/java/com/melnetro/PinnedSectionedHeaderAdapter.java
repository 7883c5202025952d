/*
 * Contract for a list adapter whose rows form sections, letting a caller map any position to its
 * section and header view.
 */
package com.melnetro;

import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter的基类，该接口定义了分段方法
 */
public interface PinnedSectionedHeaderAdapter {

	public boolean isSectionHeader(int position);
	
	public int getSectionHeaderViewType(int position);

	public View getSectionHeaderView(int position, View convertView, ViewGroup parent);
	
	public int getCount();
	
	public int getSectionForPosition(int position);
}
