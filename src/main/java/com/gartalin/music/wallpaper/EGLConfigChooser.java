package com.gartalin.music.wallpaper;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * An interface for choosing an EGLConfig configuration from a list of potential
 * configurations.
 */
interface EGLConfigChooser {
	/**
	 * Choose a configuration from the list.
	 * 
	 * @param egl
	 *            the EGL10 for the current display.
	 * @param display
	 *            the current display.
	 * @return the chosen configuration.
	 */
	EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
}
