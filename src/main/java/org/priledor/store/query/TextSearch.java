package org.priledor.store.query;

/**
 * The words that a full-text search looks for.
 */
public interface TextSearch {

    String getText();
}
