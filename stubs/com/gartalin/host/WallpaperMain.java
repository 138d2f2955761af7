// Stands in for the system starting the live wallpaper: main() opens a Robolectric sandbox the way
// a test runner does and runs WallpaperRunner in it on standard input and output.
package com.gartalin.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallpaperMain
{
    public static void main(String[] args)
    {
        System.exit(JUnitCore.runClasses(WallpaperMain.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException
    {
        WallpaperRunner.run(new BufferedReader(new InputStreamReader(System.in)), System.out);
    }
}
