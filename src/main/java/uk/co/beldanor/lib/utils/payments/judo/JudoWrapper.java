/*
 * Static helpers that configure the Judo payment library. init picks live or sandbox credentials
 * from string resources, sets the card options and logs an analytics event. getJudoOptions builds
 * options that tie the judo_id resource to the app's stored UUID as consumer reference.
 */
package uk.co.beldanor.lib.utils.payments.judo;

import android.content.Context;

import com.judopay.Judo;
import com.judopay.JudoOptions;
import com.judopay.model.Consumer;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.utils.Analytics;

public final class JudoWrapper {

    /**
     * The constructor throws, so the class cannot be instantiated, even by reflection.
     */
    private JudoWrapper() {
        throw new AssertionError("Initializing utility class.");
    }

    public static void init(Context context) {

        // Boolean.valueOf yields true only for the text "true" in any case, so any other resource
        // value selects the live credentials.
        boolean sandbox = Boolean.valueOf(context.getString(R.string.judo_sandbox_enable));
        // Environment: 0 = live, 1 = sandbox
        if (!sandbox) {
            Judo.setup(context.getString(R.string.judo_token), context.getString(R.string.judo_secret), 0);
        } else {
            Judo.setup(context.getString(R.string.judo_token_sandbox), context.getString(R.string.judo_secret_sandbox), 1);
        }

        // Amex starts enabled and is switched off only when the payments_allow_amex resource, read
        // through the app instance rather than the context, does not read "true".
        Judo.setAmexEnabled(true);
        if (!Boolean.valueOf(AmberApp.getInstance().getString(R.string.payments_allow_amex))) {
            Judo.setAmexEnabled(false);
        }
        Judo.setAvsEnabled(true);

        Analytics.logEvent("STARTED_ADDING_CARD");
    }

    public static JudoOptions getJudoOptions(Context context) {
        // The UUID from app settings is wrapped in a Consumer, and that consumer's reference goes
        // into the options.
        final String uuid = AmberApp.getSettings().obtainUuid();
        Consumer consumer = new Consumer(uuid);

        return new JudoOptions.Builder()
                .setJudoId(context.getString(R.string.judo_id))
                .setConsumerRef(consumer.getYourConsumerReference())
                .build();
    }
}
