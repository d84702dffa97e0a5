/*
 * Builds moment sections that carry both a date title and a location. Each cursor row's timestamp
 * (column 9) and latitude and longitude (columns 7 and 8) go into a MomentsItem, and each
 * timestamp is appended to the inherited timestamps list. resolveLocations later fills in
 * addresses off the calling thread: it looks first in addressCache, then asks Geocoder and stores
 * Geocoder hits back in the cache. A null coordinate becomes -1.0, which the lookup treats as
 * having no location.
 */
package com.ralsalia.gallery3d.app.moments;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.text.format.DateUtils;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.image.AsyncTask;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class LocationSectionAdapter extends MomentsCursor<MomentsItem> {
    public LocationSectionAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    protected MomentsItem createItem() {
        Cursor cursor = super.getWrappedCursor();
        // Every call appends to timestamps, so the list grows by one per created item.
        long timestamp = cursor.getLong(9);
        timestamps.add(Long.valueOf(timestamp));
        double latitude = cursor.isNull(7) ? -1.0D : cursor.getDouble(7);
        double longitude = cursor.isNull(8) ? -1.0D : cursor.getDouble(8);
        return buildSection(getContext(), timestamp, latitude, longitude);
    }

    /** Resolves the addresses of the given sections in the background. */
    @Override
    public void resolveLocations(List<MomentsItem> items) {
        // A null list starts no task. Items are updated from the background thread, and each one
        // that needs an address gets setAddress, even with null when nothing was found.
        if (items == null) {
            return;
        }
        new AsyncTask<List<MomentsItem>, Void, Void>() {
            @Override
            protected Void doInBackground(List<MomentsItem>... lists) {
                for (MomentsItem item : lists[0]) {
                    if (!item.needsAddress()) {
                        continue;
                    }
                    double latitude = item.getLatitude();
                    double longitude = item.getLongitude();
                    Address address = null;
                    if (addressCache != null) {
                        address = addressCache.getAddress(latitude, longitude);
                    }
                    // Geocoder runs only when the cache gave nothing and neither coordinate is
                    // -1.0. It asks for up to 5 matches and keeps the first one with an address
                    // line at index 2, caching it under the same coordinates; any exception leaves
                    // address null.
                    if ((address == null) && ((latitude != -1.0D) && (longitude != -1.0D))) {
                        Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
                        try {
                            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 5);
                            for (Address a : addresses) {
                                if (a.getAddressLine(2) == null) {
                                    continue;
                                }
                                address = a;
                                addressCache.putAddress(address, latitude, longitude);
                                break;
                            }
                        } catch (IOException ex) {

                        } catch (IllegalArgumentException e) {

                        } catch (Throwable t) {
                        }

                    }
                    item.setAddress(address);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.DEFAULT_EXECUTOR, new List[]{items});
    }

    /**
     * Same year, month and day gives the today string, and a day of month one lower gives
     * yesterday. Across a month boundary, such as now on the 1st and the photo on the prior
     * month's last day, the month test fails and a plain date is used. Other years add the year to
     * the date.
     */
    private MomentsItem buildSection(Context context, long timestamp, double latitude, double longitude) {
        MomentsItem section = new MomentsItem();
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        String title = null;
        int dateFlags = DateUtils.FORMAT_SHOW_DATE;
        if (now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
            if (now.get(Calendar.MONTH) == cal.get(Calendar.MONTH)) {
                if (now.get(Calendar.DATE) == cal.get(Calendar.DATE)) {
                    title = context.getString(R.string.moment_album_today);
                } else if (now.get(Calendar.DATE) == cal.get(Calendar.DATE) + 1) {
                    title = context.getString(R.string.moment_album_yesterday);
                }
            }
            if (title == null) {
                title = DateUtils.formatDateTime(context, timestamp, dateFlags);
            }
        } else {
            title = DateUtils.formatDateTime(context, timestamp, dateFlags | DateUtils.FORMAT_SHOW_YEAR);
        }
        section.setLatitude(latitude);
        section.setLongitude(longitude);
        section.setTitle(title);
        return section;
    }
}
