/*
 * Shows a confirmation screen whose title names the email address passed in through IntentBuilder,
 * with a button that leaves the screen the same way the back key does.
 */
package uk.co.beldanor.lib.registration.emailsent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_email_sent.*

import uk.co.beldanor.lib.R

/**
 * Private key shared by IntentBuilder.addEmail and initView, so the writer and the reader of the
 * extra always use the same name.
 */
private const val EXTRA_EMAIL = "email"

class EmailSentActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_sent)
        setSupportActionBar(toolbar)
        initView()
    }

    private fun initView() {
        textViewTitle.text = getString(R.string.email_sent_title, intent.getStringExtra(EXTRA_EMAIL))
        buttonBackToLogin.setOnClickListener { onBackPressed() }
    }

    class IntentBuilder(context: Context?) {
        private val intent: Intent = Intent(context, EmailSentActivity::class.java)

        fun addEmail(email: String): IntentBuilder {
            intent.putExtra(EXTRA_EMAIL, email)
            return this
        }

        /**
         * Returns the same Intent each time, so addEmail calls made after build still change it.
         */
        fun build(): Intent {
            return intent
        }
    }
}
