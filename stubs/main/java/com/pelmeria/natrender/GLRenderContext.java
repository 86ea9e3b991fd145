package com.pelmeria.natrender;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * Replacement for the NatRender library, which no registry serves: a render thread with an
 * OpenGL ES 2 context that shares objects with another, current on a pbuffer; it renders each
 * time its trigger fires.
 */
public class GLRenderContext {

    private final EGLContext shared;
    private final int width, height;
    private final RenderTrigger trigger;

    public GLRenderContext (EGLContext shared, int width, int height, RenderTrigger trigger) {
        this.shared = shared;
        this.width = width;
        this.height = height;
        this.trigger = trigger;
    }

    public void start (final RenderContextDelegate delegate) {
        final Thread thread = new Thread(new Runnable() {
            public void run () {
                makeCurrent(shared, width, height);
                delegate.onStart();
                try {
                    while (true) {
                        trigger.await();
                        delegate.onRender();
                    }
                } catch (InterruptedException ex) {
                    delegate.onStop();
                }
            }
        }, "GLRenderContext");
        thread.setDaemon(true);
        thread.start();
    }

    // Makes a new context, sharing with the given one, current on this thread on a pbuffer
    static EGLContext makeCurrent (EGLContext shared, int width, int height) {
        final EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        final int[] version = new int[2], count = new int[1];
        EGL14.eglInitialize(display, version, 0, version, 1);
        final EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(display, new int[] {
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE
        }, 0, configs, 0, 1, count, 0);
        final EGLContext context = EGL14.eglCreateContext(display, configs[0], shared, new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
        final EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], new int[] { EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE }, 0);
        EGL14.eglMakeCurrent(display, surface, surface, context);
        return context;
    }
}
