/*
 * An empty preference screen activity that adds no preferences or behaviour of its own.
 */
package com.ralsalia.gallery3d.settings;

import android.preference.PreferenceActivity;

public class GallerySettings extends PreferenceActivity{
}
