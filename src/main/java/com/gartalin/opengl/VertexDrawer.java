/*
 * Each draw turns the pixel rectangle into GL units with Draw3DCalculator for the drawer's depth
 * and the surface size, builds a quad centred on the origin, then moves it to the rectangle's
 * centre and rotates it there. The GL state it changes for alpha, the depth test and the matrix is
 * set back after the draw, while blending is left enabled. The vertex and texture buffers are made
 * on the first draw and reused.
 */
package com.gartalin.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Draws one texture as a quad given in surface pixels (top-left origin, y down) on the plane at
 * depth z, sized so that it looks the same at any depth, optionally rotated about its centre.
 * It binds the texture itself and draws nothing until the texture is uploaded.
 */
public class VertexDrawer
{
    /** Draw without the depth test, over whatever was drawn before. */
    public static final int FLAG_NO_DEPTH = 4;

    /**
     * Strip order (0,0), (0,1), (1,0), (1,1) matches the vertex order top-left, bottom-left,
     * top-right, bottom-right, so the texture's top row lands on the quad's top edge.
     */
    private static final float[] TEX_COORDS = {0, 0, 0, 1, 1, 0, 1, 1};

    private float mZ;
    private Texture mTexture;
    /**
     * Negative means unset; draw then uses the texture's own width and height.
     */
    private float mDrawWidth = -1;
    private float mDrawHeight = -1;
    private float mRotateX;
    private float mRotateY;
    private float mRotateZ;
    private final Draw3DCalculator mCalculator = new Draw3DCalculator();
    /**
     * Reused on every draw, so no array is made per frame.
     */
    private final float[] mVertices = new float[12];
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTexBuffer;

    public VertexDrawer(float z, Texture texture)
    {
        mZ = z;
        mTexture = texture;
    }

    public void setTexture(Texture texture)
    {
        mTexture = texture;
    }

    public Texture getTexture()
    {
        return mTexture;
    }

    public void setDrawSize(float width, float height)
    {
        mDrawWidth = width;
        mDrawHeight = height;
    }

    public void setZ(float z)
    {
        mZ = z;
    }

    public void setRotate(float rx, float ry, float rz)
    {
        mRotateX = rx;
        mRotateY = ry;
        mRotateZ = rz;
    }

    public void draw(GLCanvas canvas, float x, float y, int flags)
    {
        Texture t = mTexture;
        GL11 gl = canvas.getGL();
        TextureManager tm = canvas.getTextureManager();
        // bind also queues the load, so a texture not yet uploaded draws nothing this frame and
        // appears in a later one.
        if (t == null || gl == null || tm == null || !tm.bind(t)) {
            return;
        }
        float w = mDrawWidth >= 0 ? mDrawWidth : t.getWidth();
        float h = mDrawHeight >= 0 ? mDrawHeight : t.getHeight();
        // Recomputed on each draw because the depth and the surface size can change between draws.
        mCalculator.init(canvas.prespective().fovy, mZ, canvas.getSurfaceWidth(),
                canvas.getSurfaceHeight());
        float left = mCalculator.xPos2GL(x);
        float top = mCalculator.yPos2GL(y);
        float right = mCalculator.xPos2GL(x + w);
        float bottom = mCalculator.yPos2GL(y + h);
        float cx = (left + right) / 2;
        float cy = (top + bottom) / 2;
        float hw = (right - left) / 2;
        // GL y grows upward while pixel y grows down, so top is above bottom and hh is positive.
        float hh = (top - bottom) / 2;
        float[] v = mVertices;
        // The vertices surround the origin so that rotation turns the quad about its centre;
        // glTranslatef then moves it into place.
        v[0] = -hw; v[1] = hh; v[2] = 0;
        v[3] = -hw; v[4] = -hh; v[5] = 0;
        v[6] = hw; v[7] = hh; v[8] = 0;
        v[9] = hw; v[10] = -hh; v[11] = 0;
        if (mVertexBuffer == null) {
            // Direct buffers in native order, as the GL pointer calls need: 12 floats of 4 bytes
            // for the vertices and 8 for the texture coordinates.
            mVertexBuffer = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mTexBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mTexBuffer.put(TEX_COORDS).position(0);
        }
        mVertexBuffer.clear();
        mVertexBuffer.put(v).position(0);

        float alpha = canvas.getAlpha();
        // An alpha below 0 or equal to 1 draws the texture as it is. In between, MODULATE
        // multiplies every channel by alpha, which matches the premultiplied blend below.
        boolean blendAlpha = alpha >= 0 && alpha < 1;
        if (blendAlpha) {
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
            gl.glColor4f(alpha, alpha, alpha, alpha);
        }
        if ((flags & FLAG_NO_DEPTH) != 0) {
            gl.glDisable(GL10.GL_DEPTH_TEST);
        }
        gl.glEnable(GL10.GL_BLEND);
        // ONE and ONE_MINUS_SRC_ALPHA treat the texture colour as already multiplied by its alpha.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glPushMatrix();
        gl.glTranslatef(cx, cy, mZ);
        // Rotations apply about X, then Y, then Z, around the quad's centre; a zero angle skips
        // its call.
        if (mRotateX != 0) {
            gl.glRotatef(mRotateX, 1, 0, 0);
        }
        if (mRotateY != 0) {
            gl.glRotatef(mRotateY, 0, 1, 0);
        }
        if (mRotateZ != 0) {
            gl.glRotatef(mRotateZ, 0, 0, 1);
        }
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glPopMatrix();
        // The depth test is turned back on only when this call turned it off.
        if ((flags & FLAG_NO_DEPTH) != 0) {
            gl.glEnable(GL10.GL_DEPTH_TEST);
        }
        if (blendAlpha) {
            // Back to REPLACE and white, so later draws are not tinted by this alpha.
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
            gl.glColor4f(1, 1, 1, 1);
        }
    }
}
