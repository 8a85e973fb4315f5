/*
 * Draws a circular jog dial whose image rotates to follow the user's finger, with an optional
 * play/playback button in the centre. onDraw rotates the jog bitmap by fAngleRotate around the
 * view centre. When play control is on and a BKCore is set, it then draws an unrotated button
 * chosen by the core's play speed. The touch listener turns each touch into an angle in degrees.
 * On a drag it writes that angle back to fAngleRotate and passes the shortest signed angle change
 * to the overridable onChangePosition hook. A tap in the centre square goes to onClickJogCtrl
 * instead.
 */
package kr.velrovio.iclooplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import kr.velrovio.core.BKCore;

public class BKJogCtrlView extends FrameLayout {
    static final String TAG = "BKJogCtrlView";

    /**
     * Dial rotation in degrees, with 0 at the top and values growing clockwise; set by the touch
     * listener on each move.
     */
    public float fAngleRotate = 0;

    /**
     * Shared by onDraw and the touch listener; change it through setJogPlayButton so the button
     * bitmaps are loaded or freed to match.
     */
    public boolean USING_JOG_PLAYCONTROL = true;
    public Bitmap mBitmapJog = null;
    public Bitmap mBitmapJogPlayForward = null;
    public Bitmap mBitmapJogPlayBackward = null;
    private BKCore mBKCore = null;


    public BKJogCtrlView(Context context) {
        super(context);
        initCtrl();
    }

    public BKJogCtrlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCtrl();
    }

    public BKJogCtrlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCtrl();
    }

    /**
     * Decodes at the resource's native pixel size; the result is stretched to the target rect when
     * drawn anyway.
     */
    static public Bitmap loadBitmap(Context context, int nResource) {
        Bitmap bi = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Load the resource without density scaling.
        options.inScaled = false;

        bi = BitmapFactory.decodeResource(context.getResources(), nResource, options);
        return bi;
    }


    void initCtrl()
    {
        setOnTouchListener(mTouchListener);
        // FrameLayout is a ViewGroup, which skips onDraw by default; without this call the dial
        // would never be painted.
        setWillNotDraw(false);
    }

    public void setBKCore(BKCore mBKCore) {
        this.mBKCore = mBKCore;
    }

    public void setJogPlayButton(boolean enable)
    {
        USING_JOG_PLAYCONTROL = enable;
        if (USING_JOG_PLAYCONTROL) {
            if (mBitmapJogPlayForward == null) {
                mBitmapJogPlayForward = loadBitmap(getContext(), R.drawable.btn_play);
            }
            if (mBitmapJogPlayBackward == null) {
                mBitmapJogPlayBackward = loadBitmap(getContext(), R.drawable.btn_playback);
            }
        } else {
            if (mBitmapJogPlayForward != null) {
                mBitmapJogPlayForward.recycle();
            }

            if (mBitmapJogPlayBackward != null) {
                mBitmapJogPlayBackward.recycle();
            }
            // Nulled after recycle so the lazy loads in onDraw and this method decode fresh
            // bitmaps instead of drawing recycled ones.
            mBitmapJogPlayForward = null;
            mBitmapJogPlayBackward = null;
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        canvas.drawColor(Color.TRANSPARENT); // 다른 것들 출력하기 전에 갱신 할 때는 반드시 이걸 해야 한다.

        // The whole clip rect is the destination, so the jog image is stretched to fill it.
        Rect canvasClippingRect = canvas.getClipBounds();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (mBitmapJog == null) mBitmapJog = loadBitmap(getContext(), R.drawable.jog_shuttle);
        canvas.drawARGB(1, 1, 0, 0);
        // Translate to the centre, rotate, then translate back so the rotation pivots on the
        // centre; for a 200x200 clip the pivot is (100,100).
        canvas.translate(canvasClippingRect.width() / 2, canvasClippingRect.height() / 2);
        canvas.rotate(fAngleRotate);
        canvas.translate(-canvasClippingRect.width() / 2, -canvasClippingRect.height() / 2);
        canvas.drawBitmap(mBitmapJog, new Rect(0, 0, mBitmapJog.getWidth(), mBitmapJog.getHeight()), canvasClippingRect, paint);
        // Restoring here keeps the play button below upright while the dial turns.
        canvas.restore();

        if (USING_JOG_PLAYCONTROL && mBKCore != null) {
            if (mBitmapJogPlayForward == null) {
                mBitmapJogPlayForward = loadBitmap(getContext(), R.drawable.btn_play);
            }
            if (mBitmapJogPlayBackward == null) {
                mBitmapJogPlayBackward = loadBitmap(getContext(), R.drawable.btn_playback);
            }
            Rect drawRect = new Rect(canvasClippingRect);
            // Shrink the draw area by 20% of the width/height on each side.
            drawRect.left += (float)canvasClippingRect.width() * 0.2f;
            drawRect.top += (float)canvasClippingRect.height() * 0.2f;
            drawRect.right -= (float)canvasClippingRect.width() * 0.2f;
            drawRect.bottom -= (float)canvasClippingRect.height() * 0.2f;
            // A positive speed shows the btn_playback image; zero or a negative speed shows
            // btn_play.
            if (mBKCore.getPlaySpeed() > 0.0f) {
                canvas.drawBitmap(mBitmapJogPlayBackward, new Rect(0, 0, mBitmapJogPlayForward.getWidth(), mBitmapJogPlayForward.getHeight()), drawRect, paint);
            } else {
                canvas.drawBitmap(mBitmapJogPlayForward, new Rect(0, 0, mBitmapJogPlayForward.getWidth(), mBitmapJogPlayForward.getHeight()), drawRect, paint);
            }
        }
    }

    OnBKJogCtrlTouchListener mTouchListener = new OnBKJogCtrlTouchListener(this);
    public static class OnBKJogCtrlTouchListener implements View.OnTouchListener {
        /**
         * Reference touch for measuring drag angles; null means no drag is in progress, and MOVE
         * events are ignored until a DOWN outside the centre square sets it.
         */
        MotionEvent motionEvent_start = null;
        BKJogCtrlView mJogCtrlParent = null;

        OnBKJogCtrlTouchListener(BKJogCtrlView v)
        {
            mJogCtrlParent = v;
        }

        float calcPosToAngle(View v, MotionEvent e)
        {
            // Vector from the touch to the centre; width/2 and height/2 are integer divisions.
            float distToCenterX =  (v.getWidth()/2) - e.getX();
            float distToCenterY =  (v.getHeight()/2) - e.getY();
            float acos = (float) Math.acos(distToCenterY / distToCenterX);
            double atan = Math.atan2(distToCenterY, distToCenterX);
            // atan2 gives (-π, π]; adding 1.5π and converting to degrees mod 360 maps it to [0,
            // 360) with 0 at the top. Touch straight above centre: atan2(+y, 0) = π/2, plus 1.5π =
            // 2π, so 0°. Touch to the right: atan2(0, −x) = π, plus 1.5π = 2.5π, so 450 % 360 =
            // 90°.
            float result = (float) (atan + Math.PI + (Math.PI / 2)) * 360 / (float) (Math.PI * 2) % 360;

            return result;
        }

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    if (mJogCtrlParent.USING_JOG_PLAYCONTROL && mJogCtrlParent.mBKCore != null) {
                        // The centre hit box spans ±15% of width and height, a 30% square; on a
                        // 200 px view x must lie in (70, 130). A hit there triggers the click hook
                        // and breaks out without setting motionEvent_start, so no drag begins.
                        if (e.getX() > (v.getWidth() / 2) - (v.getWidth() * 0.15f)
                                && e.getX() < (v.getWidth() / 2) + (v.getWidth() * 0.15f)
                                && e.getY() > (v.getHeight() / 2) - (v.getHeight() * 0.15f)
                                && e.getY() < (v.getHeight() / 2) + (v.getHeight() * 0.15f)) {
                            onClickJogCtrl();
                            v.invalidate();
                            break;
                        }
                    }
                    // Copied because the framework reuses the MotionEvent it dispatches after
                    // onTouch returns.
                    motionEvent_start = MotionEvent.obtain(e);
                    v.setAlpha(1.0f);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    motionEvent_start = null;
                    // The view stays at full opacity only while a finger is down; releasing dims
                    // it to 25%.
                    v.setAlpha(0.25f);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (motionEvent_start == null) break;
                    // The comparison is on the exact class, so a subclass of BKJogCtrlView is not
                    // rotated here.
                    if (BKJogCtrlView.class == v.getClass())
                    {
                        BKJogCtrlView jogView = ((BKJogCtrlView)v);
                        if (jogView != null) {
                            jogView.fAngleRotate = calcPosToAngle(v, e);
                            jogView.invalidate();
                        }
                    }

                    // 시작 위치와, 현재 위치에 대한 각을 계산
                    float fStartAngle = calcPosToAngle(v, motionEvent_start);
                    float fNowAngle = calcPosToAngle(v, e);

                    float fMoveAngle = fNowAngle-fStartAngle; // 두 각도 값의 차이를 구한다.

                    // 두 각도의 차이가 0이 아니라면
                    if (fMoveAngle != 0)
                    {
                        // 반대 방향으로 돈 경우의 각도 차이
                        float fOtherWayAngle = (360.0f - Math.abs(fMoveAngle)) * ((fMoveAngle > 0) ? -1.0f : 1.0f);

                        // 두 방향 중 절대값이 작은 쪽의 각도 차이를 사용한다.
                        if (Math.abs(fMoveAngle) > Math.abs(fOtherWayAngle)) {
                            fMoveAngle = fOtherWayAngle;
                        }
                        // The reference point resets only when the hook returns true. With the
                        // base hook returning false, every delta is measured from the touch-down
                        // point.
                        if (onChangePosition(fMoveAngle, fNowAngle, fStartAngle))
                        {
                            motionEvent_start = MotionEvent.obtain(e);
                        }
                    } else break;
                    break;
                }
            }
            // Returning true for every event, DOWN included, keeps the MOVE and UP events of the
            // gesture coming to this listener.
            return true;
        }

        /**
         * Override hook for a centre tap; onTouch ignores its return value.
         */
        public boolean onClickJogCtrl()
        {
            return false;
        }

        /**
         * 각도를 시작 지점과 끝 지점을 기록한다.
         * @param fMoveAngle  각도의 절별 값
         * @param fNowAngle 끝 지점의 각도
         * @param fStartAngle 시작 지점의 각도
         */
        public boolean onChangePosition(float fMoveAngle, float fNowAngle, float fStartAngle)
        {
            // Base implementation only logs; subclasses return true to consume the movement and
            // move the reference point.
            Log.d("BKObjectView", "fMoveAngle:" + fMoveAngle);
            return false;
        }
    }
}
