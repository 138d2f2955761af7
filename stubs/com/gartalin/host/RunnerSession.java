/*
 * The runner's session inside Robolectric (the stand-in for the device): songs scanned into the
 * media provider stand-in, the lyrics server stand-in started on loopback over stubs/lyrics, the
 * app launched, then one user's action a line from standard input, each answered with a line of
 * what the screen shows:
 *   tap X Y | long X Y | fling left|right | back | home | menu NAME | tab N | device N |
 *   dialog ok|cancel|row N|text WORDS | wait MS | quit
 */
package com.gartalin.host;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class RunnerSession
{
    @Test
    public void run() throws Exception
    {
        App.scan();
        LyricServerStub server = LyricServerStub.start(new File("stubs/lyrics"));
        App app = App.launch(System.getProperty("play"));
        System.out.println(app.screen());
        // the process's own standard input, not the one the build tool hands on
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(FileDescriptor.in)));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+", 3);
            if (w[0].isEmpty()) {
                continue;
            }
            try {
                if (!act(app, w)) {
                    break;
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
            System.out.println(app.screen());
        }
        server.stop();
    }

    private static boolean act(App app, String[] w)
    {
        switch (w[0]) {
            case "tap": app.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2])); break;
            case "long": app.longPress(Float.parseFloat(w[1]), Float.parseFloat(w[2])); break;
            case "fling": app.fling("left".equals(w[1])); break;
            case "back": app.back(); break;
            case "home": app.home(); break;
            case "menu": app.menu(w[1]); break;
            case "tab": app.tab(Integer.parseInt(w[1])); break;
            case "device": app.device(Integer.parseInt(w[1])); break;
            case "wait": app.waitMs(Long.parseLong(w[1])); break;
            case "dialog":
                if ("ok".equals(w[1])) {
                    app.dialogButton(AlertDialog.BUTTON_POSITIVE);
                } else if ("cancel".equals(w[1])) {
                    app.dialogButton(AlertDialog.BUTTON_NEGATIVE);
                } else if ("row".equals(w[1])) {
                    app.dialogRow(Integer.parseInt(w[2]));
                } else {
                    app.dialogText(w[2]);
                }
                break;
            case "quit": return false;
            default: System.out.println("unknown action: " + w[0]);
        }
        return true;
    }
}
