package org.priledor.dmp.store.repository.basex;

import java.util.Set;

import org.priledor.beans.IdentifiableBean;
import org.priledor.dmp.beans.DataManagementPlanBean;
import org.priledor.dmp.beans.definitions.DataManagementPlanDefinitionBean;
import org.priledor.store.exceptions.InvalidCriteriaException;
import org.priledor.store.query.impl.CriteriaImpl;

/**
 * Builds the XQuery that reads and writes the items of one BaseX database. An item is a plan, a
 * definition or a study unit, stored as a document of its own at the path of its context, and found
 * by its id (a study unit by its urn too) anywhere in the database.
 */
public class DmpDatabaseManager {

    /**
     * The name of the database.
     */
    protected final String DB;

    private static final String NAMESPACES = "declare namespace rep = \"http://priledor.org/xml/report\";\n"
            + "declare namespace def = \"http://priledor.org/xml/report/definition\";\n"
            + "declare namespace ddi = \"ddi:studyunit:3_1\";\n";

    private static final String ITEMS = "(rep:Report | def:Report | ddi:StudyUnit)";

    public DmpDatabaseManager(String db) {
        this.DB = db;
    }

    public String buildContainsXQuery(String id) {
        return "exists(" + buildItemPath(id) + ")";
    }

    public String buildGetXQuery(String id) {
        return "(" + buildItemPath(id) + ")[1]";
    }

    public String buildDeleteXQuery(String id) {
        return "for $item in " + buildItemPath(id) + "\nreturn db:delete(" + literal(DB)
                + ", substring-after(document-uri(root($item)), '/'))";
    }

    /**
     * Adds the item to the context, in place of a stored item with the same id.
     */
    public String buildSaveXQuery(String context, String id, String xml) {
        return "(" + buildDeleteXQuery(id) + ",\ndb:add(" + literal(DB) + ", parse-xml(" + literal(xml)
                + "), concat(" + literal(context) + ", '/', encode-for-uri(" + literal(id) + "), '.xml')))";
    }

    /**
     * The items of the criteria's kind in the context (and the contexts below it when the criteria
     * says so) that hold all the words and refer to an id of each reference set, as Result elements
     * in a ResultSet.
     */
    public String buildQueryXQuery(String context, CriteriaImpl<?> criteria) throws InvalidCriteriaException {
        StringBuilder sb = new StringBuilder(NAMESPACES);
        sb.append("<ResultSet xmlns=\"http://priledor.org/store/result\">{\n");
        sb.append("(for $item in db:open(" + literal(DB) + ", " + literal(context) + ")/" + kind(criteria.getBeanClass()) + "\n");
        sb.append("where $item contains text " + literal(criteria.getTextSearch().getText()) + " all words\n");
        if (!criteria.searchChildContexts())
            sb.append("and replace(substring-after(document-uri(root($item)), '/'), '/?[^/]*$', '') = " + literal(context) + "\n");
        for (Set<String> references : criteria.getReferences()) {
            sb.append("and $item/descendant::*/@id = (");
            String separator = "";
            for (String reference : references) {
                sb.append(separator).append(literal(reference));
                separator = ", ";
            }
            sb.append(")\n");
        }
        sb.append("return <Result id=\"{$item/@id}\" name=\"{$item/*:Name}\">");
        sb.append("<p xmlns=\"http://www.w3.org/1999/xhtml\">{substring(normalize-space(string-join($item//text(), ' ')), 1, 200)}</p></Result>\n");
        sb.append(")[position() <= " + criteria.getMaxResults() + "]\n}</ResultSet>");
        return sb.toString();
    }

    public String buildRawCatalogXQuery() {
        return NAMESPACES + "<Catalog xmlns=\"http://priledor.org/store/catalog\">{\n" + "for $item in db:open("
                + literal(DB) + ")/" + ITEMS + "\nreturn <Item id=\"{$item/@id}\" name=\"{$item/*:Name}\"/>\n}</Catalog>";
    }

    public String buildOptimizeXQuery() {
        return "db:optimize(" + literal(DB) + ")";
    }

    private String buildItemPath(String id) {
        return "db:open(" + literal(DB) + ")/*[@id = " + literal(id) + " or @urn = " + literal(id) + "]";
    }

    private static String kind(Class<?> beanClass) throws InvalidCriteriaException {
        if (beanClass == DataManagementPlanBean.class)
            return "rep:Report";
        if (beanClass == DataManagementPlanDefinitionBean.class)
            return "def:Report";
        if (beanClass == IdentifiableBean.class)
            return ITEMS;
        throw new InvalidCriteriaException("No stored item is of the kind " + beanClass.getName());
    }

    /**
     * The value as a single-quoted XQuery string literal.
     */
    private static String literal(String value) {
        return "'" + escapeLiteral(value) + "'";
    }

    // Escapes ampersands and doubles apostrophes so the value stays inside a single-quoted XQuery
    // string literal.
    protected static String escapeLiteral(String value) {
        // A null value becomes the text "null" instead of throwing. For example, a'b&c becomes a''b&amp;c.
        return String.valueOf(value).replace("&", "&amp;").replace("'", "''");
    }
}
