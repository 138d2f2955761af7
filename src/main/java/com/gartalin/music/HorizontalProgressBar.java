/*
 * Draws a playback progress bar in GL and turns touches on it into seeks. changeProgress stores
 * the played fraction, clamped to 0..1, and onRender splits the bar width by that fraction into a
 * lit part and a grey remainder, using the size that setPosition stored. While a finger moves, its
 * x position overwrites the fraction. On lift the view seeks the player and posts message 9876 to
 * the work context's handler so the shown time catches up.
 */
package com.gartalin.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.MotionEvent;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.opengl.BitmapTexture;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.VertexDrawer;

/**
 * The now-playing progress bar: a thin bar at the top of its (taller) touch box, lit up to the
 * played part. A touch moves the mark with the finger and seeks there when lifted.
 */
public class HorizontalProgressBar extends GLView {
    /**
     * Each drawer stretches a one-pixel colour texture over the size set just before it draws.
     */
    private final VertexDrawer mPlayedDrawer = new VertexDrawer(-0.3F, colorTexture(0xff33b5e5));
    private final VertexDrawer mRestDrawer = new VertexDrawer(-0.3F, colorTexture(0xff555555));
    private int mBarWidth;
    private int mBarHeight;
    private float mProgress;
    private long mDuration;
    private final Context mContext;

    public HorizontalProgressBar(GLContext glContext, Context context) {
        super(glContext, 7);
        mContext = context;
    }

    public void changeProgress(long position, long duration) {
        mDuration = duration;
        // A zero or negative duration shows an empty bar instead of dividing by zero; position
        // 30000 of duration 120000 gives 0.25.
        mProgress = duration > 0 ? Math.min(1f, Math.max(0f, (float) position / duration)) : 0f;
    }

    /** The drawn bar; the callers place it at the top-left corner of this view's layout box. */
    public void setPosition(int x, int y, int width, int height) {
        mBarWidth = width;
        mBarHeight = height;
    }

    @Override
    protected void onRender(GLCanvas canvas, int left, int top) {
        // The lit width is truncated to whole pixels: width 300 at 0.25 gives 75 lit and 225 grey.
        // The two checks below skip a zero-width part at 0 or at 1.
        int played = (int) (mBarWidth * mProgress);
        if (played > 0) {
            mPlayedDrawer.setDrawSize(played, mBarHeight);
            mPlayedDrawer.draw(canvas, left, top, 0);
        }
        if (played < mBarWidth) {
            mRestDrawer.setDrawSize(mBarWidth - played, mBarHeight);
            mRestDrawer.draw(canvas, left + played, top, 0);
        }
    }

    @Override
    protected boolean onTouchEvent(MotionEvent event) {
        // Without a laid-out bar or a known duration the touch is not consumed, so it passes on to
        // other views.
        if (mBarWidth <= 0 || mDuration <= 0) {
            return false;
        }
        // A finger beyond either end clamps to 0 or 1. The seek on lift scales by the duration
        // MusicUtils reports at that moment.
        mProgress = Math.min(1f, Math.max(0f, event.getX() / mBarWidth));
        if (event.getAction() == MotionEvent.ACTION_UP) {
            MusicUtils.seekTo((long) (MusicUtils.getDuration() * mProgress));
            // One progress tick shows the new time, also while paused, when no tick runs.
            Handler handler = ((MusicMainActivity) mContext).getWorkContext().mHandler;
            // Removing first keeps at most one 9876 message pending.
            handler.removeMessages(9876);
            handler.sendEmptyMessage(9876);
        }
        invalidate();
        return true;
    }

    private static BitmapTexture colorTexture(final int color) {
        return new BitmapTexture() {
            @Override
            public Bitmap loadBitmap(Context context) {
                Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                b.eraseColor(color);
                return b;
            }
        };
    }
}
