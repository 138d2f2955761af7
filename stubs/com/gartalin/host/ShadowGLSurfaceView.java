// Stands in for the display side of android.opengl.GLSurfaceView: on a device its GL thread gets
// a surface and calls the renderer; here the renderer is kept and GpuStub.frames(n) calls it.
package com.gartalin.host;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric shadow of GLSurfaceView: keeps the renderer instead of starting a GL thread, and
 * records render requests and queued events for GpuStub.frames.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView
{
    private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer)
    {
        GpuStub.addRenderer(renderer);
    }

    @Implementation
    protected void setRenderMode(int renderMode)
    {
        mRenderMode = renderMode;
    }

    @Implementation
    protected int getRenderMode()
    {
        return mRenderMode;
    }

    @Implementation
    protected void requestRender()
    {
        GpuStub.sRenderRequests++;
    }

    @Implementation
    protected void queueEvent(Runnable r)
    {
        GpuStub.queueEvent(r);
    }

    @Implementation
    protected void onPause()
    {
    }

    @Implementation
    protected void onResume()
    {
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder)
    {
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder)
    {
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
    }

    @Implementation
    protected void surfaceRedrawNeeded(SurfaceHolder holder)
    {
    }

    @Implementation
    protected void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing)
    {
        finishDrawing.run();
    }

}
