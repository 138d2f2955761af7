/*
 * Runs the live wallpaper engine through WallpaperRunner and checks its size, when it animates,
 * its tilt, its scrolling, the preview command and its shutdown. It does this by reading the
 * engine's private fields and the EglStub swap counter. A redraw is detected by taking
 * EglStub.swaps() before an action and comparing it afterwards, with waitMs giving the render side
 * time to present a frame. Each test starts its own runner. removeWallpaper removes the runner
 * after the test even when an assertion failed, so one test's engine and threads do not run on
 * into the next.
 */
package com.gartalin.music.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.gartalin.host.App;
import com.gartalin.host.EglStub;
import com.gartalin.host.WallpaperRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The live wallpaper's jobs (jobs.md §11), each from the start the wallpaper runner makes. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperJobsTest
{
    private WallpaperRunner mRunner;

    @After
    public void removeWallpaper()
    {
        // mRunner is still null when WallpaperRunner.start threw, and then there is nothing to
        // remove.
        if (mRunner != null) {
            mRunner.remove();
        }
    }

    @Test
    public void drawnAsWallpaperOnTheHomeScreenSurface()
    {
        int before = EglStub.swaps();
        mRunner = WallpaperRunner.start(false);
        mRunner.waitMs(200);
        assertEquals(WallpaperRunner.WIDTH, mRunner.engineField("mWinWidth"));
        assertEquals(WallpaperRunner.HEIGHT, mRunner.engineField("mWinHeight"));
        assertTrue(EglStub.swaps() > before);
    }

    @Test
    public void animatesOnlyWhileMusicPlaysAndVisible()
    {
        mRunner = WallpaperRunner.start(false);
        // Animation needs both playback and visibility. The test switches each one off in turn and
        // expects either one to stop it.
        assertFalse(mRunner.animating());
        mRunner.play();
        assertTrue(mRunner.animating());
        mRunner.visible(false);
        assertFalse(mRunner.animating());
        mRunner.visible(true);
        assertTrue(mRunner.animating());
        mRunner.pause();
        // the capture reader has ended before its capture is released
        Object view = App.field(mRunner.engineField("mGLMusicView"), "mAudioVisualizer");
        assertFalse(((Thread) App.field(App.field(view, "mVisualizer"), "mCaptureThread")).isAlive());
        assertFalse(mRunner.animating());
        // a landscape tablet's home screen: more room than the 80 bands fill
        mRunner.remove();
        mRunner = WallpaperRunner.start(false, 1920, 1080);
        mRunner.play();
        assertTrue(mRunner.animating());
    }

    @Test
    public void swipeTiltsAndSwingsBackOnRelease()
    {
        mRunner = WallpaperRunner.start(false);
        mRunner.touch("down", 100, 1000);
        mRunner.touch("move", 640, 1000);
        // Worked case: the finger moves 540 px across, from x 100 to x 640. The tilt is read while
        // the finger is still down and must be 90 degrees.
        assertEquals(90f, mRunner.angle(), 0.01f);
        mRunner.touch("up", 640, 1000);
        mRunner.waitMs(50);
        // 50 ms after the release the angle must lie strictly between 0 and 90, so the swing back
        // takes time rather than jumping. After 200 ms more it must be exactly 0, with no
        // tolerance.
        assertTrue(mRunner.angle() > 0 && mRunner.angle() < 90);
        mRunner.waitMs(200);
        assertEquals(0f, mRunner.angle(), 0f);
    }

    @Test
    public void pageScrollMovesTheBackgroundAndRedraws()
    {
        mRunner = WallpaperRunner.start(false);
        mRunner.waitMs(200);
        int before = EglStub.swaps();
        // An x offset of -540 is expected to come back unchanged as the background's x position.
        mRunner.offset(-540, 0);
        mRunner.waitMs(100);
        assertEquals(-540, mRunner.backgroundX());
        assertTrue(EglStub.swaps() > before);
    }

    @Test
    public void previewCommandCyclesTheChoiceAndRedraws()
    {
        mRunner = WallpaperRunner.start(true);
        mRunner.waitMs(200);
        int before = EglStub.swaps();
        // One tap command must leave mChoose at 1 and also cause a redraw.
        mRunner.command("android.wallpaper.tap");
        mRunner.waitMs(100);
        assertEquals(1, mRunner.engineField("mChoose"));
        assertTrue(EglStub.swaps() > before);
    }

    @Test
    public void stopsWhenTheServiceIsLostAndEndsWhenRemoved()
    {
        mRunner = WallpaperRunner.start(false);
        mRunner.play();
        mRunner.serviceLost();
        assertFalse(mRunner.animating());
        mRunner.remove();
        // After removal no service connection may remain bound. The swap count is taken at that
        // point, so any frame drawn in the next 100 ms would show up as a difference.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        int after = EglStub.swaps();
        mRunner.waitMs(100);
        assertEquals(after, EglStub.swaps());
    }
}
