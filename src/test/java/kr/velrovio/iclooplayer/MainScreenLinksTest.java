/*
 * Robolectric tests of the main activity's toolbar actions, popup menu, shortcut links, push link
 * and the bridge object that the web view registers as "BKJavaInterface". Each test starts the
 * activity with MainScreenTest's helpers, fires a menu item or calls a bridge method directly, and
 * idles the main looper through until. It then checks which dialog, fragment, tab, started intent
 * or preference resulted. Because dialog() reads the latest dialog, each dialog is dismissed or
 * answered before the next one is expected.
 */
package kr.velrovio.iclooplayer;

import static kr.velrovio.iclooplayer.MainScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;


import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.host.Accounts;

/** The main screen's menus, links (603) and the web pages' bridge messages. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenLinksTest {
    /**
     * Used as a page URL for the web view and as the event notice's link; the checks compare it
     * exactly against getLastLoadedUrl.
     */
    static final String GUIDE = "https://player-service.example/player/menu/guide.html";

    @Before
    public void freshStatics() {
        // Applies MainScreenTest's reset of the static database, device-info and product-info
        // fields, so this class starts each test from the same state.
        new MainScreenTest().freshStatics();
    }

    /**
     * performIdentifierAction with flags 0 fires the item as a tap would; the until call that
     * follows lets posted work, such as dialogs and fragment transactions, run before the caller
     * checks anything.
     */
    static void toolbarItem(MainActivity a, int id) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        until(() -> true);
    }

    /** Opens the toolbar's popup menu and taps the item; the popup's menu. */
    static Menu popupItem(MainActivity a, int id) {
        // The popup is opened through the toolbar's action_menu item. An id of 0 taps nothing, so
        // the caller can just read the menu's items, for example their visibility.
        toolbarItem(a, R.id.action_menu);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        if (id != 0) {
            popup.getMenu().performIdentifierAction(id, 0);
            until(() -> true);
        }
        return popup.getMenu();
    }

    static Fragment shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static BKJavaInterface bridge(MainActivity a) {
        // The object is the one the activity registered under "BKJavaInterface"; the cast fails if
        // another type was registered.
        return (BKJavaInterface) shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("BKJavaInterface");
    }

    @Test
    public void popupMenuOpensPurchaseLoginSettingsNoticeAndTheServersItems() throws Exception {
        MainActivity a = startWithDeviceInfo();
        Menu menu = popupItem(a, R.id.menu_purchase);
        assertEquals(a.getString(R.string.menu_mypage_login), menu.findItem(R.id.menu_mypage).getTitle().toString());
        // The item only exists once the device info has arrived, which is what startWithDeviceInfo
        // waits for.
        assertEquals("Guide", menu.findItem(2).getTitle().toString()); // the server's extend_menu
        // menu_purchase opens the purchase dialog, recognised by its btnsubscribe2 view; it is
        // dismissed so the next dialog() call sees a newer dialog.
        assertNotNull(dialog().findViewById(R.id.btnsubscribe2));
        dialog().dismiss();

        popupItem(a, R.id.menu_mypage);
        assertTrue(shown(a) instanceof BKLoginFragment);
        // Back pops the fragment, so the next popup tap starts from the main screen again.
        a.onBackPressed();
        until(() -> true);
        popupItem(a, R.id.menu_settings);
        assertTrue(shown(a) instanceof BKSettingsFragment);
        a.onBackPressed();
        until(() -> true);

        // an event notice the device info gave; its link opens in the web view
        MainActivity.setPrefString("eventlink_id", "7");
        // The notice dialog reads these three preferences: the page it loads and the link its
        // neutral button follows.
        MainActivity.setPrefString("eventlink_url", "https://player-service.example/player/policy/event.html");
        MainActivity.setPrefString("eventlink_link", GUIDE + "?event=7");
        popupItem(a, R.id.menu_shownotice);
        WebView notice = dialog().findViewById(R.id.webview);
        assertEquals("https://player-service.example/player/policy/event.html", shadowOf(notice).getLastLoadedUrl());
        // The neutral button opens the event link in the main web view, which replaces the file
        // list.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(View.VISIBLE, a.findViewById(R.id.webview).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.listview).getVisibility());

        // Going back to the home tab restores the list first, so the next check shows that the
        // server's item switches to the web view on its own.
        tapTab(a, R.id.navigation_home);
        popupItem(a, 2); // the server's item: its page in the web view
        assertEquals(View.VISIBLE, a.findViewById(R.id.webview).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.listview).getVisibility());
    }

    @Test
    public void showGuidesResetsTheNeverShowChoicesAndCameraOpens() throws Exception {
        MainActivity a = start(null);
        // Never-show on guide 01 stores nevershow_guide01, and the compare notice is set to 1; the
        // show-guide item must undo both.
        a.mPageGuide01.findViewById(R.id.btnCloseNeverShow).performClick();
        MainActivity.setNeedCompareNotice(1);
        popupItem(a, R.id.menu_showguide);
        assertEquals(View.VISIBLE, a.mPageGuide01.getVisibility());
        assertEquals(0, MainActivity.getPref("nevershow_guide01", 1));
        assertTrue(MainActivity.isNeedCompareNotice());

        // The record-camera toolbar action replaces the fragment container's content with
        // BKNewRecordCamFragment2.
        toolbarItem(a, R.id.action_recordcam);
        assertTrue(shown(a) instanceof BKNewRecordCamFragment2);
    }

    @Test
    public void removeBannerWatchesAnAdAndHidesTheBanner() throws Exception {
        MainActivity a = startWithDeviceInfo();
        View banner = a.findViewById(R.id.adView);
        // The banner shows once the device info has arrived.
        assertEquals(View.VISIBLE, banner.getVisibility());
        popupItem(a, R.id.menu_removeplaybanner);
        dialog().findViewById(R.id.btnNeverShow).performClick();
        // The never-show choice is stored as soon as the button is tapped, before any ad is tried.
        assertEquals(1, MainActivity.getPref("nevershow_playbanner", 0));
        // the ad service has no ad to show: the banner goes for a day all the same
        assertTrue(until(() -> banner.getVisibility() == View.GONE));
        // A default of -1 tells an unset date apart from a stored one.
        assertTrue(MainActivity.getPref(BKBillingActivity.BKPREF_PLAYBANNER_HIDE_DATE, -1L) > 0);
        // Once the banner is hidden, the popup no longer offers the remove-banner item.
        assertFalse(popupItem(a, 0).findItem(R.id.menu_removeplaybanner).isVisible());
    }

    @Test
    public void linksOpenAppsShortcutsAndTheWebView() throws Exception {
        MainActivity a = startWithDeviceInfo();
        // Bridge methods are called straight from Java, as the page's script would call them.
        BKJavaInterface page = bridge(a);
        // A video-site watch link and a store details link are each handed to an intent aimed at
        // that service's app package.
        page.onclickShortcut("https://www.youtube.com/watch?v=swing");
        assertEquals("com.google.android.youtube", started(a).getPackage());
        page.onclickShortcut("https://play.google.com/store/apps/details?id=a.b");
        assertEquals("com.android.vending", started(a).getPackage());
        // Shortcuts take the form code, comma, argument; code 99 opens the argument with
        // ACTION_VIEW outside the app.
        page.onclickShortcut("shortcut://99,https://band.example/band/1");
        Intent view = started(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://band.example/band/1", view.getDataString());

        // Codes 1 and 2 both open the purchase dialog; only code 1 shows the btnselect_price1
        // choice.
        page.onclickShortcut("shortcut://1");
        until(() -> true);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.btnselect_price1).getVisibility());
        dialog().dismiss();
        page.onclickShortcut("shortcut://2"); // the PRO subscription only
        until(() -> true);
        assertEquals(View.GONE, dialog().findViewById(R.id.btnselect_price1).getVisibility());
        dialog().dismiss();

        // Code 4 opens the login fragment with strParam set to its argument; code 11 opens it with
        // bAutoClose set.
        page.onclickShortcut("shortcut://4,mypage");
        until(() -> true);
        assertEquals("mypage", ((BKLoginFragment) shown(a)).strParam);
        a.onBackPressed();
        page.onclickShortcut("shortcut://11"); // the player's "log in first"
        until(() -> true);
        assertTrue(((BKLoginFragment) shown(a)).bAutoClose);
        a.onBackPressed();

        // Code 3 selects the download tab. From the home tab, code 90 loads its argument into the
        // main web view.
        page.onclickShortcut("shortcut://3");
        until(() -> true);
        assertEquals(R.id.navigation_download, nav(a).getSelectedItemId());
        WebView web = a.findViewById(R.id.webview);
        tapTab(a, R.id.navigation_home);
        page.onclickShortcut("shortcut://90," + GUIDE);
        until(() -> true);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(GUIDE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aPushLinkOpensInTheWebViewAtStart() throws Exception {
        // A push carries the same shortcut string under NOTIFY_PUSH_INTENT_KEY, and the activity
        // acts on it at start.
        Intent push = new Intent().putExtra(BKBillingActivity.NOTIFY_PUSH_INTENT_KEY, "shortcut://90," + GUIDE);
        MainActivity a = start(push);
        until(() -> true);
        WebView web = a.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(GUIDE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void bridgeMessagesLogOutBuyCashRewardLogInAndMediaPlay() throws Exception {
        MainActivity a = startWithDeviceInfo();
        BKJavaInterface page = bridge(a);
        // The account must be logged in before the cash check, and mProductInfo is filled
        // asynchronously, so until waits for it.
        Accounts.logIn(a);
        new BKBillingActivity.CheckCashTask(a, null).start(); // as at a logged-in start
        assertTrue(until(() -> MainActivity.mProductInfo != null));
        assertEquals(0, MainActivity.mProductInfo.ret.intValue()); // the server knows the account

        // Charging cash opens the buy-cash popup, recognised by btnFreeCash.
        page.onclickChargeCash();
        until(() -> true);
        assertNotNull(dialog().findViewById(R.id.btnFreeCash));
        dialog().dismiss();

        page.onclickViewReward(); // no ad to show: no cash
        until(() -> true);
        // A null g_mainProgressDlg means no progress dialog was left open after the failed ad.
        assertNull(MainActivity.g_mainProgressDlg);

        page.onclickLogin();
        until(() -> true);
        BKLoginFragment login = (BKLoginFragment) shown(a);
        assertTrue(login.bAutoClose);
        // The message is posted straight to the activity's handler, and the open login fragment's
        // web view reloads through a javascript URL.
        a.mHandler.sendEmptyMessage(607); // cash changed: the account page reloads
        until(() -> true);
        assertEquals("javascript:window.location.reload( true )", shadowOf((WebView) login.getView().findViewById(R.id.webview)).getLastLoadedUrl());

        // Logging out asks for confirmation; the positive button clears user_id to "" and removes
        // the shown fragment.
        page.onclickLogout();
        until(() -> true);
        assertTrue(alertSays(a.getString(R.string.notice_logout_ok)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", MainActivity.getPrefString("user_id"));
        assertNull(shown(a));

        Accounts.logIn(a);
        // forceLogout needs no confirmation; it clears user_id and sets user_id_type to -1.
        page.forceLogout();
        until(() -> true);
        assertEquals("", MainActivity.getPrefString("user_id"));
        assertEquals(-1, MainActivity.getPref("user_id_type", 0));

        // Media play shows a BKWebViewFragment that holds the URL in strURL; closing it leaves the
        // container empty.
        page.onclickOpenMediaPlay("https://content-host.example/player/files/sample.mp4");
        until(() -> true);
        assertEquals("https://content-host.example/player/files/sample.mp4", ((BKWebViewFragment) shown(a)).strURL);
        page.onclickCloseMediaPlay();
        until(() -> true);
        assertNull(shown(a));
    }
}
