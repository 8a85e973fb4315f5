// Stand-in for the Kakao SDK v2 (com.kakao.sdk:v2-common, KakaoSdk): Kakao's SDK is not served by
// the registry here and no Kakao sign-in service can be reached, so there is nothing to set up.
package com.kakao.sdk.common;

import android.content.Context;

public final class KakaoSdk {
    private KakaoSdk() {
    }

    public static void init(Context context, String appKey) {
    }
}
