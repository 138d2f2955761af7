/*
 * Shows a fading date indicator for a given added day. initTimeSections turns the audio list into
 * a sorted array of distinct added days, a map from each day to its array position, and an equal
 * slot height. updateSelectedIndex looks a day up, prepares its IndexTimeIndicator, starts the
 * fade-in and schedules message 1 for 500 ms later; handleMessage turns that message into a
 * fade-out. onRender draws with alpha and scale taken from the animation value and requests frames
 * until it settles. mTimes and the indicator cache are static, so instances share them.
 */
package com.gartalin.music;

import android.os.Message;

import com.gartalin.data.MediaItem;
import com.gartalin.music.texture.IndexTimeIndicator;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.LayoutParam;
import com.gartalin.opengl.VertexDrawer;
import com.gartalin.util.LruCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class GLDataAddedView extends GLView implements MusicMainActivity.IMsgHandler{
    
        public static Long[] mTimes;
        private float mItemHeight = 0f;
        private WorkContext mWorkContext;
        private IndexTimeIndicator mIndexIndicator = null;
        public static String TAG = "Added Time View";
        private HashMap<Long,Integer> mAddedTimeIndexer;  //key: the audio's added time, value: the audio's index
        private HashMap<Long,Integer> mTimeToAryIndex;//key: the audio's added time, value: index in mTimes[]
        private VertexDrawer mIndexIndicatorDrawer;

        private int mSelectedIndex;
        public MusicMainActivity.MyHandler mHandler = null;
        private int mHeight;
        /**
         * Holds up to 40 indicators keyed by added day; being static, it outlives any single view.
         */
        private static LruCache<Long, IndexTimeIndicator> mIndicatorCache = new LruCache<Long, IndexTimeIndicator>(40);
        
        public GLDataAddedView(WorkContext context, GLContext glContext, int flag) {
            super(glContext, flag);
            mWorkContext = context;
            mIndexIndicatorDrawer = new VertexDrawer(-2.0f, null);
            mIndexIndicatorDrawer.setDrawSize(Config.MUSICS_TIMER_INDICATOR_WIDTH, Config.MUSICS_TIMER_INDICATOR_HEIGHT);
            mSelectedIndex = 0;
            // Registering routes the activity handler's messages, including the delayed message 1,
            // to handleMessage.
            mHandler = (MusicMainActivity.MyHandler) mWorkContext.mActivity.getWorkContext().mHandler;
            mHandler.installHandler(this);
        }
        
        public void initTimeSections(ArrayList<MediaItem> audios) {
            Long time;
            
            //initialize data for mAddedTimeIndexer
            if (mAddedTimeIndexer != null) {
                mAddedTimeIndexer.clear();
            }
            mAddedTimeIndexer = new HashMap<Long, Integer>();
            // Walking backwards lets lower indexes overwrite higher ones: days [a, a, b] give a→0
            // and b→2.
            for (int i = audios.size() - 1; i >= 0; i--){ //to keep the index of the first with same added days
                time = audios.get(i).getDateAddedDay();
                mAddedTimeIndexer.put(time, i);
            }
            
            //got and sort all time to temp array
            Set<Long> times = mAddedTimeIndexer.keySet();
            Iterator<Long> iterator = times.iterator();
            ArrayList<Long> timeAry = new ArrayList<Long>();
            while (iterator.hasNext()) {
                timeAry.add(iterator.next());
            }
            Collections.sort(timeAry);
            
            //initialize time section
            mTimes = new Long[timeAry.size()];
            timeAry.toArray(mTimes);
            
            //initialize data for mTimeToAryIndex
            if (mTimeToAryIndex != null) {
                mTimeToAryIndex.clear();
            }
            mTimeToAryIndex = new HashMap<Long, Integer>();
            for (int i = 0; i < mTimes.length; i++) {
                mTimeToAryIndex.put(mTimes[i], i);
            }
            
            // Splits the surface height minus the action bar into one slot per day. With no audios
            // the divisor is zero, so the float result is infinite or NaN.
            mItemHeight = (float) (glContext().glCanvas().getSurfaceHeight() - mWorkContext.mMusicActionBar.getHeight()) / mTimes.length;
        }
        
        public void updateSelectedIndex(long time) {
            setVisibility(true);
            // An unknown day still makes the view visible but leaves the indicator and the timer
            // unchanged.
            if (mTimeToAryIndex != null && mTimeToAryIndex.get(time) != null) {
                mSelectedIndex = mTimeToAryIndex.get(time);
                updateIndicator(mSelectedIndex);
                // Replacing the pending message postpones the fade-out until 500 ms after the last
                // update.
                mHandler.removeMessages(1); 
                //drop a pending fade-out message before scheduling a new one
                mHandler.sendEmptyMessageDelayed(1, 500);   
            }
        }
        
        @Override
        protected void onLayout(boolean changed) {
            mHeight = glContext().glCanvas().getSurfaceHeight();
            if (mTimes == null) return;
            mItemHeight = (float) (glContext().glCanvas().getSurfaceHeight() - mWorkContext.mMusicActionBar.getHeight()) / mTimes.length;
        }
        private void updateIndicator(final int postionInList) {
            // A new indicator is built and cached on a cache miss, or when mItemHeight is not
            // positive; NaN fails this test too. A cached indicator whose mHeight is 0 is replaced
            // for this use without updating the cache.
            if ((mIndicatorCache.get(mTimes[postionInList]) == null) || !(mItemHeight > 0.000001)) {
                mIndexIndicator = new IndexTimeIndicator(Config.MUSICS_TIMER_INDICATOR_WIDTH, Config.MUSICS_TIMER_INDICATOR_HEIGHT, (mTimes[postionInList]), mWorkContext.mActivity);
                mIndicatorCache.put(mTimes[postionInList], mIndexIndicator);
            } else {
                mIndexIndicator = mIndicatorCache.get(mTimes[postionInList]);
                if (mIndexIndicator.mHeight == 0) {
                    mIndexIndicator = new IndexTimeIndicator(Config.MUSICS_TIMER_INDICATOR_WIDTH, Config.MUSICS_TIMER_INDICATOR_HEIGHT, (mTimes[postionInList]), mWorkContext.mActivity);
                }
            }
            mIndexIndicator.resetFadeInAnimate();
            mIndexIndicatorDrawer.setTexture(mIndexIndicator);
        }
        @Override
        protected void onRender(GLCanvas canvas, int left, int top) {
            // Values of 0.003 or less draw nothing and request no frame, which ends the loop after
            // a fade-out.
            if (mIndexIndicator != null && mIndexIndicator.getShowAnim().getCurValue() > 0.003f) {
                IndexTimeIndicator indicator = mIndexIndicator;
                float ratio = indicator.getShowAnim().getCurValue();
                float old_alpha = canvas.getAlpha();
                canvas.setAlpha(ratio);
                float scale = 1.0f;
                float indicatorSplit = 0.7f;
                // Scale rises from 0.8 at ratio 0 to 1.1 at ratio 0.7, then settles to 1.0 at
                // ratio 1. For example, 0.35 gives 0.95 and 0.85 gives 1.05.
                if (ratio < indicatorSplit) {
                    scale = 0.8f + 0.3f * ratio / indicatorSplit ;
                } else {
                    scale = 1.0f + 0.1f*(1 - ratio) / (1 - indicatorSplit) ;
                }
         
                // Centres the indicator in a 53-unit span below top, then clamps it so it neither
                // passes mHeight nor rises above top.
                float tmpTop = top + (53 - Config.MUSICS_TIMER_INDICATOR_HEIGHT) / 2;
                if (tmpTop + Config.MUSICS_TIMER_INDICATOR_HEIGHT > mHeight) {
                    tmpTop = mHeight - Config.MUSICS_TIMER_INDICATOR_HEIGHT;
                }
                if (tmpTop < top) {
                    tmpTop = top;
                }
                
                // scale around an anchor point inside the indicator
                float rotateXValue = 0.5f;
                float rotateYValue = 0.6f;
                // The indicator sits left of the view's left edge, with a gap of 5.
                float moveX = left-Config.MUSICS_TIMER_INDICATOR_WIDTH-5;
                float moveY = tmpTop;
                float drawWidth = Config.MUSICS_TIMER_INDICATOR_WIDTH;
                float drawHeight = Config.MUSICS_TIMER_INDICATOR_HEIGHT;

                float drawRX = drawWidth * rotateXValue;
                float drawRY = drawHeight * rotateYValue;
                // Scaling keeps the anchor at 50% width and 60% height fixed. With width 100 and
                // scale 0.8, the origin moves right by 50 - 40 = 10.
                if (scale != 1.0f) {
                    moveX = (moveX + drawRX) - drawWidth * rotateXValue * scale;
                    moveY = (moveY + drawRY) - drawHeight * rotateYValue * scale;
                    drawWidth *= scale;
                    drawHeight *= scale;
                }
                mIndexIndicatorDrawer.setDrawSize(drawWidth, drawHeight);
                mIndexIndicatorDrawer.draw(canvas, moveX, moveY, VertexDrawer.FLAG_NO_DEPTH);

                canvas.setAlpha( old_alpha);
                
                if (ratio != indicator.getShowAnim().getFinalValue())
                    glContext().requestRenderDelay(0);
            }
        }
        @Override
        protected void onGetLayoutParam(LayoutParam param) {
            param.setFullSize();
        }
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
            case 1:
                // Message 1 starts the fade-out; onRender keeps drawing until the value drops to
                // 0.003 or below.
                if (mIndexIndicator != null) {                               
                    mIndexIndicator.resetFadeOutAnimate();
                }
                break;
            default:
                break;
            }
        }
    
}
