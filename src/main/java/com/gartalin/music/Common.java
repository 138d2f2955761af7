/*
 * Opens a text file for line reading and picks its charset from the first bytes: UTF-8 when it
 * starts with the UTF-8 byte-order mark, otherwise GB2312. The streams live in static fields, so
 * only one reader is open at a time; each GetReader call and each ReleaseAll closes the one before
 * it.
 */
package com.gartalin.music;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringBufferInputStream;

public class Common {
    public static long 			mKeyDownDelayTime = 0; 
	public static long 			mPreNextAllowChangeTime = 1200;
	
	private static FileInputStream mFileStream;
	private static InputStreamReader mInputStreamReader;
	private static BufferedReader mBufferReader;
	private static StringBufferInputStream mStrStream;
    /**
     * The three-byte UTF-8 byte-order mark.
     */
    public static final byte[] UTF_8_HEAD = new byte[] {(byte)0xef, (byte)0xbb, (byte)0xbf};
    
	/**
	 * Closes the outermost wrapper first; an IOException skips the closes that remain.
	 */
	public static void ReleaseAll() {
		try {
			if (mBufferReader != null) {
				mBufferReader.close();
				mBufferReader = null;
			}
			
			if (mInputStreamReader != null) {
				mInputStreamReader.close();
				mInputStreamReader = null;
			}
			
			if (mFileStream != null) {
				mFileStream.close();
				mFileStream = null;
			}
			if (mStrStream != null) {
				mStrStream.close();
				mStrStream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
    /**
     * Returns null for a null path, a path that isn't a regular file, an empty file, or an
     * IOException.
     */
    public static BufferedReader GetReader(String path) {
    	String encoding = null;
    	try {
	    	Log.d("Common","call ReleaseAll in GetReader "+path);
	    	ReleaseAll();
	    	
	    	if (path == null) {
	    		return null;
	    	}
	    	File data= new File(path);
	    	if (data == null ||! data.isFile()) {
	    		return null;
	    	}
    		mFileStream = new FileInputStream(data);
	    	if (mFileStream != null && mFileStream.available() > 0) {
	    		// A file of fewer than three bytes leaves zeros in the rest of b, so it is read as
	    		// GB2312.
	    		byte[] b = new byte[3];
	    		mFileStream.read(b);
	    		if (b[0] == UTF_8_HEAD[0] && b[1] == UTF_8_HEAD[1] && b[2] == UTF_8_HEAD[2]) {
	    			encoding = "UTF-8";
	    		} else {
	    			// Without a mark the stream is reopened, so the reader starts from the first
	    			// byte; with a mark it starts just after it.
	    			encoding = "GB2312";
	    			mFileStream.close();
	    			mFileStream = new FileInputStream(data);
	    		}
	    		Log.v("Common", "lrc Endcode= " + encoding + " mFileStream.available()=" + mFileStream.available()); 
	    		mInputStreamReader = new InputStreamReader(mFileStream, encoding);
	    		// The buffer size is the number of bytes still available, at least 1: a file of only
	    		// the byte-order mark has none left.
	    		mBufferReader = new BufferedReader(mInputStreamReader, Math.max(1, mFileStream.available()));
		    	return mBufferReader;
	    	}
	    } catch (IOException e) {
			e.printStackTrace();
		}
		return null;
    }
}
