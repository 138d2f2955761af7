/*
 * Stands in for the system's media scanner and the songs on the device's storage: scan(Context)
 * reads stubs/songs.tsv (path, title, artist, album, duration ms, date added s; "${0}" and "${1}"
 * in a path are the internal storage and SD card roots of WmtSetting.getVolumePath), writes each
 * file (100 KB, above the default 50 KB filter), inserts its row into the media provider (register
 * MediaProviderStub for "media" first) as the scanner would, and describes its duration to
 * Robolectric's MediaPlayer (add does so for one song). When "gartalin.sdcard.root" is not set, it
 * is set to a new temporary folder, so the SD card exists.
 */
package com.gartalin.host;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.gartalin.util.WmtSetting;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class Songs
{
    public static final int FILE_SIZE = 100 * 1024;

    public static void scan(Context ctx)
    {
        try {
            if (System.getProperty("gartalin.sdcard.root") == null) {
                System.setProperty("gartalin.sdcard.root", Files.createTempDirectory("extsd").toString());
            }
            List<String> lines = Files.readAllLines(new File("stubs/songs.tsv").toPath(), StandardCharsets.UTF_8);
            for (String line : lines) {
                if (line.startsWith("#") || line.isEmpty()) {
                    continue;
                }
                String[] f = line.split("\t");
                String path = f[0].replace("${0}", WmtSetting.getVolumePath(0))
                        .replace("${1}", WmtSetting.getVolumePath(1));
                add(ctx, path, f[1], f[2], f[3], Integer.parseInt(f[4]), Long.parseLong(f[5]));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Writes one song's file and inserts its row, as the scanner does for each line. */
    public static void add(Context ctx, String path, String title, String artist, String album, int duration,
            long dateAdded) throws IOException
    {
        File file = new File(path);
        file.getParentFile().mkdirs();
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        out.setLength(FILE_SIZE);
        out.close();

        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DATA, path);
        v.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
        v.put(MediaStore.Audio.Media.SIZE, file.length());
        v.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        v.put(MediaStore.Audio.Media.TITLE, title);
        v.put(MediaStore.Audio.Media.ARTIST, artist);
        v.put(MediaStore.Audio.Media.ALBUM, album);
        v.put(MediaStore.Audio.Media.DURATION, duration);
        v.put(MediaStore.Audio.Media.DATE_ADDED, dateAdded);
        v.put(MediaStore.Audio.Media.DATE_MODIFIED, dateAdded);
        v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        ctx.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
    }
}
