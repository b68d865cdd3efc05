/*
 * Checked exception that carries only a detail message, passed straight to Exception.
 */
package uk.co.beldanor.lib.networking.http.exception;

public class HttpFailException extends Exception {

    public HttpFailException(String detailMessage) {
        super(detailMessage);
    }

}
