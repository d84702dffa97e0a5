/*
 * Supplies the rows of a filter picker list: a favorites block followed by the full filter list,
 * so a position below favoriteFilters.size() reads the favorites and any later position reads
 * filterList shifted by that size. Favorites added here always end with a NUM0 entry, which is
 * drawn as a divider line. Binding loads each thumbnail from the app assets with Glide and
 * highlights the row at selectedPosition. A click moves the selection and reports to both
 * listeners. A long press adds or removes a favorite, keeps selectedPosition on the same row as
 * rows shift, sends RecyclerView change notices and hands the list to PreferenceHelper.
 */
package com.zalvilor.android.cameralib;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zalvilor.android.cameralib.util.CameraUtils;
import com.zalvilor.android.cameralib.util.PreferenceHelper;
import com.zalvilor.android.cameralib.util.RoundedCornerTransform;
import com.ralsalia.gallery3d.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 滤镜设置adapter
 * 
 */
public class FilterAdapter extends RecyclerView.Adapter {

    /**
     * Views are looked up once in createFilterViewHolder and reused on every rebind.
     */
    class FilterViewHolder extends RecyclerView.ViewHolder {
        /**
         * Shown only on the NUM0 divider row.
         */
        ImageView favoriteLine;
        /**
         * Visible on any row whose filter is in favoriteFilters, so a favorite is marked both in
         * the favorites block and at its place in the main list.
         */
        ImageView favoriteMark;
        /**
         * Visible only on the row at selectedPosition; its background view is tinted with the
         * filter's color.
         */
        FrameLayout selectedFrame;
        View selectedBackground;
        ImageView thumbImage;
        TextView nameText;
        FrameLayout itemFrame;
        FrameLayout contentFrame;
        /**
         * Shown only on the NUM102 row while the "hasClickMirror" preference still reads "N".
         */
        ImageView newBadge;

        public FilterViewHolder(View view) {
            super(view);
        }
    }

    /**
     * onFavoriteAdd and onFavoriteRemove are called from a long press before favoriteFilters
     * changes. onFilterClick is called after every click on a filter row, even when that row was
     * already selected.
     */
    public interface FilterActionListener {
        void onFavoriteAdd(FilterType filterType);

        void onFavoriteRemove(FilterType filterType);

        void onFilterClick(FilterType filterType);
    }

    /**
     * Called only when a click moves the selection to a different row, not by clearSelection.
     */
    public interface OnFilterSelectListener {
        void onFilterSelected(FilterType filterType, Context context);
    }

    private Context context;
    private List<FilterType> filterList;
    /**
     * May be null, meaning there is no favorites block; the first long press then creates a new
     * list.
     */
    private List<FilterType> favoriteFilters;
    private OnFilterSelectListener selectListener;
    private FilterActionListener favoriteListener;
    /**
     * Adapter position of the highlighted row, or -1 for none; favorite edits shift it so it stays
     * on the same filter.
     */
    private int selectedPosition = -1;
    /**
     * Thumbnail edge in pixels, 55dp converted by CameraUtils.
     */
    private int itemSize;
    private int paddingH = 0;
    private int paddingV = 0;
    /**
     * Cleared while a click is being handled, so a click delivered from inside the listener
     * callbacks is ignored.
     */
    private boolean clickEnabled = true;
    private boolean mirrorEnabled = false;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createFilterViewHolder, so the cast holds.
        bindViewHolder((FilterViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFilterViewHolder(parent, viewType);
    }

    /**
     * filterList is stored without a copy, so inserting NUM102 changes the caller's own list and
     * moves every entry from index 64 on one place later. The list must already hold at least 64
     * entries, or List.add at index 64 throws IndexOutOfBoundsException.
     */
    public FilterAdapter(Context context, List<FilterType> favoriteFilters, 
    		List<FilterType> filterList, boolean mirror) {
        this.favoriteFilters = favoriteFilters;
        this.filterList = filterList;
        this.mirrorEnabled = mirror;
        if (mirrorEnabled){
            this.filterList.add(64, FilterType.NUM102);
        }
        this.context = context;
        this.itemSize = CameraUtils.dpToPx(context, 55);
        this.paddingH = CameraUtils.dpToPx(context, 5);
        this.paddingV = CameraUtils.dpToPx(context, 20);
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the view itself, then looks
     * up each child once so rebinding does no findViewById calls.
     */
    public FilterViewHolder createFilterViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.filterrecyclerview_item, parent, false);
        FilterViewHolder holder = new FilterViewHolder(view);
        holder.itemFrame = (FrameLayout) view.findViewById(R.id.fl_filter_item);
        holder.contentFrame = (FrameLayout) view.findViewById(R.id.fl_filter_item_content);
        holder.thumbImage = (ImageView) view.findViewById(R.id.filter_thumb_image);
        holder.nameText = (TextView) view.findViewById(R.id.filter_thumb_name);
        holder.selectedFrame = (FrameLayout) view.findViewById(R.id.filter_thumb_selected);
        holder.selectedBackground = view.findViewById(R.id.filter_thumb_selected_bg);
        holder.favoriteLine = (ImageView) view.findViewById(R.id.favorite_line);
        holder.favoriteMark = (ImageView) view.findViewById(R.id.favorite_mark);
        holder.newBadge = (ImageView) view.findViewById(R.id.new_filter);
        return holder;
    }

    //绑定数据
    public void bindViewHolder(final FilterViewHolder holder, final int pos) {
        // Maps the adapter position to a filter. For example, with favorites [NUM3, NUM0],
        // position 1 is the divider and position 5 is filterList.get(3).
        FilterType currentType;
        if(favoriteFilters != null){
            if (pos < favoriteFilters.size()) {
                currentType = favoriteFilters.get(pos);
            } else {
                currentType = filterList.get(pos - favoriteFilters.size());
            }
        }else{
            currentType = filterList.get(pos);
        }
        // Final copy so the click and long-click listeners created below can capture it.
        final FilterType clickedType = currentType;
        // A row collapses when mirroring is off and it is either the mirror entry or the divider
        // of a favorites block holding only NUM102 and NUM0, so a hidden mirror favorite leaves no
        // lone divider behind. Zero padding plus GONE on the item frame removes its space.
        if(!mirrorEnabled && (currentType == FilterType.NUM102 || 
                (favoriteFilters != null && favoriteFilters.size() == 2 && 
                favoriteFilters.contains(FilterType.NUM102) && currentType == FilterType.NUM0))){
            holder.contentFrame.setPadding(0, 0, 0, 0);
            holder.itemFrame.setVisibility(View.GONE);
        }
        else{
            holder.contentFrame.setPadding(paddingH, paddingV, paddingH, paddingV);
            holder.itemFrame.setVisibility(View.VISIBLE);
        }
        // Reset on every bind because holders are reused; only the NUM102 branch below turns it
        // back on.
        holder.newBadge.setVisibility(View.GONE);
        // Collapsed rows clear every child and both listeners so a recycled holder keeps no
        // handler from an earlier filter, and they return before any image load.
        if (!mirrorEnabled && (currentType == FilterType.NUM102 ||
                (favoriteFilters != null && favoriteFilters.size() == 2 &&
                        favoriteFilters.contains(FilterType.NUM102) && currentType == FilterType.NUM0))) {
            holder.nameText.setVisibility(View.GONE);
            holder.thumbImage.setVisibility(View.GONE);
            holder.favoriteLine.setVisibility(View.GONE);
            holder.favoriteMark.setVisibility(View.GONE);
            holder.selectedFrame.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
            return;
        }

        // The divider shows only the favorites line and takes no clicks or long presses.
        if (currentType == FilterType.NUM0) {
            holder.nameText.setVisibility(View.GONE);
            holder.thumbImage.setVisibility(View.GONE);
            holder.favoriteLine.setVisibility(View.VISIBLE);
            holder.favoriteMark.setVisibility(View.GONE);
            holder.selectedFrame.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
            return;
        }

        if (favoriteFilters != null && favoriteFilters.contains(currentType)) {
            holder.favoriteMark.setVisibility(View.VISIBLE);
        } else {
            holder.favoriteMark.setVisibility(View.GONE);
        }
        holder.favoriteLine.setVisibility(View.GONE);
        holder.thumbImage.setVisibility(View.VISIBLE);
        holder.nameText.setVisibility(View.VISIBLE);
        // Layout params are edited and set back on each bind, since one holder can alternate
        // between the tall original-image thumbnail and the square ones.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.thumbImage.getLayoutParams();
        FrameLayout.LayoutParams nameParams = (FrameLayout.LayoutParams) holder.nameText.getLayoutParams();
        // The original-image entry uses a 55dp by 71dp thumbnail with rounded corners and a
        // centered name on a transparent background.
        if (currentType == FilterType.NUM101) { //原图
            nameParams.gravity = Gravity.CENTER;
            params.height = CameraUtils.dpToPx(context, 71);
            params.width = itemSize;
            holder.thumbImage.setLayoutParams(params);
            // The thumbnail is read from the assets folder filterthumb, named by
            // FilterHelper.getFilterThumbName plus ".png". override decodes it at the view's pixel
            // size, and dontAnimate stops Glide's fade on every rebind.
            Glide.with(context)
                    .load("file:///android_asset/filterthumb/"
                    + FilterHelper.getFilterThumbName(currentType) + ".png")
                    .asBitmap()
                    .override(itemSize, CameraUtils.dpToPx(context, 71))
                    .centerCrop()
                    .dontAnimate()
                    .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new RoundedCornerTransform(context, 2)})
                    .into(holder.thumbImage);
            // The name's background must be a GradientDrawable for this cast to succeed; only its
            // fill color changes.
            GradientDrawable bd = (GradientDrawable) holder.nameText.getBackground();
            bd.setColor(context.getResources().getColor(R.color.transparent));
        } else {
            // Every other filter gets a square itemSize thumbnail with its name at the bottom, on
            // the filter's own color.
            nameParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
            // The "new" badge appears on the mirror entry until it is first clicked, which stores
            // "Y".
            if(currentType == FilterType.NUM102 && "N".equals(PreferenceHelper.getString(context, "hasClickMirror", "N"))){
                holder.newBadge.setVisibility(View.VISIBLE);
            }
            params.height = itemSize;
            params.width = itemSize;
            holder.thumbImage.setLayoutParams(params);
            Glide.with(context)
                    .load("file:///android_asset/filterthumb/"
                    + FilterHelper.getFilterThumbName(currentType) + ".png")
                    .asBitmap()
                    .override(itemSize, itemSize)
                    .centerCrop()
                    .dontAnimate()
                    .into(holder.thumbImage);
            GradientDrawable bd = (GradientDrawable) holder.nameText.getBackground();
            bd.setColor(context.getResources().getColor(FilterHelper.getFilterColorRes(currentType)));
        }
        holder.nameText.setText(FilterHelper.getFilterNameRes(currentType));

        // The highlight uses the filter's color on a background view at 70% alpha; other rows hide
        // the frame so a recycled holder loses an old highlight.
        if (pos == selectedPosition) {
            holder.selectedFrame.setVisibility(View.VISIBLE);
            GradientDrawable selectedBg = (GradientDrawable) holder.selectedBackground.getBackground();
            selectedBg.setColor(context.getResources().getColor(FilterHelper.getFilterColorRes(currentType)));
            holder.selectedBackground.setAlpha(0.7F);
        } else {
            holder.selectedFrame.setVisibility(View.GONE);
        }

        // pos is captured at bind time. After rows shift, the notifyItemRangeChanged calls in the
        // long-press handler rebind them, which refreshes the captured position. A click clears
        // the badge flag first, then updates the selection, which fires onFilterSelected, and only
        // then calls onFilterClick.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickEnabled) {
                    clickEnabled = false;
                    if(clickedType == FilterType.NUM102 && "N".equals(PreferenceHelper.getString(context, "hasClickMirror", "N"))){
                        PreferenceHelper.putString(context, "hasClickMirror", "Y");
                        holder.newBadge.setVisibility(View.GONE);
                    }
                    notifySelection(pos, clickedType);
                    if (favoriteListener != null) {
                        favoriteListener.onFilterClick(clickedType);
                    }
                    clickEnabled = true;
                }
            }
        });

        // Handles three cases: a row in the favorites block is removed; a main-list row that is
        // already a favorite has its favorite copy removed; any other main-list row is added. Each
        // branch calls the listener before changing the list and ends by saving it. Returning true
        // consumes the press, so no click follows.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (favoriteFilters != null) {
                    if (pos < favoriteFilters.size()) {
                        if (favoriteListener != null) {
                            favoriteListener.onFavoriteRemove(clickedType);
                        }
                        // Removing the last favorite also removes its NUM0 divider, so two rows
                        // leave the front. For example, a selection at 7 becomes 5, and a
                        // selection at 0 becomes -1.
                        if (favoriteFilters.size() == 2) {
                            notifyItemRangeRemoved(0, 2);
                            // Index 1 is removed before index 0; the reverse order would move the
                            // divider to index 0 and leave remove(1) pointing past the end.
                            favoriteFilters.remove(1);
                            favoriteFilters.remove(0);
                            // Rebinds every row so each listener picks up its new position.
                            notifyItemRangeChanged(0, getItemCount());
                            if (selectedPosition <= 0){
                                selectedPosition = -1;
                            }
                            else{
                                selectedPosition -= 2;
                            }
                        } else {
                            // One row leaves. For example, with favorites [A, B, NUM0], pressing B
                            // at position 1 moves a selection at 4 to 3, and a selection at 1
                            // becomes -1. Rows from pos to the end are rebound.
                            notifyItemRemoved(pos);
                            favoriteFilters.remove(pos);
                            if (selectedPosition == pos){
                                selectedPosition = -1;
                            }
                            else if (selectedPosition > pos){
                                selectedPosition--;
                            }
                            notifyItemRangeChanged(pos, getItemCount() - pos);
                        }
                    } else {
                        // The main-list filter's index in favoriteFilters is also its adapter
                        // position in the favorites block. For example, with favorites [A, B,
                        // NUM0], pressing A in the main list removes position 0.
                        if (favoriteFilters.contains(filterList.get(pos - favoriteFilters.size()))) {
                            int removePosition = favoriteFilters.indexOf(filterList.get(pos - favoriteFilters.size()));
                            if (favoriteListener != null) {
                                favoriteListener.onFavoriteRemove(clickedType);
                            }
                            if (favoriteFilters.size() == 2) {
                                notifyItemRangeRemoved(0, 2);
                                favoriteFilters.remove(1);
                                favoriteFilters.remove(0);
                                if (selectedPosition <= 0){
                                    selectedPosition = -1;
                                }
                                else{
                                    selectedPosition -= 2;
                                }
                                notifyItemRangeChanged(0, getItemCount());
                            } else {
                                notifyItemRemoved(removePosition);
                                favoriteFilters.remove(removePosition);
                                if (selectedPosition == removePosition){
                                    selectedPosition = -1;
                                }
                                else if (selectedPosition > removePosition){
                                    selectedPosition--;
                                }
                                notifyItemRangeChanged(removePosition, getItemCount() - removePosition);
                            }
                        } else {
                            
                            // A non-null but empty list becomes [filter, NUM0], which inserts two
                            // rows at the top and moves any selection down by two. With size 0,
                            // pos indexes filterList directly.
                            if (favoriteFilters.size() == 0) {
                                if (favoriteListener != null) {
                                    favoriteListener.onFavoriteAdd(clickedType);
                                }
                                notifyItemRangeInserted(0, 2);
                                favoriteFilters.add(0, filterList.get(pos));
                                favoriteFilters.add(FilterType.NUM0);
                                if (selectedPosition != -1){
                                    selectedPosition += 2;
                                }
                                notifyItemRangeChanged(0, getItemCount());
                            } else {
                            	if (favoriteListener != null) {
                                    favoriteListener.onFavoriteAdd(clickedType);
                                }
                                // New favorites go to the front, ahead of older ones, so every row
                                // moves down one.
                                notifyItemInserted(0);
                                // The index argument is evaluated before add runs, so it subtracts
                                // the old size.
                                favoriteFilters.add(0, filterList.get(pos - favoriteFilters.size()));
                                if(selectedPosition != -1){
                                    selectedPosition++;
                                }
                                notifyItemRangeChanged(0, getItemCount());
                            }
                            
                            // The toast appears only when a favorite is added.
                            Toast.makeText(context, context.getResources().getText(R.string.toast_collection), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                	// With no favorites list, a new one replaces the field and the list passed to
                	// the constructor is left untouched. Every row is then a main-list row, so pos
                	// indexes filterList directly.
                	if (favoriteListener != null) {
                        favoriteListener.onFavoriteAdd(clickedType);
                    }
                    notifyItemRangeInserted(0, 2);
                    favoriteFilters = new ArrayList<FilterType>();
                    favoriteFilters.add(filterList.get(pos));
                    favoriteFilters.add(FilterType.NUM0);
                    
                    Toast.makeText(context, context.getResources().getText(R.string.toast_collection), Toast.LENGTH_SHORT).show();
                    if (selectedPosition != -1){
                        selectedPosition += 2;
                    }
                    notifyItemRangeChanged(0, getItemCount());
                }
                // Every long press hands the current favorites to PreferenceHelper under the key
                // "filter_favorite", including the new list created in the branch above.
                PreferenceHelper.putFilterList(context, "filter_favorite", favoriteFilters);
                return true;
            }
        });
    }

    /**
     * Does nothing when the clicked row is already selected. Otherwise it rebinds the old row to
     * drop its highlight and the new row to show one, then notifies the select listener.
     */
    private void notifySelection(final int position, FilterType filterType) {
        if (this.selectedPosition != position) {
            int previousSelection = this.selectedPosition;
            this.selectedPosition = position;
            if (previousSelection != -1){
                notifyItemChanged(previousSelection);
            }
            notifyItemChanged(position);
            if (this.selectListener != null) {
                this.selectListener.onFilterSelected(filterType, context);
            }
        }
    }

    /**
     * Removes the highlight without calling the select listener.
     */
    public void clearSelection() {
        if (this.selectedPosition != -1) {
            int previousSelection = this.selectedPosition;
            this.selectedPosition = -1;
            notifyItemChanged(previousSelection);
        }
    }

    /**
     * Counts the favorites block, divider included, plus the main list. For example, favorites [A,
     * NUM0] and 20 filters give 22 rows.
     */
    @Override
    public int getItemCount() {
    	if(favoriteFilters == null){
    		return filterList.size();
    	}else{
    		return favoriteFilters.size() + filterList.size();
    	}
    }

    public void setOnFilterSelectListener(OnFilterSelectListener listener) {
        this.selectListener = listener;
    }

    public void setFavoriteListener(FilterActionListener listener) {
        this.favoriteListener = listener;
    }

}
