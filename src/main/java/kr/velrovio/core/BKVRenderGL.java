/*
 * Draws video frames through a native OpenGL renderer reached over JNI, while the Java side keeps
 * the surface rectangles and the overlay and watermark textures. onRenderCreate builds an
 * orthographic matrix and passes three shader sources to native code. onRenderChanged and both
 * draw callbacks push the surface size to native code. onRenderDraw draws the frame over the whole
 * surface and reads back where native code actually placed it. onRenderDrawRecord repeats that
 * pass, then draws any overlay bitmap handed over by updateOverlayImage and, unless the
 * watermark-removal item is usable, a corner watermark. mNativeContext is never assigned in Java;
 * the JNI note marks it as used by the native side.
 */
package kr.velrovio.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import kr.velrovio.BKEncorder.BKGLSurfaceViewCapturable;
import kr.velrovio.BKEncorder.gles.BKGLTexture;
import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.iclooplayer.BKVideoBaseActivity;
import kr.velrovio.iclooplayer.R;
import kr.velrovio.tools.BKTools;

public class BKVRenderGL extends BKGLSurfaceViewCapturable
{
	/**
	 * Log tag shared by every log call in this class.
	 */
	private static String	TAG	= BKVRenderGL.class.getSimpleName();
	//JNI !!!! Do not remove!!!
	private long mNativeContext;  	
	
	static {
        // Both libraries load during class initialization, so the native methods below are bound
        // before any constructor runs.
        System.loadLibrary("FNGL");
        System.loadLibrary("BKRenderer");
	}
	
	public BKVRenderGL(Context context)
	{
		super(context);
		// Both constructors go through the same init, so a view built in code and one inflated
		// from layout get the same native setup.
		init(false, 0, 0);
	}
	
	public BKVRenderGL(Context context, AttributeSet attr)
	{
		super(context, attr);
		init(false, 0, 0);
	}
	
	/**
	 * Returns the raw handle as stored; it stays 0 until something other than Java code writes
	 * mNativeContext.
	 */
	public long	getNContext() {
		return mNativeContext;
	}
	

	/**
	 * The three parameters are not used; the only effect is native_init.
	 */
	private void init(boolean translucent, int depth, int stencil)
	{
		native_init();
	}
	

	/**
	 * Only keeps a reference in bitmapMask; no texture is created here, and applyMask is the
	 * native call that accepts a mask bitmap.
	 */
	public void	setMask(Bitmap bitmap)
	{
		bitmapMask = bitmap;
	}
	
	///////////////////////////////////////////////////////////////////////
	// Draw On Render


	// for draw
	public float fDrawMatrix[]			= new float[16];
	public Bitmap bitmapMask			= null;
	/**
	 * Full-surface rectangle, reset to (0,0,width,height) on every size change and every draw.
	 */
	public RectF  rcSurfaceDrawRect		= new RectF();
	/**
	 * Rectangle where native code really drew the frame, rebuilt from measure_draw output after
	 * each draw.
	 */
	public RectF  rcSurfaceDrawRect_remapped = new RectF();
	/**
	 * Reused 4-float array in x, y, width, height order, allocated on the first draw.
	 */
	public float arfSurface[] 			= null;
	public float arfSurfaceDest[] 		= null;
	
	// for overlay
	BKGLTexture mOverlayTexture		= null;
	/**
	 * Created on the first record draw and released in onRenderDestroyed.
	 */
	BKGLTexture mWatermarkTexture		= null;
	/**
	 * Pending overlay bitmap passed from updateOverlayImage to the GL thread, guarded by this
	 * object's lock.
	 */
	Bitmap bitmapDraw 			= null;
	/**
	 * Set when a null overlay arrives; consumed once by the next onRenderDrawRecord.
	 */
	boolean bClearOverlayTexture	= false;
	
	public native void lockTexture();
	public native void unlockTexture();
	
	public native	void	updateFrameFromBinarybuffer(byte[] rgba, int nSize);	
	public native	int 	moveFrame(int nStep0, int nStep1);	
	
	public native int 		setBKImage(String strmaskFile, int nKey);
	public native boolean 	isUpdateBKImage(int inst);
	public native void 		updateBKImage(String strmaskFile, String strImgFile, int nseq, int ninst);
	
	public native void 	native_init();	
	public native void 	native_release();	
	public native	int 	getLoadedTextureCount();
	public native 	void 	setSurfaceSize(int nWidth, int nHeight);
	public native 	int 	getFBOWidth();
	public native 	int 	getFBOHeight();
	public native 	float	normalizeScale(int nTexIndex, float nScale, boolean bPinch);

	public native	float 	getDrawRotate(int inst);	// 0,90,180,270  // 4 directions possible
	public native	void 	setDrawRotate(int inst, float nRotate);
	
	public native	int 	getDrawFlip(int inst);		// horizontal flip ( 0 or 1 )
	public native	void 	setDrawFlip(int inst, int nFlip);
	public native	float	getDrawScale(int inst);
	public native	void	setDrawScale(int inst, float fScale, boolean bPinch);
	public native	void	getDrawOffset(int inst, float arfOffset[]);
	public native	void	setDrawOffset(int inst, float fOffsetX, float fOffsetY);
	public native	void	getDrawRectLast(int inst, float arfRect[]);
	public native	void	setShader(String strShaderVert, String strShaderSingle, String strShaderFBO);

	public native 	void 			setConfigure(int index, int nValue);
	public native 	int 			getConfigure(int index);

	public native 	Bitmap 			getFrameToBitmap(int nWidth, int nHeight);
	public native 	int				getTextureID();
	public native 	int				getCapturedWidth();
	public native 	int				getCapturedHeight();
	public native 	void			getColor(float [] fColor);
	public native 	void			applyColor(float fLightness, float fExposure, float fHighlight, float fShadow, float fBKRate);
	public native 	void			applyFilter(float fFilter, float fEffect);
	public native 	int				applyOverlay(Bitmap bmOverlay);
	public native 	int				applyWatermark(Bitmap bmWatermark);
	public native 	int				applyMask(int inst, Bitmap bmMask);
	
	public native	void 			draw_watermark(float [] fSurfaceArray);
	
	public native   void  drawTexture(int inst, float [] fSurfaceArray);	
	public native   void  draw(float [] fSurfaceArray);
	public native   void  draw(float [] fSurfaceArray, float[] arfSurfaceDest);
	public native   void  measure_draw(float [] fSurfaceArray, float [] fSurfaceArrayDest);
	public native   void  draw_fittype(float [] fSurfaceArray, int nFitType);	
	public native   void  validateFBO();
	public native   long  getLastPTS();
	public native   float getGhostAlpha();
	public native   void  setGhostAlpha(float nValue);
	
	public native   float getGhostExtValue(int inst);
	public native   void  setGhostExtValue(int inst, float nValue);
	
	/**
	 * Returns the live field, not a copy, so a caller's edits last only until the next draw resets
	 * it.
	 */
	public RectF getDrawRect()
	{
		return rcSurfaceDrawRect;
	}
	
	public RectF getDrawDestRect()
	{
		return rcSurfaceDrawRect_remapped;
	}

	/**
	 * Gives a video index only when exactly two textures are loaded: left half 0, right half 1,
	 * otherwise -1. Example: view width 1080, touch x 700, 540 < 700 gives 1; x exactly 540 gives
	 * 0.
	 */
	public int	getVideoIndexForTouchAction(MotionEvent event)
	{
		int	nRet = -1;
		
		int nTexNum = getLoadedTextureCount();
		
		if( nTexNum == 2 ) {
			if( this.getWidth()/2 < event.getX() ) {
				nRet = 1;
			}
			else {
				nRet = 0;
			}			
		}
		
		return nRet;
	}
	@Override
	public void onRenderDestroyed() {
		Log.d(TAG, "BKVRenderGL surfaceDestroyed");

    	// Each texture is released, cleared and set to null, so the next record draw builds fresh
    	// objects in the new context.
    	if( mOverlayTexture != null ) {
    		mOverlayTexture.release();
    		mOverlayTexture.clearTexture();
    		mOverlayTexture = null;
    	}
    	if( mWatermarkTexture != null ) {
    		mWatermarkTexture.release();
    		mWatermarkTexture.clearTexture();
    		mWatermarkTexture = null;
    	}
	}

	@Override
	public void onRenderCreate() {
		Log.d(TAG, "BKVRenderGL surfaceCreated");
		Matrix.setIdentityM(fDrawMatrix, 0);
		// The top argument is 0 and the bottom is the view height, so y grows downward with the
		// origin at the top-left, as in view coordinates.
		Matrix.orthoM(fDrawMatrix, 0,  0, getWidth(), getHeight(), 0.0f, 0.0f,  1.0f);


	    // Shader text is read from raw resources in a fixed order: vertex, single-texture
	    // fragment, then FBO fragment.
	    setShader(	BKTools.readTxt(getContext(), R.raw.glshadervert),
	    			BKTools.readTxt(getContext(), R.raw.glshaderfrag_single),
	    			BKTools.readTxt(getContext(), R.raw.glshaderfrag_fbo) );
	}

	@Override
	public void onRenderChanged(int width, int height) {
		Log.d(TAG, "BKVRenderGL surfaceChanged  ("+width+","+height+")");		
		setSurfaceSize(width, height);
		getDrawRect().set(0, 0, width, height);
		// The FBO is rechecked after native code learns the new size.
		validateFBO();
	}


	public void	updateOverlayImage(Bitmap bmOverlay)
	{
		// Only the swap happens under the lock, so the GL thread later takes either the old or the
		// new bitmap, never a partly set one.
		synchronized (this) { bitmapDraw = bmOverlay; }

		if( bitmapDraw == null ) {
			Log.d(TAG, "updateOverlayImage is null");
			// A null overlay does not clear anything directly; the GL thread clears both textures
			// on its next record draw.
			bClearOverlayTexture = true;
		}
		else {
			Log.d(TAG, String.format("updateOverlayImage  [size:%dx%d]", bmOverlay.getWidth(), bmOverlay.getHeight()) );
		}
	}
	
	@Override
	public void onRenderDraw(int width, int height) {
		// Clear screen to notify renderer it needs to draw.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        // Clears to opaque black before each frame so nothing from the previous frame shows
        // outside the drawn area.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        setSurfaceSize(width, height);

		getDrawRect().set(0, 0, width, height);

		if( arfSurface == null ) {
			arfSurface 		=  new float[4];
		}
		
		if( arfSurfaceDest == null ) {
			arfSurfaceDest 	=  new float[4];
		}


		// ============================   draw video image  ====================================
		RectF rcFinalDraw = getDrawRect ();

        // Fills x, y, width, height; a 1080x1920 surface gives {0,0,1080,1920}.
        arfSurface[0] = rcFinalDraw.left;
        arfSurface[1] = rcFinalDraw.top;
        arfSurface[2] = rcFinalDraw.width();
        arfSurface[3] = rcFinalDraw.height();

        rcFinalDraw		= getDrawRect ();
        this.setSurfaceSize((int)rcFinalDraw.width(), (int)rcFinalDraw.height() );
        draw( arfSurface );
        
        // Native code writes the rectangle it used into arfSurfaceDest in the same x, y, width,
        // height layout.
        this.measure_draw(arfSurface, arfSurfaceDest);
        
        // Converts width and height to right and bottom. Example: {0,420,1080,1080} becomes
        // (0,420,1080,1500).
        rcSurfaceDrawRect_remapped.set(arfSurfaceDest[0], arfSurfaceDest[1], arfSurfaceDest[0]+arfSurfaceDest[2], arfSurfaceDest[1]+arfSurfaceDest[3]);
	}
	

	/**
	 * Returns a rectangle centered on the surface: type 0 stretches, type 2 covers while keeping
	 * the aspect ratio, any other type matches the surface height. Example: surface 1080x1920,
	 * texture 1920x1080, rate 1.778; types 1 and 2 give width 3413.3 and height 1920, so left is
	 * -1166.7 and top is 0. A texture height of 0 makes the float rate infinite or NaN rather than
	 * throwing.
	 */
	public RectF calcTextureRect(  int nFitType, int surface_width, int surface_height, int texture_width, int texture_height )
	{
		RectF rcRet 		= new RectF();

        float fheight       = surface_height,
                fWidth        = surface_width,
                fRate         = (float)texture_width / (float)texture_height,
                height        = fheight,
                width     = fWidth;

        switch (nFitType) {
            case 0:
                // stretch to the whole surface
                break;
            case 2:
                // cover the whole surface, keeping the aspect ratio
                width = fheight * fRate;
                // Widening step for cover mode. Example: surface 1920x1080, texture 1080x1920,
                // rate 0.5625: width 607.5 < 1920, so width becomes 1920 and height 3413.3, and
                // top becomes -1166.7.
                if (width < fWidth) {
                    width = fWidth;
                    height = fWidth / fRate;
                }
                if (height < fheight) {
                    width = fheight * fRate;
                    height = fheight;
                }
                break;
            default:
                // fit to the surface height
                width = fheight * fRate;
                break;
        }
        float left = (fWidth - width) / 2.f;
        float top = (fheight - height) / 2.f;

        rcRet.set(left, top, left+width, top+height);

		return rcRet;
	}

	@Override
	public int onRenderDrawRecord(int width, int height) {
		// Clear screen to notify renderer it needs to draw.
		Log.d(TAG, "drawTexture  onRenderDrawRecord");
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		setSurfaceSize(width, height);

		getDrawRect().set(0, 0, width, height);

		if( arfSurface == null ) {
			arfSurface 		=  new float[4];
		}

		if( arfSurfaceDest == null ) {
			arfSurfaceDest 	=  new float[4];
		}


		// ============================   draw video image  ====================================
		RectF rcFinalDraw = getDrawRect ();

		arfSurface[0] = rcFinalDraw.left;
		arfSurface[1] = rcFinalDraw.top;
		arfSurface[2] = rcFinalDraw.width();
		arfSurface[3] = rcFinalDraw.height();

		rcFinalDraw		= getDrawRect ();
		this.setSurfaceSize((int)rcFinalDraw.width(), (int)rcFinalDraw.height() );
		draw( arfSurface );

		this.measure_draw(arfSurface, arfSurfaceDest);

		rcSurfaceDrawRect_remapped.set(arfSurfaceDest[0], arfSurfaceDest[1], arfSurfaceDest[0]+arfSurfaceDest[2], arfSurfaceDest[1]+arfSurfaceDest[3]);

		Log.d(TAG, String.format(" onDraw :%d,%d-%d,%d  > %d,%d-%d,%d  drawRect(%dx%d)",
				(int)arfSurface[0], (int)arfSurface[1], (int)arfSurface[2], (int)arfSurface[3],
				(int)arfSurfaceDest[0], (int)arfSurfaceDest[1], (int)arfSurfaceDest[2], (int)arfSurfaceDest[3],
				(int)rcFinalDraw.width(), (int)rcFinalDraw.height()) );
			

        // ============================   draw overlay image  ====================================	    
    	if (mOverlayTexture == null) {
			mOverlayTexture = new BKGLTexture();
    	}
    	
    	// Clearing the textures here keeps GL calls on the render thread even though
    	// updateOverlayImage may run elsewhere.
    	if( bClearOverlayTexture != false ) {
    		if( mOverlayTexture != null ) {
    			mOverlayTexture.clearTexture();
    		}
    		if( mWatermarkTexture != null ) {
    			mWatermarkTexture.clearTexture();
    		}
    		mOverlayTexture		= null;
    		mWatermarkTexture	= null;
    		Log.d(TAG, "mOverlayTexture is clear");
    		bClearOverlayTexture = false;
    	}
    	
		if( mOverlayTexture != null && bitmapDraw != null )
		{
			Bitmap bm;
			// The bitmap is taken and the field emptied under the lock, so each overlay bitmap is
			// uploaded once.
			synchronized (this) { bm = bitmapDraw; bitmapDraw = null; }
			Log.d(TAG, "draw mOverlayTexture pre:"+mOverlayTexture.nTexID);
			mOverlayTexture.updateTexture(bm);
		}
		
		// A negative nTexID is treated as no uploaded texture.
		if( mOverlayTexture != null && mOverlayTexture.nTexID >= 0 ) 
		{
			arfSurface[0]	= 0;
			arfSurface[1]	= 0;
			arfSurface[2]	= mOverlayTexture.nBindTexWidth;
			arfSurface[2]	= mOverlayTexture.nBindTexHeight;
			
			// The overlay uses the rectangle from measure_draw, so it follows the video frame's
			// placement.
			drawTexture(mOverlayTexture.nTexID, arfSurfaceDest );
		}

		// The watermark is drawn into recordings only while the removal item cannot be used.
		if( BKBillingActivity.isCanUses(BKBillingActivity.ITEM_PREG_REMOVE_WATERMARK) == false )
		{
		if( mWatermarkTexture == null ) {
            mWatermarkTexture =  new BKGLTexture();
        }

			boolean bIsTexture = false;

			// An ID kept from an earlier GL context may no longer name a texture, so glIsTexture
			// is checked and the bitmap is uploaded again when needed.
			if (mWatermarkTexture.nTexID >= 0 ) {
				bIsTexture = GLES20.glIsTexture(mWatermarkTexture.nTexID);

			}

			Log.d(TAG, "drawTexture   mWatermarkTexture.nTexID:"+ mWatermarkTexture.nTexID + ", bIsTexture:" + bIsTexture);

			if (mWatermarkTexture.nTexID < 0 || bIsTexture != true ) {
				Bitmap bmWatermark = BKTools.loadBitmap(getContext(), R.drawable.watermark2);
				if( bmWatermark != null ) {
					mWatermarkTexture.updateTexture(bmWatermark);
				}
				bIsTexture = GLES20.glIsTexture(mWatermarkTexture.nTexID);
			}

			Log.d(TAG, "drawTexture2   mWatermarkTexture.nTexID:"+ mWatermarkTexture.nTexID+", bIsTexture:" + bIsTexture);

			if(mWatermarkTexture.nTexID >= 0) {

				float arfSurface_watermark[] = new float[4];

				int nWidth , nHeight;
				// The watermark is a third of the surface width, or a quarter in landscape, and
				// its height keeps the bitmap's aspect ratio. Example: width 1080, height 1920,
				// bitmap 600x200 gives 360x120, placed at x 715 and y 5.
				nWidth = width/3;
				nHeight = (int)(mWatermarkTexture.nBindTexHeight*( (float)width / 3.0f / (float)mWatermarkTexture.nBindTexWidth));

				if( width > height ) {
					nWidth = width/4;
					nHeight = (int)(mWatermarkTexture.nBindTexHeight * ( (float)width / 4.0f / (float)mWatermarkTexture.nBindTexWidth) );
				}

				arfSurface_watermark[0] = width-nWidth-5;
				arfSurface_watermark[1] = 5;
				arfSurface_watermark[2] = nWidth;
				arfSurface_watermark[3] = nHeight;

				drawTexture(mWatermarkTexture.nTexID, arfSurface_watermark);

				Log.d(TAG, "draw watermark  width:"+width+", height:"+height+",  nWidthTex:"+nWidth+", nHeightTex:"+nHeight);
			}
		}

		return 1;
	}

	@Override
	public void onRecordTimeChanged(long ms, int type) {
		// Turns milliseconds into mm:ss without capping minutes: 125000 gives 02:05, and 3725000
		// gives 62:05; type is not used.
		int seconds = (int)(ms /1000);
		int minutes = seconds / 60;
		seconds = seconds % 60;

		String  strTime = String.format("%02d:%02d", minutes, seconds);
		Log.d(TAG, "Recorded time : "+strTime );
		TextView tv = null;
		// The label is updated only when the main activity reference exists and contains
		// txtRecordTime.
		if( BKVideoBaseActivity.pMain != null ) {
			tv = (TextView) (BKVideoBaseActivity.pMain.findViewById(R.id.txtRecordTime));
		}

		if( tv != null ) {
			tv.setText(strTime);
		}
	}


}
