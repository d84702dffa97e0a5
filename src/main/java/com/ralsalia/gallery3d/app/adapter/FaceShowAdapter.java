/*
 * Feeds a fixed array of FaceItem thumbnails to an AdapterView, with one square image per face
 * sized thumbSize pixels on each side. getView reuses recycled rows through a holder kept in the
 * view tag, and it shows a grey square for any face that has no thumbnail.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.model.FaceItem;

public class FaceShowAdapter extends BaseAdapter {
	private Context context = null;
	private FaceItem[] items = null;
	private LayoutInflater inflater = null;
	private int thumbSize = 0;
	
	public FaceShowAdapter(Context context, FaceItem[] items, int thumbSize) {
		super();
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(this.context);
		this.thumbSize = thumbSize;
	}
	
	@Override
	public int getCount() {
		// items must not be null; the count is simply the array length.
		return this.items.length;
	}
	
	@Override
	public Object getItem(int position) {
		return this.items[position];
	}
	
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, because the array never changes after construction.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FaceViewHolder holder = null;

		// Only a fresh row is inflated and sized, so a thumbSize of 120 gives a 120×120 pixel
		// image; recycled rows keep that size and reuse the holder from their tag.
		if (convertView == null) {
			holder = new FaceViewHolder();
			convertView = inflater.inflate(R.layout.faceshow_item, null);
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(this.thumbSize, this.thumbSize);
			holder.imageView.setLayoutParams(lp);
			convertView.setTag(holder);
		} else {
			holder = (FaceViewHolder) convertView.getTag();
		}
		
		if (this.items[position].thumbnail == null) {
			// The bitmap must be cleared here, because a recycled row could otherwise still show
			// another face.
			holder.imageView.setImageBitmap(null);
			holder.imageView.setBackgroundColor(Color.GRAY);
		} else {
			holder.imageView.setImageBitmap(this.items[position].thumbnail);
		}

		return convertView;
	}
	
	class FaceViewHolder {
		ImageView imageView;
	}
}
