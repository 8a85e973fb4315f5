/*
 * A hidden panel of five seek bars, each holding a value from 0 to 100 that is stored as a
 * fraction from 0.0 to 1.0 in a working array. When the user drags a bar, that slot changes and a
 * CHANGE_COLOR message goes to the owner's handler. The owner reads the live array through
 * getColor. Apply copies the working values into a backup, and Cancel copies the backup back and
 * moves the bars to match. The reset buttons put defaults back into parts of the working array.
 */
package kr.velrovio.iclooplayer;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class BKColorView    extends FrameLayout
                            implements View.OnClickListener{

    /**
     * Message code sent to the owner's handler each time the working values change.
     */
    public static final int CHANGE_COLOR = 201;

    /**
     * Working values the owner reads; slot i mirrors seek bar i divided by 100, so progress 50 is
     * stored as 0.5.
     */
    private float[] fColor = new float[5];
    private float[] fColorFilter = new float[2];

    /**
     * Backup copies, written only by save and read only by restore, so Cancel returns to the state
     * of the last Apply.
     */
    private float[] fbkColor = new float[5];
    private float[] fbkColorFilter = new float[2];

    private Handler mHandler = null;

    /**
     * Returns the array field itself, not a copy, so the caller sees every later change to it.
     */
    public float[] getColor() { return fColor; }
    public float[] getColorFilter() { return fColorFilter; }

    public void save() {
        for(int i = 0; i < 5; i++) fbkColor[i] = fColor[i];
        for(int i = 0; i < 2; i++) fbkColorFilter[i] = fColorFilter[i];
    }
    public void restore() {
        for(int i = 0; i < 5; i++) fColor[i] = fbkColor[i];
        for(int i = 0; i < 2; i++) fColorFilter[i] = fbkColorFilter[i];
    }

    final int nColorDefaultValue[] = {50,50,50,50,50};
    final int nColorMaxValue[] = {100,100,100,100,100};

    /**
     * With this view passed as root, inflate attaches the layout and returns this same view, so
     * the size and GONE apply to the whole panel until something shows it.
     */
    public BKColorView(Context context,Handler handler) {
        super(context);
        mHandler = handler;
        View view = inflate(context,R.layout.viewmode_color,this);
        view.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        view.setVisibility(View.GONE);
        initButtonEvent();
    }
    void initButtonEvent() {
        // the five seek bars and their value labels have consecutive ids
        for(int i = 0; i < 5; i++) {
            final int nColorIndex = i;
            SeekBar sb = findViewById(R.id.sbColor1+i);
            sb.setMax(nColorMaxValue[i]);
            sb.setProgress(nColorDefaultValue[i]);
            // Working and backup values start equal, so a Cancel before any Apply returns every
            // bar to 50.
            fbkColor[i] = fColor[i] = nColorDefaultValue[i] / 100.f;
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Calls from setProgress arrive with fromUser false; only drags write the
                    // value and notify, but the label below updates in both cases.
                    if(fromUser) {
                        fColor[nColorIndex] = progress /100.f;
                        if(mHandler!=null)mHandler.sendEmptyMessage(CHANGE_COLOR);
                    }
                    TextView tv = BKColorView.this.findViewById(R.id.txtColor1+nColorIndex);
                    if(tv!=null)tv.setText(String.format("%d",progress));
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
        findViewById(R.id.btnColorReset).setOnClickListener(this);
        findViewById(R.id.btnFilterReset).setOnClickListener(this);
        findViewById(R.id.btnColorApply).setOnClickListener(this);
        findViewById(R.id.btnColorCancel).setOnClickListener(this);
        findViewById(R.id.btnViewFold).setOnClickListener(this);
    }
    /**
     * Moves each bar to its stored value, for example 0.5 to progress 50. The listener then
     * refreshes the labels without writing back, and at most one CHANGE_COLOR is sent afterwards.
     */
    public void updateColorProperty(boolean isCallback) {
        for(int i=0; i < 5; i++) {
            SeekBar sb = findViewById(R.id.sbColor1+i);
            sb.setProgress((int)(fColor[i]*100.f));
        }
        if(isCallback && mHandler != null) mHandler.sendEmptyMessage(CHANGE_COLOR);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnColorApply: {
                save();
                BKBaseDrawView.showLayerAnim(this, false);
                break;
            }
            case R.id.btnColorCancel: {
                restore();
                updateColorProperty(true);
                BKBaseDrawView.showLayerAnim(this, false);
                break;
            }
            case R.id.btnColorReset: {
                // Sets slots 0 to 3 back to 0.5 and leaves slot 4 as it is.
                for(int i=0; i < 4; i++) fColor[i] = nColorDefaultValue[i] / 100.f;
                updateColorProperty(true);
                break;
            }
            case R.id.btnFilterReset: {
                // Sets only slot 4 back to its default of 0.5.
                for(int i=0; i < 1; i++) fColor[i+4] = nColorDefaultValue[i+4] / 100.f;
                updateColorProperty(true);
                break;
            }
            case R.id.btnViewFold: {
                BKBaseDrawView.showLayerAnim(this, false);
                break;
            }
        }
    }

}
