/*
 * Exercises GLMainView's GL-side work with frames run by hand: the layout of views added to the
 * root, delayed runnables, touch delivery to overlapping views, and the alpha used while a
 * MusicAnimateView fades. setUp builds the view on a fresh activity and runs one GpuStub frame.
 * later() moves the main looper's clock forward so delayed work falls due. Each GpuStub.frames(1)
 * call is the point where GL-side runnables, layout and rendering happen. The assertions read what
 * ran by the end of each frame.
 */
package com.gartalin.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.gartalin.host.GpuStub;
import com.gartalin.music.GLVolumeView;
import com.gartalin.music.MusicAnimateView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GLMainViewTest
{
    private Activity mActivity;
    private GLMainView mView;

    @Before
    public void setUp()
    {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mView = new GLMainView(mActivity, null);
        GpuStub.frames(1);
    }

    private static void later(long ms)
    {
        // Advances the paused main looper's clock by ms and runs what falls due on the way. It
        // runs no frame itself, so GL-side work still waits for the next GpuStub.frames call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void tap(int x, int y)
    {
        long t = SystemClock.uptimeMillis();
        // Down and up share the down time t and are 50 ms apart, which is short enough to count as
        // a tap rather than a long press.
        mView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mView.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void viewAddedToTheRootIsLaidOutToTheSurfaceOnTheNextFrame()
    {
        BackgroundView background = new BackgroundView(mView, null);
        mView.glRootView().addView(background, -101);
        // Until the next frame the added view is not laid out, so its width is 0. After one frame
        // it is expected to fill the 800 x 480 surface.
        assertEquals(0, background.getWidth());
        GpuStub.frames(1);
        assertEquals(800, background.getWidth());
        assertEquals(480, background.getHeight());
    }

    @Test
    public void delayedRunnablesRunInTimeOrderOnTheGLSide()
    {
        final List<String> ran = new ArrayList<String>();
        // The runnables are posted in reverse order of their delays (300, 100, 0), so running them
        // in posting order would fail. Each delay is parsed from the text after the colon; for
        // example, "b:100" gives 100.
        for (final String name : new String[] {"c:300", "b:100", "a:0"}) {
            mView.postRunnable(new Runnable()
            {
                @Override
                public void run()
                {
                    // " off GL" is appended when runInGLThread() is false, so the expected strings
                    // also prove that each runnable ran on the GL side.
                    ran.add(name + (mView.runInGLThread() ? "" : " off GL"));
                }
            }, Long.parseLong(name.substring(2)));
        }
        // Only the 0 ms runnable is due at the first frame. The 100 ms one is due after 100 ms,
        // and the last after 200 more, 300 in total.
        GpuStub.frames(1);
        assertEquals("[a:0]", ran.toString());
        later(100);
        GpuStub.frames(1);
        assertEquals("[a:0, b:100]", ran.toString());
        later(200);
        GpuStub.frames(1);
        assertEquals("[a:0, b:100, c:300]", ran.toString());
    }

    @Test
    public void touchReachesTheTopmostVisibleViewUnderItAndNotAHiddenOne()
    {
        // The volume view's two mute buttons share one spot; the later-added (topmost) one is
        // hidden while sound is on.
        AudioManager audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        GLVolumeView volume = new GLVolumeView(mView, mActivity);
        volume.createSubViews();
        mView.glRootView().addView(volume);
        // The view is placed at left 100 and top 50, 300 wide and 60 high. So (120, 70) lies 20 px
        // inside it, and (20, 70) lies to its left, outside it.
        volume.layoutWH(100, 50, 300, 60);
        GpuStub.frames(1);

        // The first tap must silence the ringer. The second tap must turn sound back on, because
        // the other button is showing by then. A tap outside the view must change nothing.
        tap(120, 70);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        tap(120, 70);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        tap(20, 70);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        volume.unregisterReceiver();
    }

    @Test
    public void musicAnimateViewFadesEndAtTheAlphaTheyName()
    {
        final List<Float> alphas = new ArrayList<Float>();
        MusicAnimateView animated = new MusicAnimateView(mView, 7);
        animated.addView(new GLView(mView, 7)
        {
            @Override
            protected void onRender(GLCanvas canvas, int left, int top)
            {
                alphas.add(canvas.getAlpha());
            }
        });
        mView.glRootView().addView(animated);

        // Fade-out over 200 ms: frames at 0, 100 and 200 ms must render alpha 1, then a value
        // strictly between 0 and 1, then exactly 0. The zero tolerance checks that the fade ends
        // on the alpha its name gives, not merely near it.
        animated.startAnimation(new MusicAnimateView.FadeOutAnimation(
                SystemClock.elapsedRealtime(), 200), null);
        GpuStub.frames(1);
        later(100);
        GpuStub.frames(1);
        later(100);
        GpuStub.frames(1);
        assertEquals(1f, alphas.get(0), 0);
        assertTrue(alphas.get(1) > 0 && alphas.get(1) < 1);
        assertEquals(0f, alphas.get(2), 0);

        alphas.clear();
        // Fade-in over 200 ms: a frame at the start must render 0 and a frame at the end must
        // render exactly 1.
        animated.startAnimation(new MusicAnimateView.FadeInAnimation(
                SystemClock.elapsedRealtime(), 200), null);
        GpuStub.frames(1);
        later(200);
        GpuStub.frames(1);
        assertEquals(0f, alphas.get(0), 0);
        assertEquals(1f, alphas.get(1), 0);
    }
}
