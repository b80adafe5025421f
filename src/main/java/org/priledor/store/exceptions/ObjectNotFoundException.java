/*
 * Thrown when no stored item has the requested id or urn.
 */
package org.priledor.store.exceptions;

public class ObjectNotFoundException extends StoreException {

    public ObjectNotFoundException(String message) {
        super(message);
    }
}
