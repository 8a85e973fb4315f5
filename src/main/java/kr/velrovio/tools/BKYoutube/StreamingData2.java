/*
 * Holds a JSON reply read by Gson: a result code with its descriptions, then an item's id, title,
 * url and thumbnail.
 */
package kr.velrovio.tools.BKYoutube;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StreamingData2 implements Serializable {

	/**
	 * The JSON key return is a Java keyword, so it maps to nReturn.
	 */
	@Expose
	@SerializedName("return")
	public Integer nReturn;
	@Expose
	@SerializedName("retDesc")
	public String retDesc;
	@Expose
	@SerializedName("retDescKor")
	public String retDescKor;


	@Expose
	@SerializedName("id")
	public String id;
	@Expose
	@SerializedName("title")
	public String title;
	@Expose
	@SerializedName("url")
	public String url;
	@Expose
	@SerializedName("thumbnail")
	public String thumbnail;
}
