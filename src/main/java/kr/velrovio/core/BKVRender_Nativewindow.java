/*
 * Hands a SurfaceView's surface to a native renderer. The constructor calls native_init, then
 * registers the view as its own holder callback. Of the holder callbacks, only surfaceChanged
 * reaches native code, with format and size. draw() forwards to native_draw, and getSurface
 * exposes the holder's surface.
 */
package kr.velrovio.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class BKVRender_Nativewindow extends SurfaceView implements SurfaceHolder.Callback {

    private int mNativeContext;
    private int mNativeSurface;
    private  SurfaceHolder mHolder;

    public Surface getSurface()
    {
    	// Returns the holder's current surface, which is only usable between surfaceCreated and
    	// surfaceDestroyed.
    	return mHolder.getSurface();
    }
    
    /**
     * For a view made in code; it sets up the native context and the holder callback as the
     * layout constructor does.
     */
    public BKVRender_Nativewindow(Context context) {
        this(context, null);
    }
    public BKVRender_Nativewindow(Context context, AttributeSet attr)
    {
        super(context, attr);    	
    	// Native initialization runs before the holder callback is registered.
    	native_init();
        mHolder = getHolder();
        mHolder.addCallback(this);	
    }

    public void draw()
    {
    	native_draw();
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	// Every format or size change is passed straight to native code.
    	native_surfaceChanaged(format, width, height);
    }
    
    public native void native_init();
    public native void native_draw();
    public native void native_surfaceChanaged(int format, int width, int height);
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {	
    }   
}
