/*
 * Checks what MainActivity does with its server at a start and on a new day, how an event notice
 * from the cached device info is shown and dismissed, and what the reward offers do when no ad can
 * load. startNewProcess() resets the static flags a new process would have, builds the activity
 * and waits until the login check has filled mDeviceInfo. Tests set and read state through the
 * default SharedPreferences from prefs(), such as the last registration date or a purchase flag,
 * before and after a start. Pump.until lets the activity's threads and posted work finish between
 * steps.
 */
package kr.velrovio.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import kr.velrovio.host.Pump;
import kr.velrovio.iclooplayer.BKJavaInterface;
import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.R;

/** The app's start and daily checks with its server, the notices, and the ads when none can be had. */
@RunWith(RobolectricTestRunner.class)
public class ServerCheckJobsTest {
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A start of the app in a process that has not asked the server yet today. */
    static MainActivity startNewProcess() {
        // These statics outlive a single test in one JVM, so they are reset before each build;
        // mDeviceInfo being null is also what the wait below watches for.
        MainActivity.g_main = null;
        MainActivity.CHECKED_DEVICE_INFO = false;
        MainActivity.mDeviceInfo = null;
        MainActivity.bShowListBanner = true;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Pump.until(() -> MainActivity.mDeviceInfo != null, 10000)); // the login check's device info
        return a;
    }

    @Test
    public void theDailyCheckResetsTheFlagsAndAsksTheServerAgain() {
        // The pattern matches the stored date string, so storing today's string marks the flag as
        // set earlier on the same day.
        String today = new SimpleDateFormat("ddMMMyyyy").format(new Date());
        prefs().edit().putString(BKBillingActivity.BKPREF_LAST_REGIST_DATE, today)
                .putInt(BKBillingActivity.ITEM_PURPOSE_DRAWTEXT, 1).commit(); // a flag of earlier today
        MainActivity.g_main = null;
        // With CHECKED_DEVICE_INFO true the start behaves as in a process that has already asked
        // the server, leaving only the daily check to test.
        MainActivity.CHECKED_DEVICE_INFO = true;
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Pump.until(() -> false, 300);
        assertTrue(BKBillingActivity.isPurchaseReg(BKBillingActivity.ITEM_PURPOSE_DRAWTEXT)); // same day: kept
        assertTrue(Pump.until(() -> "ok".equals(prefs().getString(BKBillingActivity.BKPREF_FIRST_RUN, "")), 5000)); // first notice ping

        // A stored date long past makes the resume count as the first start of a new day: the flag
        // is dropped and today's date is stored again.
        prefs().edit().putString(BKBillingActivity.BKPREF_LAST_REGIST_DATE, "01Jan2000").commit();
        // Cleared so the wait below can tell that the login check ran again after the resume.
        MainActivity.mDeviceInfo = null;
        c.pause().resume(); // the next day
        assertFalse(BKBillingActivity.isPurchaseReg(BKBillingActivity.ITEM_PURPOSE_DRAWTEXT));
        assertEquals(today, prefs().getString(BKBillingActivity.BKPREF_LAST_REGIST_DATE, ""));
        // no push token here (no Play services); the login check runs all the same
        assertTrue(Pump.until(() -> MainActivity.mDeviceInfo != null, 10000));
        assertEquals("", MainActivity.mDeviceInfo.community_url);
        assertEquals("", prefs().getString(BKBillingActivity.BKPREF_FCM_TOKEN_STRING, ""));
        Pump.until(() -> false, 300);
        BottomNavigationView nav = c.get().findViewById(R.id.navigation);
        assertTrue(nav.getMenu().findItem(R.id.navigation_download).isVisible());
        // the topic operation waits in Firebase's queue (no Play services to send it)
        SharedPreferences fcm = FirebaseApp.getInstance().getApplicationContext().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        // The message argument prints all stored Firebase preferences if the wait fails.
        assertTrue(fcm.getAll().toString(), Pump.until(() -> fcm.getString("topic_operation_queue", "").contains("S!dance_notice_en"), 3000));
    }

    @Test
    public void anEventNoticeOfTheDeviceInfoShowsUntilTheUserSaysNever() {
        MainActivity a = startNewProcess();
        // nanoTime gives an id no earlier run has stored as read, so a last-read id kept in the
        // preferences cannot suppress the notice.
        String id = "ev" + System.nanoTime();
        String page = "https://player-service.example/player/menu/guide.html";
        // the device info as the server's last answer left it in the cache (read while this process has it)
        MainActivity.setPrefString(BKBillingActivity.ITEM_PURPOSE_CHK_STRING, "{\"return\":0,\"uses_eventitem\":0,"
                + "\"eventitem_url\":\"" + page + "\",\"uses_eventlink\":1,\"eventlink_id\":\"" + id + "\","
                + "\"eventlink_url\":\"" + page + "\",\"eventlink_link\":\"shortcut://4,\",\"download_waittime\":1}");
        // Running the check task directly makes it read the cached device info set above; the wait
        // needs the thread ended and a dialog showing.
        BKBillingActivity.CheckRegAsyncTask task = a.new CheckRegAsyncTask();
        task.start();
        assertTrue(Pump.until(() -> !task.isAlive() && ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
        assertTrue(MainActivity.mDataEventitem.isEmpty()); // uses_eventitem 0: no event row in the list
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page, shadowOf((WebView) notice.findViewById(R.id.webview)).getLastLoadedUrl());
        ((CheckBox) notice.findViewById(R.id.chkCloseNeverShow)).setChecked(true);
        // Confirming with never-show ticked must store this notice's id as the last one read.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Pump.until(() -> true, 0);
        assertEquals(id, MainActivity.getPrefString(BKBillingActivity.BKPREF_EVENT_LINK_LASTREAD));
    }

    @Test
    public void theRewardOfferHidesTheBannerForADayWhenNoAdCanBeHad() {
        MainActivity a = startNewProcess();
        Pump.until(() -> false, 300);
        View banner = a.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // No ad can load here, so taking the offer must still hide the banner, store a hide time
        // within a minute of now and turn the player banner flag off.
        shadowOf(a).clickMenuItem(R.id.menu_removeplaybanner);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick(); // watch the ad
        assertTrue(Pump.until(() -> banner.getVisibility() == View.GONE, 5000));
        // The loading progress dialog must be gone once the failed ad attempt ends.
        assertNull(MainActivity.g_mainProgressDlg);
        long hidden = MainActivity.getPref(BKBillingActivity.BKPREF_PLAYBANNER_HIDE_DATE, -1L);
        assertTrue(System.currentTimeMillis() - hidden < 60000);
        assertFalse(MainActivity.bShowPlayerBanner);
    }

    @Test
    public void theCashRewardFromThePageGivesNothingWhenNoAdCanBeHad() {
        MainActivity a = startNewProcess();
        BKJavaInterface page = (BKJavaInterface) shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("BKJavaInterface");
        // Counting the shown dialogs before the click lets the test see the one wait dialog the
        // click adds.
        int shown = ShadowDialog.getShownDialogs().size();
        page.onclickViewReward();
        Pump.until(() -> false, 300);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size()); // the wait while the ad loads
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no ad: the wait ends, no reward
        assertNull(MainActivity.g_mainProgressDlg);
    }
}
