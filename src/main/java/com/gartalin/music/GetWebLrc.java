/*
 * Fetches lyrics in two steps, each on a new background thread: SetGetWebLrc searches by artist
 * and title and then either downloads the first hit or offers the list, and SetDownLoadId later
 * downloads the chosen one. The candidate ids and audio path of the last search are kept under
 * mLock, so a download always uses the most recent search and tags its lyric with that search's
 * path. Results and failures reach the caller only as handler messages.
 */
package com.gartalin.music;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Looks lyrics up on the lyrics server named by the system property "gartalin.lyrics.server"
 * (a base URL), off the UI thread. The server speaks plain HTTP, UTF-8 text:
 * GET /search?artist=..&title=.. answers one candidate a line, "id\tartist\ttitle" (none: empty);
 * GET /lyric?id=.. answers the lrc text (unknown id: 404).
 * Replies to the handler: 1 with the candidates (CharSequence[]) for a choice, 4 with a LyricData,
 * 7 when the server cannot be reached, 10 when there are no lyrics.
 */
public class GetWebLrc
{
    public static class LyricData
    {
        public String lyric;
        public String path;
    }

    private final Handler mHandler;
    private final Object mLock = new Object();
    /**
     * Candidate ids of the last search that found any, in the server's order; null before then.
     */
    private String[] mIds;
    /**
     * Audio path of that search, copied into each LyricData.
     */
    private String mPath;

    public GetWebLrc(Handler handler)
    {
        mHandler = handler;
    }

    /** With auto the first candidate is downloaded at once; otherwise the candidates are offered. */
    public void SetGetWebLrc(final String artist, final String title, final String audioPath,
            final boolean auto, boolean flag2, boolean lyricShown)
    {
        new Thread("GetWebLrc")
        {
            @Override
            public void run()
            {
                try
                {
                    // An empty reply splits into one empty line, which lacks three fields, so it
                    // ends with message 10.
                    String[] lines = get("/search?artist=" + encode(artist) + "&title=" + encode(title))
                            .split("\n");
                    ArrayList<String> ids = new ArrayList<String>();
                    ArrayList<CharSequence> names = new ArrayList<CharSequence>();
                    for (String line : lines)
                    {
                        String[] fields = line.split("\t");
                        // Lines without exactly three tab-separated fields are skipped.
                        if (fields.length == 3)
                        {
                            ids.add(fields[0]);
                            names.add(fields[1] + " - " + fields[2]);
                        }
                    }
                    if (ids.isEmpty())
                    {
                        mHandler.sendEmptyMessage(10);
                        return;
                    }
                    // Ids and path are replaced together, so a download never pairs one search's
                    // ids with another search's path.
                    synchronized (mLock)
                    {
                        mIds = ids.toArray(new String[0]);
                        mPath = audioPath;
                    }
                    if (auto)
                    {
                        download(0);
                    }
                    else
                    {
                        // The names follow the order of mIds, so the position a user picks is the
                        // index SetDownLoadId expects.
                        mHandler.obtainMessage(1, names.toArray(new CharSequence[0])).sendToTarget();
                    }
                }
                catch (IOException e)
                {
                    // Any I/O failure in the search, including a timeout or an error status,
                    // becomes message 7.
                    mHandler.sendEmptyMessage(7);
                }
            }
        }.start();
    }

    /** Downloads candidate index of the last lookup. */
    public void SetDownLoadId(final int index, boolean b)
    {
        new Thread("GetWebLrc")
        {
            @Override
            public void run()
            {
                try
                {
                    download(index);
                }
                catch (IOException e)
                {
                    mHandler.sendEmptyMessage(7);
                }
            }
        }.start();
    }

    private void download(int index) throws IOException
    {
        String id;
        LyricData data = new LyricData();
        synchronized (mLock)
        {
            // An index outside the last search's list, or no search yet, reports no lyrics rather
            // than failing.
            if (mIds == null || index < 0 || index >= mIds.length)
            {
                mHandler.sendEmptyMessage(10);
                return;
            }
            id = mIds[index];
            data.path = mPath;
        }
        try
        {
            data.lyric = get("/lyric?id=" + encode(id));
        }
        catch (FileNotFoundException e)
        {
            data.lyric = "";
        }
        if (data.lyric.isEmpty())
        {
            mHandler.sendEmptyMessage(10);
            return;
        }
        mHandler.obtainMessage(4, data).sendToTarget();
    }

    private static String encode(String s) throws IOException
    {
        // A null artist or title is sent as an empty value.
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    /** The body of a GET on the server; FileNotFoundException for a 404. */
    private static String get(String pathAndQuery) throws IOException
    {
        // The system property overrides the base URL; without it a built-in default is used.
        String base = System.getProperty("gartalin.lyrics.server", "http://127.0.0.1:8765");
        HttpURLConnection conn = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
        // Allows 5 s to connect and 10 s per read; either timeout throws an IOException that
        // callers report as message 7.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        try
        {
            // For an error status getInputStream throws, and a 404 comes as FileNotFoundException.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0)
            {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        finally
        {
            // The connection is released on every path, including a failed read.
            conn.disconnect();
        }
    }
}
