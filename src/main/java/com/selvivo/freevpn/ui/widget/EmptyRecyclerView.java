/*
 * Keeps a RecyclerView and a separate empty view in opposite visibility, based on whether the
 * current adapter has items. setAdapter moves the single data observer from the old adapter to the
 * new one. The observer, setAdapter and setEmptyView all end in checkIfEmpty, which reads the
 * adapter's count fresh each time. The empty view may be set before or after the adapter;
 * whichever comes second triggers the first real check.
 */
package com.selvivo.freevpn.ui.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that shows an empty view instead of itself while its adapter is missing or has
 * no items.
 */
public class EmptyRecyclerView extends RecyclerView {
    private View emptyView;

    /**
     * Only changes, inserts and removes are watched; moves and item updates keep the item count,
     * so they cannot change emptiness.
     */
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            EmptyRecyclerView.this.checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            EmptyRecyclerView.this.checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            EmptyRecyclerView.this.checkIfEmpty();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The empty view is VISIBLE and this list GONE while there is nothing to show, else the
     * reverse. Does nothing until an empty view is set.
     */
    private void checkIfEmpty() {
        if(this.emptyView == null) {
            return;
        }

        RecyclerView.Adapter<?> adapter = this.getAdapter();
        boolean empty = adapter == null || adapter.getItemCount() == 0;
        this.emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        // Setting this list GONE leaves it attached to its adapter, so the observer keeps firing
        // and can make it visible again.
        this.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        RecyclerView.Adapter<?> oldAdapter = this.getAdapter();
        // Unregistering before super.setAdapter means setting the same adapter again leaves it
        // registered once, not twice.
        if(oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(this.observer);
        }

        super.setAdapter(adapter);
        if(adapter != null) {
            adapter.registerAdapterDataObserver(this.observer);
        }

        // Runs for a null adapter too, which counts as empty and shows the empty view.
        this.checkIfEmpty();
    }

    public void setEmptyView(View view) {
        this.emptyView = view;
        this.checkIfEmpty();
    }
}
