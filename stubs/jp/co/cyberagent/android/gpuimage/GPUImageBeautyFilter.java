/*
 * Stand-in for the app's added skin-smoothing filter, a GPU shader filter set beside GPUImage's (see
 * GPUImage.java): on the CPU it mixes each pixel with the average of its neighbourhood, the radius
 * and the weight growing with the level (0 leaves the image as it is).
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageBeautyFilter extends GPUImageFilter {

    private int level = 0;

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    protected void apply(int[] pixels, int width, int height) {
        if (level <= 0) {
            return;
        }
        int radius = Math.min(level, 10);
        float weight = Math.min(1f, level / 10f);
        int[] source = pixels.clone();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sr = 0, sg = 0, sb = 0, n = 0;
                for (int yy = Math.max(0, y - radius); yy <= Math.min(height - 1, y + radius); yy++) {
                    for (int xx = Math.max(0, x - radius); xx <= Math.min(width - 1, x + radius); xx++) {
                        int q = source[yy * width + xx];
                        sr += (q >> 16) & 0xff;
                        sg += (q >> 8) & 0xff;
                        sb += q & 0xff;
                        n++;
                    }
                }
                int p = source[y * width + x];
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                pixels[y * width + x] = argb(p >>> 24, r + (sr / (float) n - r) * weight,
                        g + (sg / (float) n - g) * weight, b + (sb / (float) n - b) * weight);
            }
        }
    }
}
