/*
 * Small Android helpers: a toast from an activity, clearing a TextInputLayout error, and showing
 * or hiding a view.
 */
package uk.co.beldanor.lib.common.kotlin

import android.support.design.widget.TextInputLayout
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.Toast

/**
 * Gives Java callers an overload without duration, which then defaults to LENGTH_SHORT.
 */
@JvmOverloads
fun FragmentActivity.toast(message: String, duration: Int = Toast.LENGTH_SHORT): Unit {

    Toast.makeText(this, message, duration).show()
}

fun TextInputLayout.clearError() {
    error = null
    // The error text is cleared before error display is turned off.
    isErrorEnabled = false
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}
