/*
 * Turns a stored push message into a system notification and, for completed bookings, can schedule
 * a delayed rate-your-journey reminder. generateNotification maps the message type through its
 * PushAction to ReceiptActivity or MessageActivity, wraps that in a back-stack PendingIntent and
 * passes the title and plain-text body to sendPushNotification. That picks the car-horn driver
 * channel for DRIVER_ARRIVED and the default channel otherwise, and each path creates its channel
 * on Android O and later before posting. Every notification is posted under one fixed id, so a new
 * one replaces the one shown. The reminder is an AlarmManager alarm that starts ReminderService
 * with title, text and booking reference extras.
 */
package uk.co.beldanor.lib.fcm.utils

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.app.TaskStackBuilder
import android.text.Html
import uk.co.beldanor.lib.R
import uk.co.beldanor.lib.activities.MessageActivity
import uk.co.beldanor.lib.activities.ReceiptActivity
import uk.co.beldanor.lib.db.entities.NotificationMessage
import uk.co.beldanor.lib.fcm.enums.PushAction
import uk.co.beldanor.lib.fcm.enums.PushNotificationType
import uk.co.beldanor.lib.services.ReminderService

object NotificationUtilities {

    /**
     * Boolean extra set to true on every activity intent built here, so the opened screen can tell
     * it was launched from a notification.
     */
    const val FROM_NOTIFICATION = "fromNotification"

    /**
     * Extra keys for the ReminderService intent built in generateNotificationInTime.
     */
    const val REMINDER_TITLE = "title"
    const val REMINDER_TEXT = "text"
    const val REMINDER_BOOKING_REFERENCE = "bookingRef"

    const val ACTION_NEW_NOTIFICATION = "uk.co.beldanor.lib.gcm.new_notification_received"

    /**
     * Milliseconds added to the current wall-clock time when the rating reminder alarm is set.
     */
    private const val ALARM_DELAY = 1200000 // 20 min.
    /**
     * Both posting paths use this id, so each new notification replaces the one this object posted
     * before instead of stacking.
     */
    private const val NOTIFY_ID = 528

    fun generateNotification(context: Context, pushMessage: NotificationMessage) {
        val appName = context.getString(R.string.app_name)
        val title = pushMessage.title ?: appName
        // Gson leaves the type null for a code PushNotificationType does not list; it is read as
        // UNKNOWN, which opens MessageActivity.
        val type = pushMessage.type ?: PushNotificationType.UNKNOWN

        // Example: type code "3" becomes BOOKING_COMPLETE, whose SHOW_RECEIPT action takes the
        // first branch. Code "2" becomes DRIVER_ARRIVED and falls to the else branch, as do
        // SHOW_TRACK and every other action.
        when (type.action) {
            PushAction.SHOW_RECEIPT -> {
                // The reminder is scheduled only when this string resource reads "true", ignoring
                // case. Any other text skips it, while the receipt notification is still posted.
                if (context.getString(R.string.show_rate_journey)?.toBoolean() == true) {
                    generateNotificationInTime(context, context.getString(R.string.lb_rate_your_journey), pushMessage.bookingReference)
                }

                val intent = ReceiptActivity.getIntent(pushMessage.dbId).apply {
                    // If the activity is already on top, it gets the intent through onNewIntent
                    // instead of a new instance. If it is lower in the task, the activities above
                    // it are cleared.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra(FROM_NOTIFICATION, true)
                }

                val resultPendingIntent = TaskStackBuilder.create(context).run {
                    // Puts the manifest-declared parents of ReceiptActivity beneath it, so
                    // pressing Back from the notification lands in the app instead of leaving it.
                    addParentStack(ReceiptActivity::class.java)
                    addNextIntent(intent)
                    // Request code 0 with FLAG_UPDATE_CURRENT means a later receipt intent updates
                    // the extras of a matching existing PendingIntent instead of creating a second
                    // one.
                    getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
                }

                sendPushNotification(context, title, Html.fromHtml(pushMessage.message).toString(), resultPendingIntent, false)
            }
            else -> {
                val intent = MessageActivity.getIntent(pushMessage.dbId).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra(FROM_NOTIFICATION, true)
                }

                val resultPendingIntent = TaskStackBuilder.create(context).run {
                    addParentStack(MessageActivity::class.java)
                    addNextIntent(intent)
                    getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
                }

                // Only DRIVER_ARRIVED takes the car-horn channel; every other type routed here
                // uses the default channel.
                when (type) {
                    PushNotificationType.DRIVER_ARRIVED -> sendPushNotification(context, title, Html.fromHtml(pushMessage.message).toString(), resultPendingIntent, true)
                    else -> sendPushNotification(context, title, Html.fromHtml(pushMessage.message).toString(), resultPendingIntent, false)
                }
            }
        }
    }

    private fun generateNotificationInTime(context: Context, text: String, bookingRef: String?) {
        val appName = context.getString(R.string.app_name)
        // If the lookup yields no AlarmManager, the null-checked call below schedules nothing.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        val intent = Intent(context, ReminderService::class.java)
                .apply {
                    putExtra(REMINDER_TITLE, appName)
                    putExtra(REMINDER_TEXT, text)
                    putExtra(REMINDER_BOOKING_REFERENCE, bookingRef)
                }

        // The same request code and intent target mean a later reminder replaces a pending one.
        // Extras are not part of intent matching, so FLAG_UPDATE_CURRENT puts the later booking's
        // extras into it.
        val pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        // RTC counts wall-clock time and does not wake a sleeping device, and set may be inexact
        // from API 19, so the reminder can arrive later than the delay.
        alarmManager?.set(AlarmManager.RTC, System.currentTimeMillis() + ALARM_DELAY, pendingIntent)
    }

    fun notifyNotificationReceived(context: Context) {
        context.sendBroadcast(Intent(NotificationUtilities.ACTION_NEW_NOTIFICATION))
    }

    fun sendPushNotification(
            context: Context,
            title: String,
            message: String,
            pendingIntent: PendingIntent?,
            carArrived: Boolean
    ) {
        // carArrived picks both the channel and the sound: the car horn when true, the system
        // default notification sound otherwise.
        if (carArrived) {
            sendDriverArrivedNotification(context, title, message, pendingIntent)
        } else {
            sendDefaultNotification(context, title, message, pendingIntent)
        }
    }

    private fun sendDefaultNotification(
            context: Context,
            title: String,
            message: String,
            pendingIntent: PendingIntent?
    ) {

        val notificationBuilder = NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id)).apply {
            setSmallIcon(R.drawable.ic_small_notification_taxi)
            setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
            setContentTitle(title)
            // Builder sound and priority apply only below Android O. From O on, the sound and
            // importance set on the channel in setupDefaultChannel govern.
            setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
            setContentIntent(pendingIntent)
            setAutoCancel(true)
            setColorized(true)
            setStyle(NotificationCompat.BigTextStyle().bigText(message))
            priority = NotificationCompat.PRIORITY_DEFAULT
        }

        // On Android O and later the channel must exist before notify or the notification is
        // dropped, so this call has to come before notify below.
        setupDefaultChannel(context)

        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(NOTIFY_ID, notificationBuilder.build())
    }

    private fun sendDriverArrivedNotification(
            context: Context,
            title: String,
            message: String,
            pendingIntent: PendingIntent?
    ) {
        // Points at the raw car_horn resource in this package; the same URI is built again for the
        // driver channel.
        val defaultSoundUri = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.car_horn)

        val notificationBuilder = NotificationCompat.Builder(context, context.getString(R.string.driver_notification_channel_id)).apply {
            setSmallIcon(R.drawable.ic_small_notification_taxi)
            setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
            setContentTitle(title)
            setSound(defaultSoundUri)
            setContentIntent(pendingIntent)
            setAutoCancel(true)
            setColorized(true)
            setStyle(NotificationCompat.BigTextStyle().bigText(message))
            priority = NotificationCompat.PRIORITY_DEFAULT
        }

        setupDriverChannel(context)

        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(NOTIFY_ID, notificationBuilder.build())
    }

    private fun setupDriverChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A null lookup leaves the channel uncreated.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            val name = context.getString(R.string.driver_channel_name)
            val description = context.getString(R.string.driver_channel_description)
            // Once a channel with this id exists, Android keeps its sound, importance and lights.
            // Edits here reach only fresh installs or a deleted and recreated channel, while name
            // and description still update.
            val driverChannel = NotificationChannel(context.getString(R.string.driver_notification_channel_id), name, NotificationManager.IMPORTANCE_HIGH).apply {
                val soundUri = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.car_horn)
                val audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                setDescription(description)
                enableLights(true)
                lightColor = Color.RED
                setSound(soundUri, audioAttributes)
                enableVibration(true)
            }

            notificationManager?.createNotificationChannel(driverChannel)
        }
    }

    private fun setupDefaultChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            val name = context.getString(R.string.default_channel_name)
            val description = context.getString(R.string.default_channel_description)
            // IMPORTANCE_HIGH lets default notifications make sound and peek on screen, the same
            // as the driver channel.
            val defaultChannel = NotificationChannel(context.getString(R.string.default_notification_channel_id), name, NotificationManager.IMPORTANCE_HIGH).apply {
                val audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                setDescription(description)
                enableLights(true)
                lightColor = Color.RED
                setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes)
                enableVibration(true)
            }

            notificationManager?.createNotificationChannel(defaultChannel)
        }
    }

}
