/*
 * Stand-in for GPUImage's GPUImageContrastFilter (see GPUImage.java): stretches each channel about
 * mid grey.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageContrastFilter extends GPUImageFilter {

    /**
     * Defaults to 1, which leaves the image unchanged, unlike GPUImage, whose default is 1.2.
     */
    private float contrast = 1f;

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    @Override
    protected void apply(int[] pixels, int width, int height) {
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = argb(p >>> 24, (((p >> 16) & 0xff) - 127.5f) * contrast + 127.5f,
                    (((p >> 8) & 0xff) - 127.5f) * contrast + 127.5f, ((p & 0xff) - 127.5f) * contrast + 127.5f);
        }
    }
}
