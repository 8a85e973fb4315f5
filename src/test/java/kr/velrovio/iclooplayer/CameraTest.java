/*
 * Drives MainActivity's camera recording screen through Robolectric's shadowed camera2,
 * MediaRecorder, sensor and sound services. addCameras fills the shadow CameraManager, the
 * camcorder profiles and the sensor list. Each test then opens the screen with openCamera, hands
 * the preview a SurfaceTexture with surfaceAvailable, and waits in previewRuns until the
 * fragment's private preview session is set. Private fields such as mPreviewSession, mCameraDevice
 * and mMediarecorder are read with ReflectionHelpers. The main looper is moved on by idle or
 * idleFor, so countdowns, timers and animations run in fake time.
 */
package kr.velrovio.iclooplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Size;
import android.view.Menu;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;

import kr.velrovio.host.Pump;
import kr.velrovio.tools.BKRecorder;
import kr.velrovio.tools.BKTools;

/** The camera screen (BKNewRecordCamFragment2 on BKRecordCamera) on Robolectric's camera2 and MediaRecorder. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * Built in openCamera; the tests use it to reach the activity and to pause and resume it.
     */
    ActivityController<MainActivity> ctl;
    /**
     * Taken from MainActivity's mFragRecordcam2 after the camera menu item has run; null until
     * openCamera is called.
     */
    BKNewRecordCamFragment2 cam;

    // The device: a back camera "0" (with 120 and 240 fps at 720p when highSpeed) and a front camera "1",
    // both with 1080p and 720p; the camcorder profiles the recorder is set from; an accelerometer.
    static void addCameras(boolean highSpeed) {
        // The shadow camera registry; the ids "0" and "1" added here are what later checks on
        // mCameraDevice.getId compare against.
        CameraManager cm = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        for (int id = 0; id < 2; id++) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics s = Shadow.extract(c);
            StreamConfigurationMapBuilder b = StreamConfigurationMapBuilder.newBuilder();
            // Three PRIVATE sizes per camera, yet the resolution menu test expects only 1080p and
            // 720p listed, so 640x480 is left out by the screen.
            for (Size size : new Size[]{new Size(1920, 1080), new Size(1280, 720), new Size(640, 480)})
                b.addOutputSize(ImageFormat.PRIVATE, size);
            StreamConfigurationMap map = b.build();
            // Only the back camera gets high-speed tables, and only when asked, so the front
            // camera stays a normal camera in every test.
            boolean slow = highSpeed && id == 0;
            if (slow) { // StreamConfigurationMapBuilder makes no high-speed sizes: put into the map's tables
                // Two entries at 1280x720, one at 120 fps and one at 240 fps, in that order; the
                // findCamInfo check relies on 240 coming after 120.
                ReflectionHelpers.setField(map, "mHighSpeedVideoConfigurations",
                        new HighSpeedVideoConfiguration[]{new HighSpeedVideoConfiguration(1280, 720, 120, 120, 4),
                                new HighSpeedVideoConfiguration(1280, 720, 240, 240, 8)});
                // The size map holds a count of configurations per size; 2 matches the two entries
                // set just above.
                ReflectionHelpers.<HashMap<Size, Integer>>getField(map, "mHighSpeedVideoSizeMap").put(new Size(1280, 720), 2);
            }
            s.set(CameraCharacteristics.LENS_FACING, id == 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
            s.set(CameraCharacteristics.SENSOR_ORIENTATION, id == 0 ? 90 : 270);
            s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
            // 0 is the backward-compatible capability; the constrained high-speed capability is
            // listed only where the map has high-speed sizes.
            s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, slow
                    ? new int[]{0, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO} : new int[]{0});
            s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
            shadowOf(cm).addCamera(String.valueOf(id), c);
        }
        // Only id 0, the back camera, is registered with the old camera API, matching the
        // camcorder profiles added below for camera 0.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Width is derived from height as h * 16 / 9: 720 gives 1280 and 1080 gives 1920, each at
        // 30 fps, H264 and AAC in an MPEG-4 file.
        for (int q : new int[]{CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_1080P}) {
            int h = q == CamcorderProfile.QUALITY_720P ? 720 : 1080;
            ShadowCamcorderProfile.addProfile(0, q, ShadowCamcorderProfile.createProfile(30, q, MediaRecorder.OutputFormat.MPEG_4,
                    MediaRecorder.VideoEncoder.H264, 12000000, 30, h * 16 / 9, h, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
        }
        // The accelerometer lets the screen register a sensor listener, which the back-button test
        // sees registered and then removed.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    // MainActivity's camera menu item, with or without the camera permissions granted
    void openCamera(boolean granted, boolean highSpeed) {
        // Cameras are added first, so they are present whenever the activity or fragment queries
        // the camera service.
        addCameras(highSpeed);
        // Granted before setup, the screen needs no permission request; when not granted, the
        // first test checks the request instead.
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        // RoboMenuItem carries only the id; the activity's handler does the rest.
        ctl.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_recordcam));
        // Lets the fragment transaction and posted work finish before mFragRecordcam2 is read.
        idle();
        cam = ctl.get().mFragRecordcam2;
        assertTrue(cam.isResumed());
    }

    // The display gives the preview its surface when the view is first drawn (a host TextureView
    // never gets one).
    void surfaceAvailable() {
        BKRecordcamTextureView texture = view(R.id.texture);
        SurfaceTexture st = new SurfaceTexture(0);
        texture.setSurfaceTexture(st);
        // Reported at a portrait 1080x1920, as the listener would be told once the view is first
        // drawn.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(st, 1080, 1920);
    }

    boolean previewRuns() {
        // True as soon as the session field is non-null; false if 3000 ms pass first, which the
        // tests assert against.
        return Pump.until(() -> ReflectionHelpers.getField(cam, "mPreviewSession") != null, 3000);
    }

    MediaRecorder recorder() {
        // Read fresh on each call, since after a stop the fragment holds a new recorder, as the
        // record test checks.
        return ReflectionHelpers.getField(cam, "mMediarecorder");
    }

    // What the device's recorder writes between start and stop (the host's MediaRecorder writes no file)
    File recorderWritesFile() throws Exception {
        // The output path the fragment set on the recorder before starting it.
        File f = new File(shadowOf(recorder()).getOutputPath());
        // 4096 zero bytes, so the file exists with content when the fragment saves and lists it
        // after stop.
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[4096]); }
        return f;
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        // An unchecked cast: a wrong T only fails, with ClassCastException, where the caller uses
        // the result.
        return (T) cam.getView().findViewById(id);
    }

    static void idle() {
        // Runs all tasks already due on the main looper without moving the fake clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        // Moves the fake clock forward by ms and runs every task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void assertRecordControlsShown(boolean recording) {
        idleFor(400); // the controls' swap animations
        // While recording, the record button and the menu layer are INVISIBLE and layRecordButton
        // is VISIBLE; when not recording it is the reverse.
        assertEquals(recording ? View.INVISIBLE : View.VISIBLE, view(R.id.btnRecord).getVisibility());
        assertEquals(recording ? View.VISIBLE : View.INVISIBLE, view(R.id.layRecordButton).getVisibility());
        assertEquals(recording ? View.INVISIBLE : View.VISIBLE, view(R.id.layerRecordMenu).getVisibility());
    }

    // the saved file is in the list and its property page is open
    void assertSavedAndShown(File f) {
        MainActivity a = ctl.get();
        // The list adapter finds the item by the file's full path.
        assertNotNull(a.adapter.getItemFromFilename(f.getPath()));
        BKFilePropertyFragment prop = (BKFilePropertyFragment) a.getSupportFragmentManager().findFragmentByTag(MainActivity.DEF_FRAGMENT_TAG_FILEPROPERTY);
        assertNotNull(prop);
        // The property page must show this same file, checked through its private mItemData.
        assertEquals(f.getPath(), ((BKTools.BKMetaData) ReflectionHelpers.getField(prop, "mItemData")).strFilename);
    }

    @Test
    public void cameraMenuAsksForThePermissionsThenThePreviewStarts() {
        openCamera(false, false);
        // Both permissions are asked for in one request, camera first.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(ctl.get()).getLastRequestedPermission().requestedPermissions);
        surfaceAvailable(); // no camera opens without the permissions
        idle();
        // Even with a surface ready, no camera device exists without the permissions.
        assertNull(ReflectionHelpers.getField(cam, "mCameraDevice"));
        BKRecordcamTextureView texture = view(R.id.texture); // turned before the camera opens
        // The size change reaches the screen while no camera device is open.
        texture.getSurfaceTextureListener().onSurfaceTextureSizeChanged(texture.getSurfaceTexture(), 1920, 1080);
        // the user allows; the permission dialog closes and the screen resumes
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Pausing and resuming stands in for the permission dialog closing; the camera opens on
        // this resume.
        ctl.pause().resume();
        assertTrue(previewRuns());
        // The back camera, id "0", is the one opened by default.
        assertEquals("0", ((CameraDevice) ReflectionHelpers.getField(cam, "mCameraDevice")).getId());
        // the recorder is prepared for the preview's session at the chosen 720p
        assertEquals(720, shadowOf(recorder()).getVideoHeight());
        // 720p is the default choice shown on the resolution button.
        assertEquals("720p", text(R.id.btnRecordRes));
    }

    @Test
    public void recordPauseResumeStopSavesTheFileListsItAndOpensItsProperties() throws Exception {
        // Permissions granted up front, no high-speed sizes.
        openCamera(true, false);
        surfaceAvailable();
        assertTrue(previewRuns());
        view(R.id.btnRecord).performClick();
        idle();
        assertTrue(cam.isRecording());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder()).getState());
        assertRecordControlsShown(true);
        // Created after start, when the recorder already has its output path.
        File f = recorderWritesFile();
        // 2 s recorded, then 5 s paused, then 1 s more: 2 + 1 = 3 s counted, which shows as 00:03.
        idleFor(2000);
        view(R.id.btnRecordPause).performClick();
        assertTrue(cam.isRecordingPaused());
        idleFor(5000);
        view(R.id.btnRecordPause).performClick();
        assertFalse(cam.isRecordingPaused());
        idleFor(1000);
        assertEquals("00:03", text(R.id.txtRecDuration)); // the paused time is not counted
        view(R.id.btnRecordStop).performClick();
        idle();
        assertFalse(cam.isRecording());
        assertRecordControlsShown(false);
        // The file written above is the one saved, listed and shown.
        assertSavedAndShown(f);
        // the preview runs on with a new recorder prepared
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, shadowOf(recorder()).getState());
        // stopped while paused, the next recording starts unpaused
        view(R.id.btnRecord).performClick();
        idle();
        // Paused right before stop, to check that the pause does not carry into the next
        // recording.
        view(R.id.btnRecordPause).performClick();
        view(R.id.btnRecordStop).performClick();
        idle();
        view(R.id.btnRecord).performClick();
        idle();
        assertTrue(cam.isRecording());
        assertFalse(cam.isRecordingPaused());
    }

    @Test
    public void timerDialogSetsStartDelayRecordLengthAndSound() throws Exception {
        openCamera(true, false);
        surfaceAvailable();
        assertTrue(previewRuns());
        view(R.id.btnTimerCam).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        dlg.findViewById(R.id.chkTimerStart02).performClick(); // start after 3 s
        dlg.findViewById(R.id.chkTimerEnd03).performClick(); // stop after 5 s
        // The recording sound is on by default.
        assertTrue(((CheckBox) dlg.findViewById(R.id.chkUsesRecrodSound)).isChecked());
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The delay chosen is shown on the timer button.
        assertEquals("3s", text(R.id.txtTimerCam));

        view(R.id.btnRecord).performClick();
        idle();
        // The countdown shows 3 at once; after 2000 ms it shows 1, and at 3100 ms recording has
        // begun.
        assertEquals("3", text(R.id.txtRecordCountdown));
        idleFor(2000);
        assertFalse(cam.isRecording());
        assertEquals("1", text(R.id.txtRecordCountdown));
        idleFor(1100);
        assertTrue(cam.isRecording());
        assertEquals(View.GONE, view(R.id.txtRecordCountdown).getVisibility());
        // The start sound plays once, when the delay ends.
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.START_VIDEO_RECORDING));
        File f = recorderWritesFile();
        // At 4000 ms after start recording still runs; at 5100 ms it has stopped, matching the 5 s
        // length.
        idleFor(4000);
        assertTrue(cam.isRecording());
        idleFor(1100);
        assertFalse(cam.isRecording());
        // One stop sound, from the timed stop.
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.STOP_VIDEO_RECORDING));
        assertRecordControlsShown(false);
        assertSavedAndShown(f);
    }

    /** Record pressed with a 3 s start delay; one second of it has passed. */
    private void recordWithAStartDelay() {
        openCamera(true, false);
        surfaceAvailable();
        assertTrue(previewRuns());
        // The delay is set through the preference rather than the dialog.
        MainActivity.setPref(BKRecordCamera.PREF_RECORD_TIMER_START, 3);
        view(R.id.btnRecord).performClick();
        // One of the 3 s has passed; the countdown is still running.
        idleFor(1000);
    }

    @Test
    public void stopDuringTheStartDelayCancelsTheRecording() {
        recordWithAStartDelay();
        view(R.id.btnRecordStop).performClick();
        // 5000 ms is well past the 3 s delay, so a start still pending would have fired.
        idleFor(5000);
        assertFalse(cam.isRecording());
        assertEquals(View.GONE, view(R.id.txtRecordCountdown).getVisibility());
        // No start sound means recording never began.
        assertEquals(0, ShadowMediaActionSound.getPlayCount(MediaActionSound.START_VIDEO_RECORDING));
        assertRecordControlsShown(false);
    }

    @Test
    public void resolutionAndSlowMotionMenusReopenTheCameraWithTheChoice() {
        openCamera(true, true);
        surfaceAvailable();
        assertTrue(previewRuns());
        view(R.id.btnRecordRes).performClick();
        PopupMenu pop = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = pop.getMenu();
        // Two entries though three sizes are configured.
        assertEquals(2, menu.size());
        assertEquals("1080p", menu.getItem(0).getTitle().toString());
        assertEquals("720p", menu.getItem(1).getTitle().toString());
        // The listener is called directly; the popup is never shown on screen.
        shadowOf(pop).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(0));
        // The camera reopens with a new recorder; this waits up to 3000 ms for one set to 1080
        // lines.
        assertTrue(Pump.until(() -> recorder() != null && shadowOf(recorder()).getVideoHeight() == 1080, 3000));
        assertEquals("1080p", text(R.id.btnRecordRes));
        // The choice is kept as its width, 1920, in preferences.
        assertEquals(1920, MainActivity.getPref(BKRecordCamera.PREF_RECORD_RESOLUTION_WIDTH, 0));

        view(R.id.btnRecordMode).performClick();
        pop = ShadowPopupMenu.getLatestPopupMenu();
        menu = pop.getMenu();
        assertTrue(menu.findItem(R.id.menu_record_normal).isChecked());
        // Slow motion is enabled because the back camera lists high-speed sizes.
        assertTrue(menu.findItem(R.id.menu_record_slow).isEnabled());
        shadowOf(pop).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.menu_record_slow));
        idle();
        // slow motion is 120 fps at 720p, the only high-speed size of this camera
        assertEquals(ctl.get().getString(R.string.menu_record_slow), text(R.id.btnRecordMode));
        assertEquals("720p", text(R.id.btnRecordRes));
        // The slow mode stores 120 fps; going back to normal stores 30.
        assertEquals(120, MainActivity.getPref(BKRecordCamera.PREF_RECORD_FPS, 0));
        // findCamInfo returns the entry matching camera, size and fps.
        assertEquals(240, cam.findCamInfo("0", new Size(1280, 720), 240).fps); // listed after 120

        view(R.id.btnRecordMode).performClick();
        pop = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(pop.getMenu().findItem(R.id.menu_record_slow).isChecked());
        // Back to normal mode from slow.
        shadowOf(pop).getOnMenuItemClickListener().onMenuItemClick(pop.getMenu().findItem(R.id.menu_record_normal));
        idle();
        assertEquals(ctl.get().getString(R.string.menu_record_normal), text(R.id.btnRecordMode));
        assertEquals(30, MainActivity.getPref(BKRecordCamera.PREF_RECORD_FPS, 0));
    }

    @Test
    public void switchButtonTurnsToTheOtherCameraAndGhostButtonCyclesTheGuides() {
        openCamera(true, false);
        surfaceAvailable();
        assertTrue(previewRuns());
        view(R.id.btnSwapCam).performClick();
        assertTrue(Pump.until(() -> ReflectionHelpers.getField(cam, "mCameraDevice") != null
                && "1".equals(((CameraDevice) ReflectionHelpers.getField(cam, "mCameraDevice")).getId()), 3000));
        // The front camera's id is saved as the chosen camera.
        assertEquals(1, MainActivity.getPref(BKRecordCamera.PREF_RECORD_CAMID, 0));
        view(R.id.btnSwapCam).performClick();
        assertTrue(Pump.until(() -> ReflectionHelpers.getField(cam, "mCameraDevice") != null
                && "0".equals(((CameraDevice) ReflectionHelpers.getField(cam, "mCameraDevice")).getId()), 3000));

        // Each click moves the guides on: first guide 1 only, then guide 2 only, then neither.
        int[][] shown = {{View.VISIBLE, View.GONE}, {View.GONE, View.VISIBLE}, {View.GONE, View.GONE}};
        for (int[] guides : shown) {
            view(R.id.btnGhostGuide).performClick();
            assertEquals(guides[0], view(R.id.imgGhostGuide01).getVisibility());
            assertEquals(guides[1], view(R.id.imgGhostGuide02).getVisibility());
        }
        // After three clicks the saved guide type is back at 0.
        assertEquals(0, MainActivity.getPref("camera_ghost_type", -1));
        // the sessions set up leave no thread behind
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("CameraHighSpeedPreview")));
    }

    @Test
    public void backDuringTheStartDelayClosesTheScreenWithoutRecording() {
        recordWithAStartDelay();
        assertFalse(shadowOf(sensors()).getListeners().isEmpty()); // the screen follows the phone's turns
        view(R.id.btnBack).performClick();
        idleFor(5000);
        // The fragment is removed from the activity.
        assertFalse(cam.isAdded());
        // Closing the screen unregisters its sensor listener.
        assertTrue(shadowOf(sensors()).getListeners().isEmpty());
        // The pending start never fired.
        assertFalse(cam.isRecording());
        assertEquals(0, ShadowMediaActionSound.getPlayCount(MediaActionSound.START_VIDEO_RECORDING));
    }

    @Test
    public void bkCameraOpensWithItsTextureViewAndBkRecorderReleasesItsRecorder() throws Exception {
        // Cameras and permissions are set up without the activity; BKCamera is used on its own.
        addCameras(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Context app = RuntimeEnvironment.getApplication();
        BKCamera bkcam = new BKCamera();
        bkcam.initCamera(app, new TextureView(app)); // its surface not there yet: no session
        bkcam.openCamera(1280, 720, 0, false);
        idle();
        // The device field is set once idle lets the open callback run.
        assertNotNull(ReflectionHelpers.getField(bkcam, "mCameraDevice"));
        bkcam.closeCamera();

        BKRecorder rec = new BKRecorder();
        // the device's MediaCodec.createPersistentInputSurface() (the host's gives none)
        Surface input = ReflectionHelpers.callConstructor(Class.forName("android.media.MediaCodec$PersistentSurface").asSubclass(Surface.class));
        // Starts recording from the given surface into a file in the app's cache.
        rec.start(input, new File(app.getCacheDir(), "rec.mp4").getPath());
        MediaRecorder mr = ReflectionHelpers.getField(rec, "mMediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(mr).getState());
        rec.stop();
        // stop ends in the released state, not just stopped.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mr).getState());
    }
}
