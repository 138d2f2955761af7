/*
 * Checks WorkThread's queue. Requests queued before start must run in queue order, and a queued
 * request can be found by matching. Requests that were cancelled or still queued at exit must
 * never execute. Req logs its key into the shared mRun, and counts down mLast only when its key is
 * negative; that marks the last request.
 */
package com.gartalin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WorkThreadTest
{
    private final List<Integer> mRun = new ArrayList<Integer>();
    private final CountDownLatch mLast = new CountDownLatch(1);

    /** A request matched on its key, as the album cover requests are. */
    private class Req implements WorkReq, Match4Req
    {
        final int mKey;
        boolean mCancelled;

        Req(int key)
        {
            mKey = key;
        }

        public void execute()
        {
            // execute runs on the work thread while the test thread owns the list, so the add is
            // synchronized.
            synchronized (mRun)
            {
                mRun.add(mKey);
            }
            if (mKey < 0)
            {
                mLast.countDown();
            }
        }

        public void cancel()
        {
            mCancelled = true;
        }

        public boolean matchs(WorkReq req)
        {
            // Two requests match when both are Req with the same key, so new Req(1) finds the
            // queued first.
            return req instanceof Req && ((Req) req).mKey == mKey;
        }
    }

    @Test
    public void runsQueuedRequestsInOrderAndFindsDuplicates() throws Exception
    {
        WorkThread thread = new WorkThread();
        Req first = new Req(1);
        thread.addReq(first);
        thread.addReq(new Req(2));
        // The lookups happen before start, so both requests are still in the queue. Key 3 matches
        // neither of them.
        assertSame(first, thread.getDuplicateWorkReq(new Req(1)));
        assertNull(thread.getDuplicateWorkReq(new Req(3)));
        // -1 is the only negative key. Its countDown therefore comes after 1 and 2 have run.
        thread.addReq(new Req(-1));
        thread.start();
        assertTrue(mLast.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(1, 2, -1), mRun);
        thread.exit();
    }

    @Test
    public void runsNothingCancelledOrQueuedAtExit() throws Exception
    {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch gate = new CountDownLatch(1);
        WorkThread thread = new WorkThread();
        thread.start();
        // This request signals started and then blocks on gate. That keeps the thread busy while
        // the next steps queue, cancel and exit.
        thread.addReq(new Req(0)
        {
            public void execute()
            {
                started.countDown();
                try
                {
                    gate.await(5, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                }
            }
        });
        assertTrue(started.await(5, TimeUnit.SECONDS));
        Req cancelled = new Req(1);
        thread.addReq(cancelled);
        // Req 1 is queued when the list is cancelled. Req 2 is queued afterwards but before exit,
        // and it too must not run once the gate opens.
        thread.cancelReqsList();
        thread.addReq(new Req(2));
        thread.exit();
        gate.countDown();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(cancelled.mCancelled);
        // The blocking request overrides execute and never logs, so an empty mRun means neither 1
        // nor 2 ran.
        assertTrue(mRun.isEmpty());
    }
}
