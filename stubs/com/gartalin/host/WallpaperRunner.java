// Stands in for Android's wallpaper host (the system's wallpaper service and the launcher over
// it) for the live wallpaper: it creates GLMusicWallpaperService, makes its engine, attaches it
// with a home screen's surface (1080 x 1920; the launcher wants a background two pages wide),
// shows it, and then delivers a user's actions read one a line:
//   touch down|move|up X Y     a finger on the home screen
//   offset XPIXELS YPIXELS     the launcher scrolled its pages to this wallpaper offset
//   command NAME               a wallpaper command (e.g. android.wallpaper.tap)
//   visible true|false         the home screen shown or covered
//   play | pause               the music player plays all songs / pauses
//   service-lost               the playback service's process dies
//   wait MS                    time passes
//   quit                       the wallpaper is removed
// After each it prints whether the visualizer animates, its angle, the background's offset and
// the frames shown so far. -Dgartalin.wallpaper.preview=true starts it in the chooser's preview.
package com.gartalin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.music.wallpaper.GLMusicWallpaperService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

public class WallpaperRunner
{
    public static final int WIDTH = 1080;
    public static final int HEIGHT = 1920;

    private final ServiceController<GLMusicWallpaperService> mController;
    private final WallpaperService.Engine mEngine;
    private final SurfaceHolder mHolder;
    private long mDownTime;
    private boolean mRemoved;

    public static void run(BufferedReader in, PrintStream out) throws IOException
    {
        WallpaperRunner runner = start(Boolean.getBoolean("gartalin.wallpaper.preview"));
        out.println(runner.status());
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
            case "touch":
                runner.touch(w[1], Float.parseFloat(w[2]), Float.parseFloat(w[3]));
                break;
            case "offset":
                runner.offset(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                break;
            case "command":
                runner.command(w[1]);
                break;
            case "visible":
                runner.visible(Boolean.parseBoolean(w[1]));
                break;
            case "play":
                runner.play();
                break;
            case "pause":
                runner.pause();
                break;
            case "service-lost":
                runner.serviceLost();
                break;
            case "wait":
                runner.waitMs(Long.parseLong(w[1]));
                break;
            case "quit":
                runner.remove();
                out.println(runner.status());
                return;
            default:
                out.println("unknown: " + line);
                continue;
            }
            out.println(runner.status());
        }
        runner.remove();
    }

    /**
     * Puts the songs into the media provider, then attaches and shows the wallpaper as the
     * system does, on the home screen or in the chooser's preview.
     */
    public static WallpaperRunner start(boolean preview)
    {
        return start(preview, WIDTH, HEIGHT);
    }

    /** The same on a home screen of another size. */
    public static WallpaperRunner start(boolean preview, int width, int height)
    {
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        Songs.scan(RuntimeEnvironment.getApplication());
        return new WallpaperRunner(preview, width, height);
    }

    private WallpaperRunner(boolean preview, int width, int height)
    {
        mController = Robolectric.buildService(GLMusicWallpaperService.class).create();
        mEngine = mController.get().onCreateEngine();
        ShadowWallpaperEngine attach = Shadow.extract(mEngine);
        attach.mPreview = preview;
        attach.mDesiredWidth = 2 * width;
        attach.mDesiredHeight = height;
        mHolder = mEngine.getSurfaceHolder();
        mHolder.getSurfaceFrame().set(0, 0, width, height);
        mEngine.onCreate(mHolder);
        mEngine.onSurfaceCreated(mHolder);
        mEngine.onSurfaceChanged(mHolder, PixelFormat.RGB_565, width, height);
        mEngine.onVisibilityChanged(true);
        idle();
    }

    public void touch(String action, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        int code = action.equals("down") ? MotionEvent.ACTION_DOWN
                : action.equals("up") ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
        if (code == MotionEvent.ACTION_DOWN) {
            mDownTime = now;
        }
        MotionEvent event = MotionEvent.obtain(mDownTime, now, code, x, y, 0);
        mEngine.onTouchEvent(event);
        event.recycle();
        idle();
    }

    /** A launcher page scroll; xOffset goes 0..1 over a background wider than the screen. */
    public void offset(int xPixels, int yPixels)
    {
        float xOffset = -xPixels / (float) (2 * WIDTH - WIDTH);
        mEngine.onOffsetsChanged(xOffset, 0, 0.5f, 0, xPixels, yPixels);
        idle();
    }

    public void command(String action)
    {
        mEngine.onCommand(action, WIDTH / 2, HEIGHT / 2, 0, null, false);
        idle();
    }

    public void visible(boolean visible)
    {
        mEngine.onVisibilityChanged(visible);
        idle();
    }

    /** The user plays all songs in the player. */
    public void play()
    {
        Application app = RuntimeEnvironment.getApplication();
        List<Long> ids = new ArrayList<Long>();
        try (Cursor c = app.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID }, null, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        long[] list = new long[ids.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = ids.get(i);
        }
        MusicUtils.playAll(app, list, 0, 0);
        idle();
    }

    public void pause()
    {
        try {
            MusicUtils.sService.pause();
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    /** The system tells every connection to the playback service that its process died. */
    public void serviceLost()
    {
        App.serviceLost();
        idle();
    }

    /** Lets time pass on the main thread's clock and for the GL thread. */
    public void waitMs(long ms)
    {
        for (long left = ms; left > 0; left -= 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, left)));
            sleep(Math.min(10, left));
        }
    }

    /** The wallpaper is removed: hidden, its surface and engine destroyed, the service ended. */
    public void remove()
    {
        if (mRemoved) {
            return;
        }
        mRemoved = true;
        mEngine.onVisibilityChanged(false);
        mEngine.onSurfaceDestroyed(mHolder);
        mEngine.onDestroy();
        mController.destroy();
        idle();
    }

    /**
     * Whether frames keep coming without anything asking for them. Frames already asked for (a
     * texture upload, the last frame after stopping) are let through first, for up to a second.
     */
    public boolean animating()
    {
        int before = EglStub.swaps();
        for (int i = 0; i < 10; i++) {
            sleep(100);
            if (EglStub.swaps() - before < 2) {
                break;
            }
            before = EglStub.swaps();
        }
        before = EglStub.swaps();
        sleep(300);
        return EglStub.swaps() - before >= 4;
    }

    public float angle()
    {
        return (Float) App.field(mEngine, "mAngle");
    }

    /** The offset the wallpaper's background is drawn at. */
    public int backgroundX()
    {
        Object view = App.field(mEngine, "mGLMusicView");
        return view == null ? 0 : (Integer) App.field(App.field(view, "mGLBackgrounView"), "mXPos");
    }

    public Object engineField(String name)
    {
        return App.field(mEngine, name);
    }

    public String status()
    {
        return "animating " + animating() + ", angle " + angle() + ", background x "
                + backgroundX() + ", frames " + EglStub.swaps();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
