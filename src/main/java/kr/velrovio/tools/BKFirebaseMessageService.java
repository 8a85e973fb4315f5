/*
 * Turns Firebase Cloud Messaging pushes into system notifications. onMessageReceived logs every
 * data entry and, when the data map is non-empty, passes it to sendNotification, which reads the
 * keys title, message, notificationid, channelid, channelname and shortcut, registers the channel
 * on Oreo and later, and posts a notification whose tap opens MainActivity. A notification-only
 * payload is just logged. onNewToken logs each refreshed token and passes it to
 * sendRegistrationToServer.
 */
package kr.velrovio.tools;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.R;

public class BKFirebaseMessageService extends FirebaseMessagingService {

    private static final String TAG = BKFirebaseMessageService.class.getSimpleName();


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "Message remoteMessage RAW:" + remoteMessage.getRawData());

        // For notification-only messages the data map is empty rather than null, so this loop logs
        // nothing and the size check below decides whether a notification is built.
        for(Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Log.d(TAG, "Message remoteMessage   " + key + ", " + value);
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            scheduleJob();
            Integer.toString(11);

            String channelid = remoteMessage.getData().get("channelid");

            // Only data payloads produce a notification; the whole map is passed so
            // sendNotification can pick its own keys.
            sendNotification(remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // getNotification is non-null only when the message carried a notification block; its
            // body is logged but not shown by this service.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param data FCM data payload received.
     */
    private void sendNotification(Map<String, String> data) {


        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are finished so it comes
        // to the top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        String channelID = "iCLOO"+data.get("channelid");
        String channelname = data.get("channelname");
        String title = data.get("title");
        String message = data.get("message");
        String notificationid = data.get("notificationid");
        String image = data.get("image");
        String shortcut = data.get("shortcut");


        Log.d(TAG, "NOTIFICATION" +
                " title:" + title +
                ", message:" + message +
                ", notificationid:" + notificationid +
                ", image:" + image +
                ", shortcut:" + shortcut +
                ", channelID:" + channelID +
                ", channelname:" + channelname);

        // A null or empty shortcut adds no extra, so the activity gets no NOTIFY_PUSH_INTENT_KEY
        // from this notification.
        if (shortcut != null && shortcut.length() > 0) {
            intent.putExtra(BKBillingActivity.NOTIFY_PUSH_INTENT_KEY, shortcut);
        }



        String channelid = data.get("channelid");
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelid)
                .setSmallIcon(R.drawable.ic_nofity)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setColor(getColor(R.color.colorPrimary))
                .setPriority(NotificationCompat.PRIORITY_MAX);

        // Request code 0 with FLAG_CANCEL_CURRENT cancels the pending intent left by any earlier
        // notification before creating a new one, so the extra always carries the latest shortcut
        // and taps on older notifications no longer launch anything.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0,
                intent ,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // The same pending intent is used both as the full-screen launch and as the normal tap
        // action.
        notificationBuilder.setFullScreenIntent(pendingIntent, true);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering an id that already exists keeps the importance it was first given and
            // only updates its name.
            NotificationChannel channel = new NotificationChannel(channelid,
                    channelname,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // notificationid must be a decimal integer; a null or non-numeric value throws
        // NumberFormatException and nothing is posted. A push that reuses an id replaces the
        // notification already shown under it.
        notificationManager.notify(Integer.valueOf(notificationid) /* ID of notification */, notificationBuilder.build());
    }





    // Sending the token to a server is not implemented.
    private void sendRegistrationToServer(String token) {
    }





}
