/*
 * Actions a push type can map to; each PushNotificationType picks one.
 */
package uk.co.beldanor.lib.fcm.enums

enum class PushAction {
    SHOW_MESSAGE,
    SHOW_RECEIPT,
    SHOW_TRACK
}
