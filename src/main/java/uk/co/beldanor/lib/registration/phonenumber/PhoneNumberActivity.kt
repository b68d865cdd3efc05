package uk.co.beldanor.lib.registration.phonenumber

/**
 * This request code has to stay distinct from the others the activity uses, so that hint results
 * can be matched.
 */
private const val RC_HINT = 693
