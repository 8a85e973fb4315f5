// Stand-in for the Kakao SDK v2 (com.kakao.sdk:v2-auth, model.OAuthToken): the token a Kakao
// sign-in grants. The sign-in stand-in never grants one (UserApiClient answers null).
package com.kakao.sdk.auth.model;

public final class OAuthToken {
    private OAuthToken() {
    }
}
