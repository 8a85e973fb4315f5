/*
 * A page showing a file list in a RecyclerView. It is built around an adapter that is created once
 * and kept across later view inflations. The grid's column count follows the screen orientation
 * and the adapter's icon mode, and it is worked out again on every configuration change. A long
 * press or similar caller can open an edit page for one item; that page takes over the activity's
 * container and goes on the back stack.
 */
package kr.velrovio.iclooplayer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kr.velrovio.tools.BKBigFileAdaptor2;
import kr.velrovio.tools.BKFileFinderAdaptor;
import kr.velrovio.tools.BKTools;

public class BKFileListFragment extends Fragment {

    final static String TAG = "BKFileListFragment";

    /**
     * View type passed unchanged to the adapter; the no-argument constructor uses 0.
     */
    public int type = -1;
    /**
     * Must be set before onCreateView runs, since it is copied into the adapter only when the
     * adapter is first built.
     */
    public boolean bMakeBig = false;
    BKFileFinderAdaptor.OnItemClickListener mListener = null;
    public BKBigFileAdaptor2 mFileAdaptor = null;

    // for the system, which makes the page again after a rotation or a restart: the local list, no listener
    public BKFileListFragment() {
        this(0, null);
    }

    public BKFileListFragment(int fileviewtype, BKFileFinderAdaptor.OnItemClickListener listener) {
        type = fileviewtype;
        mListener = listener;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bigfilelist_client, container, false);
        RecyclerView rvListView = view.findViewById(R.id.listview);

        // The adapter is made only on the first view inflation, so its items and state survive
        // when the page's view is rebuilt.
        if(mFileAdaptor == null) {
            mFileAdaptor = new BKBigFileAdaptor2(rvListView,type,mListener);
            mFileAdaptor.mParentFrag = this;
            mFileAdaptor.bUsingCreateNewItem = !bMakeBig;
        }
        rvListView.setAdapter(mFileAdaptor);
        initRearrange(view);

        return view;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initRearrange(getView());
    }
    /**
     * Chooses the columns: 2 in portrait or 4 in landscape in icon mode, and always 1 otherwise.
     * For example, landscape in icon mode gives a 4-column grid.
     */
    public void initRearrange(View view) {
        int span_count = 2;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            span_count = 4;

        RecyclerView rvFilemanagerView = view.findViewById(R.id.listview);
        // A new layout manager is installed each time, because a grid's span is fixed when it is
        // built here.
        RecyclerView.LayoutManager layoutManager
                = new GridLayoutManager(getActivity(),(mFileAdaptor.isIconMode()?span_count:1));

        rvFilemanagerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    /**
     * Removes this page through the manager that holds it; the commit runs asynchronously.
     */
    public void close() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.remove(this).commit();
    }
    public void refresh() {
        // Message 2 is handled by the adapter's own handler.
        mFileAdaptor.mHandler.sendEmptyMessage(2);
    }
    public void popupBigEdit(BKTools.BKMetaData mitem) {
        BKBigfileEditFragment fragment = new BKBigfileEditFragment();
        // The editor gets a clone, so its edits do not touch the list's item until the editor
        // itself writes them back.
        fragment.mCurItem = mitem.clone();
        fragment.mParent = this;

        // the page lives in its list screen's own manager; the editor takes the activity's screen
        FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fileprop_open,R.anim.fileprop_close
                ,R.anim.fileprop_open,R.anim.fileprop_close);
        ft.replace(R.id.fragmentContainer,fragment);
        // The back stack entry lets Back close the editor and bring the list page back.
        ft.addToBackStack(null);
        ft.commit();

    }
}
