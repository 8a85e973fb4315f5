/*
 * Lists folders in a RecyclerView through BKSettingFolderAdaptor, where each item's nProcess holds
 * its check state, and lets one box set every item at once. When the view is destroyed and at
 * least one item has nProcess 1, every item is passed back to setItemCheck with true as the last
 * argument, and message 198 goes to the main activity's handler. Otherwise an error popup is
 * shown, and message 1 to the parent handler opens the screen again.
 */
package kr.velrovio.iclooplayer;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kr.velrovio.tools.BKSettingFolderAdaptor;
import kr.velrovio.tools.BKTools;

public class BKSettingsHidefolderFragment extends Fragment {
    final static String TAG = BKSettingsHidefolderFragment.class.getSimpleName();

    /**
     * Created in onViewCreated and still null if the view was never built, which onDestroyView
     * checks before reading the data set.
     */
    BKSettingFolderAdaptor adapter = null;
    /**
     * The handler is the parent settings fragment's handler; sending 1 to it reopens this screen.
     * The system re-creates the fragment through the constructor without arguments, which leaves
     * no handler, so the screen is then not reopened.
     */
    BKSettingsHidefolderFragment(Handler handler)
    {
        mHandlerparent = handler;
    }

    public BKSettingsHidefolderFragment() {}

    Handler mHandlerparent = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_settings_hidefolder, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");

        //최소 하나정도 뺴고는 다 숨길수 있다
        boolean fFound = false;
        if(adapter != null)
        {
            // Example: three folders with nProcess 0, 1 and 0 give fFound true, while all zeros or
            // an empty list give false.
            for(int i=0;i<adapter.mDataSet.size();i++)
            {
                if(adapter.mDataSet.get(i).nProcess == 1)
                {
                    fFound = true;
                }
            }
        }

        // fFound is true only if adapter was non-null. Each item's own nProcess is passed back
        // with true as the last argument, whereas the show-all box passes false.
        if(fFound){
            BKTools.BKMetaData info;
            for(int i=0;i<adapter.mDataSet.size();i++)
            {
                info = adapter.mDataSet.get(i);
                adapter.setItemCheck(info, info.nProcess, true);
            }

            if(MainActivity.g_main!=null && MainActivity.g_main.mHandler!=null)
            {
                MainActivity.g_main.mHandler.sendEmptyMessage(198);
            }
        }else
        {
            // With no item at nProcess 1, nothing is applied. After the popup, a parent handler,
            // if one was given, reopens this screen.
            BKTools.AlertErrorPopup(getContext(), getString(R.string.error_notallow_hideall), null);
            if(mHandlerparent!=null)
            {
                mHandlerparent.sendEmptyMessage(1);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        View btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.listView);
        adapter  = new BKSettingFolderAdaptor(recyclerView, null);
        adapter.btnShowAll = (CheckBox)view.findViewById(R.id.btnShowAll);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.btnShowAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked view is the show-all box itself, so this lookup returns that box.
                // Every item gets 1 when the box is checked and 0 when it is not, and
                // notifyDataSetChanged redraws all rows.
                CheckBox chkbox = (CheckBox) view.findViewById(R.id.btnShowAll);
                BKTools.BKMetaData info;
                for(int i=0;i<adapter.mDataSet.size();i++)
                {
                    info = adapter.mDataSet.get(i);
                    adapter.setItemCheck(info, chkbox.isChecked() ? 1:0, false);
                }
                adapter.notifyDataSetChanged();
            }
        });

    }
}
