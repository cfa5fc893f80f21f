/*
 * Lets a GridView show full-width header views above its adapter's items. addView wraps each
 * header in a FrameLayout that measures to the grid's inner width and keeps it in the headers
 * list. setAdapter wraps the given adapter in HeaderAdapter, which puts one row of cells per
 * header ahead of the adapter's items and shifts every position by that many cells. Adding or
 * removing a header, or any change in the wrapped adapter, makes the grid refresh its cells.
 */
package com.galravan.flightcenter.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView that shows header views above the adapter's items, each header across the whole
 * width. Views added as children, as a FragmentManager adds a fragment's view to its container,
 * become headers.
 */
public class HeaderGridView extends GridView {

    /**
     * Frames in display order: the frame at index i fills row i. addView, removeView and
     * HeaderAdapter all share this list.
     */
    private final List<FrameLayout> headers = new ArrayList<>();
    /**
     * Null until setAdapter runs. Headers added before then are counted when the wrapper is made,
     * so they need no notification.
     */
    private HeaderAdapter headerAdapter;

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View view) {
        // The grid shows this frame in the row's first cell, so the header can be measured wider
        // than one column.
        FrameLayout frame = new FrameLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Wider than its cell: the rest of the row holds blanks of the same height.
                int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                        - HeaderGridView.this.getPaddingRight();
                // Before the grid's first measure its width is 0, so the cell's own spec is kept.
                // For example, a grid 1080 wide with 24 padding on each side gives the frame
                // exactly 1032.
                super.onMeasure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                        : widthMeasureSpec, heightMeasureSpec);
            }
        };
        frame.addView(view);
        headers.add(frame);
        if (headerAdapter != null) {
            headerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void removeView(View view) {
        // Only the first frame holding the view is dropped. Returning right after the removal
        // keeps the loop from going on over the changed list.
        for (FrameLayout frame : headers) {
            if (frame.getChildAt(0) == view) {
                frame.removeView(view);
                headers.remove(frame);
                if (headerAdapter != null) {
                    headerAdapter.notifyDataSetChanged();
                }
                return;
            }
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Each call wraps the new adapter afresh, so the grid itself only ever sees the wrapper.
        headerAdapter = new HeaderAdapter(adapter);
        super.setAdapter(headerAdapter);
    }

    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            // Passes the wrapped adapter's changes on, so the grid redraws with the shifted
            // positions.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        /**
         * For example, 2 headers and 3 columns take 6 cells before the first item. A column count
         * below 1 is treated as one column.
         */
        private int headerCells() {
            // Each header takes a whole row; GridView counts its columns before it counts cells.
            return headers.size() * Math.max(1, getNumColumns());
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            // With 6 header cells, position 6 is item 0 of the wrapped adapter.
            return position < headerCells() ? null : adapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : adapter.getItemId(position - headerCells());
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Header cells are never enabled, so returning false makes the grid ask isEnabled for
            // each position.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= headerCells() && adapter.isEnabled(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Marking header cells as ITEM_VIEW_TYPE_IGNORE keeps the grid from recycling header
            // frames and blanks into item cells.
            return position < headerCells() ? ITEM_VIEW_TYPE_IGNORE : adapter.getItemViewType(position - headerCells());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return adapter.getView(position - headerCells(), convertView, parent);
            }
            int columns = Math.max(1, getNumColumns());
            // With 3 columns, position 4 is row 1, column 1, so it gets a blank that follows
            // header 1.
            final FrameLayout header = headers.get(position / columns);
            if (position % columns == 0) {
                return header;
            }
            // The other cells of a header row get a new invisible blank as tall as the header, so
            // the row's height matches the header.
            View blank = new View(getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), header.getMeasuredHeight());
                }
            };
            blank.setVisibility(INVISIBLE);
            return blank;
        }
    }
}
