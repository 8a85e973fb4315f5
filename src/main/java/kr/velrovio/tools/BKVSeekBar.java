/*
 * Turns a standard SeekBar vertical. The size and measure callbacks swap width and height before
 * reaching the base class. Drawing rotates the canvas by -90 degrees and shifts it by the view
 * height, and a touch sets progress from its Y coordinate, with the top meaning maximum.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class BKVSeekBar extends SeekBar {
    public BKVSeekBar(Context context) {
        super(context);
    }

    public BKVSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BKVSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);


    }

    @Override

    protected synchronized void onMeasure(int widthMeasureSpec,

                                          int heightMeasureSpec) {

        super.onMeasure(heightMeasureSpec, widthMeasureSpec);

        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());

    }

    @Override

    protected void onDraw(Canvas c) {

        c.rotate(-90);

        c.translate(-getHeight(),0);

        super.onDraw(c);


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!isEnabled()) {

            return false;

        }

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

            case MotionEvent.ACTION_MOVE:

            case MotionEvent.ACTION_UP:

                // Progress falls as Y grows: with max 100 and height 400, y=100 gives 100 - 25 =
                // 75, and setProgress clamps values past either end. Calling the size hook again
                // passes the swapped size back to the base class, which lays out the track and
                // thumb again.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                Log.i("Progress", getProgress() + "");
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;

            case MotionEvent.ACTION_CANCEL:

            default:

                break;

        }

        return true;

    }
}
