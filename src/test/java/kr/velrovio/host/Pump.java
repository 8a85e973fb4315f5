package kr.velrovio.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper while the app's own threads (list reload, server calls, GL render) finish;
 * while a window surface is out, the clock moves on a display frame at each turn, as its frames
 * come only at vsync (WindowSurfaces.Display).
 */
public final class Pump {
    private Pump() {}

    /** A display frame: while a render loop runs, layout (and the messages behind its sync barrier) waits for it. */
    public static final Duration FRAME = Duration.ofMillis(16);

    /** Idles the main looper until done holds (true) or ms pass (false). */
    public static boolean until(BooleanSupplier done, long ms) {
        // ms is wall time. The looper's clock moves separately, by one frame per turn while a
        // surface is out.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // With no surface out, ZERO runs only what is due now and leaves the clock.
            shadowOf(Looper.getMainLooper()).idleFor(WindowSurfaces.rendering() ? FRAME : Duration.ZERO);
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            // 20 ms lets the app's threads move between turns. done is checked once even for ms =
            // 0, so until(() -> true, 0) is a single idle.
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }
}
