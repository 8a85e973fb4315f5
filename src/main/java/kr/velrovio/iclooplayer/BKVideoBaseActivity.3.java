package kr.velrovio.iclooplayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKCore;
import kr.velrovio.core.BKVRenderGL;
import kr.velrovio.tools.BKSystemControl;
import kr.velrovio.tools.BKThumsAdaptor;

/**
 *  Base Activity to provide base functions for video player
 */
public class BKVideoBaseActivity extends BKBillingActivity {

    // main control core
    public BKCore mBKCore = null;
    public BKCore mBKCoreCompare = null;
    public BKVRenderGL mVSurface = null;

    public String strFileURLMain = "";
    public String strFileURLSub = "";
    public boolean bUsingStreamURL = false, bProcessedURLParse = false;

    BKDrawView     mDrawLayerView = null;
    FrameLayout    mPageCrop = null;
    BKColorView mColorView = null;
    BKBookmarkView mBookmarkView = null;

    // -------------------------------------------------------------------------------------------------
    // UI Related function
    // -------------------------------------------------------------------------------------------------
    private float density = 0;
    public Handler mHandler;

    public void updateInfo(String strData, int nType) {
        Message msg = new Message();
        msg.what = 1; msg.obj = strData; msg.arg1 = nType;
        mHandlerTextInfo.sendMessage(msg);
    }
    public void showControl(final View view, final boolean bShow) {
        // Repeated calls for the state already reached return early, so no new fade restarts on a
        // view that is already settled.
        if( (bShow && view.getVisibility() == View.VISIBLE) || (bShow == false && view.getVisibility() != View.VISIBLE) )
            return;

        if(bShow){
            // Start from alpha 0 before making it visible so the fade-in does not flash at full
            // opacity.
            view.setAlpha(0.0f);
            view.setVisibility(View.VISIBLE);;
        }

        // The view must stay visible while it fades out; GONE is set only once the 250 ms
        // animation ends.
        view.setVisibility(View.VISIBLE);
        view.animate().setDuration(250).alpha(bShow? 1.0f : 0.0f).setListener( new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(bShow? View.VISIBLE : View.GONE);
                view.setAlpha(bShow? 1.0f : 0.0f);
            }
        } );
    }
    public int dpToPx(int dp) {
        // Density is read once and cached; 0 marks it as not yet loaded.
        if(density == 0) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            density = displayMetrics.density;
        }
        // Example: 3 dp at density 2.75 gives 8.25, rounded to 8 px.
        return (int)Math.round((float) dp * density);
    }
    public Point getScreenSize(){
        Display display = getWindowManager().getDefaultDisplay();
        Point size =  new Point();
        display.getSize(size);
        return size;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if( mDrawLayerView != null ) {
            resizePropLayer( mDrawLayerView );
        }
        if( mColorView != null ) {
            resizePropLayer( mColorView );
        }

        if( mPageCrop != null ) {
            final BKBaseDrawView mView = findViewById(R.id.layCropDrawView);

            // The crop rectangle is recentred as a 960x960 square after a 200 ms delay so the view
            // has its new size after the rotation.
            if( mView.getObjectSize() > 0 ) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BKObjectItem objModel = mView.getObject(0);
                        if (objModel != null) {
                            objModel.setRect(new Rect((mView.getWidth() - 960) / 2, (mView.getHeight() - 960) / 2, (mView.getWidth() + 960) / 2, (mView.getHeight() + 960) / 2));
                            mView.invalidate();
                        }
                    }
                }, 200);
            }
        }

        // 1: portrait, 7: sensor portrait
        if( newConfig.orientation == 7 || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.objGhostCtrl).setVisibility(View.VISIBLE);
            findViewById(R.id.objGhostCtrl2).setVisibility(View.GONE);
        }else{
            findViewById(R.id.objGhostCtrl2).setVisibility(View.VISIBLE);
            findViewById(R.id.objGhostCtrl).setVisibility(View.GONE);
        }
        updateGhostThums();
    }

    @Override protected void onDestroy() {
        Log.d( TAG, "onDestroy 1" );
        // The player is closed before super.onDestroy() while the activity's views and resources
        // are still available.
        closePlayer();
        Log.d( TAG, "onDestroy 2" );
        super.onDestroy();
        Log.d( TAG, "onDestroy 3" );
    }

    @Override
    protected void onStart() {
        super.onStart();
        if( mVSurface != null ) {
            mVSurface.setVisibility(View.VISIBLE);
            mVSurface.setKeepScreenOn(true);
        }
    }

    @Override protected void onPause() {
        super.onPause();
        Choreographer choreographer = Choreographer.getInstance();
        // The frame callback is removed only when a render thread exists, matching the condition
        // used to post it in onResume.
        if( mVSurface != null && mVSurface.mRenderThread != null && choreographer != null ) {
            choreographer.removeFrameCallback(mVSurface);
        }
    }
    @Override protected void onResume() {
        super.onResume();

        // Register this activity as the foreground one before posting message 112 and refreshing
        // recording state.
        MainActivity.mForgroundActivity = this;
        // VIDEO Surface setting and control focus
        Choreographer choreographer = Choreographer.getInstance();
        if( mVSurface != null && mVSurface.mRenderThread != null && choreographer != null ) {
            choreographer.postFrameCallback(mVSurface);
        }

        mHandler.sendEmptyMessage(112);
        updateRecStatus();
    }

    // -------------------------------------------------------------------------------------------------
    // Multi touch control function
    // -------------------------------------------------------------------------------------------------
    public boolean		isUsesTouchActionThisIndex( MotionEvent event, int nTouchIdx )
    {
        boolean bResult = false;
        int nLoadedTexture = mVSurface.getLoadedTextureCount();
        Log.d(TAG, "isUsesTouchActionThisIndex  nLoadedTexture:" + nLoadedTexture + ", getConf:" + mVSurface.getConfigure(1) + ",  " );
        // Two loaded textures means compare mode; with one texture only index 0 ever accepts
        // touches.
        if( nLoadedTexture == 2 ) {
            // Non-negative configure(1) means touch routing follows the left/right ghost check
            // boxes instead of the touch position; a box that is missing or unchecked leaves its
            // index untouched.
            if( mVSurface.getConfigure( 1 ) >= 0 ) {
                BKThumsAdaptor thumAdapt = (BKThumsAdaptor)((RecyclerView)findViewById(R.id.listGhostThums)).getAdapter();
                    switch(nTouchIdx) {
                        case 0:
                        {
                            CheckBox chkGhost1;
                            chkGhost1 = findViewById(R.id.chkGhostLeft);
                            if(chkGhost1 != null && chkGhost1.isChecked())
                            {
                                    bResult = true;
                            }
                        }break;
                        case 1:
                        {
                            CheckBox chkGhost2;
                            chkGhost2 = findViewById(R.id.chkGhostRight);
                            if(chkGhost2 != null && chkGhost2.isChecked())
                            {
                                    bResult = true;
                            }
                        }break;
                    }
            }else{
                // With two textures and a negative configure(1), the touch picks a side: x at or
                // left of half the surface width maps to index 0, otherwise 1. Example: width
                // 1080, touch at x=540 gives index 0, x=541 gives 1.
                bResult = ((event.getX() <= mVSurface.getWidth()/2) ? 0 : 1) == nTouchIdx;
            }
        }else{
            bResult = (0 == nTouchIdx);
        }
        return bResult;
    }
    /**
     * Index -1 also maps to the main core; any other value besides 0 and 1 gives null, which
     * callers check.
     */
    public BKCore getBKCore( int nIdx ) {
        switch( nIdx ) {
            case 0: return mBKCore;
            case 1: return mBKCoreCompare;
            case -1: return mBKCore;
        }
        return null;
    }

    /**
     * A layer counts as visible only if both the layer and its viewmode_root child are VISIBLE.
     */
    boolean isVisibleLayer(View objLay)
    {
        boolean bRet = false;
        if( objLay!=null && objLay.getVisibility() == View.VISIBLE ) {
            View lay = objLay.findViewById(R.id.viewmode_root);
            if( lay != null && lay.getVisibility() == View.VISIBLE )     bRet = true;
        }
        return bRet;
    }

    void onGestureDoubleTapup( MotionEvent event, boolean bProcessed ) {
            // have processed long event control
            if (bProcessed) return;
            // drawing control mode (temp control block)
            View objSTSetup = findViewById(R.id.viewmode_swingtracer);
            // No scale reset while the swing tracer view is shown.
            if( objSTSetup.getVisibility()==View.VISIBLE  )
                return;

            // double tapping, normalize the video scale
            for( int i = 0; i < 2; i++ ) {
                if( isUsesTouchActionThisIndex( event, i ) ) {
                    // Double tap normalizes the current scale for each touched index and applies
                    // it with the flag set to true.
                    float fScale = mVSurface.normalizeScale(i, mVSurface.getDrawScale(i), true);
                    mVSurface.setDrawScale( i, fScale, true );
                }
            }
    }
    boolean onGestureStepmove( float distanceX, float distanceY, MotionEvent e1, MotionEvent e2 ) {

        // Step moves apply only in play mode 0; other modes still report the event as consumed.
        if( getPlayMode() == 0 ) {

            // Vertical move scroll
            if (Math.abs(distanceY) < dpToPx(3))
                return false;

            for( int i = 0, iCnt = 2; i < iCnt; i++ ) {
                if( isUsesTouchActionThisIndex( e1, i ) ) {

                    BKCore bkCore = getBKCore(i);
                    if( bkCore != null ) {
                        if( distanceY > 0 )
                            bkCore.moveStep( 1 );
                        else
                            bkCore.moveStep( -1 );
                        changePlaySpeed( 0.0f );
                    }
                }
            }
        }
        return true;
    }
    boolean onGestureBrightness( float distanceX, float distanceY, MotionEvent e1, MotionEvent e2 ) {
        if( isVisibleLayer(mDrawLayerView) == true || isVisibleLayer(mColorView) == true || isVisibleLayer(mBookmarkView) == true )
            return false;

        // Brightness setting
        Display display = getWindowManager().getDefaultDisplay();
        Point size =  new Point();
        display.getSize(size);
        int maxx = size.x;
        int maxy = size.y;

        // Dividing by size.y*2 then multiplying by 2 reduces to -distanceY/size.y, so a drag over
        // the full screen height changes brightness by 1.0. Example: size.y 2000, distanceY -200
        // gives +0.1. The sign is flipped so an upward drag raises it.
        float ratio = -distanceY / (float)(size.y * 2.0f) * 2.0f;
        if( ratio == 0 ) return false;

        float fValuePre = BKSystemControl.getBrightness(getWindow());
        float targetY = BKSystemControl.getBrightness(getWindow());
        Log.d(TAG, "BrightCtrl cur:"+targetY + ",  tar:" + ratio + ",  vel:" + distanceY + ",  fValuePre:" + fValuePre+",  size.y:" + size.y );

        float fBright = BKSystemControl.getBrightness(getWindow());
        // Brightness is clamped to 0..1 before it is applied and stored.
        fBright = Math.max(0.0f, Math.min(1.0f, fBright + ratio));
        BKSystemControl.setBrightness( getWindow(), fBright );
        // apply to config control save
        android.content.SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.mForgroundActivity);
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat("brightness", fBright); editor.apply();
        updateInfo( String.format( "%d%%", (int)(fBright*100) ), 1 );
        return true;
    }
    boolean onGestureVolume( float distanceX, float distanceY, MotionEvent e1, MotionEvent e2 ) {
        // Volumn setting
        if( mBKCore.getPlaySpeed() == 0.0f)
            return false;

        Display display = getWindowManager().getDefaultDisplay();
        Point size =  new Point();
        display.getSize(size);
        int maxx = size.x;
        int maxy = size.y;

        // Same mapping as brightness: a full-height drag moves volume by 1.0, upward raises it,
        // and the result is clamped to 0..1.
        float ratio = -distanceY / (float)(size.y * 2.0f) * 2.0f;
        if( ratio == 0 ) return false;

        float fVolumn = BKSystemControl.getVolumn(getApplicationContext());
        fVolumn = Math.max(0.0f, Math.min(1.0f, fVolumn + ratio));
        BKSystemControl.setVolumn(getApplicationContext(), fVolumn);
        updateInfo( String.format( "%d%%", (int)(fVolumn*100) ), 2 );
        return true;
    }
    boolean onGestureDrag( float distanceX, float distanceY, float predistX, float predistY, MotionEvent e1, MotionEvent e2 ) {
        Log.d(TAG, "onGestureDrag : " + e1);

        // move the view position of each touched layer
        for( int i = 0, iCnt = 2; i < iCnt; i++ ) {
            if( isUsesTouchActionThisIndex( e1, i ) ) {
                Log.d(TAG, "onGestureDrag2 : " + i);

                float[] mOffsets = new float[2];
                mVSurface.getDrawOffset(i, mOffsets);
                float fScale = mVSurface.getDrawScale(i);
                // Pixel deltas are turned into offsets relative to surface width and divided by
                // scale, so a zoomed view pans less per pixel. The Y delta is also divided by
                // width, which keeps both axes in the same units.
                mOffsets[0] += predistX / (float) (mVSurface.getWidth()) / fScale;
                mOffsets[1] += predistY / (float) (mVSurface.getWidth()) / fScale;
                mVSurface.setDrawOffset(i, mOffsets[0], mOffsets[1]);
            }
        }
        // mask effect update
        updateMaskEffect();
        return true;
    }

    boolean onGestureScale(float focusx, float focusy, float scale, float predist, MotionEvent e1, MotionEvent e2  ) {
        // pinch scale
        if( scale == 0 || predist == 0) return true;

        // drawing control mode (temp control block)
        View objSTSetup = findViewById(R.id.viewmode_swingtracer);
        if( objSTSetup.getVisibility()==View.VISIBLE  )
            return true;

        // multi touch pinch in out
        for( int i = 0, iCnt = 2; i < iCnt; i++ ) {
            if (isUsesTouchActionThisIndex(e1, i)) {

                // scale is a relative change: 0.1 grows the current draw scale by 10% before it is
                // normalized.
                float fDrawScale = mVSurface.getDrawScale(i) * (1.0f + scale);
                fDrawScale = mVSurface.normalizeScale(i, fDrawScale, false);
                mVSurface.setDrawScale(i, fDrawScale, false);
            }
        }
        updateMaskEffect();
        return true;
    }

    public String getRealPathFromURI(Uri contentUri) {
        String res = "";
        // Only the _data column is asked for; if the query fails or gives no row the result stays
        // an empty string, and a thrown error is swallowed the same way.
        Cursor cursor = getContentResolver().query(contentUri, new String[]{"_data"}, null, null, null);
        if(cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int column_index = 0;
                    if (cursor.getCount() > 0)
                        res = cursor.getString(column_index);
                    cursor.close();
                }
            }catch (Throwable t)
            {
            }
        }
        return res;
    }
    void setGhostProgSetting( View objRoot, final View parentView, final int type )
    {
        final TextView txtAlpha = objRoot.findViewById(R.id.txtTextValue);
        final TextView txtTitle = objRoot.findViewById(R.id.txtTextTitle);
        final ImageView imgIcon = objRoot.findViewById(R.id.imgText);
        final SeekBar seekBar = objRoot.findViewById(R.id.seekbar);

        switch( type )
        {
            case 0: // ghostAlpha
            {
                txtTitle.setText(getString(R.string.menu_ghostalpha));
                imgIcon.setBackground(getResources().getDrawable(R.drawable.icon_alpha, null));
                seekBar.setProgress(100);
                txtAlpha.setText("100");
            }break;
            case 1: // ghostTintColor
            {
                txtTitle.setText(getString(R.string.menu_ghostcolor));
                imgIcon.setBackground(getResources().getDrawable(R.drawable.icon_color, null));
                seekBar.setProgress(50);
                txtAlpha.setText("50");
            }break;
            case 2: // ghostTintColor
            {
                txtTitle.setText(getString(R.string.menu_ghostcolor));
                imgIcon.setBackground(getResources().getDrawable(R.drawable.icon_color, null));
                seekBar.setProgress(50);
                txtAlpha.setText("50");
            }break;
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // seekBar supply the alpha value from 0% to 100% and divide 100 with float
                switch (type) {
                    case 0: {
                        // Progress 0..100 is mapped to 0.0..1.0; type 0 sets ghost alpha, and
                        // every other type sets extension value 0.
                        mVSurface.setGhostAlpha(((float) progress /100.0f));
                    } break;
                    default: {
                        mVSurface.setGhostExtValue(0, ((float) progress / 100.0f));
                    } break;
                }

                txtAlpha.setText(String.format("%d", (int)(progress)));

                // The parent seek bar is kept in step with this one.
                if( parentView != null )
                {
                    SeekBar seekBar1 = parentView.findViewById(R.id.seekbar);
                    seekBar1.setProgress(progress);
                }
                Log.d( BKBillingActivity.TAG, (" setGhost Seek:" + type + ",  value : "  + (float) progress / 100.0f) );
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    private void initFilename() {
        // GET THE FILE PATH (ANDROID BASE)
        Intent intent = getIntent();
        if (intent != null && intent.getAction()!=null) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_VIEW)) {
                Uri strUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (strUri == null) strUri = intent.getData();

                if (strUri != null) {
                    String strFilenameURI = strUri.toString();
                    String strFilename = getRealPathFromURI(strUri);
                    // A resolved path longer than one character is preferred; otherwise the URI
                    // text itself is used.
                    if(strFilename != null && strFilename.length() > 1)
                        strFileURLMain = strFilename;
                    else
                        strFileURLMain = strFilenameURI;
                } else {
                    Bundle extras = intent.getExtras();
                    strFileURLMain = (extras != null) ? (extras.getString(Intent.EXTRA_TEXT)) : "";
                }
                Log.d(TAG, "initVideoView  (send/view) :" + strFileURLMain);
            }
            if (strFileURLMain != null) {
                // An empty path from the send/view branch falls back to the "file" extra, which
                // may be null.
                if (strFileURLMain.length() < 1)
                    strFileURLMain = intent.getStringExtra("file");

                // second file path (for the compare mode)
                strFileURLSub = intent.getStringExtra("file2");
            }

            // get the stream (URL / streaming) flags from the intent
            bUsingStreamURL = intent.getBooleanExtra("usingstream", false);
            bProcessedURLParse = intent.getBooleanExtra("doneurlparse", false);

            if( strFileURLMain != null && (strFileURLMain.contains("content://") || strFileURLMain.contains("file://")) )
            {
                // create temporial work file for content uri
                Uri uri = Uri.parse(strFileURLMain);
                Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
                if(returnCursor != null && returnCursor.moveToFirst())
                {
                    try {
                        // get inputstream and create the file to work
                        File workFile = new File(getCacheDir(), "icloo_temp" );
                        InputStream inputStream = getContentResolver().openInputStream(uri);
                        FileOutputStream outputStream = new FileOutputStream(workFile);

                        try {
                            // Buffer size is available() clamped to 1..1048576 bytes, so a stream
                            // reporting 0 still gets a 1-byte buffer and a large one never
                            // allocates more than 1 MB; available() only sizes the buffer, the
                            // loop below reads until -1.
                            byte[] buffers = new byte[Math.max(1, Math.min(inputStream.available(), 1024 * 1024))];
                            int nRead = 0;
                            while ((nRead = inputStream.read( buffers ) ) != -1) {
                                outputStream.write( buffers, 0, nRead );
                            }
                            Log.e(TAG, "BKCore  new file name : " + workFile.getAbsolutePath());
                            inputStream.close();
                            outputStream.close();
                            strFileURLMain = workFile.getAbsolutePath();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            if( bProcessedURLParse == false && strFileURLMain != null ) {
                if (strFileURLMain.contains( "http" )) {
                }
            }
        }
    }
    // -------------------------------------------------------------------------------------------------
    // Utility function
    // -------------------------------------------------------------------------------------------------

    @Override
    public boolean isBannerShow() {
        // The banner shows only when none of the listed purchases or subscriptions is registered,
        // and then only if the player banner flag is set.
        if( !MainActivity.isPurchaseReg( ITEM_PURPOSE_NOADS) &&
                !MainActivity.isPurchaseReg( ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH) &&
                !MainActivity.isPurchaseReg( ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR) &&
                !MainActivity.isPurchaseReg( ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH) &&
                !MainActivity.isPurchaseReg( ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR) &&
                !MainActivity.isPurchaseReg( ITEM_PURPOSE_BUY_LIFETIME) &&
                !MainActivity.isPurchaseReg( ITEM_PREG_BANNER)
        )
        {
            return MainActivity.bShowPlayerBanner;
        }
        return false;
    }
}
