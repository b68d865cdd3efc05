/*
 * Checked exception that stores one message twice, as the Exception message and in the cause
 * field.
 */
package uk.co.beldanor.lib.utils.exceptions.judo;

public class JudoDeclinedException extends Exception {

    String cause;

    public JudoDeclinedException(String error) {
        super(error);
        this.cause = error;
    }

}
