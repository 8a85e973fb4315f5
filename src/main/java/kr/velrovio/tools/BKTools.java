package kr.velrovio.tools;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaActionSound;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKCore;
import kr.velrovio.iclooplayer.BKJavaInterface;
import kr.velrovio.iclooplayer.R;

/**
 * Static helpers shared by the whole app: dialogs, files and folders, media metadata, the server
 * envelope (authinfo) and its HTTP calls, text formats, device values.
 *
 * Storage: getRootPath is the app's own folder on external storage (ghost/ and proswing/ below it;
 * proswing is the download folder); getPrivatePath is internal storage for temporary files; finished
 * videos and captures go to the app's media folders (Movies/<app>, Pictures/<app>) so the gallery
 * sees them.
 */
public class BKTools {
    private static final String TAG = "BKTools";

    // the name the app's pages use for the JavaScript bridge
    private static final String JS_INTERFACE_NAME = "BKJavaInterface";

    /**
     * The request code passed to requestPermissions, which the activity's result callback
     * receives.
     */
    private static final int REQUEST_VIDEO_PERMISSIONS = 1;
    // tag names are varchar2(128) in TB_HASHTAG_LIST, and the search box searches the same names
    private static final int TEXT_LIMIT = 128;

    /**
     * Created on first use and shared by every caller for the life of the process.
     */
    private static MediaActionSound mActionSound = null;

    /**
     * One row of the file, folder, tag, link and ghost lists; getMediadata fills the metadata part.
     */
    public static class BKMetaData implements Cloneable {
        public int type = 0;                // 0 file, 1 folder/tag, 2 event item, 10 link, 20 ghost, 21 new ghost
        public long rec_key = 0;            // TB_FILE_INFO key (image index inside a .big file)
        public String strFilename = null;
        public String strFolder = null;
        public String strSubFolder = null;
        public String strThumb = null;
        public String strMineType = null;
        public long lFileSize = 0;          // bytes
        public long lDuration = 0;          // ms
        public long lVideoWidth = 0;
        public long lVideoHeight = 0;
        public long lVideoRotation = 0;
        public long lBitrate = 0;
        public int nEncType = 0;
        public int nProcess = 0;            // 1 = metadata read
        public int nFileCountInFolder = 0;
        public int db_id = 0;
        public int db_type = 0;
        public int db_price = 0;

        public BKMetaData() {
        }

        // copies the metadata read by getMediadata, not the row's key, name or folder
        public void copy_from(BKMetaData data) {
            strMineType = data.strMineType;
            lDuration = data.lDuration;
            lBitrate = data.lBitrate;
            lVideoWidth = data.lVideoWidth;
            lVideoHeight = data.lVideoHeight;
            lVideoRotation = data.lVideoRotation;
            nEncType = data.nEncType;
            nProcess = data.nProcess;
            lFileSize = data.lFileSize;
        }

        @Override
        public BKMetaData clone() {
            try {
                return (BKMetaData) super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    //--------------------------------------------------
    // dialogs

    // OK/Cancel; the listener gets OK only, Cancel just closes the dialog
    public static void AlertConfirmPopup(Context context, String strMessage, DialogInterface.OnClickListener listener) {
        AlertConfirmPopup(context, strMessage, listener, null);
    }

    public static void AlertConfirmPopup(Context context, String strMessage, DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.notice))
                .setMessage(strMessage)
                .setPositiveButton(context.getString(R.string.ok), okListener)
                .setNegativeButton(context.getString(R.string.cancel), cancelListener)
                .show();
    }

    public static void AlertNoticePopup(Context context, String strMessage, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.notice))
                .setMessage(strMessage)
                .setPositiveButton(context.getString(R.string.ok), listener)
                .show();
    }

    public static void AlertErrorPopup(Context context, String strMessage, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(strMessage)
                .setPositiveButton(context.getString(R.string.ok), listener)
                .show();
    }

    //--------------------------------------------------
    // server envelope and HTTP

    // authinfo: URL-safe Base64 of the UTF-8 text, no line breaks, no padding
    public static String makeAuthString(Context context, String strText) {
        // strText must not be null. Example: "ab" encodes to "YWI" (the "=" is dropped).
        return Base64.encodeToString(strText.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    // decodes a reply encoded like makeAuthString (padding allowed); "" when it is not such a reply
    // (Base64.decode itself skips characters outside the alphabet, so they are checked first)
    public static String makeAuthResult(String strReply) {
        // Trimming first lets a reply ending in a line break decode. An empty reply passes the
        // check and decodes to "".
        if (strReply == null || !strReply.trim().matches("[A-Za-z0-9_-]*={0,2}")) return "";
        try {
            return new String(Base64.decode(strReply.trim(), Base64.URL_SAFE), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    // Gson model with @Expose @SerializedName fields; null when the text does not parse
    public static <T> T parseJson(String strJson, Class<T> cls) {
        try {
            // Fields without @Expose are skipped, so a model field must carry @Expose to be read.
            return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(strJson, cls);
        } catch (JsonParseException e) {
            Log.d(TAG, "parseJson: " + e.getMessage());
            return null;
        }
    }

    /**
     * Throws JSONException when the key is missing or its value cannot be read as an int.
     */
    public static int getJSONInt(JSONObject object, String strKey) throws JSONException {
        return object.getInt(strKey);
    }

    public static String getJSONString(JSONObject object, String strKey) throws JSONException {
        return object.getString(strKey);
    }

    // GET; the body, or "" on an IO error
    public static String requestURL(String strURL) {
        return requestURL(strURL, null);
    }

    // form POST (application/x-www-form-urlencoded) of strPostData, GET when it is null; the body, or "" on an IO error
    public static String requestURL(String strURL, String strPostData) {
        // Stays "" on any IO error. HttpURLConnection's getInputStream throws for 4xx and 5xx
        // replies, so those also return "".
        String strResult = "";
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(strURL).openConnection();
            if (strPostData != null) {
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                // strPostData must already be URL-encoded. It is sent as it is.
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = urlConnection.getOutputStream();
                out.write(strPostData.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            InputStream in = urlConnection.getInputStream();
            strResult = new String(readAll(in), StandardCharsets.UTF_8);
            in.close();
        } catch (IOException e) {
            Log.d(TAG, "requestURL " + strURL + " : " + e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return strResult;
    }

    // Posts the app's recent log lines to url (server-given), with the usual authinfo plus "tag".
    public static void sendLogfileUpload(final Context context, final String strURL, final String strTag) {
        // Runs off the caller's thread, and nothing reports back to the caller.
        new Thread() {
            @Override
            public void run() {
                String strLog = "";
                try {
                    // "-d" dumps the log and exits, and "-t 1000" keeps only the last 1000 lines.
                    // An app process reads only its own log lines.
                    Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", "1000"});
                    strLog = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    // On failure an empty log is still posted, so the tag still reaches the
                    // server.
                    Log.d(TAG, "sendLogfileUpload: no log " + e);
                }
                Map<String, String> param = new HashMap<String, String>();
                param.put("tag", strTag);
                String strAuthInfo = makeAuthString(context, BKURLTools.makeAuthInfo(context, param));
                try {
                    // Only the log needs URL-encoding. authinfo is URL-safe Base64. The catch is
                    // there because URLEncoder.encode with a charset name declares
                    // UnsupportedEncodingException, an IOException.
                    requestURL(strURL, "authinfo=" + strAuthInfo + "&log=" + URLEncoder.encode(strLog, "UTF-8"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    //--------------------------------------------------
    // purchases

    // True while the feature date (yyyy-MM-dd, local time) has not passed: the whole given day
    // still counts. Null, empty or unreadable dates grant nothing. Neither the app nor the replies
    // it parses fix the format, so yyyy-MM-dd is taken.
    public static boolean checkExpireDate(String strDate) {
        if (strDate == null || strDate.trim().length() < 1) return false;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Strict parsing: a 13th month or a 30th of February fails and grants nothing.
        format.setLenient(false);
        try {
            Calendar end = Calendar.getInstance();
            end.setTime(format.parse(strDate.trim()));
            // The feature ends at midnight at the start of the following day, local time.
            end.add(Calendar.DAY_OF_MONTH, 1);
            return System.currentTimeMillis() < end.getTimeInMillis();
        } catch (ParseException e) {
            return false;
        }
    }

    //--------------------------------------------------
    // device

    public static String getAndroidID(Context context) {
        String strID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null, and "" keeps callers from getting null.
        return strID != null ? strID : "";
    }

    public static String getPkgname(Context context) {
        return context.getPackageName();
    }

    // SHA-1 of the signing certificate in Base64, as the social-login SDKs register it; "" when none
    public static String getHashKey(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signing certificate is hashed.
            if (info.signatures != null && info.signatures.length > 0) {
                // "SHA" names SHA-1 in the Java security providers.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(info.signatures[0].toByteArray());
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            Log.d(TAG, "getHashKey: " + e);
        }
        return "";
    }

    // total memory in KB
    public static long ReadMaxMem(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        // totalMem is in bytes, so dividing by 1024 gives KB.
        return memoryInfo.totalMem / 1024;
    }

    // free memory in KB
    public static long ReadAvailableMem(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo.availMem / 1024;
    }

    // memory budget of the native player in MB: a quarter of the device memory, 64..512
    public static int getBKMaxMemsize(Context context) {
        // KB to MB, then a quarter: 4 GB gives 1024, capped to 512; 1 GB gives 256; 128 MB gives
        // 32, raised to 64.
        int nSize = (int) (ReadMaxMem(context) / 1024 / 4);
        return Math.max(64, Math.min(512, nSize));
    }

    // display rotation 0..3 (Surface.ROTATION_*)
    public static int getRotation(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay().getRotation();
    }

    // The storage write permission is neither needed nor granted from Android 11 on (scoped storage).
    private static boolean isPermissionNeeded(String permission) {
        // Build.VERSION_CODES.R is Android 11. Every other permission is always checked and
        // requested.
        return !(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
    }

    public static boolean hasPermissionsGranted(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (isPermissionNeeded(permission)
                    && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestVideoPermissions(Activity activity, String[] permissions) {
        ArrayList<String> list = new ArrayList<String>();
        for (String permission : permissions) {
            if (isPermissionNeeded(permission)) list.add(permission);
        }
        ActivityCompat.requestPermissions(activity, list.toArray(new String[0]), REQUEST_VIDEO_PERMISSIONS);
    }

    //--------------------------------------------------
    // views, resources, sounds

    // JavaScript and DOM storage on, links stay in the view, and the app's bridge for the pages
    public static void initWebview(WebView webView, Handler handler, int nHandlerMsg) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps link taps inside this view instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // Pages reach the bridge as window.BKJavaInterface. handler may be null, as
        // BKWebViewFragment passes it.
        webView.addJavascriptInterface(new BKJavaInterface(webView, handler, nHandlerMsg), JS_INTERFACE_NAME);
    }

    public static void applyTextlimit(EditText editText) {
        // setFilters replaces any filters the box already had.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(TEXT_LIMIT)});
    }

    // blinking, until clearAnimation()
    public static void showAnimTwingle(View view) {
        Animation anim = new AlphaAnimation(1.0f, 0.2f);
        // 500 ms per fade with REVERSE gives one full blink every second.
        anim.setDuration(500);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        view.startAnimation(anim);
    }

    // nType: MediaActionSound.START_VIDEO_RECORDING (2) / STOP_VIDEO_RECORDING (3)
    public static void shootSound(Context context, int nType) {
        if (mActionSound == null) {
            mActionSound = new MediaActionSound();
        }
        mActionSound.play(nType);
    }

    // drawable at its pixel size (no density scaling)
    public static Bitmap loadBitmap(Context context, int nResource) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled off, the bitmap keeps the pixel size of the drawable file, whichever
        // density folder it comes from.
        options.inScaled = false;
        return BitmapFactory.decodeResource(context.getResources(), nResource, options);
    }

    public static String readTxt(Context context, int nRawResource) {
        try {
            InputStream in = context.getResources().openRawResource(nRawResource);
            String strText = new String(readAll(in), StandardCharsets.UTF_8);
            in.close();
            return strText;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void openYoutube(Context context, String strURL) {
        openURL(context, strURL, "com.google.android.youtube");
    }

    public static void openPlaystore(Context context, String strURL) {
        openURL(context, strURL, "com.android.vending");
    }

    // in the given app when it is installed, else in any app that shows the link
    private static void openURL(Context context, String strURL, String strPackage) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
        intent.setPackage(strPackage);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With the package cleared any app that shows the link may take it. If none can, the
            // link is only logged.
            intent.setPackage(null);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                Log.d(TAG, "no app for " + strURL);
            }
        }
    }

    //--------------------------------------------------
    // text

    // 0 for text that is not a number
    public static int StringToInt(String strValue) {
        if (strValue == null) return 0;
        try {
            // Values outside int range also give 0.
            return Integer.parseInt(strValue.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // "mm:ss", or "h:mm:ss" from one hour on
    public static String makeDurationFromSec(int nSec) {
        if (nSec >= 3600) {
            // 3725 s gives "1:02:05"; 125 s gives "02:05".
            return String.format(Locale.US, "%d:%02d:%02d", nSec / 3600, nSec / 60 % 60, nSec % 60);
        }
        return String.format(Locale.US, "%02d:%02d", nSec / 60, nSec % 60);
    }

    // "hh:mm:ss" with bShowHour, else "mm:ss" (minutes past 59 when longer)
    public static String getStringFromTime(long lTimeMs, boolean bShowHour) {
        long lSec = lTimeMs / 1000;
        if (bShowHour) {
            // 3725000 ms gives "01:02:05", or "62:05" without the hour.
            return String.format(Locale.US, "%02d:%02d:%02d", lSec / 3600, lSec / 60 % 60, lSec % 60);
        }
        return String.format(Locale.US, "%02d:%02d", lSec / 60, lSec % 60);
    }

    // "512 B", "1.5 KB", "12.3 MB", "1.21 GB"
    public static String getStringFromSize(long lSize) {
        // 1536 gives "1.5 KB"; 5 * 1024 * 1024 gives "5.0 MB".
        if (lSize < 1024) return lSize + " B";
        if (lSize < 1024 * 1024) return String.format(Locale.US, "%.1f KB", lSize / 1024.0);
        if (lSize < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1f MB", lSize / (1024.0 * 1024));
        return String.format(Locale.US, "%.2f GB", lSize / (1024.0 * 1024 * 1024));
    }

    //--------------------------------------------------
    // path names

    // last path segment ("/a/b/c.mp4" -> "c.mp4")
    public static String getOnlyFilename(String strPath) {
        if (strPath == null) return null;
        // With no '/', lastIndexOf returns -1, so the whole string comes back.
        return strPath.substring(strPath.lastIndexOf('/') + 1);
    }

    // parent folder without the trailing '/' ("/a/b/c.mp4" -> "/a/b"), as File.getParent
    public static String getOnlyFilepath(String strPath) {
        if (strPath == null) return null;
        int nPos = strPath.lastIndexOf('/');
        // A name with no folder gives "". A file directly under the root gives "/".
        if (nPos < 0) return "";
        return nPos == 0 ? "/" : strPath.substring(0, nPos);
    }

    // extension without the dot ("c.mp4" -> "mp4"), null when the name has none
    public static String getOnlyFileext(String strPath) {
        String strName = getOnlyFilename(strPath);
        if (strName == null) return null;
        // Only the file name is searched, so a dot in a folder name is not taken. "a." gives ""
        // and ".hidden" gives "hidden".
        int nPos = strName.lastIndexOf('.');
        return nPos < 0 ? null : strName.substring(nPos + 1);
    }

    // name without folder and extension ("/a/b/c.mp4" -> "c")
    public static String getOnlyFiletitle(String strPath) {
        String strName = getOnlyFilename(strPath);
        if (strName == null) return null;
        int nPos = strName.lastIndexOf('.');
        return nPos < 0 ? strName : strName.substring(0, nPos);
    }

    //--------------------------------------------------
    // folders (each is created when asked for)

    private static String makeDir(File dir) {
        // The mkdirs result is not checked, so the path comes back even when the folder could not
        // be made.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    // the app's own folder on external storage (internal storage when there is none)
    public static String getRootPath(Context context) {
        // getExternalFilesDir returns null when external storage is not available.
        File dir = context.getExternalFilesDir(null);
        return makeDir(dir != null ? dir : context.getFilesDir());
    }

    // internal storage for temporary files
    public static String getPrivatePath(Context context) {
        return makeDir(context.getFilesDir());
    }

    // ghost (.big) files
    public static String getGhostPath(Context context) {
        return makeDir(new File(getRootPath(context), "ghost"));
    }

    // downloaded contents (pro swing clips, ghosts, images)
    public static String getProswingPath(Context context) {
        return makeDir(new File(getRootPath(context), "proswing"));
    }

    // the app's media folder under a public one (Movies, Pictures): the gallery lists what is there
    private static String getMediaPath(Context context, String strType) {
        String strPkg = getPkgname(context);
        // The folder is named after the last part of the package name: "com.example.app" gives
        // Movies/app.
        return makeDir(new File(Environment.getExternalStoragePublicDirectory(strType), strPkg.substring(strPkg.lastIndexOf('.') + 1)));
    }

    public static void makeFolder(String strPath) {
        new File(strPath).mkdirs();
    }

    //--------------------------------------------------
    // file names

    private static String getTimeStamp() {
        // Second resolution: two names made within the same second are equal.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    public static String getDownloadFilename(Context context, String strName) {
        return getProswingPath(context) + "/" + strName;
    }

    // a new recording in the media folder: yyyyMMdd_HHmmss.mp4
    public static String getNewVideoFilename(Context context) {
        return getMediaPath(context, Environment.DIRECTORY_MOVIES) + "/" + getTimeStamp() + ".mp4";
    }

    // a screen recording of strSrcPath in the media folder: <title>_REC_yyyyMMdd_HHmmss.mp4
    public static String getRECFilename(Context context, String strSrcPath) {
        return getMediaPath(context, Environment.DIRECTORY_MOVIES) + "/" + getOnlyFiletitle(strSrcPath) + "_REC_" + getTimeStamp() + ".mp4";
    }

    // a pose trace of strMediaPath in the media folder: <title>_POSE_yyyyMMdd_HHmmss.mp4
    public static String getPoseFilename(Context context, String strMediaPath) {
        return getMediaPath(context, Environment.DIRECTORY_MOVIES) + "/" + getOnlyFiletitle(strMediaPath) + "_POSE_" + getTimeStamp() + ".mp4";
    }

    // a temporary capture of strSrcPath at lTimeMs: <private>/<title>_<ms>.jpg (addNewFileImage publishes it)
    public static String getCaptureFilename(Context context, String strSrcPath, long lTimeMs) {
        // The capture time in ms keeps captures of the same source apart.
        return getPrivatePath(context) + "/" + getOnlyFiletitle(strSrcPath) + "_" + lTimeMs + ".jpg";
    }

    //--------------------------------------------------
    // files

    public static boolean isExistFile(String strPath) {
        return new File(strPath).exists();
    }

    public static boolean isWritable(String strPath) {
        return new File(strPath).canWrite();
    }

    public static void filecopy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[64 * 1024];
                int nRead;
                while ((nRead = in.read(buffer)) > 0) {
                    out.write(buffer, 0, nRead);
                }
            } finally {
                // Both streams are closed even when the copy fails. A failed copy can leave a
                // partial dst.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static void copy_file(String strSrc, String strDst) throws IOException {
        filecopy(new File(strSrc), new File(strDst));
    }

    // deletes the file and tells the media store; true when it was deleted
    public static boolean delete_file(Context context, String strPath) {
        boolean bDeleted = new File(strPath).delete();
        if (bDeleted) {
            // The media store is told only when the delete succeeded.
            sendMediaScan(context, strPath);
        }
        return bDeleted;
    }

    public static void sendMediaScan(Context context, String strPath) {
        // Passing the application context means a finishing activity is not held by the scan.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{strPath}, null, null);
    }

    // Copies the file into the app's media folder of strType (a file already there stays), scans
    // it and returns its new path; the caller removes the original. The original path on failure.
    private static String addNewFile(Context context, String strPath, String strType) {
        String strNewPath = getMediaPath(context, strType) + "/" + getOnlyFilename(strPath);
        // Copying a file onto itself would truncate it first, so a path already in the media
        // folder is only scanned. A different file with the same name there is overwritten.
        if (!strNewPath.equals(strPath)) {
            try {
                copy_file(strPath, strNewPath);
            } catch (IOException e) {
                e.printStackTrace();
                // Nothing is scanned on failure. When the returned path equals strPath, the caller
                // must keep the original.
                return strPath;
            }
        }
        sendMediaScan(context, strNewPath);
        return strNewPath;
    }

    public static String addNewFileVideo(Context context, String strPath) {
        return addNewFile(context, strPath, Environment.DIRECTORY_MOVIES);
    }

    public static String addNewFileImage(Context context, String strPath) {
        return addNewFile(context, strPath, Environment.DIRECTORY_PICTURES);
    }

    // PNG for a .png name, JPEG otherwise
    public static boolean saveBitmap(Bitmap bitmap, String strPath) {
        if (bitmap == null) return false;
        // Lower-casing first means ".PNG" also counts as PNG.
        Bitmap.CompressFormat format = strPath.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try {
            FileOutputStream out = new FileOutputStream(strPath);
            // Quality 90 applies to JPEG only. PNG is lossless and ignores it.
            boolean bRet = bitmap.compress(format, 90, out);
            out.close();
            return bRet;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // JPEG bytes for the thumb BLOBs (Glide reads them back)
    public static byte[] getByteFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int nRead;
        while ((nRead = in.read(buffer)) > 0) {
            out.write(buffer, 0, nRead);
        }
        return out.toByteArray();
    }

    //--------------------------------------------------
    // media metadata

    // Reads the file's metadata (null when it cannot be read). rec_key comes from TB_FILE_INFO when
    // the file has a row there, so the callers can update that row with the result.
    public static BKMetaData getMediadata(Context context, String strPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A path that cannot be opened throws a RuntimeException, which the catch below turns
            // into null.
            retriever.setDataSource(strPath);
            BKMetaData data = new BKMetaData();
            data.strFilename = strPath;
            data.strMineType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            // extractMetadata returns null for a missing key, which StringToInt reads as 0.
            data.lDuration = StringToInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            data.lBitrate = StringToInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            data.lVideoWidth = StringToInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            data.lVideoHeight = StringToInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            data.lVideoRotation = StringToInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            data.lFileSize = new File(strPath).length();
            data.nEncType = new BKCore().checkEncType(strPath, getAndroidID(context));
            data.nProcess = 1;
            // rec_key stays 0 when the database is not open or the file has no row.
            if (BKBillingActivity.mDB_main != null) {
                Cursor cursor = BKBillingActivity.getDB().rawQuery("select rec_key from TB_FILE_INFO where filename=?", new String[]{strPath});
                if (cursor.moveToFirst()) {
                    data.rec_key = cursor.getLong(0);
                }
                cursor.close();
            }
            return data;
        } catch (RuntimeException e) {
            Log.d(TAG, "getMediadata " + strPath + " : " + e);
            return null;
        } finally {
            try {
                // release() declares IOException from API 29 on, so it is caught along with
                // runtime errors.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing to release
            }
        }
    }
}
