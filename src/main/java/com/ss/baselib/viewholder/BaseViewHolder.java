/*
 * Base holder that inflates or wraps an item view, runs initViews once per holder and binds one T
 * per position through bindData.
 */
package com.ss.baselib.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
        // Runs inside the superclass constructor, before subclass field initializers, so initViews
        // cannot rely on subclass fields being set.
        initViews();
    }

    public BaseViewHolder(ViewGroup parentGroup, @LayoutRes int itemLayout) {
        // attachToRoot is false so RecyclerView, not the inflater, adds the view to the parent.
        this(LayoutInflater.from(parentGroup.getContext()).inflate(itemLayout, parentGroup, false));
    }

    protected abstract void initViews();

    public abstract void bindData(T data, int pos);

    /**
     * K is inferred from the assignment target and not checked, so a wrong type fails with
     * ClassCastException where the result is used.
     */
    protected <K extends View> K findView(@IdRes int id) {
        View view = itemView;
        return view.findViewById(id);
    }

    protected Context getContext() {
        return itemView.getContext();
    }
}
