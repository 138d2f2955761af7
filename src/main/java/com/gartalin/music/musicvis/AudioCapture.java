/*
 * Wraps a Visualizer on one audio session and turns its byte captures into scaled ints. The
 * capture size is set while the visualizer is disabled, and start and stop toggle capture. release
 * frees the native object, after which every read returns zeros. Every method locks the instance,
 * so release cannot race a capture into the shared raw buffer.
 */
package com.gartalin.music.musicvis;

import android.media.audiofx.Visualizer;
import android.util.Log;

/**
 * Captures the playing audio of a session through a Visualizer: type 1 gives the FFT
 * (real/imaginary pairs), any other type the waveform. When no Visualizer can be had, for example
 * without the RECORD_AUDIO permission, every capture reads as silence.
 */
public class AudioCapture {
    private static final String TAG = "AudioCapture";
    private final int mType;
    private final byte[] mRawData;
    private Visualizer mVisualizer;

    public AudioCapture(int type, int captureSize, int audioSessionId) {
        mType = type;
        mRawData = new byte[captureSize];
        try {
            mVisualizer = new Visualizer(audioSessionId);
            mVisualizer.setEnabled(false);
            mVisualizer.setCaptureSize(captureSize);
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Log.w(TAG, "no visualizer for session " + audioSessionId, e);
            // Whether construction or setCaptureSize failed, mVisualizer ends up null, so the
            // other methods do nothing.
            release();
        }
    }

    public synchronized void start() {
        if (mVisualizer != null) {
            mVisualizer.setEnabled(true);
        }
    }

    public synchronized void stop() {
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
        }
    }

    public synchronized void release() {
        if (mVisualizer != null) {
            mVisualizer.release();
            mVisualizer = null;
        }
    }

    /** The latest capture, each value scaled by num/den; zeros while nothing is captured. */
    public synchronized int[] getFormattedData(int num, int den) {
        // Each call returns a new array of captureSize entries, so callers may keep it.
        int[] data = new int[mRawData.length];
        if (mVisualizer == null || !mVisualizer.getEnabled()) {
            return data;
        }
        int status = mType == 1 ? mVisualizer.getFft(mRawData) : mVisualizer.getWaveForm(mRawData);
        if (status != Visualizer.SUCCESS) {
            return data;
        }
        for (int i = 0; i < data.length; i++) {
            // FFT bytes are already signed, while waveform bytes are unsigned around 128, so 128
            // maps to 0. With num 3 and den 2, a waveform byte of 200 gives 72 * 3 / 2 = 108.
            int v = mType == 1 ? mRawData[i] : (mRawData[i] & 0xff) - 128;
            data[i] = v * num / den;
        }
        return data;
    }
}
