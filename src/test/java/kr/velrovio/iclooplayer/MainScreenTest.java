/*
 * Robolectric tests of the main activity's tabs, lists, links, downloads, community page, guides
 * and file picker, plus the helpers that MainScreenLinksTest imports statically. Tests write clips
 * with putVideo and then drive the UI: they tap rows and tabs, fill fields, send broadcasts and
 * touch events, and call the web view's bridge object. After each action, until idles the main
 * looper with its clock, so asynchronous loads, dialogs and started intents can be checked.
 * dialog() returns the latest dialog, and started() consumes the intent it returns, so the order
 * of these checks matters.
 */
package kr.velrovio.iclooplayer;

import static kr.velrovio.iclooplayer.MainActivityTest.hasText;
import static kr.velrovio.iclooplayer.MainActivityTest.listShows;
import static kr.velrovio.iclooplayer.MainActivityTest.putVideo;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.host.Accounts;
import kr.velrovio.host.Pump;

/** The main screen's work: tabs, lists, stream links, downloads, community, guides. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Base URL of the served files; tests append a file name.
     */
    static final String FILES = "https://content-host.example/player/files/";

    @Before
    public void freshStatics() {
        BKBillingActivity.mDB_main = null; // the database file is new for each test
        // The other statics are cleared too, so a start in this test cannot see an earlier test's
        // device info, product info or finished device check.
        MainActivity.mDeviceInfo = null;
        MainActivity.mProductInfo = null;
        MainActivity.CHECKED_DEVICE_INFO = false;
    }

    // ---- helpers shared with MainScreenLinksTest ----

    /** Runs the main looper, its clock included, until c holds (10 s at most). */
    static boolean until(BooleanSupplier c) {
        return Pump.until(() -> {
            // Each poll advances the looper's clock by 20 ms before testing the condition, so
            // delayed posts and timers also run; 10000 bounds the wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return c.getAsBoolean();
        }, 10000);
    }

    static MainActivity start(Intent intent) {
        // A null intent is allowed; setup() takes the activity through create, start, resume and
        // making it visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Starts the app and waits for the device info the server gives (the download tab then shows). */
    static MainActivity startWithDeviceInfo() {
        MainActivity a = start(null);
        // The test fails here if the item is not visible within until's bound.
        assertTrue(until(() -> nav(a).getMenu().findItem(R.id.navigation_download).isVisible()));
        return a;
    }

    static BottomNavigationView nav(MainActivity a) {
        return a.findViewById(R.id.navigation);
    }

    static void tapTab(MainActivity a, int id) {
        // The tab's view is found by its menu item id and clicked as a user would.
        nav(a).findViewById(id).performClick();
        until(() -> true);
    }

    /**
     * Clicks the first attached row whose text contains the text, by substring match, and fails
     * the test when no row matches.
     */
    static void tapRow(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (hasText(list.getChildAt(i), text)) {
                list.getChildAt(i).performClick();
                until(() -> true);
                return;
            }
        fail("no row " + text);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static boolean alertSays(String text) {
        Dialog d = dialog();
        // String.valueOf turns a missing message into "null", so such a dialog just fails to match
        // instead of throwing.
        return d instanceof AlertDialog && d.isShowing() && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
    }

    /**
     * The cast throws if the latest dialog is not an AlertDialog.
     */
    static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        until(() -> true);
    }

    static Intent started(MainActivity a) {
        // peek waits without taking the intent; get then removes it, so a later call only sees
        // intents started after it.
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    // ---- jobs ----

    @Test
    public void homeTabOpensAFolderBacksOutAndFollowsTheListStyle() throws Exception {
        // The clip is written before start so the first folder scan includes it.
        putVideo("DCIM/SwingClips", "drive.mp4");
        MainActivity a = start(null);
        RecyclerView list = a.findViewById(R.id.listview);
        assertTrue(until(() -> listShows(list, "SwingClips")));
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager); // icons unless view_option is 0

        // Opening a folder lists its files and puts the folder name in the action bar title.
        tapRow(list, "SwingClips");
        assertTrue(until(() -> listShows(list, "drive.mp4")));
        assertEquals("SwingClips", a.getSupportActionBar().getTitle().toString());

        Toolbar bar = a.findViewById(R.id.toolbar);
        // The Up button has no id, so every ImageButton child of the toolbar is clicked.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick(); // Up: out of the folder
        assertTrue(until(() -> listShows(list, "SwingClips") && !listShows(list, "drive.mp4")));
        assertFalse(a.isFinishing());

        // Re-tapping the home tab applies view_option 0, the non-grid style.
        MainActivity.setPref("view_option", 0);
        tapTab(a, R.id.navigation_home);
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        a.onBackPressed(); // in the folder list, back leaves the app
        assertTrue(a.isFinishing());
    }

    @Test
    public void tagTabSearchesByButtonAndByKeyboard() throws Exception {
        File clip = putVideo("DCIM/SwingClips", "drive.mp4");
        MainActivity a = start(null);
        RecyclerView list = a.findViewById(R.id.listview);
        assertTrue(until(() -> listShows(list, "SwingClips")));
        // the tag a file property edit would give the clip
        BKBillingActivity.getDB().execSQL("update TB_FILE_INFO set tags=? where filename=?", new Object[]{"#swing#", clip.getPath()});
        // With the clip tagged and the tag listed, the tag tab lists the tag with a leading "#".
        BKBillingActivity.getDB().execSQL("insert into TB_HASHTAG_LIST (tagname) values (?)", new Object[]{"swing"});

        tapTab(a, R.id.navigation_tag);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layerTagSearch).getVisibility());
        assertTrue(until(() -> listShows(list, "#swing")));

        EditText search = a.findViewById(R.id.txtSearch);
        // A search from the button lists the tagged clip; the keyboard's search action with an
        // unknown tag leaves the adapter empty, so the item count is checked rather than rows.
        search.setText("swing");
        a.findViewById(R.id.btnSearch).performClick();
        assertTrue(until(() -> listShows(list, "drive.mp4")));

        search.setText("putt");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(until(() -> list.getAdapter().getItemCount() == 0));
    }

    @Test
    public void pullAndMediaScannerReloadTheList() throws Exception {
        MainActivity a = start(null);
        RecyclerView list = a.findViewById(R.id.listview);
        // The pull must act on a list that has already been built.
        until(() -> list.getAdapter() != null);

        // A clip written after start appears only after a refresh.
        putVideo("DCIM/Range", "iron.mp4");
        pullDown(a);
        assertTrue(until(() -> listShows(list, "Range")));

        // The broadcast's data is the new folder's URI, and the list reloads on receiving it.
        File dir = putVideo("Movies/Lessons", "putt.mp4").getParentFile();
        a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(dir)));
        assertTrue(until(() -> listShows(list, "Lessons")));
    }

    /** A finger pulls the content down from its top. */
    static void pullDown(MainActivity a) {
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_layout);
        // A drag from y 20 to 360 at x 100 in steps 20 ms apart, a 340 px pull; the isRefreshing
        // assert proves this is enough to start a refresh.
        long t = SystemClock.uptimeMillis();
        float[] ys = {20, 60, 200, 360, 360};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state.
        for (int i = 0; i < ys.length; i++)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 100, ys[i], 0));
        assertTrue(swipe.isRefreshing());
        // Robolectric draws no frames: end the spinner's animation as its last frame would; that refreshes
        for (int i = 0; i < swipe.getChildCount(); i++)
            if (swipe.getChildAt(i).getAnimation() != null)
                ReflectionHelpers.callInstanceMethod(swipe.getChildAt(i), "onAnimationEnd");
        // Lets the refresh work that ending the animation started run.
        until(() -> true);
    }

    @Test
    public void tapOpensThePlayerAProFileAsksToSubscribeAndCompareOpensTwo() throws Exception {
        String drive = putVideo("DCIM/SwingClips", "drive.mp4").getPath();
        String iron = putVideo("DCIM/SwingClips", "iron.mp4").getPath();
        String pro = putVideo("DCIM/SwingClips", "pro.mp4").getPath();
        // the list style: a folder row in icon style reads its newest clip's metadata, which could be pro.mp4
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("view_option", 0).commit();
        MainActivity a = start(null);
        RecyclerView list = a.findViewById(R.id.listview);
        assertTrue(until(() -> listShows(list, "SwingClips")));
        // what the engine reports for a pro-only (encryption type 4) clip, as the metadata pass stores it
        BKBillingActivity.getDB().execSQL("update TB_FILE_INFO set minetype='enc:4', duration=1000 where filename=?", new Object[]{pro});
        tapRow(list, "SwingClips");
        assertTrue(until(() -> listShows(list, "pro.mp4") && listShows(list, "iron.mp4")));

        // A plain clip starts BKVideoActivity, with its path in the "file" extra.
        tapRow(list, "drive.mp4");
        Intent play = started(a);
        assertEquals(BKVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(drive, play.getStringExtra("file"));

        tapRow(list, "pro.mp4");
        // The pro clip shows the subscribe alert instead, and its neutral button opens the
        // subscribe popup; no player starts.
        assertTrue(alertSays(a.getString(R.string.error_content_subscribe)));
        press(DialogInterface.BUTTON_NEUTRAL);
        assertNotNull(dialog().findViewById(R.id.btnsubscribe2)); // the subscribe popup
        assertNull(shadowOf(a).getNextStartedActivity());

        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_compare, 0);
        // The compare toolbar action sets bCompareMode and shows a warning dialog with a
        // never-show box.
        until(() -> true);
        assertTrue(a.bCompareMode);
        assertTrue(hasText(dialog().getWindow().getDecorView(), a.getString(R.string.notice_compare_warnning)));
        ((android.widget.CheckBox) dialog().findViewById(R.id.chkShowNever)).setChecked(true);
        // Checking the box before confirming stores the choice, so isNeedCompareNotice becomes
        // false.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(a.isNeedCompareNotice());

        // In compare mode the first tap marks a clip and a second tap on it unmarks it. With
        // iron.mp4 marked, tapping drive.mp4 starts the compare player, with the marked clip as
        // "file" and the tapped one as "file2".
        tapRow(list, "drive.mp4");
        tapRow(list, "drive.mp4"); // tapped again: unmarked
        tapRow(list, "iron.mp4");
        assertEquals(iron, a.adapter.strSelItem_filename); // marked
        assertNull(shadowOf(a).getNextStartedActivity());
        tapRow(list, "drive.mp4");
        Intent compare = started(a);
        assertEquals(BKVideoCompareActivity.class.getName(), compare.getComponent().getClassName());
        assertEquals(iron, compare.getStringExtra("file"));
        assertEquals(drive, compare.getStringExtra("file2"));
    }

    @Test
    public void linkTabTakesTheClipboardOpensAParsedLinkClearsAndShowsTheParseError() throws Exception {
        MainActivity a = startWithDeviceInfo(); // the server gives streamreward_freetime 0: no ad
        tapTab(a, R.id.navigation_url);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layerAddLink).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.listviewLink).getVisibility());

        String link = FILES + "sample.mp4";
        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", link));
        // Regaining window focus makes the activity copy the clipboard's link into the add-link
        // field.
        a.onWindowFocusChanged(true);
        TextView field = a.findViewById(R.id.txtAddLink);
        assertEquals(link, field.getText().toString());

        // Adding a playable link starts the player in stream mode and lists the link by its name.
        a.findViewById(R.id.btnAddLink).performClick();
        Intent play = started(a);
        assertEquals(BKVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(link, play.getStringExtra("file"));
        assertTrue(play.getBooleanExtra("usingstream", false));
        RecyclerView links = a.findViewById(R.id.listviewLink);
        assertTrue(until(() -> listShows(links, "sample")));

        // The delete button clears the field. An unplayable link gives an alert quoting the link,
        // and no player starts.
        a.findViewById(R.id.btnDeleteLink).performClick();
        assertEquals("", field.getText().toString());
        field.setText("https://video.example.org/watch/1");
        a.findViewById(R.id.btnAddLink).performClick();
        assertTrue(until(() -> alertSays("This link cannot be played: https://video.example.org/watch/1")));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void streamLinksAskForAnAdAfterTheFreeOpens() throws Exception {
        MainActivity a = startWithDeviceInfo();
        MainActivity.mDeviceInfo.streamreward_freetime = 2; // one free open, then an ad each time
        tapTab(a, R.id.navigation_url);
        ((TextView) a.findViewById(R.id.txtAddLink)).setText(FILES + "sample.mp4");

        a.findViewById(R.id.btnAddLink).performClick();
        assertNotNull(started(a));
        // With freetime 2, the first open is free and is counted in streamurl_opencount; the
        // second asks for an ad first.
        assertEquals(1, MainActivity.getPref("streamurl_opencount", 0));

        a.findViewById(R.id.btnAddLink).performClick();
        until(() -> true);
        assertTrue(alertSays(a.getString(R.string.notice_content_waitting)));
        assertNull(shadowOf(a).getNextStartedActivity());
        press(DialogInterface.BUTTON_POSITIVE); // the ad service has no ad to show: counts as watched
        assertNotNull(started(a));
    }

    @Test
    public void downloadTabPostsToTheServersPageAndDownloadsAnMp4() throws Exception {
        MainActivity a = startWithDeviceInfo();
        WebView web = a.findViewById(R.id.webview);
        tapTab(a, R.id.navigation_download); // posts to the server's page (a post the WebView stand-in does not record)
        // The download tab shows the web view and hides the toolbar.
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.toolbar).getVisibility());

        BKJavaInterface page = (BKJavaInterface) shadowOf(web).getJavascriptInterface("BKJavaInterface");
        // With a last argument of "0" the download goes to the ad prompt, not to the login or
        // purchase gates that the next test reaches.
        page.onclickDownload(FILES + "sample.mp4", "sample.mp4", "0");
        until(() -> true);
        assertTrue(alertSays(a.getString(R.string.notice_content_waitting)));
        press(DialogInterface.BUTTON_POSITIVE); // the ad service has no ad: the download goes on
        // The progress dialog, recognised by mProgress, names the file being downloaded.
        assertTrue(until(() -> dialog().findViewById(R.id.mProgress) != null));
        assertTrue(hasText(dialog().getWindow().getDecorView(), "sample"));

        assertTrue(until(() -> alertSays(a.getString(R.string.success_content_download))));
        // Confirming the success alert opens the downloaded file in the player; its size must
        // equal the served file's size.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent play = started(a);
        File got = new File(play.getStringExtra("file"));
        assertEquals("sample.mp4", got.getName());
        assertEquals(new File(stubsFiles(), "sample.mp4").length(), got.length());

        tapTab(a, R.id.navigation_home);
        RecyclerView list = a.findViewById(R.id.listview);
        // The home list then shows the folder that holds the download, whatever its name.
        assertTrue(until(() -> listShows(list, got.getParentFile().getName())));
    }

    static File stubsFiles() {
        // The relative path resolves against the test process's working directory.
        return new File("stubs/server/files");
    }

    @Test
    public void downloadGatesAskForLoginSubscriptionOrCash() throws Exception {
        MainActivity a = startWithDeviceInfo();
        tapTab(a, R.id.navigation_download);
        BKJavaInterface page = (BKJavaInterface) shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("BKJavaInterface");

        // Without a login, a last argument of "10" and onclickDownload2 with "5" both ask for
        // login first; the negative button declines.
        page.onclickDownload(FILES + "ghost_sample.big", "ghost_sample.big", "10");
        until(() -> true);
        assertTrue(alertSays(a.getString(R.string.error_needtologinfirst)));
        press(DialogInterface.BUTTON_NEGATIVE);
        page.onclickDownload2(FILES + "sample.mp4", "sample.mp4", "5");
        until(() -> true);
        assertTrue(alertSays(a.getString(R.string.error_needtologinfirst)));
        press(DialogInterface.BUTTON_NEGATIVE);

        // With "1", the dialog shows the subscriber price text and hides OK, and its subscribe
        // button opens the subscribe popup.
        page.onclickDownload(FILES + "sample.mp4", "sample.mp4", "1"); // subscribers only
        until(() -> true);
        Dialog buy = dialog();
        assertEquals(View.VISIBLE, buy.findViewById(R.id.txtPriceDesc3).getVisibility());
        assertEquals(View.GONE, buy.findViewById(R.id.btnOK).getVisibility());
        buy.findViewById(R.id.btnSubcribe).performClick();
        until(() -> true);
        assertNotNull(dialog().findViewById(R.id.btnsubscribe2));
        dialog().dismiss();

        page.onclickDownload(FILES + "sample.mp4", "sample.mp4", "3");
        until(() -> true);
        // With "3", no dialog is left showing.
        assertFalse(dialog().isShowing());

        Accounts.logIn(a);
        page.onclickDownload(FILES + "sample.mp4", "sample.mp4", "10");
        until(() -> true);
        Dialog pay = dialog();
        // Once logged in, "10" opens a pay dialog whose title is the price string formatted with
        // 10.
        assertTrue(hasText(pay.getWindow().getDecorView(), String.format(a.getString(R.string.title_buycontents_price), 10)));
        String noCash = String.format(a.getString(R.string.desc_mycash), 0);
        assertTrue(until(() -> hasText(pay.getWindow().getDecorView(), noCash))); // the server's cash of the new account
        assertEquals(0, MainActivity.mProductInfo.ret.intValue()); // the server knows the account
        // With 0 cash, OK gives the needs-cash alert, and confirming it opens the buy-cash popup.
        pay.findViewById(R.id.btnOK).performClick();
        until(() -> true);
        assertTrue(alertSays(a.getString(R.string.error_needscash)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(until(() -> dialog().findViewById(R.id.btnFreeCash) != null)); // the buy-cash popup
    }

    @Test
    public void communityTabLoadsThePagePicksAFileRefreshesAndBacksOut() throws Exception {
        MainActivity a = startWithDeviceInfo();
        a.new CheckRegAsyncTask().start(); // the device info again, as after a banner reward
        // The community tab item appears only after this second check.
        assertTrue(until(() -> nav(a).getMenu().findItem(R.id.navigation_community).isVisible()));
        tapTab(a, R.id.navigation_community);
        WebView web = a.findViewById(R.id.webview2);
        assertEquals(View.VISIBLE, web.getVisibility());
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL is passed as the assert message, so a failure shows it.
        assertTrue(url, url.startsWith("http://player.example/player/community/golf/en?authinfo="));

        // the page's file input opens the picker (its answer goes through the WebView, which Robolectric lacks)
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> {}, null);
        // The chooser callback ignores its answer; the check is on the started GET_CONTENT intent
        // and its image and video type.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*,video/*", pick.getType());

        pullDown(a);
        // A pull on the community tab reloads its web view once.
        assertTrue(until(() -> shadowOf(web).getReloadInvocations() == 1));
        shadowOf(web).setCanGoBack(true);
        // Back goes back in the web view while it can, and returns to the home tab once it can't.
        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        a.onBackPressed();
        assertEquals(R.id.navigation_home, nav(a).getSelectedItemId());
    }

    @Test
    public void guidesCloseAndCanBeHiddenForGood() throws Exception {
        MainActivity a = start(null);
        // Guide 01 shows on a first start; its close button hides it only for now.
        assertEquals(View.VISIBLE, a.mPageGuide01.getVisibility());
        a.mPageGuide01.findViewById(R.id.btnCloseGuide).performClick();
        assertEquals(View.GONE, a.mPageGuide01.getVisibility());

        tapTab(a, R.id.navigation_url);
        // Guide 06 shows on the link tab; after never-show it stays hidden when the tab is opened
        // again.
        assertEquals(View.VISIBLE, a.mPageGuide06.getVisibility());
        a.mPageGuide06.findViewById(R.id.btnCloseNeverShow).performClick();
        assertEquals(View.GONE, a.mPageGuide06.getVisibility());
        tapTab(a, R.id.navigation_home);
        tapTab(a, R.id.navigation_url);
        assertEquals(View.GONE, a.mPageGuide06.getVisibility());

        MainActivity again = start(null);
        assertEquals(View.VISIBLE, again.mPageGuide01.getVisibility()); // closed only, not hidden for good
        // After never-show, another fresh start keeps guide 01 hidden.
        again.mPageGuide01.findViewById(R.id.btnCloseNeverShow).performClick();
        assertEquals(View.GONE, start(null).mPageGuide01.getVisibility());
    }

    @Test
    public void filePickerClosesAfterAPick() throws Exception {
        String clip = putVideo("DCIM/SwingClips", "drive.mp4").getPath();
        MainActivity a = start(null);
        assertTrue(until(() -> listShows(a.findViewById(R.id.listview), "SwingClips")));
        // A one-element array lets the lambda store the picked path.
        String[] picked = {null};
        a.popupFilelist(a, (sender, pos, item) -> { // as the player's "open file" calls it
            picked[0] = item.strFilename;
            a.popupFilelistClose();
            return true;
        });
        // The picker dialog has its own list, which opens folders and files as the home list does;
        // picking a file closes it through the callback.
        Dialog picker = dialog();
        RecyclerView list = picker.findViewById(R.id.listviewpopup);
        assertTrue(until(() -> listShows(list, "SwingClips")));
        tapRow(list, "SwingClips");
        assertTrue(until(() -> listShows(list, "drive.mp4")));
        tapRow(list, "drive.mp4");
        assertEquals(clip, picked[0]);
        assertFalse(picker.isShowing());
    }
}
