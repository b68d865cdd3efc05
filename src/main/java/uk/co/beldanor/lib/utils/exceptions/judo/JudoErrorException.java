/*
 * Checked exception whose single message also fills the package-visible cause string.
 */
package uk.co.beldanor.lib.utils.exceptions.judo;

public class JudoErrorException extends Exception {

    String cause;

    public JudoErrorException(String error) {
        super(error);
        this.cause = error;
    }

}
