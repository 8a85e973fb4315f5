/*
 * Drives the video player end to end under Robolectric. setUp puts a clip in a new DCIM folder and
 * starts MainActivity. Each test then opens the player, either from MainActivity's list or through
 * BKVideoBaseActivity.StartPlayer, and works it with synthesized touches, clicks and looper time.
 * The helpers share one pattern: act, then advance the main looper by a frame so posted UI work
 * runs before anything is asserted. Results are read from the player's fields, the BKRenderer log
 * lines, the bytes of recorded files and the account server's replies. Test purchases are set
 * before MainActivity is rebuilt so that its store replay sees them, and tearDown clears them
 * along with the banner flag.
 */
package kr.velrovio.iclooplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKCore;
import kr.velrovio.host.Accounts;
import kr.velrovio.host.Pump;
import kr.velrovio.tools.BKBigFileAdaptor2;
import kr.velrovio.tools.BKSystemControl;
import kr.velrovio.tools.BKThumsAdaptor;
import kr.velrovio.tools.BKTools;
import kr.velrovio.tools.BKURLTools;

/** The player's jobs, from its start through BKVideoBaseActivity on the native stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    /**
     * The main screen. Tests that set a purchase rebuild it, and the play calls that follow start
     * the player from the new instance.
     */
    MainActivity main;
    /**
     * The nanoTime suffix gives each test its own folder name, so a row found by that name in the
     * list is this test's clip.
     */
    String folder = "Clips" + System.nanoTime(); // app statics keep the folders of earlier tests
    /**
     * The test clip, drive.mp4. Tests compare its path and length with what the player opened,
     * copied or traced.
     */
    File clip;

    @Before
    public void setUp() throws Exception {
        // putVideo from MainActivityTest writes the clip before MainActivity is built, so the main
        // list can show its folder.
        clip = MainActivityTest.putVideo("DCIM/" + folder, "drive.mp4");
        // setup() takes the activity through create, start, resume and visible.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With this preference at 1, guide page 02 stays hidden over the controls;
        // guidesShowUntilNeverShowIsChosen sets it back to 0 to see the page.
        MainActivity.setPref("nevershow_guide02", 1);
    }

    @After
    public void tearDown() {
        // Both purchase kinds are cleared, so a subscription bought in one test cannot leave later
        // players unwatermarked or without banners.
        BillingClient.setTestPurchase(BillingClient.SkuType.SUBS, null);
        BillingClient.setTestPurchase(BillingClient.SkuType.INAPP, null);
        // The banner flag is static, and only some tests turn it on.
        MainActivity.bShowPlayerBanner = false;
    }

    /**
     * One frame of Pump's clock in milliseconds. The helpers idle this long after each action so
     * the work it posted has run.
     */
    static final long FRAME = Pump.FRAME.toMillis();

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task posted for that span,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // the player the intent starts, once its media has started (the jog panel shows) and laid out
    static BKVideoBaseActivity open(Intent intent) throws Exception {
        // The intent names the activity class (BKVideoActivity, BKVideoCompareActivity), so the
        // class is loaded by that name and built with the intent itself, as the system would start
        // it.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        BKVideoBaseActivity p = (BKVideoBaseActivity) Robolectric.buildActivity(cls, intent).setup().get();
        // Pump.until polls the condition for up to 5 s; the jog panel only becomes visible once
        // the media has started.
        assertTrue(Pump.until(() -> p.findViewById(R.id.viewmode_jogshutle).getVisibility() == View.VISIBLE, 5000));
        // The draw rect stays empty until the surface has rendered, so waiting on it ensures
        // layout is done before any gesture coordinates are worked out from view sizes.
        assertTrue(Pump.until(() -> !p.mVSurface.getDrawDestRect().isEmpty(), 5000)); // its render thread drew
        // A final 100 ms lets posts made after the first frame run.
        idle(100);
        return p;
    }

    BKVideoBaseActivity play(String file, String file2, boolean stream) throws Exception {
        // StartPlayer only starts an activity from main; the shadow records that intent, and open
        // builds the player from it. A non-null file2 gives the compare player, and stream marks
        // file as a URL.
        BKVideoBaseActivity.StartPlayer(main, file, file2, stream);
        return open(shadowOf(main).getNextStartedActivity());
    }

    static void click(Activity a, int id) {
        // performClick returns false when the view has no click listener, so the assert also
        // checks that the button is wired.
        assertTrue(a.findViewById(id).performClick());
        idle(FRAME);
    }

    static Dialog dialog() {
        idle(FRAME);
        // Returns the newest dialog any code has shown, checked after a frame so that a dialog
        // posted by the last action counts. It can be null when none was shown.
        return ShadowDialog.getLatestDialog();
    }

    static void clickIn(Dialog d, int id) {
        assertTrue(d.findViewById(id).performClick());
        idle(FRAME);
    }

    static MotionEvent ev(long down, int action, float x, float y) {
        // The shared down time ties every event of one gesture together; the event time is now and
        // the meta state is 0.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    // one finger from (x0,y0) to (x1,y1) in n moves
    static void drag(View v, float x0, float y0, float x1, float y1, int n) {
        // With n = 0 only a down and an up are sent at one point, which is a tap; the jog-centre
        // and double-tap steps rely on this. Move k of n lies k/n of the way along, so 100 to 160
        // in 2 moves gives 130 and then 160.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(ev(t, MotionEvent.ACTION_DOWN, x0, y0));
        for (int i = 1; i <= n; i++)
            v.dispatchTouchEvent(ev(t, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / n, y0 + (y1 - y0) * i / n));
        v.dispatchTouchEvent(ev(t, MotionEvent.ACTION_UP, x1, y1));
        // One frame of looper time lets handlers posted by the gesture run.
        idle(FRAME);
    }

    // two fingers at (x -/+ d0, y) spreading to (x -/+ d1, y)
    static void pinch(View v, float x, float y, float d0, float d1) {
        // The first finger lands alone on the left, the second joins on the right, and three moves
        // spread them. With d0 40 and d1 100 the half-gaps are 60, 80 and 100.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(ev(t, MotionEvent.ACTION_DOWN, x - d0, y));
        // The pointer index is packed into the action's high bits, so this is POINTER_DOWN for the
        // second finger, index 1.
        v.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, d0));
        for (int i = 1; i <= 3; i++)
            v.dispatchTouchEvent(two(t, MotionEvent.ACTION_MOVE, x, y, d0 + (d1 - d0) * i / 3));
        // The second finger lifts first, leaving one finger for the closing ACTION_UP on the left.
        v.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, d1));
        v.dispatchTouchEvent(ev(t, MotionEvent.ACTION_UP, x - d1, y));
        idle(FRAME);
    }

    static MotionEvent two(long t, int action, float x, float y, float d) {
        // Builds two pointers with ids 0 and 1: the left at x - d and the right at x + d, both on
        // row y.
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = i == 0 ? x - d : x + d;
            pc[i].y = y;
        }
        // The trailing arguments are button state 0, precision 1 on both axes, then device id,
        // edge flags, source and flags, all 0.
        return MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    // a quarter turn of the jog dial, clockwise (frames forward) or back
    static void turnJog(BKVideoBaseActivity p, boolean forward) {
        // Forward drags from the top centre (c, 2) to the right middle (w - 2, c) in one move, a
        // clockwise quarter turn about the centre; back runs the same arc in reverse. Both ends
        // stay 2 px inside the view.
        View jog = p.findViewById(R.id.imgJogCtrl);
        // c serves as both centre coordinates, so the dial's height is taken to equal its width.
        float c = jog.getWidth() / 2f;
        if (forward) drag(jog, c, 2, jog.getWidth() - 2, c, 1);
        else drag(jog, jog.getWidth() - 2, c, c, 2, 1);
    }

    static View root(Activity a) {
        // The player's root view, which receives the swipes, pinches and taps.
        return a.findViewById(R.id.rootview);
    }

    static Fragment fragment(androidx.fragment.app.FragmentActivity a) {
        // Fragment transactions are committed through the looper, so a frame is idled before the
        // lookup. Null means the container holds nothing.
        idle(FRAME);
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static boolean clickRow(RecyclerView list, String text) {
        // Only children the RecyclerView has laid out are searched. The first whose views hold the
        // text is clicked; false lets Pump.until poll again while the list loads.
        for (int i = 0; i < list.getChildCount(); i++)
            if (MainActivityTest.hasText(list.getChildAt(i), text)) return list.getChildAt(i).performClick();
        return false;
    }

    // a signed-in account on the server; with cash, 120 bought in the store and credited by the app
    void signIn(boolean withCash) throws Exception {
        // logIn signs main's account in on the server, and the server calls that follow depend on
        // this.
        Accounts.logIn(main);
        if (withCash) {
            // The store reports a points purchase, and restorePurchases passes it through the
            // app's billing helper; the poll waits until the server has credited it.
            BillingClient.setTestPurchase(BillingClient.SkuType.INAPP, BKBillingActivity.ITEM_PURPOSE_POINT04);
            BKBillingActivity.mBiltools.restorePurchases();
            assertTrue(Pump.until(() -> server("user_cash_info.php", null).contains("\"cash\": 120"), 10000));
        }
    }

    /**
     * The params, or null, go through makeAuthInfo and makeAuthString into a single authinfo form
     * field posted to the given page. makeAuthResult unwraps the reply, and callers check it with
     * contains.
     */
    String server(String page, Map<String, String> params) {
        return BKTools.makeAuthResult(BKTools.requestURL("https://player-service.example/player/users/" + page,
                "authinfo=" + BKTools.makeAuthString(main, BKURLTools.makeAuthInfo(main, params))));
    }

    void deviceInfo() throws Exception {
        // Device info is static and kept for the whole process, so the registration task only runs
        // when it is missing; clearing CHECKED_DEVICE_INFO first lets the task fetch it again.
        if (MainActivity.mDeviceInfo == null) {
            MainActivity.CHECKED_DEVICE_INFO = false;
            BKBillingActivity.CheckRegAsyncTask task = main.new CheckRegAsyncTask();
            task.start();
            // join waits up to 10 s, and the assert after it fails if the task has not set the
            // upload URL by then.
            task.join(10000);
        }
        // The ghost upload test needs this URL to send its ghost.
        assertNotNull(MainActivity.mDeviceInfo.ghost_upload_url);
    }

    // the textures the native renderer stand-in was handed to draw over the video at w x h (x, y, w, h)
    static List<float[]> textures(int w, int h) {
        List<float[]> rects = new ArrayList<>();
        // Each BKRenderer log line is split on spaces: field 7 is the target size written "WxH",
        // and fields 2 to 5 are the texture's x, y, width and height. For 720 x 1280, only lines
        // carrying "720x1280" are kept.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BKRenderer")) {
            String[] f = item.msg.split(" ");
            if (f[7].equals(w + "x" + h))
                rects.add(new float[]{Float.parseFloat(f[2]), Float.parseFloat(f[3]), Float.parseFloat(f[4]), Float.parseFloat(f[5])});
        }
        return rects;
    }

    // the watermark: 5 px from the top right corner
    static boolean watermarked(int w, int h) {
        // A watermark texture sits 5 px below the top, with its right edge 5 px from the right. At
        // w 720 and a width of 100 that needs x = 615.
        for (float[] r : textures(w, h)) if (r[1] == 5 && r[0] == w - r[2] - 5) return true;
        return false;
    }

    // the drawing layer, over the video's rect
    static boolean overlaid(int w, int h) {
        // Any texture not at y 5 counts as the drawing layer, so a watermark alone never satisfies
        // this check.
        for (float[] r : textures(w, h)) if (r[1] != 5) return true;
        return false;
    }

    // ---- 1. open ----

    @Test
    public void aVideoTappedInTheListPlays() throws Exception {
        // The list first shows folders. Tapping the test's folder opens it, then the clip's row
        // starts the player, and Pump.until retries while rows are still loading.
        RecyclerView list = main.findViewById(R.id.listview);
        assertTrue(Pump.until(() -> clickRow(list, folder), 5000));
        assertTrue(Pump.until(() -> clickRow(list, "drive.mp4"), 5000));
        BKVideoBaseActivity p = open(shadowOf(main).getNextStartedActivity());
        // A single file opens BKVideoActivity; two files open BKVideoCompareActivity, as the
        // compare test shows.
        assertTrue(p instanceof BKVideoActivity);
        assertEquals(clip.getPath(), p.strFileURLMain);
        // The title is the file name without its extension.
        assertEquals("drive", p.strFileTitle);
        assertEquals(4, p.mBKCore.getStatus()); // playing
        assertEquals("1.0x", ((Button) p.findViewById(R.id.btnSpeed)).getText().toString());
        // A real sleep rather than a looper idle, because the media time advances with real time:
        // 100 ms of it must move the position forward.
        long t = p.mBKCore.getCurrentTime();
        Thread.sleep(100);
        assertTrue(p.mBKCore.getCurrentTime() > t);
        assertNull(p.findViewById(R.id.chkJogMain)); // one stream: the ghost boxes steer the jog
    }

    @Test
    public void aStreamLinkPlaysWithoutTheFileOnlyTools() throws Exception {
        // stream true marks the link as a URL, and the player records this in bUsingStreamURL.
        BKVideoBaseActivity p = play("https://content-host.example/player/files/swing.mp4", null, true);
        assertTrue(p.bUsingStreamURL);
        assertEquals(4, p.mBKCore.getStatus());
        // Both tracer buttons are hidden when playing a stream.
        assertEquals(View.GONE, p.findViewById(R.id.btnModeTracer).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.btnModeSwingTracer).getVisibility());
    }

    /** A sharing app's content URI: like FileProvider's, it has no file path (_data) to give. */
    public static class SharingApp extends ContentProvider {
        static File file;
        /**
         * The provider serves whatever file the static field holds, for any URI.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // With no projection the cursor carries only DISPLAY_NAME. With any projection it has
            // one row and no columns, so a request for _data or any other named column finds
            // nothing, and the caller has to read the stream.
            boolean all = projection == null;
            MatrixCursor c = new MatrixCursor(all ? new String[]{OpenableColumns.DISPLAY_NAME} : new String[0]);
            c.addRow(all ? new Object[]{file.getName()} : new Object[0]);
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The static file is opened read-only for each request.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        /**
         * Only reading is supported: insert, delete and update change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aVideoSentOrViewedFromAnotherAppPlays() throws Exception {
        // The provider reads its file from this static field, so it must be set before the intent
        // is opened.
        SharingApp.file = clip;
        ProviderInfo info = new ProviderInfo();
        info.authority = "shared.example";
        // Registers the provider under the authority the URI below uses.
        Robolectric.buildContentProvider(SharingApp.class).create(info);
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://shared.example/clips/7"));
        // The manifest's intent filters decide which activity takes a SEND of video/mp4; the test
        // expects the single-file player.
        ActivityInfo handler = main.getPackageManager().resolveActivity(send, 0).activityInfo;
        assertEquals(BKVideoActivity.class.getName(), handler.name);
        BKVideoBaseActivity p = open(send.setClassName(main, handler.name));
        // With no path to use, the player copies the stream into icloo_temp in its cache folder
        // and plays that copy; equal lengths show the whole stream was copied.
        assertEquals(new File(p.getCacheDir(), "icloo_temp").getPath(), p.strFileURLMain);
        assertEquals(clip.length(), new File(p.strFileURLMain).length());
        assertEquals(4, p.mBKCore.getStatus());

        // the gallery's VIEW of a media store item plays the file behind it
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://media/external/video/media/1"), "video/mp4");
        // A media store URI leads back to the clip's own path, so the player opens the clip in
        // place instead of copying it.
        p = open(view.setClassName(main, BKVideoActivity.class.getName()));
        assertEquals(clip.getPath(), p.strFileURLMain);
    }

    // ---- 2. jog, swipe, seek, speed ----

    @Test
    public void theJogCentreTurnsThePlayDirectionAndItsTurnsStepFrames() throws Exception {
        BKVideoBaseActivity p = play(clip.getPath(), null, false);
        View jog = p.findViewById(R.id.imgJogCtrl);
        float c = jog.getWidth() / 2f;
        assertTrue(c > 0);
        // A tap on the dial's centre reverses direction, so speed goes to -1 and the button reads
        // -1.0x; a second tap brings it back to 1.
        drag(jog, c, c, c, c, 0);
        assertEquals(-1f, p.mBKCore.getPlaySpeed(), 0);
        assertEquals("-1.0x", ((Button) p.findViewById(R.id.btnSpeed)).getText().toString());
        drag(jog, c, c, c, c, 0);
        assertEquals(1f, p.mBKCore.getPlaySpeed(), 0);

        // A turn pauses playback at speed 0, so the times read afterwards stay fixed.
        turnJog(p, true); // a frame forward, paused there
        assertEquals(0f, p.mBKCore.getPlaySpeed(), 0);
        long t = p.mBKCore.getCurrentTime();
        turnJog(p, true);
        // Each quarter turn moves one frame, 33 ms in this clip, checked to within 1 ms; a turn
        // back undoes it.
        assertEquals(t + 33, p.mBKCore.getCurrentTime(), 1);
        turnJog(p, false);
        assertEquals(t, p.mBKCore.getCurrentTime(), 1);

        // The single-move buttons jump a whole second, 1000 ms, either way.
        click(p, R.id.btnSingleMoveFoward);
        assertEquals(t + 1000, p.mBKCore.getCurrentTime(), 1);
        click(p, R.id.btnSingleMoveBack);
        assertEquals(t, p.mBKCore.getCurrentTime(), 1);
    }

    @Test
    public void aVerticalSwipeInTheMiddleStepsFrames() throws Exception {
        BKVideoBaseActivity p = play(clip.getPath(), null, false);
        View root = root(p);
        float x = root.getWidth() / 2f;
        // In the middle column a downward swipe steps forward and an upward one steps back, as the
        // dial does.
        drag(root, x, 100, x, 140, 1); // down: a frame forward, paused
        assertEquals(0f, p.mBKCore.getPlaySpeed(), 0);
        long t = p.mBKCore.getCurrentTime();
        Thread.sleep(350);
        drag(root, x, 100, x, 160, 2);
        // This 60 px swipe in two moves ends two frames on, 67 ms; the 40 px swipe up then goes
        // back one frame to t + 33.
        assertEquals(t + 67, p.mBKCore.getCurrentTime(), 1);
        Thread.sleep(350);
        drag(root, x, 160, x, 120, 1);
        assertEquals(t + 33, p.mBKCore.getCurrentTime(), 1);
    }

    // ---- 3. gestures ----

    @Test
    public void swipesOnTheLeftSetBrightnessAndOnTheRightVolume() throws Exception {
        BKVideoBaseActivity p = play(clip.getPath(), null, false);
        View root = root(p);
        float before = BKSystemControl.getBrightness(p.getWindow());
        // A swipe up near the left edge, a tenth of the root's height long.
        drag(root, 20, 300, 20, 300 - root.getHeight() / 10f, 1);
        float bright = p.getWindow().getAttributes().screenBrightness;
        // Brightness rises by the swipe's length over the display height: with root and display
        // both 1920 px high, 192 / 1920 = 0.1. The new value is saved to the brightness preference
        // and shown as a whole percent.
        assertEquals(before + 0.1f * root.getHeight() / p.getWindowManager().getDefaultDisplay().getHeight(), bright, 0.01f);
        assertEquals(bright, PreferenceManager.getDefaultSharedPreferences(p).getFloat("brightness", -1), 0);
        assertEquals((int) (bright * 100) + "%", ((TextView) p.findViewById(R.id.txt_info)).getText().toString());
        assertEquals(View.VISIBLE, p.findViewById(R.id.imgBright).getVisibility());

        AudioManager am = (AudioManager) p.getSystemService(Context.AUDIO_SERVICE);
        float x = root.getWidth() - 20, h = p.getWindowManager().getDefaultDisplay().getHeight();
        // The volume column is near the right edge. Two full-height swipes down bring the volume
        // to 0 wherever it started.
        drag(root, x, 10, x, h - 10, 1); // all the way down, twice
        drag(root, x, 10, x, h - 10, 1);
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Rising half the display height restores half the maximum, e.g. 7 of 15 by integer
        // division, and the info text reads 50%.
        drag(root, x, h - 10, x, h / 2 - 10, 1); // half the screen up: half the volume
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("50%", ((TextView) p.findViewById(R.id.txt_info)).getText().toString());
        assertEquals(View.VISIBLE, p.findViewById(R.id.imgVolume).getVisibility());
    }

    @Test
    public void pinchZoomsDragPansDoubleTapResetsAndFlipMirrors() throws Exception {
        BKVideoBaseActivity p = play(clip.getPath(), null, false);
        View root = root(p);
        float x = root.getWidth() / 2f, y = root.getHeight() / 2f;
        // Spreading two fingers from 40 to 100 px either side of the centre zooms view 0 past 1.2.
        pinch(root, x, y, 40, 100);
        float scale = p.mVSurface.getDrawScale(0);
        assertTrue(scale > 1.2f);
        Thread.sleep(350);
        drag(root, x, y, x + 64, y, 2); // zoomed in: one finger pans
        float[] offset = new float[2];
        p.mVSurface.getDrawOffset(0, offset);
        // The pan is stored in view widths divided by the zoom. For example, 64 px on a 1080 px
        // view at scale 2 is 64 / 1080 / 2, about 0.0296. Panning leaves the scale unchanged.
        assertEquals(64f / p.mVSurface.getWidth() / scale, offset[0], 0.001f);
        assertEquals(scale, p.mVSurface.getDrawScale(0), 0);
        Thread.sleep(350);
        // Two zero-length drags in quick succession form a double tap, which resets the scale to
        // 1.
        drag(root, x, y, x, y, 0);
        drag(root, x, y, x, y, 0); // double tap
        assertEquals(1f, p.mVSurface.getDrawScale(0), 0);

        // The flip button toggles view 0's flip value between 1 and 0.
        click(p, R.id.btnModeFlipY);
        assertEquals(1, p.mVSurface.getDrawFlip(0));
        click(p, R.id.btnModeFlipY);
        assertEquals(0, p.mVSurface.getDrawFlip(0));
    }

    // ---- 4. A-B section replay (and its speed panel) ----

    @Test
    public void sectionRepeatReplaysBetweenTwoPointsAtItsSpeed() throws Exception {
        BKVideoBaseActivity p = play(clip.getPath(), null, false);
        // In section mode the make button's first press stores the current time as A; the second
        // stores B at 10.3 s and starts the replay.
        click(p, R.id.btnModeSectionRepeat);
        assertEquals(View.VISIBLE, p.findViewById(R.id.viewmode_sectionrepeat).getVisibility());
        p.mBKCore.seekTime(10000);
        click(p, R.id.btnSectionrepeatMake); // A
        p.mBKCore.seekTime(10300);
        click(p, R.id.btnSectionrepeatMake); // B: replay starts at A
        assertEquals(5, p.getPlayMode());
        assertEquals(1, p.mBKCore.getSectionReplayType());
        assertEquals(View.VISIBLE, p.findViewById(R.id.layPlaySpeed).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.imgJogCtrl).getVisibility());
        // After half a second of replay the time is still between A and B, so playback looped back
        // rather than running past 10300.
        Thread.sleep(500);
        long t = p.mBKCore.getCurrentTime();
        assertTrue(t >= 10000 && t <= 10300);

        // Each speed step is 0.1: one up gives 1.1x, then two downs give 0.9x.
        click(p, R.id.btnSpeedUp2);
        assertEquals(1.1f, p.mBKCore.getPlaySpeed(), 0.001f);
        assertEquals("1.1x", ((Button) p.findViewById(R.id.btnSpeed)).getText().toString());
        click(p, R.id.btnSpeedDown2);
        click(p, R.id.btnSpeedDown2);
        assertEquals("0.9x", ((Button) p.findViewById(R.id.btnSpeed)).getText().toString());
        // The mode button switches the replay type from 1 to 2.
        click(p, R.id.btnModeSectionRepeatMode); // back and forth
        assertEquals(2, p.mBKCore.getSectionReplayType());
        // With playback stopped, this panel's forward button moves exactly one second.
        p.mBKCore.setPlaySpeed(0);
        t = p.mBKCore.getCurrentTime();
        click(p, R.id.btnMoveFoward3);
        assertEquals(t + 1000, p.mBKCore.getCurrentTime(), 1);

        // A second press on the section button cancels: play mode 0, replay type -1, and the dial
        // returns.
        click(p, R.id.btnModeSectionRepeat); // cancel
        assertEquals(0, p.getPlayMode());
        assertEquals(-1, p.mBKCore.getSectionReplayType());
        assertEquals(View.VISIBLE, p.findViewById(R.id.imgJogCtrl).getVisibility());
    }

    // ---- 5. drawing, colour, bookmark layers ----

    @Test
    public void toolLayersOpenFromTheirButtonsAndHandTheirResultsToThePlayer() throws Exception {
        RecyclerView list = main.findViewById(R.id.listview); // a listed file has a key for its bookmarks
        assertTrue(Pump.until(() -> clickRow(list, folder), 5000));
        assertTrue(Pump.until(() -> clickRow(list, "drive.mp4"), 5000));
        BKVideoBaseActivity p = open(shadowOf(main).getNextStartedActivity());

        // Each layer button shows its layer, checked through the layer views the player keeps in
        // fields.
        click(p, R.id.btnModeDraw);
        assertTrue(p.mDrawLayerView.isVisibleLayer());

        click(p, R.id.btnModeColor);
        assertTrue(p.isVisibleLayer(p.mColorView));
        SeekBar light = p.mColorView.findViewById(R.id.sbColor1);
        // A right key press on the first colour bar raises its progress by one step. The player
        // hands progress / 100 to the surface's first colour value, which the assert reads back.
        light.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle(FRAME);
        float[] color = new float[5];
        p.mVSurface.getColor(color);
        assertEquals(light.getProgress() / 100f, color[0], 0.001f);
        assertTrue(color[0] > 0.5f);

        click(p, R.id.btnModeBookmark);
        assertTrue(p.isVisibleLayer(p.mBookmarkView));
        p.mBKCore.seekTime(5000);
        // Adding a bookmark asks for a description in an alert; its OK button saves one mark at
        // the current time.
        click(p, R.id.btnBookmarkAdd); // paused at 5 s, described, OK
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(FRAME);
        ListView marks = p.mBookmarkView.findViewById(R.id.bmlistview);
        assertEquals(1, marks.getAdapter().getCount());
        p.mBKCore.seekTime(20000);
        // Clicking the mark's row after seeking to 20 s must seek back to exactly 5000 ms.
        marks.performItemClick(null, 0, 0);
        assertEquals(5000, p.mBKCore.getCurrentTime());
    }

    /**
     * The newest AlertDialog after a frame, or null when none was shown.
     */
    static AlertDialog alert() {
        idle(FRAME);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        // The dialog's message text, as the shadow recorded it.
        return shadowOf(d).getMessage().toString();
    }

    // ---- 6. capture and recording ----

    @Test
    public void aCaptureGoesToThePicturesFolder() throws Exception {
        BKVideoBaseActivity p = play(clip.getPath(), null, false);
        // Paused at 1.5 s, so the captured frame's time is known.
        p.mBKCore.setPlaySpeed(0);
        p.mBKCore.seekTime(1500);
        click(p, R.id.btnModeCapture2);
        // The capture goes beside the new-recording folder, with Movies swapped for Pictures, and
        // is named from the title and the time: drive_1500.jpg.
        File shot = new File(BKTools.getOnlyFilepath(BKTools.getNewVideoFilename(p)).replace(Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_PICTURES), "drive_1500.jpg");
        assertTrue(Pump.until(() -> shot.length() > 0, 5000));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the image size, which must match the surface view.
        BitmapFactory.decodeFile(shot.getPath(), size);
        assertEquals(p.mVSurface.getWidth(), size.outWidth); // the frame at the view's size
        assertEquals(p.mVSurface.getHeight(), size.outHeight);
        // The capture is passed to the media scanner, the temporary capture file is gone, and a
        // toast ends with the saved path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shot.getPath()));
        assertFalse(new File(BKTools.getCaptureFilename(p, clip.getPath(), 1500)).exists()); // the work file
        assertTrue(Pump.until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().endsWith(shot.getPath()), 5000));
    }

    // the times (us) of the video samples, w x h, in a recording: the device encoder's samples
    // (width, height, time) among the audio's (silence: zeros)
    static List<Long> frameTimes(File file, int w, int h) throws Exception {
        // Reads the whole file; the ints and the long use ByteBuffer's default big-endian order.
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        List<Long> times = new ArrayList<>();
        // Every byte offset is tried for an int w followed by an int h. On a match, the long after
        // them is the time in microseconds. Silent audio samples are zeros, so they never match a
        // non-zero size.
        for (int i = 0; i + 16 <= data.limit(); i++) {
            if (data.getInt(i) == w && data.getInt(i + 4) == h) {
                times.add(data.getLong(i + 8));
                // i += 15 plus the loop's i++ skips the full 16-byte record, so its own bytes are
                // not scanned again.
                i += 15;
            }
        }
        return times;
    }

    @Test
    public void aRecordingIsListedAt720pWatermarkedAndAtFhdUnmarkedWithThePurchase() throws Exception {
        BKVideoBaseActivity p = play(clip.getPath(), null, false);
        click(p, R.id.btnModeDraw);
        click(p, R.id.btnDrawRectangle); // a drawing, recorded over the video
        // Taken before recording starts, so the elapsed time covers every sample.
        long started = System.nanoTime();
        click(p, R.id.btnRecord2);
        assertTrue(p.mVSurface.isRecord());
        // a portrait view records 720x1280: the drawing, and the watermark for an unpaid user
        assertTrue(Pump.until(() -> watermarked(720, 1280) && overlaid(720, 1280), 5000));
        // Recording locks the orientation to portrait, shows the recording info and hides the
        // record button; stopping restores SENSOR.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, p.getRequestedOrientation());
        assertEquals(View.VISIBLE, p.viewRecinfoview.getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.btnRecord2).getVisibility());
        // The condition is never true, so this just runs Pump for 500 ms of recording; the result
        // is ignored.
        Pump.until(() -> false, 500);
        // Recording pauses, then stays paused for a full second before it resumes.
        click(p, R.id.btnRecordPause2);
        assertTrue(p.mVSurface.isPauseRecord());
        assertEquals(View.VISIBLE, p.findViewById(R.id.btnRecordResume2).getVisibility());
        Pump.until(() -> false, 1000);
        click(p, R.id.btnRecordResume2);
        assertFalse(p.mVSurface.isPauseRecord());
        Pump.until(() -> false, 500);
        click(p, R.id.btnRecordStop2);
        // Microseconds elapsed from before the record click to after the stop.
        long took = (System.nanoTime() - started) / 1000;
        assertFalse(p.mVSurface.isRecord());
        File rec = new File(p.mVSurface.getLastEncodeFilename());
        assertTrue(rec.getParent().endsWith(Environment.DIRECTORY_MOVIES + "/iclooplayer"));
        List<Long> times = frameTimes(rec, 720, 1280);
        assertTrue(times.size() > 10);
        // About 2.1 s may elapse in all. Without the pause the samples end near 1.1 s, under the
        // 1.2 s limit; had the paused second been kept, they would end near 2.1 s.
        assertTrue(times.get(times.size() - 1) < took - 900000); // the paused second is left out
        for (int i = 1; i < times.size(); i++)
            assertTrue(times.get(i) > times.get(i - 1) && times.get(i) - times.get(i - 1) < 500000);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(rec.getPath()));
        // After stopping, the player shows the new file in BKFilePropertyFragment, and the main
        // list shows it too.
        assertEquals(rec.getPath(), ((BKFilePropertyFragment) fragment(p)).mItemData.strFilename);
        assertTrue(Pump.until(() -> MainActivityTest.listShows(main.findViewById(R.id.listview), rec.getName()), 5000));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, p.getRequestedOrientation());

        // A subscription is set, then MainActivity is rebuilt so its store check picks it up
        // before the next player opens.
        BillingClient.setTestPurchase(BillingClient.SkuType.SUBS, BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH);
        main = Robolectric.buildActivity(MainActivity.class).setup().get(); // replays the store
        BKVideoBaseActivity p2 = play(clip.getPath(), null, false);
        click(p2, R.id.btnModeDraw);
        click(p2, R.id.btnDrawRectangle);
        click(p2, R.id.btnRecord2);
        // With the purchase, the portrait recording is 1080 x 1920, and the drawing is drawn
        // without a watermark.
        assertTrue(Pump.until(() -> overlaid(1080, 1920), 5000));
        assertFalse(watermarked(1080, 1920));
        click(p2, R.id.btnRecordStop2);
        // The second recording holds samples at the larger size.
        assertFalse(frameTimes(new File(p2.mVSurface.getLastEncodeFilename()), 1080, 1920).isEmpty());
    }

    // ---- 7. compare ----

    @Test
    public void compareTouchPicksTheSideAndTheJogItsStream() throws Exception {
        File other = MainActivityTest.putVideo("DCIM/" + folder, "pro.mp4");
        BKVideoBaseActivity p = play(clip.getPath(), other.getPath(), false);
        assertTrue(p instanceof BKVideoCompareActivity);
        // The compare player is landscape and hides the ghost button.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.getRequestedOrientation());
        assertEquals(View.GONE, p.findViewById(R.id.btnModeGhost).getVisibility());
        BKCore left = p.mBKCore, right = p.mBKCoreCompare;
        assertEquals(5, left.getStatus()); // both loaded, paused
        assertEquals(5, right.getStatus());
        View root = root(p);
        float w = root.getWidth();
        long l = left.getCurrentTime(), r = right.getCurrentTime();
        // At 45% of the width the swipe falls on the left video: the left one moves a frame and
        // the right keeps its time.
        drag(root, w * 0.45f, 100, w * 0.45f, 140, 1); // a frame on the left video only
        assertEquals(l + 33, left.getCurrentTime(), 1);
        assertEquals(r, right.getCurrentTime());
        Thread.sleep(350);
        // A 32 px horizontal drag at 60% pans view 1 by 32 / width, with no zoom dividing it, and
        // view 0 stays at 0.
        drag(root, w * 0.6f, 200, w * 0.6f + 32, 200, 1); // the right video pans
        float[] offset = new float[2];
        p.mVSurface.getDrawOffset(1, offset);
        assertEquals(32f / p.mVSurface.getWidth(), offset[0], 0.001f);
        p.mVSurface.getDrawOffset(0, offset);
        assertEquals(0, offset[0], 0);

        // Unchecking chkJogMain hands the dial to the right stream. A turn steps the right one
        // frame, while the left keeps its earlier l + 33.
        p.findViewById(R.id.chkJogMain).performClick(); // the jog moves the right video only
        assertFalse(((CheckBox) p.findViewById(R.id.chkJogMain)).isChecked());
        turnJog(p, true);
        assertEquals(l + 33, left.getCurrentTime(), 1);
        assertEquals(r + 33, right.getCurrentTime(), 1);
    }

    // ---- 8. ghosts ----

    static RecyclerView ghostList(BKVideoBaseActivity p) {
        // The ghost picker has its own listview; the wait lasts until it is attached.
        assertTrue(Pump.until(() -> p.findViewById(R.id.listview) != null, 5000));
        return p.findViewById(R.id.listview);
    }

    static boolean clickGhost(RecyclerView list, String name) {
        // Matches on the adapter's data, whose names end with the given file name, but can only
        // click items whose holders are bound; false lets Pump.until retry.
        BKBigFileAdaptor2 a = (BKBigFileAdaptor2) list.getAdapter();
        for (int i = 0; i < a.mDataSet.size(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (h != null && a.mDataSet.get(i).strFilename.endsWith(name)) return h.itemView.performClick();
        }
        return false;
    }

    @Test
    public void aGhostFromABigFileOverlaysAndStepsAndAPricedOneAsksToBuy() throws Exception {
        // The ghost folder, which holds the default ghosts and receives the priced copy.
        File ghosts = new File(BKTools.getGhostPath(main));
        BKVideoBaseActivity p = play(clip.getPath(), null, false);
        click(p, R.id.btnModeGhost);
        RecyclerView list = ghostList(p);
        assertTrue(Pump.until(() -> clickGhost(list, "default01.big"), 5000));
        idle(FRAME);
        // Picking a ghost changes the play mode, closes the picker, and shows the ghost panel, its
        // picture strip and guide page 05.
        assertEquals(6, p.getPlayMode());
        assertNull(fragment(p)); // the picker closed
        assertEquals(View.VISIBLE, p.findViewById(R.id.viewmode_ghost).getVisibility());
        RecyclerView strip = p.findViewById(R.id.listGhostThums);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(View.VISIBLE, p.mPageGuide05.getVisibility());
        BKThumsAdaptor thumbs = (BKThumsAdaptor) strip.getAdapter();
        // This ghost holds two pictures. The first starts selected, and clicking the second moves
        // the selection.
        assertEquals(2, thumbs.getItemCount());
        assertEquals(0, thumbs.getSelected()); // the first picture is shown and marked
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(1, thumbs.getSelected());

        p.mBKCore.setPlaySpeed(0);
        long t = p.mBKCore.getCurrentTime();
        // While the ghost box is checked, a dial turn leaves the video's time alone; unchecking it
        // makes the same turn step the video one frame.
        click(p, R.id.chkGhostLeft); // with the ghost box only, the jog leaves the video where it is
        turnJog(p, true);
        assertEquals(t, p.mBKCore.getCurrentTime());
        click(p, R.id.chkGhostLeft);
        turnJog(p, true);
        assertEquals(t + 33, p.mBKCore.getCurrentTime(), 1);
        // Closing the ghost returns the play mode to 0.
        click(p, R.id.btnCloseGhost);
        assertEquals(0, p.getPlayMode());

        File priced = new File(ghosts, "pro_ghost.big");
        BKTools.copy_file(new File(ghosts, "default02.big").getPath(), priced.getPath());
        // addSingleItem registers the copied file with the given values, and it lists as a
        // separate entry.
        assertTrue(BKBigFileAdaptor2.addSingleItem(priced, 3, 20, 10));
        click(p, R.id.btnModeGhost);
        RecyclerView list2 = ghostList(p);
        assertTrue(Pump.until(() -> clickGhost(list2, "pro_ghost.big"), 5000));
        AlertDialog ask = alert();
        // Picking it brings the subscribe message instead of ghost mode; the neutral button opens
        // the subscription offer.
        assertEquals(p.getString(R.string.error_content_subscribe), message(ask));
        assertEquals(0, p.getPlayMode());
        ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertNotNull(dialog().findViewById(R.id.layBuysub01)); // the subscription offer
    }

    @Test
    public void aGhostIsMadeFromACropOfTheFrameAndUploaded() throws Exception {
        // Makes sure the upload URL is known before the ghost is sent.
        deviceInfo();
        BKVideoBaseActivity p = play(clip.getPath(), null, false);
        click(p, R.id.btnModeGhost);
        RecyclerView list = ghostList(p);
        // NEWGHOSTMAKE is the list's entry for making a ghost. Signed out, it only shows the
        // sign-in alert, and the negative button dismisses that.
        assertTrue(Pump.until(() -> clickGhost(list, "NEWGHOSTMAKE"), 5000));
        AlertDialog login = alert(); // signed out
        assertEquals(p.getString(R.string.error_needtologinfirst), message(login));
        login.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Signed in with 120 cash, the same entry opens the price dialog, where chkPrice11 picks
        // an image ghost.
        signIn(true);
        click(p, R.id.btnModeGhost);
        RecyclerView list2 = ghostList(p);
        assertTrue(Pump.until(() -> clickGhost(list2, "NEWGHOSTMAKE"), 5000));
        assertTrue(Pump.until(() -> dialog() != null && dialog().findViewById(R.id.chkPrice11) != null && dialog().isShowing(), 5000));
        clickIn(dialog(), R.id.chkPrice11); // an image ghost
        clickIn(dialog(), R.id.btnOK);
        // The crop page shows, and 200 ms lets it lay out before OK is pressed.
        assertEquals(View.VISIBLE, p.mPageCrop.getVisibility());
        idle(200);
        click(p, R.id.btnCropOk); // the next frame is captured and cut
        // The cut frame is written to croptemp.jpg in the private folder, followed by a confirm
        // dialog that offers a retry.
        assertTrue(Pump.until(() -> new File(BKTools.getPrivatePath(p), "croptemp.jpg").length() > 0, 5000));
        assertNotNull(dialog().findViewById(R.id.btnRetry));
        clickIn(dialog(), R.id.btnOK); // the crop is fine
        clickIn(dialog(), R.id.btnOK); // the first product (10 cash)
        TextView name = dialog().findViewById(R.id.txtGhostName);
        // The ghost's name starts as the clip's title.
        assertEquals("drive", name.getText().toString());
        clickIn(dialog(), R.id.btnOK);
        // The upload counts as done once the success alert shows, allowing up to 15 s.
        assertTrue(Pump.until(() -> alert() != null && alert().isShowing()
                && p.getString(R.string.success_content_upload).equals(message(alert())), 15000));
        // The first product cost 10, leaving 110 of the 120 cash.
        assertTrue(server("user_cash_info.php", null).contains("\"cash\": 110"));
    }

    // ---- 9. tracers ----

    @Test
    public void theHeadTracerNeedsASignInAndCash() throws Exception {
        BKVideoBaseActivity p = play(clip.getPath(), null, false);
        // Signed out, the tracer asks for a sign-in; the positive button finishes the player on
        // its way to the main screen.
        click(p, R.id.btnModeTracer);
        AlertDialog login = alert();
        assertEquals(p.getString(R.string.error_needtologinfirst), message(login));
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // to the main screen
        idle(FRAME);
        assertTrue(p.isFinishing());

        signIn(false);
        BKVideoBaseActivity p2 = play(clip.getPath(), null, false);
        // Signed in without buying, the test waits until MainActivity's product info reports zero
        // cash.
        assertTrue(Pump.until(() -> MainActivity.mProductInfo != null && MainActivity.mProductInfo.cash == 0, 5000));
        click(p2, R.id.btnModeTracer);
        // The offer shows the price of 30, formatted with title_buycontents_price.
        Dialog offer = dialog();
        assertEquals(String.format(p2.getString(R.string.title_buycontents_price), 30),
                ((TextView) offer.findViewById(R.id.txtCash)).getText().toString());
        clickIn(offer, R.id.btnOK);
        // After OK, guide page 09 shows. Closing it goes on to the tracer, which alerts needscash
        // with no cash; the positive button opens the points offer.
        assertEquals(View.VISIBLE, p2.mPageGuide09.getVisibility());
        assertTrue(p2.mPageGuide09.findViewById(R.id.btnCloseGuide).performClick());
        AlertDialog cash = alert(); // 30 cash needed, none there
        assertEquals(p2.getString(R.string.error_needscash), message(cash));
        cash.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(dialog().findViewById(R.id.chkPrice13)); // the points offer
    }

    @Test
    public void theSwingTracerNeedsItsPurchaseAndTracesFromFourPoses() throws Exception {
        BKVideoBaseActivity p = play(clip.getPath(), null, false);
        // Without a purchase the swing tracer panel stays hidden, and the dialog shows the swing
        // tracer offer.
        click(p, R.id.btnModeSwingTracer);
        assertEquals(View.GONE, p.findViewById(R.id.viewmode_swingtracer).getVisibility());
        assertEquals(p.getString(R.string.notice_buy_swingtrace), // the swing tracer offer
                ((TextView) dialog().findViewById(R.id.txtDescription)).getText().toString());

        // With the pro subscription replayed by a rebuilt main, the panel opens.
        BillingClient.setTestPurchase(BillingClient.SkuType.SUBS, BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        p = play(clip.getPath(), null, false);
        click(p, R.id.btnModeSwingTracer);
        assertEquals(View.VISIBLE, p.findViewById(R.id.viewmode_swingtracer).getVisibility());
        assertEquals(3, p.getPlayMode());
        p.mBKCore.setPlaySpeed(0);
        click(p, R.id.btnSwingMake); // to the first pose
        // Three more poses follow at 400, 800 and 1200 ms; the third field shows 1200.
        for (int i = 1; i <= 3; i++) {
            p.mBKCore.seekTime(i * 400);
            click(p, R.id.btnSwingMake);
        }
        assertEquals("1200", ((TextView) p.findViewById(R.id.editValue3)).getText().toString());
        p.mBKCore.seekTime(1600);
        // The press at 1600 ms finishes the player, and main takes over.
        click(p, R.id.btnSwingMake); // the fourth: the mask is made, the main screen takes the poses
        assertTrue(p.isFinishing());
        // 900 ms of looper time lets main show its trace dialog.
        idle(900);
        Dialog trace = dialog();
        // The make button enables once the dialog is ready; the first field reads 400.
        assertTrue(Pump.until(() -> trace.findViewById(R.id.btnMake).isEnabled(), 5000));
        assertEquals("400", ((TextView) trace.findViewById(R.id.editValue1)).getText().toString());
        clickIn(trace, R.id.btnMake);
        // Making the trace opens the property page for the output, which is named with drive_POSE_
        // and is the same length as the clip.
        assertTrue(Pump.until(() -> fragment(main) instanceof BKFilePropertyFragment, 10000));
        String out = ((BKFilePropertyFragment) fragment(main)).mItemData.strFilename;
        assertTrue(out.contains("drive_POSE_"));
        assertEquals(clip.length(), new File(out).length());
    }

    // ---- 10. open another file, FAB menu, guides, settings, banner, back and close ----

    @Test
    public void anotherFileOpensFromTheFilePicker() throws Exception {
        File other = MainActivityTest.putVideo("DCIM/" + folder, "lesson.mp4");
        BKVideoBaseActivity p = play(clip.getPath(), null, false);
        // Open-folder shows a picker dialog with its own list. Picking the folder and then
        // lesson.mp4 loads that file into the same player, which plays it, and the picker closes.
        click(p, R.id.btnModeOpenfolder);
        Dialog picker = dialog();
        RecyclerView list = picker.findViewById(R.id.listviewpopup);
        assertTrue(Pump.until(() -> clickRow(list, folder), 5000));
        assertTrue(Pump.until(() -> clickRow(list, "lesson.mp4"), 5000));
        assertTrue(Pump.until(() -> "lesson".equals(p.strFileTitle), 5000));
        assertEquals(other.getPath(), p.strFileURLMain);
        assertEquals(4, p.mBKCore.getStatus());
        assertFalse(picker.isShowing());
    }

    @Test
    public void theFabMenuOpensOnAnArcAndItsItemsAct() throws Exception {
        BKVideoBaseActivity p = play(clip.getPath(), null, false);
        // The FAB expands the menu. After 300 ms the fourth item sits 220 px left of the button,
        // the whole radius lying along x at 180 degrees.
        click(p, R.id.btnFABMenu);
        assertTrue(p.bExpandFAB);
        idle(300);
        View item = p.findViewById(R.id.btnFABMenu4);
        assertEquals(-220f, item.getTranslationX(), 1); // the last item at 180 degrees
        // Menu items act like their tool buttons. Choosing the drawing layer also folds the menu,
        // and 300 ms later item 4 is back at 0, 0.
        click(p, R.id.btnFABMenu2); // flip
        assertEquals(1, p.mVSurface.getDrawFlip(0));
        click(p, R.id.btnFABMenu1); // drawing layer, menu folds
        assertTrue(p.mDrawLayerView.isVisibleLayer());
        assertFalse(p.bExpandFAB);
        idle(300);
        assertEquals(0f, item.getTranslationX(), 0); // back in place
        assertEquals(0f, item.getTranslationY(), 0);
    }

    @Test
    public void guidesShowUntilNeverShowIsChosen() throws Exception {
        // Resetting the preference to 0 shows guide page 02. The never-show button hides it, and
        // the next player opens without it.
        MainActivity.setPref("nevershow_guide02", 0);
        BKVideoBaseActivity p = play(clip.getPath(), null, false);
        assertEquals(View.VISIBLE, p.mPageGuide02.getVisibility());
        assertTrue(p.mPageGuide02.findViewById(R.id.btnCloseNeverShow).performClick());
        assertEquals(View.GONE, p.mPageGuide02.getVisibility());
        assertEquals(View.GONE, play(clip.getPath(), null, false).mPageGuide02.getVisibility());

        // The guide button opens the general guide, and its close button hides it within 300 ms.
        click(p, R.id.btnGuide);
        assertEquals(View.VISIBLE, p.mPageGuide.getVisibility());
        assertTrue(p.mPageGuide.findViewById(R.id.btnCloseGuide).performClick());
        idle(300);
        assertEquals(View.GONE, p.mPageGuide.getVisibility());
    }

    @Test
    public void theSettingsHideToolsAndGestures() throws Exception {
        // Setting slots are switched off before the player opens.
        MainActivity.setSettingInfo(12, 0); // capture
        MainActivity.setSettingInfo(13, 0); // record
        MainActivity.setSettingInfo(14, 0); // draw
        MainActivity.setSettingInfo(1, 0);  // brightness gesture
        BKVideoBaseActivity p = play(clip.getPath(), null, false);
        assertEquals(View.GONE, p.findViewById(R.id.layCapture2).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.layRecord2).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.laybtnModeDraw).getVisibility());
        // Tools that were not switched off stay visible.
        assertEquals(View.VISIBLE, p.findViewById(R.id.laybtnModeSectionRepeat).getVisibility());
        float before = p.getWindow().getAttributes().screenBrightness;
        // With the brightness gesture off, a left-edge swipe up leaves the window brightness as it
        // was.
        drag(root(p), 20, 300, 20, 200, 1);
        assertEquals(before, p.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void theBannerShowsUnlessAPurchaseRemovesIt() throws Exception {
        // With the flag on, after 1.1 s the banner and the ghost ad area show, and the tool menu
        // moves down to a top margin of 140.
        MainActivity.bShowPlayerBanner = true;
        BKVideoBaseActivity p = play(clip.getPath(), null, false);
        idle(1100);
        assertEquals(View.VISIBLE, p.findViewById(R.id.adView_jog).getVisibility());
        assertEquals(View.VISIBLE, p.findViewById(R.id.layGhostAdsArea).getVisibility());
        assertEquals(140, ((ViewGroup.MarginLayoutParams) p.findViewById(R.id.layToolMenu).getLayoutParams()).topMargin);

        // Once the rebuilt main has replayed a subscription, both stay hidden even with the flag
        // on.
        BillingClient.setTestPurchase(BillingClient.SkuType.SUBS, BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.bShowPlayerBanner = true;
        p = play(clip.getPath(), null, false);
        idle(1100);
        assertEquals(View.GONE, p.findViewById(R.id.adView_jog).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.layGhostAdsArea).getVisibility());
    }

    @Test
    public void backClosesTheOpenLayerThenThePlayerAndCloseReleasesIt() throws Exception {
        BKVideoBaseActivity p = play(clip.getPath(), null, false);
        click(p, R.id.btnModeDraw);
        // The first back closes the drawing layer, checked 500 ms later, and leaves the player
        // open; the second back finishes it.
        p.onBackPressed();
        idle(500);
        assertFalse(p.mDrawLayerView.isVisibleLayer());
        assertFalse(p.isFinishing());
        p.onBackPressed();
        assertTrue(p.isFinishing());

        p = play(clip.getPath(), null, false);
        // The back button also finishes the player.
        click(p, R.id.btnBack);
        assertTrue(p.isFinishing());

        p = play(clip.getPath(), null, false);
        p.mHandler.sendEmptyMessage(BKVideoBaseActivity.MSG_STOP_MEDIA); // the file property page closes the player before it moves the file
        idle(FRAME);
        // Handling the message releases the core and the surface and sets both fields to null.
        assertNull(p.mBKCore);
        assertNull(p.mVSurface);
    }
}
