/*
 * Composes the music wallpaper as one GL view. Each frame draws the background and then the audio
 * visualizer over it. Layout, wallpaper offset and size, rotation and start/stop calls are
 * forwarded to those two children.
 */
package com.gartalin.music.musicvis;

import com.gartalin.music.wallpaper.WallpaperBackground;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.LayoutParam;

public class MusicWallpaperView extends GLView {
    AudioVisualizerView mAudioVisualizer;
    WallpaperBackground mGLBackgrounView;

    public MusicWallpaperView(GLContext glContext) {
        // 7: layout flags passed to GLView
        super(glContext, 7);

        mAudioVisualizer = new AudioVisualizerView(glContext, true);

        mGLBackgrounView = new WallpaperBackground();
    }

    @Override
    protected void onGetLayoutParam(LayoutParam layoutParam) {
        super.onGetLayoutParam(layoutParam);
        mAudioVisualizer.onGetLayoutParam(layoutParam);
    }

    @Override
    protected void onLayout(boolean force) {
        super.onLayout(force);
        // The visualizer is laid out to cover the whole view from its origin.
        mAudioVisualizer.layoutWH(0, 0, getWidth(), getHeight());
        mAudioVisualizer.onLayout(force);
    }

    public void setWallpaperOffsetChange(int xOffset, int yOffset) {
        mGLBackgrounView.onOffsetChange(xOffset, yOffset);
    }

    public void setWallpaperDimension(int width, int height) {
        mGLBackgrounView.setWallpaperDimention(width, height);
    }

    protected void onRender(GLCanvas canvas, int left, int top) {
        //Render background first
        mGLBackgrounView.onDraw(canvas);

        //Then render visualizer
        mAudioVisualizer.onRender(canvas, left, top);
    }

    public void setRotate(float angle) {
        mAudioVisualizer.setRotate(angle);
    }

    public void reInitCalculator(GLCanvas canvas) {
        mAudioVisualizer.reInitCalculator(canvas);
    }

    /**
     * Returns whether the visualizer reports playback, and starts it only when it is playing and
     * start is true; start(false) just queries.
     */
    public boolean start(boolean start) {
        boolean isPlay = false;
        if (mAudioVisualizer.isPlaying()) {
            if (start) {
                mAudioVisualizer.start();
            }
            isPlay = true;
        }
        return isPlay;
    }

    public void stop() {
        mAudioVisualizer.stop();
    }
}
