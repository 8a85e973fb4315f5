/*
 * Shows big files as a grid of square tiles, loaded either from a local SQLite table of files or
 * from a server list parsed from JSON. async_reload does the loading on a new worker thread. Both
 * paths build a fresh list and post it to mHandler, which swaps mDataSet and redraws on the main
 * thread. On its first run, the local path copies two bundled raw files and registers them. It
 * then deletes rows whose files are gone and lists the rest. onBindViewHolder sizes each tile from
 * the grid width and loads a thumbnail from a URL or from the file itself.
 */
package kr.velrovio.tools;

import android.app.AlertDialog;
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

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKImageList;
import kr.velrovio.iclooplayer.BKFileListFragment;
import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.R;

/**
 * Grid adapter for big files. nType picks the source: 0 reads the local DB, and 1 or 2 fetch a
 * server list. mDataSet is swapped whole on the main looper, right before the redraw.
 */
public class BKBigFileAdaptor2 extends RecyclerView.Adapter<BKBigFileAdaptor2.BKViewHolder> {
    public static String TAG = "BKBigFileAdaptor2";
    /**
     * File name given to the placeholder entry that reload_local puts at position 0.
     */
    public static final String NEWGHOST_STRING = "NEWGHOSTMAKE";

    /**
     * Set once by the constructor; any value other than 0, 1 or 2 makes async_reload start a
     * thread that loads nothing.
     */
    int nType = -1;
    // parent
    public BKFileListFragment mParentFrag = null;

    RecyclerView mRecyclerview = null;
    Context mContext = null;
    /**
     * Receives item clicks with the position and the entry; when null, a click only redraws.
     */
    BKFileFinderAdaptor.OnItemClickListener mListener = null;
    /**
     * When true, and the device info has an upload URL longer than one character, reload_local
     * adds the placeholder entry first.
     */
    public boolean bUsingCreateNewItem = true;

    /**
     * Runs on the main looper so that worker threads can post here. Message 1 refreshes the views
     * (with a new list as obj, it replaces mDataSet first) and message 2 reloads the data.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (msg.obj != null) {
                        mDataSet = (ArrayList<BKTools.BKMetaData>) msg.obj;
                    }
                    notifyDataSetChanged();
                    break;
                case 2:
                    async_reload(mContext);
                    break;
            }
        }
    };
    // data set
    public ArrayList<BKTools.BKMetaData> mDataSet = new ArrayList<>();
    int nHeightOfItem = 0;

    /**
     * Only stores its arguments; the first load starts in onAttachedToRecyclerView, not here.
     */
    public BKBigFileAdaptor2(RecyclerView recyclerView,  int nFrom_type, BKFileFinderAdaptor.OnItemClickListener listener) {
        nType = nFrom_type;
        mListener = listener;
        mRecyclerview = recyclerView;
        mContext = recyclerView.getContext();
    }
    /**
     * Always true, so onCreateViewHolder always inflates the icon layout.
     */
    public boolean isIconMode() {
        return true;
    }

    /**
     * Each call starts its own thread, so overlapping reloads can each post a list; message 1 is
     * handled in posting order, and the last one posted ends up in mDataSet. context is used only
     * for the server request.
     */
    public void async_reload(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                switch (nType) {
                    case 0:
                        reload_local();
                        break;
                    case 1:
                    case 2:
                        String strURL = "http://ghostlist.example/player/users/ghost_download_list.php";

                        // 요청 인자 설정
                        Map<String, String> mapParam = new HashMap<>();
                        // The server gets nType minus one: type 1 sends "0" and type 2 sends "1".
                        mapParam.put("req_type", String.valueOf(nType - 1));
                        String strReply = BKURLTools.reqBKURLQuery(context, strURL, mapParam);
                        // reqBKURLQuery returns the decoded reply, which parseJson reads. The loop
                        // below throws if it returns null or a list with a null mList.
                        BKURLTools.BKDownList docList = BKTools.parseJson(strReply, BKURLTools.BKDownList.class);
                        for (BKURLTools.BKDownItemInfo item : docList.mList) {
                            Log.d(TAG, " == INFO :" + item.id + ", " + item.title + ", " + item.file_url);
                        }
                        // Hands the parsed list to reload_fromData, which converts it and posts it
                        // to the main thread.
                        reload_fromData(docList);
                        break;
                }
            }
        }).start();
    }
    /**
     * Format arguments are folder, path, size, id, type and price; the database fills added_date
     * with its current local time.
     */
    public static String QUERY_FILE_ADD= "insert into TB_GHOSTFILE_INFO (foldername, filename, size, added_date, "
    + " id,type,price) values (\"%s\", \"%s\", %d, datetime(CURRENT_TIMESTAMP, 'localtime'),  "
           + " %d,%d,%d) ";
    /**
     * Same insert, but added_date comes from a string argument, which addSingleItem fills with the
     * file's modification time.
     */
    public static String QUERY_FILE_ADD_CREATEDATE= "insert into TB_GHOSTFILE_INFO (foldername, filename, size, added_date, "
            + " id,type,price) values (\"%s\", \"%s\", %d, \"%s\",  "
            + " %d,%d,%d)";


    /**
     * Counts rows with exactly this path; addSingleItem treats a count of one or more as a
     * duplicate.
     */
    public static String QUERY_FILE_COUNT= "select count(*) from TB_GHOSTFILE_INFO where filename==\"%s\"";
    /**
     * reload_local reads these columns by index, so their order must match it; index 8,
     * added_date, is selected but not read.
     */
    public static String QUERY_FILE_LIST = "select rec_key, foldername, filename, size,duration, minetype,width,height, added_date, "
            + " id,type,price from TB_GHOSTFILE_INFO ";
    /**
     * The filename column holds the absolute path that addSingleItem stored, so the check below
     * can open it directly.
     */
    public static String QUERY_FILE_LIST_WHOLE = "select rec_key, filename from TB_GHOSTFILE_INFO ";
    public static String QUERY_DELETE_FILE = "delete from TB_GHOSTFILE_INFO where rec_key=%d";
    public static boolean USING_NEWGHOST_MAKE = false;

    /**
     * Runs on the worker thread from async_reload. It seeds the default files, prunes rows for
     * missing files, and posts the rebuilt list.
     */
    private void reload_local() {
        String strFilepath =  BKTools.getGhostPath(mRecyclerview.getContext());

        // 기본 빅파일복사
        int nOpen_flags = MainActivity.getPref("first_open_ghost", 0);
        if (nOpen_flags == 0) {
            try {
                File file = null;
                // Both defaults are registered with id 0, type 99 and price 0.
                int nId = 0;

                String strOutPath = strFilepath + "/"+"default01.big";
                // The copy and registration happen only when the target file is absent.
                // addSingleItem would refuse a path already in the table anyway.
                if (BKTools.isExistFile(strOutPath) == false) {
                    CopyRAWtoSDCard(mRecyclerview.getContext(), R.raw.default01, strOutPath);
                    file = new File(strOutPath);
                    // The result is ignored; addSingleItem returns false for files under 100 bytes
                    // or paths already stored.
                    addSingleItem(file, nId, 99, 0);
                }

                strOutPath = strFilepath + "/"+"default02.big";
                if (BKTools.isExistFile(strOutPath) == false) {
                    CopyRAWtoSDCard(mRecyclerview.getContext(), R.raw.default02, strOutPath);
                    file = new File(strOutPath);
                    addSingleItem(file, nId, 99, 0);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            MainActivity.setPref("first_open_ghost", 1);
        }

        // 로컬에 있는 파일인지 다시 체크한다.
        SQLiteDatabase db = BKBillingActivity.getDB();
        long rec_key = 0;
        Cursor cursor = db.rawQuery(QUERY_FILE_LIST_WHOLE, null);
        while(cursor != null && cursor.moveToNext())
        {
            rec_key = cursor.getLong(0);
            String strFilename = cursor.getString(1);
            File file = new File(strFilename);
            // Rows whose file no longer exists are deleted, so the listing query below no longer
            // returns them.
            if (file.exists()==false) {
                // 해당 파일은 없다. DB 에서 날린다.
                db.execSQL(String.format(QUERY_DELETE_FILE, rec_key));
            }
        }
        // 항목이 변경 될수 있으므로 우선 lock을 걸어 놓는다.
        synchronized (mDataSet) {
            ArrayList<BKTools.BKMetaData> arDocs = new ArrayList<>();
            // QUERY_FILE_LIST has no format specifiers, so this yields the query unchanged.
            String dupSQL = String.format(QUERY_FILE_LIST);
            cursor = db.rawQuery(dupSQL, null);

            // The placeholder is added before any table row, so it always sits at position 0 when
            // present.
            if ( bUsingCreateNewItem && MainActivity.mDeviceInfo != null  && MainActivity.mDeviceInfo.ghost_upload_url != null
                 && MainActivity.mDeviceInfo.ghost_upload_url.length()>1){
                BKTools.BKMetaData docirNew = new BKTools.BKMetaData();
                docirNew.type = 21;
                docirNew.strFilename = NEWGHOST_STRING;

                arDocs.add(docirNew);
            }

            if (cursor != null) {
                while (cursor != null && cursor.moveToNext()) {
                    BKTools.BKMetaData docir = new BKTools.BKMetaData();
                    // Table rows get type 20; the bind step treats only type 21 as the
                    // placeholder.
                    docir.type = 20;
                    docir.rec_key = cursor.getLong(0);

                    docir.strFolder = cursor.getString(1);
                    docir.strFilename = cursor.getString(2);
                    docir.lFileSize = cursor.getLong(3);
                    docir.lDuration = cursor.getLong(4);
                    docir.strMineType = cursor.getString(5);
                    // 암호화 플레그 처리
                    if (docir.strMineType!=null && docir.strMineType.lastIndexOf("enc:") >= 0) {
                        // For example, a mime value of "enc:3" sets nEncType to 3.
                        docir.nEncType = Integer.valueOf(docir.strMineType.substring("enc:".length()));
                    }
                    docir.lVideoWidth = cursor.getLong(6);
                    docir.lVideoHeight = cursor.getLong(7);

                    // Index 8 (added_date) is skipped; 9 to 11 are id, type and price in the order
                    // of QUERY_FILE_LIST.
                    docir.db_id = cursor.getInt(9);
                    docir.db_type = cursor.getInt(10);
                    docir.db_price = cursor.getInt(11);
                    // nProcess is set to 1 only for rows with a positive duration.
                    if (docir.lDuration > 0) {
                        docir.nProcess = 1;
                    }

                    arDocs.add(docir);
                }
                cursor.close();
            }
            // The list view reads mDataSet on the main thread, so the new list replaces it there.
            mHandler.sendMessage(Message.obtain(mHandler, 1, arDocs));
        }
    }
    /**
     * Streams a raw resource into path in 1 KB chunks, replacing any existing file. The loop ends
     * when read returns 0 or -1, and the finally block closes both streams.
     */
    private void CopyRAWtoSDCard(Context ctx, int id, String path) throws IOException {
        InputStream in = ctx.getResources().openRawResource(id);
        FileOutputStream out = new FileOutputStream(path);
        byte[] buff = new byte[1024];
        int read = 0;
        try {
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    // SQL 문자열 안의 큰따옴표를 이스케이프한다.
    private static String quoteSql(String value) {
        // Doubles each double quote so a value stays inside the "..." literals of the queries; for
        // example a"b becomes a""b.
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * Returns true only after the insert runs. It returns false for files under 100 bytes, for
     * paths already in the table, and for any exception, which is swallowed. Missing files count
     * as under 100 bytes, because File.length returns 0 for them.
     */
    public static boolean addSingleItem(File file, int id, int type, int price) {
        if (file.length() < 100) { return false; }
        String strFilepath = file.getAbsolutePath();
        String strFolerPath = file.getParent();
        long lFileLength = file.length();
        try {
            SQLiteDatabase db = BKBillingActivity.getDB();
            Cursor cursor = db.rawQuery(String.format(QUERY_FILE_COUNT, quoteSql(strFilepath)), null);
            // count(*) always yields exactly one row, so moving to the first row reads the count.
            cursor.moveToFirst();
            int nCount = cursor.getInt(0);
            if (cursor != null && nCount >= 1) { // 존재하는 파일이다.
                cursor.close();
                return false;
            }

            File file_clone = new File(strFilepath);
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(file_clone.lastModified());
            // Calendar.MONTH is zero-based, hence the +1. The result is "YYYY-MM-DD HH:MM:SS" in
            // the default time zone.
            String strDate = String.format("%04d-%02d-%02d %02d:%02d:%02d", cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DATE),
                    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

            // The folder column gets the parent directory, and the filename column gets the full
            // absolute path.
            String query = String.format(QUERY_FILE_ADD_CREATEDATE, quoteSql(strFolerPath), quoteSql(strFilepath), lFileLength,
                    strDate, id, type, price);
            db.execSQL(query);
            // The read-only check only logs; the method still returns true.
            if (db.isReadOnly()) {
                Log.d(TAG, " QUERY ERROR");
            }
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        async_reload(recyclerView.getContext());
    }

   LayoutInflater inflater = null;
    @Override
    public BKViewHolder onCreateViewHolder(ViewGroup parent,  int viewType) {
        Log.d(TAG, "onCreateViewHolder");
        // Kept in a field because onBindViewHolder gives Glide the inflater's context.
        inflater = LayoutInflater.from(parent.getContext());
        // Replaces the constructor's context. Dialogs, deletes and the message 2 reload use
        // whichever context was seen last.
        mContext = parent.getContext();
        View view = null;

        if (isIconMode()) {
            view = inflater.inflate(R.layout.listview_icon_item, parent, false );
        } else {
            view = inflater.inflate(R.layout.listview_item, parent, false );
        }

        TextView txtTitle = (TextView) view.findViewById(R.id.videoTitle);
        if (txtTitle != null) {
            txtTitle.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.colorBigThumbTitle));
        }
        return new BKViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(BKViewHolder holder, final int position) {
        GridLayoutManager.LayoutParams lpLayout = null;
        GridLayoutManager manager = (GridLayoutManager) mRecyclerview.getLayoutManager();
        // Tiles are square, with a side equal to the grid width over the span count. For example,
        // a width of 1080 and 3 spans give 360-pixel tiles; a width of 0 before layout gives 0.
        int boxWidth = mRecyclerview.getWidth() /manager.getSpanCount();
        int nCount = manager.getSpanCount();

        Log.d(TAG, "onBindView :"+ nCount );
        lpLayout = ((GridLayoutManager.LayoutParams) holder.itemView.getLayoutParams());
        lpLayout.width = boxWidth;
        lpLayout.height = boxWidth;
        // Needed so the changed width and height take effect on the recycled view.
        holder.itemView.requestLayout();

        if (holder.itemView != null) {
            // The listeners are recreated on every bind. Each reads mDataSet at the bound position
            // when clicked, passes itself as the first argument to mListener, then redraws every
            // item.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final BKTools.BKMetaData ndocir = mDataSet.get(position);
                    if (mListener != null) {
                        mListener.onItemClick(this, position, ndocir);
                    }
                    notifyDataSetChanged();
                }
            });
        }

        if (holder.btnDelete != null) {
            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final BKTools.BKMetaData docir = mDataSet.get(position);
                    // Only the positive button deletes. If delete_file returns true, async_reload
                    // rebuilds the list. For the local source, that pass also drops table rows
                    // whose file no longer exists.
                    BKTools.AlertConfirmPopup(mContext, mContext.getString(R.string.notice_delete_file) ,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        dialog.dismiss();
                                        if(BKTools.delete_file(mContext, docir.strFilename)){
                                            async_reload(mContext);
                                        }
                                    }
                                }
                            }
                    );
                }
            });
        }

        if (holder.btnFileprop != null) {
            holder.btnFileprop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Item 0 opens the edit popup for the entry, and item 1 runs the same delete
                    // confirmation as btnDelete. mParentFrag starts null and is not set in this
                    // class, so the owner must assign it before item 0 is chosen.
                    CharSequence[] menuItems = new CharSequence[]{mContext.getString(R.string.title_editghost), mContext.getString(R.string.menu_delete)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setCancelable(true);
                    builder.setItems(menuItems, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: {
                                    final BKTools.BKMetaData docir = mDataSet.get(position);
                                    mRecyclerview.getParent();

                                    mParentFrag.popupBigEdit(docir);
                                }
                                break;
                                case 1 : {
                                    final BKTools.BKMetaData docir = mDataSet.get(position);
                                    BKTools.AlertConfirmPopup(mContext, mContext.getString(R.string.notice_delete_file) ,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                                        dialog.dismiss();
                                                        if(BKTools.delete_file(mContext, docir.strFilename)){
                                                            async_reload(mContext);
                                                        }
                                                    }
                                                }
                                            }
                                    );
                                }
                                break;
                            }
                        }
                    });
                    builder.show();
                }
            });
        }

        // The list is swapped only on the main thread, so never during the bind.
        synchronized (mDataSet) {
            BKTools.BKMetaData docir = mDataSet.get(position);

            // Hidden first on every bind, because recycled views keep their last state. It is
            // shown again below only for image lists of type 1, and that visibility then picks the
            // button to show.
            holder.viewType.setVisibility(View.GONE);

            // 새 항목 만들기 버튼
            if (docir != null && docir.type == 21) {
                // The placeholder tile shows a fixed add image and the notice text, with the title
                // blanked and the price, type and delete views hidden.
                holder.txtTitle.setText("");
                Glide.with(inflater.getContext()).load(R.drawable.add_newbig).into(holder.viewThumb);
                if (holder.txtNewitem != null) {
                    holder.txtNewitem.setVisibility(View.VISIBLE);
                }
                if (holder.txtPrice != null){
                    holder.txtPrice.setVisibility(View.GONE);
                }
                if (holder.txtVideoType != null){
                    holder.txtVideoType.setVisibility(View.GONE);
                }
                if (holder.btnDelete != null){
                    holder.btnDelete.setVisibility(View.GONE);
                }
            } else {
                if (holder.txtNewitem != null) {
                    holder.txtNewitem.setVisibility(View.GONE);
                }
                // 이미지를 먼저 로드한다.
                if (docir.strThumb!=null && docir.strThumb.length() > 0) {
                    Glide.with(inflater.getContext()).load(docir.strThumb).into(holder.viewThumb);
                }
                else {
                    BKImageList mImgList = new BKImageList();
                    // The file is opened, read and released during the bind itself. closefiles and
                    // native_release run after each open, whether or not any data was found.
                    mImgList.open(docir.strFilename, "", false);

                    if (mImgList.getType() == 1) {
                        holder.viewType.setVisibility(View.VISIBLE);
                    }

                    byte[] data = mImgList.getThumbItemData();
                    // Files without a stored thumbnail fall back to the data of item 0.
                    if (data == null) {
                        data = mImgList.getItemData(0);
                    }
                    if (data != null) {
                        Log.d(TAG, "  BKThums..onBindViewHolder  data:" + data.length);
                        Glide.with(mContext).load(data).into(holder.viewThumb);
                    }
                    mImgList.closefiles();
                    mImgList.native_release();
                }


                // For server entries, strFilename holds the item title, so the title and the
                // default checks below apply to it.
                String strTitle = BKTools.getOnlyFiletitle(docir.strFilename);
                Log.d(TAG, "   BKThums... mImgList.getTitle() : " + strTitle);
                if (holder.txtTitle != null) {
                    holder.txtTitle.setText(strTitle);
                }

                // Type 1 image lists show the delete button; other entries show the property menu
                // button.
                if (holder.viewType.getVisibility() ==  View.VISIBLE) {

                    holder.btnFileprop.setVisibility(View.GONE);
                    holder.btnDelete.setVisibility(View.VISIBLE);
                } else {
                    holder.btnFileprop.setVisibility(View.VISIBLE);
                    holder.btnDelete.setVisibility(View.GONE);
                }

                // Any title containing "default01" or "default02" is replaced by a localized name,
                // not only the two bundled files.
                if (strTitle.contains("default")) {
                    if (strTitle.contains("default01")) {
                        if (holder.txtTitle != null) {
                            holder.txtTitle.setText(mRecyclerview.getContext().getString(R.string.default_ghost_item01));
                        }
                    } else if (strTitle.contains("default02")) {
                        if (holder.txtTitle != null) {
                            holder.txtTitle.setText(mRecyclerview.getContext().getString(R.string.default_ghost_item02));
                        }
                    }
                }

                // A price of -1 or 0 hides the label. Any other value shows a fixed string, not
                // the amount.
                if (docir.db_price != -1 && docir.db_price != 0 ) {
                    // 가격 있음표시
                    holder.txtPrice.setVisibility(View.VISIBLE);
                    holder.txtPrice.setText(mRecyclerview.getContext().getString(R.string.desc_content_price_2));
                } else {
                    holder.txtPrice.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns null for positions at or past the end, where mDataSet.get would throw.
     */
    public BKTools.BKMetaData getItem(int position) {
        synchronized (mDataSet) {
            if (mDataSet.size() <= position) { return null; }
            return mDataSet.get(position);
        }
    }

    @Override
    public int getItemCount() {
        synchronized (mDataSet) {
            Log.d(TAG, "getItemCount : "+ mDataSet.size());
            return mDataSet.size();
        }
    }

    /**
     * Looks up the row's views once per holder. Its own onClick and onLongClick do nothing and are
     * not attached to any view here; clicks go to the listeners set in onBindViewHolder.
     */
    public class BKViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView viewThumb;
        ImageView viewType;
        TextView  txtTitle;
        TextView  txtPrice;
        TextView  txtVideoType;
        TextView  txtNewitem;
        View btnDelete;
        View btnFileprop;

        public BKViewHolder(View itemView, BKBigFileAdaptor2 adaptor) {
            super(itemView);

            viewThumb = (ImageView) itemView.findViewById(R.id.videoImage);
            txtTitle = (TextView) itemView.findViewById(R.id.videoTitle);
            // The price label is the view with id videoType, and txtVideoType is the one with id
            // videoDuration.
            txtPrice = (TextView) itemView.findViewById(R.id.videoType);
            txtVideoType =  (TextView) itemView.findViewById(R.id.videoDuration);
            txtNewitem =  (TextView) itemView.findViewById(R.id.videoNewitemInfo);
            btnDelete = itemView.findViewById(R.id.btnFiledelete);
            btnFileprop = itemView.findViewById(R.id.btnFileprop);

            viewType = (ImageView) itemView.findViewById(R.id.iconTypeVideo);

            // The duration view and the property button start hidden. The bind step later shows
            // btnFileprop for entries that are not the placeholder and not type 1 lists.
            itemView.findViewById(R.id.videoDuration).setVisibility(View.GONE);
            itemView.findViewById(R.id.btnFileprop).setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {

        }
        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }


    /**
     * Converts server items into entries and posts them like reload_local does. Each gets type 20,
     * rec_key 0 and zero size, duration and dimensions, so nProcess is left as created. Called
     * from the worker thread in async_reload.
     */
    public void reload_fromData(BKURLTools.BKDownList docList) {
        ArrayList<BKTools.BKMetaData> records = new ArrayList<>();
        synchronized (mDataSet) {
            for (BKURLTools.BKDownItemInfo item : docList.mList) {
                BKTools.BKMetaData docir = new BKTools.BKMetaData();
                docir.type = 20;
                docir.rec_key = 0;
                // The title stands in as strFilename, which the bind step uses for the displayed
                // title.
                docir.strFilename = item.title;
                docir.strThumb = item.thumbnail;

                docir.strFolder = item.subtitle;
                docir.lFileSize = 0;
                docir.lDuration = 0;
                docir.strMineType = item.type;
                // 암호화 플레그
                if (docir.strMineType!=null && docir.strMineType.lastIndexOf("enc:") >= 0) {
                    docir.nEncType = Integer.valueOf(docir.strMineType.substring("enc:".length()));
                }
                docir.lVideoWidth = 0;
                docir.lVideoHeight = 0;
                // The server price drives the price label in the bind step.
                docir.db_price = item.price;
                if (docir.lDuration > 0) {
                    docir.nProcess = 1;
                }
                records.add(docir);
            }
        }
        // The swap and the refresh happen on the main thread.
        mHandler.sendMessage(Message.obtain(mHandler, 1, records));
    }
}
