package org.priledor.store.query;

/**
 * One item found by a search: its identifier, its name and an XHTML fragment that describes it.
 */
public class Result {

    private final String identifier;
    private final String name;
    private final String detail;

    public Result(String identifier, String name, String detail) {
        this.identifier = identifier;
        this.name = name;
        this.detail = detail;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getDetail() {
        return detail;
    }
}
