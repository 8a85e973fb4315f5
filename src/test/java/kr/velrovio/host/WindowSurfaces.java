package kr.velrovio.host;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.view.DisplayEventReceiver;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDisplayEventReceiver;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.res.android.NativeObjRegistry;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the device's window system where SurfaceViews meet it, which Robolectric lacks
 * (robolectric.properties names these shadows): a SurfaceView shown in a laid-out window gets a
 * Surface, and its holder's callbacks hear surfaceCreated and then surfaceChanged at the view's
 * size, as on a phone before it draws; surfaceChanged again when the size changes, and
 * surfaceDestroyed when the view is hidden or leaves the window. Display below paces the frames.
 */
@Implements(SurfaceView.class)
public class WindowSurfaces extends ShadowSurfaceView {
    @RealObject private SurfaceView view;
    private final Holder holder = new Holder();
    /**
     * Runs update before each draw, so surface creation and resizes follow layout.
     */
    private final ViewTreeObserver.OnPreDrawListener traversal = () -> { update(); return true; };
    /**
     * The detach listener is added once per view. The pre-draw listener is re-added on every
     * attach because detaching removes it.
     */
    private boolean attachListened;
    /**
     * Static, so it counts across all views. Display and Pump read it.
     */
    private static int surfaces; // given out and not yet destroyed

    /** Whether a surface is out: a render loop may be asking for every frame. */
    public static boolean rendering() {
        return surfaces > 0;
    }

    /** A new test's device: a former test's windows are gone (HostApplication calls it). */
    static void newDevice() {
        surfaces = 0;
    }

    @Implementation
    protected void onAttachedToWindow() {
        view.getViewTreeObserver().addOnPreDrawListener(traversal);
        if (attachListened) return;
        attachListened = true;
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            @Override public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnPreDrawListener(traversal);
                destroy();
            }
        });
    }

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    // each window traversal, before the draw
    private void update() {
        int w = view.getWidth(), h = view.getHeight();
        // A hidden or zero-size view holds no surface.
        if (!view.isShown() || w <= 0 || h <= 0) { // (Robolectric keeps the window itself GONE)
            destroy();
            return;
        }
        if (holder.surface == null) {
            holder.surface = new Surface(new SurfaceTexture(false));
            surfaces++;
            // Iterating a copy lets a callback add or remove callbacks while they are called.
            for (SurfaceHolder.Callback c : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0]))
                c.surfaceCreated(holder);
        } else if (holder.frame.width() == w && holder.frame.height() == h) {
            return;
        }
        // Reached after a create as well, so surfaceChanged always follows surfaceCreated.
        holder.frame.set(0, 0, w, h);
        for (SurfaceHolder.Callback c : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0]))
            c.surfaceChanged(holder, holder.getRequestedFormat(), w, h);
    }

    private void destroy() {
        // Without a surface there is no second surfaceDestroyed, and the count stays right.
        if (holder.surface == null) return;
        for (SurfaceHolder.Callback c : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0]))
            c.surfaceDestroyed(holder);
        holder.surface.release();
        holder.surface = null;
        surfaces--;
        holder.frame.setEmpty();
    }

    /** The view's holder, with the window's surface while it has one. */
    static class Holder extends FakeSurfaceHolder {
        Surface surface;
        final Rect frame = new Rect();

        @Override public Surface getSurface() { return surface; }
        /**
         * Returns a copy, so a caller cannot change the recorded frame.
         */
        @Override public Rect getSurfaceFrame() { return new Rect(frame); }
    }

    /**
     * The display's vsync while a surface is out: a frame asked for while a frame is drawn comes
     * at the next vsync, a frame time later on the clock, as on a phone. (Robolectric draws it at
     * once, moving its clock, so a frame callback that asks for the next frame, as a render loop
     * does, never lets the looper idle.) Any other frame comes at once, as Robolectric gives it.
     */
    @Implements(value = DisplayEventReceiver.class, isInAndroidSdk = false)
    public static class Display extends ShadowDisplayEventReceiver {
        @Implementation
        protected static void nativeScheduleVsync(long receiverPtr) {
            // With no surface out, or outside a frame's callbacks, vsync comes as Robolectric
            // gives it.
            if (surfaces == 0 || !(boolean) ReflectionHelpers.getField(Choreographer.getInstance(), "mCallbacksRunning")) {
                ShadowDisplayEventReceiver.nativeScheduleVsync(receiverPtr);
                return;
            }
            // The registry maps the native pointer to its receiver. This field and
            // mCallbacksRunning are read by reflection, so renaming either breaks this.
            NativeObjRegistry<?> receivers = ReflectionHelpers.getStaticField(ShadowDisplayEventReceiver.class, "nativeObjRegistry");
            // The delay is Robolectric's frame delay, so the looper clock must move that far (Pump
            // does) before the frame runs.
            Object receiver = receivers.getNativeObject(receiverPtr);
            // asynchronous, as vsync is: a traversal's sync barrier waits for it
            Handler.createAsync(Looper.myLooper()).postDelayed(() -> ReflectionHelpers.callInstanceMethod(receiver, "doVsync"),
                    ShadowChoreographer.getFrameDelay().toMillis());
        }
    }
}
