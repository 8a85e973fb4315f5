/*
 * Wraps Android Camera2 and MediaRecorder to show a camera preview on a TextureView and, when
 * asked, record it to an MP4 file in the public DCIM directory. Callers first call initCamera to
 * store the context and view, then openCamera, which closes any earlier device, takes the
 * open/close semaphore, picks a camera id by its position in the id list, and asks CameraManager
 * to open it. The onOpened callback prepares the recorder surface when recording, starts the
 * capture session through runCamera, and then releases the semaphore. closeCamera blocks on that
 * same semaphore, so a close waits for a pending open to finish. While recording, a main-looper
 * runnable posts elapsed seconds to an event handler, and a countdown timer or the recorder's
 * max-duration info posts a stop message to that handler.
 */
package kr.velrovio.iclooplayer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kr.velrovio.tools.BKTools;

public class BKCamera implements MediaRecorder.OnInfoListener {
    static final String TAG = "BKCamera";
    /**
     * Maps a display rotation constant to the recorder orientation hint used when nLastCamIndex is
     * 0: each step adds 90 degrees and wraps at 360, so ROTATION_0 gives 90 and ROTATION_270 gives
     * 0.
     */
    private static final SparseIntArray FIXLAYOUT_ORIENTATIONS = new SparseIntArray();
    /**
     * Orientation hints used for any other camera index: 270 minus the rotation in degrees, so
     * ROTATION_0 gives 270, ROTATION_90 gives 180 and ROTATION_180 gives 90.
     */
    private static final SparseIntArray FIXLAYOUT_INVERSE_ORIENTATIONS = new SparseIntArray();

    private static final String FRAGMENT_DIALOG = "dialog";

    private static final String[] VIDEO_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    static {
        FIXLAYOUT_ORIENTATIONS.append(Surface.ROTATION_0, 90);
        FIXLAYOUT_ORIENTATIONS.append(Surface.ROTATION_90, 180);
        FIXLAYOUT_ORIENTATIONS.append(Surface.ROTATION_180, 270);
        FIXLAYOUT_ORIENTATIONS.append(Surface.ROTATION_270, 0);
    }

    static {
        FIXLAYOUT_INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, 270);
        FIXLAYOUT_INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 180);
        FIXLAYOUT_INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, 90);
        FIXLAYOUT_INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 0);
    }

    /**
     * One enumerated mode: a camera id with one video size and one fps range; the camera's facing
     * and high-speed flag are repeated in every row of that camera.
     */
    public static class NSCamInfo {
        String camID;
        int facingback;
        /**
         * 1 when the camera lists the constrained high-speed video capability, otherwise 0.
         */
        int support_highspeed;
        Size size;
        Range<Integer> fps;

        /**
         * Needs size and fps set, as enumerateCamera sets them, since it reads their bounds for
         * the log line.
         */
        public void print(){
            Log.d(TAG, String.format("NSCamInfo - camID:%s(highspeed?:%d), facing:%d,   %dx%d,  [%d,%d]",
                    camID, support_highspeed, facingback, size.getWidth(), size.getHeight(), fps.getLower(), fps.getUpper()));
        }
    }

    String[] strCamIdList = null;
    /**
     * Read by setupRecorder to choose the orientation table: 0 selects FIXLAYOUT_ORIENTATIONS, any
     * other value the inverse table.
     */
    int nLastCamIndex = 0;
    final static int RECORDTYPE_30FPS = 1;
    final static int RECORDTYPE_60FPS = 2;
    final static int RECORDTYPE_HIGHFPS = 3;
    final static int RECORDTYPE_SLOW = 4;
    int nRecordType = RECORDTYPE_30FPS;
    /**
     * Both are set by initCamera and must be set before openCamera or the isSupported checks,
     * which read mContext.
     */
    private Context mContext = null;
    private TextureView mTxtview = null;

    /**
     * Flattens every camera's video modes into rows: each size times each fps range gives one row,
     * so a camera with 3 sizes and 2 ranges adds 6 rows. In high-speed mode sizes and per-size
     * ranges come from the high-speed tables; otherwise sizes are MediaRecorder outputs and the AE
     * target ranges, the same set for every size, are paired with each. A CameraAccessException
     * stops the loop and returns the rows gathered so far.
     */
    public static List<NSCamInfo> enumerateCamera(Context context, boolean highspeed_supports){
        List<NSCamInfo> ret = new ArrayList<>();
        CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        // Only numbers the log lines; it grows by one per row added.
        int devlist_count = 0;

        Log.d(TAG, String.format("===========ENUM DEVICE  highspeed_supports : %d ================", highspeed_supports?1:0));
        try {
            String[] camlist = manager.getCameraIdList();
            for (String camid : camlist) {
                CameraCharacteristics chars  = manager.getCameraCharacteristics(camid);

                int facingback = chars.get(CameraCharacteristics.LENS_FACING);
                Range<Integer>[] camfps;

                // Copied into a list so contains can test for the high-speed capability.
                List<Integer> caps = new ArrayList<>();
                for(int c : chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES))
                    caps.add(c);

                StreamConfigurationMap scmap = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                int support_highspeed = (caps.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO) ? 1:0) ;

                Size[] video_sizes;
                // In high-speed mode a camera that reports no high-speed sizes adds no rows, which
                // isSupportedHighspeed relies on.
                if(highspeed_supports){
                    video_sizes = scmap.getHighSpeedVideoSizes();
                }else{
                    video_sizes = scmap.getOutputSizes(MediaRecorder.class);
                }

                for(Size video_size : video_sizes) {
                    if(highspeed_supports) {
                        camfps = scmap.getHighSpeedVideoFpsRangesFor(video_size);
                    }else{
                        camfps = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                    }

                    for(Range<Integer> camfps_range : camfps) {
                        Log.d(TAG, String.format("ENUM DEVICE [%d] camID:%s(highspeed?:%d), facing:%d,   %dx%d,  [%d,%d]",
                                devlist_count++, camid, support_highspeed, facingback, video_size.getWidth(), video_size.getHeight(), camfps_range.getLower(), camfps_range.getUpper()));

                        NSCamInfo ncam_info = new NSCamInfo();
                        ncam_info.camID = camid;
                        ncam_info.facingback = facingback;
                        ncam_info.support_highspeed = support_highspeed;
                        ncam_info.size = video_size;
                        ncam_info.fps = camfps_range;
                        ret.add(ncam_info);
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the first row with the same id and exact size whose fps upper bound reaches the
     * request, so asking for 120 matches [30,120] or [120,240] but not [30,60]; null when no row
     * fits.
     */
    public static NSCamInfo findCamItem(List<NSCamInfo> list, String camid, int cx, int cy, int fps){
        for(NSCamInfo cam : list){
            if(cam.camID.equals(camid)
            && cam.size.getWidth() == cx
            && cam.size.getHeight() == cy){
                if(cam.fps.getUpper() >= fps){
                    return cam;
                }
            }
        }
        return null;
    }

    private static final int REQUEST_VIDEO_PERMISSIONS = 1;
    private BKRecordcamTextureView mTextureView = null;
    /**
     * Size handed to the preview buffer and the recorder; set in openCamera and read later in the
     * onOpened callback.
     */
    private Size mPreviewSize;
    private MediaRecorder mMediaRecorder = null;
    private CameraDevice mCameraDevice = null;
    /**
     * Path of the current recording, handed to the media scan on close; empty when the recorder
     * failed to prepare.
     */
    private String strOutputFilename = "";
    /**
     * Becomes true only after MediaRecorder.start in onConfigured; closeCamera reads it to decide
     * whether stop may be called.
     */
    private boolean mIsRecordingVideo = false;

    /**
     * Single permit held from openCamera's tryAcquire until a device callback fires, so
     * closeCamera's blocking acquire waits for a pending open.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);
    private HandlerThread mBackgroundThread;
    /**
     * Handler given to session creation and repeating requests for their callbacks.
     */
    private Handler mBackgroundHandler;

    /**
     * Takes the first exact match of preferSize, else the first 4:3 size no wider than it, else
     * the last choice; with 1920x1080 preferred, 1440x1080 passes the second test because 1080 * 4
     * / 3 is 1440. An empty array makes the last line throw.
     */
    private Size chooseVideoSize(Size[] choices, Size preferSize) {
        for (Size size : choices) {
            if(size.getWidth() == preferSize.getWidth()
            && size.getHeight() == preferSize.getHeight()){
                return size;
            }
        }

        for (Size size : choices) {
            if (size.getWidth() == (size.getHeight() * 4) / 3 && size.getWidth() <= preferSize.getWidth()) {
                return size;
            }
        }

        Log.e(TAG, "Couldn't find any suitable video size");
        return choices[choices.length - 1];
    }

    /**
     * Keeps sizes with the aspect ratio of aspectRatio, tested with integer math as height ==
     * width * h / w, and at least width by height; with 1920x1080 as ratio, 1280x720 passes
     * because 1280 * 1080 / 1920 is 720. Returns the least element under
     * BKRecordCamera.CompareSizesByArea, else the first choice.
     */
    private Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<Size>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size size : choices) {
            if (size.getHeight() == size.getWidth() * h / w &&
                    size.getWidth() >= width && size.getHeight() >= height) {
                bigEnough.add(size);
            }
        }

        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new BKRecordCamera.CompareSizesByArea());
        } else {
            Log.e(TAG, "Couldn't find any suitable preview size");
            return choices[0];
        }
    }

    public void initCamera(Context context, TextureView txtview){
        mContext = context;
        mTxtview = txtview;
    }

    /**
     * Formats the index in decimal, so index 1 is compared with id "1" directly, not by position
     * in getCameraIdList as openCamera does. True when any high-speed row carries that id; every
     * call re-enumerates all cameras.
     */
    boolean isSupportedHighspeed(int camindex){
        boolean bResult = false;
        String camid = String.format("%d", camindex);

        List<NSCamInfo> normallist = enumerateCamera(mContext, true);
        for(NSCamInfo cam : normallist){
            if(cam.camID.equals(camid)){
                bResult = true;
            }
        }
        return bResult;
    }
    /**
     * True when some row for that id, in the chosen enumeration mode, has exactly cx by cy.
     */
    boolean isSupported(int camindex, int cx, int cy, boolean enum_highspeed){
        boolean bResult = false;
        String camid = String.format("%d", camindex);

        List<NSCamInfo> normallist = enumerateCamera(mContext, enum_highspeed);
        for(NSCamInfo cam : normallist){
            if(cam.camID.equals(camid)){
                if(cam.size.getWidth() == cx && cam.size.getHeight() == cy){
                    bResult = true;
                }
            }
        }
        return bResult;
    }
    /**
     * Its result decides every high-speed branch in openCamera, setupRecorder and runCamera; with
     * false they use 30 fps and a normal capture session.
     */
    public boolean isCamHighSpeed(){
        return false;
    }

    /**
     * Returns without doing anything when the CAMERA permission is missing. cam_indx is a position
     * in the camera id list, and bRecording decides whether onOpened builds a recorder surface.
     */
    public void openCamera(int width, int height, int cam_indx, boolean bRecording) {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Releases any earlier device and recorder first; closeCamera gives its permit back in
        // finally, so the tryAcquire below can succeed.
        closeCamera();

        CameraManager manager = (CameraManager)mContext.getSystemService(Context.CAMERA_SERVICE);

        try {
            Log.d(TAG, "tryAcquire");
            // Waits up to 2.5 seconds for a permit still held by an earlier open whose callback
            // has not fired.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            String[] camlist = manager.getCameraIdList();
            // The permit is handed back before returning, otherwise a later closeCamera would
            // block on it.
            if(camlist.length <= cam_indx) {
                mCameraOpenCloseLock.release();
                return;
            }
            final String camid = camlist[cam_indx];
            Log.d(TAG, "openCamera  :" + width + "x" + height + ", CamID:" + cam_indx + "/" + camid);

            if(isCamHighSpeed()) {
                List<NSCamInfo> hs_list = enumerateCamera(mContext, true);
                // fall back to 1280x720 when the requested size has no 120fps mode
                if (findCamItem(hs_list, camid, width, height, 120) == null
                        && findCamItem(hs_list, camid, 1280, 720, 120) != null) {
                    height = 720;
                    width = 1280;
                }
            }

            int orientation = mContext.getResources().getConfiguration().orientation;
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(camid);

            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] previews = map.getOutputSizes(SurfaceTexture.class);
            Size[] videos = map.getOutputSizes(MediaRecorder.class);
            Size best_size = chooseVideoSize(videos, new Size(1920, 1080));
            mPreviewSize = chooseOptimalSize(previews, width, height, best_size);

            if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                mPreviewSize = new Size(height, width);
            }else{
                mPreviewSize = new Size(width, height);
            }
            // The size passed on to onOpened is the caller's width and height as given, so a
            // request of 1280x720 stays 1280x720.
            mPreviewSize = new Size(width, height);

            // With a null handler the callbacks run on the calling thread's looper. In onOpened
            // the recorder surface is prepared before runCamera so it can join the session, and
            // the permit is released only after mCameraDevice is stored.
            manager.openCamera(camid, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice cameraDevice) {
                    Surface surface = null;
                    if(bRecording)
                        surface = setupRecorder(camid, mPreviewSize.getWidth(), mPreviewSize.getHeight(), isCamHighSpeed());
                    runCamera(cameraDevice, mTxtview, mPreviewSize.getWidth(), mPreviewSize.getHeight(), isCamHighSpeed(), surface);
                    mCameraDevice = cameraDevice;
                    mCameraOpenCloseLock.release();
                    configureTransform(mTxtview, mPreviewSize.getWidth(), mPreviewSize.getHeight());
                }

                @Override
                public void onDisconnected(CameraDevice cameraDevice) {
                    // On disconnect or error the device is closed and never stored, and the permit
                    // is released so closeCamera does not block.
                    mCameraOpenCloseLock.release();
                    cameraDevice.close();
                }

                @Override
                public void onError(CameraDevice cameraDevice, int error) {
                    mCameraOpenCloseLock.release();
                    cameraDevice.close();
                }
            }, null);

            // Starts a stop timer of PREF_RECORD_TIMER_DURATION seconds as soon as the open is requested, not
            // when recording actually begins; e.g. 10 gives a 10000 ms countdown.
            if(bRecording && MainActivity.getPref(BKRecordCamera.PREF_RECORD_TIMER_DURATION, 0) > 0){
                new CountDownTimer(MainActivity.getPref(BKRecordCamera.PREF_RECORD_TIMER_DURATION, 0) * 1000, 1000) {

                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        // Posts the stop code to the main-looper event handler when the countdown
                        // ends.
                        mHandlerRECEvent.sendEmptyMessage(DEF_MSG_EVENT_REC_STOP);
                    }
                }.start();
            }
        } catch (CameraAccessException e) {
            Toast.makeText(mContext, "Cannot access the camera.", Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked, matching the timeout case above.
            throw new RuntimeException("Interrupted while trying to lock camera opening.");
        }
    }

    /**
     * Blocks without a timeout until any open in progress has fired its callback. The device is
     * closed first, then the recorder is released, the elapsed-time runnable is unscheduled so no
     * more time messages are posted, and the file is scanned.
     */
    public void closeCamera() {
        try {
            mCameraOpenCloseLock.acquire();
            if (null != mCameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            if (null != mMediaRecorder) {
                // MediaRecorder.stop throws if the recorder was never started, so it is called
                // only while recording; a recorder only prepared is just reset and released.
                if (mIsRecordingVideo)
                    mMediaRecorder.stop();
                mMediaRecorder.reset();
                mMediaRecorder.release();
                mMediaRecorder = null;
                if(mHandlerRecordingTimer != null)
                    mHandlerRecordingTimer.removeCallbacks(mThreadRecordingTimer);
                // Hands the output path to BKTools.sendMediaScan once the recorder has finished
                // writing.
                BKTools.sendMediaScan(mContext, strOutputFilename);
            }

            // Cleared so a later close does not call stop on a recorder that is gone.
            mIsRecordingVideo = false;
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    /**
     * Called from onOpened with the view and preview size; its body is empty, so the view keeps
     * its current transform.
     */
    void configureTransform(TextureView surface, int viewWidth, int viewHeight){

    }

    /**
     * Builds the capture request and session for the preview surface plus, when given, the
     * recorder surface. Returns without doing anything when there is no device or the view has no
     * SurfaceTexture yet. Session creation is asynchronous; onConfigured fixes the frame rate,
     * starts the repeating request and then starts the recorder.
     */
    private void runCamera(CameraDevice camera, TextureView textureView, int nWidth, int nHeight, boolean bIsHighSpeed, Surface recorderSurface) {
        if (null == camera) {
            return;
        }

        try {
            SurfaceTexture pv_texture = textureView.getSurfaceTexture();
            if (null == pv_texture) {
                return;
            }
            // Makes the camera deliver preview frames at nWidth by nHeight into the view's
            // texture.
            pv_texture.setDefaultBufferSize(nWidth, nHeight);
            Surface previewSurface = new Surface(pv_texture);
            boolean bIsRecording = (recorderSurface != null);

            // The record template is used whenever a recorder surface is present, the preview
            // template otherwise.
            final CaptureRequest.Builder previewBuilder =  camera.createCaptureRequest(bIsRecording ? CameraDevice.TEMPLATE_RECORD:CameraDevice.TEMPLATE_PREVIEW);
            final int nFPS = bIsHighSpeed ? 120 : 30;

            // Every target of the request must also be an output of the session, so both lists get
            // the same surfaces.
            List<Surface> listSurface = new ArrayList<>();
            listSurface.add(previewSurface);
            if(bIsRecording){
                listSurface.add(recorderSurface);
            }

            previewBuilder.addTarget(previewSurface);
            if(bIsRecording){
                previewBuilder.addTarget(recorderSurface);
            }
            Log.d(TAG, String.format(" startPreview : %dx%d, Rec:%d", nWidth, nHeight, (bIsRecording ? 1:0)));


            CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // A range with equal bounds pins the frame rate, e.g. [30,30]; it is set
                    // before build so each request carries it.
                    previewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<Integer>(nFPS, nFPS));

                    try {
                        if(bIsHighSpeed){
                            // The cast holds because the session was created by
                            // createConstrainedHighSpeedCaptureSession under the same flag; the
                            // single request is expanded into a burst list.
                            CameraConstrainedHighSpeedCaptureSession cSession = (CameraConstrainedHighSpeedCaptureSession) session;
                            cSession.setRepeatingBurst(cSession.createHighSpeedRequestList(previewBuilder.build()), null, mBackgroundHandler);
                        }else{
                            session.setRepeatingRequest(previewBuilder.build(), null, mBackgroundHandler);
                        }

                        // The recorder starts only after frames are flowing to its surface, and
                        // the flag is set after start so closeCamera knows stop is allowed; the
                        // elapsed-time runnable is posted at once from this moment.
                        if(bIsRecording){
                            mMediaRecorder.start();
                            mIsRecordingVideo = true;

                            startHTime = SystemClock.uptimeMillis();
                            mHandlerRecordingTimer.postDelayed(mThreadRecordingTimer, 0);
                        }
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // Only shows a toast; the recorder stays prepared but unstarted, so
                    // closeCamera just resets it.
                    Toast.makeText(mContext, "Failed", Toast.LENGTH_SHORT).show();
                }
            };


            if(bIsHighSpeed){
                camera.createConstrainedHighSpeedCaptureSession(listSurface, sessionCallback, mBackgroundHandler);
            }else{
                camera.createCaptureSession(listSurface, sessionCallback, mBackgroundHandler);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();

            Log.e(TAG, String.format("FAIL!!!!  createCaptureSession  bIsHighSpeed:%d, %dx%d ", bIsHighSpeed?1:0, nWidth, nHeight));
        }
    }

    /**
     * Builds a DCIM path named by local date and time as year, month, day, underscore, hour,
     * minute, second; Calendar.MONTH counts from 0, hence the +1, and two files started in the
     * same second get the same name.
     */
    private String getNewFilename(){
        mContext.getExternalFilesDir(null).getPath();
        Calendar pCal = Calendar.getInstance();
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        return file.getAbsolutePath() + String.format("/%04d%02d%02d_%02d%02d%02d.mp4", pCal.get(Calendar.YEAR), pCal.get(Calendar.MONTH)+1, pCal.get(Calendar.DAY_OF_MONTH), pCal.get(Calendar.HOUR), pCal.get(Calendar.MINUTE), pCal.get(Calendar.SECOND));
    }

    /**
     * Returns a persistent input surface the camera renders into, or null when prepare fails.
     * MediaRecorder needs its sources set before the output format, the format before sizes and
     * encoders, and prepare last. The video bitrate is 100,000,000 bits per second and the audio
     * 256 * 1024 = 262144.
     */
    private Surface setupRecorder(String camid, int nWidth, int nHeight, boolean bIsHighSpeed){
        Surface recordingSurface = MediaCodec.createPersistentInputSurface();
        String strFilename =  getNewFilename();

        try {
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            mMediaRecorder.setAudioChannels(2);
            mMediaRecorder.setAudioSamplingRate(48000);
            mMediaRecorder.setAudioEncodingBitRate(256 * 1024);
            mMediaRecorder.setOutputFile(strFilename);
            mMediaRecorder.setVideoEncodingBitRate(100000000);
            mMediaRecorder.setVideoSize(nWidth, nHeight);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            if(bIsHighSpeed){
                mMediaRecorder.setVideoFrameRate(120);
            }else{
                mMediaRecorder.setVideoFrameRate(30);
            }

            // mOrientation holds a Surface rotation constant; with camera index 0 and ROTATION_90
            // the hint is 180. A value that is not one of the four keys reads as 0 from
            // SparseIntArray.
            int rotation = mOrientation;
            if(nLastCamIndex == 0){
                mMediaRecorder.setOrientationHint(FIXLAYOUT_ORIENTATIONS.get(rotation));
            }else{
                mMediaRecorder.setOrientationHint(FIXLAYOUT_INVERSE_ORIENTATIONS.get(rotation));
            }
            mMediaRecorder.setInputSurface(recordingSurface);
            // Registered so a max-duration event reaches onInfo.
            mMediaRecorder.setOnInfoListener(this);

            mMediaRecorder.prepare();
            // The filename is kept only when prepare succeeds; on IOException it is cleared and no
            // surface is returned, so the session is built without recording.
            strOutputFilename = strFilename;
        } catch (IOException e) {
            e.printStackTrace();
            strOutputFilename = "";
            return null;
        }
        return recordingSurface;
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if(mMediaRecorder != null){
            if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
                mHandlerRECEvent.sendEmptyMessage(DEF_MSG_EVENT_REC_STOP);
            }
        }
    }
    /**
     * Uptime at the moment recording started, the base for the elapsed time.
     */
    private long startHTime = 0L;

    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    long mTimeLeft = 0;
    boolean bTimerRunning = false;
    CountDownTimer mCountdownTimer = null;
    /**
     * Display rotation constant read by setupRecorder to pick the orientation hint.
     */
    int mOrientation = 0;

    /**
     * UPDATE_RECTIME carries elapsed whole seconds in arg1; REC_STOP is posted by the countdown
     * and by onInfo.
     */
    final int DEF_MSG_EVENT_UPDATE_RECTIME = 1000;
    final int DEF_MSG_EVENT_REC_START = 11;
    final int DEF_MSG_EVENT_REC_STOP = 12;

    /**
     * Runs the elapsed-time runnable on the main thread; closeCamera removes it from this handler.
     */
    private Handler mHandlerRecordingTimer = new Handler(Looper.getMainLooper());
    private Runnable mThreadRecordingTimer = new Runnable() {
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startHTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;

            Message msg = new Message();
            msg.what = DEF_MSG_EVENT_UPDATE_RECTIME;            //  send msg EVENT
            // Integer division drops the fraction, so 2500 ms of recording reports 2 seconds.
            msg.arg1 = (int)(updatedTime / 1000);
            if(mHandlerRECEvent!= null)
                mHandlerRECEvent.sendMessage(msg);

            // Reschedules itself every 10 ms until closeCamera removes it.
            mHandlerRecordingTimer.postDelayed(this, 10);
        }
    };

    /**
     * Receives UPDATE_RECTIME and REC_STOP messages on the main thread from the timer runnable,
     * the countdown and onInfo.
     */
    private Handler mHandlerRECEvent = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            int msg = inputMessage.what;

        }
    };
}
