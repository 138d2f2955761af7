/*
 * Collects the per-surface state that views draw with. The renderer calls setContext from
 * onSurfaceChanged, which also hands the GL to GLBuffer and gives the canvas a new id. Views read
 * the GL, texture manager, projection and size while drawing. The frame loop resets alpha to 1
 * before each tree walk, and views may change it during the walk.
 */
package com.gartalin.opengl;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The drawing context of a surface: its GL, texture manager, projection, size and the global
 * alpha that the drawers apply. It exists before any GL context; setContext fills it on every
 * surface change.
 */
public class GLCanvas
{
    /**
     * Shared by all canvases and advanced under the class lock, so ids stay distinct across
     * surfaces. The first setContext on any canvas gives 1, the next gives 2.
     */
    private static int sNextId = 1;

    private GL11 mGL;
    private TextureManager mTextureManager;
    /**
     * Replaced by the surface's own Perspective object in setContext.
     */
    private Perspective mPerspective = new Perspective();
    private int mWidth;
    private int mHeight;
    private int mId;
    private float mAlpha = 1.0f;
    /**
     * Used only by draw2D, which clears its texture after each draw, so the canvas holds no
     * texture between calls.
     */
    private final VertexDrawer m2DDrawer = new VertexDrawer(-1.0f, null);

    public GLCanvas()
    {
    }

    public void setTextureManager(TextureManager tm)
    {
        mTextureManager = tm;
    }

    public void setContext(GL11 gl, TextureManager tm, Perspective perspective, int width, int height)
    {
        mGL = gl;
        mTextureManager = tm;
        mPerspective = perspective;
        mWidth = width;
        mHeight = height;
        synchronized (GLCanvas.class) {
            mId = sNextId++;
        }
        GLBuffer.setGL(gl);
    }

    public GL11 getGL()
    {
        return mGL;
    }

    public TextureManager getTextureManager()
    {
        return mTextureManager;
    }

    public Perspective prespective()
    {
        return mPerspective;
    }

    public int getSurfaceWidth()
    {
        return mWidth;
    }

    public int getSurfaceHeight()
    {
        return mHeight;
    }

    /** Changes on every setContext, so cached projections can tell a new surface. */
    public int id()
    {
        return mId;
    }

    public float getAlpha()
    {
        return mAlpha;
    }

    public void setAlpha(float alpha)
    {
        mAlpha = alpha;
    }

    /**
     * Draws the texture at its own size with its top-left at surface pixel (x, y), flat on the
     * screen and over what the depth buffer holds.
     */
    public void draw2D(Texture t, float x, float y)
    {
        m2DDrawer.setTexture(t);
        m2DDrawer.draw(this, x, y, VertexDrawer.FLAG_NO_DEPTH);
        // Drops the reference so the drawer does not keep the texture after the call.
        m2DDrawer.setTexture(null);
    }

    /** The GL state the frame loops set once per context (textures premultiplied). */
    static void initState(GL11 gl)
    {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        // GL_REPLACE takes the texel colour as it is, so the fragment gets no colour from the
        // vertex state.
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        // LEQUAL lets a later draw at the same depth pass, so equal-depth layers appear in drawing
        // order.
        gl.glDepthFunc(GL10.GL_LEQUAL);
        // This pairing suits premultiplied colour: the source is added unscaled and the
        // destination is scaled by 1 minus the source alpha. Blending itself is switched on per
        // frame by the frame loop.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
    }
}
