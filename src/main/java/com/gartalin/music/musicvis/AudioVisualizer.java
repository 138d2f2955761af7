/*
 * Turns captured audio into 80 bar heights for a visualizer. start opens an AudioCapture on the
 * player's audio session and runs a CaptureThread that refreshes the latest capture frame about
 * every 55 ms. getVisualizerData reduces that frame to one peak per band on a clamped log scale.
 * stop ends the thread before it releases the capture.
 */
package com.gartalin.music.musicvis;

import android.os.SystemClock;
import android.util.Log;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.util.Utils;

import java.util.Arrays;

public class AudioVisualizer {
    // FFT bin boundaries of the 80 visualizer bands
    private int[] mScale = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
            21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42,
            43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 62, 64, 68, 73,
            78, 83, 88, 94, 100, 106, 111, 116, 122, 131, 142, 153, 164, 175, 186, 201, 255 };
    /**
     * Multiplies the natural log of the squared magnitude: a peak of 100 gives 92, and the 380 cap
     * is reached from about 1.8e8.
     */
    private int mDbMultiplier = 20;
    private CaptureThread mCaptureThread;
    public AudioCapture mAudioCapture;
    public int[] mVisData = new int[80];
    public int[] mFFTData;

    public void start() {
        if (mAudioCapture == null) {
            int audioSessionId = 0;
            try {
                // If the service call throws, capture is opened on session 0.
                audioSessionId = MusicUtils.sService.getAudioSessionId();
            } catch (Exception ex) {
            }
            Log.v("AudioVisualizer", " audioSessionId is " + audioSessionId);
            mAudioCapture = new AudioCapture(1, 1024, audioSessionId);
        }
        mAudioCapture.start();
        mCaptureThread = new CaptureThread(mAudioCapture);
        mCaptureThread.start();
    }

    public void stop() {
        if (mCaptureThread != null) {
            // exit joins the thread, so stop and release run only after its last read.
            mCaptureThread.exit();
        }
        if (mAudioCapture != null) {
            mAudioCapture.stop();
            mAudioCapture.release();
            mAudioCapture = null;
        }
    }

    public int[] getVisualizerData() {
        // After stop the capture is null but the last frame is kept, so the bars are recomputed
        // from it and stay frozen.
        if (mAudioCapture != null) {
            mFFTData = mCaptureThread.getCapturedData();
        } else if (mFFTData == null) {
            mFFTData = new int[1024];
            Arrays.fill(mFFTData, 0);
        }

        // Bin j is read from entries 2j and 2j+1 up to j = 254, so the highest boundary must stay
        // below half the frame length, e.g. 255 < 512 for 1024 entries.
        Utils.assertTrue(mScale[80] < mFFTData.length / 2);

        for (int i = 0; i < 80; i++) {
            mVisData[i] = 0;

            // Peak squared magnitude of the band's FFT bins
            for (int j = mScale[i]; j < mScale[i + 1]; j++) {
                // Band i spans bins mScale[i] to mScale[i+1]-1: band 59 is bins 60 and 61, and
                // band 79 is bins 201 to 254.
                int mag = mFFTData[2 * j] * mFFTData[2 * j] + mFFTData[2 * j + 1] * mFFTData[2 * j + 1];

                if (mag > mVisData[i]) {
                    mVisData[i] = mag;
                }
            }

            if (mVisData[i] != 0) {
                // Zero peaks skip the log, since ln(0) is negative infinity.
                mVisData[i] = (int) (mDbMultiplier * Math.log(mVisData[i]));

                if (mVisData[i] > 380) {
                    mVisData[i] = 380;
                }

                if (mVisData[i] < 0) {
                    mVisData[i] = 0;
                }
            } else {
                mVisData[i] = 0;
            }
        }

        return mVisData;
    }

    private static final class CaptureThread extends Thread {
        private volatile boolean mStop = false;
        private AudioCapture mAudioCapture = null;
        private Object mDataLock = new Object();
        private int[] mVisData = new int[1024];
        /**
         * Interval in milliseconds between two data reads.
         */
        private final int mReadDataInterval = 55;

        public CaptureThread(AudioCapture ac) {
            super("wmt.AudioVisualizer.CaptureThread");

            Arrays.fill(mVisData, 0);
            mAudioCapture = ac;
        }

        /**
         * Ends the thread and waits for it, so no read can reach the capture after this returns.
         */
        public void exit() {
            mStop = true;
            // Wakes a pending wait so the loop sees mStop without waiting out the interval.
            interrupt();
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        public int[] getCapturedData() {
            synchronized (mDataLock) {
                return mVisData;
            }
        }

        @Override
        public void run() {
            Utils.assertTrue(mAudioCapture != null);

            while (!mStop) {
                synchronized (mDataLock) {
                    long diff = 0;
                    diff = SystemClock.elapsedRealtime();
                    mVisData = mAudioCapture.getFormattedData(1, 1);
                    diff = SystemClock.elapsedRealtime() - diff;
                    // Subtracts the read time so reads start about 55 ms apart: a 15 ms read is
                    // followed by a 40 ms wait, and a slower one by none.
                    diff = mReadDataInterval - diff;
                    if (diff > 0) {
                        try {
                            // wait releases mDataLock, so getCapturedData is not blocked while the
                            // thread sleeps; an interrupt is swallowed and mStop ends the loop.
                            mDataLock.wait(diff);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }
    }
}
