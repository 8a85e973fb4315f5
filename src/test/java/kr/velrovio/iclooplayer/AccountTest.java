/*
 * Drives the login fragment and the My page screen against the server's users pages. Each test
 * starts a fresh MainActivity and pumps the main looper until a fragment, mode or dialog appears.
 * Page actions are played by calling the BKJavaInterface bridge object registered on the relevant
 * WebView, with the arguments the server's answer would pass. The login fragment's mode reads 0
 * before sign-in, 1 while the registration form is shown and 2 on My page. The stored user_id
 * preference tells whether a login was kept.
 */
package kr.velrovio.iclooplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.host.Accounts;
import kr.velrovio.host.Pump;
import kr.velrovio.tools.BKTools;
import kr.velrovio.tools.BKURLTools;

/** My page and login (BKLoginFragment) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static final String USERS = "https://player-service.example/player/users/";

    /**
     * The static g_main is cleared so the new activity does not find the previous test's instance.
     */
    static MainActivity start() {
        MainActivity.g_main = null;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The menu's "My page": the login fragment, once its view is up. */
    static BKLoginFragment openMyPage(MainActivity a) {
        shadowOf(a).clickMenuItem(R.id.menu_mypage);
        // Fragment changes are posted, so the looper runs until the container holds the login
        // fragment or 2 s pass.
        Pump.until(() -> a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof BKLoginFragment, 2000);
        return (BKLoginFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static BKJavaInterface bridge(WebView w) {
        // Returns the object the WebView registered under the name its pages call.
        return (BKJavaInterface) shadowOf(w).getJavascriptInterface("BKJavaInterface");
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // A condition that is already true makes until idle the looper once and return, which runs
        // the click's posted work.
        Pump.until(() -> true, 0);
    }

    static String alertMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no dialog was shown or the latest one has been dismissed.
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : null;
    }

    @Test
    public void ownAccountSignsInOnItsPageRegistersAndOpensMyPage() throws Exception {
        MainActivity a = start();
        BKLoginFragment login = openMyPage(a);
        assertEquals(0, login.getMode());

        // The own-account button starts BKWebViewPopup for a result. The popup is then built from
        // that very intent so it gets the same extras.
        login.getView().findViewById(R.id.btnSign05).performClick();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BKWebViewPopup.class.getName(), req.intent.getComponent().getClassName());
        BKWebViewPopup popup = Robolectric.buildActivity(BKWebViewPopup.class, req.intent).setup().get();
        // the user signs in on the page: its form posts to account_login.php, and the answer calls the bridge
        String id = "own" + System.nanoTime();
        String page = BKTools.requestURL(USERS + "account_login.php", "id=" + id + "&password=pw&email=me%40example.com");
        // Pulls the user id, name and code out of the loginResult call that the server's answer
        // page would run.
        Matcher m = Pattern.compile("BKJavaInterface\\.loginResult\\(\"(.*?)\", \"(.*?)\", (-?\\d+)\\)").matcher(page);
        assertTrue(page, m.find());
        WebView pageView = (WebView) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
        // The bridge is the page view's, which sits as the first child of the popup's content.
        bridge(pageView).loginResult(m.group(1), m.group(2), Integer.parseInt(m.group(3)));
        Pump.until(popup::isFinishing, 2000);
        // Hands the popup's result back to MainActivity, as the system would on return.
        shadowOf(a).receiveResult(req.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());

        // login.php has never seen the account: the registration form, which wants its required items
        assertTrue(Pump.until(() -> login.getMode() == 1, 10000));
        // Pressing OK with the required fields empty only raises the missing-items alert.
        login.getView().findViewById(R.id.btnOK).performClick();
        Pump.until(() -> true, 0);
        assertEquals(a.getString(R.string.error_criticalitems2), alertMessage());
        ((EditText) login.getView().findViewById(R.id.editName)).setText("Kim");
        ((EditText) login.getView().findViewById(R.id.editPurpose)).setText("lessons");
        // Agreeing to all terms, with a name and a purpose filled in, is what lets OK register the
        // account.
        login.getView().findViewById(R.id.chkAgreeAll).performClick();
        login.getView().findViewById(R.id.btnOK).performClick();

        assertTrue(Pump.until(() -> login.getMode() == 2, 10000));
        // Registration keeps the account as the app's login, with type 4.
        assertEquals(id, MainActivity.getPrefString("user_id"));
        assertEquals(4, MainActivity.getPref("user_id_type", -1));
        assertEquals(a.getString(R.string.menu_mypage), ((TextView) login.getView().findViewById(R.id.txtTitle)).getText().toString());

        // the page's "Log out" asks first
        bridge(login.getView().findViewById(R.id.webview)).onclickLogout();
        Pump.until(() -> true, 0);
        assertEquals(a.getString(R.string.notice_logout_ok), alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming clears the stored id and removes the fragment.
        assertEquals("", MainActivity.getPrefString("user_id"));
        assertFalse(login.isAdded());
    }

    @Test
    public void aClosedAccountCannotRegisterAgainWithinThePeriod() throws Exception {
        MainActivity a = start();
        // The account exists on the server but is not the app's login yet.
        String id = Accounts.register(a);
        BKLoginFragment login = openMyPage(a);
        WebView web = login.getView().findViewById(R.id.webview);
        // Type 4 with a known id goes straight to My page, mode 2.
        login.handleVelrovio(4, id); // a known account: my page
        assertTrue(Pump.until(() -> login.getMode() == 2, 10000));
        assertEquals(id, MainActivity.getPrefString("user_id"));

        // "Close my account": the page's confirm() is the app's own question
        JsResult[] done = new JsResult[1];
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        // JsResult has no public constructor. It is built by reflection around a proxy receiver,
        // which captures the JsResult it is handed once the answer is given.
        JsResult result = ReflectionHelpers.callConstructor(JsResult.class, ReflectionHelpers.ClassParameter.from(receiver,
                Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[]{receiver}, (p, mt, args) -> done[0] = (JsResult) args[0])));
        // The page's confirm() shows the app's own quit question instead of a browser dialog.
        shadowOf(web).getWebChromeClient().onJsConfirm(web, USERS + "my_page.php", "quit", result);
        assertEquals(a.getString(R.string.notice_quit_user), alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button confirmed the page's JsResult.
        assertTrue(done[0].getResult());
        // the page's form posts what the app posted to it (my_page.php with the user's authinfo)
        String auth = BKTools.makeAuthString(a, BKURLTools.makeAuthInfo(a, null));
        // Posts the page's form as the app would, with the signed-in user's auth string and action
        // quit; the answer asks the app to force a log-out.
        String page = BKTools.requestURL(USERS + "my_page.php", "authinfo=" + auth + "&action=quit");
        assertTrue(page, page.contains("BKJavaInterface.forceLogout()"));
        bridge(web).forceLogout();
        Pump.until(() -> !login.isAdded(), 2000);
        assertEquals("", MainActivity.getPrefString("user_id"));

        BKLoginFragment again = openMyPage(a);
        again.handleVelrovio(4, id);
        // The closed id is refused within its waiting period: the alert appears, the form stays at
        // mode 0 and nothing is stored.
        assertTrue(Pump.until(() -> a.getString(R.string.error_register_period_error).equals(alertMessage()), 10000));
        assertEquals(0, again.getMode());
        assertEquals("", MainActivity.getPrefString("user_id"));
    }

    @Test
    public void aSignInAskedByAPageClosesTheLoginAndKeepsNoGrantTheServerLeftUndated() throws Exception {
        MainActivity a = start();
        String id = Accounts.register(a);
        // A grant left from an earlier answer, which the next device-info fetch must drop.
        MainActivity.setPurchaseReg(BKBillingActivity.ITEM_PREG_DRAWPROTRACTOR, 1); // granted by an earlier answer
        // Cleared so the wait below sees a freshly fetched device info.
        MainActivity.mDeviceInfo = null;
        // The main page's own login request opens the login fragment.
        bridge(a.findViewById(R.id.webview)).onclickLogin();
        Pump.until(() -> a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof BKLoginFragment, 2000);
        BKLoginFragment login = (BKLoginFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        login.handleVelrovio(4, id); // the provider's sign-in of a known account
        // A login that a page asked for closes the fragment and then fetches device info.
        assertTrue(Pump.until(() -> !login.isAdded() && MainActivity.mDeviceInfo != null, 10000));
        // Runs the looper for the full 300 ms so any later work has landed before the checks.
        Pump.until(() -> false, 300);
        assertEquals(id, MainActivity.getPrefString("user_id"));
        assertNotNull(MainActivity.mDeviceInfo.feature_info);
        // Empty dates in the answer grant nothing, so the earlier grant is gone.
        assertFalse(MainActivity.isPurchaseReg(BKBillingActivity.ITEM_PREG_DRAWPROTRACTOR)); // empty dates grant nothing
    }

    @Test
    public void aFailedOwnSignInOrALoginLeftBeforeItsAnswerLeavesTheUserOut() throws Exception {
        MainActivity a = start();
        BKLoginFragment login = openMyPage(a);
        // the own-account page reports a failure, with no user id
        login.getView().findViewById(R.id.btnSign05).performClick();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        BKWebViewPopup popup = Robolectric.buildActivity(BKWebViewPopup.class, req.intent).setup().get();
        // A failed login: empty id and name with code 1.
        bridge((WebView) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0)).loginResult("", "", 1);
        Pump.until(popup::isFinishing, 2000);
        shadowOf(a).receiveResult(req.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        Pump.until(() -> login.getMode() != 0, 2000);
        // The failed answer leaves the fragment at mode 0.
        assertEquals(0, login.getMode());
        // -1 is the default, so no login type was ever stored.
        assertEquals(-1, MainActivity.getPref("user_id_type", -1));

        // a page asks for a login, and the user leaves it before the server answers
        String id = Accounts.register(a);
        bridge(a.findViewById(R.id.webview)).onclickLogin();
        Pump.until(() -> a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof BKLoginFragment, 2000);
        BKLoginFragment asked = (BKLoginFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        asked.handleVelrovio(4, id);
        // Backing out right after the sign-in, before the server answers, must keep the late
        // answer from storing a login.
        a.onBackPressed();
        Pump.until(() -> false, 1500);
        assertFalse(asked.isAdded());
        assertEquals("", MainActivity.getPrefString("user_id"));
    }

    @Test
    public void otherProvidersSignInsEndWithoutAnAccountHere() {
        MainActivity a = start();
        BKLoginFragment login = openMyPage(a);
        // Google: the sign-in screen comes back without an account
        login.getView().findViewById(R.id.btnSign01).performClick();
        ShadowActivity.IntentForResult google = shadowOf(a).getNextStartedActivityForResult();
        // The action is the one this build's Google sign-in intent carries, and the test answers
        // it with a cancel.
        assertEquals("com.google.android.gms.auth.NO_IMPL", google.intent.getAction());
        shadowOf(a).receiveResult(google.intent, Activity.RESULT_CANCELED, null);
        // Facebook: its login screen is backed out of
        login.getView().findViewById(R.id.btnSign02).performClick();
        ShadowActivity.IntentForResult facebook = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", facebook.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null);
        // Naver and Kakao: no service to sign in with
        login.getView().findViewById(R.id.btnSign03).performClick();
        // These two buttons start nothing, so no result is delivered.
        login.getView().findViewById(R.id.btnSign04).performClick();
        // 500 ms of pumping gives any late reaction time to show before the checks.
        Pump.until(() -> false, 500);
        assertEquals(0, login.getMode());
        assertEquals("", MainActivity.getPrefString("user_id"));
    }

    @Test
    public void policyLinksOpenInTheBrowser() {
        MainActivity a = start();
        BKLoginFragment login = openMyPage(a);
        String policy = "http://player-service.example/player/policy/";
        int[] buttons = {R.id.btnAgreeinfo1, R.id.btnAgreeinfo2, R.id.btnAgreeinfo3};
        String[] pages = {"terms_ko.html", "privacy_en.html", "marketing_ko.html"};
        for (int i = 0; i < 3; i++) {
            login.getView().findViewById(buttons[i]).performClick();
            // The link may be opened by posted work, so the looper runs until an activity start is
            // waiting.
            Pump.until(() -> shadowOf(a).peekNextStartedActivity() != null, 2000);
            // getNextStartedActivity consumes the intent, so each loop pass checks its own link.
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(policy + pages[i], view.getDataString());
        }
    }
}
