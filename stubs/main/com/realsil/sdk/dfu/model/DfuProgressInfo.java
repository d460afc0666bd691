// Stand-in for Realtek's DFU library (not served by any registry): the progress of a transfer.
package com.realsil.sdk.dfu.model;

public class DfuProgressInfo {
    private final long bytesSent;
    private final long totalBytes;

    public DfuProgressInfo(long bytesSent, long totalBytes) {
        this.bytesSent = bytesSent;
        this.totalBytes = totalBytes;
    }

    /** Percentage 0..100 of the image sent. */
    public int getProgress() {
        return totalBytes <= 0 ? 0 : (int) (bytesSent * 100 / totalBytes);
    }
}
