/*
 * Runs a render loop on its own thread. Other threads set flags under the object's lock and
 * announce them with notifyAll. Each pass waits until the thread is resumed, has a surface of
 * positive size, and has either a render request or continuous mode. It then starts EGL and
 * creates the window surface if needed, copies the size, and leaves the lock before calling the
 * renderer. A lost surface is released in the loop, which wakes surfaceDestroyed, and on exit run
 * frees everything and marks the thread exited.
 */
package com.gartalin.music.wallpaper;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * The thread that owns the EGL context of one wallpaper engine and calls its renderer. It draws
 * while it is resumed and has a surface of a non-zero size: every frame in continuous mode, else
 * one frame per request. The engine's thread tells it about the surface and visibility.
 */
class GLThread extends Thread
{
    /**
     * In when-dirty mode a frame draws only after requestRender, onResume or a resize.
     */
    static final int RENDERMODE_WHEN_DIRTY = 0;
    static final int RENDERMODE_CONTINUOUSLY = 1;

    private final GLWallpaperService.Renderer mRenderer;
    private final EGLConfigChooser mConfigChooser;
    private final EGLContextFactory mContextFactory;
    private final EGLWindowSurfaceFactory mSurfaceFactory;
    private final GLWrapper mGLWrapper;

    // Guarded by this.
    private SurfaceHolder mHolder;
    private boolean mHasSurface;
    private boolean mHaveEglSurface;
    private boolean mPaused = true;
    private boolean mDone;
    private boolean mExited;
    private boolean mRequestRender = true;
    private boolean mSizeChanged = true;
    private int mRenderMode = RENDERMODE_CONTINUOUSLY;
    private int mWidth;
    private int mHeight;

    // Used by the GL thread only.
    private EGL10 mEgl;
    private EGLDisplay mEglDisplay;
    private EGLConfig mEglConfig;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface;

    GLThread(GLWallpaperService.Renderer renderer, EGLConfigChooser chooser,
            EGLContextFactory contextFactory, EGLWindowSurfaceFactory surfaceFactory,
            GLWrapper wrapper)
    {
        super("GLThread");
        mRenderer = renderer;
        mConfigChooser = chooser;
        mContextFactory = contextFactory;
        mSurfaceFactory = surfaceFactory;
        mGLWrapper = wrapper;
    }

    @Override
    public void run()
    {
        try {
            // Every way out, including an exception from the renderer, reaches the finally block
            // that frees EGL and wakes waiters.
            guardedRun();
        } catch (InterruptedException e) {
            // Asked to end.
        } finally {
            synchronized (this) {
                // The surface is released first so it is unbound before the context and display
                // go.
                releaseSurface();
                finishEgl();
                mExited = true;
                notifyAll();
            }
        }
    }

    private void guardedRun() throws InterruptedException
    {
        GL10 gl = null;
        while (true) {
            boolean created = false;
            boolean changed;
            int width;
            int height;
            synchronized (this) {
                while (true) {
                    if (mDone) {
                        return;
                    }
                    // This check sits inside the wait loop, so a lost surface is released even
                    // while paused; the notify lets surfaceDestroyed return.
                    if (mHaveEglSurface && !mHasSurface) {
                        releaseSurface();
                        notifyAll();
                    }
                    // A zero width or height, as before the first onWindowResize, keeps the thread
                    // waiting.
                    if (!mPaused && mHasSurface && mWidth > 0 && mHeight > 0
                            && (mRequestRender || mRenderMode == RENDERMODE_CONTINUOUSLY)) {
                        break;
                    }
                    wait();
                }
                // The context is created once and kept across pauses and surface losses; only
                // run's finally destroys it.
                if (mEglContext == null) {
                    startEgl();
                    created = true;
                }
                if (!mHaveEglSurface) {
                    // Creating the surface needs the context and config, hence the order after
                    // startEgl. gl is set only here and is reused for later frames on this
                    // surface.
                    gl = createSurface(mHolder);
                    mHaveEglSurface = true;
                    // A new surface always gets onSurfaceChanged, even at the old size.
                    mSizeChanged = true;
                }
                changed = mSizeChanged;
                mSizeChanged = false;
                // The request is cleared under the lock before drawing, so a request that arrives
                // during the frame starts the next pass.
                mRequestRender = false;
                width = mWidth;
                height = mHeight;
            }
            // Renderer callbacks run outside the lock, so calls such as requestRender from the
            // engine thread don't wait for a frame.
            if (created) {
                mRenderer.onSurfaceCreated(gl, mEglConfig);
            }
            if (changed) {
                mRenderer.onSurfaceChanged(gl, width, height);
            }
            mRenderer.onDrawFrame(gl);
            // A surface lost during the frame is noticed on the next pass through mHasSurface.
            mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
        }
    }

    private void startEgl()
    {
        mEgl = (EGL10) EGLContext.getEGL();
        mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        mEgl.eglInitialize(mEglDisplay, new int[2]);
        mEglConfig = mConfigChooser.chooseConfig(mEgl, mEglDisplay);
        mEglContext = mContextFactory.createContext(mEgl, mEglDisplay, mEglConfig);
    }

    private GL10 createSurface(SurfaceHolder holder) throws InterruptedException
    {
        mEglSurface = mSurfaceFactory.createWindowSurface(mEgl, mEglDisplay, mEglConfig, holder);
        if (mEglSurface == null) {
            throw new InterruptedException();
        }
        // Binding here makes GL calls on this thread draw into the new surface.
        mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
        GL gl = mEglContext.getGL();
        if (mGLWrapper != null) {
            gl = mGLWrapper.wrap(gl);
        }
        return (GL10) gl;
    }

    private void releaseSurface()
    {
        if (mHaveEglSurface) {
            // The surface is unbound first because it is still current on this thread.
            mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT);
            mSurfaceFactory.destroySurface(mEgl, mEglDisplay, mEglSurface);
            mEglSurface = null;
            mHaveEglSurface = false;
        }
    }

    private void finishEgl()
    {
        if (mEglContext != null) {
            mContextFactory.destroyContext(mEgl, mEglDisplay, mEglContext);
            mEglContext = null;
            mEgl.eglTerminate(mEglDisplay);
            mEglDisplay = null;
        }
    }

    public synchronized void setRenderMode(int renderMode)
    {
        mRenderMode = renderMode;
        notifyAll();
    }

    public synchronized void requestRender()
    {
        mRequestRender = true;
        notifyAll();
    }

    public synchronized void surfaceCreated(SurfaceHolder holder)
    {
        mHolder = holder;
        mHasSurface = true;
        notifyAll();
    }

    /**
     * Returns once the GL thread has let go of the surface, as the surface may not be used after
     * the caller returns.
     */
    public synchronized void surfaceDestroyed()
    {
        mHasSurface = false;
        notifyAll();
        // Waits until the GL thread releases the surface in its loop or on exit. An interrupt
        // restores the flag and returns without waiting longer.
        while (mHaveEglSurface && !mExited) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public synchronized void onWindowResize(int width, int height)
    {
        mWidth = width;
        mHeight = height;
        // A resize always requests a frame, so the new size is drawn also in when-dirty mode.
        mSizeChanged = true;
        mRequestRender = true;
        notifyAll();
    }

    public synchronized void onPause()
    {
        mPaused = true;
        notifyAll();
    }

    public synchronized void onResume()
    {
        mPaused = false;
        mRequestRender = true;
        notifyAll();
    }

    /**
     * Ends the thread and waits until it has released its surface and context.
     */
    public void requestExitAndWait()
    {
        // mDone is read at the top of the wait loop, so the thread ends after finishing any frame
        // in progress.
        synchronized (this) {
            mDone = true;
            notifyAll();
        }
        try {
            join();
        } catch (InterruptedException e) {
            // An interrupt restores the flag and returns, possibly before the thread has ended.
            Thread.currentThread().interrupt();
        }
    }
}
