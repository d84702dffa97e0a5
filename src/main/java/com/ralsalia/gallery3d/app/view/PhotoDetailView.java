package com.ralsalia.gallery3d.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.data.MediaItem;

import java.io.InputStream;

/**
 * One page of the photo viewer. It shows the picture fitted to the page, a play mark for videos,
 * and keeps the page position and the flags of the item it shows.
 */
public class PhotoDetailView extends SmoothImageView {
    private GestureEventListener gestureEventListener;
    private int position = -1;
    private int rotation;
    private boolean isGif;
    private boolean isVideo;
    private boolean isDrm;
    private MediaItem mediaItem;
    private Drawable playIcon;

    public PhotoDetailView(Context context) {
        this(context, null);
    }

    public PhotoDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        playIcon = context.getResources().getDrawable(R.drawable.ic_video_play);
    }

    public void setGestureEventListener(GestureEventListener listener) {
        this.gestureEventListener = listener;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Clears the picture and the item flags before the page is bound again.
     */
    public void reset() {
        setImageDrawable(null);
        rotation = 0;
        isGif = false;
        isVideo = false;
        isDrm = false;
        mediaItem = null;
    }

    /**
     * Orientation of the item in degrees, applied to pictures set through setImage and
     * showMediaItem.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setIsGif(boolean isGif) {
        this.isGif = isGif;
    }

    public boolean getIsGif() {
        return isGif;
    }

    public void setIsVideo(boolean isVideo) {
        this.isVideo = isVideo;
        invalidate();
    }

    public void setIsDrm(boolean isDrm) {
        this.isDrm = isDrm;
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    public boolean hasContent() {
        return getDrawable() != null;
    }

    /**
     * Shows an image too large to decode whole: the preview's bitmap when there is one, else the
     * source decoded at about the size of this view.
     */
    public void setImage(ImageSource image, ImageSource preview) {
        Bitmap bitmap = preview != null ? preview.getBitmap() : null;
        if (bitmap == null && image != null && image.getUri() != null) {
            bitmap = decode(image.getUri());
        }
        showBitmap(bitmap);
    }

    /**
     * Shows the item straight from its file, decoded at about the size of this view.
     */
    public void showMediaItem(MediaItem item) {
        this.mediaItem = item;
        showBitmap(decode(item.getUri()));
    }

    private void showBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        setImageDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = getContext().getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int target = Math.max(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels);
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= target) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            in = getContext().getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isVideo && getDrawable() != null) {
            int w = playIcon.getIntrinsicWidth();
            int h = playIcon.getIntrinsicHeight();
            int left = (getWidth() - w) / 2;
            int top = (getHeight() - h) / 2;
            playIcon.setBounds(left, top, left + w, top + h);
            playIcon.draw(canvas);
        }
    }

    /**
     * Implemented by the viewer that shows this page.
     */
    public interface GestureEventListener {
    }
}
