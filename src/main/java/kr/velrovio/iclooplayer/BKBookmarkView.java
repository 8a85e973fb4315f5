/*
 * Shows an overlay panel listing the bookmarks saved for one media file, and lets the user add,
 * jump to, rename and delete them. Bookmarks live in TB_BOOKMARK, keyed by the file's rec_key from
 * TB_FILE_INFO plus a playback position, and every read and write goes through the database
 * returned by BKBillingActivity.getDB(). The add button sets play speed to 0, rejects a position
 * that is already bookmarked, and opens a description dialog whose OK button inserts the row; a
 * long press reuses that dialog to update the text. After each insert, update or delete, the
 * adapter re-reads every row for the file, so the list always mirrors the table.
 */
package kr.velrovio.iclooplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKCore;
import kr.velrovio.tools.BKDB;
import kr.velrovio.tools.BKTools;

/**
 * Panel view that starts hidden, with a fold button, the add button and a ListView backed by
 * ListviewAdapter; it also acts as the click listener for the add button.
 */
public class BKBookmarkView extends FrameLayout implements View.OnClickListener
{
    private Activity mActivity = null;
    private BKCore mBKCore = null;

    /**
     * The file name is resolved to its rec_key by a subquery, and rows are sorted by position so
     * list index follows playback order; the %s sits inside double quotes, so callers pass it
     * through escapeQuotes first, e.g. a"b becomes a""b.
     */
    public static String QUERY_SELECT_BOOKMARK = "select file_key, position, description, thumb from TB_BOOKMARK "
        + " where file_key=(select rec_key from TB_FILE_INFO where filename=\"%s\") "
        + " ORDER BY position asc ";
    public static String QUERY_GET_RECKEY = "select rec_key from TB_FILE_INFO where filename=\"%s\"";
    /**
     * Both placeholders are %d and are filled with the long file key and position of an
     * ItemBookMark.
     */
    public static String QUERY_GET_THUMBNAIL = "select thumb from TB_BOOKMARK where file_key=%d and position=%d";
    public static String QUERY_DELETE_BOOKMARK = "delete from TB_BOOKMARK where file_key=%d and position=%d";
    /**
     * Counts rows at exactly this position for the named file; a result above 0 blocks adding a
     * second bookmark at the same time.
     */
    public static String QUERY_SELECT_BOOKMARK_TIME = "select count(*) from TB_BOOKMARK where position=%d and file_key=(select rec_key from TB_FILE_INFO where filename=\"%s\")";
    public static String QUERY_UPDATE_DESCRIPTION = "update TB_BOOKMARK set description=\"%s\" where file_key=%d and position=%d";

    /**
     * In-memory copy of one bookmark row; the thumbnail is not kept here but queried again each
     * time a row is drawn.
     */
    public static class ItemBookMark
    {
        long filekey = 0;
        long position = 0;
        String desc;
    }

    /**
     * Set by initLayout and used for the duplicate check and the rec_key lookup when adding.
     */
    private String strCurFilename = "";

    // Doubles embedded double quotes so the value stays inside a "..." literal in the queries above
    static String escapeQuotes(String str)
    {
        return str == null ? null : str.replace("\"", "\"\"");
    }

    /**
     * Inflates the bookmark layout into this frame, hides it, wires the fold button and then
     * builds the list for strFilename.
     */
    public BKBookmarkView(Activity context, Handler handlerMain, BKDB bkdb, BKCore bkcore, String strFilename)
    {
        super(context);
        mActivity = context;
        mBKCore = bkcore;
        View v = inflate(context, R.layout.viewmode_bookmark, this);
        v.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        v.setVisibility(GONE);

        final BKBookmarkView rootView = this;
        findViewById(R.id.btnViewFold).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view)
            {
                // Passing false to showLayerAnim is how the panel is folded away again.
                BKBaseDrawView.showLayerAnim(rootView, false);
            }
        });

        initLayout(strFilename);
    }

    /**
     * Must run before any add, edit or delete, because those methods fetch the adapter back from
     * the ListView; the adapter loads its rows in its own constructor.
     */
    void initLayout(String strFilename)
    {
        View btn = findViewById(R.id.btnBookmarkAdd);

        btn.setOnClickListener(this);

        strCurFilename = strFilename;

        ListviewAdapter adapter = new ListviewAdapter(mActivity, R.layout.listview_item_bookmark, null, strCurFilename);
        ListView lv = (ListView) findViewById(R.id.bmlistview);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                  {
                                      @Override
                                      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                      {
                                          ListviewAdapter adapter = (ListviewAdapter) parent.getAdapter();
                                          if(adapter == null)
                                              return;

                                          // getItem returns null for an index past the list end,
                                          // so the null check keeps a stale tap from seeking.
                                          ItemBookMark item = (ItemBookMark) adapter.getItem(position);
                                          if (item != null)
                                              mBKCore.seekTime(item.position);
                                      }
                                  }
        );

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
                                      {
                                          @Override
                                          public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
                                          {
                                              ListviewAdapter adapter = (ListviewAdapter) parent.getAdapter();
                                              if(adapter == null)
                                                  return true;

                                              ItemBookMark item = (ItemBookMark) adapter.getItem(position);

                                              if (item != null)
                                                  setBookmarkDesc(item, false);

                                              // Returning true marks the long press as handled, so
                                              // the normal item click that seeks does not also
                                              // run.
                                              return true;
                                          }
                                      }
        );
    }

    /**
     * Inserts one bookmark row, storing the thumbnail as bytes only when a bitmap is given, then
     * reloads the list; with no database nothing is written or reloaded.
     */
    public void addBookmark(long filekey, long position, String desc, Bitmap thumb)
    {
        SQLiteDatabase db = BKBillingActivity.getDB();

        if(db == null)
            return;

        ContentValues values = new ContentValues();
        values.put("file_key", filekey);
        values.put("position", position);
        values.put("description", desc);
        if(thumb != null)
            values.put("thumb", BKTools.getByteFromBitmap(thumb));

        db.insert("TB_BOOKMARK", "", values);

        ListView lv = (ListView) findViewById(R.id.bmlistview);
        ListviewAdapter adapter = (ListviewAdapter) lv.getAdapter();
        // Reloading from the table, rather than appending to the adapter, keeps the list sorted by
        // position.
        adapter.reloadBookmarkFromDB();
    }

    /**
     * Rewrites the description of the row matching file key and position, then reloads the list so
     * the new text shows.
     */
    public void modifyBookmarkDesc(long filekey, long position, String desc)
    {
        SQLiteDatabase db = BKBillingActivity.getDB();

        if(db == null)
            return;

        // description is bound as an argument instead of being formatted into the SQL text
        db.execSQL(String.format("update TB_BOOKMARK set description=? where file_key=%d and position=%d", filekey, position),
                new Object[]{desc});

        ListView lv = (ListView) findViewById(R.id.bmlistview);
        ListviewAdapter adapter = (ListviewAdapter) lv.getAdapter();
        adapter.reloadBookmarkFromDB();
    }

    /**
     * Opens a text dialog prefilled with item.desc; OK copies the text into item and then inserts
     * when bAdd is true or updates otherwise, while Cancel writes nothing and leaves item.desc
     * unchanged.
     */
    public void setBookmarkDesc(final ItemBookMark item, final boolean bAdd)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

        alert.setTitle(mActivity.getString(R.string.title_bookmarkdesc));

        final EditText input = new EditText(mActivity);
        alert.setView(input);
        input.setText(item.desc);
        alert.setPositiveButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        // item.desc is changed before the database write, so an
                                        // item shared with the adapter shows the new text even
                                        // before the reload.
                                        item.desc = input.getEditableText().toString();
                                        if(bAdd)
                                            addBookmark(item.filekey, item.position, item.desc, null);
                                        else
                                            modifyBookmarkDesc(item.filekey, item.position, item.desc);

                                    }
                                }
        );

        alert.setNegativeButton(mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        dialog.cancel();
                                    }
                                }
        );

        alert.create().show();
    }

    @Override
    public void onClick(View view)
    {
        int nID = view.getId();

        // 추가버튼
        if(nID == R.id.btnBookmarkAdd)
        {
            // getCurrentTime is read twice below, once for the duplicate check and once for the
            // stored position; play speed is set to 0 before both reads.
            mBKCore.setPlaySpeed(0);

            long currentpos = mBKCore.getCurrentTime();

            SQLiteDatabase db = BKBillingActivity.getDB();

            // Checks for an exact match, e.g. if 12345 is already bookmarked for this file, the
            // count is 1 and the error popup is shown instead of the dialog.
            String strQuery = String.format(QUERY_SELECT_BOOKMARK_TIME, currentpos, escapeQuotes(strCurFilename));

            Cursor cursor = db.rawQuery(strQuery, null);

            int nCnt = 0;

            if (cursor != null && cursor.moveToFirst())
            {
                nCnt = cursor.getInt(0);
            }
            if (cursor != null)
                cursor.close();

            if(nCnt > 0)
            {
                String strTitle = mActivity.getString(R.string.error_same_bookmarktime);

                BKTools.AlertErrorPopup(mActivity, strTitle, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        dialogInterface.dismiss();
                    }
                }
                );

                return;
            }

            ItemBookMark item = new ItemBookMark();

            // If the file has no TB_FILE_INFO row, the cursor is empty and filekey stays 0.
            cursor = db.rawQuery(String.format(QUERY_GET_RECKEY, escapeQuotes(strCurFilename)), null);

            if (cursor != null && cursor.moveToFirst())
            {
                // A file key below 1 makes reloadBookmarkFromDB stop at that row, so such a
                // bookmark would not be listed.
                item.filekey = cursor.getLong(0);  // reckey
            }
            if (cursor != null)
                cursor.close();

            item.position = mBKCore.getCurrentTime();
            item.desc = "";

            // Nothing is written yet; the row is inserted only when the dialog's OK button is
            // pressed.
            setBookmarkDesc(item, true);
        }
    }

    /**
     * Holds the bookmarks of one file in position order and binds each one to a row view; every
     * change is made in the database first and then re-read with reloadBookmarkFromDB.
     */
    public static class ListviewAdapter extends BaseAdapter
    {
        private String strFilename = "";
        private Activity mActivity = null;
        /**
         * Replaced in full on every reload; the index of each element is the list row index.
         */
        ArrayList<ItemBookMark> mBookmarkArray = new ArrayList();

        private LayoutInflater inflater;
        private int nLayout;

        /**
         * The list is filled right away, so it shows the saved bookmarks as soon as it is
         * attached.
         */
        ListviewAdapter(Activity context, int alayout, BKDB bkDB, String strFilename)
        {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            nLayout = alayout;
            this.strFilename = strFilename;
            mActivity = context;

            reloadBookmarkFromDB();
        }

        /**
         * Clears the list and refills it from QUERY_SELECT_BOOKMARK; with no database it returns
         * at once and the old rows stay.
         */
        void reloadBookmarkFromDB()
        {
            SQLiteDatabase db = BKBillingActivity.getDB();
            if(db == null)
                return;

            String strQuery = String.format(QUERY_SELECT_BOOKMARK, escapeQuotes(strFilename));
            Cursor cursor = db.rawQuery(strQuery, null);

            mBookmarkArray.clear();

            while (cursor != null && cursor.moveToNext())
            {
                ItemBookMark item = new ItemBookMark();
                item.filekey = cursor.getInt(0);
                // On the first row whose file key is below 1, the cursor is closed and the method
                // returns, keeping the rows read so far and skipping notifyDataSetChanged.
                if (item.filekey < 1)
                {
                    cursor.close();
                    return;
                }

                item.position = cursor.getLong(1); // bookmark position        select file_key, position, description, thumb from TB_BOOKMARK
                item.desc = cursor.getString(2); // desc

                mBookmarkArray.add(item);
            }
            if (cursor != null)
                cursor.close();

            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position)
        {
            // The row index doubles as the item id, since the rows carry no other id here.
            return position;
        }

        @Override
        public int getCount()
        {
            return mBookmarkArray.size();
        }

        @Override
        public ItemBookMark getItem(int i)
        {
            // Out-of-range indexes return null instead of throwing; both click handlers in
            // initLayout check for that.
            if(mBookmarkArray.size() <= i)
                return null;

            return mBookmarkArray.get(i);
        }

        @Override
        public View getView(final int pos, View v, ViewGroup parent)
        {
            // A recycled row view is reused as is, and only a missing one is inflated.
            if (v == null)
            {
                v = inflater.inflate(nLayout, parent, false);
            }

            if(mBookmarkArray.size() <= pos)
                return v;

            ItemBookMark item = (ItemBookMark) mBookmarkArray.get(pos);

            if (item != null)
            {
                TextView tv_name = (TextView) v.findViewById(R.id.bookmark_num);
                // Numbers are 1-based and padded to two digits, e.g. pos 0 shows 01 and pos 11
                // shows 12.
                tv_name.setText(String.format("%02d", pos + 1));

                tv_name = (TextView) v.findViewById(R.id.bookmark_desc);
                tv_name.setText(item.desc);

                tv_name = (TextView) v.findViewById(R.id.bookmark_position);
                tv_name.setText(BKTools.getStringFromTime(item.position, true));

                View delete = v.findViewById(R.id.bookmark_delete);
                // The listener is set again on every bind, so a recycled row always deletes the
                // bookmark now at its own pos, read when the button is pressed.
                delete.setOnClickListener(new OnClickListener()
                                          {
                                              @Override
                                              public void onClick(View view)
                                              {
                                                  final ItemBookMark item = mBookmarkArray.get(pos);

                                                  BKTools.AlertConfirmPopup(mActivity, mActivity.getString(R.string.title_deletebookmark), new DialogInterface.OnClickListener()
                                                  {
                                                      @Override
                                                      public void onClick(DialogInterface dialog, int which)
                                                      {
                                                          dialog.dismiss();

                                                          // Only the positive button deletes; any other choice
                                                          // just closes the popup.
                                                          switch (which)
                                                          {
                                                              case DialogInterface.BUTTON_POSITIVE:
                                                                  deleteBookmark(item.filekey, item.position);
                                                                  break;
                                                          }
                                                      }
                                                  }
                                                  );
                                              }
                                          }
                );

                SQLiteDatabase db = BKBillingActivity.getDB();
                // The thumbnail is looked up by the bookmark's file key and position.
                String strQuery = String.format(QUERY_GET_THUMBNAIL, item.filekey, item.position);
                // This query runs each time a row is bound, so scrolling reads the blob again.
                Cursor cursor = db.rawQuery(strQuery, null);

                if (cursor != null && cursor.moveToNext())
                {
                    byte[] img = cursor.getBlob(0);
                    ImageView iv = (ImageView) v.findViewById(R.id.videoImage);

                    // Glide decodes the stored byte array and puts the image into the row's
                    // ImageView.
                    Glide.with(mActivity)
                            .load(img)
                            .into(iv);
                }
                if (cursor != null)
                    cursor.close();
            }

            return v;
        }

        /**
         * Removes the row matching file key and position, then reloads the list from the table so
         * numbering and order update.
         */
        public void deleteBookmark(long filekey, long position)
        {
            SQLiteDatabase db = BKBillingActivity.getDB();

            if(db == null)
                return;

            db.execSQL(String.format(QUERY_DELETE_BOOKMARK, filekey, position));
            reloadBookmarkFromDB();

            notifyDataSetChanged();
        }
    }
}
