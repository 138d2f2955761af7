/*
 * Checks texture loading, nine-patch stretching and the screen-to-GL mapping on a GLMainView built
 * over a plain Robolectric activity. surface() builds the view and runs one GpuStub frame before
 * the view is used. upload() posts the uploads with postRunnable and then runs another frame, so
 * they happen on the GL side as render code does them. The tests then read each texture's state
 * and size, a nine-patch's bitmap, and the plane coordinates that Draw3DCalculator gives for the
 * screen's corners and centre.
 */
package com.gartalin.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.gartalin.host.GpuStub;
import com.gartalin.music.R;
import com.gartalin.music.texture.PlaylistTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLDrawingTest
{
    private static GLMainView surface()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GLMainView view = new GLMainView(activity, null);
        GpuStub.frames(1);
        return view;
    }

    /** Uploads the textures on the GL side, as render code does. */
    private static void upload(final GLMainView view, final Texture... textures)
    {
        view.postRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                for (Texture t : textures) {
                    view.getTextureManager().uploadTexture(t);
                }
            }
        }, 0);
        // A delay of 0 only queues the runnable; this frame is what runs it. So the textures are
        // already uploaded when upload() returns.
        GpuStub.frames(1);
    }

    @Test
    public void textureTakesItsBitmapAndSizeFromItsLoadHook()
    {
        GLMainView view = surface();
        // PlaylistTexture keeps its size to itself; a selected row is widened by the indicator.
        Texture plain = new PlaylistTexture("Road", 0, 300, 40, false);
        Texture selected = new PlaylistTexture("Road", 1, 300, 40, true);
        // Building a texture loads nothing: it stays unloaded until upload() runs.
        assertEquals(Texture.STATE_UNLOADED, plain.getState());
        upload(view, plain, selected);

        // The expected width is built from the indicator drawable's own bitmap width, so the check
        // holds whatever size that resource has. For example, a 300 px row with a 20 px indicator
        // would give a selected width of 320.
        int indicator = BitmapFactory.decodeResource(view.getResources(),
                R.drawable.playlist_blue_indicator).getWidth();
        assertEquals(Texture.STATE_UPLOADED, plain.getState());
        assertEquals(300, plain.getWidth());
        assertEquals(40, plain.getHeight());
        assertEquals(300 + indicator, selected.getWidth());
        assertEquals(40, selected.getHeight());
    }

    @Test
    public void ninePatchTextureStretchesANinePatchToItsRectAndRefusesAPlainImage()
    {
        GLMainView view = surface();
        Texture patch = new NinePatchTexture(R.drawable.list_pressed_holo_light,
                new Rect(30, 0, 530, 90));
        // The bitmap takes the rect's size: 530 - 30 = 500 wide and 90 - 0 = 90 high.
        Bitmap bitmap = patch.load(view.uiContext());
        assertEquals(500, bitmap.getWidth());
        assertEquals(90, bitmap.getHeight());
        try {
            // sound_on is expected to be a plain image. Loading it must throw an
            // IllegalArgumentException whose message names the 9.png form, instead of returning a
            // bitmap.
            new NinePatchTexture(R.drawable.sound_on, new Rect(0, 0, 10, 10))
                    .load(view.uiContext());
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("9.png"));
        }
    }

    @Test
    public void draw3DCalculatorPutsTheScreenOnThePlaneSeenThroughThePerspective()
    {
        GLMainView view = surface();
        GLCanvas canvas = view.glCanvas();
        Draw3DCalculator calc = new Draw3DCalculator();
        // As BatchDrawer does: the canvas's fovy and surface, a plane at depth -2.
        calc.init(canvas.prespective().fovy, -2f, canvas.getSurfaceWidth(),
                canvas.getSurfaceHeight());
        // Worked numbers: at depth 2 with a 45 degree fovy, the visible half-height is 2 *
        // tan(22.5°) ≈ 0.8284. On an 800 x 480 surface the half-width is 0.8284 * 800 / 480 ≈
        // 1.3807. So screen x 0 maps to -1.3807 and x 800 to +1.3807. Screen y 0 maps to +0.8284
        // and y 480 to -0.8284, because GL's y points up. The centre (400, 240) maps to 0, 0.
        float halfH = (float) (2 * Math.tan(Math.toRadians(45) / 2));
        float halfW = halfH * 800 / 480;
        assertEquals(-2f, calc.getPlaneZ(), 0);
        assertEquals(-halfW, calc.xPos2GL(0), 1e-5);
        assertEquals(halfH, calc.yPos2GL(0), 1e-5);
        assertEquals(halfW, calc.xPos2GL(800), 1e-5);
        assertEquals(-halfH, calc.yPos2GL(480), 1e-5);
        assertEquals(0f, calc.xPos2GL(400), 1e-5);
        assertEquals(0f, calc.yPos2GL(240), 1e-5);
    }
}
