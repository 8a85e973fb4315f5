/*
 * Builds a vertical layout with an optional close-button row above a WebView that fills the rest
 * of the height. Once the view exists, it sets up the WebView through BKTools.initWebview and then
 * loads or posts to the address. bShowTopHeader is read only in onCreateView, and strURL and
 * strPostData only in onViewCreated, so they must be set before the view is created.
 */
package kr.velrovio.iclooplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import kr.velrovio.tools.BKTools;

/**
 * A web page in a fragment: loads strURL, or posts strPostData to it when post data was given.
 */
public class BKWebViewFragment extends Fragment {
    static final String TAG = "BKWebViewFragment";

    public boolean bShowTopHeader = true;      //  닫기 버튼 줄
    public String strURL = null;
    String strPostData = null;
    WebView mWebView = null;

    /**
     * Leaves strURL and strPostData null, so strURL has to be assigned before onViewCreated. The
     * framework recreates fragments through this constructor, so values given to the other
     * constructor are not kept across recreation.
     */
    public BKWebViewFragment() {
        super();
    }

    public BKWebViewFragment(String url, String postData) {
        super();
        strURL = url;
        strPostData = postData;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        if( bShowTopHeader ) {
            ImageButton btnClose = new ImageButton(getContext());
            btnClose.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close button goes through the activity's back handling, so the host
                    // decides whether this removes the fragment or closes the screen.
                    getActivity().onBackPressed();
                }
            });
            layout.addView(btnClose, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        mWebView = new WebView(getContext());
        // Height 0 with weight 1 gives the WebView all the height left under the close-button row.
        layout.addView(mWebView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // No handler is given (null, message 0), unlike BKWebViewPopup, which routes the page's
        // result back through its handler.
        BKTools.initWebview(mWebView, null, 0);
        // getBytes() with no charset encodes the body in the platform default charset.
        if( strPostData != null )
            mWebView.postUrl(strURL, strPostData.getBytes());
        else
            mWebView.loadUrl(strURL);
    }
}
