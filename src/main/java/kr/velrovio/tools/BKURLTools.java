/*
 * Builds requests for a remote stream-parsing endpoint and other service URLs, sends them, and
 * maps JSON replies onto Gson-annotated holder classes. Each request carries the app version name,
 * package name, device ID, the language resource, and the user_id and user_id_type preferences
 * read through MainActivity. makeAuthInfo assembles that data as JSON text.
 * getStreamURLFromYouTube4 and reqBKURLQuery encode it with BKTools.makeAuthString, send it as the
 * authinfo field, and decode the reply with BKTools.makeAuthResult. getStreamURLFromYouTube3
 * instead sends a plain query string through requestURL.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.R;
import kr.velrovio.tools.BKYoutube.StreamingData2;

import org.json.JSONException;
import org.json.JSONObject;

public class BKURLTools {

	public static final String TAG = "BKURLTools";

	/**
	 * Scans response headers from index 0 and returns the value of the first header named exactly
	 * Set-Cookie. It returns an empty string when none is found, and the scan stops at the first
	 * index whose key is null.
	 */
	static String getCookie( HttpURLConnection conn){
		String cookieValue = "";
		int i =0;
		while( (conn.getHeaderFieldKey(i)!= null)){
			String cookieName = conn.getHeaderFieldKey(i);
			Log.d(TAG, "URL response Cookie :" + cookieName);
			if( cookieName != null && cookieName.equals("Set-Cookie")){
				cookieValue = conn.getHeaderField(i);
				break;
			}
			i++;
		}
		return cookieValue;
	}


	/**
	 * Opens strURL, copies each map entry into a request header, and returns the whole body with a
	 * newline after every line. A malformed URL or any I/O failure is only logged and yields an
	 * empty string.
	 */
	public static String  requestURL(String strURL, Map<String, String> cStrParam){
		String strVal = "";
		HttpURLConnection urlConnection = null;
		try {

			URL url = new URL(strURL);
			urlConnection = (HttpURLConnection) url.openConnection();
			if( cStrParam != null) {
				for (Map.Entry<String, String> elem : cStrParam.entrySet()) {
					urlConnection.setRequestProperty(elem.getKey(), elem.getValue());
				}
			}


			BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
			StringBuilder stringBuilder = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line).append("\n");
			}
			String  strResult = stringBuilder.toString();

			// The cookie feeds only the log line below and is not returned.
			String strCookie = getCookie( urlConnection);
			bufferedReader.close();

			Log.d("URLTEST", " requestURL :" + strURL + ",  -response :" + strResult + ", Cookie:" + strCookie);
			strVal = strResult;


		} catch (MalformedURLException e) {
			Log.d("URLTEST", " malformedURLException" );
		} catch (IOException e) {
			Log.d("URLTEST", " IOException :" + e.toString() );
		} finally {
			// the connection is still null when the URL could not be opened
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			Log.d("URLTEST", "  urlConnection.disconnect" );
		}

		return strVal;
	}

	/**
	 * Sends a GET query to the stream parser and maps the JSON reply onto StreamingData2. The
	 * built-in endpoint is replaced by MainActivity.mDeviceInfo.streamparse_url_new only when that
	 * value has more than one character.
	 */
	public static StreamingData2 getStreamURLFromYouTube3(Context context, String videoURL) {

		StreamingData2 streamList = null;

		//어플버젼 가져오기
		String strVersion;
		try {
			strVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package entry falls back to version "0.0" instead of aborting the request.
			strVersion = "0.0";
			e.printStackTrace();
		}

		String streamParseURL = "http://stream-parser.example:5080/parse_full.php";
		if( MainActivity.mDeviceInfo !=null && MainActivity.mDeviceInfo.streamparse_url_new != null
				&& MainActivity.mDeviceInfo.streamparse_url_new.length() > 1)
			streamParseURL = MainActivity.mDeviceInfo.streamparse_url_new;


		String sRequest = streamParseURL;
		try {


			// Only the video URL is percent-encoded as UTF-8; package, version and device ID are
			// inserted as they are. If encoding throws, sRequest stays the bare endpoint with no
			// query.
			String strParam = String.format("?url=%s&package=%s&version=%s&uuid=%s",
					URLEncoder.encode(videoURL, StandardCharsets.UTF_8.toString()),
					BKTools.getPkgname(context),
					strVersion,
					BKTools.getAndroidID(context)
			);

			sRequest = streamParseURL +  strParam;

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		Log.e(TAG, " req.. URLTools : " + sRequest );



		// On a network failure requestURL returns an empty string, and that is what parseJson
		// receives.
		String strRespons = requestURL( sRequest, null);

		Log.e(TAG, " parse.. URLTools : " + strRespons );

		streamList = BKTools.parseJson(strRespons, StreamingData2.class);


		return streamList;
	}


	/**
	 * Uses the same endpoint choice as getStreamURLFromYouTube3, but puts the video URL inside
	 * makeAuthInfo's JSON, sent encoded as the authinfo field. The reply is decoded by
	 * BKTools.makeAuthResult before parsing.
	 */
	public static StreamingData2 getStreamURLFromYouTube4(Context context, String videoURL) {

		StreamingData2 streamList = null;

		String streamParseURL = "http://stream-parser.example:5080/parse_full.php";
		if( MainActivity.mDeviceInfo !=null && MainActivity.mDeviceInfo.streamparse_url_new != null
				&& MainActivity.mDeviceInfo.streamparse_url_new.length() > 1)
			streamParseURL = MainActivity.mDeviceInfo.streamparse_url_new;

		Map<String, String> cStrParam = new HashMap<String, String>();
		cStrParam.put("url", videoURL);

		String strRespons = BKTools.requestURL( streamParseURL,
				"authinfo=" + BKTools.makeAuthString(context, makeAuthInfo(context, cStrParam) ) );

		String strResultDecoded = BKTools.makeAuthResult(strRespons);
		streamList = BKTools.parseJson(strResultDecoded, StreamingData2.class);

		return streamList;
	}



	/**
	 * Appends a query that starts with '?', so strRequest must not already carry one. Values are
	 * not URL-encoded, and login_type becomes 0 when user_id_type is unset, whereas makeAuthInfo
	 * leaves it out.
	 */
	public static String  makeAuthInfoGet(Context context, String strRequest) {




		String strVersion;
		try {
			strVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			strVersion = "0.0";
			e.printStackTrace();
		}

		String strUserID = MainActivity.getPrefString("user_id");
		Log.d(TAG, "MAKE AUTH IN : " + strUserID);
		strRequest +=  String.format("?user_id=%s&login_type=%d&uuid=%s&package=%s&version=%s&lang=%s",
				MainActivity.getPrefString("user_id"),
				MainActivity.getPref("user_id_type", 0),
				BKTools.getAndroidID(context),
				BKTools.getPkgname(context),
				strVersion,
				context.getString(R.string.lang_name)
		);

		return strRequest;

	}

	/**
	 * Builds a flat JSON object as text, and uuid, package, version, lang and debug (always "0")
	 * are always present. user_id is added only when non-empty, and login_type only when the
	 * stored type is 0 or more, because -1 stands for unset. Numbers are written as quoted
	 * strings, so for cStrParam {url=v} the text ends with , "url":"v"  }.
	 */
	public static String makeAuthInfo(Context context, Map<String, String> cStrParam){

		String strParam;

		//어플버젼 가져오기
		String strVersion;
		try {
			strVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			strVersion = "0.0";
			e.printStackTrace();
		}

		strParam = "{ " +
				String.format(" \"uuid\":\"%s\",  \"package\":\"%s\", \"version\":\"%s\", \"lang\":\"%s\", \"debug\":\"%d\" ",
						BKTools.getAndroidID(context),
						BKTools.getPkgname(context),
						strVersion,
						context.getString(R.string.lang_name),
						0
				);
		String strUserId = MainActivity.getPrefString("user_id");
		if (strUserId != null && strUserId.length() > 0) {
			strParam += String.format(", \"user_id\":\"%s\" ", strUserId);
		}
		int nUserType = MainActivity.getPref("user_id_type", -1);
		if (nUserType >= 0) {
			strParam += String.format(", \"login_type\":\"%d\" ", nUserType);
		}

		if (cStrParam != null) {
			for (Map.Entry<String,String> elem : cStrParam.entrySet()) {
				// a quote or backslash in a value is escaped, so the value stays one JSON string
				String strValue = elem.getValue() == null ? null : elem.getValue().replace("\\", "\\\\").replace("\"", "\\\"");
				// Backslashes are doubled before quotes are escaped, so the backslash added for a
				// quote is not doubled again. Keys are not escaped, a null value appears as the
				// text null in quotes, and HashMap entries come in no fixed order.
				strParam += String.format(", \"%s\":\"%s\" ", elem.getKey(), strValue);
			}
		}

		strParam += " }";

		return strParam;
	}

	/**
	 * Sends makeAuthInfo's JSON for cStrParam, encoded by BKTools.makeAuthString, as the authinfo
	 * field to sReqURL, and returns the reply after BKTools.makeAuthResult.
	 */
	public static String reqBKURLQuery(Context context, String sReqURL, Map<String, String> cStrParam) {

		String strParam = makeAuthInfo(context, cStrParam);


		String strParmEncoded = BKTools.makeAuthString(context, strParam);

		Log.d(TAG, "strParam :" + strParam);
		Log.d(TAG, "strParmEncoded :" + strParmEncoded);


		String strResult = BKTools.requestURL(sReqURL, "authinfo=" + strParmEncoded );
		try {
			// The reply is read as a JSON object and one member replaces the raw text. A parse
			// failure or a missing member throws JSONException, and then the raw reply goes on
			// unchanged.
			JSONObject rootObject = new JSONObject(strResult);
			strResult = rootObject.getString("");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String strResultDecoded = BKTools.makeAuthResult(strResult);

		Log.d(TAG, "strResult :" + strResult);
		Log.d(TAG, "strResultDecoded :" + strResultDecoded);

		return strResultDecoded;
	}


    /**
     * Gson mapping for a file entry; being a non-static inner class, it needs an enclosing
     * BKURLTools instance when created in Java code.
     */
    class BKDownloadFileInfo {

		@Expose
		@SerializedName("id")
		public Integer id;

		@Expose
		@SerializedName("title")
		public String title;

		@Expose
		@SerializedName("subtitle")
		public String subtitle;

		@Expose
		@SerializedName("price")
		public Integer price;

		@Expose
		@SerializedName("thumbnail")
		public String thumbnail;

		@Expose
		@SerializedName("type")
		public String type;
	}

	/**
	 * Gson mapping for one element of BKDownList.mList; unlike BKDownloadFileInfo, its id is a
	 * String and it also maps file_url.
	 */
	public static class BKDownItemInfo {

		@Expose
		@SerializedName("id")
		public String id;

		@Expose
		@SerializedName("title")
		public String title;

		@Expose
		@SerializedName("subtitle")
		public String subtitle;

		@Expose
		@SerializedName("price")
		public Integer price;

		@Expose
		@SerializedName("thumbnail")
		public String thumbnail;

		@Expose
		@SerializedName("file_url")
		public String file_url;

		@Expose
		@SerializedName("type")
		public String type;
	}

	public static class BKDownList {

		@Expose
		@SerializedName("req_type")
		public String req_type;

		/**
		 * The JSON key return is a Java keyword, so it is mapped onto ret.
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

		/**
		 * Starts as null, so a reply with no list member leaves it null.
		 */
		@Expose
		@SerializedName("list")
		public List<BKDownItemInfo> mList = null;

	}

}
