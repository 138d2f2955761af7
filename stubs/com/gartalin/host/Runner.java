/*
 * The start: plays the host's part for a person at a terminal. It runs RunnerSession under
 * Robolectric, which stands in for the device, and reads the user's actions from standard input.
 * Started with `mvn -q test-compile exec:java` (see README). The system property "play" names an
 * audio file to open with a VIEW intent.
 */
package com.gartalin.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;

public class Runner
{
    public static void main(String[] args)
    {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.bindRealServices", "true");
        Result r = new JUnitCore().run(Request.method(RunnerSession.class, "run"));
        for (org.junit.runner.notification.Failure f : r.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
