package com.gartalin.music.wallpaper;

import javax.microedition.khronos.opengles.GL;

/**
 * Simple interface for wrapping GL objects.
 *
 */
interface GLWrapper {
    /**
     * Returns the GL object to use in place of the given one.
     */
    GL wrap(GL gl);
}
