package org.priledor.store.query.impl;

import java.util.Set;

import org.priledor.store.query.TextSearch;

public class TextSearchImpl implements TextSearch {

    private final String text;

    /**
     * The two sets are taken in the callers' form; no caller fills them, and they do not change the
     * search.
     */
    public TextSearchImpl(Set<String> first, Set<String> second, String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
