/*
 * ImageView that draws with a yellow glow. Each constructor calls initShadow, which builds the
 * shadow paint once and puts the view on a software layer that uses it.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class BKThumbView  extends androidx.appcompat.widget.AppCompatImageView
{
    Paint paint = null;

    public BKThumbView(Context context)
    {
        super(context);
        initShadow();
    }

    public BKThumbView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initShadow();
    }

    public BKThumbView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initShadow();
    }


    public  void    initShadow()
    {
        // The null check makes repeated calls do nothing.
        if (paint == null)
        {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            int color = Color.YELLOW;
            // Blur radius 12 with zero offset spreads the glow evenly on all sides.
            paint.setShadowLayer(12, 0, 0, color);
            // Shadow layers on non-text drawing are rendered only in software, so the view is
            // switched to a software layer with this paint.
            setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
        }
    }
}
