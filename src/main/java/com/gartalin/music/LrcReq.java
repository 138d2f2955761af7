/*
 * Wraps one lyric load as a work-thread request. execute fills the shared buffer for its path
 * unless it was cancelled before starting, then signals the current inform handler with message
 * 2981. matchs treats two requests for the same path, null included, as the same work.
 */
package com.gartalin.music;

import android.os.Handler;

import com.gartalin.util.Match4Req;
import com.gartalin.util.WorkReq;

/** Loads the lyrics of one audio file into the LrcBuffer on the work thread, then sends 2981. */
class LrcReq implements WorkReq, Match4Req
{
    private final LrcBuffer mBuffer;
    private final String mPath;
    /**
     * Volatile because the handler can be swapped from another thread. execute reads it once, so a
     * swap during a load sends to exactly one handler.
     */
    private volatile Handler mInform;
    private volatile boolean mIsCancel = false;

    LrcReq(LrcBuffer buffer, String path, Handler inform)
    {
        mBuffer = buffer;
        mPath = path;
        mInform = inform;
    }

    void setInformHandler(Handler handler)
    {
        mInform = handler;
    }

    public void execute()
    {
        if (mIsCancel)
        {
            return;
        }
        mBuffer.load(mPath);
        Handler handler = mInform;
        if (handler != null)
        {
            handler.sendEmptyMessage(2981);
        }
    }

    public void cancel()
    {
        mIsCancel = true;
    }

    public boolean matchs(WorkReq req)
    {
        return req instanceof LrcReq && (mPath == null ? ((LrcReq) req).mPath == null
                : mPath.equals(((LrcReq) req).mPath));
    }
}
