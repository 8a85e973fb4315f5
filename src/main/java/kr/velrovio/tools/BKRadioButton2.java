/*
 * A variant of BKRadioButton that stacks the lines of the second string down from the top edge and
 * the lines of the third string from near the bottom edge, all centred horizontally. Both strings
 * must be set through setString before the first draw, because they are split without a null
 * check.
 */
package kr.velrovio.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

@SuppressLint("AppCompatCustomView")
public class BKRadioButton2 extends RadioButton {

    public BKRadioButton2(Context context) {
        super(context);
    }

    public BKRadioButton2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKRadioButton2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    String strDesc1;
    String strDesc2;
    String strDesc3;
    public void setString( String d1, String d2, String d3 ) {

        strDesc1 = d1;
        strDesc2 = d2;
        strDesc3 = d3;
    }

    int mColor;
    int mColor2;
    /**
     * Colours start at 0, which is transparent, until this is called.
     */
    public void setTextColor ( int titleColor, int textColor) {
        mColor = titleColor;
        mColor2 = textColor;
    }


    public void setStringTitle( String title ) {
    }

    float density = 0;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(getTextSize() / 2);
        p.setStyle(Paint.Style.FILL);
        p.setTextAlign(Paint.Align.CENTER);
        p.setColor(mColor);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        Paint desc2p = new Paint(Paint.ANTI_ALIAS_FLAG);
        desc2p.setTextSize(getTextSize());
        desc2p.setStyle(Paint.Style.FILL);
        desc2p.setTextAlign(Paint.Align.CENTER);
        desc2p.setColor(mColor2);



        Paint desc3p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The lower text is 80% of the button's text size, e.g. 38.4 px for 48.
        desc3p.setTextSize(getTextSize() * 0.8f);
        desc3p.setStyle(Paint.Style.FILL);
        desc3p.setTextAlign(Paint.Align.CENTER);
        desc3p.setColor(mColor2);

        if( density == 0 )
            density = getResources().getDisplayMetrics().density;

        int offsetY = Math.round(density * 10);

        Rect bounds = canvas.getClipBounds();

        // lines of strDesc2 from the top, lines of strDesc3 from the bottom
        float begin = 1.1f;
        // The first baseline sits 1.1 text sizes below the top so the glyphs clear the edge; each
        // following line moves down by the font's ascent-to-descent height.
        float offsettop = bounds.top + desc2p.getTextSize() * begin;



        String d2p_arr[] = strDesc2.split("\n");
        for( String str : d2p_arr ) {
            canvas.drawText(str, bounds.centerX(), offsettop, desc2p);
            offsettop = offsettop + (desc2p.descent() - desc2p.ascent());
        }


        // The first lower line's baseline is half a text size above the bottom edge, and further
        // lines step downward from there.
        float offsettop2 = bounds.bottom - desc3p.getTextSize() / 2;
        String d3p_arr[] = strDesc3.split("\n");
        for( String str : d3p_arr ) {
            canvas.drawText(str, bounds.centerX(), offsettop2, desc3p);
            offsettop2 = offsettop2 + (desc3p.descent() - desc3p.ascent());
        }
    }
}
