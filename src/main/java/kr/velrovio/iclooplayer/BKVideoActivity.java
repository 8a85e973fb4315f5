package kr.velrovio.iclooplayer;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * The player for one file or stream, started by BKVideoBaseActivity.StartPlayer when no second
 * file is given. BKVideoBaseActivity builds the screen (video_main and its overlays); this class
 * fills its hooks.
 */
public class BKVideoActivity extends BKVideoBaseActivity
{
    /**
     * Called by initVideoView once the jog view is in place. Binds the video_main buttons that
     * initVideoView leaves to the subclass, then sets up the jog stream check boxes.
     */
    @Override
    public void initLayout()
    {
        // Buttons that initVideoView leaves to the subclass. Each gets the shared mBKClickListen,
        // so a button added to video_main with no entry here stays without a click handler.
        int[] arnButtons = { R.id.btnBack, R.id.btnGuide, R.id.btnModeColor, R.id.btnFABmodeColor,
                R.id.btnModeBookmark, R.id.btnModeCapture, R.id.btnRecord, R.id.btnRecordPause,
                R.id.btnRecordResume, R.id.btnRecordStop };
        for (int nId : arnButtons)
            updateClickListen(findViewById(nId), mBKClickListen);

        // Runs last so that BKVideoCompareActivity, whose override is empty, keeps the layout as
        // built and changes nothing else here.
        initJogCheck();
    }

    /**
     * One stream: the jog stream boxes are taken out of the layout, so the jog and the flip fall
     * back to the ghost layer's main/ghost boxes, as initVideoView expects when they are absent.
     */
    void initJogCheck()
    {
        for (int nId : new int[]{ R.id.chkJogMain, R.id.chkJogSub }) {
            View chk = findViewById(nId);
            // The null check means a layout without these boxes, or a second call after they are
            // removed, does nothing.
            if (chk != null)
                ((ViewGroup) chk.getParent()).removeView(chk);
        }
    }

    /**
     * Result of runPlayer, through mHandler: 0 when the media started, -10 when it failed. On
     * start the jog panel appears and the jog gets the main core, so its centre tap (play
     * forward/backward) works, and the speed label is filled in.
     */
    @Override
    public void onRunPlayer(final int nMode)
    {
        Log.d(TAG, "onRunPlayer : " + nMode);
        // Any non-zero result, such as -10, leaves the jog panel hidden and the jog without a
        // core.
        if (nMode != 0)
            return;
        findViewById(R.id.viewmode_jogshutle).setVisibility(View.VISIBLE);
        ((BKJogCtrlView) findViewById(R.id.imgJogCtrl)).setBKCore(getBKCore(0));
        // Sent only after setBKCore, so the speed label is filled in once the jog holds the main
        // core.
        mHandlerEvent.sendEmptyMessage(2);
    }
}
