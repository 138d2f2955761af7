package com.gartalin.music;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.gartalin.music.texture.IndexIndicator;
import com.gartalin.music.texture.SectionTexture;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.LayoutParam;
import com.gartalin.opengl.NinePatchTexture;
import com.gartalin.opengl.VertexDrawer;
import com.gartalin.util.LruCache;

import java.util.HashMap;

/**
 * This view is to do with section handler and drawing functions.
 *
 */
public class GLSectionView extends GLView {

    /**
     * 27 sections, "#" followed by A to Z. mItemCount, sAlphabetToNum and the section texture all
     * depend on this order and length.
     */
    public static String[] mAlphabet = {"#", "A", "B", "C", "D", "E","F", "G", "H", "I",
            "J", "K", "L", "M", "N","O", "P", "Q", "R", "S","T", "U", "V", "W", "X", "Y", "Z" };

    /**
     * Holds the indexer key for each entry of {@link GLSectionView#mAlphabet}.
     * We use an array that holds all the keys, and then use {@link GLSectionView#getAlphabetToNumMap()}
     * to convert to HashMap for searching use. 
     */
    public static String[] sAlphabetToNum = {"25", "27", "29", "2b", "2d", "2f", "31", "33", "35", "37",
        "39", "3b", "3d", "3f", "41", "43", "45", "47", "49", "4b", "4d", "4f", "51", "53", "55", "57", "59"};
    
    /**
     * Maps each indexer key to its alphabet array index.
     */
    private static HashMap<String, Integer> sAlphabetToNumMap;
    
    private static LruCache<String, IndexIndicator> mIndicatorCache = new LruCache<String, IndexIndicator>(26);

    private VertexDrawer mSectionDrawer;
    private VertexDrawer mSelectedDrawer;
    private VertexDrawer mIndexIndicatorDrawer;
    
    public static String TAG = "Section View";
    private static SectionTexture mSectionTexture;
    
    private int mHeight;
    public int mItemCount = 26 + 1; //abc... +#
    /**
     * The current selected alphabet array index.
     */
    private int mSelectedIndex;

    private static NinePatchTexture mSelectedTexture;
    private static int mFontWH;
    private IndexIndicator mIndexIndicator = null;
    
    private boolean mOnTouch = false;
    
    private onSectionChangedListener mSectionChangedListener;

    public interface onSectionChangedListener {
        public void onSectionChange(int index);
    }

    HashMap<String, Integer> mAlphaIndexer;
    /**
     * Holds the current Worker Context reference.
     */
    private WorkContext mWorkContext;

    public GLSectionView(WorkContext workContext, GLContext glContext, int flags, onSectionChangedListener listener) {
        super(glContext, flags);
        mWorkContext = workContext;
        mSectionDrawer = new VertexDrawer(-2.0f, null);
        mSelectedDrawer = new VertexDrawer(-2.0f, null);
        mIndexIndicatorDrawer = new VertexDrawer(-2.0f, null);
        mSectionChangedListener = listener;
        mSelectedIndex = 0;
        if (null == sAlphabetToNumMap) {
            initHashMap();
        }
    }
    
    private static void initHashMap() {
        sAlphabetToNumMap = new HashMap<String, Integer>();
        for (int i = 0; i < sAlphabetToNum.length; i++) {
            sAlphabetToNumMap.put(sAlphabetToNum[i], i);
        }
    }
    
    public static HashMap<String, Integer> getAlphabetToNumMap() {
        if (sAlphabetToNumMap == null) {
            initHashMap();
        }
        return sAlphabetToNumMap;
    }
    
    static int mOldHeight = 0;
    
    @Override
    protected void onLayout(boolean changeSize) {
        mHeight = glContext().glCanvas().getSurfaceHeight();
        int height = glContext().glCanvas().getSurfaceHeight();
        // Textures are static and shared by every instance, so they are built on the first layout
        // and rebuilt only when the measured size changes.
        if ((changeSize && height != 0 && mOldHeight != height) || mSectionTexture == null) {
            mSectionTexture = new SectionTexture(Config.SECTION_WIDTH, mHeight - mWorkContext.mMusicActionBar.getHeight(), 
                    mItemCount, mAlphabet);
            mFontWH = (int) mSectionTexture.getFontWH();
            
            Rect selectedRect = new Rect(0, 0, mFontWH, mFontWH);
            mSelectedTexture = new NinePatchTexture(R.drawable.list_pressed_holo_light, selectedRect);
        }
        mOldHeight = height;
        // A texture with zero size gets rebuilt.
        if (mSectionTexture.mHeight == 0 || mSectionTexture.mWidth == 0) {
            mSectionTexture = new SectionTexture(Config.SECTION_WIDTH, mHeight - mWorkContext.mMusicActionBar.getHeight(), 
                    mItemCount, mAlphabet);
        }
        mSectionDrawer.setTexture(mSectionTexture);
        mSectionDrawer.setDrawSize(Config.SECTION_WIDTH, mHeight - mWorkContext.mMusicActionBar.getHeight());
        mSelectedDrawer.setTexture(mSelectedTexture);
        mSelectedDrawer.setDrawSize(mFontWH, mFontWH);
        
    }
    
    /**
     * Update the alphabet list to the target selected alphabet, to make the
     * GLSectionView sync with the grid.
     * @param index
     *            The index number to the target alphabet.
     */
    public void updateSelectedIndex(int index) {
        // An index pushed from outside refreshes the indicator only while a finger is down.
        if (mOnTouch && index !=  mSelectedIndex) {
            updateIndicator(index);
        }
        mSelectedIndex = index;
    }

    @Override
    protected void onGetLayoutParam(LayoutParam lp) {
        lp.setFullSize();
    }

    @Override
    protected boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int index = -1;
        switch (action) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            mOnTouch = true;
            index = calculateIndex(event.getY());
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mOnTouch = false;
            if (mIndexIndicator != null){
                mIndexIndicator.resetFadeOutAnimate();
            }
            invalidate();
            break;
        }
        // A touch only selects sections present in the current indexer. Touching other letters
        // leaves the selection and the listener untouched.
        if (index != -1 && mAlphaIndexer != null) {
            if (mAlphaIndexer.containsKey(sAlphabetToNum[index])) {
                mSelectedIndex = index;
                //make it go to the target selected songs category view grid.
                mSectionChangedListener.onSectionChange(
                    mAlphaIndexer.get(sAlphabetToNum[mSelectedIndex]).intValue());
                updateIndicator(mSelectedIndex);
                invalidate();
            }
        }
        return true;
    }
    
    /**
     * Update the Index Indicator with the latest selected index.
     * @param index
     *            The latest selected index. 
     */
    private void updateIndicator(int index) {
        // A cached indicator with zero height is unusable, so it is rebuilt and replaces the cache
        // entry.
        if (mIndicatorCache.get(mAlphabet[index]) !=null
            && mIndicatorCache.get(mAlphabet[index]).mHeight != 0) {
            mIndexIndicator = mIndicatorCache.get(mAlphabet[index]);
        } else {
            mIndexIndicator = new IndexIndicator(Config.MUSICS_INDICATOR_WIDTH, Config.MUSICS_INDICATOR_HEIGHT, mAlphabet[index]);
            mIndicatorCache.put(mAlphabet[index], mIndexIndicator);
        }
        mIndexIndicator.resetFadeInAnimate();
        mIndexIndicatorDrawer.setTexture(mIndexIndicator);
    }
    
    /**
     * Clamps the touch into the strip. A y at or past the bottom maps to the last item, for
     * example height 540 with item 20 gives index 26.
     */
    private int calculateIndex(float y) {
        if (y < 0) {
            y = 0;
        } else if (y >= mSectionTexture.getHeight()) {
            y = mSectionTexture.getHeight() - mSectionTexture.getItemHeight();
        }
        int index = (int) (y / mSectionTexture.getItemHeight());
        return index;
    }

    @Override
    protected void onRender(GLCanvas canvas, int left, int top) {
        //Draw the full size section view background. 
        mSectionDrawer.draw(canvas, left, top, 0);
        //Then draw the selected button upper the section view background.
        mSelectedDrawer.draw(canvas, left + (mSectionTexture.getItemWidth() - mFontWH)/2.0f, 
                top + mSelectedIndex * mSectionTexture.getItemHeight() + (mSectionTexture.getItemHeight() - mFontWH)/2.0f, 0);

        //Update the indicator draw position;
        float drawtop = top + mSelectedIndex * mSectionTexture.getItemHeight()
                + (mSectionTexture.getItemHeight() - Config.MUSICS_INDICATOR_HEIGHT)/2.0f;
        // Keeps the indicator inside the view vertically.
        if (drawtop + Config.MUSICS_INDICATOR_HEIGHT > mHeight) {
            drawtop = mHeight - Config.MUSICS_INDICATOR_HEIGHT;
        }
        if (drawtop < top) {
            drawtop = top;
        } 

        // The indicator shows only when the touch events get down. 
        if (!mOnTouch){}
        if (mOnTouch && mIndexIndicator != null) {
            mIndexIndicatorDrawer.setDrawSize(Config.MUSICS_INDICATOR_WIDTH, Config.MUSICS_INDICATOR_HEIGHT);
            mIndexIndicatorDrawer.draw(canvas, left - 5 - Config.MUSICS_INDICATOR_WIDTH, drawtop, VertexDrawer.FLAG_NO_DEPTH);
            //Draw the indicator without animation effect.
        } else if (!mOnTouch && mIndexIndicator != null && mIndexIndicator.getShowAnim().getCurValue() > 0.003f) {
            //Draw the indicator with animation effect.
            float scale, cx, cy, x, y, width, height;
            float rate = mIndexIndicator.getShowAnim().getCurValue();
            float oldAlpha = canvas.getAlpha();
            canvas.setAlpha(rate);
            float scalePoint = 0.7f;
            if (rate < scalePoint) {
                // Scale grows from 0.8 to 1.1 while rate goes up to 0.7, then settles from 1.1 to
                // 1.0 by rate 1. Alpha follows rate.
                scale = 0.8f + rate * 0.3f / scalePoint;
            } else {
                scale = 1.0f + (1 - rate) / (1 - scalePoint) * 0.1f; 
            }
            cx = 0.5f;
            cy = 0.6f;
            x = left - 5 - Config.MUSICS_INDICATOR_WIDTH;
            y = drawtop;
            width = Config.MUSICS_INDICATOR_WIDTH;
            height = Config.MUSICS_INDICATOR_HEIGHT;
            //If we require a scale effect in x-y dimension by their own center position when using scale & move effects.
            if (scale != 1.0f){
                x = x + cx * width;
                y = y + cy * height;
                width *= scale;
                height *= scale;
                x = x - cx * width;
                y = y - cy * height;
            }
            mIndexIndicatorDrawer.setDrawSize(width, height);
            mIndexIndicatorDrawer.draw(canvas, x, y, VertexDrawer.FLAG_NO_DEPTH);
            canvas.setAlpha(oldAlpha);
            if (rate != mIndexIndicator.getShowAnim().getFinalValue()) {
                // Keeps requesting frames until the animation reaches its final value.
                glContext().requestRenderDelay(0);
            }
        }
    }

    /**
     * Set the latest map of the alphabet position pairs;
     * @param indexer
             The hash map of the alphabet position.
     */
    public void setAlphaIndexerMap(HashMap<String, Integer> indexer) {
        if (mAlphaIndexer != null) {
            // The previous map is emptied before it is replaced, so callers must not keep using
            // it.
            mAlphaIndexer.clear();
        }
        mAlphaIndexer = indexer;
    }

}
