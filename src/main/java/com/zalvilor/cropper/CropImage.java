/*
 * Carries a cropped bitmap back from a crop screen inside an Intent extra. getActivityResult reads
 * the extra under CROP_IMAGE_EXTRA_RESULT and casts it to ActivityResult, which extends
 * CropImageView's result so that it can be parcelled. writeToParcel and createFromParcel agree on
 * a single field, the bitmap, so adding a field means changing both in the same order.
 */
package com.zalvilor.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads the result a crop screen returns (request code 203) from its intent.
 */
public final class CropImage {

    static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() {
    }

    /** The result in the returned intent, null when there is none. */
    public static ActivityResult getActivityResult(Intent data) {
        // A missing extra also gives null, since getParcelableExtra finds nothing under the key.
        return data != null ? (ActivityResult) data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT) : null;
    }

    public static final class ActivityResult extends CropImageView.CropResult implements Parcelable {

        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override
            public ActivityResult createFromParcel(Parcel in) {
                return new ActivityResult((Bitmap) in.readParcelable(Bitmap.class.getClassLoader()));
            }

            @Override
            public ActivityResult[] newArray(int size) {
                return new ActivityResult[size];
            }
        };

        public ActivityResult(Bitmap bitmap) {
            super(bitmap);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(getBitmap(), flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
