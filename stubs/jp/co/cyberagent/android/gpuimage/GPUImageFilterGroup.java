/*
 * Stand-in for GPUImage's GPUImageFilterGroup (see GPUImage.java): applies its filters in order.
 */
package jp.co.cyberagent.android.gpuimage;

import java.util.ArrayList;
import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {

    private final List<GPUImageFilter> filters;

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        // A null list throws here, while GPUImage treats null as empty.
        this.filters = new ArrayList<>(filters);
    }

    @Override
    protected void apply(int[] pixels, int width, int height) {
        for (GPUImageFilter filter : filters) {
            filter.apply(pixels, width, height);
        }
    }
}
