package kr.velrovio.iclooplayer;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import kr.velrovio.core.BKCore;

/**
 * The player for one file or stream, started by BKVideoBaseActivity.StartPlayer when no second
 * file is given. BKVideoBaseActivity builds the screen (video_main and its overlays); this class
 * fills its hooks.
 */
public class BKVideoActivity extends BKVideoBaseActivity
{
    /**
     * Called by initVideoView once the jog view is in place. Binds the video_main buttons that
     * initVideoView leaves to the subclass, then sets the jog stream check boxes.
     */
    @Override
    public void initLayout()
    {
        int[] arnButtons = { R.id.btnBack, R.id.btnGuide, R.id.btnModeColor, R.id.btnFABmodeColor,
                R.id.btnModeBookmark, R.id.btnModeCapture, R.id.btnRecord, R.id.btnRecordPause,
                R.id.btnRecordResume, R.id.btnRecordStop };
        for (int nId : arnButtons)
            updateClickListen(findViewById(nId), mBKClickListen);

        initJogCheck();
    }

    /**
     * One stream: the jog always moves it, so the main box is checked and neither box is shown.
     */
    void initJogCheck()
    {
        CheckBox chkMain = (CheckBox) findViewById(R.id.chkJogMain);
        CheckBox chkSub = (CheckBox) findViewById(R.id.chkJogSub);
        if (chkMain != null) {
            chkMain.setChecked(true);
            chkMain.setVisibility(View.GONE);
        }
        if (chkSub != null) {
            chkSub.setChecked(false);
            chkSub.setVisibility(View.GONE);
        }
    }

    /**
     * A plain tap (not the end of a drag or another gesture) pauses the touched stream, or plays
     * it forward when it is paused.
     */
    @Override
    void onGestureTapup(final MotionEvent e, final boolean bLongClick)
    {
        if (bLongClick)
            return;
        for (int i = 0; i < 2; i++) {
            if (isUsesTouchActionThisIndex(e, i)) {
                BKCore core = getBKCore(i);
                if (core != null)
                    core.setPlaySpeed(core.getPlaySpeed() != 0.0f ? 0.0f : 1.0f);
            }
        }
        mHandlerEvent.sendEmptyMessage(2);
    }

    /**
     * Result of runPlayer, through mHandler: 0 when the media started, -10 when it failed. On
     * start the jog panel appears and the jog gets the main core, so its play button works; a
     * failed start closes the player.
     */
    @Override
    public void onRunPlayer(final int nMode)
    {
        Log.d(TAG, "onRunPlayer : " + nMode);
        if (nMode != 0) {
            finish();
            return;
        }
        findViewById(R.id.viewmode_jogshutle).setVisibility(View.VISIBLE);
        BKJogCtrlView jogView = (BKJogCtrlView) findViewById(R.id.imgJogCtrl);
        jogView.setBKCore(getBKCore(0));
        jogView.invalidate();
        mHandlerEvent.sendEmptyMessage(2);
    }
}
