package com.oblavel.codebeamer.flow.form;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializable;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.controller.support.AllCollection;
import com.oblavel.codebeamer.controller.support.UserSessionLocaleController;
import com.oblavel.codebeamer.controller.support.WordImportSupport;
import com.oblavel.codebeamer.flow.importer.FileFormat;
import com.oblavel.codebeamer.flow.importer.IImportHierarchyBuilder;
import com.oblavel.codebeamer.flow.importer.IssueImportField;
import com.oblavel.codebeamer.flow.importer.converters.IImportValueConverter;
import com.oblavel.codebeamer.flow.importer.converters.OneColumnFromCSVCellLoader;
import com.oblavel.codebeamer.flow.importer.converters.OneColumnFromHtmlTableCellLoader;
import com.oblavel.codebeamer.flow.importer.converters.Splitter;
import com.oblavel.codebeamer.flow.importer.dataproviders.IImportMetaData;
import com.oblavel.codebeamer.flow.roundtrip.RoundTripChange;
import com.oblavel.codebeamer.manager.trackeritems.TableFields;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Form object for issue importer
 * 
 */
public class ImportIssueForm extends ImportForm<IssueImportField, TrackerItemDto> implements JsonSerializable {

	private static final Logger logger = Logger.getLogger(ImportIssueForm.class);

	private int trackerId = -1;
	private int projId = -1;

	private Boolean emptyTracker;

	private Integer defaultUserId;
	private Integer defaultStatusId;
	private String dateFormat = "MMM dd yyyy"; // simpleDateFormat supported pattern
	private String timeZone = ""; // Timezone specified with the exported dataset from another server to be imported to the current one
	private List<Integer> issues = new ArrayList<Integer>();
	private List<Integer> trackerTypeChanged;
	private Map<Integer, Integer> changedTracker;
	private Map<Integer, Integer> attachToParent;
	private Map<Integer, Integer> importAsCategory;
	private String trackerShortDescription;
	private TrackerLayoutDto layout;
	private UserDto user;
	private TrackerDto tracker;
	private TrackerDto relatedTracker;

	List<PropertyValue> statusList;
	List<PropertyValue> userList;
	List<String> outlineStyles;
	private boolean makeParagraphsToHeading1;

	private String numberFormat;
	private List<PropertyValue> numberFormats;
	private boolean importHierarchies = true;
	private Integer importHierarchyIndentationColumn = -1;

	public static final int HIERARCHY_USES_SUMMARY = -1;

	private List<RoundTripChange> roundTripChanges = new ArrayList<RoundTripChange>();
	private int numberOfRoundtripEntities;
	private Collection<String> namesToImport = new AllCollection<String>();
	private Collection<String> descriptionsToImport = new AllCollection<String>();
	private Collection<Integer> commentsToImport = new AllCollection<Integer>();
	private Collection<String> propertiesToImport = new AllCollection<String>();

	private String tag;
	private Collection<TrackerItemDto> importedItems = Collections.emptyList();
	private boolean keepEmptyImportData = true;

	private List<String> importFieldsForNewItems = null;
	private List<String> importFieldsForExistingItems = null;
	private boolean strictImportForNewItems = true;

	/** "Comment" field IDs. Typically these are present in exported CSVs.*/
	public static final String COMMENT_FIELD_ID = "Comment";
	public static final String COMMENT_FORMAT_FIELD_ID = "Comment Format";
	public static final String COMMENT2_FIELD_ID = "Comment2";
	public static final String COMMENT2_FORMAT_FIELD_ID = "Comment2 Format";

	public ImportIssueForm() {
		formDescription = "Use this form to import tracker items from CSV/Excel or Word file";
		// Marks column 0 as the ID field by default, so a source column mapped there matches
		// existing items instead of creating new ones.
		setIdFields(Arrays.asList(String.valueOf(0)));
	}

	public List<PropertyValue> getNumberFormats() {
		return numberFormats;
	}

	/**
	 * Get current user
	 *
	 * @return
	 */
	public UserDto getUser() {
		return user;
	}

	/**
	 * Set current user
	 *
	 * @param user
	 */
	public void setUser(UserDto user) {
		this.user = user;
	}

	/**
	 * Check whether tracker is empty
	 *
	 * @return
	 */
	public Boolean getEmptyTracker() {
		return emptyTracker;
	}

	/**
	 * Set emptyTracker property
	 *
	 * @param emptyTracker
	 */
	public void setEmptyTracker(Boolean emptyTracker) {
		this.emptyTracker = emptyTracker;
	}

	/**
	 * Get id of tracker
	 *
	 * @return
	 */
	public int getTrackerId() {
		return trackerId;
	}

	/**
	 * Set ID of tracker
	 *
	 * @param trackerId
	 */
	public void setTrackerId(int trackerId) {
		this.trackerId = trackerId;
	}

	/**
	 * Set project ID
	 *
	 * @param projId
	 */
	public void setProjId(int projId) {
		this.projId = projId;
	}

	/**
	 * Get project ID
	 *
	 * @return
	 */
	public int getProjId() {
		return projId;
	}

	/**
	 * Get default user ID
	 *
	 * @return
	 */
	public Integer getDefaultUserId() {
		return defaultUserId;
	}

	/**
	 * Set default user ID
	 *
	 * @param defaultUserId
	 */
	public void setDefaultUserId(Integer defaultUserId) {
		this.defaultUserId = defaultUserId;
	}

	/**
	 * Get default status ID
	 *
	 * @return
	 */
	public Integer getDefaultStatusId() {
		return defaultStatusId;
	}

	/**
	 * Set default status ID
	 *
	 * @param defaultStatusId
	 */
	public void setDefaultStatusId(Integer defaultStatusId) {
		this.defaultStatusId = defaultStatusId;
	}

	/**
	 * Keep data when import data are empty
	 *
	 * @return
	 */
	public boolean isKeepEmptyImportData() {
		return keepEmptyImportData;
	}

	/**
	 * Keep data when import data are empty
	 *
	 * @param keepEmptyImportData
	 */
	public void setKeepEmptyImportData(boolean keepEmptyImportData) {
		this.keepEmptyImportData = keepEmptyImportData;
	}

	/**
	 * Set date format
	 *
	 * @param dateFormat
	 */
	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	
	public void setNumberFormat(String numberFormat) {
		this.numberFormat = numberFormat;
	}

	/**
	 * Get number format
	 *
	 * @return
	 */
	public String getNumberFormat() {
		return numberFormat;
	}

	/**
	 * Get tracker short description
	 *
	 * @return
	 */
	public String getTrackerShortDescription() {
		return trackerShortDescription;
	}

	/**
	 * Set tracker short description
	 *
	 * @param desc
	 */
	public void setTrackerShortDescription(String desc) {
		this.trackerShortDescription = desc;
	}

	/**
	 * Get tracker layout
	 *
	 * @return
	 */
	public TrackerLayoutDto getLayout() {
		return layout;
	}

	@Override
	public int getMinOfFields() {
		// CSV imports need at least two mapped fields. The effective format is checked, so a
		// wordTable source falls under the default of 0.
		if (getEffectiveFileFormat() == FileFormat.excelCSV || getEffectiveFileFormat() == FileFormat.unixCSV) {
			return 2;
		}
		return 0;
	}

	@Override
	public FileFormat getFileFormat() {
		FileFormat result = super.getFileFormat();
		// If parameters read from database (e.g. scheduled import job) where not updated, or it is not
		// saved yet, then the fileFormat may be one what is not allowed.
		if (result == null || !getFileFormats().contains(result)) {
			result = getFileFormats().iterator().next();
		}
		return result;
	}

	@Override
	public FileFormat getEffectiveFileFormat() {
		FileFormat result = super.getEffectiveFileFormat();
		// Reverses the folding done in setFileFormat: word is stored with a flag, and wordTable is
		// reported only as the effective format.
		if (FileFormat.word.equals(result) && wordTableImport) {
			// Select word-table as the effective file format then.
			// Needed as the wordTableImport field is not readable from the FileFormat.word instance
			result = FileFormat.wordTable;
		}
		return result;
	}

	/** IDs of the layout fields that are never offered for import. */
	private static final List<Integer> NOT_IMPORTABLE_FIELDS = Collections.unmodifiableList(Arrays.asList(
			1, 72, 73, 76, 74, 75, 79, 78, 12, 82, 83, 85, 86, 88
	));

	/**
	 * Get list of fields that can be imported: the layout fields except the {@link #NOT_IMPORTABLE_FIELDS}.

	 * @return
	 */
	private List<TrackerLayoutLabelDto> getImportableFields() {
		List<TrackerLayoutLabelDto> result = new ArrayList<TrackerLayoutLabelDto>();
		// Expects layout to be set already: setLayout assigns the field before calling this.
		for (TrackerLayoutLabelDto label : layout.getFields()) {
			if (!NOT_IMPORTABLE_FIELDS.contains(label.getId())) {
				result.add(label);
			}
		}
		return result;
	}

	/**
	 * Set tracker layout and fill field list
	 *
	 * @param layout
	 * @param ctx
	 */
	public void setLayout(TrackerLayoutDto layout, ApplicationContext ctx) {
		this.layout = layout;

		if (layout != null && layout.getFields() != null) {
			boolean required = false;

			List<TrackerLayoutLabelDto> importableFields = getImportableFields();

			for (TrackerLayoutLabelDto label : importableFields) {
				// Labels whose required flag is null count as not required.
				required = Boolean.TRUE.equals(label.getRequired());
				// A table field contributes one import field per column instead of a field of its
				// own.
				if (label.isTable()) {
					createImportFieldsForTableField(layout, label, ctx);
				} else {
					IssueImportField field = new IssueImportField(String.valueOf(label.getId()), label.getLabelWithoutBR(), required, label);
					getFieldList().add(field);
				}
			}

			// Allow to import content of the "Comment" field - typically available in the CSV report
			getFieldList().add(new IssueImportField(COMMENT_FIELD_ID, COMMENT_FIELD_ID, false, null));
			getFieldList().add(new IssueImportField(COMMENT_FORMAT_FIELD_ID, COMMENT_FORMAT_FIELD_ID, false, null));
			getFieldList().add(new IssueImportField(COMMENT2_FIELD_ID, COMMENT2_FIELD_ID, false, null));
			getFieldList().add(new IssueImportField(COMMENT2_FORMAT_FIELD_ID, COMMENT2_FORMAT_FIELD_ID, false, null));
		}
	}

	private void createImportFieldsForTableField(TrackerLayoutDto layout, final TrackerLayoutLabelDto tableField, ApplicationContext ctx) {

		TableFields fields = new TableFields(this.user, layout, ctx);

		TableFields.Table table = fields.getTable(new Predicate<TrackerLayoutLabelDto>() {
			@Override
			public boolean apply(TrackerLayoutLabelDto tlb) {
				return tlb.getId().equals(tableField.getId());
			};
		});

		if (table != null) {

			// Counts only the columns returned by getTableColumns, so the index given to the cell
			// loaders is the column's position inside the table value. With three columns, the
			// third column gets index 2 in both the CSV and the HTML loader.
			int columnIndex = 0;

			for (TableFields.Table.Column column : table.getTableColumns()) {
				TrackerLayoutLabelDto columnField = column.getColumnField();
				boolean required = Boolean.TRUE.equals(columnField.getRequired());
				String fieldLabel = tableField.getLabelWithoutBR() + "." + columnField.getLabelWithoutBR();

				// The ID combines the table and column IDs joined by a dot, e.g. "1000.3"; the
				// label is joined the same way.
				IssueImportField field = new IssueImportField(tableField.getId() + "." + columnField.getId(), fieldLabel, required, columnField);
				field.setTableColumn(true);

				// Appends to the converter list the field returns, which here is the field's own
				// list.
				List<IImportValueConverter<?, ?>> converters = field.getAvailableImportValueConverters();

				converters.add(new Splitter());
				converters.add(new OneColumnFromCSVCellLoader().setColumnIndex(columnIndex));
				converters.add(new OneColumnFromHtmlTableCellLoader().setColumnIndex(columnIndex));

				getFieldList().add(field);

				columnIndex++;
			}

		}

	}

	/**
	 * Set userList
	 *
	 * @param userList
	 */
	public void setUserList(List<PropertyValue> userList) {
		this.userList = userList;
	}

	/**
	 * Get user list
	 *
	 * @return
	 */
	public List<PropertyValue> getUserList() {
		return userList;
	}

	/**
	 * Set status list
	 *
	 * @param statusList
	 */
	public void setStatusList(List<PropertyValue> statusList) {
		this.statusList = statusList;
	}

	/**
	 * Get status list
	 *
	 * @return
	 */
	public List<PropertyValue> getStatusList() {
		return statusList;
	}

	/**
	 * Get active outline heading styles.
	 */
	public List<String> getOutlineStyles() {
		return outlineStyles;
	}

	/**
	 * Set active outline heading styles.
	 */
	public void setOutlineStyles(List<String> outlineStyles) {
		this.outlineStyles = outlineStyles;
	}

	/**
	 * Whether to import paragraphs as Heading1
	 */
	public boolean isMakeParagraphsToHeading1() {
		return makeParagraphsToHeading1;
	}

	/**
	 * Whether to import paragraphs as Heading1
	 */
	public void setMakeParagraphsToHeading1(boolean makeParagraphsToHeading1) {
		this.makeParagraphsToHeading1 = makeParagraphsToHeading1;
	}

	/**
	 * The list of imported items.
	 */
	public Collection<TrackerItemDto> getImportedItems() {
		return this.importedItems;
	}

	public ImportIssueForm setImportedItems(Collection<TrackerItemDto> imported) {
		this.importedItems = imported;
		return this;
	}

	/**
	 * Get number of imported issues
	 *
	 * @return
	 */
	public int getImportedIssues() {
		return importedItems == null ? 0 : importedItems.size();
	}

	/**
	 * initialize number formats
	 *
	 * @param localeController
	 */
	public void initializeNumberFormats(UserSessionLocaleController localeController) {
		// Create options that try to cover all possible number formats of all languages.
		List<PropertyValue> opts = new ArrayList<PropertyValue>();

		// Just add all formats for all languages that are somehow different
		Set<String> knownFormats = new HashSet<String>();
		for (String lang : localeController.getAvailableLanguages()) {
			Locale loc = new Locale(lang);
			NumberFormat nf = NumberFormat.getInstance(loc);
			nf.setGroupingUsed(false);
			// Formats a fixed sample with grouping off, e.g. 12345.1 gives "12345.1" or "12345,1".
			// Languages whose sample matches an earlier one are dropped, so each option is a
			// distinct notation, keyed by the first language that produced it.
			String sample = nf.format(12345.1);

			if (!knownFormats.contains(sample)) {
				opts.add(new PropertyValue(sample, lang));
				knownFormats.add(sample);
			}
		}
		numberFormats = opts;
	}

	private boolean wordTableImport = false;

	public boolean isWordTableImport() {
		return wordTableImport;
	}

	public void setWordTableImport(boolean wordTableImport) {
		this.wordTableImport = wordTableImport;
	}

	/**
	 * The set of file-formats to show for the user as a source.
	 */
	private Set<FileFormat> fileFormats = new LinkedHashSet<FileFormat>(Arrays.asList(FileFormat.word, FileFormat.wordTable, FileFormat.excel, FileFormat.msProject, FileFormat.excelCSV));

	/**
	 * Whether word document could be imported.
	 */
	public void setWordImportAllowed(boolean isWordImportAllowed) {
		List<FileFormat> wordFormats = Arrays.asList(FileFormat.word, FileFormat.wordTable);
		// The set is insertion-ordered, so formats re-added here go to the end. That can change
		// which format getFileFormat picks as the fallback.
		if (isWordImportAllowed) {
			fileFormats.addAll(wordFormats);
		} else {
			fileFormats.removeAll(wordFormats);
		}
	}

	/**
	 * List of available formats to allow reading tracker items.
	 */
	@Override
	public Set<FileFormat> getFileFormats() {
		// Test-run trackers get a fresh one-element set each time. Calls to setWordImportAllowed
		// change the shared field only, so they have no effect for these trackers.
		if (tracker != null && tracker.isA(TrackerTypeDto.TESTRUN)) {
			// For test-runs only excel is allowed
			return new LinkedHashSet<FileFormat>(Arrays.asList(FileFormat.excel));
		}
		return fileFormats;
	}

	/**
	 * Change to the FileFormat.word format, if a wordTable format is selected.
	 */
	@Override
	public void setFileFormat(FileFormat fileFormat) {
		super.setFileFormat(fileFormat);

		if (FileFormat.wordTable.equals(fileFormat)) {
			// Goes through this override again, not super. The second call stores FileFormat.word,
			// which is not wordTable, so the recursion stops after one step. The flag set next is
			// what lets getEffectiveFileFormat report wordTable again.
			this.setFileFormat(FileFormat.word);
			this.wordTableImport = true;
		} else {
			this.wordTableImport = false;
		}
	}

	/**
	 * Whether the start row can be changed; not for MS Project files.
	 */
	@Override
	public boolean isCanChangeStartImportRow() {

		FileFormat importFormat = this.getEffectiveFileFormat();
		if (FileFormat.msProject.equals(importFormat)) {
			return false;
		}

		return super.isCanChangeStartImportRow();
	}

	/**
	 * Whether hierarchies are imported.
	 */
	public boolean isImportHierarchies() {
		return importHierarchies;
	}

	/**
	 * Whether hierarchies are imported.
	 */
	public void setImportHierarchies(boolean importHierarchies) {
		this.importHierarchies = importHierarchies;
	}

	/**
	 * The column representing the hierarchy.
	 */
	public Integer getImportHierarchyIndentationColumn() {
		return importHierarchyIndentationColumn;
	}

	/**
	 * The column representing the hierarchy.
	 */
	public void setImportHierarchyIndentationColumn(Integer hierarchyColumn) {
		this.importHierarchyIndentationColumn = hierarchyColumn;
	}

	/**
	 * Get the class name of the data list, if it is an {@link IImportHierarchyBuilder} implementation.
	 *
	 * @return null if none.
	 */
	public String getCustomHierarchyImporter() {
		if (getDataList() instanceof IImportHierarchyBuilder) {
			return getDataList().getClass().getName();
		}
		return null;
	}

	/**
	 * The tracker to import issues to.
	 */
	public TrackerDto getTracker() {
		return tracker;
	}

	/**
	 * The branch to import issues to.
	 *
	 * @return null, if the tracker is not a branch.
	 */
	public BranchDto getBranch() {
		// Throws when no tracker is set.
		if (tracker.isBranch()) {
			return BranchDto.narrow(tracker);
		}
		return null;
	}

	public void setTracker(TrackerDto tracker) {
		this.tracker = tracker;
	}

	/**
	 * The tracker to import relations to.
	 */
	public TrackerDto getRelatedTracker() {
		return relatedTracker;
	}

	public void setRelatedTracker(TrackerDto relatedTracker) {
		this.relatedTracker = relatedTracker;
	}

	public List<Integer> getIssues() {
		return issues;
	}

	public void setIssues(List<Integer> issues) {
		this.issues = issues;
	}

	public List<Integer> getTrackerTypeChanged() {
		return trackerTypeChanged;
	}

	public void setTrackerTypeChanged(List<Integer> trackerTypeChanged) {
		this.trackerTypeChanged = trackerTypeChanged;
	}

	public Map<Integer, Integer> getChangedTracker() {
		return changedTracker;
	}

	public void setChangedTracker(Map<Integer, Integer> changedTracker) {
		this.changedTracker = changedTracker;
	}

	public Map<Integer, Integer> getAttachToParent() {
		return attachToParent;
	}

	public void setAttachToParent(Map<Integer, Integer> attachToParent) {
		this.attachToParent = attachToParent;
	}

	public Map<Integer, Integer> getImportAsCategory() {
		return importAsCategory;
	}

	public void setImportAsCategory(Map<Integer, Integer> importAsCategory) {
		this.importAsCategory = importAsCategory;
	}

	public List<RoundTripChange> getRoundTripChanges() {
		return roundTripChanges;
	}

	public void setRoundTripChanges(List<RoundTripChange> roundTripChanges) {
		this.roundTripChanges = roundTripChanges;
		// A null change list resets the name, description and comment filters to AllCollection.
		// Properties are not reset.
		if (roundTripChanges == null) {
			this.namesToImport = new AllCollection<String>();
			this.descriptionsToImport = new AllCollection<String>();
			this.commentsToImport = new AllCollection<Integer>();
		}
	}

	public int getNumberOfRoundtripEntities() {
		return numberOfRoundtripEntities;
	}

	public void setNumberOfRoundtripEntities(int numberOfRoundtripEntities) {
		this.numberOfRoundtripEntities = numberOfRoundtripEntities;
	}

	/**
	 * The names which shall be imported; empty if not set.
	 */
	public Collection<String> getNamesToImport() {
		// Null here means an empty result, so importing nothing; the default AllCollection behaves
		// differently.
		return this.namesToImport == null ? Collections.<String> emptyList() : namesToImport;
	}

	public void setNamesToImport(Collection<String> namesToImport) {
		this.namesToImport = namesToImport;
	}

	/**
	 * The descriptions which shall be imported; empty if not set.
	 */
	public Collection<String> getDescriptionsToImport() {
		return this.descriptionsToImport == null ? Collections.<String> emptyList() : descriptionsToImport;
	}

	public void setDescriptionsToImport(Collection<String> descriptionsToImport) {
		this.descriptionsToImport = descriptionsToImport;
	}

	/**
	 * The properties which shall be imported; empty if not set.
	 */
	public Collection<String> getPropertiesToImport() {
		// Unlike the other getters, this returns a new mutable list.
		return this.propertiesToImport == null ? new ArrayList<String>(0) : propertiesToImport;
	}

	public void setPropertiesToImport(Collection<String> propertiesToImport) {
		this.propertiesToImport = propertiesToImport;
	}

	/**
	 * The comments which shall be imported; empty if not set.
	 */
	public Collection<Integer> getCommentsToImport() {
		return commentsToImport == null ? Collections.<Integer> emptyList() : commentsToImport;
	}

	public void setCommentsToImport(Collection<Integer> commentsToImport) {
		this.commentsToImport = commentsToImport;
	}

	/**
	 * Serialize this form as JSON.
	 */
	public void serialize(JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
		jgen.writeStartObject();

		provider.defaultSerializeField("startImportAtRow", getStartImportAtRow(), jgen);
		provider.defaultSerializeField("dateFormat", getDateFormat(), jgen);
		provider.defaultSerializeField("numberFormat", getNumberFormat(), jgen);
		provider.defaultSerializeField("importHierarchyColumn", getImportHierarchyIndentationColumn(), jgen);
		provider.defaultSerializeField("defaultStatusId", getDefaultStatusId(), jgen);
		provider.defaultSerializeField("defaultUserId", getDefaultUserId(), jgen);
		provider.defaultSerializeField("columnToFieldMapping", getColumnToFieldMapping(), jgen);

		jgen.writeArrayFieldStart("conversions");
		for (Conversion conversion : getConversions()) {
			// Skips conversions with no selected conversion ID, so only chosen conversions end up
			// in the JSON.
			if (!StringUtils.isBlank(conversion.getSelectedConversionId())) {
				jgen.writeStartObject();
				jgen.writeObject(conversion);
				jgen.writeEndObject();
			}
		}
		jgen.writeEndArray();

		jgen.writeEndObject();
	}

	@Override
	public void serializeWithType(JsonGenerator jgen, SerializerProvider provider, TypeSerializer typeSer) throws IOException, JsonProcessingException {
		// Polymorphic typed serialization is not supported; only plain serialize works.
		throw new UnsupportedOperationException("ImportIssueForm.serializeWithType()");
	}

	/**
	 * Convert this form to JSON string.
	 */
	public String getAsJSON() {
		try {
			ObjectMapper mapper = new ObjectMapper();
			// Serialization goes through the serialize method above because the form is
			// JsonSerializable.
			String json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
			return json;
		} catch (Throwable th) {
			logger.warn("Failed to convert to json: <" + this + ">", th);
			return "";
		}
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	private boolean excelRoundtrip = false;

	public boolean isExcelRoundtrip() {
		return excelRoundtrip;
	}

	public void setExcelRoundtrip(boolean excelRoundtrip) {
		this.excelRoundtrip = excelRoundtrip;
	}

	public List<String> getImportFieldsForNewItems() {
		return getImportFields(this.importFieldsForNewItems);
	}

	public ImportIssueForm setImportFieldsForNewItems(List<String> importFieldsForNewItems) {
		this.importFieldsForNewItems = setImportFields(importFieldsForNewItems);
		return this;
	}

	public List<String> getImportFieldsForExistingItems() {
		return getImportFields(this.importFieldsForExistingItems);
	}

	public ImportIssueForm setImportFieldsForExistingItems(List<String> importFieldsForExistingItems) {
		this.importFieldsForExistingItems = setImportFields(importFieldsForExistingItems);
		return this;
	}

	private List<String> getImportFields(List<String> importFields) {
		if (importFields == null) {
			return new ArrayList<String>(getFieldsMapped());
		}
		return importFields;
	}

	private List<String> setImportFields(List<String> importFields) {
		//if all the mapped fields are picked then just save null
		if (importFields != null && importFields.containsAll(getFieldsMapped())) {
			return null;
		}
		return importFields;
	}

	/** Check whether there are mandatory fields not mapped. Not checked if an ID field is mapped.
	 * @return empty list, if every mandatory field is mapped, otherwise the {@link TrackerLayoutLabelDto#getName()} of the unmapped fields.
	 */
	@Override
	public List<String> isAllRequiredFieldMapped() {

		// Any mapped ID field skips the check entirely, since matched items already exist.
		if (!getIdFieldsMapped().isEmpty()) {
			return Collections.emptyList();
		}

		List<TrackerLayoutLabelDto> mandatoryFields = wordImportSupport.getMandatoryFields(user, getTracker());
		if (!mandatoryFields.isEmpty()) {

			logger.info("Mandatory fields without default value in tracker " + getTracker() + ": <" + mandatoryFields + ">");

			List<TrackerLayoutLabelDto> unMappedMandatoryFields = new ArrayList<TrackerLayoutLabelDto>(mandatoryFields);

			@SuppressWarnings("unchecked")
			List<Mapping<IssueImportField>> mappings = getColumnToImportFieldsMappings();
			for (Mapping<IssueImportField> m : mappings) {
				IssueImportField mapped = m.getField();
				// Removes by equality on the layout label. Comment fields carry a null label, so
				// removing null leaves the list unchanged.
				unMappedMandatoryFields.remove(mapped.getTrackerLayoutLabel());
			}

			if (!unMappedMandatoryFields.isEmpty()) {
				logger.info("Unmapped mandatory fields found: " + unMappedMandatoryFields);
				List<String> unMappedNames = new ArrayList<String>();
				for (TrackerLayoutLabelDto un : unMappedMandatoryFields) {
					// Reports getName, not the display label.
					unMappedNames.add(un.getName());
				}
				return unMappedNames;
			}
		}

		return Collections.emptyList();
	}

	public boolean isStrictImportForNewItems() {
		return strictImportForNewItems;
	}

	public ImportIssueForm setStrictImportForNewItems(boolean strictImportForNewItems) {
		this.strictImportForNewItems = strictImportForNewItems;
		return this;
	}

	/** Used to find the mandatory fields of the tracker. */
	@Autowired
	private transient WordImportSupport wordImportSupport;

	@Override
	protected void handleImportMetaData(HttpServletRequest request, IImportMetaData importMetaData) {
		// The superclass runs first; the export's date format and time zone then override the
		// form's own values whenever the metadata gives them.
		super.handleImportMetaData(request, importMetaData);

		// Accept the export date format metadata description automatically.
		if (importMetaData.getExportDateFormatPattern() != null) {
			dateFormat = importMetaData.getExportDateFormatPattern();
			logger.info("Using date-format found in Excel:" + dateFormat);
		}
		
		// Use the time-zone of the export, if specified
		if (importMetaData.getExportTimezone() != null) {
			timeZone = importMetaData.getExportTimezone();
			logger.info("Using time-zone found in Excel:" + timeZone);
		}
	}
}
