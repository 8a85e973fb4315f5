// Stand-in for the Kakao SDK v2 (com.kakao.sdk:v2-user, model.User): a signed-in Kakao user. The
// sign-in stand-in never has one (UserApiClient.me answers null).
package com.kakao.sdk.user.model;

public final class User {
    private final Long mId;
    private final Boolean mHasSignedUp;

    private User(Long id, Boolean hasSignedUp) {
        mId = id;
        mHasSignedUp = hasSignedUp;
    }

    public Long getId() {
        return mId;
    }

    public Boolean getHasSignedUp() {
        return mHasSignedUp;
    }
}
