/*
 * Wraps a native pose tracer. The constructor allocates native state, getAutoParameters and
 * runPoseTrace do their work in native code, and stopPoseTrace ends a run. Native code reports
 * positions through the static EventCallback, which forwards them to the shared mHandler.
 */
package kr.velrovio.core;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class BKSwingTrace {

    private static final int HANDLER_WHAT_SWINGTRACE_EV_POS = 2;
    public static Handler mHandler = null;
    static final String TAG="BKSwingTrace";

    // contexts
    // { DO NOT RENAME } accesed from JNI.
    private long mNativeContext;
    private long mNativeSurface;

    static {
        System.loadLibrary("BKSwingTrace");
    }

    // constructor
    public BKSwingTrace() {
        System.gc(); //gc
        native_init();
        Log.d(TAG, "init");
    }

    protected void finalize() throws Throwable {
        super.finalize();
        Log.d(TAG, "finalize");
    }

    //Native method
    public native void native_init();
    public native void native_release();

    // API
    public native int  getAutoParameters(String inputFile, long startTime, long endTime, long poseOffset, long lookback_num, Object pssi);
    /**
     * Ignores type. It divides x and y by 10 with integer division and sends them as arg1 and arg2
     * of a what-2 message, so x 1234 and y 567 arrive as 123 and 56. Nothing is sent while
     * mHandler is null.
     */
    public static void EventCallback(int type, int x, int y){

        if( mHandler != null ){
            mHandler.sendMessage(Message.obtain(mHandler,HANDLER_WHAT_SWINGTRACE_EV_POS,x/10,y/10,null));
        }
    }

    public native int  runPoseTrace(String inputFile, String outputFile, long startTime, long endTime, long poseOffset,long lookback_num, Object iss);
    public native void  stopPoseTrace();

    public native void setEncDecKey(String cryptKey,String basedir);
    public native int  setWatermark(Object bbitmap);
    public native int  setBitmask(Object bbitmap);
}
