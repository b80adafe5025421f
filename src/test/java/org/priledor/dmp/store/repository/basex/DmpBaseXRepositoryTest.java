/*
 * Exercises the shared BaseX repository bean taken from the application that TestApplication
 * starts. Items are saved as parsed XML under a context path, then read back by id or URN,
 * searched with text criteria, and checked across a stop and start of the application. The static
 * repository field is set before all tests and set again inside the restart test, so later tests
 * use the bean of the new application. Every test uses its own id prefix (repo-, query-, life-)
 * and its own search words, so items left by one test do not turn up in another's results.
 */
package org.priledor.dmp.store.repository.basex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.priledor.dmp.TestApplication.definition;
import static org.priledor.dmp.TestApplication.parse;
import static org.priledor.dmp.TestApplication.plan;
import static org.priledor.dmp.TestApplication.study;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.xmlbeans.XmlObject;
import org.ddialliance.ddi_3_1.xml.xmlbeans.studyunit.StudyUnitType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.priledor.beans.IdentifiableBean;
import org.priledor.dmp.TestApplication;
import org.priledor.dmp.beans.DataManagementPlanBean;
import org.priledor.dmp.ws.query.TextSearchCriteria;
import org.priledor.dmp.ws.repository.DmpSharedBaseXRepository;
import org.priledor.store.exceptions.InvalidCriteriaException;
import org.priledor.store.exceptions.ObjectNotFoundException;
import org.priledor.store.query.Result;
import org.priledor.store.query.impl.CriteriaImpl;
import org.priledor.store.query.impl.TextSearchImpl;
import org.priledor.store.repository.basex.impl.SessionCommandExecutor;
import org.priledor.store.repository.basex.impl.SessionConfiguration;
import org.priledor.xml.report.ReportType;

/**
 * The repository over the root context and the BaseX server that WebServiceContextListener starts.
 */
public class DmpBaseXRepositoryTest {

    /**
     * Shared by every test; assigned in start and again after the restart in the last test.
     */
    private static DmpSharedBaseXRepository repository;

    /**
     * A bean kind that no stored element maps to; querying it must raise InvalidCriteriaException
     * naming this class.
     */
    static class OtherBean extends IdentifiableBean {
    }

    @BeforeClass
    public static void start() {
        repository = TestApplication.start().getBean(DmpSharedBaseXRepository.class);
    }

    @AfterClass
    public static void stop() {
        TestApplication.stop();
    }

    /**
     * Parses each string and saves them all as additions in one call, passing empty update and
     * deletion sets.
     */
    private static void add(String context, String... xmls) throws Exception {
        Set<XmlObject> additions = new HashSet<XmlObject>();
        for (String xml : xmls) {
            additions.add(parse(xml));
        }
        repository.save(context, additions, new HashSet<XmlObject>(), new HashSet<XmlObject>());
    }

    /**
     * Sorts the identifiers so assertions can compare with a fixed list whatever order the
     * repository returns.
     */
    private static List<String> find(String context, CriteriaImpl<?> criteria) throws InvalidCriteriaException {
        List<String> ids = new ArrayList<String>();
        for (Result result : repository.query(context, criteria).getResults()) {
            ids.add(result.getIdentifier());
        }
        Collections.sort(ids);
        return ids;
    }

    /**
     * Free-text criteria for the given bean kind with two empty string sets; the query test shows
     * this form also matches items in child contexts.
     */
    private static <B extends IdentifiableBean> TextSearchCriteria<B> words(String text, Class<B> kind) {
        return new TextSearchCriteria<B>(new TextSearchImpl(new HashSet<String>(), new HashSet<String>(), text), kind);
    }

    @Test
    public void savedItemsAreFoundByIdOrUrnAndTypedAsTheirElement() throws Exception {
        // The plan is saved with only an id and the study with a URN, and the calls below show
        // contains and get accept either form.
        add("repository", plan("repo-plan", "Repository plan", "repo-def"), study("repo-study", "urn:repo:study"));
        assertTrue(repository.contains("repo-plan"));
        assertTrue(repository.contains("urn:repo:study"));
        assertFalse(repository.contains("repo-none"));
        assertEquals("Repository plan", ((ReportType) repository.get("repo-plan")).getName());
        assertEquals("repo-study", ((StudyUnitType) repository.get("urn:repo:study")).getId());
        try {
            // A set lookup with one missing id fails as a whole, and the message names the missing
            // id.
            repository.get(new HashSet<String>(Arrays.asList("repo-plan", "repo-none")));
            fail();
        } catch (ObjectNotFoundException e) {
            assertTrue(e.getMessage().contains("repo-none"));
        }
    }

    @Test
    public void anAdditionReplacesTheStoredItemAndADeletionRemovesIt() throws Exception {
        add("repository", plan("repo-replaced", "First name", "repo-def"));
        // Saving the same id again under another context replaces the stored item rather than
        // adding a copy: the old name "first" is no longer found, even from the root context "".
        add("elsewhere", plan("repo-replaced", "Second name", "repo-def"));
        assertEquals("Second name", ((ReportType) repository.get("repo-replaced")).getName());
        assertEquals(Arrays.asList(), find("", words("first", IdentifiableBean.class)));

        // The deletion set holds the stored object fetched back from the repository, not a freshly
        // parsed copy.
        Set<XmlObject> deletions = new HashSet<XmlObject>(Arrays.asList(repository.get("repo-replaced")));
        repository.save("", new HashSet<XmlObject>(), new HashSet<XmlObject>(), deletions);
        assertFalse(repository.contains("repo-replaced"));
    }

    @Test
    public void queryFindsTheCriteriaKindInTheContextAndItsChildren() throws Exception {
        // Three contexts: query, its child query/child, and the sibling other; every item contains
        // "glacier".
        add("query", plan("query-plan", "Glacier plan", "query-def"), definition("query-def", "Glacier definition"));
        add("query/child", plan("query-child", "Glacier child", "query-def"));
        add("other", plan("query-other", "Glacier other", "query-def"));

        // For IdentifiableBean the search in "query" returns its plan and definition plus the
        // child's plan, but not the item in "other"; narrowing to DataManagementPlanBean drops the
        // definition.
        assertEquals(Arrays.asList("query-child", "query-def", "query-plan"),
                find("query", words("glacier", IdentifiableBean.class)));
        assertEquals(Arrays.asList("query-child", "query-plan"),
                find("query", words("glacier", DataManagementPlanBean.class)));
        // Built directly with 10, 100 and null sets, these criteria miss query-child, as the
        // assertion below shows, so they stay within the named context.
        CriteriaImpl<IdentifiableBean> withoutChildren = new CriteriaImpl<IdentifiableBean>(IdentifiableBean.class, 10,
                100, new TextSearchImpl(null, null, "glacier"));
        assertEquals(Arrays.asList("query-def", "query-plan"), find("query", withoutChildren));
        try {
            find("query", words("glacier", OtherBean.class));
            fail("a kind that is not stored was searched");
        } catch (InvalidCriteriaException e) {
            assertTrue(e.getMessage().contains("OtherBean"));
        }
    }

    @Test
    public void theDatabaseOutlivesARestartAndTheServerStopsWithTheApplication() throws Exception {
        // Saved in the root context before the stop; the same id must still be there once the
        // application is started again.
        add("", definition("life-def", "Kept definition"));
        TestApplication.stop();
        try {
            // Opening a session with the default configuration must throw once the application has
            // stopped, showing the server went down with it.
            new SessionCommandExecutor(new SessionConfiguration());
            fail("the server still answers");
        } catch (RuntimeException e) {
            // connection refused
        } finally {
            // Restarted in finally so the field points at a running repository even if the check
            // above failed, leaving the final assertion and stop() usable.
            repository = TestApplication.start().getBean(DmpSharedBaseXRepository.class);
        }
        assertTrue(repository.contains("life-def"));
    }
}
