/*
 * Reports how many bytes a recording can still use: the free external storage, lowered to the room
 * left under a file's size limit while setFileSizeLimit has named one. hasSpaceAvailable compares
 * that with one second of audio at the rate given to setBitRate.
 */
package com.android.misoundrecorder;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Free room where the recordings go, capped by a file size limit while one is set.
 */
public class StorageHelper {
    /** What getBytesRemaining gives when the storage is not mounted. */
    public static final long UNKNOWN = -100000;

    private File limitedFile;
    private long fileSizeLimit;
    private long bytesPerSecond;

    public long getBytesRemaining() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return UNKNOWN;
        }
        long remaining = new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
        if (limitedFile != null) {
            // Goes negative once the file passes the limit: limit 1000000 and length 1000500 give
            // -500.
            remaining = Math.min(remaining, fileSizeLimit - limitedFile.length());
        }
        return remaining;
    }

    /** True when there is room for at least one second at the set bit rate. */
    public boolean hasSpaceAvailable() {
        // UNKNOWN is negative, so unmounted storage reports no space; with no bit rate set, any
        // positive remainder passes.
        return getBytesRemaining() > bytesPerSecond;
    }

    public void reset() {
        limitedFile = null;
        fileSizeLimit = 0;
    }

    /** The bit rate in kbit/s covers all channels. */
    public void setBitRate(int bitRate, int channels) {
        // 128 kbit/s gives 16000 bytes per second; the long literal keeps the product out of int
        // range.
        bytesPerSecond = bitRate * 1000L / 8;
    }

    public void setFileSizeLimit(File file, long limit) {
        limitedFile = file;
        fileSizeLimit = limit;
    }
}
