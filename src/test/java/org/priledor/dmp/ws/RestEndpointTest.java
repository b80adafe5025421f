/*
 * Checks the REST servlet: a plan is saved into the root context through the repository bean, then
 * a MockMvc built on the "rest" servlet's own web application context fetches it by URN and
 * inspects the XML body.
 */
package org.priledor.dmp.ws;

import static org.hamcrest.CoreMatchers.containsString;
import static org.priledor.dmp.TestApplication.parse;
import static org.priledor.dmp.TestApplication.plan;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Collections;
import java.util.HashSet;

import org.apache.xmlbeans.XmlObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.priledor.dmp.TestApplication;
import org.priledor.dmp.ws.repository.DmpSharedBaseXRepository;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class RestEndpointTest {

    private static MockMvc mvc;

    @BeforeClass
    public static void start() throws Exception {
        // The save has to happen before MockMvc is built and the test runs; it passes one addition
        // and empty update and deletion sets.
        TestApplication.start().getBean(DmpSharedBaseXRepository.class).save("",
                new HashSet<XmlObject>(Collections.singleton(parse(plan("urn:rest:plan.1", "Rest plan", "rest-def")))),
                new HashSet<XmlObject>(), new HashSet<XmlObject>());
        // The cast requires servlet("rest") to hand back a WebApplicationContext, which MockMvc
        // needs to find the controllers.
        mvc = MockMvcBuilders.webAppContextSetup((WebApplicationContext) TestApplication.servlet("rest")).build();
    }

    @AfterClass
    public static void stop() {
        TestApplication.stop();
    }

    @Test
    public void getAnswersTheStoredItemAsXml() throws Exception {
        // The URN itself is the request path; the answer must be compatible with text/xml and
        // contain a Report element carrying the same id and the saved name.
        mvc.perform(get("/urn:rest:plan.1")).andExpect(status().isOk())
                .andExpect(content().contentTypeCompatibleWith("text/xml"))
                .andExpect(content().string(containsString("<Report id=\"urn:rest:plan.1\"")))
                .andExpect(content().string(containsString("<Name>Rest plan</Name>")));
    }
}
