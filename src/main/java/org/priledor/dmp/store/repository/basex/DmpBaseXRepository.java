/*
 * Reads and writes stored items by sending XQuery text, built by the DmpDatabaseManager, to BaseX
 * through the CommandExecutor that a subclass supplies from getCommandExecutor. Single reads go
 * through execute, which opens an executor, runs one query and closes it. A save instead keeps one
 * executor open for all its deletes and writes, closes it, and only then optimizes the database
 * over a new one. Query and catalog output comes back as XML text and is parsed with XMLBeans into
 * results or a catalog.
 */
package org.priledor.dmp.store.repository.basex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.QNameSet;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.basex.core.cmd.XQuery;
import org.priledor.store.exceptions.InvalidCriteriaException;
import org.priledor.store.exceptions.ObjectNotFoundException;
import org.priledor.store.exceptions.StoreException;
import org.priledor.store.query.Result;
import org.priledor.store.query.SearchResult;
import org.priledor.store.query.impl.CriteriaImpl;
import org.priledor.store.repository.basex.CommandExecutor;
import org.priledor.store.xml.xmlbeans.catalog.CatalogDocument;
import org.priledor.store.xml.xmlbeans.catalog.CatalogType;
import org.priledor.store.xml.xmlbeans.result.ResultSetDocument;

/**
 * The plans, definitions and study units of one BaseX database, reached through the command
 * executors that a subclass gives.
 */
public abstract class DmpBaseXRepository {

    /**
     * Unqualified attribute names, matching the id and name attributes that the built queries
     * write on each Result element.
     */
    private static final QName ID = new QName("id");
    private static final QName NAME = new QName("name");

    private final DmpDatabaseManager manager;

    public DmpBaseXRepository(DmpDatabaseManager manager) {
        this.manager = manager;
    }

    public String getDatabaseName() {
        return manager.DB;
    }

    /**
     * The root of the database, which holds every other context.
     */
    public String getBaseContext() {
        return "";
    }

    public boolean contains(String id) {
        // The query returns the text true or false; any other output would parse as false.
        return Boolean.parseBoolean(execute(manager.buildContainsXQuery(id)));
    }

    /**
     * The stored item with this id (or urn), typed as its own root element type.
     */
    public XmlObject get(String id) throws ObjectNotFoundException {
        String result = execute(manager.buildGetXQuery(id));
        // A missing id shows as empty output, since the get query yields an empty sequence then.
        if (result.isEmpty())
            throw new ObjectNotFoundException(new StringBuilder("Item (").append(id).append(") does not exist.")
                    .toString());
        try {
            // selectChildren(QNameSet.ALL)[0] steps from the parsed document to its root element,
            // which XMLBeans types by the schema of that element.
            return XmlObject.Factory.parse(result).selectChildren(QNameSet.ALL)[0];
        } catch (XmlException e) {
            throw new RuntimeException(e);
        }
    }

    public Set<XmlObject> get(Set<String> ids) throws ObjectNotFoundException {
        Set<XmlObject> items = new HashSet<XmlObject>();
        // Any missing id stops the whole call with ObjectNotFoundException, so no partial set is
        // returned.
        for (String id : ids) {
            items.add(get(id));
        }
        return items;
    }

    /**
     * Deletes the deletions, then stores the additions and the updates in the context, each in place
     * of a stored item with its id.
     */
    public void save(String context, Set<XmlObject> additions, Set<XmlObject> updates, Set<XmlObject> deletions)
            throws StoreException {
        CommandExecutor executor = getCommandExecutor();
        try {
            for (XmlObject xml : deletions) {
                // Deletions run first, so an item that is both deleted and saved in one call ends
                // up stored.
                executeQuery(manager.buildDeleteXQuery(getId(xml)), executor);
            }
            // Additions and updates are written the same way: each save query first deletes any
            // item with the same id or urn, then adds the new document at context/encoded-id.xml.
            // For example, id "a b" in context "c" is stored at c/a%20b.xml.
            Set<XmlObject> items = new HashSet<XmlObject>(additions);
            items.addAll(updates);
            for (XmlObject xml : items) {
                executeQuery(manager.buildSaveXQuery(context, getId(xml),
                        xml.xmlText(new XmlOptions().setSaveOuter())), executor);
            }
        } catch (RuntimeException e) {
            // Command failures are unchecked; this turns them into the checked StoreException that
            // callers expect.
            throw new StoreException(e.getMessage(), e);
        } finally {
            executor.close();
        }
        // Runs only after a save that did not fail, and on its own executor because the save's
        // executor is already closed.
        optimizeDb();
    }

    public SearchResult query(String context, CriteriaImpl<?> criteria) throws InvalidCriteriaException {
        String result = execute(manager.buildQueryXQuery(context, criteria));
        List<Result> results = new ArrayList<Result>();
        try {
            XmlCursor cursor = ResultSetDocument.Factory.parse(result).getResultSet().newCursor();
            for (boolean found = cursor.toFirstChild(); found; found = cursor.toNextSibling()) {
                String id = cursor.getAttributeText(ID);
                String name = cursor.getAttributeText(NAME);
                // push and pop bring the cursor back to the Result element after it has stepped
                // into the XHTML p child, so toNextSibling moves on to the next Result.
                cursor.push();
                cursor.toFirstChild();
                results.add(new Result(id, name, cursor.xmlText()));
                cursor.pop();
            }
            cursor.dispose();
        } catch (XmlException e) {
            throw new RuntimeException(e);
        }
        // The query already capped the number of results at getMaxResults; the page size is only
        // passed along.
        return new SearchResult(results, criteria.getPageSize());
    }

    /**
     * An entry for each stored item.
     */
    public CatalogType getCatalog() {
        try {
            return CatalogDocument.Factory.parse(execute(manager.buildRawCatalogXQuery())).getCatalog();
        } catch (XmlException e) {
            throw new RuntimeException(e);
        }
    }

    protected String executeQuery(String query, CommandExecutor executor) {
        return executor.executeCommand(new XQuery(query));
    }

    protected abstract CommandExecutor getCommandExecutor();

    protected void optimizeDb() {
        execute(manager.buildOptimizeXQuery());
    }

    /**
     * Each single query gets its own executor, which is closed even when the query throws.
     */
    protected String execute(String query) {
        CommandExecutor executor = getCommandExecutor();
        try {
            return executeQuery(query, executor);
        } finally {
            executor.close();
        }
    }

    /**
     * Accepts a document as well as its root element: a cursor at the document start first moves
     * to the root element, where the id attribute is read.
     */
    private static String getId(XmlObject xml) {
        XmlCursor cursor = xml.newCursor();
        if (cursor.isStartdoc())
            cursor.toFirstChild();
        String id = cursor.getAttributeText(ID);
        cursor.dispose();
        return id;
    }
}
