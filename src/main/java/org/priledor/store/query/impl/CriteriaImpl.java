package org.priledor.store.query.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.priledor.store.query.TextSearch;

/**
 * What a search looks for: the kind of item (its bean class), the words, and reference sets of which
 * a found item refers to at least one identifier each.
 */
public class CriteriaImpl<B> {

    private final Class<B> beanClass;
    private final int pageSize;
    private final int maxResults;
    private final TextSearch textSearch;
    private final List<Set<String>> references = new ArrayList<Set<String>>();

    public CriteriaImpl(Class<B> beanClass, int pageSize, int maxResults, TextSearch textSearch) {
        this.beanClass = beanClass;
        this.pageSize = pageSize;
        this.maxResults = maxResults;
        this.textSearch = textSearch;
    }

    public void addReference(Set<String> identifiers) {
        references.add(identifiers);
    }

    /**
     * Whether the search also covers the contexts below the one it is given.
     */
    public boolean searchChildContexts() {
        return false;
    }

    public Class<B> getBeanClass() {
        return beanClass;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public TextSearch getTextSearch() {
        return textSearch;
    }

    public List<Set<String>> getReferences() {
        return references;
    }
}
