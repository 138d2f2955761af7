/*
 * Draws a batch of screen-space rectangles as GL triangles on a plane at depth z. fillRects maps
 * each Rect through Draw3DCalculator and writes six vertices per rect into a reused array. For bar
 * batches it also writes matching texture coordinates. It then draws either textured, optionally
 * modulated by per-vertex colors and rotated, or in one flat color. The batch size is fixed on the
 * first fillRects call, so setEnableHorrizalMaxCount and setEnableTextureMaxHeight should be set
 * before it.
 */
package com.gartalin.music.musicvis;

import android.graphics.Color;
import android.graphics.Rect;

import com.gartalin.opengl.BitmapTexture;
import com.gartalin.opengl.Draw3DCalculator;
import com.gartalin.opengl.GLBuffer;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.Perspective;
import com.gartalin.opengl.TextureManager;
import com.gartalin.util.Utils;

import javax.microedition.khronos.opengles.GL11;

public final class BatchDrawer {
    final Draw3DCalculator mDraw3DCalculator = new Draw3DCalculator();

    private final GLBuffer.FloatBuffer mFillRectsVertexBuffer = new GLBuffer.FloatBuffer();

    private float[] mFillRectsVertexArray = null;

    private float[] mCoorArray = null;
    private int mEnableHorrizalMaxCount;
    private float mEnableTextureMaxHeight;

    /**
     * MIN_VALUE marks the batch as not yet sized; the first fillRects replaces it and it is never
     * changed afterwards.
     */
    private int mBand = Integer.MIN_VALUE;

    /**
     * Compared with canvas.id() so the calculator is re-initialised when a different canvas is
     * drawn to.
     */
    private int mCanvasId = -1;

    private float mAngle = 0.0f;

    public void reInitCalculator(GLCanvas canvas) {
        Perspective prespective = canvas.prespective();
        int w = canvas.getSurfaceWidth();
        int h = canvas.getSurfaceHeight();
        // Keeps the current plane z and refreshes only the field of view and surface size, e.g.
        // after the surface is resized.
        mDraw3DCalculator.init(prespective.fovy, mDraw3DCalculator.getPlaneZ(), w, h);
    }

    /**
     * @param maxCount
     */
    public void setEnableHorrizalMaxCount(int maxCount) {
        // 0 means the first fillRects sizes the batch from rects.length.
        mEnableHorrizalMaxCount = maxCount;
    }

    public void setEnableTextureMaxHeight(int height) {
        // Bar height in pixels that maps to the full texture height; a 100 px bar with 400 here
        // gives heightRatio 0.25, so only that share of the texture is shown instead of stretching
        // it.
        mEnableTextureMaxHeight = height;
    }

    public void fillRects(GLCanvas canvas, int argbColor, Rect[] rects, float z, GLBuffer.FloatBuffer alphaBuffer, GLBuffer.FloatBuffer coor, BitmapTexture texture) {
        Utils.assertTrue(rects != null);

        if (mBand == Integer.MIN_VALUE) {
            mBand = mEnableHorrizalMaxCount == 0 ? rects.length : mEnableHorrizalMaxCount;
            // 18 floats per rect (6 vertices of x, y, z) and 12 for texture coordinates (6
            // vertices of s, t); 80 bands give 1440 and 960.
            mFillRectsVertexArray = new float[mBand * 6 * 3];
            mCoorArray = new float[mBand * 4 * 3];
        }

        Utils.assertTrue(mFillRectsVertexArray != null);

        GL11 gl = canvas.getGL();

        // Pixel-to-GL conversion depends on plane depth and surface, so the calculator is
        // re-initialised only when either changes.
        if (mDraw3DCalculator.getPlaneZ() != z
                || mCanvasId != canvas.id()) {
            Perspective prespective = canvas.prespective();
            int w = canvas.getSurfaceWidth();
            int h = canvas.getSurfaceHeight();
            mDraw3DCalculator.init(prespective.fovy, z, w, h);
            mCanvasId = canvas.id();
        }

        float[] rectPoly = mFillRectsVertexArray;
        float[] coorPoly = mCoorArray;
        int index = 0;
        int coorIndex = 0;
        // With more than one rect exactly mBand rects are read, so rects must hold at least mBand
        // entries; a single rect draws one quad.
        for (int i = 0, length = rects.length > 1 ? mBand : rects.length; i < length; i++) {
            float left = mDraw3DCalculator.xPos2GL(rects[i].left);
            float top = mDraw3DCalculator.yPos2GL(rects[i].top);
            float right = mDraw3DCalculator.xPos2GL(rects[i].right);
            float bottom = mDraw3DCalculator.yPos2GL(rects[i].bottom);
            float heightRatio = Math.abs(rects[i].bottom - rects[i].top) / mEnableTextureMaxHeight;

            // Two triangles per rect
            rectPoly[index++] = left;
            rectPoly[index++] = top;
            rectPoly[index++] = z;

            rectPoly[index++] = left;
            rectPoly[index++] = bottom;
            rectPoly[index++] = z;

            rectPoly[index++] = right;
            rectPoly[index++] = top;
            rectPoly[index++] = z;

            rectPoly[index++] = right;
            rectPoly[index++] = top;
            rectPoly[index++] = z;

            rectPoly[index++] = left;
            rectPoly[index++] = bottom;
            rectPoly[index++] = z;

            rectPoly[index++] = right;
            rectPoly[index++] = bottom;
            rectPoly[index++] = z;

            // Coordinates are generated only for bar batches; a single rect uses whatever the
            // caller already placed in coor.
            if (rects.length > 1) {
                if (texture != null) {
                    // Top edge maps to heightRatio and bottom edge to 0, matching the vertex order
                    // above.
                    coorPoly[coorIndex++] = 0;
                    coorPoly[coorIndex++] = heightRatio;

                    coorPoly[coorIndex++] = 0;
                    coorPoly[coorIndex++] = 0;

                    coorPoly[coorIndex++] = 1;
                    coorPoly[coorIndex++] = heightRatio;

                    coorPoly[coorIndex++] = 1;
                    coorPoly[coorIndex++] = heightRatio;

                    coorPoly[coorIndex++] = 0;
                    coorPoly[coorIndex++] = 0;

                    coorPoly[coorIndex++] = 1;
                    coorPoly[coorIndex++] = 0;
                    coor.put(coorPoly);
                }
            }
        }

        mFillRectsVertexBuffer.put(rectPoly);

        mFillRectsVertexBuffer.glVertexPointer(3);

        //Draw texture if has texture.
        if (texture != null) {
            coor.glTexturePointer();
            TextureManager textureManager = canvas.getTextureManager();

            if (alphaBuffer != null) {
                gl.glEnableClientState(GL11.GL_COLOR_ARRAY);
                // Four color components per vertex; with GL_MODULATE the texture is multiplied by
                // them, so their alpha scales each bar.
                alphaBuffer.glColorPointer(4);

                gl.glEnable(GL11.GL_BLEND);
                if (rects.length > 1) {
                    // Additive blending (source alpha, one) applies to bar batches only; a single
                    // rect keeps the caller's blend function, and because GL_BLEND is disabled
                    // only for batches, blending stays on after a single-rect draw.
                    gl.glBlendFunc(gl.GL_SRC_ALPHA, gl.GL_ONE);
                }

                gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
            }

            // Nothing is drawn when bind returns false.
            if (textureManager.bind(texture)) {
                //Do rotate
                gl.glPushMatrix();
                // The rotation about the z axis applies only to the textured path, and the
                // push/pop keeps it out of later draws.
                gl.glRotatef(mAngle, 0f, 0f, 1f);
                gl.glDrawArrays(GL11.GL_TRIANGLES, 0, rects.length > 1 ? mBand * 6 : 6);
                gl.glPopMatrix();
            }
            if (alphaBuffer != null) {
                if (rects.length > 1) {
                    gl.glDisable(GL11.GL_BLEND);
                }
                gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
                gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);
            }
        } else {
            gl.glColor4f(Color.red(argbColor) / 255.0f,
                    Color.green(argbColor) / 255.0f,
                    Color.blue(argbColor) / 255.0f,
                    Color.alpha(argbColor) / 255.0f);
            // Texturing is switched off so the flat color shows, then back on, and the color is
            // reset to white so later draws are not tinted.
            gl.glDisable(GL11.GL_TEXTURE_2D);
            gl.glDrawArrays(GL11.GL_TRIANGLES, 0, rects.length > 1 ? mBand * 6 : 6);
            gl.glEnable(GL11.GL_TEXTURE_2D);
            //resume
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        }
    }

    public void setRotate(float angle) {
        mAngle = angle;
    }
}
