package com.ralsalia.gallery3d.app.moments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;

import com.ralsalia.gallery3d.picturegrouping.AddressCacheHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The media cursor with a header row before each group of photos. Positions are layout positions,
 * headers included; moving to a header puts the wrapped cursor on the first photo of its group.
 * The groups are worked out once, when the cursor is made, from createItem of each row.
 */
public abstract class MomentsCursor<T> extends CursorWrapper {
    private final Context context;
    protected List<Long> timestamps = new ArrayList<Long>();
    protected AddressCache addressCache;
    private final Map<Integer, T> sectionsByPosition;
    private final List<Integer> headerPositions;
    private final List<Long> itemIds = new ArrayList<Long>();
    private int position = -1;

    public MomentsCursor(Context context, Cursor cursor) {
        super(cursor);
        this.context = context;
        this.addressCache = new AddressCache(context);
        int idColumn = cursor.getColumnIndexOrThrow("_id");
        for (int i = 0; cursor.moveToPosition(i); i++) {
            itemIds.add(cursor.getLong(idColumn));
        }
        SectionList<T> sections = getSections();
        sectionsByPosition = sections.sectionsByPosition;
        headerPositions = new ArrayList<Integer>(sectionsByPosition.keySet());
        Collections.sort(headerPositions);
        resolveLocations(sections.sections);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Makes the header item of the wrapped cursor's current row.
     */
    protected abstract T createItem();

    public abstract void resolveLocations(List<T> items);

    /**
     * One header per run of rows whose items are equal, keyed by the header's layout position.
     */
    public SectionList<T> getSections() {
        SectionList<T> sections = new SectionList<T>();
        Cursor cursor = getWrappedCursor();
        T last = null;
        for (int i = 0; cursor.moveToPosition(i); i++) {
            T item = createItem();
            if (!item.equals(last)) {
                sections.sectionsByPosition.put(i + sections.sections.size(), item);
                sections.sections.add(item);
            }
            last = item;
        }
        return sections;
    }

    public boolean isHeader(int position) {
        return sectionsByPosition.containsKey(position);
    }

    /**
     * The header of the group that holds position, or null before the first one.
     */
    public T getItem(int position) {
        T item = null;
        for (Integer header : headerPositions) {
            if (header > position) {
                break;
            }
            item = sectionsByPosition.get(header);
        }
        return item;
    }

    public List<Integer> getHeaderPositions() {
        return new ArrayList<Integer>(headerPositions);
    }

    /**
     * The ids of the photos in order, without headers.
     */
    public List<Long> getIds() {
        return itemIds;
    }

    /**
     * Number of headers before position, so position minus this is the photo index.
     */
    public int countHeaders(int position) {
        int count = 0;
        for (Integer header : headerPositions) {
            if (header >= position) {
                break;
            }
            count++;
        }
        return count;
    }

    /**
     * The layout position of the photo with the given index.
     */
    public int toLayoutPosition(int index) {
        int position = index;
        for (Integer header : headerPositions) {
            if (header > position) {
                break;
            }
            position++;
        }
        return position;
    }

    @Override
    public int getCount() {
        return super.getCount() + headerPositions.size();
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public boolean moveToPosition(int position) {
        int count = getCount();
        if (position < 0 || position >= count) {
            this.position = position < 0 ? -1 : count;
            return false;
        }
        this.position = position;
        return super.moveToPosition(position - countHeaders(position));
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(position + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(position - 1);
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(position + offset);
    }

    @Override
    public void close() {
        super.close();
        addressCache.close();
    }

    public static class SectionList<T> {
        public Map<Integer, T> sectionsByPosition = new HashMap<Integer, T>();
        public List<T> sections = new ArrayList<T>();
    }

    /**
     * Geocoded addresses kept in AddressCache.db, keyed by the coordinates rounded to about 100 m.
     */
    public static class AddressCache {
        private final AddressCacheHelper helper;
        private boolean closed;

        AddressCache(Context context) {
            helper = new AddressCacheHelper(context);
        }

        private static long hash(double value) {
            return Math.round(value * 1000);
        }

        public synchronized Address getAddress(double latitude, double longitude) {
            if (closed) {
                return null;
            }
            Cursor cursor = helper.getReadableDatabase().query("addresses", new String[]{"addressSet"},
                    "latitudeHash = ? AND longitudeHash = ?",
                    new String[]{String.valueOf(hash(latitude)), String.valueOf(hash(longitude))},
                    null, null, null);
            try {
                if (!cursor.moveToFirst() || cursor.getString(0) == null) {
                    return null;
                }
                // The first line is the locality, the rest are the address lines.
                String[] lines = cursor.getString(0).split("\n", -1);
                Address address = new Address(Locale.getDefault());
                address.setLatitude(latitude);
                address.setLongitude(longitude);
                address.setLocality(lines[0].isEmpty() ? null : lines[0]);
                for (int i = 1; i < lines.length; i++) {
                    address.setAddressLine(i - 1, lines[i]);
                }
                return address;
            } finally {
                cursor.close();
            }
        }

        public synchronized void putAddress(Address address, double latitude, double longitude) {
            if (closed) {
                return;
            }
            StringBuilder set = new StringBuilder(address.getLocality() == null ? "" : address.getLocality());
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                set.append('\n').append(address.getAddressLine(i));
            }
            ContentValues values = new ContentValues();
            values.put("latitudeHash", hash(latitude));
            values.put("longitudeHash", hash(longitude));
            values.put("addressSet", set.toString());
            values.put("failCount", 0);
            values.put("failTimestamp", 0);
            helper.getWritableDatabase().insert("addresses", null, values);
        }

        /**
         * Called when the cursor closes. A location lookup still running in the background then
         * finds the cache closed, instead of using or reopening the database.
         */
        synchronized void close() {
            closed = true;
            helper.close();
        }
    }
}
