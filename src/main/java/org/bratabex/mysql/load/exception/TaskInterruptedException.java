/*
 * Unchecked exception with no message or cause; the fixed serialVersionUID keeps its serialized
 * form stable across recompiles.
 */
package org.bratabex.mysql.load.exception;

public class TaskInterruptedException extends RuntimeException {
    private static final long serialVersionUID = -7969252581282843767L;

    public TaskInterruptedException() {
        super();
    }
}
