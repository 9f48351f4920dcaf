/*
 * Imports rows from an Excel or CSV sheet, or the elements of a parsed Word document, into a
 * tracker as new items. For tabular data, Importer.prepareImport turns each data row into a
 * TrackerItemDto through storeValueToIssue and the choice, user, date and number helpers, and
 * records per-cell errors. The preview step runs that same preparation with the previewImport flag
 * set, so no choice options are saved. importFromCsvOrExcel prepares again, optionally empties the
 * tracker, inserts the prepared items and reindexes. Word import walks the document's element tree
 * and creates each item through the tracker item manager, with its parent and attachments.
 */
package com.oblavel.codebeamer.flow;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.CreateUpdateUserController;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.UserSessionLocaleController;
import com.oblavel.codebeamer.flow.form.ImportHierarchyBuilder;
import com.oblavel.codebeamer.flow.form.ImportIssueForm;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.wiki.document.ExtendedElement;
import com.oblavel.codebeamer.wiki.document.ExtendedElementAttachment;
import com.oblavel.codebeamer.wiki.document.ExtendedWikiDocument;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.Errors;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Action for import Issues from an Excel, CSV or Word file into {@link TrackerDto trackers}.
 * The actual import of Excel or CSV data is the following:
 * <ul>
 * <li>load the mapping information into the form</li>
 * <li>foreach row in the imported file
 * <ul>
 * <li>parse the columns based on the mapping</li>
 * <li>store the values in the tracker item</li>
 * </ul>
 * </li>
 * <li>persist the tracker items</li>
 * </ul>
 */
public class ImportIssueAction extends AbstractImportAction<ImportIssueForm> {

    /**
     * Static logger, needed by the static getDateTime and used for most warnings; other messages
     * go through the inherited logger field.
     */
    private static final Logger log = Logger.getLogger(ImportIssueAction.class);

    private Indexer indexer;
    private UserDao userDao;
    private TrackerDao trackerDao;
    private TrackerLayoutDao trackerLayoutDao;
    private TrackerItemDao trackerItemDao;
    private EntityReferenceResolver entityReferenceResolver;
    private TrackerItemManager trackerItemManager;

    /**
     * Unlike the other collaborators this one is autowired; setupForm hands it to the form to
     * build the number format choices.
     */
    @Autowired
    private UserSessionLocaleController localeController;

    /**
     * Placeholder text, used as the summary or description of a Word entry that lacks one and as
     * the label of the blank status choice in preview; getChoiceValues treats any text starting
     * with "-" as unset.
     */
    private static final String EMPTY = "--";

    /**
     * Set to TRUE only while the preview's prepareImport runs, and removed in a finally block;
     * getChoiceValues reads it to skip saving new choice options. Because it is thread-local, one
     * request's preview does not affect another request served by the same action instance.
     */
    private final ThreadLocal<Boolean> previewImport = new ThreadLocal<>();

    /**
     * Holds the state of one preparation pass: a new Importer is made per request, prepareImport
     * fills preparedIssues and errors row by row, and the caller then either inserts the prepared
     * items or shows the errors.
     */
    class Importer {

        /**
         * Counts failed cells and failed rows during preparation; importFromCsvOrExcel adds failed
         * inserts to the same counter.
         */
        int numImportErrors = 0;

        /**
         * Tracker was found by id
         */
        TrackerDto tracker;

        /**
         * The issues are prepared according to the import-mapping
         */
        List<TrackerItemDto> preparedIssues = new ArrayList<>();

        /**
         * Stores import-errors per row
         */
        List<List<String>> errors = new ArrayList<>();

        /**
         * Preview import keeps the indentation of the imported data
         */
        private boolean preview = false;

        public boolean isPreview() {
            return preview;
        }

        /**
         * Fluent setter that must be called before prepareImport, because the hierarchy builder
         * reads the flag while the hierarchy is discovered.
         */
        public Importer setPreview(boolean preview) {
            this.preview = preview;
            return this;
        }

        /**
         * Prepares (parses) the import-data (retrieved from the form) to {@link TrackerItemDto tracker-items}
         */
        public boolean prepareImport(ImportIssueForm importIssueForm, UserDto user) {
            // A missing tracker and a missing issue_add permission both end preparation with false
            // before any data is read.
            tracker = trackerDao.findById(user, importIssueForm.getTrackerId());

            if (tracker == null || !EntityCache.getInstance(user).getUserPermissions(
                    EntityCache.TRACKER_TYPE, tracker.getId()).contains("issue_add")) {

                log.warn("User " + user + " has no "
                        + "issue_add" + " permission on " + tracker);
                return false;
            }

            // Keys are label ids as strings, plus the literal keys "Comment" and "Comment Format";
            // values are zero-based column indexes into the data rows.
            Map<String, Integer> importFieldMap = importIssueForm.getImportFieldMap();
            Integer defaultUserId = importIssueForm.getDefaultUserId();
            Integer defaultStatusId = importIssueForm.getDefaultStatusId();
            // The form's row number is one-based, so one is subtracted: e.g. 2 skips a header row
            // and starts at index 1. Zero or negative values are clamped to index 0.
            int startImportAtRow = importIssueForm.getStartImportAtRow() - 1; // offset
            if (startImportAtRow < 0) {
                startImportAtRow = 0;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Importing:" + importIssueForm);
            }

            // Submitter fallback: the chosen default user if Acl finds it, otherwise the logged-in
            // user.
            UserDto defaultSubmitter = null;
            if (defaultUserId != null) { //the default user has been selected, so use the appropriate one
                defaultSubmitter = Acl.findUser(defaultUserId); //leave null if user could not be found
            }
            if (defaultSubmitter == null) { //use the logged user as default submitter/assignee
                defaultSubmitter = user;
            }

            // load existing options
            Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceOptions = new HashMap<>(
                trackerLayoutDao.getTrackerChoiceOptions(tracker));

            //later the choiceOptions may be extended (cached) to avoid further select-query executions, so use a copy

            List<List<Object>> data = importIssueForm.getDataList();

            //start from a certain row
            if (data == null || data.size() <= startImportAtRow) {
                // Reached when there are no rows at all, or when every row lies before the start
                // row.
                log.warn("Nothing to import");
                return false;
            }
            // From here rowIdx 0 means the first imported row; log messages add
            // getStartImportAtRow back to report rows of the file.
            data = data.subList(startImportAtRow, data.size());

            // Filled while rows are prepared, so a parent-id cell (label 76) can only resolve to
            // an item from an earlier row that had an id column mapped.
            Map<Integer, TrackerItemDto> issuesIndexedByOldIds = new HashMap<>(data.size());
            // Computed over the trimmed data, so each parent index is a position in
            // preparedIssues, not a file row. It is null when hierarchy import is off or no
            // indentation column resolves.
            List<Integer> hierarchyParentIndexes = discoverIssueHierarchy(importIssueForm, importFieldMap,
                    data);

            int rowIdx = 0;
            for (List<Object> dataRow : data) {

                // One error list is added per row, even for rows that end up skipped, so
                // errors.get(i) matches data row i in the preview.
                List<String> rowErrors = new ArrayList<>();
                errors.add(rowErrors);

                // Each row starts as a fresh item carrying the tracker and the default submitter;
                // a mapped submitter column overwrites the submitter later.
                TrackerItemDto trackerItem = new TrackerItemDto();
                trackerItem.setTracker(tracker);
                trackerItem.setSubmitter(defaultSubmitter);

                // Counts the cells actually stored; a row whose mapped cells are all null counts
                // zero and is skipped.
                int changedFields = 0;
                for (TrackerLayoutLabelDto ld : importIssueForm.getImportableFields()) {

                    // An unmapped field gives null here and so falls into the value == null
                    // branch.
                    Integer columnMappedToField = importFieldMap.get(String.valueOf(ld.getId()));

                    Object value = null;
                    try {
                        if (columnMappedToField != null) {
                            try {
                                // A row shorter than the mapped column leaves the value null
                                // instead of failing the row.
                                value = dataRow.get(columnMappedToField);
                            } catch (IndexOutOfBoundsException ex) {
                                log.warn("IndexOutOfBoundsException, the mapped column "
                                        + columnMappedToField + " is out of range");
                            }
                        }
                        if (value == null) {
                            switch (ld.getId()) {
                                // Status is set even without a mapped cell, from the default
                                // status id. With throwException false, a missing default leaves
                                // the status null rather than failing the row.
                                case 7: // status, don't allow unset status
                                    trackerItem.setStatus(getChoiceValue(tracker, ld, "",
                                            defaultStatusId, choiceOptions, false));
                                    break;
                                default:
                                    log.debug("Skipping column with label-id: "
                                            + ld.getId()
                                            + " no import-data is mapped to that");
                            }
                        } else {
                            // Failures thrown here, such as a NumberFormatException for a
                            // non-numeric id or an IllegalArgumentException for an unknown status,
                            // are caught below per cell, so one bad cell does not stop the rest of
                            // the row.
                            storeValueToIssue(importIssueForm, user, defaultStatusId, defaultSubmitter,
                                    tracker, choiceOptions, issuesIndexedByOldIds, trackerItem, ld, value);
                            changedFields++;
                        }
                    } catch (Throwable ex) {
                        // The message is stored under the mapped column index so the preview can
                        // mark that cell; unmapped fields and exceptions without a message are
                        // counted but not stored.
                        numImportErrors++;
                        addError(rowErrors, columnMappedToField, ex.getMessage());

                        logger.info("Could not store value <"
                                + value
                                + "> found at row:<"
                                + (rowIdx + importIssueForm.getStartImportAtRow())
                                + ", column:<"
                                + columnMappedToField + "> to field " + ld );
                    }
                }

                if (changedFields == 0) {
                    log.info("No column data found, skipping record...");
                    // The null placeholder keeps the skipped row's slot in preparedIssues, which
                    // both the hierarchy parent indexes and the insert loop's row counter rely on.
                    preparedIssues.add(null);
                } else {
                    // A blank submitter cell makes getUser return null, so the importing user is
                    // used instead.
                    if (trackerItem.getSubmitter() == null) {
                        trackerItem.setSubmitter(user);
                    }
                    try {
                        // The comment and the parent are applied after all fields. That way the
                        // comment can copy the submitted-at value the row set, and the parent
                        // lookup sees the earlier rows already in preparedIssues.
                        addComment(importIssueForm, importFieldMap, user, dataRow, trackerItem);
                        applyHierarchy(hierarchyParentIndexes, preparedIssues, rowIdx, trackerItem);
                        // This is the id read from an id column (label 0), not a saved id; rows
                        // without one cannot be named as a parent by id.
                        Integer oldId = trackerItem.getId();
                        if (oldId != null) {
                            //cache
                            issuesIndexedByOldIds.put(oldId, trackerItem);
                        }
                        preparedIssues.add(trackerItem); //null is the flag, that it should not be imported
                    } catch (Throwable ex) {
                        logger.warn("Failed to insert data from import row <"
                                + (rowIdx + importIssueForm.getStartImportAtRow()) + ">", ex
                        );
                        numImportErrors++;
                    }
                }
                rowIdx++;
            }
            return true;
        }

        /**
         * Pads rowErrors with nulls up to the column index: e.g. an error in column 3 of an empty
         * list gives [null, null, null, message].
         */
        private void addError(List<String> rowErrors, Integer column, String errorMessage) {
            if (column == null || StringUtils.isEmpty(errorMessage)) {
                return;
            }
            while (rowErrors.size() <= column) {
                rowErrors.add(null); // ensure size
            }
            rowErrors.set(column, errorMessage);
        }

        private void applyHierarchy(List<Integer> hierarchyParentIndexes,
                List<TrackerItemDto> importedIsssues, int rowIdx,
                TrackerItemDto trackerItem) {

            // With no hierarchy built, the item keeps whatever parent a parent-id cell gave it.
            if (hierarchyParentIndexes == null || hierarchyParentIndexes.size() < rowIdx) {
                return; // not available, bad case
            }
            // The builder's list holds, for each data row, the index of its parent row, or null
            // for a top-level row.
            Integer parentIdx = hierarchyParentIndexes.get(rowIdx);
            if (parentIdx == null) {
                return; // not found, no parent
            }
            try {
                // The parent is whatever sits at that index in preparedIssues, which is null for a
                // skipped row, so such a row's children end up without a parent.
                TrackerItemDto parent = importedIsssues.get(parentIdx);
                trackerItem.setParent(parent);

            } catch (ArrayIndexOutOfBoundsException ex) {
                logger.warn("Invalid parent index for " + trackerItem + " at row " + rowIdx + 
                        ", invalid index is:" + parentIdx);
            }
        }

        private List<Integer> discoverIssueHierarchy(ImportIssueForm importIssueForm,
                Map<String, Integer> importFieldMap, List<List<Object>> data) {
            List<Integer> hierarchyParentIndexes = null;
            if (importIssueForm.isImportHierarchies() && importIssueForm.getImportHierarchyIndentationColumn() != null) {
                Integer indentColumn = importIssueForm.getImportHierarchyIndentationColumn();
                // -1 selects the column mapped to the summary field (label id 3); if the summary
                // is unmapped, no hierarchy is built.
                if (indentColumn != null && indentColumn == -1) { //use the column mapped to the summary
                    indentColumn = importFieldMap.get(String.valueOf(3));
                }

                if (indentColumn != null) {
                    ImportHierarchyBuilder hierarchyBuilder = new ImportHierarchyBuilder();
                    // The real import asks the builder to strip the indentation from the data,
                    // while preview leaves it in place.
                    hierarchyBuilder.setRemoveIndentation(!preview);
                    hierarchyBuilder.setIndentColumn(indentColumn);

                    hierarchyParentIndexes = hierarchyBuilder.buildHierarchy(data);
                }
            }
            return hierarchyParentIndexes;
        }


    }


    @Override
    public Event importData(RequestContext context) throws Exception {
        // The superclass step runs first, its result is ignored, and the form's format flag picks
        // the import path.
        super.importData(context);

        HttpServletRequest request = (HttpServletRequest)context.getExternalContext().getNativeRequest();
        UserDto user = ControllerUtils.getCurrentUser(request);

        ImportIssueForm importIssueForm = getFormObject(context);
        if (importIssueForm.isWordFormat()) {
        	return importFromRtf(request, user, importIssueForm);
        }

        return importFromCsvOrExcel(request, user, importIssueForm);
    }

	public Event importFromRtf(HttpServletRequest request, UserDto user, ImportIssueForm importIssueForm) throws Exception {
        // Word import is gated by a license feature; the AccessRightsException propagates out of
        // the flow step.
        if (!trackerItemManager.getLicenseCode().isEnabled("trackerWordImport")) {
            throw new AccessRightsException(
                    "Function 'trackerWordImport' is not enabled in " + trackerItemManager.getLicenseCode().getType());
        }

		// Only the id is set on this tracker object, and every created item gets it as is.
		TrackerDto tracker = new TrackerDto();
		tracker.setId(importIssueForm.getTrackerId());

		List<List<Object>> data = importIssueForm.getDataList();
		// For Word input, the data list carries the parsed document as the only cell of the first
		// row.
		ExtendedWikiDocument doc = (ExtendedWikiDocument) data.get(0).get(0);
		parseTrackerItems(user, tracker, doc, new ActionData(request));
		// The reported count is the number of all document elements, including entries that
		// createRequirement dropped as empty.
		importIssueForm.setImportedIssues(doc.getAllElements().size());
		return success();
	}


	private void parseTrackerItems(UserDto user, TrackerDto tracker, ExtendedWikiDocument doc, ActionData data)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		// One timestamp is shared as the submitted-at time of every item in this import.
		Date now = new Date();
		createRequirement(user, tracker, doc.getElements(), null, data, now);
	}
	/**
	 * Creates the tracker items for the elements and, recursively, for their children.
	 * The requirements are constructed in memory along with their binary attachments.
	 *
	 * @param user
	 *            user who performs the import
	 *
	 * @param tracker
	 *            the tracker where the requirements are imported
	 *
	 * @param elements
	 *            elements to be imported
	 *
	 * @param parent
	 *            parent item
	 */
	private void createRequirement(UserDto user, TrackerDto tracker, Collection<ExtendedElement> elements, TrackerItemDto parent, ActionData data, Date now)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		// Depth-first: each element's item is created before its children, and the returned item
		// becomes their parent. When an element is dropped as empty, null is passed, so its
		// children are created without a parent.
		for (ExtendedElement element : elements) {
			TrackerItemDto issue = createRequirement(user, tracker, element.getName(), element.getMarkup(), element.getAttachments(),
					parent, data, now);

			createRequirement(user, tracker, element.getChildren(), issue, data, now);
		}
	}

	/**
	 * Creates a single tracker item with its attachments; empty entries are dropped.
	 *
	 * @param user
	 *            user who performs the import
	 *
	 * @param tracker
	 *            the tracker where the requirements are imported
	 *
	 * @param summary
	 *            the summary of the tracker item
	 *
	 * @param description
	 *            the description of the tracker item
	 *
	 * @param parent
	 *            the parent item
	 */
	private TrackerItemDto createRequirement(UserDto user, TrackerDto tracker, String summary, String description,
			Collection<ExtendedElementAttachment> attachments, TrackerItemDto parent, ActionData data, Date now)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		// Both parts are trimmed, and blank text becomes null.
		summary = StringUtils.trimToNull(summary);
		description = StringUtils.trimToNull(description);

		// remove trailing spaces and #
		description = StringUtils.trimToNull(StringUtils.stripEnd(description, " #"));

		if (logger.isDebugEnabled()) {
			logger.debug("Summary <" + summary + "> Description <" + description + ">");
		}

		// Entries with neither a summary nor a description create nothing and return null.
		if (summary == null && description == null) {
			logger.info("Dropping empty entry");
			return null;
		}

		TrackerItemDto trackerItem = new TrackerItemDto();
		trackerItem.setParent(parent);
		trackerItem.setTracker(tracker);
		trackerItem.setSubmittedAt(now);
        // A missing part is replaced by the placeholder, so an entry with only a description still
        // gets a name.
        trackerItem.setName(StringUtils.defaultString(summary, EMPTY));
        trackerItem.setDescription(StringUtils.defaultString(description, EMPTY));
		trackerItem.setDescriptionFormat("W");
		trackerItem.setPriority(3);

		// Each attachment's bytes become a BinaryStreamDto named after the attachment. The shared
		// ActionData is overwritten with this list before every create, so each create call sees
		// only its own item's attachments.
		List<BinaryStreamDto> atts = new ArrayList<>(attachments.size());
		for (ExtendedElementAttachment bis : attachments) {
			BinaryStreamDto att = BinaryStreamDtoHelper.createFromBytes(bis.getData());
			att.setFileName(bis.getName());
			atts.add(att);
		}
		data.setData(atts);

		// The item is saved at once through the manager, before its child elements are processed.
		trackerItemManager.create(user, trackerItem, data);

		return trackerItem;
	}

    public Event importFromCsvOrExcel(HttpServletRequest request, UserDto user, ImportIssueForm importIssueForm)
            throws Exception {
        // Nothing is deleted or inserted when preparation returns false for a missing tracker, a
        // missing permission or no data.
        Importer importer = new Importer();
        boolean success = importer.prepareImport(importIssueForm, user);
        if (!success) {
            return error();
        }

        // this code block is intentionally here after permission checking
        Boolean emptyTracker = importIssueForm.getEmptyTracker();
        if (Boolean.TRUE.equals(emptyTracker)) { // avoid NPE
            // Every existing item of the tracker is removed before the new ones are inserted.
            List<TrackerItemDto> allItems = trackerItemDao.findByTrackers(user,
                Collections.singletonList(importer.tracker), null);
            trackerItemDao.delete(allItems);
        }

        int rowIdx = 0;
        int numImportedItems = 0;
        // Null entries are skipped rows; rowIdx still advances so the logged file row stays
        // correct.
        for (TrackerItemDto trackerItem : importer.preparedIssues) {
            if (trackerItem != null) {
                try {
                    // Items are inserted in row order, so a parent from an earlier row is created
                    // before its children. A failing insert is logged and counted, and the loop
                    // goes on with the next row.
                    trackerItemDao.create(trackerItem);
                    numImportedItems++;
                } catch (Throwable th) {
                    logger.warn("Failed to insert data from import data row <"
                        + (rowIdx + importIssueForm.getStartImportAtRow())
                        + ">", th);
                    importer.numImportErrors++;
                }
            }
            rowIdx++;
        }

        // Tracker items are reindexed once for the whole batch, and only when something was
        // inserted.
        if (numImportedItems > 0) {
            indexer.indexArtifacts(TrackerItemDto.class);
        }

        request.setAttribute("importedItems", numImportedItems);
        request.setAttribute("importErrors", importer.numImportErrors);
        importIssueForm.setImportedIssues(numImportedItems);
        return success();
    }

    private void storeValueToIssue(ImportIssueForm importIssueForm, UserDto user,
            Integer defaultStatusId, UserDto defaultSubmitter, TrackerDto tracker,
            Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceOptions,
            Map<Integer, TrackerItemDto> imported, TrackerItemDto trackerItem,
            TrackerLayoutLabelDto ld, Object value) throws ParseException {

        // This is the trimmed text form of the cell. The original object still goes to the date
        // and number parsers, so Date and Number cells skip text parsing.
        String strValue = value == null ? "" : StringUtils.trimToEmpty(value.toString());
        String dateFormat = importIssueForm.getDateFormat();
        String numberFormat = importIssueForm.getNumberFormat();

        // The branches are checked in order: dynamic choice fields resolve the text as entity
        // references, and configurable reference fields resolve to choice options. User-defined
        // fields convert by input type, and only the remaining built-in fields are handled by
        // label id.
        if (ld.isDynamicChoice()) {
            //dynamic choice
            List<ReferableDto> references = entityReferenceResolver.resolveList(user, strValue);
            ld.setValue(trackerItem, references);
        } else if (ld.isReferenceFieldConfigurationAllowed()) {
            //create if not exists
            List<TrackerChoiceOptionDto> choiceValues = getChoiceValues(tracker, ld, strValue,
                null, choiceOptions);
            ld.setValue(trackerItem, choiceValues);
        } else if (ld.isUserDefined()){
            // Input types 1 and 2 become Double and type 3 becomes Date; any other type stores the
            // raw cell value.
            switch (ld.getInputType()) {
	            case 1	:
	            case 2	:
	                value = getDecimal(numberFormat, value);
	            	break;
	            case 3:					// date type
	            	value = getDateTime(value, dateFormat);
	        }
            ld.setValue(trackerItem, value);
        } else {
            switch (ld.getId()) {
                case 0: // id
                    // The file's id only lets later rows name this item as parent (label 76);
                    // Integer.valueOf rejects non-numeric text, and the cell then fails.
                    trackerItem.setId(Integer.valueOf(strValue));
                    break;
                case 2: // priority
                    // Unknown priority names create a new option. The lookup throws only when no
                    // option results, e.g. for text starting with "-" or when the tracker has no
                    // options for the field.
                    trackerItem.setNamedPriority(getChoiceValue(tracker, ld, strValue, null,
                        choiceOptions, true));
                    break;
                case 3: // summary
                    trackerItem.setName(strValue);
                    break;
                case 4: // submitted at
                    trackerItem.setSubmittedAt(getDateTime(value, dateFormat));
                    break;
                case 5: // assigned to
                    trackerItem.setAssignedTo(getUsersOrRoles(user, strValue));
                    // Assigning also stamps assigned-at with the current time; a mapped
                    // assigned-at column (label 29) can overwrite it, depending on field order.
                    trackerItem.setAssignedAt(new Date()); // set assigned at change as well
                    break;
                case 6: // submitted by
                    // Unknown names fall back to the default submitter. Blank text sets null,
                    // which prepareImport then replaces with the importing user.
                    trackerItem.setSubmitter(getUser(strValue, defaultSubmitter));
                    break;
                case 7: // status
                    // An unknown status name falls back to the default status id, and no new
                    // option is made because getChoiceValues excludes label 7. Without a default
                    // this throws, and the cell is recorded as an error.
                    trackerItem.setStatus(getChoiceValue(tracker, ld, strValue, defaultStatusId,
                        choiceOptions, true));
                    break;
                case 8: // start date
                    trackerItem.setStartDate(getDateTime(value, dateFormat));
                    break;
                case 9: // Issue's due date
                    trackerItem.setEndDate(getDateTime(value, dateFormat));
                    break;
                case 10: // estimated hours
                    trackerItem.setEstimatedHours(getDecimal(numberFormat, value));
                    break;
                case 11: // spent hours
                    trackerItem.setSpentHours(getDecimal(numberFormat, value));
                    break;
                case 29: // assigned at
                    trackerItem.setAssignedAt(getDateTime(value, dateFormat));
                    break;
                case 32: // supervisor / team
                    trackerItem.setSupervisors(getUsersOrRoles(user, strValue));
                    break;
                case 74: // modified at
                    trackerItem.setModifiedAt(getDateTime(value, dateFormat));
                    break;
                case 75: // modified by
                    trackerItem.setModifier(getUser(strValue, defaultSubmitter));
                    break;
                case 76: // parent
                    // Only items from earlier rows that carried an id are in the map, and an
                    // unknown id sets null; applyHierarchy, which runs afterwards, may still
                    // replace the parent.
                    trackerItem.setParent(imported.get(Integer.valueOf(strValue)));
                    break;
                case 80: //description
                    trackerItem.setDescription(strValue);
                    break;
                case 81: //closed at
                    trackerItem.setClosedAt(getDateTime(value, dateFormat));
                    break;
                case 84: //description format
                    trackerItem.setDescriptionFormat(strValue);
                    break;
                default:
                    // Any other built-in field is set through the label with the raw cell value.
                    ld.setValue(trackerItem, value);
            }
        }
    }

    private void addComment(ImportIssueForm importIssueForm, Map<String, Integer> importFieldMap,
            UserDto user, List<Object> importedDataRow, TrackerItemDto trackerItem) {

        Integer columnMappedToComment = importFieldMap.get("Comment");
        if (columnMappedToComment == null) { //comment import was not requested
            return;
        }
        int idx = columnMappedToComment;
        // Rows shorter than the comment column, null cells and blank text add no comment.
        if (idx >= importedDataRow.size()) {
            return;
        }
        Object data = importedDataRow.get(idx);
        if (data == null) {
            return;
        }

        String comment_str = StringUtils.trimToNull(data.toString());

        if (comment_str == null) {
            return; //no comments
        }

        // The comment is an artifact of type 15, owned by the importing user and dated with
        // whatever submitted-at value the row set.
        ArtifactDto comment = new ArtifactDto();
        comment.setName("Imported comment");
        comment.setTypeId(15);
        comment.setProject(trackerItem.getProject());
        comment.setOwner(user);
        comment.setCreatedAt(trackerItem.getSubmittedAt());
        comment.setDescription(comment_str);

        String descriptionFormat = "";
        // The format comes from the optional "Comment Format" column. It stays the empty string
        // when that column is unmapped or out of range, and a blank cell gives null through
        // trimToNull.
        Integer columnMappedToCommentFormat = importFieldMap.get("Comment Format");
        if(columnMappedToCommentFormat != null && columnMappedToCommentFormat < importedDataRow.size()) {
            Object formatData = importedDataRow.get(columnMappedToCommentFormat);
            if (formatData != null) {
                descriptionFormat = StringUtils.trimToNull(formatData.toString());
            }
        }

        comment.setDescriptionFormat(descriptionFormat);

        // Replaces the item's attachment list with a list holding only this comment.
        trackerItem.setAttachments(Collections.singletonList(comment));
    }

    /**
     * Returns null for blank input or input that is only quotes. Otherwise it strips one quote at
     * each end, looks the name up, then scans all users for an exact real-name match, and finally
     * falls back to defaultUser. E.g. a value wrapped as 'abc' is searched as abc.
     */
    private UserDto getUser(String name, UserDto defaultUser) {
        if (StringUtils.isNotBlank(name)) {
            if (name.startsWith("\"") || name.startsWith("'")) {
                name = name.substring(1).trim();
            }
            if (name.endsWith("\"") || name.endsWith("'")) {
                name = name.substring(0, name.length() - 1).trim();
            }
            if (StringUtils.isNotBlank(name)) {
                UserDto found = Acl.findUser(name);
                if (found == null) {	// find by the name first, then by the real name
                    // This scan over every user runs only when the lookup by name fails.
                    for (UserDto user : Acl.getUsers()) {
                        if (name.equals(user.getRealName())) {
                            found = user;
                            break;
                        }
                    }
                }
                return found != null ? found : defaultUser;
            }
        }
        return null;
    }

    /**
     * @param name - may be the name of the user, lastname, firstname as well as roleName.
     * If more than 1 entry then separated by ',' or ';'
     */
    private List<NamedDto> getUsersOrRoles(UserDto user, String name) {

        if (StringUtils.isBlank(name)) {
            return null;
        }

        if (name.startsWith("\"") || name.startsWith("'")) {
            name = name.substring(1).trim();
        }
        if (name.endsWith("\"") || name.endsWith("'")) {
            name = name.substring(0, name.length() - 1).trim();
        }

        // Semicolons win over commas: the text is split on ';' when that gives at least two
        // tokens, otherwise on ','. E.g. "a;b,c" gives "a" and "b,c", while "a,b" gives "a" and
        // "b".
        StringTokenizer st = new StringTokenizer(name, ";", false);
        if (st.countTokens() <= 1) {
            st = new StringTokenizer(name, ",", false);
        }

        List<NamedDto> usersOrRoles = new ArrayList<>();
        while (st.hasMoreTokens()) {
            String token = StringUtils.trimToNull(st.nextToken());
            if (token != null) {
            	// Each token is first resolved as a reference and, if that fails, tried as a user
            	// name with no default. Tokens that resolve to nothing are dropped rather than
            	// failing the cell, and an empty list is returned when none resolve.
            	ReferableDto userOrRole = entityReferenceResolver.resolve(user, token);
            	if (userOrRole != null) {
            		usersOrRoles.add((NamedDto)userOrRole);
            	} else {
            	    userOrRole = getUser(token, null);
            	    if (userOrRole != null) {
                    usersOrRoles.add((NamedDto) userOrRole);
            	    }
            	}
            }
        }

		return usersOrRoles;
	}


    /**
     * Returns null for text starting with "-", such as the placeholder, and when the tracker has
     * no options for the field. Otherwise it returns a one-element list holding the option found
     * by lower-cased name, else the option stored under defaultId, else a newly made option.
     */
    private List<TrackerChoiceOptionDto> getChoiceValues(TrackerDto tracker,
            TrackerLayoutLabelDto field, String name, Integer defaultId,
            Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceOptions) {

        List<TrackerChoiceOptionDto> result = null;
        if (!name.startsWith("-")) { //not used

            Map<Object, TrackerChoiceOptionDto> choices = choiceOptions.get(field.getId());
            if (choices != null) {

                TrackerChoiceOptionDto choice = choices.get(name.toLowerCase());
                if (choice == null) {
                    // A given default id rules out creation: an unknown name maps to the option
                    // stored under that id, or to nothing if that id has no entry.
                    if (defaultId != null) {
                        choice = choices.get(defaultId);
                    } else { //does not exists
                        // Status (label 7) and dynamic choice fields never get new options here.
                        if (field.getId() != 7 && !field.isDynamicChoice()) {
                            choice = new TrackerChoiceOptionDto(tracker, field.getId(), null, name,
                                null);
                            // During preview the new option is returned but neither saved nor
                            // cached, so every row repeating that name makes another unsaved
                            // option.
                            if (!Boolean.TRUE.equals(previewImport.get())) {
                                trackerLayoutDao.setChoiceOptions(PersistenceUtils.createSingleItemList(
                                    choice));
                                // After saving, the whole option map is reloaded into the caller's
                                // map so later rows find the new option by name. This mutation is
                                // why prepareImport works on a copy of the loaded options.
                                Map choiceOptions2 = trackerLayoutDao.getTrackerChoiceOptions(tracker);
                                choiceOptions.clear();
                                choiceOptions.putAll(choiceOptions2);
                            }
                        }
                    }
                }
                if (choice != null) {
                    result = PersistenceUtils.createSingleItemList(choice);
                }
            }
        }
        return result;
    }

    private TrackerChoiceOptionDto getChoiceValue(TrackerDto tracker,
            TrackerLayoutLabelDto field, String name, Integer defaultId,
            Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceOptions,
            boolean throwException) {

        List<TrackerChoiceOptionDto> result = getChoiceValues(tracker, field, name, defaultId,
            choiceOptions);
        // Takes the first option of the list, or null when the list is null or empty.
        TrackerChoiceOptionDto choice = result != null && !result.isEmpty()? result.get(0) : null;

        if (choice == null && throwException) {
            throw new IllegalArgumentException("Could not find choice value for <" + name + ">");
        }

        return choice;
    }

    /**
     * Null and blank cells give null, and Number cells are converted directly. Text is parsed with
     * the number format of the locale named by format, which setupForm first fills with a language
     * code: e.g. "de" reads "1.234,5" as 1234.5.
     */
    private Double getDecimal(String format, Object data) throws ParseException {
        if (data == null) {
            return null;
        }

        if (data instanceof Number) {
            return ((Number) data).doubleValue();
        }

        String n = data.toString();
        if (StringUtils.isBlank(n)) {
            return null;
        }

        Locale locale = new Locale(format);
        NumberFormat nr_fmt = NumberFormat.getInstance(locale);
        Double num = null;
        try {
            // NumberFormat.parse reads the longest leading number, so "12abc" yields 12; only text
            // with no leading number throws.
            Number number = nr_fmt.parse(n.trim()); // may throw ParseException
            num = new Double(number.doubleValue());
        } catch (ParseException ex) {
            throw ex;
        }
        return num;
    }

    /**
     * Date cells are returned as is and null gives null. Text is tried three ways in order: the
     * form's pattern with a time suffix, the plain pattern, then a fixed year-first pattern.
     */
    public static Date getDateTime(Object data, String dateFormat) throws ParseException {
        if (data == null) {
            return null;
        }

        if (data instanceof Date) {
            return (Date)data;
        }

        String dateStr = data.toString();

        dateFormat = dateFormat.trim();
        // Seconds are added to the time suffix only when the text has two distinct colons. E.g.
        // with format "dd.MM.yyyy", "31.12.2020 10:15:30" uses "dd.MM.yyyy H:m:s", while
        // "31.12.2020 10:15" uses "dd.MM.yyyy H:m".
        String dateTimeFormatPattern = dateFormat + " H:m";
        int off1 = dateStr.indexOf(':');
        int off2 = dateStr.lastIndexOf(':');
        if (off1 != off2) {
            dateTimeFormatPattern += ":s";
        }

        SimpleDateFormat parseDatetimeFormat = new SimpleDateFormat(dateTimeFormatPattern);
        SimpleDateFormat parseDateFormat = new SimpleDateFormat(dateFormat);

        log.debug("Parsing date: <" + dateStr + "> using format: <" + dateTimeFormatPattern + ">");

        Date date = null;
        try {
            date = parseDatetimeFormat.parse(dateStr);
        } catch (ParseException ex) {
            log.debug("Cannot parse <"
                    + dateStr
                    + "> as date-time with format <"
                    + parseDatetimeFormat.toPattern() + "> ;" + ex.getMessage());

            try {
                // Date-only text such as "31.12.2020" fails the date-time pattern and is read
                // here.
                date = parseDateFormat.parse(dateStr);
            } catch (ParseException dex) {
                boolean success = false;
                log.debug("Cannot parse <" + dateStr + "> as date with format <"
                    + parseDateFormat.toPattern() + "> ;" + ex.getMessage());

              //try direct formats
                try {
                    // Text longer than ten characters is read as "yyyy-MM-dd HH:mm:ss" and shorter
                    // text as "yyyy-MM-dd", after dots are turned into dashes, so "2020.12.31"
                    // parses as 2020-12-31.
                    String datePattern = dateStr.length() > "yyyy-MM-dd".length() ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
                    parseDateFormat = new SimpleDateFormat(datePattern);
                    date = parseDateFormat.parse(dateStr.replace('.', '-'));
                    success = date != null;
                } catch (Exception sex) {
                }


                if (!success) {
                    // When all three attempts fail, the exception from the first, date-time
                    // attempt is rethrown.
                    throw ex;
                }
            }
        }
        return date;
    }

    protected Object createFormObject(RequestContext context) throws Exception {
        return new ImportIssueForm();
    }

    /**
     * Extra date patterns offered to the user on top of the locale-based list built in setupForm.
     */
    final static String[] ADDITIONAL_DATE_FORMATS = {"y-MM-dd", "y.MM.dd", "dd/MM/y", "dd.MM.y", "dd-MMM-y", "MM/dd/y", "y/MM/dd",};

    @Override
    public Event setupForm(RequestContext context) throws Exception {
        ImportIssueForm form = getFormObject(context);
        // Drops data parsed in an earlier pass of the flow, so a fresh setup starts without it.
        form.setDataList(null); //dispose the reference

        HttpServletRequest request = (HttpServletRequest) context.getExternalContext().getNativeRequest();

        // -1 marks an unset project; it is then taken from the PROJECT_DTO request attribute, and
        // stays -1 if there is none.
        final int projId = -1;
        if (form.getProjId() == projId) {
            ProjectDto project = (ProjectDto)request.getAttribute("PROJECT_DTO");
            form.setProjId(project != null ? project.getId() : -1);
        }

        // trackerId stays -1 unless the form had no tracker and the request names one, so the
        // layout block below runs only for a tracker taken from the request parameter.
        int trackerId = -1;
        if (form.getTrackerId() == trackerId) { // not set, get it from the request param
            String tracker_id = request.getParameter("tracker_id");
            if (tracker_id != null) {
                try {
                    // NumberUtils.toInt returns 0 for blank or non-numeric text, so trackerId
                    // becomes 0 and the trackerId > 0 check below skips the tracker lookup.
                    trackerId = NumberUtils.toInt(StringUtils.trimToNull(tracker_id));
                } catch (NumberFormatException nfEx) {
                    // we couldn't parse `id` as integer, this request is broken, show a proper message
                    return error();
                }
            }
            form.setTrackerId(trackerId);
        }

        Locale locale = request.getLocale();
        // The number and date format choices are filled on every setup, whether or not a tracker
        // was found.
        form.initializeNumberFormats(localeController);
        form.setAvailableDateFormats(CreateUpdateUserController.getAvailableDateFormats(locale, ADDITIONAL_DATE_FORMATS));

        if (trackerId > 0) {
            TrackerDto tracker = trackerDao.findById(Integer.valueOf(trackerId));
            if (tracker != null) {
            TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(tracker.getId());
            form.setLayout(layout);

            // The request locale's language code becomes the default number format, which
            // getDecimal later turns back into a Locale.
            form.setNumberFormat(locale.getLanguage());
            form.setUser((UserDto)context.getExternalContext().getCurrentUser());
            form.setTrackerShortDescription(tracker.getShortDescription());

            request.setAttribute("cancelUrl", request.getContextPath() + tracker.getUrlLink());
            }
        }
        return super.setupForm(context);
    }

    /**
     * Word preview: renders the parsed document held in the first data cell as HTML and lists its
     * elements for the view, without saving anything.
     */
    public Event createRtfPreViewHtmlMarkup(RequestContext context) throws Exception {
		ImportIssueForm form = getFormObject(context);

		List<List<Object>> dataList = form.getDataList();
		ExtendedWikiDocument doc = (ExtendedWikiDocument) dataList.get(0).get(0);
		HttpServletRequest request = (HttpServletRequest) context.getExternalContext().getNativeRequest();

		request.setAttribute("allElements", doc.getAllElements());
		request.setAttribute("htmlPreViewMarkup", doc.renderToHtmlPreView(request));

		return success();
	}

    @Override
    public Event createPreviewParameterList(RequestContext context) throws Exception {
        HttpServletRequest request = (HttpServletRequest)context.getExternalContext().getNativeRequest();
        UserDto user = ControllerUtils.getCurrentUser(request);
        ImportIssueForm form = getFormObject(context);

        // A missing tracker rejects the form with a global error and ends the step before the
        // lists are built.
        TrackerDto tracker = trackerDao.findById(new Integer(form.getTrackerId()));

        List<LabelValueBean> userList = new ArrayList<>();

        if (tracker == null) {
            Errors errors = getFormErrors(context);
            errors.reject("errors.import.tracker.notfound");
            return error();
        } else {
            List<UserDto> users = userDao.findByProjectId(form.getUser(), tracker.getProject().getId());
            for (UserDto usr : users) {
                // Only activated users with a positive id are offered, labelled as
                // name(last,first) with the id as value.
                if (usr.getId() > 0 && usr.isActivated()) {
                String lbl = usr.getName() + "(" + usr.getLastName() + "," + usr.getFirstName() + ")";
                userList.add(new LabelValueBean(lbl, usr.getId().toString()));
                }
            }
        }

        form.setUserList(userList);

        List<TrackerChoiceOptionDto> statusValues = trackerLayoutDao.findChoiceOptionsByTrackerAndLabel(new Integer(
                form.getTrackerId()), 7);
        List<LabelValueBean> statusList = new ArrayList<>();
        // The first status entry is the placeholder with an empty value, so the user can choose no
        // default status.
        statusList.add(new LabelValueBean(EMPTY, ""));
        for (TrackerChoiceOptionDto status : statusValues) {
            statusList.add(new LabelValueBean(status.getName(), status.getId().toString()));
        }
        form.setStatusList(statusList);

        // The same preparation as the real import runs in preview mode: indentation is kept and,
        // through previewImport, no choice options are saved, so per-cell errors show before any
        // item is inserted. The finally block clears the flag even when preparation throws.
        Importer importer = new Importer();
        importer.setPreview(true);
        previewImport.set(Boolean.TRUE);
        try {
            importer.prepareImport(form, user);
        } finally {
            previewImport.remove();
        }

        // The per-row, per-column error messages go to the view; a warning with the error count is
        // added only when errors occurred.
        request.setAttribute("importErrors", importer.errors);
        if (importer.numImportErrors > 0) {
            GlobalMessages.getInstance(request).warn("issue.import.has.errors", importer.numImportErrors);
        }

        return success();
    }


    /**
     * @param indexer the indexer to set
     */
    public void setIndexer(Indexer indexer) {
        this.indexer = indexer;
    }

    public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
        this.trackerLayoutDao = trackerLayoutDao;
    }

    public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
        this.trackerItemDao = trackerItemDao;
    }

    /**
     * @param entityReferenceResolver the entityReferenceResolver to set
     */
    public void setEntityReferenceResolver(EntityReferenceResolver entityReferenceResolver) {
        this.entityReferenceResolver = entityReferenceResolver;
    }

    public void setTrackerDao(TrackerDao trackerDao) {
        this.trackerDao = trackerDao;
    }

    /**
     * @param trackerItemManager the trackerItemManager to set
     */
    public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
        this.trackerItemManager = trackerItemManager;
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

}
