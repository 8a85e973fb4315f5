package kr.velrovio.iclooplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.ads.AdView;

import java.io.File;

import kr.velrovio.BKEncorder.BKGLSurfaceViewCapturable;
import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKCore;
import kr.velrovio.core.BKVRenderGL;
import kr.velrovio.tools.BKMultipartUtility;
import kr.velrovio.tools.BKProductInfo;
import kr.velrovio.tools.BKTools;

// Staged flow for making a big ghost file: crop, confirm, product choice, login check,
// guide pages, naming and upload.
// Members used here but declared elsewhere in the class:
//   public void setPlayMode(int nPlayMode)
//   public void runPopup_templete(int resId, OnRunPopupListener mOKListener)
//   public void sendMakeBIGImageStep(int step, int nReqFormat, int nReqType, int nReqQuality)
//   boolean isAvailItem(int nReqType)
//   int findCash2(int nReqType, int nReqFormat, int nReqQuality)
//   public void reqMakeGhost(int nReqFormat, int nReqType, int nReqQuality, String thumbPath, String name, String filePath, BKMultipartUtility.OnProgressListener mProgListener)
public class BKVideoBaseActivity extends BKBillingActivity {

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    // USER DEFINED Functions
    public interface OnRunPopupListener
    {
        boolean onComplete(View mView, AlertDialog dialog);
        void onPrepare(View mView, AlertDialog dialog);
    }


    /**
     * Holds the format, type and quality of one ghost request, passed on with the completion
     * message.
     */
    public static class BKGhostReq {
        int nReqFormat, nReqType, nReqQuality;
        BKGhostReq(int nTypeFile, int nReqType, int nReqQuality){
            this.nReqFormat = nTypeFile;this.nReqType = nReqType;this.nReqQuality = nReqQuality;
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    // GHOST CREATE Functions
    public BKVRenderGL mVSurface = null;
    public String strFileURLMain  = "";
    public String strFileTitle = "";
    public boolean bUsingStreamURL = false;


    FrameLayout mPageCrop = null;
    FrameLayout mPageGuide07 = null;
    FrameLayout mPageGuide08 = null;
    FrameLayout mPageGuide09 = null;

    public Handler mHandler;
    Bitmap g_mCropBit;

    /**
     * Runs one stage of the big ghost flow. STEP 0 picks the kind, 1 crops, 2 confirms the crop, 3
     * picks a product, 4 checks login and shows a guide, 5 checks limits, asks for a name and
     * uploads. Each stage moves on through sendMakeBIGImageStep, and any other STEP value does
     * nothing.
     */
    public void runMakeBIGImageStep(int STEP, final int nReqFormat, final int nReqType, final int nReqQuality ){
        Log.d(TAG,"runMakeBIGImageStep  STEP:"+STEP+", nReqType:"+nReqType);

        if( STEP==0 ){
            runPopup_templete(R.layout.popup_buyghost_select2, new OnRunPopupListener() {
                @Override
                public void onPrepare(final View mView, AlertDialog dialog) {}
                @Override
                public boolean onComplete( View mView, AlertDialog dialog) {
                    RadioGroup mChkPriceGroup = (RadioGroup)mView.findViewById(R.id.chkPrice1);
                    switch(mChkPriceGroup.getCheckedRadioButtonId()){
                        case R.id.chkPrice11: {
                            sendMakeBIGImageStep(1, 0, nReqType, nReqQuality);
                        }break;
                        case R.id.chkPrice12:{
                            if( bUsingStreamURL ){
                                mHandler.sendMessage(Message.obtain(mHandler, 99, 2, 0));
                            }else{
                                // A stream URL cannot take this path and goes to message 99.
                                // Otherwise the first product of format 1 is used, skipping the
                                // crop steps.
                                for(BKProductInfo.BKProductItem item : MainActivity.mProductInfo.product2){
                                    if( item.req_format==1 ){
                                        sendMakeBIGImageStep(4, item.req_format, item.req_type, item.req_quality);
                                        break;
                                    }
                                }
                            }
                        }break;
                    }
                    return true;
                }
            });
            return;
        }


        if( STEP==1 ){
            final BKBaseDrawView mView = ((BKBaseDrawView)findViewById(R.id.layCropDrawView));
            if( mView.getObjectSize()<1 ){
                Handler mHandler = new Handler(Looper.getMainLooper());
                // Sizing is read 100 ms later on the main looper, not right away. An object is
                // only added when none exists, so coming back to this step keeps the earlier crop.
                mHandler.postDelayed(new Runnable(){  @Override
                public void run() {

                    mView.bUsingClip = true;
                    int nTempW = mView.getWidth();
                    int nTempH = mView.getHeight();
                    Log.d(TAG,"WEIGHT  :"+nTempW+", HEIGHT  :"+nTempH );

                    // 추가 객체 생성.
                    BKObjectItem nObject = mView.addNewObject(0, 1);nObject.nLockRate = 1;
                    nObject.fShapeStokeAlpha = 1;nObject.fShapeAlpha = 0.3f;nObject.nShapeColor = 0x50000000;nObject.fShapeWidth=2;nObject.fShapeAlpha=0;nObject.nShapeColor = 0xffa0a0a0;
                    // The default crop is a centred square with side min(width, height, 960). A
                    // 1080x1920 view gets side 960 and rect (60,480,1020,1440).
                    int nMinSize = Math.min(mView.getWidth(), 960);
                    int nMinSize2 = Math.min(mView.getHeight(), nMinSize);
                    nObject.setRect(new Rect((int)((mView.getWidth()-nMinSize2)/2), (int)((mView.getHeight()-nMinSize2)/2), (int)((mView.getWidth()+nMinSize2)/2), (int)((mView.getHeight()+nMinSize2)/2)));

                }}, 100);
            }

            setPlayMode(7);
            mPageCrop.setVisibility(View.VISIBLE);
            mPageCrop.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ));
            mPageCrop.findViewById(R.id.btnCropCancel).setOnClickListener(new View.OnClickListener() {@Override
                public void onClick(View v) {
                    mPageCrop.setVisibility(View.GONE);
                    setPlayMode(0);
                }
            });
            mPageCrop.findViewById(R.id.btnCropOk).setOnClickListener(new View.OnClickListener() {@Override
                public void onClick(View v) {
                    mPageCrop.setVisibility(View.GONE);
                    mVSurface.setCapture(new BKGLSurfaceViewCapturable.OnCaptureListener() {@Override
                        public void onComplete(Bitmap bitmap) {
                            BKObjectItem mObject = mView.getObject(0);
                            if (mObject != null) {

                                Rect rect = mObject.getCrop();
                                Log.d(TAG, "CROP BITMAP  mCapturedBitmap : " + bitmap.getByteCount() + ", " + bitmap.getWidth() + ", " + bitmap.getHeight());
                                Log.d(TAG, "CROP BITMAP : " + rect );

                                if( rect.left<0 ) rect.left = 0;
                                if( rect.right>bitmap.getWidth() ) rect.right = bitmap.getWidth();
                                if( rect.top<0 ) rect.top = 0;
                                if( rect.bottom>bitmap.getHeight() ) rect.bottom = bitmap.getHeight();


                                // The crop rect is first clamped to the captured bitmap. The size
                                // is also capped at bitmap size minus 5, so a rect reaching the
                                // edge is trimmed by 5 px rather than running past the bitmap.
                                Bitmap bit = Bitmap.createBitmap(bitmap,
                                        rect.left, rect.top,
                                        Math.min(bitmap.getWidth()-5, rect.width()),
                                        Math.min(bitmap.getHeight()-5, rect.height()));
                                g_mCropBit = bit;
                                String filename = BKTools.getPrivatePath(getApplicationContext()) + "/croptemp.jpg";
                                boolean bitmap_ret = BKTools.saveBitmap(g_mCropBit, filename);
                                Log.d(TAG, "CROP BITMAP  filename : " + filename+",  strFileTitle:"+strFileTitle+", bitmap:"+bitmap_ret );
                                mHandler.sendMessage(Message.obtain(mHandler, 32, 0, 0));

                                sendMakeBIGImageStep(2, 0, 0, 0);

                            }

                        }
                        public void onError(int errorCode){}

                    });

                }
            });


            // Guide 07 shows over the crop page unless the user has turned it off. Closing it does
            // not move the flow on.
            if( MainActivity.getPref("nevershow_guide07", 0) ==0 ){
                mPageGuide07.findViewById(R.id.btnCloseGuide).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                    mPageGuide07.setVisibility(View.GONE);
                }});
                mPageGuide07.setVisibility(View.VISIBLE);
            }
            return ;
        }


        if( STEP==2 ){
            runPopup_templete(R.layout.popup_cropimage_confirm, new OnRunPopupListener() {
                @Override
                public void onPrepare(final View mView, final AlertDialog dialog) {

                    ((ImageView) mView.findViewById(R.id.imgThumbs)).setImageBitmap(g_mCropBit);
                    mView.findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        dialog.dismiss();
                        // Retry goes back to cropping with type 0. The product type is chosen only
                        // later, in step 3.
                        sendMakeBIGImageStep(1, nReqFormat, 0, nReqQuality);
                    }});
                }
                @Override
                public boolean onComplete(View mView, AlertDialog dialog) {
                    sendMakeBIGImageStep(3, nReqFormat, 0, nReqQuality);
                    return true;
                }
            });
            return ;
        }


        if( STEP==3 ) {
            runPopup_templete(R.layout.popup_buyghost2, new OnRunPopupListener() {
                @Override
                public void onPrepare(final View mView, AlertDialog dialog) {}
                @Override
                public boolean onComplete(View mView, AlertDialog dialog) {
                    RadioGroup mChkPriceGroup = (RadioGroup) mView.findViewById(R.id.chkPrice1);
                    int nIndex = mChkPriceGroup.getCheckedRadioButtonId();
                    BKProductInfo.BKProductItem item = null;
                    for (BKProductInfo.BKProductItem item2 : MainActivity.mProductInfo.product2) {
                        // Matches the checked radio id against product ids. If several match, the
                        // last one wins, and if none match nothing happens but the popup still
                        // closes.
                        if (item2.id == nIndex) {  item = item2;  }
                    }
                    if (item != null) {
                        Log.d(TAG, "runPopup_templete  SELECT reqtype:" + item.req_type);
                        sendMakeBIGImageStep(4, item.req_format, item.req_type, item.req_quality);
                    }
                    return true;
                }
            });
            return ;
        }

        if( STEP==4 ) {
            String user_id = MainActivity.getPrefString("user_id");
            // Steps past here require a stored user_id. Confirming the prompt closes this activity
            // and sends message 603 to the main activity's handler.
            if (user_id == null || user_id.length() < 1) {
                BKTools.AlertConfirmPopup(this, getString(R.string.error_needtologinfirst), new DialogInterface.OnClickListener() {@Override
                public void onClick(DialogInterface dialogInterface, int ok_cancel) {
                    if (DialogInterface.BUTTON_POSITIVE == ok_cancel) {
                        finish();
                        MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 603, 0, 0, "shortcut://11"));
                    }
                }});
                return ;
            }

            if( nReqFormat == 1 ){
                // Type 13 uses guide page 09 and its own never-show key. All other format 1 types
                // use guide 08.
                final FrameLayout mPageGuide08 = nReqType==13 ? this.mPageGuide09 : this.mPageGuide08;
                final String strNeverKey = nReqType==13 ? "nevershow_guide09" : "nevershow_guide08";
                if( MainActivity.getPref(strNeverKey, 0) ==0 ){
                    mPageGuide08.findViewById(R.id.btnCloseGuide).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                        mPageGuide08.setVisibility(View.GONE);
                        sendMakeBIGImageStep(5, nReqFormat, nReqType, nReqQuality);
                    }});
                    mPageGuide08.findViewById(R.id.btnCloseNeverShow).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                        mPageGuide08.setVisibility(View.GONE);
                        // Sets the never-show key so this guide is skipped in later runs, then
                        // continues just like a plain close.
                        MainActivity.setPref(strNeverKey, 1);
                        sendMakeBIGImageStep(5, nReqFormat, nReqType, nReqQuality);
                    }});
                    mPageGuide08.setVisibility(View.VISIBLE);
                }else{
                    sendMakeBIGImageStep(5, nReqFormat, nReqType, nReqQuality);
                }
            }else{
                sendMakeBIGImageStep(5, nReqFormat, nReqType, nReqQuality);
            }
            return ;
        }



        // Step 5 only runs with a non-negative type. Otherwise the call falls through and does
        // nothing.
        if( STEP==5 && nReqType>=0 ) {

            if( nReqFormat==1 ){
                File mFile = new File(strFileURLMain);
                long filesize = mFile.length();
                // Format 1 files must not exceed 500 MB (524,288,000 bytes). Larger ones raise
                // message 33 and stop before any cash check or popup.
                if( filesize>1024*1024*500 ){
                    mHandler.sendEmptyMessage(33);
                    return ;
                }
            }

            int need_cash = findCash2(nReqType, nReqFormat, nReqQuality);
            // Missing product info counts as not enough cash and raises message 31.
            if( MainActivity.mProductInfo==null || MainActivity.mProductInfo.cash < need_cash ){
                mHandler.sendEmptyMessage(31);
                return ;
            }

            // Availability is checked after cash, so a user short on cash sees the cash message
            // first.
            if( !isAvailItem(nReqType) ){
                mHandler.sendMessage(Message.obtain(mHandler, 999, 0, 0, getString(R.string.notice_notavailable_service)));
                return ;
            }


            runPopup_templete(R.layout.popup_buyghost_name, new OnRunPopupListener() {
                @Override
                public void onPrepare(final View mView, AlertDialog dialog) {

                    if( nReqType==13 ){
                        TextView mText = (TextView)mView.findViewById(R.id.txtTitle);
                        if( mText!=null ) mText.setText( getString(R.string.title_bigfilemake3) );

                        mText = (TextView)mView.findViewById(R.id.txtDesc);
                        if( mText!=null ) mText.setText( getString(R.string.desc_uploadghost_name3) );
                    }

                    EditText mEtxtName = (EditText)mView.findViewById(R.id.txtGhostName);
                    if( mEtxtName!=null ) {
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        mEtxtName.setText(BKTools.getOnlyFiletitle(strFileURLMain));
                        mEtxtName.requestFocusFromTouch();
                    }
                }
                @Override
                public boolean onComplete(View mView, AlertDialog dialog) {
                    // The name defaults to strFileTitle when the layout has no name field.
                    String name = strFileTitle;
                    EditText mEtxtName = (EditText)mView.findViewById(R.id.txtGhostName);
                    if( mEtxtName!=null ){
                        name = mEtxtName.getText().toString();
                        // An empty name refills the file title and returns false, which keeps the
                        // user on the name popup.
                        if( name ==null || name.length()<1 ){
                            Toast.makeText(BKVideoBaseActivity.this, getString(R.string.desc_uploadghost_name), Toast.LENGTH_SHORT).show();
                            mEtxtName.setText(BKTools.getOnlyFiletitle(strFileURLMain));
                            mEtxtName.requestFocusFromTouch();
                            return false;
                        }
                    }


                    final String name2 = name;
                    LayoutInflater mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                    View mProgressView =  mInflater.inflate(R.layout.popup_progress, null);
                    final TextView mTxtUploading = (TextView)mProgressView.findViewById(R.id.txtDownloadDesc);
                    final SeekBar mSeekbar = (SeekBar)mProgressView.findViewById(R.id.mProgress);
                    final AdView mAdView = (AdView)mProgressView.findViewById(R.id.adView);
                    MainActivity.bannerLoad(mAdView);

                    // The banner is hidden for users holding the no-ad purchase.
                    if( MainActivity.isPurchaseReg(ITEM_PREG_NOFILEINFOAD) ) mAdView.setVisibility(View.GONE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mForgroundActivity);
                    builder.setView(mProgressView);
                    builder.setTitle(getString(R.string.title_uploading));
                    // The progress dialog cannot be cancelled. It is dismissed only at a type 0
                    // exit or in onClose.
                    builder.setCancelable(false);
                    final AlertDialog mDialog = builder.create();
                    final Handler mHanderSeekProgress = new Handler(Looper.getMainLooper());
                    mDialog.show();

                    // The wait, repacking and upload run off the main thread. SeekBar updates are
                    // posted to the main looper through mHanderSeekProgress.
                    Thread mThrd = new Thread() { @Override public void run() {

                        int waittime = MainActivity.mDeviceInfo.ghost_download_waittime;
                        File mFile = new File(strFileURLMain);
                        // Files of format 1 larger than 15 MB (15*1024*1024 bytes) skip the timed
                        // wait and go straight to upload.
                        if( nReqFormat==1 && mFile.length()>1024*1024*15 ) waittime = 0;
                        Log.d(TAG," UPload file size :"+mFile.length()+", "+waittime );


                        if( waittime>0  ) {
                            mSeekbar.setMax(1000);
                            for (int j = 0; j < 90; j++) {
                                try {
                                    // The 90 steps sleep waittime*10 ms each, waittime*900 ms in
                                    // total. A waittime of 2 gives about 1.8 s before the upload
                                    // starts.
                                    Thread.sleep(waittime*10);
                                    final int prog_value = j*10;
                                    mHanderSeekProgress.post(new Runnable() { @Override public void run() {
                                        mSeekbar.setProgress(prog_value);
                                    }});
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }else{
                            mSeekbar.setMax(1000);
                        }


                        String upload_file = strFileURLMain;
                        // This is the same croptemp.jpg path that the crop step writes, so other
                        // formats upload the cropped image as the thumbnail.
                        final String upload_thumb = BKTools.getPrivatePath(getApplicationContext()) + "/croptemp.jpg";

                        if( nReqFormat==1 ) {
                            BKCore mCore = new BKCore();
                            String deviceID = BKTools.getAndroidID(MainActivity.g_main);
                            String enctype = deviceID;
                            int nEncType = mCore.checkEncType(strFileURLMain, deviceID);
                            // Stream URLs are forced to type 0, so they always end the upload
                            // thread at message 99 and never get repacked.
                            if (bUsingStreamURL) nEncType = 0;  // streaming URLs are always handled as type 0

                            Log.d(TAG, " checkEncType  " + strFileURLMain + " => TYPE:" + nEncType);
                            if (nEncType == 0) {
                                mDialog.dismiss();
                                mHandler.sendMessage(Message.obtain(mHandler, 99, 1, nReqType, null));
                                return;
                            } else if (nEncType == 1) {
                                enctype = "";
                            } else if (nEncType == 2) {
                                enctype = "AES_KEY_PLACEHOLDER";
                            } else if (nEncType == 4) {
                                enctype = "PRO" + deviceID;
                            }

                            // Type 1 leaves enctype empty and uploads the source file as it is.
                            // Other accepted types are repacked into repacktemp with the source
                            // extension, and that repacked file is uploaded.
                            if (enctype != null && enctype.length() > 0) {
                                upload_file = BKTools.getPrivatePath(getApplicationContext()) + "/repacktemp." + BKTools.getOnlyFileext(strFileURLMain);
                                Log.d(TAG, " repacking  " + strFileURLMain + " => " + upload_file);
                                mCore.repacking(strFileURLMain, upload_file, enctype, "");
                            }

                            // For format 1, the crop thumbnail path is overwritten with a frame
                            // taken from the file actually uploaded.
                            Bitmap bit_tb = ThumbnailUtils.createVideoThumbnail(upload_file, MediaStore.Video.Thumbnails.MINI_KIND);
                            BKTools.saveBitmap(bit_tb, upload_thumb);
                        }


                        // The wait length is copied so the listener can choose between the
                        // 900-offset scale and the full scale.
                        final int waittime2 = waittime;
                        reqMakeGhost(nReqFormat, nReqType, nReqQuality, upload_thumb, name2, upload_file, new BKMultipartUtility.OnProgressListener() {
                            @Override
                            public void onProg(String msg, long sf, long st) {
                                if (waittime2 > 0) {
                                    // Progress uses a 0..1000 scale. When the wait ran, it filled
                                    // the bar up to 890 (j*10 with j below 90), so the upload adds
                                    // 900 plus 0..100. Half sent (sf=st/2) shows 950.
                                    final int percent = (int) ((float) sf / st * 100) + 900;
                                    mHanderSeekProgress.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mSeekbar.setProgress(percent);
                                        }
                                    });
                                } else {
                                    // With no wait, the upload alone spans the whole 0..1000 bar,
                                    // so half sent shows 500.
                                    final int percent = (int) ((float) sf / st * 1000);
                                    mHanderSeekProgress.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mSeekbar.setProgress(percent);
                                        }
                                    });
                                }
                            }
                            @Override
                            public void onClose(int result, String msg){
                                mDialog.dismiss();
                                // Any non-zero result also sends the error log before reporting.
                                if( result!=0 ) BKTools.sendLogfileUpload(MainActivity.mForgroundActivity, MainActivity.mDeviceInfo.uses_errorlogurl, "uploadfail");
                                // Message 98 carries the result code and the request values, so
                                // the handler can act on the same format, type and quality.
                                mHandler.sendMessage(Message.obtain(mHandler, 98, result, 0, new BKGhostReq(nReqFormat, nReqType, nReqQuality) )); // 완료.
                            }
                        });
                    }};
                    mThrd.start();

                    return true;
                }
            });

            return ;
        }


    }

}
