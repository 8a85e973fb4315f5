/*
 * Shows each folder from a database query as a checkbox row, and keeps each row's checked state in
 * a preference keyed by the folder name. The data set is filled in onAttachedToRecyclerView, so
 * binding only reads mDataSet. A click changes the row's state in memory only; writing it to
 * preferences needs a later setItemCheck call with bSave true. Unchecking any row also unchecks
 * btnShowAll, so that field must be assigned before the user can click.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.R;

public class BKSettingFolderAdaptor extends RecyclerView.Adapter<BKSettingFolderAdaptor.BKViewHolder>
{
    public static String TAG = "BKSettingFolderAdaptor";
    RecyclerView        mRecyclerview = null;
    Context             mContext = null;

    BKFileFinderAdaptor.OnItemClickListener mListener = null;
    public ArrayList<BKTools.BKMetaData> mDataSet = new ArrayList<>();
    public CheckBox btnShowAll = null;

    public BKSettingFolderAdaptor(final RecyclerView recyclerView, BKFileFinderAdaptor.OnItemClickListener listener)
    {
        mListener = listener;
        mRecyclerview = recyclerView;
        mContext = recyclerView.getContext();
    }

    /**
     * Reads the saved state for the folder. For folder "/music" the key is "HIDEFOLDER_/music". It
     * defaults to 1 (checked) when nothing has been saved.
     */
    public int getItemCheck(BKTools.BKMetaData itemData)
    {
        String strKey = String.format("HIDEFOLDER_%s", itemData.strFolder);
        return MainActivity.getPref(strKey, 1);
    }
    /**
     * Always updates nProcess, but writes the preference only when bSave is true, so callers can
     * batch changes and save them later.
     */
    public  void  setItemCheck(BKTools.BKMetaData itemData, int nCheckState, boolean bSave)
    {
        String strKey = String.format("HIDEFOLDER_%s", itemData.strFolder);
        itemData.nProcess = nCheckState;

        if (bSave)
            MainActivity.setPref(strKey, itemData.nProcess);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);

        // Fields are read by column index (1 folder, 2 count, 4 name), so this depends on the
        // column order of QUERY_FOLDER_COUNT.
        Cursor cursor = BKBillingActivity.getDB().rawQuery(BKFileFinderAdaptor.QUERY_FOLDER_COUNT, null);

        while (cursor != null && cursor.moveToNext())
        {
            BKTools.BKMetaData itemData = new BKTools.BKMetaData();

            itemData.strFolder = cursor.getString(1);
            itemData.nFileCountInFolder = cursor.getInt(2);
            itemData.strFilename = cursor.getString(4);
            // Each row starts from its saved state, or 1 if none exists.
            itemData.nProcess = getItemCheck(itemData);

            mDataSet.add(itemData);
        }
        // A null cursor skips the loop and leaves the data set as it was.
        if (cursor != null) cursor.close();
    }

    public class BKViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        CheckBox btnCheck = null;
        public BKViewHolder(View view, BKSettingFolderAdaptor parent)
        {
            super(view);
            btnCheck = view.findViewById(R.id.btnCheck);
        }

        @Override
        public void onClick(View v)
        {

        }

        @Override
        public boolean onLongClick(View v)
        {
            return false;
        }
    }

    @NonNull
    @Override
    public BKViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        Log.d(TAG, "onCreateViewHolder");

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        mContext = parent.getContext();

        View view = inflater.inflate(R.layout.listview_hidefolder, parent, false);
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        return new BKViewHolder(view, BKSettingFolderAdaptor.this);
    }

    @Override
    public void onBindViewHolder(@NonNull BKViewHolder holder, int pos)
    {
        // The position is captured at bind time, and the click listener reads this fixed index
        // later.
        final int position = pos;
        BKTools.BKMetaData itemData = mDataSet.get(position);

        holder.btnCheck.setText(itemData.strFilename);
        holder.btnCheck.setChecked(itemData.nProcess == 1);
        // Holders are reused, so a new listener is set on each bind to replace the one tied to the
        // previous row.
        holder.btnCheck.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                BKTools.BKMetaData itemData = mDataSet.get(position);
                if (itemData != null)
                {
                    // CheckBox toggles before calling its click listener, so isChecked() already
                    // gives the new state. For example, clicking a checked row stores 0.
                    setItemCheck(itemData, holder.btnCheck.isChecked() ? 1 : 0, false);

                    // Only unchecking clears the "show all" box. Checking a row does not set it,
                    // even when every row ends up checked.
                    if (!holder.btnCheck.isChecked())
                        btnShowAll.setChecked(false);
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return mDataSet.size();
    }
}
