/*
 * Lists the files recorded in the TB_GHOSTFILE_INFO table as RecyclerView cells, in a grid or a
 * list chosen by a stored preference. Attaching the adapter starts async_reload, which on a
 * background thread installs two bundled raw files on first open, deletes rows whose file is gone,
 * builds a fresh list through setPath and posts it to mHandler, which swaps it into mDataSet and
 * redraws on the main thread. onCreateViewHolder sizes grid cells once; onBindViewHolder fills
 * thumbnail, title and price and wires item clicks to the listener and the delete button to a
 * confirm dialog. The static addSingleItem inserts a row for a file unless its path is already
 * recorded.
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

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKImageList;
import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.R;
import kr.velrovio.tools.BKTools.BKMetaData;

//  bigfile 관리자
public class BKBigFileAdaptor extends RecyclerView.Adapter<BKBigFileAdaptor.BKViewHolder> {
    public static String TAG = "BKBigFileAdaptor";
    RecyclerView mRecyclerview = null;

    Context mContext = null;

    /**
     * Receives item clicks; may be null, and onBindViewHolder checks for null before calling it.
     */
    kr.velrovio.tools.BKFileFinderAdaptor.OnItemClickListener mListener = null;

    /**
     * A non-null obj replaces mDataSet; a null obj keeps the current list and only triggers a
     * redraw.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (msg.obj != null) {
                        mDataSet = (ArrayList<BKMetaData>) msg.obj;
                    }
                    notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Cached cell height for icon mode, zero until the first icon-mode holder is made, then set to
     * the parent width divided by the span count, e.g. 1080 / 3 = 360.
     */
    int nHeightOfItem = 0;

    /**
     * mContext is not set here; it is first assigned in onCreateViewHolder, so delete dialogs need
     * a created holder first.
     */
    public BKBigFileAdaptor(RecyclerView mRecyclerview, kr.velrovio.tools.BKFileFinderAdaptor.OnItemClickListener mListener) {
        this.mListener = mListener;
        this.mRecyclerview = mRecyclerview;
    }

    /**
     * Copies the raw resource in 1024-byte chunks, overwriting any file at path; the loop ends
     * when read returns -1 at end of stream.
     */
    private void CopyRAWtoSDCard(Context context, int id, String path) throws IOException {
        InputStream in = context.getResources().openRawResource(id);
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

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Each attach starts a new background reload, so the list is rebuilt from the database
        // every time.
        async_reload();
    }

    public boolean isIconMode() {
        // The default of 2 means icon mode when no preference is stored; only 0 selects the plain
        // list layout.
        int nIconMode = MainActivity.getPref("view_option", 2);
        return 0 != nIconMode;
    }

    LayoutInflater inflater = null;

    @NonNull
    @Override
    public BKBigFileAdaptor.BKViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder");
        // Kept in a field because onBindViewHolder takes its Glide context from this inflater.
        inflater = LayoutInflater.from(parent.getContext());

        mContext = parent.getContext();

        View view = null;
        if (isIconMode()) {
            view = inflater.inflate(R.layout.listview_icon_item, parent, false);


            // Icon mode expects a GridLayoutManager, or the cast fails; the measured width is
            // preferred and getWidth is the fallback when the parent has not been measured yet.
            if (nHeightOfItem < 1) {
                GridLayoutManager glayout = (GridLayoutManager) mRecyclerview.getLayoutManager();
                int nCol = glayout.getSpanCount();

                nHeightOfItem = parent.getMeasuredWidth() / nCol;
                if (nHeightOfItem < 1) {
                    nHeightOfItem = parent.getWidth() / nCol;
                }
            }

            View image = view.findViewById(R.id.videoImage);
            ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
            // Height equals column width, so each thumbnail cell is square.
            layoutParams.height = nHeightOfItem;

            Log.d(TAG, "onCreateViewHolder   height:" + nHeightOfItem);
            image.setLayoutParams(layoutParams);

        } else {
            view = inflater.inflate(R.layout.listview_item, parent, false);
        }

        TextView titleText = (TextView) view.findViewById(R.id.videoTitle);
        // Null-checked because the chosen layout may lack videoTitle.
        if (null != titleText) {
            titleText.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.colorBigThumbTitle));
        }

        return new BKViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(BKViewHolder holder, final int position) {
        if (null != holder.itemView) {
            // The listener is replaced on every bind and reads the item at the bound position when
            // clicked, then redraws all cells.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BKMetaData item = BKBigFileAdaptor.this.mDataSet.get(position);

                    if (null != mListener) {
                        // The first argument is this anonymous View.OnClickListener, not the
                        // adapter.
                        mListener.onItemClick(this, position, item);
                    }

                    BKBigFileAdaptor.this.notifyDataSetChanged();
                }
            });
        }

        if (null != holder.btnDelete) {
            // Only the positive button acts; after a successful delete, async_reload drops the row
            // because reload removes entries whose file no longer exists.
            holder.btnDelete.setOnClickListener(view -> {
                BKMetaData item = BKBigFileAdaptor.this.mDataSet.get(position);

                BKTools.AlertConfirmPopup(mContext, mContext.getString(R.string.notice_delete_file), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                dialog.dismiss();

                                if (BKTools.delete_file(mContext, item.strFilename)) {
                                    async_reload();
                                }
                                break;
                        }
                    }
                });
            });
        }

        synchronized (mDataSet) {
            BKMetaData item = mDataSet.get(position);

            // Rows built by setPath carry type 0x14 (20), so they take the else branch; type 21
            // shows the add-new drawable and hides price, video type and delete.
            if (item != null && item.type == 21) {
                holder.txtTitle.setText("");
                holder.viewThumb.setBackground( mContext.getDrawable(R.drawable.add_newbig));

                if (holder.txtNewitem != null) {
                    holder.txtNewitem.setVisibility(View.VISIBLE);
                }

                if (holder.txtPrice != null) {
                    holder.txtPrice.setVisibility(View.GONE);
                }

                if (holder.txtVideoType != null) {
                    holder.txtVideoType.setVisibility(View.GONE);
                }

                if (holder.btnDelete != null) {
                    holder.btnDelete.setVisibility(View.GONE);
                }
            } else {
                // A stored thumbnail path goes straight to Glide; otherwise the file is opened
                // with BKImageList and its thumbnail bytes are used, falling back to item 0.
                if (null != item.strThumb && item.strThumb.length() > 0) {
                    Glide.with(inflater.getContext()).load(item.strThumb).into(holder.viewThumb);
                } else {
                    BKImageList preview = new BKImageList();
                    preview.open(item.strFilename, "", false);
                    byte[] data = preview.getThumbItemData();

                    if (null == data) {
                        data = preview.getItemData(0);
                    }

                    if (null != data) {
                        Log.d(TAG, "  BKThums..onBindViewHolder  data:" + data.length);
                        Glide.with(inflater.getContext()).load(data).into(holder.viewThumb);
                    }
                }


                String title = BKTools.getOnlyFiletitle(item.strFilename);
                Log.d(TAG, "   BKThums... mImgList.getTitle() : " + title);

                if (holder.txtTitle != null) {
                    holder.txtTitle.setText(title);
                }

                holder.btnDelete.setVisibility(View.VISIBLE);

                // The bundled files installed by reload get localized titles, e.g. a title
                // containing default02 shows default_ghost_item02 instead of the file name.
                if (title.contains("default")) {
                    if (title.contains("default01")) {
                        if (holder.txtTitle != null) {
                            holder.txtTitle.setText(mRecyclerview.getContext().getString(R.string.default_ghost_item01));
                        }
                    } else if (title.contains("default02")) {
                        if (holder.txtTitle != null) {
                            holder.txtTitle.setText(mRecyclerview.getContext().getString(R.string.default_ghost_item02));
                        }
                    }
                }

                // Nonzero db_price shows desc_content_price_2, zero shows desc_content_price_1;
                // the label is visible in both cases.
                if (item.db_price != 0) {
                    holder.txtPrice.setVisibility(View.VISIBLE);
                    holder.txtPrice.setText(mRecyclerview.getContext().getString(R.string.desc_content_price_2));
                } else {
                    holder.txtPrice.setVisibility(View.VISIBLE);
                    holder.txtPrice.setText(mRecyclerview.getContext().getString(R.string.desc_content_price_1));
                }
            }
        }
    }

    /**
     * Looks up views by id once per holder; its empty onClick and onLongClick are not registered
     * as listeners in the shown code.
     */
    public class BKViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView viewThumb;
        TextView txtTitle;

        // 무료, 유료 가격정보
        TextView txtPrice;

        // video 정보
        TextView txtVideoType;

        // 새롭게 등록된 item 정보.
        TextView txtNewitem;

        View btnDelete;

        public BKViewHolder(View itemView, BKBigFileAdaptor adaptor) {
            super(itemView);

            viewThumb = (ImageView) itemView.findViewById(R.id.videoImage);
            txtTitle = (TextView) itemView.findViewById(R.id.videoTitle);

            // The price text lives in the videoType view, and txtVideoType points at the
            // videoDuration view, which is hidden below.
            txtPrice = itemView.findViewById(R.id.videoType);
            txtVideoType = itemView.findViewById(R.id.videoDuration);

            txtNewitem = itemView.findViewById(R.id.videoNewitemInfo);

            btnDelete = itemView.findViewById(R.id.btnFiledelete);
            // These two lookups are not null-checked, so both item layouts must contain
            // videoDuration and btnFileprop.
            itemView.findViewById(R.id.videoDuration).setVisibility(View.GONE);
            itemView.findViewById(R.id.btnFileprop).setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }

    /**
     * Read under its own lock; the shown code never edits it in place but replaces the whole list
     * from mHandler.
     */
    public ArrayList<BKMetaData> mDataSet = new ArrayList<BKMetaData>();

    public BKMetaData getItem(int position) {
        synchronized (mDataSet) {
            // Positions at or past the end return null rather than throwing.
            if (mDataSet.size() <= position) return null;

            return mDataSet.get(position);
        }
    }

    @Override
    public int getItemCount() {
        synchronized (mDataSet) {
            return mDataSet.size();
        }
    }

    // FILES db manager.
    public static String QUERY_FILE_COUNT = "select count(*) from TB_GHOSTFILE_INFO where filename==\"%s\"";

    /**
     * setPath reads these columns by index, so their order matters; index 8, added_date, is
     * selected but not read.
     */
    public static String QUERY_FILE_LIST = "select rec_key, foldername, filename, size,duration, minetype,width,height, added_date, id,type,price from TB_GHOSTFILE_INFO ";
    public static String QUERY_FILE_LIST_WHOLE = "select rec_key, filename from TB_GHOSTFILE_INFO ";
    public static String QUERY_FILE_ADD = "insert into TB_GHOSTFILE_INFO (foldername, filename, size, added_date,  id,type,price) values (\"%s\", \"%s\", %d, datetime(CURRENT_TIMESTAMP, 'localtime'),   %d,%d,%d) ";
    /**
     * added_date takes the yyyy-MM-dd HH:mm:ss string that addSingleItem builds from the file's
     * last-modified time.
     */
    public static String QUERY_FILE_ADD_CREATEDATE = "insert into TB_GHOSTFILE_INFO (foldername, filename, size, added_date,  id,type,price) values (\"%s\", \"%s\", %d, \"%s\",  %d,%d,%d)";

    public static String QUERY_DELETE_FILE = "delete from TB_GHOSTFILE_INFO where rec_key=%d";

    // Doubles embedded quotes so the value stays inside a "..." SQL literal.
    private static String escapeQuotes(String value) {
        // For example a"b becomes a""b, which SQLite reads back as a"b inside the quoted literal.
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * Returns true only when a new row is inserted; files under 100 bytes, paths already recorded
     * and any exception all give false, and exceptions are swallowed.
     */
    public static boolean addSingleItem(File file, int nDBid, int nType, int nPrice) {
        if (file.length() < 100) {
            return false;
        }

        Log.d(TAG, "addSingleItem :" + file.getAbsolutePath()
                + ", type:" + nType + ", price:" + nPrice);

        String strAbsFilename = file.getAbsolutePath();
        String strParent = file.getParent();

        long filesize = file.length();

        try {
            SQLiteDatabase db = BKBillingActivity.getDB();

            // Duplicates are detected by absolute path, so the same file under another path counts
            // as new.
            Cursor cursor = db.rawQuery(String.format(QUERY_FILE_COUNT, escapeQuotes(strAbsFilename)), null);
            cursor.moveToFirst();
            int nResult = cursor.getInt(0);


            if (cursor != null && nResult >= 1) {
                cursor.close();
            } else {
                cursor.close();
                File filething = new File(strAbsFilename);

                Calendar cal = new GregorianCalendar();
                cal.setTimeInMillis(filething.lastModified());
                // Calendar months start at 0, hence the +1: a file modified on March 5 at 09:07:02
                // gives 2024-03-05 09:07:02 style text with month 03.
                String createDate = String.format("%04d-%02d-%02d %02d:%02d:%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)

                        , cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

                db.execSQL(String.format(QUERY_FILE_ADD_CREATEDATE, escapeQuotes(strParent), escapeQuotes(strAbsFilename), filesize, createDate, nDBid, nType, nPrice));

                // Only logged; the method still returns true.
                if (db.isReadOnly()) {
                    Log.d(TAG, " QUERY ERROR");
                }

                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    public void async_reload() {
        // Runs on a new thread because reload copies files and queries the database; each call
        // starts its own thread.
        new Thread(() -> reload()).start();
    }

    public static boolean USING_NEWGHOST_MAKE = false;
    public static final String NEWGHOST_STRING = "NEWGHOSTMAKE";

    /**
     * Installs the two bundled default files once, removes table rows whose file no longer exists
     * on disk, builds the new list and hands it to the main thread, which puts it in place of
     * mDataSet and redraws.
     */
    public void reload() {
        String strGhostPath = BKTools.getGhostPath(mRecyclerview.getContext());


        // 원래 처음 열었을때 default01 02 가 설치되어 있어야 한다.
        if (MainActivity.getPref("first_open_ghost", 0) == 0) {
            try {
                String strDefault01 = strGhostPath + "/default01.big";
                String strDefault02 = strGhostPath + "/default02.big";

                if (!BKTools.isExistFile(strDefault01)) {
                    CopyRAWtoSDCard(mRecyclerview.getContext(), R.raw.default01, strDefault01);
                    // The result is ignored; an already recorded path simply yields false.
                    addSingleItem(new File(strDefault01), 0, 99, 0);
                }

                if (!BKTools.isExistFile(strDefault02)) {
                    CopyRAWtoSDCard(mRecyclerview.getContext(), R.raw.default02, strDefault02);
                    addSingleItem(new File(strDefault02), 0, 99, 0);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            MainActivity.setPref("first_open_ghost", 1);
        }

        SQLiteDatabase db = BKBillingActivity.getDB();

        Cursor cursor = db.rawQuery(QUERY_FILE_LIST_WHOLE, null);

        // Scans every row and deletes those whose recorded path no longer exists on disk, so
        // deleted files vanish from the list on the next reload.
        while (cursor != null && cursor.moveToNext()) {
            long rec_key = cursor.getLong(0);
            String strFilename = cursor.getString(1);

            File sourcefile = new File(strFilename);
            if (!sourcefile.exists()) {
                db.execSQL(String.format(QUERY_DELETE_FILE, rec_key));
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // Message 1 is the only code mHandler handles; the new list replaces mDataSet and
        // notifyDataSetChanged runs on the main looper, where the list view reads it, not on the
        // reload thread.
        mHandler.sendMessage(Message.obtain(mHandler, 1, setPath("")));
    }

    /**
     * The path argument is only logged; the list always holds every row of TB_GHOSTFILE_INFO. A
     * fresh list is filled from the current query and returned; the caller hands it to mHandler,
     * which puts it in place of mDataSet on the main thread.
     */
    public ArrayList<BKMetaData> setPath(String path) {
        synchronized (mDataSet) {
            ArrayList<BKMetaData> fileList = new ArrayList<BKMetaData>();

            // The whole table is read each time; no filter uses the path argument.
            Cursor cursor = BKBillingActivity.getDB().rawQuery(String.format(QUERY_FILE_LIST), null);
            if(null != cursor) {
                while (cursor != null && cursor.moveToNext()) {
                    BKMetaData data = new BKMetaData();

                    // 0x14 is 20, distinct from the add-new type 21 checked in onBindViewHolder.
                    data.type = 0x14;
                    data.rec_key = cursor.getLong(0);
                    data.strFolder = cursor.getString(1);
                    data.strFilename = cursor.getString(2);
                    data.lFileSize = cursor.getLong(3);
                    data.lDuration = cursor.getLong(4);
                    data.strMineType = cursor.getString(5);
                    // A mime type such as enc:7 sets nEncType to 7; the digits after the
                    // four-character prefix are parsed as an integer.
                    if (null != data.strMineType && data.strMineType.lastIndexOf("enc:") >= 0) {
                        data.nEncType = Integer.valueOf(data.strMineType.substring(4));
                    }
                    data.lVideoWidth = cursor.getLong(6);
                    data.lVideoHeight = cursor.getLong(7);
                    data.db_id = cursor.getInt(9);
                    data.db_type = cursor.getInt(10);
                    data.db_price = cursor.getInt(11);

                    // A positive duration marks the item as already processed by setting nProcess
                    // to 1.
                    if (data.lDuration > 0) {
                        data.nProcess = 1;
                    }
                    fileList.add(data);
                }

                cursor.close();
            }

            Log.d(TAG, "setPath end:" + path);

            return fileList;
        }
    }
}
