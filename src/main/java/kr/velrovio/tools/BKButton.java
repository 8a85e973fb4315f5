/*
 * Button that draws itself at 30% opacity while disabled and at full opacity while enabled.
 * drawableStateChanged updates the alpha on each state change. The two-argument constructor reads
 * one styled attribute and only logs it.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

public class BKButton extends AppCompatButton  implements View.OnClickListener {
    static final String TAG = "BKButton";

    public BKButton(Context context) {
        super(context);
    }

    public BKButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { 0 });
        String strTextAttach = a.getString(0);
        a.recycle();

        Log.d(TAG, "strTextAttach :"+  strTextAttach);
    }


    void initLayout(Context context) {

    }

    @Override
    protected void drawableStateChanged() {
        // drawableStateChanged runs on enabled-state changes too, so the alpha follows setEnabled.
        if(isEnabled()){
            setAlpha(1.0f);
        }else{
            setAlpha(0.3f);
        }
        super.drawableStateChanged();
    }

    @Override
    public void onClick(View v) {

    }
}
