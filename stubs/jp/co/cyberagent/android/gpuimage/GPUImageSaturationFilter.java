/*
 * Stand-in for GPUImage's GPUImageSaturationFilter (see GPUImage.java): mixes each pixel with its
 * luminance grey; 0 is grey, 1 unchanged, above 1 more saturated.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSaturationFilter extends GPUImageFilter {

    private float saturation = 1f;

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    @Override
    protected void apply(int[] pixels, int width, int height) {
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            float grey = 0.2125f * r + 0.7154f * g + 0.0721f * b;
            pixels[i] = argb(p >>> 24, grey + (r - grey) * saturation, grey + (g - grey) * saturation,
                    grey + (b - grey) * saturation);
        }
    }
}
