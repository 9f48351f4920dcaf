/*
 * Drives the import of tracker items from an uploaded file as a Spring Web Flow action, with one
 * path for Word (docx) documents and one for CSV or Excel sheets. Each flow step calls one public
 * method, and every step reads and writes the same ImportIssueForm from getFormObject, so values
 * set in one step feed the next. For example, setupForm resolves the project, tracker and related
 * test plan tracker. The Word preview stores outline styles on the form, and importFromWord reads
 * them back. Round-trip Word documents go through RoundtripImportController, which prepares
 * changes once, caches them on the form and saves them later.
 */
package com.oblavel.codebeamer.flow;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.InfoMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.TreeControllerSupport;
import com.oblavel.codebeamer.controller.support.UserSessionLocaleController;
import com.oblavel.codebeamer.controller.support.WordImportSupport;
import com.oblavel.codebeamer.flow.form.ImportIssueForm;
import com.oblavel.codebeamer.flow.form.Importer;
import com.oblavel.codebeamer.flow.importer.FileFormat;
import com.oblavel.codebeamer.flow.importer.models.WordImportAllConditionType;
import com.oblavel.codebeamer.flow.importer.models.WordImportConditionType;
import com.oblavel.codebeamer.flow.importer.models.WordImportStyleAction;
import com.oblavel.codebeamer.flow.importer.testrunsimport.TestRunInExcelImporter;
import com.oblavel.codebeamer.flow.roundtrip.RoundtripImportController;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.text.docx.DocxAnalyzerResults;
import com.oblavel.codebeamer.text.docx.DocxParsingContext;
import com.oblavel.codebeamer.text.docx.DocxToWiki;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.wiki.WikiUtils;
import com.oblavel.codebeamer.wiki.document.ExtendedElement;
import com.oblavel.codebeamer.wiki.document.ExtendedWikiDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.Errors;
import org.springframework.web.util.HtmlUtils;
import org.springframework.webflow.action.CompositeAction;
import org.springframework.webflow.execution.Action;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * All public methods work on the form from getFormObject rather than on fields of this action.
 * Tracker, selection and Word analysis state therefore lives in the form between flow steps, and
 * the injected collaborators are used only for lookups and persistence.
 */
public class ImportIssueAction extends AbstractImportAction<ImportIssueForm> {

    private static final Logger logger = Logger.getLogger(ImportIssueAction.class);
    
    /**
     * getAvailableTrackers drops any tracker whose type is contained in this list, so release and
     * test run trackers are never offered as alternative targets in the Word preview.
     */
    private static final List<TrackerTypeDto> otherTrackerExcludedTrackerTypes = new ArrayList<TrackerTypeDto>() {{
        add(TrackerTypeDto.RELEASE);
        add(TrackerTypeDto.TESTRUN);
    }};

    /**
     * These four DAOs are package-private. The other collaborators below are private.
     */
    @Autowired
    UserDao userDao;
    @Autowired
    TrackerDao trackerDao;
    @Autowired
    TrackerLayoutDao trackerLayoutDao;
    @Autowired
    TrackerItemDao trackerItemDao;
    
    @Autowired
    private TrackerItemManager trackerItemManager;
    
    @Autowired
    private UserSessionLocaleController localeController;
    
    @Autowired
    private TrackerManager trackerManager;

    @Autowired
    private ProjectManager projectManager;

    @Autowired
    private ColoredEntityIconProvider coloredEntityIconProvider;

    @Autowired
    private TreeControllerSupport treeControllerSupport;
    
	@Autowired
	private RoundtripImportController roundtripImportController;
	
	@Autowired
	private LicenseCode licenseCode;
	
    @Autowired
    private WordImportSupport wordImportSupport;

    /**
     * Used in two places: as the description of Word-imported items whose description trims to
     * blank, and as the label of the first status choice, whose value is the empty string.
     */
    private static final String EMPTY = "--";

    /**
     * Builds the URL of importIssue.spr with the tracker, the upload conversation and the Word table file format.
     *
     * @param request
     * @param form
     * @return the import URL
     */
    public static final String getImportTableFromWordUrl(HttpServletRequest request, ImportIssueForm form) {
        // The values are appended as they are, with no URL encoding. For example, context path
        // "/cb", tracker 5 and conversation "abc" give
        // "/cb/importIssue.spr?tracker_id=5&uploadConversationId=abc&fileFormat=" followed by the
        // value of FileFormat.wordTable.
        String cp = request.getContextPath();
        String url = cp + "/importIssue.spr?"
                + "tracker_id=" + form.getTrackerId()
                + "&uploadConversationId=" + form.getUploadConversationId()
                + "&fileFormat=" + FileFormat.wordTable;
        return url;
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.flow.AbstractImportAction#importData(org.springframework.webflow.execution.RequestContext)
     */
    @Override
    public Event importData(RequestContext context) throws Exception {

        HttpServletRequest request = getRequest(context);
        UserDto user = ControllerUtils.getCurrentUser(request);
        GlobalMessages gm = GlobalMessages.getInstance(request);
        // Messages left over from earlier steps are cleared, so the next view shows only the
        // outcome of this import.
        gm.clear();

        ImportIssueForm importIssueForm = getFormObject(context);

        // The form's format flag alone chooses the path. Word import has its own license check
        // inside importFromWord, while the CSV/Excel path relies on the importer's prepareImport.
        if (importIssueForm.isWordFormat()) {
            return importFromWord(request, user, importIssueForm);
        } else {
            return importFromCsvOrExcel(request, user, importIssueForm);
        }
    }

    public final Event createDataList(RequestContext context) throws Exception {

        // Each step delegates to this action's own methods, in this order: bind, clear the old
        // list, validate, build the list from the uploaded file, then validate again to surface
        // errors that the list building added.
        CompositeAction comp = new CompositeAction(new Action[] {
                // bind form input
                new Action() {
                    public Event execute(RequestContext ctx) throws Exception {
                        return ImportIssueAction.this.bind(ctx);
                    }
                },
                
                // clear any existing data list
                new Action() {
                    public Event execute(RequestContext ctx) throws Exception {
                        return ImportIssueAction.this.clearDataList(ctx);
                    }
                },
                
                // double check with validate
                new Action() {
                    public Event execute(RequestContext ctx) throws Exception {
                        return ImportIssueAction.this.validate(ctx);
                    }
                },
                
                // create and populate the data list based on the uploaded file
                new Action() {
                    public Event execute(RequestContext ctx) throws Exception {
                        return ImportIssueAction.this.createDataListFromFile(ctx);
                    }
                },
                
                // triple check, create data list might throw errors
                new Action() {
                    public Event execute(RequestContext ctx) throws Exception {
                        return ImportIssueAction.this.validate(ctx);
                    }
                }
        });
        
        // With stop on error, the first step that returns an error event ends the chain and its
        // event is returned. A form that fails binding or the first validation therefore never
        // reaches createDataListFromFile.
        comp.setStopOnError(true);
        return comp.execute(context);
    }

    /**
     * Re-creates the data list with forced auto assign after resetting the field mapping.
     *
     * @param context.
     * @return the Event of {@link #createDataList(RequestContext)}
     * @throws Exception
     */
    public Event selectOtherPart(RequestContext context) throws Exception {
        // Forced auto assign is set on the form before anything else. resetImportFieldMap then
        // clears the superclass mapping together with the Word selection and outline styles, and
        // createDataList rebuilds the list from the file. Only the event of the last step is
        // returned.
        ImportIssueForm form = getFormObject(context);
        form.setForceAutoAssign(true);

        Event event = bind(context);
        // reset the field mapping
        event = resetImportFieldMap(context);
        // create the data list again
        event = createDataList(context);
        return event;
    }


    public Event importFromWord(HttpServletRequest request, UserDto user, ImportIssueForm importIssueForm) throws Exception {
        // Word import is refused with AccessRightsException, not an error event, when the license
        // lacks 'trackerWordImport'. The check runs before any form value is read.
        if (!trackerItemManager.getLicenseCode().isEnabled("trackerWordImport")) {
            throw new AccessRightsException("Function 'trackerWordImport' is not enabled in " + trackerItemManager.getLicenseCode().getType());
        }
        // Only the id is set on this DTO. It is the default target for selected elements that are
        // routed neither to the related tracker nor to another tracker.
        TrackerDto tracker = new TrackerDto();
        tracker.setId(importIssueForm.getTrackerId());
        TrackerDto relatedTracker = importIssueForm.getRelatedTracker();
        // These hold generated element ids: the selected elements, the ones sent to the related
        // test plan tracker, and a map from element id to the id of another target tracker. Only
        // the map's key set is used for membership tests.
        List<Integer> elementsSelected = importIssueForm.getIssues();
        List<Integer> elementsGoToRelatedTracker = importIssueForm.getTrackerTypeChanged();
        Map<Integer, Integer> changedTrackerMap = importIssueForm.getChangedTracker();
        Set<Integer> elementsGoToOtherTracker = changedTrackerMap == null ? null : changedTrackerMap.keySet();
        final Map<Integer, Integer> attachToParent = importIssueForm.getAttachToParent();
        // The anonymous subclass supplies three hooks. The first picks the target tracker of each
        // parsed element, the second adjusts each item before it is created, and the third links
        // it after creation.
        DocxToTrackerImporter importer = new DocxToTrackerImporter(user, request) {
            @Override
            protected TrackerDto getTrackerForElement(ExtendedElement element) {
                Integer id = element.getGeneratedId();
                // Unselected elements get a null tracker. For selected ones the related tracker is
                // checked before the other-tracker map. For example, an element 12 listed both in
                // trackerTypeChanged and in changedTracker goes to the related tracker.
                if (!elementsSelected.contains(id)) {
                    return null;
                } else {
                    if (relatedTracker != null && elementsGoToRelatedTracker != null && elementsGoToRelatedTracker.contains(element.getGeneratedId())) {
                        return relatedTracker;
                    } else if (elementsGoToOtherTracker != null && elementsGoToOtherTracker.contains(element.getGeneratedId())) {
                        // The other tracker is loaded by id for the importing user each time an
                        // element is routed there.
                        return trackerManager.findById(user, changedTrackerMap.get(element.getGeneratedId()));
                    } else {
                        return tracker;
                    }
                }
            }
            
            @Override
            protected void beforeCreateTrackerItemDto(TrackerItemDto imported, TrackerItemDto parent) {
                // The parent reference is kept only when both items end up in equal trackers.
                // Otherwise the item is created without a parent, and afterCreateTrackerItemDto
                // links it instead.
                if (parent != null && !imported.getTracker().equals(parent.getTracker())) {
                    // issue is imported into a different tracker then that of its parent
                    // then we don't want to keep the parent reference
                    imported.setParent(null);
                }

                // enforce that description is not empty
                String trimmed = WikiUtils.trimWikiToNull(imported.getDescription());
                // trimWikiToNull can yield null, and defaultIfBlank maps null or blank to "--". A
                // description consisting only of whitespace markup is therefore stored as "--".
                trimmed = StringUtils.defaultIfBlank(trimmed, EMPTY);
                imported.setDescription(trimmed);

                // Items imported into a branch tracker are flagged as branch items.
                if (imported.getTracker().isBranch()) {
                	imported.setBranchItem(true);
                }
            }

            @Override
            protected void afterCreateTrackerItemDto(TrackerItemDto imported, TrackerItemDto parent) {
                // This is the same condition that cleared the parent in
                // beforeCreateTrackerItemDto. The lost hierarchy is replaced by a test case to
                // requirement link. A failed link is only logged, so it does not stop the rest of
                // the import.
                if (parent != null && !imported.getTracker().equals(parent.getTracker())) {
                    try {
                        treeControllerSupport.linkTestCaseToRequirement(request, user, imported, parent, null, true);
                    } catch (Exception e) {
                        logger.warn("exception while linking imported testCases to requirements", e);
                    }
                }
            }
        };
        // These settings come from the preview step. createWordPreViewHtmlMarkup stores the
        // outline styles and the heading flag on the form, and they are read back here so the
        // import splits the document the same way the preview did.
        importer.setMakeParagraphsToHeading1(importIssueForm.isMakeParagraphsToHeading1());
        importer.setOutlineStyles(importIssueForm.getOutlineStyles());
        importer.setAttachToParent(attachToParent);
        // The map holds only the folder or information category options that the user may access.
        // It is empty when neither category permission allows access.
        importer.setCategoryOptionMap(getCategoryOptionMap(importIssueForm));
        importer.setImportAsCategory(importIssueForm.getImportAsCategory());
        DocxAnalyzerResults wordImportResult = importIssueForm.getWordImportResult();
        // The docx file is the input kept in the analysis result that an earlier step stored on
        // the form.
        File file = wordImportResult.getInput();
        try {
            // The import, tagging and result message run together. Any exception becomes a global
            // error message, yet the flow still gets success, so the user sees the message in the
            // next view rather than through an error transition.
            Collection<TrackerItemDto> issuesCreated = importer.importFromWord(file, new DocxParsingContext(user, request), wordImportResult);
            LabelDto tag = tagAffectedIssues(user, importIssueForm.getTag(), issuesCreated);
            showNumImportedIssues(request, importIssueForm, issuesCreated, tag);
        } catch (Exception ex) {
            logger.warn("Unexpected exception in import", ex);
            GlobalMessages globalMessages = GlobalMessages.getInstance(request);
            globalMessages.error(ex);
            return success();
        }

        return success();
    }

    /**
     * @param form
     * @return map from the category option ids to category dto
     */
    private Map<Integer, TrackerChoiceOptionDto> getCategoryOptionMap(ImportIssueForm form) {
        // Each option is keyed by its id. Because the source is getCategoriesForTracker, the map
        // is empty whenever that method returns an empty set.
        Map<Integer, TrackerChoiceOptionDto> optionMap = new HashMap<>();
        LinkedHashSet<TrackerChoiceOptionDto> categories = getCategoriesForTracker(form);
        for (TrackerChoiceOptionDto option : categories) {
            optionMap.put(option.getId(), option);
        }
        return optionMap;
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.flow.AbstractImportAction#validate(org.springframework.webflow.execution.RequestContext)
     */
    @Override
    public Event validate(RequestContext context) throws Exception {
        // The superclass result is returned unless the form holds a round-trip Word document. In
        // that case an unchanged round trip, or a missing 'trackerWordImport' license, adds a
        // warning and returns no() instead of error().
        Event event = super.validate(context);
        
        ImportIssueForm form = getFormObject(context);
        if (form.isRoundTripWordDocument()) {
			if (form.getWordImportResult().isUnchangedRoundTrip()) {
				getGlobalMessages(context).warn("errors.import.file.with.altchunks");
				return no();
			}

			if (!trackerManager.getLicenseCode().isEnabled("trackerWordImport")) {
				getGlobalMessages(context).warn("tracker.issues.import.roundtrip.notavailable");
				return no();
			}
        }
        
        return event;
    }
    
    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.flow.AbstractImportAction#bindAndValidate(org.springframework.webflow.execution.RequestContext)
     */
    @Override
    public Event bindAndValidate(RequestContext context) throws Exception {
        GlobalMessages gm = getGlobalMessages(context);
        try {
            // Binding or validation errors do not change the returned event. They are added as
            // error messages, after a general import error message.
            Event result = super.bindAndValidate(context);
            Errors errors = getFormErrors(context);
            if (errors.hasErrors()) {
                logger.warn("Errors found in import:" + errors);
                gm.error("word.import.import.error");
                SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(getRequest(context));
                gm.getInfoMessages().addSpringErrors(messageResolver, InfoMessages.Level.ERROR, errors);
            }
            return result;
        } catch (Throwable ex) {
            gm.error("word.import.import.error");
            gm.error(HtmlUtils.htmlEscape(ex.getMessage()));
            logger.error(ex.getMessage(), ex);
            return error();
        }
    }

    private void showNumImportedIssues(HttpServletRequest request, ImportIssueForm importIssueForm,
            Collection<TrackerItemDto> importedItems, LabelDto tag) {
        GlobalMessages globalMessages = GlobalMessages.getInstance(request);
        // For a non-empty result, the count message is resolved with an empty third argument, and
        // the HTML links to the imported items are appended to it. An empty result uses its own
        // message key.
        if (!importedItems.isEmpty()) {
            String importedItemsLinks = createImportedItemsHtml(request, importedItems);
            String msg = SimpleMessageResolver.getInstance(request).getMessage("issue.import.result.message", importedItems.size(), "");
            msg += importedItemsLinks;
            globalMessages.info(msg);
        } else {
            globalMessages.info("issue.import.result.message.no.items", importedItems.size());
        }
        // When tagging produced a label, a second message names it and links to it with the
        // context path prefixed.
        if (tag != null) {
            globalMessages.info("issue.import.result.tagged", tag.getDisplayName(), request.getContextPath() + tag.getUrlLink());
        }

        // The imported items are kept on the form for the following views.
        importIssueForm.setImportedItems(importedItems);
    }

    protected Importer createImporter(ImportIssueForm importIssueForm, UserDto user) {
        // A new test run importer is built on each call and asked whether the form describes a
        // test run import for this user. Only when it says no is the generic Importer used.
        TestRunInExcelImporter testRunsImporter = new TestRunInExcelImporter(applicationContext);
        if(testRunsImporter.isTestRunImport(importIssueForm, user)) {
           logger.info("Using special importer for TestRuns");
           return testRunsImporter;
        }

        return new Importer(applicationContext);
    }

    public Event importFromCsvOrExcel(HttpServletRequest request, UserDto user, ImportIssueForm importIssueForm) throws Exception {
        Importer importer = createImporter(importIssueForm, user);
        // A failed preparation returns error() before anything is deleted or inserted.
        boolean success = importer.prepareImport(importIssueForm, user, request.getLocale(), request);
        if (!success) {
            return error();
        }
        //if tracker should be empty marked
        Boolean emptyTracker = importIssueForm.getEmptyTracker();
        // A null flag counts as false. When set, every item of the target tracker is deleted only
        // after preparation has succeeded and before the prepared items are inserted.
        if (Boolean.TRUE.equals(emptyTracker)) {
            List<TrackerItemDto> allItems = trackerItemDao.findByTrackers(user, Collections.singletonList(importer.getTracker()), null);
            trackerItemDao.delete(allItems, user);
        }
        List<TrackerItemDto> importedItems = importer.insertPreparedIssuesToDB(request, user, importIssueForm);
        // A null list from the insert signals a failure, which is reported as a save error message
        // with an error event.
        if (importedItems == null) {
            //something failed during insert
            GlobalMessages gm = GlobalMessages.getInstance(request);
            gm.addMessage(InfoMessages.Level.ERROR, "issue.import.save.error", false);
            return error();
        }

        LabelDto tag = tagAffectedIssues(user, importIssueForm.getTag(), importedItems);
        // The view reads the imported count and the number of import errors from these request
        // attributes.
        request.setAttribute("importedItems", importedItems.size());
        request.setAttribute("importErrors", importer.getNumImportErrors());

        showNumImportedIssues(request, importIssueForm, importedItems, tag);

        return success();
    }

    @Override
    protected Object createFormObject(RequestContext context) throws Exception {
        ImportIssueForm importIssueForm = new ImportIssueForm();
        // The Word import option is enabled on a new form only when the license has
        // 'trackerWordImport'.
        boolean enableWordImport = licenseCode.isEnabled("trackerWordImport");
        importIssueForm.setWordImportAllowed(enableWordImport);
    	return importIssueForm;
    }
    
    @Override
    public Event setupForm(RequestContext context) throws Exception {
        ImportIssueForm form = getFormObject(context);
        
        // Any data list from an earlier pass is dropped each time the form is set up.
        form.setDataList(null);
        
        HttpServletRequest request = getRequest(context);
        
        //project id
        final int projId = -1;
        // -1 marks an unset project id. It is filled from the PROJECT_DTO request attribute, or
        // stays -1 when that attribute is missing.
        if (form.getProjId() == projId) {
        	ProjectDto project = (ProjectDto) request.getAttribute("PROJECT_DTO");
        	form.setProjId(project != null ? project.getId() : -1);
        }
        
        //tracker id
        int trackerId = -1;
        // The parameter is read only when the form has no tracker yet. NumberUtils.toInt gives 0
        // for null or non-numeric text, so " 42 " becomes 42 and "abc" becomes 0. If the form
        // already has a tracker id, the local trackerId stays -1 and the lookup below is skipped.
        if (form.getTrackerId() == trackerId) {
            String tracker_id = request.getParameter("tracker_id");
            
            if (tracker_id != null) {
                try {
                    trackerId = NumberUtils.toInt(StringUtils.trimToNull(tracker_id));
                } catch (NumberFormatException nfEx) {
                    return error();
                }
            }
            form.setTrackerId(trackerId);
		}

        Locale locale = request.getLocale();
        // Number and date format choices are initialized on every setup, from the locale
        // controller and the request locale.
        form.initializeNumberFormats(localeController);
        form.initAvailableDateFormats(locale, null);

        // Only a positive id leads to a lookup. A tracker that is not found leaves the form's
        // tracker fields as they were.
        if (trackerId > 0) {
            TrackerDto tracker = trackerDao.findById(trackerId);
            if (tracker != null) {
				TrackerLayoutDto layout = trackerManager.getBasicLayout(tracker.getId());
                form.setTracker(tracker);
				form.setLayout(layout, applicationContext);
                form.setNumberFormat(locale.getLanguage());
                form.setUser((UserDto) context.getExternalContext().getCurrentUser());
                form.setTrackerShortDescription(tracker.getShortDescription());
                request.setAttribute("cancelUrl", request.getContextPath() + tracker.getUrlLink());
                // For requirement trackers, the default test plan tracker becomes the related
                // tracker only if the user can create items in it. importFromWord later sends
                // elements listed in trackerTypeChanged there.
                if (tracker.isRequirement()) {
                    // get the related tracker (test plan tracker) if current user has add permission 
                    TrackerDto relatedTracker = trackerManager.findDefaultTestPlanTracker(form.getUser(), tracker);
                    if (relatedTracker != null) {
                        if (trackerItemManager.canCreateNewItem(request, form.getUser(), relatedTracker)) {
                            form.setRelatedTracker(relatedTracker);
                        }
                    }
                }
            }
        }

        // This tests the form's tracker rather than the local id, so a tracker set in an earlier
        // setup also gets the mandatory field flag and the configuration URL.
        if (form.getTracker() != null) {
            request.setAttribute("hasTrackerMandatoryFields", wordImportSupport.hasTrackerMandatoryFields(form.getUser(), form.getTracker()));
            request.setAttribute("trackerCustomizeUrl", wordImportSupport.getFieldConfigUrl(request.getContextPath(), form.getTracker()));
        }
        
        // The superclass setup runs last, after the form has been filled.
        return super.setupForm(context);        
    }

    /**
     * Creates or modifies the preview.</br>
     * Form attributes are read and set as request attributes.  
     * 
     * @param context
     * @return {@code error()} if DocxAnalyzerResults is null, contains altchunks or cannot be parsed, otherwise {@code success()}
     * @throws Exception
     */
    public Event createWordPreViewHtmlMarkup(RequestContext context) throws Exception {
        ImportIssueForm form = getFormObject(context);
        HttpServletRequest request = getRequest(context);
        GlobalMessages gm = GlobalMessages.getInstance(request);
        DocxAnalyzerResults wordImportResult = form.getWordImportResult();
        // A missing analysis result means no usable upload. It ends the preview with a warning.
        if (wordImportResult == null) {
            gm.warn("errors.import.file.empty");
            return error();
        }
        File docxFile = wordImportResult.getInput();
        // no target tracker is needed for the preview
        DocxToTrackerImporter docxToTrackerImporter = new DocxToTrackerImporter(null, request) {
            @Override
            protected TrackerDto getTrackerForElement(ExtendedElement element) {
                return null;
            }
        };
        docxToTrackerImporter.setDocxAnalyzeResult(wordImportResult);
        // Cannot parse Word documents with altchunks.
        if (wordImportResult.getRoundtripDocumentDetector().isHasAltchunks()) {
            gm.warn("errors.import.file.with.altchunks");
            return error();
        }
        
        // Styles from the form are applied only when present. On the first preview the importer
        // keeps its own settings, and whatever it holds after parsing is stored back on the form
        // below.
        if (!CollectionUtils.isEmpty(form.getOutlineStyles())) {
            docxToTrackerImporter.setOutlineStyles(form.getOutlineStyles());
            docxToTrackerImporter.setMakeParagraphsToHeading1(form.isMakeParagraphsToHeading1());
        }
        
        ExtendedWikiDocument doc;
        // any parsing error is reported as a warning instead of breaking the flow
        try {
            DocxToWiki docxToWiki = docxToTrackerImporter.parseWordDocument(docxFile, new DocxParsingContext(request));
            doc = new ExtendedWikiDocument(docxToWiki, request, wordImportResult);
        } catch (Throwable th) {
            logger.error("Error parsing Word document", th);
            gm.warn(th.getMessage());
            return error();
        }
        
        List<String> outlineStyles = docxToTrackerImporter.getOutlineStyles();
        boolean makeParagraphsToHeading1 = docxToTrackerImporter.isMakeParagraphsToHeading1();
        
        // we need to save outlineStyles, so they can be passed back into next-step
        form.setOutlineStyles(outlineStyles);
        form.setMakeParagraphsToHeading1(makeParagraphsToHeading1);
        // The preview view reads the elements, the rendered HTML, the used outline styles and the
        // style and condition choices from these request attributes.
        request.setAttribute("allElements", doc.getAllElements());
        request.setAttribute("htmlPreViewMarkup", doc.renderToHtmlPreView(request));
        request.setAttribute("usedStyles", docxToTrackerImporter.getDocxAnalyzeResult().getUsedOutlineStyles());
        request.setAttribute("makeParagraphsToHeading1", makeParagraphsToHeading1);
        request.setAttribute("styleActions", WordImportStyleAction.ACTIONS);
        request.setAttribute("allConditionTypes", WordImportAllConditionType.ALL_CONDITION_TYPES);
        request.setAttribute("conditionTypes", WordImportConditionType.CONDITION_TYPES);

        // The other target trackers, their mandatory fields, the allowed categories and the icon
        // URLs let the view offer per-element routing, which importFromWord applies through the
        // changedTracker map.
        List<TrackerDto> availableTrackers = getAvailableTrackers(form);
        Map<TrackerDto, List<TrackerLayoutLabelDto>> mandatoryFieldsForTrackers = wordImportSupport.getMandatoryFieldsForTrackers(form.getUser(), availableTrackers);
        LinkedHashSet<TrackerChoiceOptionDto> categories = getCategoriesForTracker(form);
        request.setAttribute("availableTrackers", availableTrackers);
        request.setAttribute("mandatoryFields", mandatoryFieldsForTrackers);
        request.setAttribute("trackerCustomizeUrl", request.getContextPath() + "/proj/tracker/configuration.spr");
        request.setAttribute("categories", categories);
        request.setAttribute("trackerIconUrls", getTrackerIconUrls(form.getTracker(), availableTrackers, request));
        request.setAttribute("userSettingUrl", request.getContextPath() + "/ajax/wordImportUserSetting.spr");
        return success();
    }

    /**
     * Collects the options of the category field of the form's tracker.</br>
     * Only options with folder or information meaning are kept.
     *
     * @param form
     * @return LinkedHashSet with category options for the tracker or empty set.
     */
    private LinkedHashSet<TrackerChoiceOptionDto> getCategoriesForTracker(ImportIssueForm form) {
        // Reads the category field permission once from the tracker layout and once from the
        // default status layout. Access through either one is enough.
        TrackerDto tracker = form.getTracker();
        UserDto user = form.getUser();
        final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
        
        // check the category field (13) permission in the tracker layout and in the default status layout
        AccessPermissionDto categoryBasicPermission = getFieldPermission(user, tracker, 13, resolver, null);
        AccessPermissionDto categoryDefaultStatusPermission = getFieldPermission(user, tracker, 13, resolver, wordImportSupport.getDefaultStatus(resolver, tracker));
        if ((categoryBasicPermission != null && categoryBasicPermission.hasAccess(3))
         || (categoryDefaultStatusPermission != null && categoryDefaultStatusPermission.hasAccess(3))) {
            // The LinkedHashSet keeps the order of the choice option map's values while the filter
            // below removes options.
            LinkedHashSet<TrackerChoiceOptionDto> categories = new LinkedHashSet<TrackerChoiceOptionDto>(resolver.getFieldChoiceOptions(tracker, Integer.valueOf(13)).values());
            Iterator<TrackerChoiceOptionDto> it = categories.iterator();
            while (it.hasNext()) {
                TrackerChoiceOptionDto option = it.next();
                // An option stays only if it has folder meaning or information meaning.
                if (!option.hasFolderMeaning() && !option.hasInformationMeaning()) {
                    it.remove();
                }
            }
            return categories;
        }
        // When neither layout grants access, an empty set is returned, so callers always get a
        // non-null set.
        return new LinkedHashSet<TrackerChoiceOptionDto>();
    }

    /**
     * Looks up the permission of a field in the tracker layout if {@link NamedDto} <code>defaultStatus</code> is null,</br>
     * otherwise in the status layout of <code>defaultStatus</code>.
     * 
     * @param user
     * @param tracker
     * @param fieldId
     * @param resolver
     * @param defaultStatus
     * @return the AccessPermissionDto for the field, or null if not found
     */
    private AccessPermissionDto getFieldPermission(UserDto user, TrackerDto tracker, int fieldId, final TrackerItemFieldHandler resolver, NamedDto defaultStatus) {
        ReadOnlyLayoutDto layout;
        // A null status selects the tracker layout, and any other status selects that status's
        // layout.
        if (defaultStatus == null) {
            layout = resolver.getTrackerLayout(tracker.getId());
        } else {
            layout = resolver.getStatusLayout(tracker.getId(), defaultStatus.getId());
        }
        List<AccessPermissionDto> permissions = resolver.getFieldAccessPermissions(user, null, layout);
        // Linear search over the user's field permissions in that layout. The first entry with the
        // field id wins, and null means the field has no entry.
        for (AccessPermissionDto permission : permissions) {
            if (permission.getFieldId().equals(fieldId)) {
                return permission;
            }
        }
        return null;
    }

    /**
     * Returns the sorted list of the other trackers of the form's project.</br>
     * A tracker is kept only if it is not {@link ImportIssueForm#tracker}, the user may add items to it
     * and it is not a release or test run tracker.
     * 
     * @param form
     * @return the tracker List, or an empty list if the project is not found.
     */
    private List<TrackerDto> getAvailableTrackers(ImportIssueForm form) {
        UserDto user = form.getUser();
        EntityCache cache = EntityCache.getInstance(user);
        TrackerDto currentTracker = form.getTracker();
        Integer projectId = form.getProjId();
        ProjectDto project = projectManager.findById(user, projectId);
        if (project != null) {
            List<TrackerDto> trackers = trackerManager.findByProject(user, project);
            // A tracker is removed if it equals the form's tracker, if the user lacks issue_add
            // permission in the entity cache, or if its type is excluded. The rest are sorted by
            // TrackerDto's natural order.
            for (Iterator<TrackerDto> it = trackers.iterator(); it.hasNext();) {
                TrackerDto tracker = it.next();
                if (currentTracker.equals(tracker)
                        || !cache.hasPermission(tracker, TrackerPermission.issue_add)
                        || otherTrackerExcludedTrackerTypes.contains(tracker.getType())) {
                    it.remove();
                }
            }
            Collections.sort(trackers);
            return trackers;
        }
        // An unknown project yields an empty list rather than null.
        return new ArrayList<TrackerDto>();

    }
    
    private Map<TrackerDto, String> getTrackerIconUrls(TrackerDto currentTracker, List<TrackerDto> trackerList, HttpServletRequest request) {
        // The current tracker is added first. The map is keyed by TrackerDto, so an equal tracker
        // in the list overwrites it with the same kind of URL. Each URL is prefixed with the
        // context path.
        Map<TrackerDto, String> iconUrls = new HashMap<>();
        iconUrls.put(currentTracker, request.getContextPath() + coloredEntityIconProvider.getIconUrl(currentTracker));
        
        for (TrackerDto tracker : trackerList) {
            iconUrls.put(tracker, request.getContextPath() + coloredEntityIconProvider.getIconUrl(tracker));
        }

        return iconUrls;
    }
    

    /**
     * Creates two lists (users and status) and stores them
     * in ImportIssueForm.
     */
    public Event populateUserAndStatusLists(RequestContext context) throws Exception {
        ImportIssueForm form = getFormObject(context);
        // A missing tracker rejects the form with a global error before any list is built.
        TrackerDto tracker = trackerDao.findById(new Integer(form.getTrackerId()));
        if (tracker == null) {
            return showTrackerNotFoundError(context);
        }

        List<PropertyValue> userList = new ArrayList<PropertyValue>();
        List<UserDto> users = userDao.findByProjectId(form.getUser(), tracker.getProject().getId());

        HttpServletRequest request = getRequest(context);
        UserDto currentUser = ControllerUtils.getCurrentUser(request);
        // When the current user is a project member, the list is copied and that user is moved to
        // the front, so the user is offered first. The DAO's list itself is not modified.
        if (users.contains(currentUser)) {
            users = new ArrayList<UserDto>(users);
            users.remove(currentUser);
            users.add(0, currentUser);
        }
        for (UserDto user : users) {
            // Only activated users with a positive id are offered. The label is the name followed
            // by last and first name, for example "u1 (Last,First)", and the value is the user id
            // as a string.
            if (user.getId() > 0 && user.isActivated()) {
                String label = user.getName() + " (" + user.getLastName() + "," + user.getFirstName() + ")";
                userList.add(new PropertyValue(label, user.getId().toString()));
            }
        }
        form.setUserList(userList);

        // choice options of the status field (7)
        List<TrackerChoiceOptionDto> statusValues = trackerLayoutDao.findChoiceOptionsByTrackerAndLabel(new Integer(form.getTrackerId()), Integer.valueOf(7));

        List<PropertyValue> statusList = new ArrayList<PropertyValue>();
        // The first status choice is "--" with an empty value, ahead of the tracker's status
        // options in DAO order.
        statusList.add(new PropertyValue(EMPTY, ""));
        for (TrackerChoiceOptionDto status : statusValues) {
            statusList.add(new PropertyValue(status.getName(), status.getId().toString()));
        }
        form.setStatusList(statusList);

        return success();
    }

    /**
     * Rejects the the ImportIssueForm with 'tracker not found' error.
     * @param context
     * @return error() action result
     * @throws Exception
     */
    private Event showTrackerNotFoundError(RequestContext context) throws Exception {
        Errors errors = getFormErrors(context);
        // The error is a global rejection on the form's Errors object, not bound to any field.
        errors.reject("errors.import.tracker.notfound");
        return error();
    }

    @Override
    public Event createPreviewParameterList(final RequestContext context) throws Exception {
        HttpServletRequest request = getRequest(context);
        UserDto user = ControllerUtils.getCurrentUser(request);
        ImportIssueForm form = getFormObject(context);
        // A missing tracker ends the preview with a global form error before any importer is
        // created.
        TrackerDto tracker = trackerDao.findById(new Integer(form.getTrackerId()));
        if (tracker == null) {
            return showTrackerNotFoundError(context);
        }

        Importer importer = createImporter(form, user);
        // The importer runs in preview mode, and its success flag decides both the event and
        // whether the view offers finishing.
        importer.setPreview(true);
        boolean success = importer.prepareImport(form, user, request.getLocale(), request);
        // Rows are preselected even when preparation failed, so the preview table still shows a
        // selection.
        form.selectRowsIfNotYetSelected();

        // Import errors do not stop the preview on their own. They produce a warning with the
        // error count.
        if (importer.getNumImportErrors() > 0) {
            GlobalMessages.getInstance(request).warn("issue.import.has.errors", importer.getNumImportErrors());
        }

        context.getRequestScope().put("finishAllowed", success);
        return success ? success() : error();
    }
    
    @Override
    public Event resetImportFieldMap(final RequestContext context) throws Exception {
        // Besides the superclass mapping, the Word element selection, outline styles and heading
        // flag are cleared, so the next preview starts from the importer's defaults.
        super.resetImportFieldMap(context);
        ImportIssueForm form = getFormObject(context);
        form.setIssues(null);
        form.setOutlineStyles(null);
        form.setMakeParagraphsToHeading1(false);
        return success();
    }

    /**
     * Removes the round trip changes from the ImportIssueForm.
     * 
     * @param context the request context.
     * @return success()
     * @throws Exception
     */
    public Event importFromWordRoundTripClearScope(RequestContext context) throws Exception {
        ImportIssueForm form = getFormObject(context);
        // Clearing the cached changes makes the next importFromWordRoundTrip prepare them again
        // from the document.
        form.setRoundTripChanges(null);
        return success();
    }

    /**
     * Reads the round trip changes from the Word document</br>
     * and stores them into the ImportIssueForm, unless they are already there.
     * 
     * @param context the request context.
     * @return success() if the changes are present or were prepared successfully, otherwise error().
     * @throws Exception
     */
    public Event importFromWordRoundTrip(RequestContext context) throws Exception {
        ImportIssueForm form = getFormObject(context);
        // Changes already on the form are reused without reading the document again. Only
        // importFromWordRoundTripClearScope discards them.
        if (form.getRoundTripChanges() != null) {
            return success();
        }
        HttpServletRequest request = getRequest(context);
        boolean success = roundtripImportController.prepareImportChanges(form, request);
        return success ? success() : error();
    }
    
    /**
     * Saves the found round trip changes.</br>
     * 
     * @param context the request context.
     * @return success() if saving succeeded, otherwise error()
     * @throws Exception
     */
    public Event saveImportFromWordRoundTrip(RequestContext context) throws Exception {
        HttpServletRequest request = getRequest(context);
        ImportIssueForm form = getFormObject(context);
        // Saving is delegated entirely to the controller, and only its success flag is turned into
        // the event.
        RoundtripImportController.RoundtripChangeResults results = roundtripImportController.saveImportFromWordRoundTrip(request, form);
        return results.success ? success() : error();
    }

    public void initConversions(RequestContext context) throws Exception {
        ImportIssueForm form = getFormObject(context);
        // Conversions are set up again, and save errors from an earlier attempt are cleared.
        form.initConversions();
        form.getSaveErrors().clear();
    }
    
    public void groupDataOfTableColumns(RequestContext context) throws Exception {
        ImportIssueForm form = getFormObject(context);
        form.groupDataOfTableColumns();
    }

    public Event isRunInExcelImport(RequestContext context) throws Exception {
        HttpServletRequest request = getRequest(context);
        UserDto user = ControllerUtils.getCurrentUser(request);
        ImportIssueForm form = getFormObject(context);

        TestRunInExcelImporter importer = new TestRunInExcelImporter(applicationContext);
        // A yes also prepares the form for the test run import: option lists are created, the
        // importer sets up the field mapping, and then the table column data is grouped.
        boolean runInExcel = importer.isTestRunImport(form, user);
        if(runInExcel){
            setupRunInExcelImport(importer, context);
        }

        return runInExcel ? yes() : no();
    }

    private void setupRunInExcelImport(TestRunInExcelImporter importer, RequestContext context) throws Exception {
        runInExcelImportAutoMapping(importer, context);

        groupDataOfTableColumns(context);
    }

    private void runInExcelImportAutoMapping(TestRunInExcelImporter importer, RequestContext context) throws Exception {
        // The option lists are created before the importer maps fields, so the mapping is done
        // against the lists.
        createOptionLists(context);

        ImportIssueForm form = getFormObject(context);
        importer.setupFieldMapping(form);
    }
}
