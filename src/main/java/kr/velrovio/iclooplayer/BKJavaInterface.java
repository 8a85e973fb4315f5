/*
 * Bridges a WebView page to native code: each method annotated for JavaScript turns a page call
 * into an action. Most methods post a Message with a fixed `what` code (599–608, 900, 907, 908) to
 * MainActivity.g_main.mHandler, so the receiving handler decides what happens. loginResult instead
 * posts a BKLoginInfo to the handler given to the constructor. onclickShare and onclickPlayInApp
 * start activities directly. WebView calls these methods on its own bridge thread, and posting to
 * a Handler moves the work onto that handler's thread.
 */
package kr.velrovio.iclooplayer;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import kr.velrovio.tools.BKTools;

public class BKJavaInterface {
    public final static String TAG = "BKJavaInterface";
    /**
     * Read only by onclickPlayInApp, which uses its Context to start the player.
     */
    private WebView mAppView;

    private Handler mHandler = null;
    private int nHandler_msg = -1;

    /**
     * handler and msgWhat are used only by loginResult; every other method posts to
     * MainActivity.g_main.mHandler, so g_main must be set before the page calls them.
     */
    public BKJavaInterface(WebView appView, Handler handler, int msgWhat)
    {
        mAppView = appView;
        mHandler = handler;
        nHandler_msg = msgWhat;
    }

    /**
     * Payload for the download messages (599 and 600), sent as msg.obj; the constructor fills only
     * URL, name and price and leaves both filename fields null.
     */
    public class BKDownloadObj
    {
        String strURL = null;
        String strName = null;
        int nPrice = 0;
        String strNewFilename = null;
        String strTempFilename = null;

        BKDownloadObj(String url, String name, int price)
        {
            strURL = url;
            strName = name;
            nPrice = price;
        }
    }
    @JavascriptInterface
    public void onclickDownload(String url, String name, String price)
    {
        // Takes a Message from the shared pool; the receiving handler reads `what` 600 and casts
        // obj back to BKDownloadObj.
        Message msg = Message.obtain();
        msg.what = 600;
        Log.d(TAG, "onclickDownload URL:" + url + ",  param:" + name);
        // price arrives as text from script and is turned into an int by BKTools.StringToInt.
        msg.obj = new BKDownloadObj(url, name, BKTools.StringToInt(price));
        MainActivity.g_main.mHandler.sendMessage(msg);
    }
    @JavascriptInterface
    public void onclickDownload2(String url, String name, String price)
    {
        Message msg = Message.obtain();
        // Same payload as onclickDownload but sent with `what` 599 and without logging, so the
        // receiver can tell the two entry points apart.
        msg.what = 599;
        msg.obj = new BKDownloadObj(url, name, BKTools.StringToInt(price));
        MainActivity.g_main.mHandler.sendMessage(msg);
    }
    @JavascriptInterface
    public void forceLogout()
    {
        Log.d(TAG, "forceLogout");
        MainActivity.g_main.mHandler.sendEmptyMessage(604);
    }
    @JavascriptInterface
    public void onclickLogout()
    {
        Log.d(TAG, "onclickLOGOUT");

        MainActivity.g_main.mHandler.sendEmptyMessage(605);
    }
    @JavascriptInterface
    public void onclickChargeCash()
    {
        MainActivity.g_main.mHandler.sendEmptyMessage(606);
    }
    @JavascriptInterface
    public void onclickViewReward()
    {
        MainActivity.g_main.mHandler.sendEmptyMessage(608);
    }
    @JavascriptInterface
    public void loginResult(String strUserID, String strEmail, int ret)
    {
        Log.d(TAG, "LOGIN RESULT : " + strUserID + ", " + strEmail + ",  result:" + ret);
        BKWebViewPopup.BKLoginInfo loginInfo = new BKWebViewPopup.BKLoginInfo();
        loginInfo.ret = ret;
        loginInfo.strUserID = strUserID;
        loginInfo.strEmail = strEmail;
        // With no handler supplied, the login result is dropped without any message.
        if (mHandler != null)
            mHandler.sendMessage(Message.obtain(mHandler, nHandler_msg, loginInfo));
    }
    @JavascriptInterface
    public void onclickShare(String sParam)
    {
        Log.d(TAG, "onclickShare : " + sParam);
        // Shares sParam as plain text through the system chooser, titled with the app_name string.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, sParam);

        MainActivity.g_main.startActivity(Intent.createChooser(sendIntent, MainActivity.g_main.getString(R.string.app_name)));
    }
    @JavascriptInterface
    public void onclickPlayInApp(String url, String videoName)
    {
        String source = url;
        // A non-empty videoName takes precedence over the URL: url "a" with videoName "" plays
        // "a", while videoName "b" plays "b".
        if (videoName != null && !videoName.isEmpty())
            source = videoName;

        Log.d(TAG, "onclickPlayInApp : " + url + ", " + videoName);
        Log.d(TAG, ">onclickPlayInApp : " + source);
        // Called straight from the bridge thread rather than through a handler message.
        BKVideoBaseActivity.StartPlayer(mAppView.getContext(), source, null, true);
    }
    @JavascriptInterface
    public void onclickShortcut(String strSC)
    {
        // The shortcut string travels in obj; arg1 and arg2 are both 0.
        MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 603, 0, 0, strSC));
    }
    @JavascriptInterface
    public void onclickOpenMediaPlay(String strURL)
    {
        // Opens with `what` 908 and the URL in obj; onclickCloseMediaPlay sends the matching 907
        // with no payload.
        MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 908, 0, 0, strURL));
    }
    @JavascriptInterface
    public void onclickCloseMediaPlay()
    {
        MainActivity.g_main.mHandler.sendEmptyMessage(907);
    }
    @JavascriptInterface
    public void onclickLogin()
    {
        MainActivity.g_main.mHandler.sendEmptyMessage(900);
    }
}
