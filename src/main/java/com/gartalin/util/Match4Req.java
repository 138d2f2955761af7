/*
 * Lets a request tell whether a queued request duplicates it.
 */
package com.gartalin.util;

public interface Match4Req
{
    boolean matchs(WorkReq req);
}
