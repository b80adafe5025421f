package org.priledor.store.query;

import java.util.List;

/**
 * The items a search found, in order, and how many of them make one page.
 */
public class SearchResult {

    private final List<Result> results;
    private final int pageSize;

    public SearchResult(List<Result> results, int pageSize) {
        this.results = results;
        this.pageSize = pageSize;
    }

    public List<Result> getResults() {
        return results;
    }

    public int getPageSize() {
        return pageSize;
    }
}
