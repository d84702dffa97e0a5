/*
 * Stand-in for GPUImage's GPUImageVignetteFilter (see GPUImage.java): darkens towards black with the
 * distance from the centre, from the start distance (no change) to the end distance 0.75 (black),
 * in coordinates where the image spans 0..1 on both axes.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageVignetteFilter extends GPUImageFilter {

    private float vignetteStart = 0.3f;
    private final float vignetteEnd = 0.75f;

    public void setVignetteStart(float vignetteStart) {
        this.vignetteStart = vignetteStart;
    }

    @Override
    protected void apply(int[] pixels, int width, int height) {
        for (int y = 0; y < height; y++) {
            float dy = (y + 0.5f) / height - 0.5f;
            for (int x = 0; x < width; x++) {
                float dx = (x + 0.5f) / width - 0.5f;
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                float t = vignetteEnd <= vignetteStart ? (d >= vignetteEnd ? 1f : 0f)
                        : Math.max(0f, Math.min(1f, (d - vignetteStart) / (vignetteEnd - vignetteStart)));
                float keep = 1f - t * t * (3f - 2f * t);
                int i = y * width + x;
                int p = pixels[i];
                pixels[i] = argb(p >>> 24, ((p >> 16) & 0xff) * keep, ((p >> 8) & 0xff) * keep,
                        (p & 0xff) * keep);
            }
        }
    }
}
