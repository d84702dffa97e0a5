/*
 * Base RecyclerView adapter: every bind stores the holder in its own item view's tag, and
 * subclasses must supply updateRange.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.support.v7.widget.RecyclerView;

public abstract class TaggedRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter{
    public abstract void updateRange(int first, int second, int third, int fourth);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setTag(holder);
    }
}
