package com.gartalin.opengl;

/**
 * A short message shown over the GL views. The surfaces hand out none (getToast() may answer
 * null), so it has no members yet.
 */
public class GLToast
{
}
