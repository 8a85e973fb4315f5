/*
 * Shows thumbnails from an image list opened from a file, keeps one selected row, and steps a
 * renderer through the list's frame indices. setImageList reopens mBKList and rebuilds mDataSet
 * with one row per entry, each holding that entry's data key. onBindViewHolder fetches the bytes
 * for the row's key and loads them with Glide, and its click handler goes through setSelected,
 * which toggles the selection and tells the listener. setFrameMove and setPlay move the shared
 * nCurIndex on worker threads under mThreadObj and call updateBKImage. They post message 1 to
 * mHandler so the list refreshes on the main looper.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import kr.velrovio.core.BKImageList;
import kr.velrovio.core.BKVRenderGL;
import kr.velrovio.iclooplayer.R;

public class BKThumsAdaptor extends RecyclerView.Adapter<BKThumsAdaptor.BKViewHolder> {
    //-- Static Variables
    static public String TAG="BKThumsAdaptor";

    //-- Member Variables
    public ArrayList<BKTools.BKMetaData> mDataSet = new ArrayList<BKTools.BKMetaData>();
    /**
     * Used only to turn the color resource ids into colors when a row is bound.
     */
    private Context mContext = null;
    /**
     * Source of the thumbnail bytes and of the real length that bounds frame indices; setImageList
     * closes and reopens it.
     */
    private BKImageList mBKList = new BKImageList();
    /**
     * Only assigned when setImageList gets a non-empty name, so an empty call keeps the previous
     * name. Frame moves pass this name to updateBKImage.
     */
    private String strCurFilename = "";

    /**
     * -1 means no row is selected; every frame move resets it to -1.
     */
    private int nSelectRow = -1;

    private OnItemClickListener mListener = null;

    //-- Frame Move
    public boolean bPlayModeUpdateSkip = false;

    //-- OnItemClickListener
    public interface OnItemClickListener {
        public boolean onItemClick(BKThumsAdaptor adaptor, int position, BKTools.BKMetaData item);
    }

    /**
     * Bound to the main looper so the worker threads in setFrameMove and setPlay can ask for
     * notifyDataSetChanged. what 1 refreshes the list; what 0 does nothing.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    break;
                case 1:
                    notifyDataSetChanged();
                    break;
            }
        }
    };

    //-- Construct
    public BKThumsAdaptor(Context context, RecyclerView recyclerView, OnItemClickListener listener){
        mListener = listener;
        mContext = context;
    }

    //-- Get/Set
    public String getCurFilename(){
        return strCurFilename;
    }
    /**
     * Clears the selection and closes the current list, then clears the rows while holding
     * mBKList's lock. A non-empty name is opened and gives one row per entry; a null or empty name
     * leaves the list closed and no rows. All rows are redrawn afterward.
     */
    public void setImageList(String strFilename){
        nSelectRow = -1;

        Log.d(TAG,"BKThumbsAdaptor::setImageList NULL  getItemCount="+mBKList.getLength());
        // Closing first means the open below starts with no files still held; the else branch
        // closes again.
        mBKList.closefiles();
        Log.d(TAG,"BKThumbsAdaptor::setImageList NULL  getItemCount="+mBKList.getLength());

        synchronized (mBKList) {
            mDataSet.clear();

            if (strFilename != null && strFilename.length() >= 1) {
                mBKList.open(strFilename, "", false);
                strCurFilename = strFilename;

                for (int i = 0;  i < mBKList.getLength(); i++) {
                    BKTools.BKMetaData item = new BKTools.BKMetaData();
                    {
                        item.strFilename = strFilename;
                        // The row keeps the entry's data key, not the position i, and
                        // onBindViewHolder hands that key to getItemData.
                        item.rec_key = mBKList.getThumbItemData_index(i);

                        Log.d(TAG,"BKThumbsAdaptor::setImageList  mDataSet.add :"+item.rec_key);
                        mDataSet.add(item);
                    }
                }

                Log.d(TAG,"BKThumbsAdaptor::setImageList  getItemCount="+mBKList.getLength());
            } else {
                mBKList.closefiles();
                Log.d(TAG,"BKThumbsAdaptor::setImageList NULL  getItemCount="+mBKList.getLength());
            }
        }

        this.notifyDataSetChanged();
    }

    /**
     * Decided by the opened list's length, not by mDataSet, so it becomes true as soon as open
     * yields at least one entry.
     */
    public boolean isLoaded(){
        boolean bRet = false;

        {
            int nCnt= mBKList.getLength();
            if(nCnt > 0){
                bRet = true;
            }
        }

        return bRet;
    }

    /**
     * An index out of range gives null instead of throwing; with 3 rows, getItem(5) returns null.
     */
    public BKTools.BKMetaData getItem(int i){
        BKTools.BKMetaData item = null;
        try{
            item = mDataSet.get(i);
        }catch (Exception e){
        }
        return item;
    }
    /**
     * While nothing is loaded this hides any leftover nSelectRow and reports -1.
     */
    public int getSelected(){
        //--Hide..
        if(!isLoaded()) {
            return -1;              //---Hide
        }

        return nSelectRow;
    }
    /**
     * A row of -1 or any row out of range gives a null item and sets nCurIndex to -1, which the
     * frame code later clamps to 0. The listener still gets the raw row, its return value is
     * ignored, and all rows are redrawn so the highlight moves.
     */
    public void setSelected(int row){
        BKTools.BKMetaData item = null;
        try{
            item = mDataSet.get(row);
        }catch (Exception e){

        }
        // Frame moves start from the selected entry's data key.
        nCurIndex = (int)((item != null)?item.rec_key : -1);
        nSelectRow = row;

        if(mListener != null){
            mListener.onItemClick(getAdaptor(), row, item);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Looks up only the thumbnail view; row clicks are attached in onBindViewHolder.
     */
    public class BKViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener, View.OnLongClickListener {
        public ImageView viewThumb;
        TextView txtTitle;
        TextView txtSize;
        TextView txtDuration;
        TextView txtResolution;
        TextView txtFileCount;
        TextView txtEncType;
        TextView txtType;

        public BKViewHolder(View itemView,  BKThumsAdaptor adaptor) {
            super(itemView);

            viewThumb = (ImageView)itemView.findViewById(R.id.videoImage);
        }

        public void onClick(View view) {
            int nRow = getAdapterPosition();
        }

        public boolean onLongClick(View view ){
            return true ;
        }
    }

    /**
     * Set in onCreateViewHolder and used as Glide's context in onBindViewHolder, so binding relies
     * on a holder having been created first.
     */
    LayoutInflater inflater = null;
    /**
     * These hold color resource ids, not color values; ContextCompat resolves them at bind time.
     */
    int nBackgroundColor = R.color.colorTransparent;
    int nSelectedColor = R.color.colorListBackgroundSelected;
    BKThumsAdaptor getAdaptor(){
        return this;
    }
    /**
     * nCase 0 sets the normal background and 1 sets the selected one; other values change nothing.
     * nColor must be a color resource id.
     */
    public void setSelColor(int nCase, int nColor){
        switch (nCase){
            case 0:
                nBackgroundColor = nColor;
                break;
            case 1:
                nSelectedColor = nColor;
                break;
        }
    }

    @NonNull
    @Override
    public BKViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d(TAG,"onCreateViewHolder");

        //-- Get Layout
        inflater = LayoutInflater.from(parent.getContext());

        int nLayout = R.layout.listview_thumbs_selbig;

        View view  = inflater.inflate(nLayout, parent, false);
        return new BKViewHolder(view,  this);
    }

    @Override
    public void onBindViewHolder(final BKViewHolder holder, int position) {
        //-- Update
        BKTools.BKMetaData data = null;
        // A position past the end of mDataSet leaves data null, and the row is not bound.
        try {
            data = mDataSet.get(position);
        }catch (Exception e){}

        if( data == null ){
            return;
        }

        // When the bytes are null, Glide is skipped and a recycled view keeps its old image.
        byte[] byteImage = mBKList.getItemData((int) data.rec_key);

        if(byteImage != null) {
            Log.d(TAG,"  BKThums..onBindViewHolder data:" + byteImage.length + ", ");

            // Glide decodes the bytes at 500 by 500 pixels.
            Glide.with(inflater.getContext())
                        .load(byteImage)
                        .override(500, 500)
                        .into(holder.viewThumb);
        }

        //-- Set Click Event
        if(holder.itemView != null)
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is fixed when the row is bound. Clicking the selected row clears
                    // the selection; clicking any other row selects it.
                    if(nSelectRow == position) {
                        setSelected(-1);
                    }else{
                        setSelected(position);
                    }
                }
            });

        //-- Set Background Color
        if(nSelectRow == position) {
            // Both branches set a color on every bind, so a recycled row never keeps the selected
            // color.
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext,nSelectedColor));
        }else{
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext,nBackgroundColor));
        }
    }

    /**
     * setFrameMove and setPlay use this length, not getItemCount, as the bound for nCurIndex.
     */
    public int getRealItemCount(){
        return mBKList.getRealLength();
    }
    public int getType(){
        return mBKList.getType();
    }
    @Override
    public int getItemCount() {
        int nCnt = mDataSet.size();

        Log.d(TAG,"BKThumbsAdaptor::getItemCount="+mBKList.getLength());
        return nCnt;
    }

    //-- BKVRenderGL Sync
    int nCurIndex = -1;
    /**
     * true sends setFrameMove down the worker-thread path.
     */
    boolean USING_ASYNC_FRAMEMOVE = true;

    /**
     * Clamps nCurIndex to the range 0 to getRealLength, adds nFrame, clears the selection and
     * renders that index. Example: nCurIndex -1 and nFrame 3 clamp to 0 and render index 3. The
     * upper clamp allows an index equal to the length.
     */
    public void setFrameMove(BKVRenderGL mVRedner, int nFrame ){
        final int frame =  nFrame;

        if(nCurIndex < 0)
            nCurIndex = 0;
        if(nCurIndex > mBKList.getRealLength())
            nCurIndex = mBKList.getRealLength();

        // The old selection is kept so that only a change, such as a row becoming -1, posts a
        // refresh.
        int oldnSelectRow = nSelectRow;

        if(USING_ASYNC_FRAMEMOVE){
            // Frames from a dropped request are never added to nCurIndex.
            if(bThreadGhostRunning){
                Log.d(TAG,  "updateBK skipped ... (framemove) : "+nCurIndex);
                return;
            }
            //--Start
            // The flag is raised before the worker starts, so requests made while it waits for
            // the lock are dropped too.
            bThreadGhostRunning = true;
            new Thread (  ) {
                public void run() {
                    // Shares mThreadObj with setPlay, so a move waits for any running play loop to
                    // end.
                    synchronized (mThreadObj){
                        nCurIndex += frame;
                        nSelectRow = -1;

                        Log.d(TAG,  "updateBK (framemove) : "+nCurIndex);
                        mVRedner.updateBKImage(getCurFilename(), "", nCurIndex, 1);

                        if(oldnSelectRow != nSelectRow){
                            // Posted through mHandler because notifyDataSetChanged must run on the
                            // main thread.
                            mHandler.sendEmptyMessage(1);
                        }

                        // Cleared only after rendering, so the next request is accepted only once
                        // this move is done.
                        bThreadGhostRunning = false;
                    }
                }
            }.start();
        }else{
            //-- MainThread
            synchronized (mThreadObj){
                nCurIndex += frame;
                nSelectRow = -1;

                Log.d(TAG,  "updateBK (framemove) : "+nCurIndex);
                mVRedner.updateBKImage(getCurFilename(), "", nCurIndex, 1);
            }
            if(oldnSelectRow != nSelectRow){
                mHandler.sendEmptyMessage(1);
            }
        }
    }
    /**
     * The lock that lets only one frame move or play loop change nCurIndex and render at a time.
     */
    Object mThreadObj = new Object();
    /**
     * A new setPlay raises this to stop the running loop, which checks it on each step; the new
     * thread lowers it once it holds the lock.
     */
    boolean bThreadGhostPlayBreak = false;
    /**
     * Raised by setFrameMove and lowered by its worker when the move is done.
     */
    boolean bThreadGhostRunning = false;
    /**
     * A worker adds (int)speed to nCurIndex about every 10 ms until the next step would leave the
     * range 0 to length, or a newer setPlay stops it. Example: length 10, index 7, speed 2 renders
     * 9 and stops because 11 is past 10. A speed of 0 renders once; 0.5 truncates to 0 but is not
     * 0, so the same frame keeps rendering.
     */
    public void setPlay(BKVRenderGL mVRedner, float toSpeed){
        final  BKVRenderGL ref = mVRedner;
        final  float speed = toSpeed;

        new Thread (  ) {
            public void run() {
                //-- Clamp index
                if(nCurIndex < 0)
                    nCurIndex = 0;
                if(nCurIndex > mBKList.getRealLength())
                    nCurIndex = mBKList.getRealLength() ;

                // Raised before taking the lock so a loop that already holds it exits and frees it
                // for this thread.
                bThreadGhostPlayBreak = true;
                synchronized (mThreadObj){
                    bThreadGhostPlayBreak = false;
                    while(bThreadGhostPlayBreak == false){
                        // Checked before each step, so playback never moves nCurIndex up to
                        // getRealLength.
                        if(mBKList.getRealLength() <= nCurIndex + (int)speed) break;
                        if(nCurIndex + (int)speed < 0) break;

                        int oldnSelectRow = nSelectRow;

                        //-- Frame Move
                        {
                            nCurIndex += (int)speed;
                            Log.d(TAG,  "updateBK : "+nCurIndex);
                            nSelectRow = -1;
                            ref.updateBKImage(getCurFilename(), "",nCurIndex,  1);

                            // A speed of exactly 0 means a single render with no loop.
                            if(speed == 0) break;

                            //-- Changed , Send Evnet..
                            if(oldnSelectRow != nSelectRow){
                                mHandler.sendEmptyMessage(1);
                            }

                            try {
                                // The pause caps stepping at roughly 100 frames per second.
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Called while holding mThreadObj, as Object.notify requires.
                    mThreadObj.notify();

                    bThreadGhostPlayBreak = false;
                }
            }
        }.start();
    }
}
