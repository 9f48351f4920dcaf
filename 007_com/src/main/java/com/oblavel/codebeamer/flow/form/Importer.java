/*
 * Builds tracker items from the rows of an ImportIssueForm and then saves them, as two calls on
 * the same instance. prepareImport finds the target tracker and checks that the user may add items
 * to it. It then runs an anonymous row processor. For each row, the processor either clones an
 * existing item to update or creates a new one, stores the converted cell values, and adds
 * comments, images and a hierarchy parent. The finished items go into preparedIssues, keyed by row
 * index. insertPreparedIssuesToDB then walks preparedIssues inside one transaction and marks it
 * rollback-only if any selected row fails. On success it propagates test run status and results to
 * parent runs. The fields tracker, preparedIssues, numImportErrors and issuePropertyToHtmlRenderer
 * are set by prepareImport and read by later calls.
 */
package com.oblavel.codebeamer.flow.form;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.flow.importer.AbstractImportDataProcessor;
import com.oblavel.codebeamer.flow.importer.AmbiguousIDException;
import com.oblavel.codebeamer.flow.importer.DefaultValueSetter;
import com.oblavel.codebeamer.flow.importer.IImportHierarchyBuilder;
import com.oblavel.codebeamer.flow.importer.IImportPostProcessor;
import com.oblavel.codebeamer.flow.importer.ITargetIssueFinder;
import com.oblavel.codebeamer.flow.importer.ImportInvalidColumnValueException;
import com.oblavel.codebeamer.flow.importer.IndentedDataHierarchyBuilder;
import com.oblavel.codebeamer.flow.importer.IssueImportField;
import com.oblavel.codebeamer.flow.importer.TargetIssueFinderById;
import com.oblavel.codebeamer.flow.importer.dataproviders.IImportData;
import com.oblavel.codebeamer.flow.importer.dataproviders.IImportMetaData;
import com.oblavel.codebeamer.flow.roundtrip.Attacher;
import com.oblavel.codebeamer.flow.roundtrip.RoundtripImportController;
import com.oblavel.codebeamer.importer.msproject.MSProjectBuilder;
import com.oblavel.codebeamer.importer.msproject.MSProjectImportModel;
import com.oblavel.codebeamer.importer.msproject.Options;
import com.oblavel.codebeamer.importer.msproject.SerializableDuration;
import com.oblavel.codebeamer.manager.TestRunManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.testmanagement.TestStepWithResult;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.text.excel.CellsWithImages;
import com.oblavel.codebeamer.text.html.TableModel;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;

import net.sf.mpxj.Duration;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.displaytag.properties.MediaTypeEnum;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.TransactionStatus;
import org.springframework.util.CollectionUtils;

/*
 *
 *
 * This class does the import of issues from an importable object.
 * This importable object can be Excel, Directory outline, MS-Project or anything else.
 *
 *
 * */
public class Importer {

    private static final Logger logger = Logger.getLogger(Importer.class);

    public Importer(ApplicationContext ctx) {
        ControllerUtils.autoWire(this, ctx);
    }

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
    protected ApplicationContext applicationContext;

    @Autowired
    private TransactionSupport transactionSupport;

    /**
     * Count of failed rows, copied from the row processor at the end of prepareImport; it stays 0
     * until that call reaches that point.
     */
    int numImportErrors = 0;

    /**
     * Tracker resolved by the last prepareImport call; it is null when the tracker was not found
     * or the user lacks the add permission.
     */
    TrackerDto tracker;

    /**
     * Items prepared per row index, in the order their rows finished. A child can only get a
     * parent that was already in this map, so iteration in insertPreparedIssuesToDB meets each
     * parent before its children.
     */
    Map<Integer, TrackerItemDto> preparedIssues = new LinkedHashMap<>();

    /**
     * When true, the DefaultValueSetter is switched to preview mode and the hierarchy builders
     * receive false as their last argument.
     */
    private boolean preview = false;

    /**
     * Finds the existing item a row refers to. When it is null, every row is imported as a new
     * item.
     */
    @Autowired
    private ITargetIssueFinder targetIssueFinder;

    /**
     * Constant true, so startRow always asks TrackerItemManager to initialize each new item from
     * the tracker's default value rules.
     */
    private final static boolean initFieldsOfNewItemsFromTrackerDefaults = true;
    /**
     * Renders field values as HTML for the before and after values of each converted cell;
     * prepareImport creates it anew from the request.
     */
    private TrackerSimpleLayoutDecorator issuePropertyToHtmlRenderer;
    public TrackerDto getTracker() {
        return tracker;
    }
    public int getNumImportErrors() {
        return numImportErrors;
    }

    public boolean isPreview() {
        return preview;
    }

    /**
     * Returns this so the flag can be set in a call chain.
     */
    public Importer setPreview(boolean preview) {
        this.preview = preview;
        return this;
    }

    /*
     * Analyse the import form and prepare issues
     *
     * */
    public boolean prepareImport(final ImportIssueForm importIssueForm, final UserDto user, final Locale locale,
            HttpServletRequest request) {
        // Returns false before any row is processed when findTracker yields null.
        tracker = findTracker(importIssueForm, user);
        if (tracker == null) {
            return false;
        }
        // The renderer is set up for HTML output without time recording links; it is used only
        // through renderIssueValue.
        issuePropertyToHtmlRenderer = new TrackerSimpleLayoutDecorator(request, true);
        issuePropertyToHtmlRenderer.init(request, MediaTypeEnum.HTML).setShowTimeRecordingLink(false);

        final Integer defaultUserId = importIssueForm.getDefaultUserId();
        final Integer defaultStatusId = importIssueForm.getDefaultStatusId();

        if(logger.isDebugEnabled()) {
            logger.debug("Importing:"+importIssueForm);
        }
        // The submitter for new items is the user with defaultUserId if that lookup finds one, and
        // otherwise the importing user. The final copy below lets the anonymous processor read it.
        UserDto defaultSubmitter = null;
        if(defaultUserId != null) {
            defaultSubmitter = userDao.findById(defaultUserId);
        }
        if(defaultSubmitter == null) {
            defaultSubmitter = user;
        }
        final UserDto _defaultSubmitter = defaultSubmitter;
        // Filled in finishRow with every kept item that has an id, and handed to
        // DefaultValueSetter.storeValueToIssue for each later stored value.
        final Map<Integer, TrackerItemDto> issuesIndexedByOldIds = new LinkedHashMap<>(importIssueForm.getDataList().size());

        // Maps a child's hierarchy row index to its parent's row index, or is null when hierarchy
        // import is off; applyHierarchy reads it in finishRow.
        final Map<Integer, Integer> hierarchyParentIndexes = discoverIssueHierarchy(importIssueForm, importIssueForm.getDataList());

        final Map<String, Integer> importFieldMap = importIssueForm.getImportFieldMap();
        // Collects the cloned existing items matched by the finder; after processing, the first
        // one is used to verify the tracker.
        final List<TrackerItemDto> issuesToUpdate = new ArrayList<>();
        // The callbacks share the per-row fields trackerItem and originalTrackerItem. startRow
        // resets and sets them, and processConvertedData and finishRow read them.
        final AbstractImportDataProcessor<IssueImportField, TrackerItemDto> processor =	new AbstractImportDataProcessor<IssueImportField, TrackerItemDto>(applicationContext) {
            // The item being filled for the current row: a clone of the matched item on update, or
            // a fresh item on insert.
            private TrackerItemDto trackerItem = null;
            // The uncloned matched item, used only to render the value before import; it is null
            // for rows that insert.
            private TrackerItemDto originalTrackerItem = null;

            @Override
            protected boolean startRow(int rowIdx, List<?> dataRow, RowMeta<TrackerItemDto> rowMeta) {
                // Cleared first so that an item from the previous row never carries over when the
                // finder throws.
                trackerItem = null;
                originalTrackerItem = null;
                try {
                    // Updating of items
                    trackerItem = targetIssueFinder == null ? null : targetIssueFinder.findTargetIssue(importIssueForm, dataRow, user);
                } catch (AmbiguousIDException ambigousID) {
                    // ID is duplicated, this row must be mapped to the dataRow, and notifying the user about duplicated ids
                    rowMeta.setFailedWithError(ambigousID);
                    // An ambiguous id rejects the row with the error on rowMeta, instead of
                    // importing the row as new.
                    return false;
                }catch (ImportInvalidColumnValueException e){
                    // Invalid ID appears in the ID column
                    rowMeta.setFailedWithError(e);
                    return false;
                } catch (Throwable th) {
                    logger.warn("Failed to find target issue/item, adding as new...", th);
                }
                if(trackerItem != null) {
                    logger.debug("Will update issue:" + trackerItem);
                    // Changes go to a clone, so the found instance stays as it was and can still
                    // render the value before import.
                    originalTrackerItem = trackerItem;
                    trackerItem = trackerItem.clone();
                    rowMeta.setUpdateRow(true);
                    rowMeta.setTarget(trackerItem);
                    // One matched row is enough to mark the whole form as an Excel round trip.
                    importIssueForm.setExcelRoundtrip(true);
                    issuesToUpdate.add(trackerItem);
                } else {
                    logger.debug("TrackerItemDto is not found to update, inserting a new one instead!" );
                }
                // The insert path: a new item bound to the tracker, with the default submitter and
                // the form's default description format, then filled by the tracker's default
                // value rules.
                if(trackerItem == null) {
                    // Insert
                    trackerItem = new TrackerItemDto();
                    trackerItem.setTracker(tracker);
                    trackerItem.setSubmitter(_defaultSubmitter);
                    trackerItem.setDescriptionFormat(importIssueForm.getDefaultDescriptionFormat());

                    if(initFieldsOfNewItemsFromTrackerDefaults) {
                        // Initialize fields from tracker's default value rules
                        trackerItemManager.initializeNewItem(request, user, trackerItem, false);
                    }
                    rowMeta.setUpdateRow(false);
                    rowMeta.setTarget(trackerItem);
                }
                // Each row starts with an empty attachment list; addImages and addComment append
                // to it while the row is processed.
                rowMeta.getAttachmentPaths().clear();
                return true;
            }

            @Override
            protected boolean checkIfNotUpdateable(Integer column, IssueImportField field, RowMeta<TrackerItemDto> rowMeta, ImportForm.Mapping<IssueImportField> mapping, ConversionResult<IssueImportField> conversionResult, Object value, String doNotModifyValue) {
                // A column is skipped if the base class says so, or if its field is not in the
                // selected list: the list for existing items on update rows and the list for new
                // items on insert rows.
                boolean notUpdatable = super.checkIfNotUpdateable(column, field, rowMeta, mapping, conversionResult, value, doNotModifyValue);
                // Is field selected for update?
                notUpdatable = notUpdatable                                                                                                                          ||
                               ! isFieldSelectedForUpdate(field, rowMeta.isUpdateRow() ? importIssueForm.getImportFieldsForExistingItems() : importIssueForm.getImportFieldsForNewItems());
                return notUpdatable;
            }

            // A null list or a null field means everything is selected, and a field with a null id
            // is always updated. For example, with the list ["a","b"], a field with id "c" is not
            // selected and is logged at debug.
            private boolean isFieldSelectedForUpdate(IssueImportField field, List<String> fieldIdsShouldBeUpdated) {
                if (fieldIdsShouldBeUpdated == null || field == null)  {
                    return true;
                }
                String fieldId = field.getId();
                boolean update = fieldId == null /*(it is a statically defined field like Name, ID,..) or */ || fieldIdsShouldBeUpdated.contains(fieldId);
                if (! update && logger.isDebugEnabled()) {
                    logger.debug("Field <"+field+"> is NOT selected for update <"+fieldIdsShouldBeUpdated+">");
                }
                return update;
            }

            // Created on the first converted value and reused for all rows of this prepareImport
            // call; its preview flag is refreshed on every call.
            private DefaultValueSetter valueSetter = null;

            @Override
            protected boolean processConvertedData(int rowIdx, Integer column, IssueImportField field, ConversionResult<IssueImportField> conversionResult, RowMeta<TrackerItemDto> rowMeta) throws Exception {
                if(valueSetter == null){
                    valueSetter = new DefaultValueSetter(applicationContext, importIssueForm, tracker, locale);
                }
                valueSetter.setPreview(preview);
                // Fields without a layout label store nothing here and report success.
                TrackerLayoutLabelDto ld = field.getTrackerLayoutLabel();
                boolean success = true;
                if(ld == null){
                    // This field is like Name, ID, ..., handle this in the TrackerFieldImportData.processConvertedData method
                    return success;
                }

                // The value before import is rendered from the untouched original; for a new row,
                // originalTrackerItem is null, so the renderer's empty string is used.
                conversionResult.setOriginalIssueValue(renderIssueValue(originalTrackerItem, field, false));
                Object value = conversionResult.getConvertedValue();

                // Images are read from the raw cell value, before the converter and the duration
                // conversion replace it.
                addImages(rowMeta, rowIdx, column, value);

                if(importIssueForm.getConverter() != null) {
                    // Markup is removed only for the label whose id is 3; every other label keeps
                    // its markup through the converter.
                    boolean removeMarkup = (ld.getId().intValue() == 3);
                    value = importIssueForm.getConverter().convert(value, removeMarkup);
                }
                // Turns an MS Project duration into a number of hours; any other value passes
                // through unchanged.
                value = msProjectDurationConversion(importIssueForm, value);

                // An empty value fills defaults only on insert rows. On update rows a null value
                // goes to the else branch and is passed to storeValueToIssue like any other value.
                if(value == null && !rowMeta.isUpdateRow() /* Start value filling only for new Items */) {
                    // No value was given for this field
                    switch (ld.getId()) {
                        // Label id 7 gets the choice found by FindChoiceById for defaultStatusId,
                        // looked up with an empty input string, and the result is set as the
                        // item's status.
                        case 7:
                            // If a status is given to the import we try to set a default status
                            // instead of the fist one cause could be allowed by the wf
                            TrackerChoiceOptionDto defStatus = valueSetter.getChoiceValue(user, locale, tracker, ld, trackerItem, "", false,
                                                                                          new DefaultValueSetter.FindChoiceById(defaultStatusId));
                            trackerItem.setStatus(defStatus);
                            break;
                        // Label id 84 is reset to the form's default description format.
                        case 84:
                            trackerItem.setDescriptionFormat(importIssueForm.getDefaultDescriptionFormat());
                            break;
                        default:
                            // Other labels get a null stored only when keepEmptyImportData is set;
                            // otherwise the value set by initializeNewItem stays.
                            if (importIssueForm.isKeepEmptyImportData()) {
                                logger.info("Setting null value to " + ld + " to allow to override default value of the Tracker");
                                valueSetter.storeValueToIssue(user, defaultStatusId, _defaultSubmitter, issuesIndexedByOldIds, trackerItem, ld, value);
                            } else {
                                logger.info("Skipping column with label: " + ld + " no import-data is mapped to that");
                            }
                        	break;
                    }
                } else {
                    try {
                        // A true result marks both this cell and the whole row as changed.
                        boolean changed = valueSetter.storeValueToIssue(user, defaultStatusId, _defaultSubmitter, issuesIndexedByOldIds, trackerItem, ld, value);
                        if (changed) {
                            conversionResult.setDataChanged(true);
                            rowMeta.setDataChanged(true);
                        }
                    } catch (DefaultValueSetter.ValueNotStoredException ex) {
                        logger.info("Valute can not be stored <" + value + "> to <" + ld + "> field of <" + trackerItem + ">");
                        success = false;
                    }
                    // The item is captured in a local variable because the trackerItem field is
                    // replaced at the next startRow. The supplier therefore renders this row's
                    // item whenever it is called, with null for empty.
                    TrackerItemDto item = trackerItem;
                    conversionResult.setModifiedIssueValueSupplier(new Supplier<Object>() {
                        @Override
                        public Object get() {
                            return renderIssueValue(item, field, true);
                        }
                    });
                }
                return success;
            }

            // Delegates to the outer addImages with the form captured by the anonymous class.
            private void addImages(RowMeta<TrackerItemDto> rowMeta, int rowIdx, Integer column, Object value) {
                Importer.this.addImages(importIssueForm, rowMeta, rowIdx, column, value);
            }

            // Precondition: Duration values occur only when the form's data list is an
            // MSProjectImportModel, because its Options are needed for the hour conversion.
            private Object msProjectDurationConversion(final ImportIssueForm form, Object value) {
                if(value instanceof Duration || value instanceof SerializableDuration){
                    // MS-Project durations are converted to hours
                    Duration duration = value instanceof SerializableDuration ? ((SerializableDuration)value).getDuration() : (Duration)value;
                    MSProjectImportModel model = (MSProjectImportModel)form.getDataList();
                    Options _opts = model.getOptions();
                    double hours = MSProjectBuilder._durationToHours(duration, _opts);
                    value = hours;
                }
                return value;
            }

            // Returns the empty value when the issue or the field's label is null, or when
            // rendering throws; the exception is logged only at debug level.
            private Object renderIssueValue(TrackerItemDto issue, IssueImportField field, boolean useNullAsEmpty) {
                Object emptyValue = useNullAsEmpty ? null : issuePropertyToHtmlRenderer.emptyString();
                try {
                    if(issue == null) {
                        return emptyValue;
                    }
                    TrackerLayoutLabelDto label = field.getTrackerLayoutLabel();
                    if(label == null) {
                        return emptyValue;
                    }
                    return issuePropertyToHtmlRenderer.getProperty(issue, label);
                } catch (Throwable th) {
                    if(logger.isDebugEnabled()) {
                        logger.debug("Error rendering property " + field, th);
                    }
                }
                return emptyValue;
            }
            @Override
            protected boolean finishRow(int rowIdx, int changedFields, List<?> dataRow, List<ConversionResult<IssueImportField>> rowResults, RowMeta<TrackerItemDto> rowMeta) {
                boolean success = true;
                try {
                    // If an error is occurred for this row, throw that exception to stop processing this row and signalling about an error
                    if(rowMeta.getFailedWithError() != null) {
                        // The error recorded by startRow is raised here, so the catch below logs
                        // it with the row index.
                        throw new CodebeamerRuntimeException(rowMeta.getFailedWithError());
                    }
                    // Comment columns become comment artifacts on the item; the result is true if
                    // any comment was added.
                    boolean changed = addComments(importIssueForm, importFieldMap, user, dataRow, trackerItem, rowIdx, rowMeta);

                    // The item is registered under its row index, so later rows can find it as
                    // their parent through applyHierarchy.
                    preparedIssues.put(rowIdx, trackerItem);
                    changed |= applyHierarchy(hierarchyParentIndexes, preparedIssues, rowIdx, trackerItem);

                    if(changed) {
                        rowMeta.setDataChanged(true);
                    }
                    // A row with no changed column, no added comment and no new parent is dropped
                    // from preparedIssues, so it is never saved.
                    if(changedFields == 0 && !changed) {
                        logger.info("No column data found, skipping record...");
                        preparedIssues.remove(rowIdx);
                    } else {
                        // Only items that already carry an id are indexed here for later rows.
                        Integer oldId = trackerItem.getId();
                        if(oldId != null) {
                            issuesIndexedByOldIds.put(oldId, trackerItem);
                        }
                        // Guarantees a submitter even if storing values cleared it.
                        if(trackerItem.getSubmitter() == null){
                            trackerItem.setSubmitter(user);
                        }
                    }

                    // Runs for dropped rows as well. prepareTestRun throws
                    // IllegalArgumentException when a test run has no result, and the catch below
                    // turns that into a row failure.
                    prepareIfTestRun(user, trackerItem);
                } catch (Throwable ex){
                    logger.warn("Failed to insert data from import row #" + rowIdx, ex);
                    success = false;
                    // Every failure is logged with the row index and rethrown to the processor
                    // that called finishRow.
                    throw ex;
                }

                return success;
            }
        };

        // Populate caches with old items if the import is excel round trip
        Set<Integer> itemIds = new HashSet<>();
        // Every id parsed from the rows is collected and loaded into the EntityCache in one call
        // before the rows are processed.
        TargetIssueFinderById finder = new TargetIssueFinderById();
        for ( List<?> dataRow : importIssueForm.getDataList()) {
            Integer id = finder.parseId(importIssueForm, dataRow);
            if(id != null) {
                itemIds.add(id);
            }
        }
        EntityCache.getInstance(null).load(EntityCache.TRACKER_ITEM_TYPE, itemIds);

        // Iterate over all import data row and process those
        importIssueForm.processImportData(processor, request);
        // Read only after processImportData has run over all rows.
        numImportErrors = processor.getNumImportErrors();
        // If any row matched an existing item, the first one is checked with
        // verifyIfTrackerCorrect. A non-null tracker makes prepareImport return false, although
        // preparedIssues keeps the rows already prepared.
        if(!issuesToUpdate.isEmpty()) {
            TrackerDto differentTracker = RoundtripImportController. verifyIfTrackerCorrect(importIssueForm, issuesToUpdate.get(0), request);
            if(differentTracker != null) {
                return false;
            }
        }
        // Returns true even when some rows failed; callers read getNumImportErrors for that.
        return true;
    }

    /**
     * Gathers images from two sources and appends their paths to the row's attachments. The first
     * source is the image sources of a TableModel.Cell value, kept only when they resolve inside
     * the form's temp directory. The second is the CellsWithImages of the import metadata for this
     * row and column.
     */
    private void addImages(ImportIssueForm importIssueForm, RowMeta<TrackerItemDto> rowMeta, int rowIdx, Integer column, Object value) {
        List<String> imagesAdded = new ArrayList<>();
        if (value instanceof TableModel.Cell) {
            List<String> images = ((TableModel.Cell)value).getImageSrc();
            if (images != null) {
                for (String image : images) {
                    if (isInTempDir(importIssueForm, image)) {
                        imagesAdded.add(image);
                    } else {
                        logger.warn("Skipping image outside of the import directory: " + image);
                    }
                }
            }
        }
        List<? extends List<?>> model = importIssueForm.getDataList();
        if ( model instanceof IImportData) {
            IImportMetaData importMetaData = ((IImportData)model).getImportMetaData();
            if (importMetaData != null) {
                CellsWithImages cellsWithImages = importMetaData.getCellsWithImages();
                if (cellsWithImages != null) {
                    // The metadata is queried with rowIdx - 1, so row index 1 of the processor
                    // reads metadata row 0.
                    List<File> images = cellsWithImages.getImagePathsInCell(null, rowIdx-1, column);
                    if (images != null && !images.isEmpty()) {
                        for (File image : images) {
                            imagesAdded.add(image.getAbsolutePath());
                        }
                    }
                }
            }
        }
        rowMeta.getAttachmentPaths().addAll(imagesAdded);
    }

    /**
     * Checks by canonical path that a path lies inside the form's temp directory. A path that does
     * not exist has its '!' characters removed and is resolved under the temp dir. For example,
     * with temp dir /tmp/imp, "a!b.png" becomes /tmp/imp/ab.png and passes, while "../x.png"
     * becomes /tmp/x.png and fails.
     */
    private static boolean isInTempDir(ImportIssueForm importIssueForm, String path) {
        if (path == null) {
            return false;
        }
        try {
            // Resolving "." under the temp dir and canonicalizing gives a base that is comparable
            // with the canonical target.
            File base = new File(importIssueForm.getTempDir(), ".").getCanonicalFile();
            File f = new File(path);
            if (!f.exists()) {
                f = new File(importIssueForm.getTempDir(), path.replaceAll("!", ""));
            }
            String target = f.getCanonicalPath();
            String basePath = base.getPath();
            // The separator is appended before comparing, so a sibling directory such as /tmp/imp2
            // does not match the base /tmp/imp.
            return target.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException ex) {
            // A path that cannot be canonicalized is treated as outside the directory.
            return false;
        }
    }

    /*
     * find tracker by id, and return it only if the user may add items to it
     * */
    protected TrackerDto findTracker(ImportIssueForm importIssueForm, UserDto user) {
        // The tracker is returned only if the user holds the issue_add permission bit on it. A
        // missing tracker and a denied permission both log the same warning and yield null.
        TrackerDto tr = trackerDao.findById(user, Integer.valueOf(importIssueForm.getTrackerId()));
        if(tr != null) {
            if (EntityCache.getInstance(user).hasAccess(tr, TrackerPermission.issue_add.bit())) {
                return tr;
            }
        }
        logger.warn("User "+user+" has no permission to add items to tracker " + tr);
        return null;
    }
    // Offset between the row indexes of the hierarchy map and of the prepared issues
    final int	CORRECT_ROWIDX_DIFFERENCE = 1;
    /**
     * Returns true only when the item's parent actually changes. Keys are shifted by one in both
     * directions. For example, with the hierarchy map {2 -> 0}, row index 3 reads key 2, gets
     * parent index 0 and looks up prepared item 1.
     */
    private boolean applyHierarchy(Map<Integer, Integer> hierarchyParentIndexes, Map<Integer, TrackerItemDto> importIssuesIndexedByRowIndex, int rowIdx, TrackerItemDto trackerItem) {
        if(hierarchyParentIndexes == null || hierarchyParentIndexes.isEmpty()){
            return false;
        }
        Integer parentIdx = hierarchyParentIndexes.get(rowIdx - CORRECT_ROWIDX_DIFFERENCE);
        if(parentIdx == null){
            return false;
        }
        try{
            TrackerItemDto parent = importIssuesIndexedByRowIndex.get(parentIdx + CORRECT_ROWIDX_DIFFERENCE);
            // No parent is set when the parent row was dropped or failed, or when the item already
            // has this parent, for example on an update row.
            if(parent==null|| IdentifiableDto.equals(parent, trackerItem.getParent())){
                return false;
            }
            trackerItem.setParent(parent);
            return true;
        }
        catch(ArrayIndexOutOfBoundsException ex){
            logger.warn("Invalid parent index for " + trackerItem + " at row " + rowIdx + ", invalid index is:" + parentIdx);
            return false;
        }
    }

    /**
     * The fallback builder, used when the data list does not build its own hierarchy.
     */
    private IImportHierarchyBuilder importHierarchyBuilder = new IndentedDataHierarchyBuilder();

    /**
     * Returns null when hierarchy import is off. Otherwise it uses the data list itself if it
     * implements IImportHierarchyBuilder, or else the default builder, passing !preview to either.
     */
    private Map<Integer, Integer> discoverIssueHierarchy(final ImportIssueForm importIssueForm, List<? extends List<?>> data) {
        if(! importIssueForm.isImportHierarchies()) {
            // If hierarchy discovery is turned off...
            return null;
        }
        if(data instanceof IImportHierarchyBuilder){
            // Get the hierarchy calculator from the import data
            logger.info("Using " + data + " as issue-hierarchy-builder");
            return ((IImportHierarchyBuilder)data).discoverIssueHierarchy(importIssueForm, data, !preview);
        }
        if(importHierarchyBuilder != null) {
            return importHierarchyBuilder.discoverIssueHierarchy(importIssueForm, data, !preview);
        }
        return null;
    }

    // Pairs of comment trackeritemdto fields and comment-format fields
    private List<Pair<String,String>> commentFields = Arrays.asList(Pair.of("Comment", "Comment Format"), Pair.of("Comment2", "Comment2 Format"));

    /**
     * Used by propagateTestRun to push test run status and results to parent runs.
     */
    @Autowired
    private TestRunManager testRunManager;

    /*
     * Add comments without checking wfs
     * */

    boolean addComments(ImportIssueForm importIssueForm, Map<String, Integer> importFieldMap, UserDto user, List<?> importedDataRow,
            TrackerItemDto trackerItem, int rowIdx, RowMeta<TrackerItemDto> rowMeta) {
        // Each comment pair is processed; the non-short-circuit |= ensures the second pair runs
        // even after the first adds a comment, and the result is true if any comment was added.
        boolean added = false;
        for(Pair<String,String> commentFieldPair : commentFields) {
            String commentFieldId = commentFieldPair.getLeft();
            String commentFormatFieldId = commentFieldPair.getRight();
            added |= addComment(commentFieldId, commentFormatFieldId, importIssueForm, importFieldMap, user, importedDataRow, trackerItem, rowIdx, rowMeta);
        }
        return added;
    }

    /**
     * Turns one mapped comment column into a comment artifact appended to the item's attachments.
     * It returns false when the field is unmapped, when the column is past the end of the row, or
     * when the converted value is null or blank.
     */
    private boolean addComment(String commentFieldId, String commentFormatFieldId, ImportIssueForm importIssueForm, Map<String, Integer> importFieldMap, UserDto user, List<?> importedDataRow,
            TrackerItemDto trackerItem, int rowIdx, RowMeta<TrackerItemDto> rowMeta) {
        boolean update = rowMeta.isUpdateRow();
        Integer columnMappedToComment = importFieldMap.get(commentFieldId);
        if(columnMappedToComment != null) {
            int col = columnMappedToComment.intValue();
            if(col >= importedDataRow.size()) {
                // Out of bounds, the label is mapped to a column that is not part of the import data.
                return false;
            }
            Object data = importedDataRow.get(col);
            if(importIssueForm.getConverter() != null) {
                data = importIssueForm.getConverter().convert(data, false);
            }
            if(data == null) {
                return false;
            }
            // Images in the comment cell are added to the row's attachments even when the comment
            // text turns out to be blank.
            addImages(importIssueForm, rowMeta, rowIdx, col, data);
            // Whitespace-only text yields null here, so no comment is created.
            String comment_str = StringUtils.trimToNull(data.toString());
            if(comment_str != null){
                ArtifactDto comment = new ArtifactDto();
                if(update) {
                    comment.setName(null);
                } else {
                    // On update, Name is dropped, but on create, Name is filled with "Import Comment"
                    comment.setName("Import Comment");
                }
                // The comment takes its project, and its creation time, from the item's project
                // and submission time, with the importing user as owner.
                comment.setTypeId(15);
                comment.setProject(trackerItem.getProject());
                comment.setOwner(user);
                comment.setCreatedAt(trackerItem.getSubmittedAt());
                comment.setDescription(comment_str);

                // The format defaults to "W" when no format column is mapped, when the column is
                // past the end of the row, or when its cell is null. A blank format cell gives a
                // null format.
                String descriptionFormat = "W";
                Integer columnMappedToCommentFormat = importFieldMap.get(commentFormatFieldId);
                if(columnMappedToCommentFormat != null) {
                    int off = columnMappedToCommentFormat;
                    Object formatData = off < importedDataRow.size() ? importedDataRow.get(off) : null;
                    if(formatData != null){
                        descriptionFormat = StringUtils.trimToNull(formatData.toString());
                    }
                }
                comment.setDescriptionFormat(descriptionFormat);
                // The existing attachments are copied into a new list before appending, so the
                // list object the item held before is not modified.
                List<ArtifactDto> comments = (List<ArtifactDto>)trackerItem.getAttachments();
                comments = comments == null ? new ArrayList<>() : new ArrayList<>(comments);
                comments.add(comment);
                trackerItem.setAttachments(comments);
                return true;
            }
        }
        return false;
    }

    /*
     * Saves the prepared items in one transaction.
     * Returns the imported items, or null if the transaction was rolled back.
     * 
     * */
    public List<TrackerItemDto> insertPreparedIssuesToDB(final HttpServletRequest request, final UserDto user, final ImportIssueForm importIssueForm){
        // Precondition: prepareImport must have filled preparedIssues on this instance. Save
        // errors from an earlier call are cleared first.
        final List<TrackerItemDto> importedItems = new ArrayList<>();
        importIssueForm.getSaveErrors().clear();
        // The post processor is the form's data list, if it implements IImportPostProcessor.
        final IImportPostProcessor importPostProcessor = getImportPostProcessor(importIssueForm);
        Boolean success = transactionSupport.doInTransaction(new TransactionCallback<Boolean>() {
            @Override
            public Boolean doInTransaction(TransactionStatus transaction) throws Exception {
                if(importPostProcessor != null){
                    importPostProcessor.beforeImport(request, user, importIssueForm);
                }

                /* A work-around to avoid wrong order of saving items to the tracker. */
                Directory outline = trackerItemDao.getTrackerOutline(Integer.valueOf(importIssueForm.getTrackerId()));
                // The counter starts at the last top-level node's type value plus one, or at 1
                // when the tracker has no top-level nodes. For example, a last value of 4 gives a
                // counter of 5, so the first new root item gets ordinal 6.
                List<Directory.Node> topChildren = outline.getRoot().getChildren();
                int topChildrenSize = topChildren.isEmpty() ? 1 : topChildren.get(topChildren.size() - 1).getType() + 1;
                AtomicInteger ordinal = new AtomicInteger(topChildrenSize);

                for ( Map.Entry<Integer, TrackerItemDto> entry : preparedIssues.entrySet()) {
                    Integer rowIdx = entry.getKey();
                    TrackerItemDto trackerItem = entry.getValue();
                    if (rowIdx == null || trackerItem == null) {
                        continue;
                    }
                    // Runs before the selection check, so a parent without an id is cleared even
                    // on rows that are not selected.
                    if(trackerItem.getParent() != null && trackerItem.getParent().getId() == null){
                        // The parent error may appear while inserting a trackerItem, should reference the real item, that is why
                        // setting null parents only for items, whose parent was not inserted yet
                        logger.info("Clearing parent because the parent has no id." + trackerItem);
                        trackerItem.setParent(null);
                    }
                    if(importIssueForm.isRowSelectedForImport(rowIdx)){
                        RowMeta<TrackerItemDto> rowMeta = importIssueForm.getOrCreateRowMeta(rowIdx);
                        // Errors are returned rather than thrown, so the loop continues through
                        // the remaining rows and records a save error for each failed row. Any
                        // single failure marks the whole transaction for rollback.
                        Throwable error = insertPreparedIssueToDB(request, user, importIssueForm, rowIdx, trackerItem, rowMeta, ordinal);
                        if(importPostProcessor != null) {
                            // onImport is called for every selected row, whether or not its save
                            // succeeded.
                            importPostProcessor.onImport(trackerItem, rowIdx);
                        }
                        if(error == null) {
                            // No error occurred, Item was saved
                            importedItems.add(trackerItem);
                        } else {
                            transaction.setRollbackOnly();
                            importIssueForm.getOrCreateSaveError(rowIdx).setError(error);
                        }
                    } else {
                        if(logger.isDebugEnabled()) {
                            logger.debug("Skipping row <" + rowIdx + "> not selected for import:" + trackerItem);
                        }
                    }
                }
                // The transaction is treated as successful only if no row marked it rollback-only.
                boolean ok = !transaction.isRollbackOnly();
                if(importPostProcessor != null) {
                    importPostProcessor.afterImportComplete(importedItems, ok);
                }
                // Test run propagation runs only on success, inside the same transaction.
                if(ok && PROPAGATE_TESTRUNS_AFTER_INSERT){
                    propagateTestRuns(user, importedItems, request);
                }
                return ok;
            }});
        // Returns null when the transaction reported failure or returned no value; otherwise it
        // returns the items saved in map order.
        if(! Boolean.TRUE.equals(success)){
            return null;
        } else {
            return importedItems;
        }
    }

    /**
     * Returns null when the data list does not implement the post processor interface.
     */
    private IImportPostProcessor getImportPostProcessor(ImportIssueForm importIssueForm) {
        if(importIssueForm.getDataList() instanceof IImportPostProcessor) {
            return (IImportPostProcessor)importIssueForm.getDataList();
        }
        return null;
    }

    /**
     * An item counts as an update only if it has an id and that id is still found in the database;
     * otherwise it is created. New root items take the next shared ordinal, while new child items
     * use their row index as ordinal. Any failure is logged and returned instead of thrown.
     */
    private Throwable insertPreparedIssueToDB(final HttpServletRequest request, UserDto user, ImportIssueForm importIssueForm, int rowIdx,
            TrackerItemDto trackerItem, RowMeta<TrackerItemDto> rowMeta, AtomicInteger ordinal) {
        try {
            boolean update = trackerItem.getId() != null;
            if(update) {
                update = trackerItemDao.findById(trackerItem.getId()) != null;
            }
            ActionData actionData = createDontAggregateDontDistributeActionData(request);
            if(!update) {
                if(trackerItem.getParent()==null){
                    trackerItem.setOrdinal(ordinal.incrementAndGet());
                }
                else{
                    trackerItem.setOrdinal(rowIdx);
                }

                // Parent checking in the cache is switched off during creation, and the previous
                // options are restored in the finally block even if the create fails.
                EnumSet<EntityCache.Option> options = EntityCache.getInstance().setOptions(EntityCache.TRACKER_ITEM_TYPE, EnumSet.of(EntityCache.Option.DontCheckIssueParent), true);
                try {
                    // Strict import creates through TrackerItemManager with the action data;
                    // otherwise the item is written directly through the DAO.
                    if (importIssueForm.isStrictImportForNewItems()) {
                        // Creating items row by row
                        trackerItemManager.create(user, trackerItem, actionData);
                    } else {
                        trackerItemDao.create(trackerItem);
                    }
                } finally {
                    EntityCache.getInstance().setOptions(EntityCache.TRACKER_ITEM_TYPE, options);
                }
            } else {
                trackerItemManager.update(user, trackerItem, actionData);
            }
            boolean isTestRun = trackerItem.isA(TrackerTypeDto.TESTRUN);
            if(isTestRun) {
                // Test runs are passed to the postProcessTestRun hook, which does nothing in this
                // class.
                postProcessTestRun(user, trackerItem, update, request);
            }
            List<String> attachmentPaths = rowMeta.getAttachmentPaths();
            if(attachmentPaths != null){
                // Attach all attachements after the item is inserted
                Attacher attacher = Attacher.create(trackerItem, applicationContext);
                // attachmentsToFiles resolves the paths, and Attacher adds the files to the saved
                // item with the same action data.
                Map<String, File> attachments = attachmentsToFiles(attachmentPaths, importIssueForm);
                attacher.addAttachments(user, attachments, actionData);
            }

            return null;
        } catch (Throwable th) {
            logger.warn("Failed to insert data from import data row <" + rowIdx + ">", th);
            return th;
        }
    }

    /**
     * Action data for saves during import, carrying the DONT_AGGREGATE and DONT_DISTRIBUTE
     * options.
     */
    private ActionData createDontAggregateDontDistributeActionData(final HttpServletRequest request) {
        ActionData actionData = new ActionData(request);
        actionData.setData(EnumSet.of(TrackerItemManager.ActionOptions.DONT_AGGREGATE, TrackerItemManager.ActionOptions.DONT_DISTRIBUTE));
        return actionData;
    }

    /**
     * Constant true, so test run propagation always runs after a successful save.
     */
    private final boolean PROPAGATE_TESTRUNS_AFTER_INSERT = true;
    /**
     * Only items of the test run type are propagated; each one is handled separately, and its
     * failures are logged without stopping the others.
     */
    private void propagateTestRuns(UserDto user, List<TrackerItemDto> items, HttpServletRequest request) {
        for( TrackerItemDto item: items){
            if(item.isA(TrackerTypeDto.TESTRUN)){
                propagateTestRun(user, item, request);
            }
        }
    }
    /**
     * Walks up the parent chain, reloading and cloning each item. A test run with a null or
     * SUSPENDED status is updated to IN_PROGRESS. The walk continues to the next parent whatever
     * the status was, and stops at a null or unknown item.
     */
    private void transitionSuspendedTestRunParentsToInProgress(TrackerItemDto item, UserDto user, final HttpServletRequest request) throws Exception {
        if(item == null) {
            return;
        }
        item = trackerItemManager.findById(user, item.getId());
        if(item == null){
            return;
        }
        item = item.clone();
        TestRun testRun = TestRun.cast(item, user, applicationContext);
        TestRun.TestRunStatus status = testRun.getTestRunStatus();
        if(status == null || status == TestRun.TestRunStatus.SUSPENDED){
            testRun.setTestRunStatus(TestRun.TestRunStatus.IN_PROGRESS);
            ActionData actionData = createDontAggregateDontDistributeActionData(request);
            trackerItemManager.update(user, testRun.getDelegate(), actionData);
        }
        TrackerItemDto parent = item.getParentItem();
        transitionSuspendedTestRunParentsToInProgress(parent, user, request);
    }
    /**
     * Reloads the item, moves suspended ancestor runs to in progress, and then propagates status
     * and results upward. The predicate lets a parent run complete only when every one of its
     * child runs has a result. Any failure is logged only.
     */
    private void propagateTestRun(UserDto user, TrackerItemDto trackerItem, final HttpServletRequest request) {
        try {
            trackerItem = trackerItemDao.findById(trackerItem.getId());
            TrackerItemDto parent = trackerItem.getParentItem();
            transitionSuspendedTestRunParentsToInProgress(parent, user, request);
            TestRun testRun = TestRun.cast(trackerItem, user, applicationContext);
            Predicate<TestRun> allowComplete = new Predicate<TestRun>() {
                @Override
                public boolean apply(TestRun parentRun) {
                    for( TestRun child : parentRun.getChildTestRuns()){
                        if(child.getTestRunResult(null) == null){
                            return false;
                        }
                    }
                    return true;
                }
            };
            TestRunManager.PropagationRules propagationRules = new TestRunManager.PropagationRules();
            propagationRules.allowCompletePredicate = allowComplete;
            testRunManager.propagateTestRunStatusAndResultsToParents(user, testRun, propagationRules);
        } catch (Throwable th){
            logger.warn("Faild to propagate TestRun's status to parents. TestRun:"+trackerItem, th);
        }
    }

    // Hook for subclasses, does nothing by default
    protected void postProcessTestRun(UserDto user, TrackerItemDto trackerItem, boolean update, final HttpServletRequest request) throws Exception {
    }

    /**
     * Returns whether the item is a test run; prepareTestRun is called only in that case.
     */
    private boolean prepareIfTestRun(UserDto user, TrackerItemDto trackerItem) {
        if(trackerItem == null){
            return false;
        }
        boolean isTestRun = trackerItem.isA(TrackerTypeDto.TESTRUN);
        if(isTestRun) {
            prepareTestRun(user, trackerItem);
        }
        return isTestRun;
    }

    /**
     * For a new test run whose test set is missing or not of the test set type, a copy of the item
     * is created in the database as a parent run. It gets the same result and COMPLETED status,
     * but only if the run already has a result. For an existing run, empty steps are removed and
     * the result is recomputed from the step results. A run with a result then becomes COMPLETED.
     * Every path throws if the run still has no result.
     */
    protected void prepareTestRun(UserDto user, TrackerItemDto trackerItem) {
        if(trackerItem==null){
            return;
        }
        boolean update = trackerItem.getId() != null;
        TestRun testRun = TestRun.cast(trackerItem, user, applicationContext);
        if(! update){

            TrackerItemDto testSet = testRun.getTestSet();
            if(testSet == null || ! testSet.isA(TrackerTypeDto.TESTSET)){
                logger.info("Creating a new parent TestSetRun for TestCaseRun:"+trackerItem);
                // The parent run is written through the DAO during preparation, before
                // insertPreparedIssuesToDB saves the child.
                TrackerItemDto testSetRunItem = trackerItem.copyToNewInstance();
                TestRun.TestRunResult result = testRun.getTestRunResult(null);
                if(result != null){
                    TestRun testSetRun = new TestRun(testSetRunItem, user, applicationContext);
                    testSetRun.setTestRunResult(result);
                    testSetRun.setTestRunStatus(TestRun.TestRunStatus.COMPLETED);
                    trackerItemDao.create(testSetRunItem);
                    trackerItem.setParent(testSetRunItem);
                    testRun.setTestRunStatus(TestRun.TestRunStatus.COMPLETED);
                }
            }
        } else {
            List<TestStepWithResult> stepsResults = testRun.getStepsResults();
            if(!CollectionUtils.isEmpty(stepsResults)){


                boolean changed = testRun.removeEmptySteps();
                if(changed){
                    stepsResults = testRun.getStepsResults();
                }
            }
            // A null step list is replaced by an empty one; an empty list keeps the result already
            // on the run.
            if(CollectionUtils.isEmpty(stepsResults)){
                if(stepsResults == null){
                    testRun.setStepsResults(new ArrayList<TestStepWithResult>(0));
                }
            } else {
                TestRun.TestRunResult result = testRun.getTestRunResult(null);
                // calculateResultFromStepsResult gets the current result as well; a null answer
                // clears the run's result, which then fails the check at the end.
                TestRun.TestRunResult computedFromSteps = TestRunManager.calculateResultFromStepsResult(stepsResults, result);
                if(computedFromSteps == null){
                    testRun.setTestRunResult(null);
                } else {
                    testRun.setTestRunResult(computedFromSteps);
                }
            }
            if(testRun.getTestRunResult(null) != null){
                testRun.setTestRunStatus(TestRun.TestRunStatus.COMPLETED);
            }
        }
        if(testRun.getTestRunResult(null) == null){
            throw new IllegalArgumentException("Result is missing");
        }

    }

    /**
     * The map key is the file's own name for a path that exists, or otherwise the path with '!'
     * removed, resolved under the form's temp dir. For example, an existing /tmp/imp/x.png gets
     * the key "x.png". Paths with the same key keep the last file, in first-insertion order.
     */
    public static Map<String, File> attachmentsToFiles(List<String> attachmentPaths, ImportIssueForm importIssueForm) {
        Map<String, File> attachments = new LinkedHashMap<>();

        for(String path: attachmentPaths){
            File f = new File(path);
            if(f.exists()){
                path = f.getName();
            }
            else{
                /* No file at this path: strip the '!' characters and look the file up in the form's temp directory */
                path = path.replaceAll("!", "");
                f = new File(importIssueForm.getTempDir(), path);
            }

            attachments.put(path, f);
        }

        return attachments;

    }

}
