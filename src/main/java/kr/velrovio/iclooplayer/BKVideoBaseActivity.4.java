package kr.velrovio.iclooplayer;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.ads.AdView;
import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKCore;
import kr.velrovio.core.BKVRenderGL;
import kr.velrovio.tools.BKSystemControl;
import kr.velrovio.tools.BKThumsAdaptor;
import kr.velrovio.tools.BKTools;
import kr.velrovio.tools.OnBKTouchListener2;

/**
 * Player activity base. initVideoView stacks every overlay (jog, ghost, draw, guides, info panels)
 * onto R.id.rootview in a fixed order, hides most of them, then starts playback on a worker
 * thread.
 */
public class BKVideoBaseActivity extends BKBillingActivity  {
    public static boolean USING_RENDERER_SYNCMOVE=true;


    public static BKVideoBaseActivity pMain = null;


    /** 플레이어코어. */
    public BKCore               mBKCore = null;
    public BKVRenderGL       mVSurface = null;
    public String strFileURLMain="";
    public String strFileURLSub="";           //optional for dual video.


    View.OnClickListener mBKClickListen = null;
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
    View viewInfoview = null;
    View viewRecinfoview = null;
    public Handler mHandler;

    private void initVideoView()
    {
        // Every overlay below is added to this view. Views added later are drawn above earlier
        // ones, so the order of the addView calls is the z-order of the overlays.
        final ViewGroup rootView = (ViewGroup)findViewById(R.id.rootview);

        // Reads the window's current brightness and writes it back, so the window holds an
        // explicit value before the brightness gesture changes it.
        float brightness = BKSystemControl.getBrightness(this.getWindow());
        BKSystemControl.setBrightness(this.getWindow(),brightness);

        ////// Open GL View
        initRenderer();

        final LayoutInflater layInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View viewJog=layInflater.inflate(R.layout.viewmode_jogshutle, null);
        viewJog.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.addView(viewJog);
        rootView.findViewById(R.id.viewmode_jogshutle).setVisibility(View.GONE);


        // AD Banner
        AdView mAdView = (AdView) rootView.findViewById(R.id.adView_jog);
        if(MainActivity.bShowPlayerBanner)
            bannerAd(mAdView);

        // mVSurface is used here without a null check, so initRenderer() must have set it. Further
        // down it is checked against null only before getColor.
        Log.d(TAG," setConf type:"+mVSurface.getConfigure(1));
        initLayout();
        // This runs after initLayout(), so the mode buttons must already exist in the layout. If
        // they don't, these calls throw on a null view.
        findViewById(R.id.btnModeSwingTracer).setVisibility(View.GONE);
        findViewById(R.id.btnModeFlipY).setVisibility(View.VISIBLE);


        // The ghost layout is inflated with no parent and no LayoutParams, so addView gives it the
        // root's default parameters, unlike the jog view above.
        View vGhost=layInflater.inflate(R.layout.viewmode_ghost, null);
        rootView.addView(vGhost);

        rootView.findViewById(R.id.viewmode_ghost).setVisibility(View.GONE);

        RecyclerView thumsView = (RecyclerView)findViewById(R.id.listGhostThums);
        thumsView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Thumbnail strip for ghost mode. The callback always returns false, whatever branch it
        // takes.
        BKThumsAdaptor adaptor = new BKThumsAdaptor(this, thumsView, new BKThumsAdaptor.OnItemClickListener() {
            @Override
            public boolean onItemClick(BKThumsAdaptor adaptor, int position, BKTools.BKMetaData item) {
                // Negative positions are ignored. A null item at a valid position clears the ghost
                // image with an empty name and key 0.
                if(position>=0){
                    if(item==null) {
                        mVSurface.setBKImage("",0);
                    }
                    else {

                        // In sync-move mode the renderer only receives the image. In the other
                        // path play mode 6 is also switched on, unless the adaptor asks to skip
                        // that update.
                        if(USING_RENDERER_SYNCMOVE){
                            // rec_key is cast to int, so values beyond the int range wrap around.
                            mVSurface.setBKImage(item.strFilename,(int)item.rec_key);
                        }else{
                            mVSurface.updateBKImage(item.strFilename, "", (int) item.rec_key, 1);  //RecID
                            //ghost mode
                            if(adaptor.bPlayModeUpdateSkip==false)
                            {
                                setPlayMode(6);
                            }

                        }

                    }

                }
                Log.d(TAG," setConf type:"+mVSurface.getConfigure(1));
                return false;
            }
        });

        thumsView.setAdapter(adaptor);

        // Keeps each pair of ghost checkboxes (Left/Left2, Right/Right2) in the same state, so
        // either copy can be used. setChecked does not fire OnClickListener, so the two copies
        // don't bounce back and forth.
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


                // The jog checkboxes may be absent from the current layout. Where they are, they
                // decide which stream the jog moves: index 0 is the main stream, index 1 the sub
                // stream.
                CheckBox[] pChkBox = new CheckBox[]{ (CheckBox) rootView.findViewById(R.id.chkJogMain), (CheckBox) rootView.findViewById(R.id.chkJogSub)};


                if (USING_RENDERER_SYNCMOVE) {

                    int move0 = 0;
                    int move1 = 0;
                    // If the jog checkboxes are missing, the ghost left/right checkboxes decide
                    // instead. pChkBox[1] is replaced too, even if it was found.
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
                    // Called even when both moves are 0, for example when no box is checked.
                    mVSurface.moveFrame(move0, move1);

                } else {

                    // Dual-core path. getBKCore(0) and getBKCore(1) are used without null checks,
                    // so both must exist whenever the jog checkboxes are present.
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

                        // Ghost panel visible with adaptor type 1: the left box steps the main
                        // core, and the right box steps the ghost frames through the adaptor and
                        // renderer.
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
                            // Fallback: steps only the main core. Here fx equal to 0 counts as
                            // backward, unlike the branches above.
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
        mColorView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        rootView.addView(mColorView);

        if(mVSurface != null)
        {
            // Pushes the color view's current color into the renderer when one exists.
            mVSurface.getColor(mColorView.getColor());
        }


        mDrawLayerView=new BKDrawView(this,mHandler);
        mDrawLayerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mDrawLayerView.setVisibility(View.GONE);
        rootView.addView(mDrawLayerView);



        // Built from the static pMain rather than this, so pMain must already point to this
        // activity, or an NPE follows. getBKCore(0) may still be null at this point, because the
        // player starts later on its own thread.
        mBookmarkView=new BKBookmarkView(pMain,mHandler,null,getBKCore(0),pMain.strFileURLMain);
        mBookmarkView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mBookmarkView.setVisibility(View.GONE);
        rootView.addView(mBookmarkView);



        //overlomode =========================
        viewInfoview=layInflater.inflate(R.layout.viewmode_overinfo,null);
        if(viewInfoview!=null) {
            viewInfoview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            viewInfoview.setVisibility(View.GONE);
            rootView.addView(viewInfoview);
        }
        viewRecinfoview=layInflater.inflate(R.layout.viewmode_recinfo,null);
        if(viewRecinfoview!=null) {
            viewRecinfoview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            viewRecinfoview.setVisibility(View.GONE);

            // Runs on the main looper one second after setup, so the banner decision and the
            // margin changes happen after the first layout pass and after isBannerShow() has had
            // time to settle.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isBannerShow() == false) {
                        // mAdView is used without a null check, so layout_jogshutle must contain
                        // adView_jog.
                        mAdView.setVisibility(View.GONE);
                        rootView.findViewById(R.id.layGhostAdsArea).setVisibility(View.GONE);
                        Log.d(TAG, "isBAnnerShow2 : GONE");
                    } else {
                        //RecButton 위로 당기기.
                        LinearLayout layoutRec = (LinearLayout) viewRecinfoview.findViewById(R.id.osdRecordButton);
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutRec.getLayoutParams();
                        // Margins are raw pixels, not dp, so the 140 offset covers a different
                        // physical height on each screen density. The layout params must be
                        // FrameLayout.LayoutParams, or the cast throws.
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
            // viewRecinfoview is added after the delayed task is posted. The task runs after this
            // method returns, so the view is attached by then.
            rootView.addView(viewRecinfoview);
        }

        //==========================================

        View vSwingTracer=layInflater.inflate(R.layout.viewmode_swingtracer, null);
        rootView.addView(vSwingTracer);

        rootView.findViewById(R.id.viewmode_swingtracer).setVisibility(View.GONE);

        //SectionRepeat Mode========================================
        View vSectionRepeat=layInflater.inflate(R.layout.viewmode_sectionrepeat, null);
        rootView.addView(vSectionRepeat);

        rootView.findViewById(R.id.viewmode_sectionrepeat).setVisibility(View.GONE);
        //=========================================================

        mSwingDrawLayerView=new BKBaseDrawView(this,mHandler);
        mSwingDrawLayerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rootView.addView(mSwingDrawLayerView);


        mPageCrop=(FrameLayout)layInflater.inflate(R.layout.viewmode_cropimage, null);
        mPageCrop.setLayoutParams(new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mPageCrop.setVisibility(View.GONE);
        rootView.addView(mPageCrop);

        //=========================================================
        mPageGuide=(FrameLayout) layInflater.inflate(R.layout.viewmode_guide, null);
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
        View fileProperty = layInflater.inflate(R.layout.viewmode_fileproperty, null);
        // File Property ViewMode
        if(fileProperty!=null) {
            fileProperty.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            rootView.addView(fileProperty);
        }



        // isDragMode decides whether a move becomes a drag. For pointer 0 that happens only when
        // the view is zoomed (scale not 1.0). A gesture using pointer 1 is always a drag.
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

                // Diagnostic loop. It only logs setting slots 0 to 4.
                for(int nsub=0;nsub<5;nsub++){
                    Log.d(TAG,"check getSettingInfo : "+nsub+", "+MainActivity.getSettingInfo(nsub));
                }

                // Setting slots 1, 2 and 3 turn on the brightness, volume and step-move gestures
                // when their value is 1. The event is consumed either way.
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
        // The last argument picks the slider kind: 0 for the alpha layout, 1 for the color layout.
        setGhostProgSetting(rootView.findViewById(R.id.layGhostAlpha),null,0);
        setGhostProgSetting(rootView.findViewById(R.id.layGhostColor),null,1);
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

        rootView.findViewById(R.id.btnSingleMoveBack).setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View view) {
                 // Steps of ±1000 are in the player time unit (ms if seekTime uses ms). mBKCore is
                 // used directly and may still be null before runPlayer sets it up. The lower
                 // bound is not clamped here.
                 mBKCore.seekTime(mBKCore.getCurrentTime()-1000);

            }
        } );

        rootView.findViewById(R.id.btnSingleMoveFoward).setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View view) {
                mBKCore.seekTime(mBKCore.getCurrentTime() + 1000);

            }
        } );

        rootView.findViewById(R.id.btnGhostPlay).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Speed argument: 1.0 plays forward, -1.0 plays backward, 0.0 pauses the ghost
                // sequence.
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

        // Opening the media runs off the UI thread. The result goes back through mHandler: 0 when
        // runPlayer returns non-zero, 2 when it returns 0. mHandler must be set before this point.
        final Thread thread=new Thread(){
            public void run(){
                Log.d(TAG, "runPlayer  pre2");
                if(runPlayer(strFileURLMain, strFileURLSub)!=0) {
                    mHandler.sendEmptyMessageDelayed(0,2);
                } else {
                    mHandler.sendEmptyMessageDelayed(2, 2);
                }
            }

        };
        thread.start();


        // mBKClickListen must be assigned before this method runs, or these buttons get a null
        // listener. btnSectionrepeatMake is bound twice, which is harmless.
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

        // Guide pages each have a close button and a "never show" button. Only guide02 is shown
        // automatically here, unless its pref is 1.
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

        // The pref is read only when MainActivity.g_main exists, because getPref presumably needs
        // it. Without it the guide stays hidden.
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


        // Setting slots 11 to 19 turn each tool button on or off. A value of 0 hides it. Views
        // without a null check must exist in every layout variant.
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

        // Starts in play mode 0 after every overlay is in place.
        setPlayMode(0);


    }

    @Override
    public void onBackPressed() {
        WebView pWebView = (WebView)findViewById(R.id.webview);
        if(pWebView!=null){
            if(pWebView.canGoBack()==true){
                pWebView.goBack();
                return;
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if( fm.getBackStackEntryCount() > 0 )
        {
            // popBackStack queues its own transaction. The commit of the empty ft adds nothing.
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



}
