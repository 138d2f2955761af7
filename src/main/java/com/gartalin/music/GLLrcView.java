/*
 * Draws time-synced, scrolling lyrics in an OpenGL view and lets the user drag the lyrics to seek.
 * loadLrc reads the current file path from the music service, clears the shared LrcBuffer and
 * texture cache, and queues an LrcReq on the shared work thread. onLrcBufferReadDone then takes
 * the parsed body under mLrcBodyLock and switches to state 1. In state 1, drawLrc reads the
 * playback position on each frame, finds the current row and draws cached line textures around it,
 * shifted by an interpolated scroll offset; any other state draws a single status message. The
 * LrcBuffer, work thread and texture cache all come from WorkContext, so every view built on the
 * same WorkContext uses the same ones.
 */
package com.gartalin.music;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.view.MotionEvent;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.StringTexture;
import com.gartalin.opengl.VertexDrawer;
import com.gartalin.util.LruCache;
import com.gartalin.util.StringBitmap;
import com.gartalin.util.WorkThread;

import java.util.ArrayList;

public class GLLrcView extends GLView
{
    /**
     * The path of the current file.
     */
    public static String mLastPath = null;
    /**
     * The body of lyrics.
     */
    private Object mLrcBodyLock = new Object();
    /**
     * Replaced by onLrcBufferReadDone and reLoadLrc and read by drawLrc, always under
     * mLrcBodyLock; null means there are no lines to draw.
     */
    private ArrayList<String> mLrcBody = null;  
    private LrcBuffer mLrcBuffer;
    private WorkContext mWorkContext;
    private Context mContext;

    private boolean mUpdate = false;
    private long mPos = 0;
    /**
     * State 1 draws the lyric lines; 100, 2, 4, 8, 22 and 50 each draw a status message; 256 draws
     * nothing.
     */
    private int mLrcStateType = 0;

    /**
     * The drag is split into whole lines (mRegulateNum) and a leftover pixel offset (mMoveY); e.g.
     * with mSize 40, dragging from y=100 to y=190 gives mMoveY = 90 % 40 = 10 and mRegulateNum =
     * (int)(-90/40) = -2.
     */
    private float mMoveY = 0;
    private float mKeyDownY = 0;
    private float mOldY =0;
    private int mRegulateNum = 0;

    private boolean mKeyDown = false;
    private boolean mHerbinated = false;
    /**
     * Row for which mV and mLastPos were last computed; drawLrc recomputes both when the row it
     * finds differs from this one.
     */
    private int mOldRow = -2;
    static int mOldWidth = 0;
    private WorkThread mWorkThread;
    
    public Handler mHandler = null;
    
    private Handler mActivityHandler;
    private GLContext mGLContext = null;

    private LruCache<Integer,StringTexture> mTexCache;
    
    /**
     * Scroll speed in pixels per position unit: one line height divided by the current line's
     * duration.
     */
    float mV = 0;
    
    /**
     * Position at which the current row was first drawn; (mPos - mLastPos) * mV is how far the
     * lines have scrolled since then.
     */
    long mLastPos = 0;
    
    int mWidth;
    int mHeight;
    
    /**
     * The height(pixel) of One Line.
     */
    private float mSize;
    
    private boolean mBigFont = false;
    
    public GLLrcView(GLContext context, WorkContext workContext, Handler handler, boolean bigFont){
        super(context, 7);
        setFocusable(false);
        mWorkContext = workContext;
        mContext = mWorkContext.mActivity;
        // A LrcBuffer already held by WorkContext is reused, so lyrics parsed earlier stay
        // available to a newly created view.
        if (mWorkContext.mLrcBuffer == null ) {
        	mWorkContext.mLrcBuffer = new LrcBuffer(handler);
        	mLrcBuffer = mWorkContext.mLrcBuffer;
        }
        else {
        	mLrcBuffer = mWorkContext.mLrcBuffer;
        }
		// drawLrc treats i == 8 as the bottom visible line, which matches nine lines.
		mLrcBuffer.setLineNumber(9);
        mActivityHandler = handler;
        mBigFont = bigFont;
        mWorkThread = mWorkContext.mWorkThread;
        mTexCache = mWorkContext.mLrcCache;
        startUpdateUI();
    }
    
    public void setHandler(Handler handler)
    {
        mHandler = handler;
    }

    public void setOffAccelerate()
    {
        mLrcBuffer.setOffAccelerate();
    }
    
    public void setOffDecelerate()
    {
    	mLrcBuffer.setOffDecelerate();
    }
    
    @Override
    protected void onRender(GLCanvas canvas, int left, int top)
    {
        drawLrc(canvas, left, top);
    }

	public void setLrcBuffer(String path) {
		LrcReq req = new LrcReq(mLrcBuffer, path, mActivityHandler);
	    // If an equal request is already queued, only its notification handler is redirected to
	    // this view's handler, so the same file is not parsed twice.
	    LrcReq repeatReq = (LrcReq)mWorkThread.getDuplicateWorkReq(req);
	    if (repeatReq == null) {
	    	mWorkThread.addReq(req);
	    } else {
	    	repeatReq.setInformHandler(mActivityHandler);
	    }
	}

    /**
     * mHandler must have been set through setHandler, because a null body schedules message 6 on
     * it to retry after 50 ms.
     */
    public void onLrcBufferReadDone() {
    	synchronized(mLrcBodyLock) {
    		mLrcBody = mLrcBuffer.GetAllLrcBody();
    	}
        if (mLrcBody != null){
            setState(1);
            invalidate();
            startUpdateUI();
            mKeyDown = false;
        } else {
        	mHandler.sendMessageDelayed(mHandler.obtainMessage(6), 50);
        }
    }
    
    public void reLoadLrc(){
    	synchronized(mLrcBodyLock) {
    		mLrcBody = mLrcBuffer.GetAllLrcBody();
    	}
    	// Unlike onLrcBufferReadDone, a null body here shows the empty-lyrics message (state 22)
    	// instead of retrying.
    	if (mLrcBody == null) {
        	setState(22);
        } else {
        	setState(1);
        }
    }

    public void loadLrc() {
        try {
            String path = MusicUtils.sService.getFilePath();
            mLastPath = path;
            // The buffer and cache are cleared before the new request, because cached textures are
            // keyed by row number and would otherwise show the old song's lines.
            mLrcBuffer.Release();
            mTexCache.clear();
            setLrcBuffer(path);
            mV = 0;
            mOldRow = -2;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

  public void drawLrc(GLCanvas canvas, int left, int top)
  {
      if (mLrcBuffer == null) {
    	  return;
      }
      StringTexture content = null;
      if (mLrcStateType == 1) {
          if (!mKeyDown && !mHerbinated) {
              mPos = MusicUtils
                      .getPosition();
          }
          int regulateTag = 0;
          int row = 0;
          // While dragging, the row is shifted by the whole lines dragged, and mV is not
          // recomputed, so the frozen position keeps its scroll offset.
          if (mKeyDown)
          {
              row = mLrcBuffer.getLrcRow(mPos) + mRegulateNum;
              regulateTag = VertexDrawer.FLAG_NO_DEPTH;
          }
          else {
              row = mLrcBuffer.getLrcRow(mPos);
              if ( row != mOldRow ) {
            	  mLastPos = mPos;
            	  // Example: mSize 40 and line times 10000 and 12000 give mV = 0.02, so 1000 units
            	  // later the lines have scrolled 20 px, half a line.
            	  mV = mSize/(mLrcBuffer.getLrcBodyTime(row + 1) - mLrcBuffer.getLrcBodyTime(row));
            	  mOldRow = row;
              }
          }

          synchronized(mLrcBodyLock) {
			  int i = -1;
			  // i starts at -1 and runs ten rows past the visible count; only i in [0,
			  // mLineNumber) is drawn, so rows outside that range are just turned into textures
			  // and cached ahead of time.
			  while ((mLrcBody != null) &&  (i < LrcBuffer.mLineNumber + 10)) {
				  // Rechecked on every pass, so a state change stops the frame part way through.
				  if (mLrcStateType != 1) {
					  return;
				  }
				  int curRow = row + i;
				  if ((curRow < mLrcBody.size()) && (curRow >= 0)) {
					  if (i == LrcBuffer.mHalfLineNumber) {
						  	// The playing line is cached under an offset key, together with the next line.
						  	for (int j = 0; j < 2; j++) {
						  		// The highlighted texture is keyed by row + 10000, separate from
						  		// plain textures (key = row) and status textures (key = 20000 +
						  		// state); the j loop also builds the next row's highlighted
						  		// texture in advance.
						  		int index = curRow + 10000 + j;
						  		if (index-10000 < mLrcBody.size()) {
							  		content = mTexCache.get(index);
						  		}
						  		if (content == null){
						  			StringBitmap.Config cfg = null;
						  			if (mBigFont) {
						  				if (mConfigColorBigFont == null) {
						  					mConfigColorBigFont = new StringBitmap.Config(28, 2);
						  					mConfigColorBigFont.setRGB(0.192f, 0.713f, 0.9f);
						  				}
						  				cfg = mConfigColorBigFont;
						  			} else {
						  				if (mConfigColorSmallFont == null) {
						  					mConfigColorSmallFont = new StringBitmap.Config(16, 2);
						  					mConfigColorSmallFont.setRGB(0.192f, 0.713f, 0.9f);
						  				}
						  				cfg = mConfigColorSmallFont;
						  			}
						  			content = new StringTexture(mLrcBody.get(curRow+j), cfg, mWidth, 39);
							  		mTexCache.put(index, content);
							  		canvas.getTextureManager().bind(content);
						  		}
						  	}
						    content = mTexCache.get(curRow + 10000);
						    if (content != null) {
								mVerDrawer.setTexture(content);
								mVerDrawer.setDrawSize(mWidth, 39.0f);
								// Row i sits at (i + 1) * mSize, plus the drag offset, minus the
								// scroll progressed since mLastPos.
								mVerDrawer.draw(canvas, (mWidth-content.getWidth())/2 + left, (i + 1) * mSize + top + mMoveY - (mPos-mLastPos) * mV , regulateTag);
						    }
					  } else {
						    content = mTexCache.get(curRow);
						    if (content == null) {
						    	StringBitmap.Config cfg = null;
							  	if (mBigFont) {
							  		if (mConfigBigFont == null) {
							  			mConfigBigFont = new StringBitmap.Config(28, 2);
							  		}
							  		cfg = mConfigBigFont;
							  	} else {
							  		if (mConfigSmallFont == null) {
							  			mConfigSmallFont = new StringBitmap.Config(16, 2);	
							  		}
							  		cfg = mConfigSmallFont;
							  	}
							  	content = new StringTexture(mLrcBody.get(curRow), cfg, mWidth, 39);
							  	mTexCache.put(curRow, content);
						    	}
							// The canvas alpha is saved here and restored below, so the fades do
							// not carry over to later drawing.
							float alpha = canvas.getAlpha();
							if ((i >= 0) && (i < LrcBuffer.mLineNumber)) {
								// Fade out the top line and fade in the bottom line while scrolling.
								if ( i == 0) {
									// Example: halfway through a line (offset 20 with mSize 40),
									// the top line is drawn at alpha 0.5 and the bottom line at
									// 0.5.
									canvas.setAlpha(1-(mPos - mLastPos) * mV / mSize);
								} else if (i == 8) {
									canvas.setAlpha((mPos - mLastPos) * mV / mSize);
								} else {
									canvas.setAlpha(1);
								}
									
								if (content != null){
									mVerDrawer.setTexture(content);
									mVerDrawer.setDrawSize(mWidth, 39.0f);
									mVerDrawer.draw(canvas, (mWidth - content.getWidth())/2 + left, (i + 1)*mSize + top + mMoveY - (mPos - mLastPos) * mV, regulateTag);
								}
							}
							canvas.setAlpha(alpha);
						}
				  	}
				  i++;
        	  }
      	}
      } else {
      	// Status textures are cached under 20000 + state, so each message is rendered only once
      	// until the cache is cleared.
      	int mode = mLrcStateType + 20000;
      	content = mTexCache.get(mode);
	  	if (content == null) {
          String text = null;
          switch (mLrcStateType) {
	          case 100:
	              text = mContext.getString(R.string.lrcloading, mConfigColorSmallFont);
	              break;
	          case 2:
          		  text = mContext.getString(R.string.lrcerr, mConfigColorSmallFont);
          		  break;
	          case 4:
	        	  text = mContext.getString(R.string.local_lrcerr, mConfigColorSmallFont);
	        	  break;
	          case 8:
	              text = mContext.getString(R.string.lrcFile_loading, mConfigColorSmallFont);
	              break;
	        case 22:
        	      text = mContext.getString(R.string.lrcempty, 
    				  mConfigColorSmallFont);
    			  break;
	        case 50:
      	      text = mContext.getString(R.string.network_err, 
      				  mConfigColorSmallFont);
      			  break;
	        case 256:
	        	return;
              default:
                  break;
          }
          if (text == null) {
        	  return;
          }

          StringBitmap.Config cfg = null;
  		  // These configs are static and are also used for the highlighted lyric line, so
  		  // whichever path creates one first fixes its font size for every instance.
  		  if (mBigFont) {
	  			if (mConfigColorBigFont == null) {
	  				mConfigColorBigFont = new StringBitmap.Config(30, 2);	
  					mConfigColorBigFont.setRGB(0.192f, 0.713f, 0.9f);
	  			}
	  			cfg = mConfigColorBigFont;
	  		} else {
	  			if (mConfigColorSmallFont == null) {
	  				mConfigColorSmallFont = new StringBitmap.Config(20, 2);
  					mConfigColorSmallFont.setRGB(0.192f, 0.713f, 0.9f);
	  			}
	  			cfg = mConfigColorSmallFont;
	  		}
  		  content = new StringTexture(text, cfg, mWidth, 39);
	  		mTexCache.put(mode, content);
      	}
      	// The status message is drawn in the slot of the highlighted lyric line.
      	canvas.draw2D(content, (mWidth - content.getWidth())/2 + left, (LrcBuffer.mHalfLineNumber + 1)*mSize + top);
      }
  }

  public void startUpdateUI(){
      // Message 50 to the activity handler drives the periodic redraw; setState removes it in any
      // state other than 1.
      mActivityHandler.sendEmptyMessage(50);
  }

  public void stopUpdateUI(){
      mActivityHandler.removeMessages(50);
  }
  
  public void setState(int type){
      mLrcStateType = type;
      if (type == 1) {
          startUpdateUI();
      } else {
          stopUpdateUI();
      }
  }
  
  public int getState(){
      return mLrcStateType;
  }

@Override
protected void onLayout(boolean changeSize) {
    mWidth = getWidth();
    mHeight = getHeight();
    // Lyric textures are built at mWidth, so a width change has to drop them; e.g. a height of 400
    // with 9 lines gives mSize 40.
    if (changeSize && mWidth != 0 && mOldWidth != mWidth) {
        mTexCache.clear();
    }
    mSize = mHeight/(mLrcBuffer.mLineNumber + 1);
}

@Override
    protected boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (mLrcStateType == 1) {
                    // MOVE has no break and falls into DOWN, which records mKeyDownY only at the
                    // start of a drag and then marks the drag as active.
                    mMoveY = ( event.getY() - mKeyDownY )%mSize ;
                    mRegulateNum = (int)((mKeyDownY - event.getY())/mSize);
                    invalidate();
                }
            case MotionEvent.ACTION_DOWN:
                if (mLrcStateType == 1) {
                    if (mKeyDown == false) {
                        mKeyDownY = event.getY();
                    }
                }
                mKeyDown = true;
                break;
            case MotionEvent.ACTION_UP:
                int lrcnum = 0;
                long pos = 0;
                // A tap while the empty-lyrics message is shown sends message 8 to mHandler.
                if (mLrcStateType == 22) {
                	mHandler.sendEmptyMessage(8);
                } else if (mLrcStateType == 1) {
                    mMoveY = 0;
                    // The seek target is the current row plus the lines dragged; if its time is
                    // below 0 or past the duration, the drag is dropped without seeking.
                    lrcnum = mLrcBuffer.getLrcRow(mPos) + mRegulateNum;
                    pos = mLrcBuffer.getLrcBodyTime(lrcnum);
                    mKeyDown = false;
                    invalidate();
                    try {
	                    if (pos < 0 || pos > MusicUtils.getDuration()) {
	                    	mRegulateNum = 0;
	                    	return false;
	                    } else { 
	                    	if (MusicUtils.sService != null) {
	                    		MusicUtils.sService.seek(pos);
	                    	}
                    	}
                    } catch (RemoteException e) {
						// Seek failed; keep the current position and its scroll offset.
						mRegulateNum = 0;
					}

                    // After a shifted seek, mLastPos is set to the target time so the scroll
                    // offset restarts from the new line.
                    if (mRegulateNum != 0) {
                        mRegulateNum = 0;
                        mLastPos = pos; 
                    }
                }
                break;
            default:
                break;
        }
        // Every touch is consumed, whatever the state.
        return true;
    }

  public float getOffset(){
	  return mLrcBuffer.getOffset();
  }

  /**
   * A single drawer serves every lyric line, so its texture and size are set again before each
   * draw.
   */
  VertexDrawer mVerDrawer = new VertexDrawer(-2.0f, null);
  private static StringBitmap.Config mConfigSmallFont;
  private static StringBitmap.Config mConfigColorBigFont;
  private static StringBitmap.Config mConfigColorSmallFont;
  private static StringBitmap.Config mConfigBigFont;
}
