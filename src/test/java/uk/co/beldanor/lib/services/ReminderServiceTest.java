/*
 * Drives a receipt push for a booking through the messaging service, then follows the reminder
 * that push leaves behind. It first checks three results: a notification that opens
 * ReceiptActivity, the stored booking marked complete, and an alarm at least twenty minutes after
 * the push that targets ReminderService. It then runs that alarm's saved intent through the
 * service. It expects the first listed notification to ask for a rating and to open
 * LeaveFeedbackActivity with the booking's reference.
 */
package uk.co.beldanor.lib.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.Journeys;
import uk.co.beldanor.lib.activities.LeaveFeedbackActivity;
import uk.co.beldanor.lib.activities.ReceiptActivity;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.fcm.ICabbiFirebaseMessagingService;
import uk.co.beldanor.lib.fcm.ICabbiFirebaseMessagingServiceTest;

public class ReminderServiceTest extends AppTest {

    @Test
    public void receiptOfACompletedJourneyRemindsToRateIt() {
        Application app = RuntimeEnvironment.getApplication();
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        Booking booking = Journeys.bookFromLeedsStation();
        // Taken before the push, so the alarm check below is a lower bound: sent + 20 * 60 * 1000
        // is 1,200,000 ms, twenty minutes after this moment.
        long sent = System.currentTimeMillis();
        // The message data is the JSON built here; its booking_reference field ties the receipt to
        // the booking made just above.
        Robolectric.setupService(ICabbiFirebaseMessagingService.class).onMessageReceived(ICabbiFirebaseMessagingServiceTest.push(
                "{\"id\":\"3\",\"title\":\"Your receipt\",\"body\":\"Thank you for travelling\",\"amount\":\"12.50\","
                        + "\"booking_reference\":\"" + booking.reference + "\"}"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for exactly one notification before reading it, so index 0 in the next line is the
        // receipt.
        await(() -> shadowOf(manager).getAllNotifications().size() == 1);
        assertEquals(ReceiptActivity.class.getName(), opens(shadowOf(manager).getAllNotifications().get(0)).getComponent().getClassName());
        assertTrue(AmberDataHelper.getBookingFromDataBase(booking._id).isComplete);

        // getNextScheduledAlarm gives the earliest pending alarm in Robolectric's shadow, and the
        // test takes that alarm as the reminder.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= sent + 20 * 60 * 1000);
        Intent reminder = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReminderService.class.getName(), reminder.getComponent().getClassName());

        // Runs the reminder intent through the service directly, in place of the alarm firing.
        Robolectric.buildIntentService(ReminderService.class, reminder).create().handleIntent();
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.lb_rate_your_journey), shadowOf(notification).getBigText().toString());
        Intent feedback = opens(notification);
        assertEquals(LeaveFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(booking.reference, feedback.getStringExtra("bookingRef"));
    }

    /**
     * Returns the last intent saved in the notification's PendingIntent. For one built from
     * several intents, that is the screen on top. For a single intent, it is the only one.
     */
    private static Intent opens(Notification notification) {
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }
}
