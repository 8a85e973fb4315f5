package kr.velrovio.iclooplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKCore;
import kr.velrovio.core.BKSwingTrace;
import kr.velrovio.core.BKVRenderGL;
import kr.velrovio.core.S_BKSWINGINFO;
import kr.velrovio.tools.BKTools;

public class BKVideoBaseActivity extends BKBillingActivity 
{

	public static BKVideoBaseActivity pMain = null;

	// pose tracer
	static BKSwingTrace mBKSwingTrace = null;

	public BKVRenderGL   mVSurface = null;

	boolean  bIsDownloadContents = false;

	BKDrawView   mDrawLayerView = null;
	View	     viewRecinfoview = null;
	
	public	 Handler  mHandler;
	// FAB menu state
	boolean bExpandFAB;

	//---------------------------------------------------------------------------
	void	resizePropLayer(View  rootView)
	{
		// rotation 1 or 3 means landscape
		int rotation = BKTools.getRotation(this);
		boolean	bOrientLand = (rotation == 1 || rotation == 3);
		
		View  propview = rootView.findViewById(R.id.item_property);
		ViewGroup.LayoutParams params = propview.getLayoutParams();  
		
		DisplayMetrics dp = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dp);
	    int dispH = dp.heightPixels;
	    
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
	    	// In landscape the panel fills the display height minus 65 dp + 135 dp, so a 1080 px
	    	// screen at density 3 leaves 480 px.
	    	params.height = dispH - propVPos;
	    }
	    propview.setLayoutParams(params);

		// The list height is matched to the panel height set just above.
		int	listH = params.height;
	    ListView listview = (ListView) rootView.findViewById(R.id.bmlistview);
	    if(listview != null)
	    	listview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,listH));
	    
	    mHandler.sendEmptyMessage(112);
	}

	//UI update func
	public void updateRecStatus() {
		View  vv = null;
		updateVisible(findViewById(R.id.btnRecordResume), View.GONE);
		updateVisible(findViewById(R.id.btnRecordResume2), View.GONE);
			
		
		if(mVSurface != null && mVSurface.isRecord()) {
			// show infoview
			 viewRecinfoview.setVisibility(View.VISIBLE);
			 
			 vv = viewRecinfoview.findViewById(R.id.imgRecording);
			 vv.clearAnimation();
			 
			 // recState
			updateVisible(findViewById(R.id.btnModeCapture), View.GONE);
			updateVisible(findViewById(R.id.btnModeCapture2), View.GONE);

		
			 // Paused and active recording swap the indicator icons and the record/pause/resume
			 // buttons, while stop stays visible in both cases.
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
		// Any pending 11/12 messages are dropped first, so a new text replaces the old one instead
		// of queuing behind it. Message 12 always follows one second later.
		mHandler.removeMessages(11);
		mHandler.removeMessages(12);
		
		Message msgObj;
    	msgObj = new Message();
        msgObj.what = 11;
        msgObj.obj  = msg;
        msgObj.arg1 = duration;
        mHandler.sendMessage(msgObj);

        mHandler.sendEmptyMessageDelayed(12, 1000);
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
		framebmp = mVSurface.getFrameToBitmap(-1,-1);
		// Returns null when no frame comes back or it has zero size, so callers must check for
		// null.
		if(framebmp == null ||framebmp.getWidth() < 1 || framebmp.getHeight() < 1) {
			Log.e(TAG,"getCaptureToBitmap failed");
			return null;
		}
		
		// capture with overay info
		if(mDrawLayerView != null) {
			Canvas canv = new Canvas(framebmp); 
			Bitmap  lay = mDrawLayerView.getBitmap();
			// If the overlay bitmap is missing or empty, the frame is returned without it.
			if(lay == null || lay.getWidth() < 1 || lay.getHeight() < 1) 
				return framebmp;
			
			Paint pt = new Paint();
			pt.setAntiAlias(true); 
			pt.setFilterBitmap(true); 
			pt.setDither(true); 
			
			RectF dr = mVSurface.getDrawDestRect();
			// The scale is frame pixels per on-screen pixel. With a 1920 px frame shown 960 px
			// wide, the overlay is drawn at twice its size.
			float dw = framebmp.getWidth() / dr.width()  * lay.getWidth();
			float dh = framebmp.getHeight()/ dr.height() * lay.getHeight();
			// The draw rect's left/top is the video's offset inside the view. Negating and scaling
			// it shifts the overlay so that it lines up with the frame. A left of 60 at scale 2
			// gives an x of -120.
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
		BKCore bkVideoCore = getBKCore(0);
		if(bkVideoCore == null)
			return;

		// Rounds to one decimal before passing it on, so 1.26 becomes 1.3 and 0.04 becomes 0.0.
		speed = (float)(Math.round(speed * 10.0) / 10.0);
		bkVideoCore.setPlaySpeed(speed);
	}

	//---------------------------------------------------------------------------
	public void popupFileproperty(BKTools.BKMetaData item)
	{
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
		// Allowing state loss lets this run after the state is saved, but the transaction may then
		// be lost on restore.
		ft.commitAllowingStateLoss();
	}
	
	public void updateMaskEffect(){
		// The loop runs once, so only message 101 is sent.
		for(int i = 1 ; i < 2; i ++ ){
			if( mHandler != null) {
				mHandler.sendEmptyMessage(100 + i);
			}
		}
	}

	// watermark bitmap with the edition text
	public static Bitmap  make_watermark(int vw, int vh)
	{	
		int	vSize = Math.min(vw, vh);
		Paint p   = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The text size is 1/25 of the shorter side, so 1080 gives 43.2.
		float textSize = (float)(vSize / 25.0f);
		p.setTextSize(textSize);
		p.setStyle(Paint.Style.FILL);
		p.setTextAlign(Paint.Align.LEFT);
		p.setColor(Color.WHITE);
		p.setShadowLayer(5, 2, 2, Color.BLACK);

		Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
		p.setTypeface(tf);
	
		Paint.FontMetrics fm = p.getFontMetrics();
		
		int	pad = 5;
		int pw = (int)(pad*2 + p.measureText("Dance Edition"));
		// The height is twice the text height plus padding on both sides. The baseline at fh/2 +
		// pad puts the text in the lower half.
		float fh = pad*2 + -(fm.ascent + fm.descent)*2;
		int ph = (int)fh;
		
		Bitmap	bmpWaterMark = null;

		bmpWaterMark = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);

		Bitmap buffer_bitmap = bmpWaterMark;
		Log.d(TAG,String.format("make_watermark  create %dx%d", pw, ph));
        if (buffer_bitmap != null) {
			Canvas buffer_canvas = new Canvas(buffer_bitmap);
			// Clears the new bitmap to fully transparent so only the shadowed text is visible.
			buffer_canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			buffer_canvas.drawText("Dance Edition", pad, fh/2 + pad, p);
		}
		return bmpWaterMark;
	}
	
	public static String makeDebugInfoString(BKCore  bkCore)
	{
		// Returns null when no core is given.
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
		// The radius is in pixels, not dp, so the spread distance does not scale with screen
		// density.
		float radius = 220.f;
		
		float h = 90.f;
	    // Items are spaced evenly from 90 to 180 degrees. With max 4 each step is 30 degrees:
	    // index 0 is at 90, index 3 at 180. max must be at least 2 or the step divides by zero.
	    float degree = 90.f + (h / (max - 1)) * (float)index;
	    double radian = Math.toRadians(degree);

	    float newTx = (float)Math.cos(radian) * radius;
	    float newTy = (float)Math.sin(radian) * radius;

	    PointF offset = new PointF();
	    offset.x = newTx;
	    offset.y = newTy;

	    return offset;
	}

	public void  expandFabMenu(boolean open){
				
		FloatingActionButton  fabItem;
		
		// move each FAB menu item along its arc
		for(int i = 0 ;i < 4 ; i ++ ) {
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
		    	PointF offset = calcFABMenuPos(i, 4);
		        	fabItem.animate()
		            .translationX(offset.x*(open?1:-1))
		            	.translationY(offset.y*(open?1:-1))
		        	.setDuration(180)
		        	.start();
		    }
		}
		
		// The flag is set as soon as the animations start, not when they end.
		bExpandFAB = open;
	}
	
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
									Handler  h,
									Bitmap   userSelectedMask)
	{
		String	strPoseAvatarAniFN;
				
		// One tracer is created lazily and kept in a static field. Later calls reuse it along with
		// its handler, mask and key settings.
		if(mBKSwingTrace == null) {
			mBKSwingTrace = new BKSwingTrace();
		}
		// arg1 1: trace begins
		if(h != null)
			h.sendMessage(Message.obtain(h,1,1,0));

		// The watermark is reset on every run so a watermark from an earlier call does not carry
		// over once removal is purchased.
		mBKSwingTrace.setWatermark(null);
		if( ! isCanUses(ITEM_PREG_REMOVE_WATERMARK)) {
			Bitmap phBMp = BKTools.loadBitmap(MainActivity.g_main, R.drawable.watermark2);	
			mBKSwingTrace.setWatermark(phBMp);
		}

		mBKSwingTrace.mHandler = h;
		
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
	
		// The key is built from the Android ID. When the pro download item is owned the second
		// argument is "PRO"; otherwise it is an empty string.
		mBKSwingTrace.setEncDecKey(BKTools.getAndroidID(MainActivity.g_main), 
								isCanUses(ITEM_PREG_USES_PRODOWNLOAD)?"PRO":"");
		
		int t = mBKSwingTrace.runPoseTrace(mediaFullpath,strPoseAvatarAniFN,
					startOffsetTime_ms,
					max_valid_scCog_ms,
					maxValid_addRefSpine0,
					maxValid_addRefSpine1,
					info);
		
	  	// Any result other than 1 counts as failure. The output file is deleted and an empty
	  	// string is returned, so callers test for an empty string, not null.
	  	if(1 != t) {
  			File  fp = new File(strPoseAvatarAniFN);
  			fp.delete();
  			strPoseAvatarAniFN = "";
  		}
		// arg1 3: trace finished
		if(h != null)
			h.sendMessage(Message.obtain(h,1,3,0));
		
		return strPoseAvatarAniFN;
	}

}
