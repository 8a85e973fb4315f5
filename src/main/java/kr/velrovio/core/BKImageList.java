/*
 * Wraps a native image container. The static block loads OpenAL, BKCore and BKImageList, and the
 * constructor calls native_init. finalize only logs, so native_release must be called explicitly
 * to free the context. Files are opened or created with open and makebig_empty, filled with
 * addBody or addBody_big, and read back as byte arrays by item index or by thumbnail.
 */
package kr.velrovio.core;

import android.util.Log;

public class BKImageList {
    static final String TAG="BKImageList";

    // contexts
    // { DO NOT RENAME } accesed from JNI.
    private long mNativeContext;
    private long mNativeSurface;

    static {
        System.loadLibrary("openal");
        System.loadLibrary("BKCore");
        System.loadLibrary("BKImageList");
    }

    // constructor
    public BKImageList() {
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
    public native int  open(String encfile,String desc,boolean isXML);
    public native int  makebig_empty(String encfile,String desc);

    public native int addBody(String oripath);
    public native int addBody_big(String oripath,int index);
    public native int makeBig(String srcpath,String outpath);

    public native int getType();
    public native String getDesc();

    public native String getTitle();
    public native int    getLength();
    public native int    getRealLength();
    public native byte[] getItemData(int index);


    public native byte[] getThumbItemData();
    public native byte[] getThumbItemData2(int index);
    public native int    getThumbItemData_index(int index);
    public native int getThumbCount();
    public native void closefiles();

    public native void test(byte[] bb);

    /**
     * Plain holder pairing a file name with an index; it has no behaviour.
     */
    public static class BKImageFileItem{
        public String filename;
        public int index;
    }
}
