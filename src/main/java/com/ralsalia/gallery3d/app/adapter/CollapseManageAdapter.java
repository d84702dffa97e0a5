/*
 * Lists the albums from AlbumManager, each with a switch that shows and sets its collapsed state.
 * Toggling a switch writes the new state through MediaSet.setCollapsed at once and raises changed,
 * which the owner reads through isChanged. The album list is fetched once, in the constructor.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.data.AlbumManager;
import com.ralsalia.gallery3d.data.MediaSet;

import java.util.List;

/**
 * Adapter of collapse manager
 */
public class CollapseManageAdapter extends BaseAdapter {

    private List<MediaSet> albums;
    /**
     * Becomes true on any user toggle, even one that flips a switch back, and is never reset.
     */
    private boolean changed;
    private Context context;

    public CollapseManageAdapter(Context context) {
        this.context = context;
        albums = AlbumManager.getInstance().getAlbums();
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object getItem(int i) {
        return albums.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public boolean isChanged() {
        return changed;
    }

    public class SwitchViewHolder {
        Switch albumSwitch;
        TextView nameView;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        SwitchViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.item_collapse_manage_albums, null);
            holder = new SwitchViewHolder();
            holder.albumSwitch = (Switch)convertView.findViewById(R.id.collapse_switch);
            holder.nameView = (TextView) convertView.findViewById(R.id.collapse_album_name);
            convertView.setTag(holder);
        } else {
            holder = (SwitchViewHolder) convertView.getTag();
        }
        final MediaSet album = albums.get(i);
        final String name = album.getName();
        // The old listener is cleared before setChecked, so binding a recycled switch
        // fires no callback for any album.
        holder.albumSwitch.setOnCheckedChangeListener(null);
        holder.albumSwitch.setChecked(album.isCollapsed(context));
        holder.albumSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The state is saved immediately, not when the list closes.
                album.setCollapsed(context, checked);
                changed = true;
            }
        });
        holder.nameView.setText(name);
        return convertView;
    }
}
