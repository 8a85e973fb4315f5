/*
 * A detail page for one media file. It shows the file's path, title, duration, thumbnail and three
 * tags, and saves edits to the name and tags when it stops. Filling the view is deferred through a
 * main-thread handler posted from onStart, and it reads tag and thumbnail rows from the shared
 * database. Saving renames the file on disk, updates its record, rewrites the tag string and adds
 * new tags to the tag table. Buttons delete, share or play the file, and delete and rename send
 * notices to the main activity's handler so that screen can update its own list.
 */
package kr.velrovio.iclooplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.net.URLConnection;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.tools.BKFileFinderAdaptor;
import kr.velrovio.tools.BKTools;

public class BKFilePropertyFragment extends Fragment
                                    implements  View.OnClickListener {
    final static String TAG = "BKFilePropertyFragment";

    /**
     * A private clone of the item, set by setItemdata before the page is shown; every action reads
     * its path and record key from here.
     */
    BKTools.BKMetaData mItemData = null;
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1) updateData();
        }
    };

    /**
     * Renames only when the old file exists, its folder exists and no file already has the new
     * name; it returns false if any check or the rename itself fails. On success a media scan is
     * requested for both paths so the media index drops the old entry and adds the new one.
     */
    boolean rename_file(String oldname,String newname) {
        File oldf = new File(oldname);
        File newf = new File(newname);
        File newpath = oldf.getParentFile();

        if(newpath.exists() && oldf.exists() && !newf.exists()) {
            if(oldf.renameTo(newf)) {
                BKTools.sendMediaScan(getActivity(),oldname);
                BKTools.sendMediaScan(getActivity(),newname);
                return true;
            }
        }
        return false;
    }
    boolean delete_file(String fname) {
        File f = new File(fname);
        if(f.exists()) {
            if (f.delete()) {
                BKTools.sendMediaScan(getActivity(), fname);
                return true;
            }
        }
        return false;
    }
    /**
     * The MIME type is guessed from the extension. On Android N and later the file is wrapped in a
     * content URI from this app's FileProvider; older versions use a plain file URI. Any exception
     * along the way makes it return false.
     */
    boolean share_file(String fname) {
        File f = new File(fname);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        try {
            shareIntent.setType(URLConnection.guessContentTypeFromName(fname));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                shareIntent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", f));
            } else {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fname));
            }
            startActivity(Intent.createChooser(shareIntent, getString(R.string.menu_share)));
            return true;
        } catch (Exception e) {
        }
        return false;
    }
    public void setItemdata(BKTools.BKMetaData itemdata) {
        mItemData = itemdata.clone();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fileproperty, container, false);
    }
    /**
     * Runs from onStop. If the typed title differs from the title stored without its extension,
     * the file is renamed in the same folder with the old extension kept, for example /a/clip.mp4
     * with "swing" typed becomes /a/swing.mp4. A successful rename updates the record's name and
     * sends message 199 with the old path to the main activity.
     */
    void updateFileinfo() {
        if(mItemData==null) return;

        SQLiteDatabase db = BKBillingActivity.getDB();
        EditText editText = null;
        String tagList[] = new String[3];
        editText = getView().findViewById(R.id.txtTag1);
        tagList[0] = editText.getText().toString();
        editText = getView().findViewById(R.id.txtTag2);
        tagList[1] = editText.getText().toString();
        editText = getView().findViewById(R.id.txtTag3);
        tagList[2] = editText.getText().toString();
        editText = getView().findViewById(R.id.txtFilename);

        String newname = editText.getText().toString();
        String orgname = BKTools.getOnlyFiletitle(mItemData.strFilename);
        if(!newname.equals(orgname)) {
            newname = BKTools.getOnlyFilepath(mItemData.strFilename) + "/" + newname + "."
                    + BKTools.getOnlyFileext(mItemData.strFilename);
            Log.d(TAG,"FILE-RENAME :"+orgname+"  TO  >> "+newname);
            if(rename_file(mItemData.strFilename,newname)) {
                BKTools.sendMediaScan(getActivity(), newname);
                String query = String.format(BKFileFinderAdaptor.QUERY_UPDATE_FILEINFO, mItemData.rec_key);
                Log.d(TAG,"FILE-RENAME :"+query);
                db.execSQL(query, new Object[]{newname});
                MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler,199,0,0,mItemData.strFilename));
            }
        }
        // Tags are saved as one string with leading, separating and trailing '#', so tags a, empty
        // and c give "#a##c#".
        String tags = "#"+tagList[0]+"#"+tagList[1]+"#"+tagList[2]+"#";
        db.execSQL(String.format(BKFileFinderAdaptor.QUERY_UPDATE_FILETAGS, mItemData.rec_key), new Object[]{tags});

        // Each non-empty tag is added to the shared tag table only when the lookup returns no row,
        // so repeated tags are stored once.
        for(int i=0; i < 3; i++) {
            String tag = tagList[i];
            if(tag==null || tag.length() < 1)continue;
            Cursor cursor = db.rawQuery(BKFileFinderAdaptor.QUERY_SELECT_RECKEY_TAGLIST, new String[]{tag});
            if (cursor != null && cursor.moveToNext()) {
                cursor.close();
                continue;
            }
            if (cursor != null) cursor.close();
            db.execSQL(BKFileFinderAdaptor.QUERY_INSERT_TAGLIST, new Object[]{tag});
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AdView mAdView = view.findViewById(R.id.adView);
        View layerAdView = view.findViewById(R.id.layerAdView);
        MainActivity.bannerLoad(mAdView);

        // The banner is hidden only when that purchase is registered; its container is shown
        // either way.
        if(MainActivity.isPurchaseReg(BKBillingActivity.ITEM_PREG_NOFILEINFOAD)) mAdView.setVisibility(View.GONE);
        layerAdView.setVisibility(View.VISIBLE);

        view.findViewById(R.id.btnBack).setOnClickListener(this);
        view.findViewById(R.id.btnPlayBack).setOnClickListener(this);

        view.findViewById(R.id.btnBack).setOnClickListener(this);
        view.findViewById(R.id.btnDelete).setOnClickListener(this);
        view.findViewById(R.id.btnSare).setOnClickListener(this);
        view.findViewById(R.id.btnModeSwingTracer).setOnClickListener(this);

        if(mItemData==null) {
            Log.e(TAG, "mItemData is null");
            return;
        }
        // A stored duration below 1 means it is unknown, so it is read from the file's media data
        // when possible.
        if(mItemData.lDuration < 1) {
            BKTools.BKMetaData tmpMetaData = BKTools.getMediadata(getActivity(), mItemData.strFilename);
            if(tmpMetaData != null) {
                mItemData.lDuration = tmpMetaData.lDuration;
            }
        }
    }

    @Override
    public void onStop() {
        // Edits are saved before the page stops, so leaving by Back or by switching away keeps the
        // typed name and tags.
        updateFileinfo();
        super.onStop();


        // Hides the keyboard that may still be open for the name or tag fields.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(),0);
    }
    void updateData() {
        View view = getView();
        // Also runs from a delayed message, so the view may already be gone by the time it
        // arrives.
        if(mItemData==null||view==null) return;

        TextView txtFilepath = (TextView)view.findViewById(R.id.txtFilepath);
        txtFilepath.setText(BKTools.getOnlyFilepath(mItemData.strFilename));

        TextView txtFilename = (TextView)view.findViewById(R.id.txtFilename);
        String title = BKTools.getOnlyFiletitle(mItemData.strFilename);
        if(title == null || title.length() < 1) {
            txtFilename.setText(BKTools.getOnlyFilename(mItemData.strFilename));
        } else {
            txtFilename.setText(title);
        }
        TextView txtDuration = (TextView)view.findViewById(R.id.videoDuration);
        // The stored duration is in milliseconds and is passed on as whole seconds.
        txtDuration.setText(BKTools.makeDurationFromSec((int)mItemData.lDuration/1000));

        // When the folder is not writable, Delete is hidden and the name field is disabled, so no
        // rename or delete is offered there.
        if(BKTools.isWritable(BKTools.getOnlyFilepath(mItemData.strFilename)) == false) {
            view.findViewById(R.id.btnDelete).setVisibility(View.GONE);
            view.findViewById(R.id.txtFilename).setEnabled(false);
        } else {
            view.findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
            view.findViewById(R.id.txtFilename).setEnabled(true);
        }

        SQLiteDatabase db = BKBillingActivity.getDB();
        String query = String.format(BKFileFinderAdaptor.QUERY_SELECT_FILETAGS, mItemData.rec_key);
        Cursor cursor = db.rawQuery(query, null);
        String tags = "";
        if (cursor != null && cursor.moveToNext()) {
            tags = cursor.getString(0);
            if(tags == null) tags = "";
            cursor.close();
        }
        // The tag string is split on '#', so index 0 holds the empty text before the first '#',
        // and tags 1 to 3 follow. Java drops trailing empty strings, so "#a###" gives ["", "a"],
        // and the length check then blanks fields 2 and 3.
        String tagList[] = tags.split("#");
        EditText edtTag = null;
        for(int i=1; i <= 3; i++) {
            switch(i) {
                case 1: edtTag = view.findViewById(R.id.txtTag1);  BKTools.applyTextlimit(edtTag); break;
                case 2: edtTag = view.findViewById(R.id.txtTag2); BKTools.applyTextlimit(edtTag); break;
                case 3: edtTag = view.findViewById(R.id.txtTag3); BKTools.applyTextlimit(edtTag); break;
                default: edtTag = null; break;
            }
            if(tagList==null || tagList.length <= i || tagList[i] == null) edtTag.setText("");
            else edtTag.setText(tagList[i]);
        }
        updateThumbnail(mItemData.strFilename,(ImageView)view.findViewById(R.id.videoImage));
    }
    @Override
    public void onStart() {
        super.onStart();
        // The view is filled 10 ms later on the main thread rather than inside onStart itself.
        mHandler.sendEmptyMessageDelayed(1,10);

    }
    /**
     * A thumbnail stored in the database for this exact path is used first and loaded with Glide.
     * Otherwise it makes up to three attempts to build a mini video thumbnail, calling again at
     * once when a result is empty and waiting 500 ms after each failed attempt. Afterwards the
     * duration label is refreshed from the file's media data.
     */
    private void updateThumbnail(String fname, ImageView imageView) {
        int found = 0;
        SQLiteDatabase db = BKBillingActivity.getDB();
        String query = BKFileFinderAdaptor.QUERY_FILE_THUMB_FROM_FILENAME;
        Cursor cursor = db.rawQuery(query, new String[]{fname});
        if (cursor != null && cursor.moveToNext()) {
            byte[] bytes = cursor.getBlob(0);
            if (bytes != null) {
                found = 1;
                Glide.with(getActivity()).load(bytes).into(imageView);
            }
            cursor.close();
        }
        if(found==1)return;
        for(int i=0; i < 3; i++) {
            Bitmap thum = ThumbnailUtils.createVideoThumbnail(fname,MediaStore.Video.Thumbnails.MINI_KIND);
            if(thum==null || thum.isRecycled() || thum.getWidth() < 1 || thum.getHeight() < 1) {
                thum = ThumbnailUtils.createVideoThumbnail(fname, MediaStore.Video.Thumbnails.MINI_KIND);
            }
            if(thum != null) {
                Log.d(TAG, "updateThumbnail found create new thumb");
                imageView.setImageBitmap(thum);
                break;
            } else {
                Log.e(TAG, "updateThumbnail not found create new thumb");
                try { Thread.sleep(500); }catch(InterruptedException e) { e.printStackTrace(); }
            }
        }
        View view = getView();
        BKTools.BKMetaData itemdata = BKTools.getMediadata(getActivity(),fname);
        if(itemdata != null && view != null) {
            TextView txtDuration = view.findViewById(R.id.videoDuration);
            txtDuration.setText(BKTools.makeDurationFromSec((int) itemdata.lDuration / 1000));
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btnBack:
                getActivity().onBackPressed(); break;

            case R.id.btnSave: {
                updateFileinfo();
                getActivity().onBackPressed();
                break;
            }
            case R.id.btnDelete: {
                // After confirmation, a successful delete removes the record and sends message 202
                // with the record key; the page closes whether or not the delete worked.
                BKTools.AlertConfirmPopup(getActivity(), getActivity().getString(R.string.notice_delete_file), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (delete_file(mItemData.strFilename)) {
                            SQLiteDatabase db = BKBillingActivity.getDB();
                            db.execSQL(String.format(BKFileFinderAdaptor.QUERY_DELETE_FILE, mItemData.rec_key));
                            MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler,202, mItemData.rec_key));
                        }
                        getActivity().onBackPressed();
                    }
                });
                break;
            }
            case R.id.btnSare: {
                share_file(mItemData.strFilename);
                break;
            }
            case R.id.btnPlayBack: {
                // Playback starts 200 ms later. Message 3 goes first to the player activity's
                // handler if one exists, and any exception is ignored.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(BKVideoBaseActivity.pMain!=null && BKVideoBaseActivity.pMain.mHandler != null)
                                BKVideoBaseActivity.pMain.mHandler.sendEmptyMessage(3);
                            BKVideoBaseActivity.StartPlayer(getContext(), mItemData.strFilename, null, false);
                            MainActivity.strLastFilename = mItemData.strFilename;
                        } catch (Exception e) {  }
                    }
                },200);
                break;
            }
            case R.id.btnModeSwingTracer: {
                // Opens another property page for a fresh metadata object whose only set field is
                // a fixed path.
                BKTools.BKMetaData udata = new BKTools.BKMetaData();
                udata.strFilename = "/sdcard/test.mp4";
                MainActivity.g_main.popupFileproperty(udata);
                break;
            }


        }
    }

}
