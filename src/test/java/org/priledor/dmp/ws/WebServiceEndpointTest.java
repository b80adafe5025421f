/*
 * Drives the SOAP operations of the "ws" servlet through a MockWebServiceClient, writing each
 * request payload as a string in one of two namespace sets: STORE for locks, users, the catalog
 * and existence checks, and DMP for commits, gets and searches. send posts a payload, requires
 * that no SOAP fault came back, and parses the reply into an XmlObject that each test casts to the
 * response document it expects. Tests first commit items, then read, search, lock, update or
 * delete them. All tests share one running server and database, so each uses its own ws- ids, and
 * assertSessionsClosed polls the BaseX server to check that the operations left no sessions open.
 */
package org.priledor.dmp.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.priledor.dmp.TestApplication.definition;
import static org.priledor.dmp.TestApplication.plan;
import static org.priledor.dmp.TestApplication.study;
import static org.springframework.ws.test.server.RequestCreators.withPayload;
import static org.springframework.ws.test.server.ResponseMatchers.noFault;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerFactory;

import org.apache.xmlbeans.XmlObject;
import org.basex.core.cmd.ShowSessions;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.priledor.dmp.TestApplication;
import org.priledor.dmp.xml.xmlbeans.services.CommitChangesResponseType;
import org.priledor.dmp.xml.xmlbeans.services.GetDefinitionsResponseDocument;
import org.priledor.dmp.xml.xmlbeans.services.GetItemsResponseType;
import org.priledor.dmp.xml.xmlbeans.services.GetPlansResponseDocument;
import org.priledor.dmp.xml.xmlbeans.services.GetPlansResponseType;
import org.priledor.dmp.xml.xmlbeans.services.GetStudiesResponseDocument;
import org.priledor.dmp.xml.xmlbeans.services.CommitChangesResponseDocument;
import org.priledor.dmp.xml.xmlbeans.services.GetItemsResponseDocument;
import org.priledor.store.repository.basex.CommandExecutor;
import org.priledor.store.repository.basex.impl.SessionCommandExecutor;
import org.priledor.store.repository.basex.impl.SessionConfiguration;
import org.priledor.store.xml.xmlbeans.catalog.CatalogType;
import org.priledor.store.xml.xmlbeans.result.ResultType;
import org.priledor.store.xml.xmlbeans.services.GetCatalogResponseDocument;
import org.priledor.store.xml.xmlbeans.services.ItemsExistResponseDocument;
import org.priledor.store.xml.xmlbeans.services.LockResponseDocument;
import org.priledor.store.xml.xmlbeans.services.LockResponseType;
import org.priledor.store.xml.xmlbeans.services.LockValidityType;
import org.priledor.store.xml.xmlbeans.services.ReleaseLockResponseDocument;
import org.priledor.store.xml.xmlbeans.services.VerifyLocksResponseDocument;
import org.priledor.store.xml.xmlbeans.services.VerifyUserResponseDocument;
import org.priledor.store.xml.xmlbeans.services.ViewLockResponseDocument;
import org.priledor.store.xml.xmlbeans.services.ViewLocksResponseDocument;
import org.priledor.store.xml.xmlbeans.lock.LockInformationType;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.test.server.MockWebServiceClient;
import org.springframework.xml.transform.StringResult;
import org.springframework.xml.transform.StringSource;

/**
 * Each SOAP operation through the ws servlet's own context, over the root context and the BaseX server.
 */
public class WebServiceEndpointTest {

    /**
     * Default namespace for the store operations; the u and l prefixes mark the user and lock
     * children written by user() and lockInformation().
     */
    private static final String STORE = "xmlns='http://priledor.org/store/services' xmlns:u='http://priledor.org/store/user'"
            + " xmlns:l='http://priledor.org/store/lock'";
    /**
     * Default namespace for the plan operations, with c for the core identifiers in RefersTo and u
     * for users.
     */
    private static final String DMP = "xmlns='http://priledor.org/dmp/services' xmlns:c='http://priledor.org/ws/core'"
            + " xmlns:u='http://priledor.org/store/user'";

    /**
     * Built from the ws servlet in start, after the application is up; null until then.
     */
    private static MockWebServiceClient client;

    @BeforeClass
    public static void start() {
        TestApplication.start();
        client = MockWebServiceClient.createClient(TestApplication.servlet("ws"));
    }

    @AfterClass
    public static void stop() {
        TestApplication.stop();
    }

    private static XmlObject send(String payload) throws Exception {
        // A one-slot array lets the lambda, which can only capture effectively final locals, hand
        // the response message out of the matcher.
        final WebServiceMessage[] response = new WebServiceMessage[1];
        // noFault makes any SOAP fault fail the test here, before the payload is read, so failures
        // reported inside a response are the only failures the tests see.
        client.sendRequest(withPayload(new StringSource(payload))).andExpect(noFault())
                .andExpect((request, message) -> response[0] = message);
        StringResult result = new StringResult();
        // An identity transformer copies the payload Source into a string so XmlBeans can parse it
        // into the typed response document.
        TransformerFactory.newInstance().newTransformer().transform(response[0].getPayloadSource(), result);
        return XmlObject.Factory.parse(result.toString());
    }

    /**
     * Returns only the inner elements; callers wrap them in a User element.
     */
    private static String user(String id) {
        return "<u:Id>" + id + "</u:Id><u:Location>here</u:Location>";
    }

    /**
     * A lock record for the given item and user with a fixed timestamp; it serves both to verify
     * and to release, so a record for a user who does not hold the lock acts as the invalid case.
     */
    private static String lockInformation(String item, String user) {
        return "<LockInformation><l:ObjectURN>" + item + "</l:ObjectURN><l:User>" + user(user)
                + "</l:User><l:Timestamp>2026-01-01T00:00:00Z</l:Timestamp></LockInformation>";
    }

    /**
     * The tests read Granted, AlreadyLocked or Failure from the returned response.
     */
    private static LockResponseType lock(String item, String user) throws Exception {
        return ((LockResponseDocument) send("<LockRequest " + STORE + "><ItemID>" + item + "</ItemID><User>"
                + user(user) + "</User></LockRequest>")).getLockResponse();
    }

    /**
     * changes is raw XML placed after ContextId: an Additions, Updates or Deletion element.
     */
    private static CommitChangesResponseType commit(String context, String user, String changes) throws Exception {
        return ((CommitChangesResponseDocument) send("<CommitChangesRequest " + DMP + "><User>" + user(user)
                + "</User><ContextId>" + context + "</ContextId>" + changes + "</CommitChangesRequest>"))
                .getCommitChangesResponse();
    }

    /**
     * The type attribute comes from the prefix: "urn:ws:study" gives type='urn', "ws-plan" gives
     * type='id'.
     */
    private static String identifiers(String... ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            sb.append("<Identifier type='").append(id.startsWith("urn") ? "urn" : "id").append("'>").append(id)
                    .append("</Identifier>");
        }
        return sb.toString();
    }

    /**
     * Waits for the optimize of the last save to end; then only the session that asks is open.
     */
    private static void assertSessionsClosed() throws Exception {
        // Starting from "" enters the loop; it polls up to 30 times 100 ms apart, about 3 seconds,
        // until the ShowSessions output starts with "1 ", meaning only the polling session is
        // open.
        String sessions = "";
        for (int i = 0; i < 30 && !sessions.startsWith("1 "); i++) {
            Thread.sleep(100);
            CommandExecutor executor = new SessionCommandExecutor(new SessionConfiguration());
            sessions = executor.executeCommand(new ShowSessions());
            // Each poll opens its own session, so closing it at once keeps the checker's sessions
            // from adding to the next count.
            executor.close();
        }
        // The output is the failure message, so the open sessions are shown when the wait runs
        // out.
        assertTrue(sessions, sessions.startsWith("1 "));
    }

    /**
     * Keeps the results in response order so the caller can compare the list with a fixed string.
     */
    private static List<String> ids(List<ResultType> results) {
        List<String> ids = new ArrayList<String>();
        for (ResultType result : results) {
            ids.add(result.getId());
        }
        return ids;
    }

    @Test
    public void commitChangesAddsItemsThatTheGetOperationsReturn() throws Exception {
        // One commit adds a definition, a plan that refers to it through topic t1, and a study;
        // the response lists the stored plan with a version date set.
        CommitChangesResponseType added = commit("plans", "ann", "<Additions>" + definition("ws-def", "Soil definition", "t1")
                + plan("ws-plan", "Soil plan", "ws-def", "t1") + study("ws-study", "urn:ws:study") + "</Additions>");
        assertFalse(added.isSetFailure());
        assertEquals("ws-plan", added.getReport2List().get(0).getId());
        assertTrue(added.getReport2List().get(0).isSetVersionDate());

        // One GetItems request returns each kind in its own list: the definition under Report, the
        // plan under Report2 and the study under StudyUnit.
        GetItemsResponseType items = ((GetItemsResponseDocument) send("<GetItemsRequest " + DMP + ">"
                + identifiers("ws-def", "ws-plan", "urn:ws:study") + "</GetItemsRequest>")).getGetItemsResponse();
        assertEquals("ws-def", items.getReportList().get(0).getId());
        assertEquals("ws-plan", items.getReport2List().get(0).getId());
        assertEquals("ws-study", items.getStudyUnitList().get(0).getId());

        assertEquals("Soil plan", ((GetPlansResponseDocument) send("<GetPlansRequest " + DMP + ">"
                + identifiers("ws-plan") + "</GetPlansRequest>")).getGetPlansResponse().getReportList().get(0).getName());
        assertEquals("Soil definition", ((GetDefinitionsResponseDocument) send("<GetDefinitionsRequest " + DMP + ">"
                + identifiers("ws-def") + "</GetDefinitionsRequest>")).getGetDefinitionsResponse().getReportList()
                .get(0).getName());
        // GetStudies is asked with the study's plain id and answers with the study's URN.
        assertEquals("urn:ws:study", ((GetStudiesResponseDocument) send("<GetStudiesRequest " + DMP + ">"
                + identifiers("ws-study") + "</GetStudiesRequest>")).getGetStudiesResponse().getStudyUnitList()
                .get(0).getUrn());

        // Catalog and existence checks use the store namespace; the session check at the end waits
        // for the work started by the commit to finish.
        CatalogType catalog = ((GetCatalogResponseDocument) send("<GetCatalogRequest " + STORE + "/>"))
                .getGetCatalogResponse().getCatalog();
        assertTrue(catalog.xmlText().contains("Soil plan"));
        assertTrue(((ItemsExistResponseDocument) send("<ItemsExistRequest " + STORE + "><ItemID>ws-plan</ItemID>"
                + "</ItemsExistRequest>")).getItemsExistResponse().getItemIdArray(0).getExists());
        assertSessionsClosed();
    }

    @Test
    public void anUnknownIdentifierIsAFailure() throws Exception {
        // An unknown id comes back as a Failure inside the response, never as a SOAP fault, since
        // send already requires noFault.
        assertTrue(((GetItemsResponseDocument) send("<GetItemsRequest " + DMP + ">" + identifiers("ws-none")
                + "</GetItemsRequest>")).getGetItemsResponse().getFailure().contains("ws-none"));
        assertTrue(((GetPlansResponseDocument) send("<GetPlansRequest " + DMP + ">" + identifiers("ws-none")
                + "</GetPlansRequest>")).getGetPlansResponse().isSetFailure());
        assertFalse(((ItemsExistResponseDocument) send("<ItemsExistRequest " + STORE + "><ItemID>ws-none</ItemID>"
                + "</ItemsExistRequest>")).getItemsExistResponse().getItemIdArray(0).getExists());
    }

    @Test
    public void textSearchesFindPlansByRefersToAndDefinitions() throws Exception {
        // The definition and the plan are committed to different contexts; the plan refers to the
        // definition, and both contain "tundra".
        commit("definitions", "ann", "<Additions>" + definition("ws-search-def", "Tundra definition", "t1") + "</Additions>");
        commit("plans", "ann", "<Additions>" + plan("ws-search-plan", "Tundra plan", "ws-search-def", "t1")
                + "</Additions>");
        String search = "<Search><TextSearch><SearchString>tundra</SearchString></TextSearch>";
        // A plan text search filtered by RefersTo the definition id; the result's detail carries
        // the plan's answer text for topic t1.
        GetPlansResponseType plans = ((GetPlansResponseDocument) send("<GetPlansRequest " + DMP + ">" + search
                + "<RefersTo><c:Identifier>ws-search-def</c:Identifier></RefersTo></Search></GetPlansRequest>"))
                .getGetPlansResponse();
        assertEquals("ws-search-plan", plans.getSearchResult().getResultArray(0).getId());
        assertTrue(plans.getSearchResult().getResultArray(0).getDetail().xmlText().contains("answer to t1"));
        // The same text with RefersTo an id that no plan refers to yields zero results.
        assertEquals(0, ((GetPlansResponseDocument) send("<GetPlansRequest " + DMP + ">" + search + "<RefersTo>"
                + "<c:Identifier>ws-other-def</c:Identifier></RefersTo></Search></GetPlansRequest>")).getGetPlansResponse()
                .getSearchResult().sizeOfResultArray());
        // A definition search with no RefersTo finds only the tundra definition; the list's
        // toString form is compared.
        assertEquals("[ws-search-def]", ids(((GetDefinitionsResponseDocument) send("<GetDefinitionsRequest " + DMP
                + ">" + search + "</Search></GetDefinitionsRequest>")).getGetDefinitionsResponse().getSearchResult()
                .getResultList()).toString());
    }

    @Test
    public void locksAreGrantedViewedVerifiedAndReleasedByTheirUser() throws Exception {
        commit("plans", "ann", "<Additions>" + plan("ws-locked", "Locked plan", "ws-def") + "</Additions>");
        // Success is read as an element being present rather than a boolean value.
        assertTrue(((VerifyUserResponseDocument) send("<VerifyUserRequest " + STORE + "><User>" + user("ann")
                + "</User></VerifyUserRequest>")).getVerifyUserResponse().getSuccess() != null);

        // ann's first lock is granted and a second request by ann is granted again, bob gets
        // AlreadyLocked naming ann, and locking an unknown id fails with a message naming it.
        assertEquals("ann", lock("ws-locked", "ann").getGranted().getUser().getId());
        assertTrue(lock("ws-locked", "ann").isSetGranted());
        assertEquals("ann", lock("ws-locked", "bob").getAlreadyLocked().getUser().getId());
        assertTrue(lock("ws-none", "ann").getFailure().contains("ws-none"));

        assertEquals("ann", ((ViewLockResponseDocument) send("<ViewLockRequest " + STORE + "><ItemID>ws-locked</ItemID>"
                + "</ViewLockRequest>")).getViewLockResponse().getLockInformation().getUser().getId());
        boolean listed = false;
        for (LockInformationType lock : ((ViewLocksResponseDocument) send("<ViewLocksRequest " + STORE + "/>"))
                .getViewLocksResponse().getLockInformationList()) {
            listed |= lock.getObjectURN().equals("ws-locked");
        }
        assertTrue(listed);
        // Validity entries follow request order: ann's record is valid, bob's is not.
        List<LockValidityType> validity = ((VerifyLocksResponseDocument) send("<VerifyLocksRequest " + STORE + ">"
                + lockInformation("ws-locked", "ann") + lockInformation("ws-locked", "bob") + "</VerifyLocksRequest>"))
                .getVerifyLocksResponse().getLockValidityList();
        assertTrue(validity.get(0).getValid());
        assertFalse(validity.get(1).getValid());

        // Releasing with bob's record still answers Success, yet the lock stays with ann, as the
        // next lock by bob shows.
        String release = "<ReleaseLockRequest " + STORE + ">" + lockInformation("ws-locked", "bob") + "</ReleaseLockRequest>";
        assertTrue(((ReleaseLockResponseDocument) send(release)).getReleaseLockResponse().getSuccess() != null);
        assertTrue(lock("ws-locked", "bob").isSetAlreadyLocked());
        // Releasing with ann's record frees the item, so ViewLock then answers with a Failure.
        send(release.replace("bob", "ann"));
        assertTrue(((ViewLockResponseDocument) send("<ViewLockRequest " + STORE + "><ItemID>ws-locked</ItemID>"
                + "</ViewLockRequest>")).getViewLockResponse().isSetFailure());
        // Checked here so sessions opened by the lock operations are counted before the next
        // commit starts.
        assertSessionsClosed();

        // An id with braces and an ampersand, escaped as &amp; in the payload, is committed,
        // locked and viewed; ViewLock returns the unescaped id, so these characters reach the lock
        // store intact.
        commit("plans", "ann", "<Additions>" + plan("ws-{1}&amp;2", "Braced plan", "ws-def") + "</Additions>");
        lock("ws-{1}&amp;2", "ann");
        assertEquals("ws-{1}&2", ((ViewLockResponseDocument) send("<ViewLockRequest " + STORE + "><ItemID>ws-{1}&amp;2"
                + "</ItemID></ViewLockRequest>")).getViewLockResponse().getLockInformation().getObjectURN());
    }

    @Test
    public void commitChangesUpdatesAndDeletesOnlyUnderTheUsersLock() throws Exception {
        // Without a lock, Updates fail with "not locked", and adding an id that is already stored
        // also fails.
        commit("plans", "ann", "<Additions>" + plan("ws-changed", "Old name", "ws-def") + "</Additions>");
        String update = "<Updates>" + plan("ws-changed", "New name", "ws-def") + "</Updates>";
        assertTrue(commit("plans", "ann", update).getFailure().contains("not locked"));
        assertTrue(commit("plans", "ann", "<Additions>" + plan("ws-changed", "Other", "ws-def") + "</Additions>")
                .getFailure().contains("alread exists"));

        // Once ann holds the lock, bob's update fails, ann's update returns the new name, and
        // ann's Deletion removes the item.
        lock("ws-changed", "ann");
        assertTrue(commit("plans", "bob", update).isSetFailure());
        assertEquals("New name", commit("plans", "ann", update).getReport2List().get(0).getName());
        assertFalse(commit("plans", "ann", "<Deletion>ws-changed</Deletion>").isSetFailure());
        assertFalse(((ItemsExistResponseDocument) send("<ItemsExistRequest " + STORE + "><ItemID>ws-changed</ItemID>"
                + "</ItemsExistRequest>")).getItemsExistResponse().getItemIdArray(0).getExists());
    }
}
