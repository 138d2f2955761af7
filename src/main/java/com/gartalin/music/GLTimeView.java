/*
 * Draws elapsed playback time as "MM:SS" from eleven single-character textures: digits 0 to 9
 * under keys 0 to 9 and the colon under key 10. setRGB and setSize only change fields, and
 * CreateTimeTexture copies them into a config when it builds the textures, so they must be called
 * first. setCurrentTime splits a millisecond count into four digits in mTime. onRender looks up
 * each digit's texture and draws it in a fixed-width cell.
 */
package com.gartalin.music;

import android.graphics.Paint;

import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.StringTexture;
import com.gartalin.opengl.VertexDrawer;
import com.gartalin.util.LruCache;
import com.gartalin.util.StringBitmap;

/**
 * 
 * 
 * These class used to show music time(current time).
 * 
 */
public class GLTimeView extends GLView {
    /**
     * Sized 12, one more than the 11 entries CreateTimeTexture puts into it.
     */
    private LruCache<Integer, StringTexture> mTexCache = new LruCache<Integer, StringTexture>(
            12);
    private int mSize = 24;
    /**
     * Width of the glyph "8" at mSize; every character, the colon included, gets a cell this wide,
     * so the digits keep fixed positions.
     */
    private int mNumberWidth;
    private float mRed = 0;
    private float mGreen = 0;
    private float mBlue = 0;
    private StringBitmap.Config mConfig;
    VertexDrawer mDrawer = new VertexDrawer(-0.3F, null);

    // for print time
    private int[] mTime = new int[4];

    public GLTimeView(GLContext gl) {
        super(gl, 7);
        setFocusable(false);
    }

    // set the font color.
    public void setRGB(int r, int g, int b) {
        // Scales 0–255 channels to the 0–1 range the config takes; the change is seen only after
        // the next CreateTimeTexture.
        mRed = r / 255.0f;
        mGreen = g / 255.0f;
        mBlue = b / 255.0f;
    }

    // set the font size.
    public void setSize(int size) {
        mSize = size;
    }

    public void CreateTimeTexture() {
        mConfig = new StringBitmap.Config(mSize, 2);
        mConfig.setRGB(mRed, mGreen, mBlue);
        Paint p = new Paint();
        p.setTextSize(mSize);
        mNumberWidth = (int) p.measureText("8");
        // create the 0 ~ 9 number texures.
        for (int i = 0; i < 10; ++i) {
            StringTexture text = new StringTexture(String.valueOf(i), mConfig,
                    mNumberWidth, mSize * 2);
            mTexCache.put(i, text);
        }
        // create ':' texture
        StringTexture text = new StringTexture(":", mConfig, mNumberWidth,
                mSize * 2);
        mTexCache.put(10, text);
    }

    public void setCurrentTime(int time) {
        // For 754000 ms, seconds is 754, giving 754/600 = 1, 754/60 % 10 = 2, 34/10 = 3 and 34 %
        // 10 = 4, so "12:34" is shown.
        int seconds = time / 1000;
        mTime[0] = (seconds / 600);
        mTime[1] = (seconds / 60) % 10;
        mTime[2] = (seconds % 60) / 10;
        mTime[3] = (seconds % 60) % 10;
    }

    /**
     * Five cells at left + 0, 1, 2, 3 and 4 times mNumberWidth: two minute digits, the colon, then
     * two second digits, all drawn without depth.
     */
    protected void onRender(GLCanvas gl, int left, int top) {
        mDrawer.setTexture(mTexCache.get(mTime[0]));
        mDrawer.draw(gl, left, top, VertexDrawer.FLAG_NO_DEPTH);

        mDrawer.setTexture(mTexCache.get(mTime[1]));
        mDrawer.draw(gl, left + mNumberWidth, top, VertexDrawer.FLAG_NO_DEPTH);

        mDrawer.setTexture(mTexCache.get(10));
        mDrawer.draw(gl, left + (int) (mNumberWidth * 2.0), top,
                VertexDrawer.FLAG_NO_DEPTH);

        mDrawer.setTexture(mTexCache.get(mTime[2]));
        mDrawer.draw(gl, left + (int) (mNumberWidth * 3.0), top,
                VertexDrawer.FLAG_NO_DEPTH);

        mDrawer.setTexture(mTexCache.get(mTime[3]));
        mDrawer.draw(gl, left + (int) (mNumberWidth * 4.0), top,
                VertexDrawer.FLAG_NO_DEPTH);
    }

}
