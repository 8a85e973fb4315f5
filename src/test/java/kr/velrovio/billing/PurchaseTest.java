/*
 * Drives MainActivity under Robolectric through its purchase paths: the subscribe and cash popups,
 * a point pack the billing client already holds at start, and a pro subscription found at a fresh
 * start. Each test builds the activity with start(), which waits until the billing helper has SKU
 * details, so the popups have prices to show. Purchases go into BillingClient through
 * setTestPurchase before a start, and tearDown clears them afterwards. Results are read back
 * through label(), owned() and cashShown(), with Pump.until waiting on a condition for up to a
 * given number of milliseconds between steps.
 */
package kr.velrovio.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.velrovio.host.Accounts;
import kr.velrovio.host.Pump;
import kr.velrovio.iclooplayer.BKJavaInterface;
import kr.velrovio.iclooplayer.BKLoginFragment;
import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.R;

/** Purchases through the store stand-in: the popups, and a purchase the test put in the store. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    @After
    public void tearDown() {
        // Both SKU types are cleared because tests set either INAPP or SUBS, and this static
        // setting would otherwise reach later tests in the same run.
        BillingClient.setTestPurchase(BillingClient.SkuType.INAPP, null);
        BillingClient.setTestPurchase(BillingClient.SkuType.SUBS, null);
    }

    static MainActivity start() {
        MainActivity.g_main = null;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait's result is not asserted, so if the SKU list stays empty start still returns
        // after about 2000 ms, and a later assertion fails instead.
        Pump.until(() -> !BKBillingActivity.mBiltools.mListSKUDetails.isEmpty(), 2000); // connected
        return a;
    }

    static String label(AlertDialog d, int id, String part) {
        // Reads a named field, such as strDesc2, from the view with the given id by reflection, so
        // the test checks the value the price row holds rather than any drawn text.
        return ReflectionHelpers.getField(d.findViewById(id), part);
    }

    static List<Purchase> owned(String type) {
        // Builds a new billing client for each call; a pack that has been consumed no longer
        // appears in its list, which the point-pack test waits for.
        return BillingClient.newBuilder(MainActivity.g_main).build().queryPurchases(type).getPurchasesList();
    }

    static String cashShown(MainActivity a) throws Exception {
        // Runs CheckCashTask on its own thread, waits up to 10 s for it to end, then up to 1 s for
        // the text it posts to the view.
        TextView txt = new TextView(a);
        ((ViewGroup) a.findViewById(android.R.id.content)).addView(txt); // shown, so its post runs
        BKBillingActivity.CheckCashTask task = new BKBillingActivity.CheckCashTask(a, txt);
        task.start();
        task.join(10000);
        Pump.until(() -> txt.getText().length() > 0, 1000);
        return txt.getText().toString();
    }

    @Test
    public void subscribePopupShowsTheStorePricesAndTheStoreAnswersUnpaid() {
        MainActivity a = start();
        shadowOf(a).clickMenuItem(R.id.menu_purchase);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("$1.00", label(d, R.id.chkPrice11, "strDesc2"));
        assertEquals("91% Off", label(d, R.id.chkPrice12, "strDesc1")); // 12 months at the month price
        d.findViewById(R.id.btnselect_price1).performClick();
        // The twelve-month row is picked before subscribing, so the answer concerns the year
        // subscription checked below.
        d.findViewById(R.id.chkPrice12).performClick();
        d.findViewById(R.id.btnsubscribe1).performClick();
        // A condition that never holds makes Pump.until run for the full 300 ms, giving the
        // click's work time to finish.
        Pump.until(() -> false, 300);
        assertFalse(d.isShowing());
        // The store answers without a paid purchase, so neither the year subscription nor the
        // banner grant may be registered.
        assertFalse(BKBillingActivity.isPurchaseReg(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR));
        assertFalse(BKBillingActivity.isPurchaseReg(BKBillingActivity.ITEM_PREG_BANNER));
    }

    @Test
    public void cashPopupFromThePageShowsEachPointPackWithItsCash() throws Exception {
        // Logging in needs a first activity; the second start, with mProductInfo cleared, shows
        // that the cash products are fetched again for the logged-in user.
        MainActivity pre = start();
        Accounts.logIn(pre);
        MainActivity.mProductInfo = null;
        MainActivity a = start(); // a logged-in start asks the server for the cash products
        assertTrue(Pump.until(() -> MainActivity.mProductInfo != null, 10000));
        BKJavaInterface page = (BKJavaInterface) shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("BKJavaInterface");
        page.onclickChargeCash();
        Pump.until(() -> false, 200);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("$1.00", label(d, R.id.chkPrice13, "strDesc2"));
        assertEquals("55 " + a.getString(R.string.cash), label(d, R.id.chkPrice13, "strDesc3"));
        assertEquals(View.GONE, d.findViewById(R.id.btnFreeCash).getVisibility()); // the server has no free-cash page
        d.findViewById(R.id.chkPrice13).performClick();
        d.findViewById(R.id.btnsubscribe1).performClick();
        Pump.until(() -> false, 300);
        assertFalse(d.isShowing());
        // The popup purchase credits nothing, so the balance the server reports stays at 0.
        assertEquals(String.format(a.getString(R.string.desc_mycash), 0), cashShown(a));
    }

    @Test
    public void aBoughtPointPackIsConsumedAndCreditedByTheServer() throws Exception {
        MainActivity pre = start();
        Accounts.logIn(pre);
        // The pack is put in the billing client before the start, so that start finds it as an
        // owned in-app purchase.
        BillingClient.setTestPurchase(BillingClient.SkuType.INAPP, BKBillingActivity.ITEM_PURPOSE_POINT02);
        MainActivity a = start(); // the start replays the store's purchases
        assertTrue(Pump.until(() -> owned(BillingClient.SkuType.INAPP).isEmpty(), 5000)); // consumed
        String thirty = String.format(a.getString(R.string.desc_mycash), 30);
        // cashShown can throw; an exception counts as not yet, and the check repeats until the
        // balance reads 30 or 10 s pass.
        assertTrue(Pump.until(() -> {
            try { return thirty.equals(cashShown(a)); } catch (Exception e) { return false; }
        }, 10000));
    }

    @Test
    public void aProSubscriptionAtTheDailyStartIsAcknowledgedAndKeepsItsGrants() {
        BillingClient.setTestPurchase(BillingClient.SkuType.SUBS, BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR);
        // Clearing both makes the start run the server's login check again, and the wait below
        // ends once that check's device info arrives with an empty community_url.
        MainActivity.CHECKED_DEVICE_INFO = false; // a new process: flags reset, then the server's login check
        MainActivity.mDeviceInfo = null;
        MainActivity a = start();
        assertTrue(Pump.until(() -> MainActivity.mDeviceInfo != null && "".equals(MainActivity.mDeviceInfo.community_url), 10000));
        Pump.until(() -> false, 300);
        // get(0) relies on the subscription set above being the only SUBS purchase.
        assertTrue(owned(BillingClient.SkuType.SUBS).get(0).isAcknowledged());
        assertEquals(4096, BKBillingActivity.getPurchaseValue());
        // Since no other purchase was set, each of these four grants and the hidden banner must
        // come from the pro subscription alone.
        for (String grant : new String[]{BKBillingActivity.ITEM_PREG_SWINGTRACER, BKBillingActivity.ITEM_PREG_USES_PRODOWNLOAD,
                BKBillingActivity.ITEM_PREG_REMOVE_WATERMARK, BKBillingActivity.ITEM_PREG_REMOVE_REWARDADS})
            assertTrue(grant, BKBillingActivity.isPurchaseReg(grant));
        assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());
    }
}
