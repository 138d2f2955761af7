/*
 * Parses a timed lyric file into lines sorted by start time, and maps play positions to scroll
 * rows and back. load reads the file under Common's lock and turns a line with several leading
 * time tags into one entry per tag. It then sorts the entries and publishes lines and times
 * together under this object's lock, so readers always see matching arrays. getLrcRow and
 * getLrcBodyTime apply a user offset; reloading the same path keeps the offset and a new path
 * resets it.
 */
package com.gartalin.music;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The lyrics of one song, read from "<audio path>.lrc". Filled on the work thread and read on the
 * GL thread. A row as GLLrcView counts it is the top visible line, so the line playing is row +
 * mHalfLineNumber; getLrcRow and getLrcBodyTime both count rows that way.
 */
public class LrcBuffer
{
    /**
     * These fields are static, so setLineNumber on any instance changes the row arithmetic of
     * every buffer. With 9 lines the middle one is 4 below the top.
     */
    public static int mLineNumber = 9;
    public static int mHalfLineNumber = 4;
    /** Step of one press of the lyric timing buttons, in ms. */
    private static final int OFFSET_STEP = 500;
    /**
     * Matches [mm:ss] or [mm:ss.fraction]; [01:02.5] gives 60000 + 2500 = 62500 ms.
     */
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+(?:\\.\\d+)?)\\]");

    private ArrayList<String> mBody;
    private long[] mTimes;
    private int mOffset = 0;
    /** The audio file whose lyrics the buffer holds; its offset goes with them. */
    private String mPath;

    public LrcBuffer(Handler handler)
    {
    }

    public void setLineNumber(int n)
    {
        mLineNumber = n;
        mHalfLineNumber = n / 2;
    }

    /** Reads and parses the lyric file of the audio file; false when there is none. */
    public boolean load(String audioPath)
    {
        synchronized (this)
        {
            // Comparing with the stored path lets a reload of the same file keep the timing
            // adjustment.
            if (!Objects.equals(audioPath, mPath))
            {
                mPath = audioPath;
                mOffset = 0;
            }
        }
        ArrayList<long[]> order = new ArrayList<long[]>();
        ArrayList<String> texts = new ArrayList<String>();
        // Common keeps one shared reader.
        synchronized (Common.class)
        {
            BufferedReader reader = Common.GetReader(audioPath + ".lrc");
            if (reader == null)
            {
                Release();
                return false;
            }
            try
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    Matcher m = TIME_TAG.matcher(line);
                    int end = 0;
                    ArrayList<Long> times = new ArrayList<Long>();
                    // Only tags that follow one another from the start of the line count. A tag
                    // after text or after a gap ends the scan and stays part of the text.
                    while (m.find() && m.start() == end)
                    {
                        times.add(Long.parseLong(m.group(1)) * 60000
                                + Math.round(Double.parseDouble(m.group(2)) * 1000));
                        end = m.end();
                    }
                    // A line tagged [00:10][00:40] yields two entries that point at the same text,
                    // so it shows at both times. An untagged line adds text but no entry, so it
                    // never reaches the body.
                    for (long t : times)
                    {
                        order.add(new long[] {t, texts.size()});
                    }
                    texts.add(line.substring(end).trim());
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                Common.ReleaseAll();
            }
        }
        // Entries with equal times keep file order because the text index breaks the tie.
        Collections.sort(order, (a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));
        ArrayList<String> body = new ArrayList<String>();
        long[] times = new long[order.size()];
        for (int i = 0; i < times.length; i++)
        {
            times[i] = order.get(i)[0];
            body.add(texts.get((int) order.get(i)[1]));
        }
        synchronized (this)
        {
            // Lines and times are assigned in one locked step, so getLrcRow never pairs the times
            // of one file with the lines of another. An empty result counts as no lyrics.
            mBody = body.isEmpty() ? null : body;
            mTimes = times;
        }
        return mBody != null;
    }

    /** The lines in time order, or null when no lyrics are loaded. */
    public synchronized ArrayList<String> GetAllLrcBody()
    {
        return mBody;
    }

    public synchronized void Release()
    {
        mBody = null;
        mTimes = null;
    }

    /** The row whose middle line plays at posMs, the offset applied. */
    public synchronized int getLrcRow(long posMs)
    {
        int playing = -1;
        if (mTimes != null)
        {
            long pos = posMs + mOffset;
            while (playing + 1 < mTimes.length && mTimes[playing + 1] <= pos)
            {
                playing++;
            }
        }
        return playing - mHalfLineNumber;
    }

    /** When the middle line of the row starts; -1 before the first line, Long.MAX_VALUE past the last. */
    public synchronized long getLrcBodyTime(int row)
    {
        int line = row + mHalfLineNumber;
        if (mTimes == null || line < 0)
        {
            return -1;
        }
        if (line >= mTimes.length)
        {
            return Long.MAX_VALUE;
        }
        return mTimes[line] - mOffset;
    }

    /** Lyrics come earlier. */
    public synchronized void setOffAccelerate()
    {
        // A positive offset moves the position forward in getLrcRow, so each press makes every
        // line become current 500 ms sooner.
        mOffset += OFFSET_STEP;
    }

    /** Lyrics come later. */
    public synchronized void setOffDecelerate()
    {
        mOffset -= OFFSET_STEP;
    }

    /** In ms. */
    public synchronized float getOffset()
    {
        return mOffset;
    }
}
