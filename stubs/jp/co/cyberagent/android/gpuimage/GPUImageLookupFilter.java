/*
 * Stand-in for GPUImage's GPUImageLookupFilter (see GPUImage.java): maps each colour through a
 * 512x512 lookup table of 8x8 tiles (blue picks the tile, red and green the cell in it, blending the
 * two nearest tiles) and mixes the result with the original by the intensity. Without a table the
 * image passes through.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageLookupFilter extends GPUImageFilter {

    private Bitmap table;
    private float intensity = 1f;

    public void setBitmap(Bitmap table) {
        this.table = table;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    @Override
    protected void apply(int[] pixels, int width, int height) {
        if (table == null || table.isRecycled() || table.getWidth() < 512 || table.getHeight() < 512) {
            return;
        }
        int[] lut = new int[512 * 512];
        table.getPixels(lut, 0, 512, 0, 0, 512, 512);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            float blue = b / 255f * 63f;
            int tile1 = (int) Math.floor(blue);
            int tile2 = (int) Math.ceil(blue);
            float mix = blue - tile1;
            int c1 = cell(lut, tile1, r, g);
            int c2 = cell(lut, tile2, r, g);
            float nr = channel(c1, 16) * (1 - mix) + channel(c2, 16) * mix;
            float ng = channel(c1, 8) * (1 - mix) + channel(c2, 8) * mix;
            float nb = channel(c1, 0) * (1 - mix) + channel(c2, 0) * mix;
            pixels[i] = argb(p >>> 24, r + (nr - r) * intensity, g + (ng - g) * intensity,
                    b + (nb - b) * intensity);
        }
    }

    private static int cell(int[] lut, int tile, int r, int g) {
        int x = (tile % 8) * 64 + Math.round(r / 255f * 63f);
        int y = (tile / 8) * 64 + Math.round(g / 255f * 63f);
        return lut[y * 512 + x];
    }

    private static int channel(int color, int shift) {
        return (color >> shift) & 0xff;
    }
}
