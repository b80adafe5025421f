/*
 * Serves the portal's HTML views: a text search over the repository, a catalog listing, a
 * single-object view, a generic page passthrough, and an upload form that parses, checks and
 * stores XML documents. Every handler goes through the injected repository, so setRepository must
 * be called before any request is handled. An upload runs from uploadFile through
 * validateDefinition or validatePlan, both of which call validateXml, and reaches uploadObject
 * only when the check returns true. Problems are collected as plain strings in one errors list
 * that the upload view shows. Search results are kept in the HTTP session between page requests.
 */
package org.priledor.dmp.portal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.priledor.beans.IdentifiableBean;
import org.priledor.dmp.portal.upload.FileUpload;
import org.priledor.dmp.ws.query.TextSearchCriteria;
import org.priledor.dmp.ws.repository.DmpSharedBaseXRepository;
import org.priledor.dmp.xml.utilities.ReportValidator;
import org.priledor.dmp.xml.utilities.XmlUpgrader;
import org.priledor.store.exceptions.InvalidCriteriaException;
import org.priledor.store.exceptions.ObjectNotFoundException;
import org.priledor.store.exceptions.StoreException;
import org.priledor.store.query.SearchResult;
import org.priledor.store.query.impl.TextSearchImpl;
import org.priledor.util.xmlbeans.XmlObjectCaster;
import org.priledor.xml.report.ReportDocument;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.commons.CommonsMultipartFile;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class PortalController {

	protected Log logger = LogFactory.getLog(getClass());

	/**
	 * Set through setRepository; the handlers use it with no null check.
	 */
	private DmpSharedBaseXRepository repository;

	@RequestMapping(value = "/search", method = RequestMethod.GET)
	public String search(Model model, HttpServletRequest request,
			@RequestParam(required = false) String text,
			@RequestParam(required = false) String scope,
			@RequestParam(required = false) String page)
			throws InvalidCriteriaException {
		// A missing scope, or the value "all", widens the query to the repository's base context.
		// Any other value is passed to the repository unchanged as the context to search.
		scope = (scope == null || scope.equals("all")) ? repository
				.getBaseContext() : scope;
		// Text with no page parameter runs a fresh query. When page is present, the earlier result
		// stays in the session, so the view can page through it without querying again.
		if (page == null && text != null) { // new query
			// The criteria hold only the free text, with two empty sets, and target
			// IdentifiableBean.
			SearchResult result = repository.query(scope,
					new TextSearchCriteria<IdentifiableBean>(new TextSearchImpl(
							new HashSet<>(), new HashSet<>(), text),
							IdentifiableBean.class));
			// Kept in the session so that later requests carrying only a page parameter can still
			// reach this result.
			request.getSession().setAttribute("result", result);
		} else if (page == null) { // new search.
			System.out.println("=============clear attribute==================");
			// Neither text nor page was given, so the previous result is dropped and the form
			// shows no stale hits.
			request.getSession().removeAttribute("result");
		}

		return "search";
	}

	@RequestMapping(value = "/catalog", method = RequestMethod.GET)
	public String getCatalog(Model model, HttpServletRequest request) {
		model.addAttribute("catalog", repository.getCatalog());
		return "catalog";
	}

	@RequestMapping(value = "/view", method = RequestMethod.GET)
	public String view(Model model, HttpServletRequest request,
			@RequestParam String urn) throws ObjectNotFoundException {
		// An unknown urn throws ObjectNotFoundException, which leaves the handler.
		XmlObject xml = repository.get(urn);
		XmlObject definition = null;

		// A report is shown together with its definition, which is fetched by the id the report
		// references. A definition document is shown on its own. Any other type leaves both
		// attributes unset.
		if (XmlObjectCaster.canCast(ReportDocument.class, xml, false)) {
			ReportDocument report = (ReportDocument) XmlObjectCaster.cast(
					ReportDocument.class, xml);
			model.addAttribute("report", report);
			definition = repository.get(report.getReport()
					.getDefinition().getId());
		} else if (XmlObjectCaster.canCast(
				org.priledor.xml.report.definition.ReportDocument.class,
				xml, false)) {
			definition = xml;
		}

		// Null only when the urn names neither a report nor a definition.
		if (definition != null)
			model.addAttribute(
					"definition",
					(org.priledor.xml.report.definition.ReportDocument) XmlObjectCaster
							.cast(org.priledor.xml.report.definition.ReportDocument.class,
									definition));
		return "view";
	}

	@RequestMapping(value = "/{page}", method = RequestMethod.GET)
	public String getPage(@PathVariable String page) {
		// Uses the path segment as the view name, so /catalog-help would render the view of that
		// name. Spring matches literal mappings such as /search and /upload ahead of this pattern.
		return page;
	}

	@RequestMapping(value = "/upload", method = RequestMethod.GET)
	public String getUploadPage(Model model) {
		// Keeps a fileUpload that is already in the model and creates a blank form bean only when
		// none is present.
		if (!model.containsAttribute("fileUpload"))
			model.addAttribute("fileUpload", new FileUpload());

		return "upload";
	}

	@RequestMapping(value = "/upload", method = RequestMethod.POST)
	public ModelAndView uploadFile(@ModelAttribute FileUpload fileUpload,
			BindingResult result) {

		ModelAndView mav = new ModelAndView("upload");

		mav.setViewName("upload");
		// The bound form is returned so the page re-renders with what the user entered.
		mav.addObject("fileUpload", fileUpload);

		List<String> errors = new ArrayList<String>();

		// Binding errors stop processing before the file is read. Each one is logged and shown as
		// "Binding Error: code - message".
		if (result.hasErrors()) {
			for (ObjectError error : result.getAllErrors()) {
				String msg = new StringBuilder("Binding Error: ")
						.append(error.getCode()).append(" - ")
						.append(error.getDefaultMessage()).toString();
				logger.error(msg);
				errors.add(msg);
			}
			mav.addObject("errors", errors);
			return mav;
		}

		CommonsMultipartFile file = fileUpload.getFile();
		mav.addObject("fileName", file.getOriginalFilename());

		XmlObject xml = null;
		try {
			// Line numbers are loaded so that validateXml can report the line and column of schema
			// errors.
			xml = XmlObject.Factory.parse(file.getInputStream(),
					new XmlOptions().setLoadLineNumbers());
			// The definition type is tested before the report type. A document is stored only when
			// its validator returns true, and a document of any other type gets one error message.
			if (XmlObjectCaster.canCast(
					org.priledor.xml.report.definition.ReportDocument.class,
					xml, false)) {
				org.priledor.xml.report.definition.ReportDocument definition = (org.priledor.xml.report.definition.ReportDocument) XmlObjectCaster
						.cast(org.priledor.xml.report.definition.ReportDocument.class,
								xml);
				// forceUpdate lets an existing identifier be overwritten instead of rejected.
				if (validateDefinition(definition, errors,
						fileUpload.isForceUpdate()))
					uploadObject(definition);
				
			} else if (XmlObjectCaster.canCast(ReportDocument.class, xml, false)) {
				ReportDocument plan = (ReportDocument) XmlObjectCaster.cast(
						ReportDocument.class, xml);
				if (validatePlan(plan, errors, fileUpload.isForceUpdate()))
					uploadObject(plan);
			} else
				errors.add("Upload is not a DMP definition or a plan.");

		} catch (XmlException e) {
			logger.error(e);
			errors.add(new StringBuilder("File could not be parsed as XML: ")
					.append(e.getMessage()).toString());
		} catch (IOException e) {
			// A failure to read the upload stream is reported with the same message as an XML
			// syntax error.
			logger.error(e);
			errors.add(new StringBuilder("File could not be parsed as XML: ")
					.append(e.getMessage()).toString());
		} catch (StoreException e) {
			// Only uploadObject throws StoreException here, so validation has already passed.
			logger.error(e);
			errors.add(new StringBuilder("Save operation failed: ").append(
					e.getMessage()).toString());
		}

		// success is true only when no step, the validators included, added an error.
		mav.addObject("success", errors.isEmpty());
		mav.addObject("errors", errors);
		// xml is null when parsing failed. Otherwise the parsed document is echoed back
		// pretty-printed.
		if (xml != null)
			mav.addObject("xml", xml.xmlText(new XmlOptions().setSavePrettyPrint()));

		return mav;
	}

	public void setRepository(DmpSharedBaseXRepository repository) {
		this.repository = repository;
	}
	
	/**
	 * Wraps the object as the single addition, passes empty sets for the other two arguments, and
	 * saves into the base context.
	 */
	protected void uploadObject(XmlObject xml) throws StoreException {
		HashSet<XmlObject> additions = new HashSet<XmlObject>();
		additions.add(xml);
		repository.save(repository.getBaseContext(), additions, new HashSet<>(), new HashSet<>());
	}
	
	/**
	 * Returns true when the definition may be stored. It upgrades the definition, validates it
	 * against the schema, and then, unless forceUpdate is set, rejects an id the repository
	 * already contains.
	 */
	private boolean validateDefinition(
			org.priledor.xml.report.definition.ReportDocument definition,
			List<String> errors, boolean forceUpdate) {
		// The upgrade runs first, so schema validation applies to the upgraded document.
		XmlUpgrader.upgrade(definition);

		if (!validateXml(definition, errors))
			return false;

		if (!forceUpdate) { 
			if(repository.contains(definition.getReport().getId())) {
				errors.add(new StringBuilder(
						"A definition with the identifier [").append(definition.getReport()
						.getId()).append("] already exists.").toString());
				return false;
			}
		}

		return true;
	}

	/**
	 * A plan must be new or forced, pass schema validation, and reference a stored definition
	 * document whose topic definitions ReportValidator accepts. Each failure adds a message and
	 * returns false.
	 */
	private boolean validatePlan(ReportDocument plan, List<String> errors,
			boolean forceUpdate) {
		XmlUpgrader.upgrade(plan);

		if (!validateXml(plan, errors))
			return false;

		// forceUpdate bypasses only the duplicate check. The definition reference is still
		// resolved and checked.
		if (!repository.contains(plan.getReport().getId()) || forceUpdate) {
			String definitionId = plan.getReport().getDefinition().getId();
			try {
				XmlObject definition = repository
						.get(definitionId);
				// For example, a plan whose definition id points at another plan fails here, and
				// the message names the stored document's schema type.
				if (!XmlObjectCaster
						.canCast(
								org.priledor.xml.report.definition.ReportDocument.class,
								definition, false)) {
					errors.add(new StringBuilder(
							"The definition reference [")
							.append(definitionId)
							.append("] does not refer to an definition document. Type is: ")
							.append(definition.schemaType().getName()
									.toString()).toString());
					return false;
				} else
					return ReportValidator
							.validateTopicDefintions(
									plan,
									(org.priledor.xml.report.definition.ReportDocument) XmlObjectCaster
											.cast(org.priledor.xml.report.definition.ReportDocument.class,
													definition), errors);
			} catch (ObjectNotFoundException e) {
				errors.add(new StringBuilder("The definition [")
						.append(definitionId).append(
								"] was not found for the plan.").toString());
				return false;
			}
		} else {
			errors.add(new StringBuilder(
					"A plan with the identifier [").append(plan.getReport()
					.getId()).append("] already exists.").toString());
			return false;
		}
	}

	/**
	 * Lax wildcards are treated as skip, so content under them is not checked. On failure, a
	 * header line is followed by one "SEVERITY: [line, column]: message" entry for each XmlError.
	 */
	private boolean validateXml(XmlObject xml, List<String> errors) {
		List<XmlError> xmlErrors = new ArrayList<XmlError>();
		boolean result = xml.validate(new XmlOptions().setErrorListener(
				xmlErrors).setValidateTreatLaxAsSkip());
		if (!result) {
			errors.add("Validation of XML failed");
			for (XmlError error : xmlErrors) {
				errors.add(new StringBuilder(XmlError.severityAsString(error
						.getSeverity())).append(": [").append(error.getLine())
						.append(", ").append(error.getColumn()).append("]: ")
						.append(error.getMessage()).toString());
			}
			return false;
		} else
			return true;
	}

}
