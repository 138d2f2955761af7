/*
 * Draws the music player's spectrum as 80 vertical bars on a GL canvas, in one of two layouts
 * chosen at construction. One layout is centered green bars; the other is a left-aligned
 * live-wallpaper grid of segmented bars, with a dim background grid and a faded reflection below.
 * Construction fills static color and texture-coordinate buffers for the wallpaper layout,
 * onLayout then sizes the bars and the bottom reflection's texture coordinates, and start() turns
 * drawing on. Each onRender pulls band values from the AudioVisualizer, smooths them against the
 * previous frame, turns them into rects and hands them to the BatchDrawer. Outside the wallpaper
 * layout, onRender schedules its own next frame, and a tap inside the view runs the action given
 * to setAction.
 */
package com.gartalin.music.musicvis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.opengl.BitmapTexture;
import com.gartalin.opengl.GLBuffer;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.LayoutParam;
import com.gartalin.util.Utils;

import java.util.Arrays;

public class AudioVisualizerView extends GLView {
    /**
     * Smoothed height of each band from the last drawn frame; the smoothing in onRender reads and
     * rewrites it, one entry per element of mRects.
     */
    private int[] mPrevBandValue = new int[80];
    private Rect[] mRects = new Rect[80];
    /**
     * Set by start() and cleared by stop(); onRender draws and schedules frames only while it is
     * true.
     */
    private boolean mNeedDraw = false;
    /**
     * Horizontal shift of the first bar in the centered layout; onLayout recomputes it, and the
     * wallpaper layout never reads it.
     */
    private int mOffsetX = 2;
    private int mBarWidth = 4;
    private int mBarMargin = 2;
    private AudioVisualizer mVisualizer = new AudioVisualizer();
    private BatchDrawer mDrawer = new BatchDrawer();
    private int mEnableColor = 0xff33b5e5;
    private int mDisableColor = 0xff272925;
    /**
     * Picks the layout for the view's lifetime: wallpaper mode builds textures, the reflection and
     * the dim grid, while the other mode draws plain bars.
     */
    private boolean mIsForLiveWallpaper = false;
    private int mWinWidth;
    private int mWinHeight;
    /**
     * Mirror of each bar below the baseline, only filled in wallpaper mode.
     */
    private Rect[] mReflectRects = new Rect[80];
    /**
     * Per-vertex RGBA colors for the reflection quads; being static, they are shared by every
     * instance and rewritten whenever a wallpaper instance is constructed.
     */
    private static GLBuffer.FloatBuffer sEnableReflectionBuffer = new GLBuffer.FloatBuffer();
    private static GLBuffer.FloatBuffer sDisableTopReflectionBuffer = new GLBuffer.FloatBuffer();
    private static GLBuffer.FloatBuffer sDisableBottomReflectionBuffer = new GLBuffer.FloatBuffer();
    private static float[] sEnableReflectionColors;
    private static float[] sDisableTopReflectionColors;
    private static float[] sDisableBottomReflectionColors;

    /**
     * Texture coordinates, two floats per vertex and six vertices per quad; the bottom one is
     * rewritten by onLayout to match the reflection area's height.
     */
    private static GLBuffer.FloatBuffer sEnableTextureCoordsBuffer = new GLBuffer.FloatBuffer();
    private static GLBuffer.FloatBuffer sDisableTopTextureCoordsBuffer = new GLBuffer.FloatBuffer();
    private static GLBuffer.FloatBuffer sDisableBottomTextureCoordsBuffer = new GLBuffer.FloatBuffer();

    private BitmapTexture mEnableFftTexture;
    private BitmapTexture mDisableFftTexture;
    /**
     * One-element arrays because fillRects takes an array: the dim grid above the baseline and the
     * dim area below the reflection gap.
     */
    private Rect[] mDisableTopHalfkRects = new Rect[1];
    private Rect[] mDisableBottomHalfkRects = new Rect[1];
    /**
     * Height of one lit segment in the wallpaper grid; static, so all instances share it.
     */
    private static int mBarHeight = 7;
    /**
     * Gap in pixels between the bar baseline and the start of the reflection area.
     */
    private static int sMargin = 5;
    /**
     * Depth value passed to every fillRects call.
     */
    private static float sZ = -0.3f;
    private static float sYPositon 	= 0.6f; //屏保上的柱状条基准线位于屏幕的60%高度处。
    int mFrameInterval = 66;//约15fps
    int mFrames = 0;
    long mFirstFrameTime = 0;

    /**
     * Only the wallpaper layout needs the shared color buffers and the two textures, so the plain
     * layout skips both.
     */
    public AudioVisualizerView(GLContext context, boolean isForLiveWallPaper) {
        super(context, 7);
        setFocusable(false);
        Arrays.fill(mPrevBandValue, 0);
        mIsForLiveWallpaper = isForLiveWallPaper;
        if (mIsForLiveWallpaper) {
        	initColorPointer();
        	initTexture();
        }
    }

    /**
     * Starts capturing before enabling drawing; invalidate asks for a first frame, after which
     * onRender keeps requesting frames in the centered layout.
     */
    public void start() {
        mVisualizer.start();
        mNeedDraw = true;
        invalidate();
    }

    /**
     * Clearing the flag makes later onRender calls return without drawing or scheduling another
     * frame.
     */
    public void stop() {
        mNeedDraw = false;
        mVisualizer.stop();
    }

    public void setRotate(float rotate) {
        mDrawer.setRotate(rotate);
    }

    /**
     * Returns false when the service is not bound or the remote call throws.
     */
    public boolean isPlaying() {
        if(MusicUtils.sService != null) {
            try {
                return MusicUtils.sService.isPlaying();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void reInitCalculator(GLCanvas canvas) {
        mDrawer.reInitCalculator(canvas);
    }

    @Override
    protected void onGetLayoutParam(LayoutParam layoutparam) {
        layoutparam.setFullSize();
    }

    @Override
    protected void onLayout(boolean changeSize) {
        mWinWidth = getWidth();
        mWinHeight = getHeight();
        if (mIsForLiveWallpaper) {
            mBarWidth = 18;
            mBarMargin = 3;
            mBarHeight = 7;
            
        	// Bars stand on a baseline at this height, so only the upper part of the window holds
        	// the lit and dim grid.
        	int height = (int)(mWinHeight * sYPositon);
	        // Margins fall only between bars. With a width of 1080, bar 18 and margin 3, this
	        // gives 1083/21 = 51 bars and endX = 51*21-3 = 1068; wider screens get one bar a band.
	        int horrizalCount = Math.min(mRects.length, (mWinWidth + mBarMargin)/(mBarWidth + mBarMargin));
            // With a window height of 1920, height is 1152, verticalCount is 1155/10 = 115,
            // totalHeight is 1147 and startY is 1152-1150+3 = 5, so the grid is totalHeight tall.
            int verticalCount = (mBarMargin + height)/(mBarHeight + mBarMargin);
	        int startX = 0;//居左显示，不居中显示。
	        int startY = height - (mBarHeight + mBarMargin) * verticalCount + mBarMargin;
	        int endX = (mBarWidth + mBarMargin) * horrizalCount - mBarMargin;
	        int endY = height;
	        // Height of the segment column, matching the bitmaps built by both textures'
	        // loadBitmap for the same window size.
	        int totalHeight = (mBarHeight + mBarMargin) * verticalCount - mBarMargin;

	        // The drawer receives the column count and the column height in pixels for its texture
	        // mapping.
	        mDrawer.setEnableHorrizalMaxCount(horrizalCount);
	        mDrawer.setEnableTextureMaxHeight(totalHeight);
	        
	        //设置不可用区域
	        if (mDisableTopHalfkRects[0] == null) {
	        	mDisableTopHalfkRects[0] = new Rect(startX,startY,endX,endY);
	        	// The bottom dim area runs from sMargin below the baseline to the bottom of the
	        	// window.
	        	mDisableBottomHalfkRects[0] = new Rect(startX,endY+sMargin,endX,mWinHeight);
	        } else {
	        	mDisableTopHalfkRects[0].set(startX,startY,endX,endY);
	        	mDisableBottomHalfkRects[0].set(startX,endY+sMargin,endX,mWinHeight);
	        }
	        
	        //根据反射区域大小调整“反射纹理”坐标
	        float textureHeight = mWinHeight - (sMargin + endY);
	    	// Two triangles in the same vertex order as initTexture, but with the lower v set to
	    	// textureHeight/totalHeight (763/1147, about 0.665, in the example), so the area shows
	    	// as many texel rows of the grid texture as it is tall instead of stretching the whole
	    	// grid.
	    	float[] textureCoords = new float[]{
					    				0f, 0f,
					    				0f, textureHeight/totalHeight,
					    				1f, 0f,
					    				1f, 0f,
					    				0f, textureHeight/totalHeight,
					    				1f, textureHeight/totalHeight};
	    	sDisableBottomTextureCoordsBuffer.put(textureCoords);    
	    	
        } else {

	        int winwidth = getWidth();
	        mWinWidth = getWidth();
            mWinHeight = getHeight();
            // Splits the width evenly among 80 bands; for example 1080/80 = 13 gives a margin of
            // 13/6 = 2 and a bar width of 11.
            int idealBarAndMargin = winwidth / 80;
            if (idealBarAndMargin > 3) {
                // For 4 or 5 pixels per band, /6 rounds to 0, so the margin is raised to 1.
                mBarMargin = idealBarAndMargin / 6;
                if (mBarMargin < 1) {
                    mBarMargin = 1;
                }
                mBarWidth = idealBarAndMargin - mBarMargin;
            } else {
                // With 3 or fewer pixels per band, bars fall back to 2 wide with a 1-pixel gap,
                // which can be wider than the window.
                mBarWidth = 2;
                mBarMargin = 1;

                mOffsetX = 0;
            }
            // 居中显示。
            mOffsetX = (winwidth - (mBarWidth + mBarMargin) * 80) / 2;
        	if (mOffsetX < 0) {
        		mOffsetX = 0;
        	}	        
		}
        

    }

    /**
     * Each bar's reflection quad has six vertices of RGBA, 24 floats; vertices whose texture v in
     * initTexture is 0 get one alpha and those with v of 1 get another, giving a fade across the
     * quad.
     */
    private void initColorPointer() {
        float r = (float)Color.red(mEnableColor)/255;
        float b = (float)Color.blue(mEnableColor)/255;
        float g = (float)Color.green(mEnableColor)/255;

        // Enabled reflection: alpha 0 at v = 0 and 0.5 at v = 1, repeated for all 80 bars.
        sEnableReflectionColors = new float[80*24];
        for (int i = 0;i < 80; i++) {
        	int j = i * 24;
        	int k = 0;
        	sEnableReflectionColors[j+k++] = r;
        	sEnableReflectionColors[j+k++] = g;
        	sEnableReflectionColors[j+k++] = b;
        	sEnableReflectionColors[j+k++] = 0f;
        	
        	sEnableReflectionColors[j+k++] = r;
        	sEnableReflectionColors[j+k++] = g;
        	sEnableReflectionColors[j+k++] = b;
        	sEnableReflectionColors[j+k++] = 0.5f;
        	
        	sEnableReflectionColors[j+k++] = r;
        	sEnableReflectionColors[j+k++] = g;
        	sEnableReflectionColors[j+k++] = b;
        	sEnableReflectionColors[j+k++] = 0f;
        	
        	sEnableReflectionColors[j+k++] = r;
        	sEnableReflectionColors[j+k++] = g;
        	sEnableReflectionColors[j+k++] = b;
        	sEnableReflectionColors[j+k++] = 0f;
        	
        	sEnableReflectionColors[j+k++] = r;
        	sEnableReflectionColors[j+k++] = g;
        	sEnableReflectionColors[j+k++] = b;
        	sEnableReflectionColors[j+k++] = 0.5f;
        	
        	sEnableReflectionColors[j+k++] = r;
        	sEnableReflectionColors[j+k++] = g;
        	sEnableReflectionColors[j+k++] = b;
        	sEnableReflectionColors[j+k++] = 0.5f;
        } // for (int i = 0;i < 80; i++)
        sEnableReflectionBuffer.put(sEnableReflectionColors);

        // Each dim area is a single quad: the bottom one fades from 0.7 to 0.2 alpha and the top
        // one from 1 to 0.5.
        sDisableBottomReflectionColors = new float[24];
        sDisableTopReflectionColors = new float[24];
 
        int i = 0;
        r = (float)Color.red(mDisableColor)/255;
        g = (float)Color.green(mDisableColor)/255;
        b = (float)Color.blue(mDisableColor)/255;
        float a = 0.7f;
        float a1 = 0.2f;
        sDisableBottomReflectionColors[i++] = r;
        sDisableBottomReflectionColors[i++] = g;
        sDisableBottomReflectionColors[i++] = b;
        sDisableBottomReflectionColors[i++] = a;
        
    	sDisableBottomReflectionColors[i++] = r;
    	sDisableBottomReflectionColors[i++] = g;
    	sDisableBottomReflectionColors[i++] = b;
    	sDisableBottomReflectionColors[i++] = a1;
        
    	sDisableBottomReflectionColors[i++] = r;
    	sDisableBottomReflectionColors[i++] = g;
    	sDisableBottomReflectionColors[i++] = b;
    	sDisableBottomReflectionColors[i++] = a;
        
    	sDisableBottomReflectionColors[i++] = r;
    	sDisableBottomReflectionColors[i++] = g;
    	sDisableBottomReflectionColors[i++] = b;
    	sDisableBottomReflectionColors[i++] = a;
        
    	sDisableBottomReflectionColors[i++] = r;
    	sDisableBottomReflectionColors[i++] = g;
    	sDisableBottomReflectionColors[i++] = b;
    	sDisableBottomReflectionColors[i++] = a1;
        
    	sDisableBottomReflectionColors[i++] = r;
    	sDisableBottomReflectionColors[i++] = g;
    	sDisableBottomReflectionColors[i++] = b;
    	sDisableBottomReflectionColors[i++] = a1;
        
    	a = 1f;
        a1 = 0.5f;
        i = 0;
    	sDisableTopReflectionColors[i++] = r;
    	sDisableTopReflectionColors[i++] = g;
    	sDisableTopReflectionColors[i++] = b;
    	sDisableTopReflectionColors[i++] = a;
        
    	sDisableTopReflectionColors[i++] = r;
    	sDisableTopReflectionColors[i++] = g;
    	sDisableTopReflectionColors[i++] = b;
    	sDisableTopReflectionColors[i++] = a1;
        
    	sDisableTopReflectionColors[i++] = r;
    	sDisableTopReflectionColors[i++] = g;
    	sDisableTopReflectionColors[i++] = b;
    	sDisableTopReflectionColors[i++] = a;
        
    	sDisableTopReflectionColors[i++] = r;
    	sDisableTopReflectionColors[i++] = g;
    	sDisableTopReflectionColors[i++] = b;
    	sDisableTopReflectionColors[i++] = a;
        
    	sDisableTopReflectionColors[i++] = r;
    	sDisableTopReflectionColors[i++] = g;
    	sDisableTopReflectionColors[i++] = b;
    	sDisableTopReflectionColors[i++] = a1;
        
    	sDisableTopReflectionColors[i++] = r;
    	sDisableTopReflectionColors[i++] = g;
    	sDisableTopReflectionColors[i++] = b;
    	sDisableTopReflectionColors[i++] = a1;
        
        sDisableBottomReflectionBuffer.put(sDisableBottomReflectionColors);
        sDisableTopReflectionBuffer.put(sDisableTopReflectionColors);
        
    }
    
    /**
     * Builds the full 0..1 texture mapping for 80 quads at 12 floats each, and defines the two
     * bitmaps lazily so they can use the window size known after layout.
     */
    private void initTexture() {
    	//复制矩形纹理坐标。
    	int numTextureCoords = 80*12;
    	float[] textureCoords = new float[numTextureCoords];
        for (int i = 0;i < 80; i++) {
        	int j = i * 12;
        	int k = 0;
        	textureCoords[j+k++] = 0f;
        	textureCoords[j+k++] = 0f;
        	
        	textureCoords[j+k++] = 0f;
        	textureCoords[j+k++] = 1f;
        	
        	textureCoords[j+k++] = 1f;
        	textureCoords[j+k++] = 0f;
        	
        	textureCoords[j+k++] = 1f;
        	textureCoords[j+k++] = 0f;
        	
        	textureCoords[j+k++] = 0f;
        	textureCoords[j+k++] = 1f;
        	
        	textureCoords[j+k++] = 1f;
        	textureCoords[j+k++] = 1f;
        } // for (int i = 0;i < 80; i++)
    	sEnableTextureCoordsBuffer.put(textureCoords);
    	// The top dim grid is a single rect, so it takes only the first quad's 12 coordinates.
    	sDisableTopTextureCoordsBuffer.put(textureCoords, 0, 12);
    	
		mEnableFftTexture = new BitmapTexture() {
			@Override 
			public Bitmap loadBitmap(Context context) {
				//初始画的时候无法获取屏幕的高度，只能在loadBitmap静态加载的时候获取。
				int height = mWinHeight;
		        // Recomputes the row count from mWinHeight the same way onLayout does, so the
		        // column is totalHeight tall and one bar wide.
		        int verticalCount = ((int)(height * sYPositon) + mBarMargin)/(mBarHeight + mBarMargin);
		        Bitmap bitmap = Bitmap.createBitmap(mBarWidth, (mBarHeight + mBarMargin) * verticalCount - mBarMargin, Bitmap.Config.ARGB_8888);
		        Canvas canvas = new Canvas(bitmap);
		        Paint paintObject = new Paint();
		        paintObject.setColor(mEnableColor);
	        	for (int j = 0;j < verticalCount; j++) {
	        		canvas.drawRect(new Rect(0, (mBarHeight + mBarMargin) * j, mBarWidth, (mBarHeight + mBarMargin) * j + mBarHeight), paintObject);
	        	}
	        	// Points the canvas at another bitmap so it stops drawing into the returned one.
	        	canvas.setBitmap(Utils.s_nullBitmap);
		        return bitmap;
			}
		};
		
		mDisableFftTexture = new BitmapTexture() {
			@Override public Bitmap loadBitmap(Context context) {
	            int width = mWinWidth;
	            int height = mWinHeight;	            
	            // Same column and row counts as onLayout, so the bitmap is endX wide and
	            // totalHeight tall.
	            int horrizalCount = Math.min(mRects.length, (width + mBarMargin)/(mBarWidth + mBarMargin));
	            int verticalCount = ((int)(height * sYPositon) + mBarMargin)/(mBarHeight + mBarMargin);
	            Bitmap bitmap = Bitmap.createBitmap((mBarWidth + mBarMargin) * horrizalCount - mBarMargin, (mBarHeight + mBarMargin) * verticalCount - mBarMargin, Bitmap.Config.ARGB_8888);
	            Canvas canvas = new Canvas(bitmap);
	            Paint paintObject = new Paint();
	            paintObject.setColor(mDisableColor);
	        	for (int i = 0;i < horrizalCount; i++) {
	        		for (int j = 0;j < verticalCount; j++) {
	        			canvas.drawRect(new Rect((mBarWidth + mBarMargin) * i, (mBarHeight + mBarMargin) * j,
	        					(mBarWidth + mBarMargin) * i + mBarWidth, (mBarHeight + mBarMargin) * j + mBarHeight), paintObject);
	        		}
	        	}
	        	canvas.setBitmap(Utils.s_nullBitmap);
	            return bitmap;
			}
		};
    }
    
    @Override
    protected void onRender(GLCanvas canvas, int l, int t) {
        // Everything, including scheduling the next frame, is skipped while stopped.
        if (mNeedDraw) {

            long start = SystemClock.elapsedRealtime();
	        if (mFirstFrameTime == 0) {
	        	mFirstFrameTime = SystemClock.elapsedRealtime();
	        }
	        
	        // Stays true if isPlaying throws, so a failed remote call still draws the frame.
	        boolean isplaying = true;
			try {
				if (MusicUtils.sService == null) {
					// With no service the frame ends before any drawing or scheduling, so no next
					// frame is requested here.
					return;
				}
				isplaying = MusicUtils.sService.isPlaying();
			} catch (Exception e) {
				e.printStackTrace();
			}

            if (isplaying) {
		        // Expects at least as many values as mRects has entries (80); the smoothing below
		        // writes its results back into this array.
		        int[] final_value = mVisualizer.getVisualizerData();
		    	int height = getHeight();
		    	
		        //如果是在屏保中，只显示屏幕的sYPositon高度。
		        if (mIsForLiveWallpaper) {
		        	height = (int)(height * sYPositon);
		        }
	
		        for (int i = 0;i < mRects.length; i++) {
		        	int origin_value = final_value[i];
		        	
					// Smoothing rule. When both old and new are 15 or less, take 30% new plus 70%
					// old, so new 10 and old 0 give 3. Otherwise a drop is limited to 5 per frame,
					// so old 100 and new 20 give 95. A rise is taken at once.
					if (final_value[i] <= 15 && mPrevBandValue[i] <= 15) {
						//前后两个值都较小时，取加权平均值
						final_value[i] = (int)(final_value[i] * 0.3 + mPrevBandValue[i] * 0.7);
					} else if (final_value[i] <= mPrevBandValue[i] - 5){
						//否则每次最多下降5个象素
						final_value[i] = mPrevBandValue[i] - 5;
						if (final_value[i] < 0)
							final_value[i] = 0;
					}
					// Checks that rule: the value fell by at most 5, or the raw value was small.
					Utils.assertTrue(final_value[i] >= mPrevBandValue[i] - 5 || origin_value < 15);
	
					// The stored value is the smoothed one before clamping to height, so a band
					// above the area's height keeps falling from its unclamped value.
					mPrevBandValue[i] = final_value[i];
					int value = final_value[i];
					// Limits the bar to the drawing area: the whole view height, or 60% of it in
					// wallpaper mode.
					if (value > height) value = height;
		            // Rects are allocated on the first frame and updated in place afterwards.
		            if (mRects[i] == null) {
		            	if (mIsForLiveWallpaper) {
		            		mRects[i] = new Rect((mBarWidth + mBarMargin) * i + l, t + height - value, (mBarWidth + mBarMargin) * i + l + mBarWidth, t + height);
		            		// The reflection starts sMargin below the baseline and extends value
		            		// pixels down; its top is stored below its bottom, the bar's rect
		            		// flipped.
		            		mReflectRects[i] = new Rect((mBarWidth + mBarMargin) * i + l, t + height + sMargin + value, (mBarWidth + mBarMargin) * i + l + mBarWidth, t + height + sMargin);
		            	} else {
		            		mRects[i] = new Rect(mOffsetX + l + (mBarWidth + mBarMargin) * i, t + height - value, mOffsetX + l + (mBarWidth + mBarMargin) * i + mBarWidth, t + height);
		            	}
		            } else {
		            	if (mIsForLiveWallpaper) {
		            		mRects[i].set((mBarWidth + mBarMargin) * i + l, t + height - value, (mBarWidth + mBarMargin) * i + l + mBarWidth, t + height);
		            		mReflectRects[i].set((mBarWidth + mBarMargin) * i + l, t + height + sMargin + value, (mBarWidth + mBarMargin) * i + l + mBarWidth, t + height + sMargin);
		            	} else {
			                mRects[i].set(mOffsetX + l + (mBarWidth + mBarMargin) * i, t + height - value,
        					mOffsetX + l + (mBarWidth + mBarMargin) * i + mBarWidth, t + height);
		            	}
		            }
		        }
		        
		        // Draw order is the dim grid above the baseline, the lit bars, the dim area below,
		        // then the lit reflections; the lit bars use the column texture, and the
		        // reflections add the per-vertex fade colors.
		        if (mIsForLiveWallpaper) {
		        	mDrawer.fillRects(canvas, mDisableColor, mDisableTopHalfkRects, sZ, sDisableTopReflectionBuffer, sDisableTopTextureCoordsBuffer, mDisableFftTexture);
		        	mDrawer.fillRects(canvas, mEnableColor, mRects, sZ, null, sEnableTextureCoordsBuffer, mEnableFftTexture);
		        	mDrawer.fillRects(canvas, mDisableColor, mDisableBottomHalfkRects, sZ, sDisableBottomReflectionBuffer, sDisableBottomTextureCoordsBuffer, mDisableFftTexture);
		        	mDrawer.fillRects(canvas, mEnableColor, mReflectRects, sZ, sEnableReflectionBuffer, sEnableTextureCoordsBuffer, mEnableFftTexture);
		        } else {
		        	// The centered layout draws solid green rects with no texture or vertex
		        	// colors.
		        	mDrawer.fillRects(canvas, Color.GREEN, mRects, sZ, null, null, null);
		        }
            }
            
	        long end = SystemClock.elapsedRealtime();
	        // Only the centered layout schedules its own next frame, and it does so even while
	        // playback is paused.
	        if (mNeedDraw && !mIsForLiveWallpaper)
	        	{
		        long delta = end - start;
		        // Waits out the rest of the 66 ms interval: a 10 ms frame waits 56 ms, and a frame
		        // of 66 ms or more asks for the next one at once.
		        long delay = mFrameInterval - delta;
		        if (delay < 0) {
		        	delay = 0;
		        }
		        glContext().requestRenderDelay(delay);
	        }
	        mFrames++;

        }
    }

    /**
     * Runnable fired by a tap; mPressed tracks whether the current gesture is inside the view.
     */
    private Runnable mAction = null;
    private boolean mActionRunInUIThread = false;
    private boolean mPressed = false;
    /**
     * set action
     *  
     * @param action the runnable
     */
    public final void setAction(Runnable action) {
        // Clearing the flag makes executeAction run the action directly on the thread that
        // delivers the touch event.
        mAction = action;
        mActionRunInUIThread = false;
    }
    
    /**
     * Does nothing when no action is set; otherwise it either posts the action to the UI thread or
     * runs it inline, depending on mActionRunInUIThread.
     */
    private void executeAction() {
    	if (mAction != null) {
    		if (mActionRunInUIThread) {
    			glContext().postUIThreadRunnable(mAction, 0);
    		} else {
    			mAction.run();
    		}
    	}
    }
    
    /**
     * Inclusive bounds check in view coordinates; the large flag does not change the result.
     */
    private final boolean containsPoint(float x, float y, boolean large) {
    	return (x >= 0 && y >= 0 && x <= getWidth() && y <= getHeight());
    }
    
    @Override
    protected boolean onTouchEvent(MotionEvent event) {
    	// Compared afterwards so the view is redrawn only when the pressed state changes.
    	boolean oldPressed = mPressed;
    	int action = event.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
        	mPressed = containsPoint(event.getX(), event.getY(), true);
        	break;
        case MotionEvent.ACTION_UP:
        	// Runs the action only if the last down or move was inside the view; with no break, UP
        	// then falls into CANCEL, which clears the pressed state.
        	if (mPressed) {
        		executeAction();
        	}
        case MotionEvent.ACTION_CANCEL:
        	mPressed = false;
        	break;
        }
        if (oldPressed != mPressed) {
        	invalidate();
        }
        // Every event is reported as handled, whatever its action.
        return true;
    }    
}
