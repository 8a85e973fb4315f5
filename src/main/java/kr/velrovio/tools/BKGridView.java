/*
 * Draws a 7-by-7 grid of white 3-pixel lines inside the largest square that fits the canvas,
 * centred both ways. For a 1080×720 canvas each cell is 720/7 = 102, the square is 714 wide and
 * starts at x 183, y 3, and eight lines are drawn in each direction.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BKGridView extends View {

    public BKGridView(Context context) {
        super(context);
        init();
    }

    public BKGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BKGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(3);
    }

    /**
     * Field initializers run before each constructor body, so this paint already exists when init
     * configures it.
     */
    Paint linePaint = new Paint();

    @Override
    protected void onDraw(Canvas c) {

        int width = c.getWidth();
        int height = c.getHeight();

        int len = Math.min(width, height) / 7;
        int spacing = len * 7;
        int sx = (width - spacing) / 2;
        int sy = (height - spacing) / 2;

        for (int i = 0; i <= 7 ; i++) {
            c.drawLine(sx + (len * i), sy, sx + (len * i), sy + spacing, linePaint);
        }
        for (int i = 0; i <= 7 ; i++) {
            c.drawLine(sx, sy + (len * i), sx + spacing, sy + (len * i), linePaint);
        }
    }


}
