package com.pelmeria.natrender;

import android.opengl.EGL14;
import android.opengl.EGLContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement for the NatRender library, which no registry serves: the engine's render thread,
 * with the GL context current on it. This replacement owns that thread and context.
 */
public class RenderDispatch {

    private EGLContext context;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        final Thread renderThread = new Thread(task, "RenderDispatch");
        renderThread.setDaemon(true);
        return renderThread;
    });

    public RenderDispatch () {
        dispatch(new Runnable() {
            public void run () {
                context = GLRenderContext.makeCurrent(EGL14.EGL_NO_CONTEXT, 1, 1);
            }
        });
    }

    public void dispatch (Runnable task) {
        thread.execute(task);
    }

    public EGLContext getContext () {
        return context;
    }
}
