package kr.velrovio.tools;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Naver profile reply (https://openapi.naver.com/v1/nid/me), read by BKLoginFragment.
 */
public class BKSNS_NaverInfo {
    /**
     * Arrives as the text "00" on success; Gson reads it as the number 0.
     */
    @Expose @SerializedName("resultcode")
    public Integer resultcode;

    /**
     * Gson leaves this null when the reply has no response object.
     */
    @Expose @SerializedName("response")
    public BKNaverResponse response;

    public static class BKNaverResponse {
        @Expose @SerializedName("id")
        public String id;
    }
}
