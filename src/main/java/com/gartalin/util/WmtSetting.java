/*
 * Maps a device number to a storage root path and checks whether the removable roots exist as
 * directories.
 */
package com.gartalin.util;

import android.os.Environment;

import java.io.File;

/**
 * Storage roots: 0 internal storage, 1 SD card, 2 USB disk. The SD card and USB roots are the
 * system properties "gartalin.sdcard.root" and "gartalin.usb.root".
 */
public class WmtSetting
{
    public static String getVolumePath(int dev)
    {
        if (dev == 1)
        {
            return System.getProperty("gartalin.sdcard.root", "/mnt/extsd");
        }
        if (dev == 2)
        {
            return System.getProperty("gartalin.usb.root", "/mnt/usbdisk");
        }
        // Any number other than 1 or 2 falls back to the primary external storage directory.
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static boolean hasExtSdcard()
    {
        return new File(getVolumePath(1)).isDirectory();
    }

    public static boolean hasExtStorage()
    {
        // True when either the SD card root or the USB root is a directory.
        return hasExtSdcard() || new File(getVolumePath(2)).isDirectory();
    }
}
