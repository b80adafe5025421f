/*
 * Thrown when search criteria ask for a kind of item the store does not hold.
 */
package org.priledor.store.exceptions;

public class InvalidCriteriaException extends StoreException {

    public InvalidCriteriaException(String message) {
        super(message);
    }
}
