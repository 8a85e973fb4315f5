/*
 * Measures to the full offered width and a default 40dp height, then splits the width into equal
 * cells, one per colour. Each colour is drawn as a grey-ringed circle centred in its cell. A touch
 * release maps its x to a cell index by the same division, stores that colour as selected and
 * redraws. The selection is matched by colour value, not position, so a colour set from outside
 * the list marks no swatch.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of colour swatches. A tap selects a colour and tells the listener;
 * setSelectedColor only marks the swatch.
 */
public class BKSpectrumPalette extends View {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    /**
     * The array length sets the number of cells, in both drawing and hit-testing; a repeated value
     * would mark both of its swatches.
     */
    private int[] nColors = {
            Color.WHITE, Color.BLACK, 0xFFF44336, 0xFFFF9800,
            0xFFFFEB3B, 0xFF4CAF50, 0xFF2196F3, 0xFF9C27B0
    };
    private int nSelectedColor = Color.WHITE;
    private OnColorSelectedListener mListener = null;

    private Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPaintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The factor from dp to pixels; every fixed size below (40dp height, 4dp inset, stroke widths,
     * 2dp ring gap) is multiplied by it.
     */
    private float fDensity = 1.f;

    public BKSpectrumPalette(Context context) {
        super(context);
        init();
    }

    public BKSpectrumPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init() {
        fDensity = getResources().getDisplayMetrics().density;
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintLine.setStyle(Paint.Style.STROKE);
    }

    public void setSelectedColor(int color) {
        nSelectedColor = color;
        invalidate();
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // resolveSize keeps 40dp unless the parent gives an exact size or a smaller cap. At
        // density 2 this asks for 80px, and an AT_MOST of 60px yields 60px.
        int height = resolveSize((int) (40 * fDensity), heightMeasureSpec);     //  기본 높이 40dp
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float fCell = (float) getWidth() / nColors.length;
        // Subtracting 4dp leaves room for the selection ring drawn 2dp further out. Example:
        // 800x80px at density 2 gives a cell of 100, a radius of min(100, 80) / 2 - 8 = 32, and a
        // ring at 36 whose 6px stroke reaches 39, inside the 40px half-height.
        float fRadius = Math.min(fCell, getHeight()) / 2 - 4 * fDensity;
        float cy = getHeight() / 2.f;
        for (int i = 0; i < nColors.length; i++) {
            float cx = fCell * i + fCell / 2;
            mPaintFill.setColor(nColors[i]);
            canvas.drawCircle(cx, cy, fRadius, mPaintFill);
            mPaintLine.setColor(Color.GRAY);
            // Reset on every pass, because the selection branch leaves the paint blue and 3dp
            // wide.
            mPaintLine.setStrokeWidth(1 * fDensity);
            canvas.drawCircle(cx, cy, fRadius, mPaintLine);
            if (nColors[i] == nSelectedColor) {          //  선택된 색: 바깥 테두리
                mPaintLine.setColor(Color.argb(255, 6, 141, 229));
                mPaintLine.setStrokeWidth(3 * fDensity);
                canvas.drawCircle(cx, cy, fRadius + 2 * fDensity, mPaintLine);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Same cell division as onDraw: with width 800, x = 430 gives 430 * 8 / 800 = 4.3,
            // truncated to cell 4. An x at or past the right edge gives 8 or more and is dropped
            // by the check below.
            int index = (int) (event.getX() * nColors.length / getWidth());
            if (index >= 0 && index < nColors.length) {
                // The listener is called even when the tapped colour was already selected.
                setSelectedColor(nColors[index]);
                if (mListener != null)
                    mListener.onColorSelected(nColors[index]);
            }
        }
        // Consuming every event, ACTION_DOWN included, is what makes the view receive the later
        // ACTION_UP.
        return true;
    }
}
