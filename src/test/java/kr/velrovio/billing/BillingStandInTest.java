package kr.velrovio.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import kr.velrovio.iclooplayer.MainActivity;

/** The pro subscription gate (free pro content, pro downloads) with the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingStandInTest {
    @After
    public void tearDown() {
        BillingClient.setTestPurchase(BillingClient.SkuType.SUBS, null);
    }

    @Test
    public void subscriptionCountsOnlyAfterTheTestPutsItInTheStore() {
        // BKBillingActivity.onCreate connects and replays the store's purchases (BKBillTool2.initBilling)
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        BKBillingActivity.mBiltools.reqBilling(BillingClient.SkuType.SUBS, BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH);
        shadowOf(Looper.getMainLooper()).idle(); // the store sheet is backed out of
        assertFalse(BKBillingActivity.isPurchaseReg(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH));

        BillingClient.setTestPurchase(BillingClient.SkuType.SUBS, BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH);
        main.recreate(); // the app's own restore on the next onCreate
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BKBillingActivity.isPurchaseReg(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH));
    }
}
