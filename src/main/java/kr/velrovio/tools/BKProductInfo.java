/*
 * Gson model of a server response: a result code with descriptions, a cash balance, a message, a
 * charge URL, and lists of priced items and cash products. Each field is filled from the JSON key
 * named in its SerializedName, and keys absent from the JSON leave the field null.
 */
package kr.velrovio.tools;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BKProductInfo {
    /**
     * The JSON key is the Java keyword return, so the field has to be named ret.
     */
    @Expose
    @SerializedName("return")
    public Integer ret;
    @Expose
    @SerializedName("retDesc")
    public String retDesc;
    @Expose
    @SerializedName("retDescKor")
    public String retDescKor;
    @Expose
    @SerializedName("cash")
    public Integer cash;

    @Expose
    @SerializedName("msg")
    public String msg;

    @Expose
    @SerializedName("uses_chargecash_url")
    public String chargecash_url;


    @Expose
    @SerializedName("uploadprice")
    public List<BKProductItem> product;
    @Expose
    @SerializedName("uploadprice2")
    public List<BKProductItem> product2;
    @Expose
    @SerializedName("uploadtprice")
    public List<BKProductItem> sproduct;
    @Expose
    @SerializedName("cashproduct")
    public List<BKCashProductItem> cashproduct;


    public static class BKProductItem {
        @Expose
        @SerializedName("thumb_url")
        public String thumb_url;
        @Expose
        @SerializedName("cash")
        public Integer cash;
        @Expose
        @SerializedName("req_quality")
        public Integer req_quality;
        @Expose
        @SerializedName("req_format")
        public Integer req_format;
        @Expose
        @SerializedName("req_type")
        public Integer req_type;
        @Expose
        @SerializedName("couponcount")
        public Integer couponcount;
        @Expose
        @SerializedName("available")
        public Integer available;

        public int id;
    }

    /**
     * Unlike BKProductItem, this nested class is not static, so each instance is tied to an
     * enclosing BKProductInfo.
     */
    public class BKCashProductItem {
        @Expose
        @SerializedName("cash")
        public Integer cash;
        @Expose
        @SerializedName("name")
        public String name;
    }

}
