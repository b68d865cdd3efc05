// Stand-in for the Judo card-payment service (billing), which is not served: the setup and
// switches JudoWrapper calls. As a billing stand-in it declines by default: RegisterCardFragment
// answers with the outcome held here, and only test code may change it, through the
// package-private setOutcome (a test helper in package com.judopay calls it).
package com.judopay;

import android.app.Activity;

public class Judo {

    /** Result codes the registration reports to the host activity under request code 100. */
    static final int RESULT_SUCCESS = Activity.RESULT_OK;
    static final int RESULT_ERROR = Activity.RESULT_FIRST_USER;
    static final int RESULT_DECLINED = Activity.RESULT_FIRST_USER + 1;
    static final int RESULT_CONNECTION_ERROR = 5;

    private static String apiToken;
    private static String apiSecret;
    private static int environment;
    private static boolean amexEnabled = true;
    private static boolean avsEnabled;

    private static int outcome = RESULT_DECLINED;

    private Judo() {
    }

    /** Environment: 0 = live, 1 = sandbox. */
    public static void setup(String apiToken, String apiSecret, int environment) {
        Judo.apiToken = apiToken;
        Judo.apiSecret = apiSecret;
        Judo.environment = environment;
    }

    public static void setAmexEnabled(boolean enabled) {
        amexEnabled = enabled;
    }

    public static void setAvsEnabled(boolean enabled) {
        avsEnabled = enabled;
    }

    static boolean isAmexEnabled() {
        return amexEnabled;
    }

    static boolean isAvsEnabled() {
        return avsEnabled;
    }

    /**
     * Test hook, for test code only: the result code later registrations answer with
     * (RESULT_SUCCESS, RESULT_DECLINED, RESULT_ERROR or RESULT_CONNECTION_ERROR). It stays set
     * for the process, so a test puts RESULT_DECLINED back when it is done.
     */
    static void setOutcome(int resultCode) {
        outcome = resultCode;
    }

    static int getOutcome() {
        return outcome;
    }
}
