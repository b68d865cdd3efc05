package com.judopay;

/**
 * Test-side switch of the card-payment stand-in's outcome, which declines unless a test says
 * otherwise; a test that approves puts the decline back when it is done.
 */
public final class JudoOutcomes {

    private JudoOutcomes() {
    }

    public static void approve() {
        Judo.setOutcome(Judo.RESULT_SUCCESS);
    }

    public static void decline() {
        Judo.setOutcome(Judo.RESULT_DECLINED);
    }
}
