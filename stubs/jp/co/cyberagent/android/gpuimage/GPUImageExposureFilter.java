/*
 * Stand-in for GPUImage's GPUImageExposureFilter (see GPUImage.java): colour times 2^exposure.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageExposureFilter extends GPUImageFilter {

    private float exposure = 0f;

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }

    @Override
    protected void apply(int[] pixels, int width, int height) {
        float factor = (float) Math.pow(2.0, exposure);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = argb(p >>> 24, ((p >> 16) & 0xff) * factor, ((p >> 8) & 0xff) * factor,
                    (p & 0xff) * factor);
        }
    }
}
