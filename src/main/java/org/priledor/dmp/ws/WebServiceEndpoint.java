/*
 * Spring Web Services endpoint that picks a handler method by the incoming payload's root element
 * and namespace; each handler builds a fresh XmlBeans response document and reads or writes one
 * shared repository. The store messages check item existence, verify users, return the catalog and
 * run a per-item lock protocol keyed by item id, where a lock's owner is matched on both user id
 * and user location. The DMP messages fetch plans, definitions and studies by id or by text
 * search, and commit batches of additions, updates and deletions. Commits depend on locks granted
 * earlier by requestLock, checked through verifyLock. setRepository must be called before any
 * request arrives, because every handler dereferences the repository.
 */
package org.priledor.dmp.ws;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;
import org.ddialliance.ddi_3_1.xml.xmlbeans.studyunit.StudyUnitType;
import org.priledor.dmp.beans.DataManagementPlanBean;
import org.priledor.dmp.beans.definitions.DataManagementPlanDefinitionBean;
import org.priledor.dmp.ws.query.TextSearchCriteria;
import org.priledor.dmp.ws.repository.DmpSharedBaseXRepository;
import org.priledor.dmp.xml.xmlbeans.services.CommitChangesRequestDocument;
import org.priledor.dmp.xml.xmlbeans.services.CommitChangesRequestType;
import org.priledor.dmp.xml.xmlbeans.services.CommitChangesResponseDocument;
import org.priledor.dmp.xml.xmlbeans.services.CommitChangesResponseType;
import org.priledor.dmp.xml.xmlbeans.services.GetDefinitionsRequestDocument;
import org.priledor.dmp.xml.xmlbeans.services.GetDefinitionsRequestType;
import org.priledor.dmp.xml.xmlbeans.services.GetDefinitionsResponseDocument;
import org.priledor.dmp.xml.xmlbeans.services.GetDefinitionsResponseType;
import org.priledor.dmp.xml.xmlbeans.services.GetItemsRequestDocument;
import org.priledor.dmp.xml.xmlbeans.services.GetItemsRequestType;
import org.priledor.dmp.xml.xmlbeans.services.GetItemsResponseDocument;
import org.priledor.dmp.xml.xmlbeans.services.GetItemsResponseType;
import org.priledor.dmp.xml.xmlbeans.services.GetPlansRequestDocument;
import org.priledor.dmp.xml.xmlbeans.services.GetPlansRequestType;
import org.priledor.dmp.xml.xmlbeans.services.GetPlansResponseDocument;
import org.priledor.dmp.xml.xmlbeans.services.GetPlansResponseType;
import org.priledor.dmp.xml.xmlbeans.services.GetStudiesRequestDocument;
import org.priledor.dmp.xml.xmlbeans.services.GetStudiesRequestType;
import org.priledor.dmp.xml.xmlbeans.services.GetStudiesResponseDocument;
import org.priledor.dmp.xml.xmlbeans.services.GetStudiesResponseType;
import org.priledor.store.exceptions.InvalidCriteriaException;
import org.priledor.store.exceptions.ObjectNotFoundException;
import org.priledor.store.exceptions.StoreException;
import org.priledor.store.query.Result;
import org.priledor.store.query.SearchResult;
import org.priledor.store.query.impl.TextSearchImpl;
import org.priledor.store.xml.xmlbeans.lock.LockInformationType;
import org.priledor.store.xml.xmlbeans.result.ResultType;
import org.priledor.store.xml.xmlbeans.result.SearchResultType;
import org.priledor.store.xml.xmlbeans.services.GetCatalogRequestDocument;
import org.priledor.store.xml.xmlbeans.services.GetCatalogResponseDocument;
import org.priledor.store.xml.xmlbeans.services.GetCatalogResponseType;
import org.priledor.store.xml.xmlbeans.services.ItemExistenceType;
import org.priledor.store.xml.xmlbeans.services.ItemsExistRequestDocument;
import org.priledor.store.xml.xmlbeans.services.ItemsExistResponseDocument;
import org.priledor.store.xml.xmlbeans.services.ItemsExistResponseType;
import org.priledor.store.xml.xmlbeans.services.LockRequestDocument;
import org.priledor.store.xml.xmlbeans.services.LockRequestType;
import org.priledor.store.xml.xmlbeans.services.LockResponseDocument;
import org.priledor.store.xml.xmlbeans.services.LockResponseType;
import org.priledor.store.xml.xmlbeans.services.LockValidityType;
import org.priledor.store.xml.xmlbeans.services.ReleaseLockRequestDocument;
import org.priledor.store.xml.xmlbeans.services.ReleaseLockRequestType;
import org.priledor.store.xml.xmlbeans.services.ReleaseLockResponseDocument;
import org.priledor.store.xml.xmlbeans.services.ReleaseLockResponseType;
import org.priledor.store.xml.xmlbeans.services.VerifyLocksRequestDocument;
import org.priledor.store.xml.xmlbeans.services.VerifyLocksResponseDocument;
import org.priledor.store.xml.xmlbeans.services.VerifyLocksResponseType;
import org.priledor.store.xml.xmlbeans.services.VerifyUserRequestDocument;
import org.priledor.store.xml.xmlbeans.services.VerifyUserResponseDocument;
import org.priledor.store.xml.xmlbeans.services.VerifyUserResponseType;
import org.priledor.store.xml.xmlbeans.services.ViewLockRequestDocument;
import org.priledor.store.xml.xmlbeans.services.ViewLockRequestType;
import org.priledor.store.xml.xmlbeans.services.ViewLockResponseDocument;
import org.priledor.store.xml.xmlbeans.services.ViewLockResponseType;
import org.priledor.store.xml.xmlbeans.services.ViewLocksRequestDocument;
import org.priledor.store.xml.xmlbeans.services.ViewLocksResponseDocument;
import org.priledor.store.xml.xmlbeans.services.ViewLocksResponseType;
import org.priledor.store.xml.xmlbeans.user.UserType;
import org.priledor.util.xmlbeans.XhtmlUtilities;
import org.priledor.util.xmlbeans.XmlObjectCaster;
import org.priledor.ws.core.IdentifierType;
import org.priledor.ws.core.ReferenceType;
import org.priledor.xml.report.ReportType;
import org.springframework.ws.server.endpoint.annotation.Endpoint;
import org.springframework.ws.server.endpoint.annotation.PayloadRoot;

@Endpoint
public class WebServiceEndpoint {
    /**
     * Built from getClass(), so a subclass logs under its own class name rather than this one.
     */
    protected Log logger = LogFactory.getLog(getClass());

    /**
     * Single store for items and locks, shared by every request handled by this instance; it stays
     * null until setRepository injects it.
     */
    private DmpSharedBaseXRepository repository;

    // common store messages
    // ////////////////////////////////////////
    @PayloadRoot(localPart = "ItemsExistRequest", namespace = "http://priledor.org/store/services")
    public ItemsExistResponseDocument itemsExist(ItemsExistRequestDocument request) {
        // Builds one existence entry per requested id in request order, with no de-duplication, so
        // a request for [a, b, a] yields three entries, the first and third identical.
        ItemsExistResponseDocument response = ItemsExistResponseDocument.Factory.newInstance();
        ItemsExistResponseType responseXml = response.addNewItemsExistResponse();
        for (String id : request.getItemsExistRequest().getItemIDList()) {
            // Each entry carries the id as its text value and the repository's contains result as
            // its exists flag.
            ItemExistenceType iet = responseXml.addNewItemId();
            iet.setStringValue(id);
            iet.setExists(repository.contains(id));
        }
        return response;
    }

    @PayloadRoot(localPart = "VerifyUserRequest", namespace = "http://priledor.org/store/services")
    public VerifyUserResponseDocument verifyUser(VerifyUserRequestDocument request) {
        // The request payload is never read, so every caller receives the same response holding
        // only a Success element.
        VerifyUserResponseDocument response = VerifyUserResponseDocument.Factory.newInstance();
        VerifyUserResponseType responseXml = response.addNewVerifyUserResponse();
        // for now assume it just works
        responseXml.addNewSuccess();
        return response;
    }

    @PayloadRoot(localPart = "LockRequest", namespace = "http://priledor.org/store/services")
    public LockResponseDocument requestLock(LockRequestDocument request) {
        // Produces exactly one of three outcomes: Granted (a new lock, or the caller already holds
        // it), AlreadyLocked (another user holds it) or Failure (the item is unknown).
        LockRequestType requestXml = request.getLockRequest();
        // check item exists
        String id = requestXml.getItemID();
        LockResponseDocument response = LockResponseDocument.Factory.newInstance();
        LockResponseType responseXml = response.addNewLockResponse();
        // Existence is checked before any lock lookup, so a lock is only ever created for an id
        // the repository already contains.
        if (repository.contains(id)) {
            // A null result means no one holds the item, which is the only case that creates and
            // stores a new lock.
            LockInformationType lockInfo = repository.getLock(id);
            // check for existing lock
            if (lockInfo == null) {
                // grant lock
                lockInfo = LockInformationType.Factory.newInstance();
                lockInfo.setObjectURN(id);
                lockInfo.setUser(requestXml.getUser());
                // The grant time comes from the server clock at the moment the lock is created.
                lockInfo.setTimestamp(Calendar.getInstance());
                // update repository
                repository.addLock(lockInfo);
                // send lock granted response
                responseXml.setGranted(lockInfo);
            } else {
                // A repeat request by the holder returns the stored lock unchanged, so its
                // timestamp keeps the original grant time rather than being refreshed.
                UserType lockUser = lockInfo.getUser();
                UserType requestUser = requestXml.getUser();
                // check if requestor and lock user are the same
                if (lockUser.getId().equals(requestUser.getId())
                        && lockUser.getLocation().equals(requestUser.getLocation())) {
                    // send lock granted response
                    responseXml.setGranted(lockInfo);
                } else {
                    // send lock already exists response
                    responseXml.setAlreadyLocked(lockInfo);
                }
            }
        } else {
            // For id "x1" the failure text reads "Object (x1) does not exist,".
            responseXml.setFailure(new StringBuilder("Object (").append(id).append(") does not exist,").toString());
        }
        return response;
    }

    @PayloadRoot(localPart = "ReleaseLockRequest", namespace = "http://priledor.org/store/services")
    public ReleaseLockResponseDocument releaseLock(ReleaseLockRequestDocument request) {
        // Every branch answers Success, so a caller cannot tell from the response whether a lock
        // was actually removed.
        ReleaseLockRequestType requestXml = request.getReleaseLockRequest();
        LockInformationType requestLock = requestXml.getLockInformation();
        ReleaseLockResponseDocument response = ReleaseLockResponseDocument.Factory.newInstance();
        ReleaseLockResponseType responseXml = response.addNewReleaseLockResponse();
        // lookup lock
        LockInformationType actualLock = repository.getLock(requestLock.getObjectURN());
        if (actualLock == null) {
            // release lock no longer exists
            responseXml.addNewSuccess();
        } else {
            UserType requestUser = requestLock.getUser();
            UserType lockUser = actualLock.getUser();
            if (lockUser.getId().equals(requestUser.getId())
                    && lockUser.getLocation().equals(requestUser.getLocation())) {
                // grant release lock
                repository.releaseLock(actualLock);
                responseXml.addNewSuccess();
            } else {
                // cant release lock held by another user --> ignoring
                responseXml.addNewSuccess();
            }
        }
        return response;
    }

    @PayloadRoot(localPart = "ViewLockRequest", namespace = "http://priledor.org/store/services")
    public ViewLockResponseDocument viewLock(ViewLockRequestDocument request) {
        ViewLockRequestType requestXml = request.getViewLockRequest();
        ViewLockResponseDocument response = ViewLockResponseDocument.Factory.newInstance();
        ViewLockResponseType responseXml = response.addNewViewLockResponse();
        // Looks up the lock for the requested id and returns it whole, or a failure text such as
        // "Item (x1) is not locked." for id "x1".
        LockInformationType lock = repository.getLock(requestXml.getItemID());
        if (lock == null) {
            responseXml.setFailure(new StringBuilder("Item (").append(requestXml.getItemID()).append(")")
                    .append(" is not locked.").toString());
        } else {
            responseXml.setLockInformation(lock);
        }
        return response;
    }

    @PayloadRoot(localPart = "ViewLocksRequest", namespace = "http://priledor.org/store/services")
    public ViewLocksResponseDocument viewLocks(@SuppressWarnings("unused")
    ViewLocksRequestDocument request) {
        ViewLocksResponseDocument response = ViewLocksResponseDocument.Factory.newInstance();
        ViewLocksResponseType responseXml = response.addNewViewLocksResponse();
        // An empty array produces a None element, so the response always contains either None or
        // at least one lock.
        LockInformationType[] locks = repository.getAllLocks();
        if (locks.length == 0) {
            responseXml.addNewNone();
        } else {
            for (LockInformationType lock : locks) {
                // The list returned by XmlBeans is backed by the response document, so adding to
                // it inserts a LockInformation element into the reply.
                responseXml.getLockInformationList().add(lock);
            }
        }
        return response;
    }

    @PayloadRoot(localPart = "VerifyLocksRequest", namespace = "http://priledor.org/store/services")
    public VerifyLocksResponseDocument verifyLocks(VerifyLocksRequestDocument request) {
        VerifyLocksResponseDocument response = VerifyLocksResponseDocument.Factory.newInstance();
        VerifyLocksResponseType responseXml = response.addNewVerifyLocksResponse();
        // Answers each submitted lock in request order with one validity entry.
        for (LockInformationType lock : request.getVerifyLocksRequest().getLockInformationList()) {
            // changeType reinterprets the submitted lock element as a LockValidityType, keeping
            // its object URN and user and allowing a valid flag to be set on it.
            LockValidityType vLock = (LockValidityType) lock.changeType(LockValidityType.type);
            // Valid only when the repository currently holds a lock on that URN whose owner
            // matches the submitted user on id and location; an unlocked item reports false.
            vLock.setValid(verifyLock(vLock.getObjectURN(), vLock.getUser()));
            responseXml.getLockValidityList().add(vLock);
        }
        return response;
    }

    @PayloadRoot(localPart = "GetCatalogRequest", namespace = "http://priledor.org/store/services")
    public GetCatalogResponseDocument getCatalog(@SuppressWarnings("unused")
    GetCatalogRequestDocument request) {
        GetCatalogResponseDocument response = GetCatalogResponseDocument.Factory.newInstance();
        GetCatalogResponseType responseXml = response.addNewGetCatalogResponse();
        // The repository supplies the catalog document, whose Catalog element is placed directly
        // into the response.
        responseXml.setCatalog(repository.getXmlCatalog().getCatalog());
        return response;
    }

    // dmp
    // ////////////////////////////////////////////////
    @PayloadRoot(localPart = "GetItemsRequest", namespace = "http://priledor.org/dmp/services")
    public GetItemsResponseDocument getItems(GetItemsRequestDocument request) {
        // Collects requested ids into a set, so duplicate ids are fetched and returned once.
        GetItemsRequestType requestXml = request.getGetItemsRequest();
        GetItemsResponseDocument response = GetItemsResponseDocument.Factory.newInstance();
        GetItemsResponseType responseXml = response.addNewGetItemsResponse();

        HashSet<String> ids = new HashSet<String>();
        // Holds the first identifier's type; a later identifier with a different type sets
        // typeChange, for example types [A, A, B] give true.
        String type = null;
        boolean typeChange = false;
        for (IdentifierType id : requestXml.getIdentifierList()) {
            ids.add(id.getStringValue());
            // check if all the same ID types
            if (type == null) {
                type = id.getType();
            } else if (!type.equals(id.getType())) {
                typeChange = true;
            }
        }

        try {
            // Mixed id types are fetched one id at a time, while a single type, or an empty list,
            // goes through one batch lookup.
            if (typeChange) {
                for (String id : ids) {
                    // In this per-id path, items appended before an id turns out to be missing
                    // stay in the response next to the Failure text.
                    addXmlToItems(repository.get(id), responseXml);
                }
            } else {
                // Result order follows the returned set's iteration order, not the request order.
                Set<XmlObject> xmls = repository.get(ids);
                for (XmlObject xml : xmls) {
                    addXmlToItems(xml, responseXml);
                }
            }
        } catch (ObjectNotFoundException e) {
            // A missing item is reported as Failure text from the exception message instead of a
            // fault.
            responseXml.setFailure(e.getMessage());
        }
        return response;
    }

    @PayloadRoot(localPart = "GetPlansRequest", namespace = "http://priledor.org/dmp/services")
    public GetPlansResponseDocument getPlans(GetPlansRequestDocument request) {
        // Works in one of two modes: fetch plans by identifier, or run a text search over the
        // "plans" collection when no identifiers are given.
        GetPlansResponseDocument response = GetPlansResponseDocument.Factory.newInstance();
        GetPlansResponseType responseXml = response.addNewGetPlansResponse();
        GetPlansRequestType requestXml = request.getGetPlansRequest();

        try {
            // Identifiers take precedence, so a request carrying both identifiers and a search
            // only performs the identifier lookup.
            if (requestXml.getIdentifierList().size() > 0) {
                HashSet<String> ids = new HashSet<String>();
                for (IdentifierType id : requestXml.getIdentifierList()) {
                    ids.add(id.getStringValue());
                }
                Set<XmlObject> results = repository.get(ids);
                for (XmlObject xml : results) {
                    // Anything returned that cannot be cast to the plan ReportType aborts the
                    // whole request with an unchecked exception naming the schema type.
                    if (XmlObjectCaster.canCast(ReportType.class, xml, false)) {
                        responseXml.getReportList().add((ReportType) XmlObjectCaster
                                .cast(ReportType.class, xml));
                    } else {
                        throw new RuntimeException(new StringBuilder("Unexpected result type (")
                                .append(xml.schemaType().getName().toString()).append(").")
                                .toString());
                    }
                }
            } else {
                // search
                String text = requestXml.getSearch().getTextSearch().getSearchString();
                // The search criteria carry the search string and two empty sets, and are bound to
                // DataManagementPlanBean.
                TextSearchCriteria<DataManagementPlanBean> criteria = new TextSearchCriteria<DataManagementPlanBean>(
                        new TextSearchImpl(new HashSet<String>(), new HashSet<String>(), text),
                        DataManagementPlanBean.class);

                // Each RefersTo element contributes one separate reference set, so two elements
                // with ids {a, b} and {c} add the sets {a, b} and {c}.
                for (ReferenceType references : requestXml.getSearch().getRefersToList()) {
                    HashSet<String> refs = new HashSet<String>();
                    for (IdentifierType id : references.getIdentifierList()) {
                        refs.add(id.getStringValue());
                    }
                    criteria.addReference(refs);
                }

                try {
                    // Queries the "plans" collection; each hit becomes a result with its
                    // identifier, name and an XHTML detail block.
                    SearchResult results = repository.query("plans", criteria);
                    SearchResultType resultsXml = responseXml.addNewSearchResult();
                    for (Result result : results.getResults()) {
                        ResultType resultXml = resultsXml.addNewResult();
                        resultXml.setId(result.getIdentifier());
                        resultXml.setName(result.getName());
                        // set xhtml
                        XhtmlUtilities
                                .setXhtmlContent(resultXml.addNewDetail(), result.getDetail());
                    }
                } catch (InvalidCriteriaException e) {
                    // An invalid-criteria error is logged and rethrown unchecked, so it surfaces
                    // as a fault rather than as Failure text.
                    logger.error(e);
                    // shouldnt get here
                    throw new RuntimeException(e);
                }
            }
        } catch (ObjectNotFoundException e) {
            // A missing identifier is answered with the exception message as Failure text.
            responseXml.setFailure(e.getMessage());
        }
        return response;
    }

    @PayloadRoot(localPart = "GetDefinitionsRequest", namespace = "http://priledor.org/dmp/services")
    public GetDefinitionsResponseDocument getDefinitions(GetDefinitionsRequestDocument request) {
        // Mirrors getPlans but casts to the definition ReportType and searches the "definitions"
        // collection, with no RefersTo references added to the criteria.
        GetDefinitionsResponseDocument response = GetDefinitionsResponseDocument.Factory
                .newInstance();
        GetDefinitionsResponseType responseXml = response.addNewGetDefinitionsResponse();
        GetDefinitionsRequestType requestXml = request.getGetDefinitionsRequest();

        try {
            // Identifiers take precedence over the search, so the search is only read when the
            // identifier list is empty.
            if (requestXml.getIdentifierList().size() > 0) {
                HashSet<String> ids = new HashSet<String>();
                for (IdentifierType id : requestXml.getIdentifierList()) {
                    ids.add(id.getStringValue());
                }
                Set<XmlObject> results = repository.get(ids);
                for (XmlObject xml : results) {
                    // Results that are not definition reports abort the request with an unchecked
                    // exception naming the schema type.
                    if (XmlObjectCaster.canCast(
                            org.priledor.xml.report.definition.ReportType.class, xml, false)) {
                        responseXml
                                .getReportList()
                                .add(
                                        (org.priledor.xml.report.definition.ReportType) XmlObjectCaster
                                                .cast(
                                                        org.priledor.xml.report.definition.ReportType.class,
                                                        xml));
                    } else {
                        throw new RuntimeException(new StringBuilder("Unexpected result type (")
                                .append(xml.schemaType().getName().toString()).append(").")
                                .toString());
                    }
                }
            } else {
                // search
                String text = requestXml.getSearch().getTextSearch().getSearchString();

                try {
                    // The criteria are bound to DataManagementPlanDefinitionBean and carry only
                    // the search string plus two empty sets.
                    SearchResult results = repository
                            .query(
                                    "definitions",
                                    new TextSearchCriteria<DataManagementPlanDefinitionBean>(
                                            new TextSearchImpl(new HashSet<String>(),
                                                    new HashSet<String>(), text),
                                            DataManagementPlanDefinitionBean.class));
                    SearchResultType resultsXml = responseXml.addNewSearchResult();
                    for (Result result : results.getResults()) {
                        ResultType resultXml = resultsXml.addNewResult();
                        resultXml.setId(result.getIdentifier());
                        resultXml.setName(result.getName());
                        // set xhtml
                        XhtmlUtilities
                                .setXhtmlContent(resultXml.addNewDetail(), result.getDetail());
                    }
                } catch (InvalidCriteriaException e) {
                    // Logged, then rethrown unchecked, so the framework sees a fault instead of a
                    // Failure element.
                    logger.error(e);
                    // shouldnt get here
                    throw new RuntimeException(e);
                }
            }
        } catch (ObjectNotFoundException e) {
            responseXml.setFailure(e.getMessage());
        }
        return response;
    }

    @PayloadRoot(localPart = "GetStudiesRequest", namespace = "http://priledor.org/dmp/services")
    public GetStudiesResponseDocument getStudies(GetStudiesRequestDocument request) {
        // Fetches studies by identifier only; there is no search mode, and an empty identifier
        // list is passed on as an empty set.
        GetStudiesResponseDocument response = GetStudiesResponseDocument.Factory.newInstance();
        GetStudiesResponseType responseXml = response.addNewGetStudiesResponse();
        GetStudiesRequestType requestXml = request.getGetStudiesRequest();

        try {
            HashSet<String> ids = new HashSet<String>();
            for (IdentifierType id : requestXml.getIdentifierList()) {
                ids.add(id.getStringValue());
            }
            Set<XmlObject> results = repository.get(ids);
            for (XmlObject xml : results) {
                // Each result must cast to StudyUnitType, otherwise the request aborts with an
                // unchecked exception naming the schema type.
                if (XmlObjectCaster.canCast(StudyUnitType.class, xml, false)) {
                    responseXml.getStudyUnitList().add(
                            (StudyUnitType) XmlObjectCaster.cast(StudyUnitType.class, xml));
                } else {
                    throw new RuntimeException(new StringBuilder("Unexpected result type (")
                            .append(xml.schemaType().getName().toString()).append(").").toString());
                }
            }
        } catch (ObjectNotFoundException e) {
            // A missing identifier is reported as Failure text built from the exception message.
            responseXml.setFailure(e.getMessage());
        }
        return response;
    }

    @PayloadRoot(localPart = "CommitChangesRequest", namespace = "http://priledor.org/dmp/services")
    public CommitChangesResponseDocument commitChanges(CommitChangesRequestDocument request) {
        // Validates every addition, update and deletion first, collecting all problems in one
        // Failure text, and writes to the repository in a single save only when no problem was
        // found.
        CommitChangesResponseDocument response = CommitChangesResponseDocument.Factory
                .newInstance();
        CommitChangesResponseType responseXml = response.addNewCommitChangesResponse();
        CommitChangesRequestType requestXml = request.getCommitChangesRequest();
        // check that user and item locks match
        UserType user = requestXml.getUser();
        HashSet<String> ids = new HashSet<String>();
        HashSet<XmlObject> additions = new HashSet<XmlObject>();
        HashSet<XmlObject> deletions = new HashSet<XmlObject>();
        HashSet<XmlObject> updates = new HashSet<XmlObject>();
        // Once any check fails this stays true, which blocks the save while later checks keep
        // appending their messages.
        boolean failure = false;
        // One timestamp is taken up front so every added and updated item in this commit gets the
        // same version date.
        Calendar updateDate = Calendar.getInstance();

        if (requestXml.isSetAdditions()) {
            // Report2 entries are plan reports, Report entries are definition reports and
            // StudyUnit entries are studies; all three lists get the version date and are gathered
            // into the additions set.
            for (ReportType report : requestXml.getAdditions().getReport2List()) {
                report.setVersionDate(updateDate);
                additions.add(report);
                ids.add(report.getId());
            }
            for (org.priledor.xml.report.definition.ReportType report : requestXml.getAdditions()
                    .getReportList()) {
                report.setVersionDate(updateDate);
                additions.add(report);
                ids.add(report.getId());
            }
            for (StudyUnitType study : requestXml.getAdditions().getStudyUnitList()) {
                study.setVersionDate(updateDate);
                additions.add(study);
                ids.add(study.getId());
            }
            // check that additions are for items not already there
            for (String id : ids) {
                if (repository.contains(id)) {
                    if (!failure) {
                        // Failure starts as an empty string so the appends below can read it back;
                        // every message in this style begins with a newline.
                        responseXml.setFailure("");
                        failure = true;
                    }
                    // With existing ids a and b, the text becomes a newline plus the message for
                    // a, then a newline plus the message for b, in the set's iteration order.
                    responseXml.setFailure(new StringBuilder(responseXml.getFailure()).append(
                            "\nAdded Item (").append(id).append(") alread exists.").toString());
                }
            }
        }

        if (requestXml.isSetUpdates()) {
            // Every updated plan report must be locked by the committing user; otherwise a "not
            // locked" line is recorded.
            for (ReportType report : requestXml.getUpdates().getReport2List()) {
                report.setVersionDate(updateDate);
                updates.add(report);
                String id = report.getId();
                ids.add(id);
                if (!verifyLock(id, user)) {
                    // Unlike the addition checks, the first update message has no leading newline,
                    // so an unlocked update of x with no earlier failure gives exactly "Item (x)
                    // is not locked by the user.".
                    if (failure) {
                        responseXml.setFailure(new StringBuilder(responseXml.getFailure()).append(
                                "\nItem (").append(id).append(") is not locked by the user.")
                                .toString());
                    } else {
                        failure = true;
                        responseXml.setFailure(new StringBuilder("Item (").append(id).append(
                                ") is not locked by the user.").toString());
                    }
                }
            }
            // Definition report updates follow the same stamping, collection and lock rule as plan
            // report updates.
            for (org.priledor.xml.report.definition.ReportType report : requestXml.getUpdates()
                    .getReportList()) {
                report.setVersionDate(updateDate);
                updates.add(report);
                String id = report.getId();
                ids.add(id);
                if (!verifyLock(id, user)) {
                    if (failure) {
                        responseXml.setFailure(new StringBuilder(responseXml.getFailure()).append(
                                "\nItem (").append(id).append(") is not locked by the user.")
                                .toString());
                    } else {
                        failure = true;
                        responseXml.setFailure(new StringBuilder("Item (").append(id).append(
                                ") is not locked by the user.").toString());
                    }
                }
            }
            // Study updates are stamped and lock-checked the same way as reports.
            for (StudyUnitType study : requestXml.getUpdates().getStudyUnitList()) {
                study.setVersionDate(updateDate);
                updates.add(study);
                // The lock check for a study uses its URN, so the study must have been locked
                // under that URN.
                String id = study.getUrn();
                ids.add(id);
                if (!verifyLock(id, user)) {
                    if (failure) {
                        responseXml.setFailure(new StringBuilder(responseXml.getFailure()).append(
                                "\nItem (").append(id).append(") is not locked by the user.")
                                .toString());
                    } else {
                        failure = true;
                        responseXml.setFailure(new StringBuilder("Item (").append(id).append(
                                ") is not locked by the user.").toString());
                    }
                }
            }
        }
        // For each deletion the item is fetched, so it must exist, and its lock is checked; both
        // checks always run, so one id can add two lines.
        for (String id : requestXml.getDeletionList()) {
            try {
                // The fetched item object, not just its id, is passed on to the repository in the
                // deletions set.
                deletions.add(repository.get(id));

            } catch (ObjectNotFoundException e) {
                if (!failure) {
                    responseXml.setFailure("");
                    failure = true;
                }
                responseXml.setFailure(new StringBuilder(responseXml.getFailure()).append(
                        "\nDeleted Item (").append(id).append(") does not exist.").toString());
            }

            if (!verifyLock(id, user)) {
                if (!failure) {
                    responseXml.setFailure("");
                    failure = true;
                }
                responseXml.setFailure(new StringBuilder(responseXml.getFailure()).append(
                        "\nItem (").append(id).append(") is not locked by the user.").toString());
            }

        }
        // Only a fully clean commit reaches the repository; with any failure the response carries
        // the Failure text and nothing is written.
        if (!failure) {
            // update store
            try {
                // Additions, updates and deletions are written in one save call under the
                // request's context id.
                repository.save(requestXml.getContextId(), additions, updates, deletions);
                // The response echoes the stored additions and then the updates, each carrying its
                // new version date; deletions are not echoed.
                updateCommitResponseItems(additions, responseXml);
                updateCommitResponseItems(updates, responseXml);
            } catch (StoreException e) {
                // A store error is rethrown unchecked, so the caller gets a fault instead of a
                // response document.
                throw new RuntimeException(e);
            }
        }
        return response;
    }

    /**
     * Setter injection point for the shared repository; it must be called before the endpoint
     * serves any request.
     */
    public void setRepository(DmpSharedBaseXRepository repository) {
        this.repository = repository;
    }

    /**
     * Returns true only when a lock exists for the id and its holder matches the given user on
     * both id and location; an unlocked id returns false, so updates and deletions need a lock
     * taken earlier.
     */
    protected boolean verifyLock(String id, UserType user) {
        LockInformationType lock = repository.getLock(id);
        if (lock != null) {
            UserType lockUser = lock.getUser();
            if (lockUser.getId().equals(user.getId())
                    && lockUser.getLocation().equals(user.getLocation())) {
                return true;
            }
        }
        return false;
    }

    protected void addXmlToItems(XmlObject xml, GetItemsResponseType responseXml) {
        // Cast checks run in a fixed order: plan report, then definition report, then study; the
        // first match decides the list the item goes into.
        if (XmlObjectCaster.canCast(ReportType.class, xml, false)) {
            responseXml.getReport2List().add(
                    (ReportType) XmlObjectCaster.cast(ReportType.class, xml));
        } else if (XmlObjectCaster.canCast(
                org.priledor.xml.report.definition.ReportType.class, xml, false)) {
            responseXml
                    .getReportList()
                    .add(
                            (org.priledor.xml.report.definition.ReportType) XmlObjectCaster
                                    .cast(
                                            org.priledor.xml.report.definition.ReportType.class,
                                            xml));
        } else if (XmlObjectCaster.canCast(StudyUnitType.class, xml, false)) {
            responseXml.getStudyUnitList().add(
                    (StudyUnitType) XmlObjectCaster.cast(StudyUnitType.class, xml));
        } else {
            // Unrecognised objects are logged and left out, so getItems still returns the items
            // that did match.
            logger.error(new StringBuilder("Unknown object type (").append(
                    xml.schemaType().getName().toString()).append(")").toString());
        }
    }

    protected void updateCommitResponseItems(Set<XmlObject> items,
            CommitChangesResponseType responseXml) {
        // Uses the same cast order as addXmlToItems, but an item that matches none of the three
        // types aborts the response with an unchecked exception instead of being skipped.
        for (XmlObject item : items) {
            if (XmlObjectCaster.canCast(ReportType.class, item, false)) {
                responseXml.getReport2List().add(
                        (ReportType) XmlObjectCaster.cast(ReportType.class, item));
            } else if (XmlObjectCaster.canCast(
                    org.priledor.xml.report.definition.ReportType.class, item, false)) {
                responseXml
                        .getReportList()
                        .add(
                                (org.priledor.xml.report.definition.ReportType) XmlObjectCaster
                                        .cast(
                                                org.priledor.xml.report.definition.ReportType.class,
                                                item));
            } else if (XmlObjectCaster.canCast(StudyUnitType.class, item, false)) {
                responseXml.getStudyUnitList().add(
                        (StudyUnitType) XmlObjectCaster.cast(StudyUnitType.class, item));
            } else {
                // The sets passed in are built by commitChanges from its three typed request
                // lists, and this branch handles anything outside those types.
                throw new RuntimeException(
                        "Unexcepted exception casting items for response document.");
            }
        }
    }
}
