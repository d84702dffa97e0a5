/*
 * Turns media rows into date sections. Each row's item is titled from the timestamp in cursor
 * column 9. getSections builds the header list from the inherited timestamps list and defers to
 * MomentsCursor when that list is null or empty.
 */
package com.ralsalia.gallery3d.app.moments;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class DateSectionAdapter extends MomentsCursor<MomentsItem> {
    public DateSectionAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public MomentsCursor.SectionList<MomentsItem> getSections()
    {
      if ((timestamps == null) || (timestamps.isEmpty())) {
          return super.getSections();
      }
      return buildSections();
    }

    /**
     * Consecutive timestamps whose sections are equal share one header. Each header is placed at
     * its position plus the number of earlier headers, so headers sit ahead of their items in a
     * flat list: titles A, A, B put A at 0 and B at 3, with items at 1, 2 and 4.
     */
    private MomentsCursor.SectionList<MomentsItem> buildSections() {
      MomentsCursor.SectionList sections = new MomentsCursor.SectionList();
      int offset = 0;
      int position = 0;
      MomentsItem last = null;
      Iterator<Long> iterator = timestamps.iterator();
      while (iterator.hasNext()) {
        long timestamp = iterator.next().longValue();
        MomentsItem section = createSection(timestamp);
        // A null section would break the equals comparison, so it stops the build.
        if (section == null) {
            throw new IllegalStateException("Section should not be null");
        }
        if (!section.equals(last)) {
            sections.sectionsByPosition.put(position + offset, section);
            offset += 1;
            sections.sections.add(section);
        }
        position += 1;
        last = section;
      }
      return sections;
    }

    @Override
    protected MomentsItem createItem() {
      Cursor cursor = super.getWrappedCursor();
      return createSection(cursor.getLong(9));
    }

    private MomentsItem createSection(long timestamp) {
      MomentsItem section = new MomentsItem();
      Calendar now = Calendar.getInstance();
      now.setTimeInMillis(System.currentTimeMillis());
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timestamp);
      String title = null;
      // Timestamps that share Calendar field 1 with the current time get one set of format flags
      // and all others get another, so the same photo's title can change as the clock moves on.
      if (now.get(1) == cal.get(1)) {
          title = DateUtils.formatDateTime(getContext(), timestamp, 32);
      } else {
          title = DateUtils.formatDateTime(getContext(), timestamp, 36);
      }
      section.setTitle(title);
      return section;
    }

    /**
     * Date sections carry no location, so there is nothing to resolve.
     */
    @Override
    public void resolveLocations(List<MomentsItem> items) {}
}
