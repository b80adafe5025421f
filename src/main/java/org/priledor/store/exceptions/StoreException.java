/*
 * The checked base of the store's exceptions; the two-argument form keeps the underlying failure
 * as its cause.
 */
package org.priledor.store.exceptions;

public class StoreException extends Exception {

    public StoreException(String message) {
        super(message);
    }

    public StoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
