package uk.co.beldanor.lib.registration.common

import uk.co.beldanor.lib.utils.UiUtils

/**
 * The app's one email rule, UiUtils.validEmailAddres, applied to the text of a field.
 */
object EmailValidator {
  fun isEmailValid(email: CharSequence): Boolean = UiUtils.validEmailAddres(email.toString())
}
