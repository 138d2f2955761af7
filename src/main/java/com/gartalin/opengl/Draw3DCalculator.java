/*
 * Stores one projection's scale. init derives the frustum half-height at planeZ from the vertical
 * field of view, and the half-width from the aspect. The converters then map a pixel linearly from
 * 0 to the size onto -half to +half, with y flipped.
 */
package com.gartalin.opengl;

/**
 * Maps surface pixels (origin top-left, y down) to eye coordinates on the plane at depth planeZ,
 * origin at the screen centre, so that a rectangle looks the same size at any depth.
 */
public class Draw3DCalculator
{
    private float mPlaneZ;
    private int mWidth = 1;
    private int mHeight = 1;
    private float mHalfWidth;
    private float mHalfHeight;

    public Draw3DCalculator()
    {
    }

    public void init(float fovy, float planeZ, int width, int height)
    {
        mPlaneZ = planeZ;
        mWidth = width > 0 ? width : 1;
        mHeight = height > 0 ? height : 1;
        // planeZ is expected to be negative, so -planeZ is positive. For fovy 90, planeZ -1 and
        // 800x480, the half-height is tan(45°) = 1 and the half-width is 1 * 800 / 480 ≈ 1.667. So
        // x 400 maps to 0, x 0 maps to -1.667, and y 0 maps to +1.
        mHalfHeight = (float) (-planeZ * Math.tan(Math.toRadians(fovy) / 2));
        mHalfWidth = mHalfHeight * mWidth / mHeight;
    }

    public float getPlaneZ()
    {
        return mPlaneZ;
    }

    public float xPos2GL(float x)
    {
        return (x / mWidth * 2 - 1) * mHalfWidth;
    }

    public float yPos2GL(float y)
    {
        return (1 - y / mHeight * 2) * mHalfHeight;
    }
}
