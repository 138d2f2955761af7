/*
 * Checks how Common.GetReader picks the charset of a lyrics file by reading back the first line of
 * files written with and without the byte-order mark. Each test writes to its own temporary file,
 * and tearDown calls ReleaseAll after each one.
 */
package com.gartalin.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lyrics files are read through Common.GetReader: a UTF-8 byte-order mark selects UTF-8, else GB2312. */
@RunWith(RobolectricTestRunner.class)
public class CommonTest
{
    /**
     * A timestamped line with non-ASCII characters, whose bytes differ between UTF-8 and GB2312,
     * so only a reader using the right charset gives the same string back.
     */
    private static final String LYRIC = "[00:01.00]\u6b4c\u8bcd";

    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();

    @After
    public void tearDown()
    {
        // Runs after every test so nothing GetReader kept carries into the next test.
        Common.ReleaseAll();
    }

    private String firstLine(byte[] head, String charset) throws Exception
    {
        // A new file for each call, so the two encodings never share a file.
        File f = mDir.newFile();
        try (FileOutputStream out = new FileOutputStream(f))
        {
            out.write(head);
            out.write(LYRIC.getBytes(Charset.forName(charset)));
        }
        // Only the first line is read, which is the whole of LYRIC since it has no line break.
        return Common.GetReader(f.getPath()).readLine();
    }

    @Test
    public void byteOrderMarkSelectsUtf8()
    throws Exception
    {
        assertEquals(LYRIC, firstLine(Common.UTF_8_HEAD, "UTF-8"));
    }

    @Test
    public void noByteOrderMarkSelectsGb2312()
    throws Exception
    {
        // An empty head writes no mark, so the bytes must be read as GB2312.
        assertEquals(LYRIC, firstLine(new byte[0], "GB2312"));
    }

    @Test
    public void aFileOfOnlyTheByteOrderMarkHasNoLines()
    throws Exception
    {
        File f = mDir.newFile();
        try (FileOutputStream out = new FileOutputStream(f))
        {
            out.write(Common.UTF_8_HEAD);
        }
        // The mark is consumed rather than given back as a character, so a file of only the mark
        // reads as empty.
        assertNull(Common.GetReader(f.getPath()).readLine());
    }
}
