package kr.velrovio.iclooplayer;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;
import java.util.ArrayList;

import kr.velrovio.BKEncorder.BKGLSurfaceViewCapturable;
import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKCore;
import kr.velrovio.core.BKVRenderGL;
import kr.velrovio.tools.BKFileFinderAdaptor;
import kr.velrovio.tools.BKProductInfo;
import kr.velrovio.tools.BKThumsAdaptor;
import kr.velrovio.tools.BKTools;

// 동영상 재생 Activity
public class BKVideoBaseActivity extends BKBillingActivity
{
    public static boolean USING_RENDERER_SYNCMOVE = true;
    public static BKVideoBaseActivity pMain = null;

    /**
     * This holds the data for one swing tracer result: the optional exclude mask, the file names
     * and four pose times.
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

    public BKCore mBKCore = null;  // video

    public BKVRenderGL mVSurface = null;
    public String strFileURLMain = "";
    public String strFileURLSub = "";
    public Handler mHandler;
    View.OnClickListener mBKClickListen = null;
    boolean bExpandFAB;

    BKDrawView mDrawLayerView = null;       // DrawLayer View
    BKBaseDrawView mSwingDrawLayerView = null;

    BKColorView mColorView = null;               // Color View
    BKBookmarkView mBookmarkView = null;               // Bookmark View
    FrameLayout mPageGuide = null;
    FrameLayout mPageGuide05 = null;

    boolean		bUsesMask = true;       // Mask 사용여부
    /**
     * The swing setup step starts at 1 and goes up by one on every press of btnSwingMake.
     */
    int   nSwingSetStep = 1;
    long  lSwingPose01 = 0;
    long  lSwingPose02 = 0;
    long  lSwingPose03 = 0;
    long  lSwingPose04 = 0;

    int   nSectionSetStep = 1;
    long  lSectionPose01 = 0;
    long  lSectionPose02 = 0;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // This instance is published statically so listeners and other activities can reach it
        // through pMain.
        pMain = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        setContentView(R.layout.video_main);      // 비디오 view

        Log.d(TAG, "ONcREATE");

        // The cash check runs on its own thread at start-up.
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

                    case R.id.btnSwingMake:         // Swing tracer 설정
                        {
                            // Each press records the current play time into the next of the four
                            // pose slots and shows it in the matching field. Steps run 1 to 4 in
                            // order.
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

                            // The fifth press (the counter is now past 4) finishes the swing
                            // setup. It builds the mask, sends the four poses to the main activity
                            // and closes this screen.
                            if(4 < nSwingSetStep)       // Make Finish
                            {
                                // Every non-null object on the swing draw layer is drawn into the
                                // mask at the view's size. Null entries are skipped.
                                ArrayList<BKObjectItem> item_list = mSwingDrawLayerView.getCurOBJLIST();
                                Bitmap mBitmap = Bitmap.createBitmap(mSwingDrawLayerView.getWidth(), mSwingDrawLayerView.getHeight(), Bitmap.Config.ARGB_8888);
                                Canvas mCanvas = new Canvas(mBitmap);
                                // The bitmap is first cleared to transparent and then filled
                                // opaque white. The drawn shapes are the only non-white pixels in
                                // the mask.
                                mCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
                                mCanvas.drawColor(0xFFFFFFFF);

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
                                // The crop rect comes from the surface's last draw rect, as x, y,
                                // width and height in rgnPose[0..3].
                                mVSurface.getDrawRectLast(-1, rgnPose);

                                BKVideoPoseSet	_pPoseSet = new BKVideoPoseSet();

                                Log.d(TAG, " btnSwingMake :" + (int)rgnPose[0] +", " + (int)rgnPose[1] + ", "  + (int)rgnPose[2]  + ", " +  (int)rgnPose[3]);
                                Log.d(TAG, " btnSwingMake  mBitmap :" + mBitmap.getWidth() + ",  " +  mBitmap.getHeight());
                                // Bitmap.createBitmap throws IllegalArgumentException for a
                                // negative x or y, so the crop origin is clamped to 0 first. For
                                // example, a rect starting at (-12, 30) is cropped from (0, 30).
                                rgnPose[0] = Math.max(rgnPose[0], 0);
                                rgnPose[1] = Math.max(rgnPose[1], 0);
                                // mask 생성
                                if(bUsesMask && mBitmap != null)
                                    _pPoseSet.mMaskExclude = Bitmap.createBitmap(mBitmap, (int)rgnPose[0], (int)rgnPose[1], (int)rgnPose[2], (int)rgnPose[3]);
                                else
                                    _pPoseSet.mMaskExclude = null;

                                _pPoseSet.strFilename = pMain.strFileURLMain;
                                // The pose times are cast from long to int, both here and in the
                                // text fields.
                                _pPoseSet.nValue1 = (int)lSwingPose01;
                                _pPoseSet.nValue2 = (int)lSwingPose02;
                                _pPoseSet.nValue3 = (int)lSwingPose03;
                                _pPoseSet.nValue4 = (int)lSwingPose04;

                                // The pose set is posted with an 800 ms delay and finish() runs
                                // straight after. The main activity therefore receives it after
                                // this screen has begun closing.
                                MainActivity.g_main.mHandler.sendMessageDelayed(
                                        Message.obtain(MainActivity.g_main.mHandler, 400, _pPoseSet)
                                        , 800);
                                finish();
                            }
                        }
                        break;

                    case R.id.btnSwingMask:         // Swing tracer mask 사용 전환
                        // This toggles the mask flag. updatePoseState then gets 1 when the mask is
                        // now off and 0 when it is on.
                        bUsesMask ^= true;
                        updatePoseState(!bUsesMask ? 1 : 0);
                        break;

                    case R.id.btnCloseSwing:        // swing tracer 설정 닫기
                        root.findViewById(R.id.viewmode_swingtracer).setVisibility(View.GONE);
                        updatePoseState(-1);
                        break;

                    case R.id.btnSpeedUp2:
                        {       // 배속 증가
                            // The step takes the sign of the current speed, so "up" increases the
                            // magnitude in reverse play as well. For example, -1.0 becomes -1.1,
                            // and 1.0 becomes 1.1.
                            float spdD =  (mBKCore.getPlaySpeed() < 0.0f) ? -0.1f : 0.1f;
                            float verS1 = mBKCore.getPlaySpeed() + spdD;
                            changePlaySpeed(verS1);
                        }
                        break;
                    case R.id.btnSpeedDown2:
                        {       // 배속 감소
                            // This mirrors speed up: the magnitude shrinks toward zero in either
                            // direction. For example, -1.0 becomes -0.9.
                            float spdD =  (mBKCore.getPlaySpeed() < 0.0f) ? 0.1f : -0.1f;
                            float verS1 = mBKCore.getPlaySpeed() + spdD;
                            changePlaySpeed(verS1);
                        }
                        break;
                    case R.id.btnMoveFoward3:
                        // This jumps 1000 units of getCurrentTime forward. The back button below
                        // subtracts the same amount.
                        if (mBKCore != null)
                            mBKCore.seekTime(mBKCore.getCurrentTime() + 1000);
                        break;
                    case R.id.btnMoveBack3:
                        if (mBKCore != null)
                            mBKCore.seekTime(mBKCore.getCurrentTime() - 1000);
                        break;

                    case R.id.btnCloseGhost:        // ghost 보기 닫기
                        // Ghost 사용하지 않음으로 처리함.
                        if(USING_RENDERER_SYNCMOVE)
                            mVSurface.setBKImage("", 0);        // exclude param
                        else
                        {
                            ((BKThumsAdaptor)((RecyclerView)findViewById(R.id.listGhostThums)).getAdapter()).setImageList(null);
                            mVSurface.updateBKImage("", "", 0, 1);        // texture 1
                        }
                        // Offset and scale are reset on both textures 0 and 1, so the main video
                        // is not left shifted or zoomed after the ghost closes.
                        mVSurface.setDrawOffset(0, 0.0f, 0.0f);
                        mVSurface.setDrawScale(0, 1.0f, false);
                        mVSurface.setDrawOffset(1, 0.0f, 0.0f);
                        mVSurface.setDrawScale(1, 1.0f, false);
                        setPlayMode(0);
                        break;

                    case R.id.btnCloseSectionRepeat:        // Section Repeat 설정 닫기
                        updateSectionState(0);
                        break;

                    case R.id.btnSectionrepeatMake:         // Section Repeat 설정
                        {
                            switch(nSectionSetStep)
                            {
                            case 1:
                                lSectionPose01 = mBKCore.getCurrentTime();
                                break;
                            case 2:
                                lSectionPose02 = mBKCore.getCurrentTime();
                                break;
                            }
                            // The step is passed one ahead. updateSectionState decides what the
                            // next step is.
                            updateSectionState(nSectionSetStep + 1);
                        }
                        break;

                    case R.id.btnFABMenu:           // open FAB menu
                        expandFabMenu(!bExpandFAB);
                        break;

                    case R.id.btnFABMenu4:          // 파일 열기
                    case R.id.btnModeOpenfolder:
                        expandFabMenu(false);
                        if(MainActivity.g_main != null)     // Main Activity
                            MainActivity.g_main.popupFilelist(pMain, new BKFileFinderAdaptor.OnItemClickListener() {

                                @Override
                                public boolean onItemClick(Object pSender, final int nPosition, BKTools.BKMetaData Data)
                                {
                                    // The chosen file becomes the main URL before loading starts.
                                    // The sub URL is kept as it was.
                                    strFileURLMain = Data.strFilename;     // data filename URL
                                    // load video
                                    new Thread()
                                    {
                                        public void run() {

                                            // runPlayer runs on a worker thread, and its result
                                            // goes to mHandler after 2 ms: message 0 when it
                                            // returns non-zero, 2 when it returns 0.
                                            if(runPlayer(strFileURLMain, strFileURLSub) != 0)
                                                mHandler.sendEmptyMessageDelayed(0, 2);
                                            else
                                                mHandler.sendEmptyMessageDelayed(2, 2);
                                        }
                                    }.start();

                                    MainActivity.g_main.popupFilelistClose();
                                    return true;
                                }
                            });
                        break;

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

                            // The loop is bounded by the loaded texture count, with checkbox i
                            // mapped to texture i. A missing checkbox flips that texture
                            // unconditionally.
                            for (int i = 0; i < mVSurface.getLoadedTextureCount(); i++) {
                                if (listBtns[i] == null || listBtns[i].isChecked())
                                {
                                    // The flip toggles: 1 becomes 0, and any other value becomes
                                    // 1.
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
                                    // Type 21 and the NEWGHOSTMAKE entry both start making a new
                                    // ghost. Every other entry is loaded as an existing ghost.
                                    if(Data.type != 21 && !Data.strFilename.equals("NEWGHOSTMAKE"))
                                    {
                                        // A priced ghost needs the ghost-download subscription.
                                        // Without it, a purchase dialog is shown and the click is
                                        // consumed by returning true.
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
                                            adapter.setImageList(Data.strFilename);
                                            adapter.setSelected(0);
                                            // Guide 05 is shown until the nevershow_guide05
                                            // preference is set to non-zero.
                                            if(MainActivity.getPref("nevershow_guide05", 0) == 0)
                                                mPageGuide05.setVisibility(View.VISIBLE);
                                            Log.d(TAG, "set BKThumbAdaptor : " + adapter.getItemCount() + ",  :" + Data.strFilename);
                                        }
                                        // The picker is closed through its close button, then play
                                        // mode 6 is set.
                                        findViewById(R.id.btnClose).callOnClick();
                                        setPlayMode(6);
                                    }
                                    else
                                    {       // 새 ghost 만들기
                                        onBackPressed();
                                        runMakeBIGImage();
                                    }
                                    // The ghost thumbnails are refreshed on both the load path and
                                    // the make-new path.
                                    updateGhostThums();
                                    return true;
                                }
                            };
                            // This requests a garbage collection before the large-file fragment is
                            // opened.
                            System.gc();
                            MainActivity.addFragment(BKVideoBaseActivity.this, new BKBigfileFragment(onSelectGhost, true));
                        }
                        break;

                    case R.id.btnModeTracer:            // Ghost Tracer 만들기
                        // Swing tracer setup cannot start while section repeat is visible. Section
                        // repeat checks the same the other way round.
                        if(root.findViewById(R.id.viewmode_sectionrepeat).getVisibility() == View.VISIBLE)
                            return;
                        {
                            String userId = MainActivity.getPrefString("user_id");
                            // A non-empty user_id counts as logged in. Otherwise the login prompt
                            // below is shown.
                            if(userId != null && 0 < userId.length())
                            {       // 로그인 state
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
                                                    // The search stops at the first null entry. It takes
                                                    // the first product with req_format 1 and req_type
                                                    // 13.
                                                    if(item == null)
                                                        break;
                                                    if(item.req_format == 1 && item.req_type == 13)
                                                    {
                                                        mItemHeadTracer = item;
                                                        break;
                                                    }
                                                }

                                        String imageURL = "http://resources.example:5080/resource/tracer.gif";
                                        if(mItemHeadTracer != null)
                                        {
                                            Log.d(TAG, "mItemHeadTracer  :" + mItemHeadTracer.req_type +", coupon:" + mItemHeadTracer.couponcount);
                                            // The product's thumbnail replaces the default preview
                                            // only when it is non-empty.
                                            if(mItemHeadTracer.thumb_url != null && 0 < mItemHeadTracer.thumb_url.length())
                                                imageURL = mItemHeadTracer.thumb_url;
                                            Log.d(TAG, "mItemHeadTracer  :" + mItemHeadTracer.req_type +", coupon:" + mItemHeadTracer.couponcount);

                                            {
                                                String costString = String.format(getString(R.string.title_buycontents_price), mItemHeadTracer.cash);
                                                // couponcount is a boxed value and may be null. With
                                                // coupons left, the coupon text replaces the price
                                                // and the cash line is hidden.
                                                if(mItemHeadTracer.couponcount != null && 0 < mItemHeadTracer.couponcount)
                                                {
                                                    costString =  String.format(getString(R.string.desc_mycashcoupon), mItemHeadTracer.couponcount);       // 쿠폰처리
                                                    popupLayout.findViewById(R.id.txtMyCash).setVisibility(View.GONE);
                                                }
                                                else
                                                    popupLayout.findViewById(R.id.txtMyCash).setVisibility(View.VISIBLE);

                                                // The price text is set only if the popup layout has
                                                // txtCash.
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
                                break;

                            }

                            BKTools.AlertConfirmPopup(BKVideoBaseActivity.this, getString(R.string.error_needtologinfirst), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the positive button acts. It closes this screen and
                                    // then sends message 603 to the main activity's handler.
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
                        // Section repeat is blocked while the swing tracer panel is open.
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
                        // In play mode 4 or 5, section repeat is already active and the button
                        // turns it off. In any other mode it starts setup at step 1.
                        if(getPlayMode() == 4 || getPlayMode() == 5)
                            updateSectionState(-1);
                        else
                            updateSectionState(1);
                        break;

                    case R.id.btnModeSectionRepeatMode :        // section repeat 방식 전환
                        {
                            int nType = mBKCore.getSectionReplayType();
                            Log.d(TAG, "  getSectionReplayType : " + nType);

                            // A negative type means no section replay, and the press is ignored.
                            // Type 1 switches to 2, and any other non-negative type switches to 1.
                            if(nType >= 0)
                            {
                                if(nType == 1)
                                    nType = 2;
                                else
                                    nType = 1;
                            }
                            else
                                return;

                            // The -1 arguments go with the new replay type. Reverse speed is then
                            // made positive, e.g. -0.5 becomes 0.5.
                            mBKCore.setSectionReplay(true, -1, -1, nType);
                            float fPlaySpeed = mBKCore.getPlaySpeed();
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

                        // The panel toggles: hiding it passes -1 to updatePoseState, and showing
                        // it passes 0.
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
                        // The draw layer bitmap is handed to the surface as an overlay before
                        // capture, so annotations appear in the captured image.
                        mVSurface.updateOverlayImage(mDrawLayerView.getBitmap());
                        mVSurface.setCapture(new BKGLSurfaceViewCapturable.OnCaptureListener() {
                            @Override
                            public void onError(int code) {

                            }

                            @Override
                            public void onComplete(Bitmap bitmap) {
                                // The capture file name is built from the main file URL and the
                                // current play time of core 0.
                                long tm = getBKCore(0).getCurrentTime();
                                String fname = BKTools.getCaptureFilename(pMain, pMain.strFileURLMain, tm);
                                BKTools.saveBitmap(bitmap, fname);
                                // The saved file is added to the media store first. The local file
                                // is then deleted, and the returned media URL is shown to the
                                // user.
                                String mediaURL = BKTools.addNewFileImage(getBaseContext(), fname);     // android OS 갱신

                                // 임시 파일 삭제 및 info write
                                File _xFile = new File(fname);
                                if(_xFile.exists())
                                    _xFile.delete();

                                String print = getApplicationContext().getString(R.string.success_capture) + "\n" + mediaURL;
                                // Message 3 on mHandlerTextInfo shows the success text with the
                                // media URL.
                                mHandlerTextInfo.sendMessage(Message.obtain(mHandlerTextInfo, 3, print));
                            }
                        });
                        break;

                    case R.id.btnRecord:
                    case R.id.btnRecord2:
                        startRecord();
                        break;

                    case R.id.btnRecordPause:
                    case R.id.btnRecordPause2:
                        // Pause toggles only while recording. The status display is refreshed
                        // either way.
                        if(mVSurface.isRecord())
                            mVSurface.pauseRecord(!mVSurface.isPauseRecord());
                        updateRecStatus();
                        break;

                    case R.id.btnRecordResume:
                    case R.id.btnRecordResume2:
                        // Resume acts only while paused.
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
        // initFilename runs before initVideoView, so the file arguments are in place when the view
        // is set up.
        initFilename();         // filename argument
                Log.d(TAG, "ONcREATE2");

        initVideoView();        // initliaze view
                Log.d(TAG, "ONcREATE3");
    }

    /**
     * onPrepare fills the popup layout before it is shown. onComplete handles the confirm action
     * and returns a boolean.
     */
    public interface OnRunPopupListener
    {
        void        onPrepare(final View popupLayout, final AlertDialog alertDlg);
        boolean     onComplete(final View thisView, final AlertDialog alertDlg);
    }

}
