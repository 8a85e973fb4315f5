/*
 * Checks that the device-info request, run on its own thread, fills MainActivity's static device
 * info, sets the checked flag and stores the raw answer in preferences.
 */
package kr.velrovio.billing;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.velrovio.iclooplayer.MainActivity;

/** The app's calls to its server (the stand-in server runs beside the tests). */
@RunWith(RobolectricTestRunner.class)
public class ServerChecksTest {
    @Test
    public void deviceInfoComesFromTheServer() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The static flag, the static device info and the stored answer are all cleared first, so
        // the asserts can only pass if this run fetched them again.
        MainActivity.CHECKED_DEVICE_INFO = false;
        MainActivity.mDeviceInfo = null;
        MainActivity.setPrefString(BKBillingActivity.ITEM_PURPOSE_CHK_STRING, "");
        // The task is an inner class, so it is made through the activity instance.
        BKBillingActivity.CheckRegAsyncTask task = a.new CheckRegAsyncTask();
        task.start();
        // Waits up to 10 s for the thread; if it has not finished by then, the asserts below see
        // whatever it has set so far.
        task.join(10000);
        assertEquals("https://content-host.example/player/download.php", MainActivity.mDeviceInfo.download_url);
        assertTrue(MainActivity.CHECKED_DEVICE_INFO);
        // The stored answer keeps the server's text, so one of its keys can be found in it.
        assertTrue(MainActivity.getPrefString(BKBillingActivity.ITEM_PURPOSE_CHK_STRING).contains("ghost_upload_url"));
    }
}
