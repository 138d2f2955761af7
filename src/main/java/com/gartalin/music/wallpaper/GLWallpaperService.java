/*
 * Runs an OpenGL ES live wallpaper in which each engine owns one GL thread. The thread is started
 * by a subclass calling setRenderer, and the engine forwards to it the surface lifecycle (created,
 * resized, destroyed), visibility as resume and pause, and its own destruction as an exit request.
 * Every callback after onCreate uses the thread, so setRenderer must run before the engine gets a
 * surface. Launcher page offsets and the desired wallpaper size are kept in protected fields for
 * subclasses.
 */
package com.gartalin.music.wallpaper;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * A wallpaper service whose engines draw with OpenGL ES on a thread of their own.
 */
public abstract class GLWallpaperService extends WallpaperService
{
    /**
     * Draws the wallpaper; its calls come on the engine's GL thread.
     */
    public interface Renderer extends GLSurfaceView.Renderer
    {
    }

    /**
     * An engine that passes its surface and visibility to a GL thread driving its renderer.
     */
    public class GLEngine extends Engine
    {
        /** The page offset in pixels, as the launcher last reported it. */
        protected int xPixels;
        protected int yPixels;
        /** The size the launcher wants the wallpaper to have, known from onCreate on. */
        protected int mBackgroundWidth;
        protected int mBackgroundHeight;

        /**
         * Null until setEGLConfigChooser runs; setRenderer passes whatever it holds to the new
         * thread.
         */
        private EGLConfigChooser mEGLConfigChooser;
        private GLThread mGLThread;

        public GLEngine()
        {
            super();
        }

        public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize,
                int depthSize, int stencilSize)
        {
            // Only builds the chooser. It takes effect when setRenderer hands it to a new GL
            // thread, so this call must come first.
            mEGLConfigChooser = new ComponentSizeChooser(redSize, greenSize, blueSize, alphaSize,
                    depthSize, stencilSize);
        }

        /**
         * Starts the GL thread; it draws once the engine has a surface and is visible.
         */
        public void setRenderer(Renderer renderer)
        {
            // The default context and window-surface factories are always used, because this
            // engine gives no way to pass others.
            mGLThread = new GLThread(renderer, mEGLConfigChooser, new DefaultContextFactory(),
                    new DefaultWindowSurfaceFactory(), null);
            mGLThread.start();
        }

        /**
         * 1 draws frame after frame, 0 draws only when requestRender is called.
         */
        public void setRenderMode(int renderMode)
        {
            mGLThread.setRenderMode(renderMode);
        }

        public void requestRender()
        {
            mGLThread.requestRender();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder)
        {
            super.onCreate(surfaceHolder);
            // Without this call, WallpaperService does not deliver touch events to the engine.
            setTouchEventsEnabled(true);
            // Read once here; later changes of the desired size are not tracked by the code shown.
            mBackgroundWidth = getDesiredMinimumWidth();
            mBackgroundHeight = getDesiredMinimumHeight();
        }

        @Override
        public void onDestroy()
        {
            super.onDestroy();
            // The exit request follows the engine's own teardown, and it needs mGLThread, so
            // setRenderer must have run.
            mGLThread.requestExitAndWait();
        }

        @Override
        public void onVisibilityChanged(boolean visible)
        {
            super.onVisibilityChanged(visible);
            // The thread is paused for as long as the wallpaper is hidden.
            if (visible) {
                mGLThread.onResume();
            } else {
                mGLThread.onPause();
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
                float yOffsetStep, int xPixels, int yPixels)
        {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixels, yPixels);
            // Only the pixel offsets are kept; the fractional offsets and steps go to the
            // superclass alone.
            this.xPixels = xPixels;
            this.yPixels = yPixels;
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder)
        {
            super.onSurfaceCreated(holder);
            mGLThread.surfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            super.onSurfaceChanged(holder, format, width, height);
            // Only the new size reaches the thread; the pixel format is not passed on.
            mGLThread.onWindowResize(width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder)
        {
            super.onSurfaceDestroyed(holder);
            mGLThread.surfaceDestroyed();
        }
    }
}
