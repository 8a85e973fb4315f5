// Stand-in for the Naver login SDK 4.x (com.nhn.android.naverlogin, OAuthLogin): that SDK is not
// served by the registry here and no Naver sign-in service can be reached, so every sign-in ends
// unsuccessful (the handler runs with false on the main thread, the last error is a connection
// error) and no token is ever held.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;

public final class OAuthLogin {
    private static final OAuthLogin sInstance = new OAuthLogin();

    private boolean mInitialized = false;
    private OAuthErrorCode mLastErrorCode = OAuthErrorCode.NONE;

    private OAuthLogin() {
    }

    public static OAuthLogin getInstance() {
        return sInstance;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        mInitialized = true;
    }

    public OAuthLoginState getState(Context context) {
        return mInitialized ? OAuthLoginState.NEED_LOGIN : OAuthLoginState.NEED_INIT;
    }

    public void startOauthLoginActivity(Activity activity, final OAuthLoginHandler handler) {
        mLastErrorCode = OAuthErrorCode.CLIENT_ERROR_CONNECTION_ERROR;
        new Handler(Looper.getMainLooper()).post(() -> handler.run(false));
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return mLastErrorCode;
    }

    public String getLastErrorDesc(Context context) {
        return mLastErrorCode == OAuthErrorCode.NONE ? "" : "Naver sign-in service is not reachable";
    }

    /** No token is ever held: 0 / null. */
    public long getExpiresAt(Context context) {
        return 0;
    }

    public String getTokenType(Context context) {
        return null;
    }

    public String getAccessToken(Context context) {
        return null;
    }

    public void logout(Context context) {
    }
}
