package kr.velrovio.tools;

import android.view.MotionEvent;

/**
 * OnBKTouchListener whose one-finger moves are routed by the caller: when isDragMode says so for
 * the touch-down event the move is a drag (onDrag), as in OnBKTouchListener. Otherwise a vertical
 * move becomes onBrightness in the left third of the view, onVolume in the right third and
 * onStepMove in the middle. Taps and two-finger scaling work as in OnBKTouchListener.
 */
public class OnBKTouchListener2 extends OnBKTouchListener {

    public interface OnCheckDragMode {
        boolean isDragMode(MotionEvent ev);
    }

    static final int MOVE_NONE = 0;
    static final int MOVE_DRAG = 1;
    static final int MOVE_BRIGHTNESS = 2;
    static final int MOVE_VOLUME = 3;
    static final int MOVE_STEP = 4;

    OnCheckDragMode mCheckDragMode;

    public OnBKTouchListener2(OnCheckDragMode checkDragMode) {
        mCheckDragMode = checkDragMode;
        mBKPlayerTL = new BKPlayerControlListener3();
    }

    class BKPlayerControlListener3 extends BKPlayerControlListener {
        // The kind of move is chosen once per touch and kept until the finger is lifted.
        int nMoveType = MOVE_NONE;

        @Override
        public boolean onTouchEvent(MotionEvent myEvent) {
            int nAction = myEvent.getActionMasked();
            // A new touch or an added finger clears the kind of move, so each gesture picks its
            // kind again on its first qualifying move.
            if (nAction == MotionEvent.ACTION_DOWN || nAction == MotionEvent.ACTION_POINTER_DOWN)
                nMoveType = MOVE_NONE;

            // Two-finger moves (zoom) and everything that is not a move go the OnBKTouchListener way.
            if (nAction != MotionEvent.ACTION_MOVE || event_start == null
                    || myEvent.getPointerCount() != 1 || event_start.getPointerCount() != 1
                    || nActionEventProcType == EVENT_ACTTYPE_DRAG_VIEWZOOM)
                return super.onTouchEvent(myEvent);

            float dist_X_distance = myEvent.getX() - event_start.getX();
            float dist_Y_distance = myEvent.getY() - event_start.getY();

            if (nMoveType == MOVE_NONE) {
                // The drag check gets the touch-down event, not the current one, and takes
                // priority over the thirds below.
                if (mCheckDragMode.isDragMode(event_start)) {
                    nMoveType = MOVE_DRAG;
                } else if (Math.abs(dist_Y_distance) >= MIN_SCROLL_Y && Math.abs(dist_Y_distance) > Math.abs(dist_X_distance)) {
                    float fWidth = viewParent.getWidth();
                    // The third is chosen from where the finger went down. With a width of 900, x
                    // below 300 is brightness, x above 600 is volume and 300 to 600 is step.
                    if (event_start.getX() < fWidth / 3)
                        nMoveType = MOVE_BRIGHTNESS;
                    else if (event_start.getX() > fWidth * 2 / 3)
                        nMoveType = MOVE_VOLUME;
                    else
                        nMoveType = MOVE_STEP;
                } else {
                    // not yet far enough to tell
                    return true;
                }
            }
            nActionEventProcType = EVENT_ACTTYPE_DRAG_VIEWMOVE;

            // Distance moved since the last handled event
            float dx = dist_X_distance - diffXOld;
            // diffXOld and diffYOld advance only when a handler accepts the move, so unhandled
            // movement is added into the next dx and dy.
            float dy = dist_Y_distance - diffYOld;

            boolean bActionProced;
            switch (nMoveType) {
                case MOVE_DRAG:
                    bActionProced = onDrag(dist_X_distance, dist_Y_distance, dx, dy, event_start, myEvent);
                    break;
                case MOVE_BRIGHTNESS:
                    bActionProced = onBrightness(dx, dy, event_start, myEvent);
                    break;
                case MOVE_VOLUME:
                    bActionProced = onVolume(dx, dy, event_start, myEvent);
                    break;
                default:
                    bActionProced = onStepMove(dx, dy, event_start, myEvent);
                    break;
            }
            // If the chosen handler declines the move, onScroll gets it instead.
            if (!bActionProced)
                bActionProced = onScroll(event_start, myEvent);

            if (bActionProced) {
                diffXOld = dist_X_distance;
                diffYOld = dist_Y_distance;
                bActionDownEventProc = true;
            }
            // A single-finger move is always consumed here, even when no handler took it.
            return true;
        }
    }
}
