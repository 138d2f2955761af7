/*
 * Loads timed lyrics the way the lyric view does and checks the parsed lines, the row and time
 * lookup with offset changes, and the web lookup's answers. Both the load request and the web
 * lookup report through mHandler on the main looper. Its handler copies every message into mMsgs,
 * and next() idles the looper until one arrives. Lyrics files sit beside an audio path in a
 * temporary folder, and the web tests use a stub server started on a folder of .lrc files.
 */
package com.gartalin.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gartalin.host.LyricServerStub;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LyricsTest
{
    /**
     * Lines are out of time order; there is a tag line with no timestamp and a line with two
     * timestamps, which parse to "第一" at 1.5 s, "second" at 5 s and "again" at 7 s and 9 s.
     */
    private static final String LRC = "[00:05.00]second\n[ti:Song]\n[00:01.50]第一\n[00:09.00][00:07.00]again\n";

    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();

    private final ArrayList<Message> mMsgs = new ArrayList<Message>();
    private final Handler mHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            // A copy is kept because the message passed in is recycled once handleMessage returns.
            mMsgs.add(Message.obtain(msg));
        }
    };

    /** Loads the lyrics of audioPath as GLLrcView does: an LrcReq run by the work thread. */
    private LrcBuffer load(String audioPath) throws Exception
    {
        LrcBuffer buffer = new LrcBuffer(mHandler);
        // Nine lines shown; the body lookups below are shifted by LrcBuffer.mHalfLineNumber.
        buffer.setLineNumber(9);
        new LrcReq(buffer, audioPath, mHandler).execute();
        // The load is complete only when message 2981 arrives; the buffer is read after that.
        assertEquals(2981, next().what);
        return buffer;
    }

    private String writeLrc(String name, boolean mark) throws Exception
    {
        File audio = new File(mDir.getRoot(), name);
        // The lyrics file is the audio path with ".lrc" added, e.g. song.mp3.lrc, and the audio
        // file itself is never written.
        FileOutputStream out = new FileOutputStream(audio.getPath() + ".lrc");
        if (mark)
        {
            out.write(Common.UTF_8_HEAD);
        }
        // With the mark the text is UTF-8; without it, GB2312, matching what Common.GetReader
        // expects.
        out.write(LRC.getBytes(mark ? StandardCharsets.UTF_8 : Charset.forName("GB2312")));
        out.close();
        return audio.getPath();
    }

    private Message next() throws Exception
    {
        // Polls up to 250 times with a 20 ms sleep after each empty idle, about 5 s in all; if
        // nothing came, remove(0) throws and the test fails.
        for (int i = 0; i < 250 && mMsgs.isEmpty(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (mMsgs.isEmpty())
            {
                Thread.sleep(20);
            }
        }
        return mMsgs.remove(0);
    }

    @Test
    public void lrcWithAndWithoutMarkGivesLinesInTimeOrder() throws Exception
    {
        for (boolean mark : new boolean[] {true, false})
        {
            LrcBuffer buffer = load(writeLrc("song" + mark + ".mp3", mark));
            // Both encodings give the same body, with the tag line dropped and the double-stamped
            // line listed once for each stamp.
            assertEquals(Arrays.asList("第一", "second", "again", "again"), buffer.GetAllLrcBody());
        }
        // With no lyrics file the body is null, not an empty list.
        assertNull(load(new File(mDir.getRoot(), "none.mp3").getPath()).GetAllLrcBody());
    }

    @Test
    public void lrcRowFollowsPositionAndOffset() throws Exception
    {
        LrcBuffer buffer = load(writeLrc("song.mp3", true));
        ArrayList<String> body = buffer.GetAllLrcBody();
        // At 6000 ms the current line is the one from 5000 ms, as 5000 ≤ 6000 < 7000; the next row
        // holds 7000.
        int row = buffer.getLrcRow(6000);
        assertEquals("second", body.get(row + LrcBuffer.mHalfLineNumber));
        assertEquals(5000, buffer.getLrcBodyTime(row));
        assertEquals(7000, buffer.getLrcBodyTime(row + 1));
        // Before the first line at 1500 ms, the row's time is negative.
        assertTrue(buffer.getLrcBodyTime(buffer.getLrcRow(1000)) < 0);

        buffer.setOffAccelerate();
        assertEquals(500f, buffer.getOffset(), 0f);
        // With the offset at 500, position 6600 reaches the 7000 ms line, and its time is read
        // back as 7000 − 500 = 6500.
        assertEquals(7000 - 500, buffer.getLrcBodyTime(buffer.getLrcRow(6600)));
        buffer.setOffDecelerate();
        buffer.setOffDecelerate();
        // Two decelerate steps pull the offset back far enough that 5200 ms falls before the 5000
        // ms line, giving "第一".
        assertEquals("第一", body.get(buffer.getLrcRow(5200) + LrcBuffer.mHalfLineNumber));
    }

    @Test
    public void webLookupAnswersLyricNoneOrUnreachable() throws Exception
    {
        File lyrics = mDir.newFolder("server");
        // The stub serves lyrics looked up by "artist - title".
        Files.write(new File(lyrics, "Band - Tune.lrc").toPath(), LRC.getBytes(StandardCharsets.UTF_8));
        LyricServerStub server = LyricServerStub.start(lyrics);
        GetWebLrc web = new GetWebLrc(mHandler);

        // A found lyric answers 4, carrying the lyric text and the audio path it was asked for.
        web.SetGetWebLrc("Band", "Tune", "/music/tune.mp3", true, false, false);
        Message msg = next();
        assertEquals(4, msg.what);
        assertEquals(LRC, ((GetWebLrc.LyricData) msg.obj).lyric);
        assertEquals("/music/tune.mp3", ((GetWebLrc.LyricData) msg.obj).path);

        web.SetGetWebLrc("Band", "Tune", "/music/tune.mp3", false, false, true);
        msg = next();
        assertEquals(1, msg.what);
        // With the other flags the answer is 1, a list of candidate names; choosing candidate 0
        // then answers 4.
        assertArrayEquals(new CharSequence[] {"Band - Tune"}, (CharSequence[]) msg.obj);
        web.SetDownLoadId(0, true);
        assertEquals(4, next().what);

        web.SetGetWebLrc("Band", "Other", "/music/other.mp3", true, false, false);
        // A title with no lyrics on the server answers 10.
        assertEquals(10, next().what);

        server.stop();
        web.SetGetWebLrc("Band", "Tune", "/music/tune.mp3", true, false, false);
        // With the server stopped, the same lookup that answered 4 now answers 7.
        assertEquals(7, next().what);
    }
}
