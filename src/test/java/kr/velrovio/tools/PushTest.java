/*
 * Covers both ends of a push: a data-only RemoteMessage handed to the service must post
 * notification 7 in a registered channel, and the intent saved in its PendingIntent must carry the
 * shortcut text to MainActivity, which opens the link after the comma with ACTION_VIEW. A second
 * test hands in a link on another host and expects nothing to start.
 */
package kr.velrovio.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.host.Pump;
import kr.velrovio.iclooplayer.MainActivity;

/** A push message (BKFirebaseMessageService) becomes a notification whose tap opens its link in the app. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void aPushBecomesANotificationThatOpensItsLink() {
        String link = "https://player-service.example/player/menu/guide.html";
        BKFirebaseMessageService service = Robolectric.setupService(BKFirebaseMessageService.class);
        // Every field arrives as a string in the data map; notificationid "7" becomes the id used
        // to look the notification up.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("channelid", "notice").addData("channelname", "Notices")
                .addData("title", "New lesson").addData("message", "A new lesson is up.")
                .addData("notificationid", "7").addData("shortcut", "shortcut://99," + link).build());

        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(7);
        assertEquals("New lesson", shadowOf(n).getContentTitle().toString());
        assertNotNull(nm.getNotificationChannel(n.getChannelId())); // on Android 8+ it is shown only in a channel

        // getSavedIntent returns the intent that the PendingIntent wraps, so the tap can be
        // replayed by launching the activity with it.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("shortcut://99," + link, tap.getStringExtra(BKBillingActivity.NOTIFY_PUSH_INTENT_KEY));
        MainActivity.g_main = null;
        MainActivity a = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // The result of the wait is ignored; the assertions after it decide.
        Pump.until(() -> shadowOf(a).peekNextStartedActivity() != null, 2000);
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The shortcut prefix up to the comma is dropped, which leaves the bare https link.
        assertEquals(link, browser.getDataString());
    }

    @Test
    public void aLinkHandedInFromElsewhereOpensOnlyOnTheAppsOwnHosts() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(BKBillingActivity.NOTIFY_PUSH_INTENT_KEY, "shortcut://99,https://elsewhere.example/page.html");
        MainActivity.g_main = null;
        MainActivity a = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        // Nothing should start, so the wait runs its full 1000 ms before the null check.
        Pump.until(() -> shadowOf(a).peekNextStartedActivity() != null, 1000);
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
