/*
 * Turns item-view clicks from BaseListAdapter into position-based callbacks. The constructor
 * registers this object on the adapter, so it must run before the adapter creates its holders. The
 * adapter's listeners then pass the tapped view to dispatchItemClick or dispatchItemLongClick.
 * Each dispatch maps the view to its layout position and the adapter's item id before calling the
 * matching listener.
 */
package com.ss.baselib.click;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ss.baselib.adapter.BaseListAdapter;

public class ItemClickSupport {

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private RecyclerView recyclerView;
    private BaseListAdapter adapter;

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public ItemClickSupport(RecyclerView recyclerView, BaseListAdapter adapter) {
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        adapter.setItemClickSupport(this);
    }

    public void dispatchItemClick(View v) {
        if (recyclerView == null || adapter == null || itemClickListener == null)
            return;
        // Layout position is where the view sits in the current layout, which can lag behind
        // adapter changes that have not yet been laid out.
        int position = recyclerView.getChildLayoutPosition(v);
        // BaseListAdapter does not override getItemId, so unless a subclass does, this is
        // RecyclerView.NO_ID.
        long id = adapter.getItemId(position);
        itemClickListener.onItemClick(recyclerView, v, position, id);
    }

    public boolean dispatchItemLongClick(View v) {
        if (recyclerView == null || adapter == null || itemLongClickListener == null)
            return false;
        int position = recyclerView.getChildLayoutPosition(v);
        long id = adapter.getItemId(position);
        return itemLongClickListener.onItemLongClick(recyclerView, v, position, id);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        // Null is ignored, so a listener once set cannot be cleared through this setter.
        if (listener != null) { itemClickListener = listener; }
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        if (listener != null) { itemLongClickListener = listener; }
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, View view, int position, long id);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView parent, View view, int position, long id);
    }

}
