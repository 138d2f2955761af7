/*
 * The runner's session inside Robolectric (the stand-in for the device): songs scanned into the
 * media provider stand-in, the lyrics server stand-in started on loopback over stubs/lyrics, the
 * app launched, then one user's action a line from standard input, each answered with a line of
 * what the screen shows:
 *   tap X Y | long X Y | fling left|right | back | home | menu NAME | tab N | device N |
 *   dialog ok|cancel|row N|text WORDS | wait MS | quit
 * An activity that finishes is taken on through pause, stop and destroy, and the session ends.
 * A file given with -Dplay is described to the host's player before the app opens it.
 */
package com.gartalin.host;

import android.app.AlertDialog;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class RunnerSession
{
    @Test
    public void run() throws Exception
    {
        App.scan();
        LyricServerStub server = LyricServerStub.start(new File("stubs/lyrics"));
        String play = System.getProperty("play");
        if (play != null && new File(play).isFile()) {
            describe(Uri.fromFile(new File(play)).getPath());
        }
        App app = App.launch(play);
        System.out.println(app.screen());
        // the process's own standard input, not the one the build tool hands on
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(FileDescriptor.in)));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+", 3);
            if (w[0].isEmpty()) {
                continue;
            }
            boolean go = true;
            try {
                go = act(app, w);
                if (app.mActivity.isFinishing()) {
                    app.destroyFinished();
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
            System.out.println(app.screen());
            if (!go || app.mActivity.isDestroyed()) {
                break;
            }
        }
        server.stop();
    }

    /** MPEG-1 and MPEG-2 Layer III bit rates in kbit/s by a frame header's bit rate index. */
    private static final int[][] KBPS = {
        { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
        { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };

    /**
     * Describes an audio file the user made to the host's player, which plays only what it was
     * told of: its duration is its size at the bit rate of its first Layer III frame header
     * (after an ID3v2 tag), or at 128 kbit/s when it has none.
     */
    private static void describe(String path) throws IOException
    {
        File file = new File(path);
        byte[] b = new byte[64 * 1024];
        int n;
        try (FileInputStream in = new FileInputStream(file)) {
            n = Math.max(0, in.readNBytes(b, 0, b.length));
        }
        int start = 0;
        if (n >= 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
            start = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
        }
        int kbps = 128;
        for (int i = start; i + 2 < n; i++) {
            if ((b[i] & 0xff) == 0xff && (b[i + 1] & 0xe6) == 0xe2) {
                int index = (b[i + 2] >> 4) & 0xf;
                if (index > 0 && index < 15) {
                    kbps = KBPS[(b[i + 1] & 0x18) == 0x18 ? 0 : 1][index];
                }
                break;
            }
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo((int) (file.length() * 8 / kbps), 0));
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
