/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived reads the
 * top-level "type". For "notification" it parses the JSON "data" string, whose own "type" routes
 * answers to showQuestionNotification with question_id and private messages to
 * showMessageNotification with message_id. For "clear" it cancels every notification the app has
 * posted. Each show method builds an intent to its activity, wraps it in a one-shot pending intent
 * and posts the notification under a random id.
 */
package ir.obrelin.doqa.Notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ir.obrelin.doqa.MessageActivity;
import ir.obrelin.doqa.QuestionActivity;
import ir.obrelin.doqa.R;

import java.util.Random;

import org.json.JSONObject;

public class NotificationListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Only the data map is read, so a message with an empty data map is skipped and shows
        // nothing.
        int messageSize = remoteMessage.getData().size();

        // Any exception is swallowed and the message is dropped without a notification. This
        // covers a missing key that returns null and then fails on equals, a malformed "data" JSON
        // string, or a missing or non-numeric id.
        try {
            if (messageSize > 0) {
                String notificationType = remoteMessage.getData().get("type");

                // A top-level type other than "notification" or "clear" falls through and is
                // ignored.
                if (notificationType.equals("notification")) {
                    String dataString = remoteMessage.getData().get("data");
                    JSONObject dataJson = new JSONObject(dataString);
                    // The content type is read from the nested JSON, not from the data map; any
                    // value other than "answer" or "message" posts nothing.
                    String notificationContentType = dataJson.getString("type");

                    if (notificationContentType.equals("answer")) {
                        int questionId = dataJson.getInt("question_id");
                        String title = remoteMessage.getData().get("title");
                        // Only the exact placeholder "new_answer_title" is replaced with the fixed
                        // local title; any other title is shown exactly as sent. The body is
                        // handled the same way.
                        if (title.equals("new_answer_title"))
                            title = "\u067e\u0627\u0633\u062e \u062c\u062f\u06cc\u062f";
                        String body = remoteMessage.getData().get("body");
                        if (body.equals("new_answer_body"))
                            body = "\u0628\u0647 \u0633\u0648\u0627\u0644 \u0634\u0645\u0627 \u067e\u0627\u0633\u062e \u062f\u0627\u062f\u0647 \u0634\u062f\u0647";
                        // "time" is not parsed here; it is passed on as the "Time" extra of the
                        // opened activity.
                        String time = remoteMessage.getData().get("time");

                        showQuestionNotification(title, body, time, questionId);

                    } else if (notificationContentType.equals("message")) {
                        int messageId = dataJson.getInt("message_id");
                        String title = remoteMessage.getData().get("title");
                        // Same placeholder swap as for answers, here keyed on "new_message_title"
                        // and "new_message_body".
                        if (title.equals("new_message_title"))
                            title = "\u067e\u06cc\u0627\u0645 \u062c\u062f\u06cc\u062f";
                        String body = remoteMessage.getData().get("body");
                        if (body.equals("new_message_body"))
                            body = "\u0634\u0645\u0627 \u06cc\u06a9 \u067e\u06cc\u0627\u0645 \u062e\u0635\u0648\u0635\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a \u06a9\u0631\u062f\u06cc\u062f";
                        String time = remoteMessage.getData().get("time");

                        showMessageNotification(title, body, time, messageId);

                    }
                } else if (notificationType.equals("clear")) {
                    // cancelAll removes every notification the app has posted, including those
                    // shown by the two methods below.
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void showQuestionNotification(String title, String body, String time, int questionId) {
        Intent notificationIntent = new Intent(this, QuestionActivity.class);
        // QuestionActivity receives the question id under "ID" and the raw time string under
        // "Time".
        notificationIntent.putExtra("ID", questionId);
        notificationIntent.putExtra("Time", time);
        // With FLAG_ACTIVITY_CLEAR_TOP, if QuestionActivity is already in the task, the activities
        // above it are closed instead of a second copy being stacked.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A random request code with FLAG_ONE_SHOT: each notification keeps its own extras (a shared
        // code would hand back the first pending intent), and each intent fires once.
        PendingIntent contentIntent = PendingIntent.getActivity(this, new Random().nextInt(), notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder;
        // setAutoCancel removes the notification once it is tapped; setLights takes an ARGB colour
        // and 350 ms on and off times for the LED.
        builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setLights(0xff7d56ab, 350, 350)
                .setSound(soundUri)
                .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A random notification id makes each notification a separate entry instead of replacing
        // the previous one; only two equal random ids would replace each other.
        notificationManager.notify(new Random().nextInt(), builder.build());

    }

    private void showMessageNotification(String title, String body, String time, int messageId) {
        // Built like showQuestionNotification, but tapping opens MessageActivity, which receives
        // the message id under "ID".
        Intent notificationIntent = new Intent(this, MessageActivity.class);
        notificationIntent.putExtra("ID", messageId);
        notificationIntent.putExtra("Time", time);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Same random request code and FLAG_ONE_SHOT as the question path, so each message
        // notification keeps its own id and time extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, new Random().nextInt(), notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setLights(0xff7d56ab, 350, 350)
                .setSound(soundUri)
                .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Random id, as above, so separate messages stack rather than overwrite each other.
        notificationManager.notify(new Random().nextInt(), builder.build());

    }

}
