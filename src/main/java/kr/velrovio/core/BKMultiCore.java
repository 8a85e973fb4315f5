/*
 * Groups up to two BKCore players. Filename, media info, current time, speed and recording state
 * come from the first core only, returning null, 0 or false when that core is unset. setPlaySpeed,
 * seekTime and moveStep go to each non-null core, so both stay at the same speed and position.
 * isMultiCore reports whether the second slot is filled.
 */
package kr.velrovio.core;

public class BKMultiCore {

    public String strRecFilename = null;
    /**
     * Slot 0 is the core that answers queries; slot 1 is optional.
     */
    public BKCore[] mBKCore = new BKCore[2];


    // constructor
    public BKMultiCore() {
    }

    public boolean isMultiCore(){
        if(mBKCore[1] != null){
            return true;
        }
        return false;
    }

    /**
     * Either argument may be null. Passing null as core2 makes isMultiCore return false, and the
     * fan-out methods then reach only core.
     */
    public void intBKCore(BKCore core,BKCore core2){
        mBKCore[0] = core;
        mBKCore[1] = core2;
    }


    // API
    public String getFilename(){
        if(mBKCore[0] == null) {
            return null;
        }
        return mBKCore[0].strFilename;
    }

    public int getMediaInfo(Object ppbk_media_info){
        if(mBKCore[0] == null) {
            return 0;
        }
        return mBKCore[0].getMediaInfo(ppbk_media_info);
    }

    public long getCurrentTime(){
        if(mBKCore[0] == null) {
            return 0;
        }
        return mBKCore[0].getCurrentTime();
    }

    public float getPlaySpeed(){
        if(mBKCore[0] == null) {
            return 0;
        }
        return mBKCore[0].getPlaySpeed();
    }

    public boolean isREC(){
        if(mBKCore[0] == null) {
            return false;
        }
        return mBKCore[0].isREC();
    }

    public int  startREC(String Filename, boolean useencrypt){
        if(mBKCore[0] == null) {
            return 0;
        }
        return mBKCore[0].startREC(Filename,useencrypt);
    }

    public int  stopREC(){
        if(mBKCore[0] == null) {
            return 0;
        }
        return mBKCore[0].stopREC();
    }


    public void setPlaySpeed(float playspeed){
        int i;
        for(i=0;i<2;i++){
            if(mBKCore[i] != null) {
                mBKCore[i].setPlaySpeed(playspeed);
            }
        }
    }

    /**
     * The per-core return codes are ignored and 0 is always returned; moveStep behaves the same
     * way.
     */
    public int seekTime(long sec_in_msec){
        int i;
        for(i=0;i<2;i++){
            if(mBKCore[i] != null) {
                mBKCore[i].seekTime(sec_in_msec);
            }
        }
        return 0;
    }

    public int moveStep(int step){
        int i;
        for(i=0;i<2;i++){
            if(mBKCore[i] != null) {
                mBKCore[i].moveStep(step);
            }
        }
        return 0;
    }
}
