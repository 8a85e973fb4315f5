/*
 * Shows video files recorded in a SQLite table as a RecyclerView list or two-column grid, either
 * grouped by folder or by hashtag, or as the files inside one group. An empty path shows the group
 * overview from makeFolderlist, and a non-empty path (a folder, or space-separated tags in tag
 * mode) shows the rows from makeFilelist. One background thread drains a stack of requests. A
 * reload request syncs the table with BKMedia.getContentResolverMedia and drops rows whose files
 * are gone, and an extraction request fills the metadata and thumbnail for one row. Results come
 * back through a main-thread Handler that reloads the list or refreshes one row, and the database
 * helper and thumbnail bitmap are static, so every instance shares them.
 */
package kr.velrovio.iclooplayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Stack;

import kr.velrovio.tools.BKDB;
import kr.velrovio.tools.BKMedia;
import kr.velrovio.tools.BKTools;

/**
 * setPath (directly or through initListLayout) must run before setViewMode, because setPath
 * creates mAdaptor and setViewMode dereferences it.
 */
public class BKDBList extends androidx.recyclerview.widget.RecyclerView {

    static final String TAG = "BKDBList";

    /**
     * Shared by every instance and by the static addItemToDB, and created by the first constructor
     * that runs; before that, addItemToDB ends in its exception handler and returns false.
     */
    public static BKDB mDB = null;

    public static BKDB getDB ()
    {
        return mDB;
    }

    /**
     * Each query is filled with String.format, so string values pass through escapeQuote first and
     * literal percent signs are written as %%.
     */
    public static String QUERY_FILE_THUMB = "select thumb from TB_FILE_INFO where rec_key=%d and thumb not null";
    public static String QUERY_FILE_THUMB_FROM_FILENAME= "select thumb from TB_FILE_INFO where filename=\"%s\" and thumb not null";
    /**
     * Readers fetch columns by index, so the order rec_key, folder, filename, size, duration,
     * type, width, height must stay the same here and in QUERY_TAGFILE_LIST.
     */
    public static String QUERY_FILE_LIST = "select rec_key, foldername, filename as SNAME, size,duration, minetype,width,height,playcount, added_date as SDATE from TB_FILE_INFO where lower(foldername) is lower(\"%s\")  ";
    public static String QUERY_FILE_COUNT = "select count(*) from TB_FILE_INFO where filename==\"%s\"";
    public static String QUERY_FILE_ADD_CREATEDATE = "insert into TB_FILE_INFO (foldername, filename, size,  playcount, added_date) values (\"%s\", \"%s\", %d, %d, \"%s\")";
    public static String QUERY_FILE_ADD = "insert into TB_FILE_INFO (foldername, filename, size,  playcount, added_date) values (\"%s\", \"%s\", %d, 0, datetime(CURRENT_TIMESTAMP, 'localtime'))";
    public static String QUERY_FILE_LIST_WHOLE = "select rec_key, filename from TB_FILE_INFO ";
    public static String QUERY_DELETE_FILE = "delete from TB_FILE_INFO where rec_key=%d";
    public static String QUERY_DELETE_TAGITEM="delete from TB_HASHTAG_LIST where tagname=\"%s\"";
    public static String QUERY_DELETE_BOOKMARK = "delete from TB_BOOKMARK where file_key=%d";

    public static String QUERY_UPDATE_FILEINFO = "update TB_FILE_INFO set filename=\"%s\" where rec_key=%d";

    /**
     * SNAME is the last path segment, e.g. for "/sdcard/movies" the inner replace gives
     * "sdcardmovies", rtrim strips trailing characters from that set leaving "/sdcard/", and
     * removing that yields "movies".
     */
    public static String QUERY_FOLDER_COUNT = "select added_date as SDATE, foldername, count(foldername), 0 as SCAT, replace(lower(foldername),rtrim(lower(foldername),replace(lower(foldername),'/','')),'') as SNAME  from TB_FILE_INFO group by foldername";
    public static String QUERY_FOLDER_THUMB = "select thumb from TB_FILE_INFO where foldername=\"%s\" order by added_date desc limit 1";
    public static String QUERY_FOLDER_INFILE_LAST = "select rec_key, filename from TB_FILE_INFO where foldername=\"%s\" order by added_date desc limit 1";

    public static String QUERY_SELECT_RECKEY_TAGLIST="select rec_key from TB_HASHTAG_LIST where tagname=\"%s\"";
    public static String QUERY_INSERT_TAGLIST = "insert into TB_HASHTAG_LIST (tagname) values (\"%s\")";
    //파일에 태그를 변경함.
    public static String QUERY_SELECT_FILETAGS = "select tags from TB_FILE_INFO where rec_key=%d";
    public static String QUERY_UPDATE_FILETAGS = "update TB_FILE_INFO set tags=\"%s\" where rec_key=%d";

    /**
     * Tags are stored wrapped in '#', so tag "cat" becomes lower(tags) like lower("#%cat%#"), a
     * case-insensitive substring match between hash marks.
     */
    public static String QUERY_WHERE_TAGS = "( lower(tags) like lower(\"#%%%s%%#\"))";
    /**
     * A value of '####' counts as having no tags, the same as null or an empty string.
     */
    public static String QUERY_WHERE_TAGS_EMPTY = "(tags is null or tags='' or tags='####')";
    public static String QUERY_TAGFILE_LIST = "select rec_key, foldername as SNAME, filename, size,duration, minetype,width,height,playcount, added_date as SDATE from TB_FILE_INFO  where %s ";
    public static String QUERY_TAG_INFILE_LAST = "select rec_key, filename from TB_FILE_INFO where %s  order by added_date desc limit 1";

    public static String TAG_EMPTY = "#NONAME";
    /**
     * Produces one row per hashtag with its matching file count, plus a row named TAG_EMPTY (SCAT
     * 1) counting untagged files; column 1 is the name and column 2 the count, the same layout as
     * QUERY_FOLDER_COUNT.
     */
    public static String QUERY_TAG_COUNT =  "select  TL.rec_key as SDATE, tagname as SNAME, count(*),  0 as SCAT FROM TB_HASHTAG_LIST TL JOIN TB_FILE_INFO FI ON FI.tags like  \"%%#\"||TL.tagname||\"#%%\"  GROUP BY tagname UNION select '2','"+TAG_EMPTY+"', count(*), 1 as SCAT from TB_FILE_INFO where (tags is null or tags='' or tags='####')";

    /**
     * Item types stored in BKMetaData.type; a click on a folder item navigates, while a file item
     * goes to the click listener.
     */
    static final int eITEM_FILE = 0;
    static final int eITEM_FOLDER = 1;

    /**
     * Grouping modes: by folder path, or by hashtag, where the path holds tag words instead of a
     * folder.
     */
    static final int eMODE_DIRECTORY = 0;
    static final int eMODE_TAG = 2;

    int nListModeType = eMODE_DIRECTORY;
    /**
     * 0 selects a vertical list, and any other value selects a two-column grid.
     */
    int nListViewMode = 0;

    public int getListViewMode() {
        return nListViewMode;
    }

    public int getListType() {
        return nListModeType;
    }

    public boolean isFileview ()
    {
        // A non-empty path means files are shown; an empty one means the folder or tag overview.
        if ( strCurrentPath!=null && strCurrentPath.length() > 0 ) return true;

        return  false;
    }

    /**
     * One queued request for the worker thread; a reload passes -1 for both rec_key and
     * row_toupdate.
     */
    class stFileProcessItem
    {
        public int cmd;
        public long rec_key;
        public int row_toupdate;
    }
    /**
     * Static, so every instance reuses one slot; updateMetaDataToDB recycles it before and after
     * each use.
     */
    static Bitmap mThumnail = null;

    public interface OnItemClickListener
    {
        public void onItemClick(int position, BKTools.BKMetaData data);
    }

    BKDBListAdaptor mAdaptor = null;

    String strCurrentPath = "";

    OnItemClickListener mClickListener = null;

    public void setOnItemClickListener(OnItemClickListener clickListener)
    {
        mClickListener = clickListener;
    }


    /**
     * Every constructor opens the shared database on first use only.
     */
    public BKDBList(Context context) {
        super(context);
        initDB();
    }

    public BKDBList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDB();
    }

    public BKDBList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDB();
    }

    void initDB ()
    {
        if ( mDB==null ) {
            mDB = new BKDB(getContext());
        }
    }

    // SQL 문자열 안에 넣을 값의 큰따옴표를 이스케이프함.
    private static String escapeQuote(String s)
    {
        // Doubling keeps a value inside a "..." SQL literal, e.g. a"b becomes a""b.
        return s == null ? null : s.replace("\"", "\"\"");
    }

    /**
     * Builds the overview rows, with one row per folder or one row per tag when nListMode is
     * eMODE_TAG.
     * Any failure ends the scan and returns the rows read so far.
     */
    private ArrayList<BKTools.BKMetaData> makeFolderlist(int nListMode)
    {
        ArrayList<BKTools.BKMetaData> list = new ArrayList<BKTools.BKMetaData>();

        try {
            SQLiteDatabase db = mDB.getReadableDatabase();
            String strQuery="";
            Cursor c;
            // In tag mode column 1 holds the tag name; in folder mode it holds the full folder
            // path, and later queries use it as the group key.
            if ( nListMode == eMODE_TAG )
                c = db.rawQuery(QUERY_TAG_COUNT, null);
            else
                c = db.rawQuery(QUERY_FOLDER_COUNT, null);

            BKTools.BKMetaData data;
            while ( c!=null && c.moveToNext()) {
                data=new BKTools.BKMetaData();
                data.type = eITEM_FOLDER;

                data.strFolder = c.getString(1);

                data.nFileCountInFolder = c.getInt(2);

                // Only the untagged-files row of QUERY_TAG_COUNT can have a count of 0, because
                // join and group-by rows each hold at least one match; that name is deleted from
                // the tag list and the row is not shown.
                if ( data.nFileCountInFolder<1 )
                {
                    //파일이 하나도 없는 경우 태그 항목을 삭제함.
                    strQuery = String.format(QUERY_DELETE_TAGITEM,escapeQuote(data.strFolder));
                    db.execSQL(strQuery);
                    continue;
                }

                if ( nListMode == eMODE_TAG)
                {
                    // The untagged group cannot be matched by the LIKE pattern, so it uses the
                    // empty-tags condition instead.
                    strQuery = String.format(QUERY_TAG_INFILE_LAST, String.format(QUERY_WHERE_TAGS,escapeQuote(data.strFolder)));
                    if ( data.strFolder.equals(TAG_EMPTY) ) {
                        strQuery = String.format(QUERY_TAG_INFILE_LAST,QUERY_WHERE_TAGS_EMPTY);
                    }
                }
                else
                    strQuery = String.format(QUERY_FOLDER_INFILE_LAST,escapeQuote(data.strFolder));


                // The newest file in the group supplies rec_key and filename, and onBindViewHolder
                // shows that file's thumbnail for the whole group.
                Cursor c2 = db.rawQuery(strQuery, null);
                if ( c2!=null ) {
                    if ( c2.moveToNext() ) {
                        data.rec_key = c2.getInt(0);
                        data.strFilename = c2.getString(1);
                        c2.close();
                    }
                }
                list.add(data);
            }
            if ( c!=null ) {
                c.close();
            }
        } catch (Exception e) {

        }

        return list;
    }

    /**
     * Returns the file rows of one folder (matched case-insensitively) or, in tag mode, the files
     * carrying every space-separated tag in strSearch; any failure returns the rows read so far.
     */
    private ArrayList<BKTools.BKMetaData> makeFilelist(int nListMode, String strSearch)
    {
        ArrayList<BKTools.BKMetaData> list = new ArrayList<BKTools.BKMetaData>();

        try {
            SQLiteDatabase db = mDB.getReadableDatabase();

            Cursor c=null;
            if ( nListMode==eMODE_TAG)
            {
                strSearch = strSearch.trim();
                String strTagList[] = strSearch.split(" ");
                if ( strTagList!=null ) {
                    String strWhere="";
                    String strQuery = "";
                    // Tags are joined with AND, so "cat dog" keeps only files whose tags contain
                    // both words.
                    for (int i = 0; i < strTagList.length; i++) {
                        if ( i > 0 ) {
                            strWhere  += " and ";
                        }
                        strWhere += String.format(QUERY_WHERE_TAGS, escapeQuote(strTagList[i]));
                    }
                    strQuery = String.format(QUERY_TAGFILE_LIST, strWhere);
                    // The untagged group name replaces the AND chain with the empty-tags
                    // condition.
                    if ( strSearch.equals(TAG_EMPTY))
                    {
                        strQuery = String.format(QUERY_TAGFILE_LIST, QUERY_WHERE_TAGS_EMPTY);
                    }
                    c = db.rawQuery(strQuery, null);
                }
            }
            else {
                String strQuery = String.format(QUERY_FILE_LIST, escapeQuote(strSearch));
                c = db.rawQuery(strQuery, null);
            }
            if ( c!=null)
            {
                BKTools.BKMetaData data;
                while (c != null && c.moveToNext()) {
                    data = new BKTools.BKMetaData();
                    data.type = eITEM_FILE;
                    data.rec_key = c.getLong(0);
                    // Position 1 is the folder and position 2 the filename in both queries, even
                    // though the SNAME alias sits on different columns.
                    data.strFolder = c.getString(1);
                    data.strFilename = c.getString(2);
                    data.lFileSize = c.getLong(3);
                    data.lDuration = c.getLong(4);
                    data.strMineType = c.getString(5);
                    data.lVideoWidth = c.getLong(6);
                    data.lVideoHeight = c.getLong(7);

                    // A positive duration means metadata was already extracted, which is marked
                    // with nProcess 1.
                    if (data.lDuration > 0)
                        data.nProcess = 1;
                    list.add(data);
                }
                c.close();
            }


        } catch (Exception e) {
        }

        return list;
    }

    /**
     * Switches grouping mode and returns to that mode's overview.
     */
    void initListLayout(int nType)
    {
        nListModeType = nType;
        setPath("");
    }
    public void setViewMode (int nMode)
    {
        nListViewMode = nMode;

        // A new layout manager is set on every call, and onCreateViewHolder casts it to
        // GridLayoutManager whenever the mode is not 0.
        if ( nListViewMode==0) {
            setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(getContext()));
        }
        else {
            setLayoutManager(new androidx.recyclerview.widget.GridLayoutManager(getContext(),2));
        }

        // Re-setting the adapter discards view holders inflated for the previous mode, so cells
        // are created again with the matching layout.
        setAdapter(mAdaptor);

        mAdaptor.notifyDataSetChanged();
    }

    /**
     * Rebuilds the data set from the database, then queues a media-store reload; if that reload
     * adds or deletes rows, message 1 calls setPath again, and that scan finds nothing new, so the
     * cycle ends.
     */
    public void setPath (String strPath) {

        Log.d(TAG,"setPath : "+ strPath);
        if ( mAdaptor==null ) {
            mAdaptor = new BKDBListAdaptor(this, null);
        }

        if (strPath.length() > 0) {
            mAdaptor.mDataSet=makeFilelist(getListType(), strPath);
        } else {
            mAdaptor.mDataSet=makeFolderlist(nListModeType);
        }

        setAdapter(mAdaptor);
        mAdaptor.notifyDataSetChanged();

        setViewMode(nListViewMode);

        // onCreateViewHolder and isFileview read this field to pick the folder or file layout and
        // title.
        strCurrentPath = strPath;

        reqCommand(FILEPROCES_CMD_RELOADFILELIST,-1,-1);
    }

    public String getPath ()
    {
        return strCurrentPath;
    }


    /**
     * Inserts a row only when the file exists on disk and no row already has that filename. It
     * returns true only for a new insert, and false for null arguments, a missing file, a
     * duplicate or any exception.
     */
    public static boolean addItemToDB (String strFolder,  String strFilename, long lFileSize)
    {
        boolean bAdded = false;
        if ( strFilename==null || strFolder==null ) return false;

        File f = new File(strFilename);

        if ( !f.exists() ) return false;

        try {
            SQLiteDatabase db = mDB.getWritableDatabase();
            Cursor cursor = db.rawQuery(String.format(QUERY_FILE_COUNT, escapeQuote(strFilename)), null);

            cursor.moveToFirst();

            // count(*) always yields one row, so reading column 0 after moveToFirst gives the
            // match count, possibly 0.
            int nExistsCount = cursor.getInt(0);

            //이미 존재하는 파일이면,
            if (cursor != null && nExistsCount >= 1) {
                cursor.close();
            } else {
                cursor.close();
                //파일의 수정일자를 사용한다.

                Calendar date = new GregorianCalendar();
                date.setTimeInMillis(f.lastModified());

                // Calendar months start at 0, so 1 is added to give calendar months 1 to 12 in the
                // stored timestamp.
                String strDate = String.format("%04d-%02d-%02d %02d:%02d:%02d",
                        date.get(Calendar.YEAR),
                        date.get(Calendar.MONTH) + 1,
                        date.get(Calendar.DATE),
                        date.get(Calendar.HOUR_OF_DAY),
                        date.get(Calendar.MINUTE),
                        date.get(Calendar.SECOND));

                // Playcount starts at 0 and added_date is the file's modification time, which sets
                // the newest-first order in the overview queries.
                String strQuery = String.format(QUERY_FILE_ADD_CREATEDATE, escapeQuote(strFolder), escapeQuote(strFilename), lFileSize, 0, strDate);
                db.execSQL(strQuery);

                if ( db.isReadOnly() )
                    Log.d(TAG," QUERY ERROR");

                bAdded = true;
            }


        } catch (Exception e) {
        }

        return bAdded;
    }


    /**
     * Writes duration, size, type and a thumbnail for data.rec_key, but only when a thumbnail
     * larger than 1x1 can be made; on false the row keeps no thumb, so the next bind requests
     * extraction again.
     */
    boolean updateMetaDataToDB (BKTools.BKMetaData data)
    {
        if ( data==null ) return false;

        if ( mThumnail!=null){
            mThumnail.recycle();
            mThumnail = null;
        }


        mThumnail = ThumbnailUtils.createVideoThumbnail(data.strFilename, MediaStore.Images.Thumbnails.MINI_KIND);
        if ( mThumnail!=null && mThumnail.getWidth()>1 && mThumnail.getHeight()>1 ) {
            SQLiteDatabase db = mDB.getWritableDatabase();
            ContentValues values = new ContentValues();

            // The type column stores the encoding number with an "ee:" prefix, e.g. nEncType 3 is
            // stored as "ee:3".
            String strMinetype = String.format("ee:%d",data.nEncType);

            values.put("minetype", strMinetype);
            Log.d(TAG,"updateMetaData to DB,  mintypeeee:"+ strMinetype);
            values.put("duration", data.lDuration);
            values.put("width", data.lVideoWidth);
            values.put("height", data.lVideoHeight);
            if ( mThumnail!=null )
                values.put("thumb", BKTools.getByteFromBitmap(mThumnail));

            // The bitmap is stored as bytes from BKTools.getByteFromBitmap, and onBindViewHolder
            // loads them back through Glide.
            db.update("TB_FILE_INFO", values,  "rec_key="+data.rec_key, null);


            if ( mThumnail!=null ) {
                mThumnail.recycle();
                mThumnail = null;
            }

            return true;
        }

        return false;
    }

    final int FILEPROCES_CMD_RELOADFILELIST = 0;
    final int FILEPROCES_CMD_EXTRACTTHUMBS = 1;

    /**
     * A stack, so the newest request runs first, for example the most recently bound rows before
     * older ones.
     */
    Stack<stFileProcessItem> queueThumbs = new Stack<>();

    /**
     * Bound to the main looper because the worker thread must not touch views: what 1 rebuilds the
     * current list, and what 2 redraws the row in arg1.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what )
            {
                case 1:{
                    //리스트 업데이트
                    setPath(getPath());
                    break;
                }
                case 2:{
                    //리스트 업데이트
                    getAdapter().notifyItemChanged(msg.arg1);
                    break;
                }
            }

        }
    };
    THREAD_FILEPROC thFileProcess = null;
    /**
     * Queues the request, then starts a worker only when none exists or the previous one is NEW or
     * TERMINATED; a live worker picks the item up in its pop loop.
     */
    public void reqCommand (int nCMD,long rec_key, int row_toupdate)
    {
        stFileProcessItem item = new stFileProcessItem();
        item.cmd = nCMD;
        item.rec_key = rec_key;
        item.row_toupdate = row_toupdate;
        queueThumbs.push(item);

        if ( thFileProcess!=null ) {
            Thread.State state = thFileProcess.getState();
            switch (state) {
                case RUNNABLE:
                    break;
                case BLOCKED:
                    break;
                case WAITING:
                    break;
                case TIMED_WAITING:
                    break;
                case NEW:
                case TERMINATED:
                    thFileProcess = new THREAD_FILEPROC();
                    thFileProcess.start();
                    break;
                default:
                    break;
            }
        }
        else {
            thFileProcess = new THREAD_FILEPROC();
            thFileProcess.start();
        }
    }
    public void reqReload ()
    {
        reqCommand(FILEPROCES_CMD_RELOADFILELIST,-1,-1);
    }
    public void reqUpdateThumbnailsFromReckey (long rec_key, int row)
    {
        reqCommand(FILEPROCES_CMD_EXTRACTTHUMBS, rec_key, row);
    }
    private class THREAD_FILEPROC extends Thread
    {
        public THREAD_FILEPROC ()
        {

        }
        /**
         * Pops requests until the stack is empty, then ends; the next reqCommand starts a fresh
         * thread.
         */
        public void run()
        {
            Log.d(TAG,"ThumbThread start ");

            while ( queueThumbs.size()>0 ) {
                stFileProcessItem item = queueThumbs.pop();
                if ( item==null ) continue;

                switch (item.cmd )
                {
                    case FILEPROCES_CMD_RELOADFILELIST :{
                        int nFileCountNew = 0;
                        boolean bNeedReload = false;
                        // Each listed path is offered to addItemToDB, and only new inserts count
                        // as changes.
                        ArrayList<String> listVideos = BKMedia.getContentResolverMedia(getContext());
                        if (listVideos != null && listVideos.size() > 0) {
                            String strFilename = "";
                            File f;
                            for (int i = 0; i < listVideos.size(); i++) {
                                strFilename = listVideos.get(i);
                                f = new File(strFilename);
                                if (addItemToDB(f.getParent(), strFilename, f.length())) {
                                    bNeedReload = true;
                                    nFileCountNew++;
                                }
                            }
                        }

                        //업데이트..
                        SQLiteDatabase db = mDB.getWritableDatabase();
                        File file;

                        //존재하지 않는 파일 삭제
                        int nFileCountDelete  = 0;
                        // Every stored row is checked against disk, and rows for missing files are
                        // removed.
                        Cursor cursor = db.rawQuery(QUERY_FILE_LIST_WHOLE, null);
                        String strFilename;
                        long rec_key;
                        while (cursor != null && cursor.moveToNext()) {
                            rec_key = cursor.getLong(0);
                            strFilename = cursor.getString(1);
                            file = new File(strFilename);
                            if ( !file.exists())
                            {
                                // Bookmarks pointing at the row are deleted first, so none are
                                // left referring to a deleted file.
                                db.execSQL(String.format(QUERY_DELETE_BOOKMARK, rec_key));
                                db.execSQL(String.format(QUERY_DELETE_FILE, rec_key));
                                nFileCountDelete++;
                                bNeedReload = true;
                            }
                        }
                        if ( cursor!=null ) cursor.close();

                        // The list is rebuilt only when something changed, which stops setPath and
                        // reload from calling each other forever.
                        if ( bNeedReload ) {
                            Log.d(TAG,String.format("DB Updated. file added:%d, deleted:%d",nFileCountNew,nFileCountDelete));
                            mHandler.sendEmptyMessage(1);
                        }
                        break;
                    }
                    case FILEPROCES_CMD_EXTRACTTHUMBS :
                    {
                        // The row may be gone if the list was rebuilt since the request was
                        // queued, and in that case the request is dropped.
                        BKTools.BKMetaData target = mAdaptor.getItemFromReckey(item.rec_key);
                        if (target==null) break;

                        BKTools.BKMetaData data = BKTools.getMediadata(getContext(),target.strFilename);
                        Log.d(TAG," FILEPROCES_CMD_EXTRACTTHUMBS , BKTools.getMediadata  ");
                        if ( data!=null ) {
                            if ( updateMetaDataToDB(data)) {
                                //원본업데이트
                                target.copy_from(data);
                                mHandler.sendMessage(Message.obtain(mHandler, 2, item.row_toupdate, 0, 0));
                            }

                        }
                        break;
                    }
                }
            }

            Log.d(TAG,"ThumbThread end");
        }
    }

    /**
     * Supplies rows from mDataSet, which setPath replaces, choosing folder or file layouts from
     * the parent's path and view mode.
     */
    public class BKDBListAdaptor extends androidx.recyclerview.widget.RecyclerView.Adapter<BKDBListViewHolder> {
        public ArrayList<BKTools.BKMetaData> mDataSet = new ArrayList<BKTools.BKMetaData>();
        BKDBList parentListView = null;

        public BKDBListAdaptor(BKDBList listview, Handler handler) {
            mDataSet.clear();
            parentListView = listview;
        }

        @Override
        public BKDBListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

            View view = null;

            // Grid mode uses icon layouts and forces each cell's height to the parent width
            // divided by the span count.
            if ( parentListView.getListViewMode()!=0 ) {
                if ( strCurrentPath==null || strCurrentPath.length() < 1) {
                    view = inflater.inflate(R.layout.listview_icon_folderitem, viewGroup, false);
                } else {
                    view = inflater.inflate(R.layout.listview_icon_item, viewGroup, false);
                }

                androidx.recyclerview.widget.GridLayoutManager lm = (androidx.recyclerview.widget.GridLayoutManager) parentListView.getLayoutManager();
                int spanCount = lm.getSpanCount();

                // E.g. a parent 1080 pixels wide with 2 spans gives cells 540 pixels tall.
                int h = viewGroup.getMeasuredWidth()/spanCount;
                androidx.recyclerview.widget.GridLayoutManager.LayoutParams lp = (androidx.recyclerview.widget.GridLayoutManager.LayoutParams) view.getLayoutParams();
                lp.height = h;
                view.setLayoutParams(lp);
            }
            else if (parentListView.getListViewMode() == 0) {
                if (strCurrentPath == null || strCurrentPath.length() < 1) {
                    view = inflater.inflate(R.layout.listview_folderitem, viewGroup, false);
                } else {
                    view = inflater.inflate(R.layout.listview_item, viewGroup, false);
                }
            }
            if ( view==null ) return null;
            return new BKDBListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BKDBListViewHolder bkmlistViewHolder, final int i) {
            // Ignores positions outside the current data set, which can happen while the set is
            // being replaced.
            if ( mDataSet==null || mDataSet.size() < 1 || mDataSet.size()<=i) return;

            boolean bThumbExists=false;

            final BKTools.BKMetaData data = getItem(i);

            if (bkmlistViewHolder.itemView != null) {
                bkmlistViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // A folder click opens that group, passing the folder path or the tag name
                        // as the new path.
                        if ( data.type== eITEM_FOLDER)
                        {
                            setPath(data.strFolder);
                        }
                        else if ( mClickListener!=null ) {
                            mClickListener.onItemClick(i, data);
                        }
                    }
                });
            }

            if ( data!=null ) {
                if ( bkmlistViewHolder.itemView!=null) {
                    bkmlistViewHolder.itemView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.colorListBackground));
                }

                if ( bkmlistViewHolder.txtTitle!=null ) {
                    String strTitle;

                    // Tag overview titles get a "#" prefix, and the untagged group shows the
                    // localized tag_emptyname text instead of its internal name.
                    if ( getListType()!=eMODE_DIRECTORY && !isFileview() )
                        strTitle="#"+ BKTools.getOnlyFilename(data.strFolder.equals(TAG_EMPTY)?getContext().getString(R.string.tag_emptyname):data.strFolder);
                    else {
                        strTitle = BKTools.getOnlyFilename(isFileview() ? data.strFilename : data.strFolder);
                    }
                    bkmlistViewHolder.txtTitle.setText(strTitle);
                }

                // The thumbnail comes from the row's rec_key, which for a group row is its newest
                // file.
                Cursor cursor = mDB.getReadableDatabase().rawQuery(String.format(QUERY_FILE_THUMB, data.rec_key), null);

                if ( cursor!=null && cursor.moveToNext()) {
                    byte[] buffer = cursor.getBlob(0);
                    if ( buffer!=null ) {
                        Glide.with(MainActivity.g_main)
                                .load(buffer)
                                .into(bkmlistViewHolder.viewThumb);
                        bThumbExists = true;
                    }
                }
                if ( cursor!=null ) cursor.close();

                // A missing thumbnail queues extraction for this row, and row i is redrawn once it
                // succeeds.
                if ( !bThumbExists )
                {
                    reqCommand(FILEPROCES_CMD_EXTRACTTHUMBS,data.rec_key,i);
                }

                if ( bkmlistViewHolder.txtFileCount!=null )
                {
                    // Only folder layouts have this view, so file rows skip it.
                    bkmlistViewHolder.txtFileCount.setText(String.format("%d",data.nFileCountInFolder));
                }
                if ( bkmlistViewHolder.txtDuration!=null )
                {
                    bkmlistViewHolder.txtDuration.setText(BKTools.getStringFromTime(data.lDuration, true));
                }
                if ( bkmlistViewHolder.txtSize!=null )
                {
                    bkmlistViewHolder.txtSize.setText(BKTools.getStringFromSize(data.lFileSize));
                }
                if ( bkmlistViewHolder.txtResolution!=null )
                {
                    bkmlistViewHolder.txtResolution.setText(String.format("%dx%d", data.lVideoWidth, data.lVideoHeight));
                }
            }
        }

        @Override
        public int getItemCount() {
            if (mDataSet == null) return 0;

            return mDataSet.size();
        }

        /**
         * Returns null for an index past the end; a negative index is not checked.
         */
        public BKTools.BKMetaData getItem(int i) {
            if (mDataSet.size() <= i) return null;
            return mDataSet.get(i);
        }

        /**
         * Linear search that returns the first item with the key, or null.
         */
        public BKTools.BKMetaData getItemFromReckey(long rec_key) {
            for (int i = 0; i < mDataSet.size(); i++) {
                BKTools.BKMetaData data = mDataSet.get(i);
                if ( data.rec_key == rec_key )
                {
                    return data;
                }
            }
            return null;
        }
    }


    public class BKDBListViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView viewThumb = null;
        TextView txtTitle = null;
        TextView txtDuration = null;
        TextView txtSize = null;
        TextView txtResolution = null;
        TextView txtFileCount = null;

        /**
         * Each layout has only some of these views, so absent ones stay null and onBindViewHolder
         * checks each one before use.
         */
        public BKDBListViewHolder(View itemView) {
            super(itemView);
            viewThumb = (ImageView) itemView.findViewById(R.id.videoImage);
            txtTitle = (TextView) itemView.findViewById(R.id.videoTitle);
            txtDuration = (TextView) itemView.findViewById(R.id.videoDuration);
            txtSize = (TextView) itemView.findViewById(R.id.videoSize);
            txtResolution = (TextView) itemView.findViewById(R.id.videoResolution);
            txtFileCount = (TextView) itemView.findViewById(R.id.videoCount);

            itemView.setOnLongClickListener(this);

            View btnProp = itemView.findViewById(R.id.btnFileprop);
            if ( btnProp!=null ) {
                btnProp.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            // The current position is looked up at click time, because the bound position can
            // shift.
            int i = getAdapterPosition();
            BKDBListAdaptor adaptor = (BKDBListAdaptor) getAdapter();

            BKTools.BKMetaData data = adaptor.getItem(i);
            if (data == null) return;


            switch (view.getId()) {
                case R.id.btnFileprop:

                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean onLongClick(View view) {
            int i = getAdapterPosition();
            BKDBListAdaptor adaptor = (BKDBListAdaptor) getAdapter();

            BKTools.BKMetaData data = adaptor.getItem(i);

            // Returning true consumes the long press, so no plain click follows it.
            return true;
        }
    }
}
