/*
 * Generic RecyclerView holder whose subclasses fill their views from one typed item.
 */
package com.eldevan.ad.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void onBind(int position, T item);
}
