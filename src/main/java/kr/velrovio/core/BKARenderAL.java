package kr.velrovio.core;

/**
 * Its native context is created in the constructor; native_release must be called to free it.
 */
public class BKARenderAL {
    // contexts
    // { DO NOT RENAME } accesed from JNI.
    private long mNativeContext;

    static {
        // openal is loaded before BKARenderer.
        System.loadLibrary("openal");
        System.loadLibrary("BKARenderer");
    }

    // constructor
    public BKARenderAL() {
        native_init();
    }

    public native void native_init();
    public native void native_release();
    public native void stop();
}
