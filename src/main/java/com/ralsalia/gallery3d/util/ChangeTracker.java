/*
 * Records whether any update call saw differing values; each update returns the new value, or the
 * old one when equal, and isChanged reports the flag, which never resets.
 */
package com.ralsalia.gallery3d.util;

import com.ralsalia.gallery3d.common.Equality;

public class ChangeTracker {
    private boolean mIsChanged = false;
    
    public int update(int currentValue, int newValue) {
        if (currentValue != newValue) mIsChanged = true; else newValue = currentValue;
        return newValue;
    }

    public long update(long currentValue, long newValue) {
        if (currentValue != newValue) mIsChanged = true; else newValue = currentValue;
        return newValue;
    }

    /**
     * Because NaN != NaN holds, update(NaN, NaN) still marks a change.
     */
    public double update(double currentValue, double newValue) {
        if (currentValue != newValue) mIsChanged = true; else newValue = currentValue;
        return newValue;
    }
    
    /**
     * Equal values, as judged by Equality.equal, return the old reference so callers keep that
     * instance.
     */
    public <T> T update(T oldValue, T newValue) {
        if (!Equality.equal(oldValue, newValue))
            mIsChanged = true;
        else
            newValue = oldValue;
        return newValue;
    }
    
    public boolean isChanged() {
        return mIsChanged;
    }
}
