/*
 * Holds one media format entry that Gson fills from JSON, binding each field to the key named in
 * its SerializedName annotation.
 */
package kr.velrovio.tools.BKYoutube;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Format2 {
	/**
	 * Wrapper types leave a field null, not zero, when its key is absent.
	 */
	@Expose
	@SerializedName("filesize")
	public Long filesize;
	@Expose
	@SerializedName("format")
	public String format;
	@Expose
	@SerializedName("format_id")
	public Integer format_id;
	@Expose
	@SerializedName("format_note")
	public String format_note;
	@Expose
	@SerializedName("fps")
	public Integer fps;
	@Expose
	@SerializedName("height")
	public Integer height;
	@Expose
	@SerializedName("quality")
	public Integer quality;
	@Expose
	@SerializedName("width")
	public Integer width;
	@Expose
	@SerializedName("url")
	public String url;
	@Expose
	@SerializedName("acodec")
	public String acodec;
	@Expose
	@SerializedName("asr")
	public Integer asr;
	@Expose
	@SerializedName("ext")
	public String ext;
	@Expose
	@SerializedName("protocol")
	public String protocol;
	@Expose
	@SerializedName("vcodec")
	public String vcodec;

	/**
	 * Yields an empty string, so logging shows no field values.
	 */
	@Override
	public String toString() {
		return "";
	}
}
