/*
 * Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), whose filters render through OpenGL
 * ES, which this host lacks. Each filter class the project uses applies its colour operation on the
 * CPU instead; only the members the project calls are here.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {

    private GPUImageFilter filter = new GPUImageFilter();

    public GPUImage(Context context) {
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /**
     * Returns a new ARGB_8888 bitmap with the current filter applied; the input is not changed.
     */
    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return filter.render(bitmap);
    }
}
