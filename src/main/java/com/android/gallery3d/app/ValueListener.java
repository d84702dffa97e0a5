/*
 * Callback that receives one int value when that value changes.
 */
package com.android.gallery3d.app;

public interface ValueListener {
    public void onValueChanged(int value);
}
