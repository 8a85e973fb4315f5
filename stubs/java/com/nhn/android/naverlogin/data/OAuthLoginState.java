// Stand-in for the Naver login SDK 4.x (com.nhn.android.naverlogin, data.OAuthLoginState): the
// sign-in state. The sign-in stand-in never holds a token, so it is NEED_INIT before init and
// NEED_LOGIN after.
package com.nhn.android.naverlogin.data;

public enum OAuthLoginState {
    NEED_INIT,
    NEED_LOGIN
}
