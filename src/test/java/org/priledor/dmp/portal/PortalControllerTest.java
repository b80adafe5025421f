/*
 * Drives the portal servlet through MockMvc against a running application. The application is
 * started once for the class and shared by every test, so each test uses its own item ids and all
 * their data stays in the same database. Uploads are posted as hand-written multipart bodies, and
 * page models are checked through attribute matchers or through the text of an attribute. The
 * tests cover upload followed by view and catalog, full-text search with its session state, and
 * each error an upload can report.
 */
package org.priledor.dmp.portal;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.instanceOf;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.CoreMatchers.sameInstance;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.priledor.dmp.TestApplication.definition;
import static org.priledor.dmp.TestApplication.plan;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.priledor.dmp.TestApplication;
import org.priledor.store.query.Result;
import org.priledor.store.query.SearchResult;
import org.priledor.xml.report.ReportDocument;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * Each portal page through the portal servlet's own context, over the root context and the BaseX
 * server. Uploads go through the servlet's multipart resolver.
 */
public class PortalControllerTest {

    private static MockMvc mvc;

    @BeforeClass
    public static void start() {
        TestApplication.start();
        // The mock MVC sits on the portal servlet's context, whose parent is the root context that
        // start created.
        mvc = MockMvcBuilders.webAppContextSetup(TestApplication.servlet("portal")).build();
    }

    @AfterClass
    public static void stop() {
        TestApplication.stop();
    }

    private static ResultActions upload(String content, boolean forceUpdate) throws Exception {
        String boundary = "portal-test";
        // Multipart needs CRLF line ends, a boundary line before each part, and the boundary
        // followed by -- to close the body. The file part carries the content, and the second part
        // carries the forceUpdate flag as true or false.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"upload.xml\"\r\n"
                + "Content-Type: text/xml\r\n\r\n" + content + "\r\n--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"forceUpdate\"\r\n\r\n" + forceUpdate + "\r\n--" + boundary + "--\r\n";
        // Every upload, accepted or not, must forward to the upload page and echo the file name,
        // so these checks also hold for the failing cases.
        return mvc.perform(post("/upload").contentType("multipart/form-data; boundary=" + boundary)
                .content(body.getBytes("UTF-8"))).andExpect(forwardedUrl("/WEB-INF/pages/upload.jsp"))
                .andExpect(model().attribute("fileName", "upload.xml"));
    }

    private static String modelText(String path, String attribute, String... params) throws Exception {
        MockHttpServletRequestBuilder request = get(path);
        // params are name, value pairs. For example, modelText("/view", "report", "urn",
        // "portal-plan") requests /view?urn=portal-plan and returns the report attribute as text.
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mvc.perform(request).andReturn().getModelAndView().getModel().get(attribute).toString();
    }

    private static void uploadFails(String content, boolean forceUpdate, String error) throws Exception {
        upload(content, forceUpdate).andExpect(model().attribute("success", false))
                .andExpect(model().attribute("errors", hasItem(containsString(error))));
    }

    @Test
    public void uploadStoresADefinitionThenAPlanThatViewShowsTogether() throws Exception {
        mvc.perform(get("/upload")).andExpect(model().attribute("fileUpload", notNullValue()));
        // The definition goes in before the plan, since a plan that names an unknown definition is
        // refused.
        upload(definition("portal-def", "Portal definition", "t1"), false).andExpect(model().attribute("success", true));
        upload(plan("portal-plan", "Portal plan", "portal-def", "t1"), false).andExpect(model().attribute("success", true))
                .andExpect(model().attribute("xml", containsString("Portal plan")));

        // view finds the plan by its urn parameter and also puts the plan's definition in the
        // model.
        mvc.perform(get("/view").param("urn", "portal-plan")).andExpect(forwardedUrl("/WEB-INF/pages/view.jsp"))
                .andExpect(model().attribute("report", instanceOf(ReportDocument.class)));
        assertThat(modelText("/view", "report", "urn", "portal-plan"), containsString("Portal plan"));
        assertThat(modelText("/view", "definition", "urn", "portal-plan"), containsString("Portal definition"));
        assertThat(modelText("/catalog", "catalog"), containsString("portal-plan"));
        mvc.perform(get("/index")).andExpect(forwardedUrl("/WEB-INF/pages/index.jsp"));
    }

    @Test
    public void searchFindsAnUploadAndAnotherPageKeepsTheResult() throws Exception {
        upload(definition("portal-search", "Heathland definition"), false);
        MockHttpSession session = new MockHttpSession();
        // The lower-case word matches the name "Heathland definition". Only this test's item holds
        // that word, so it comes back as the first result.
        mvc.perform(get("/search").session(session).param("text", "heathland").param("scope", "all"))
                .andExpect(forwardedUrl("/WEB-INF/pages/search.jsp"));
        SearchResult result = (SearchResult) session.getAttribute("result");
        List<Result> results = result.getResults();
        assertEquals("portal-search", results.get(0).getIdentifier());
        // Asking for another page keeps the very same SearchResult object in the session.
        mvc.perform(get("/search").session(session).param("page", "2"));
        assertThat(session.getAttribute("result"), sameInstance((Object) result));
        // A request with neither text nor page clears the stored result.
        mvc.perform(get("/search").session(session));
        assertEquals(null, session.getAttribute("result"));
    }

    @Test
    public void uploadReportsWhatIsWrong() throws Exception {
        // Each case fails a different check, in order: no XML at all, a root that is neither a
        // plan nor a definition, a plan Report that fails schema validation, a plan whose
        // definition is missing, and a plan with a topic its definition lacks.
        uploadFails("", false, "could not be parsed as XML");
        uploadFails("<Other/>", false, "not a DMP definition or a plan");
        uploadFails("<Report xmlns=\"http://priledor.org/xml/report\"/>", false, "Validation of XML failed");
        uploadFails(plan("portal-orphan", "Orphan", "portal-none"), false, "[portal-none] was not found");
        upload(definition("portal-topics", "Topics", "t1"), false);
        uploadFails(plan("portal-extra", "Extra", "portal-topics", "t2"), false, "[t2] is not defined");

        // Reusing an id fails without forceUpdate and replaces the stored item with it, for
        // definitions and plans alike.
        uploadFails(definition("portal-topics", "Topics again"), false, "[portal-topics] already exists");
        upload(plan("portal-twice", "First", "portal-topics"), false);
        uploadFails(plan("portal-twice", "Second", "portal-topics"), false, "[portal-twice] already exists");
        upload(plan("portal-twice", "Second", "portal-topics"), true).andExpect(model().attribute("success", true));
        upload(definition("portal-topics", "Topics again"), true).andExpect(model().attribute("success", true));
        String catalog = modelText("/catalog", "catalog");
        // The closing quote matters: name="Topics again" does not contain name="Topics", so the
        // next check shows that the first definition was replaced.
        assertThat(catalog, containsString("name=\"Topics again\""));
        assertThat(catalog, not(containsString("name=\"Topics\"")));
        assertThat(catalog, containsString("name=\"Second\""));
    }
}
