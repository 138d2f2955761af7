/*
 * A unit of background work that WorkThread runs or cancels.
 */
package com.gartalin.util;

public interface WorkReq
{
    void execute();

    void cancel();
}
