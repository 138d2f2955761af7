/*
 * Runs one consumer thread over a lock-guarded queue that other threads fill; each add notifies
 * the waiting thread. run takes a request under the lock but executes it outside the lock, so
 * adders never wait on a running request. exit and cancelReqsList cancel only pending requests;
 * one already executing runs to its end.
 */
package com.gartalin.util;

import android.util.Log;

import java.util.LinkedList;

/**
 * Runs queued requests one at a time. Dispatch mode 1 takes the oldest request first, mode 2 the
 * newest (the covers just asked for by the visible album grid).
 */
public class WorkThread extends Thread
{
    private static final String TAG = "WorkThread";
    /** Pending requests kept by addReqWithLimit; older ones are cancelled. */
    private static final int REQ_LIMIT = 24;

    private final LinkedList<WorkReq> mReqs = new LinkedList<WorkReq>();
    /**
     * 1 by default; any value other than 2 acts like 1.
     */
    private int mDispatchMode = 1;
    private boolean mExit = false;

    public WorkThread()
    {
        super("WorkThread");
    }

    public void addReq(WorkReq req)
    {
        synchronized (mReqs)
        {
            mReqs.addLast(req);
            mReqs.notifyAll();
        }
    }

    public void addReqWithLimit(WorkReq req)
    {
        synchronized (mReqs)
        {
            // Cancels oldest first until there is room: with 24 pending, one is cancelled and the
            // queue is back at 24 after the add.
            while (mReqs.size() >= REQ_LIMIT)
            {
                mReqs.removeFirst().cancel();
            }
            mReqs.addLast(req);
            mReqs.notifyAll();
        }
    }

    /** A queued request that req (a Match4Req) matches, or null. */
    public WorkReq getDuplicateWorkReq(WorkReq req)
    {
        // Only the new request's matchs is called. Queued requests are scanned oldest first, and
        // the running one is not checked.
        if (!(req instanceof Match4Req))
        {
            return null;
        }
        synchronized (mReqs)
        {
            for (WorkReq queued : mReqs)
            {
                if (((Match4Req) req).matchs(queued))
                {
                    return queued;
                }
            }
        }
        return null;
    }

    public void cancelReqsList()
    {
        synchronized (mReqs)
        {
            for (WorkReq req : mReqs)
            {
                req.cancel();
            }
            mReqs.clear();
        }
    }

    public void setDispatchMode(int mode)
    {
        synchronized (mReqs)
        {
            mDispatchMode = mode;
        }
    }

    public void exit()
    {
        synchronized (mReqs)
        {
            mExit = true;
            for (WorkReq req : mReqs)
            {
                req.cancel();
            }
            mReqs.clear();
            mReqs.notifyAll();
        }
    }

    @Override
    public void run()
    {
        while (true)
        {
            WorkReq req;
            synchronized (mReqs)
            {
                // A loop, not an if, so a spurious wakeup or a notify with an empty queue goes
                // back to waiting.
                while (!mExit && mReqs.isEmpty())
                {
                    try
                    {
                        mReqs.wait();
                    }
                    catch (InterruptedException e)
                    {
                        // Interrupting the idle thread ends it, as exit does.
                        return;
                    }
                }
                if (mExit)
                {
                    return;
                }
                req = mDispatchMode == 2 ? mReqs.removeLast() : mReqs.removeFirst();
            }
            try
            {
                req.execute();
            }
            catch (RuntimeException e)
            {
                // Only unchecked exceptions are caught and logged, so one failing request does not
                // stop the queue; an Error still ends the thread.
                Log.e(TAG, "request failed", e);
            }
        }
    }
}
