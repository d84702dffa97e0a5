/*
 * Stand-in for GPUImage's GPUImageMixBlendFilter (see GPUImage.java). The project builds it only
 * with its own fragment shader, and GLSL cannot run on this host: the shader is kept and the image
 * passes through unchanged.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageMixBlendFilter extends GPUImageFilter {

    private final String fragmentShader;

    public GPUImageMixBlendFilter(String fragmentShader) {
        this.fragmentShader = fragmentShader;
    }
}
