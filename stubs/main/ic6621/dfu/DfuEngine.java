// Stand-in for the 6621 chip's DFU engine (outside code that no registry serves), without a chip:
// start reads the firmware file on its own thread and reports the progress of the bytes read and
// the end, or onError when the file cannot be read; abort stops the run.
package ic6621.dfu;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DfuEngine {
    /** onError code: the image file cannot be read or is empty. */
    public static final int ERROR_FILE_INVALID = 1;
    private static final int PACKET_SIZE = 2048;

    /** The run that may still report; null once aborted. */
    private volatile Thread current;

    public DfuEngine(Context context) {
    }

    public interface Listener {
        /** Percentage 0..100 of the image sent. */
        void onProgress(int progress);

        void onComplete();

        void onError(int code);
    }

    /** Updates device with file; the stand-in has no chip to send to, so it only reads the file. */
    public void start(BluetoothDevice device, File file, Listener listener) {
        Thread run = new Thread(() -> transfer(file, listener), "dfu6621");
        current = run;
        run.start();
    }

    private void transfer(File file, Listener listener) {
        long total = file.length();
        long sent = 0;
        try (InputStream in = new FileInputStream(file)) {
            if (total <= 0) throw new IOException("empty image");
            byte[] packet = new byte[PACKET_SIZE];
            int n;
            while ((n = in.read(packet)) != -1) {
                if (current != Thread.currentThread()) return;
                sent += n;
                listener.onProgress((int) (sent * 100 / total));
            }
        } catch (IOException e) {
            if (current == Thread.currentThread()) listener.onError(ERROR_FILE_INVALID);
            return;
        }
        if (current == Thread.currentThread()) listener.onComplete();
    }

    public void abort() {
        current = null;
    }
}
