/*
 * A dialog with one e-mail button whose label and action are chosen by a boolean that newInstance
 * stores in the fragment arguments. On click, it tells the host activity through Callback and then
 * dismisses itself. onAttach requires the host to implement Callback and keeps it as listener, and
 * onDetach clears it. The button is wired in onActivityCreated, once the inflated view exists.
 */
package uk.co.beldanor.lib.registration.welcome

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.content.Context
import uk.co.beldanor.lib.R

/**
 * Argument key written by newInstance and read by initView.
 */
private const val BUNDLE_AUTH_IS_LOGIN = "isLogin"

/**
 * Offers continuing with e-mail, either to log in or to sign up.
 */
class ChooseSignUpDialogFragment : DialogFragment() {

    interface Callback {
        fun onEmailLoginClicked()
        fun onEmailSignUpClicked()
    }

    /**
     * Non-null only between onAttach and onDetach, which is why the click handlers use a safe
     * call.
     */
    private var listener: Callback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_choose_sign_up_dialog, container, false)
        // A transparent background and no title leave only the inflated layout visible.
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)

        return view
    }

    /**
     * This runs after onCreateView, so view is set by the time initView's !! lookups run.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time when the host does not implement Callback.
        if (context !is Callback) {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
        listener = context
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun initView() {
        // Without arguments, the button keeps its layout text and gets no click listener.
        arguments?.let {
            // A missing key defaults to false, which means sign-up mode.
            val isLogin = it.getBoolean(BUNDLE_AUTH_IS_LOGIN, false)

            // Both branches reuse buttonEmailSignUp; for example, newInstance(true) labels it
            // login_with_email and routes clicks to onEmailLoginClicked.
            if (isLogin) {
                view!!.findViewById<Button>(R.id.buttonEmailSignUp).setText(R.string.login_with_email)
                view!!.findViewById<Button>(R.id.buttonEmailSignUp).setOnClickListener {
                    listener?.onEmailLoginClicked()
                    dismiss()
                }
            } else {
                view!!.findViewById<Button>(R.id.buttonEmailSignUp).setText(R.string.sign_up_with_email)
                view!!.findViewById<Button>(R.id.buttonEmailSignUp).setOnClickListener {
                    listener?.onEmailSignUpClicked()
                    dismiss()
                }
            }
        }
    }

    companion object {

        /**
         * Mode travels in the arguments Bundle, which the framework restores when the fragment is
         * recreated.
         */
        fun newInstance(isLogin: Boolean): ChooseSignUpDialogFragment {
            val bundle = Bundle()
            bundle.putBoolean(BUNDLE_AUTH_IS_LOGIN, isLogin)

            val fragment = ChooseSignUpDialogFragment()
            fragment.arguments = bundle

            return fragment
        }
    }
}
