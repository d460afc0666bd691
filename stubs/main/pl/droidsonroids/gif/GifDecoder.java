/*
 * Stand-in for android-gif-drawable's GifDecoder (pl.droidsonroids.gif), whose native library
 * cannot load on the JVM: only the members the SDK calls. Decoding is handed to javax.imageio's GIF
 * reader; frames are composed on the logical screen (disposal "restoreToBackgroundColor" clears the
 * frame's area to transparent, "restoreToPrevious" puts back the screen as it was before the frame),
 * subsampled by GifOptions' inSampleSize and drawn into an android.graphics.Bitmap.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

public class GifDecoder {
    /** Delay used for frames that give none (or 0), as GIF players do. */
    private static final int DEFAULT_FRAME_DURATION_MS = 100;

    private final int width;
    private final int height;
    /**
     * Every frame is composed and kept here as ARGB pixels while the constructor runs, so memory
     * grows with width x height x frame count; the library decodes a frame natively only when
     * seekToFrame asks for it.
     */
    private List<int[]> frames = new ArrayList<>();
    private int duration;

    public GifDecoder(@NonNull InputSource inputSource) throws IOException {
        this(inputSource, null);
    }

    public GifDecoder(@NonNull InputSource inputSource, @Nullable GifOptions gifOptions) throws IOException {
        int sampleSize = gifOptions == null ? 1 : gifOptions.inSampleSize;
        ImageInputStream input = ImageIO.createImageInputStream(inputSource.stream());
        Iterator<ImageReader> readers = input == null ? null : ImageIO.getImageReadersByFormatName("gif");
        if (readers == null || !readers.hasNext()) {
            throw new IOException("GIF decoder unavailable");
        }
        ImageReader reader = readers.next();
        try {
            reader.setInput(input, false, false);
            Node screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"),
                    "LogicalScreenDescriptor");
            int screenW = intAttr(screen, "logicalScreenWidth");
            int screenH = intAttr(screen, "logicalScreenHeight");
            int count = reader.getNumImages(true);
            int[] canvas = new int[screenW * screenH];
            width = screenW / sampleSize;
            height = screenH / sampleSize;
            for (int i = 0; i < count; i++) {
                BufferedImage image = reader.read(i);
                IIOMetadata metadata = reader.getImageMetadata(i);
                Node tree = metadata.getAsTree("javax_imageio_gif_image_1.0");
                Node descriptor = child(tree, "ImageDescriptor");
                Node control = child(tree, "GraphicControlExtension");
                int left = intAttr(descriptor, "imageLeftPosition");
                int top = intAttr(descriptor, "imageTopPosition");
                String disposal = control == null ? "none" : attr(control, "disposalMethod");
                int delay = control == null ? 0 : intAttr(control, "delayTime") * 10;
                duration += delay > 0 ? delay : DEFAULT_FRAME_DURATION_MS;

                int[] before = "restoreToPrevious".equals(disposal) ? canvas.clone() : null;
                int w = Math.min(image.getWidth(), screenW - left);
                int h = Math.min(image.getHeight(), screenH - top);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int argb = image.getRGB(x, y);
                        if ((argb >>> 24) != 0) {
                            canvas[(top + y) * screenW + left + x] = argb;
                        }
                    }
                }
                int[] frame = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        frame[y * width + x] = canvas[y * sampleSize * screenW + x * sampleSize];
                    }
                }
                frames.add(frame);

                if (before != null) {
                    canvas = before;
                } else if ("restoreToBackgroundColor".equals(disposal)) {
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            canvas[(top + y) * screenW + left + x] = 0;
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // The library reports a bad GIF with its GifIOException, a subclass of IOException
            // that carries a reason; here a plain IOException wraps the reader's failure, so code
            // catching GifIOException would not catch it.
            throw new IOException("GIF decoding failed", e);
        } finally {
            reader.dispose();
            input.close();
        }
    }

    private static Node child(Node node, String name) {
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getNodeName())) {
                return n;
            }
        }
        return null;
    }

    private static String attr(Node node, String name) {
        return node.getAttributes().getNamedItem(name).getNodeValue();
    }

    private static int intAttr(Node node, String name) {
        return Integer.parseInt(attr(node, name));
    }

    /**
     * Draws the composed frame into the buffer's top-left width x height pixels.
     */
    public void seekToFrame(@IntRange(from = 0, to = Integer.MAX_VALUE) int frameIndex, @NonNull Bitmap buffer) {
        if (buffer.isRecycled() || buffer.getConfig() != Bitmap.Config.ARGB_8888
                || buffer.getWidth() < width || buffer.getHeight() < height) {
            throw new IllegalArgumentException("Bitmap must be ARGB_8888, not recycled and at least the GIF's size");
        }
        if (frameIndex < 0) {
            throw new IndexOutOfBoundsException("Frame index is not positive");
        }
        // Like the library, an index past the end stops at the last frame.
        int[] frame = frames.get(Math.min(frameIndex, frames.size() - 1));
        buffer.setPixels(frame, 0, width, 0, 0, width, height);
    }

    /**
     * Sum of the frames' delays, in milliseconds.
     */
    public int getDuration() {
        return duration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getNumberOfFrames() {
        return frames.size();
    }

    public void recycle() {
        frames = new ArrayList<>();
    }
}
