package com.ralsalia.gallery3d.picturegrouping;

/**
 * A photo handed to PhotoDayGrouper: its time in seconds.
 */
class PhotoItem {
    long timestamp;
}
