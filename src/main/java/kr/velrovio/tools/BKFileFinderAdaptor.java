/*
 * Keeps a local SQLite catalogue of media files in step with MediaStore and shows it in a
 * RecyclerView, either as groups (folders or hashtags with a file count) or as the files of one
 * group. reload, usually on a background thread, inserts paths that are new to the catalogue,
 * deletes rows whose files are gone, and then re-runs setFolder or setPath. Both of those rebuild
 * mDataSet under its lock and post MSG_UPDATE_ROW to a main-looper handler, which resets the
 * adapter. Binding a row reads its thumbnail blob from the database, and rows that still lack
 * metadata are queued for a worker thread that stores it and asks for that row to be refreshed.
 * Sort order and the icon or list layout come from MainActivity preferences.
 */
package kr.velrovio.tools;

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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Stack;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKCore;
import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.R;
import kr.velrovio.tools.BKTools.BKMetaData;

public class BKFileFinderAdaptor extends RecyclerView.Adapter<BKFileFinderAdaptor.BKViewHolder> {
	public static String TAG = "BKFileFinderAdaptor";
	/**
	 * When true, reload_async runs reload on a new thread; otherwise it runs on the caller's
	 * thread.
	 */
	public boolean USING_ASYNC_RELOAD = true;
	/**
	 * Shared by the main thread, the reload thread and the thumbnail thread; the methods that lock
	 * hold this one object, so it is refilled in place and never replaced.
	 */
	public ArrayList<BKTools.BKMetaData> mDataSet = new ArrayList<>(); //array (use ::synchronized for safe)
	final int MSG_UPDATE_ROW = 0;
	final int MSG_REFRESH_PATH = 1;
	/**
	 * Set on every onCreateViewHolder and later used for its Context by Glide and the thumbnail
	 * thread, so those paths need at least one view holder to have been created.
	 */
	private LayoutInflater inflater = null; //used for crating few items...
	/**
	 * Set in onAttachedToRecyclerView; the handler resets the adapter on it and onCreateViewHolder
	 * reads its grid span count from it.
	 */
	private RecyclerView parentView = null;
	private int nMode = 0; //0:file,  1:folder (refer the ::setPath, :: setFolder)
	private OnItemClickListener listener = null;
	private Context mContext = null;
	private Handler mHandlerEvent = null;
	/**
	 * Full path of the selected file; file rows equal to it and folder rows that are a prefix of
	 * it get the selected background.
	 */
	public String strSelItem_filename = "";
	public String strSelItem_filename2 = "";

	public static String TAG_EMPTY = "#NONAME";
	/**
	 * Groups files by case-folded folder, giving the newest added_date, the file count and SCAT 0.
	 * SNAME is the last path segment: for "/sd/Movies", removing '/' from "/sd/movies" gives
	 * "sdmovies", rtrim strips those letters from the end to leave "/sd/", and replacing that with
	 * '' leaves "movies".
	 */
	public static String QUERY_FOLDER_COUNT = "select max(added_date) as SDATE, foldername, count(foldername), 0 as SCAT, replace(lower(foldername),rtrim(lower(foldername),replace(lower(foldername),'/','')),'') as SNAME  from TB_FILE_INFO group by lower(foldername)";
	public static String QUERY_FOLDER_INFILE_LAST = "select rec_key, filename from TB_FILE_INFO where foldername=\"%s\" order by added_date desc limit 1";
	/**
	 * Column order matches QUERY_TAGFILE_LIST, so setPath reads both cursors the same way. Here
	 * SNAME is the file name, so a name sort orders files by name.
	 */
	public static String QUERY_FILE_LIST = "select rec_key, foldername, filename as SNAME, size,duration, minetype,width,height,playcount, added_date as SDATE from TB_FILE_INFO where lower(foldername) is lower(\"%s\")  ";
	/**
	 * Takes a where clause built from QUERY_WHERE_TAGS or QUERY_WHERE_TAGS_EMPTY. SNAME is the
	 * folder name here, so a name sort in tag view orders by folder.
	 */
	public static String QUERY_TAGFILE_LIST = "select rec_key, foldername as SNAME, filename, size,duration, minetype,width,height,playcount, added_date as SDATE from TB_FILE_INFO  where %s ";
	/**
	 * Each hashtag row counts files whose tags contain "#tag#", with SCAT 0. The union adds one
	 * "#NONAME" row with SCAT 1 for untagged files, which a category sort places after the tags.
	 * This string is not passed through String.format, so the doubled percent signs reach SQLite
	 * as two wildcards, and these match the same as one.
	 */
	public static String QUERY_TAG_COUNT = "select  TL.rec_key as SDATE, tagname as SNAME, count(*),  0 as SCAT FROM TB_HASHTAG_LIST TL JOIN TB_FILE_INFO FI ON FI.tags like  \"%%#\"||TL.tagname||\"#%%\"  GROUP BY tagname UNION select '2',\'#NONAME\', count(*), 1 as SCAT from TB_FILE_INFO where (tags is null or tags='' or tags='####')";
	/**
	 * Formatted with one tag: "cat" becomes lower(tags) like lower("#%cat%#").
	 */
	public static String QUERY_WHERE_TAGS = "( lower(tags) like lower(\"#%%%s%%#\"))";
	public static String QUERY_WHERE_TAGS_EMPTY ="(tags is null or tags='' or tags='####')";
	public static String QUERY_TAG_INFILE_LAST = "select rec_key, filename from TB_FILE_INFO where %s  order by added_date desc limit 1";

	public static String QUERY_INSERT_TAGLIST = "insert into TB_HASHTAG_LIST (tagname) values (?)";
	public static String QUERY_DELETE_TAGITEM = "delete from TB_HASHTAG_LIST where tagname=\"%s\"";
	public static String QUERY_SELECT_RECKEY_TAGLIST = "select rec_key from TB_HASHTAG_LIST where tagname=?";
	public static String QUERY_SELECT_FILETAGS = "select tags from TB_FILE_INFO where rec_key=%d";
	public static String QUERY_UPDATE_FILETAGS = "update TB_FILE_INFO set tags=? where rec_key=%d";
	public static String QUERY_FILE_THUMB = "select thumb from TB_FILE_INFO where rec_key=%d and thumb not null";
	public static String QUERY_FILE_THUMB_FROM_FILENAME = "select thumb from TB_FILE_INFO where filename=? and thumb not null";

	public static String QUERY_DELETE_BOOKMARK = "delete from TB_BOOKMARK where file_key=%d";
	public static String QUERY_DELETE_FILE = "delete from TB_FILE_INFO where rec_key=%d";
	public static String QUERY_UPDATE_FILEINFO = "update TB_FILE_INFO set filename=? where rec_key=%d";

	/**
	 * 0 lists by folder and 1 by hashtag. 2 is titled like 0, and onCreateViewHolder hides its
	 * file-property button.
	 */
	int nFilelistType = 0;

	/**
	 * Set for the length of one reload; a call made while it is set returns 0 at once without
	 * touching the database.
	 */
	private boolean bRunningReload = false;

	public int getFilelistType() {
		return  nFilelistType;
	}
	public void setFilelistType(int type){
		nFilelistType = type;
	}

	public boolean isIconMode(){
		// Any stored value other than 0, including the default of 2, selects the grid layouts.
		return MainActivity.getPref("view_option",2)!=0;
	}
	public boolean isFolderMode(){
		return nMode==1;
	}

	public static void UPDATE_TEXT(TextView txt, String val){
		txt.setText(val);
	}


	/**
	 * Only stores the preferences that makeSortString reads, so the new order shows on the next
	 * setPath or setFolder.
	 */
	public void setSort(int nOrderkind, boolean bAsc){
		MainActivity.setPref("view_sortcolumn", nOrderkind);
		MainActivity.setPref("view_sortasc", bAsc ? 1 : 0);
	}
	/**
	 * When bByCategory is true, SCAT is sorted first so the untagged bucket stays grouped apart. Sort column
	 * 0 orders by name and any other value by date. The direction is ascending only when the
	 * stored flag is 1.
	 */
	private String makeSortString(boolean bByCategory){
		// Sort column 0 means name; the default direction is descending, because ascending needs a
		// stored 1.
		int nOrderKind = MainActivity.getPref("view_sortcolumn", 0);
		int bAsc = MainActivity.getPref("view_sortasc", 0);

		String strQuery = "";
		if (bByCategory) {
			strQuery = nOrderKind == 0 ? " order by SCAT, SNAME " : " order by SCAT, SDATE ";
		} else {
			strQuery = nOrderKind == 0 ? " order by SNAME " : " order by SDATE ";
		}
		if (bAsc ==1 ) strQuery += " asc"; else strQuery+=" desc";
		return strQuery;
	}

	/**
	 * Shows what is already in the database with setFolder, then starts reload to sync with
	 * MediaStore, which runs on a new thread when USING_ASYNC_RELOAD is true.
	 */
	public BKFileFinderAdaptor(Context context, RecyclerView parentView, int _nFilelistType, Handler handlerEvent, OnItemClickListener listener) {
		super();
		mDataSet.clear();
		this.listener = listener;
		mContext = context;
		nFilelistType = _nFilelistType;
		mHandlerEvent = handlerEvent;


		// open the database
		BKBillingActivity.getDB();

		Log.d(TAG,"BKFileFinderAdaptor start");
		setFolder();
		reload_async();
		Log.d(TAG,"BKFileFinderAdaptor end");
	}

	/**
	 * Runs on the main looper so that the background threads can change views. An arg1 below 0
	 * re-sets the adapter, which rebinds every row; otherwise only that row is redrawn, and only
	 * if it still exists in the list.
	 */
	Handler mHander = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg){
			if (msg.what==MSG_UPDATE_ROW) {
				Log.d(TAG,"mHandler.MSG_UPDATE_ROW :" + msg.arg1);
				synchronized (mDataSet) {
					if (msg.arg1<0) {
						parentView.setAdapter(getAdaptor());
					}else {
						if (getItemCount() > msg.arg1)
							notifyItemChanged(msg.arg1);
					}
				}
			}
		}
	};

    /**
     * The RecyclerView is saved here because the handler and onCreateViewHolder need it after
     * attachment.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
		this.parentView = recyclerView;
    }


	/**
	 * Lower-case extensions with a leading dot, grouped as video, audio and other formats.
	 */
	public static final String[] mVideoExt = new String[]{
			".mp4", ".mkv", ".avi", ".3g2", ".3gp", ".3gpp",
			".amv", ".mpv", ".asf", ".asx", ".divx",
			".dmskm", ".dpg", ".dsf",".dts", ".f4v",
			".flv",".flv",".k3g",".lmp4",".m2ts",
			".m2v",".m3u", ".m3u8",
			".m4b", ".m4p", ".m4v", ".mka", ".mkv",
			".mod", ".mov", ".mp2v", ".mp4", ".mpc", ".mpe", ".mpeg",
			".mpg", ".mpv2", ".mqv", ".mts", ".mxf", ".ogm", ".ogv",
			".opus", ".psb", ".qt", ".ram", ".rm", ".rmvb", ".rpm", ".rt", ".sbv", ".skm", ".swf", ".tp", ".tpr", ".ts", ".vob", ".wax", ".webm", ".wm", ".wmp", ".wmv", ".wmx", ".wtv", ".wv", ".wvx", ".xspf"
	};
	public static final String[] mAudioExt = new String[]{".aac",".ac3",".amr",".ass",".eac3",".flac",".m2a",".tak",".m4a",".m1a",".m2t",".mp2",".mp3",".mpa",".ogg",".ra",".tta",".wav",".wma"};
	public static final String[] mETCExt = new String[]{".idx",".ape",".cda",".cue",".dpl",".dtshd","dvr-ms",".evo",".ifo",".mpl",".mpls",".nsr",".nsv",".pls",".ttml",".usf",".vtt"};

	//Reload items
	public int reload() {
		// Start time for the TIMECHECK logs that time each phase.
		long tick_start = System.currentTimeMillis();
		if (bRunningReload){
			Log.d(TAG,"getContentResolverMedia  reload canceled");
			return 0;
		}
		bRunningReload = true;
		// the owner shows its reload overlay (210) until the list is re-read (211)
		if (mHandlerEvent != null) mHandlerEvent.sendEmptyMessage(210);

		// Paths of the media that MediaStore reports for this context.
		ArrayList<String> listVideoFile = BKMedia.getContentResolverMedia(mContext);
		Log.d(TAG, String.format(" getContentResolverMedia  : %d",listVideoFile.size()));


		SQLiteDatabase db = BKBillingActivity.getDB();
		Log.e(TAG,"getWritableDatabase :"+db.isOpen());
		boolean bDbRefresh = false;

		Log.d(TAG,"TIMECHECK0  getContentResolverMedia: " + (System.currentTimeMillis() - tick_start) + ",  file-count:" + listVideoFile.size());

		int nAddedCount=0;
		int nDeletedCount = 0;

		//check & delete & add
		if (listVideoFile!=null && listVideoFile.size()>0) {
			// Each path is offered to addSingleItem, which inserts it only when its file exists
			// and no row has the same name in any case; nAddedCount counts real inserts.
			for (int i=0; i< listVideoFile.size();i++) {
				String filepath = listVideoFile.get(i);
				String strFileExt = BKTools.getOnlyFileext(filepath);
				// Files with the lsf extension, in any case, are never inserted.
				if (strFileExt!=null && strFileExt.toLowerCase().equals("lsf")){
					// lsf files are not listed
				}else {
					String strFolder = BKTools.getOnlyFilepath(filepath);
					if (addSingleItem(db, strFolder, filepath, 0, 0)){
						nAddedCount++;
						bDbRefresh = true;
					}
				}
			}
		}
		Log.d(TAG,"TIMECHECK1  check FileExist&Delete&Add: " + (System.currentTimeMillis() - tick_start) + ", added:" + nAddedCount);
		Log.e(TAG,"getWritableDatabase2 :"+db.isOpen());

		//delete missing files and lsf files
		Cursor cr = db.rawQuery(QUERY_FILE_LIST_WHOLE, null);
		// The second pass goes over the whole table, including rows just added, and removes rows
		// whose file is gone or has the lsf extension. Bookmarks that point at the row are deleted
		// first, so none are left pointing at a missing file key.
		while (cr!=null && cr.moveToNext()){
			long rec_key = cr.getLong(0);
			String strFilepath = cr.getString(1);
			File fa = new File(strFilepath);
			String strExt = BKTools.getOnlyFileext(strFilepath);
			strExt = strExt != null ? strExt.toLowerCase() : "";
			if (!fa.exists() || strExt.equals("lsf")) {
				String strQuery = String.format(QUERY_DELETE_BOOKMARK, rec_key);
				db.execSQL(strQuery);
				strQuery = String.format(QUERY_DELETE_FILE, rec_key);
				db.execSQL(strQuery);
				nDeletedCount++;
				bDbRefresh = true;
			}
		}
		if (cr != null) cr.close();

		Log.d(TAG,"TIMECHECK2  check 1sf-file&delete: " + (System.currentTimeMillis() - tick_start)  + ", nDeletedCount:" + nDeletedCount);

		// The current view is re-queried only when a row was added or deleted, keeping whichever
		// view mode was active.
		if (bDbRefresh) {
			Log.d(TAG, String.format("DB Updated. file added:%d, deleted:%d", nAddedCount, nDeletedCount));
			if (isFolderMode()) {
				setFolder();
			}else{
				setPath(getPath());
			}

		}
		Log.d(TAG,"TIMECHECK3  setFolder: " + (System.currentTimeMillis() - tick_start) + ", added:" + nAddedCount);
		Log.d(TAG," getContentResolverMedia  Complete");
		if (mHandlerEvent != null) mHandlerEvent.sendEmptyMessage(211);
		bRunningReload = false;
		// The flag is cleared only after message 211 is sent, so a reload requested before this
		// point is dropped rather than queued.
		return nAddedCount;
	}

	/**
	 * Used as a stack, so the most recently bound row, which is most likely on screen, is
	 * processed first.
	 */
	Stack<STMetaQueueItem> queueThumbs = new Stack<>();

	public void reload_async(){
		if (USING_ASYNC_RELOAD) {
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					reload();
				}
			});
			th.start();
		}else
			reload();
	}

	/**
	 * One pending extraction: the catalogue key to process and the adapter position to refresh
	 * afterwards.
	 */
	class STMetaQueueItem{
		long reckey=0;
		int position=0;
		public STMetaQueueItem(long _reckey, int _position){
			reckey = _reckey;
			position = _position;
		}
	};
	Thread thThumbExtract=null;
	/**
	 * Pushes the request and starts a worker only when none is running, so requests made while one
	 * runs are drained by that worker.
	 */
	public void addReqThumbExtract(int position, long reckey){
		queueThumbs.push(new STMetaQueueItem(reckey, position));
		// A thread that is neither NEW nor TERMINATED is still running and will pop the pushed
		// item.
		if (thThumbExtract!=null && ((thThumbExtract.getState() != java.lang.Thread.State.NEW) && (thThumbExtract.getState() != java.lang.Thread.State.TERMINATED))){
			// the running thread picks up the queued item
		}else{
			thThumbExtract = new Thread(){
				@Override
				public void run() {
					Log.d(TAG,"ThumbThread start ");
					STMetaQueueItem queued=null;
					// Drains the stack until it is empty and then ends; the next request starts a
					// fresh thread.
					while(queueThumbs.size()>0){
						queued = queueThumbs.pop();
						// The key is looked up in the current list, so a request left over from a
						// list that has since been replaced finds that list's item or nothing.
						BKMetaData item = getItemFromReckey(queued.reckey);
						try{
							// Metadata is read from the file only when no duration is known yet;
							// the values are copied onto the shared list item.
							if (item!=null && item.lDuration<=0) {
								BKMetaData metadata = BKTools.getMediadata(inflater.getContext(), item.strFilename);
								if (metadata != null) {
									item.strMineType = metadata.strMineType;
									item.lDuration = metadata.lDuration;
									item.lBitrate = metadata.lBitrate;
									item.lVideoWidth = metadata.lVideoWidth;
									item.lVideoHeight = metadata.lVideoHeight;
									item.lVideoRotation = metadata.lVideoRotation;
									item.nEncType = metadata.nEncType;
									item.nProcess = metadata.nProcess;
									item.lFileSize = metadata.lFileSize;
								}
							}
							Log.d(TAG, "updateMetaData reckey="+ item.rec_key + ", " + item.nProcess);
							// Only items with nProcess 1 are written, and a row refresh is posted
							// only when a thumbnail was stored.
							if (item.nProcess==1) {
								if (updateMetaDataToDB(item)) {
									mHander.sendMessage(Message.obtain(mHander, MSG_UPDATE_ROW, queued.position, 0));
								}
							}
						}catch(Exception e){

						}
					}
					Log.d(TAG,"ThumbThread end.. ");
				}
			};
			thThumbExtract.start();
		}
	}

	@NonNull
	@Override
	public BKViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// The inflater is kept for the thumbnail thread and Glide, which use its context.
		inflater = LayoutInflater.from(parent.getContext());
		View view = null;
		// Picks one of four layouts from the grid or list mode and the folder or file mode.
		if (isIconMode()){
			if (isFolderMode())
				view = inflater.inflate(R.layout.listview_icon_folderitem, parent, false);
			else
				view = inflater.inflate(R.layout.listview_icon_item, parent, false);
		}else{
			if (isFolderMode())
				view = inflater.inflate(R.layout.listview_folderitem, parent, false);
			else
				view = inflater.inflate(R.layout.listview_item, parent, false);
		}
		// Type-2 lists have no property button in any layout.
		if (getAdaptor().getFilelistType()==2){
			View viewProp = view.findViewById(R.id.btnFileprop);
			if (viewProp != null) viewProp.setVisibility(View.GONE);
		}

		//set item height =  width
		if (isIconMode()) {
			// Icon mode expects a GridLayoutManager and makes each cell square. A 1080-pixel-wide
			// parent with 3 spans gives 360-pixel-high cells.
			int nColumns = ((GridLayoutManager) parentView.getLayoutManager()).getSpanCount();
			int nHeight = parent.getMeasuredWidth() / nColumns;
			// When the parent has not been measured yet the result is 0, so its current width is
			// used instead.
			if (nHeight<1)
				nHeight = parent.getWidth() / nColumns;
			GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams)view.getLayoutParams();
			lp.height = nHeight;
			view.setLayoutParams(lp);
		}

		return new BKViewHolder(view, getAdaptor());
	}


	static Bitmap mThumbnail;

	// doubles the quotes of a value placed inside a "..." literal of the queries
	public static String escapeQuote(String value) {
		// For example, a"b becomes a""b, so the value stays inside the double-quoted SQL literal.
		return value == null ? null : value.replace("\"", "\"\"");
	}

	/**
	 * Inserts one file row using the caller's database. It returns true when no row with the same
	 * file name (ignoring case) existed, and false when the file is missing, the row already
	 * exists, or an exception was thrown.
	 */
	public static boolean addSingleItem(SQLiteDatabase db, String strFolder, String strFilename, long lSize, int nPlayCnt){
		boolean bChanged = false;
		if (strFilename!=null && strFolder!=null) {
			File fa = new File(strFilename);
			// Files that do not exist are never inserted.
			if (!fa.exists()) return bChanged;
			try {
				// The match on file name ignores case, so a path that differs only in case counts
				// as already listed.
				Cursor cr = db.rawQuery(String.format(QUERY_FILE_COUNT, escapeQuote(strFilename)), null);
				cr.moveToFirst();
				int nCount = cr.getInt(0);
				if (cr == null || nCount < 1) {
					if (cr != null) cr.close();
					fa = new File(strFilename);
					if (fa.exists()) {
						// added_date is taken from the file's last-modified time in local time
						// rather than the time of insertion.
						Calendar calendar = new GregorianCalendar();
						calendar.setTimeInMillis(fa.lastModified());
						// Zero-padded fields make the text sort in time order for the SDATE sorts.
						// Calendar months start at 0, so a March file gets month 2+1, shown as
						// "03".
						String strRegDate = String.format("%04d-%02d-%02d %02d:%02d:%02d",
								calendar.get(Calendar.YEAR),
								calendar.get(Calendar.MONTH) + 1,
								calendar.get(Calendar.DAY_OF_MONTH),
								calendar.get(Calendar.HOUR_OF_DAY),
								calendar.get(Calendar.MINUTE),
								calendar.get(Calendar.SECOND)
						);

						String strQuery = String.format(QUERY_FILE_ADD_CREATEDATE, escapeQuote(strFolder), escapeQuote(strFilename), lSize, nPlayCnt, strRegDate);
						Log.d(TAG, "Query : " + strQuery);
						db.execSQL(strQuery);
						if (db.isReadOnly())
							Log.d(TAG, " QUERY ERROR");
					}
					// Set once the count was below 1, even if the file disappeared before the
					// second existence check and nothing was inserted.
					bChanged = true;
				} else {
					if (cr != null) cr.close();
				}
			}catch (Exception e){
				;
			}
		}
		return bChanged;
	}

	/**
	 * Same as the overload above but opens the shared database itself.
	 */
	public static boolean addSingleItem(String strFolder, String strFilename, long lSize, int nPlayCnt){
		boolean bChanged = false;
		if (strFilename!=null && strFolder!=null) {
			File fa = new File(strFilename);
			if (!fa.exists()) return bChanged;
			try {
				SQLiteDatabase db = BKBillingActivity.getDB();

				Cursor cr = db.rawQuery(String.format(QUERY_FILE_COUNT, escapeQuote(strFilename)), null);
				cr.moveToFirst();
				int nCount = cr.getInt(0);
				if (cr == null || nCount < 1) {
					if (cr != null) cr.close();
					fa = new File(strFilename);
					if (fa.exists()) {
						Calendar calendar = new GregorianCalendar();
						calendar.setTimeInMillis(fa.lastModified());
						String strRegDate = String.format("%04d-%02d-%02d %02d:%02d:%02d",
								calendar.get(Calendar.YEAR),
								calendar.get(Calendar.MONTH) + 1,
								calendar.get(Calendar.DAY_OF_MONTH),
								calendar.get(Calendar.HOUR_OF_DAY),
								calendar.get(Calendar.MINUTE),
								calendar.get(Calendar.SECOND)
						);

						String strQuery = String.format(QUERY_FILE_ADD_CREATEDATE, escapeQuote(strFolder), escapeQuote(strFilename), lSize, nPlayCnt, strRegDate);
						Log.d(TAG, "Query : " + strQuery);
						db.execSQL(strQuery);
						if (db.isReadOnly())
							Log.d(TAG, " QUERY ERROR");
					}
					bChanged = true;
				} else {
					if (cr != null) cr.close();
				}
			}catch (Exception e){
				;
			}
		}
		return bChanged;
	}


	/**
	 * The group shown by the last setPath call: a folder path, or space-separated tags in tag
	 * mode; reload reopens it.
	 */
	String strLastPath="";
	public String getPath(){
		return strLastPath;
	}
	/**
	 * When not empty, setPath keeps only rows whose file name contains this text, with case kept.
	 */
	String strFilefilter = "";
	public void setFileFilter(String strFilter){strFilefilter = strFilter;}

	/**
	 * Builds the file list for one folder or tag expression, publishes it in mDataSet, switches to
	 * file mode and posts a full reset. It also sends message 201 with the path to the owner's
	 * handler.
	 */
	public ArrayList<BKTools.BKMetaData> setPath(String strPath) {
		synchronized (mDataSet) {
			ArrayList<BKTools.BKMetaData> listFiles = new ArrayList<>();

			strLastPath = strPath;

			// Clones of MainActivity.mDataEventitem always come first in the list, before the
			// database rows.
			for (int i = 0; i < MainActivity.mDataEventitem.size(); i++) {
				BKTools.BKMetaData meta = MainActivity.mDataEventitem.get(i).clone();
				if (meta != null) listFiles.add(meta);
			}

			Log.d(TAG, "setPath start:" + strPath);
			SQLiteDatabase db = BKBillingActivity.getDB();
			Cursor cr = null;
			if (getFilelistType()== 1) {
				strPath = strPath.trim();
				// Tags are split on single spaces and joined with "and", so "cat dog" lists only
				// files that carry both tags.
				String[] strTags = strPath.split(" ");
				if (strTags != null) {
					String strWhere = "";
					for (int i = 0; i < strTags.length; i++) {
						if (i > 0) {
							strWhere += " and ";
						}
						strWhere += String.format(QUERY_WHERE_TAGS, escapeQuote(strTags[i]));
					}
					String strQuery = String.format(QUERY_TAGFILE_LIST, strWhere);
					// The "#NONAME" group replaces the tag clauses with the test for an empty tags
					// column.
					if (strPath.equals(TAG_EMPTY))
						strQuery = String.format(QUERY_TAGFILE_LIST, QUERY_WHERE_TAGS_EMPTY);
					strQuery += makeSortString(false);
					Log.d(TAG,"TAG QUERY :" + strQuery);
					cr = db.rawQuery(strQuery, null);
				}
			}else {
				String strSQL = String.format(QUERY_FILE_LIST, escapeQuote(strPath)) + makeSortString(false);
				cr = db.rawQuery(strSQL, null);
			}
			if (cr!=null) {
				while (cr != null && cr.moveToNext()) {
					BKTools.BKMetaData item = new BKTools.BKMetaData();
					// Column 2 holds the file name in both queries, so the filter always compares
					// against the file path.
					String strName = cr.getString(2);
					if (strFilefilter.length()>0
							&& (strName == null || !strName.contains(strFilefilter))){
						continue;
					}
					item.type = 0;
					item.rec_key = cr.getLong(0);
					item.strFolder = cr.getString(1);
					item.strFilename = cr.getString(2);
					item.lFileSize = cr.getLong(3);
					item.lDuration = cr.getLong(4);
					item.strMineType = cr.getString(5);
					if (item.strMineType!=null ){
						// Values written by updateMetaDataToDB look like "enc:3"; the digits after
						// the four-character prefix become nEncType 3.
						int nIndex = item.strMineType.lastIndexOf("enc:");
						if (nIndex>=0){
							item.nEncType = Integer.valueOf(item.strMineType.substring(4));
						}
					}
					item.lVideoWidth = cr.getLong(6);
					item.lVideoHeight = cr.getLong(7);
					// A known duration marks the item as done, so binding shows it at once instead
					// of queueing extraction.
					if (item.lDuration > 0) {
						item.nProcess = 1;
					}
					listFiles.add(item);
				}
				if (cr != null) cr.close();
			}
			if (mHandlerEvent != null) {
				mHandlerEvent.sendMessage(Message.obtain(mHandlerEvent, 201, strPath));
			}
			synchronized (mDataSet) {
				mDataSet.clear();
				// The same list is refilled rather than a new one assigned, so every thread keeps
				// locking one object. The main-thread message then resets the adapter to it.
				mDataSet.addAll(listFiles);
				// File mode is set inside the lock together with the new list, so the layout
				// choice and the data change together.
				nMode = 0;

				if (mHander!=null) mHander.sendMessage(Message.obtain(mHander,MSG_UPDATE_ROW,  -1, 0));
			}
			Log.d(TAG, "setPath end:" + strPath);
		}
		return mDataSet;
	}
	/**
	 * Builds the group list (folders, or hashtags when the list type is 1), publishes it in
	 * mDataSet, switches to folder mode and posts a full reset. An exception stops the loop, but
	 * the rows read so far are still published.
	 */
	public ArrayList<BKTools.BKMetaData> setFolder() {
		synchronized (mDataSet) {
			ArrayList<BKTools.BKMetaData> listFolder = new ArrayList<>();
			Log.d(TAG, "setFolder start: ");
			try {
				SQLiteDatabase db = BKBillingActivity.getDB();
				String strQuery = QUERY_FOLDER_COUNT;
				if (getFilelistType() == 1) {
					strQuery = QUERY_TAG_COUNT;
				}
				// The category sort keeps the "#NONAME" row, with SCAT 1, apart from the tags.
				strQuery += makeSortString(true);
				Log.d(TAG, "setFolder Query: " + strQuery);
				Cursor cr = db.rawQuery(strQuery, null);

				while (cr != null && cr.moveToNext()) {
					BKTools.BKMetaData item = new BKTools.BKMetaData();
					item.type = 1;
					item.strFolder = cr.getString(1);
					item.nFileCountInFolder = cr.getInt(2);
					// A group with no files has its tag deleted from the hashtag list and is not
					// shown.
					if (item.nFileCountInFolder < 1) {
						db.execSQL(String.format(QUERY_DELETE_TAGITEM, escapeQuote(item.strFolder)));
						continue;
					}
					// A preference named "HIDEFOLDER_" plus the folder or tag equal to 0 hides the
					// group; with no preference stored, it is shown.
					boolean bHideFolder = (MainActivity.getPref(String.format("HIDEFOLDER_%s", item.strFolder), 1) == 0);
					if (bHideFolder) continue;

					Cursor cr2 = null;
					// The newest file in the group supplies rec_key and strFilename, which icon
					// mode uses for the group's thumbnail.
					if (getFilelistType() == 1) {
						strQuery = String.format(QUERY_TAG_INFILE_LAST, String.format(QUERY_WHERE_TAGS, escapeQuote(item.strFolder)));
						if (item.strFolder.equals(TAG_EMPTY)) {
							strQuery = String.format(QUERY_TAG_INFILE_LAST, QUERY_WHERE_TAGS_EMPTY);
						}
						cr2 = db.rawQuery(strQuery, null);
					} else {
						cr2 = db.rawQuery(String.format(QUERY_FOLDER_INFILE_LAST, escapeQuote(item.strFolder)), null);
					}
					if (cr2 != null && cr2.moveToNext()) {
						item.rec_key = cr2.getInt(0);
						item.strFilename = cr2.getString(1);
						if (cr2 != null) cr2.close();
					}

					listFolder.add(item);
				}

				if (cr != null) cr.close();
			} catch (Exception e) {
			}
			mDataSet.clear();
			mDataSet.addAll(listFolder);
			nMode = 1;
			mHander.sendMessage(Message.obtain(mHander,MSG_UPDATE_ROW,  -1, 0));
			Log.d(TAG, "setFolder end. size:" + mDataSet.size());
		}
		return mDataSet;
	}

	/**
	 * Removes the first item with that key from the loaded list only, not from the database. The
	 * reset is posted only when forceRefresh is set, so otherwise the caller must notify the view.
	 */
	public boolean deleteItemFromReckey(long reckey, boolean forceRefresh){
		for (int i=0;i<mDataSet.size();i++){
			BKTools.BKMetaData meta = mDataSet.get(i);
			if (meta.rec_key==reckey){
				mDataSet.remove(i);
				if (forceRefresh){
					mHander.sendMessage(Message.obtain(mHander,MSG_UPDATE_ROW,  -1, 0));
				}
				return true;
			}
		}
		return false;
	}
	/**
	 * Linear search of the loaded list; it returns the first match or null when the key is not
	 * loaded.
	 */
	public BKTools.BKMetaData getItemFromReckey(long reckey){
		for (int i=0;i<mDataSet.size();i++){
		    BKTools.BKMetaData meta = mDataSet.get(i);
		    if (meta.rec_key==reckey) return meta;
        }
        return null;
    }
    public BKTools.BKMetaData getItemFromFilename(String strFilename){
        for (int i=0;i<mDataSet.size();i++){
            BKTools.BKMetaData meta = mDataSet.get(i);
            if (meta.strFilename.equals(strFilename)) return meta;
        }
        return null;
    }

    /**
     * A static bitmap shared by both update methods; each one recycles it before reuse.
     */
    static Bitmap mThumnail;
    /**
     * Builds a thumbnail, first with the platform video thumbnailer and then with BKCore when that
     * returns null. If the bitmap is larger than 1x1 it writes metadata and the JPEG-style byte
     * blob to the row and returns true. The static bitmap is recycled before each use and after
     * writing.
     */
    boolean updateMetaDataToDB(BKMetaData meta){
		if (meta==null) return false;
        if (mThumnail!=null)
        {
            mThumnail.recycle();
            mThumnail = null;
        }

        mThumnail = ThumbnailUtils.createVideoThumbnail(meta.strFilename, MediaStore.Images.Thumbnails.MINI_KIND);

		if (mThumnail==null) {
			Log.d(TAG,"updateMetaData  extract thumbnail using BKCore::extract ");
			BKCore core = new BKCore();
			mThumnail = core.extractThumbnailBitmap(meta.strFilename, BKTools.getAndroidID(getAdaptor().mContext));
			Log.d(TAG,"updateMetaData  extract thumbnail using BKCore::extract end... ");
		}

		Log.d(TAG,"updateMetaData to DB,  " + mThumnail.getWidth() + ", " + mThumnail.getHeight());

		if (mThumnail!=null && mThumnail.getWidth()>1 && mThumnail.getHeight()>1) {
			SQLiteDatabase db = BKBillingActivity.getDB();
			ContentValues val = new ContentValues();


			// The encryption type is stored in the minetype column as "enc:N", which setPath
			// parses back into nEncType.
			String strMineType = String.format("enc:%d", meta.nEncType);
			Log.d(TAG,"updateMetaData to DB,  mintype:" + strMineType);
			val.put("minetype", strMineType);
            val.put("duration", meta.lDuration);
            val.put("size", meta.lFileSize);
            val.put("width", meta.lVideoWidth);
            val.put("height", meta.lVideoHeight);
			if (mThumnail!=null) {
				byte[] byte_arr = BKTools.getByteFromBitmap(mThumnail);
				val.put("thumb", byte_arr);
			}
			Log.d(TAG,"updateMetaData to DB,  nEncType:" + meta.nEncType);
			// The row is chosen by rec_key, so only that catalogue entry changes.
			db.update("TB_FILE_INFO", val, "rec_key=" + meta.rec_key, null);
			if (mThumnail!=null){
				mThumnail.recycle();
				mThumnail=null;
			}
			return true;
		}
		return false;
	}

	/**
	 * A static variant that uses only the BKCore extractor with a given Android ID; unlike the
	 * method above, it does not write the file size.
	 */
	public static boolean updateMetaDataToDB2(BKMetaData meta, String androidID){
		if (meta==null) return false;
        if (mThumnail!=null)
        {
            mThumnail.recycle();
            mThumnail = null;
        }

		BKCore core = new BKCore();
		mThumnail = core.extractThumbnailBitmap(meta.strFilename, androidID);

		if (mThumnail!=null && mThumnail.getWidth()>1 && mThumnail.getHeight()>1) {
			SQLiteDatabase db = BKBillingActivity.getDB();
			ContentValues val = new ContentValues();

			String strMineType = String.format("enc:%d", meta.nEncType);
			Log.d(TAG,"updateMetaData to DB,  mintype:" + strMineType);
			val.put("minetype", strMineType);
            val.put("duration", meta.lDuration);
            val.put("width", meta.lVideoWidth);
            val.put("height", meta.lVideoHeight);
			if (mThumnail!=null) {
				byte[] byte_arr = BKTools.getByteFromBitmap(mThumnail);
				val.put("thumb", byte_arr);
			}
			Log.d(TAG,"updateMetaData to DB,  favorite:" + meta.nEncType);
			db.update("TB_FILE_INFO", val, "rec_key=" + meta.rec_key, null);
			if (mThumnail!=null){
				mThumnail.recycle();
				mThumnail=null;
			}
			return true;
		}
		return false;
	}
	@Override
	public void onBindViewHolder(@NonNull BKViewHolder holder, int position) {
		// Positions beyond the current list are skipped, because a background rebuild can shrink
		// the list before the reset message arrives.
		if (mDataSet==null || mDataSet.size() <1 || mDataSet.size()<=position) return ;
		synchronized (mDataSet) {
			final BKTools.BKMetaData item = mDataSet.get(position);

			if (holder.itemView != null){
				// The click captures this bind's item and position. In folder mode it opens the
				// group through setPath; otherwise it forwards them to the listener.
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (getAdaptor().isFolderMode()) {
							getAdaptor().setPath(item.strFolder);
						}else if (listener != null){
							listener.onItemClick(getAdaptor(), position, item);
						}
					}
				});
			}

			if (isFolderMode()){
				if (item!=null) {
					// update selected folder
					if (strSelItem_filename.length() > 1) {
						// Folder rows are highlighted when the selected file path starts with the
						// folder text, and only when that path is longer than one character.
						if (strSelItem_filename.startsWith(item.strFolder)) {
							holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorListBackgroundSelected));
						} else {
							holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorListBackground));
						}
					} else {
						holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorListBackground));
					}

					String strTitle = "";
					// Type 0 and 2 show the last path segment. Type 1 shows the tag with a leading
					// "#", and the "#NONAME" bucket uses a localized caption.
					switch(getFilelistType()){
                        case 0:{
							strTitle = BKTools.getOnlyFilename(item.strFolder);
                            break;
                        }
                        case 1:{
							String strCaption = item.strFolder;
							if (strCaption.equals(TAG_EMPTY) && mContext!=null) {
								strCaption = mContext.getString(R.string.tag_emptyname);
							}
							strTitle = "#" + BKTools.getOnlyFilename(strCaption);
                            break;
                        }
                        case 2: {
							strTitle = BKTools.getOnlyFilename(item.strFolder);
							break;
                        }
					}

					holder.txtTitle.setText(strTitle);
					if (holder.txtFileCount != null)
						holder.txtFileCount.setText(String.format("%d", item.nFileCountInFolder));

					if (isIconMode()) {
						boolean bThumb = false;
						// Icon mode loads the thumbnail of the group's newest file; when no blob
						// is stored, extraction is queued for that key and position.
						Cursor cr = BKBillingActivity.getDB().rawQuery(String.format(QUERY_FILE_THUMB, item.rec_key), null);
						if (cr != null && cr.moveToNext()) {
							byte[] bthumb = cr.getBlob(0);
							if (bthumb!=null) {
								bThumb = true;
								Glide
										.with(inflater.getContext())
										.load(bthumb)
										.into(holder.viewThumb);
							}
						}
						if (cr != null) cr.close();
						if (bThumb==false)
							addReqThumbExtract(position, item.rec_key);
					}
				}
			}else {
				if (item != null) {
					// A file row is highlighted only when its path equals the selected path
					// exactly.
					if (strSelItem_filename.equals(item.strFilename)) {
						holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorListBackgroundSelected));
					} else {
						holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorListBackground));
					}

					if (holder.txtEncType != null) {
                        // Encryption types 3 and 4 show a price label; any other value hides it.
                        switch(item.nEncType){
                            case 3:{
                                holder.txtEncType.setVisibility(View.VISIBLE);
                                holder.txtEncType.setText(mContext.getString(R.string.desc_content_price_1));
                                break;
                            }
                            case 4:{
                                holder.txtEncType.setVisibility(View.VISIBLE);
                                holder.txtEncType.setText(mContext.getString(R.string.desc_content_price_2));
                                break;
                            }
                            default:{
                                holder.txtEncType.setVisibility(View.GONE);
                                break;
                            }
                        }

					}
					if (item.type!=2){
						holder.txtTitle.setText(BKTools.getOnlyFilename(item.strFilename));
						// Rows without metadata are queued and left half-filled; the worker's
						// MSG_UPDATE_ROW rebinds them once the metadata is stored.
						if (item.nProcess<1){
							Log.d(TAG, "addReqThumbExtract pos:" + position + ",  reckey:" + item.rec_key);
							addReqThumbExtract(position, item.rec_key);
							return;
						}

						if (holder.txtDuration != null) {
							holder.txtDuration.setText(BKTools.getStringFromTime(item.lDuration, true));
						}
						try {
							// Glide loads the stored thumbnail blob straight from the byte array.
							Cursor cr = BKBillingActivity.getDB().rawQuery(String.format(QUERY_FILE_THUMB, item.rec_key), null);
							if (cr != null && cr.moveToNext()) {
								byte[] bthumb = cr.getBlob(0);
								Glide
										.with(inflater.getContext())
										.load(bthumb)
										.into(holder.viewThumb);
							}
							if (cr != null) cr.close();
						} catch (Exception e) {
							Log.e(TAG, "BKFileFindAdaptor::onBindViewHolder error");
						}
						if (holder.txtSize != null) {
							holder.txtSize.setText(BKTools.getStringFromSize(item.lFileSize));
						}
						if (holder.txtResolution != null) {
							holder.txtResolution.setText(String.format("%dx%d", item.lVideoWidth, item.lVideoHeight));
						}
					}else{
						// Type-2 items are drawn from their own folder, sub-folder and thumbnail
						// fields instead of the database, and they have no duration or property
						// button.
						holder.txtTitle.setText(item.strFolder);
						holder.txtEncType.setText(item.strSubFolder);
						holder.txtEncType.setVisibility(View.VISIBLE);
						holder.txtDuration.setVisibility(View.GONE);
						Glide
								.with(inflater.getContext())
								.load(item.strThumb)
								.into(holder.viewThumb);


						View view2 = holder.itemView.findViewById(R.id.btnFileprop);
						if (view2!=null) view2.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@Override
	public int getItemCount() {
		synchronized (mDataSet) {
			return mDataSet.size();
		}
	}

	/**
	 * Returns null for an index at or past the end instead of throwing.
	 */
	public BKMetaData getItem(int index) {
		synchronized (mDataSet) {
			if (mDataSet.size() <= index) return null;
			return mDataSet.get(index);
		}
	}

	/**
	 * Only folder mode reacts, by opening the group at that index; file mode ignores it.
	 */
	public void onItemClick(int index) {
		if (isFolderMode()) {
			BKTools.BKMetaData item = getItem(index);
			if (item != null) {
				setPath(item.strFolder);
			}
		}
	}


	////ViewHolder
	public class BKViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnLongClickListener {
		/**
		 * Views are looked up by id, and the ones that are not in the inflated layout stay null,
		 * which is why binding checks them before use.
		 */
		public ImageView viewThumb;
		TextView txtTitle;
		TextView txtEncType;
		TextView txtType;
		TextView txtDuration;
		TextView txtSize;
		TextView txtResolution;
		TextView txtFileCount;

		public BKViewHolder(View itemView, BKFileFinderAdaptor adaptor) {
			super(itemView);

			viewThumb = itemView.findViewById(R.id.videoImage);
			txtTitle = itemView.findViewById(R.id.videoTitle);

			txtEncType = itemView.findViewById(R.id.videoType);
			txtDuration = itemView.findViewById(R.id.videoDuration);
			txtSize = itemView.findViewById(R.id.videoSize);
			txtResolution = itemView.findViewById(R.id.videoResolution);
			txtFileCount = itemView.findViewById(R.id.videoCount);


			// Long clicks are consumed, so no further handling runs, but only the position is
			// logged.
			itemView.setOnLongClickListener(this);
			View view = itemView.findViewById(R.id.btnFileprop);
			if (view!=null) view.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {

			// The position is read at click time, so it follows changes made after binding.
			int nPosition = getAdapterPosition();
			BKTools.BKMetaData item = getAdaptor().getItem(nPosition);
			// Only the property button acts, opening the property popup for the item at the
			// clicked position.
			if (v.getId() == R.id.btnFileprop){
				if (item!=null) {
					MainActivity.g_main.popupFileproperty(item);
				}
			}
		}

		@Override
		public boolean onLongClick(View v) {
			int nPosition = getAdapterPosition();
			Log.d(TAG, "onLongClick :" + nPosition);
			return true;
		}
	}


	//interface
	public interface OnItemClickListener {
		/**
		 * Gets the adapter as obj, plus the position and item of a clicked file row; the return
		 * value is not used here.
		 */
		boolean onItemClick(Object obj, int position, BKTools.BKMetaData item);
	}

	/**
	 * Lets the anonymous and inner classes reach the outer adapter instance.
	 */
	BKFileFinderAdaptor getAdaptor(){
		return this;
	}

	public static String QUERY_FILE_LIST_WHOLE = "select rec_key, filename from TB_FILE_INFO ";
	/**
	 * Counts rows whose file name matches in any case; addSingleItem uses it to avoid duplicates.
	 */
	public static String QUERY_FILE_COUNT = "select count(*) from TB_FILE_INFO where lower(filename)==lower(\"%s\")";
	/**
	 * Filled with quote-escaped folder and file, size, play count and the formatted date; the
	 * other columns keep their defaults until metadata is stored.
	 */
	public static String QUERY_FILE_ADD_CREATEDATE = "insert into TB_FILE_INFO (foldername, filename, size,  playcount, added_date) values (\"%s\", \"%s\", %d, %d, \"%s\")";
}
