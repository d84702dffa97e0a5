/*
 * Supplies template thumbnails for the collage template list. The layout list only decides the
 * item count. Each row's image comes from one of nine static thumbnail arrays, chosen by
 * templateType and indexed by position. The row at selectedIndex gets the highlight color and
 * every other row the normal item color. setPuzzleLayouts and setSelectedIndex both trigger a
 * redraw.
 */
package com.ralsalia.gallery3d.collage.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.collage.puzzle.PuzzleLayout;
import com.ralsalia.gallery3d.collage.puzzle.PuzzleLayoutBuilder;

import java.util.ArrayList;
import java.util.List;

public class PuzzleTemplateAdapter extends BaseAdapter {
    /**
     * Empty until setPuzzleLayouts runs, so the list shows no rows before then.
     */
    private List<PuzzleLayout> puzzleLayouts = new ArrayList<>();
    private Context context;
    /**
     * Starts at 0, so the first template is highlighted before any click.
     */
    private int selectedIndex = 0;
    private int templateType;
    public PuzzleTemplateAdapter(Context context) {
        this.context = context;
    }
    public void setTemplateType(int templateType){
        this.templateType = templateType;
    }
    @Override
    public int getCount() {
        return puzzleLayouts.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the layout at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setPuzzleLayouts(List<PuzzleLayout> puzzleLayouts) {
        // The caller's list is stored, not copied.
        this.puzzleLayouts = puzzleLayouts;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder  holder ;
        // Inflates a row only when no recycled view is offered and caches its ImageView in the
        // tag. Reused rows fetch the view back from the tag instead of searching again.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.puzzle_item, null);
            holder.thumbnail = convertView.findViewById(R.id.tv_title_item);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        int thumb=getTemplateResId(position);
        holder.thumbnail.setBackgroundResource(thumb);
        // The background is set on both branches because a recycled row may still carry the
        // highlight from another position.
        if (selectedIndex == position) {
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.collage_select_color));
        } else {
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.collage_puzzle_item_color));
        }
        return convertView;
    }
    private int getTemplateResId(int position) {
        int templateResId;
        // Values 1 to 9 pick a thumbnail array and any other value yields -1. The position must
        // lie within the chosen array.
        switch(templateType) {
            case 1:
                templateResId=PuzzleLayoutBuilder.typeOneThumbnails[position];
                break;
            case 2:
                templateResId= PuzzleLayoutBuilder.typeTwoThumbnails[position];
                break;
            case 3:
                templateResId= PuzzleLayoutBuilder.typeThreeThumbnails[position];
                break;
            case 4:
                templateResId= PuzzleLayoutBuilder.typeFourThumbnails[position];
                break;
            case 5:
                templateResId= PuzzleLayoutBuilder.typeFiveThumbnails[position];
                break;
            case 6:
                templateResId= PuzzleLayoutBuilder.typeSixThumbnails[position];
                break;
            case 7:
                templateResId= PuzzleLayoutBuilder.typeSevenThumbnails[position];
                break;
            case 8:
                templateResId= PuzzleLayoutBuilder.typeEightThumbnails[position];
                break;
            case 9:
                templateResId= PuzzleLayoutBuilder.typeNineThumbnails[position];
                break;
            default:
                templateResId=-1;
        }
        return templateResId;
    }
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }
    private static class ViewHolder {
        private ImageView thumbnail;
    }
}
