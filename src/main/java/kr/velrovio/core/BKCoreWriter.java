/*
 * Wraps a native encoder. The constructor allocates native state, and load, addFrame and stop
 * drive encoding in native code.
 */
package kr.velrovio.core;

public class BKCoreWriter {

    public String strFilename = null;

    // contexts
    // { DO NOT RENAME } accesed from JNI.
    private long mNativeContext;
    private long mNativeSurface;

    static {
        System.loadLibrary("BKCoreWriter");
    }

    // constructor
    public BKCoreWriter() {
        System.gc(); //gc
        native_init();
    }

    //Native method
    public native void native_init();
    public native void native_release();

    // API
    public void stoprelase(){
        // Calls only stop; native_release still has to be called separately to free the native
        // context.
        stop();
    }

    public native int  load(String filename,int encType ,int width , int height , int frameRate , int bitrate);

    public native int  addFrame(byte[] data);

    public native int  stop();
}
