package kr.velrovio.iclooplayer;

import android.view.View;
import android.widget.CheckBox;

/**
 * The player for two files side by side, started by BKVideoBaseActivity.StartPlayer when a
 * second file is given. BKVideoBaseActivity tells this mode apart with instanceof (two cores,
 * compare tools, orientation); here only the jog stream check boxes differ from BKVideoActivity.
 */
public class BKVideoCompareActivity extends BKVideoActivity
{
    /**
     * Two streams: both boxes are shown and checked, so the jog moves both until one is unchecked.
     */
    @Override
    void initJogCheck()
    {
        CheckBox chkMain = (CheckBox) findViewById(R.id.chkJogMain);
        CheckBox chkSub = (CheckBox) findViewById(R.id.chkJogSub);
        if (chkMain != null) {
            chkMain.setChecked(true);
            chkMain.setVisibility(View.VISIBLE);
        }
        if (chkSub != null) {
            chkSub.setChecked(true);
            chkSub.setVisibility(View.VISIBLE);
        }
    }
}
