/*
 * Runs the phone-number verification step of registration: the user picks or types a number, asks
 * for an SMS code, enters that code and is then sent on to another screen. The activity is a
 * passive view for PhoneNumberPresenter. It exposes user input as Rx observables, using subjects
 * for the phone text, the entered code and back presses, and click streams for send and resend.
 * The presenter drives the UI through the RxUi.ui blocks it calls. The presenter's subscription is
 * made in onCreate, held in a CompositeSubscription and released in onDestroy. Play services
 * supply the phone-number hint picker and SMS retrieval.
 */
package uk.co.beldanor.lib.registration.phonenumber

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Status
import com.hbb20.CountryCodePicker
import com.jakewharton.rxbinding.view.RxView

import java.util.Locale

import kotlinx.android.synthetic.main.activity_phone_number.*

import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

import uk.co.beldanor.lib.R
import uk.co.beldanor.lib.activities.home.HomeActivity
import uk.co.beldanor.lib.common.base.KeyboardUtils
import uk.co.beldanor.lib.common.kotlin.clearError
import uk.co.beldanor.lib.common.kotlin.gone
import uk.co.beldanor.lib.common.kotlin.showSingleButtonAlert
import uk.co.beldanor.lib.common.kotlin.showSingleButtonAlertWithString
import uk.co.beldanor.lib.common.kotlin.visible
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart
import uk.co.beldanor.lib.common.rx.ui.RxUi
import uk.co.beldanor.lib.common.subscriptions.SubscriptionUtils
import uk.co.beldanor.lib.networking.ICabbiServiceProvider
import uk.co.beldanor.lib.registration.credentials.CredentialsRepositoryImpl
import uk.co.beldanor.lib.registration.discountoffers.DiscountOffersActivity
import uk.co.beldanor.lib.registration.permission.PermissionRepositoryImpl
import uk.co.beldanor.lib.registration.permission.api.PermissionApi
import uk.co.beldanor.lib.registration.privacypolicy.PrivacyPolicyActivity
import uk.co.beldanor.lib.registration.userprofile.UserProfileRepositoryImpl
import uk.co.beldanor.lib.registration.userprofile.api.UserApi
import uk.co.beldanor.lib.registration.welcome.WelcomeActivity


/**
 * This request code has to stay distinct from the others the activity uses, so that hint results
 * can be matched.
 */
private const val RC_HINT = 693


class PhoneNumberActivity :
    AppCompatActivity(),
    PinEntryEditText.Callback,
    PhoneNumberView,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {

    /**
     * Emits the full number with a leading plus when the picker judges it valid, or an empty
     * string when it is invalid, so an empty value means no usable number.
     */
    private val phoneNumberSubject = PublishSubject.create<String>()
    /**
     * Emits the PIN field's text once it reaches its maximum length.
     */
    private val codeEnteredSubject = PublishSubject.create<CharSequence>()
    /**
     * Back and toolbar-up presses both push null here; the activity never finishes itself on back,
     * so this stream alone decides navigation.
     */
    private val backClickedSubject = PublishSubject.create<Void>()

    /**
     * Assigned in initView before showPhoneHintDialog uses it; as a lateinit, reading it before
     * initView throws.
     */
    private lateinit var googleApiClient: GoogleApiClient

    private val subscriptions = CompositeSubscription()

    /**
     * Registered while the screen waits for the SMS code, so a retrieved SMS fills the code field.
     */
    private var smsReceiver: SMSBroadcastReceiver? = null

    /**
     * Lazy, so the repositories are built on first use in bindView, when the activity already
     * exists as the Context for createService; every repository works on the IO scheduler.
     */
    private val presenter: PhoneNumberPresenter by lazy {
        PhoneNumberPresenter(
            CredentialsRepositoryImpl(Schedulers.io()),
            UserProfileRepositoryImpl(ICabbiServiceProvider.createService(UserApi::class.java, this, false), Schedulers.io()),
            PermissionRepositoryImpl(ICabbiServiceProvider.createService(PermissionApi::class.java, this, false), Schedulers.io())
        )
    }

    // region LifeCycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_number)
        setupToolbar()
        // bindView runs before initView so the presenter can subscribe before the validity
        // listener or the hint result emits; a PublishSubject drops values sent while it has no
        // subscriber.
        bindView()
        initView()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returning true marks up navigation as handled, so the default finish does not happen.
        backClickedSubject.onNext(null)
        return true
    }

    override fun onBackPressed() {
        // super is not called, so the system's default finish is skipped and back goes only
        // through backClickedSubject.
        backClickedSubject.onNext(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        stopSmsReceiver()
        // Unsubscribing stops presenter-driven UI blocks from reaching a destroyed activity.
        SubscriptionUtils.unsubscribe(subscriptions)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            CREDENTIAL_PICKER_REQUEST -> {
                if (resultCode == Activity.RESULT_OK) {
                    // credential is null if the result has no extra; its id holds the chosen phone
                    // number. setFullNumber fills the picker and its registered number field,
                    // which can fire the validity listener set in initView.
                    val credential = data?.getParcelableExtra<Credential>(Credential.EXTRA_KEY)
                    val countryCodePicker = findViewById<CountryCodePicker>(R.id.countryCodePicker)
                    countryCodePicker.setFullNumber(credential?.id)
                }
            }
        }
    }

    // endregion

    // region PinEntryEditText.Callback

    override fun onMaxLengthReached() {
        // Called by PinEntryEditText once the last digit is in; hides the keyboard and then emits
        // the complete code a single time.
        KeyboardUtils.tryToHideSoftKeyboard(this)
        codeEnteredSubject.onNext(editTextSmsCode.text)
    }

    // endregion

    // region PhoneNumberView

    override fun phoneTextChanged(): Observable<String> {
        return phoneNumberSubject.asObservable()
    }

    override fun onSendClicked(): Observable<Void> {
        // Each subscriber gets its own click stream, and every click hides the keyboard before the
        // presenter receives it.
        return RxView.clicks(buttonSend)
            .doOnNext { KeyboardUtils.tryToHideSoftKeyboard(this) }
    }

    /**
     * RxUi.ui wraps this block as an action the presenter invokes with values; the String it
     * receives is ignored here.
     */
    override fun showPhoneInvalid() = RxUi.ui<String> {
        textInputLayoutPhoneNumber.error = getString(R.string.phone_number_error_invalid_phone_number)
    }

    override fun showLoadingVerifyPhone() = RxUi.ui<FetchingStart> {
        layoutProgressBar.visible()
        // SMS retrieval starts together with phone verification, so an SMS that arrives while
        // loading can still be caught.
        initSmsReceiver()
    }

    override fun showErrorVerifyPhone() = RxUi.ui<FetchingError> { error ->
        layoutProgressBar.gone()
        showSingleButtonAlertWithString(error.error.localizedMessage)
    }

    /**
     * Switches from the number-entry state to the code-entry state: hides send, shows the PIN
     * group and retitles the screen. afterTextChanged reverses this.
     */
    override fun showSuccessCodeSent() = RxUi.ui<Any> {
        layoutProgressBar.gone()
        buttonSend.gone()
        groupPinEntry.visible()
        textViewTitle.text = getString(R.string.phone_number_code_sent_title)
        textViewSubtitle.text = getString(R.string.phone_number_code_sent_subtitle)
    }

    override fun onCodeEntered(): Observable<CharSequence> {
        return codeEnteredSubject.asObservable()
    }

    override fun showLoadingVerifyCode() = RxUi.ui<FetchingStart> {
        layoutProgressBar.visible()
    }

    override fun showErrorPhoneAlreadyUsed() = RxUi.ui<FetchingError> { error ->
        layoutProgressBar.gone()
        showSingleButtonAlert(R.string.phone_number_error_phone_already_used_with_another_account)
    }

    override fun showErrorVerifyCode() = RxUi.ui<FetchingError> { error ->
        layoutProgressBar.gone()
        showSingleButtonAlert(R.string.phone_number_error_invalid_code)
        // Clears the wrong code so the user can type a new one, which fires max-length again.
        editTextSmsCode.setText(null)
    }

    override fun showGenericError() = RxUi.ui<FetchingError> { error ->
        layoutProgressBar.gone()
        showSingleButtonAlert()
    }

    override fun goToDiscountOffers() = RxUi.ui<Any> {
        startActivity(DiscountOffersActivity.IntentBuilder(this).build())
        // finish takes this screen off the back stack, so pressing back on the next screen doesn't
        // return here.
        finish()
    }

    override fun goToPrivacyPolicy() = RxUi.ui<Boolean> {
        startActivity(PrivacyPolicyActivity.IntentBuilder(this).build())
        finish()
    }

    override fun goToHome() = RxUi.ui<Boolean> {
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    override fun onResendClicked(): Observable<Void> {
        // Resend is a raw click stream; the keyboard is not hidden here, unlike send.
        return RxView.clicks(textViewResend)
    }

    override fun onBackClicked(): Observable<Void> {
        return backClickedSubject.asObservable()
    }

    override fun goToWelcome() = RxUi.ui<Void> {
        startActivity(WelcomeActivity.IntentBuilder(this).build())
        // finishAffinity closes this activity and those below it with the same affinity, so the
        // welcome screen starts from a cleared task.
        finishAffinity()
    }

    // endregion

    override fun onConnected(bundle: Bundle?) {
        // These connection callbacks only log; nothing here waits on the connection state.
        Timber.d("Google API client connected")
    }

    override fun onConnectionSuspended(cause: Int) {
        Timber.w("Google API client suspended")
    }

    override fun onConnectionFailed(result: ConnectionResult) {
        Timber.w("Google API client failed")
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
    }

    private fun initView() {
        initGoogleApiBuilder()
        showPhoneHintDialog()

        // Define a custom callback in PinView
        editTextSmsCode.callback = this

        // Pre-validate phone number with CountryCodePicker
        countryCodePicker.registerCarrierNumberEditText(editTextPhoneNumber)
        // The device locale sets the default country, and detectSIMCountry(true) lets the SIM's
        // country replace it when one is available.
        countryCodePicker.setDefaultCountryUsingNameCode(Locale.getDefault().country)
        countryCodePicker.detectSIMCountry(true)
        // Runs when the number changes validity, turning the picker's check into values for
        // phoneNumberSubject.
        countryCodePicker.setPhoneNumberValidityChangeListener { isValidNumber ->
            if (isValidNumber) {
                phoneNumberSubject.onNext(countryCodePicker.fullNumberWithPlus)
            } else {
                phoneNumberSubject.onNext("")
            }
        }

        // Text changed in phone number field
        editTextPhoneNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            // Any edit to the number, including a fill from the hint picker, clears errors and
            // returns to the number-entry state, so a code is never submitted against a changed
            // number.
            override fun afterTextChanged(editable: Editable?) {
                // Clear all errors (if any)
                textInputLayoutPhoneNumber.clearError()

                // Restore initial state of the activity (if required)
                if (groupPinEntry.visibility == View.VISIBLE) {
                    editTextSmsCode.text?.clear()
                    groupPinEntry.gone()
                    buttonSend.visible()
                }
            }
        })
    }

    private fun initGoogleApiBuilder() {
        // Only the Credentials API is added, which is the API getHintPickerIntent takes.
        this.googleApiClient = GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addApi(Auth.CREDENTIALS_API)
            .build()
    }

    private fun initSmsReceiver() {
        val client = SmsRetriever.getClient(this)

        // Success only means retrieval has begun; the message itself arrives later as an
        // SMS_RETRIEVED_ACTION broadcast, the action SMSBroadcastReceiver matches.
        val task = client.startSmsRetriever()
        task.addOnSuccessListener {
            Timber.d("Sms retriever started")
        }
        task.addOnFailureListener {
            Timber.w("Sms retriever failed", it)
        }
        if (smsReceiver == null) {
            smsReceiver = SMSBroadcastReceiver()
            registerReceiver(smsReceiver, IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION))
        }
    }

    private fun stopSmsReceiver() {
        smsReceiver?.let { unregisterReceiver(it) }
        smsReceiver = null
    }

    /**
     * Opens the system picker of the device's phone numbers, with a cancel button; the choice
     * returns to onActivityResult under CREDENTIAL_PICKER_REQUEST. If the launch fails, it is
     * logged and the user types the number instead.
     */
    private fun showPhoneHintDialog() {
        val request = HintRequest.Builder()
            .setHintPickerConfig(CredentialPickerConfig.Builder().setShowCancelButton(true).build())
            .setPhoneNumberIdentifierSupported(true)
            .build()

        val intent = Auth.CredentialsApi.getHintPickerIntent(googleApiClient, request)
        try {
            this.startIntentSenderForResult(intent.intentSender, CREDENTIAL_PICKER_REQUEST, null, 0, 0, 0)
        } catch (e: IntentSender.SendIntentException) {
            Timber.e("Could not start hint picker Intent", e)
        }
    }

    private fun bindView() {
        subscriptions.add(
            presenter.bind(this, this)
        )
    }

    ///////////
    // Inner Classes
    ///////////

    inner class SMSBroadcastReceiver : BroadcastReceiver() {
        /**
         * Reacts only to SMS_RETRIEVED_ACTION. SUCCESS passes on the message text, TIMEOUT is only
         * logged, and a missing or other status is ignored.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION == intent?.action) {
                // The retriever delivers one broadcast per start, so the wait ends here.
                stopSmsReceiver()
                val extras = intent.extras
                val status = extras?.get(SmsRetriever.EXTRA_STATUS) as? Status

                when (status?.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        // Get code
                        val code = extras.get(SmsRetriever.EXTRA_SMS_MESSAGE) as? String
                        Timber.d("SMS code received")
                        // The whole SMS body goes into the PIN field as is; no code is extracted
                        // from it here.
                        inputCode(code)
                    }
                    // Waiting for SMS timed out
                    CommonStatusCodes.TIMEOUT -> {
                        Timber.w("Timed out")
                    }
                }
            }
        }

        private fun inputCode(code: String?) {
            editTextSmsCode.setText(code)
        }
    }

    ///////////
    // Intent Builders
    ///////////

    class IntentBuilder(context: Context?) {
        /**
         * The intent carries no extras, and build returns this same instance on every call.
         */
        private val intent = Intent(context, PhoneNumberActivity::class.java)

        fun build(): Intent {
            return intent
        }
    }

    companion object {
        /**
         * Request code that ties the hint-picker launch to its result in onActivityResult.
         */
        private const val CREDENTIAL_PICKER_REQUEST = 693
    }
}
