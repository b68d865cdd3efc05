/*
 * Shows a single-button AlertDialog from a FragmentActivity. The resource-id version resolves both
 * strings with getString and hands off to the string version, which builds the dialog, sets the
 * cancel flag, adds an optional cancel listener and shows it. By default the message is the
 * generic error, the button reads OK, clicking it dismisses the dialog, and the dialog can be
 * cancelled.
 */
package uk.co.beldanor.lib.common.kotlin

import android.content.DialogInterface
import android.support.annotation.StringRes
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import uk.co.beldanor.lib.R

fun FragmentActivity.showSingleButtonAlert(
        @StringRes messageResource: Int = R.string.generic_error,
        @StringRes buttonLabelResource: Int = R.string.ok,
        onButtonClicked: (dialog: DialogInterface, which: Int) -> Unit = { dialog, _ -> dialog.dismiss() },
        onCancel: ((dialog: DialogInterface) -> Unit)? = null,
        isCancelable: Boolean = true
) = showSingleButtonAlertWithString(
        getString(messageResource),
        getString(buttonLabelResource),
        onButtonClicked,
        onCancel,
        isCancelable
)

fun FragmentActivity
        .showSingleButtonAlertWithString(messageResource: String = getString(R.string.generic_error),
                                         buttonLabelResource: String = getString(R.string.ok),
                                         onButtonClicked: (dialog: DialogInterface, which: Int) -> Unit =
                                         { dialog, _ -> dialog.dismiss() },
                                         onCancel: ((dialog: DialogInterface) -> Unit)? = null,
                                         isCancelable: Boolean = true)
{
    val singleButtonAlert = AlertDialog.Builder(this)
    .setMessage(messageResource)
    .setPositiveButton(buttonLabelResource) { dialog, which -> onButtonClicked(dialog, which) }
    .setCancelable(isCancelable)
    .create()


    // The cancel listener is only attached when one is given; with isCancelable false, back
    // presses cannot cancel the dialog.
    if (onCancel != null ) {
        singleButtonAlert.setOnCancelListener { dialog -> onCancel(dialog) }
    }

    singleButtonAlert.show()
}
