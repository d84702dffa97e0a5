/*
 * Supplies a RecyclerView with one round color swatch per int in colors, and shows a check mark on
 * the item whose position equals selectedIndex. onCreateViewHolder and onBindViewHolder hand off
 * to inflateViewHolder and bindColorItem. The first looks up the item views once. The second sizes
 * and paints them for each position. A tap reports the position to the listener and then rebinds
 * every item; the adapter never changes selectedIndex itself. release drops the context and
 * inflater, after which inflating or binding can no longer run.
 */
package com.zalvilor.android.cameralib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalvilor.android.cameralib.util.CameraUtils;
import com.ralsalia.gallery3d.R;

public class ColorAdapter extends RecyclerView.Adapter {
    private static int itemSpacing = 0;
    private Context context = null;
    private OnColorSelectedListener listener;
    private LayoutInflater inflater = null;
    private int[] colors = null;
    /**
     * -1 matches no position, so no item shows the check mark until setSelectedIndex is called.
     */
    private int selectedIndex = -1;

    public ColorAdapter(Context context, int[] colors) {
        this.context = context;
        this.colors = colors;
        // Static, so each new adapter overwrites this value for every instance.
        itemSpacing = CameraUtils.dpToPx(context, 24f);
        inflater = LayoutInflater.from(context);
    }

    public ColorViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the layout_* attributes on the item layout's root are
        // not applied.
        View view = inflater.inflate(R.layout.item_color, null);
        ColorViewHolder holder = new ColorViewHolder(view);
        holder.colorView = (ImageView) view.findViewById(R.id.iv_color);
        holder.container = (FrameLayout) view.findViewById(R.id.fl_color);
        holder.checkView = (ImageView) view.findViewById(R.id.iv_choosed);
        holder.background = view.findViewById(R.id.ll_bg);
        return holder;
    }

    @Override
    public int getItemCount() {
        return colors == null ? 0: colors.length;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public void bindColorItem(ColorViewHolder holder, final int position) {
        final int color = colors[position];
        // Reset on every bind because holders are recycled. White items then switch the background
        // to INVISIBLE, which keeps its space, while other colors leave it GONE.
        holder.background.setVisibility(View.GONE);
        // White swatches are drawn 2dp smaller than the rest (30dp against 32dp), converted to
        // this device's pixels.
        int whiteSize = CameraUtils.dpToPx(context, 30f);
        int otherSize = CameraUtils.dpToPx(context, 32f);
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.colorView.getLayoutParams();
        if (this.colors[position] == Color.WHITE) {
            holder.background.setVisibility(View.INVISIBLE);
            layoutParams.width = whiteSize;
            layoutParams.height = whiteSize;
        } else {
            layoutParams.width = otherSize;
            layoutParams.height = otherSize;
        }
        holder.colorView.setLayoutParams(layoutParams);
        // Clears any bitmap so only the background drawable set below shows the color.
        holder.colorView.setImageBitmap(null);
        if (selectedIndex == position) {
            holder.checkView.setVisibility(View.VISIBLE);
            // A white swatch gets the black check image and every other color gets the white one.
            if (this.colors[position] == Color.WHITE) {
                holder.checkView.setImageResource(R.drawable.choose_black);
            } else {
                holder.checkView.setImageResource(R.drawable.choose_white);
            }
        } else {
            holder.checkView.setVisibility(View.INVISIBLE);
        }

        // A new drawable is built on each bind and captures this position's color. It fills a
        // circle whose radius is half the bounds' width, then strokes a border ring that radius
        // minus the fill paint's stroke width. For bounds 96px wide and a 2px stroke, the fill
        // radius is 48 and the ring radius is 46. For an odd width of 95, integer division gives a
        // fill radius of 47.
        holder.colorView.setBackgroundDrawable(new ColorDrawable() {
            Paint fillPaint = new Paint();
            Paint borderPaint = new Paint();
            int borderColor = 0;

            @Override
            protected void onBoundsChange(Rect bounds) {
                super.onBoundsChange(bounds);
                // The fill paint's settings are made whenever the bounds change. Its stroke width
                // is used only to inset the border ring in draw.
                fillPaint.setAntiAlias(true);
                fillPaint.setStrokeWidth(CameraUtils.dpToPx(context, 0.6f));
                fillPaint.setColor(color);
                borderColor = context.getResources().getColor(R.color.color_doodle_color_border);
            }

            @Override
            public void draw(Canvas canvas) {
                this.fillPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(getBounds().centerX(), getBounds().centerY(), getBounds().width() / 2, this.fillPaint);
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setAntiAlias(true);
                // The border color is read from resources again on every draw.
                borderPaint.setColor(context.getResources().getColor(R.color.color_doodle_color_border));
                canvas.drawCircle(getBounds().centerX(), getBounds().centerY(), getBounds().width() / 2 - fillPaint.getStrokeWidth(), borderPaint);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback runs before notifyDataSetChanged, so the check mark moves only if
                // the listener calls setSelectedIndex inside it.
                listener.onColorSelected(position);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }


    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnColorSelectedListener{
        void onColorSelected(int position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindColorItem((ColorViewHolder) holder, position);
    }

    public void release() {
        inflater = null;
        context = null;
    }

    public static class ColorViewHolder extends RecyclerView.ViewHolder {
        ImageView colorView;
        FrameLayout container;
        ImageView checkView;
        View background;

        ColorViewHolder(View itemView) {
            super(itemView);
        }
    }
}
