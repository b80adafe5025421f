/*
 * Starts and stops the web application for tests. start brings up the root Spring context and then
 * the BaseX listener, servlet builds a servlet context on top of that root, and stop tears both
 * down. start must run before servlet, which looks up the root context as its parent. The static
 * builders produce definition, plan and study XML strings for uploads.
 */
package org.priledor.dmp;

import java.io.File;

import javax.servlet.ServletContextEvent;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.basex.BaseXServer;
import org.priledor.dmp.ws.WebServiceContextListener;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The web application joined as web.xml joins it: the root context, the listener that starts the
 * BaseX server, and the context of a servlet. The first start of a run begins with an empty database.
 */
public class TestApplication {

    private static final MockServletContext SERVLET_CONTEXT = new MockServletContext("src/main/webapp",
            new FileSystemResourceLoader());
    private static final ServletContextEvent EVENT = new ServletContextEvent(SERVLET_CONTEXT);
    private static final String PATH = "target/test-basex";
    private static ContextLoaderListener rootListener;
    private static final WebServiceContextListener baseXListener = new WebServiceContextListener();

    static {
        // Runs once, when the class loads and before any listener: the database directory is
        // wiped, and its path reaches the application through the dmp.basex.path system property.
        FileSystemUtils.deleteRecursively(new File(PATH));
        System.setProperty("dmp.basex.path", PATH);
        // Points ContextLoaderListener at the root context file, as web.xml would.
        SERVLET_CONTEXT.addInitParameter("contextConfigLocation", "/WEB-INF/applicationContext.xml");
    }

    public static WebApplicationContext start() {
        // A new root listener is made on each start, so a start after stop builds a fresh root
        // context; the BaseX listener is one instance for the whole run.
        rootListener = new ContextLoaderListener();
        rootListener.contextInitialized(EVENT);
        baseXListener.contextInitialized(EVENT);
        return WebApplicationContextUtils.getWebApplicationContext(SERVLET_CONTEXT);
    }

    public static void stop() {
        try {
            // The BaseX listener stops first, while the root context is still open.
            baseXListener.contextDestroyed(EVENT);
        } catch (RuntimeException e) {
            // BaseX's server quits on whichever connection comes after the stop signal: when the
            // background optimize of a last save takes it, the stop's own connection is refused.
            if (BaseXServer.ping("localhost", 1984))
                throw e;
        } finally {
            // This sits in finally, so the root context closes even when stopping BaseX failed.
            rootListener.contextDestroyed(EVENT);
        }
    }

    /**
     * The context of the servlet of this name, from its WEB-INF/name-servlet.xml.
     */
    public static WebApplicationContext servlet(String name) {
        XmlWebApplicationContext context = new XmlWebApplicationContext();
        context.setServletContext(SERVLET_CONTEXT);
        context.setParent(WebApplicationContextUtils.getWebApplicationContext(SERVLET_CONTEXT));
        // The namespace name-servlet makes the context load WEB-INF/name-servlet.xml, and its
        // parent gives it the root context's beans.
        context.setNamespace(name + "-servlet");
        context.refresh();
        return context;
    }

    /**
     * Values go into the markup as they are, so they should hold no quotes or angle brackets. For
     * example, definition("d", "D", "t1") gives a definition Report with id d, Name D and one
     * Topic t1 named t1.
     */
    public static String definition(String id, String name, String... topics) {
        StringBuilder sb = new StringBuilder("<Report xmlns=\"http://priledor.org/xml/report/definition\" id=\"")
                .append(id).append("\"><Name>").append(name).append("</Name>");
        for (String topic : topics) {
            sb.append("<Topic id=\"").append(topic).append("\"><Name>").append(topic).append("</Name></Topic>");
        }
        return sb.append("</Report>").toString();
    }

    /**
     * Same shape for a plan, plus a Definition element that points at the definition id; each
     * topic's text is "answer to" followed by its id.
     */
    public static String plan(String id, String name, String definition, String... topics) {
        StringBuilder sb = new StringBuilder("<Report xmlns=\"http://priledor.org/xml/report\" id=\"").append(id)
                .append("\"><Name>").append(name).append("</Name><Definition id=\"").append(definition)
                .append("\"/>");
        for (String topic : topics) {
            sb.append("<Topic id=\"").append(topic).append("\">answer to ").append(topic).append("</Topic>");
        }
        return sb.append("</Report>").toString();
    }

    /**
     * A study unit carries both an id and a urn, and the store finds it by either one.
     */
    public static String study(String id, String urn) {
        return "<StudyUnit xmlns=\"ddi:studyunit:3_1\" id=\"" + id + "\" urn=\"" + urn + "\"/>";
    }

    public static XmlObject parse(String xml) throws XmlException {
        return XmlObject.Factory.parse(xml);
    }
}
