/*
 * Shared constants: a timeout value and the phone provider id.
 */
package uk.co.beldanor.lib.registration.credentials

const val TIME_OUT = 60L

const val PROVIDER_PHONE = "phone"
