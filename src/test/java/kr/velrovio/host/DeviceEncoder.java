package kr.velrovio.host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Stands in for the device's video encoder input, which Robolectric lacks (robolectric.properties
 * names these shadows): MediaCodec.createInputSurface gives a Surface, and each frame that is
 * swapped into an EGL window surface made on it goes into the codec as a key frame with the time
 * EGLExt.eglPresentationTimeANDROID gave it, so it comes out, after the output format, as an
 * encoded sample; signalEndOfInputStream ends the codec's output. GL draws no pixels here, so a
 * sample holds what the encoder knows of its frame: width, height (ints) and time (long, in us).
 * The rest of MediaCodec (buffers, output format, the audio encoder) and EGL stay Robolectric's.
 */
public final class DeviceEncoder {
    private DeviceEncoder() {}

    /**
     * Identity maps key on the object itself, not equals. Every entry is removed through
     * eglDestroySurface.
     */
    private static final Map<Surface, MediaCodec> inputs = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Each EGL window surface, mapped to the window object it was created on.
     */
    private static final Map<EGLSurface, Object> windows = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * The last presentation time in ns for each EGL surface.
     */
    private static final Map<EGLSurface, Long> times = Collections.synchronizedMap(new IdentityHashMap<>());

    // into the codec as its input; dropped when the codec holds no free buffer within 10 ms
    private static void queue(MediaCodec codec, ByteBuffer data, long us, int flags) {
        // Waits up to 10000 us = 10 ms. A negative index means no free buffer, and the data is
        // dropped.
        int index = codec.dequeueInputBuffer(10000);
        if (index < 0) return;
        ByteBuffer in = codec.getInputBuffer(index);
        in.clear();
        in.put(data);
        // After put, position() is the byte count written.
        codec.queueInputBuffer(index, 0, in.position(), us, flags);
    }

    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        @RealObject private MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            // A new surface on each call. The map ties it back to this codec.
            Surface surface = new Surface(new SurfaceTexture(false));
            inputs.put(surface, codec);
            return surface;
        }

        @Implementation
        protected void signalEndOfInputStream() {
            // An empty buffer flagged end of stream. It is dropped too if no input buffer frees
            // within 10 ms.
            queue(codec, ByteBuffer.allocate(0), 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs, int offset) {
            // Robolectric's own surface is returned; only the window it was made on is recorded.
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attribs, offset);
            windows.put(surface, window);
            return surface;
        }

        @Implementation
        protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            // Forgets the window, and the encoder input if that window was one, so later swaps
            // feed no codec.
            inputs.remove(windows.remove(surface));
            times.remove(surface);
            return true;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            // Swaps on a surface not made on an encoder input queue nothing.
            MediaCodec codec = inputs.get(windows.get(surface));
            if (codec != null) {
                MediaFormat format = codec.getInputFormat();
                // Falls back to now when no presentation time was set. ns / 1000 gives us: 33 000
                // 000 ns → 33 000 us.
                long us = times.getOrDefault(surface, System.nanoTime()) / 1000;
                ByteBuffer sample = ByteBuffer.allocate(16);
                // 16 bytes: width (4), height (4) and time (8). flip lets queue read from the
                // start.
                sample.putInt(format.getInteger(MediaFormat.KEY_WIDTH)).putInt(format.getInteger(MediaFormat.KEY_HEIGHT)).putLong(us).flip();
                queue(codec, sample, us, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            }
            return true;
        }
    }

    @Implements(EGLExt.class)
    public static class EglExt {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nsecs) {
            times.put(surface, nsecs);
            return true;
        }
    }
}
