/*
 * Runs a camera2 camera into a TextureView preview and a MediaRecorder surface at the same time,
 * recording video at a chosen camera, size and frame rate, with a constrained high-speed session
 * whenever the frame rate is 120 or more. initSurface must supply the view and listener first.
 * updateCamInfo reads the saved preferences, initCamera lists the size and fps combinations the
 * camera offers into mCamList, and findCamInfo picks mCurCameraInfo from that list. onResume
 * starts the background thread and opens the camera; once the device is open, startPreview builds
 * a fresh prepared recorder and capture session each time. startRecording rebuilds that pipeline
 * and starts the recorder, a main-thread timer reports elapsed seconds to the listener, and
 * onPause stops recording, closes the camera and ends the thread.
 */
package kr.velrovio.iclooplayer;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

import kr.velrovio.tools.BKTools;

/**
 * The MediaRecorder.OnInfoListener side only logs events; recording state is tracked by the flags
 * and timer below.
 */
public class BKRecordCamera extends Fragment implements MediaRecorder.OnInfoListener {
    public static String TAG= "NSRecCamFrag";

    /**
     * Status codes passed to the listener; the timer only ever sends NSREC_STATUS_REC.
     */
    static final int NSREC_STATUS_STOPPED= 0;
    static final int NSREC_STATUS_REC= 2;


    private static final int SENSOR_ORIENTATION_DEFAULT_DEGREES= 90;
    private static final int SENSOR_ORIENTATION_INVERSE_DEGREES= 270;

    /**
     * Maps a display rotation to the MediaRecorder orientation hint. The first table serves
     * back-facing cameras and the inverse table serves the rest; for example, ROTATION_0 gives 90
     * for the back camera and 270 for the front camera.
     */
    private static final SparseIntArray FIXLAYOUT_ORIENTATIONS= new SparseIntArray();
    private static final SparseIntArray FIXLAYOUT_INVERSE_ORIENTATIONS= new SparseIntArray();

    static {
        FIXLAYOUT_ORIENTATIONS.append(Surface.ROTATION_0, SENSOR_ORIENTATION_DEFAULT_DEGREES);
        FIXLAYOUT_ORIENTATIONS.append(Surface.ROTATION_90, 180);
        FIXLAYOUT_ORIENTATIONS.append(Surface.ROTATION_180, 270);
        FIXLAYOUT_ORIENTATIONS.append(Surface.ROTATION_270, 0);

        FIXLAYOUT_INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, SENSOR_ORIENTATION_INVERSE_DEGREES);
        FIXLAYOUT_INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 180);
        FIXLAYOUT_INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, 90);
        FIXLAYOUT_INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 0);
    }


    /**
     * Preference keys. The camera id is stored as an int and read back with String.valueOf, so ids
     * handled here must be numeric strings for Integer.valueOf in setCamInfo and
     * openCamera_current.
     */
    public static String PREF_RECORD_CAMID= "pref_record_camid";
    public static String PREF_RECORD_RESOLUTION_WIDTH= "pref_record_res_width";
    public static String PREF_RECORD_RESOLUTION_HEIGHT= "pref_record_res_height";
    public static String PREF_RECORD_FPS= "pref_record_fps";

    public static String PREF_RECORD_SOUNDON= "pref_record_soundon";

    public static String PREF_RECORD_TIMER_START= "pref_record_timer_start";
    public static String PREF_RECORD_TIMER_DURATION= "pref_record_timer_duration";



    /**
     * Checked through BKTools before any camera is opened; if any is missing, they are requested
     * and the open is abandoned.
     */
    private static final String[] VIDEO_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * True from a successful recorder start() until stopRecording; it decides whether stop() is
     * called and whether startRecording acts as a toggle.
     */
    private boolean mIsRecordingVideo= false;
    private BKRecordcamTextureView mTextureView= null;

    private CameraDevice mCameraDevice = null;
    private Size mPreviewSize;
    private Size mVideoSize;

    private MediaRecorder mMediarecorder= null;
    private String mVideoFilePath= "";

    private Semaphore mCameraOpenCloseLock= new Semaphore(1);

    /**
     * Only one of these two sessions is assigned per configuration, chosen by the fps >= 120 rule;
     * closeCamera closes whichever is set.
     */
    private CameraCaptureSession mPreviewSession;
    private CameraConstrainedHighSpeedCaptureSession mPreviewSessionHighSpeed;
    /**
     * Session callbacks and repeating requests run here; the handler is created in onResume and
     * cleared in onPause.
     */
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;

    /**
     * Used as the lookup key for the orientation hint instead of the live display rotation.
     */
    int nOrientation= Surface.ROTATION_0;

    /**
     * Receives onRecordInfo from the timer roughly every 10 ms while the timer runs.
     */
    private OnBKRecordCameraListener mCallbackListener= null;

    /**
     * Stays null until updateCamInfo or setCamInfo finds a match. openCamera_current does nothing
     * while it is null, startPreview reads its fps and setUpMediaRecorder reads its lens
     * direction.
     */
    CameraInfo mCurCameraInfo= null;

    public static interface OnBKRecordCameraListener {
        public void onRecordInfo(MediaRecorder mr, int what, int extra);
    }

    /**
     * Must be called before onResume, because onResume calls mTextureView.isAvailable() without a
     * null check.
     */
    public void initSurface(BKRecordcamTextureView cameraview, OnBKRecordCameraListener callback) {
        mTextureView= cameraview;
        mCallbackListener= callback;
    }

    /**
     * One selectable recording mode: id is the entry's index in mCamList when added, dir is the
     * LENS_FACING value and fps is the single target frame rate.
     */
    class CameraInfo {
        int id;
        String strCamID;
        int dir;
        Size size;
        int fps;
        int[] capabilities;

        public void print() {
            Log.d(TAG, "CAMINFO ID:"+strCamID+", Dir:"+dir+", Size:"+size+", Fps:"+fps);
        }
    }

    /**
     * Rebuilt from scratch by every initCamera call and returned by reference, not copied.
     */
    List<CameraInfo> mCamList= new ArrayList<>();

    /**
     * Called before each add, so mCamList never holds two entries with the same id, Size reference
     * and fps.
     */
    private boolean isContain(CameraInfo ci) {
        for (CameraInfo ci2 : mCamList) {
            // A candidate counts as already present when the same camera, the same Size instance
            // and the same fps is listed; Size is compared by reference here, so equal sizes from
            // different arrays are not merged.
            if(ci2.strCamID.equals(ci.strCamID) && ci2.size==ci.size && ci2.fps==ci.fps)
                return true;
        }
        return false;
    }

    /**
     * Returns true only when the given id appears in the camera list and that camera advertises
     * the CONSTRAINED_HIGH_SPEED_VIDEO capability.
     */
    public boolean isSupportsHighSpeed(String strCamID) {
        CameraManager cameraManager = (CameraManager) getActivity().getSystemService(getContext().CAMERA_SERVICE);

        String[] camList= null;
        try {
            camList= cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        for(String camid : camList)
        {
            try {
                if(strCamID.equals(camid))
                {
                    CameraCharacteristics camCharator= cameraManager.getCameraCharacteristics(camid);
                    int[] capabilities= camCharator.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                    for(int capa : capabilities) {
                        if( capa== CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO) {
                            return true;
                        }
                    }
                }

            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Only the camera whose id equals strCamID is examined. A high-speed request on a camera
     * without that capability falls back to the normal path, so callers may get 30 fps entries
     * when they asked for high speed.
     */
    public List<CameraInfo> initCamera(String strCamID, boolean usesHighspeed) {
        mCamList.clear();

        Log.d(TAG, "==initCamera  camID:"+strCamID+", usesHighspeed:"+usesHighspeed);

        CameraManager cameraManager = (CameraManager) getActivity().getSystemService(getContext().CAMERA_SERVICE);

        String[] camList= null;
        try {
            camList= cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        for(String camid : camList)
        {
            try
            {
                if(strCamID.equals(camid))
                {
                    CameraCharacteristics camCharator= cameraManager.getCameraCharacteristics(camid);
                    int camDir= camCharator.get(CameraCharacteristics.LENS_FACING);
                    int[] capabilities= camCharator.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                    StreamConfigurationMap smap = camCharator.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                    boolean supportsHighSpeed= false;
                    for(int capa : capabilities)
                    {
                        if( capa== CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO)
                        {
                            supportsHighSpeed= true;
                            break;
                        }
                    }

                    // Downgrades the request so the high-speed size and fps queries below are
                    // never made on a camera that lacks the capability.
                    if(usesHighspeed==true && supportsHighSpeed==false)
                        usesHighspeed= false;

                    if (usesHighspeed==true)
                    {
                        // Adds one entry per high-speed size and fps range. For example, 1280x720
                        // with ranges [30,120] and [120,120] yields fps 120 twice, and the second
                        // entry is dropped by isContain because it has the same Size object and
                        // fps.
                        for (Size size : smap.getHighSpeedVideoSizes())
                        {
                            // High-speed sizes taller than 1080 are skipped.
                            if (size.getHeight()<=1080) {
                                for (Range<Integer> range : smap.getHighSpeedVideoFpsRangesFor(size)) {
                                    CameraInfo item= new CameraInfo();
                                    item.id = mCamList.size();
                                    item.strCamID = camid;
                                    item.size = size;
                                    item.dir = camDir;
                                    // Only the upper bound of each range is kept, and that fixed
                                    // rate is later applied as both ends of the AE target range.
                                    item.fps = range.getUpper();
                                    item.capabilities = capabilities;
                                    if (isContain(item) == false) {
                                        mCamList.add(item);
                                        Log.d(TAG, " >additem  CAMINFO  -id:" + item.id + ", Size:" + item.size.getWidth() + "x" + item.size.getHeight());
                                        item.print();
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        for (Size size : smap.getOutputSizes(MediaRecorder.class))
                        {
                            // The normal path offers only 1920x1080 and 1280x720 recorder sizes,
                            // each at a fixed 30 fps.
                            if( (size.getWidth()==1920 && size.getHeight()==1080) ||
                                    (size.getWidth()==1280 && size.getHeight()==720) )
                            {
                                CameraInfo item= new CameraInfo();
                                item.id= mCamList.size();
                                item.strCamID= camid;
                                item.size= size;
                                item.dir= camDir;
                                item.fps= 30;
                                item.capabilities= capabilities;
                                if(isContain(item)==false) {
                                    mCamList.add(item);
                                    item.print();
                                }
                            }
                        }
                    }
                }
            } catch (CameraAccessException e)
            {
                e.printStackTrace();
                // On a camera access failure the log file is uploaded, but only when an error-log
                // URL longer than one character is configured.
                if (MainActivity.mDeviceInfo != null &&
                        MainActivity.mDeviceInfo.uses_errorlogurl != null &&
                        MainActivity.mDeviceInfo.uses_errorlogurl.length()>1) {
                    BKTools.sendLogfileUpload(getContext(), MainActivity.mDeviceInfo.uses_errorlogurl, "camerafail");
                }
            }
        }

        return mCamList;
    }

    /**
     * Requires an exact fps, an equal size by value and the same id. If nothing matches, it tries
     * 1280x720 with the same id and fps, and otherwise returns null. For example, asking for
     * 1920x1080@30 on a camera that lists only 720p gives the 1280x720@30 entry.
     */
    public CameraInfo findCamInfo(String strCamID, Size size, int fps) {
        CameraInfo retCamInfo= null;
        for (CameraInfo ci:mCamList) {
            if(ci.fps>fps)
                continue;
            if(ci.fps<fps)
                continue;
            if(ci.size.equals(size)==false)
                continue;
            if(ci.strCamID.equals(strCamID)==false)
                continue;

            retCamInfo= ci;
            break;
        }

        if(retCamInfo==null) {
            Size size720p= new Size(1280,720);
            for (CameraInfo ci:mCamList) {
                if(ci.fps>fps)
                    continue;
                if(ci.fps<fps)
                    continue;
                if(ci.size.equals(size720p)==false)
                    continue;
                if(ci.strCamID.equals(strCamID)==false)
                    continue;

                retCamInfo= ci;
                break;
            }
        }

        return retCamInfo;
    }

    /**
     * Uses the preference defaults camera "0", 1280x720 and 30 fps when nothing is saved. The
     * returned value is the matched list entry, which may be the 720p fallback or null, not the
     * temporary object holding the requested values.
     */
    public CameraInfo updateCamInfo() {
        CameraInfo retCurCameraInfo= new CameraInfo();


        retCurCameraInfo.strCamID= String.valueOf(MainActivity.getPref(PREF_RECORD_CAMID,0));
        retCurCameraInfo.size= new Size(
                (MainActivity.getPref(PREF_RECORD_RESOLUTION_WIDTH, 1280)), MainActivity.getPref(PREF_RECORD_RESOLUTION_HEIGHT, 720));
        retCurCameraInfo.fps= MainActivity.getPref(PREF_RECORD_FPS, 30);

        // 120 fps or more selects the high-speed list, the same threshold openCamera_current and
        // startPreview use.
        boolean usesHighSpeed= retCurCameraInfo.fps>=120;
        initCamera(retCurCameraInfo.strCamID, usesHighSpeed);

        mCurCameraInfo= findCamInfo(retCurCameraInfo.strCamID, retCurCameraInfo.size, retCurCameraInfo.fps);

        Log.d(TAG, "updateCamInfo  CAMID:"+retCurCameraInfo.strCamID+", size:"+retCurCameraInfo.size.getWidth()+","+retCurCameraInfo.size.getHeight()+", fps:"+retCurCameraInfo.fps);

        return mCurCameraInfo;
    }

    /**
     * Resolves ci against the current mCamList, so the saved id and size are those of the matched
     * entry, possibly the 720p fallback. The fps saved from ci is equal to the matched entry's
     * fps, because findCamInfo demands an exact fps match.
     */
    public void setCamInfo(CameraInfo ci) {
        if(ci==null)
            return;

        mCurCameraInfo= findCamInfo(ci.strCamID, ci.size, ci.fps);

        MainActivity.setPref(PREF_RECORD_CAMID, Integer.valueOf(mCurCameraInfo.strCamID).intValue());
        MainActivity.setPref(PREF_RECORD_RESOLUTION_WIDTH, mCurCameraInfo.size.getWidth());
        MainActivity.setPref(PREF_RECORD_RESOLUTION_HEIGHT, mCurCameraInfo.size.getHeight());
        MainActivity.setPref(PREF_RECORD_FPS, ci.fps);


        Log.d(TAG, "setCamInfo  CAMID:"+ci.strCamID+", size:"+ci.size.getWidth()+","+ci.size.getHeight()+", fps:"+ci.fps);

        // The camera is closed and reopened so the new size and frame rate take effect; the new
        // session is built by startPreview once onOpened fires.
        closeCamera();
        openCamera_current();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The background thread is started before any open, because session creation in startPreview
     * posts to mBackgroundHandler.
     */
    @Override
    public void onResume() {
        super.onResume();

        startBackgroundThread();



        if(mTextureView.isAvailable()) {
            openCamera_current();
        }
        else {
            // If the texture is not ready yet, the camera opens when it becomes available, and a
            // size change rebuilds the whole preview and recorder pipeline.
            mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    openCamera_current();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    startPreview();
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning false leaves releasing the SurfaceTexture to the app instead of
                    // the TextureView.
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            });
        }
    }

    /**
     * Recording is stopped first so its file is finished and registered. The camera is closed
     * next, and the handler thread its sessions use is ended last.
     */
    @Override
    public void onPause() {
        if(mIsRecordingVideo) {
            stopRecording();
        }

        closeCamera();
        stopBackgroundThread();

        super.onPause();
    }

    private void startBackgroundThread() {
        mBackgroundThread= new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler= new Handler(mBackgroundThread.getLooper());
    }

    /**
     * quitSafely lets already-due messages run before the looper exits, and join waits for that.
     * If the wait is interrupted, the fields keep their old values.
     */
    private void stopBackgroundThread() {
        mBackgroundThread.quitSafely();

        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries an exact match first, then the first 4:3 size no wider than expected, then the last
     * entry. For example, with 1920x1080 absent, 1440x1080 qualifies because 1080*4/3 = 1440 and
     * 1440 <= 1920.
     */
    private static Size chooseVideoSize(Size[] choices, Size expectedSize) {
        for (Size size : choices) {
            if (size.getWidth() == expectedSize.getWidth() && size.getHeight() == expectedSize.getHeight()) {
                return size;
            }
        }

        for (Size size : choices) {
            if (size.getWidth() == size.getHeight()*4/3 &&
                    size.getWidth()<=expectedSize.getWidth())
                return size;
        }

        Log.e(TAG, "Couldn't find any suitable video size");
        return choices[choices.length-1];
    }

    /**
     * Keeps sizes whose height equals width*h/w in integer math and that cover width x height,
     * then returns the smallest by area. For example, with aspect 16:9 and a 1280x720 target, both
     * 1920x1080 and 1280x720 qualify and 1280x720 wins; with none qualifying, the first choice is
     * returned.
     */
    private static Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {
        // Collect the supported resolutions that are at least as big as the preview Surface
        List<Size> bigEnough= new ArrayList<>();
        int w= aspectRatio.getWidth(), h= aspectRatio.getHeight();
        for(Size option : choices) {
            if(option.getHeight()==option.getWidth()*h/w &&
                    option.getWidth()>=width && option.getHeight()>=height) {
                bigEnough.add(option);
            }
        }

        if(bigEnough.size()>0) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        }
        else {
            Log.e(TAG, "Couldn't find any suitable preview size");
            return choices[0];
        }

    }

    /**
     * Only ROTATION_90 and ROTATION_270 get a mapping. For 0 and 180 an identity matrix is set,
     * which clears any earlier transform.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        Activity activity= getActivity();
        if(null==mTextureView || null==mPreviewSize || null==activity) {
            return;
        }

        int rotation= activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix= new Matrix();

        RectF viewSize= new RectF(0,0,viewWidth, viewHeight);
        // The buffer rectangle takes the preview size with width and height swapped, so the
        // mapping accounts for the rotated buffer.
        RectF bufferSize= new RectF(0,0, mPreviewSize.getHeight(), mPreviewSize.getWidth());


        float centerX=viewSize.centerX(), centerY=viewSize.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferSize.offset(centerX-bufferSize.centerX(), centerY-bufferSize.centerY());
            matrix.setRectToRect(viewSize, bufferSize, Matrix.ScaleToFit.FILL);
            // The larger of the two ratios is used so the preview covers the whole view, with the
            // overflow cropped.
            float scale= Math.max((float)viewHeight/mPreviewSize.getHeight(), (float)viewWidth/mPreviewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // 90*(rotation-2) gives -90 degrees for ROTATION_90 (value 1) and 90 degrees for
            // ROTATION_270 (value 3).
            matrix.postRotate(90*(rotation-2), centerX, centerY);
        }
        mTextureView.setTransform(matrix);
    }

    /**
     * camIndex is used as a position in getCameraIdList, and openCamera_current passes the numeric
     * value of the stored id. An index past the end returns without opening anything.
     */
    private void openCamera(int width, int height, int camIndex, boolean usesHighSpeed) {
        final Activity activity= getActivity();

        if(!BKTools.hasPermissionsGranted(getActivity(), VIDEO_PERMISSIONS)) {
            // The open is abandoned after requesting permissions, so a later call has to retry it.
            BKTools.requestVideoPermissions(getActivity(), VIDEO_PERMISSIONS);
            return;
        }

        Log.d(TAG, "====openCamera  CAMINFO  -nCamIndex:"+camIndex+", Size:"+width+"x"+height+",  "+usesHighSpeed);

        CameraManager cameraManager= (CameraManager)getActivity().getSystemService(getContext().CAMERA_SERVICE);
        try {
            Log.d(TAG, "tryAcquire");

            String[] camList= cameraManager.getCameraIdList();
            if(camList.length<=camIndex)
                return;

            String cameraID= camList[camIndex];

            CameraCharacteristics cameraCharacteristics= cameraManager.getCameraCharacteristics(cameraID);
            StreamConfigurationMap map= cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if(map==null) {
                throw new RuntimeException("Cannot get available preview/video sizes");
            }

            int cameraHardwareLevel = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            Log.d(TAG, "cam HARDWARE_LEVEL :" + cameraHardwareLevel);




            // Rebuilds mCamList for this camera; mCurCameraInfo still points to the entry found
            // earlier.
            initCamera(cameraID, usesHighSpeed);


            // The video size is picked from the recorder's supported outputs, and the preview size
            // is then matched to the video size from the SurfaceTexture outputs.
            mVideoSize= chooseVideoSize(map.getOutputSizes(MediaRecorder.class), new Size(width, height));
            mPreviewSize= chooseVideoSize(map.getOutputSizes(SurfaceTexture.class), mVideoSize);


            if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }


            // With a null handler, these callbacks run on the looper of the calling thread.
            cameraManager.openCamera(cameraID, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    mCameraDevice= camera;
                    Log.d(TAG, "OpenStartPreview");
                    // mCameraDevice is assigned first because startPreview returns early while it
                    // is null.
                    startPreview();
                    if(null!=mTextureView) {
                        // Landscape uses the preview size as is and portrait swaps it, so the
                        // view's aspect ratio follows the screen orientation.
                        if( getResources().getConfiguration().orientation==
                                android.content.res.Configuration.ORIENTATION_LANDSCAPE ) {
                            mTextureView.setAspectRatio(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                        }
                        else {
                            mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
                        }
                        configureTransform(mTextureView.getWidth(), mTextureView.getHeight());
                    }
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    // The device is closed and cleared, then the failure log is uploaded if an
                    // error-log URL is configured.
                    camera.close();
                    mCameraDevice= null;

                    if (MainActivity.mDeviceInfo != null &&
                            MainActivity.mDeviceInfo.uses_errorlogurl != null &&
                            MainActivity.mDeviceInfo.uses_errorlogurl.length()>1) {
                        BKTools.sendLogfileUpload(getContext(), MainActivity.mDeviceInfo.uses_errorlogurl, "camerafail");
                    }

                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    // Closes the device and uploads the failure log under the same URL condition
                    // as onDisconnected.
                    camera.close();

                    if (MainActivity.mDeviceInfo != null &&
                            MainActivity.mDeviceInfo.uses_errorlogurl != null &&
                            MainActivity.mDeviceInfo.uses_errorlogurl.length()>1) {
                        BKTools.sendLogfileUpload(getContext(), MainActivity.mDeviceInfo.uses_errorlogurl, "camerafail");
                    }
                }
            }, null);
        } catch (CameraAccessException e) {
        } catch (NullPointerException e) {
        }
    }

    /**
     * Closes the device and whichever session exists. A file under 10 bytes at the current path is
     * treated as an empty recording and deleted; the initial empty path is not a file, so nothing
     * is deleted then.
     */
    private void closeCamera() {
        if(mCameraDevice != null) {
            mCameraDevice.close();
        }
        mCameraDevice= null;
        if(mPreviewSession!=null) {
            mPreviewSession.close();
            mPreviewSession= null;
        }
        if (mPreviewSessionHighSpeed!=null) {
            mPreviewSessionHighSpeed.close();
            mPreviewSessionHighSpeed= null;
        }

        File fVideo= new File(mVideoFilePath);
        if(fVideo.isFile() && fVideo.length()<10) {
            fVideo.delete();
        }
    }

    /**
     * Uses the same fps >= 120 threshold for high speed as updateCamInfo and startPreview.
     */
    public void openCamera_current() {
        if (mCurCameraInfo!=null) {
            openCamera(mCurCameraInfo.size.getWidth(), mCurCameraInfo.size.getHeight(), Integer.valueOf(mCurCameraInfo.strCamID), mCurCameraInfo.fps>=120);
        }
    }


    /**
     * Picks a CamcorderProfile by exact size, falling back to 720p. The profile then sets the
     * output format, encoders, frame size and rate, so a 1440x1080 video size records with the
     * 720p profile.
     */
    private void setUpMediaRecorder(Size videoSize) throws IOException {
        CamcorderProfile profile= null;
        if(videoSize.getWidth()==720 && videoSize.getHeight()==480)
            profile= CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
        else if(videoSize.getWidth()==1280 && videoSize.getHeight()==720)
            profile= CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
        else if(videoSize.getWidth()==1920 && videoSize.getHeight()==1080)
            profile= CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
        else if(videoSize.getWidth()==3840 && videoSize.getHeight()==2160)
            profile= CamcorderProfile.get(CamcorderProfile.QUALITY_2160P);
        else
            profile= CamcorderProfile.get(CamcorderProfile.QUALITY_720P);

        // Sources must be set before setProfile, and the output file before prepare, as
        // MediaRecorder requires.
        mMediarecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediarecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediarecorder.setProfile(profile);

        // A new file name is taken on every setup, which happens on every startPreview, not only
        // when recording starts.
        mVideoFilePath = BKTools.getNewVideoFilename(getContext());
        mMediarecorder.setOutputFile(mVideoFilePath);

        Activity activity=getActivity();
        // prepare runs only while the fragment is attached to an activity.
        if(activity!=null)
        {
            Log.d(TAG, "Orientation : "+activity.getWindowManager().getDefaultDisplay().getRotation()+", tar:"+FIXLAYOUT_ORIENTATIONS.get(activity.getWindowManager().getDefaultDisplay().getRotation()));
            // With nOrientation at ROTATION_0, the back camera gets a hint of 90 and any other
            // lens gets 270.
            if(mCurCameraInfo.dir==CameraCharacteristics.LENS_FACING_BACK)
                mMediarecorder.setOrientationHint(FIXLAYOUT_ORIENTATIONS.get(nOrientation));
            else
                mMediarecorder.setOrientationHint(FIXLAYOUT_INVERSE_ORIENTATIONS.get(nOrientation));

            mMediarecorder.prepare();
        }
    }

    /**
     * Each call throws away the previous recorder and builds a new prepared recorder, a new file
     * and a new session. The same record-template request targets both the preview and the
     * recorder surfaces, so frames flow into the recorder, but nothing is written until start() is
     * called.
     */
    public void startPreview() {
        Log.d(TAG, "startPreview  mVideoSize:"+mVideoSize
                +"  , mPreviewSize:"+mPreviewSize);

        // Nothing is started until the camera is open, the texture exists and a preview size was
        // chosen; the log line above prints a size not chosen yet as null.
        if(null==mCameraDevice || !mTextureView.isAvailable() || null==mPreviewSize)
            return;

        // Start a capture session

        if(mMediarecorder!=null) {
            // The old recorder is reset and released before a new one is made, so only one
            // recorder owns a surface at a time.
            mMediarecorder.reset();
            mMediarecorder.release();
            mMediarecorder= null;
        }

        try {
            List<Surface> surfaces= new ArrayList<>();


            surfaces.clear();


            SurfaceTexture surfaceTexture= mTextureView.getSurfaceTexture();
            // The texture buffer is set to the chosen preview size so the camera output matches
            // it.
            surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());


            CaptureRequest.Builder previewBuilder= mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            Surface previewSurface= new Surface(surfaceTexture);
            surfaces.add(previewSurface);
            previewBuilder.addTarget(previewSurface);

            mMediarecorder= new MediaRecorder();
            setUpMediaRecorder(mVideoSize);
            surfaces.add(mMediarecorder.getSurface());
            previewBuilder.addTarget(mMediarecorder.getSurface());


            // Decides both the session type created below and how requests are issued in
            // onConfigured.
            final boolean usesHighSpeed= mCurCameraInfo.fps>=120;

            CameraCaptureSession.StateCallback stateCallback= new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    try {
                        HandlerThread callbackThread= new HandlerThread("CameraHighSpeedPreview");
                        callbackThread.start();
                        // Nothing is posted to this thread (the requests use mBackgroundHandler), so
                        // it is ended at once rather than left running with each session.
                        callbackThread.quitSafely();

                        // Pins auto-exposure to a single rate, for example [120,120], before the
                        // requests are built.
                        previewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range.create(mCurCameraInfo.fps, mCurCameraInfo.fps));



                        if (usesHighSpeed) {
                            mPreviewSessionHighSpeed= (CameraConstrainedHighSpeedCaptureSession)session;

                            // A high-speed session needs its request expanded into a burst list
                            // and repeated with setRepeatingBurst, rather than repeated as a
                            // single request.
                            List requestList = mPreviewSessionHighSpeed.createHighSpeedRequestList(previewBuilder.build());
                            mPreviewSessionHighSpeed.setRepeatingBurst(requestList, null, mBackgroundHandler);
                        }
                        else {
                            mPreviewSession= session;

                            mPreviewSession.setRepeatingRequest(previewBuilder.build(), null /*콜백리스너*/, mBackgroundHandler);
                        }

                        if(usesHighSpeed) {
                            previewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
                            previewBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_HIGH_SPEED_VIDEO);
                        }
                        else {
                            previewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    Log.e(TAG, "onConfigureFailed");
                }
            };

            // A constrained high-speed session is used only at 120 fps or more; below that a
            // regular session is created.
            if (usesHighSpeed) {
                mCameraDevice.createConstrainedHighSpeedCaptureSession(surfaces, stateCallback, mBackgroundHandler);
            }
            else {
                mCameraDevice.createCaptureSession(surfaces, stateCallback, mBackgroundHandler);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only between pause() and resume(); stopRecording clears it.
     */
    boolean mIsRecordingVideoPause= false;
    /**
     * Toggles between pause and resume. It needs API 24 or later, is a no-op on older devices, and
     * is ignored when not recording.
     */
    public void pauseRecording() {
        if (isRecording()==false || mMediarecorder == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if(mIsRecordingVideoPause) {
                mMediarecorder.resume();
                mIsRecordingVideoPause= false;
            }
            else {
                mMediarecorder.pause();
                mIsRecordingVideoPause= true;
            }
        }
    }

    /**
     * Acts as a toggle: while recording, it finishes the file and rebuilds an idle preview.
     * Otherwise it clears any leftover prepared recorder, builds a fresh prepared one through
     * startPreview and starts it right away.
     */
    public void startRecording() {
        if(mIsRecordingVideo == true) {
            stopRecording();
            startPreview();
            return;
        }

        stopRecording();
        startPreview();

        if(mMediarecorder != null) {
            mMediarecorder.start();
            mIsRecordingVideo = true;
        }

        // The timer is reset and posted at once. Its first run only seeds lastTime, so no time is
        // counted before the next tick.
        lastTime = 0;
        recordedTime = 0;
        customHandler.postDelayed(updateTimerThread, 0);
    }

    /**
     * stop() is called only on a started recorder; a merely prepared recorder is just reset and
     * released. A file under 10 bytes is deleted; otherwise the path is passed to
     * BKTools.addNewFileVideo and its result is stored and returned.
     */
    public String stopRecording() {
        if(mMediarecorder!=null) {
            if(mIsRecordingVideo)
                mMediarecorder.stop();

            mMediarecorder.reset();
            mMediarecorder.release();
            mMediarecorder= null;
        }

        mIsRecordingVideo= false;
        mIsRecordingVideoPause= false;

        customHandler.removeCallbacks(updateTimerThread);

        File fVideo= new File(mVideoFilePath);
        if(fVideo.isFile() && fVideo.length()<10) {
            fVideo.delete();
        }
        else {
            mVideoFilePath = BKTools.addNewFileVideo(getContext(), mVideoFilePath);
        }

        return mVideoFilePath;
    }

    public boolean isRecording() {
        return mIsRecordingVideo;
    }

    public boolean isRecordingPaused() {
        return mIsRecordingVideoPause;
    }

    /**
     * Products are taken as long so large sizes cannot overflow int, and signum reduces the
     * difference to -1, 0 or 1. For example, 1920x1080 (2073600) against 1280x720 (921600) gives
     * 1.
     */
    static class CompareSizesByArea implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * recordedTime counts milliseconds spent recording and not paused; lastTime is the previous
     * tick, with 0 meaning not yet seeded.
     */
    long lastTime= 0;
    long recordedTime= 0;
    /**
     * A Handler with no looper argument binds to the looper of the thread that creates the
     * fragment.
     */
    private Handler customHandler = new Handler();
    /**
     * Reposts itself every 10 ms until stopRecording removes it. Each tick adds the elapsed time
     * only while recording and unpaused, then reports whole seconds; for example, 2530 ms is
     * reported as 2.
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            long curTime= SystemClock.uptimeMillis();
            if(lastTime!=0)
            {
                if( isRecording() && mIsRecordingVideoPause==false ) {
                    recordedTime += (curTime - lastTime);
                }
            }
            lastTime= curTime;

            if (mCallbackListener!=null)
                mCallbackListener.onRecordInfo(mMediarecorder, NSREC_STATUS_REC, (int)(recordedTime/1000));

            customHandler.postDelayed(this, 10);
        }
    };

    /**
     * Only logs the event; recording state is not changed here.
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        Log.d(TAG, "MediaRecorder.onInfo -what:"+what+", extra:"+extra);
    }



}
