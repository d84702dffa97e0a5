/*
 * Builds label and value strings once in the constructor from the item's MediaDetails and shows
 * each pair as one RecyclerView row. Dates, sizes and durations are formatted, null values are
 * skipped, and other values print with String.valueOf. The location row's index is kept so that
 * onAddressReady can replace its text and refresh only that row. If the extra is missing or no
 * item is found, the list stays empty.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.DetailsActivity;
import com.ralsalia.gallery3d.app.GalleryApp;
import com.ralsalia.gallery3d.data.MediaDetails;
import com.ralsalia.gallery3d.data.MediaObject;
import com.ralsalia.gallery3d.data.Path;
import com.ralsalia.gallery3d.ui.AddressResolver;
import com.ralsalia.gallery3d.ui.DetailStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rows of label and value for the details of the item named by the activity's
 * "media-item-path" extra. The location row shows the coordinates until their address is found.
 */
public class DetailsAdapter extends RecyclerView.Adapter<DetailsAdapter.DetailHolder>
        implements AddressResolver.AddressCallback {
    private final DetailsActivity activity;
    private final List<String[]> rows = new ArrayList<>();
    /**
     * -1 means the details have no location row.
     */
    private int locationRow = -1;

    public DetailsAdapter(DetailsActivity activity) {
        this.activity = activity;
        String itemPath = activity.getIntent().getStringExtra("media-item-path");
        MediaObject item = itemPath == null ? null : ((GalleryApp) activity.getApplication())
                .getDataManager().getMediaObject(Path.fromString(itemPath));
        // A missing item leaves the adapter with no rows.
        if (item == null) {
            return;
        }
        MediaDetails details = item.getMediaDetails();
        for (Map.Entry<Integer, Object> detail : details) {
            int key = detail.getKey();
            Object value = detail.getValue();
            // Null values add no row, so row positions count only the details that have values.
            if (value == null) {
                continue;
            }
            String text;
            switch (key) {
                case MediaDetails.INDEX_DATETAKEN:
                case MediaDetails.INDEX_DATEMODIFIED:
                    // The value is taken as milliseconds since the epoch, which formatDateTime
                    // expects.
                    text = DateUtils.formatDateTime(activity, ((Number) value).longValue(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                                    | DateUtils.FORMAT_SHOW_YEAR);
                    break;
                case MediaDetails.INDEX_SIZE:
                    text = Formatter.formatFileSize(activity, ((Number) value).longValue());
                    break;
                case MediaDetails.INDEX_DURATION:
                    // formatElapsedTime takes seconds, so 125 shows as "2:05".
                    text = DateUtils.formatElapsedTime(((Number) value).longValue());
                    break;
                case MediaDetails.INDEX_LOCATION:
                    // Recorded before the add below, so it equals the position the location row is
                    // about to take.
                    locationRow = rows.size();
                    // Passes this adapter as the callback, so a found address arrives later
                    // through onAddressReady.
                    text = DetailStrings.getLocation(activity, (double[]) value, this, false);
                    break;
                default:
                    text = String.valueOf(value);
                    break;
            }
            rows.add(new String[] {DetailStrings.getDetailLabel(activity, key), text});
        }
    }

    @Override
    public void onAddressReady(String address) {
        if (locationRow >= 0) {
            // Overwrites the value in place and redraws just that row.
            rows.get(locationRow)[1] = address;
            notifyItemChanged(locationRow);
        }
    }

    @Override
    public DetailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DetailHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.details_item, parent, false));
    }

    @Override
    public void onBindViewHolder(DetailHolder holder, int position) {
        holder.label.setText(rows.get(position)[0]);
        holder.value.setText(rows.get(position)[1]);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class DetailHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView value;

        DetailHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.title);
            value = (TextView) itemView.findViewById(R.id.content);
        }
    }
}
