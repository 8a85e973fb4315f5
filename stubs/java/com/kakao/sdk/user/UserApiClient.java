// Stand-in for the Kakao SDK v2 (com.kakao.sdk:v2-user, UserApiClient): Kakao's SDK is not served by
// the registry here and no Kakao sign-in service can be reached, so there is no KakaoTalk to sign in
// with, every sign-in ends with no token and an error, and nobody is signed in (me answers no user).
// Callbacks come on the main thread, as from the real SDK.
package com.kakao.sdk.user;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.model.User;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class UserApiClient {
    private static final UserApiClient sInstance = new UserApiClient();

    private UserApiClient() {
    }

    public static UserApiClient getInstance() {
        return sInstance;
    }

    public boolean isKakaoTalkLoginAvailable(Context context) {
        return false;
    }

    public void loginWithKakaoTalk(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        refuse(callback);
    }

    public void loginWithKakaoAccount(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        refuse(callback);
    }

    public void me(Function2<? super User, ? super Throwable, Unit> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.invoke(null, new IllegalStateException("Kakao: not signed in")));
    }

    private void refuse(Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.invoke(null, new IllegalStateException("Kakao sign-in service is not reachable")));
    }
}
