/*
 * Stand-in for android-gif-drawable's GifOptions (pl.droidsonroids.gif), whose native library
 * cannot load on the JVM: only the members the SDK calls. GifDecoder reads the sample size.
 */
package pl.droidsonroids.gif;

import androidx.annotation.IntRange;

public class GifOptions {
    char inSampleSize = 1;

    /**
     * Frames are decoded at 1/sampleSize of the GIF's width and height.
     */
    public void setInSampleSize(@IntRange(from = 1, to = Character.MAX_VALUE) int inSampleSize) {
        if (inSampleSize < 1 || inSampleSize > Character.MAX_VALUE) {
            this.inSampleSize = 1;
        } else {
            this.inSampleSize = (char) inSampleSize;
        }
    }
}
