/*
 * Keeps float data in a direct buffer in native byte order, which GL can read as a client-side
 * array. The buffer is reused while new data fits. One static GL is shared by every buffer.
 */
package com.gartalin.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Vertex data kept on the CPU side and handed to GL as client arrays. The pointer calls take no
 * GL: they use the GL of the frame being drawn, set by TextureManager.bindGL and
 * GLCanvas.setContext.
 */
public abstract class GLBuffer
{
    static GL11 sGL;

    static void setGL(GL11 gl)
    {
        sGL = gl;
    }

    public static class FloatBuffer extends GLBuffer
    {
        private java.nio.FloatBuffer mData;

        public FloatBuffer()
        {
        }

        public void put(float[] data)
        {
            put(data, 0, data.length);
        }

        public void put(float[] data, int offset, int count)
        {
            // Reallocates only when count exceeds the capacity, at 4 bytes per float. A put of 6
            // floats followed by a put of 4 keeps the 24-byte buffer.
            if (mData == null || mData.capacity() < count) {
                mData = ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
            }
            mData.clear();
            mData.put(data, offset, count);
            // Rewound so that GL reads from the first float.
            mData.position(0);
        }

        public void glVertexPointer(int size)
        {
            // Stride 0 means the values are tightly packed; size is the number of components per
            // vertex.
            sGL.glVertexPointer(size, GL10.GL_FLOAT, 0, mData);
        }

        public void glTexturePointer()
        {
            // Texture coordinates are always read as two floats per vertex.
            sGL.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mData);
        }

        public void glColorPointer(int size)
        {
            sGL.glColorPointer(size, GL10.GL_FLOAT, 0, mData);
        }
    }
}
