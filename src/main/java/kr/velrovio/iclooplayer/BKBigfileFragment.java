/*
 * Shows a pager of big-file sources: a local file list, a download web page and a user web page,
 * each tab identified by its icon id. The constructor builds the tab list and drops either web tab
 * when its prerequisite is missing. onCreateView wires ViewPager2, TabLayout and a
 * TabLayoutMediator to that list. MyFragPagerAdapter creates each page on demand and stores it
 * back in its entry, so the buttons can find it. With usesTabCtrl false the tab strip is hidden
 * and a close button replaces back.
 */
package kr.velrovio.iclooplayer;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import kr.velrovio.tools.BKFileFinderAdaptor;
import kr.velrovio.tools.BKTools;
import kr.velrovio.tools.BKURLTools;

public class BKBigfileFragment extends Fragment implements View.OnClickListener {
    static final String TAG = BKBigfileFragment.class.getSimpleName();

    /**
     * False turns this into a single-list screen: the tab strip is hidden, close is shown, and the
     * list page gets bMakeBig set.
     */
    boolean bUsesTabCtrl = true;
    /**
     * Handed to the file list page for its item clicks.
     */
    BKFileFinderAdaptor.OnItemClickListener listener = null;
    ViewPager2 mViewPager = null;

    /**
     * Set only by the tabbed variant when its list page is created; being static, it is shared
     * across instances and replaced by the next tabbed one.
     */
    static BKFileListFragment g_biglist_fragment = null;



    /**
     * One tab entry: nResID identifies the tab even after removals, and frag and title are filled
     * in by createFragment.
     */
    class MyFragArray {
        public String title;
        public int nResID ;
        public Fragment frag;
    }

    Fragment mCurFragment = null;
    /**
     * Tab count before filtering; after the constructor mArFrags holds 1 to 3 entries.
     */
    final int NUM_PAGES = 3;
    List<MyFragArray> mArFrags = null;

    // for the system, which makes the fragment again after a rotation or a restart: tabs, no listener
    public BKBigfileFragment() {
        this(null, true);
    }

    public BKBigfileFragment(BKFileFinderAdaptor.OnItemClickListener l, boolean usesTabCtrl) {
        listener = l;
        bUsesTabCtrl = usesTabCtrl;

        mArFrags = new ArrayList<>(0);
        for( int i = 0; i < NUM_PAGES; i++) {
            MyFragArray frag = new MyFragArray();
            mArFrags.add(frag);
        }
        mArFrags.get(0).nResID = R.drawable.ic_tab_01;
        mArFrags.get(1).nResID = R.drawable.ic_tab_02;
        mArFrags.get(2).nResID = R.drawable.ic_tab_03;

        // ////////////////////
        if( MainActivity.getPrefString("user_id").length() < 1 )
            mArFrags.remove(2);
        // The user tab was dropped above when no user_id is stored, and the download tab goes when
        // there is no download URL. Index 2 is removed before index 1, so the first removal does
        // not shift the entry the second one targets.
        if( MainActivity.mDeviceInfo == null || MainActivity.mDeviceInfo.ghost_download_url == null || MainActivity.mDeviceInfo.ghost_download_url.length() < 1)
            mArFrags.remove(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bigfilelist, container, false);
        view.findViewById(R.id.btnBack).setOnClickListener(this);
        view.findViewById(R.id.btnClose).setOnClickListener(this);
        view.findViewById(R.id.btnMoreDownload).setOnClickListener(this);

        // ////////////////////
        // setting viewpager
        {
            mViewPager = (ViewPager2) view.findViewById(R.id.view_pager);

            TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
            if( !bUsesTabCtrl ) {
                tabLayout.setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.txtTitle)).setText(R.string.title_bigfilemake2);
                view.findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
                view.findViewById(R.id.btnBack).setVisibility(View.GONE);
            }

            MyFragPagerAdapter mPageAdapter =  new MyFragPagerAdapter(this);
            // Swiping between pages is off; pages change only through tabs or setCurrentItem.
            mViewPager.setUserInputEnabled(false);
            mViewPager.setAdapter(mPageAdapter);

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // getFragment returns null until the pager has created that page; btnBack
                    // looks the page up again when clicked.
                    mCurFragment = mPageAdapter.getFragment(tab.getPosition());
                    // Selecting any tab hides the more-download button, and nothing here shows it
                    // again.
                    view.findViewById(R.id.btnMoreDownload).setVisibility(View.GONE);
                }
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }
                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(
                    tabLayout, mViewPager,
                    new TabLayoutMediator.TabConfigurationStrategy() {
                        @Override
                        public void onConfigureTab(TabLayout.Tab tab, int position) {

                            // The label is chosen by icon id, not by position, because removals
                            // shift positions. With no download URL, the user tab sits at position
                            // 1.
                            tab.setIcon(mArFrags.get(position).nResID);
                            switch( mArFrags.get(position).nResID ){
                                case R.drawable.ic_tab_01:
                                    tab.setText(getString(R.string.menu_ghosttab01));
                                    break;
                                case R.drawable.ic_tab_02:
                                    tab.setText(getString(R.string.menu_ghosttab02));
                                    break;
                                case R.drawable.ic_tab_03:
                                    tab.setText(getString(R.string.menu_ghosttab03));
                                    break;
                            }
                        }
                    });
            // Attaching creates one tab per adapter item and keeps tab and page selection in step.
            tabLayoutMediator.attach();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack : {
                // The page is looked up again here because mCurFragment is set only on tab
                // selection and may still be null or stale.
                mCurFragment = ((MyFragPagerAdapter) mViewPager.getAdapter()).getFragment(mViewPager.getCurrentItem());
                if( mCurFragment == null )
                    getActivity().onBackPressed();
                else if( mCurFragment != null && (mCurFragment instanceof BKWebViewFragment) ) {
                    // A web page with history steps back inside the page; otherwise back leaves
                    // this screen.
                    if( ((BKWebViewFragment)mCurFragment).mWebView.canGoBack() == true )
                        ((BKWebViewFragment)mCurFragment).mWebView.goBack();
                    else
                        getActivity().onBackPressed();
                }
                else {
                    getActivity().onBackPressed();
                }
            }
            break;

            case R.id.btnClose : {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Pops the top back-stack entry only when one exists; otherwise the click does
                // nothing.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                    transaction.commit();
                    Log.d(TAG, "BTN CLOSE - fragment popBackStack");
                }
            }
            break;
            case R.id.btnMoreDownload : {
                // Jumps to the download tab wherever it is; does nothing when it was not kept.
                for( int i = 0; i < mArFrags.size(); i++ )
                    if( mArFrags.get(i).nResID == R.drawable.ic_tab_02 ) mViewPager.setCurrentItem(i, true);
            }
            break;
        }
    }

    //////////////
    class MyFragPagerAdapter extends FragmentStateAdapter {
        public MyFragPagerAdapter(Fragment fa) {
            super(fa);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // The page is built from the entry at this position and stored back in frag, which
            // getFragment and btnBack read. A page not created yet gives null there.
            MyFragArray myFragArray = mArFrags.get(position);

            if( myFragArray.nResID == R.drawable.ic_tab_01 ) {
                BKFileListFragment frag = new BKFileListFragment( position, listener);
                frag.bMakeBig = !bUsesTabCtrl;
                if( bUsesTabCtrl )
                    g_biglist_fragment = frag;
                myFragArray.frag = frag;
                myFragArray.title = getString(R.string.menu_ghosttab01);
                return myFragArray.frag;
            }
            else if( myFragArray.nResID == R.drawable.ic_tab_02 ) {
                // mDeviceInfo is non-null here, because the constructor keeps this tab only when
                // it found a download URL.
                String baseUrl = MainActivity.mDeviceInfo.ghost_download_url;

                // Both web pages get an auth string built in two steps and passed as an authinfo=
                // parameter.
                String strAuthInfo = BKURLTools.makeAuthInfo(getContext(), null);
                strAuthInfo = BKTools.makeAuthString(getContext(), strAuthInfo);
                Log.d(TAG,"GHOST_download  : " + baseUrl);
                BKWebViewFragment frag = new BKWebViewFragment(baseUrl, "authinfo=" + strAuthInfo );
                frag.bShowTopHeader = false;
                myFragArray.frag = frag;
                myFragArray.title = getString(R.string.menu_ghosttab02);
                return myFragArray.frag;
            }
            else if( myFragArray.nResID == R.drawable.ic_tab_03 ) {
                String baseUrl = "https://content-host.example/player/users/user_ghost_list.php";

                String strAuthInfo = BKURLTools.makeAuthInfo(getContext(), null);
                strAuthInfo = BKTools.makeAuthString(getContext(), strAuthInfo);
                BKWebViewFragment frag = new BKWebViewFragment(baseUrl, "authinfo=" + strAuthInfo );
                frag.bShowTopHeader = false;
                myFragArray.frag = frag;
                myFragArray.title = getString(R.string.menu_ghosttab03);
                return myFragArray.frag;
            }

            return null;
        }

        @Override
        public int getItemCount() {
            // The page count follows the filtered tab list, not NUM_PAGES.
            return mArFrags.size();
        }

        public Fragment getFragment(int position) {
            return mArFrags.get(position).frag;
        }
    }

}
