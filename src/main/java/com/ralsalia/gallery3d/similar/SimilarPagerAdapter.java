/*
 * Builds one pager page per photo item, showing the image loaded from its file, its formatted size
 * and a checkbox bound to the item's selected flag. The list is set through setItems and may be
 * null, which counts as zero pages. Callers must call notifyDataSetChanged themselves. Checking or
 * unchecking a page writes the flag and calls back to the owning SimilarBrowseFragment.
 */
package com.ralsalia.gallery3d.similar;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bramerel.cleaner.util.ImageItem;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.util.ResUtil;
import com.ralsalia.gallery3d.util.SizeFormatter;

import java.io.File;
import java.util.List;

public class SimilarPagerAdapter extends PagerAdapter {

    private List<ImageItem> items;
    private SimilarBrowseFragment listener;
    private Context context;

    public SimilarPagerAdapter(Context context, SimilarBrowseFragment listener){
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as its key, so comparing identity is
        // enough.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.similar_browse_item, container, false);
        container.addView(view);

        ImageView img = (ImageView)view.findViewById(R.id.picture_item);
        TextView size = (TextView)view.findViewById(R.id.size);
        final CheckBox cb = (CheckBox)view.findViewById(R.id.cb);

        final ImageItem item = items.get(position);
        String[] sizeStrs = new String[2];
        // formatSize writes into the two-slot array, and the two slots are joined with no
        // separator inside the size text.
        SizeFormatter.formatSize(item.size, sizeStrs);
        size.setText(ResUtil.getString(R.string.similar_pic_size, sizeStrs[0] + sizeStrs[1]));
        // The listener is detached before setChecked so that restoring the stored state does not
        // fire the callback and call removePhoto.
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(item.selected);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag lands on the same ImageItem object that the grid's group holds, because
                // the pager list is built from those groups' items.
                item.selected = isChecked;
                if (listener != null) {
                    listener.removePhoto(item);
                }
            }
        });
        Glide.with(context)
                .load(new File(item.path))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .into(img);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem added, so the container holds only live pages.
        container.removeView((View) object);
    }

    public void setItems(List<ImageItem> items) {
        this.items = items;
    }
}
