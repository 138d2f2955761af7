/*
 * Draws the cover of the album selected in MusicAlbumListScene and, when built with drawString, a
 * name label under it. Nothing is drawn while the scene's selected index is -1. changeCover stores
 * a texture that the next render uploads. The label texture is rebuilt from the first media item
 * of the selected sub media set whenever the name changes. The cover uses the depth and Y rotation
 * from setZ and setAngle and falls back to the default cover when binding fails.
 */
package com.gartalin.music;

import android.util.Log;

import com.gartalin.data.MediaItem;
import com.gartalin.music.texture.AlbumCoverStringTexture;
import com.gartalin.music.texture.AlbumCoverTexture;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.LayoutParam;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.TextureManager;
import com.gartalin.opengl.VertexDrawer;
import com.gartalin.scene.Scene;

final class GLCoverView extends GLView{
	public Texture mAlbumCoverTexture;
	private Texture mDefaultCover;
	private int mX=Config.ALBUMS_COVER_X;
	private int mY=Config.ALBUMS_COVER_Y;
	private int mWidth=288;
	private int mHeight=288;
	
    public Texture mAlbumStringTexture;
    public String mAlbumOldName="";
    public String mAlbumNewName="";
    
    private boolean mDrawNameString;//true--drawable, false--not draw
    
    private float mStringAlpha=1.0f;
    private float mZ=-2;
    private float mAngle=0;
    private boolean mChangeCover=false;
    
    private MusicAlbumListScene mScene;
    private VertexDrawer mDrawerCover,mDrawerString;
	
	public GLCoverView(GLContext glContext, WorkContext workContext,Scene scene,boolean drawString) {
		super(glContext, 7);
		mScene=(MusicAlbumListScene)scene;
		// mAlbumCoverTexture is still null here, so the drawer gets its texture during each render
		// instead.
		mDrawerCover=new VertexDrawer(-2.0f, mAlbumCoverTexture);
		mDrawNameString = drawString;
        // mDrawerString exists only with drawString, and onRender checks the same flag before
        // using it.
        if(mDrawNameString){
	        mDrawerString=new VertexDrawer(-2.0f, null);
        }
	}
	
	public void SetAlbumName(String albumname) {
		mAlbumNewName = albumname;
	}
	
	public void setConverDemension(int x,int y,int width,int height){
		mX=x;
		mY=y;
		mWidth=width;
		mHeight=height;
	}

	
	public void setDefaultCover(Texture texture){
		mDefaultCover=texture;
	}
	public void setZ(float z) {
		mZ=z;
	}

	public void setAngle(float angle) {
		mAngle=angle;
	}

	public void changeCover(AlbumCoverTexture texture) {
		mAlbumCoverTexture=texture;
		mChangeCover=true;
	}
	
	@Override
	protected void onRender(GLCanvas canvas, int left, int top) {
	TextureManager tm= canvas.getTextureManager();
	if(mScene.mAlbumListSelectedIndex!=-1){

		boolean render = true;
		if(mAlbumCoverTexture==null){
			Log.v("CoverView","AlbumCOverTexture is null?");
		}	
		// The upload happens in the render pass through the canvas's texture manager, once per
		// changeCover call.
		if(mChangeCover){
			tm.uploadTexture(mAlbumCoverTexture);
			mChangeCover=false;
		}
		MediaItem item = null;
		// Rebuilds when mAlbumNewName is not the same reference as mAlbumOldName or no label
		// exists yet. The label comes from the selected album's first item.
		if (mAlbumNewName != mAlbumOldName || mAlbumStringTexture == null) {
			if (render) {
				item = mScene.mGLAlbumContentView.mAlbumListGridAdapter
						.mMediaSet.getSubMediaSet(
						mScene.mAlbumListSelectedIndex).getMediaItem(0, 1).get(0);
			} 
			mAlbumOldName = mAlbumNewName;
			mAlbumStringTexture = new AlbumCoverStringTexture(item);
			tm.prime(mAlbumStringTexture, true);
		}

 		mDrawerCover.setZ( mZ);
		mDrawerCover.setRotate(0, mAngle, 0);
		// If the selected cover cannot be bound, the default cover is drawn in the same rectangle.
		// If neither binds, no cover is drawn this frame.
		if(mAlbumCoverTexture!=null){
		      if(tm.bind(mAlbumCoverTexture))  
		       { 
		    	mDrawerCover.setTexture(mAlbumCoverTexture);
		    	mDrawerCover.setDrawSize(mWidth,mHeight);
		    	mDrawerCover.draw(canvas,mX+left, mY+top, 0);
			  }
		      else if(mDefaultCover!=null && tm.bind(mDefaultCover))
		      {
		    	  mDrawerCover.setTexture(mDefaultCover);
		    	  mDrawerCover.setDrawSize(mWidth,mHeight);
		    	 mDrawerCover.draw(canvas,mX+left, mY+top, 0);
		      }
	     }
		if(mDrawNameString){
		
			if(mAlbumStringTexture!=null && tm.bind(mAlbumStringTexture)){	
				mDrawerString.setTexture(mAlbumStringTexture);
				// The label is a fixed 288 by 50 at the Config offsets, unaffected by
				// setConverDemension.
				mDrawerString.setDrawSize(288, 50);
				mDrawerString.draw(canvas, Config.ALBUMS_COVER_STRING_X+left, Config.ALBUMS_COVER_STRING_Y+top, 0);
		    }
		 }
		}	
	}	
	
	@Override
	protected void onGetLayoutParam(LayoutParam param) {
        param.setFullSize();
    }
	
}
