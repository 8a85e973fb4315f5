/*
 * Runs a camera recording screen with a preview surface, resolution and normal or high-speed mode
 * menus, a camera swap button, a three-state ghost guide overlay, pause and stop buttons and a
 * timer dialog. Starting and stopping recording both go through a main-looper Handler as messages,
 * so button clicks, timer callbacks and the dialog all reach startRecording and stopRecording on
 * the main thread. One CountDownTimer field holds either the start delay, which ends by posting
 * the start message, or the recording-length timer made when recording starts, which ends by
 * posting the stop message. Timer lengths and the sound switch live in preferences that the dialog
 * writes and onViewCreated resets to zero. After a stop, the saved file is added to the file list,
 * its properties popup opens and the preview restarts.
 */
package kr.velrovio.iclooplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;

import kr.velrovio.tools.BKFileFinderAdaptor;
import kr.velrovio.tools.BKTools;

public class BKNewRecordCamFragment2 extends BKRecordCamera implements View.OnClickListener, MediaRecorder.OnInfoListener {
    public static String TAG = "NSRecCamFrag";

    /**
     * Shared slot for whichever timer is pending: the start delay from the record button or the
     * end timer from MSG_RECORD_START. The stop button and onDestroyView cancel whatever it holds,
     * and each timer clears it in onFinish.
     */
    CountDownTimer mCountdownTimer = null;
    /**
     * Created and enabled in onViewCreated and disabled in onDestroyView; it keeps the inherited
     * nOrientation field current.
     */
    OrientationEventListener mOrientationListener = null;

    static final int MSG_UPDATE_TIMER_STARTDESC = 1;
    static final int MSG_UPDATE_TIMER_CURRENT = 2;
    static final int MSG_RECORD_START = 10;
    static final int MSG_RECORD_STOP = 11;
    /**
     * Bound to the main looper, so recording calls and view updates run on the UI thread even when
     * a timer callback or dialog posts the message. arg1 is used only by MSG_UPDATE_TIMER_CURRENT,
     * as milliseconds left.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RECORD_START:
                    startRecording();

                    // 타이머 설정한 경우 콜백 등록
                    int nRecTimer = MainActivity.getPref(PREF_RECORD_TIMER_DURATION, 0);
                    // A duration of 0, the default, leaves the recording running until a manual
                    // stop; any positive value ends it after that many seconds.
                    if (nRecTimer > 0) {
                        // Duration in seconds becomes milliseconds with a one-second interval,
                        // e.g. 5 gives 5000 ms. onTick does nothing, so no on-screen countdown is
                        // shown while recording.
                        mCountdownTimer = new CountDownTimer(nRecTimer * 1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                mCountdownTimer = null;
                                // The controls are switched back and the stop is posted as a
                                // message, the same path as a manual stop.
                                updateRecStatus(3);
                                mHandler.sendEmptyMessage(MSG_RECORD_STOP);
                                if (MainActivity.getPref(PREF_RECORD_SOUNDON, 1) == 1)
                                    BKTools.shootSound(getContext(), 3);
                            }
                        };
                        mCountdownTimer.start();
                    }

                    break;
                case MSG_RECORD_STOP:
                    String filepath = stopRecording();
                    // A null or one-character path means no file to register, so only the preview
                    // restart below runs.
                    if (filepath != null && filepath.length() > 1) {
                        File fRecord = new File(filepath);
                        // The new file is added under its parent directory, the list adapter is
                        // pointed at that directory, and the file's metadata is then looked up
                        // there to open its properties popup.
                        BKFileFinderAdaptor.addSingleItem(fRecord.getParent(), filepath, fRecord.length(), 0);
                        MainActivity.g_main.adapter.setPath(BKTools.getOnlyFilepath(filepath));
                        BKTools.BKMetaData data = MainActivity.g_main.adapter.getItemFromFilename(filepath);
                        if (data != null)
                            MainActivity.g_main.popupFileproperty(data);
                    }
                    // Runs whether or not a file was produced, so the preview always comes back
                    // after a stop.
                    startPreview();
                    break;
                case MSG_UPDATE_TIMER_STARTDESC:
                    TextView txtTimerCam = getView().findViewById(R.id.txtTimerCam);
                    if (txtTimerCam != null) {
                        // Shows the start delay in seconds with an "s" suffix, e.g. a stored 5
                        // displays "5s".
                        txtTimerCam.setText(String.format("%ds", MainActivity.getPref(PREF_RECORD_TIMER_START, 0)));
                    }
                    break;
                case MSG_UPDATE_TIMER_CURRENT:
                    TextView txtRecordCountdown = getView().findViewById(R.id.txtRecordCountdown);
                    if (txtRecordCountdown != null) {
                        // Rounds milliseconds to the nearest second rather than truncating, so a
                        // tick reporting 4985 ms shows 5, not 4.
                        int current = Math.round(msg.arg1 / 1000f);
                        txtRecordCountdown.setText(String.format("%d", current));
                    }
                    break;
            }
        }
    };

    /*
     * 고스트 유도선 ###
     */
    int nGhostGuideType = 0;

    /**
     * Shows at most one of the two guide images for types 1 and 2 and none for 0, and sets the
     * button image for the current type. Other values change nothing.
     */
    void updateCameraGhost() {
        switch (nGhostGuideType) {
            case 0:
                getView().findViewById(R.id.imgGhostGuide01).setVisibility(View.GONE);
                getView().findViewById(R.id.imgGhostGuide02).setVisibility(View.GONE);
                getView().findViewById(R.id.btnGhostGuide).setBackground(getResources().getDrawable(R.drawable.btn_swingghost01, null));
                break;
            case 1:
                getView().findViewById(R.id.imgGhostGuide01).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.imgGhostGuide02).setVisibility(View.GONE);
                getView().findViewById(R.id.btnGhostGuide).setBackground(getResources().getDrawable(R.drawable.btn_swingghost02, null));
                break;
            case 2:
                getView().findViewById(R.id.imgGhostGuide01).setVisibility(View.GONE);
                getView().findViewById(R.id.imgGhostGuide02).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.btnGhostGuide).setBackground(getResources().getDrawable(R.drawable.btn_swingghost00, null));
                break;
        }
    }

    /**
     * Status codes: 0 recording started, 1 paused, 2 resumed, 3 stopped; any other value does
     * nothing. Cases 0 and 3 chain two animations: the hide animation runs on the outgoing control
     * and its end listener makes the incoming control visible and starts the show animation on it.
     */
    void updateRecStatus(int recStatus) {
        View layRecordButton = getView().findViewById(R.id.layRecordButton);
        View btnRecord = getView().findViewById(R.id.btnRecord);
        View btnRecordStop = getView().findViewById(R.id.btnRecordStop);
        View btnRecordPause = getView().findViewById(R.id.btnRecordPause);
        View layerRecordMenu = getView().findViewById(R.id.layerRecordMenu);

        // Both animations are loaded fresh on each call because each listener captures its own
        // pair.
        Animation showAnim = AnimationUtils.loadAnimation(getContext(), R.anim.recordcam_show);
        Animation hideAnim = AnimationUtils.loadAnimation(getContext(), R.anim.recordcam_hide);

        switch (recStatus) {
            case 0: // 녹화 중
                hideAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        btnRecord.setVisibility(View.INVISIBLE);
                        layRecordButton.setVisibility(View.VISIBLE);
                        layRecordButton.startAnimation(showAnim);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                btnRecord.startAnimation(hideAnim);
                layerRecordMenu.setVisibility(View.INVISIBLE);
                break;
            case 1:
                // Paused state shows the resume image on the pause button.
                btnRecordPause.setBackground(getResources().getDrawable(R.drawable.btn_cameraresume3, null));
                break;
            case 2:
                // Resumed state shows the pause image again.
                btnRecordPause.setBackground(getResources().getDrawable(R.drawable.btn_camerapause3, null));
                break;
            case 3: // 녹화 정지
                hideAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        layRecordButton.setVisibility(View.INVISIBLE);
                        btnRecord.setVisibility(View.VISIBLE);
                        btnRecord.startAnimation(showAnim);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                layRecordButton.startAnimation(hideAnim);
                layerRecordMenu.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Set each time the timer dialog opens and read by that dialog's apply listener.
     */
    CheckBox mCheckBoxSoundOn = null;

    /**
     * Labels the mode button from the current entry's frame rate, slow at 120 fps or more and
     * normal below (e.g. 240 slow, 60 normal), and the resolution button from the frame height,
     * e.g. 1080 becomes "1080p". Each call hides the ghost guide button.
     */
    void updateCurCameraOptions() {
        Button btnMode = getView().findViewById(R.id.btnRecordMode);
        CameraInfo curCamInfo = findCamInfo(mCurCameraInfo.strCamID, mCurCameraInfo.size, mCurCameraInfo.fps);
        if (curCamInfo.fps >= 120)
            btnMode.setText(getActivity().getString(R.string.menu_record_slow));
        else
            btnMode.setText(getActivity().getString(R.string.menu_record_normal));

        Button btnRes = getView().findViewById(R.id.btnRecordRes);
        btnRes.setText(String.format("%dp", curCamInfo.size.getHeight()));

        getView().findViewById(R.id.btnGhostGuide).setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recordcam2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MainActivity.setPref(PREF_RECORD_TIMER_START, 0); // 초기에는 타이머 사용하지 않음.
        MainActivity.setPref(PREF_RECORD_TIMER_DURATION, 0);

        BKRecordcamTextureView texture = view.findViewById(R.id.texture);
        // The listener's extra argument is treated as elapsed seconds and formatted into the
        // duration label.
        initSurface(texture, new OnBKRecordCameraListener() {
            @Override
            public void onRecordInfo(MediaRecorder mr, int what, int extra) {
                // 녹화중 상태 표시 - 시간
                TextView txtDuration = getView().findViewById(R.id.txtRecDuration);
                if (txtDuration != null) {
                    txtDuration.setText(BKTools.makeDurationFromSec(extra));
                }
            }
        });
        // 해상도
        view.findViewById(R.id.btnRecordRes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popMenu = new PopupMenu(getContext(), getView().findViewById(R.id.btnRecordRes));

                MenuInflater menuInflater = popMenu.getMenuInflater();
                menuInflater.inflate(R.menu.menu_recordresolution_empty, popMenu.getMenu());

                Menu menu = popMenu.getMenu();
                // Each menu item's id is the entry's id, and the click handler uses that id as an
                // index into mCamList, so an entry's id must equal its position in the list.
                // Entries of the same height but different frame rates show identical labels.
                for (CameraInfo info : mCamList) {
                    String strText = String.format("%dp", info.size.getHeight());
                    menu.add(Menu.NONE, info.id, Menu.NONE, strText);
                }

                popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Switches to the chosen entry and refreshes the button labels before
                        // passing the item to onOptionsItemSelected.
                        CameraInfo info = mCamList.get(item.getItemId());
                        setCamInfo(info);
                        updateCurCameraOptions();
                        return onOptionsItemSelected(item);
                    }
                });
                popMenu.show();
            }
        });
        // 모드 (일반;고속)
        view.findViewById(R.id.btnRecordMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popMenu = new PopupMenu(getContext(), getView().findViewById(R.id.btnRecordMode));

                MenuInflater menuInflater = popMenu.getMenuInflater();
                menuInflater.inflate(R.menu.menu_recordmode, popMenu.getMenu());

                Menu menu = popMenu.getMenu();
                if (menu != null) {
                    MenuItem itemNormal = menu.findItem(R.id.menu_record_normal);
                    // The normal mode is always selectable; slow mode is enabled only if the
                    // current camera reports high-speed support.
                    itemNormal.setEnabled(true);

                    if (!isSupportsHighSpeed(mCurCameraInfo.strCamID)) {
                        MenuItem item = menu.findItem(R.id.menu_record_slow);
                        item.setEnabled(false);
                    } else {
                        MenuItem item = menu.findItem(R.id.menu_record_slow);
                        item.setEnabled(true);
                    }

                    // Which mode is shown as checked comes from the stored frame rate preference,
                    // default 30, not from the current camera entry.
                    boolean highSpeed = MainActivity.getPref(PREF_RECORD_FPS, 30) >= 120;
                    if (highSpeed) {
                        MenuItem item = menu.findItem(R.id.menu_record_slow);
                        item.setChecked(true);
                        MenuItem item2 = menu.findItem(R.id.menu_record_normal);
                        item2.setChecked(false);
                    } else {
                        MenuItem item = menu.findItem(R.id.menu_record_slow);
                        item.setChecked(false);
                        MenuItem item2 = menu.findItem(R.id.menu_record_normal);
                        item2.setChecked(true);
                    }
                }

                popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Any item other than the two known ids keeps highSpeed false, i.e. normal
                        // mode.
                        boolean highSpeed = false;
                        switch (item.getItemId()) {
                            case R.id.menu_record_slow:
                                highSpeed = true;
                                break;
                            case R.id.menu_record_normal:
                                highSpeed = false;
                                break;
                        }
                        // The camera is reopened in the chosen mode first, then the entry with the
                        // same size at 120 or 30 fps is looked up and applied.
                        initCamera(mCurCameraInfo.strCamID, highSpeed);
                        CameraInfo info = findCamInfo(mCurCameraInfo.strCamID, mCurCameraInfo.size, highSpeed ? 120 : 30);
                        setCamInfo(info);
                        updateCurCameraOptions();
                        return onOptionsItemSelected(item);
                    }
                });
                popMenu.show();
            }
        });
        view.findViewById(R.id.btnSwapCam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between camera ids "0" and "1" by parsing the id as a number; a
                // non-numeric id throws NumberFormatException. Larger ids wrap, e.g. "2" gives
                // "1".
                String strCamID = String.valueOf((Integer.valueOf(mCurCameraInfo.strCamID) + 1) % 2);
                boolean highSpeed = mCurCameraInfo.fps >= 120;
                initCamera(strCamID, highSpeed);                   // highSpeed
                CameraInfo info = findCamInfo(strCamID, mCurCameraInfo.size, mCurCameraInfo.fps);
                // If the other camera has no entry at the current size and frame rate, its 30 fps
                // entry at that size is used instead.
                if (info == null)
                    info = findCamInfo(strCamID, mCurCameraInfo.size, 30);
                setCamInfo(info);
                updateCurCameraOptions();
            }
        });
        // When no initial entry is returned, the buttons keep their layout defaults.
        CameraInfo info = updateCamInfo();
        if (info != null) {
            setCamInfo(info);
            updateCurCameraOptions();
        }

        mOrientationListener = new OrientationEventListener(getContext()) {
            @Override
            public void onOrientationChanged(int degree) {
                // Maps the sensor angle to a quarter-turn index 0 to 3, e.g. 90 gives 1, 200 gives
                // 2, 350 gives 0. The unknown reading of -1 passes the first test (-1 <= 45) and
                // so also gives 0.
                int nAfterRotate = 0;
                // 316~359,0~45 세로(정상)
                if (degree > 315 || degree <= 45) {
                    nAfterRotate = 0;
                }
                // 46~135   가로(90도 회전)
                else if (degree > 45 && degree <= 135) {
                    nAfterRotate = 1;
                }
                // 136~225  세로(180도 회전)
                else if (degree > 135 && degree <= 225) {
                    nAfterRotate = 2;
                }
                // 226~315  가로(270도 회전)
                else if (degree > 225 && degree <= 315) {
                    nAfterRotate = 3;
                }
                nOrientation = nAfterRotate;
            }
        };
        // On devices without an orientation sensor the listener stays off and nOrientation keeps
        // its inherited value.
        if (mOrientationListener.canDetectOrientation() == true)
            mOrientationListener.enable();

        view.findViewById(R.id.btnBack).setOnClickListener(this);
        view.findViewById(R.id.btnRecord).setOnClickListener(this);
        view.findViewById(R.id.btnRecordPause).setOnClickListener(this);
        view.findViewById(R.id.btnRecordStop).setOnClickListener(this);
        view.findViewById(R.id.btnGhostGuide).setOnClickListener(this);
        view.findViewById(R.id.btnTimerCam).setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        // A pending start or end timer is cancelled with the view it updates, and the orientation
        // listener enabled with the view is disabled.
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
            mCountdownTimer = null;
        }
        mOrientationListener.disable();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                getActivity().onBackPressed();
                break;
            case R.id.btnGhostGuide:
                // Cycles 0, 1, 2, 0 and stores the new type under "camera_ghost_type" before
                // redrawing.
                nGhostGuideType = (nGhostGuideType + 1) % 3;
                MainActivity.setPref("camera_ghost_type", nGhostGuideType);
                updateCameraGhost();
                break;
            case R.id.btnRecord:
                // A press while recording stops through the handler; otherwise the controls switch
                // to the recording layout at once, even if a start delay runs first.
                if (isRecording()) {
                    mHandler.sendEmptyMessage(MSG_RECORD_STOP);
                } else {
                    updateRecStatus(0);

                    int nRecTimerStart = MainActivity.getPref(PREF_RECORD_TIMER_START, 0);
                    if (nRecTimerStart > 0) {
                        // 시작 타이머: 간단 동작 만들기.
                        final TextView txtViewCountdown = getView().findViewById(R.id.txtRecordCountdown);

                        // A pending timer on this press is cancelled instead of starting a new
                        // one; the countdown label is hidden and, if recording is somehow running,
                        // it is stopped.
                        if (mCountdownTimer != null) {
                            mCountdownTimer.cancel();
                            mCountdownTimer = null;
                            txtViewCountdown.setVisibility(View.GONE);
                            if (isRecording())
                                mHandler.sendEmptyMessage(MSG_RECORD_STOP);
                            break;
                        } else
                            mHandler.sendMessage(Message.obtain(mHandler, MSG_UPDATE_TIMER_CURRENT, nRecTimerStart * 1000, 0, null));

                        txtViewCountdown.setVisibility(View.VISIBLE);
                        mCountdownTimer = new CountDownTimer(nRecTimerStart * 1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                // The cast to int holds because the delay is at most a few seconds
                                // of milliseconds.
                                mHandler.sendMessage(Message.obtain(mHandler, MSG_UPDATE_TIMER_CURRENT, (int) millisUntilFinished, 0, null));
                            }

                            @Override
                            public void onFinish() {
                                // The label is set to 0 and hidden, and the slot is cleared so it
                                // reads empty until MSG_RECORD_START stores the end timer, if one
                                // is set. The start sound plays only when the sound preference is
                                // 1, its default.
                                mHandler.sendMessage(Message.obtain(mHandler, MSG_UPDATE_TIMER_CURRENT, 0, 0, null));
                                txtViewCountdown.setVisibility(View.GONE);
                                mCountdownTimer = null;
                                if (MainActivity.getPref(PREF_RECORD_SOUNDON, 1) == 1)
                                    BKTools.shootSound(getContext(), 2);
                                mHandler.sendEmptyMessage(MSG_RECORD_START);
                            }
                        };
                        mCountdownTimer.start();
                    } else {
                        mHandler.sendEmptyMessage(MSG_RECORD_START);
                    }
                }
                break;
            case R.id.btnRecordPause:
                // Pause only acts during recording. The image is chosen from the state before
                // pauseRecording runs: an already paused recording gets status 2, a running one
                // status 1.
                if (isRecording()) {
                    if (isRecordingPaused())
                        updateRecStatus(2);
                    else
                        updateRecStatus(1);
                    pauseRecording();
                }
                break;
            case R.id.btnRecordStop:
                // A pending start delay or end timer is cancelled, and the controls are switched
                // back before the stop message runs.
                if (mCountdownTimer != null) {
                    mCountdownTimer.cancel();
                    mCountdownTimer = null;
                    getView().findViewById(R.id.txtRecordCountdown).setVisibility(View.GONE);
                }
                updateRecStatus(3);
                mHandler.sendEmptyMessage(MSG_RECORD_STOP);
                break;
            case R.id.btnTimerCam:
                popup_timer();
                break;
        }
    }

    /**
     * Builds the timer dialog on MainActivity.g_main, checks the radio buttons matching the stored
     * start and end timers and the sound switch, and on apply writes all three preferences and
     * posts a label update.
     */
    public void popup_timer() {
        AlertDialog.Builder dlg;

        dlg = new AlertDialog.Builder(MainActivity.g_main);
        dlg.setTitle(MainActivity.g_main.getString(R.string.title_timer));

        LayoutInflater inflater = (LayoutInflater) MainActivity.g_main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogview = inflater.inflate(R.layout.popup_seltimer, null);

        int nTimer = MainActivity.getPref(PREF_RECORD_TIMER_START, 0);
        // Only 0, 3, 5 and 10 have a radio button; any other stored value leaves the start group
        // unchecked.
        switch (nTimer) {
            case 0:
                ((RadioButton) dialogview.findViewById(R.id.chkTimerStart01)).setChecked(true);
                break;
            case 3:
                ((RadioButton) dialogview.findViewById(R.id.chkTimerStart02)).setChecked(true);
                break;
            case 5:
                ((RadioButton) dialogview.findViewById(R.id.chkTimerStart03)).setChecked(true);
                break;
            case 10:
                ((RadioButton) dialogview.findViewById(R.id.chkTimerStart04)).setChecked(true);
                break;
        }
        // 종료 타이머 복원
        int nEndTimer = MainActivity.getPref(PREF_RECORD_TIMER_DURATION, 0);
        // Same mapping as the start group: 0, 3, 5 or 10 seconds, anything else leaves the group
        // unchecked.
        switch (nEndTimer) {
            case 0:
                ((RadioButton) dialogview.findViewById(R.id.chkTimerEnd01)).setChecked(true);
                break;
            case 3:
                ((RadioButton) dialogview.findViewById(R.id.chkTimerEnd02)).setChecked(true);
                break;
            case 5:
                ((RadioButton) dialogview.findViewById(R.id.chkTimerEnd03)).setChecked(true);
                break;
            case 10:
                ((RadioButton) dialogview.findViewById(R.id.chkTimerEnd04)).setChecked(true);
                break;
        }
        mCheckBoxSoundOn = dialogview.findViewById(R.id.chkUsesRecrodSound);
        // Any stored value other than 0 checks the box, matching the default of 1 used where
        // sounds play.
        if (MainActivity.getPref(PREF_RECORD_SOUNDON, 1) == 0)
            mCheckBoxSoundOn.setChecked(false);
        else
            mCheckBoxSoundOn.setChecked(true);

        dlg.setView(dialogview);
        // Cancel writes nothing; the dialog just closes and the preferences keep their previous
        // values.
        dlg.setNegativeButton(MainActivity.g_main.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dlg.setPositiveButton(MainActivity.g_main.getString(R.string.apply), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Both values start at 0, so if no radio button in a group is checked that timer
                // is turned off, the same as choosing the first option.
                int nTimerStart = 0, nTimerEnd = 0;
                boolean bChecked = ((RadioButton) dialogview.findViewById(R.id.chkTimerStart01)).isChecked();
                if (!bChecked) {
                    if (((RadioButton) dialogview.findViewById(R.id.chkTimerStart02)).isChecked())
                        nTimerStart = 3;
                    else if (((RadioButton) dialogview.findViewById(R.id.chkTimerStart03)).isChecked())
                        nTimerStart = 5;
                    else if (((RadioButton) dialogview.findViewById(R.id.chkTimerStart04)).isChecked())
                        nTimerStart = 10;
                }
                bChecked = ((RadioButton) dialogview.findViewById(R.id.chkTimerEnd01)).isChecked();
                if (!bChecked) {
                    if (((RadioButton) dialogview.findViewById(R.id.chkTimerEnd02)).isChecked())
                        nTimerEnd = 3;
                    else if (((RadioButton) dialogview.findViewById(R.id.chkTimerEnd03)).isChecked())
                        nTimerEnd = 5;
                    else if (((RadioButton) dialogview.findViewById(R.id.chkTimerEnd04)).isChecked())
                        nTimerEnd = 10;
                }
                MainActivity.setPref(PREF_RECORD_TIMER_START, nTimerStart);
                MainActivity.setPref(PREF_RECORD_TIMER_DURATION, nTimerEnd);
                // Stored as 1 or 0 because the sound checks elsewhere compare against 1.
                MainActivity.setPref(PREF_RECORD_SOUNDON, mCheckBoxSoundOn.isChecked() ? 1 : 0);

                // 메인 스레드에서 호출.
                mHandler.sendEmptyMessage(MSG_UPDATE_TIMER_STARTDESC);
            }
        });

        // Settings take effect on the next record press, since MSG_RECORD_START and the record
        // button read the preferences at that time.
        dlg.create().show();
    }
}
