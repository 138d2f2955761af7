/*
 * Defines the contract between views and a surface. Work reaches the GL thread through
 * postRunnable, the UI thread through postUIThreadRunnable, and shared view state is guarded by
 * the render lock, which the frame loop holds while drawing.
 */
package com.gartalin.opengl;

import android.content.Context;

/**
 * What views, scenes and adapters ask of the surface they draw on: the GL thread's runnable
 * queue, the main thread, the render lock, the root view, the canvas and render requests.
 */
public interface GLContext
{
    /** Called on the GL thread, with a live canvas, when a frame has been drawn. */
    public interface GLIdleListener
    {
        /** Answers true to be called again, false to be removed. */
        boolean onGLIdle(GLContext glContext, GLCanvas canvas);
    }

    /**
     * In GLMainView the runnable runs on the GL thread, at the start of the first frame drawn
     * after it falls due.
     */
    void postRunnable(Runnable r, long delayMillis);

    boolean postUIThreadRunnable(Runnable r, long delayMillis);

    Context uiContext();

    /** Re-entrant: a thread holding the lock may lock again. */
    void lockRenderThread();

    void unlockRenderThread();

    GLView glRootView();

    GLCanvas glCanvas();

    /** A frame after ms milliseconds; ms <= 0 means now. */
    void requestRenderDelay(long ms);

    void addIdleListener(GLIdleListener listener);
}
