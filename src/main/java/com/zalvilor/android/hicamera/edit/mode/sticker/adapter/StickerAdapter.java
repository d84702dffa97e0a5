/*
 * Supplies one row per sticker of a single page, building its item list once, on attach or first
 * bind, and keeping it until release. Kind 0 reads PNG files from a folder on disk and loads them
 * with Glide; kinds 1 to 5 read PNG names from an asset folder and load them through CameraUtils.
 * A tap reports the row's item, the adapter's kind and the row's current position to the listener.
 */
package com.zalvilor.android.hicamera.edit.mode.sticker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zalvilor.android.cameralib.util.CameraUtils;
import com.ralsalia.gallery3d.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The stickers of one material page. Kind 0 lists the image files of the downloaded material
 * folder path and reports their full paths; kinds 1 to 5 list the built-in asset folders emoji,
 * msg, face, summer and ice and report the asset names without ".png".
 */
public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {

    public interface OnStickerListener {
        void onStickerItemSelected(String path, int kind, int position);
    }

    /**
     * Indexed by kind. Index 0 is null because kind 0 reads a disk folder instead, and each entry
     * keeps a trailing slash that items strips before listing.
     */
    private static final String[] ASSET_FOLDERS = {null, "emoji/", "msg/", "face/", "summer/", "ice/"};

    private final String path;
    private final int kind;
    private OnStickerListener listener;
    private List<String> items;
    /**
     * -1 marks no row as selected. Setting it does not redraw, so rows show the change only when
     * they are next bound.
     */
    private int selectedPosition = -1;

    public StickerAdapter(String path, int kind, OnStickerListener listener) {
        this.path = path;
        this.kind = kind;
        this.listener = listener;
    }

    public void setOnStickerListener(OnStickerListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public void release() {
        listener = null;
        items = null;
    }

    /**
     * Builds the list only while items is null and returns the cached list afterwards, so it stays
     * fixed until release. An unknown kind, a null or unlistable folder, or an IOException from
     * the asset listing leaves it empty.
     */
    private List<String> items(Context context) {
        if (items == null) {
            items = new ArrayList<>();
            if (kind == 0) {
                File[] files = path == null ? null : new File(path).listFiles();
                if (files != null) {
                    // File sorting compares pathnames, which gives a stable order from one listing
                    // to the next.
                    Arrays.sort(files);
                    for (File file : files) {
                        if (file.isFile() && file.getName().toLowerCase().endsWith(".png")) {
                            items.add(file.getAbsolutePath());
                        }
                    }
                }
            } else if (kind > 0 && kind < ASSET_FOLDERS.length) {
                try {
                    String folder = ASSET_FOLDERS[kind];
                    String[] names = context.getAssets().list(folder.substring(0, folder.length() - 1));
                    if (names != null) {
                        Arrays.sort(names);
                        for (String name : names) {
                            if (name.endsWith(".png")) {
                                // Drops the four characters of ".png", so "heart.png" is stored as
                                // "heart".
                                items.add(name.substring(0, name.length() - 4));
                            }
                        }
                    }
                } catch (IOException e) {
                }
            }
        }
        return items;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Filling the list here lets getItemCount report real rows before the first bind, since it
        // returns 0 while items is null.
        items(recyclerView.getContext());
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_emoji, parent, false);
        return new StickerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final StickerViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        final String item = items(context).get(position);
        if (kind == 0) {
            Glide.with(context).load(new File(item)).asBitmap().fitCenter().dontAnimate().into(holder.imageView);
        } else {
            CameraUtils.loadAssetImage(context, ASSET_FOLDERS[kind], item, holder.imageView, "");
        }
        holder.itemView.setSelected(position == selectedPosition);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read at click time, so it follows later inserts or moves,
                    // while item is the value captured at bind.
                    listener.onStickerItemSelected(item, kind, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the field instead of calling items, which needs a Context, so this is 0 before
        // attach and after release.
        return items == null ? 0 : items.size();
    }

    static class StickerViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        StickerViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.iv_emoji);
        }
    }
}
