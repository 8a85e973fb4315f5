/*
 * Lets the user reorder and remove the images inside one big file, then save the result.
 * onViewCreated opens mCurItem's file and decodes every image into a BKGhostList row. Each row
 * holds the source file, the image's original index and a bitmap, and the file is closed again
 * afterward. BKGhostAdaptor shows those rows, and BKItemMoveCallback turns long-press drags into
 * onRowMoved swaps on that same list. OK writes the rows, in their current order, into a temporary
 * big file, copies it to the name typed in the edit field and refreshes mParent; Delete removes
 * the whole file. mCurItem and mParent must be set before the view is created.
 */
package kr.velrovio.iclooplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import kr.velrovio.core.BKImageList;
import kr.velrovio.tools.BKBigFileAdaptor2;
import kr.velrovio.tools.BKTools;

public class BKBigfileEditFragment extends Fragment {

    static final String TAG = BKBigfileEditFragment.class.getSimpleName();

    /**
     * Its db_price decides whether the price label is shown, and it is passed on unchanged to the
     * saved copy.
     */
    public BKTools.BKMetaData mCurItem = null;
    /**
     * List screen refreshed after a successful save or delete; whoever opens this screen must set
     * it.
     */
    public BKFileListFragment mParent = null;

    /**
     * Read once in onViewCreated to show or hide OK; the adapter keeps its own copy for row delete
     * buttons and dragging.
     */
    private boolean bEnable = true;
    public boolean isEnable()
    {
        return bEnable;
    }
    /**
     * Writes the flag into mAdapter too, so it can only be called after onViewCreated has created
     * the adapter. OK's visibility was already chosen there, so a later call affects only the
     * adapter's behaviour.
     */
    public void setEnable(boolean bEnable)
    {
        this.bEnable = bEnable; mAdapter.bEnable = bEnable;
    }


    EditText mEditFilename = null;

    BKGhostAdaptor mAdapter = null;
    /**
     * Reader for the source file; it is opened and closed within onViewCreated.
     */
    BKImageList mBIGList = new BKImageList();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bigfileedit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        ArrayList<BKGhostAdaptor.BKGhostList> items = new ArrayList<>(0);
        {
            String srcFilename = mCurItem.strFilename;
            mBIGList.open(srcFilename, "", false);
            Log.d(TAG, " BKIMAGE load : " + mBIGList.getLength() + ", " + mBIGList.getRealLength());

            // convert ghost-item data
            {
                // Every image is decoded here, once, and the bitmap stays in its row for binding.
                // The loop index becomes the row's original index, which OK later hands back to
                // addBody_big.
                for (int i = 0; i < mBIGList.getRealLength(); i++) {
                    BKGhostAdaptor.BKGhostList item = new BKGhostAdaptor.BKGhostList();
                    item.filename = mCurItem.strFilename;
                    item.index = i;
                    byte[] data = mBIGList.getItemData(i);
                    item.thumbs = BitmapFactory.decodeByteArray(data, 0, data.length);
                    items.add(item);
                }
            }

            // The file is closed once the bitmaps are in memory; the save path reads images again
            // by file name and index.
            mBIGList.closefiles();
        }

        // The edit field shows the bare title. A title containing default01 or default02 is
        // replaced by its localized label, so OK then saves under that label plus .big.
        String title = BKTools.getOnlyFiletitle(mCurItem.strFilename);
        if (title.contains("default01"))
            title = getString(R.string.default_ghost_item01);
        else if (title.contains("default02"))
            title = getString(R.string.default_ghost_item02);

        mEditFilename = (EditText) view.findViewById(R.id.txtFilename);
        if (mEditFilename != null)
            mEditFilename.setText(title);

        // ////////////////////
        mAdapter = new BKGhostAdaptor(items);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.listviewRec);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);
        // The callback forwards drag events to the same adapter, which reorders mAdapter.mData in
        // place; OK later writes that list.
        ItemTouchHelper.Callback callback = new BKItemMoveCallback(mAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        // ////////////////////
        view.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // ////////////////////
        view.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String ghostTitle = getActivity().getString(R.string.notice_delete_file);
                BKTools.AlertConfirmPopup( getActivity(), ghostTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if( DialogInterface.BUTTON_POSITIVE == which ){
                            // On confirm the file is deleted, the parent list refreshed and this
                            // screen left; Cancel only closes the dialog (the listener gets OK only).
                            BKTools.delete_file(getContext(), mCurItem.strFilename);
                            // fragment refresh
                            mParent.refresh();
                        }
                        getActivity().onBackPressed();
                    }
                });
            }
        });

        // ////////////////////
        view.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new file is first built under a fixed name in the app's private folder, so
                // the source file stays intact and readable while images are taken from it.
                String dstFilename = BKTools.getPrivatePath(getContext()) + "/tempbig.big";
                BKImageList dstBigList = new BKImageList();
                // The empty container must exist before it is opened. Each addBody_big call then
                // adds the image at item.index of item.filename, so the output follows the list
                // order after drags and leaves out deleted rows. Example: rows with indices 2 and
                // 0 give a two-image file with old image 2 first.
                dstBigList.makebig_empty(dstFilename, "");

                dstBigList.open(dstFilename, "", false);
                // pickup changed image
                for( int i = 0; i < mAdapter.mData.size(); i++ ){
                    BKGhostAdaptor.BKGhostList item = mAdapter.mData.get(i);
                    dstBigList.addBody_big(item.filename, item.index);
                }
                dstBigList.closefiles();

                Log.d(TAG,"makeBigArray   " + mCurItem.strFilename + "  => " + dstFilename);
                File orgfile = new File(mCurItem.strFilename);
                Log.d(TAG,"makeBigArray org-filesize:" +  orgfile.length());
                File dstfile = new File(dstFilename);
                Log.d(TAG,"makeBigArray filesize:" +  dstfile.length());

                // 기존 파일 삭제하고, 새로운 big 파일 로 교체해야 한다.
                try {
                    // The original is deleted only after the copy, and only when the new path
                    // differs (the same name is overwritten by the copy). If the copy throws, the
                    // original stays, the error is shown and the screen stays open. The new name
                    // comes from the edit field plus ".big", so a rename happens by writing to a
                    // different path.
                    String dstPath = BKTools.getDownloadFilename(getContext(), mEditFilename.getText().toString() + ".big");
                    BKTools.copy_file(dstFilename, dstPath);
                    // 기존 파일 삭제
                    if (!new File(dstPath).equals(new File(mCurItem.strFilename)))
                        BKTools.delete_file(getContext(), mCurItem.strFilename);

                    // resource add
                    File file = new File(dstPath);
                    // Registers the new file with the shared big-file list; it keeps the
                    // ghost's price, so a priced ghost stays priced under a new name.
                    BKBigFileAdaptor2.addSingleItem(file, 0, 99, mCurItem.db_price );
                } catch (IOException ioe){
                    ioe.printStackTrace();
                    BKTools.AlertErrorPopup(getActivity(), getString(R.string.error_save_file), null);
                    return;
                }
                dstfile = new File(dstFilename);
                Log.d(TAG,"makeBigArray new-filesize:" +  dstfile.length());

                // Reached only after a successful copy: the parent list is refreshed and this
                // screen closed.
                mParent.refresh();
                getActivity().onBackPressed();
            }
        });



        // ////////////////////
        final TextView iconView = (TextView) view.findViewById(R.id.videoType);
        {
            // The price label shows only for a real price; -1 and 0 both count as none.
            if (mCurItem.db_price != -1 && mCurItem.db_price != 0) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setText(getString(R.string.desc_content_price_2));
            } else {
                iconView.setVisibility(View.INVISIBLE);
            }
        }

        // When editing is off, OK is removed from the layout entirely, so nothing can be saved;
        // Delete, Cancel and Back stay.
        if( bEnable ) {
            view.findViewById(R.id.btnOK).setVisibility(View.VISIBLE);
        }
        else{
            view.findViewById(R.id.btnOK).setVisibility(View.GONE);
        }
    }


    // ///////////////////////////////////////
    // ///////////////////////////////////////
    public static class BKGhostAdaptor extends RecyclerView.Adapter<BKGhostAdaptor.BKViewHolder>
            implements BKItemTouchHelperContract {

        /**
         * Context and inflater come from the parent in onCreateViewHolder, so they are null until
         * the first row is created; the row delete dialog uses mContext.
         */
        Context mContext = null;
        /**
         * Display density, read once from the first parent view; 0 means it has not been read yet.
         */
        public float density = 0;

        /**
         * Example: density 2.0 and dp 150 give 300 pixels.
         */
        public int dpToPx(int dp) {
            return Math.round((float)dp * density);
        }
        LayoutInflater inflater = null;
        /**
         * Set through the fragment's setEnable; hides each row's delete button and makes
         * onRowMoved ignore drags.
         */
        boolean bEnable = true;
        final int WIDTH_IMAGE = 150;

        /**
         * The same list object the fragment built, so removals and swaps here decide what OK
         * writes.
         */
        ArrayList<BKGhostList> mData;

        BKGhostAdaptor(ArrayList<BKGhostList> data) {
            mData = data;
        }

        // 아이템 뷰를 위한 뷰홀더 객체 생성하여 리턴
        @NonNull
        @Override
        public BKViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if( density == 0 )
                density = viewGroup.getResources().getDisplayMetrics().density;

            inflater = LayoutInflater.from(viewGroup.getContext());
            mContext = viewGroup.getContext();
            View view = inflater.inflate(R.layout.listview_item_big, viewGroup, false);
            BKViewHolder holder = new BKViewHolder(view);

            return holder;
        }

        // position 에 해당하는 데이터를 뷰홀더의 아이템뷰에 표시
        @Override
        public void onBindViewHolder(@NonNull BKViewHolder viewHolder, int position) {
            BKGhostList item = mData.get(position);
            if(item == null)
                return;

            // The label is the image's original index, not its current position, padded to two
            // digits. Index 3 shows as 03 even after being dragged to the top.
            String strTitle = String.format("%02d",item.index);
            viewHolder.txtView.setText(strTitle);
            Glide.with(inflater.getContext()).load(item.thumbs).into(viewHolder.imgView);

            // Row clicks do nothing; setting a listener still marks the row as clickable.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {    }
            });

            // ////////////////////////////////////
            if( bEnable ) {
                viewHolder.btnDelete.setVisibility(View.VISIBLE);
            }
            else
                viewHolder.btnDelete.setVisibility(View.GONE);

            if( viewHolder.btnDelete != null) {
                viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String ghostTitle = mContext.getString(R.string.notice_delete_thisimage);
                        BKTools.AlertConfirmPopup( mContext, ghostTitle, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if( DialogInterface.BUTTON_POSITIVE == which ){
                                    // find index
                                    int found = 0;
                                    // The row is looked up by its original index at click time
                                    // rather than by the bound position. Drags and earlier deletes
                                    // move rows without rebinding this listener. Example: image 5
                                    // bound at position 5, after two rows above it are deleted, is
                                    // found at 3.
                                    for(int i = 0; i < mData.size(); i++){
                                        BKGhostList it = mData.get(i);
                                        if( it.index == item.index ) {
                                            found = i;
                                            break;
                                        }
                                    }

                                    mData.remove(found);
                                    notifyItemRemoved(found);
                                    Log.d(TAG," ITEM DELETE:" + position + ", found:"+ found);
                                }
                            }
                        });
                    }
                });
            }
            // ////////////////////////////////////

        }

        // 전체 아이템 갯수 리턴
        @Override
        public int getItemCount() {
            return mData.size();
        }

        /**
         * When an item is in motion
         * Swaps the items within your dataset.
         * @param fromPosition int
         * @param toPosition int
         */
        @Override
        public void onRowMoved(int fromPosition, int toPosition) {
            // When editing is off, the list order is left unchanged.
            if(!bEnable)
                return;

            // Adjacent swaps shift every row between the two positions by one. Example: moving
            // from 1 to 3 swaps (1,2) and then (2,3). The dragged row lands at 3, and the rows
            // that were at 2 and 3 move up to 1 and 2.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i ++) {
                    Collections.swap(mData, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i --) {
                    Collections.swap(mData, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
        }

        /**
         * When an item is selected
         * @param viewHolder BKGhostAdaptor.BKViewHolder
         */
        @Override
        public void onRowSelected(BKGhostAdaptor.BKViewHolder viewHolder) {
            // Enabled: the frame background is tinted with the focus colour while the row is held.
            // Disabled: the row is faded to half opacity instead.
            if( bEnable ) {
                Drawable originalDrawable = viewHolder.layView.getBackground();
                Drawable wrappedDrawable = DrawableCompat.wrap(originalDrawable);
                DrawableCompat.setTint(wrappedDrawable, mContext.getColor(R.color.colorFocus));
                viewHolder.layView.setBackground(wrappedDrawable);
            }
            else{
                viewHolder.itemView.setAlpha(0.5f);
            }
        }

        /**
         * When the View has been clear / finished moving
         * @param viewHolder BKGhostAdaptor.BKViewHolder
         */
        @Override
        public void onRowClear(BKGhostAdaptor.BKViewHolder viewHolder) {
            // Undoes onRowSelected: the tint goes back to white in enabled mode, and opacity
            // returns to 1 in either mode.
            if( bEnable ) {
                Drawable originalDrawable = viewHolder.layView.getBackground();
                Drawable wrappedDrawable = DrawableCompat.wrap(originalDrawable);
                DrawableCompat.setTint(wrappedDrawable, Color.WHITE);
                viewHolder.layView.setBackground(wrappedDrawable);
            }

            viewHolder.itemView.setAlpha(1.0f);
        }

        // /////////////////////////////
        // 아이템 뷰를 저장하는 뷰홀더 클래스
        public static class BKViewHolder extends RecyclerView.ViewHolder {
            /**
             * Views are looked up once per holder and reused on every bind.
             */
            TextView txtView = null;
            ImageView imgView = null ;
            Button btnDelete = null ;
            View layView = null ;
            public BKViewHolder(View itemView) {
                super(itemView);

                txtView = itemView.findViewById(R.id.videoTitle) ;
                imgView = itemView.findViewById(R.id.videoImage);
                btnDelete = itemView.findViewById(R.id.btnDelete);
                layView = itemView.findViewById(R.id.layFrame);
            }
        }


        /**
         * One row: the source big file, the image's position in that file when it was loaded, and
         * its decoded bitmap. filename and index are what OK passes to addBody_big.
         */
        public static class BKGhostList {
            int index;
            String filename;
            Bitmap thumbs;
        }
    }


    // ///////////////////////////////
    // ///////////////////////////////
    public interface BKItemTouchHelperContract {
        /**
         * Called by BKItemMoveCallback with adapter positions during a drag; BKGhostAdaptor
         * implements all three.
         */
        void onRowMoved(int fromPosition, int toPosition);
        void onRowSelected(BKBigfileEditFragment.BKGhostAdaptor.BKViewHolder viewHolder);
        void onRowClear(BKBigfileEditFragment.BKGhostAdaptor.BKViewHolder viewHolder);
    }


    // ///////////////////////////////
    // ///////////////////////////////
    public class BKItemMoveCallback extends ItemTouchHelper.Callback {

        /**
         * Keeps only the contract, so drag events reach the adapter through these three calls.
         */
        public BKItemMoveCallback(BKItemTouchHelperContract adapter) {
            mAdapter = adapter;
        }

        private final BKItemTouchHelperContract mAdapter;

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Rows can be dragged up and down; with no swipe flags and swiping disabled, onSwiped
            // is not reached.
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        /**
         * When Item is finished Moving
         * @param recyclerView The RecyclerView which is controlled by the
         * @param source The ViewHolder which is being dragged by the user.
         * @param target The ViewHolder over which the currently active item
         * @return boolean
         */
        @Override
        public boolean onMove(RecyclerView recyclerView,
                              RecyclerView.ViewHolder source,
                              RecyclerView.ViewHolder target) {
            // Forwards the current adapter positions of both rows. Returning true tells
            // ItemTouchHelper the move took place, so the drag continues from the new place.
            mAdapter.onRowMoved(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }


        @Override
        public boolean isLongPressDragEnabled() {
            // A long press on a row starts the drag; no separate handle is needed.
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }


        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // We only want the active item to change
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                // Only a non-idle state highlights the row; the end of a drag is handled by
                // clearView.
                if (viewHolder instanceof BKBigfileEditFragment.BKGhostAdaptor.BKViewHolder) {
                    BKBigfileEditFragment.BKGhostAdaptor.BKViewHolder myViewHolder =
                            (BKBigfileEditFragment.BKGhostAdaptor.BKViewHolder) viewHolder;
                    mAdapter.onRowSelected(myViewHolder);
                }

            }

            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // super resets the dragged view's translation first, then onRowClear restores tint and
            // opacity.
            super.clearView(recyclerView, viewHolder);

            if (viewHolder instanceof BKBigfileEditFragment.BKGhostAdaptor.BKViewHolder) {
                BKBigfileEditFragment.BKGhostAdaptor.BKViewHolder myViewHolder =
                        (BKBigfileEditFragment.BKGhostAdaptor.BKViewHolder) viewHolder;
                mAdapter.onRowClear(myViewHolder);
            }
        }

    }
}
