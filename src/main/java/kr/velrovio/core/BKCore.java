/*
 * Provides the Java interface to a native media player core. The static block loads the FFmpeg
 * libraries, OpenAL and BKCore, and each constructor calls native_init, whose state lives in
 * mNativeContext and mNativeSurface. Playback, recording, seeking, audio buffer access and
 * configuration are all native methods. Native events reach Java through EventCallback, which only
 * logs, or through SEventCallback, which forwards them to the static mHandler shared by every
 * instance.
 */
package kr.velrovio.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class BKCore {

    public static final int BKRESULT_E_OK = 0;

    /**
     * Event type codes; SEventCallback uses the type as the Message.what delivered to mHandler.
     */
    public static final int E_EVENT_STATUS_CHANGES = 1;
    public static final int E_EVENT_PLAYSPEED_CHAGNES = 2;

    // code
    public static final int BKSTATUS_E_NOTLOAD    = 0;
    public static final int BKSTATUS_E_STOPPING   = 1;
    public static final int BKSTATUS_E_STOPPED    = 2;
    public static final int BKSTATUS_E_ENDPOS     = 3;
    public static final int BKSTATUS_E_PLAYING    = 4;
    public static final int BKSTATUS_E_PAUSE      = 5;
    public static final int BKSTATUS_E_PKT_BUFFERING  = 9;

    public String strFilename = null;
    public String strRecFilename = null;

    public static int nSizeOfMemAlloc = 0;

    public static boolean bUseColorSpaceTran = false;
    public static int nColor = -1;
    public static int nColorScaleWidth = -1;
    public static int nColorScaleHeight = -1;
    public static boolean bShowDebugInfo = false;

    public static boolean bUsesSWDecode = true;
    public static boolean bSuperAccept = false;
    public static boolean bNoUseComparevideo_downscale = false;
    public static boolean bUseComparevideo_playonstart = false;

    /**
     * Static, so one handler receives events from every BKCore instance; while it is null, events
     * are dropped.
     */
    public static Handler mHandler = null;

    // contexts
    // { DO NOT RENAME } accesed from JNI.
    private long mNativeContext;
    /**
     * Held for native code only; no Java code in this class reads or writes it.
     */
    private long mNativeSurface;

    static {
        // Dependencies are loaded before BKCore so its native symbols can be resolved. The VM
        // ignores repeat loads of the same library, such as openal, which other classes here also
        // load.
        System.loadLibrary("avutil");
        System.loadLibrary("avformat");
        System.loadLibrary("avcodec");
        System.loadLibrary("swresample");
        System.loadLibrary("swscale");
        System.loadLibrary("openal");
        System.loadLibrary("BKCore");
    }

    // constructor
    public BKCore() {
        System.gc(); //gc
        // Fills mNativeContext. finalize only logs, so native_release has to be called explicitly
        // to free the native state.
        native_init();
        Log.d("BKCore", "BKCore init");
    }

    protected void finalize() throws Throwable {
        super.finalize();
        Log.d("BKCore", "BKCore finalize");
    }

    /**
     * Instance hook that only logs the type and value; unlike SEventCallback, it never reaches
     * mHandler.
     */
    public void EventCallback(int type,int a_int){
        Log.d("BKCore", String.format("EventCallback %d=%d",type,a_int) );
    }


    /**
     * Posts a Message with what set to type and arg1 set to a_int. For example,
     * (E_EVENT_STATUS_CHANGES, BKSTATUS_E_PLAYING) delivers what 1 and arg1 4. The message is
     * handled on the handler's thread rather than the calling native thread.
     */
    public static void SEventCallback(int type,int a_int){
        if(mHandler != null){
            mHandler.sendMessage(Message.obtain(mHandler, type, a_int, 0));
        }
    }


    //Native method
    public native void native_init();
    public native void native_release();

    // API
    public native int startFile(String filename, boolean isplay);

    public native int startREC(String Filename, boolean useencrypt);
    public native int stopREC();

    public native String  getLogString();
    public native int getMediaInfo(Object ppbk_media_info);

    public native long getCurrentTime();
    public native void setSectionReplay(boolean setlastreplay, long begin, long end, int cnt);
    public native int getSectionReplayType();

    public native void stopFile();

    public native boolean connect(long sec,int audioStatus);

    public native int seekTime(long sec_in_msec);
    public native int moveStep(int step);

    // video view
    public native int initSurface(Object surface);
    public native int attachRendererA(Object ppbk_AL);
    public native int attachRendererV(Object ppbk_GLESView);
    public native int attachRenderer(Object ppbk_GLESView);

    // sound setting
    public native int  getABufferSize();
    public native int  getABuffer(int size,byte[] data);
    public native int  getABuffer_clear();
    public native int  getSampleRate();
    public native int  getChannel();
    public native int  getBitPerSample();

    public native void setEncDecKey(String cryptKey);
    public native void setEncProKey(String cryptKey);
    public native boolean isREC();

    public native int repacking(String inputFilepath , String outputFilepath , String encKey , String Mac_Address);
    public native int checkEncType(String inputFilepath , String Mac_Address);

    public native int setWatermark(Bitmap watermark);

    public native void setConfigure(int coreIndex , int screenWidth ,
                                    int screenHeight , int memSize , int configFlags ,
                                    float scaleDown1, float scaleDown2);

    public native float getPlaySpeed();
    public native void setPlaySpeed(float playspeed);
    public native float getDefaultSpeed();
    public native void  lockBufferClearing(boolean lock);
    public native boolean getlockBufferClearing();

    public native int test_step(String outFile,boolean isKeyonly);

    public native Bitmap extractThumbnailBitmap(String filename,String keyDecodePath);

    public native int getStatus();
}
