/*
 * Maps the server's device-info JSON response through Gson, with each @Expose field bound to the
 * key in its @SerializedName. Switches such as uses_download arrive as Integer objects and the
 * nested feature flags as Strings, so any key missing from the response leaves its field null
 * rather than zero or false. extend_menu becomes a list of title and link pairs, and str() renders
 * the feature flags as text for logging.
 */
package kr.velrovio.tools;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BKDeviceInfo {
    /**
     * One entry of the extend_menu array: the label to show and the URL it opens.
     */
    public class BKExtendMenu {
        @Expose @SerializedName("menu_title")
        public String title;

        @Expose @SerializedName("menu_url")
        public String link;
    }

    /**
     * Feature switches carried as strings; str() prints nine of these eleven fields, leaving out
     * no_fileinfo_ad and protractor.
     */
    public class BKFeatureInfo {
        @Expose @SerializedName("no_banner_ad")
        public String no_banner_ad;

        @Expose @SerializedName("text_effect")
        public String text_effect;

        @Expose @SerializedName("no_watermark")
        public String no_watermark;

        @Expose @SerializedName("unlimited_rectime")
        public String unlimited_rectime;

        @Expose @SerializedName("fhd_record")
        public String fhd_record;

        @Expose @SerializedName("no_fileinfo_ad")
        public String no_fileinfo_ad;

        @Expose @SerializedName("no_reward_ad")
        public String no_reward_ad;

        @Expose @SerializedName("download")
        public String download;

        @Expose @SerializedName("ghost_download")
        public String ghost_download;

        @Expose @SerializedName("swing_trace")
        public String swing_trace;

        @Expose @SerializedName("protractor")
        public String protractor;

    }

    /**
     * Result code of the request, with retDesc and retDescKor holding its description text; as an
     * Integer it stays null when the key is absent.
     */
    @Expose @SerializedName("return")
    public Integer ret;

    @Expose @SerializedName("retDesc")
    public String retDesc;

    @Expose @SerializedName("retDescKor")
    public String retDescKor;

    @Expose @SerializedName("uses_errorlogurl")
    public String uses_errorlogurl;

    // Player Extend Menu json format
    // ex) { "menu_title":"Search Movie", "menu_url":"http://search.example/search.php?ok=1111"}, { "menu_title":"Another", "menu_url":"http://search.example/search.php?ok=22222"}
    @Expose @SerializedName("extend_menu")
    public List<BKExtendMenu> mExtMenu;

    /**
     * The uses_ fields from here on are Integer switches, each followed by the URL, text or
     * wait-time fields that belong to it.
     */
    @Expose @SerializedName("uses_eventitem")
    public Integer uses_eventitem;

    @Expose @SerializedName("eventitem_thumb")
    public String eventitem_thumb;
    @Expose @SerializedName("eventitem_main_title")
    public String eventitem_main_title;
    @Expose @SerializedName("eventitem_sub_title")
    public String eventitem_sub_title;
    @Expose @SerializedName("eventitem_url")
    public String eventitem_url;

    @Expose @SerializedName("uses_video_banner")
    public Integer uses_video_banner;

    @Expose @SerializedName("uses_eventlink")
    public Integer uses_eventlink;

    @Expose @SerializedName("eventlink_id")
    public String eventlink_id;
    @Expose @SerializedName("eventlink_link")
    public String eventlink_link;
    @Expose @SerializedName("eventlink_url")
    public String eventlink_url;

    @Expose @SerializedName("uses_stream_reward")
    public Integer uses_stream_reward;
    @Expose @SerializedName("streamreward_freetime")
    public Integer streamreward_freetime;

    @Expose @SerializedName("uses_streamparse_url")
    public Integer uses_streamparse_url;
    @Expose @SerializedName("streamparse_url")
    public String streamparse_url;
    @Expose @SerializedName("streamparse_url_new")
    public String streamparse_url_new;

    @Expose @SerializedName("uses_download")
    public Integer uses_download;
    @Expose @SerializedName("download_url")
    public String download_url;
    @Expose @SerializedName("download_waittime")
    public Integer download_waittime;
    @Expose @SerializedName("community_url")
    public String community_url;
    @Expose @SerializedName("uses_community")
    public Integer uses_community;

    @Expose @SerializedName("customads_url")
    public String customads_url;
    @Expose @SerializedName("uses_customads")
    public Integer uses_customads;

    @Expose @SerializedName("uses_ghost_download")
    public Integer uses_ghost_download;

    @Expose @SerializedName("ghost_download_url")
    public String ghost_download_url;
    @Expose @SerializedName("ghost_download_waittime")
    public Integer ghost_download_waittime;

    @Expose @SerializedName("uses_ghost_upload")
    public Integer uses_ghost_upload;
    @Expose @SerializedName("ghost_upload_url")
    public String ghost_upload_url;

    @Expose @SerializedName("mypage_url")
    public String mypage_url;

    @Expose @SerializedName("feature_info")
    public BKFeatureInfo feature_info;


    /**
     * Returns an empty string when feature_info is null; otherwise one header line followed by one
     * indented name:value line per printed flag, with a null flag printed as the word null.
     */
    public String str(){
        String strRet = "";
        if(feature_info!=null){
            strRet = " =BKFeatureInfo";
            strRet += "\n  -no_banner_ad:" + feature_info.no_banner_ad;
            strRet += "\n  -text_effect:" + feature_info.text_effect;
            strRet += "\n  -no_watermark:" + feature_info.no_watermark;
            strRet += "\n  -unlimited_rectime:" + feature_info.unlimited_rectime;
            strRet += "\n  -fhd_record:" + feature_info.fhd_record;
            strRet += "\n  -swing_trace:" + feature_info.swing_trace;
            strRet += "\n  -no_reward_ad:" + feature_info.no_reward_ad;
            strRet += "\n  -download:" + feature_info.download;
            strRet += "\n  -ghost_download:" + feature_info.ghost_download;
        }

        return strRet;
    }

    /**
     * Gson uses this no-argument constructor when it builds the object before filling its fields.
     */
    public BKDeviceInfo() {    }
}
