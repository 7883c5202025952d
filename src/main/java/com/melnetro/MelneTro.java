/*
 * The list listens to its own scrolling. Each scroll asks the adapter which section the first
 * visible row belongs to, fetches and measures that section's header when the section changes, and
 * works out how far the next header pushes it up. dispatchDraw then paints the header over the
 * rows at that offset. The old header view is passed back as convertView.
 */
package com.melnetro;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list of sections whose current section header stays pinned at the top while its rows scroll
 * under it. Its adapter is a PinnedSectionedHeaderAdapter, e.g. a SectionedBaseAdapter.
 */
public class MelneTro extends ListView implements AbsListView.OnScrollListener {

	/** Clicks told by section and by row within the section. */
	public static abstract class OnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int rawPosition, long id) {
			// The cast means this listener works only with a SectionedBaseAdapter, not with any
			// PinnedSectionedHeaderAdapter.
			SectionedBaseAdapter adapter = (SectionedBaseAdapter) adapterView.getAdapter();
			int section = adapter.getSectionForPosition(rawPosition);
			if (adapter.isSectionHeader(rawPosition)) {
				onSectionClick(adapterView, view, section, id);
			} else {
				onItemClick(adapterView, view, section, adapter.getPositionInSectionForPosition(rawPosition), id);
			}
		}

		public abstract void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id);

		public abstract void onSectionClick(AdapterView<?> adapterView, View view, int section, long id);
	}

	private PinnedSectionedHeaderAdapter mAdapter;
	private View mHeader;
	private int mHeaderSection = -1;
	private float mHeaderOffset;

	public MelneTro(Context context) {
		super(context);
		// Registered through super here. A later setOnScrollListener call replaces it, and the
		// pinned header then no longer follows the list.
		super.setOnScrollListener(this);
	}

	public MelneTro(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// An adapter that is not a PinnedSectionedHeaderAdapter fails this cast. The header is
		// reset so no view from the old adapter is reused.
		mAdapter = (PinnedSectionedHeaderAdapter) adapter;
		mHeader = null;
		mHeaderSection = -1;
		super.setAdapter(adapter);
	}

	public void setOnItemClickListener(MelneTro.OnItemClickListener listener) {
		super.setOnItemClickListener(listener);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mAdapter == null || mAdapter.getCount() == 0 || visibleItemCount == 0) {
			mHeader = null;
			return;
		}
		int section = mAdapter.getSectionForPosition(firstVisibleItem);
		if (section != mHeaderSection || mHeader == null) {
			mHeader = mAdapter.getSectionHeaderView(section, mHeader, this);
			// The header takes the full list width and its natural height. It is laid out at the
			// top-left because it is drawn by hand and never added as a child.
			int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
			int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			mHeader.measure(widthSpec, heightSpec);
			mHeader.layout(0, 0, mHeader.getMeasuredWidth(), mHeader.getMeasuredHeight());
			mHeaderSection = section;
		}
		// The next section's header pushes the pinned one up as it arrives.
		mHeaderOffset = 0;
		for (int i = firstVisibleItem + 1; i < firstVisibleItem + visibleItemCount; i++) {
			if (mAdapter.isSectionHeader(i)) {
				View next = getChildAt(i - firstVisibleItem);
				if (next != null && next.getTop() < mHeader.getMeasuredHeight()) {
					// With a header 40 px tall and the next header's top at 25, the offset is -15,
					// so the pinned header is drawn 15 px up. The loop stops at the first header
					// found.
					mHeaderOffset = next.getTop() - mHeader.getMeasuredHeight();
				}
				break;
			}
		}
		invalidate();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the rows so it sits over them. restoreToCount undoes the translate for any
		// later drawing.
		super.dispatchDraw(canvas);
		if (mHeader != null) {
			int saved = canvas.save();
			canvas.translate(0, mHeaderOffset);
			mHeader.draw(canvas);
			canvas.restoreToCount(saved);
		}
	}
}
