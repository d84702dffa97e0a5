/*
 * Caches the views of a store-style card row in public fields: title, app icon, go button,
 * description, rating bar and container. It has no bind method, so the code that creates it sets
 * their contents.
 */
package com.eldevan.ad.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldevan.ad.R;
import com.eldevan.ad.view.GPRatingBar;

public class CardHolder extends RecyclerView.ViewHolder {
    public TextView mTvTitle;
    public ImageView mIvAppIcon;
    public Button mBtGo;
    public TextView mAppContent;
    public GPRatingBar mGpBar;
    public RelativeLayout mRlCard;

    public CardHolder(View v) {
        super(v);
        // Each lookup returns null if the inflated layout lacks that id.
        mTvTitle = (TextView) v.findViewById(R.id.tv_title);
        mIvAppIcon = (ImageView) v.findViewById(R.id.iv_app_icon);
        mBtGo = (Button) v.findViewById(R.id.bt_go);
        mAppContent = (TextView) v.findViewById(R.id.tv_app_content);
        mGpBar = (GPRatingBar) v.findViewById(R.id.ratbar);
        mRlCard = (RelativeLayout) v.findViewById(R.id.rl_card);
    }
}
