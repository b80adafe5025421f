/*
 * Reads and writes lock records and the catalog in a BaseX database by running XQuery strings that
 * DmpSharedDatabaseManager builds, then parsing the returned text with XmlBeans. An XmlException
 * from parsing is rethrown as a RuntimeException. Sessions come from one SessionConfiguration,
 * which can be set once or is made with defaults on first use. addLock opens and closes the
 * database on a fresh executor of its own, while the other lock and catalog reads go through the
 * inherited execute method.
 */
package org.priledor.dmp.ws.repository;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.basex.core.cmd.Close;
import org.basex.core.cmd.Open;
import org.basex.core.cmd.XQuery;
import org.priledor.dmp.store.repository.basex.DmpBaseXRepository;
import org.priledor.store.repository.basex.CommandExecutor;
import org.priledor.store.repository.basex.impl.SessionCommandExecutor;
import org.priledor.store.repository.basex.impl.SessionConfiguration;
import org.priledor.store.xml.xmlbeans.catalog.CatalogDocument;
import org.priledor.store.xml.xmlbeans.lock.LockInformationType;
import org.priledor.store.xml.xmlbeans.result.ResultSetDocument;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DmpSharedBaseXRepository extends DmpBaseXRepository {
    protected Log logger = LogFactory.getLog(getClass());

    /**
     * Stays null until the setter runs or getSessionConfiguration first makes a default, and after
     * that it cannot be replaced by an unequal value.
     */
    private SessionConfiguration sessionConfiguration;

    /**
     * Kept with its subclass type, apart from the copy handed to super, so the lock and catalog
     * query builders can be called.
     */
    private final DmpSharedDatabaseManager manager;



    public DmpSharedBaseXRepository(DmpSharedDatabaseManager manager) {
        super(manager);
        this.manager = manager;
    }

    protected void optimizeDb() {
        // Runs the optimization in the background on its own session.
        new Thread(new Runnable() {
            public void run() {
                // The executor is created inside the thread and closed there, so the caller
                // returns before db:optimize has run.
                SessionCommandExecutor commandExecutor = new SessionCommandExecutor(getSessionConfiguration());
                commandExecutor.executeCommand(new XQuery("db:optimize('" + getDatabaseName() + "')"));
                commandExecutor.close();
            }
        }).start();
    }

    public LockInformationType getLock(String id) {

        try {
            String result = execute(manager.buildGetLockXQuery(id));

            // An empty string means no lock matched the id, so null is returned instead of trying
            // to parse empty text.
            if (result.isEmpty()) return null;

            return LockInformationType.Factory.parse(result);
        } catch (XmlException e) {
            logger.error(e);
            throw new RuntimeException(e);
        }
    }

    public void addLock(LockInformationType xml) {
        CommandExecutor executor = getCommandExecutor();
        try {
            // Open, query and Close all run on the same executor, so the add works against the
            // database named by getDatabaseName().
            executor.executeCommand(new Open(getDatabaseName()));
            executeQuery(manager.buildAddLockXQuery(xml), executor);
            executor.executeCommand(new Close());
        } finally {
            // The finally block closes the executor even when the query throws, though in that
            // case the Close command is not sent.
            executor.close();
        }
    }

    public void releaseLock(LockInformationType xml) {
        execute(manager.buildRemoveLockXQuery(xml));
    }

    public LockInformationType[] getAllLocks() {

        try {
            // Putting the locks into a HashSet loses the order that parseLocksResultSet keeps, so
            // the array order is not fixed.
            Set<LockInformationType> results = new HashSet<LockInformationType>();
            String result = execute(manager.buildGetLocksXQuery());
            results.addAll(parseLocksResultSet(ResultSetDocument.Factory.parse(result)));
            return results.toArray(new LockInformationType[] {});
        } catch (XmlException e) {
            throw new RuntimeException(e);
        }
    }

    public CatalogDocument getXmlCatalog() {
        try {
            String result = execute(manager.buildRawCatalogXQuery());
            return CatalogDocument.Factory.parse(result);
        } catch (XmlException e) {
            logger.error(e);
            throw new RuntimeException(e);
        }
    }

    public void setSessionConfiguration(SessionConfiguration sessionConfiguration) {
        // Setting the value again is allowed only when it equals the current one. The first call
        // accepts any value, null included.
        if (this.sessionConfiguration != null && !this.sessionConfiguration.equals(sessionConfiguration)) {
            throw new RuntimeException("Session Configuration cannot be reset.");
        }
        this.sessionConfiguration = sessionConfiguration;
    }

    /**
     * Each call builds a new executor that the caller must close.
     */
    protected synchronized CommandExecutor getCommandExecutor() {
        return new SessionCommandExecutor(getSessionConfiguration());
    }

    protected SessionConfiguration getSessionConfiguration() {
        if (sessionConfiguration == null) {
            logger.debug("Session Configuration not set;  default implementation will be used.");
            sessionConfiguration = new SessionConfiguration();
        }
        return sessionConfiguration;
    }

    protected Set<LockInformationType> parseLocksResultSet(ResultSetDocument result) throws XmlException {
        logger.debug("Parsing result set: ");
        logger.debug(result.xmlText(new XmlOptions().setSavePrettyPrint()));
        LinkedHashSet<LockInformationType> results = new LinkedHashSet<LockInformationType>();

        // The ResultSet element wraps every lock root, so only its element children are parsed.
        // Text nodes such as the newlines from the query are skipped.
        NodeList nodes = result.getResultSet().getDomNode().getChildNodes();
        for(int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                results.add(LockInformationType.Factory.parse(node));
            }
        }

        return results;
    }

}
