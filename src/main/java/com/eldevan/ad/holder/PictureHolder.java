/*
 * Caches a picture row's views in public fields: small icon, large image, title, date and
 * container. Binding is done by whoever uses the holder.
 */
package com.eldevan.ad.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldevan.ad.R;

public class PictureHolder extends RecyclerView.ViewHolder {
    public ImageView mIvIcon;
    public ImageView mIvContent;
    public TextView mTvTitle;
    public TextView mTvdate;
    public RelativeLayout mRlPicture;

    public PictureHolder(View v) {
        super(v);
        mIvIcon = (ImageView) v.findViewById(R.id.iv_icon);
        // The large image comes from iv_big_icon, while mIvIcon holds the small iv_icon.
        mIvContent = (ImageView) v.findViewById(R.id.iv_big_icon);
        mTvTitle = (TextView) v.findViewById(R.id.tv_title);
        mTvdate = (TextView) v.findViewById(R.id.tv_date);
        mRlPicture = (RelativeLayout) v.findViewById(R.id.rl_picture);
    }
}
