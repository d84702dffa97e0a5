/*
 * Supplies a RecyclerView with one image item per int in emojis and reports taps by position to an
 * optional listener. Each image is loaded from the assets "emoji/" folder, using the decimal text
 * of that int as its name. onCreateViewHolder and onBindViewHolder hand off to inflateViewHolder
 * and bindEmojiItem. release drops the context and inflater, so it belongs after the list is no
 * longer bound.
 */
package com.zalvilor.android.cameralib;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalvilor.android.cameralib.util.CameraUtils;
import com.ralsalia.gallery3d.R;

public class EmojiAdapter extends RecyclerView.Adapter {
    private OnEmojiClickListener listener;
    private Context context = null;
    private LayoutInflater inflater = null;
    private int[] emojis = null;

    @Override
    public int getItemCount() {
        return emojis == null ? 0 : emojis.length;
    }

    public EmojiAdapter(Context context, int[] emojis) {
        this.context = context;
        this.emojis = emojis;
        inflater = LayoutInflater.from(context);
    }

    public
    EmojiViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the layout_* attributes on the item layout's root are
        // not applied.
        View view = inflater.inflate(R.layout.item_emoji, null);
        EmojiViewHolder holder = new EmojiViewHolder(view);
        holder.emojiView = (ImageView) view.findViewById(R.id.iv_emoji);
        return holder;
    }

    public void bindEmojiItem(EmojiViewHolder holder, final int position) {
        // The name is String.valueOf of the stored int, so the value 5 looks up "5" under
        // "emoji/".
        CameraUtils.loadAssetImage(context, "emoji/", String.valueOf(emojis[position]), holder.emojiView, "");
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap made before any listener is set is ignored.
                if (listener != null) {
                    listener.onClick(position);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public void setOnEmojiClickListener(OnEmojiClickListener listener) {
        this.listener = listener;
    }

    public interface OnEmojiClickListener{
        void onClick(int position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindEmojiItem((EmojiViewHolder) holder, position);
    }

    public void release() {
        inflater = null;
        context = null;
    }

    public static class EmojiViewHolder extends RecyclerView.ViewHolder {
        ImageView emojiView;

        EmojiViewHolder(View itemView) {
            super(itemView);
        }
    }
}
