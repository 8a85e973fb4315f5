/*
 * Turns raw touch events on a view into tap, double-tap, drag, pinch-scale and scroll callbacks
 * for subclasses to override. onTouch caches the display density on the first event, hands the
 * view to mBKPlayerTL, and forwards the event to it. mBKPlayerTL tracks a start event, a
 * drag-or-zoom mode and the last handled offsets across one gesture. A hook returning true marks a
 * move as handled, and onScroll is tried when onDrag or onScale returns false.
 */
package kr.velrovio.tools;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnBKTouchListener implements View.OnTouchListener {

    final int MIN_SCROLL_X = 20;
    final int MIN_SCROLL_Y = 20;

    /**
     * Stays zero until onTouch reads the density from the first touched view, so dpToPx returns 0
     * before any touch.
     */
    private float density = 0.0f;

    /**
     * Rounds dp times density: with density 2.0, dpToPx(20) gives 40.
     */
    public int dpToPx(int i) {
        return Math.round(i * density);
    }

    /**
     * The default hooks only log, and a false return lets the next handler run, so default onDrag
     * and onScale fall through to onScroll.
     */
    public void onTapDown(MotionEvent e){}
    public void onTapUp(MotionEvent e, boolean bMovePrev){
        Log.d("OnSwipe", String.format("onTapUp : e1:%f,%f" , e.getX(), e.getY()));
    }

    public void onDoubleTapUp(MotionEvent e, boolean bMovePrev){
        Log.d("OnSwipe", String.format("onDoubleTapUp : e1:%f,%f" , e.getX(), e.getY()));
    }

    public boolean onDrag(float distX, float distY, float distdiffX, float distdiffY, MotionEvent e1, MotionEvent e2){
        Log.d("OnSwipe", String.format("onDrag :%f,  e1:%f,%f > %f,%f" , distX, e1.getX(), e1.getY(),  e2.getX() - e1.getX(),  e2.getY() - e1.getY()));
        return false;

    }

    public boolean onScale(float scaleX, float scaleY, float distdiffX, float distdiffY, MotionEvent e1, MotionEvent e2){
        Log.d("OnSwipe", String.format("onScale :%f,%f" , scaleX, scaleY));
        return false;

    }

    public boolean onVolume(float startx, float desx, MotionEvent start, MotionEvent end){
        return true;
    }
    public boolean onBrightness(float startx, float desx, MotionEvent start, MotionEvent end) {
        return true;
    }
    public boolean onScroll(MotionEvent e1, MotionEvent e2 ){
        Log.d("OnSwipe", String.format("onScroll : e1:%f,%f > %f,%f" , e1.getX(), e1.getY(),  e2.getX() - e1.getX(),  e2.getY() - e1.getY()));
        return false;
    }

    public boolean onStepMove(float distance, float velocityX, MotionEvent e1, MotionEvent e2) {
        return true;

    }

    /**
     * Alternative handler that feeds events to a GestureDetector whose callbacks only log; onTouch
     * does not route to it.
     */
    public class BKPlayerControlListener2{
        View viewParent = null;

        GestureDetector mGestureDet = null;
        /**
         * viewParent must be set before the first call, because the detector is built lazily from
         * its context. After that the same detector is reused, and every event is reported as
         * consumed.
         */
        public boolean onTouchEvent(MotionEvent myEvent) {
            if( mGestureDet == null ){
                mGestureDet = new GestureDetector( viewParent.getContext(), new GestureDetector.SimpleOnGestureListener(){

                    @Override
                    public boolean onDoubleTapEvent(MotionEvent e) {
                        Log.d("BKPlayer2", "onDoubleTapEvent");
                        return super.onDoubleTapEvent(e);
                    }

                    @Override
                    public boolean onDown(MotionEvent e) {
                        Log.d("BKPlayer2", "onDown");
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {
                        Log.d("BKPlayer2", "onShowPress");
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        Log.d("BKPlayer2", "onSingleTapUp");
                        return false;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        Log.d("BKPlayer2", "onScroll");
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        Log.d("BKPlayer2", "onLongPress");
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        Log.d("BKPlayer2", "onFling");
                        return false;
                    }
                });


            }

            mGestureDet.onTouchEvent(myEvent);
            return true;
        }
    }

    /**
     * A down records the start event, each move is classified as drag or zoom and sent to the
     * outer hooks, and an up chooses between tap and double tap.
     */
    public class BKPlayerControlListener{
        View viewParent = null;

        final int EVENT_ACTTYPE_DRAG_VIEWMOVE = 10;
        final int EVENT_ACTTYPE_DRAG_VIEWZOOM = 11;
        /**
         * 0 before the first move of a gesture, then one of the two constants above; only a down
         * or pointer-down resets it.
         */
        int nActionEventProcType = 0;

        /**
         * Time of the last single tap-up, or 0 after a double tap.
         */
        long nLastTapupTime = 0;

        /**
         * Copy of the event that started the gesture, null after an up; move distances are
         * measured from its first pointer.
         */
        public MotionEvent event_start=null;

        float fpos_startX = 0, fpos_startY = 0;
        float diffXOld  = 0, diffYOld = 0;	// 이동 중 이벤트 갯수로 인해 자연스럽지 못한 이동으로 인해 이전 위치정보를 저장하고, 이동량 계산시 이전의 위치 정보를 이용해 계산한다.

        /**
         * Start-to-current span ratio from the previous zoom move; 0 means none yet, so the next
         * qualifying move only stores one.
         */
        float fChangeDistanceRateX_old = 0;
        float fChangeDistanceRateY_old = 0;

        /**
         * Set once any move is handled and reset only by a down. It is passed to onTapUp so a tap
         * that ends a handled drag can be told apart.
         */
        boolean bActionDownEventProc = false;

        public boolean onTouchEvent(MotionEvent myEvent) {

            int nAction;
            nAction = myEvent.getActionMasked();


            switch (nAction) {
                // A second finger's down also restarts the gesture, so event_start then holds the
                // two pointers that zoom detection needs.
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_DOWN:

                    event_start = MotionEvent.obtain(myEvent);

                    bActionDownEventProc = false;
                    nActionEventProcType = 0;


                    fChangeDistanceRateX_old  = 0;
                    fChangeDistanceRateY_old  = 0;

                    onTapDown(myEvent);
                    Log.d("OnBKTourch", String.format("ACTION_DOWN event count:%d", myEvent.getPointerCount()));

                    break;
                case MotionEvent.ACTION_UP:
                    event_start = null;
                    final long nCurTime = System.currentTimeMillis();
                    // Ups less than 300 ms apart make a double tap. Ups at 1000 and 1250 ms give a
                    // tap, then a double tap; a third at 1400 ms is compared with 0 and is a
                    // single tap again.
                    if( nCurTime - nLastTapupTime < 300){
                        Log.d("OnBKTourch", "onDoubleTapUp, " + bActionDownEventProc);
                        onDoubleTapUp(myEvent, false);
                        nLastTapupTime = 0;
                    }else{
                        Log.d("OnBKTourch", "onTapUp, " + bActionDownEventProc);
                        onTapUp(myEvent, bActionDownEventProc );
                        nLastTapupTime = nCurTime;
                    }


                    // nLastTapupTime is already updated here, so the logged diff is the current
                    // time or 0, not the gap between taps.
                    Log.d("OnBKTourch", String.format("ACTION_UP event count:%d"
                            , myEvent.getPointerCount()) + ", diff:" + (nCurTime - nLastTapupTime) + ", NewTime:" + nCurTime  + ", LastTime:" + nLastTapupTime );

                    diffXOld = 0;
                    diffYOld = 0;

                    fChangeDistanceRateY_old = 0;
                    fChangeDistanceRateX_old = 0;

                    Log.d("onTouchEvent", String.format("nAction:%d, bActionDownEventProc:%d",
                            nAction, bActionDownEventProc?1:0));

                    return true;
                case MotionEvent.ACTION_MOVE:	/*ACTION_MOVE*/

                    //분석유형 구하기 (초반) - start
                    final float dist_X_start = event_start.getX();
                    // A move needs event_start, which only a down or pointer-down sets.
                    final float dist_Y_start = event_start.getY();

                    float dist_X_distance, dist_Y_distance;

                    dist_Y_distance = myEvent.getY() - dist_Y_start;
                    dist_X_distance = myEvent.getX() - dist_X_start;

                    // Zoom needs two pointers both now and at the start. Once in zoom mode, moves
                    // with another pointer count are ignored until the next down, because lifting
                    // a finger does not reset the mode.
                    if( myEvent.getPointerCount() == 2 && event_start.getPointerCount() == 2) {
                        nActionEventProcType = EVENT_ACTTYPE_DRAG_VIEWZOOM;
                    }
                    else {
                        if( nActionEventProcType == EVENT_ACTTYPE_DRAG_VIEWZOOM ){
                            //zoom 상태로 넘어갔으면 아무것도 작업하지 않는다.
                            Log.d("onTouchEvent", String.format("nAction:%d, bActionDownEventProc:%d",
                                    nAction, bActionDownEventProc?1:0));
                            return true;
                        }

                        nActionEventProcType = EVENT_ACTTYPE_DRAG_VIEWMOVE;
                    }

                    boolean bActionProced = false;
                    switch(nActionEventProcType) {
                        case EVENT_ACTTYPE_DRAG_VIEWMOVE:

                            // onDrag gets the total offset from the start and the step since the
                            // last handled move. With the start at x 100, the last handled move at
                            // 130 and now 150, that gives 50 and 20.
                            bActionProced = onDrag(dist_X_distance, dist_Y_distance, dist_X_distance - diffXOld, dist_Y_distance - diffYOld, event_start, myEvent);
                            break;
                        case EVENT_ACTTYPE_DRAG_VIEWZOOM:
                            if( myEvent.getPointerCount() > 1) {
                                float dist_X_startzoom = event_start.getX(0) - event_start.getX(1);
                                float dist_Y_start_zoom = event_start.getY(0) - event_start.getY(1);

                                float dist_start_zoom = (float) Math.sqrt(
                                        (dist_Y_start_zoom * dist_Y_start_zoom + dist_X_startzoom * dist_X_startzoom));

                                float dist_X_zoom = myEvent.getX(0) - myEvent.getX(1);
                                float dist_Y_zoom = myEvent.getY(0) - myEvent.getY(1);


                                float dist_zoom = (float) Math.sqrt(
                                        (dist_Y_zoom * dist_Y_zoom + dist_X_zoom * dist_X_zoom));

                                // Above 1 means the fingers are closer than at the start: a start
                                // span of 200 px and a current span of 100 px give 2.0.
                                float fChangeDistanceRate = dist_start_zoom / dist_zoom;     //1 보다 크면 축소


                                Log.d("OnBKTouch", String.format(" drag_zoom :  dist:%.1f, dist_start:%.1f, 변동:%.1f", dist_zoom, dist_start_zoom, fChangeDistanceRate));

                                // Spans under 20 px are skipped, and the first move at or above
                                // that only records the ratio. Each later move passes onScale the
                                // previous ratio minus the current one for both axes.
                                if( dist_zoom >= 20 ){
                                    if( fChangeDistanceRateX_old > 0){
                                        bActionProced = onScale(fChangeDistanceRate, fChangeDistanceRate,
                                                fChangeDistanceRateX_old - fChangeDistanceRate, fChangeDistanceRateX_old - fChangeDistanceRate, event_start, myEvent);
                                    }
                                    fChangeDistanceRateX_old = fChangeDistanceRate;
                                }

                              }
                            break;
                    }


                    // A drag or scale left unhandled gets a second chance as a scroll.
                    if( bActionProced == false){
                        bActionProced = onScroll(event_start, myEvent);
                    }

                    // The baseline moves only when a hook handled the event, so steps from
                    // unhandled moves add up into the next delta.
                    if( bActionProced ){
                        diffXOld = dist_X_distance;
                        diffYOld = dist_Y_distance;
                        bActionDownEventProc = true;
                    }




                        //최초 Down 에서 결과가 나왔으면 X,Y distance 는 갱신해야한다. down 위치와 목표 위치 거리로 동작이 이루어지는 함수가 있기 때문.




                    break;
                // Lifting one of several fingers changes neither the start event nor the mode.
                case MotionEvent.ACTION_POINTER_UP:
                    break;
            }

            Log.d("onTouchEvent", String.format("nAction:%d, bActionDownEventProc:%d",
                    nAction, bActionDownEventProc?1:0));
            //item view 가 클릭되거나 하지 않도록 true 처리해야되는건 어쩔수 없다.
            return true;
        }


    }


    public BKPlayerControlListener mBKPlayerTL = new BKPlayerControlListener();
    public BKPlayerControlListener2 mBKPlayerTL2 = new BKPlayerControlListener2();

    @Override
    public boolean onTouch(View v, MotionEvent event){
        if( density == 0 ){
            density = v.getResources().getDisplayMetrics().density;

        }
        mBKPlayerTL.viewParent = v;
        return mBKPlayerTL.onTouchEvent(event);
    }



}
