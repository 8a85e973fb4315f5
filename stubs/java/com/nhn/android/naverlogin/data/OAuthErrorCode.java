// Stand-in for the Naver login SDK 4.x (com.nhn.android.naverlogin, data.OAuthErrorCode): the error
// of the last sign-in. With the sign-in stand-in every attempt fails to reach the service.
package com.nhn.android.naverlogin.data;

public enum OAuthErrorCode {
    NONE(""),
    CLIENT_ERROR_CONNECTION_ERROR("connection_error");

    private final String mCode;

    OAuthErrorCode(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }
}
