// Stand-in for the Naver login SDK 4.x (com.nhn.android.naverlogin, OAuthLoginHandler): told on the
// main thread how a sign-in ended.
package com.nhn.android.naverlogin;

public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
