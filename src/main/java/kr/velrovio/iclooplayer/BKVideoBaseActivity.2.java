package kr.velrovio.iclooplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKCore;
import kr.velrovio.core.BKVRenderGL;
import kr.velrovio.tools.BKProductInfo;
import kr.velrovio.tools.BKThumsAdaptor;
import kr.velrovio.tools.BKTools;

public class BKVideoBaseActivity extends BKBillingActivity {
    public BKCore mBKCore = null;
    public BKVRenderGL mVSurface = null;

    public String strFileURLMain = "";
    public String strFileURLSub = "";
    public boolean bUsingStreamURL = false;

    int nPlayMode = 0;  // 0: 일반모드, 3:트레이서모드 , 6:고스트모드

    public static void StartPlayer(Context ctx, String strVideoURL, String strVideoURLSub, boolean bUsingStream ) {
        Log.d(TAG, "StartPlayer : "+strVideoURL);
        // A null main URL becomes empty so Uri.parse gets a string; a non-empty sub URL picks the
        // compare activity, otherwise the single player.
        if(strVideoURL ==null) strVideoURL = "";

        Intent intentPlayer = new Intent(Intent.ACTION_VIEW, Uri.parse(strVideoURL), ctx,
                strVideoURLSub!=null && strVideoURLSub.length()>= 1 ? BKVideoCompareActivity.class : BKVideoActivity.class);
            intentPlayer.putExtra("file",   strVideoURL);
            intentPlayer.putExtra("usingstream",   bUsingStream);

            if(strVideoURL!=null) intentPlayer.putExtra("file2",   strVideoURLSub);
            // CLEAR_TOP reuses an existing player instance in the task instead of stacking another
            // on top.
            intentPlayer.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(intentPlayer);
    }
    public int getPlayMode() {
        return nPlayMode;
    }
    BKDrawView mDrawLayerView = null;
    BKColorView mColorView = null;
    View viewInfoview = null;

    public void updateGhostThums()
    {
      RecyclerView thums = (RecyclerView) findViewById(R.id.listGhostThums);
      BKThumsAdaptor adapter = (BKThumsAdaptor)thums.getAdapter();
      adapter.setSelColor(1, R.color.colorBigThumbSel);
        // The thumbnail strip is shown only once the adapter has loaded, so an empty strip is
        // never visible.
        if( true ==adapter.isLoaded() )
            thums.setVisibility(View.VISIBLE);
        else
            thums.setVisibility(View.GONE);

        if(mVSurface!=null ) {
            // A non-negative value from configure slot 1 shows the second ghost panel and its
            // collapse button.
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


    public void setPlayMode(int nMode) {
        Log.d(TAG, "setPlayMode :" + nMode);
        nPlayMode = nMode;
        // The section repeat button may still be animating from an earlier mode 5; clearing it
        // first means only a fresh switch to mode 5 restarts it.
        findViewById(R.id.btnModeSectionRepeat).clearAnimation();
        boolean bShowDraw=false, bShowSectionRepeat=false, bShowSectionMode=false, bShowFlipY=false, bUsesSwingTrace=false, bUsesTracer=false, bUsesGhostMode=false, bSingleModeGhost = false;
        switch (nPlayMode) {
            case 3: {
                bShowDraw = false;
                bUsesSwingTrace = true;
            }
            break;
            case 4:
            case 5: {
                bShowFlipY = false;
                bShowDraw = false;
                bShowSectionRepeat = true;
                bShowSectionMode = false;
                // Modes 4 and 5 share this branch; only mode 5 adds the section-mode, draw and
                // flip-Y buttons and starts the twinkle animation on the section repeat button.
                if(nMode == 5) {
                    BKTools.showAnimTwingle(findViewById(R.id.btnModeSectionRepeat));
                    bShowSectionMode = true;
                    bShowDraw = true;
                    bShowFlipY = true;
                }
            }
            break;
            case 6: {   // ghost
                bShowDraw = true;
                bShowFlipY = true;
                bUsesGhostMode = true;
            }
            break;
            case 7: {
                bShowSectionMode = false;
                bShowFlipY = false;
                bUsesGhostMode = false;
            }
            break;

            // Mode 0 and any unlisted mode show every tool, including the single move button,
            // which appears in no other mode.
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

        if( this instanceof BKVideoCompareActivity) {
            findViewById(R.id.layToolMenu).setVisibility(View.VISIBLE);
            findViewById(R.id.btnModeOpenfolder).setVisibility(View.GONE);
            findViewById(R.id.layFABToolMenu).setVisibility(View.GONE);

            // Compare view turns off every section, tracer and ghost tool whatever the mode switch
            // chose, so only draw and flip-Y can remain visible there.
            bShowSectionRepeat = bShowSectionMode = bUsesSwingTrace = bUsesTracer = bUsesGhostMode = bSingleModeGhost = false;
            // A positive ghost alpha lets the sensor rotate the compare screen; otherwise it is
            // locked to landscape.
            if(mVSurface.getGhostAlpha()>0)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        }else{
            findViewById(R.id.layToolMenu).setVisibility(View.VISIBLE);
            findViewById(R.id.layFABToolMenu).setVisibility(View.GONE);
        }

        // Streaming sources never get the swing tracer or tracer buttons, even in modes that
        // enabled them; this runs after the compare override so both rules apply.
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

        // Mode 5 swaps the jog control for the play speed panel; the two are never visible
        // together.
        findViewById(R.id.imgJogCtrl).setVisibility( getPlayMode() !=5  ? View.VISIBLE : View.GONE);
        findViewById(R.id.layPlaySpeed).setVisibility( getPlayMode() ==5 ? View.VISIBLE : View.GONE);
        findViewById(R.id.viewmode_ghost).setVisibility( getPlayMode() ==6 ? View.VISIBLE : View.GONE);
        findViewById(R.id.viewmode_ghost2).setVisibility( getPlayMode() ==6 ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnSingleMove).setVisibility( bSingleModeGhost ? View.VISIBLE : View.GONE);

        // Leaving ghost mode clears the background image on the surface by passing an empty path
        // and zero; this dereferences mVSurface without a null check, so it must be set before any
        // mode change.
        if(getPlayMode() !=6)
            mVSurface.setBKImage("", 0) ;

        updateGhostThums();
        updateRecStatus();
        Log.d(TAG, "setPlayMode :" + nMode + ", bShowSectionMode:"+bShowSectionMode+", bUsesSwingTrace:"+bUsesSwingTrace);
    }


    /**
     * Holds the format, type and quality of a ghost request so the upload result handler can
     * choose its message.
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

    /*************** 메세지 처리 **************************************/
    public final int MSG_DISPLAY_OVERLAY_TEXTINFO = 11;
    public final int MSG_DISPLAY_OVERLAY_TEXTINFOHIDE = 12;
    public final int MSG_MAKE_GHOSTPOPUP = 20;


    public final int MSG_MAKE_UPDATE_PRODUCTINFO = 30;
    public final int MSG_NEEDS_CASH = 31;
    public final int MSG_SET_PLAYMODE = 32;
    public final int MSG_TOOBIG_UPLOADSIZE = 33;
    public final int MSG_RESPONSE_MESSAGE = 99;
    public final int MSG_RESPONSE_MESSAGE2 = 98;    // 고스트업로드용 메세지
    public final int MSG_CUSTOM_ALARM = 999;   // 팝업처리용

    public  Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {

            switch (msg.what) {
                case 2: {
                    onRunPlayer( 0);
                }
                break;
                case 0: {
                    onRunPlayer( -10);
                }
                break;
                case 1: {
                    // 플레이어 실행은 별도 스레드에서 처리하고 결과를 다시 핸들러로 전달
                    new Thread() {
                        @Override
                        public void run() {
                            if (runPlayer(strFileURLMain, strFileURLSub) != 0)
                                mHandler.sendEmptyMessageDelayed(0, 2);
                            else
                                mHandler.sendEmptyMessageDelayed(2, 2);
                        }
                    }.start();
                }
                break;
                case 3: {
                    closePlayer();
                }
                break;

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
                case MSG_DISPLAY_OVERLAY_TEXTINFO: {
                    int nTextType = msg.arg1;
                    String strLastInfotxt = (String)msg.obj;
                    // The handler already runs on the main looper, so this runnable just runs on
                    // the same thread later; the text and the icon state are applied together.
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
                            // Alpha is reset to 1 because the hide path may have faded the info
                            // view out.
                            viewInfoview.setVisibility(View.VISIBLE);
                            viewInfoview.setAlpha(1);
                        }
                    });
                }
                break;
                case MSG_DISPLAY_OVERLAY_TEXTINFOHIDE: {
                    showControl(viewInfoview, false);
                }
                break;
                case MSG_NEEDS_CASH: {
                    BKTools.AlertConfirmPopup( BKVideoBaseActivity.this,
                            getString(R.string.error_needscash),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        // Confirming sends message 606 to the main activity's
                                        // handler; this needs MainActivity.g_main to be set while
                                        // this screen is open.
                                        MainActivity.g_main.mHandler.sendEmptyMessage(606);
                                    }
                                }
                            });
                }
                break;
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
                    int ret2 = msg.arg2;
                    // Result 0 is success; arg2 equal to 1 picks the alternate success text. Any
                    // code other than 0, 1 or 2 shows the generic failure with the number
                    // appended, for example "(5)".
                    switch(res){
                        case 0 -> {
                            String strAlert;
                            if(ret2==1)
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
                    switch(res){
                        case 0 -> {
                            // On success the text depends on the requested format; request type 13
                            // with format 1 gets its own message. A format other than 0 or 1
                            // leaves strAlert empty, so the popup shows blank text.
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
                    // arg1 of -1 marks an error popup; every other value shows a notice.
                    if(msg.arg1!= -1) {
                        BKTools.AlertNoticePopup(BKVideoBaseActivity.this, strTitle, null);
                    }
                    else
                    {
                        BKTools.AlertErrorPopup(BKVideoBaseActivity.this, strTitle, null);
                    }
                }
                break;
                // The overlay image is pushed to the surface only while recording, so drawing
                // outside a recording does not update the recorded overlay.
                case 112:{
                    if( mVSurface!=null && mVSurface.isRecord() ){
                        mVSurface.updateOverlayImage( mDrawLayerView.getBitmap() );
                    }
                }
                break;
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                case 105: {
                    // Locks on the draw layer so the bitmap is not read while another thread
                    // holding the same lock changes it; mDrawLayerView must be non-null or this
                    // throws.
                    synchronized (mDrawLayerView) {
                        // Messages 100 to 105 map to face ids 0 to 5; id 0 passes through without
                        // applying a mask, so only 101 to 105 reach applyMask.
                        int nFaceId = msg.what- 100;
                        if(nFaceId >0 ) {
                            Bitmap cropTexture = mDrawLayerView.saveToBitmap(nFaceId);
                            mVSurface.applyMask(nFaceId, cropTexture);
                            Log.d(TAG,String.format("applyMask type:%d",nFaceId) );
                        }
                    }
                }
                break;

                case 201: {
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

    public Handler mHandlerEvent = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 2:
                {
                    if(mBKCore!=null) {
                        // Speed is rounded to one decimal before formatting, for example 1.25
                        // becomes 1.3 and shows as "1.3x".
                        String speed = String.format("%.1fx", Math.round(mBKCore.getPlaySpeed() * 10d) / 10d);
                        Button speedButton =  findViewById(R.id.btnSpeed);
                        if(speedButton!=null)  speedButton.setText(speed);

                        speedButton =  findViewById(R.id.btnSpeed2);
                        if(speedButton!=null)   speedButton.setText(speed);
                    }
                }
                break;

            }
        }
    };
    /*************** 메세지 처리 **************************************/

    boolean bExpandFAB = false;
    Bitmap g_mCropBit = null;

}
