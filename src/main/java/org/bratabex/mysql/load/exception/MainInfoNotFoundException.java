/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package org.bratabex.mysql.load.exception;

public class MainInfoNotFoundException extends RuntimeException {

    public MainInfoNotFoundException(String message) {
        super(message);
    }
}
