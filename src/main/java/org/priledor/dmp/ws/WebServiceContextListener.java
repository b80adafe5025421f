/*
 * Runs an embedded BaseX server for the life of the web application. contextInitialized reads the
 * "config" bean from the Spring root context, creates the database if absent, opens it, and starts
 * the server on that shared Context. contextDestroyed closes the Context and then stops the
 * server. The Spring root context must already be initialized when this listener runs.
 */
package org.priledor.dmp.ws;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.basex.BaseXServer;
import org.basex.core.BaseXException;
import org.basex.core.Context;
import org.basex.core.MainProp;
import org.basex.core.Prop;
import org.basex.core.cmd.CreateDB;
import org.basex.core.cmd.Open;
import org.basex.core.cmd.Set;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class WebServiceContextListener implements ServletContextListener {

	protected Log logger = LogFactory.getLog(getClass());
	/**
	 * Static so that contextDestroyed reaches the instances that contextInitialized created; each
	 * stays null if startup failed before it was built.
	 */
	private static BaseXServer server;
	private static Context context;

	public void contextDestroyed(ServletContextEvent sce) {
		if (context != null) {
			logger.info("Closing BaseX Context.");
			context.close();
		}
		if (server != null) {
			try {
				logger.info("Stopping BaseX Server.");
				server.stop();
			} catch (IOException e) {
				logger.error(e);
				throw new RuntimeException(e);
			}
		}
	}

	public void contextInitialized(ServletContextEvent sce) {
		try {
			ServletContext ctx = sce.getServletContext();
			WebApplicationContext springContext = WebApplicationContextUtils
					.getWebApplicationContext(ctx);
			DmpSharedBaseXConfiguration config = (DmpSharedBaseXConfiguration) springContext
					.getBean("config");
			if (config != null) {
				String db = config.getDb();
				String path = config.getPath();
				logger.info("Context initialized.");
				context = new Context();
				try {

					// The directory is set before the existence check, so dbexists and CreateDB
					// both work in that location.
					if (path != null)
						context.mprop.set(MainProp.DBPATH, path);

					// Full-text indexing, stemming and no whitespace chopping are set only before
					// a new database is created.
					if (!context.mprop.dbexists(db)) {
						new Set(Prop.FTINDEX, true).execute(context);
						new Set(Prop.STEMMING, true).execute(context);
						new Set(Prop.CHOP, false).execute(context);
						logger.info(new StringBuilder(
								"Creating BaseX database: ").append(db).toString());
						new CreateDB(db).execute(context);
					}
					new Open(db).execute(context);

					// Turns off flushing of database buffers to disk after each update for this
					// context.
					new Set(Prop.AUTOFLUSH, false).execute(context);
					logger.info("Starting BaseX Server.");
					server = new BaseXServer(context, new String[0]);

				} catch (BaseXException e1) {
					// BaseX command failures and I/O failures both become RuntimeException, which
					// aborts application startup.
					throw new RuntimeException(e1);
				}
			} else
				throw new RuntimeException("Cannot find config bean.");
		} catch (IOException e) {
			logger.error(e);
			throw new RuntimeException(e);
		}
	}
}
