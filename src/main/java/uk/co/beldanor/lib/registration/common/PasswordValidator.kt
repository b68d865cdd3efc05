package uk.co.beldanor.lib.registration.common

/**
 * The sign-in service accepts no password shorter than 6 characters.
 */
private const val MIN_PASSWORD_LENGTH = 6

object PasswordValidator {
  fun isPasswordValid(password: CharSequence): Boolean = password.length >= MIN_PASSWORD_LENGTH
}
