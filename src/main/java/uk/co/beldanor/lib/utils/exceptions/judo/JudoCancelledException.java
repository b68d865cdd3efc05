/*
 * Checked exception whose message is also kept in a package-visible cause string.
 */
package uk.co.beldanor.lib.utils.exceptions.judo;

public class JudoCancelledException extends Exception {

    String cause;

    public JudoCancelledException(String error) {
        super(error);
        this.cause = error;
    }

}
