/*
 * Sizes a TextureView to the ratio given by setAspectRatio, as the largest rectangle inside the
 * measured space, or to the whole space while either ratio part is 0.
 */
package kr.velrovio.iclooplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * Camera preview surface that keeps the aspect ratio given by setAspectRatio.
 */
public class BKRecordcamTextureView extends TextureView {
    private int nRatioWidth = 0;
    private int nRatioHeight = 0;

    public BKRecordcamTextureView(Context context) {
        super(context);
    }

    public BKRecordcamTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int width, int height) {
        nRatioWidth = width;
        nRatioHeight = height;
        // Asks for a new layout so that onMeasure runs again with the new ratio.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (nRatioWidth == 0 || nRatioHeight == 0) {
            setMeasuredDimension(width, height);
        }
        // the larger size that fits inside the given space
        else if (width < height * nRatioWidth / nRatioHeight) {
            // For a 1080x1920 space at 4:3, 1920*4/3 = 2560 is wider than 1080, so the view is
            // 1080 x 1080*3/4 = 810.
            setMeasuredDimension(width, width * nRatioHeight / nRatioWidth);
        }
        else {
            // For a 1920x1080 space at 4:3, the height fits and the width becomes 1080*4/3 = 1440;
            // integer division rounds down.
            setMeasuredDimension(height * nRatioWidth / nRatioHeight, height);
        }
    }
}
