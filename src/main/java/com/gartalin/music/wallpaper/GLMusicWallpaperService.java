/*
 * Runs a live wallpaper whose engine draws a music visualisation with OpenGL ES 1.1. The engine
 * binds to the music service and listens for play-state and track broadcasts. Once connected, each
 * broadcast or visibility change restarts the view, which renders continuously while playing and
 * only on request otherwise. Each frame runs under mRenderLock: it applies a pending layout, runs
 * due queued runnables, checks texture uploads, clears the screen and renders the root view tree,
 * then throttles to the frame cap. Horizontal drags rotate the view, and a handler eases the angle
 * back to zero after release.
 */
package com.gartalin.music.wallpaper;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.opengl.GLU;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.music.musicvis.MusicWallpaperView;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLPrivContext;
import com.gartalin.opengl.GLRootView;
import com.gartalin.opengl.GLToast;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.Perspective;
import com.gartalin.opengl.TextureManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GLMusicWallpaperService extends GLWallpaperService
{
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public WallpaperService.Engine onCreateEngine()
	{
		return new GLWeatherEngine();
	}
	
	public class GLWeatherEngine extends GLEngine implements ServiceConnection, Renderer, GLPrivContext
	{
		private MusicUtils.ServiceToken mServiceToken;

		public GLWeatherEngine()
		{
			super();
			setEGLConfigChooser(5, 6, 5, 0, 16, 8);
			this.setRenderer(this);
			this.setRenderMode(GLThread.RENDERMODE_CONTINUOUSLY);
			// 40 fps gives mFrameTime = 1000 / 40 = 25 ms between frame finishes.
			this.setMaxFrameRate(40);
			mTextureManager = new TextureManager(this);
			// mGlCanvas is non-null here because field initializers run before this constructor
			// body.
			mGlCanvas.setTextureManager(mTextureManager);
		}
		
		/**
		 * Coalesces render requests. It is set by the first requestRender and cleared at the start
		 * of each frame, so one frame serves every request made since the last one.
		 */
		private boolean mRenderRequested = false;
		
		/**
		 * Counts frames since the surface was created or resized; the first two frames always
		 * schedule another render.
		 */
		private int mFrameNumber = 0;
		
		private int mWinWidth;
		private int mWinHeight;
		
		private MusicWallpaperView mGLMusicView = null;
		private boolean mIsConnect = false;
		private boolean mIsPlaying = false;
		
		private void start()
		{
			// The view's start result decides whether rendering stays continuous; mIsVisible is
			// passed so the view knows whether it is on screen.
			mIsPlaying = mGLMusicView.start(mIsVisible);
			// render continuously while playing, otherwise only on request
			setRenderMode(mIsPlaying ? GLThread.RENDERMODE_CONTINUOUSLY : GLThread.RENDERMODE_WHEN_DIRTY);
		}
		
		private void stop()
		{
			mGLMusicView.stop();
			setRenderMode(GLThread.RENDERMODE_WHEN_DIRTY);
			mIsPlaying = false;
			// Requests one more frame so the stopped state gets drawn once in when-dirty mode.
			requestRender();
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);
			
			mGLMusicView = new MusicWallpaperView(this);
			// mWinWidth and mWinHeight are still 0 at this point; onSurfaceChanged sets them and
			// then requests a root layout, and the next frame performs it.
			mGLMusicView.layoutWH(0, 0, mWinWidth, mWinHeight);
			mGLMusicView.setWallpaperDimension(mBackgroundWidth, mBackgroundHeight);
			
			
			// The binding's callbacks, onServiceConnected and onServiceDisconnected, toggle
			// mIsConnect, which gates every start and stop below.
			mServiceToken = MusicUtils.bindToService(GLMusicWallpaperService.this, this);
			mRootView.addView(mGLMusicView, 0);
			mGestureDetector = new GestureDetector(new MyGestureListener());
			
			IntentFilter filter = new IntentFilter();
	        filter.addAction("com.gartalin.music.playstatechanged");
	        filter.addAction("com.gartalin.music.metachanged");
	        filter.addAction("com.gartalin.music.preparecompletenewsongstartplaying");
	        // Paired with unregisterReceiver in onDestroy.
	        registerReceiver(mStatusListener, filter);
		}

		@Override
		public void onDestroy()
		{
			super.onDestroy();
			unregisterReceiver(mStatusListener);
			// Drops pending rotation-easing ticks so none reach the view after teardown.
			mHandler.removeMessages(5);
			
			synchronized (mTextureManager) {
				mTextureManager.clear();
			}
			mRunnableQueue.clear();
			mRootView.removeAllView();
			mRootView = null;
			stop();
			mGLMusicView = null;
			MusicUtils.unbindFromService(mServiceToken);
			Log.d("GLWallpaperService", "GLWeatherEngine onDestroy");
		}
		
		private boolean mIsVisible = false;
		private BroadcastReceiver mStatusListener = new BroadcastReceiver()
	    {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            String action = intent.getAction();
	            // Broadcasts that arrive before the service connects are dropped;
	            // onServiceConnected starts the view itself.
	            if (!mIsConnect)
	            {
	            	return;
	            }
	            if (action.equals("com.gartalin.music.metachanged")
	            		|| action.equals("com.gartalin.music.playstatechanged")
	            		|| action.equals("com.gartalin.music.preparecompletenewsongstartplaying"))
	            {
	            	// Stop then start, so the view picks up the new track or play state.
	            	stop();
	            	start();
	            }
	        }
	    };
	    
	    @Override
		public void onVisibilityChanged(boolean visible)
	    {
	    	super.onVisibilityChanged(visible);
	    	// Visibility is recorded even while disconnected, so onServiceConnected can decide
	    	// whether to start.
	    	mIsVisible = visible;
	    	if (!mIsConnect)
	    		return;
	    	if (visible) {
	    		start();
	    	} else {
	    		stop();
	    	}
	    }
		
	    private float mReduceAngle;
	    private float mAngle;
	    private boolean mIsRotateStop = false;
		@Override
		public void onTouchEvent(MotionEvent event)
		{
			super.onTouchEvent(event);
			
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// On release with a nonzero angle, the easing step is a tenth of the angle and
				// message 5 starts 10 ms later. For example, an angle of 90 drops by 9 per tick
				// and reaches 0 after 10 ticks.
				if (mAngle != 0) {
					mIsRotateStop = false;
					mReduceAngle = mAngle / 10;
					mHandler.sendEmptyMessageDelayed(5, 10);
				}
			} else {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Touching down sets the stop flag, so a running ease halts at its next tick.
					mIsRotateStop = true;
				}
				mGestureDetector.onTouchEvent(event);
			}
		}
		
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixels, int yPixels)
		{
			
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixels, yPixels);
			mGLMusicView.setWallpaperOffsetChange(this.xPixels, this.yPixels);
			// While playing, the continuous loop redraws anyway; otherwise one frame is requested
			// to show the new offset.
			if (!mIsPlaying)
				requestRender();
		}

		public boolean isSettingAvailable()
	    {
	        return true;
	    }
		
		private long mFrameTime = 0;
		public void setMaxFrameRate(int fps) {
	        // An fps of 0 turns throttling off; otherwise the division truncates, so 60 fps gives
	        // 16 ms.
	        if(fps == 0) mFrameTime = 0;
	        else mFrameTime = (long)(1000.0 / fps);
	    }
		
	    @Override  
        public void requestRender() {
            // Only the first request reaches the GL thread until onDrawFrameLocked clears the
            // flag.
            if(!mRenderRequested) {
                mRenderRequested = true;
                super.requestRender();
            }
        }
	    
	    private long mLastDrawFinishTime;

		public void onDrawFrame(GL10 gl)
		{
			// draw a frame
            mRenderLock.lock();
            
            try {
                onDrawFrameLocked(gl);
            } finally {
                // Make sure that the GL thread release the lock.
                mRenderLock.unlock();
            }
            
            // Sleeps so that consecutive frame finishes are at least mFrameTime apart. For
            // example, a last finish at 1000, a frame time of 25 and now at 1010 gives a 15 ms
            // sleep. The first frame skips this because mLastDrawFinishTime is 0. The sleep
            // happens after unlock, so other threads waiting on mRenderLock are not held up.
            if(mFrameTime > 0) {
                long end = SystemClock.uptimeMillis();
                if(mLastDrawFinishTime != 0) {
                    long wait = mLastDrawFinishTime + mFrameTime - end;
                    if(wait > 0) SystemClock.sleep(wait);
                }
                mLastDrawFinishTime = SystemClock.uptimeMillis();
            }
		}
		
		private void onDrawFrameLocked(GL10 gl10) 
        {
		    GL11 gl = (GL11)gl10;
	        // The texture manager gets GL only for the length of this frame; it is unbound at the
	        // end, and mInDrawFrameFunc marks the same window for runInGLThread.
	        mTextureManager.bindGL(gl);
	        mInDrawFrameFunc = true;
		    // Cleared before drawing, so requests made during this frame schedule the next one.
		    mRenderRequested = false;
		    int w = mWinWidth;
		    int h = mWinHeight;
		    
		    // check if we need re-layout
		    if((mFlags & FLAG_NEED_LAYOUT) != 0) {
                // The layout flag is set by requestRootLayout under the same lock this frame
                // holds.
                mRootView.requestLayout();
                mRootView.layout(0, 0, w, h);
                mFlags &= ~FLAG_NEED_LAYOUT;
            }
		    
		    RunnableItem r;
		    synchronized(mRunnableQueue) {
		        // The queue is kept sorted by occurTime, so the loop stops at the first item that
		        // is not yet due; each item runs before it is removed from the head.
		        while(!mRunnableQueue.isEmpty()) {
                    r = mRunnableQueue.get(0);
                    if(r.occurTime > SystemClock.uptimeMillis()) break;
                    r.run.run();
                    mRunnableQueue.remove(0);
                }
		    }
		    
			{
                // check texture upload request
			    if(mFrameNumber < 2) {
                    // During the first two frames another render is requested regardless of the
                    // upload result; after that, only when checkLoadedQueue(2) returns true.
                    if(mTextureManager.checkLoadedQueue(1)) {
                        // do nothing
                    }
                    requestRender();
                } else {
                    if(mTextureManager.checkLoadedQueue(2))
                    	requestRender();
                }
                mFrameNumber++;
            }
            
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
            
            // clear the background
            gl.glEnable(GL10.GL_SCISSOR_TEST);
            // The scissor covers the whole window, so the clear below wipes the full surface.
            gl.glScissor(0, 0, w, h);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            
            gl.glEnable(GL10.GL_BLEND);
        
            // render the GL view
            mRootView.renderTree(mGlCanvas, 0, 0);
            gl.glDisable(GL10.GL_BLEND);
            
            synchronized(mRunnableQueue) {
                if(!mRunnableQueue.isEmpty()) {
                    // If items remain, a render is scheduled for when the earliest one is due; an
                    // overdue item gives a non-positive delay and renders at once.
                    r = mRunnableQueue.get(0);
                    long tm = r.occurTime - SystemClock.uptimeMillis();
                    requestRenderDelay(tm);
                }
            }
            
		    mTextureManager.bindGL(null);
		    mInDrawFrameFunc = false;
		}
		
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			Log.d("GLWallpaperService", "GLWeatherEngine onSurfaceChanged");
			mWinWidth = width;
			mWinHeight = height;
			GL11 gl11 = (GL11) gl;
			
			gl11.glViewport(0, 0, mWinWidth, mWinHeight);
	        gl11.glMatrixMode(GL10.GL_PROJECTION);
	        gl11.glLoadIdentity();
	        
	        mPerspective.fovy = 45;
	        // Float division, so for example 1080x1920 gives an aspect of 0.5625.
	        mPerspective.aspect = ((float) mWinWidth / mWinHeight);
	        mPerspective.zNear = 0.1f;
	        mPerspective.zFar = 100f;
	        // The canvas gets the new size and perspective before reInitCalculator uses it.
	        mGlCanvas.setContext(gl11, mTextureManager, mPerspective, mWinWidth, mWinHeight);
	        mGLMusicView.reInitCalculator(mGlCanvas);
	        
	        GLU.gluPerspective(gl11, mPerspective.fovy, mPerspective.aspect,
	                 mPerspective.zNear, mPerspective.zFar);
	        gl11.glMatrixMode(GL10.GL_MODELVIEW);
	        
	        requestRootLayout();
	        mRootView.disableReadyDraw(mRootView);
            // Resetting the counter makes the next two frames render again after a resize.
            mFrameNumber = 0;
		}
		
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			Log.d("GLWallpaperService", "GLWeatherEngine onSurfaceCreated");
			GL11 gl11 = (GL11) gl;
			gl11.glEnable(GL11.GL_DITHER);
			gl11.glDisable(GL11.GL_LIGHTING);
			gl11.glEnable(GL11.GL_TEXTURE_2D);
			gl11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE,
			         GL11.GL_REPLACE);
			gl11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
			gl11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

			gl11.glEnable(GL10.GL_DEPTH_TEST);
			gl11.glDepthFunc(GL11.GL_LEQUAL);
			
			gl11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);

			gl11.glClearColor(0, 0, 0, 0);
			gl11.glClear(GL10.GL_COLOR_BUFFER_BIT);


	        mTextureManager.resetTextures();
	        // After textures are reset, the frame counter restarts so the first frames keep
	        // rendering while uploads proceed.
	        mFrameNumber = 0;
	        
	        // This bit lets requestRootLayout trigger a render; before it is set, a layout request
	        // only marks the flag.
	        mFlags |= FLAG_NEED_ATTACH_EVENT;
		}
		
		private GLRootView mRootView = new GLRootView(this);
	    public void requestRootLayout() {
	        // Takes mRenderLock so the flag update cannot interleave with a frame that reads and
	        // clears it; it returns early when a layout is already pending.
	        lockRenderThread();
	        try {
	            if((mFlags & FLAG_NEED_LAYOUT) != 0) return;
	            mFlags |= FLAG_NEED_LAYOUT;
	            if((mFlags & FLAG_NEED_ATTACH_EVENT) != 0) {
	                requestRender();
	            }
	        } finally {
	            unlockRenderThread();
	        }
	        
	    }
	    
	    private int mChoose;
	    @Override
		public Bundle onCommand(String action, int x, int y, int z,
				Bundle extras, boolean resultRequested)
	    {
			super.onCommand(action, x, y, z, extras, resultRequested);
			// In preview mode, cycle the selection and redraw.
			if (isPreview()) {
				mChoose++;
				// mChoose cycles through 0 to 8 and wraps to 0 after 8.
				if (mChoose > 8)
					mChoose = 0;
				requestRender();
			}
			return null;
		}
		
		private GestureDetector mGestureDetector;
		
		private class MyGestureListener extends GestureDetector.SimpleOnGestureListener
		{
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY)
			{
				// A new drag cancels any running ease.
				mHandler.removeMessages(5);
				// The angle is the horizontal drag distance as a fraction of the width, times 180;
				// dragging half the width to the right gives 90.
				mAngle = (e2.getX() - e1.getX()) / mWinWidth * 180;
				mGLMusicView.setRotate(mAngle);
				mIsRotateStop = true;
				return super.onScroll(e1, e2, distanceX, distanceY);
			}
		}
		
		private Handler mHandler = new MyHandler();
		
		private class MyHandler extends Handler
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what) {
				case 5:
						// Moves the angle toward zero by mReduceAngle, which shares its sign, and
						// clamps at zero so it never overshoots. The message repeats every 10 ms
						// until the angle is zero or a touch sets mIsRotateStop.
						if (mAngle > 0) {
							mAngle -= mReduceAngle;
							if (mAngle < 0)
								mAngle = 0;
						} else {
							mAngle -= mReduceAngle;
							if (mAngle > 0)
								mAngle = 0;
						}
						mGLMusicView.setRotate(mAngle);
						if (mAngle != 0 && !mIsRotateStop) {
							mHandler.removeMessages(5);
							mHandler.sendEmptyMessageDelayed(5, 10);
						}
					break;

				default:
					break;
				}
			}
		}

		private Perspective mPerspective = new Perspective();
	    private GLCanvas mGlCanvas = new GLCanvas();
	    private ArrayList<RunnableItem> mRunnableQueue = new ArrayList<RunnableItem>();
	    
	    public void requestRenderDelay(long ms) {
            // A non-positive delay renders at once; otherwise the request is posted on mHandler
            // after ms milliseconds.
            if(ms <= 0) requestRender();
            else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestRender();
                    }
                }, ms);
            }
        }
	    
	    public TextureManager getTextureManager() {
            return mTextureManager;
        }
	    
	    public Perspective getPerspective() {
            return mPerspective;
        }
	    
	    /**
	     * Bit flags: FLAG_NEED_LAYOUT, FLAG_NEED_ATTACH_EVENT, and bit 1, which isInTouchMode
	     * reads.
	     */
	    private int mFlags;
	    private boolean mInDrawFrameFunc;
	    private TextureManager mTextureManager;
	    
	    private static final int FLAG_NEED_LAYOUT = 2;
        private static final int FLAG_NEED_ATTACH_EVENT = 4;
        
	    final class RunnableItem {
	         long occurTime;
	         Runnable run;
	         RunnableItem() {super();}
	    }
	    
	    public Context uiContext() {
	        return GLMusicWallpaperService.this;
	    }
	    
	    public boolean runInGLThread() {
	        // True only while onDrawFrameLocked is running.
	        return mInDrawFrameFunc;
	    }
	    
	    public GLCanvas glCanvas() {
	        return mGlCanvas;
	    }
	    
	    public boolean isInTouchMode() {
	        return (mFlags & 1) != 0;
	    }
	    
	    public void boradcastEvent(GLView.Event event) {
        }
	    
	    public GLView glRootView() {
	        return mRootView;
	    }
	    
	    public GLToast getToast() {
	        return null;
	    }
	    
	    /**
	     * Orders items by ascending occurTime, the order the draw loop relies on.
	     */
	    private Comparator<RunnableItem> mComparator =
            new Comparator<RunnableItem>() {
            @Override
            public int compare(RunnableItem lhs, RunnableItem rhs) {
                if (lhs.occurTime > rhs.occurTime) return 1;
                if (lhs.occurTime < rhs.occurTime) return -1;
                return 0;
            }
        };
	    
	    @Override
	    public void postRunnable(Runnable r, long ms) {
            RunnableItem item = new RunnableItem();
            item.run = r;
            // Uses uptimeMillis, the same clock the draw loop compares against.
            item.occurTime = SystemClock.uptimeMillis() + ms;
            
            synchronized(mRunnableQueue) {
                mRunnableQueue.add(item);
                // Collections.sort is stable, so items with equal times keep their posting order.
                Collections.sort(mRunnableQueue, mComparator);
                requestRenderDelay(ms);
            }
        }
	    
	    /**
	     * Removes only the first queued item that holds this exact Runnable instance.
	     */
	    public void removeRunnable(Runnable r) {
            synchronized(mRunnableQueue) {
                int n = mRunnableQueue.size();
                for(int i=0; i<n; i++) {
                    if(mRunnableQueue.get(i).run == r) {
                        mRunnableQueue.remove(i);
                        break;
                    }
                }
            }
        }

	    @Override
	    public boolean postUIThreadRunnable(Runnable r, long delayMillis) {
            // Runs on the looper thread that mHandler was created on, not on the GL thread.
            return mHandler.postDelayed(r, delayMillis); 
        }
	    
	    @Override
	    public void addIdleListener(GLContext.GLIdleListener listener) {}
	    
	    public void lockRenderThread() {
            mRenderLock.lock();
        }
        
        public void unlockRenderThread() {
            mRenderLock.unlock();
        }

        /**
         * The lock is reentrant, so a thread that already holds it can call lockRenderThread again
         * without deadlocking.
         */
        private final ReentrantLock mRenderLock = new ReentrantLock();
	    public void onLoadThreadIdle() {}

		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mIsConnect = true;
			// Starts only if visible; otherwise onVisibilityChanged starts the view later.
			if (mIsVisible)
				start();
		}

		public void onServiceDisconnected(ComponentName name)
		{
			// Clearing the flag makes later broadcasts and visibility changes no-ops until the
			// service reconnects.
			mIsConnect = false;
			stop();
		}
	}
}
