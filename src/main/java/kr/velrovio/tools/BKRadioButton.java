/*
 * A radio button that paints up to three extra text blocks over its normal drawing: a bold title
 * near the top, multi-line centre text, and a smaller line below the centre. Callers supply the
 * strings with setString and the colours with setTextColor before drawing; a null or empty string
 * skips its block. Sizes follow the button's own text size, so 48 px gives a 24 px title, a 48 px
 * centre and a 32 px bottom line.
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
public class BKRadioButton extends RadioButton {

    public BKRadioButton(Context context) {
        super(context);
    }

    public BKRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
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

    /**
     * Both colours default to 0, which is fully transparent, so the text is invisible until
     * setTextColor is called.
     */
    int mColor;
    int mColor2;
    public void setTextColor ( int titleColor, int textColor) {
        mColor = titleColor;
        mColor2 = textColor;
    }

    /**
     * Screen density is read on the first draw and cached here.
     */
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
        desc3p.setTextSize(getTextSize() / 3 * 2);
        desc3p.setStyle(Paint.Style.FILL);
        desc3p.setTextAlign(Paint.Align.CENTER);
        desc3p.setColor(mColor2);

        if( density == 0 )
            density = getResources().getDisplayMetrics().density;

        // Ten density-independent pixels, e.g. 20 px at density 2; half of it pads the title's
        // baseline below the top edge.
        int offsetY = Math.round(density * 10);

        Rect bounds = canvas.getClipBounds();

        // first line
        if( strDesc1 != null && strDesc1.length() > 0 ) {
            canvas.drawText(strDesc1,
                    bounds.centerX(),
                    bounds.top + p.getTextSize() + (offsetY / 2f),
                    p);
        }

        // center
        if( strDesc2 != null && strDesc2.length() > 0 ) {

            String desc2p_arr[] = strDesc2.split("\n");

            if( desc2p_arr != null && desc2p_arr.length > 0 ) {

                int toffset = 0;
                Rect textbounds = new Rect();
                desc2p.getTextBounds(strDesc2, 0, strDesc2.length(), textbounds);

                int lineHeight = (int)(desc2p.getTextSize() * 1.1f);
                // Centres the block of lines vertically: with a 200 px clip height, two lines of
                // 52 px (48 × 1.1, truncated) start at (200 − 104) / 2 + 26 = 74.
                int firstLineY = ((bounds.height() - (desc2p_arr.length * lineHeight)) / 2) + (lineHeight / 2);
                for( int i = 0; i < desc2p_arr.length; i++ ) {

                    canvas.drawText(desc2p_arr[i], bounds.centerX(), firstLineY + toffset, desc2p);
                    desc2p.getTextBounds(desc2p_arr[i], 0, desc2p_arr[i].length(), textbounds);
                    toffset += lineHeight;
                }
            }
        }

        // bottom
        if( strDesc3 != null && strDesc3.length() > 0 ) {
            // The bottom line's baseline sits two centre-text sizes below the centre, e.g. 96 px
            // for a 48 px text size.
            canvas.drawText(strDesc3,
                    bounds.centerX() ,
                    bounds.centerY() + desc2p.getTextSize() * 2,
                    desc3p);
        }
    }

    public void setStringTitle(String title) {
    }
}
