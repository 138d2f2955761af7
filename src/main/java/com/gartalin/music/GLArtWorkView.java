/*
 * Shows the playing track's album cover and animates a flip to a new one. nextTexture picks the
 * new texture (a cached, uploaded cover or the default cover), gives it to mNextDrawer and starts
 * the flip. onRender then turns the cover, switches drawers halfway and, at the end, puts mTexture
 * on mCurrentDrawer. Covers that are not ready are created, cached by track path and primed in GL
 * idle listeners: one for the current track in nextTexture and one for the upcoming track in
 * prepareTexture. A touch released inside the view runs the action from setAction.
 */
package com.gartalin.music;

import android.os.Handler;
import android.os.RemoteException;
import android.view.MotionEvent;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.music.texture.AlbumCoverTexture;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.VertexDrawer;

public class GLArtWorkView extends GLView {

    private Handler sHandler;
    private WorkContext mWorkContext;
    
	private float mAngle=0;
	private boolean mChange=false;
	private float mDownX=0;
	/**
	 * Sign of the flip direction. Each finished flip resets it to 1, so a reversed flip needs
	 * setOrientation called again every time.
	 */
	private int mOrientation=1;
	private Texture mTexture;
	private VertexDrawer mCurrentDrawer,mNextDrawer;
	private boolean mPressed=false;
    private Runnable mAction=null;
    private boolean mActionRunInUIThread=false;
    
	
	/**
	 * Both drawers use depth -0.3 and a 284 by 284 size, so the outgoing and incoming covers
	 * occupy the same square.
	 */
	public GLArtWorkView(WorkContext workcontext, GLContext glContext,Handler handler) {
		super(glContext, 7);
		setFocusable(false);
		mWorkContext=workcontext;
		sHandler = handler;
	    mCurrentDrawer=new VertexDrawer(-0.3f, null);
	    mNextDrawer=new  VertexDrawer(-0.3f, null);
		mCurrentDrawer.setDrawSize(284.0f, 284.0f);
		mNextDrawer.setDrawSize(284.0f,284.0f);
	}


	/**
	 * A texture already in STATE_LOADED goes to mCurrentDrawer at once. Otherwise the handler
	 * re-checks after 2000 ms and assigns it only if its state still differs from STATE_LOADED.
	 */
	public void replaceDefaultTexture(final Texture texture) {
		if(texture.getState()!=Texture.STATE_LOADED){
			sHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					if(texture.getState()!=Texture.STATE_LOADED){
					mCurrentDrawer.setTexture(texture);
					}
				}
				
			}, 2000);
		}
		else
			mCurrentDrawer.setTexture(texture);
	}
	
	@Override
	protected void onRender(GLCanvas canvas, int left, int top) {
		// Flip animation: the current cover turns away, then the next cover turns in.
		VertexDrawer drawer;
		// With mOrientation 1, angles 5 to 85 show the current cover. Reaching 90 jumps the angle
		// to 270, an edge-on pose, and the next cover shows through 355. At 360 the flip ends.
		// With -1 the same steps run on negative angles, compared through the product. The
		// equality test relies on 5-degree steps landing exactly on 90.
		if(mChange){
			mAngle+=5*mOrientation;
			if(mAngle*mOrientation<90){
				drawer=mCurrentDrawer;
			}else if(mAngle*mOrientation==90){
				mAngle=270*mOrientation;
				drawer=mNextDrawer;
			}else if(mAngle*mOrientation<360){
				drawer=mNextDrawer;
	        }else{
				mCurrentDrawer.setTexture(mTexture);
				drawer=mCurrentDrawer;
				mChange=false;
				mAngle=0;
				mOrientation=1;
	        }
		}else{
			drawer=mCurrentDrawer;
		}
		if(drawer.getTexture()!=null){
			drawer.setRotate(0, mAngle, 0);
			drawer.draw(canvas, left, top, 0);
			// A new frame is requested only while a flip runs and a texture was drawn. With a null
			// texture the animation waits for another invalidate.
			if(mChange){
				invalidate();
	        }
		}
	}

	public void setOrientation(int orientation) {
		mOrientation=orientation;
	}

	/**
	 * If there is no service or no path, the default cover is used. An uploaded cached cover is
	 * used directly. Any other cached state shows the default cover while an idle listener builds
	 * the real one. Every case starts the flip.
	 */
	public void nextTexture() {
		Texture texture;
		String path = null;
		if(MusicUtils.sService==null){
			texture = mWorkContext.mAlbumCoverDefault;
			mTexture=texture;
		 	mNextDrawer.setTexture(mTexture);
			mChange=true;
		}else{		
			try {
				path = MusicUtils.sService.getPath();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if(path!=null){
				texture=mWorkContext.mAlbumCoverCache.get(path);
				if(texture==null || texture.getState()!=Texture.STATE_UPLOADED){
					texture = mWorkContext.mAlbumCoverDefault;
							// Re-reads path, audio id and device id when the GL context is idle,
							// so it loads the cover of whatever track is current then. If a call
							// throws, path stays null and nothing changes.
							mWorkContext.mGlContext.addIdleListener(new GLContext.GLIdleListener(){
								public boolean onGLIdle(GLContext glContext, GLCanvas canvas) {						
									String path=null;
									long id = -1;
									int devId = -1;
									try {
										if(MusicUtils.sService==null){
											return false;
										}else{
											path = MusicUtils.sService.getPath();
											id = MusicUtils.sService.getAudioId();
											devId = MusicUtils.sService.getDeviceId();
										}										
									} catch (Exception e) {
										e.printStackTrace();
									}

									Texture cover=null;
									if(path!=null){
										cover=mWorkContext.mAlbumCoverCache.get(path);
										if(cover==null){
											cover=new AlbumCoverTexture(id,
													devId,false);
											mWorkContext.mAlbumCoverCache.put(path,cover);
										}
									}
									// The built cover replaces the default both on screen, through
									// replaceDefaultTexture, and as the flip's target (mNextDrawer
									// and mTexture).
									if(cover!=null){
										canvas.getTextureManager().prime(cover,true);
										replaceDefaultTexture(cover);
										mNextDrawer.setTexture(cover);
										mTexture = cover;
									}
									return false;
								}	
							});
				}
			}else{
				texture = mWorkContext.mAlbumCoverDefault;
				mTexture=texture;
			 	mNextDrawer.setTexture(mTexture);
				mChange=true;
			}
			mTexture=texture;
		 	mNextDrawer.setTexture(mTexture);
			mChange=true;	
			prepareTexture();
			invalidate();
		}

	}


	/**
	 * When the service reports a next path, a cache miss creates an AlbumCoverTexture under that
	 * path and primes it, so a later nextTexture can find it in the cache.
	 */
	public void prepareTexture() {

		mWorkContext.mGlContext.addIdleListener(new GLContext.GLIdleListener(){
			public boolean onGLIdle(GLContext glContext, GLCanvas canvas) {						
				String path=null;
				Texture texture=null;
				long id = -1;
				int devId = -1;
				try {
					if(MusicUtils.sService!=null){
						path = MusicUtils.sService.getNextPath();
						id = MusicUtils.sService.getNextAudioId();
						devId = MusicUtils.sService.getDeviceId();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
								
				if(path!=null){
					texture=mWorkContext.mAlbumCoverCache.get(path);
					//if not cached initialize the texture
					if(texture==null){
						texture=new AlbumCoverTexture(id,
								devId,false);
						mWorkContext.mAlbumCoverCache.put(path,texture);		
					}
				}
				if(texture!=null){
					canvas.getTextureManager().prime(texture,true);
				}
				return false;
			}	
		});
	}

	public void setCurTexture(Texture texture){
		mCurrentDrawer.setTexture(texture);
	}
	
    public final void setAction(Runnable action) {
        mAction = action;
        mActionRunInUIThread = false;
    }
    
    /**
     * setAction clears mActionRunInUIThread, so an action set there runs directly on the thread
     * delivering the touch.
     */
    private void executeAction() {
        if (mAction == null) return;
        if (mActionRunInUIThread) {
            glContext().postUIThreadRunnable(mAction, 0);
        } else {
            mAction.run();
        }
    }
    
    private final boolean containsPoint(float x, float y, boolean addTrackingMargin) {
    	return x>= 0 && y>=0 && x<=getWidth()&&y<=getHeight();
    }
    
    @Override
    protected boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        boolean pressed = mPressed;
        
        // DOWN and MOVE keep mPressed equal to whether the pointer is inside, so dragging out and
        // back in re-arms the press. The action fires only on an UP that ends inside.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                mPressed = containsPoint(event.getX(), event.getY(), true);
                break;
            case MotionEvent.ACTION_CANCEL:
                mPressed = false;
                break;
            case MotionEvent.ACTION_UP:
                if (mPressed) {
                	executeAction();
                    
                }
                mPressed = false;
                break;
        }
        
        if (pressed != mPressed) invalidate();
        return true;
    }
    
}
