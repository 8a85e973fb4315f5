/*
 * Runs the shared screen logic of a video player: onCreate sets the static pMain, reads the video
 * path from the launching intent, builds the view stack and opens one or two BKCore decoders on a
 * worker thread that reports back through mHandler. Touch gestures, jog turns and tool buttons all
 * act on the single BKVRenderGL surface mVSurface, whose layers are indexed 0 for the main video
 * and 1 for the compare or ghost image, while setPlayMode decides which tool buttons each mode
 * shows. Recording, frame capture and the swing-mask setup read the drawing overlay and the
 * current playback time. Ghost making is a chain of numbered steps, each posting the next through
 * sendMakeBIGImageStep, that ends in a Volley multipart upload whose result returns to mHandler.
 * Many UI methods dereference mVSurface and mBKCore without a null check, so they rely on
 * initRenderer having run and closePlayer not yet having run.
 */
package kr.velrovio.iclooplayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.SimpleMultiPartRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.velrovio.BKEncorder.BKGLSurfaceViewCapturable;
import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKARenderAL;
import kr.velrovio.core.BKCore;
import kr.velrovio.core.BKSwingTrace;
import kr.velrovio.core.BKVRenderGL;
import kr.velrovio.core.S_BKMEDIAINFO;
import kr.velrovio.core.S_BKSWINGINFO;
import kr.velrovio.tools.BKFileFinderAdaptor;
import kr.velrovio.tools.BKMultipartUtility;
import kr.velrovio.tools.BKProductInfo;
import kr.velrovio.tools.BKRadioButton2;
import kr.velrovio.tools.BKSystemControl;
import kr.velrovio.tools.BKThumsAdaptor;
import kr.velrovio.tools.BKTools;
import kr.velrovio.tools.BKURLTools;
import kr.velrovio.tools.OnBKTouchListener;
import kr.velrovio.tools.OnBKTouchListener2;

import org.json.JSONException;
import org.json.JSONObject;

// 동영상 재생 Activity
/**
 *  Base Activity to provide base functions for video player
 *
 * Player activity base. initVideoView stacks every overlay (jog, ghost, draw, guides, info panels)
 * onto R.id.rootview in a fixed order, hides most of them, then starts playback on a worker
 * thread.
 *
 * Base activity holding the pose-tracer dialog; the six auto sample-rate values are static, so
 * they are shared by every dialog opened from this class and the last run overwrites them.
 *
 * Base activity for the video player screens: checks login and product lists, looks up prices, and
 * uploads ghost-making requests.
 */
public class BKVideoBaseActivity extends BKBillingActivity
{
    ///////////////////////////////////////////////////////////////////////////////////////
    // local variables definitions

    public static BKVideoBaseActivity pMain = null;

    ///////////////////////////////////////////////////////////////////////////////////////
    // local variables definitions
    public static  boolean USING_RENDERER_SYNCMOVE = true;              // PTS가 Setting Thread 에서 이루어 지는것을 Renderer로 넘김.

    public static final boolean USING_FIXED_RECORD_RATE = true;         // phonemodel 에 따라 녹화되는 속도가 틀린것을 보정함.

    public static final boolean USING_SURFACE_ROTATE = true;            // Surface가 회전 하는 모드를 적용함.

    public static final boolean USING_OPENFOLDER = false;

    public static final boolean USING_BKSWINGTRACE = true;

    public static final boolean USING_MEDIA_ROTATE_CORRECTION = true;   // 재생 데이타가 90이나 180으로 다른 단말에서 파일만 주입되었을때 녹화된 데이타라고 판단하고 회전 처리함.

    public static boolean USING_NEWBIGFILELIST = true;

    ///////////////////////////////////////////////////////////////////////////////////////

    public static final float SPEED_INTERVAL = 0.1f;

    /**
     * Play modes stored in nPlayMode by setPlayMode. Each value chooses which tool buttons are
     * shown; a value not named in setPlayMode's switch gets the same button set as
     * VIDEO_MODE_NORMAL.
     */
    public static final int VIDEO_MODE_NORMAL = 0;

    public static final int VIDEO_MODE_SWINGTRACE_SETTINGS = 3;
    public static final int VIDEO_MODE_SECTION_SETTINGS = 4;
    public static final int VIDEO_MODE_SECTION_PLAYING = 5;
    public static final int VIDEO_MODE_GHOST = 6;
    public static final int VIDEO_MODE_GHOSTMAKE = 7;

    /**
     * Result and command codes for mHandler. They share numbers 1 to 3 with the
     * MSG_UPDATE_TEXTINFO group below, which does not clash because that group is only sent to
     * mHandlerTextInfo.
     */
    public static final int MSG_START_MEDIA_FAIL = 0;
    public static final int MSG_START_MEDIA = 1;
    public static final int MSG_START_MEDIA_OK = 2;
    public static final int MSG_STOP_MEDIA = 3;

    /**
     * Codes understood by mHandlerTextInfo only; updateInfo sends MSG_UPDATE_TEXTINFO, which
     * schedules MSG_HIDE_TEXTINFO itself.
     */
    public static final int MSG_UPDATE_TEXTINFO = 1;
    public static final int MSG_HIDE_TEXTINFO = 2;
    public static final int MSG_TOAST_TEXT = 3;
    public static final int MSG_POPUP_TEXT = 4;
    public static final int MSG_FORCE_STOP_RECORD = 5;
    public static final int MSG_POPUP_FILEPROPERTY = 6;

    /**
     * Set to true by the pose-tracer dialog's close button; within this class it is otherwise only
     * written to the log.
     */
    public static boolean brunPoseTracer = false;
    // pose tracer
    static BKSwingTrace mBKSwingTrace = null;
    /**
     * Index layout matches the auto-parameter message: [0] samplerate1, [1] refinterval1, [2]
     * samplerate2, [3] refinterval2, [4] samplerate3, [5] refinterval3. The two sensitivity seek
     * bars always adjust from these values, not from what is typed in the edit fields.
     */
    static int[] nAuto_SampleRateValues = new int[6];

    // 원본 동영상 Handler
    public BKCore 			mBKCore = null;
    // 비교 동영상 Handler
    public BKCore 			mBKCoreCompare = null;
    // 원본 PlayLay
    public BKVRenderGL		mVSurface = null;
    // 원본 AudioLay
    public BKARenderAL		mARenderer = null;

    // 출력 영상 크기
    static Point szRectOutputSize = new Point(1280, 720);

    // 로컬 파일 리스트중에서 선택한 전체 파일 위치
    public String			strFileURLMain = "";
    /**
     * When non-empty, runPlayer opens this as the compare video in mBKCoreCompare and splits
     * decoder memory in half; StartPlayer also uses it to pick BKVideoCompareActivity.
     */
    public String strFileURLSub="";           //optional for dual video.

    /// 파일 이름 아님.
    public String    		strFileTitle = "";

    /**
     * Read from the "usingstream" intent extra. When true, setPlayMode hides the swing-tracer and
     * tracer buttons, ghost step 0 refuses the sequence product with MSG_RESPONSE_MESSAGE arg1 2,
     * and the upload thread treats the file as encryption type 0.
     */
    public boolean			bUsingStreamURL = false;
    /**
     * Read from the "doneurlparse" intent extra in initFilename.
     */
    public boolean			bProcessedURLParse = false;

    //드로우뷰 이벤트 리스너
    OnBKTouchListener mBKTouchListener       = null;
    /**
     * Created in onCreate before initVideoView runs; initVideoView hands it to every tool button
     * through updateClickListen, so reversing that order would attach a null listener.
     */
    View.OnClickListener mBKClickListen      = null;

    /**
     * Current play mode; write it only through setPlayMode so the button visibility stays in step
     * with it.
     */
    int nPlayMode = VIDEO_MODE_NORMAL;

    // Download Cotents가 있으면 다운로드 다이얼로그를 드로잉 때려야 됨.
    boolean bIsDownloadContents = false;

    /**
     * Drawing overlay whose bitmap is pushed into recordings (UPDATE_ITEM_DRAWING) and composited
     * into captures; it also produces the crop textures for mask effects.
     */
    BKDrawView mDrawLayerView = null;       // DrawLayer View
    /**
     * Holds the swing-tracer mask shape; updatePoseState creates a circle in it the first time and
     * btnSwingMake renders its objects into the exclusion mask.
     */
    BKBaseDrawView mSwingDrawLayerView = null;
    /**
     * Crop page shown in ghost-making step 1; its layCropDrawView holds the single crop rectangle
     * whose bounds cut the captured frame.
     */
    FrameLayout mPageCrop = null;
    /**
     * Color and filter panel; its CHANGE_COLOR message makes mHandler copy five color values and
     * two filter values to the surface.
     */
    BKColorView mColorView = null;               // Color View
    BKBookmarkView mBookmarkView = null;               // Bookmark View
    /**
     * Guide overlays, all added hidden. Guides 02, 04, 05, 07, 08 and 09 are shown only while the
     * matching "nevershow_guideNN" preference is 0, and their never-show buttons set that
     * preference to 1.
     */
    FrameLayout mPageGuide = null;
    FrameLayout mPageGuide02 = null;
    FrameLayout mPageGuide04 = null;
    FrameLayout mPageGuide05 = null;
    FrameLayout mPageGuide07 = null;
    FrameLayout mPageGuide08 = null;
    FrameLayout mPageGuide09 = null;

    /**
     * Brightness/volume text overlay; both text handlers dereference it, so their messages must
     * not arrive before initVideoView has inflated it.
     */
    View					viewInfoview = null;
    /**
     * Recording indicator panel; updateRecStatus dereferences it on every call, and the first such
     * call happens inside initVideoView after it is created.
     */
    View					viewRecinfoview = null;

    // 텍스트 정보 오버레이 및 알림 메시지 처리
    public Handler mHandlerTextInfo = new Handler(Looper.getMainLooper())
    {
        // Runs on the main looper, so every branch may touch views directly.
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                // Overlay Message 표시 필요.
                case MSG_UPDATE_TEXTINFO:
                {
                    // Drops a pending hide so each new value restarts the one-second timer; two
                    // volume changes 600 ms apart keep the overlay up until one second after the
                    // second.
                    mHandlerTextInfo.removeMessages(MSG_HIDE_TEXTINFO);

                    final int nTextType = msg.arg1;
                    final String strLastInfotxt = (String)msg.obj;

                    // The handler already runs on the main thread, so runOnUiThread executes this
                    // body at once rather than queueing it.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            {
                                TextView pText = (TextView) viewInfoview.findViewById(R.id.txt_info);
                                pText.setText(strLastInfotxt);

                                // Type 1 shows the brightness icon and type 2 the volume icon,
                                // matching onGestureBrightness and onGestureVolume; any other type
                                // shows the text alone.
                                switch(nTextType)
                                {
                                    case 1:
                                    {
                                        viewInfoview.findViewById( R.id.imgBright ).setVisibility(View.VISIBLE);
                                        viewInfoview.findViewById( R.id.imgVolume ).setVisibility(View.GONE);
                                    }
                                    break;

                                    case 2:
                                    {
                                        viewInfoview.findViewById( R.id.imgBright ).setVisibility(View.GONE);
                                        viewInfoview.findViewById( R.id.imgVolume ).setVisibility(View.VISIBLE);
                                    }
                                    break;

                                    default:
                                    {
                                        viewInfoview.findViewById( R.id.imgBright ).setVisibility(View.GONE);
                                        viewInfoview.findViewById( R.id.imgVolume ).setVisibility(View.GONE);
                                    }
                                }

                                // Alpha is reset because a previous hide animation from
                                // showControl leaves the view at alpha 0.
                                viewInfoview.setVisibility(View.VISIBLE);
                                viewInfoview.setAlpha(1.0f);

                                // 1초후에 감춰지기 시작하지.
                                mHandlerTextInfo.sendEmptyMessageDelayed(MSG_HIDE_TEXTINFO, 1000);
                            }
                        }
                    });
                }
                break;

                case MSG_HIDE_TEXTINFO:
                {
                    // showControl fades the overlay out over 250 ms and only then sets it GONE.
                    showControl(viewInfoview, false);
                }
                break;

                // Lets worker callbacks, such as the capture listener, show a toast by posting the
                // text here instead of calling Toast off the main thread.
                case MSG_TOAST_TEXT:
                {
                    String txt = (String)msg.obj;
                    Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_SHORT).show();
                }
                break;

                // Shows the text in the popup_warnning layout inside a plain notice dialog with a
                // single OK button.
                case MSG_POPUP_TEXT:
                {
                    String txt = (String)msg.obj;

                    final AlertDialog.Builder builder = new AlertDialog.Builder(BKVideoBaseActivity.this);
                    builder.setTitle(getString(R.string.notice));

                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View dialogview_current = inflater.inflate(R.layout.popup_warnning, null);
                    TextView pTxtDesc = (TextView)dialogview_current.findViewById(R.id.txtNoticeDesc);
                    pTxtDesc.setText(txt);
                    builder.setView(dialogview_current);

                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(final DialogInterface dialog, final int id)
                        {
                            CheckBox dontShowAgain = (CheckBox)dialogview_current.findViewById(R.id.chkShowNever);
                            dontShowAgain.isChecked();
                        }
                    });

                    builder.create().show();
                }
                break;

                // Stops recording first, then shows the recording-limit notice only when
                // MainActivity reports it is still wanted; ticking "never show" stores that choice
                // with setNeedReclimitNotice(1).
                case MSG_FORCE_STOP_RECORD:
                {
                    stopRecord();

                    if(MainActivity.isNeedReclimitNotice())
                    {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(BKVideoBaseActivity.this);
                        builder.setTitle(getString(R.string.notice));

                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View dialogview_current = inflater.inflate(R.layout.popup_warnning, null);
                        TextView pTxtDesc = (TextView)dialogview_current.findViewById(R.id.txtNoticeDesc);
                        pTxtDesc.setText(getString(R.string.notice_rectime_limit));
                        builder.setView(dialogview_current);

                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                        {
                            public void onClick(final DialogInterface dialog, final int id)
                            {
                                CheckBox dontShowAgain = (CheckBox)dialogview_current.findViewById(R.id.chkShowNever);
                                boolean chkShowNever = dontShowAgain.isChecked();
                                if(chkShowNever)
                                {
                                    // 다시 보지 않기를 선택하면 설정을 저장함.
                                    MainActivity.setNeedReclimitNotice(1);
                                }
                            }
                        });

                        builder.create().show();
                    }

                }
                break;

                // A null metadata object is ignored rather than opening an empty property page.
                case MSG_POPUP_FILEPROPERTY:
                {
                    BKTools.BKMetaData metadata = (BKTools.BKMetaData)msg.obj;
                    if(metadata != null)
                        popupFileproperty(metadata);
                }
                break;
            }
        }
    };

    /**
     * Display density cached by dpToPx; 0 means it has not been read yet.
     */
    private float density = 0;

    // 쓰레드로 디버그 문자열을 업데이트 시켜 준다.
    Handler mThreadDebuginfo = null;
    /**
     * Reposts itself every 500 ms, so mThreadDebuginfo must be assigned before this runnable is
     * first posted or the repost throws.
     */
    Runnable updateTimerThread = new Runnable()
    {
        public void run()
        {
            TextView pTextView = ((TextView)BKVideoBaseActivity.this.findViewById(R.id.txtDebugInfo));

            // makeDebugInfoString returns null when core 0 is missing, and TextView.setText(null)
            // shows empty text.
            pTextView.setText(makeDebugInfoString(getBKCore(0)));
            mThreadDebuginfo.postDelayed(this, 500);
        }
    };

    boolean bThreadGhostPlayBreak = false;
    /**
     * Toggled by btnSwingMask. It decides whether the swing draw layer is shown and whether
     * btnSwingMake crops a mask bitmap into the pose set.
     */
    boolean		bUsesMask = true;       // Mask 사용여부

    /**
     * Pose step 1 to 4 of the swing-tracer setup; updatePoseState overwrites it with the step it
     * was given, and a value above 4 after btnSwingMake ends the setup.
     */
    int nSwingSetStep = 1;
    /**
     * Playback times from mBKCore.getCurrentTime captured at each of the four swing steps, later
     * cast to int for the pose set.
     */
    long lSwingPose01 = 0;
    long lSwingPose02 = 0;
    long lSwingPose03 = 0;
    long lSwingPose04 = 0;

    /**
     * Section repeat step: 1 waits for the start point, 2 for the end point, 3 is playback, 0
     * means off, as written back by updateSectionState.
     */
    int nSectionSetStep = 1;
    /**
     * Start and end times of the repeat section, captured from mBKCore.getCurrentTime at steps 1
     * and 2 and passed to setSectionReplay at step 3.
     */
    long lSectionPose01 = 0;
    long lSectionPose02 = 0;

    BKBigfileFragment fragBigFile = null;

    ///////////////////////////////////////////////////////////////////////////////////////
    //                  DESTINATION CALLBACK LISTENER
    ///////////////////////////////////////////////////////////////////////////////////////

    /*************** 메세지 처리 **************************************/
    public final int MSG_DISPLAY_OVERLAY_TEXTINFO = 11;
    public final int MSG_DISPLAY_OVERLAY_TEXTINFOHIDE = 12;
    /**
     * arg1 carries the ghost-making step and a Bundle carries req_format, req_type and
     * req_quality; build it only with sendMakeBIGImageStep so the keys match.
     */
    public final int MSG_MAKE_GHOSTPOPUP = 20;


    /**
     * The handler only casts obj to BKProductInfo here and does nothing further with it.
     */
    public final int MSG_MAKE_UPDATE_PRODUCTINFO = 30;
    /**
     * Shows a confirm popup; the positive button sends code 606 to MainActivity's handler.
     */
    public final int MSG_NEEDS_CASH = 31;
    public final int MSG_SET_PLAYMODE = 32;
    public final int MSG_TOOBIG_UPLOADSIZE = 33;
    /**
     * arg1 is the local result (0 success, 1 unsupported file, 2 unsupported streaming URL, other
     * values shown as a failure code) and arg2 the request type that picks the success text.
     */
    public final int MSG_RESPONSE_MESSAGE = 99;
    /**
     * arg1 is the server's return code and obj a BKGhostReq whose format and type pick the success
     * text.
     */
    public final int MSG_RESPONSE_MESSAGE2 = 98;    // 고스트업로드용 메세지

    // 커스텀 알람
    public final int MSG_CUSTOM_ALARM = 999;   // 팝업처리용

    /**
     * Number of FAB items expandFabMenu moves; calcFABMenuPos spreads them over 90 degrees in (4 -
     * 1) = 3 gaps of 30 degrees.
     */
    static final int MAX_MENU_COUNT = 4;

    /**
     * Main-thread dispatcher for player start and stop, ghost-making steps, overlay text, upload
     * results and the draw and color views, which receive this handler in their constructors in
     * initVideoView.
     */
    public  Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {

            switch (msg.what) {
                case MSG_START_MEDIA_OK: {
                    // onRunPlayer receives 0 on success and -10 on any failure; runPlayer's finer
                    // codes (-1, -10, -11) are collapsed here.
                    onRunPlayer( 0);
                }
                break;
                case MSG_START_MEDIA_FAIL: {
                    onRunPlayer( -10);
                }
                break;
                case MSG_START_MEDIA: {
                    // 플레이어 실행은 별도 스레드에서 처리하고 결과를 다시 핸들러로 전달
                    new Thread() {
                        @Override
                        public void run() {
                            if (runPlayer(strFileURLMain, strFileURLSub) != 0)
                                mHandler.sendEmptyMessageDelayed(MSG_START_MEDIA_FAIL, 2);
                            else
                                mHandler.sendEmptyMessageDelayed(MSG_START_MEDIA_OK, 2);
                        }
                    }.start();
                }
                break;
                case MSG_STOP_MEDIA: {
                    closePlayer();
                }
                break;

                // Reads back the three values packed by sendMakeBIGImageStep; a missing Bundle key
                // reads as 0.
                case MSG_MAKE_GHOSTPOPUP: {
                    int req_format = msg.getData().getInt("req_format");
                    int req_type = msg.getData().getInt("req_type");
                    int req_quality = msg.getData().getInt("req_quality");
                    int nStep = msg.arg1;
                    Log.d(TAG,"runMakeBIGImageStep  pre  :"+nStep +", reqformat:"+req_format+", reqtype:"+req_type+", reqquality:"+req_quality);
                    runMakeBIGImageStep(nStep, req_format, req_type, req_quality);
                }
                break;
                case MSG_SET_PLAYMODE: {
                    setPlayMode(msg.arg1);
                }
                break;
                // arg1 picks the icon: 1 brightness, 2 volume, anything else neither.
                // showOverlayText places its second argument in arg1.
                case MSG_DISPLAY_OVERLAY_TEXTINFO: {
                    int nTextType = msg.arg1;
                    String strLastInfotxt = (String)msg.obj;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView txtInfo =  findViewById(R.id.txt_info);
                            txtInfo.setText(strLastInfotxt);
                            switch (nTextType) {
                                case 1:   // brightness
                                {
                                    findViewById(R.id.imgBright).setVisibility(View.VISIBLE);
                                    findViewById(R.id.imgVolume).setVisibility(View.GONE);
                                }
                                break;
                                case 2:   // volume
                                {
                                    findViewById(R.id.imgBright).setVisibility(View.GONE);
                                    findViewById(R.id.imgVolume).setVisibility(View.VISIBLE);
                                }
                                break;

                                default: // none text
                                {
                                    findViewById(R.id.imgBright).setVisibility(View.GONE);
                                    findViewById(R.id.imgVolume).setVisibility(View.GONE);
                                }
                            }
                            viewInfoview.setVisibility(View.VISIBLE);
                            viewInfoview.setAlpha(1);
                        }
                    });
                }
                break;
                // Hides the overlay with the same 250 ms fade used by mHandlerTextInfo.
                case MSG_DISPLAY_OVERLAY_TEXTINFOHIDE: {
                    showControl(viewInfoview, false);
                }
                break;
                // Raised by ghost step 5 when the stored cash is below the product price or
                // product info is missing.
                case MSG_NEEDS_CASH: {
                    BKTools.AlertConfirmPopup( BKVideoBaseActivity.this,
                            getString(R.string.error_needscash),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        MainActivity.g_main.mHandler.sendEmptyMessage(606);
                                    }
                                }
                            });
                }
                break;
                // Raised by ghost step 5 for format-1 files larger than 500 MiB.
                case MSG_TOOBIG_UPLOADSIZE:
                {
                    BKTools.AlertNoticePopup(BKVideoBaseActivity.this, getString(R.string.error_toobig_uploadsize), null);
                }
                break;
                case MSG_MAKE_UPDATE_PRODUCTINFO:{
                    BKProductInfo pInfo = (BKProductInfo)msg.obj;
                }
                break;

                case MSG_RESPONSE_MESSAGE:{

                    int res = msg.arg1;
                    int nReqType = msg.arg2;
                    switch(res){
                        // Arrow cases do not fall through, so only the matching popup is shown.
                        // Request type 1 gets the second success text, every other type the first.
                        case 0 -> {
                            String strAlert;
                            if(nReqType==1)
                             strAlert =  getString(R.string.success_content_upload2);
                            else
                                strAlert =  getString(R.string.success_content_upload);
                            BKTools.AlertNoticePopup(BKVideoBaseActivity.this, strAlert,null);
                        }

                        case 1 -> BKTools.AlertErrorPopup(BKVideoBaseActivity.this,getString(R.string.error_upload_notsupported), null);
                        case 2 -> BKTools.AlertErrorPopup(BKVideoBaseActivity.this,getString(R.string.error_upload_notsupported_url), null);
                        default -> BKTools.AlertErrorPopup(BKVideoBaseActivity.this,getString(R.string.fail_content_upload) + "  ("+res+")",null);
                    }

                }
                break;
                case MSG_RESPONSE_MESSAGE2:{
                    int res = msg.arg1;

                    BKGhostReq ghostinfo = (BKGhostReq) msg.obj;
                    Log.d(TAG," MSG_RESPONSE_MESSAGE2  ret:"+res+",  :"+ ghostinfo.nReqFormat+", "+ghostinfo.nReqType+", "+ghostinfo.nReqQuality);
                    String strAlert = "";
                    // Success text by format: 0 gets the plain upload text, 1 gets text 3 for
                    // request type 13 and text 2 otherwise; any other format leaves the text
                    // empty.
                    switch(res){
                        case 0 -> {
                            switch (ghostinfo.nReqFormat) {
                                case 0 ->   strAlert = getString(R.string.success_content_upload);
                                case 1 ->   strAlert = (ghostinfo.nReqType==13 )?getString(R.string.success_content_upload3): getString(R.string.success_content_upload2);
                            }

                            BKTools.AlertNoticePopup(BKVideoBaseActivity.this, strAlert,null);
                        }
                        default -> BKTools.AlertErrorPopup(BKVideoBaseActivity.this,getString(R.string.fail_content_upload) + "  ("+res+")",null);
                    }

                }
                break;
                case MSG_CUSTOM_ALARM : {
                    String strTitle = (String)msg.obj;
                    if(msg.arg1!= -1) {
                        BKTools.AlertNoticePopup(BKVideoBaseActivity.this, strTitle, null);
                    }
                    else
                    {
                        BKTools.AlertErrorPopup(BKVideoBaseActivity.this, strTitle, null);
                    }
                }
                break;
                // Only while recording: the encoder's overlay image is replaced with the current
                // drawing so recorded frames carry the newest strokes.
                case BKBaseDrawView.UPDATE_ITEM_DRAWING:{
                    if( mVSurface!=null && mVSurface.isRecord() ){
                        mVSurface.updateOverlayImage( mDrawLayerView.getBitmap() );
                    }
                }
                break;
                case BKBaseDrawView.CHANGE_MASK_EFFECT:
                case BKBaseDrawView.CHANGE_MASK_MOSAIC:
                case BKBaseDrawView.CHANGE_MASK_BLUR:
                case BKBaseDrawView.CHANGE_MASK_HIGHLIGHT:
                case BKBaseDrawView.CHANGE_MASK_SHARPNESS:
                // The offset from CHANGE_MASK_EFFECT selects the mask slot. CHANGE_MASK_EFFECT
                // itself gives 0 and is skipped; updateMaskEffect sends CHANGE_MASK_EFFECT + 1,
                // which gives slot 1, and each other CHANGE_MASK_* code gives its own offset.
                case BKBaseDrawView.CHANGE_MASK_EDGEDETECT: {
                    // Locks the draw view so the bitmap is not built while another thread
                    // synchronized on the same view works on it.
                    synchronized (mDrawLayerView) {
                        int nFaceId = msg.what - BKBaseDrawView.CHANGE_MASK_EFFECT;
                        if(nFaceId >0 ) {
                            Bitmap cropTexture = mDrawLayerView.saveToBitmap(nFaceId);
                            mVSurface.applyMask(nFaceId, cropTexture);
                            Log.d(TAG,String.format("applyMask type:%d",nFaceId) );
                        }
                    }
                }
                break;

                // Copies all five color values and both filter values from the color panel to the
                // surface in one pass.
                case BKColorView.CHANGE_COLOR: {
                    float color[] =mColorView.getColor();
                    float filter[] = mColorView.getColorFilter();
                    Log.d(TAG,"CHANGE_COLOR : "+color[0] + ", "+color[1] + ", "+color[2]+", "+color[3] + ", "+color[4]);
                    mVSurface.applyColor(color[0], color[1], color[2],color[3], color[4]);
                    mVSurface.applyFilter(filter[0] , filter[1]);
                }
                break;
            }
        }
    };
    /**
     * Installed as the static BKCore.mHandler in initRenderer, so every BKCore instance reports
     * through the activity that most recently created a main core.
     */
    public Handler mHandlerEvent = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 2:
                {
                    if(mBKCore!=null) {
                        // Rounds to one decimal for the label: speed 1.25 gives Math.round(12.5) =
                        // 13, shown as "1.3x".
                        String speed = String.format("%.1fx", Math.round(mBKCore.getPlaySpeed() * 10d) / 10d);
                        Button speedButton =  findViewById(R.id.btnSpeed);
                        if(speedButton!=null)  speedButton.setText(speed);

                        // The second speed label is looked up separately because a layout may hold
                        // either button or both.
                        speedButton =  findViewById(R.id.btnSpeed2);
                        if(speedButton!=null)   speedButton.setText(speed);
                    }
                }
                break;

            }
        }
    };
    /*************** 메세지 처리 **************************************/

    // FAB menu state
    boolean bExpandFAB = false;
    /**
     * Crop result from ghost step 1. Step 2 shows it for confirmation, and it is also saved as
     * croptemp.jpg, which step 5 uploads as the thumbnail.
     */
    Bitmap g_mCropBit = null;

    /**
     * A non-empty compare path launches BKVideoCompareActivity, otherwise BKVideoActivity. A null
     * main path becomes "" so Uri.parse gets a string, and CLEAR_TOP reuses an existing player
     * instance on the back stack.
     */
    public static void StartPlayer(Context ctx, String strVideoURL, String strVideoURLSub, boolean bUsingStream ) {
        Log.d(TAG, "StartPlayer : "+strVideoURL);
        if(strVideoURL ==null) strVideoURL = "";

        Intent intentPlayer = new Intent(Intent.ACTION_VIEW, Uri.parse(strVideoURL), ctx,
                strVideoURLSub!=null && strVideoURLSub.length()>= 1 ? BKVideoCompareActivity.class : BKVideoActivity.class);
            intentPlayer.putExtra("file",   strVideoURL);
            intentPlayer.putExtra("usingstream",   bUsingStream);

            if(strVideoURL!=null) intentPlayer.putExtra("file2",   strVideoURLSub);
            intentPlayer.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(intentPlayer);
    }
    public int getPlayMode() {
        return nPlayMode;
    }

    /**
     * Requires the ghost thumbnail RecyclerView to have its adapter, which initVideoView sets. The
     * strip is shown only after the adapter reports loaded, and the extra ghost rows only while
     * layer 1 is configured (getConfigure(1) >= 0).
     */
    public void updateGhostThums()
    {
      RecyclerView thums = (RecyclerView) findViewById(R.id.listGhostThums);
      BKThumsAdaptor adapter = (BKThumsAdaptor)thums.getAdapter();
      // Marks selected thumbnails with colorBigThumbSel.
      adapter.setSelColor(1, R.color.colorBigThumbSel);
        if( true ==adapter.isLoaded() )
            thums.setVisibility(View.VISIBLE);
        else
            thums.setVisibility(View.GONE);

        if(mVSurface!=null ) {
            if( mVSurface.getConfigure(1) >= 0)
            {
                findViewById(R.id.layGhostSub2).setVisibility(View.VISIBLE);
                findViewById(R.id.btnGhostCollapse).setVisibility(View.VISIBLE);
              }else{
                findViewById(R.id.layGhostSub2).setVisibility(View.GONE);
                findViewById(R.id.btnGhostCollapse).setVisibility(View.GONE);
            }
        }

    // 썸네일 타입에 따라 조그 컨트롤의 재생버튼 형태를 바꿈
        if(adapter.getType()==1) {
            BKJogCtrlView jogCtrl = (BKJogCtrlView) findViewById(R.id.imgJogCtrl);
            if(jogCtrl!=null) {
                jogCtrl.setJogPlayButton(false);
            }
        }else{
            BKJogCtrlView jogCtrl = (BKJogCtrlView) findViewById(R.id.imgJogCtrl);
            if(jogCtrl!=null) {
                jogCtrl.setJogPlayButton(true);
            }
        }
    }


    /**
     * Works out eight visibility flags for the mode, lets the compare activity and streaming URLs
     * switch some of them off, then applies them all. It dereferences mVSurface, so it must run
     * between initRenderer and closePlayer.
     */
    public void setPlayMode(int nMode) {
        Log.d(TAG, "setPlayMode :" + nMode);
        nPlayMode = nMode;
        // Stops the blinking started for VIDEO_MODE_SECTION_PLAYING before the new mode may start
        // it again.
        findViewById(R.id.btnModeSectionRepeat).clearAnimation();
        boolean bShowDraw=false, bShowSectionRepeat=false, bShowSectionMode=false, bShowFlipY=false, bUsesSwingTrace=false, bUsesTracer=false, bUsesGhostMode=false, bSingleModeGhost = false;
        switch (nPlayMode) {
            case VIDEO_MODE_SWINGTRACE_SETTINGS: {
                bShowDraw = false;
                bUsesSwingTrace = true;
            }
            break;
            case VIDEO_MODE_SECTION_SETTINGS:
            case VIDEO_MODE_SECTION_PLAYING: {
                bShowFlipY = false;
                bShowDraw = false;
                bShowSectionRepeat = true;
                bShowSectionMode = false;
                // Only playback of a section shows the repeat-mode toggle, draw and flip, and
                // makes the repeat button blink; section settings show the repeat button alone.
                if(nMode == VIDEO_MODE_SECTION_PLAYING) {
                    BKTools.showAnimTwingle(findViewById(R.id.btnModeSectionRepeat));
                    bShowSectionMode = true;
                    bShowDraw = true;
                    bShowFlipY = true;
                }
            }
            break;
            case VIDEO_MODE_GHOST: {   // ghost
                bShowDraw = true;
                bShowFlipY = true;
                bUsesGhostMode = true;
            }
            break;
            // All flags stay false, so making a ghost hides every mode button.
            case VIDEO_MODE_GHOSTMAKE: {
                bShowSectionMode = false;
                bShowFlipY = false;
                bUsesGhostMode = false;
            }
            break;

            // Normal mode, and any mode value not listed above, shows every tool.
            default: {
                bShowDraw = true;
                bShowSectionRepeat = true;
                bShowFlipY = true;
                bUsesSwingTrace = true;
                bUsesTracer = true;
                bUsesGhostMode = true;
                bSingleModeGhost = true;
            }
        }

        // The compare screen never offers section, swing, tracer or ghost tools. Orientation
        // follows the sensor while a ghost is blended (alpha above 0) and is locked to landscape
        // otherwise.
        if( this instanceof BKVideoCompareActivity) {
            findViewById(R.id.layToolMenu).setVisibility(View.VISIBLE);
            findViewById(R.id.btnModeOpenfolder).setVisibility(View.GONE);
            findViewById(R.id.layFABToolMenu).setVisibility(View.GONE);

            bShowSectionRepeat = bShowSectionMode = bUsesSwingTrace = bUsesTracer = bUsesGhostMode = bSingleModeGhost = false;
            if(mVSurface.getGhostAlpha()>0)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        }else{
            findViewById(R.id.layToolMenu).setVisibility(View.VISIBLE);
            findViewById(R.id.layFABToolMenu).setVisibility(View.GONE);
        }

        // Streaming sources cannot use either tracer, whatever the mode allowed.
        if(bUsingStreamURL) {    // streaming url
            bUsesSwingTrace = bUsesTracer = false;
        }

        findViewById(R.id.btnModeDraw).setVisibility(bShowDraw ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnModeSectionRepeat).setVisibility(bShowSectionRepeat ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnModeSectionRepeatMode).setVisibility(bShowSectionMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnModeFlipY).setVisibility(bShowFlipY ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnModeSwingTracer).setVisibility( bUsesSwingTrace ? View.VISIBLE : View.GONE  );
        findViewById(R.id.btnModeTracer).setVisibility( bUsesTracer ? View.VISIBLE : View.GONE  );
        findViewById(R.id.btnModeGhost).setVisibility( bUsesGhostMode ? View.VISIBLE : View.GONE  );

        // In section playback the jog is replaced by the play-speed panel.
        findViewById(R.id.imgJogCtrl).setVisibility( getPlayMode() !=VIDEO_MODE_SECTION_PLAYING  ? View.VISIBLE : View.GONE);
        findViewById(R.id.layPlaySpeed).setVisibility( getPlayMode() ==VIDEO_MODE_SECTION_PLAYING ? View.VISIBLE : View.GONE);
        findViewById(R.id.viewmode_ghost).setVisibility( getPlayMode() ==VIDEO_MODE_GHOST ? View.VISIBLE : View.GONE);
        findViewById(R.id.viewmode_ghost2).setVisibility( getPlayMode() ==VIDEO_MODE_GHOST ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnSingleMove).setVisibility( bSingleModeGhost ? View.VISIBLE : View.GONE);

        // Any mode other than ghost clears the ghost image by passing an empty name and key 0.
        if(getPlayMode() !=VIDEO_MODE_GHOST)
            mVSurface.setBKImage("", 0) ;

        updateGhostThums();
        updateRecStatus();
        Log.d(TAG, "setPlayMode :" + nMode + ", bShowSectionMode:"+bShowSectionMode+", bUsesSwingTrace:"+bUsesSwingTrace);
    }


    /**
     * Carries the request triple through the upload callback into MSG_RESPONSE_MESSAGE2 so the
     * result popup can choose its text.
     */
    public static class BKGhostReq {
        int nReqFormat = 0;
        int nReqType = 0;
        int nReqQuality = 0;

        BKGhostReq(int _req_format, int _req_type, int _req_quality) {
            nReqFormat = _req_format;
            nReqType = _req_type;
            nReqQuality = _req_quality;
        }
    }

    // -------------------------------------------------------------------------------------------------
    // UI Related function
    // -------------------------------------------------------------------------------------------------

    public void updateInfo(String strData, int nType) {
        // Can be called from any thread because the message is handled on the main looper; nType
        // picks the overlay icon as described in mHandlerTextInfo.
        Message msg = new Message();
        msg.what = MSG_UPDATE_TEXTINFO; msg.obj = strData; msg.arg1 = nType;
        mHandlerTextInfo.sendMessage(msg);
    }
    /**
     * Returns at once when the view is already in the requested state. Showing starts at alpha 0
     * and fades to 1 over 250 ms; hiding fades to 0 and sets GONE when the animation ends.
     */
    public void showControl(final View view, final boolean bShow) {
        if( (bShow && view.getVisibility() == View.VISIBLE) || (bShow == false && view.getVisibility() != View.VISIBLE) )
            return;

        if(bShow){
            view.setAlpha(0.0f);
            view.setVisibility(View.VISIBLE);;
        }

        // The view stays VISIBLE during a hide so the fade can be seen; the end listener sets the
        // final visibility and alpha.
        view.setVisibility(View.VISIBLE);
        view.animate().setDuration(250).alpha(bShow? 1.0f : 0.0f).setListener( new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(bShow? View.VISIBLE : View.GONE);
                view.setAlpha(bShow? 1.0f : 0.0f);
            }
        } );
    }
    /**
     * Rounds to the nearest pixel: with density 2.75, 3 dp is 8.25 and becomes 8 px.
     */
    public int dpToPx(int dp) {
        if(density == 0) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            density = displayMetrics.density;
        }
        return (int)Math.round((float) dp * density);
    }
    public Point getScreenSize(){
        // Uses the default display's size, which onGestureBrightness and onGestureVolume also read
        // for their swipe scaling.
        Display display = getWindowManager().getDefaultDisplay();
        Point size =  new Point();
        display.getSize(size);
        return size;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if( mDrawLayerView != null ) {
            resizePropLayer( mDrawLayerView );
        }
        if( mColorView != null ) {
            resizePropLayer( mColorView );
        }

        if( mPageCrop != null ) {
            final BKBaseDrawView mView = findViewById(R.id.layCropDrawView);

            if( mView.getObjectSize() > 0 ) {
                Handler handler = new Handler(Looper.getMainLooper());
                // Waits 200 ms so the crop view has its new size before the rectangle is placed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BKObjectItem objModel = mView.getObject(0);
                        if (objModel != null) {
                            // Centres a fixed 960-pixel square: on a 1080 x 1920 view the
                            // rectangle is (60, 480, 1020, 1440).
                            objModel.setRect(new Rect((mView.getWidth() - 960) / 2, (mView.getHeight() - 960) / 2, (mView.getWidth() + 960) / 2, (mView.getHeight() + 960) / 2));
                            mView.invalidate();
                        }
                    }
                }, 200);
            }
        }

        // 1: portrait, 7: sensor portrait
        if( newConfig.orientation == 7 || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.objGhostCtrl).setVisibility(View.VISIBLE);
            findViewById(R.id.objGhostCtrl2).setVisibility(View.GONE);
        }else{
            findViewById(R.id.objGhostCtrl2).setVisibility(View.VISIBLE);
            findViewById(R.id.objGhostCtrl).setVisibility(View.GONE);
        }
        updateGhostThums();
    }

    /**
     * Releases the decoders, audio and GL surface through closePlayer, then stops the Volley
     * queue's dispatchers so queued uploads no longer run.
     */
    @Override protected void onDestroy() {
        Log.d( TAG, "onDestroy 1" );
        closePlayer();
        if (mRequestQueue != null)
            mRequestQueue.stop();
        Log.d( TAG, "onDestroy 2" );
        super.onDestroy();
        Log.d( TAG, "onDestroy 3" );
    }

    /**
     * The surface is made visible again and kept awake each time the screen comes back.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if( mVSurface != null ) {
            mVSurface.setVisibility(View.VISIBLE);
            mVSurface.setKeepScreenOn(true);
        }
    }

    /**
     * Removes the surface's frame callback so it stops getting frames while paused; onResume posts
     * it again.
     */
    @Override protected void onPause() {
        super.onPause();
        Choreographer choreographer = Choreographer.getInstance();
        if( mVSurface != null && mVSurface.mRenderThread != null && choreographer != null ) {
            choreographer.removeFrameCallback(mVSurface);
        }
    }
    @Override protected void onResume() {
        super.onResume();

        // Other code uses mForgroundActivity as the context for preferences and upload dialogs, so
        // it is set on every resume.
        MainActivity.mForgroundActivity = this;
        // VIDEO Surface setting and control focus
        Choreographer choreographer = Choreographer.getInstance();
        if( mVSurface != null && mVSurface.mRenderThread != null && choreographer != null ) {
            choreographer.postFrameCallback(mVSurface);
        }

        // Refreshes the recording overlay and the record buttons, which may have changed while
        // paused.
        mHandler.sendEmptyMessage(BKBaseDrawView.UPDATE_ITEM_DRAWING);
        updateRecStatus();
    }

    // -------------------------------------------------------------------------------------------------
    // Multi touch control function
    // -------------------------------------------------------------------------------------------------
    public boolean		isUsesTouchActionThisIndex( MotionEvent event, int nTouchIdx )
    {
        // Decides whether a touch acts on layer nTouchIdx. With two textures and layer 1
        // configured, the Left or Right ghost check box decides; with two textures otherwise, the
        // screen half decides (on a 1080-pixel surface x = 540 is layer 0 and x = 541 is layer 1);
        // with one texture only layer 0 is touched.
        boolean bResult = false;
        int nLoadedTexture = mVSurface.getLoadedTextureCount();
        Log.d(TAG, "isUsesTouchActionThisIndex  nLoadedTexture:" + nLoadedTexture + ", getConf:" + mVSurface.getConfigure(1) + ",  " );
        if( nLoadedTexture == 2 ) {
            if( mVSurface.getConfigure( 1 ) >= 0 ) {
                BKThumsAdaptor thumAdapt = (BKThumsAdaptor)((RecyclerView)findViewById(R.id.listGhostThums)).getAdapter();
                    switch(nTouchIdx) {
                        case 0:
                        {
                            CheckBox chkGhost1;
                            chkGhost1 = findViewById(R.id.chkGhostLeft);
                            if(chkGhost1 != null && chkGhost1.isChecked())
                            {
                                    bResult = true;
                            }
                        }break;
                        case 1:
                        {
                            CheckBox chkGhost2;
                            chkGhost2 = findViewById(R.id.chkGhostRight);
                            if(chkGhost2 != null && chkGhost2.isChecked())
                            {
                                    bResult = true;
                            }
                        }break;
                    }
            }else{
                bResult = ((event.getX() <= mVSurface.getWidth()/2) ? 0 : 1) == nTouchIdx;
            }
        }else{
            bResult = (0 == nTouchIdx);
        }
        return bResult;
    }
    /**
     * Index -1 is treated as the main core, matching the -1 "all layers" index used for the
     * surface; any other unknown index gives null.
     */
    public BKCore getBKCore( int nIdx ) {
        switch( nIdx ) {
            case 0: return mBKCore;
            case 1: return mBKCoreCompare;
            case -1: return mBKCore;
        }
        return null;
    }

    /**
     * A property layer counts as open only when both the view and its viewmode_root child are
     * VISIBLE.
     */
    boolean isVisibleLayer(View objLay)
    {
        boolean bRet = false;
        if( objLay!=null && objLay.getVisibility() == View.VISIBLE ) {
            View lay = objLay.findViewById(R.id.viewmode_root);
            if( lay != null && lay.getVisibility() == View.VISIBLE )     bRet = true;
        }
        return bRet;
    }

    /**
     * Double tap restores a normalized scale on each touched layer, unless the long-press already
     * handled the gesture or the swing-tracer panel is open.
     */
    void onGestureDoubleTapup( MotionEvent event, boolean bProcessed ) {
            // have processed long event control
            if (bProcessed) return;
            // drawing control mode (temp control block)
            View objSTSetup = findViewById(R.id.viewmode_swingtracer);
            if( objSTSetup.getVisibility()==View.VISIBLE  )
                return;

            // double tapping, normalize the video scale
            for( int i = 0; i < 2; i++ ) {
                if( isUsesTouchActionThisIndex( event, i ) ) {
                    float fScale = mVSurface.normalizeScale(i, mVSurface.getDrawScale(i), true);
                    mVSurface.setDrawScale( i, fScale, true );
                }
            }
    }
    /**
     * Only in normal mode: a vertical swing of at least 3 dp steps each touched core one frame
     * (positive distanceY forward) and sets the speed to 0. It returns true in every other case,
     * so the gesture counts as handled even when nothing moved.
     */
    boolean onGestureStepmove( float distanceX, float distanceY, MotionEvent e1, MotionEvent e2 ) {

        if( getPlayMode() == VIDEO_MODE_NORMAL ) {

            // Vertical move scroll
            if (Math.abs(distanceY) < dpToPx(3))
                return false;

            for( int i = 0, iCnt = 2; i < iCnt; i++ ) {
                if( isUsesTouchActionThisIndex( e1, i ) ) {

                    BKCore bkCore = getBKCore(i);
                    if( bkCore != null ) {
                        if( distanceY > 0 )
                            bkCore.moveStep( 1 );
                        else
                            bkCore.moveStep( -1 );
                        changePlaySpeed( 0.0f );
                    }
                }
            }
        }
        return true;
    }
    /**
     * Ignored while the draw, color or bookmark layer is open so swipes there edit the layer
     * instead.
     */
    boolean onGestureBrightness( float distanceX, float distanceY, MotionEvent e1, MotionEvent e2 ) {
        if( isVisibleLayer(mDrawLayerView) == true || isVisibleLayer(mColorView) == true || isVisibleLayer(mBookmarkView) == true )
            return false;

        // Brightness setting
        Display display = getWindowManager().getDefaultDisplay();
        Point size =  new Point();
        display.getSize(size);
        int maxx = size.x;
        int maxy = size.y;

        // The formula reduces to -distanceY / screenHeight. On a 2000-pixel screen, distanceY of
        // -200 gives 0.1, so brightness 0.5 becomes 0.6 and "60%" is shown.
        float ratio = -distanceY / (size.y * 2.0f) * 2.0f;
        if( ratio == 0 ) return false;

        float fValuePre = BKSystemControl.getBrightness(getWindow());
        float targetY = BKSystemControl.getBrightness(getWindow());
        Log.d(TAG, "BrightCtrl cur:"+targetY + ",  tar:" + ratio + ",  vel:" + distanceY + ",  fValuePre:" + fValuePre+",  size.y:" + size.y );

        float fBright = BKSystemControl.getBrightness(getWindow());
        // Clamped to 0..1 before it is applied, saved under "brightness" and shown.
        fBright = Math.max(0.0f, Math.min(1.0f, fBright + ratio));
        BKSystemControl.setBrightness( getWindow(), fBright );
        // apply to config control save
        android.content.SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.mForgroundActivity);
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat("brightness", fBright); editor.apply();
        updateInfo( String.format( "%d%%", (int)(fBright*100) ), 1 );
        return true;
    }
    /**
     * Volume swipes are ignored while playback speed is 0. mBKCore must be non-null here.
     */
    boolean onGestureVolume( float distanceX, float distanceY, MotionEvent e1, MotionEvent e2 ) {
        // Volumn setting
        if( mBKCore.getPlaySpeed() == 0.0f)
            return false;

        Display display = getWindowManager().getDefaultDisplay();
        Point size =  new Point();
        display.getSize(size);
        int maxx = size.x;
        int maxy = size.y;

        // Same scaling as brightness: volume 0.95 plus a ratio of 0.1 clamps to 1.0 and shows
        // "100%".
        float ratio = -distanceY / (size.y * 2.0f) * 2.0f;
        if( ratio == 0 ) return false;

        float fVolumn = BKSystemControl.getVolumn(getApplicationContext());
        fVolumn = Math.max(0.0f, Math.min(1.0f, fVolumn + ratio));
        BKSystemControl.setVolumn(getApplicationContext(), fVolumn);
        updateInfo( String.format( "%d%%", (int)(fVolumn*100) ), 2 );
        return true;
    }
    /**
     * Moves each touched layer by the pixel delta divided by surface width and by the layer's
     * scale. With width 1000, scale 2 and predistX 100, the offset grows by 0.05. Both axes divide
     * by width.
     */
    boolean onGestureDrag( float distanceX, float distanceY, float predistX, float predistY, MotionEvent e1, MotionEvent e2 ) {
        Log.d(TAG, "onGestureDrag : " + e1);

        // move the view position of each touched layer
        for( int i = 0, iCnt = 2; i < iCnt; i++ ) {
            if( isUsesTouchActionThisIndex( e1, i ) ) {
                Log.d(TAG, "onGestureDrag2 : " + i);

                float[] mOffsets = new float[2];
                mVSurface.getDrawOffset(i, mOffsets);
                float fScale = mVSurface.getDrawScale(i);
                mOffsets[0] += predistX / (float) (mVSurface.getWidth()) / fScale;
                mOffsets[1] += predistY / (float) (mVSurface.getWidth()) / fScale;
                mVSurface.setDrawOffset(i, mOffsets[0], mOffsets[1]);
            }
        }
        // mask effect update
        updateMaskEffect();
        return true;
    }

    /**
     * scale is a relative change: a layer at 1.5 with scale 0.1 goes to 1.65 before normalizeScale
     * bounds it. Zero scale or zero distance is ignored, as is any pinch while the swing-tracer
     * panel is open.
     */
    boolean onGestureScale(float focusx, float focusy, float scale, float predist, MotionEvent e1, MotionEvent e2  ) {
        // pinch scale
        if( scale == 0 || predist == 0) return true;

        // drawing control mode (temp control block)
        View objSTSetup = findViewById(R.id.viewmode_swingtracer);
        if( objSTSetup.getVisibility()==View.VISIBLE  )
            return true;

        // multi touch pinch in out
        for( int i = 0, iCnt = 2; i < iCnt; i++ ) {
            if (isUsesTouchActionThisIndex(e1, i)) {

                float fDrawScale = mVSurface.getDrawScale(i) * (1.0f + scale);
                fDrawScale = mVSurface.normalizeScale(i, fDrawScale, false);
                mVSurface.setDrawScale(i, fDrawScale, false);
            }
        }
        updateMaskEffect();
        return true;
    }

    /**
     * Reads the first row's "_data" column. Returns "" when the cursor is null, has no rows or
     * throws; the cursor is always closed.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String res = "";
        Cursor cursor = getContentResolver().query(contentUri, new String[]{"_data"}, null, null, null);
        if(cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int column_index = 0;
                    if (cursor.getCount() > 0)
                        res = cursor.getString(column_index);
                }
            }catch (Throwable t)
            {
            }finally {
                cursor.close();
            }
        }
        return res;
    }
    /**
     * Wires one ghost seek-bar row. Type 0 starts at 100 and drives setGhostAlpha; types 1 and 2
     * start at 50 and drive setGhostExtValue(0, ...). Progress 35 sends 0.35.
     */
    void setGhostProgSetting( View objRoot, final View parentView, final int type )
    {
        final TextView txtAlpha = objRoot.findViewById(R.id.txtTextValue);
        final TextView txtTitle = objRoot.findViewById(R.id.txtTextTitle);
        final ImageView imgIcon = objRoot.findViewById(R.id.imgText);
        final SeekBar seekBar = objRoot.findViewById(R.id.seekbar);

        switch( type )
        {
            case 0: // ghostAlpha
            {
                txtTitle.setText(getString(R.string.menu_ghostalpha));
                imgIcon.setBackground(getResources().getDrawable(R.drawable.icon_alpha, null));
                // The start values are set before the listener is attached, so they only change
                // the label and bar, not the surface.
                seekBar.setProgress(100);
                txtAlpha.setText("100");
            }break;
            case 1: // ghostTintColor
            {
                txtTitle.setText(getString(R.string.menu_ghostcolor));
                imgIcon.setBackground(getResources().getDrawable(R.drawable.icon_color, null));
                seekBar.setProgress(50);
                txtAlpha.setText("50");
            }break;
            case 2: // ghostTintColor
            {
                txtTitle.setText(getString(R.string.menu_ghostcolor));
                imgIcon.setBackground(getResources().getDrawable(R.drawable.icon_color, null));
                seekBar.setProgress(50);
                txtAlpha.setText("50");
            }break;
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // seekBar supply the alpha value from 0% to 100% and divide 100 with float
                switch (type) {
                    case 0: {
                        mVSurface.setGhostAlpha(((float) progress /100.0f));
                    } break;
                    default: {
                        mVSurface.setGhostExtValue(0, ((float) progress / 100.0f));
                    } break;
                }

                txtAlpha.setText(String.format("%d", (int)(progress)));

                // A non-null parentView has its own seekbar moved to the same progress, keeping
                // two copies of the control in step.
                if( parentView != null )
                {
                    SeekBar seekBar1 = parentView.findViewById(R.id.seekbar);
                    seekBar1.setProgress(progress);
                }
                Log.d( BKBillingActivity.TAG, (" setGhost Seek:" + type + ",  value : "  + (float) progress / 100.0f) );
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /**
     * Fills strFileURLMain and strFileURLSub from the intent, and only when the intent has an
     * action. SEND and VIEW take EXTRA_STREAM, then the data URI, then EXTRA_TEXT; an empty result
     * falls back to the "file" extra.
     */
    private void initFilename() {
        // GET THE FILE PATH (ANDROID BASE)
        Intent intent = getIntent();
        if (intent != null && intent.getAction()!=null) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_VIEW)) {
                Uri strUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (strUri == null) strUri = intent.getData();

                if (strUri != null) {
                    String strFilenameURI = strUri.toString();
                    String strFilename = getRealPathFromURI(strUri);
                    // A resolved filesystem path longer than one character wins over the raw URI
                    // string.
                    if(strFilename != null && strFilename.length() > 1)
                        strFileURLMain = strFilename;
                    else
                        strFileURLMain = strFilenameURI;
                } else {
                    Bundle extras = intent.getExtras();
                    strFileURLMain = (extras != null) ? (extras.getString(Intent.EXTRA_TEXT)) : "";
                }
                Log.d(TAG, "initVideoView  (send/view) :" + strFileURLMain);
            }
            // strFileURLMain can be null here when EXTRA_TEXT was missing, and the null check
            // keeps the fallback from running then.
            if (strFileURLMain != null) {
                if (strFileURLMain.length() < 1)
                    strFileURLMain = intent.getStringExtra("file");

                // second file path (for the compare mode)
                strFileURLSub = intent.getStringExtra("file2");
            }

            // get the stream (URL / streaming) flags from the intent
            bUsingStreamURL = intent.getBooleanExtra("usingstream", false);
            bProcessedURLParse = intent.getBooleanExtra("doneurlparse", false);

            // A URI that could not be turned into a path is copied into the cache file
            // "icloo_temp" so the decoder gets a plain file. Each such open overwrites the same
            // file; if the copy throws, strFileURLMain stays the URI.
            if( strFileURLMain != null && (strFileURLMain.contains("content://") || strFileURLMain.contains("file://")) )
            {
                // create temporial work file for content uri
                Uri uri = Uri.parse(strFileURLMain);
                Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
                if(returnCursor != null && returnCursor.moveToFirst())
                {
                    try {
                        // get inputstream and create the file to work
                        File workFile = new File(getCacheDir(), "icloo_temp" );
                        InputStream inputStream = getContentResolver().openInputStream(uri);
                        FileOutputStream outputStream = new FileOutputStream(workFile);

                        try {
                            // Buffer size is available() bounded to 1 byte to 1 MiB: a 5 MB stream
                            // reporting its size gets a 1 MiB buffer, and one reporting 0 gets a
                            // 1-byte buffer.
                            byte[] buffers = new byte[Math.max(1, Math.min(inputStream.available(), 1024 * 1024))];
                            int nRead = 0;
                            while ((nRead = inputStream.read( buffers ) ) != -1) {
                                outputStream.write( buffers, 0, nRead );
                            }
                            Log.e(TAG, "BKCore  new file name : " + workFile.getAbsolutePath());
                            strFileURLMain = workFile.getAbsolutePath();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        } finally {
                            try { inputStream.close(); } catch (IOException ex) { }
                            try { outputStream.close(); } catch (IOException ex) { }
                        }

                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
                if (returnCursor != null)
                    returnCursor.close();
            }

            if( bProcessedURLParse == false && strFileURLMain != null ) {
                if (strFileURLMain.contains( "http" )) {
                }
            }
        }
    }
    // -------------------------------------------------------------------------------------------------
    // Utility function
    // -------------------------------------------------------------------------------------------------

    @Override
    public boolean isBannerShow() {
        // The banner appears only when none of the seven ad-free purchases or subscriptions is
        // registered and MainActivity.bShowPlayerBanner is set.
        if( !MainActivity.isPurchaseReg( ITEM_PURPOSE_NOADS) &&
                !MainActivity.isPurchaseReg( ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH) &&
                !MainActivity.isPurchaseReg( ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR) &&
                !MainActivity.isPurchaseReg( ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH) &&
                !MainActivity.isPurchaseReg( ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR) &&
                !MainActivity.isPurchaseReg( ITEM_PURPOSE_BUY_LIFETIME) &&
                !MainActivity.isPurchaseReg( ITEM_PREG_BANNER)
        )
        {
            return MainActivity.bShowPlayerBanner;
        }
        return false;
    }

    private void initVideoView()
    {
        final ViewGroup rootView = (ViewGroup)findViewById(R.id.rootview);

        // Reapplies the window's current brightness value to the window.
        float brightness = BKSystemControl.getBrightness(this.getWindow());
        BKSystemControl.setBrightness(this.getWindow(),brightness);

        ////// Open GL View
        initRenderer();

        final LayoutInflater layInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View viewJog=layInflater.inflate(R.layout.viewmode_jogshutle, null);
        viewJog.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.addView(viewJog);
        // The jog panel is added but hidden; the ghost controls are shown later by setPlayMode.
        rootView.findViewById(R.id.viewmode_jogshutle).setVisibility(View.GONE);


        // AD Banner
        AdView mAdView = (AdView) rootView.findViewById(R.id.adView_jog);
        // A delayed check at the end of the overlay setup repeats the banner decision once
        // isBannerShow has its data.
        if(MainActivity.bShowPlayerBanner)
            bannerAd(mAdView);

        Log.d(TAG," setConf type:"+mVSurface.getConfigure(1));
        initLayout();
        findViewById(R.id.btnModeSwingTracer).setVisibility(View.GONE);
        findViewById(R.id.btnModeFlipY).setVisibility(View.VISIBLE);


        View vGhost=layInflater.inflate(R.layout.viewmode_ghost, null);
        rootView.addView(vGhost);

        rootView.findViewById(R.id.viewmode_ghost).setVisibility(View.GONE);

        // Horizontal ghost thumbnail strip; its adapter's click either clears or replaces the
        // ghost image on the surface.
        RecyclerView thumsView = (RecyclerView)findViewById(R.id.listGhostThums);
        thumsView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        BKThumsAdaptor adaptor = new BKThumsAdaptor(this, thumsView, new BKThumsAdaptor.OnItemClickListener() {
            @Override
            public boolean onItemClick(BKThumsAdaptor adaptor, int position, BKTools.BKMetaData item) {
                // A negative position is ignored and a null item clears the ghost. In sync mode
                // the image goes to the surface by file name and rec_key; otherwise it is loaded
                // into texture 1 and ghost mode is entered unless the adapter asks to skip the
                // mode change.
                if(position>=0){
                    if(item==null) {
                        mVSurface.setBKImage("",0);
                    }
                    else {

                        if(USING_RENDERER_SYNCMOVE){
                            mVSurface.setBKImage(item.strFilename,(int)item.rec_key);
                        }else{
                            mVSurface.updateBKImage(item.strFilename, "", (int) item.rec_key, 1);  //RecID
                            //ghost mode
                            if(adaptor.bPlayModeUpdateSkip==false)
                            {
                                setPlayMode(VIDEO_MODE_GHOST);
                            }

                        }

                    }

                }
                Log.d(TAG," setConf type:"+mVSurface.getConfigure(1));
                return false;
            }
        });

        thumsView.setAdapter(adaptor);

        // Each box mirrors its partner (Left with Left2, Right with Right2), so both copies always
        // agree whichever one was clicked.
        OnClickListener checkClickListen = new OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.chkGhostLeft: {
                        CheckBox chk1=(CheckBox) rootView.findViewById(R.id.chkGhostLeft);
                        CheckBox chk2=(CheckBox) rootView.findViewById(R.id.chkGhostLeft2 );
                        chk2.setChecked(chk1.isChecked() );
                    }break;
                    case R.id.chkGhostLeft2: {
                        CheckBox chk1=(CheckBox) rootView.findViewById(R.id.chkGhostLeft2);
                        CheckBox chk2=(CheckBox) rootView.findViewById(R.id.chkGhostLeft );
                        chk2.setChecked(chk1.isChecked() );
                    }break;
                    case R.id.chkGhostRight: {
                        CheckBox chk1=(CheckBox) rootView.findViewById(R.id.chkGhostRight);
                        CheckBox chk2=(CheckBox) rootView.findViewById(R.id.chkGhostRight2 );
                        chk2.setChecked(chk1.isChecked() );
                    }break;
                    case R.id.chkGhostRight2: {
                        CheckBox chk1=(CheckBox) rootView.findViewById(R.id.chkGhostRight2);
                        CheckBox chk2=(CheckBox) rootView.findViewById(R.id.chkGhostRight );
                        chk2.setChecked(chk1.isChecked() );
                    }break;

                    default: break;
                }
            }
        };
        rootView.findViewById(R.id.chkGhostLeft).setOnClickListener(checkClickListen);
        rootView.findViewById(R.id.chkGhostLeft2).setOnClickListener(checkClickListen);
        rootView.findViewById(R.id.chkGhostRight).setOnClickListener(checkClickListen);
        rootView.findViewById(R.id.chkGhostRight2).setOnClickListener(checkClickListen);

        BKJogCtrlView jogView = (BKJogCtrlView)rootView.findViewById(R.id.imgJogCtrl);
        // A click on the jog reverses main playback: any positive speed becomes -1, and zero or
        // negative becomes +1.
        jogView.setOnTouchListener(new BKJogCtrlView.OnBKJogCtrlTouchListener(jogView) {

            @Override
            public boolean onClickJogCtrl() {

                BKCore pBKCore = getBKCore(0);
                if(pBKCore!=null) {
                    if (pBKCore.getPlaySpeed() > 0)
                        pBKCore.setPlaySpeed(-1);
                    else
                        pBKCore.setPlaySpeed(+1);

                }
                return true;
            }

            @Override
            public boolean onChangePosition(float fx, float fy, float fangle) {

                // small jog movements are ignored
                if(Math.abs(fx)<=3)
                    return false;


                // Jog check boxes select which layer moves. When the layout has no chkJogMain,
                // sync mode falls back to the ghost Left and Right boxes.
                CheckBox[] pChkBox = new CheckBox[]{ (CheckBox) rootView.findViewById(R.id.chkJogMain), (CheckBox) rootView.findViewById(R.id.chkJogSub)};


                // Sync mode hands one signed step per layer to the renderer: fx = 10 with only the
                // left box checked gives moveFrame(1, 0).
                if (USING_RENDERER_SYNCMOVE) {

                    int move0 = 0;
                    int move1 = 0;
                    if (pChkBox[0] == null) {
                        pChkBox[0] = (CheckBox) rootView.findViewById(R.id.chkGhostLeft);
                        pChkBox[1] = (CheckBox) rootView.findViewById(R.id.chkGhostRight);
                    }
                    if (fx > 0) {
                        move0 = ((pChkBox[0] != null && pChkBox[0].isChecked()) ? 1 : 0);
                        move1 = ((pChkBox[1] != null && pChkBox[1].isChecked()) ? 1 : 0);
                    } else if (fx < 0) {
                        move0 = ((pChkBox[0] != null && pChkBox[0].isChecked()) ? -1 : 0);
                        move1 = ((pChkBox[1] != null && pChkBox[1].isChecked()) ? -1 : 0);
                    }
                    mVSurface.moveFrame(move0, move1);

                } else {

                    // Both jog boxes present: each checked core steps one frame in the turn
                    // direction.
                    if (pChkBox[0] != null && pChkBox[1] != null) {
                        BKCore pMainCore = getBKCore(0);
                        BKCore pSubCore = getBKCore(1);

                        if (fx > 0) {

                            if (pChkBox[0] != null && pChkBox[0].isChecked() == true) {
                                pMainCore.moveStep(1);
                            }
                            if (pChkBox[1] != null && pChkBox[1].isChecked() == true) {
                                pSubCore.moveStep(1);
                            }
                        } else if (fx < 0) {

                            if (pChkBox[0] != null && pChkBox[0].isChecked() == true) {
                                pMainCore.moveStep(-1);
                            }
                            if (pChkBox[1] != null && pChkBox[1].isChecked() == true) {
                                pSubCore.moveStep(-1);
                            }
                        }
                    } else {

                        // Ghost controls shown with a type-1 adapter: the left box steps the main
                        // core and the right box steps the thumbnail sequence through the adapter.
                        if (rootView.findViewById(R.id.objGhostCtrl).getVisibility() == View.VISIBLE && adaptor.getType()==1) {
                            pChkBox[0] = (CheckBox) rootView.findViewById(R.id.chkGhostLeft);
                            pChkBox[1] = (CheckBox) rootView.findViewById(R.id.chkGhostRight);

                            if (fx > 0) {
                                BKCore pBKCore = getBKCore(0);
                                if (pBKCore != null && pChkBox[0] != null && pChkBox[0].isChecked() == true) {
                                    pBKCore.moveStep(1);
                                }
                                if (pChkBox[1] != null && pChkBox[1].isChecked() == true) {
                                    adaptor.setFrameMove(mVSurface, 1);
                                }
                            } else if (fx < 0) {
                                BKCore pBKCore = getBKCore(0);
                                if (pBKCore != null && pChkBox[0] != null && pChkBox[0].isChecked() == true) {
                                    pBKCore.moveStep(-1);
                                }
                                if (pChkBox[1] != null && pChkBox[1].isChecked() == true) {
                                    adaptor.setFrameMove(mVSurface, -1);
                                }
                            }
                        } else {
                            // Otherwise only the main core steps; fx is never 0 here because turns
                            // of 3 or less returned earlier.
                            BKCore pBKCore = getBKCore(0);
                            if(pBKCore!=null) {
                                if (fx > 0) {
                                    pBKCore.moveStep(1);

                                } else {
                                    pBKCore.moveStep(-1);
                                }
                            }
                        }
                    }
                }
                return true;
            }
        });

        ////////////////////////////////////////////////////////////////////////////////////////////////drawlayer
        mColorView=new BKColorView(this,mHandler);
        // The surface's current color values are passed in through the array returned by
        // mColorView.getColor, so the panel opens showing the surface's state.
        mColorView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        rootView.addView(mColorView);

        if(mVSurface != null)
        {
            mVSurface.getColor(mColorView.getColor());
        }


        // The draw view gets mHandler so its drawing and mask events reach the handler's
        // UPDATE_ITEM_DRAWING and CHANGE_MASK cases.
        mDrawLayerView=new BKDrawView(this,mHandler);
        mDrawLayerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mDrawLayerView.setVisibility(View.GONE);
        rootView.addView(mDrawLayerView);



        // Uses the static pMain, already set to this activity in onCreate, together with the main
        // core and the resolved file path.
        mBookmarkView=new BKBookmarkView(pMain,mHandler,null,getBKCore(0),pMain.strFileURLMain);
        mBookmarkView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mBookmarkView.setVisibility(View.GONE);
        rootView.addView(mBookmarkView);



        //overlomode =========================
        viewInfoview=layInflater.inflate(R.layout.viewmode_overinfo,null);
        // Created here; the text handlers and showControl depend on it existing.
        if(viewInfoview!=null) {
            viewInfoview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            viewInfoview.setVisibility(View.GONE);
            rootView.addView(viewInfoview);
        }
        viewRecinfoview=layInflater.inflate(R.layout.viewmode_recinfo,null);
        if(viewRecinfoview!=null) {
            viewRecinfoview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            viewRecinfoview.setVisibility(View.GONE);

            // After one second the banner decision is made: with no banner, the ad and ghost ad
            // area are hidden; with one, the record button, tool menu and draw panel are pushed
            // down 140 pixels and the banner is loaded.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isBannerShow() == false) {
                        mAdView.setVisibility(View.GONE);
                        rootView.findViewById(R.id.layGhostAdsArea).setVisibility(View.GONE);
                        Log.d(TAG, "isBAnnerShow2 : GONE");
                    } else {
                        //RecButton 위로 당기기.
                        LinearLayout layoutRec = (LinearLayout) viewRecinfoview.findViewById(R.id.osdRecordButton);
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutRec.getLayoutParams();
                        // 140 is raw pixels, not dp, so the gap differs between screen densities.
                        params.setMargins(0, 140, 0, 0);
                        layoutRec.setLayoutParams(params);

                        //ToolMenu 위로 당기기.
                        LinearLayout laySubtitle = (LinearLayout) findViewById(R.id.layToolMenu);
                        FrameLayout.LayoutParams paramSubtitle = (FrameLayout.LayoutParams) laySubtitle.getLayoutParams();
                        paramSubtitle.setMargins(0, 140, 0, 0);
                        laySubtitle.setLayoutParams(paramSubtitle);

                        //DrawMode layViewDrawMode View 위로 당기기.
                        LinearLayout layViewDrawMode = (LinearLayout) findViewById(R.id.viewmode_draw);
                        FrameLayout.LayoutParams paramViewDrawMode = (FrameLayout.LayoutParams) layViewDrawMode.getLayoutParams();
                        paramViewDrawMode.setMargins(0, 140, 0, 0);
                        layViewDrawMode.setLayoutParams(paramViewDrawMode);

                        bannerAd(mAdView);
                        rootView.findViewById(R.id.layGhostAdsArea).setVisibility(View.VISIBLE);
                        Log.d(TAG, "isBAnnerShow2 : VISIBLE");
                    }

                }

            }, 1000);
            rootView.addView(viewRecinfoview);
        }

        //==========================================

        View vSwingTracer=layInflater.inflate(R.layout.viewmode_swingtracer, null);
        // Swing-tracer panel, hidden until btnModeSwingTracer opens it.
        rootView.addView(vSwingTracer);

        rootView.findViewById(R.id.viewmode_swingtracer).setVisibility(View.GONE);

        //SectionRepeat Mode========================================
        View vSectionRepeat=layInflater.inflate(R.layout.viewmode_sectionrepeat, null);
        rootView.addView(vSectionRepeat);

        rootView.findViewById(R.id.viewmode_sectionrepeat).setVisibility(View.GONE);
        //=========================================================

        mSwingDrawLayerView=new BKBaseDrawView(this,mHandler);
        // The swing mask layer is added without a visibility change; updatePoseState later shows
        // or hides it by bUsesMask.
        mSwingDrawLayerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rootView.addView(mSwingDrawLayerView);


        // Crop page for ghost step 1, added hidden; onConfigurationChanged reads its crop view.
        mPageCrop=(FrameLayout)layInflater.inflate(R.layout.viewmode_cropimage, null);
        mPageCrop.setLayoutParams(new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mPageCrop.setVisibility(View.GONE);
        rootView.addView(mPageCrop);

        //=========================================================
        mPageGuide=(FrameLayout) layInflater.inflate(R.layout.viewmode_guide, null);
        // Every guide page starts hidden; guide 02 is the only one the code below may open at
        // start.
        mPageGuide.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mPageGuide.setVisibility(View.GONE);
        rootView.addView(mPageGuide);
        //================
        mPageGuide02 = (FrameLayout) layInflater.inflate(R.layout.viewmode_guide02, null);
        mPageGuide02.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mPageGuide02.setVisibility(View.GONE);
        rootView.addView(mPageGuide02);
        //================
        mPageGuide04 = (FrameLayout) layInflater.inflate(R.layout.viewmode_guide04, null);
        mPageGuide04.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mPageGuide04.setVisibility(View.GONE);
        rootView.addView(mPageGuide04);
        //================
        mPageGuide05 = (FrameLayout) layInflater.inflate(R.layout.viewmode_guide05, null);
        mPageGuide05.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mPageGuide05.setVisibility(View.GONE);
        rootView.addView(mPageGuide05);
        //================
        mPageGuide07 = (FrameLayout) layInflater.inflate(R.layout.viewmode_guide07, null);
        mPageGuide07.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mPageGuide07.setVisibility(View.GONE);
        rootView.addView(mPageGuide07);
        //================
        mPageGuide08 = (FrameLayout) layInflater.inflate(R.layout.viewmode_guide08, null);
        mPageGuide08.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mPageGuide08.setVisibility(View.GONE);
        rootView.addView(mPageGuide08);
        //================
        mPageGuide09 = (FrameLayout) layInflater.inflate(R.layout.viewmode_guide09, null);
        mPageGuide09.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mPageGuide09.setVisibility(View.GONE);
        rootView.addView(mPageGuide09);



        Log.d(TAG,"initVideoView 9");
        // The file-property layout is added without being hidden.
        View fileProperty = layInflater.inflate(R.layout.viewmode_fileproperty, null);
        // File Property ViewMode
        if(fileProperty!=null) {
            fileProperty.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            rootView.addView(fileProperty);
        }



        // Drag mode is chosen when the touch falls on layer 0 while it is zoomed (scale not 1) or
        // on layer 1; otherwise the listener treats vertical swipes as brightness, volume or frame
        // stepping.
        rootView.setOnTouchListener(new OnBKTouchListener2(new OnBKTouchListener2.OnCheckDragMode() {
            @Override
            public boolean isDragMode(MotionEvent ev) {
                if(isUsesTouchActionThisIndex(ev,0) && mVSurface.getDrawScale(0) != 1.0f)
                    return true;
                if(isUsesTouchActionThisIndex(ev,1) )
                    return true;
                return false;
            }
        }) {
            @Override
            public void onTapUp(MotionEvent ev,boolean bTwoPointer) {
                onGestureTapup(ev,bTwoPointer);
            }

            @Override
            public void onDoubleTapUp(MotionEvent ev, boolean bTwoPointer) {
                onGestureDoubleTapup(ev,bTwoPointer);
            }

            @Override
            public boolean onBrightness(float fx, float fy, MotionEvent e1, MotionEvent e2) {

                // Logs settings 0 to 4 on every brightness swipe.
                for(int nsub=0;nsub<5;nsub++){
                    Log.d(TAG,"check getSettingInfo : "+nsub+", "+MainActivity.getSettingInfo(nsub));
                }

                // Settings 1, 2 and 3 switch the brightness, volume and step gestures on when
                // equal to 1; the callbacks report handled either way.
                if(MainActivity.getSettingInfo(1)==1){
                    onGestureBrightness(fx,fy,e1,e2);
                }

                return true;

            }

            @Override
            public boolean onVolume(float fx, float fy, MotionEvent e1, MotionEvent e2) {
                if(MainActivity.getSettingInfo(2)==1){
                    onGestureVolume(fx,fy,e1,e2);
                }
                return true;
            }

            @Override
            public boolean onStepMove(float fx, float fy, MotionEvent e1, MotionEvent e2) {
                if(MainActivity.getSettingInfo(3)==1){
                    onGestureStepmove(fx,fy,e1,e2);
                }
                return true;
            }

            @Override
            public boolean onDrag(float xStart, float yStart, float dx,float dy, MotionEvent e1, MotionEvent e2) {
                onGestureDrag(xStart,yStart,dx,dy, e1, e2);
                return true;
            }

            @Override
            public boolean onScale(float xStart, float yStart, float dx,float dy, MotionEvent e1, MotionEvent e2) {
                onGestureScale(xStart,yStart,dx, dy, e1, e2);
                return true;
            }



        });


        Log.d(TAG,"initVideoView 10");
        // No parent is passed, so neither row mirrors another seek bar.
        setGhostProgSetting(rootView.findViewById(R.id.layGhostAlpha),null,0);
        setGhostProgSetting(rootView.findViewById(R.id.layGhostColor),null,1);
        // Toggles the ghost sub-panel and swaps the collapse icon to match.
        rootView.findViewById(R.id.btnGhostCollapseImg).setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View view) {
                View layGhostSub = rootView.findViewById(R.id.layGhostSub);
                if(layGhostSub.getVisibility()==View.VISIBLE){
                    layGhostSub.setVisibility(View.GONE);
                    rootView.findViewById(R.id.btnGhostCollapseImg).setBackgroundResource(R.drawable.btn_collapse_down);
                }else {
                    layGhostSub.setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.btnGhostCollapseImg).setBackgroundResource(R.drawable.btn_collapse_up);
                }
            }
        } );

        // Seek one second back or forward by getCurrentTime plus or minus 1000, with no check that
        // mBKCore is still open.
        rootView.findViewById(R.id.btnSingleMoveBack).setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View view) {
                 mBKCore.seekTime(mBKCore.getCurrentTime()-1000);

            }
        } );

        rootView.findViewById(R.id.btnSingleMoveFoward).setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View view) {
                mBKCore.seekTime(mBKCore.getCurrentTime() + 1000);

            }
        } );

        // The three ghost transport buttons set the adapter's sequence playback to forward (1),
        // backward (-1) or stopped (0).
        rootView.findViewById(R.id.btnGhostPlay).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                adaptor.setPlay(mVSurface, 1.0f);
            }
         });
        rootView.findViewById(R.id.btnGhostPlayback).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                adaptor.setPlay(mVSurface, -1.0f);
            }
        });
        rootView.findViewById(R.id.btnGhostPlaypause).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                adaptor.setPlay(mVSurface, 0.0f);
            }
        });
        rootView.findViewById(R.id.layGhostPlay).setVisibility(View.GONE);

        ///////////////////////////

        Log.d(TAG, "runPlayer  pre1");

        // Starts playback without blocking the UI; the outcome arrives on mHandler after the rest
        // of this method has finished.
        final Thread thread=new Thread(){
            public void run(){
                Log.d(TAG, "runPlayer  pre2");
                if(runPlayer(strFileURLMain, strFileURLSub)!=0) {
                    mHandler.sendEmptyMessageDelayed(MSG_START_MEDIA_FAIL,2);
                } else {
                    mHandler.sendEmptyMessageDelayed(MSG_START_MEDIA_OK, 2);
                }
            }

        };
        thread.start();


        // updateClickListen skips ids missing from the current layout, so one list serves every
        // player layout.
        updateClickListen(rootView.findViewById(R.id.btnModeDraw), mBKClickListen);
        updateClickListen(rootView.findViewById(R.id.btnModeOpenfolder), mBKClickListen);
        updateClickListen(rootView.findViewById(R.id.btnModeFlipY), mBKClickListen);
        updateClickListen(rootView.findViewById(R.id.btnModeSwingTracer), mBKClickListen);
        updateClickListen(rootView.findViewById(R.id.btnModeSectionRepeat), mBKClickListen);
        updateClickListen(rootView.findViewById(R.id.btnModeSectionRepeatMode), mBKClickListen);
        updateClickListen(rootView.findViewById(R.id.btnSectionrepeatMake), mBKClickListen);
        updateClickListen(rootView.findViewById(R.id.btnModeGhost), mBKClickListen);
        updateClickListen(rootView.findViewById(R.id.btnModeTracer), mBKClickListen);


        updateClickListen(rootView.findViewById(R.id.btnFABMenu), mBKClickListen);
        updateClickListen(rootView.findViewById(R.id.btnFABMenu1), mBKClickListen);
        updateClickListen(rootView.findViewById(R.id.btnFABMenu2), mBKClickListen);
        updateClickListen(rootView.findViewById(R.id.btnFABMenu3), mBKClickListen);
        updateClickListen(rootView.findViewById(R.id.btnFABMenu4), mBKClickListen);
        updateClickListen(rootView.findViewById(R.id.btnFABMenu5), mBKClickListen);
        updateClickListen(rootView.findViewById(R.id.btnCloseGuide), mBKClickListen);


        updateClickListen(rootView.findViewById(R.id.btnModeCapture2), mBKClickListen);

        updateClickListen(rootView.findViewById(R.id.btnRecord2), mBKClickListen);
        updateClickListen(rootView.findViewById(R.id.btnRecordPause2), mBKClickListen);
        updateClickListen(rootView.findViewById(R.id.btnRecordResume2), mBKClickListen);
        updateClickListen(rootView.findViewById(R.id.btnRecordStop2), mBKClickListen);

        findViewById(R.id.layPoseTime).setVisibility(View.GONE);

        updateClickListen(rootView.findViewById(R.id.btnSwingMake), mBKClickListen);
        updateClickListen(rootView.findViewById(R.id.btnSwingMask), mBKClickListen);
        updateClickListen(rootView.findViewById(R.id.btnCloseSwing), mBKClickListen);
        updateRecStatus();

        updateClickListen(rootView.findViewById(R.id.btnCloseGhost), mBKClickListen);
        updateClickListen(rootView.findViewById(R.id.btnCloseSectionRepeat), mBKClickListen);
        updateClickListen(rootView.findViewById(R.id.btnSectionrepeatMake), mBKClickListen);

        updateClickListen(rootView.findViewById(R.id.btnSpeedUp2), mBKClickListen);
        updateClickListen(rootView.findViewById(R.id.btnSpeedDown2), mBKClickListen);
        updateClickListen(rootView.findViewById(R.id.btnMoveBack3), mBKClickListen);
        updateClickListen(rootView.findViewById(R.id.btnMoveFoward3), mBKClickListen);

        // Guide 02's own close button only hides it; the never-show button also saves
        // "nevershow_guide02".
        mPageGuide02.findViewById(R.id.btnCloseGuide).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPageGuide02.setVisibility(View.GONE);
            }
        });
        mPageGuide02.findViewById(R.id.btnCloseNeverShow).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPageGuide02.setVisibility(View.GONE);
                MainActivity.setPref("nevershow_guide02", 1);
            }
        });

        // Guide 02 appears at start only when MainActivity.g_main exists and the user has not
        // chosen never-show.
        if(MainActivity.g_main!=null) {
            if( MainActivity.getPref("nevershow_guide02", 0)==0 )
                mPageGuide02.setVisibility(View.VISIBLE);
        }

        mPageGuide04.findViewById(R.id.btnCloseGuide).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPageGuide04.setVisibility(View.GONE);

            }
        });
        mPageGuide04.findViewById(R.id.btnCloseNeverShow).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPageGuide04.setVisibility(View.GONE);
                MainActivity.setPref("nevershow_guide04", 1);
            }
        });

        mPageGuide05.findViewById(R.id.btnCloseGuide).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPageGuide05.setVisibility(View.GONE);

            }
        });
        mPageGuide05.findViewById(R.id.btnCloseNeverShow).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPageGuide05.setVisibility(View.GONE);
                MainActivity.setPref("nevershow_guide05", 1);
            }
        });

        mPageGuide07.findViewById(R.id.btnCloseGuide).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPageGuide07.setVisibility(View.GONE);

            }
        });
        mPageGuide07.findViewById(R.id.btnCloseNeverShow).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPageGuide07.setVisibility(View.GONE);
                MainActivity.setPref("nevershow_guide07", 1);
            }
        });

        mPageGuide08.findViewById(R.id.btnCloseGuide).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPageGuide08.setVisibility(View.GONE);

            }
        });
        mPageGuide08.findViewById(R.id.btnCloseNeverShow).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPageGuide08.setVisibility(View.GONE);
                MainActivity.setPref("nevershow_guide08", 1);
            }
        });


        // Settings 11 to 19 set to 0 hide a tool group: 11 color or FAB, 12 capture, 13 record, 14
        // draw, 15 section repeat, 16 flip, 17 swing tracer, 18 ghost, 19 tracer.
        if (MainActivity.getSettingInfo(11) == 0) {
            if (rootView.findViewById(R.id.laybtnModeColor) != null)
                rootView.findViewById(R.id.laybtnModeColor).setVisibility(View.GONE);
            if (rootView.findViewById(R.id.layerFABmode) != null)
                rootView.findViewById(R.id.layerFABmode).setVisibility(View.GONE);
        }
        if (MainActivity.getSettingInfo(12) == 0) {
            rootView.findViewById(R.id.layCapture2).setVisibility(View.GONE);
            if (rootView.findViewById(R.id.layCapture) != null)
                rootView.findViewById(R.id.layCapture).setVisibility(View.GONE);
        }
        if (MainActivity.getSettingInfo(13) == 0) {
            rootView.findViewById(R.id.layRecord2).setVisibility(View.GONE);
            if (rootView.findViewById(R.id.layRecord) != null)
                rootView.findViewById(R.id.layRecord).setVisibility(View.GONE);
        }
        if (MainActivity.getSettingInfo(14) == 0)
            rootView.findViewById(R.id.laybtnModeDraw).setVisibility(View.GONE);
        if (MainActivity.getSettingInfo(15) == 0)
            rootView.findViewById(R.id.laybtnModeSectionRepeat).setVisibility(View.GONE);
        if (MainActivity.getSettingInfo(16) == 0)
            rootView.findViewById(R.id.laybtnModeFlipY).setVisibility(View.GONE);
        if (MainActivity.getSettingInfo(17) == 0)
            rootView.findViewById(R.id.laybtnModeSwingTracer).setVisibility(View.GONE);
        if (MainActivity.getSettingInfo(18) == 0)
            rootView.findViewById(R.id.laybtnModeGhost).setVisibility(View.GONE);
        if (MainActivity.getSettingInfo(19) == 0)
            rootView.findViewById(R.id.laybtnModeTracer).setVisibility(View.GONE);

        // Mode visibility is applied last so it works on the finished view tree; it sets the
        // buttons, while the settings above hide their containers.
        setPlayMode(VIDEO_MODE_NORMAL);


    }

    @Override
    public void onBackPressed() {
        // Back handling is ordered: web page history, then the fragment back stack, then the guide
        // pages, then the draw layer, and only then the activity.
        WebView pWebView = (WebView)findViewById(R.id.webview);
        if(pWebView!=null){
            if(pWebView.canGoBack()==true){
                pWebView.goBack();
                return;
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Pops the top fragment, such as a file-property page added by popupFileproperty.
        if( fm.getBackStackEntryCount() > 0 )
        {
            fm.popBackStack();
            ft.commit();
        }

        else {

            if (mPageGuide != null && mPageGuide.getVisibility()==View.VISIBLE) {
                showControl(mPageGuide,false);
            }else
            if (mPageGuide02 != null && mPageGuide02.getVisibility()==View.VISIBLE) {
                showControl(mPageGuide02,false);
            }
            else
            if (mDrawLayerView != null && mDrawLayerView.isVisibleLayer()==true) {
                BKBaseDrawView.showLayerAnim(mDrawLayerView, false);
            }
            else  {
                super.onBackPressed();
            }


        }
    }

    /**
     * Payload posted to MainActivity with code 400: the exclusion mask, source path and the four
     * swing times.
     */
    public static class BKVideoPoseSet
    {
        public Bitmap mMaskExclude;
        public String strFilename;
        public String strOutFilename;
        public int nValue1;
        public int nValue2;
        public int nValue3;
        public int nValue4;
    };

    /**
     * pMain is set first because views built in initVideoView read it. initFilename must run
     * before initVideoView, whose worker thread and bookmark view read strFileURLMain.
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        pMain = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Assumes a support action bar exists; a theme without one would make this call throw.
        getSupportActionBar().hide();
        setContentView(R.layout.video_main);      // 비디오 view

        Log.d(TAG, "ONcREATE");

        // Refreshes the cash balance in the background so the purchase popups have a current
        // value.
        new CheckCashTask(this, null).start();        // Cash Update

        mBKClickListen = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ViewGroup root = (ViewGroup)findViewById(R.id.rootview);
                switch(view.getId())
                {
                    case R.id.btnBack:
                        finish();
                        break;

                    // Each press stores the current time for the active step 1 to 4 and shows it.
                    // The step is then advanced, so the fourth press moves it to 5 and builds the
                    // pose set.
                    case R.id.btnSwingMake:         // Swing tracer 설정
                        {
                            switch(nSwingSetStep)
                            {
                            case 1:
                                lSwingPose01 = mBKCore.getCurrentTime();
                                ((TextView)findViewById(R.id.editValue1)).setText(String.format("%d", (int)lSwingPose01));
                                break;
                            case 2:
                                lSwingPose02 = mBKCore.getCurrentTime();
                                ((TextView)findViewById(R.id.editValue2)).setText(String.format("%d", (int)lSwingPose02));
                                break;
                            case 3:
                                lSwingPose03 = mBKCore.getCurrentTime();
                                ((TextView)findViewById(R.id.editValue3)).setText(String.format("%d", (int)lSwingPose03));
                                break;
                            case 4:
                                lSwingPose04 = mBKCore.getCurrentTime();
                                ((TextView)findViewById(R.id.editValue4)).setText(String.format("%d", (int)lSwingPose04));
                                break;
                            }
                            nSwingSetStep++;
                            updatePoseState(nSwingSetStep);

                            // The finishing step renders the mask shapes onto a white canvas the
                            // size of the swing layer and cuts out the area the video occupies.
                            if(4 < nSwingSetStep)       // Make Finish
                            {
                                ArrayList<BKObjectItem> item_list = mSwingDrawLayerView.getCurOBJLIST();
                                Bitmap mBitmap = Bitmap.createBitmap(mSwingDrawLayerView.getWidth(), mSwingDrawLayerView.getHeight(), Bitmap.Config.ARGB_8888);
                                Canvas mCanvas = new Canvas(mBitmap);
                                // Clears then fills white, so areas outside every shape end up
                                // white in the mask.
                                mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                mCanvas.drawColor(Color.WHITE);

                                for(int i = 0; i < item_list.size(); i++)
                                {			// object info create
                                    BKObjectItem thisITEM = item_list.get(i);
                                    if (null == thisITEM)
                                        continue;

                                    // 외곡선 제거 및 color alpha 처리
                                    thisITEM.fShapeWidth = 0.0f;
                                    thisITEM.nShapeColor = 0x00FFFFFF;
                                    thisITEM.nShapeColor = 0x00FF0000;
                                    thisITEM.fShapeAlpha = 1.0f;

                                    thisITEM.draw(mCanvas, false, false);
                                }

                                float rgnPose[] = new float[4];
                                float src_width = mVSurface.getDrawRect().left;
                                float src_height= mVSurface.getDrawRect().top;
                                float dst_width = mVSurface.getDrawRect().width();
                                float dst_height= mVSurface.getDrawRect().height();
                                // getDrawRectLast(-1, ...) returns the video's last drawn
                                // rectangle as x, y, width, height.
                                mVSurface.getDrawRectLast(-1, rgnPose);

                                BKVideoPoseSet	_pPoseSet = new BKVideoPoseSet();

                                Log.d(TAG, " btnSwingMake :" + (int)rgnPose[0] +", " + (int)rgnPose[1] + ", "  + (int)rgnPose[2]  + ", " +  (int)rgnPose[3]);
                                Log.d(TAG, " btnSwingMake  mBitmap :" + mBitmap.getWidth() + ",  " +  mBitmap.getHeight());
                                // Only x and y are raised to 0 before the crop.
                                rgnPose[0] = Math.max(rgnPose[0], 0);
                                rgnPose[1] = Math.max(rgnPose[1], 0);
                                // mask 생성
                                if(bUsesMask && mBitmap != null)
                                    _pPoseSet.mMaskExclude = Bitmap.createBitmap(mBitmap, (int)rgnPose[0], (int)rgnPose[1], (int)rgnPose[2], (int)rgnPose[3]);
                                else
                                    _pPoseSet.mMaskExclude = null;

                                _pPoseSet.strFilename = pMain.strFileURLMain;
                                _pPoseSet.nValue1 = (int)lSwingPose01;
                                _pPoseSet.nValue2 = (int)lSwingPose02;
                                _pPoseSet.nValue3 = (int)lSwingPose03;
                                _pPoseSet.nValue4 = (int)lSwingPose04;

                                // The pose set goes to MainActivity's handler, which outlives this
                                // activity, 800 ms after the call; the activity then finishes.
                                MainActivity.g_main.mHandler.sendMessageDelayed(
                                        Message.obtain(MainActivity.g_main.mHandler, 400, _pPoseSet)
                                        , 800);
                                finish();
                            }
                        }
                        break;

                    case R.id.btnSwingMask:         // Swing tracer mask 사용 전환
                        // XOR flips the mask flag; afterwards mask off shows step 1 and mask on
                        // returns to step 0.
                        bUsesMask ^= true;
                        updatePoseState(!bUsesMask ? 1 : 0);
                        break;

                    case R.id.btnCloseSwing:        // swing tracer 설정 닫기
                        root.findViewById(R.id.viewmode_swingtracer).setVisibility(View.GONE);
                        updatePoseState(-1);
                        break;

                    case R.id.btnSpeedUp2:
                        {       // 배속 증가
                            // Steps away from zero in the current direction: 1.0 becomes 1.1, -1.0
                            // becomes -1.1, and 0 becomes 0.1.
                            float spdD =  (mBKCore.getPlaySpeed() < 0.0f) ? -SPEED_INTERVAL : SPEED_INTERVAL;
                            float fNewSpeed = mBKCore.getPlaySpeed() + spdD;
                            changePlaySpeed(fNewSpeed);
                        }
                        break;
                    case R.id.btnSpeedDown2:
                        {       // 배속 감소
                            // Steps toward zero: 0.1 becomes 0.0 and 0 becomes -0.1.
                            float spdD =  (mBKCore.getPlaySpeed() < 0.0f) ? SPEED_INTERVAL : -SPEED_INTERVAL;
                            float fNewSpeed = mBKCore.getPlaySpeed() + spdD;
                            changePlaySpeed(fNewSpeed);
                        }
                        break;
                    case R.id.btnMoveFoward3:
                        if (mBKCore != null)
                            mBKCore.seekTime(mBKCore.getCurrentTime() + 1000);
                        break;
                    case R.id.btnMoveBack3:
                        if (mBKCore != null)
                            mBKCore.seekTime(mBKCore.getCurrentTime() - 1000);
                        break;

                    // Clears the ghost image, resets offset and scale of both layers and returns
                    // to normal mode.
                    case R.id.btnCloseGhost:        // ghost 보기 닫기
                        // Ghost 사용하지 않음으로 처리함.
                        if(USING_RENDERER_SYNCMOVE)
                            mVSurface.setBKImage("", 0);        // exclude param
                        else
                        {
                            ((BKThumsAdaptor)((RecyclerView)findViewById(R.id.listGhostThums)).getAdapter()).setImageList(null);
                            mVSurface.updateBKImage("", "", 0, 1);        // texture 1
                        }
                        mVSurface.setDrawOffset(0, 0.0f, 0.0f);
                        mVSurface.setDrawScale(0, 1.0f, false);
                        mVSurface.setDrawOffset(1, 0.0f, 0.0f);
                        mVSurface.setDrawScale(1, 1.0f, false);
                        setPlayMode(VIDEO_MODE_NORMAL);
                        break;

                    case R.id.btnCloseSectionRepeat:        // Section Repeat 설정 닫기
                        updateSectionState(0);
                        break;

                    case R.id.btnSectionrepeatMake:         // Section Repeat 설정
                        {
                            // Steps 1 and 2 record the start and end times; updateSectionState
                            // then advances, so the press at step 2 starts section playback.
                            switch(nSectionSetStep)
                            {
                            case 1:
                                lSectionPose01 = mBKCore.getCurrentTime();
                                break;
                            case 2:
                                lSectionPose02 = mBKCore.getCurrentTime();
                                break;
                            }
                            updateSectionState(nSectionSetStep + 1);
                        }
                        break;

                    case R.id.btnFABMenu:           // open FAB menu
                        expandFabMenu(!bExpandFAB);
                        break;

                    // Picking a file replaces the main path and reopens it on a worker thread,
                    // keeping the compare path.
                    case R.id.btnFABMenu4:          // 파일 열기
                    case R.id.btnModeOpenfolder:
                        expandFabMenu(false);
                        if(MainActivity.g_main != null)     // Main Activity
                            MainActivity.g_main.popupFilelist(pMain, new BKFileFinderAdaptor.OnItemClickListener() {

                                @Override
                                public boolean onItemClick(Object pSender, final int nPosition, BKTools.BKMetaData Data)
                                {
                                    strFileURLMain = Data.strFilename;     // data filename URL
                                    // load video
                                    new Thread()
                                    {
                                        public void run() {

                                            if(runPlayer(strFileURLMain, strFileURLSub) != 0)
                                                mHandler.sendEmptyMessageDelayed(MSG_START_MEDIA_FAIL, 2);
                                            else
                                                mHandler.sendEmptyMessageDelayed(MSG_START_MEDIA_OK, 2);
                                        }
                                    }.start();

                                    MainActivity.g_main.popupFilelistClose();
                                    return true;
                                }
                            });
                        break;

                    // Resizes the draw panel for the current orientation before it is animated in.
                    case R.id.btnFABMenu1:          // Draw layer 열기
                        {
                            expandFabMenu(false);
                            resizePropLayer(mDrawLayerView);
                            BKBaseDrawView.showLayerAnim(mDrawLayerView, true);
                        }
                        break;

                    case R.id.btnFABMenu2:          // Jog Flip
                        {
                            expandFabMenu(false);
                            CheckBox listBtns[] =
                            {
                                (CheckBox) root.findViewById(R.id.chkJogMain),
                                (CheckBox) root.findViewById(R.id.chkJogSub)
                            };

                            // A missing jog check box counts as checked, so single-video layouts
                            // flip every loaded layer. Flip toggles between 0 and 1.
                            for (int i = 0; i < mVSurface.getLoadedTextureCount(); i++) {
                                if (listBtns[i] == null || listBtns[i].isChecked())
                                {
                                    int _flip = (mVSurface.getDrawFlip(i) == 1) ? 0 : 1;
                                    mVSurface.setDrawFlip(i, _flip);
                                }
                            }
                        }
                        return;

                    case R.id.btnFABMenu3:          // Color view 열기
                        expandFabMenu(false);
                        resizePropLayer(mColorView);
                        BKBaseDrawView.showLayerAnim(mColorView, true);
                        break;

                    // Every layer's offset and scale are reset (index -1 to 1) before a ghost is
                    // chosen from the big-file fragment.
                    case R.id.btnModeGhost:         // Ghost 선택
                        if(MainActivity.g_main != null)
                        {
                            findViewById(R.id.layGhostSub).setVisibility(View.VISIBLE);
                            findViewById(R.id.btnGhostCollapseImg).setBackgroundResource(R.drawable.btn_collapse_up);
                            // texture 위치 및 크기 초기화
                            for(int i = -1; i < 2; i++)
                            {
                                mVSurface.setDrawOffset(i, 0.0f, 0.0f);
                                mVSurface.setDrawScale(i, 1.0f, false);
                            }
                            BKFileFinderAdaptor.OnItemClickListener onSelectGhost = new BKFileFinderAdaptor.OnItemClickListener() {
                                @Override
                                public boolean onItemClick(Object pSender, final int nPosition, BKTools.BKMetaData Data)
                                {
                                    // Type 21 or the "NEWGHOSTMAKE" entry starts a new ghost
                                    // instead of loading one.
                                    if(Data.type != 21 && !Data.strFilename.equals("NEWGHOSTMAKE"))
                                    {
                                        // A priced ghost needs the pro-download entitlement;
                                        // without it a notice offers the subscription and nothing
                                        // is loaded.
                                        if(Data.db_price > 0 && !BKBillingActivity.isCanUses(BKBillingActivity.ITEM_PREG_USES_GHOSTPRODOWNLOAD))
                                        {       // 유료 ghost 는 구독 필요
                                            new AlertDialog.Builder(BKVideoBaseActivity.this)
                                                    .setTitle(getString(R.string.notice))
                                                    .setMessage(getString(R.string.error_content_subscribe))
                                                    .setCancelable(true)
                                                    .setNeutralButton(getString(R.string.menu_purchase), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            BKBillingActivity.popup_buysubscribe(BKVideoBaseActivity.this, MainActivity.mBiltools, BKBillingActivity.ITEM_PURPOSE_DOWNLOAD);
                                                        }
                                                    })
                                                    .setPositiveButton(getString(R.string.ok), null)
                                                    .show();
                                            return true;
                                        }

                                        BKThumsAdaptor adapter = (BKThumsAdaptor)((RecyclerView)findViewById(R.id.listGhostThums)).getAdapter();
                                        if(adapter != null)
                                        {
                                            // Loads the ghost's image list and selects the first
                                            // frame.
                                            adapter.setImageList(Data.strFilename);
                                            adapter.setSelected(0);
                                            if(MainActivity.getPref("nevershow_guide05", 0) == 0)
                                                mPageGuide05.setVisibility(View.VISIBLE);
                                            Log.d(TAG, "set BKThumbAdaptor : " + adapter.getItemCount() + ",  :" + Data.strFilename);
                                        }
                                        findViewById(R.id.btnClose).callOnClick();
                                        setPlayMode(VIDEO_MODE_GHOST);
                                    }
                                    else
                                    {       // 새 ghost 만들기
                                        // onBackPressed first pops the big-file fragment, then
                                        // ghost making begins.
                                        onBackPressed();
                                        runMakeBIGImage();
                                    }
                                    updateGhostThums();
                                    return true;
                                }
                            };
                            // Asks the VM for a collection before the image-heavy fragment opens.
                            System.gc();
                            MainActivity.addFragment(BKVideoBaseActivity.this, new BKBigfileFragment(onSelectGhost, true));
                        }
                        break;

                    case R.id.btnModeTracer:            // Ghost Tracer 만들기
                        // The tracer is not offered while section repeat is being set.
                        if(root.findViewById(R.id.viewmode_sectionrepeat).getVisibility() == View.VISIBLE)
                            return;
                        {
                            String userId = MainActivity.getPrefString("user_id");
                            if(userId != null && 0 < userId.length())
                            {       // 로그인 state
                                // Logged in: shows the tracer purchase popup, whose OK sends ghost
                                // step 4 with format 1, type 13 and quality 1.
                                runPopup_templete(R.layout.popup_buyghost_select3, new OnRunPopupListener()
                                {
                                    @Override
                                    public void onPrepare(View popupLayout, final AlertDialog alertDlg)
                                    {
                                        BKProductInfo.BKProductItem mItemHeadTracer = null;
                                        ImageView mPreview = (ImageView)  popupLayout.findViewById(R.id.imgPreviewProduct);
                                        if(MainActivity.mProductInfo != null)
                                            if(MainActivity.mProductInfo.sproduct != null )
                                                for(BKProductInfo.BKProductItem item : MainActivity.mProductInfo.sproduct)
                                                {
                                                    // A null entry ends the product search.
                                                    if(item == null)
                                                        break;
                                                    if(item.req_format == 1 && item.req_type == 13)
                                                    {
                                                        mItemHeadTracer = item;
                                                        break;
                                                    }
                                                }

                                        // Preview image used when no product thumbnail is
                                        // available.
                                        String imageURL = "http://resources.example:5080/resource/tracer.gif";
                                        if(mItemHeadTracer != null)
                                        {
                                            Log.d(TAG, "mItemHeadTracer  :" + mItemHeadTracer.req_type +", coupon:" + mItemHeadTracer.couponcount);
                                            if(mItemHeadTracer.thumb_url != null && 0 < mItemHeadTracer.thumb_url.length())
                                                imageURL = mItemHeadTracer.thumb_url;
                                            Log.d(TAG, "mItemHeadTracer  :" + mItemHeadTracer.req_type +", coupon:" + mItemHeadTracer.couponcount);

                                            {
                                                String costString = String.format(getString(R.string.title_buycontents_price), mItemHeadTracer.cash);
                                                // A positive coupon count replaces the price with
                                                // the coupon text and hides the cash balance.
                                                if(mItemHeadTracer.couponcount != null && 0 < mItemHeadTracer.couponcount)
                                                {
                                                    costString =  String.format(getString(R.string.desc_mycashcoupon), mItemHeadTracer.couponcount);       // 쿠폰처리
                                                    popupLayout.findViewById(R.id.txtMyCash).setVisibility(View.GONE);
                                                }
                                                else
                                                    popupLayout.findViewById(R.id.txtMyCash).setVisibility(View.VISIBLE);

                                                if(popupLayout.findViewById(R.id.txtCash) != null)
                                                    ((TextView)popupLayout.findViewById(R.id.txtCash)).setText(costString);
                                            }
                                        }

                                        RequestBuilder<Drawable> rb = Glide.with(root).load(imageURL).fitCenter();
                                        rb.into(mPreview);

                                    }

                                    @Override
                                    public boolean onComplete(final View thisView, final AlertDialog alertDlg)
                                    {
                                        sendMakeBIGImageStep(4, 1, 13, 1);

                                        return true;
                                    }
                                });
                                // Leaves the switch so the login prompt below is skipped.
                                break;

                            }

                            // Not logged in: the positive button closes the player and asks
                            // MainActivity (code 603) to open a shortcut screen.
                            BKTools.AlertConfirmPopup(BKVideoBaseActivity.this, getString(R.string.error_needtologinfirst), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        finish();
                                        MainActivity.g_main.mHandler.sendMessage(
                                                Message.obtain(MainActivity.g_main.mHandler, 603, 0, 0, "shortcut://11")
                                        );

                                    }
                                }
                            });
                        }
                        break;

                    case R.id.btnGuide:
                        showControl(mPageGuide, true);
                        break;
                    case R.id.btnCloseGuide:
                        showControl(mPageGuide, false);
                        break;

                    case R.id.btnModeSectionRepeat :        // section repeat 설정
                        if(root.findViewById(R.id.viewmode_swingtracer).getVisibility() == View.VISIBLE)
                            return;

                        if( 0 < nSectionSetStep && nSectionSetStep < 3)
                        {
                            if(nSectionSetStep == 1)
                            {
                            }
                            else if(nSectionSetStep == 2)
                            {
                            }

                        }
                        // Pressing the button in either section mode switches repeat off;
                        // otherwise setup starts at step 1.
                        if(getPlayMode() == VIDEO_MODE_SECTION_SETTINGS || getPlayMode() == VIDEO_MODE_SECTION_PLAYING)
                            updateSectionState(-1);
                        else
                            updateSectionState(1);
                        break;

                    case R.id.btnModeSectionRepeatMode :        // section repeat 방식 전환
                        {
                            // A negative type means no section is active, so nothing changes;
                            // types 1 and 2 swap.
                            int nType = mBKCore.getSectionReplayType();
                            Log.d(TAG, "  getSectionReplayType : " + nType);

                            if(nType >= 0)
                            {
                                if(nType == 1)
                                    nType = 2;
                                else
                                    nType = 1;
                            }
                            else
                                return;

                            // Passing -1 for both times keeps the current section bounds and only
                            // changes the repeat type.
                            mBKCore.setSectionReplay(true, -1, -1, nType);
                            float fPlaySpeed = mBKCore.getPlaySpeed();
                            // Reverse playback is turned forward when the repeat type changes.
                            if(fPlaySpeed < 0)
                                mBKCore.setPlaySpeed(fPlaySpeed * -1.0f);

                            // update play icon
                            switch(nType)
                            {
                                case 1:
                                    findViewById(R.id.btnModeSectionRepeatMode).setBackground( getResources().getDrawable(R.drawable.btn_repeat_mode1, null));
                                    break;
                                case 2:
                                    findViewById(R.id.btnModeSectionRepeatMode).setBackground( getResources().getDrawable(R.drawable.btn_repeat_mode2, null));
                                    break;
                            }
                        }
                        break;


                    case R.id.btnModeSwingTracer :      // swing tracer 설정

                        if(root.findViewById(R.id.viewmode_sectionrepeat).getVisibility() == View.VISIBLE)
                            return;

                        // 구독체크
                        if(!BKVideoActivity.isCanUses(BKBillingActivity.ITEM_PREG_SWINGTRACER))
                        {
                            BKBillingActivity.popup_buyitem(BKBillingActivity.ITEM_PURPOSE_SWINGTRACER, BKVideoActivity.pMain.getString(R.string.notice_buy_swingtrace), R.drawable.preview_item_swingtracer);
                            break;
                        }

                        // The button toggles the panel: closing ends the setup (-1), opening
                        // starts at step 0.
                        if(root.findViewById(R.id.viewmode_swingtracer).getVisibility() == View.VISIBLE)
                        {
                            root.findViewById(R.id.viewmode_swingtracer).setVisibility(View.GONE);
                            updatePoseState(-1);
                        }
                        else
                        {
                            root.findViewById(R.id.viewmode_swingtracer).setVisibility(View.VISIBLE);
                            updatePoseState(0);
                        }
                        break;

                    case R.id.btnModeDraw:
                        expandFabMenu(false);
                        resizePropLayer(mDrawLayerView);
                        BKBaseDrawView.showLayerAnim(mDrawLayerView, true);
                        break;

                    case R.id.btnModeColor :
                    case R.id.btnFABmodeColor :
                        expandFabMenu(false);
                        resizePropLayer(mColorView);
                        BKBaseDrawView.showLayerAnim(mColorView, true);
                        break;

                    case R.id.btnModeBookmark:
                        resizePropLayer(mBookmarkView);
                        BKBaseDrawView.showLayerAnim(mBookmarkView, true);
                        break;

                    // Same flip rule as FAB item 2: checked layers, or every layer when the box is
                    // missing.
                    case R.id.btnModeFlipY :
                        expandFabMenu(false);
                        CheckBox listBtns[] = {
                                (CheckBox) root.findViewById(R.id.chkJogMain),
                                (CheckBox) root.findViewById(R.id.chkJogSub)
                        };
                        for (int i = 0; i < mVSurface.getLoadedTextureCount(); i++)
                        {       // FLIP Y 처리
                            if (listBtns[i] == null || listBtns[i].isChecked()) {
                                int _flip = (mVSurface.getDrawFlip(i) == 1) ? 0 : 1;
                                mVSurface.setDrawFlip(i, _flip);
                            }
                        }
                        break;

                    case R.id.btnModeCapture:
                    case R.id.btnModeCapture2:          // capture 처리
                        // The overlay is pushed to the surface first so the capture contains the
                        // current drawing.
                        mVSurface.updateOverlayImage(mDrawLayerView.getBitmap());
                        mVSurface.setCapture(new BKGLSurfaceViewCapturable.OnCaptureListener() {
                            @Override
                            public void onError(int code) {

                            }

                            @Override
                            public void onComplete(Bitmap bitmap) {
                                // Names the file by the main video path and current playback time,
                                // saves it, registers it with the media store and then deletes the
                                // saved file. The toast shows the string addNewFileImage returned
                                // and is posted through mHandlerTextInfo.
                                long tm = getBKCore(0).getCurrentTime();
                                String fname = BKTools.getCaptureFilename(pMain, pMain.strFileURLMain, tm);
                                BKTools.saveBitmap(bitmap, fname);
                                String mediaURL = BKTools.addNewFileImage(getBaseContext(), fname);     // android OS 갱신

                                // 임시 파일 삭제 및 info write
                                File _xFile = new File(fname);
                                if(_xFile.exists())
                                    _xFile.delete();

                                String print = getApplicationContext().getString(R.string.success_capture) + "\n" + mediaURL;
                                mHandlerTextInfo.sendMessage(Message.obtain(mHandlerTextInfo, MSG_TOAST_TEXT, print));
                            }
                        });
                        break;

                    case R.id.btnRecord:
                    case R.id.btnRecord2:
                        startRecord();
                        break;

                    case R.id.btnRecordPause:
                    case R.id.btnRecordPause2:
                        // Pause toggles only while recording; the buttons are refreshed either
                        // way.
                        if(mVSurface.isRecord())
                            mVSurface.pauseRecord(!mVSurface.isPauseRecord());
                        updateRecStatus();
                        break;

                    case R.id.btnRecordResume:
                    case R.id.btnRecordResume2:
                        // Resume only clears an active pause.
                        if(mVSurface.isPauseRecord())
                            mVSurface.pauseRecord(false);
                        updateRecStatus();
                        break;

                    case R.id.btnRecordStop:
                    case R.id.btnRecordStop2:
                        stopRecord();
                        break;
                }
            }
        };

                Log.d(TAG, "ONcREATE1");
        initFilename();         // filename argument
                Log.d(TAG, "ONcREATE2");

        initVideoView();        // initliaze view
                Log.d(TAG, "ONcREATE3");
    }

    public interface OnRunPopupListener
    {
        /**
         * Called after the dialog's buttons are wired and before the price fields are filled.
         */
        void        onPrepare(final View popupLayout, final AlertDialog alertDlg);
        /**
         * Called on OK; returning true dismisses the dialog, false keeps it open, for example
         * after an empty name.
         */
        boolean     onComplete(final View thisView, final AlertDialog alertDlg);
    }

	void updatePoseState(int nStep)
	{
		// Mask on shows the first pose row and offers "mask off"; mask off shows the second row
		// and offers "mask on".
		if(bUsesMask)
		{
			findViewById(R.id.relPose01).setVisibility(View.VISIBLE);
			findViewById(R.id.relPose02).setVisibility(View.GONE);
			Button btnShot = (Button )findViewById(R.id.btnSwingMask);
			btnShot.setText(getResources().getString(R.string.pose_mask_off));
		}
		else {
			findViewById(R.id.relPose01).setVisibility(View.GONE);
			findViewById(R.id.relPose02).setVisibility(View.VISIBLE);
			Button btnShot = (Button )findViewById(R.id.btnSwingMask);
			btnShot.setText(getResources().getString(R.string.pose_mask_on));

		}
		// Every step marker in both rows is hidden before the current step's pair is shown.
		findViewById(R.id.imgSwingFocus01).setVisibility(View.GONE);
		findViewById(R.id.imgSwingFocus02).setVisibility(View.GONE);
		findViewById(R.id.imgSwingFocus03).setVisibility(View.GONE);
		findViewById(R.id.imgSwingFocus04).setVisibility(View.GONE);

		findViewById(R.id.imgSwingFocus201).setVisibility(View.GONE);
		findViewById(R.id.imgSwingFocus202).setVisibility(View.GONE);
		findViewById(R.id.imgSwingFocus203).setVisibility(View.GONE);
		findViewById(R.id.imgSwingFocus204).setVisibility(View.GONE);



		mSwingDrawLayerView.setVisibility(bUsesMask?View.VISIBLE:View.GONE);
		// The first call creates a translucent red circle centred on the view. Bounds are
		// fractions of the view size; later calls only restyle the existing shapes.
		if(mSwingDrawLayerView.getObjectSize() < 1)
		{
			BKObjectItem pMask = mSwingDrawLayerView.addNewObject(0, BKObjectItem.BKOBJ_SHAPE_CIRCLE);

			pMask.fShapeAlpha = 0.3f;
			pMask.fShapeStokeAlpha = 0.0f;
			pMask.fShapeWidth = 0.f;
			pMask.nShapeColor = 0xFF0000;

			float wbase = 0.15f;
			float hbase = 0.15f;

			if(mBKCore != null && mBKCore.getStatus() > 0)
			{
				S_BKMEDIAINFO pInfo = new S_BKMEDIAINFO();
				mBKCore.getMediaInfo(pInfo);

				// Portrait video (rotation 0 and narrower than tall) or rotation 90 or 270 gives
				// half-width 0.25 and half-height 0.15; other video gives 0.15 and 0.25. Without
				// media info both stay 0.15.
				if( (pInfo.rotation == 0 && pInfo.width < pInfo.height) ||
						pInfo.rotation == 90  ||  pInfo.rotation == 270 )
				{
					wbase  = 0.25f;
					hbase  = 0.15f;
				}
				else
				{
					wbase  = 0.15f;
					hbase  = 0.25f;
				}
			}

			// With rotation 90 the four points are (0.25, 0.35), (0.75, 0.65), (0.25, 0.65) and
			// (0.75, 0.35).
			pMask.poObject[0] = new PointF(0.5f-wbase , 0.5f-hbase );
			pMask.poObject[1] = new PointF(0.5f + wbase , 0.5f + hbase );
			pMask.poObject[2] = new PointF(0.5f-wbase , 0.5f + hbase );
			pMask.poObject[3] = new PointF(0.5f + wbase, 0.5f - hbase );
		}
		else
		{
			ArrayList<BKObjectItem > Liststatus = mSwingDrawLayerView.getCurOBJLIST();
			for(int i= 0 ; i < Liststatus.size(); i++)
			{
				BKObjectItem item = (BKObjectItem )Liststatus.get(i);
				if(item != null)
				{
					item.fShapeAlpha=  0.3f;
					item.fShapeStokeAlpha=  0.f;
					item.fShapeWidth=  0.f;
					item.nShapeColor=  0xFF0000;
				}
			}
		}


		// Negative steps and steps above 4 end the setup: the mask layer hides and normal mode
		// returns. Step 0 may show guide 04, step 1 enters swing settings mode, and steps 1 to 4
		// light their pair of markers.
		switch(nStep)
		{
			default:
			{
				mSwingDrawLayerView.setVisibility(View.GONE);
				setPlayMode(VIDEO_MODE_NORMAL);
			}
			break;
			case 0:
			{
				if(MainActivity.getPref("nevershow_guide04", 0) == 0)
				{
					mPageGuide04.setVisibility(View.VISIBLE);
				}
				setPlayMode(VIDEO_MODE_SWINGTRACE_SETTINGS);
			}
			break;
			case 1:
			{
				findViewById(R.id.imgSwingFocus01).setVisibility(View.VISIBLE);
				findViewById(R.id.imgSwingFocus201).setVisibility(View.VISIBLE);
				setPlayMode(VIDEO_MODE_SWINGTRACE_SETTINGS);
			}
			break;
			case 2:
			{
				findViewById(R.id.imgSwingFocus02).setVisibility(View.VISIBLE);
				findViewById(R.id.imgSwingFocus202).setVisibility(View.VISIBLE);
			}
			break;
			case 3:
			{
				findViewById(R.id.imgSwingFocus03).setVisibility(View.VISIBLE);
				findViewById(R.id.imgSwingFocus203).setVisibility(View.VISIBLE);
			}
			break;
			case 4:
			{
				findViewById(R.id.imgSwingFocus04).setVisibility(View.VISIBLE);
				findViewById(R.id.imgSwingFocus204).setVisibility(View.VISIBLE);
			}
			break;
		}
		switch(nStep)
		{
			default:
			break;
			case 0:
			{
				((TextView )findViewById(R.id.txtSwingDesc)).setText(R.string.guide_swing_descript_5);
			}
			break;
			case 1:
			{
				((TextView )findViewById(R.id.txtSwingDesc)).setText(R.string.guide_swing_descript_1);
			}
			break;
			case 2:
			{
				((TextView )findViewById(R.id.txtSwingDesc)).setText(R.string.guide_swing_descript_2);
			}
			break;
			case 3:
			{
				((TextView )findViewById(R.id.txtSwingDesc)).setText(R.string.guide_swing_descript_3);
			}
			break;
			case 4:
			{
				((TextView )findViewById(R.id.txtSwingDesc)).setText(R.string.guide_swing_descript_4);
			}
			break;
		}
		// Stored so btnSwingMake records the next time into the step shown.
		nSwingSetStep = nStep;


		// Index -1 resets the scale of every layer so the mask lines up with an unzoomed video.
		mVSurface.setDrawScale(-1, 1.f, true);
		Log.d(TAG, " setDrawScale  1.f   true");
	}

	void updateSectionState(int nStep)
	{
		TextView txtGuideText = (TextView)findViewById(R.id.txtSectionDesc);

		// Any step other than 1, 2 or 3 (including -1 and 4) switches repeat off and stores 0.
		switch(nStep)
		{
			default:
			{
				setPlayMode(VIDEO_MODE_NORMAL);
				mBKCore.setSectionReplay(false, -1, -1, 1);
				findViewById(R.id.viewmode_sectionrepeat).setVisibility(View.GONE);
				findViewById(R.id.imgSectionFocus01).setVisibility(View.GONE);
				findViewById(R.id.imgSectionFocus02).setVisibility(View.GONE);
				nStep = 0;
			}
			break;

			case 1:
			{
				setPlayMode(VIDEO_MODE_SECTION_SETTINGS);

				findViewById(R.id.viewmode_sectionrepeat).setVisibility(View.VISIBLE);
				findViewById(R.id.imgSectionFocus01).setVisibility(View.VISIBLE);
				findViewById(R.id.imgSectionFocus02).setVisibility(View.GONE);
				if(txtGuideText != null)
					txtGuideText.setText(getString(R.string.guide_section_repeat_1));

			}
			break;
			case 2:
			{
				setPlayMode(VIDEO_MODE_SECTION_SETTINGS);

				findViewById(R.id.viewmode_sectionrepeat).setVisibility(View.VISIBLE);
				findViewById(R.id.imgSectionFocus01).setVisibility(View.GONE);
				findViewById(R.id.imgSectionFocus02).setVisibility(View.VISIBLE);
				if(txtGuideText != null)
					txtGuideText.setText(getString(R.string.guide_section_repeat_2));
			}
			break;

			case 3:
			{
				// Section playback always starts at normal forward speed, between the two recorded
				// times, with repeat type 1.
				changePlaySpeed(1.0f);
				setPlayMode(VIDEO_MODE_SECTION_PLAYING);

				findViewById(R.id.viewmode_sectionrepeat).setVisibility(View.GONE);

				mBKCore.setSectionReplay(true, lSectionPose01, lSectionPose02, 1);
			}
			break;
		}

		nSectionSetStep = nStep;
	}

	public void initRenderer()
	{
		// Creates only what is missing, so repeated calls keep existing decoders. The static event
		// handler is assigned only when a new main core is made.
		if(mBKCore == null)
		{
			mBKCore = new BKCore();

			BKCore.mHandler = mHandlerEvent;

		}
		if(mBKCoreCompare == null)
		{
			mBKCoreCompare = new BKCore();
		}
		if(mARenderer == null)
		{
			mARenderer = new BKARenderAL();
		}
		if(mVSurface == null)
		{
			// Built on the application context and added straight to rootview; this must happen
			// before the overlays are stacked on top.
			mVSurface = new	BKVRenderGL(getApplicationContext());

			((ViewGroup)findViewById(R.id.rootview)).addView(mVSurface);
		}
	}
	/**
	 * Stops and releases each decoder, the audio renderer and the surface, then nulls them. A
	 * finished recording's file is sent to the media scanner before the surface is released. Code
	 * that uses these fields unchecked must not run afterwards.
	 */
	public void closePlayer()
	{

		if (mBKCore != null) {
			Log.d(TAG, "closePlayer... mBKCore" );
			mBKCore.stopFile();
			mBKCore.native_release();
			mBKCore = null;
			Log.d(TAG, "closePlayer... mBKCore complete" );
		}
		if (mBKCoreCompare != null) {
			Log.d(TAG, "closePlayer... mBKCoreCompare" );
			mBKCoreCompare.stopFile();
			mBKCoreCompare.native_release();
			mBKCoreCompare = null;
			Log.d(TAG, "closePlayer... mBKCoreCompare complete" );
		}
		if(mARenderer != null)
		{
			Log.d(TAG, "closePlayer... mARenderer " );
			mARenderer.native_release();
			mARenderer = null;
			Log.d(TAG, "closePlayer... mARenderer complete" );
		}
		if(mVSurface != null)
		{
			Log.d(TAG, "closePlayer... mVSurface " );

			if(mVSurface.getLastEncodeFilename() != null)
			{
				BKTools.sendMediaScan(getApplicationContext(), mVSurface.getLastEncodeFilename());
			}


			mVSurface.native_release();
			mVSurface = null;
			Log.d(TAG, "closePlayer... mVSurface complete" );
		}
		Log.d(TAG, "closePlayer... ALL complete" );
		System.gc();
	}
	public void startRecord()
	{

		// Does nothing except refresh the buttons when a recording is already running.
		if(!mVSurface.isRecord())
		{

			// Clears, then sets, the overlay so the encoder starts with the current drawing.
			mVSurface.updateOverlayImage(null);
			mVSurface.updateOverlayImage(mDrawLayerView.getBitmap());

			int width = mVSurface.getWidth();
			int height = mVSurface.getHeight();
			String strFilename = BKTools.getRECFilename(pMain, pMain.strFileURLMain);
			// A generated name longer than 20 characters is replaced by a new generic video file
			// name.
			if(strFilename.length() > 20)
			{
				strFilename = BKTools.getNewVideoFilename(pMain);
			}
			Log.d(TAG, "BKPlayer startREC :"+strFilename);

			// The FHD entitlement selects 1920 x 1080 output, otherwise 1280 x 720.
			if (BKBillingActivity.isCanUses( BKBillingActivity.ITEM_PREG_RECFHD))
			{

				szRectOutputSize = new Point (1920, 1080);
			}
			else
				szRectOutputSize = new Point (1280,720);
			// Output follows the surface's shape: a 1080 x 2200 surface records 1080 x 1920 with
			// FHD, and a square surface takes the portrait branch.
			if(width > height)
			{
				width = szRectOutputSize.x;
				height = szRectOutputSize.y;
			}
			else
			{
				width = szRectOutputSize.y;
				height = szRectOutputSize.x;
			}

			// On the single-video screen the orientation is locked to its current family for the
			// length of the recording; stopRecord unlocks it.
			if(!(this instanceof BKVideoCompareActivity))
			{
				Configuration mConfiguration = this.getResources().getConfiguration(); //\uBC1B\uC544\uC624\uB294 Configuration\uAC1D\uCCB4 \uC120\uC5B8
				int ori = mConfiguration.orientation;//Configuration\uC5D0 \uD604\uC7AC Orientation\uC815\uBCF4\uB97C \uC800\uC7A5
				Log.d(TAG, "BKPlayer startREC  orientation:"+mConfiguration.orientation);
				if(mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT || mConfiguration.orientation == 7)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}

			boolean bUsesAudio = true;
			// Audio is recorded only when setting 21 equals 1.
			if(MainActivity.getSettingInfo(21) != 1)
			{
				bUsesAudio = false;
			}
			mVSurface.startRecord(strFilename, width, height, bUsesAudio);

		}
		updateRecStatus();
	}

	public void stopRecord()
	{

		// Stops the encoder, unlocks orientation and refreshes the buttons before the file is
		// registered.
		if(mVSurface != null && mVSurface.isRecord())
		{
			String strLastFilney;
			Log.d(TAG, "stopRecord 1");
			mVSurface.stopRecord();
			Log.d(TAG, "stopRecord 2");
			if(!(this instanceof BKVideoCompareActivity))
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
			updateRecStatus();

			strLastFilney = mVSurface.getLastEncodeFilename();


			// Sleeps the calling thread for one second before the encoded file is registered.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}


			{
				// Registers the video, adds it to the file list, points the main list at its
				// folder and opens its property page when the list knows the file.
				String strSavePathFile = BKTools.addNewFileVideo(BKVideoBaseActivity.this, strLastFilney);

				File tempFileInfo= new File(strSavePathFile);
				BKFileFinderAdaptor.addSingleItem(tempFileInfo.getParent(), strSavePathFile, tempFileInfo.length(), 0);

				{
					if(MainActivity.g_main != null && MainActivity.g_main.adapter != null)
					{
						MainActivity.g_main.adapter.setPath(BKTools.getOnlyFilepath(strSavePathFile));
						BKTools.BKMetaData meta = MainActivity.g_main.adapter.getItemFromFilename(strSavePathFile);

						Log.d(TAG, "stopRecord 6");
						if(meta != null)
							popupFileproperty(meta);
					}
				}


			}
		}
	}
	/**
	 * Returns 0 on success, -1 without a main core, -10 when the main path is empty or fails to
	 * open, and -11 when the compare file fails. It runs on worker threads.
	 */
	public int runPlayer(final String strPathFile, final String strPathFileComp) {

		Log.d(TAG, "runPlayer :"+strPathFile);
		if(mBKCore == null)
			return -1;
		if(mVSurface != null)
		{
			mVSurface.setVisibility(View.VISIBLE);
			mVSurface.setKeepScreenOn(true);
		}

		// Both cores draw to the same surface; only the main core gets the audio renderer.
		mBKCore.attachRendererA(mARenderer);
		mBKCore.attachRendererV(mVSurface);
		mBKCoreCompare.attachRendererV(mVSurface);

		// The memory budget is read once and then reused by every later open.
		if(BKCore.nSizeOfMemAlloc < 1)
			BKCore.nSizeOfMemAlloc = BKTools.getBKMaxMemsize(this);

		Point szDrawSize =  getScreenSize();
		{
			float fScaleDown = 0.f;
			// Compare mode uses a downscale value of 99 unless BKCore.bNoUseComparevideo_downscale
			// is set; single mode passes 0.
			if(strPathFileComp != null && strPathFileComp.length() >=1)
			{
				if(!BKCore.bNoUseComparevideo_downscale)
					fScaleDown = 99.f;
			}
			int fSizeOfMem = BKCore.nSizeOfMemAlloc;

			if(strPathFile != null && strPathFile.length() >= 1)
			{
				int nConfigFlags = 6;

				if(strPathFileComp != null && strPathFileComp.length() >=1)
				{
					// Compare mode gives each core half the budget: 400 becomes 200 for each.
					mBKCore.setConfigure(0, szDrawSize.x, szDrawSize.y, fSizeOfMem/2, nConfigFlags,fScaleDown, fScaleDown);
					mBKCoreCompare.setConfigure(1, szDrawSize.x, szDrawSize.y, fSizeOfMem/2,nConfigFlags, fScaleDown, fScaleDown);

					Log.d(TAG, "BKCore startFile(compare) :"+strPathFile);
					// The pro entitlement adds the "PRO" key before the device key, so
					// pro-encrypted downloads can be opened.
					if(MainActivity.isCanUses(BKBillingActivity.ITEM_PREG_USES_PRODOWNLOAD))
					{
						mBKCore.setEncProKey("PRO");
					}
					mBKCore.setEncDecKey(BKTools.getAndroidID(this.getApplicationContext()));
					if(mBKCore.startFile(strPathFile, !BKCore.bUsesSWDecode) != 0)
					{
						return -10;
					}
					// Unless bUseComparevideo_playonstart is set, both compare videos open paused
					// at speed 0.
					if(!BKCore.bUseComparevideo_playonstart)
					{
						mBKCore.setPlaySpeed(0);
					}

					if(MainActivity.isCanUses(BKBillingActivity.ITEM_PREG_USES_PRODOWNLOAD))
					{
						mBKCoreCompare.setEncProKey("PRO");
					}
					mBKCoreCompare.setEncDecKey(BKTools.getAndroidID(this.getApplicationContext()));
					if(mBKCoreCompare.startFile(strPathFileComp, false) != 0)
					{
						return -11;
					}
					if(!BKCore.bUseComparevideo_playonstart)
					{
						mBKCoreCompare.setPlaySpeed(0);
					}

				}
				else
				{
					mBKCore.setConfigure(0, szDrawSize.x, szDrawSize.y, fSizeOfMem, nConfigFlags, fScaleDown, fScaleDown);

					if(MainActivity.isCanUses(BKBillingActivity.ITEM_PREG_USES_PRODOWNLOAD))
					{
						mBKCore.setEncProKey("PRO");
					}
					mBKCore.setEncDecKey(BKTools.getAndroidID(this.getApplicationContext()));
					if(mBKCore.startFile(strPathFile, !BKCore.bUsesSWDecode) != 0)
					{
						return -10;
					}
				}

			}
			else
			{
				return -10;
			}
		}


		S_BKMEDIAINFO pInfo = new S_BKMEDIAINFO();

		// The same info object is filled from the compare core first and then from the main core.
		// A non-zero rotation is applied to that core's layer, and encryption type 3 or 4 marks
		// the content as downloaded, which hides the record buttons.
		if(mBKCoreCompare != null && mBKCoreCompare.getStatus() > 0)
		{
			mBKCoreCompare.getMediaInfo(pInfo);
			if(mVSurface != null && pInfo.rotation != 0)
			{
				mVSurface.setDrawRotate(1,  pInfo.rotation);
			}
			if(pInfo.enctype == 3 || pInfo.enctype == 4)
				bIsDownloadContents = true;
			if(mBKCore != null && mBKCore.getStatus() > 0)
			{
				mBKCore.getMediaInfo(pInfo);
				if(mVSurface != null && pInfo.rotation != 0)
				{
					mVSurface.setDrawRotate(0, pInfo.rotation);
				}
				if(pInfo.enctype == 3 || pInfo.enctype == 4)
					bIsDownloadContents = true;
			}

		}
		else if(mBKCore != null && mBKCore.getStatus() > 0)
		{
			mBKCore.getMediaInfo(pInfo);
			if(mVSurface != null && pInfo.rotation != 0)
			{
				mVSurface.setDrawRotate(0, pInfo.rotation);
			}
			if(pInfo.enctype == 3 || pInfo.enctype == 4)
				bIsDownloadContents = true;
		}

		if(strPathFile != null && strPathFile.length() > 0)
		{
			// Title is the text between the last "/" and the last ".": "/sdcard/DCIM/swing01.mp4"
			// gives "swing01". A slash only at index 0, as in "/a.mp4", or no dot leaves the title
			// unchanged.
			int i = strPathFile.lastIndexOf("/");
			if( i > 0)
			{
				String strFilename = strPathFile.substring(i+1);
				i = strFilename.lastIndexOf(".");
				if(i >= 0)
				{
					strFileTitle = strFilename.substring(0,i);
				}
			}
		}

		return 0;
	}

	//---------------------------------------------------------------------------
	void	resizePropLayer(View  rootView)
	{
		// rotation 1 or 3 means landscape
		int rotation = BKTools.getRotation(this);
		// Screen rotation 1 or 3 counts as landscape.
		boolean	bOrientLand = (rotation == 1 || rotation == 3);
		
		View  propview = rootView.findViewById(R.id.item_property);
		ViewGroup.LayoutParams params = propview.getLayoutParams();  
		
		DisplayMetrics dp = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dp);
	    int dispH = dp.heightPixels;
	    
	    // Portrait uses a fixed 200 x 240 dp panel. Landscape keeps 200 dp wide and fills the
	    // screen height less 65 + 135 dp: at density 3 on a 1080-pixel height that is 1080 - 600 =
	    // 480 px.
	    if(!bOrientLand) {
	    	params.width  = dpToPx(200);
	    	params.height = dpToPx(240);
	    }
	    else {
	    	int    propVPos = 0;

	    	propVPos += dpToPx(65); //rootview top

	    	ViewGroup rootLayout=(ViewGroup) findViewById(R.id.rootview);

		    //status_name_layer height
	    	propVPos += dpToPx(135);
	    	params.width  = dpToPx(200);
	    	params.height = dispH - propVPos;
	    }
	    propview.setLayoutParams(params);

		// The bookmark list, when present, takes the panel's full height.
		int	listH = params.height;
	    ListView listview = (ListView) rootView.findViewById(R.id.bmlistview);
	    if(listview != null)
	    	listview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,listH));
	    
	    // Pushes the drawing to the encoder in case a recording is running.
	    mHandler.sendEmptyMessage(BKBaseDrawView.UPDATE_ITEM_DRAWING);
	}

	//UI update func
	public void updateRecStatus() {
		View  vv = null;
		// The resume buttons start hidden and are shown again only in the paused branch.
		updateVisible(findViewById(R.id.btnRecordResume), View.GONE);
		updateVisible(findViewById(R.id.btnRecordResume2), View.GONE);
			
		
		// Recording hides the capture buttons and shows stop; pause swaps the record or pause
		// button for resume and the blinking dot for the pause icon.
		if(mVSurface != null && mVSurface.isRecord()) {
			// show infoview
			 viewRecinfoview.setVisibility(View.VISIBLE);
			 
			 vv = viewRecinfoview.findViewById(R.id.imgRecording);
			 // Stops any blinking before the icon is shown or hidden.
			 vv.clearAnimation();
			 
			 // recState
			updateVisible(findViewById(R.id.btnModeCapture), View.GONE);
			updateVisible(findViewById(R.id.btnModeCapture2), View.GONE);

		
			 if (mVSurface.isPauseRecord()) {
				vv = viewRecinfoview.findViewById(R.id.imgRecording);
				updateVisible(vv, View.GONE);
				
				vv = viewRecinfoview.findViewById(R.id.imgRecordingPause);
				updateVisible(vv, View.VISIBLE);
				
				updateVisible(findViewById(R.id.btnRecordResume), View.VISIBLE);
				updateVisible(findViewById(R.id.btnRecordResume2), View.VISIBLE);
				
				updateVisible(findViewById(R.id.btnRecord), View.GONE);
				updateVisible(findViewById(R.id.btnRecord2), View.GONE);
				
				updateVisible(findViewById(R.id.btnRecordPause), View.GONE);
				updateVisible(findViewById(R.id.btnRecordPause2), View.GONE);
			}
			else {
				
				vv = viewRecinfoview.findViewById(R.id.imgRecording);
				updateVisible(vv, View.VISIBLE);
				
				vv = viewRecinfoview.findViewById(R.id.imgRecordingPause);
				updateVisible(vv, View.GONE);
				
				
				BKTools.showAnimTwingle(viewRecinfoview.findViewById(R.id.imgRecording));
					
				updateVisible(findViewById(R.id.btnRecord), View.GONE);
				updateVisible(findViewById(R.id.btnRecord2), View.GONE);
				
				updateVisible(findViewById(R.id.btnRecordPause), View.VISIBLE);
				updateVisible(findViewById(R.id.btnRecordPause2), View.VISIBLE);
			}
				
			updateVisible(findViewById(R.id.btnRecordStop), View.VISIBLE);
			updateVisible(findViewById(R.id.btnRecordStop2), View.VISIBLE);
		}
		else {
			viewRecinfoview.setVisibility(View.GONE);
			
			updateVisible(findViewById(R.id.btnModeCapture), View.VISIBLE);
			updateVisible(findViewById(R.id.btnModeCapture2), View.VISIBLE);
			
			updateVisible(findViewById(R.id.btnRecord), View.VISIBLE);
			updateVisible(findViewById(R.id.btnRecord2), View.VISIBLE);
			
			updateVisible(findViewById(R.id.btnRecordStop), View.GONE);
			updateVisible(findViewById(R.id.btnRecordPause), View.GONE);
			
			updateVisible(findViewById(R.id.btnRecordStop2), View.GONE);
			updateVisible(findViewById(R.id.btnRecordPause2), View.GONE);
		}
		
		// no record buttons for downloaded contents
		if(bIsDownloadContents) {
			updateVisible(findViewById(R.id.btnRecord), View.GONE);
			updateVisible(findViewById(R.id.btnRecord2), View.GONE);
		}
	}
	
	public void	showOverlayText(String msg, int duration)
	{
		// Cancels any pending show and hide so the new text gets a full second.
		mHandler.removeMessages(MSG_DISPLAY_OVERLAY_TEXTINFO);
		mHandler.removeMessages(MSG_DISPLAY_OVERLAY_TEXTINFOHIDE);
		
		Message msgObj;
    	msgObj = new Message();
        msgObj.what = MSG_DISPLAY_OVERLAY_TEXTINFO;
        msgObj.obj  = msg;
        msgObj.arg1 = duration;
        mHandler.sendMessage(msgObj);

        // The hide always follows after 1000 ms; the second argument only reaches arg1.
        mHandler.sendEmptyMessageDelayed(MSG_DISPLAY_OVERLAY_TEXTINFOHIDE, 1000);
	}

	void updateClickListen(View v, View.OnClickListener lis)
	{
		if(v != null)
			v.setOnClickListener(lis);
	}


	void updateVisible(View v, int visib)
	{
		if(v != null)
			v.setVisibility(visib);
	}
	
	//---------------------------------------------------------------------------
	// capture image support
	public Bitmap getCaptureToBitmap() {
		Bitmap framebmp;
		// -1, -1 asks the surface for a frame at its own size.
		framebmp = mVSurface.getFrameToBitmap(-1,-1);
		if(framebmp == null ||framebmp.getWidth() < 1 || framebmp.getHeight() < 1) {
			Log.e(TAG,"getCaptureToBitmap failed");
			return null;
		}
		
		// capture with overay info
		if(mDrawLayerView != null) {
			Canvas canv = new Canvas(framebmp); 
			Bitmap  lay = mDrawLayerView.getBitmap();
			if(lay == null || lay.getWidth() < 1 || lay.getHeight() < 1) 
				return framebmp;
			
			Paint pt = new Paint();
			pt.setAntiAlias(true); 
			pt.setFilterBitmap(true); 
			pt.setDither(true); 
			
			RectF dr = mVSurface.getDrawDestRect();
			float dw = framebmp.getWidth() / dr.width()  * lay.getWidth();
			float dh = framebmp.getHeight()/ dr.height() * lay.getHeight();
			float xx = framebmp.getWidth() / dr.width() * -dr.left;
			float yy = framebmp.getHeight() / dr.height() * -dr.top;
			canv.drawBitmap(lay, 
					new Rect(0,0,lay.getWidth(),
							  lay.getHeight()), 
					new Rect((int)xx, (int)yy, (int)(dw+xx), (int)(dh+yy)), pt);
			return framebmp;
		}
		// without a draw layer a fresh frame is taken
		return mVSurface.getFrameToBitmap(-1,-1);
	}
	
	//---------------------------------------------------------------------------
	public void changePlaySpeed(float speed) {
		// Does nothing without a main core. Speeds are rounded to one decimal: 1.149 becomes 1.1,
		// and -0.15 becomes -0.1 because Math.round rounds halves up.
		BKCore bkVideoCore = getBKCore(0);
		if(bkVideoCore == null)
			return;

		speed = (float)(Math.round(speed * 10.0) / 10.0);
		bkVideoCore.setPlaySpeed(speed);
	}

	//---------------------------------------------------------------------------
	public void popupFileproperty(BKTools.BKMetaData item)
	{
		// Replaces fragmentContainer and adds the change to the back stack, so onBackPressed
		// removes the page; commitAllowingStateLoss lets the call go through even after state has
		// been saved.
		BKFilePropertyFragment frg = new BKFilePropertyFragment();
		frg.setItemdata(item);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// 애니 적용
		ft.setCustomAnimations(R.anim.fileprop_open,// enter
				R.anim.fileprop_close,// exit
				R.anim.fileprop_open,// popEnter
				R.anim.fileprop_close);// popExit
		ft.replace(R.id.fragmentContainer, frg);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}
	
	public void updateMaskEffect(){
		// The loop runs once with i = 1 and so refreshes mask slot 1 only.
		for(int i = 1 ; i < 2; i ++ ){
			if( mHandler != null) {
				mHandler.sendEmptyMessage(BKBaseDrawView.CHANGE_MASK_EFFECT + i);
			}
		}
	}

	// watermark bitmap with the edition text
	public static Bitmap  make_watermark(int vw, int vh)
	{	
		// Text size is the short side over 25, so a 1080 x 1920 video gives 43.2 px text.
		int	vSize = Math.min(vw, vh);
		Paint p   = new Paint(Paint.ANTI_ALIAS_FLAG);
		float textSize = vSize / 25.0f;
		p.setTextSize(textSize);
		p.setStyle(Paint.Style.FILL);
		p.setTextAlign(Paint.Align.LEFT);
		p.setColor(Color.WHITE);
		p.setShadowLayer(5, 2, 2, Color.BLACK);

		Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
		p.setTypeface(tf);
	
		Paint.FontMetrics fm = p.getFontMetrics();
		
		int	pad = 5;
		// Width is the measured text plus 5 px each side; height is twice the text's
		// ascent-plus-descent height plus 10 px, since ascent is negative.
		int pw = (int)(pad*2 + p.measureText("Dance Edition"));
		float fh = pad*2 + -(fm.ascent + fm.descent)*2;
		int ph = (int)fh;
		
		Bitmap	bmpWaterMark = null;

		bmpWaterMark = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);

		Bitmap buffer_bitmap = bmpWaterMark;
		Log.d(TAG,String.format("make_watermark  create %dx%d", pw, ph));
        if (buffer_bitmap != null) {
			Canvas buffer_canvas = new Canvas(buffer_bitmap);
			buffer_canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			// The baseline sits at half the bitmap height plus the padding.
			buffer_canvas.drawText("Dance Edition", pad, fh/2 + pad, p);
		}
		return bmpWaterMark;
	}
	
	public static String makeDebugInfoString(BKCore  bkCore)
	{
		// Returns null without a core; the memory figures are divided by 1024 and printed with an
		// MB label.
		if(bkCore == null)
			return null;
		
		String  logMsg;
		
		logMsg = "-------------------------------------\n1. Tot(Max) Memory : "  + 
				(int)(BKTools.ReadMaxMem(pMain)/1024.f)  + "MB" +  "\n"  +
				"2. Available free Memory : " +
				(int)(BKTools.ReadAvailableMem(pMain)/1024.f) + "MB" + 
				"\n-------------------------------------" + "\n" + bkCore.getLogString();
		
		return logMsg;
	}
	
	//--------------------------------------------------
	// FAB menu: items are spread on a quarter arc
	public PointF calcFABMenuPos(int index, int max) {
		// Places item index on a 220 px arc from 90 to 180 degrees in equal steps. With max 4:
		// index 0 is (0, 220), 1 is (-110, 190.5), 2 is (-190.5, 110), 3 is (-220, 0).
		float radius = 220.f;
		
		float fSweep = 90.f;
	    float degree = 90.f + (fSweep / (max - 1)) * (float)index;
	    double radian = Math.toRadians(degree);

	    float newTx = (float)Math.cos(radian) * radius;
	    float newTy = (float)Math.sin(radian) * radius;

	    PointF offset = new PointF();
	    offset.x = newTx;
	    offset.y = newTy;

	    return offset;
	}

	/**
	 * Open moves each FAB item to its arc point over 180 ms; close animates it back to zero
	 * translation.
	 */
	public void  expandFabMenu(boolean open){
				
		FloatingActionButton  fabItem;
		
		// move each FAB menu item along its arc
		for(int i = 0 ;i < MAX_MENU_COUNT ; i ++ ) {
		    fabItem = null;
		    switch (i) {
		      case 0:
		    	  fabItem = (FloatingActionButton ) findViewById(R.id.btnFABMenu1);
		        break;
		      case 1:
		    	  fabItem = (FloatingActionButton ) findViewById(R.id.btnFABMenu2);
		        break;
		      case 2:
		    	  fabItem = (FloatingActionButton ) findViewById(R.id.btnFABMenu3);
		        break;
		      case 3:
		    	  fabItem = (FloatingActionButton ) findViewById(R.id.btnFABMenu4);
		        break;
		      case 4:
		    	  fabItem = (FloatingActionButton ) findViewById(R.id.btnFABMenu5);
		        break;
		      default:;
		    }
	
		    if(fabItem != null) {
		    	PointF offset = calcFABMenuPos(i, MAX_MENU_COUNT);
		        	fabItem.animate()
		            .translationX(offset.x*(open?1:0))
		            	.translationY(offset.y*(open?1:0))
		        	.setDuration(180)
		        	.start();
		    }
		}
		
		bExpandFAB = open;
	}
	
	/**
	 * Blocks until the native trace ends. It reuses the static tracer and sends handler message 1
	 * with arg1 1 at the start and 3 at the end. Returns the output path, or "" after deleting the
	 * output when runPoseTrace does not return 1.
	 */
	public static String runPoseTracer_new(String mediaFullpath,
									long startOffsetTime_ms,
									long  max_valid_scCog_ms,
									long maxValid_addRefSpine0,
									long maxValid_addRefSpine1,
									int	samplerate1,
									int refinterval1,
									int samplerate2,
									int refinterval2,
									int samplerate3,
									int refinterval3,
									boolean  bUsesSectino1,
									boolean  bUsesSectino2,
									boolean  bUsesSectino3,
									boolean  bUsesVer2,
									Handler  handler,
									Bitmap   userSelectedMask)
	{
		String	strPoseAvatarAniFN;
				
		if(mBKSwingTrace == null) {
			mBKSwingTrace = new BKSwingTrace();
		}
		// arg1 1: trace begins
		if(handler != null)
			handler.sendMessage(Message.obtain(handler,1,1,0));

		mBKSwingTrace.setWatermark(null);
		// Without the remove-watermark entitlement, the watermark bitmap is added to the output.
		if( ! isCanUses(ITEM_PREG_REMOVE_WATERMARK)) {
			Bitmap phBMp = BKTools.loadBitmap(MainActivity.g_main, R.drawable.watermark2);	
			mBKSwingTrace.setWatermark(phBMp);
		}

		mBKSwingTrace.mHandler = handler;
		
		Log.d(TAG,"Pose setBitmask :" + userSelectedMask);
		mBKSwingTrace.setBitmask(userSelectedMask);
		
		S_BKSWINGINFO  info = new S_BKSWINGINFO();
		
		info.samplerate1   = samplerate1;
		info.samplerate2   = samplerate2;
		info.samplerate3   = samplerate3;
		info.refinterval1  = refinterval1;
		info.refinterval2  = refinterval2;
		info.refinterval3  = refinterval3;
		
		info.bUsesSectino1 = bUsesSectino1;
		info.bUsesSectino2 = bUsesSectino2;
		info.bUsesSectino3 = bUsesSectino3;
		info.bUsesVer2 	   = bUsesVer2;
		
		strPoseAvatarAniFN = BKTools.getPoseFilename(MainActivity.g_main,mediaFullpath);
	
		System.currentTimeMillis();
	
		// The device key is always passed; the pro key is "PRO" only with the pro-download
		// entitlement.
		mBKSwingTrace.setEncDecKey(BKTools.getAndroidID(MainActivity.g_main), 
								isCanUses(ITEM_PREG_USES_PRODOWNLOAD)?"PRO":"");
		
		int nResult = mBKSwingTrace.runPoseTrace(mediaFullpath,strPoseAvatarAniFN,
					startOffsetTime_ms,
					max_valid_scCog_ms,
					maxValid_addRefSpine0,
					maxValid_addRefSpine1,
					info);
		
	  	if(1 != nResult) {
  			File  fp = new File(strPoseAvatarAniFN);
  			fp.delete();
  			strPoseAvatarAniFN = "";
  		}
		// arg1 3: trace finished
		if(handler != null)
			handler.sendMessage(Message.obtain(handler,1,3,0));
		
		return strPoseAvatarAniFN;
	}

	/**
	 * Shows a non-cancelable tracer dialog in three phases: preparing while a worker computes auto
	 * parameters (message 10), the property form, and progress while Make runs the trace on
	 * another worker. Message 3 finally adds the new file and opens its property page through
	 * MainActivity. Close stops the trace and dismisses.
	 */
	@SuppressLint("InflateParams")
	public static void popup_makePoseTracer(Context context, String strSrcFilename, Bitmap mMask, int nSwingValue01, int nSwingValue02, int nSwingValue03, int nSwingValue04)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.title_posetracer);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogview = inflater.inflate(R.layout.popup_swingtrace, null);

		ImageView imageview = (ImageView)dialogview.findViewById(R.id.imageView);
		imageview.setImageResource(R.drawable.preview_item_protector);

		AdView adView = (AdView)dialogview.findViewById(R.id.adView);
		MainActivity.popupSwingAd(adView);
		if (MainActivity.isPurchaseReg(ITEM_PREG_NOFILEINFOAD)) {
			adView.setVisibility(View.GONE);
		}
		dialogview.findViewById(R.id.adViewTop).setVisibility(View.GONE);

		// handler
		Handler tracerHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what) {
					// Message 1 arg1 values: -1 error text, 1 start (switches to the progress
					// panel and relabels Make as cancel), 2 a counter in arg2, 3 finished.
					case 1: {
						int type = msg.arg1;
						String strMsg = "";
						if (type == -1) {
							strMsg = dialogview.getResources().getString(R.string.swing_progress_04);
						}
						else if (type == 1) {
							strMsg = dialogview.getResources().getString(R.string.swing_progress_01);
							dialogview.findViewById(R.id.laySwingProperty).setVisibility(View.GONE);
							dialogview.findViewById(R.id.laySwingProgress).setVisibility(View.VISIBLE);
							((Button)dialogview.findViewById(R.id.btnMake)).setText(R.string.cancel);
						}
						else if (type == 2) {
							strMsg = String.format("%s %d", dialogview.getResources().getString(R.string.swing_progress_02), msg.arg2);
						}
						else if (type == 3) {
							strMsg = dialogview.getResources().getString(R.string.swing_progress_03);
						}
						((TextView)dialogview.findViewById(R.id.txtLog)).setText(strMsg);
						break;
					}

					// arg1 of arg2 frames done: 45 of 180 shows "45 / 180" and 25%. obj, when
					// present, is a preview frame.
					case 2: {
						String strLog = String.format("%d / %d", msg.arg1, msg.arg2);
						float percent = ((float)msg.arg1 / msg.arg2 * 100.0f);
						String strPercent = String.format("%d%%", (int)percent);
						((TextView)dialogview.findViewById(R.id.txtLog)).setText(strLog);
						((TextView)dialogview.findViewById(R.id.txtPercent)).setText(strPercent);
						((ProgressBar)dialogview.findViewById(R.id.progressBar)).setProgress((int)percent);
						Bitmap bmp = (Bitmap)msg.obj;
						if (bmp != null) {
							((ImageView)dialogview.findViewById(R.id.imageView)).setImageBitmap(bmp);
						}
						break;
					}

					case 3: {
						String filename = (String)msg.obj;
						File src_file = new File(filename);
						BKFileFinderAdaptor.addSingleItem(src_file.getParent(), filename, src_file.length(), 0);
						// A file list of type 1 is reset to its empty tag; any other list is
						// pointed at the new file's folder.
						if (MainActivity.g_main.adapter.getFilelistType() == 1) {
							MainActivity.g_main.adapter.setPath(BKFileFinderAdaptor.TAG_EMPTY);
						}
						else {
							MainActivity.g_main.adapter.setPath(BKTools.getOnlyFilepath(filename));
						}
						BKTools.BKMetaData filedata = MainActivity.g_main.adapter.getItemFromFilename(filename);
						if (filedata != null) {
							MainActivity.g_main.popupFileproperty(filedata);
						}
						break;
					}

					// Copies the six auto values into the shared static array, fills the edit
					// fields, switches from the preparing panel to the form and enables Make.
					case 10: {
						int[] autoValues = (int[])msg.obj;
						for (int i = 0; i < 6; i++) {
							nAuto_SampleRateValues[i] = autoValues[i];
						}
						if (((EditText)dialogview.findViewById(R.id.editSR01)) != null) {
							((EditText)dialogview.findViewById(R.id.editSR01)).setText(String.valueOf(autoValues[0]));
							((EditText)dialogview.findViewById(R.id.editRI01)).setText(String.valueOf(autoValues[1]));
							((EditText)dialogview.findViewById(R.id.editSR02)).setText(String.valueOf(autoValues[2]));
							((EditText)dialogview.findViewById(R.id.editRI02)).setText(String.valueOf(autoValues[3]));
							((EditText)dialogview.findViewById(R.id.editSR03)).setText(String.valueOf(autoValues[4]));
							((EditText)dialogview.findViewById(R.id.editRI03)).setText(String.valueOf(autoValues[5]));
						}

						dialogview.findViewById(R.id.laySwingPrepare).setVisibility(View.GONE);
						dialogview.findViewById(R.id.laySwingProperty).setVisibility(View.VISIBLE);
						dialogview.findViewById(R.id.btnMake).setEnabled(true);

						break;
					}
				}
			}
		};
		alert.setView(dialogview);
		alert.setCancelable(false);

		// Pre-fills the four swing times so the user can adjust them before tracing.
		if (((EditText)dialogview.findViewById(R.id.editValue1)) != null) {
			((EditText)dialogview.findViewById(R.id.editValue1)).setText(String.valueOf(nSwingValue01));
			((EditText)dialogview.findViewById(R.id.editValue2)).setText(String.valueOf(nSwingValue02));
			((EditText)dialogview.findViewById(R.id.editValue3)).setText(String.valueOf(nSwingValue03));
			((EditText)dialogview.findViewById(R.id.editValue4)).setText(String.valueOf(nSwingValue04));
		}

		final AlertDialog alertDialog = alert.create();

		// Make
		dialogview.findViewById(R.id.btnMake).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Pose btnmake  clicked   brunPoseTracer:"+brunPoseTracer);

				((Button)dialogview.findViewById(R.id.btnMake)).setEnabled(false);
				dialogview.findViewById(R.id.adViewTop).setVisibility(View.VISIBLE);
				new Thread(new Runnable() {
					@Override

					public void run() {

						Log.d(TAG, "Pose btnmake start thread");
						// The form is read inside the worker, then runPoseTracer_new blocks that
						// worker until the trace finishes.
						int swingValue_01 = BKTools.StringToInt(((EditText)dialogview.findViewById(R.id.editValue1)).getText().toString());
						int swingValue_02 = BKTools.StringToInt(((EditText)dialogview.findViewById(R.id.editValue2)).getText().toString());
						int swingValue_03 = BKTools.StringToInt(((EditText)dialogview.findViewById(R.id.editValue3)).getText().toString());
						int swingValue_04 = BKTools.StringToInt(((EditText)dialogview.findViewById(R.id.editValue4)).getText().toString());
						int sampleRate_01 = BKTools.StringToInt(((EditText)dialogview.findViewById(R.id.editSR01)).getText().toString());
						int sampleRate_02 = BKTools.StringToInt(((EditText)dialogview.findViewById(R.id.editSR02)).getText().toString());
						int sampleRate_03 = BKTools.StringToInt(((EditText)dialogview.findViewById(R.id.editSR03)).getText().toString());
						int refineInterval_01 = BKTools.StringToInt(((EditText)dialogview.findViewById(R.id.editRI01)).getText().toString());
						int refineInterval_02 = BKTools.StringToInt(((EditText)dialogview.findViewById(R.id.editRI02)).getText().toString());
						int refineInterval_03 = BKTools.StringToInt(((EditText)dialogview.findViewById(R.id.editRI03)).getText().toString());
						boolean bInputToolPosition = ((CheckBox)dialogview.findViewById(R.id.checkBox1)).isChecked();
						boolean bInputPoseScript = ((CheckBox)dialogview.findViewById(R.id.checkBox2)).isChecked();
						boolean bInputSource = ((CheckBox)dialogview.findViewById(R.id.checkBox3)).isChecked();

						long lCheckStartTime = System.currentTimeMillis();   // start check time
						// Blocks this thread until the trace ends. Progress arrives on tracerHandler as
						// messages 1 and 2, and the boolean argument is passed as true.
						String strOutputFilename = runPoseTracer_new(strSrcFilename, swingValue_01, swingValue_02, swingValue_03, swingValue_04, sampleRate_01, refineInterval_01, sampleRate_02, refineInterval_02, sampleRate_03, refineInterval_03, bInputToolPosition, bInputPoseScript, bInputSource, true, tracerHandler, mMask);
						long lCheckEndTime = System.currentTimeMillis();       // end check time
						Log.d(TAG, "PoseTrace check time  :" + (lCheckEndTime - lCheckStartTime));

						// The output is registered as a video; an empty output path is passed on
						// as well.
						String newFilename = BKTools.addNewFileVideo(context, strOutputFilename);

						alertDialog.dismiss();

						if (tracerHandler != null) {
							tracerHandler.sendMessage(Message.obtain(tracerHandler, 3, newFilename));
						}

						Log.d(TAG, "Pose btnmake end thread");
					}
				}).start();

			}
		});

		SeekBar seekSensitivity = (SeekBar)dialogview.findViewById(R.id.seekSensitivity);
		seekSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user moves change the fields, so programmatic progress changes keep typed
				// values.
				if (fromUser == false) {
					return;
				}

				EditText editRI01 = (EditText)dialogview.findViewById(R.id.editRI01);
				int ri01 = nAuto_SampleRateValues[1];
				// Positions 0 to 4 adjust each refine interval from its auto value by -2, -1, 0,
				// +2 or +5, never below 1: auto 3 gives 1 at position 0 and 8 at position 4. Other
				// positions keep the auto value.
				switch(progress) {
					case 0:  ri01 -= 2; ri01 = Math.max( ri01,1);	    break;
					case 1:  ri01 -= 1; ri01 = Math.max( ri01,1);		break;
					case 2:				ri01 = Math.max( ri01,1);		break;
					case 3:  ri01 += 2; ri01 = Math.max( ri01,1);break;
					case 4:  ri01 += 5; ri01 = Math.max( ri01,1);break;
				}
				editRI01.setText(String.valueOf(ri01));

				EditText editRI02 = (EditText)dialogview.findViewById(R.id.editRI02);
				int ri02 = nAuto_SampleRateValues[3];
				switch(progress) {
					case 0:  ri02 -= 2; ri02 = Math.max( ri02,1);	    break;
					case 1:  ri02 -= 1; ri02 = Math.max( ri02,1);		break;
					case 2:				ri02 = Math.max( ri02,1);		break;
					case 3:  ri02 += 2; ri02 = Math.max( ri02,1);break;
					case 4:  ri02 += 5; ri02 = Math.max( ri02,1);break;
				}

				editRI02.setText(String.valueOf(ri02));

				EditText editRI03 = (EditText)dialogview.findViewById(R.id.editRI03);
				int ri03 = nAuto_SampleRateValues[5];
				switch(progress) {
					case 0:  ri03 -= 2; ri03 = Math.max( ri03,1);	    break;
					case 1:  ri03 -= 1; ri03 = Math.max( ri03,1);		break;
					case 2:				ri03 = Math.max( ri03,1);		break;
					case 3:  ri03 += 2; ri03 = Math.max( ri03,1);break;
					case 4:  ri03 += 5; ri03 = Math.max( ri03,1);break;
				}
				editRI03.setText(String.valueOf(ri03));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});


		SeekBar seekSensitivity2 = (SeekBar)dialogview.findViewById(R.id.seekSensitivity2);
		seekSensitivity2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser == false) {
					return;
				}

				EditText editSR01 = (EditText)dialogview.findViewById(R.id.editSR01);
				int sr01 = nAuto_SampleRateValues[0];
				// Same rule for the three sample rates, using indices 0, 2 and 4 of the auto
				// array.
				switch(progress) {
					case 0:  sr01 -= 2; sr01 = Math.max( sr01,1);	    break;
					case 1:  sr01 -= 1; sr01 = Math.max( sr01,1);		break;
					case 2:				sr01 = Math.max( sr01,1);		break;
					case 3:  sr01 += 2; sr01 = Math.max( sr01,1);break;
					case 4:  sr01 += 5; sr01 = Math.max( sr01,1);break;
				}
				editSR01.setText(String.valueOf(sr01));

				EditText editSR02 = (EditText)dialogview.findViewById(R.id.editSR02);
				int sr02 = nAuto_SampleRateValues[2];
				switch(progress) {
					case 0:  sr02 -= 2; sr02 = Math.max( sr02,1);	    break;
					case 1:  sr02 -= 1; sr02 = Math.max( sr02,1);		break;
					case 2:				sr02 = Math.max( sr02,1);		break;
					case 3:  sr02 += 2; sr02 = Math.max( sr02,1);break;
					case 4:  sr02 += 5; sr02 = Math.max( sr02,1);break;
				}

				editSR02.setText(String.valueOf(sr02));

				EditText editSR03 = (EditText)dialogview.findViewById(R.id.editSR03);
				int sr03= nAuto_SampleRateValues[4];
				switch(progress) {
					case 0:  sr03 -= 2; sr03 = Math.max( sr03,1);	    break;
					case 1:  sr03 -= 1; sr03 = Math.max( sr03,1);		break;
					case 2:				sr03 = Math.max( sr03,1);		break;
					case 3:  sr03 += 2; sr03 = Math.max( sr03,1);break;
					case 4:  sr03 += 5; sr03 = Math.max( sr03,1);break;
				}
				editSR03.setText(String.valueOf(sr03));

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});


		// Close

		dialogview.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops the shared static tracer and dismisses; a worker already inside the trace
				// continues once runPoseTrace returns.
				brunPoseTracer = true;
				if (mBKSwingTrace != null) {
					mBKSwingTrace.stopPoseTrace();
				}
				alertDialog.dismiss();
			}
		});

		// Starts in the preparing phase with Make disabled until message 10 arrives.
		dialogview.findViewById(R.id.laySwingPrepare).setVisibility(View.VISIBLE);
		dialogview.findViewById(R.id.laySwingProperty).setVisibility(View.GONE);
		dialogview.findViewById(R.id.laySwingProgress).setVisibility(View.GONE);
		dialogview.findViewById(R.id.btnMake).setEnabled(false);

		new Thread(new Runnable() {
			@Override
			public void run() {
				S_BKSWINGINFO swinfo = new S_BKSWINGINFO();
				// A separate tracer instance computes the defaults, so the shared one is not
				// touched before Make.
				BKSwingTrace swngtrace = new BKSwingTrace();
				swngtrace.getAutoParameters(strSrcFilename, nSwingValue01, nSwingValue02, nSwingValue03, nSwingValue04, swinfo);
				Log.d(TAG, String.format("BKSwingTrace  SetTime (time): %d,%d,%d,%d", nSwingValue01, nSwingValue02, nSwingValue03, nSwingValue04));

				int[] autoValues = new int[6];
				// Every slot starts at 1 and is then overwritten by the six values in the order of
				// the static array.
				for (int i = 0; i < autoValues.length; i++) {
					autoValues[i] = 1;
				}
				autoValues[0] = swinfo.samplerate1;
				autoValues[1] = swinfo.refinterval1;
				autoValues[2] = swinfo.samplerate2;
				autoValues[3] =  swinfo.refinterval2;
				autoValues[4] = swinfo.samplerate3;
				autoValues[5] =  swinfo.refinterval3;
				Log.d(TAG, String.format("BKSwingTrace  getAutoParameters  :%d,%d, %d,%d, %d,%d", autoValues[0], autoValues[1], autoValues[2], autoValues[3], autoValues[4], autoValues[5]));

				if (tracerHandler != null) {
					tracerHandler.sendMessage(Message.obtain(tracerHandler, 10, autoValues));
				}

			}
		}).start();

		// Keeps the screen on while the dialog, and any long trace, is showing.
		dialogview.setKeepScreenOn(true);
		alertDialog.show();

	}

	/**
	 * Clicking view rid shows price text 1 for choice 0 or 10, text 2 for 1 or 11, text 3 for 2,
	 * and sets the matching preview image; any other choice hides all three texts and keeps the
	 * image.
	 */
	private void switchDesc(View dialogview, int rid, int choice) {
		dialogview.findViewById(rid).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (dialogview.findViewById(R.id.txtPriceDesc1) != null)
					dialogview.findViewById(R.id.txtPriceDesc1).setVisibility(choice == 0 || choice == 10 ? View.VISIBLE : View.GONE);
				if (dialogview.findViewById(R.id.txtPriceDesc2) != null)
					dialogview.findViewById(R.id.txtPriceDesc2).setVisibility(choice == 1 || choice == 11 ? View.VISIBLE : View.GONE);
				if (dialogview.findViewById(R.id.txtPriceDesc3) != null)
					dialogview.findViewById(R.id.txtPriceDesc3).setVisibility(choice == 2 ? View.VISIBLE : View.GONE);
				ImageView imgPreviewProduct = dialogview.findViewById(R.id.imgPreviewProduct);
				if (imgPreviewProduct != null) {
					switch (choice) {
						case 0: imgPreviewProduct.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.img_preview_g01)); break;
						case 1: imgPreviewProduct.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.img_preview_g02)); break;
						case 2: imgPreviewProduct.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.img_preview_g03)); break;
						case 10: imgPreviewProduct.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.img_preview01)); break;
						case 11: imgPreviewProduct.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.img_preview02)); break;
					}
				}
			}
		});
	}
	/**
	 * Builds a dialog from nLayout whose OK runs the listener's onComplete and dismisses only on
	 * true; Close and Cancel always dismiss. Product prices are filled after onPrepare.
	 */
	public void runPopup_templete(int nLayout, final OnRunPopupListener mOKListener) {
		Log.d(TAG, "runPopup_templete  nLayout :" + nLayout);

		AlertDialog.Builder builder = new AlertDialog.Builder(BKVideoBaseActivity.this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogview = inflater.inflate(nLayout, null);
		builder.setView(dialogview);
		final AlertDialog alertDialog = builder.create();

		// For the two purchase layouts a cash refresh runs first; the calling thread polls it
		// every 100 ms for at most 50 rounds, about 5 seconds.
		if (nLayout == R.layout.popup_buyghost2 || nLayout == R.layout.popup_buyghost_select3) {
			CheckCashTask checkCashTask = new CheckCashTask(BKVideoBaseActivity.this, null);
			checkCashTask.start();
			// wait up to 5 seconds for the cash check to finish
			try {
				for (int waiter = 0; waiter < 50; ++waiter) {
					if (checkCashTask.isAlive()) {
						Thread.sleep(100);
					}
					else {
						break;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		dialogview.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				alertDialog.dismiss();
			}
		});
		dialogview.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				alertDialog.dismiss();
			}
		});
		dialogview.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean ret = true;
				if (mOKListener != null)
					ret = mOKListener.onComplete(dialogview, alertDialog);
				if (ret)
					alertDialog.dismiss();
			}
		});
		if (mOKListener != null)
			mOKListener.onPrepare(dialogview, alertDialog);
		// Without product info the dialog shows with only what onPrepare set.
		if (MainActivity.mProductInfo != null) {
			TextView txtMyCash = (TextView) dialogview.findViewById(R.id.txtMyCash);
			if (txtMyCash != null) {
				txtMyCash.setText(String.format(getString(R.string.desc_mycash), MainActivity.mProductInfo.cash));
			}
			switch (nLayout) {
				// Option 11 shows the range of format-0 prices: cash 300, 500 and 800 give
				// "300~800 ". With no format-0 items the range reads "99999~0 ".
				case R.layout.popup_buyghost_select:
				case R.layout.popup_buyghost_select2: {
					BKRadioButton2 bkRadioButton2 = (BKRadioButton2) dialogview.findViewById(R.id.chkPrice11);
					if (bkRadioButton2 != null) {
						String name;
						int min_cash = 99999, max_cash = 0;
						int ncash;
						for (BKProductInfo.BKProductItem bkProductItem: MainActivity.mProductInfo.product2) {
							if (bkProductItem.req_format == 0) {
								ncash = bkProductItem.cash;
								min_cash = Math.min(ncash, min_cash);
								max_cash = Math.max(ncash, max_cash);
							}
						}
						name = String.format("%d~%d ", min_cash, max_cash) + getString(R.string.cash);
						bkRadioButton2.setTextColor(getColor(R.color.colorActionbarTitle), getColor(R.color.colorFocus));
						bkRadioButton2.setString("", getString(R.string.title_makeghost_pname_format0), name);
						bkRadioButton2.setVisibility(View.VISIBLE);
					}
					// Option 12 uses the first format-1 product; its name is set only for request
					// types 10 to 12.
					bkRadioButton2 = (BKRadioButton2) dialogview.findViewById(R.id.chkPrice12);
					if (bkRadioButton2 != null) {
						BKProductInfo.BKProductItem bkProductItem4Format1 = null;
						for (BKProductInfo.BKProductItem bkProductItem: MainActivity.mProductInfo.product2) {
							if (bkProductItem.req_format == 1) {
								bkProductItem4Format1 = bkProductItem;
								break;
							}
						}
						if (bkProductItem4Format1 != null) {
							String name0 = "";
							switch (bkProductItem4Format1.req_type) {
								case 10:
								case 11:
								case 12:
									name0 = getString(R.string.title_makeghost_pname_format1_type2);
									break;
							}
							bkRadioButton2.setTextColor(getColor(R.color.colorActionbarTitle), getColor(R.color.colorFocus));
							bkRadioButton2.setString("", name0, findCashString(bkProductItem4Format1.req_type, bkProductItem4Format1.req_format, bkProductItem4Format1.req_quality));
							bkRadioButton2.setVisibility(View.VISIBLE);
						}

					}
					switchDesc(dialogview, R.id.chkPrice11, 10);
					switchDesc(dialogview, R.id.chkPrice12, 11);
				}
				break;

				default: {
					RadioGroup radioGroup = (RadioGroup) dialogview.findViewById(R.id.chkPrice1);
					if (radioGroup != null) {
						// Locks the product info while ids are written and buttons are built from
						// it.
						synchronized (MainActivity.mProductInfo) {
							boolean first = true;
							int regid = 100;
							// Ids are given to every product in order before format 1 is skipped:
							// items [format 0, format 1, format 0] get 100, 101, 102 but buttons
							// only 100 and 102, whose switchDesc choices are 0 and 2.
							for (BKProductInfo.BKProductItem bkProductItem: MainActivity.mProductInfo.product2) {
								bkProductItem.id = regid++;
							}
							for (BKProductInfo.BKProductItem bkProductItem : MainActivity.mProductInfo.product2) {
								if (bkProductItem.req_format == 1)
									continue;
								BKRadioButton2 newButton = new BKRadioButton2(getBaseContext());
								newButton.setTextAppearance(R.style.txt_subscibe_radio_ghost);
								// Each radio button is 55 dp high with 3 dp above and below.
								int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55,
										getResources().getDisplayMetrics());
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
								layoutParams.weight = 1;
								layoutParams.bottomMargin = layoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
										getResources().getDisplayMetrics());
								newButton.setBackground(getDrawable(R.drawable.radio_subscribe3));
								newButton.setButtonDrawable(getDrawable(R.color.colorTransparent));
								// The first listed product starts checked.
								if (first) {
									first = false;
									newButton.setChecked(true);
								}
								String str = bkProductItem.cash.toString() + " " + getString(R.string.cash);
								// A product with coupons shows no price and puts the coupon count
								// in txtCash.
								if (bkProductItem.couponcount != null && bkProductItem.couponcount > 0) {
									str = "";
									txtMyCash = (TextView) dialogview.findViewById(R.id.txtMyCash);
									if (txtMyCash != null)
										txtMyCash.setText("");
									TextView textView = (TextView) dialogview.findViewById(R.id.txtCash);
									if (textView != null) {
										textView.setText(String.format(getString(R.string.desc_mycashcoupon), bkProductItem.couponcount));
									}
								}
								newButton.setTextColor(getColor(R.color.colorActionbarTitle), getColor(R.color.colorFocus));
								newButton.setString("", findItemName(bkProductItem), str);
								newButton.setId(bkProductItem.id);

								Log.d(TAG, "newButton reg_type(id) : " + bkProductItem.id);

								radioGroup.addView(newButton, layoutParams);

								switchDesc(dialogview, bkProductItem.id, bkProductItem.id - 100);
							}
						}
					}
				}

			}
		}

		alertDialog.show();
	}
	/**
	 * Every ghost step is posted through mHandler, so it runs after the current click or dialog
	 * callback has returned.
	 */
	public void sendMakeBIGImageStep(int step, int format, int type, int quality) {
		// message 20: make big image step
		Message msg = Message.obtain(mHandler, MSG_MAKE_GHOSTPOPUP, step, 0);
		Bundle bundle = new Bundle();
		bundle.putInt("req_format", format);
		bundle.putInt("req_type", type);
		bundle.putInt("req_quality", quality);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

    // Staged flow for making a big ghost file: crop, confirm, product choice, login check,
    // guide pages, naming and upload.
    // Members used here but declared elsewhere in the class:
    //   public void setPlayMode(int nPlayMode)
    //   public void runPopup_templete(int resId, OnRunPopupListener mOKListener)
    //   public void sendMakeBIGImageStep(int step, int nReqFormat, int nReqType, int nReqQuality)
    //   boolean isAvailItem(int nReqType)
    //   int findCash2(int nReqType, int nReqFormat, int nReqQuality)
    //   public void reqMakeGhost(int nReqFormat, int nReqType, int nReqQuality, String thumbPath, String name, String filePath, BKMultipartUtility.OnProgressListener mProgListener)


    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    // GHOST CREATE Functions

    public void runMakeBIGImageStep(int STEP, final int nReqFormat, final int nReqType, final int nReqQuality ){
        // Dispatches one step of ghost making: 0 choose kind, 1 crop, 2 confirm crop, 3 choose
        // product, 4 login and guide, 5 name and upload. Each step returns after queuing the next.
        Log.d(TAG,"runMakeBIGImageStep  STEP:"+STEP+", nReqType:"+nReqType);

        if( STEP==0 ){
            runPopup_templete(R.layout.popup_buyghost_select2, new OnRunPopupListener() {
                @Override
                public void onPrepare(final View mView, AlertDialog dialog) {}
                @Override
                public boolean onComplete( View mView, AlertDialog dialog) {
                    RadioGroup mChkPriceGroup = (RadioGroup)mView.findViewById(R.id.chkPrice1);
                    // Option 11 goes to cropping as format 0. Option 12 is refused for streams,
                    // otherwise it jumps to step 4 with the first format-1 product. With nothing
                    // checked the dialog just closes.
                    switch(mChkPriceGroup.getCheckedRadioButtonId()){
                        case R.id.chkPrice11: {
                            sendMakeBIGImageStep(1, 0, nReqType, nReqQuality);
                        }break;
                        case R.id.chkPrice12:{
                            if( bUsingStreamURL ){
                                mHandler.sendMessage(Message.obtain(mHandler, MSG_RESPONSE_MESSAGE, 2, 0));
                            }else{
                                for(BKProductInfo.BKProductItem item : MainActivity.mProductInfo.product2){
                                    if( item.req_format==1 ){
                                        sendMakeBIGImageStep(4, item.req_format, item.req_type, item.req_quality);
                                        break;
                                    }
                                }
                            }
                        }break;
                    }
                    return true;
                }
            });
            return;
        }


        if( STEP==1 ){
            final BKBaseDrawView mView = ((BKBaseDrawView)findViewById(R.id.layCropDrawView));
            // An empty crop view gets its rectangle 100 ms later, once the page has been laid out
            // and has a size.
            if( mView.getObjectSize()<1 ){
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.postDelayed(new Runnable(){  @Override
                public void run() {

                    mView.bUsingClip = true;
                    int nTempW = mView.getWidth();
                    int nTempH = mView.getHeight();
                    Log.d(TAG,"WEIGHT  :"+nTempW+", HEIGHT  :"+nTempH );

                    // 추가 객체 생성.
                    BKObjectItem cropItem = mView.addNewObject(0, BKObjectItem.BKOBJ_SHAPE_RECT);cropItem.nLockRate = 1;
                    // Later assignments on this line win: stroke width 2, stroke alpha 1, fill
                    // alpha 0, color 0xffa0a0a0.
                    cropItem.fShapeStokeAlpha = 1;cropItem.fShapeAlpha = 0.3f;cropItem.nShapeColor = 0x50000000;cropItem.fShapeWidth=2;cropItem.fShapeAlpha=0;cropItem.nShapeColor = 0xffa0a0a0;
                    // The crop square is the smallest of view width, view height and
                    // DEFAULT_CROP_SIZE, centred in the view.
                    int nMinSize = Math.min(mView.getWidth(), BKObjectItem.DEFAULT_CROP_SIZE);
                    int nCropSize = Math.min(mView.getHeight(), nMinSize);
                    cropItem.setRect(new Rect((mView.getWidth()-nCropSize)/2, (mView.getHeight()-nCropSize)/2, (mView.getWidth()+nCropSize)/2, (mView.getHeight()+nCropSize)/2));

                }}, 100);
            }

            setPlayMode(VIDEO_MODE_GHOSTMAKE);
            mPageCrop.setVisibility(View.VISIBLE);
            mPageCrop.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ));
            mPageCrop.findViewById(R.id.btnCropCancel).setOnClickListener(new View.OnClickListener() {@Override
                public void onClick(View v) {
                    mPageCrop.setVisibility(View.GONE);
                    setPlayMode(VIDEO_MODE_NORMAL);
                }
            });
            mPageCrop.findViewById(R.id.btnCropOk).setOnClickListener(new View.OnClickListener() {@Override
                public void onClick(View v) {
                    mPageCrop.setVisibility(View.GONE);
                    mVSurface.setCapture(new BKGLSurfaceViewCapturable.OnCaptureListener() {@Override
                        public void onComplete(Bitmap bitmap) {
                            BKObjectItem mObject = mView.getObject(0);
                            if (mObject != null) {

                                Rect rect = mObject.getCrop();
                                Log.d(TAG, "CROP BITMAP  mCapturedBitmap : " + bitmap.getByteCount() + ", " + bitmap.getWidth() + ", " + bitmap.getHeight());
                                Log.d(TAG, "CROP BITMAP : " + rect );

                                // The crop rectangle is clamped to the captured frame.
                                if( rect.left<0 ) rect.left = 0;
                                if( rect.right>bitmap.getWidth() ) rect.right = bitmap.getWidth();
                                if( rect.top<0 ) rect.top = 0;
                                if( rect.bottom>bitmap.getHeight() ) rect.bottom = bitmap.getHeight();


                                // Width and height are also capped at the frame size less 5: a
                                // 960-wide crop on a 1080-wide frame stays 960.
                                Bitmap bit = Bitmap.createBitmap(bitmap,
                                        rect.left, rect.top,
                                        Math.min(bitmap.getWidth()-5, rect.width()),
                                        Math.min(bitmap.getHeight()-5, rect.height()));
                                g_mCropBit = bit;
                                String filename = BKTools.getPrivatePath(getApplicationContext()) + "/croptemp.jpg";
                                boolean bitmap_ret = BKTools.saveBitmap(g_mCropBit, filename);
                                Log.d(TAG, "CROP BITMAP  filename : " + filename+",  strFileTitle:"+strFileTitle+", bitmap:"+bitmap_ret );
                                // The mode change goes through mHandler so it runs on the main
                                // looper.
                                mHandler.sendMessage(Message.obtain(mHandler, MSG_SET_PLAYMODE, VIDEO_MODE_NORMAL, 0));

                                // Step 2 is sent with format, type and quality 0, so later steps
                                // start from format 0 unless a product choice changes it.
                                sendMakeBIGImageStep(2, 0, 0, 0);

                            }

                        }
                        public void onError(int errorCode){ setPlayMode(VIDEO_MODE_NORMAL); }

                    });

                }
            });


            // Guide 07 is shown on top of the crop page unless never-show was chosen; its close
            // only hides it.
            if( MainActivity.getPref("nevershow_guide07", 0) ==0 ){
                mPageGuide07.findViewById(R.id.btnCloseGuide).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                    mPageGuide07.setVisibility(View.GONE);
                }});
                mPageGuide07.setVisibility(View.VISIBLE);
            }
            return ;
        }


        if( STEP==2 ){
            runPopup_templete(R.layout.popup_cropimage_confirm, new OnRunPopupListener() {
                @Override
                public void onPrepare(final View mView, final AlertDialog dialog) {

                    ((ImageView) mView.findViewById(R.id.imgThumbs)).setImageBitmap(g_mCropBit);
                    // Retry closes the confirmation and returns to cropping with the same format
                    // and quality.
                    mView.findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        dialog.dismiss();
                        sendMakeBIGImageStep(1, nReqFormat, 0, nReqQuality);
                    }});
                }
                @Override
                public boolean onComplete(View mView, AlertDialog dialog) {
                    sendMakeBIGImageStep(3, nReqFormat, 0, nReqQuality);
                    return true;
                }
            });
            return ;
        }


        if( STEP==3 ) {
            runPopup_templete(R.layout.popup_buyghost2, new OnRunPopupListener() {
                @Override
                public void onPrepare(final View mView, AlertDialog dialog) {}
                @Override
                public boolean onComplete(View mView, AlertDialog dialog) {
                    // Finds the product whose id, set in runPopup_templete, equals the checked
                    // button; with no match nothing is sent and the dialog closes.
                    RadioGroup mChkPriceGroup = (RadioGroup) mView.findViewById(R.id.chkPrice1);
                    int nIndex = mChkPriceGroup.getCheckedRadioButtonId();
                    BKProductInfo.BKProductItem item = null;
                    for (BKProductInfo.BKProductItem item2 : MainActivity.mProductInfo.product2) {
                        if (item2.id == nIndex) {  item = item2;  }
                    }
                    if (item != null) {
                        Log.d(TAG, "runPopup_templete  SELECT reqtype:" + item.req_type);
                        sendMakeBIGImageStep(4, item.req_format, item.req_type, item.req_quality);
                    }
                    return true;
                }
            });
            return ;
        }

        if( STEP==4 ) {
            String user_id = MainActivity.getPrefString("user_id");
            // Without a stored user id the flow stops; the positive button closes the player and
            // asks MainActivity to open the login shortcut.
            if (user_id == null || user_id.length() < 1) {
                BKTools.AlertConfirmPopup(this, getString(R.string.error_needtologinfirst), new DialogInterface.OnClickListener() {@Override
                public void onClick(DialogInterface dialogInterface, int ok_cancel) {
                    if (DialogInterface.BUTTON_POSITIVE == ok_cancel) {
                        finish();
                        MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 603, 0, 0, "shortcut://11"));
                    }
                }});
                return ;
            }

            // Format 1 shows guide 09 for request type 13 and guide 08 otherwise, and continues to
            // step 5 only when that guide is closed; with never-show already set it continues at
            // once.
            if( nReqFormat == 1 ){
                final FrameLayout mPageGuide08 = nReqType==13 ? this.mPageGuide09 : this.mPageGuide08;
                final String strNeverKey = nReqType==13 ? "nevershow_guide09" : "nevershow_guide08";
                if( MainActivity.getPref(strNeverKey, 0) ==0 ){
                    mPageGuide08.findViewById(R.id.btnCloseGuide).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                        mPageGuide08.setVisibility(View.GONE);
                        sendMakeBIGImageStep(5, nReqFormat, nReqType, nReqQuality);
                    }});
                    mPageGuide08.findViewById(R.id.btnCloseNeverShow).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                        mPageGuide08.setVisibility(View.GONE);
                        MainActivity.setPref(strNeverKey, 1);
                        sendMakeBIGImageStep(5, nReqFormat, nReqType, nReqQuality);
                    }});
                    mPageGuide08.setVisibility(View.VISIBLE);
                }else{
                    sendMakeBIGImageStep(5, nReqFormat, nReqType, nReqQuality);
                }
            }else{
                sendMakeBIGImageStep(5, nReqFormat, nReqType, nReqQuality);
            }
            return ;
        }



        // A negative request type ends the flow here.
        if( STEP==5 && nReqType>=0 ) {

            if( nReqFormat==1 ){
                File mFile = new File(strFileURLMain);
                long filesize = mFile.length();
                // Format-1 source files over 500 MiB (524,288,000 bytes) are refused.
                if( filesize>1024*1024*500 ){
                    mHandler.sendEmptyMessage(MSG_TOOBIG_UPLOADSIZE);
                    return ;
                }
            }

            // A coupon makes findCash2 return 0, so such a product always passes the cash check.
            int need_cash = findCash2(nReqType, nReqFormat, nReqQuality);
            if( MainActivity.mProductInfo==null || MainActivity.mProductInfo.cash < need_cash ){
                mHandler.sendEmptyMessage(MSG_NEEDS_CASH);
                return ;
            }

            // The product must be marked available in either product list.
            if( !isAvailItem(nReqType) ){
                mHandler.sendMessage(Message.obtain(mHandler, MSG_CUSTOM_ALARM, 0, 0, getString(R.string.notice_notavailable_service)));
                return ;
            }


            runPopup_templete(R.layout.popup_buyghost_name, new OnRunPopupListener() {
                @Override
                public void onPrepare(final View mView, AlertDialog dialog) {

                    // Request type 13 uses its own title and description.
                    if( nReqType==13 ){
                        TextView mText = (TextView)mView.findViewById(R.id.txtTitle);
                        if( mText!=null ) mText.setText( getString(R.string.title_bigfilemake3) );

                        mText = (TextView)mView.findViewById(R.id.txtDesc);
                        if( mText!=null ) mText.setText( getString(R.string.desc_uploadghost_name3) );
                    }

                    EditText mEtxtName = (EditText)mView.findViewById(R.id.txtGhostName);
                    if( mEtxtName!=null ) {
                        // The keyboard is shown and the name field starts with the source file's
                        // title.
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        mEtxtName.setText(BKTools.getOnlyFiletitle(strFileURLMain));
                        mEtxtName.requestFocusFromTouch();
                    }
                }
                @Override
                public boolean onComplete(View mView, AlertDialog dialog) {
                    String name = strFileTitle;
                    EditText mEtxtName = (EditText)mView.findViewById(R.id.txtGhostName);
                    if( mEtxtName!=null ){
                        name = mEtxtName.getText().toString();
                        // An empty name keeps the dialog open by returning false and puts the file
                        // title back.
                        if( name ==null || name.length()<1 ){
                            Toast.makeText(BKVideoBaseActivity.this, getString(R.string.desc_uploadghost_name), Toast.LENGTH_SHORT).show();
                            mEtxtName.setText(BKTools.getOnlyFiletitle(strFileURLMain));
                            mEtxtName.requestFocusFromTouch();
                            return false;
                        }
                    }


                    final String name2 = name;
                    LayoutInflater mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                    View mProgressView =  mInflater.inflate(R.layout.popup_progress, null);
                    final TextView mTxtUploading = (TextView)mProgressView.findViewById(R.id.txtDownloadDesc);
                    final SeekBar mSeekbar = (SeekBar)mProgressView.findViewById(R.id.mProgress);
                    final AdView mAdView = (AdView)mProgressView.findViewById(R.id.adView);
                    MainActivity.bannerLoad(mAdView);

                    if( MainActivity.isPurchaseReg(ITEM_PREG_NOFILEINFOAD) ) mAdView.setVisibility(View.GONE);

                    // Built on the foreground activity and not cancelable, so it stays up until
                    // the upload's onClose dismisses it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mForgroundActivity);
                    builder.setView(mProgressView);
                    builder.setTitle(getString(R.string.title_uploading));
                    builder.setCancelable(false);
                    final AlertDialog mDialog = builder.create();
                    final Handler progressHandler = new Handler(Looper.getMainLooper());
                    mDialog.show();

                    // The wait, repacking and upload run off the main thread. SeekBar updates are
                    // posted to the main looper through progressHandler.
                    Thread mThrd = new Thread() { @Override public void run() {

                        int waittime = MainActivity.mDeviceInfo.ghost_download_waittime;
                        File mFile = new File(strFileURLMain);
                        // Format-1 files above 15 MiB (15,728,640 bytes) skip the wait.
                        if( nReqFormat==1 && mFile.length()>1024*1024*15 ) waittime = 0;
                        Log.d(TAG," UPload file size :"+mFile.length()+", "+waittime );


                        // The wait runs 90 steps of waittime x 10 ms, filling the bar to 890 of
                        // 1000: waittime 20 waits 18 s.
                        if( waittime>0  ) {
                            mSeekbar.setMax(1000);
                            for (int j = 0; j < 90; j++) {
                                try {
                                    Thread.sleep(waittime*10);
                                    final int prog_value = j*10;
                                    progressHandler.post(new Runnable() { @Override public void run() {
                                        mSeekbar.setProgress(prog_value);
                                    }});
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }else{
                            mSeekbar.setMax(1000);
                        }


                        String upload_file = strFileURLMain;
                        final String upload_thumb = BKTools.getPrivatePath(getApplicationContext()) + "/croptemp.jpg";

                        if( nReqFormat==1 ) {
                            BKCore mCore = new BKCore();
                            String deviceID = BKTools.getAndroidID(MainActivity.g_main);
                            String enctype = deviceID;
                            // Encryption type 0, or any streaming source, is rejected with
                            // MSG_RESPONSE_MESSAGE arg1 1. Type 1 uploads the file as is; every
                            // other type gets a key and is repacked into "repacktemp" with the
                            // source extension.
                            int nEncType = mCore.checkEncType(strFileURLMain, deviceID);
                            if (bUsingStreamURL) nEncType = 0;  // streaming URLs are always handled as type 0

                            Log.d(TAG, " checkEncType  " + strFileURLMain + " => TYPE:" + nEncType);
                            if (nEncType == 0) {
                                mDialog.dismiss();
                                mHandler.sendMessage(Message.obtain(mHandler, MSG_RESPONSE_MESSAGE, 1, nReqType, null));
                                return;
                            } else if (nEncType == 1) {
                                enctype = "";
                            } else if (nEncType == 2) {
                                enctype = "AES_KEY_PLACEHOLDER";
                            } else if (nEncType == 4) {
                                enctype = "PRO" + deviceID;
                            }

                            if (enctype != null && enctype.length() > 0) {
                                upload_file = BKTools.getPrivatePath(getApplicationContext()) + "/repacktemp." + BKTools.getOnlyFileext(strFileURLMain);
                                Log.d(TAG, " repacking  " + strFileURLMain + " => " + upload_file);
                                mCore.repacking(strFileURLMain, upload_file, enctype, "");
                            }

                            // For format 1 the thumbnail file is overwritten with a frame from the
                            // file to upload.
                            Bitmap bit_tb = ThumbnailUtils.createVideoThumbnail(upload_file, MediaStore.Video.Thumbnails.MINI_KIND);
                            BKTools.saveBitmap(bit_tb, upload_thumb);
                        }


                        final int waittime2 = waittime;
                        reqMakeGhost(nReqFormat, nReqType, nReqQuality, upload_thumb, name2, upload_file, new BKMultipartUtility.OnProgressListener() {
                            @Override
                            public void onProg(String msg, long sf, long st) {
                                // After a wait the upload fills the last 100 units (900 to 1000);
                                // without one it fills the whole bar: half sent gives 500.
                                if (waittime2 > 0) {
                                    final int percent = (int) ((float) sf / st * 100) + 900;
                                    progressHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mSeekbar.setProgress(percent);
                                        }
                                    });
                                } else {
                                    final int percent = (int) ((float) sf / st * 1000);
                                    progressHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mSeekbar.setProgress(percent);
                                        }
                                    });
                                }
                            }
                            @Override
                            public void onClose(int result, String msg){
                                mDialog.dismiss();
                                // A non-zero result also sends the log file to the error-log
                                // address from the device info.
                                if( result!=0 ) BKTools.sendLogfileUpload(MainActivity.mForgroundActivity, MainActivity.mDeviceInfo.uses_errorlogurl, "uploadfail");
                                mHandler.sendMessage(Message.obtain(mHandler, MSG_RESPONSE_MESSAGE2, result, 0, new BKGhostReq(nReqFormat, nReqType, nReqQuality) )); // 완료.
                            }
                        });
                    }};
                    mThrd.start();

                    return true;
                }
            });

            return ;
        }


    }


    ////////////////////////////////////////////////////////////////////////////////////
    /// 고스트 만들기..
    ////////////////////////////////////////////////////////////////////////////////////


    public void runMakeBIGImage()
    {


        // Without a stored user id the same login prompt as the tracer is shown and nothing else
        // happens.
        if ( MainActivity.getPrefString("user_id")==null ||  MainActivity.getPrefString("user_id").length()<1) {

            BKTools.AlertConfirmPopup(this, getString(R.string.error_needtologinfirst), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (DialogInterface.BUTTON_POSITIVE == which) {

                        finish();

                        MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 603, 0, 0, "shortcut://11"));
                    }
                }
            });

            return;

        }


        // Starts a cash refresh but does not wait for it; runPopup_templete waits for its own
        // refresh later.
        new CheckCashTask(getBaseContext(),null).start();


        //check product
        if (MainActivity.mProductInfo == null || MainActivity.mProductInfo.product2==null) {
            Log.d(TAG,"runMakeBIGImage  fail  (MainActivity.mProductInfo.product2 is null)");
            return;
        }

        // With any format-1 product the flow starts at the kind choice (step 0); otherwise it goes
        // straight to cropping.
        if ( isExistSquenceItem() == true )
            sendMakeBIGImageStep(0, 0, 0, 0);
        else {
            sendMakeBIGImageStep(1, 0, 0, 0);
        }


    }

    boolean  isExistSquenceItem()
    {
        // Checked before and inside the lock; the lock is taken on the product info object read at
        // that moment.
        if (MainActivity.mProductInfo == null || MainActivity.mProductInfo.product2 == null)
            return  false;

        synchronized (MainActivity.mProductInfo) {
            if (MainActivity.mProductInfo == null || MainActivity.mProductInfo.product2 == null) { //default
                return false;
            }

            for (BKProductInfo.BKProductItem item : MainActivity.mProductInfo.product2) {
                if (item.req_format == 1) {
                    return  true;
                }
            }
        }

        return false;
    }

    /**
     * Looks in product2 first, then sproduct, for the request type with available above 0; a null
     * entry in sproduct ends the search with false.
     */
    boolean  isAvailItem(int type)
    {
        synchronized (MainActivity.mProductInfo) {
            if (MainActivity.mProductInfo == null || MainActivity.mProductInfo.product2 == null) {
            }
            else {
                for (BKProductInfo.BKProductItem item : MainActivity.mProductInfo.product2) {
                    Log.d(TAG,"item req:"+item.req_type+", cash:"+item.cash+",  reqtype:"+type);

                    if ( item.req_type == type && item.available > 0 ) {

                        return true;
                    }
                }
            }

            if (MainActivity.mProductInfo == null || MainActivity.mProductInfo.sproduct == null) { //default
                return false;
            }

            for (BKProductInfo.BKProductItem item : MainActivity.mProductInfo.sproduct) {
                if (item == null)
                    return false;

                Log.d(TAG,"item req (sproduct):"+item.req_type+", cash:"+item.cash+",  reqtype:"+type);
                if ( item.req_type == type && item.available > 0 )
                    return true;
            }
        }

        return false;
    }

    String  findCashString(int type1 , int type2, int type3) {

        // Positive cash shows "N cash", 0 shows the no-cash text, and a negative value gives "".
        int nCash = findCash(type1, type2, type3);

        String strCash = "";

        if (nCash>0) {
            strCash = "" + nCash + " " + getString(R.string.cash);
        }
        else
        if (nCash==0) {
            strCash = getString(R.string.nocash);
        }
        else {
            strCash = "";
        }


        return strCash;
    }

    String  findItemName(BKProductInfo.BKProductItem item) {
        String strName = "";

        // Format 1 uses one name for types 10, 11 and 12; format 0 has one name per type; anything
        // else returns "".
        if (item.req_format==1) {
            switch (item.req_type) {
                case 12:
                    strName = getString(R.string.title_makeghost_pname_format1_type2);
                    break;
                case 11:
                    strName = getString(R.string.title_makeghost_pname_format1_type2);
                    break;
                case 10:
                    strName = getString(R.string.title_makeghost_pname_format1_type2);
                    break;
            }
        }
        else
        if (item.req_format==0) {
            switch (item.req_type) {
                case 12:
                    strName = getString(R.string.title_makeghost_pname_format0_type2);
                    break;
                case 11:
                    strName = getString(R.string.title_makeghost_pname_format0_type1);
                    break;
                case 10:
                    strName = getString(R.string.title_makeghost_pname_format0_type0);
                    break;
            }
        }

        return strName;
    }

    BKProductInfo.BKProductItem  findProduct( int type1 ) {
        return null;
    }

    /**
     * Matches type, format and quality exactly, first in product2 and then in sproduct. A match
     * with coupons costs 0, no match costs 0, and a null entry ends that list's search.
     */
    int  findCash2( int type1 , int type2, int type3)
    {
        synchronized (MainActivity.mProductInfo) {
            if (MainActivity.mProductInfo == null || MainActivity.mProductInfo.product2 == null) { //default
            } else {
                for (BKProductInfo.BKProductItem item : MainActivity.mProductInfo.product2) {
                    if (item == null)
                        break;

                    Log.d(TAG, "item req:" + item.req_type + ", cash:" + item.cash);
                    if (item.req_type == type1 && item.req_format == type2 && item.req_quality==type3)
                    {
                        if  (item.couponcount!=null && item.couponcount>0) {
                            return 0;
                        }

                        return item.cash;

                    }
                }
            }

            if (MainActivity.mProductInfo == null || MainActivity.mProductInfo.sproduct == null) { //default
                return 0;
            }

            for (BKProductInfo.BKProductItem item : MainActivity.mProductInfo.sproduct) {
                if (item == null)
                    return 0;

                Log.d(TAG, "item req:" + item.req_type + ", cash:" + item.cash);
                if (item.req_type == type1 && item.req_format == type2 && item.req_quality==type3) {
                    if  (item.couponcount!=null && item.couponcount>0) {
                        return 0;
                    }

                    return item.cash;
                }
            }
        }

        return 0;
    }


    /**
     * Same lookup as findCash2 without the coupon rule, used for the price labels.
     */
    int  findCash( int type1 , int type2, int type3)
    {
        synchronized (MainActivity.mProductInfo) {
            Log.d(TAG,"item req   :"+type1 + MainActivity.mProductInfo + MainActivity.mProductInfo.product2);

            if (MainActivity.mProductInfo == null || MainActivity.mProductInfo.product2 == null) { //default
            }
            else
            for (BKProductInfo.BKProductItem item : MainActivity.mProductInfo.product2) {
                if (item == null)
                    break;

                Log.d(TAG,"item req:"+item.req_type+", cash:"+item.cash);
                if ( item.req_type == type1 && item.req_format==type2 && item.req_quality==type3) {
                    return item.cash;
                }
            }

            if (MainActivity.mProductInfo == null || MainActivity.mProductInfo.sproduct == null) { //default
            }
            else
            for (BKProductInfo.BKProductItem item : MainActivity.mProductInfo.sproduct) {
                if (item == null)
                    return 0;

                Log.d(TAG,"item req:"+item.req_type+", cash:"+item.cash);
                if ( item.req_type == type1 && item.req_format==type2 && item.req_quality==type3)
                    return item.cash;
            }
        }

        return 0;
    }

    // One request queue, made at the first upload, serves every upload of this screen and stops
    // with it.
    RequestQueue mRequestQueue = null;

    /**
     * Starts an asynchronous multipart upload with Volley. The result comes only through
     * mProgListener.onClose: the server's "return" and "retDesc" values on success, or (-1, "") on
     * a network error or a reply that is not JSON.
     */
    public void reqMakeGhost(int req_format, int req_type, int req_quality, String strImageFullname, String strOutFilename, String strVideoFullname, final BKMultipartUtility.OnProgressListener mProgListener)
    {
        // Server address comes from the device info; the parameters are wrapped into one signed
        // "authinfo" field.
        String targetUrl = MainActivity.mDeviceInfo.ghost_upload_url;

        Log.d(TAG,"reqMakeGhost url:" + targetUrl);

        SimpleMultiPartRequest mult = new SimpleMultiPartRequest(Request.Method.POST, targetUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "onResponse :" + response);
                        // Responses are decoded with makeAuthResult before JSON parsing.
                        Log.d(TAG, "onResponse (dec) :" + BKTools.makeAuthResult(response));

                        // If the decoded response is not valid JSON, onClose runs with code -1
                        // and an empty description, as for a network error.
                        int returnCode = 0;
                        String retDesc = "";
                        try {
                            JSONObject jsonObject = new JSONObject(BKTools.makeAuthResult(response));

                            returnCode = BKTools.getJSONInt(jsonObject, "return");
                            retDesc = BKTools.getJSONString(jsonObject, "retDesc");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            returnCode = -1;
                        }

                        if (mProgListener != null)
                            mProgListener.onClose(returnCode, retDesc);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "onErrorResponse :" + error);

                        if (mProgListener != null)
                            mProgListener.onClose(-1, "");

                    }
                });

        Map<String, String> mapParams = new HashMap<>();


        mapParams.put("req_format", Integer.toString(req_format));
        mapParams.put("req_type", Integer.toString(req_type));
        mapParams.put("req_quality", Integer.toString(req_quality));


        try {
            // The name is URL-encoded as UTF-8; if the encoding throws, the filename parameter is
            // left out.
            mapParams.put("filename", URLEncoder.encode(strOutFilename,"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        mapParams.put("subscribe", MainActivity.getPrefString("subscribeid_last"));

        String strParam = BKURLTools.makeAuthInfo(BKVideoBaseActivity.this, mapParams);

        String strAuthInfo = BKTools.makeAuthString(getBaseContext(), strParam);


        Log.d(TAG, "CROP BITMAP  param:" + strParam);
        Log.d(TAG, "CROP BITMAP  authinfo:" + strAuthInfo);

        mult.addStringParam("authinfo", strAuthInfo);

        // The image is added whenever a path is given; the video only for format 1.
        if (strImageFullname != null) {
            mult.addFile("image", strImageFullname);

            Log.d(TAG, "CROP BITMAP  addFile image:" + strImageFullname);
        }
        // the video file is only sent for format 1
        if (strVideoFullname != null && req_format == 1) {
            mult.addFile("video", strVideoFullname);

            Log.d(TAG, "CROP BITMAP  addFile video:" + strVideoFullname);
        }



        mult.setOnProgressListener(new Response.ProgressListener() {
            @Override
            public void onProgress(long transferredBytes, long totalSize) {
                Log.d(TAG, "onProgress :" + transferredBytes + ", " + totalSize);

                if (mProgListener != null)
                    mProgListener.onProg(null, transferredBytes, totalSize);
            }
        });

        // Fixed streaming mode sends the body with a known length instead of buffering it.
        mult.setFixedStreamingMode(true);


        // The queue is made on first use and stopped in onDestroy.
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(BKVideoBaseActivity.this);
        mRequestQueue.add(mult);


    }


    /**
     * Uploads synchronously and returns the server's return code, or -1 on an IOException. It
     * blocks the calling thread until finish() returns the response lines.
     */
    public int reqMakeGhost_old(int req_format, int req_type, int req_quality, String strImageFullname, String strOutFilename, String strVideoFullname, BKMultipartUtility.OnProgressListener mProgListener)
    {

        int returnCode = 0;

        String targetUrl = MainActivity.mDeviceInfo.ghost_upload_url;

        Log.d(TAG,"reqMakeGhost  req_type:"+req_type+"  start :" + targetUrl);

        try {


            File uploadgif = null;
            File uploadimage = null;

            if (strImageFullname!=null)
                uploadimage = new File(strImageFullname);
            if (strVideoFullname!=null)
                uploadgif = new File(strVideoFullname);


            // The declared length is the sum of both files' sizes, with 0 for a missing file.
            BKMultipartUtility multipart = new BKMultipartUtility(targetUrl, "UTF-8",
                    (uploadimage != null ? uploadimage.length() : 0) + (uploadgif != null ? uploadgif.length() : 0));



            multipart.addHeaderField("User-Agent", "CodeJava");
            multipart.addHeaderField("Test-Header", "Header-Value");

            Log.d(TAG,"CROP BITMAP  filename:"+strOutFilename);

            Map<String, String> mapParams = new HashMap<>();


            mapParams.put("req_format", Integer.toString(req_format));
            mapParams.put("req_type", Integer.toString(req_type));
            mapParams.put("req_quality", Integer.toString(req_quality));


            mapParams.put("filename", URLEncoder.encode(strOutFilename,"UTF-8"));


            String strParam = BKURLTools.makeAuthInfo(BKVideoBaseActivity.this, mapParams);

            String strAuthInfo = BKTools.makeAuthString(getBaseContext(), strParam);


            Log.d(TAG,"CROP BITMAP  param:"+ strParam);
            Log.d(TAG,"CROP BITMAP  authinfo:"+ strAuthInfo);




            multipart.addFormField("authinfo", strAuthInfo);



            Log.d(TAG,"reqMakeGhost  1:"+strImageFullname + ",  2:"+ strVideoFullname);

            // Parts by request type: 0 to 2 send the image, 3 sends image and video, other types
            // send both for format 1 and only the image for format 0; a file that does not exist
            // is left out.
            if (req_type==0 || req_type==1 || req_type==2)
            {
                if (uploadimage != null && uploadimage.exists())
                    multipart.addFilePart("image", uploadimage, null);
            }
            else
            if (req_type == 3) {
                if (uploadimage != null && uploadimage.exists())
                    multipart.addFilePart("image", uploadimage, null);

                if (uploadgif != null && uploadgif.exists())
                    multipart.addFilePart("video", uploadgif, mProgListener);

            }
            else {
                if (req_format== 1) {
                    if (uploadimage != null && uploadimage.exists())
                        multipart.addFilePart("image", uploadimage, null);

                    if (uploadgif != null && uploadgif.exists())
                        multipart.addFilePart("video", uploadgif, mProgListener);
                }

                if (req_format== 0) {
                    if (uploadimage != null && uploadimage.exists())
                        multipart.addFilePart("image", uploadimage, null);
                }
            }


            Log.d(TAG,"reqMakeGhost  2 file upload complete ");

            List<String> response = multipart.finish();

            for (String line : response) {
                Log.d(TAG,"reqMakeGhost  response:"+line);
            }


            // Each line is parsed; a later line's code overwrites an earlier one, and lines that
            // fail to parse leave the previous code.
            for (String line : response) {
                try {
                    JSONObject jsonObject = new JSONObject(BKTools.makeAuthResult(line));
                    returnCode = BKTools.getJSONInt(jsonObject, "return");
                    BKTools.getJSONString(jsonObject, "retDesc");


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            Log.d(TAG,"reqMakeGhost  req_type:"+req_type+"  complete");


        } catch (IOException ex) {
            Log.d(TAG,"reqMakeGhost  error  IOException :" + ex.getMessage());
            System.err.println(ex);
            returnCode = -1;
        }




        return returnCode;
    }
///////////////////////////////////////////////////////////////////////////////////////////////////

    void onGestureTapup(final MotionEvent e, final boolean bLongClick)
    {

    }


    /**
     * Called by initVideoView after the jog panel and banner are set up and before the ghost
     * layout is added.
     */
    public void initLayout()
    {

    }



    /**
     * Called on the main thread by mHandler with 0 after runPlayer succeeds and -10 after it
     * fails.
     */
    public void onRunPlayer(final int nMode)
    {

    }
}
