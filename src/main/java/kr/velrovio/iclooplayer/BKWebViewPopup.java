/*
 * Shows a full-screen WebView, posts the encoded authinfo envelope to the login page, and waits
 * for the page. The bridge installed by BKTools.initWebview delivers a BKLoginInfo to mHandler as
 * MSG_LOGIN_RESULT. The handler copies its three values into the result Intent, returns RESULT_OK
 * and finishes, so the activity ends after the first result.
 */
package kr.velrovio.iclooplayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import kr.velrovio.tools.BKTools;
import kr.velrovio.tools.BKURLTools;

/**
 * Own-account login page. The page reports the login through the script bridge (loginResult),
 * and the result goes back to the caller as the "BKLoginInfo.*" extras.
 */
public class BKWebViewPopup extends AppCompatActivity {
    static final String TAG = "BKWebViewPopup";
    static final int MSG_LOGIN_RESULT = 1;
    static final String LOGIN_URL = "https://player-service.example/player/users/account_login.php";

    /**
     * Filled by the script bridge and carried to handleMessage in msg.obj; the three fields become
     * the "BKLoginInfo.*" extras.
     */
    public static class BKLoginInfo {
        public int ret;
        public String strUserID;
        public String strEmail;
    }

    /**
     * Bound to the main looper, so setResult and finish run on the UI thread even though bridge
     * calls from page scripts arrive on a background thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOGIN_RESULT:                  //  로그인 결과
                    {
                        BKLoginInfo info = (BKLoginInfo) msg.obj;
                        Log.d(TAG, "LOGIN RESULT : " + info.ret + ", " + info.strUserID + ",  " + info.strEmail );
                        Intent data = new Intent();
                        data.putExtra("BKLoginInfo.ret", info.ret);
                        data.putExtra("BKLoginInfo.strUserID", info.strUserID);
                        data.putExtra("BKLoginInfo.strEmail", info.strEmail);
                        // RESULT_OK is set whatever info.ret says, so the caller must check
                        // "BKLoginInfo.ret" to tell a failed login from a successful one.
                        setResult(RESULT_OK, data);
                        finish();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webview = new WebView(this);
        setContentView(webview);
        BKTools.initWebview(webview, mHandler, MSG_LOGIN_RESULT);

        // makeAuthInfo builds the auth text with no extra parameters. makeAuthString turns it into
        // URL-safe Base64 without padding, whose characters need no escaping in the form body.
        String  strAuthInfo = BKURLTools.makeAuthInfo( this, null);
        String  postData = "authinfo=" + BKTools.makeAuthString( this, strAuthInfo );
        webview.postUrl(LOGIN_URL, postData.getBytes());
    }
}
