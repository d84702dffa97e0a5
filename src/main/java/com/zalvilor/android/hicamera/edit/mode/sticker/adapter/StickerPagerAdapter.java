/*
 * Backs a ViewPager with the caller's list of sticker material fragments, one page per entry in
 * list order. The list is kept by reference, and getItem hands back those same fragment instances
 * instead of creating new ones.
 */
package com.zalvilor.android.hicamera.edit.mode.sticker.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalvilor.android.hicamera.edit.mode.sticker.StickerMaterialFragment;

import java.util.ArrayList;

/**
 * One page per sticker material fragment, in list order.
 */
public class StickerPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<StickerMaterialFragment> fragments;

    public StickerPagerAdapter(FragmentManager fragmentManager, ArrayList<StickerMaterialFragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
