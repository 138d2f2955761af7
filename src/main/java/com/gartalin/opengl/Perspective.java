/*
 * Plain mutable holder whose defaults give a 45 degree view, a square aspect and a depth range of
 * 0.1 to 100.
 */
package com.gartalin.opengl;

/**
 * The projection of a surface, as passed to GLU.gluPerspective: vertical field of view in degrees,
 * aspect ratio (width / height) and the near and far planes.
 */
public class Perspective
{
    public float fovy = 45;
    public float aspect = 1;
    public float zNear = 0.1f;
    public float zFar = 100f;

    public Perspective()
    {
    }
}
