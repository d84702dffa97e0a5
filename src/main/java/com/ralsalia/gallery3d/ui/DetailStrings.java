/*
 * Maps numeric detail keys to localized labels and shares one AddressResolver for location
 * lookups. getDetailLabel picks a string resource for each key. The DRM-related keys first call
 * AlbumPolicy.init and then choose between labels by its drmType. getLocation forwards coordinates
 * to the shared resolver.
 */
package com.ralsalia.gallery3d.ui;

import android.app.Activity;
import android.content.Context;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.drm.AlbumPolicy;

public class DetailStrings {

	/**
	 * Created on first use with that call's activity and kept across calls.
	 */
	private static AddressResolver resolver;

	public static String getLocation(Activity activity, double[] latlng,
			AddressResolver.AddressCallback callback, boolean save) {
		// Later calls reuse this resolver, so the activity passed to them is not used. Cancelling
		// first keeps only the newest lookup, and its result goes to the newest callback.
		if (resolver == null) {
			resolver = new AddressResolver(activity);
		} else {
			resolver.cancel();
		}
		// The save flag is passed on as showLabel. The value returned is the coordinate
		// placeholder, not the address.
		return resolver.resolve(latlng, callback, save);
	}

	public static String getDetailLabel(Context context, int key) {
	    String str;
		switch (key) {
		case 1:
			str = context.getString(R.string.path);
			break;
		// The DRM cases below fall through to the next case when the DRM type differs.
		case 203:
			// Each DRM case calls AlbumPolicy.init before reading drmType, including when it is
			// reached by falling through.
			AlbumPolicy.init();
			if (AlbumPolicy.drmType == 20) {
				str = context.getString(R.string.drm_current_right);
				break;
			}
		case 206:
			AlbumPolicy.init();
			if (AlbumPolicy.drmType == 20) {
				str = context.getString(R.string.right_url);
				break;
			}
		case 207:
			AlbumPolicy.init();
			if (AlbumPolicy.drmType == 20) {
				str = context.getString(R.string.vendor);
				break;
			}
		case 4:
			str = context.getString(R.string.resolution);
			break;
		case 7:
			str = context.getString(R.string.file_size);
			break;
		case 401:
			str = context.getString(R.string.title);
			break;
		case 402:
			str = context.getString(R.string.description);
			break;
		case 2:
			str = context.getString(R.string.taken_time);
			break;
		case 3:
			str = context.getString(R.string.modified_time);
			break;
		case 301:
			str = context.getString(R.string.coordinates);
			break;
		case 302:
			str = context.getString(R.string.estimated_location);
			break;
		case 403:
			str = context.getString(R.string.width);
			break;
		case 404:
			str = context.getString(R.string.height);
			break;
		case 5:
			str = context.getString(R.string.orientation);
			break;
		case 6:
			str = context.getString(R.string.duration);
			break;
		case 406:
			str = context.getString(R.string.mimetype);
			break;
		case 101:
			str = context.getString(R.string.maker);
			break;
		case 102:
			str = context.getString(R.string.model);
			break;
		case 103:
			str = context.getString(R.string.flash);
			break;
		case 104:
			str = context.getString(R.string.focal_length);
            break;
        case 105:
            str = context.getString(R.string.white_balance);
            break;
        case 106:
            str = context.getString(R.string.aperture);
            break;
        case 107:
            str = context.getString(R.string.exposure_time);
            break;
        case 108:
            str = context.getString(R.string.iso);
            break;
        case 201:
            AlbumPolicy.init();
            // Keys 201, 202, 204 and 205 return directly: one label when drmType is 10, otherwise
            // the current-right label.
            if (AlbumPolicy.drmType == 10)
                return context.getString(R.string.drm_protection_status);
            else
                return context.getString(R.string.drm_current_right);
        case 202:
            AlbumPolicy.init();
            if (AlbumPolicy.drmType == 10)
                return context.getString(R.string.drm_use_left);
            else
                return context.getString(R.string.drm_current_right);
		case 204:
			AlbumPolicy.init();
            if (AlbumPolicy.drmType == 10)
                return context.getString(R.string.drm_begin);
            else
                return context.getString(R.string.drm_current_right);
		case 205:
			AlbumPolicy.init();
            if (AlbumPolicy.drmType == 10)
                return context.getString(R.string.drm_end);
            else
                return context.getString(R.string.drm_current_right);
        default:
            // Unrecognized keys produce plain, unlocalized text, e.g. key 9 gives "Unknown key9".
            str = "Unknown key" + key;
            break;
        }
        return str;
	}

}
