/*
 * Caches the views of a detail row in public fields: title, date, description, see-more text, icon
 * and container. Filling them is left to the code that uses the holder.
 */
package com.eldevan.ad.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldevan.ad.R;

public class DetailsHolder extends RecyclerView.ViewHolder {
    public TextView mTvTitle;
    public TextView mTvDate;
    public TextView mTvAppContent;
    public TextView mSeeMore;
    public ImageView mIvIcon;
    public RelativeLayout mRlDetail;


    public DetailsHolder(View v) {
        super(v);
        // Each lookup returns null if the inflated layout lacks that id.
        mTvTitle = (TextView) v.findViewById(R.id.tv_title);
        mTvDate = (TextView) v.findViewById(R.id.tv_date);
        mTvAppContent = (TextView) v.findViewById(R.id.tv_app_content);
        mSeeMore = (TextView) v.findViewById(R.id.tv_seemore);
        mIvIcon = (ImageView) v.findViewById(R.id.iv_icon);
        mRlDetail = (RelativeLayout) v.findViewById(R.id.rl_detail);
    }
}
