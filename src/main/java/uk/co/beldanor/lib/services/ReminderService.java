/*
 * Background service that turns each intent it receives into a push notification; tapping the
 * notification opens LeaveFeedbackActivity for the intent's booking reference. It reads the title,
 * text and bookingRef extras and builds a back stack from MessageActivity's declared parent chain
 * with the feedback screen on top. It then hands the resulting PendingIntent to
 * NotificationUtilities.
 */
package uk.co.beldanor.lib.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import uk.co.beldanor.lib.activities.LeaveFeedbackActivity;
import uk.co.beldanor.lib.activities.MessageActivity;
import uk.co.beldanor.lib.fcm.utils.NotificationUtilities;

public class ReminderService extends IntentService {

    public ReminderService() {
        super("ReminderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String title = intent.getStringExtra("title");
        String text = intent.getStringExtra("text");
        String bookingRef = intent.getStringExtra("bookingRef");

        Intent repeatingIntent = new Intent(this, LeaveFeedbackActivity.class);
        repeatingIntent.putExtra("bookingRef", bookingRef);

        // CLEAR_TOP with SINGLE_TOP reuses an existing LeaveFeedbackActivity at the top of the
        // task instead of stacking a new copy.
        repeatingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every reminder reuse one pending intent
        // and overwrite its extras with the latest bookingRef.
        PendingIntent pendingIntent = TaskStackBuilder.create(this)
                .addParentStack(MessageActivity.class)
                .addNextIntent(repeatingIntent)
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationUtilities.INSTANCE.sendPushNotification(this, title, text, pendingIntent, false);
    }
}
