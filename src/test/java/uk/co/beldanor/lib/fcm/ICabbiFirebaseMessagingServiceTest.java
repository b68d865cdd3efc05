/*
 * Feeds data messages into the messaging service as Robolectric builds it and checks the results
 * through the shadow NotificationManager, broadcasts and app data. A driver message is expected on
 * the driver channel with the horn sound, its body shown without markup, a broadcast sent, and a
 * content intent that opens MessageActivity with the title and plate. A cancel message naming a
 * booking's reference must mark that booking cancelled, and a new token must be recorded by the
 * test server against this device's uuid. A message of an unlisted type still opens
 * MessageActivity, and a message must still be notified when the service is destroyed straight
 * after it. Notifications are awaited in every message test because they need not exist when
 * `onMessageReceived` returns.
 */
package uk.co.beldanor.lib.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.Journeys;
import uk.co.beldanor.lib.activities.MessageActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.fcm.utils.NotificationUtilities;

public class ICabbiFirebaseMessagingServiceTest extends AppTest {

    @Test
    public void driverArrivedMessageIsStoredAnnouncedAndNotifiedWithTheHorn() {
        Application app = RuntimeEnvironment.getApplication();
        // The JSON goes in as one string under "additional_info"; its title, car and plate fields
        // are the values checked on the message screen later.
        Robolectric.setupService(ICabbiFirebaseMessagingService.class).onMessageReceived(push(
                "{\"id\":\"2\",\"title\":\"Your driver is here\",\"body\":\"Your <b>taxi</b> is outside\","
                        + "\"car\":\"Black Skoda\",\"number_plate_label\":\"AB12 CDE\"}"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is awaited, so a duplicate post would fail the test.
        await(() -> shadowOf(manager).getAllNotifications().size() == 1);

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        String channel = app.getString(R.string.driver_notification_channel_id);
        assertEquals(channel, notification.getChannelId());
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.car_horn),
                manager.getNotificationChannel(channel).getSound());
        // The body contains `<b>` tags, yet the big text must read as plain words, so the markup
        // is rendered and not shown literally.
        assertEquals("Your taxi is outside", shadowOf(notification).getBigText().toString());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> NotificationUtilities.ACTION_NEW_NOTIFICATION.equals(i.getAction())));

        // The last saved intent of the content PendingIntent is the one opened, since a
        // PendingIntent may hold several intents with the target screen last.
        Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
        MessageActivity message = open(MessageActivity.class, opens[opens.length - 1]);
        assertEquals("Your driver is here", ((TextView) message.findViewById(R.id.header)).getText().toString());
        assertEquals("AB12 CDE", ((TextView) message.findViewById(R.id.txt_reg)).getText().toString());
    }

    @Test
    public void cancelMessageMarksTheBookingCancelled() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        Booking booking = Journeys.bookFromLeedsStation();
        Robolectric.setupService(ICabbiFirebaseMessagingService.class).onMessageReceived(push(
                "{\"id\":\"4\",\"title\":\"Booking cancelled\",\"body\":\"Your booking was cancelled\","
                        + "\"booking_reference\":\"" + booking.reference + "\"}"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(manager).getAllNotifications().size() == 1);
        // The booking is looked up again by `_id`; the message linked to it only through the
        // reference placed in the JSON.
        assertTrue(AmberDataHelper.getBookingFromDataBase(booking._id).isCanceled);
        assertEquals(0, AmberDataHelper.getActiveBookingAmount());
    }

    @Test
    public void newTokenIsSentOnceThePhoneIsVerified() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        String uuid = AmberApp.getSettings().obtainUuid();
        Robolectric.setupService(ICabbiFirebaseMessagingService.class).onNewToken("push-token-9");
        // SERVER is the AppTest test server, and the test waits until it records the token against
        // the uuid this device obtained.
        await(() -> "push-token-9".equals(SERVER.notificationDeviceId(uuid)));
    }

    @Test
    public void messageOfAnUnlistedTypeOpensTheMessageScreen() {
        Robolectric.setupService(ICabbiFirebaseMessagingService.class).onMessageReceived(push(
                "{\"id\":\"9\",\"title\":\"Road closed\",\"body\":\"Expect delays\"}"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Intent[] opens = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntents();
        // A message with no type-specific handling still gets a content intent whose target is
        // MessageActivity.
        assertEquals(MessageActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
    }

    @Test
    public void messageIsStillNotifiedWhenTheServiceStopsRightAfterIt() {
        // The service is only created, not started, so that `destroy` can follow the message
        // immediately.
        ServiceController<ICabbiFirebaseMessagingService> service = Robolectric.buildService(ICabbiFirebaseMessagingService.class).create();
        service.get().onMessageReceived(push("{\"id\":\"1\",\"title\":\"Taxi on its way\",\"body\":\"Your taxi is on its way\"}"));
        service.destroy();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(manager).getAllNotifications().size() == 1);
    }

    /** A data message as the push service hands it over: its payload under "additional_info". */
    public static RemoteMessage push(String additionalInfo) {
        // Builds a data map with the single key "additional_info" holding the given JSON text.
        return new RemoteMessage(Collections.singletonMap("additional_info", additionalInfo));
    }
}
