/*
 * Creates the EGL context with no share context and a null attribute list, and destroys it on the
 * same display. GLThread calls these when it starts EGL and when it ends.
 */
package com.gartalin.music.wallpaper;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Makes an OpenGL ES 1.x context that shares nothing.
 */
class DefaultContextFactory implements EGLContextFactory
{
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config)
    {
        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
    }

    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
    {
        egl.eglDestroyContext(display, context);
    }
}
