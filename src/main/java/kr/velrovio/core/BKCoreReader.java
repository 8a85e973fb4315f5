/*
 * Wraps a native frame reader. The static block loads OpenAL, BKCore and BKCoreReader, the
 * constructor allocates native state, and load, getFrame and the getters are implemented in native
 * code.
 */
package kr.velrovio.core;

public class BKCoreReader {

    // contexts
    // { DO NOT RENAME } accesed from JNI.
    private long mNativeContext;
    private long mNativeSurface;
    /**
     * Not assigned anywhere in this class, so any value other than 0 returned by getLastPTS has to
     * be written from outside it.
     */
    long lLastPTS = 0;

    static {
        System.loadLibrary("openal");
        System.loadLibrary("BKCore");
        System.loadLibrary("BKCoreReader");
    }

    // constructor
    public BKCoreReader() {
        System.gc(); //gc
        native_init();
    }

    public long getLastPTS(){
        return lLastPTS;
    }

    //Native method
    public native void native_init();
    public native void native_release();

    // API
    public native int  load(String filename, int reverse);

    public native long getFrame(byte[] pixel);

    public native int stop();

    //getter
    public native int getLengthVideoFrame();
    public native int getWidth();
    public native int getHeight();
    public native int getRotate();
    public native float getFrameRate();
    public native void setEncDecKey(String cryptKey);
}
