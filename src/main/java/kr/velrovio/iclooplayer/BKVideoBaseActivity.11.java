package kr.velrovio.iclooplayer;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.SimpleMultiPartRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.tools.BKMultipartUtility;
import kr.velrovio.tools.BKProductInfo;
import kr.velrovio.tools.BKTools;
import kr.velrovio.tools.BKURLTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity for the video player screens: checks login and product lists, looks up prices, and
 * uploads ghost-making requests.
 */
public class  BKVideoBaseActivity extends BKBillingActivity {

    /**
     * Callbacks for a custom popup: onPrepare runs before the dialog is used, and onComplete
     * reports whether the popup may close.
     */
    public interface OnRunPopupListener {

        public void onPrepare(View view, AlertDialog dlg);

        public boolean onComplete(View view, AlertDialog dlg);
    }


    ////////////////////////////////////////////////////////////////////////////////////
    /// 고스트 만들기..
    ////////////////////////////////////////////////////////////////////////////////////
    public Handler mHandler;


    /**
     * Entry point for making a ghost. It stops early when no user is logged in or no product list
     * is loaded, and otherwise sends step 0 or step 1 to sendMakeBIGImageStep.
     */
    public void runMakeBIGImage()
    {


        // An empty user id counts the same as a missing one. Either case sends the user toward the
        // login flow instead of continuing.
        if ( MainActivity.getPrefString("user_id")==null ||  MainActivity.getPrefString("user_id").length()<1) {

            BKTools.AlertConfirmPopup(this, getString(R.string.error_needtologinfirst), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (DialogInterface.BUTTON_POSITIVE == which) {

                        finish();

                        MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 603, 0, 0, "shortcut://11"));
                    }
                }
            });

            return;

        }


        // The cash check is started on its own thread and is not waited for, so the product check
        // below may still see old product data.
        new CheckCashTask(getBaseContext(),null).start();


        //check product
        if (MainActivity.mProductInfo == null || MainActivity.mProductInfo.product2==null) {
            Log.d(TAG,"runMakeBIGImage  fail  (MainActivity.mProductInfo.product2 is null)");
            return;
        }

        // Step 0 is used when any product has req_format 1, and step 1 when none does.
        if ( isExistSquenceItem() == true )
            sendMakeBIGImageStep(0, 0, 0, 0);
        else {
            sendMakeBIGImageStep(1, 0, 0, 0);
        }


    }

    /**
     * Returns true when product2 holds at least one item with req_format 1. sproduct is never
     * checked here.
     */
    boolean  isExistSquenceItem()
    {
        // This unlocked check keeps the synchronized statement from throwing when mProductInfo is
        // null. The same check is repeated inside the lock.
        if (MainActivity.mProductInfo == null || MainActivity.mProductInfo.product2 == null)
            return  false;

        synchronized (MainActivity.mProductInfo) {
            if (MainActivity.mProductInfo == null || MainActivity.mProductInfo.product2 == null) { //default
                return false;
            }

            for (BKProductInfo.BKProductItem item : MainActivity.mProductInfo.product2) {
                if (item.req_format == 1) {
                    return  true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true when product2 or sproduct has an item of the given req_type with available
     * above 0. product2 is searched first.
     */
    boolean  isAvailItem(int type)
    {
        // There is no null check before this lock, so a null mProductInfo throws here rather than
        // returning false.
        synchronized (MainActivity.mProductInfo) {
            if (MainActivity.mProductInfo == null || MainActivity.mProductInfo.product2 == null) {
            }
            else {
                for (BKProductInfo.BKProductItem item : MainActivity.mProductInfo.product2) {
                    Log.d(TAG,"item req:"+item.req_type+", cash:"+item.cash+",  reqtype:"+type);

                    if ( item.req_type == type && item.available > 0 ) {

                        return true;
                    }
                }
            }

            if (MainActivity.mProductInfo == null || MainActivity.mProductInfo.sproduct == null) { //default
                return false;
            }

            for (BKProductInfo.BKProductItem item : MainActivity.mProductInfo.sproduct) {
                // A null entry in sproduct ends the search with false, so items after it are never
                // checked.
                if (item == null)
                    return false;

                Log.d(TAG,"item req (sproduct):"+item.req_type+", cash:"+item.cash+",  reqtype:"+type);
                if ( item.req_type == type && item.available > 0 )
                    return true;
            }
        }

        return false;
    }

    /**
     * Turns the price into display text. A positive amount becomes "<amount> <cash label>", and
     * zero becomes the no-cash text, for example 300 gives "300 " plus the cash label.
     */
    String  findCashString(int type1 , int type2, int type3) {

        int nCash = findCash(type1, type2, type3);

        String strCash = "";

        if (nCash>0) {
            strCash = "" + nCash + " " + getString(R.string.cash);
        }
        else
        if (nCash==0) {
            strCash = getString(R.string.nocash);
        }
        else {
            // findCash never returns a negative value, so this branch is not reached with the
            // current findCash.
            strCash = "";
        }


        return strCash;
    }

    /**
     * Maps req_format and req_type to a display name. Any pair not listed here gives an empty
     * string.
     */
    String  findItemName(BKProductInfo.BKProductItem item) {
        String strName = "";

        if (item.req_format==1) {
            switch (item.req_type) {
                case 12:
                    // Under format 1, all three types use the same string.
                    strName = getString(R.string.title_makeghost_pname_format1_type2);
                    break;
                case 11:
                    strName = getString(R.string.title_makeghost_pname_format1_type2);
                    break;
                case 10:
                    strName = getString(R.string.title_makeghost_pname_format1_type2);
                    break;
            }
        }
        else
        if (item.req_format==0) {
            switch (item.req_type) {
                case 12:
                    strName = getString(R.string.title_makeghost_pname_format0_type2);
                    break;
                case 11:
                    strName = getString(R.string.title_makeghost_pname_format0_type1);
                    break;
                case 10:
                    strName = getString(R.string.title_makeghost_pname_format0_type0);
                    break;
            }
        }

        return strName;
    }

    BKProductInfo.BKProductItem  findProduct( int type1 ) {
        return null;
    }

    /**
     * Works like findCash, but an item with a positive couponcount costs 0. The coupon check is on
     * the boxed value and only runs after the null check.
     */
    int  findCash2( int type1 , int type2, int type3)
    {
        synchronized (MainActivity.mProductInfo) {
            if (MainActivity.mProductInfo == null || MainActivity.mProductInfo.product2 == null) { //default
            } else {
                for (BKProductInfo.BKProductItem item : MainActivity.mProductInfo.product2) {
                    // A null entry in product2 only ends the product2 search, and the search then
                    // continues in sproduct.
                    if (item == null)
                        break;

                    Log.d(TAG, "item req:" + item.req_type + ", cash:" + item.cash);
                    if (item.req_type == type1 && item.req_format == type2 && item.req_quality==type3)
                    {
                        if  (item.couponcount!=null && item.couponcount>0) {
                            return 0;
                        }

                        return item.cash;

                    }
                }
            }

            if (MainActivity.mProductInfo == null || MainActivity.mProductInfo.sproduct == null) { //default
                return 0;
            }

            for (BKProductInfo.BKProductItem item : MainActivity.mProductInfo.sproduct) {
                if (item == null)
                    return 0;

                Log.d(TAG, "item req:" + item.req_type + ", cash:" + item.cash);
                if (item.req_type == type1 && item.req_format == type2 && item.req_quality==type3) {
                    if  (item.couponcount!=null && item.couponcount>0) {
                        return 0;
                    }

                    return item.cash;
                }
            }
        }

        return 0;
    }


    /**
     * Returns the cash of the first item whose type, format and quality all match. product2 is
     * searched before sproduct, and 0 is returned when nothing matches.
     */
    int  findCash( int type1 , int type2, int type3)
    {
        synchronized (MainActivity.mProductInfo) {
            // This log reads mProductInfo.product2 before the null check below. A null
            // mProductInfo has already thrown at the synchronized statement.
            Log.d(TAG,"item req   :"+type1 + MainActivity.mProductInfo + MainActivity.mProductInfo.product2);

            if (MainActivity.mProductInfo == null || MainActivity.mProductInfo.product2 == null) { //default
            }
            else
            for (BKProductInfo.BKProductItem item : MainActivity.mProductInfo.product2) {
                if (item == null)
                    break;

                Log.d(TAG,"item req:"+item.req_type+", cash:"+item.cash);
                if ( item.req_type == type1 && item.req_format==type2 && item.req_quality==type3) {
                    return item.cash;
                }
            }

            if (MainActivity.mProductInfo == null || MainActivity.mProductInfo.sproduct == null) { //default
            }
            else
            for (BKProductInfo.BKProductItem item : MainActivity.mProductInfo.sproduct) {
                if (item == null)
                    return 0;

                Log.d(TAG,"item req:"+item.req_type+", cash:"+item.cash);
                if ( item.req_type == type1 && item.req_format==type2 && item.req_quality==type3)
                    return item.cash;
            }
        }

        return 0;
    }


    /**
     * Holds the settings for one pose: the output and input file names, an exclude mask and four
     * integer values.
     */
    public static class BKVideoPoseSet {
        public String strOutFilename;

        public Bitmap mMaskExclude;
        public String strFilename;
        public int nValue1;
        public int nValue2;
        public int nValue3;
        public int nValue4;
    }

    /**
     * Starts an asynchronous multipart upload with Volley. The result comes only through
     * mProgListener.onClose: the server's "return" and "retDesc" values on success, or (-1, "") on
     * a network error.
     */
    public void reqMakeGhost(int req_format, int req_type, int req_quality, String strImageFullname, String strOutFilename, String strVideoFullname, final BKMultipartUtility.OnProgressListener mProgListener)
    {
        String targetUrl = MainActivity.mDeviceInfo.ghost_upload_url;

        Log.d(TAG,"reqMakeGhost url:" + targetUrl);

        SimpleMultiPartRequest mult = new SimpleMultiPartRequest(Request.Method.POST, targetUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "onResponse :" + response);
                        Log.d(TAG, "onResponse (dec) :" + BKTools.makeAuthResult(response));

                        // If the decoded response is not valid JSON, onClose still runs with code
                        // 0 and an empty description.
                        int returnCode = 0;
                        String retDesc = "";
                        try {
                            JSONObject jsonObject = new JSONObject(BKTools.makeAuthResult(response));

                            returnCode = BKTools.getJSONInt(jsonObject, "return");
                            retDesc = BKTools.getJSONString(jsonObject, "retDesc");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (mProgListener != null)
                            mProgListener.onClose(returnCode, retDesc);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "onErrorResponse :" + error);

                        if (mProgListener != null)
                            mProgListener.onClose(-1, "");

                    }
                });

        Map<String, String> mapParams = new HashMap<>();


        mapParams.put("req_format", Integer.toString(req_format));
        mapParams.put("req_type", Integer.toString(req_type));
        mapParams.put("req_quality", Integer.toString(req_quality));


        // If encoding fails, "filename" is left out, but the request still goes out with the other
        // parameters.
        try {
            mapParams.put("filename", URLEncoder.encode(strOutFilename,"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        mapParams.put("subscribe", MainActivity.getPrefString("subscribeid_last"));

        // The parameters are sent only inside the signed "authinfo" field, never as separate form
        // fields.
        String strParam = BKURLTools.makeAuthInfo(BKVideoBaseActivity.this, mapParams);

        String strAuthInfo = BKTools.makeAuthString(getBaseContext(), strParam);


        Log.d(TAG, "CROP BITMAP  param:" + strParam);
        Log.d(TAG, "CROP BITMAP  authinfo:" + strAuthInfo);

        mult.addStringParam("authinfo", strAuthInfo);

        if (strImageFullname != null) {
            mult.addFile("image", strImageFullname);

            Log.d(TAG, "CROP BITMAP  addFile image:" + strImageFullname);
        }
        // the video file is only sent for format 1
        if (strVideoFullname != null && req_format == 1) {
            mult.addFile("video", strVideoFullname);

            Log.d(TAG, "CROP BITMAP  addFile video:" + strVideoFullname);
        }



        mult.setOnProgressListener(new Response.ProgressListener() {
            @Override
            public void onProgress(long transferredBytes, long totalSize) {
                Log.d(TAG, "onProgress :" + transferredBytes + ", " + totalSize);

                if (mProgListener != null)
                    mProgListener.onProg(null, transferredBytes, totalSize);
            }
        });

        // Fixed-length streaming sends the body without buffering it all in memory first, so large
        // videos can upload.
        mult.setFixedStreamingMode(true);


        // A new request queue is created for each upload.
        RequestQueue mRequestQueue = Volley.newRequestQueue(BKVideoBaseActivity.this);
        mRequestQueue.add(mult);


    }


    /**
     * Blocking version of the upload. It must not run on the main thread. It returns the server's
     * "return" code, or -1 on IOException.
     */
    public int reqMakeGhost_old(int req_format, int req_type, int req_quality, String strImageFullname, String strOutFilename, String strVideoFullname, BKMultipartUtility.OnProgressListener mProgListener)
    {

        int returnCode = 0;

        String targetUrl = MainActivity.mDeviceInfo.ghost_upload_url;

        Log.d(TAG,"reqMakeGhost  req_type:"+req_type+"  start :" + targetUrl);

        try {


            File uploadgif = null;
            File uploadimage = null;

            if (strImageFullname!=null)
                uploadimage = new File(strImageFullname);
            if (strVideoFullname!=null)
                uploadgif = new File(strVideoFullname);


            // The expected body size is the sum of the file lengths, with a missing file counted
            // as 0.
            BKMultipartUtility multipart = new BKMultipartUtility(targetUrl, "UTF-8",
                    (uploadimage != null ? uploadimage.length() : 0) + (uploadgif != null ? uploadgif.length() : 0));



            multipart.addHeaderField("User-Agent", "CodeJava");
            multipart.addHeaderField("Test-Header", "Header-Value");

            Log.d(TAG,"CROP BITMAP  filename:"+strOutFilename);

            Map<String, String> mapParams = new HashMap<>();


            mapParams.put("req_format", Integer.toString(req_format));
            mapParams.put("req_type", Integer.toString(req_type));
            mapParams.put("req_quality", Integer.toString(req_quality));


            mapParams.put("filename", URLEncoder.encode(strOutFilename,"UTF-8"));


            String strParam = BKURLTools.makeAuthInfo(BKVideoBaseActivity.this, mapParams);

            String strAuthInfo = BKTools.makeAuthString(getBaseContext(), strParam);


            Log.d(TAG,"CROP BITMAP  param:"+ strParam);
            Log.d(TAG,"CROP BITMAP  authinfo:"+ strAuthInfo);




            multipart.addFormField("authinfo", strAuthInfo);



            Log.d(TAG,"reqMakeGhost  1:"+strImageFullname + ",  2:"+ strVideoFullname);

            // Types 0 to 2 send only the image, and type 3 sends the image and the video. Any
            // other type picks its files by req_format. Files that do not exist are skipped.
            if (req_type==0 || req_type==1 || req_type==2)
            {
                if (uploadimage != null && uploadimage.exists())
                    multipart.addFilePart("image", uploadimage, null);
            }
            else
            if (req_type == 3) {
                if (uploadimage != null && uploadimage.exists())
                    multipart.addFilePart("image", uploadimage, null);

                if (uploadgif != null && uploadgif.exists())
                    multipart.addFilePart("video", uploadgif, mProgListener);

            }
            else {
                if (req_format== 1) {
                    if (uploadimage != null && uploadimage.exists())
                        multipart.addFilePart("image", uploadimage, null);

                    if (uploadgif != null && uploadgif.exists())
                        multipart.addFilePart("video", uploadgif, mProgListener);
                }

                if (req_format== 0) {
                    if (uploadimage != null && uploadimage.exists())
                        multipart.addFilePart("image", uploadimage, null);
                }
            }


            Log.d(TAG,"reqMakeGhost  2 file upload complete ");

            List<String> response = multipart.finish();

            for (String line : response) {
                Log.d(TAG,"reqMakeGhost  response:"+line);
            }


            // Every response line is parsed, and the last line that parses sets the return code.
            for (String line : response) {
                try {
                    JSONObject jsonObject = new JSONObject(BKTools.makeAuthResult(line));
                    returnCode = BKTools.getJSONInt(jsonObject, "return");
                    BKTools.getJSONString(jsonObject, "retDesc");


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            Log.d(TAG,"reqMakeGhost  req_type:"+req_type+"  complete");


        } catch (IOException ex) {
            Log.d(TAG,"reqMakeGhost  error  IOException :" + ex.getMessage());
            System.err.println(ex);
            returnCode = -1;
        }




        return returnCode;
    }

    /**
     * Holds the format, type and quality values of one ghost request.
     */
    public static class  BKGhostReq {



        int nReqFormat;
        int nReqType;
        int nReqQuality;


        BKGhostReq(int Format, int Type, int quality)
        {

            nReqFormat = Format;
            nReqType = Type;
            nReqQuality = quality;
        }

    }
///////////////////////////////////////////////////////////////////////////////////////////////////

    void onGestureTapup(final MotionEvent e, final boolean bLongClick)
    {

    }


    public void initLayout()
    {

    }



    public void onRunPlayer(final int nMode)
    {

    }


}
