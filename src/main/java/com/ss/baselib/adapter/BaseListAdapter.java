/*
 * Backs a RecyclerView with a mutable list of T, leaving holder creation to subclasses and binding
 * each position through BaseViewHolder.bindData. Each mutator changes the list and then sends the
 * matching notify call, so the list and the view stay in step. When an ItemClickSupport has been
 * set, holders created afterwards get the adapter's shared click and long-click listeners. Those
 * listeners forward the tapped view to that support object.
 */
package com.ss.baselib.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ss.baselib.base.util.CollectionUtils;
import com.ss.baselib.click.ItemClickSupport;
import com.ss.baselib.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * Starts empty, so getItemCount returns 0 before setItems; getItems hands out this same list,
     * not a copy.
     */
    protected List<T> items = new ArrayList<>(0);

    private ItemClickSupport clickSupport;

    public void insertItem(int position, T model) {
        items.add(position, model);
        notifyItemInserted(position);
    }

    public void insertItemAndRefresh(int position, T model) {
        items.add(position, model);
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if(CollectionUtils.isListEmpty(items)) return;
        // Positions past the end of the list bind nothing instead of throwing.
        if(items.size() > position) {
            holder.bindData(items.get(position), position);
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = createItemViewHolder(parent, viewType);

        // Only holders created after setItemClickSupport get listeners; holders that already exist
        // keep none.
        if (clickSupport != null) {
            View itemView = holder.itemView;
            itemView.setOnClickListener(clickListener);
            itemView.setOnLongClickListener(longClickListener);
        }

        return holder;
    }

    /**
     * Package-private, so only subclasses in this package can implement it.
     */
    abstract BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    @Override
    public int getItemCount() {
        return CollectionUtils.isListEmpty(items) ? 0 : items.size();
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void setItems(List<T> newItems) {
        // The contents are replaced in place rather than by swapping the reference, so the list
        // returned by getItems stays the one in use.
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Assigned during construction, so it exists before any holder is created; it checks
     * clickSupport again at click time.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (clickSupport != null) {
                clickSupport.dispatchItemClick(v);
            }
        }
    };

    /**
     * Returns false when no support is set, so the long press is not consumed.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (clickSupport != null) {
                return clickSupport.dispatchItemLongClick(v);
            } else {
                return false;
            }
        }
    };

    public void setItemClickSupport(ItemClickSupport itemClickSupport) {
        this.clickSupport = itemClickSupport;
    }
}
