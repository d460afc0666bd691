/*
 * Stand-in for android-gif-drawable's InputSource (pl.droidsonroids.gif), whose native library
 * cannot load on the JVM: only the stream source the SDK uses. GifDecoder reads its stream.
 */
package pl.droidsonroids.gif;

import androidx.annotation.NonNull;

import java.io.InputStream;

public abstract class InputSource {

    InputSource() {
    }

    abstract InputStream stream();

    /**
     * A GIF read from a stream; like the library's, the stream must support mark and reset.
     */
    public static final class InputStreamSource extends InputSource {
        private final InputStream inputStream;

        public InputStreamSource(@NonNull InputStream inputStream) {
            if (!inputStream.markSupported()) {
                throw new IllegalArgumentException("InputStream does not support marking");
            }
            this.inputStream = inputStream;
        }

        @Override
        InputStream stream() {
            return inputStream;
        }
    }
}
