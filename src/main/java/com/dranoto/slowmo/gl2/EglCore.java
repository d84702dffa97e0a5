/*
 * Sets up EGL on the calling thread. It initializes the default display, picks one RGBA8888 config
 * that suits GLES2 with both pbuffer and window surfaces, then creates a context and makes it
 * current on an offscreen pbuffer. Window surfaces made later reuse the same config, so they can
 * be bound to that one context. makeCurrent switches drawing between the pbuffer and such a
 * surface, and release undoes everything and resets the handles.
 */
package com.dranoto.slowmo.gl2;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An OpenGL ES 2 context with a pbuffer surface of the given size, made current on the thread
 * that creates it. Window surfaces for encoder inputs share its display, config and context.
 */
public class EglCore {
    /**
     * This is Android's recordable-config attribute; asking for it lets window surfaces made on a
     * video encoder's input Surface accept this context's output.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLConfig config;
    private EGLSurface pbuffer = EGL14.EGL_NO_SURFACE;

    public EglCore(int width, int height) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major version to version[0] and the minor to version[1]; only
        // success matters here.
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL");
        }
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT | EGL14.EGL_WINDOW_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one config is requested, the first one the driver returns among those that match;
        // zero matches throws.
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] <= 0) {
            throw new RuntimeException("no EGL config for GLES2");
        }
        config = configs[0];
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // No share context is passed, so textures and programs made here belong to this context
        // alone.
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("unable to create EGL context");
        }
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        pbuffer = EGL14.eglCreatePbufferSurface(display, config, surfaceAttribs, 0);
        // The constructor leaves the pbuffer current, so GL calls may follow at once on this
        // thread.
        makeCurrent();
    }

    public void makeCurrent() {
        makeCurrent(pbuffer);
    }

    public void makeCurrent(EGLSurface surface) {
        // The same surface serves for both drawing and reading, and a failure throws with the EGL
        // error code.
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new RuntimeException("eglMakeCurrent failed: " + EGL14.eglGetError());
        }
    }

    public EGLSurface createWindowSurface(Surface surface) {
        int[] attribs = {EGL14.EGL_NONE};
        // The caller owns the returned surface and frees it with releaseSurface.
        return EGL14.eglCreateWindowSurface(display, config, surface, attribs, 0);
    }

    public void setPresentationTime(EGLSurface surface, long ptsNs) {
        // ptsNs, in nanoseconds, becomes the timestamp that the encoder gives to the frame posted
        // by the next swap on that surface.
        EGLExt.eglPresentationTimeANDROID(display, surface, ptsNs);
    }

    public boolean swapBuffers(EGLSurface surface) {
        return EGL14.eglSwapBuffers(display, surface);
    }

    public void releaseSurface(EGLSurface surface) {
        EGL14.eglDestroySurface(display, surface);
    }

    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // The context is unbound first, so destroying it and the pbuffer takes effect now
            // instead of when it stops being current.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (pbuffer != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, pbuffer);
            }
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        // Handles are reset even when EGL was never initialized, so a second release skips the EGL
        // calls.
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        pbuffer = EGL14.EGL_NO_SURFACE;
    }
}
