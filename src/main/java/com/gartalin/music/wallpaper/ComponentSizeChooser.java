/*
 * Chooses an EGL config in two calls. The first only counts the configs that meet the spec as
 * minimums; the second fetches them. The loop then looks for one whose red, green, blue and alpha
 * sizes equal the request exactly, while depth and stencil may exceed it. The spec array doubles
 * as the stored request and is read back by index.
 */
package com.gartalin.music.wallpaper;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks the config whose colour sizes are exactly the ones asked for and whose depth and stencil
 * sizes are at least the ones asked for; the first config EGL offers when none is exact.
 */
class ComponentSizeChooser implements EGLConfigChooser
{
    private final int[] mSpec;

    public ComponentSizeChooser(int red, int green, int blue, int alpha, int depth, int stencil)
    {
        // Attributes and values alternate, so the requested sizes sit at the odd indexes 1 through
        // 11 that chooseConfig compares. EGL_NONE ends the list.
        mSpec = new int[] {
                EGL10.EGL_RED_SIZE, red,
                EGL10.EGL_GREEN_SIZE, green,
                EGL10.EGL_BLUE_SIZE, blue,
                EGL10.EGL_ALPHA_SIZE, alpha,
                EGL10.EGL_DEPTH_SIZE, depth,
                EGL10.EGL_STENCIL_SIZE, stencil,
                EGL10.EGL_NONE };
    }

    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
    {
        int[] num = new int[1];
        // A null array of size 0 makes EGL only report the count in num.
        egl.eglChooseConfig(display, mSpec, null, 0, num);
        if (num[0] <= 0) {
            throw new IllegalArgumentException("No EGL config matches");
        }
        EGLConfig[] configs = new EGLConfig[num[0]];
        egl.eglChooseConfig(display, mSpec, configs, configs.length, num);
        for (EGLConfig config : configs) {
            if (config != null
                    && value(egl, display, config, EGL10.EGL_RED_SIZE) == mSpec[1]
                    && value(egl, display, config, EGL10.EGL_GREEN_SIZE) == mSpec[3]
                    && value(egl, display, config, EGL10.EGL_BLUE_SIZE) == mSpec[5]
                    && value(egl, display, config, EGL10.EGL_ALPHA_SIZE) == mSpec[7]
                    && value(egl, display, config, EGL10.EGL_DEPTH_SIZE) >= mSpec[9]
                    && value(egl, display, config, EGL10.EGL_STENCIL_SIZE) >= mSpec[11]) {
                return config;
            }
        }
        // When no config has exact colour sizes, EGL's first candidate is used, for example for a
        // 5-6-5 request where only 8-8-8 configs exist.
        return configs[0];
    }

    private static int value(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute)
    {
        int[] value = new int[1];
        // A failed query reads as 0. That fails any exact non-zero colour check but passes a depth
        // or stencil minimum of 0.
        return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
    }
}
