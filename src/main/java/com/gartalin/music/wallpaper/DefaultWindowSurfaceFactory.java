package com.gartalin.music.wallpaper;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {

	/**
	 * Blocks until a surface is created, retrying every 10 ms with no limit. An
	 * IllegalArgumentException counts as a failed attempt. An interrupt ends the retries with the
	 * thread's interrupt status kept, and then this returns null.
	 */
	public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
	    EGLConfig config, Object nativeWindow) {
		EGLSurface result = null;
		do {
			try {
				result = egl.eglCreateWindowSurface(display, config,
				    nativeWindow, null);
			} catch (IllegalArgumentException e) {
				// Ignore and retry until a surface is created.
			} finally {
				// Sleep a little before retrying.
				if (result == null) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		} while (result == null && !Thread.currentThread().isInterrupted());
		return result;
	}

	public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
		egl.eglDestroySurface(display, surface);
	}
}
