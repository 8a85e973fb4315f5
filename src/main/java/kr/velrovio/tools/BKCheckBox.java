/*
 * Plain AppCompatCheckBox subclass. Its three constructors pass every argument straight to the
 * superclass and add no behaviour.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class BKCheckBox extends AppCompatCheckBox {
    public BKCheckBox(Context context) {
        super(context);
    }

    public BKCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
