/*
 * Builds the XQuery strings used to add, find, delete and list lock records, which are stored as
 * documents under the "locks" path of the configured database. Each caller value goes through
 * escapeLiteral before it is placed inside single quotes.
 */
package org.priledor.dmp.ws.repository;

import org.apache.xmlbeans.XmlOptions;
import org.priledor.dmp.store.repository.basex.DmpDatabaseManager;
import org.priledor.dmp.ws.DmpSharedBaseXConfiguration;
import org.priledor.store.xml.xmlbeans.lock.LockInformationType;

public class DmpSharedDatabaseManager extends DmpDatabaseManager {
    /**
     * The database path that addLock writes to and that all three lock queries read from.
     */
    protected final String LOCKS = "locks";

    public DmpSharedDatabaseManager(DmpSharedBaseXConfiguration config) {
        super(config.getDb());
    }

    public String buildAddLockXQuery(LockInformationType xml) {
        StringBuilder sb = new StringBuilder();

        sb.append("db:add('" + DB + "'");

        // setSaveOuter keeps the lock's root element, so each stored document has a single lock
        // root. The XML is parsed from a string literal, so its text is never evaluated as XQuery.
        sb.append(",parse-xml('" + escapeLiteral(xml.xmlText(new XmlOptions().setSaveOuter())) + "')");

        sb.append(",'" + LOCKS + "'");
        sb.append(")");

        return sb.toString();
    }

    public String buildGetLockXQuery(String id) {
        StringBuilder sb = new StringBuilder();

        sb.append("declare namespace lock = \"http://priledor.org/store/lock\";\n");
        // This returns every lock root whose lock:ObjectURN child equals the id, so a result can
        // hold more than one lock element.
        sb.append("db:open('" + DB + "','" + LOCKS + "')/*[lock:ObjectURN='" + escapeLiteral(id) + "']");

        return sb.toString();
    }

    public String buildRemoveLockXQuery(LockInformationType xml) {

        StringBuilder sb = new StringBuilder();

        sb.append("declare namespace lock = \"http://priledor.org/store/lock\";\n" );
        // Deletes every stored lock root whose ObjectURN matches, so duplicate locks on one URN
        // are all removed at once.
        sb.append("delete node db:open('" + DB + "','" + LOCKS + "')/*[lock:ObjectURN='" + escapeLiteral(xml.getObjectURN()) + "']");

        return sb.toString();
    }

    public String buildGetLocksXQuery() {

        StringBuilder sb = new StringBuilder();

        sb.append("let $results:= db:open('" + DB + "','" + LOCKS + "')/*\n");
        sb.append("return\n");
        // Wraps every lock root in a ResultSet element in the result namespace. With no locks
        // stored, the result is an empty ResultSet, which parses to an empty array.
        sb.append("<ResultSet xmlns=\"http://priledor.org/store/result\">\n");
        sb.append("{for $result in $results return $result}\n");
        sb.append("</ResultSet>\n");

        return sb.toString();
    }
}
