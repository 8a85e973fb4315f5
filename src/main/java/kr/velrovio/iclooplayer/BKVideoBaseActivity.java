package kr.velrovio.iclooplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKARenderAL;
import kr.velrovio.core.BKCore;
import kr.velrovio.core.BKSwingTrace;
import kr.velrovio.core.BKVRenderGL;
import kr.velrovio.tools.BKTools;
import kr.velrovio.tools.OnBKTouchListener;

public class BKVideoBaseActivity extends BKBillingActivity
{
    ///////////////////////////////////////////////////////////////////////////////////////
    // local variables definitions

    public static BKVideoBaseActivity pMain = null;

    ///////////////////////////////////////////////////////////////////////////////////////
    // local variables definitions
    public static  boolean USING_RENDERER_SYNCMOVE = true;              // PTS가 Setting Thread 에서 이루어 지는것을 Renderer로 넘김.

    /**
     * Compensates for recording speeds that differ between phone models.
     */
    public static final boolean USING_FIXED_RECORD_RATE = true;         // phonemodel 에 따라 녹화되는 속도가 틀린것을 보정함.

    public static final boolean USING_SURFACE_ROTATE = true;            // Surface가 회전 하는 모드를 적용함.

    public static final boolean USING_OPENFOLDER = false;

    public static final boolean USING_BKSWINGTRACE = true;

    /**
     * Playback data rotated by 90 or 180 that came from another device as a file only is treated
     * as recorded data and rotated.
     */
    public static final boolean USING_MEDIA_ROTATE_CORRECTION = true;   // 재생 데이타가 90이나 180으로 다른 단말에서 파일만 주입되었을때 녹화된 데이타라고 판단하고 회전 처리함.

    public static boolean USING_NEWBIGFILELIST = true;

    ///////////////////////////////////////////////////////////////////////////////////////

    public static final float SPEED_INTERVAL = 0.1f;

    /**
     * Mode values used by nPlayMode.
     */
    public static final int VIDEO_MODE_NORMAL = 0;

    public static final int VIDEO_MODE_SWINGTRACE_SETTINGS = 3;
    public static final int VIDEO_MODE_SECTION_SETTINGS = 4;
    public static final int VIDEO_MODE_SECTION_PLAYING = 5;
    public static final int VIDEO_MODE_GHOST = 6;
    public static final int VIDEO_MODE_GHOSTMAKE = 7;

    /**
     * Media control codes. Their values overlap the text info codes below, so each code means
     * something only to the handler it is sent to.
     */
    public static final int MSG_START_MEDIA_FAIL = 0;
    public static final int MSG_START_MEDIA = 1;
    public static final int MSG_START_MEDIA_OK = 2;
    public static final int MSG_STOP_MEDIA = 3;

    /**
     * Codes handled by mHandlerTextInfo. Value 1 is also MSG_START_MEDIA, so a message must go to
     * the right handler.
     */
    public static final int MSG_UPDATE_TEXTINFO = 1;
    public static final int MSG_HIDE_TEXTINFO = 2;
    public static final int MSG_TOAST_TEXT = 3;
    public static final int MSG_POPUP_TEXT = 4;
    public static final int MSG_FORCE_STOP_RECORD = 5;
    public static final int MSG_POPUP_FILEPROPERTY = 6;

    public static boolean brunPoseTracer = false;
    static BKSwingTrace mBKSwingTrace = null;
    /**
     * Holds six sample rate entries, indexes 0 to 5.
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
    public String			strFileURLSub = "";

    /// 파일 이름 아님.
    public String    		strFileTitle = "";

    /**
     * Marks the source as a stream URL rather than a local file; bProcessedURLParse records
     * whether that URL has been parsed yet.
     */
    public boolean			bUsingStreamURL = false;
    public boolean			bProcessedURLParse = false;

    //드로우뷰 이벤트 리스너
    OnBKTouchListener mBKTouchListener       = null;
    View.OnClickListener mBKClickListen      = null;

    /**
     * Every view starts in normal playback mode.
     */
    int nPlayMode = VIDEO_MODE_NORMAL;

    // Download Cotents가 있으면 다운로드 다이얼로그를 드로잉 때려야 됨.
    boolean bIsDownloadContents = false;

    BKDrawView mDrawLayerView = null;
    BKBaseDrawView mSwingDrawLayerView = null;
    FrameLayout mPageCrop = null;
    BKColorView mColorView = null;
    BKBookmarkView mBookmarkView = null;
    FrameLayout mPageGuide = null;
    FrameLayout mPageGuide02 = null;
    FrameLayout mPageGuide04 = null;
    FrameLayout mPageGuide05 = null;
    FrameLayout mPageGuide07 = null;
    FrameLayout mPageGuide08 = null;
    FrameLayout mPageGuide09 = null;

    View					viewInfoview = null;
    View					viewRecinfoview = null;

    // 텍스트 정보 오버레이 및 알림 메시지 처리
    public Handler mHandlerTextInfo = new Handler(Looper.getMainLooper())
    {
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                // Overlay Message 표시 필요.
                case MSG_UPDATE_TEXTINFO:
                {
                    // Cancels any pending hide first, so repeated updates (for example while
                    // dragging brightness) keep the overlay up until one second after the last
                    // one.
                    mHandlerTextInfo.removeMessages(MSG_HIDE_TEXTINFO);

                    // arg1 chooses the icon: 1 shows the brightness icon, 2 shows the volume icon,
                    // and any other value hides both.
                    final int nTextType = msg.arg1;
                    final String strLastInfotxt = (String)msg.obj;

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            {
                                // viewInfoview must be inflated before this message is sent, or
                                // the lookup here fails.
                                TextView pText = (TextView) viewInfoview.findViewById(R.id.txt_info);
                                pText.setText(strLastInfotxt);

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

                                // Alpha is reset to 1 because a hide that is already running may
                                // have faded the view out.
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
                    // This only fires when no newer MSG_UPDATE_TEXTINFO has cancelled it.
                    showControl(viewInfoview, false);
                }
                break;

                case MSG_TOAST_TEXT:
                {
                    String txt = (String)msg.obj;
                    // obj must be a String; any other type fails the cast.
                    Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_SHORT).show();
                }
                break;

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

                case MSG_FORCE_STOP_RECORD:
                {
                    // Recording is stopped before the notice is built, so the recording stops even
                    // when no notice is shown.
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
                                // The check box is read only when OK is pressed; closing the
                                // dialog another way leaves the setting unchanged.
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

                case MSG_POPUP_FILEPROPERTY:
                {
                    BKTools.BKMetaData metadata = (BKTools.BKMetaData)msg.obj;
                    // A null payload is ignored and shows no popup.
                    if(metadata != null)
                        popupFileproperty(metadata);
                }
                break;
            }
        }
    };

    /**
     * Stays 0 until it is set, so any size worked out from it before then is 0.
     */
    private float density = 0;

    // 쓰레드로 디버그 문자열을 업데이트 시켜 준다.
    Handler mThreadDebuginfo = null;
    /**
     * Reposts itself every 500 ms until it is removed from mThreadDebuginfo. mThreadDebuginfo must
     * be set before the first post, and the layout must contain txtDebugInfo.
     */
    Runnable updateTimerThread = new Runnable()
    {
        public void run()
        {
            TextView pTextView = ((TextView)BKVideoBaseActivity.this.findViewById(R.id.txtDebugInfo));

            // Shows the state of the first core, index 0, only.
            pTextView.setText(makeDebugInfoString(getBKCore(0)));
            mThreadDebuginfo.postDelayed(this, 500);
        }
    };

    boolean bThreadGhostPlayBreak = false;
    boolean bUsesMask = true;

    /**
     * The swing set steps count from 1; the four poses below start at 0 until each step is set.
     */
    int nSwingSetStep = 1;
    long lSwingPose01 = 0;
    long lSwingPose02 = 0;
    long lSwingPose03 = 0;
    long lSwingPose04 = 0;

    /**
     * The section set steps also count from 1, with a start pose and an end pose.
     */
    int nSectionSetStep = 1;
    long lSectionPose01 = 0;
    long lSectionPose02 = 0;

    BKBigfileFragment fragBigFile = null;

    ///////////////////////////////////////////////////////////////////////////////////////
    //                  DESTINATION CALLBACK LISTENER
    ///////////////////////////////////////////////////////////////////////////////////////

    public final int MSG_DISPLAY_OVERLAY_TEXTINFO;
    public final int MSG_DISPLAY_OVERLAY_TEXTINFOHIDE;
    public final int MSG_MAKE_GHOSTPOPUP;
    public final int MSG_MAKE_UPDATE_PRODUCTINFO;
    public final int MSG_NEEDS_CASH;
    public final int MSG_SET_PLAYMODE;
    public final int MSG_TOOBIG_UPLOADSIZE;
    public final int MSG_RESPONSE_MESSAGE;
    public final int MSG_RESPONSE_MESSAGE2;

    // 커스텀 알람
    public final int MSG_CUSTOM_ALARM;

    /**
     * Up to four menu entries.
     */
    static final int MAX_MENU_COUNT = 4;

    public Handler mHandler;
    public Handler mHandlerEvent;

    boolean bExpandFAB;
    Bitmap g_mCropBit;
}
