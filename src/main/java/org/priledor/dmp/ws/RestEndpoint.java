/*
 * Returns each stored XML object over HTTP GET at /{urn}, passing the repository's XmlObject back
 * with a text/xml content type. setRepository must be called before requests arrive.
 */
package org.priledor.dmp.ws;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;
import org.priledor.dmp.ws.repository.DmpSharedBaseXRepository;
import org.priledor.store.exceptions.ObjectNotFoundException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class RestEndpoint {

	protected Log logger = LogFactory.getLog(getClass());
	private DmpSharedBaseXRepository repository;

	@RequestMapping(value = "/{urn}", method = RequestMethod.GET, produces = "text/xml" )
	public XmlObject getObject(@PathVariable String urn) throws ObjectNotFoundException {
		logger.debug(new StringBuilder("Getting objct [").append(urn).append(
				"]").toString());
		// An unknown urn raises ObjectNotFoundException from the repository, and this handler does
		// not catch it.
		return repository.get(urn);
	}

	public void setRepository(DmpSharedBaseXRepository repository) {
		this.repository = repository;
	}

}
