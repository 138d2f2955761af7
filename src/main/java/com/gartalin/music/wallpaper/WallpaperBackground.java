/*
 * Draws one bitmap-textured background, sized by setWallpaperDimention and placed at the last
 * offset given to onOffsetChange; onDraw reads those stored positions, so a new offset shows on
 * the next draw.
 */
package com.gartalin.music.wallpaper;

import com.gartalin.music.R;
import com.gartalin.opengl.BitmapTexture;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.VertexDrawer;

public class WallpaperBackground {
    private String TAG = "GLBackgroundView";
    private Texture mBTexture = new BitmapTexture(R.drawable.wallpaper_background);
    private VertexDrawer mBackgroundDrawer = new VertexDrawer(
            -0.3F,
            mBTexture);
    
    /**
     * Both start at zero, so drawing before any offset change places the background at 0,0.
     */
    private int mXPos;
    private int mYPos;
    
    public void setWallpaperDimention(int width, int height) {
        mBackgroundDrawer.setDrawSize(width, height);
    }
    
    public void onOffsetChange(int xPos, int yPos) {
        mXPos = xPos;
        mYPos = yPos;
    }
    
    public void onDraw(GLCanvas canvas) {
        mBackgroundDrawer.draw(canvas, mXPos, mYPos,
                VertexDrawer.FLAG_NO_DEPTH);
    }
}
