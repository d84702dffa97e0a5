package com.ralsalia.gallery3d.app.moments;

import android.location.Address;
import android.text.TextUtils;
import android.widget.ImageView;

/**
 * One header of the moments grid: the date title of its group and, once resolved, the place where
 * its first photo was taken. Two items with the same title are the same section.
 */
public class MomentsItem {
    private String title;
    private double latitude = -1.0D;
    private double longitude = -1.0D;
    private Address address;
    private boolean addressResolved;
    private ImageView selectIcon;
    private MomentsItemListener itemListener;

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The date line of the header, e.g. "Today" or "March 3".
     */
    public String getLabel() {
        return title;
    }

    /**
     * The place line of the header: the locality of the resolved address, else its first line;
     * null while there is none.
     */
    public String getTitle() {
        if (address == null) {
            return null;
        }
        String locality = address.getLocality();
        return TextUtils.isEmpty(locality) ? address.getAddressLine(0) : locality;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean needsAddress() {
        return !addressResolved;
    }

    /**
     * Ends the lookup; a found address is reported to the listener so the header is bound again.
     */
    public void setAddress(Address address) {
        this.address = address;
        this.addressResolved = true;
        MomentsItemListener listener = itemListener;
        if (address != null && listener != null) {
            listener.onChanged();
        }
    }

    public ImageView getSelectIcon() {
        return selectIcon;
    }

    public void setSelectIcon(ImageView selectIcon) {
        this.selectIcon = selectIcon;
    }

    public void setItemListener(MomentsItemListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MomentsItem && TextUtils.equals(title, ((MomentsItem) o).title);
    }

    @Override
    public int hashCode() {
        return title == null ? 0 : title.hashCode();
    }

    public interface MomentsItemListener {
        void onChanged();
    }
}
