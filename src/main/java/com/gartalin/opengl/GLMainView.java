/*
 * Acts as both the surface and its renderer, so its state is shared between the UI thread and the
 * GL thread. mFlags is guarded by the render lock, the runnable queue and the listener list by
 * their own monitors, and mRenderRequested merges repeated requests until the next frame starts.
 * Frames are drawn only on request, and delayed work is served by posting a render request to the
 * main looper for its due time. onSurfaceCreated and onSurfaceChanged must run before drawing,
 * because they set up the GL state, projection and canvas.
 */
package com.gartalin.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The app's GL surface (layout main, id glmainview). Its renderer draws the GL view tree: each
 * frame, under the render lock, it lays the root out when asked, runs the due runnables of its
 * queue, uploads loaded textures, draws the tree and calls the idle listeners. Touch events go
 * to the root view on the UI thread, holding the render lock.
 */
public class GLMainView extends GLSurfaceView implements GLPrivContext, GLSurfaceView.Renderer
{
    private static final int FLAG_NEED_LAYOUT = 2;
    /**
     * Set when the surface is created and never cleared here. Until then, requestRootLayout
     * records the layout but asks for no frame.
     */
    private static final int FLAG_NEED_ATTACH_EVENT = 4;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Reentrant, so code that runs inside a frame (runnables, idle listeners) can still call
     * requestRootLayout, which locks again.
     */
    private final ReentrantLock mRenderLock = new ReentrantLock();
    private final Perspective mPerspective = new Perspective();
    private final GLCanvas mGlCanvas = new GLCanvas();
    private final TextureManager mTextureManager;
    private final GLRootView mRootView;
    /**
     * Kept sorted by due time, with ties kept in posting order.
     */
    private final ArrayList<RunnableItem> mRunnableQueue = new ArrayList<RunnableItem>();
    private final ArrayList<GLIdleListener> mIdleListeners = new ArrayList<GLIdleListener>();

    private int mFlags;
    /**
     * True from the first request until the next frame begins; while it is true, further requests
     * are dropped, since the pending frame will serve them.
     */
    private volatile boolean mRenderRequested;
    /**
     * True only while drawFrameLocked runs, which is how runInGLThread recognizes the GL thread
     * during a frame.
     */
    private volatile boolean mInDrawFrame;
    /**
     * Counts frames since the last surface creation or change; the first two frames always ask for
     * another frame.
     */
    private int mFrameNumber;
    private int mWinWidth;
    private int mWinHeight;

    private static final class RunnableItem
    {
        final long mTime;
        final Runnable mRun;

        RunnableItem(Runnable r, long time)
        {
            mRun = r;
            mTime = time;
        }
    }

    /**
     * One shared instance is posted for delayed frames, and several posts of it may be pending at
     * once.
     */
    private final Runnable mRequestRender = new Runnable()
    {
        @Override
        public void run()
        {
            requestRender();
        }
    };

    public GLMainView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mTextureManager = new TextureManager(this);
        mGlCanvas.setTextureManager(mTextureManager);
        mRootView = new GLRootView(this);
        // RGB 565 with no alpha, a 16-bit depth buffer and no stencil. GLSurfaceView requires this
        // call before setRenderer.
        setEGLConfigChooser(5, 6, 5, 0, 16, 0);
        setRenderer(this);
        // Frames come only from requestRender, so every change must ask for one.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig config)
    {
        GL11 gl = (GL11) gl10;
        gl.glEnable(GL10.GL_DITHER);
        gl.glDisable(GL10.GL_LIGHTING);
        GLCanvas.initState(gl);
        gl.glClearColor(0, 0, 0, 0);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        // The new context has none of the old textures, so the manager is told to reset them.
        mTextureManager.resetTextures();
        mFrameNumber = 0;
        // mFlags is changed only under the render lock, because requestRootLayout reads it from
        // other threads.
        lockRenderThread();
        try {
            mFlags |= FLAG_NEED_ATTACH_EVENT;
        } finally {
            unlockRenderThread();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height)
    {
        GL11 gl = (GL11) gl10;
        mWinWidth = width;
        mWinHeight = height;
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        mPerspective.fovy = 45;
        mPerspective.aspect = (float) width / height;
        mPerspective.zNear = 0.1f;
        mPerspective.zFar = 100f;
        // The canvas gets the same Perspective object, so views see the fovy and aspect set just
        // above.
        mGlCanvas.setContext(gl, mTextureManager, mPerspective, width, height);
        GLU.gluPerspective(gl, mPerspective.fovy, mPerspective.aspect, mPerspective.zNear,
                mPerspective.zFar);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        // The root is laid out to the new size on the next frame. The frame count restarts, so the
        // first two frames are again forced.
        requestRootLayout();
        mRootView.disableReadyDraw(mRootView);
        mFrameNumber = 0;
    }

    @Override
    public void onDrawFrame(GL10 gl10)
    {
        // Held for the whole frame, so touch dispatch and requestRootLayout on other threads wait
        // until the tree is drawn.
        mRenderLock.lock();
        try {
            drawFrameLocked((GL11) gl10);
        } finally {
            mRenderLock.unlock();
        }
    }

    private void drawFrameLocked(GL11 gl)
    {
        // The GL is bound only for this frame and unbound in finally, even if drawing throws.
        mTextureManager.bindGL(gl);
        mInDrawFrame = true;
        // Cleared before drawing, so a request made during this frame schedules the next frame
        // instead of being dropped.
        mRenderRequested = false;
        try {
            layoutIfNeeded();
            runDueRunnables();
            // Views the runnables added are laid out before they are first drawn.
            layoutIfNeeded();

            // checkLoadedQueue gets 1 in frames 0 and 1 and 2 afterwards. Another frame is
            // requested when it answers true, or while the first two frames run.
            if (mTextureManager.checkLoadedQueue(mFrameNumber < 2 ? 1 : 2) || mFrameNumber < 2) {
                requestRender();
            }
            mFrameNumber++;

            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
            // The scissor covers the whole window, so the clear reaches every pixel.
            gl.glEnable(GL10.GL_SCISSOR_TEST);
            gl.glScissor(0, 0, mWinWidth, mWinHeight);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            gl.glEnable(GL10.GL_BLEND);
            // Alpha restarts at 1, so whatever a view left in the canvas during the last frame
            // does not carry over.
            mGlCanvas.setAlpha(1.0f);
            mRootView.renderTree(mGlCanvas, 0, 0);
            gl.glDisable(GL10.GL_BLEND);

            callIdleListeners();
            scheduleNextRunnable();
        } finally {
            mTextureManager.bindGL(null);
            mInDrawFrame = false;
        }
    }

    private void layoutIfNeeded()
    {
        if ((mFlags & FLAG_NEED_LAYOUT) != 0) {
            // The root has no parent, so its requestLayout only marks the root itself; layout then
            // fits it to the window.
            mRootView.requestLayout();
            mRootView.layout(0, 0, mWinWidth, mWinHeight);
            mFlags &= ~FLAG_NEED_LAYOUT;
        }
    }

    private void runDueRunnables()
    {
        // Each item is removed under the queue lock but run outside it, so a runnable may post or
        // remove others. Runnables posted already due run in this same frame.
        while (true) {
            RunnableItem item;
            synchronized (mRunnableQueue) {
                if (mRunnableQueue.isEmpty()
                        || mRunnableQueue.get(0).mTime > SystemClock.uptimeMillis()) {
                    return;
                }
                item = mRunnableQueue.remove(0);
            }
            item.mRun.run();
        }
    }

    private void scheduleNextRunnable()
    {
        long delay;
        synchronized (mRunnableQueue) {
            if (mRunnableQueue.isEmpty()) {
                return;
            }
            // This can be negative if an item fell due during the frame; requestRenderDelay then
            // asks for a frame at once.
            delay = mRunnableQueue.get(0).mTime - SystemClock.uptimeMillis();
        }
        requestRenderDelay(delay);
    }

    private void callIdleListeners()
    {
        GLIdleListener[] listeners;
        synchronized (mIdleListeners) {
            if (mIdleListeners.isEmpty()) {
                return;
            }
            // Copied so that listeners can add listeners while they are being called.
            listeners = mIdleListeners.toArray(new GLIdleListener[mIdleListeners.size()]);
        }
        for (GLIdleListener l : listeners) {
            if (!l.onGLIdle(this, mGlCanvas)) {
                synchronized (mIdleListeners) {
                    mIdleListeners.remove(l);
                }
            }
        }
        synchronized (mIdleListeners) {
            // Frames keep coming while any listener remains, so each listener is called once per
            // frame.
            if (!mIdleListeners.isEmpty()) {
                requestRender();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        lockRenderThread();
        try {
            mRootView.dispatchRootTouchEvent(event);
        } finally {
            unlockRenderThread();
        }
        // Always true, so the rest of the gesture keeps coming to this view whatever the tree did.
        return true;
    }

    @Override
    public void requestRender()
    {
        // Only the first request after a frame starts reaches GLSurfaceView.
        if (!mRenderRequested) {
            mRenderRequested = true;
            super.requestRender();
        }
    }

    @Override
    public void requestRenderDelay(long ms)
    {
        if (ms <= 0) {
            requestRender();
        } else {
            // Each call posts a further delayed request; earlier posts stay pending.
            mHandler.postDelayed(mRequestRender, ms);
        }
    }

    @Override
    public void requestRootLayout()
    {
        lockRenderThread();
        try {
            // A layout is already pending, so there is nothing to add.
            if ((mFlags & FLAG_NEED_LAYOUT) != 0) {
                return;
            }
            mFlags |= FLAG_NEED_LAYOUT;
            if ((mFlags & FLAG_NEED_ATTACH_EVENT) != 0) {
                requestRender();
            }
        } finally {
            unlockRenderThread();
        }
    }

    @Override
    public void postRunnable(Runnable r, long delayMillis)
    {
        // The due time uses the uptime clock, the same clock runDueRunnables compares with.
        RunnableItem item = new RunnableItem(r, SystemClock.uptimeMillis() + delayMillis);
        synchronized (mRunnableQueue) {
            int i = mRunnableQueue.size();
            // Scans back past later items only, so equal times keep posting order. With due times
            // 10, 20, 20, a new 20 goes in at index 3.
            while (i > 0 && mRunnableQueue.get(i - 1).mTime > item.mTime) {
                i--;
            }
            mRunnableQueue.add(i, item);
        }
        // A frame is requested for the due time, so the runnable runs then.
        requestRenderDelay(delayMillis);
    }

    @Override
    public void removeRunnable(Runnable r)
    {
        synchronized (mRunnableQueue) {
            for (int i = 0; i < mRunnableQueue.size(); i++) {
                // Matches by identity and removes only the first match.
                if (mRunnableQueue.get(i).mRun == r) {
                    mRunnableQueue.remove(i);
                    break;
                }
            }
        }
    }

    @Override
    public boolean postUIThreadRunnable(Runnable r, long delayMillis)
    {
        return mHandler.postDelayed(r, delayMillis);
    }

    @Override
    public void addIdleListener(GLIdleListener listener)
    {
        synchronized (mIdleListeners) {
            mIdleListeners.add(listener);
        }
        // A frame is needed for the new listener to be called.
        requestRender();
    }

    @Override
    public Context uiContext()
    {
        return getContext();
    }

    @Override
    public void lockRenderThread()
    {
        mRenderLock.lock();
    }

    @Override
    public void unlockRenderThread()
    {
        mRenderLock.unlock();
    }

    @Override
    public GLView glRootView()
    {
        return mRootView;
    }

    @Override
    public GLCanvas glCanvas()
    {
        return mGlCanvas;
    }

    @Override
    public boolean runInGLThread()
    {
        // On the GL thread between frames this still answers false.
        return mInDrawFrame;
    }

    @Override
    public void boradcastEvent(GLView.Event event)
    {
    }

    @Override
    public GLToast getToast()
    {
        return null;
    }

    @Override
    public TextureManager getTextureManager()
    {
        return mTextureManager;
    }

    @Override
    public Perspective getPerspective()
    {
        return mPerspective;
    }

    @Override
    public void onLoadThreadIdle()
    {
    }
}
