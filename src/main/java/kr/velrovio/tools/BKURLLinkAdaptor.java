/*
 * Lists the saved stream links in TB_URLLINK_INFO, newest first, from the database returned by
 * BKBillingActivity.getDB, and lets the user open or delete them. reload reads every row into a
 * new list, swaps it into mDataSet under lock and posts message 1 so notifyDataSetChanged runs on
 * the main looper. It runs on attach and after each add or delete. addLink inserts a url only if
 * it is new, then stamps its date and thumbnail and trims the table. Clicking a row tells the
 * listener and passes the url to MainActivity.runStreamURL; the delete button asks for
 * confirmation first.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.R;

public class BKURLLinkAdaptor extends RecyclerView.Adapter<BKURLLinkAdaptor.BKViewHolder> {
    //-- Static Variables
    static public String TAG="BKURLLinkAdaptor";

    /**
     * Columns come back as rec_key, title, url, thumb_url, matching the indexes read in reload.
     */
    static public String QUERY_URLLINK_WHOLE = "select rec_key, title, url, thumb_url from TB_URLLINK_INFO ORDER BY added_date desc ";
    /**
     * The alias A lets the NOT EXISTS subquery compare stored urls with the new one, so an
     * existing url is not inserted again. Placeholders are title, url and date.
     */
    static public String QUERY_URLLINK_ADD = "insert into TB_URLLINK_INFO (title, url, added_date) select \"%s\", \"%s\" as A, \"%s\" where not exists (select * from TB_URLLINK_INFO where url=A)";
    static public String QUERY_URLLINK_DELETE = "delete from TB_URLLINK_INFO where rec_key=%d";
    /**
     * Keeps the 40 most recently added rows and deletes up to 999 older ones on each add.
     */
    static public String QUERY_URLLINK_DELETE_LIMIT = "delete from TB_URLLINK_INFO where rec_key in (select rec_key from TB_URLLINK_INFO order by added_date desc LIMIT 999 OFFSET 40)";
    /**
     * Gives the first row with this url the new date and thumbnail, so adding a link again moves
     * it to the top.
     */
    static public String QUERY_URLLINK_UPDATE =
            "update TB_URLLINK_INFO set added_date=\"%s\",thumb_url=\"%s\"  where\n" +
            "rec_key =(select rec_key from TB_URLLINK_INFO where url=\"%s\" limit 1 )";

    //-- Member Variables
    public ArrayList<BKTools.BKMetaData> mDataSet = new ArrayList<BKTools.BKMetaData>();
    RecyclerView mRecyclerview = null;
    /**
     * Set in onCreateViewHolder; the click handlers use it for the dialog and runStreamURL.
     */
    Context mContext = null;

    BKFileFinderAdaptor.OnItemClickListener mListener = null;

    //-- Construct
    public BKURLLinkAdaptor(RecyclerView recyclerView,  BKFileFinderAdaptor.OnItemClickListener listener){
        mListener = listener;
        mRecyclerview = recyclerView;
    }
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        reload();
    }

    //-- Static
    public static void deletesLink(long rec_key ){
        Log.d(TAG,"BKURLLink. deletesLink :"+ rec_key);
        SQLiteDatabase db = BKBillingActivity.getDB();
        db.execSQL(String.format(QUERY_URLLINK_DELETE,rec_key));
    }

    //-- Escapes a value placed inside a double-quoted SQL literal
    private static String quoteSQL(String value){
        return String.valueOf(value).replace("\"","\"\"");
    }

    //-- Adaptor
    public void addLink(String strURL, String strTitle, String thumbs){
        SQLiteDatabase db = BKBillingActivity.getDB();


        Calendar cal = new GregorianCalendar();
        // Local time, zero-padded, largest field first, so ORDER BY on the string sorts by time;
        // MONTH gets 1 added because Calendar counts months from 0.
        String strDate = String.format("%04d-%02d-%02d %02d:%02d:%02d",
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH)+1,
                cal.get(Calendar.DATE),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND) );
        if(strTitle == null){
            strTitle = "";
        }
        // Double quotes in the title turn into single quotes instead of being doubled.
        strTitle = strTitle.replace("\"","'");

        String strQuery = String.format(QUERY_URLLINK_ADD, strTitle, quoteSQL(strURL), strDate);
        db.execSQL(strQuery);

        // Runs even when the insert was skipped, so an existing url also gets a fresh date and
        // thumbnail.
        String strQueryUpdate = String.format(QUERY_URLLINK_UPDATE, strDate, quoteSQL(thumbs), quoteSQL(strURL));
        db.execSQL(strQueryUpdate);

        //-- Limit
        db.execSQL(QUERY_URLLINK_DELETE_LIMIT);

        // Reloads on the calling thread; the refresh itself still goes through mHandler.
        reload();
    }

    /**
     * The same delete as deletesLink, followed by a reload.
     */
    public void deleteLink(long rec_key ){
        SQLiteDatabase db = BKBillingActivity.getDB();
        db.execSQL(String.format(QUERY_URLLINK_DELETE,rec_key));

        reload();
    }

    /**
     * Any of these views is null if the layout lacks it; onBindViewHolder checks btnDelete and
     * txtTitle before use.
     */
    public class BKViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener, View.OnLongClickListener {
        TextView txtTitle;
        TextView txtSubTitle;

        View btnDelete;
        ImageView imgThumb;

        public BKURLLinkAdaptor mAdaptor;
        public BKViewHolder(View view,  BKURLLinkAdaptor adaptor) {
            super(view);

            mAdaptor = adaptor;
            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            txtSubTitle = (TextView) view.findViewById(R.id.txtSubTitle);
            btnDelete = view.findViewById(R.id.btnDelete);
            imgThumb = (ImageView) view.findViewById(R.id.imgThumbs);
        }

        public void onClick(View view) {
        }

        public boolean onLongClick(View view ){
            return false ;
        }
    }


    /**
     * Lets reload, which async_reload runs on a worker thread, refresh the list on the main
     * looper; only what 1 does anything.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()){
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

    /**
     * Set when a holder is created and used as Glide's context in onBindViewHolder.
     */
    LayoutInflater inflater = null;

    @NonNull
    @Override
    public BKViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d(TAG,"onCreateViewHolder");

        //-- Get Layout
        inflater = LayoutInflater.from(parent.getContext());
        mContext = parent.getContext();

        int nLayout = R.layout.listview_urllink;

        View view  = inflater.inflate(nLayout, parent, false);
        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);

        return new BKViewHolder(view,  this);
    }

    @Override
    public void onBindViewHolder(final BKViewHolder holder, final int position) {
        // The row's link is taken when the row is bound, so a click acts on the link the row shows
        // even after a reload changed the list.
        final BKTools.BKMetaData bound = getItem(position);
        //-- Set Click Event
        if(holder.itemView != null) {
            // Kept because inside the click listener, this refers to the listener and not to the
            // adapter.
            final BKURLLinkAdaptor adaptor = this;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mListener != null){
                        mListener.onItemClick(this, position, bound);
                    }
                    notifyDataSetChanged();

                    //-- run
                    MainActivity.runStreamURL(mContext, bound.strFilename, adaptor);
                }
            });
        }
        //-- Set Delete Click Event..
        if(holder.btnDelete != null)
            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row is deleted only when the dialog returns the positive button.
                    BKTools.AlertConfirmPopup(mContext, mContext.getString(R.string.notice_delete_url),  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (DialogInterface.BUTTON_POSITIVE == which) {
                                deleteLink(bound.rec_key);
                            }
                        }
                    });
                }
            });

        //-- Set Data
        synchronized (mDataSet) {
            // Read under the same lock that reload holds while swapping lists.
            BKTools.BKMetaData pInfo = mDataSet.get(position);

            // The title column goes to txtTitle and the url to txtSubTitle; the thumbnail url,
            // possibly null, goes to Glide.
            if( pInfo != null && holder.txtTitle != null) {
                holder.txtSubTitle.setText(pInfo.strFilename);
                holder.txtTitle.setText(pInfo.strFolder);

                Glide.with(inflater.getContext())
                    .load(pInfo.strThumb)
                    .into(holder.imgThumb);
            }
        }
    }

    /**
     * An index at or beyond the size gives null.
     */
    public BKTools.BKMetaData getItem(int index){
        BKTools.BKMetaData  item = null;

        synchronized (mDataSet) {
            if(mDataSet.size() <= index)
                return null;

            item = mDataSet.get(index);
        }

        return item ;
    }
    @Override
    public int getItemCount() {
        int nCount = 0;

        synchronized (mDataSet) {
            nCount = mDataSet.size();
        }
        return nCount;
    }

    //-- Thread
    public void async_reload(){
        // reload runs off the main thread; its final post still refreshes the list on the main
        // looper.
        Thread  getProc = new Thread(new Runnable() {
            public void run() {
                reload();
            }
        });
        getProc.start();
    }
    /**
     * Builds the whole new list before taking the lock, so the lock is held only while the lists
     * are swapped.
     */
    public void reload(){
        ArrayList<BKTools.BKMetaData> dataSet = null;

        SQLiteDatabase db = BKBillingActivity.getDB();
        Cursor cursor = db.rawQuery(QUERY_URLLINK_WHOLE, null);

        dataSet = new ArrayList<BKTools.BKMetaData>();
        while (cursor != null && cursor.moveToNext()) {
            {
                BKTools.BKMetaData item = new BKTools.BKMetaData();
                // type 10 marks these rows as url links.
                item.type = 10;
                item.rec_key = cursor.getLong(0);
                item.strFolder = cursor.getString(1);
                item.strFilename= cursor.getString(2);
                item.strThumb= cursor.getString(3);
                dataSet.add(item);
            }
        }
        if (cursor != null) cursor.close();

        synchronized (mDataSet) {
            mDataSet.clear();
            mDataSet = dataSet;
        }

        // A message is posted instead of calling notifyDataSetChanged directly because reload may
        // be running on a worker thread.
        mHandler.sendEmptyMessage(1);
    }

    /**
     * Fills five placeholder rows that all share rec_key 1, without refreshing the list.
     */
    void initDummy(){

        synchronized (mDataSet) {
            ArrayList<BKTools.BKMetaData> dataSet = new ArrayList<BKTools.BKMetaData>();
            for(int i = 0; i < 5; i++) {

                BKTools.BKMetaData item = new BKTools.BKMetaData();
                item.type = 10;
                item.rec_key = 1;
                item.strFilename = String.format("http://youtube.co.kr:%04d", i);
                dataSet.add(item);
            }

            mDataSet.clear();
            mDataSet = dataSet;
        }

    }


}
