package com.oblavel.codebeamer.flow.form;

import com.oblavel.codebeamer.controller.support.UserSessionLocaleController;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.LabelValueBean;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.beans.PropertyValue;

public class ImportIssueForm extends ImportForm {
	// other issue specific data
	private int trackerId = -1; // default
	private int projId = -1; // default
	private int importedIssues = 0;
	private Boolean emptyTracker;

	// default user for field that depend on user settings (for e.g. email)
	private Integer defaultUserId;
	// default status for initial status of imported issues
	private Integer defaultStatusId;
	// default format to parse the dates
	private String dateFormat;
	private String trackerShortDescription;
	private TrackerLayoutDto layout;
	private UserDto user;
	List<LabelValueBean> statusList;
	List<LabelValueBean> userList;

	/**
	 * A format to parse a number (which decimal separator is used). A string which is used as number format.
	 */
	private String numberFormat;
	private ArrayList<PropertyValue> numberFormats;
	/** import hierarchical structure */
	private boolean importHierarchies = false;
	/** specifies column index to determine the hierarchy, -1 means it depends on the "Summary" field */
	private Integer importHierarchyIndentationColumn = -1;

	public static final int HIERARCHY_USES_SUMMARY = -1; // drop down selector value for using summary
	public static final String COMMENT_FIELD_ID = "Comment";  // field id for comments
	public static final String COMMENT_FORMAT_FIELD_ID = "Comment Format"; //field id for comment format

	/**
	 * At least two mapped fields are required for an import.
	 */
	public ImportIssueForm() {
		setMinOfFields(2);
		formDescription = "Use this form to import tracker items from CSV file";
	}

	/**
	 * Returns the selectable number formats.
	 */
	public ArrayList<PropertyValue> getNumberFormats() {
		return numberFormats;
	}

	public UserDto getUser() {
		return user;
	}

	public void setUser(UserDto user) {
		this.user = user;
	}

	public Boolean getEmptyTracker() {
		return emptyTracker;
	}

	public void setEmptyTracker(Boolean isEmptyTracker) {
		this.emptyTracker = isEmptyTracker;
	}

	public int getTrackerId() {
		return trackerId;
	}

	public void setTrackerId(int trackerId) {
		this.trackerId = trackerId;
	}

	public void setProjId(int projId) {
		this.projId = projId;
	}

	public int getProjId() {
		return projId;
	}

	public Integer getDefaultUserId() {
		return defaultUserId;
	}

	public void setDefaultUserId(Integer defaultUserId) {
		this.defaultUserId = defaultUserId;
	}

	public Integer getDefaultStatusId() {
		return defaultStatusId;
	}

	public void setDefaultStatusId(Integer defaultStatusId) {
		this.defaultStatusId = defaultStatusId;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	/**
	 * Sets the number format.
	 */
	public void setNumberFormat(String numberFormat) {
		this.numberFormat = numberFormat;
	}

	/**
	 * Get the number format.
	 */
	public String getNumberFormat() {
		return numberFormat;
	}

	public String getTrackerShortDescription() {
		return trackerShortDescription;
	}

	public void setTrackerShortDescription(String trackerShortDescription) {
		this.trackerShortDescription = trackerShortDescription;
	}
	
	public TrackerLayoutDto getLayout() {
		return layout;

	}
	
	// ids of layout fields that are never offered for import
	private static final List<Integer> NOT_IMPORTABLE_FIELDS = Collections.unmodifiableList(Arrays.asList(0
			, 1
			, 72
			, 73
			, 76
			, 74
			, 75
			, 77
			, 79
			, 78
			, 12
			, 82
			, 83
			, 85
			, 86
			, 88
			));
	
	/**
	 * Needs the layout to be set first, because a null layout throws here. The result keeps the
	 * layout's field order.
	 */
	public List<TrackerLayoutLabelDto> getImportableFields() {
		List<TrackerLayoutLabelDto> result = new ArrayList<TrackerLayoutLabelDto>();
		for (TrackerLayoutLabelDto label : layout.getFields()) {
			if (!NOT_IMPORTABLE_FIELDS.contains(label.getId())) {
				result.add(label);
			}
		}
		return result;
	}

	public void setLayout(TrackerLayoutDto layout) {
		this.layout = layout;
        // The guard only fills the field list while it has fewer entries than the importable
        // fields plus the two comment entries, so setting the same layout twice does not add every
        // field a second time. A null layout or null field list leaves the field list as it is.
        if (layout != null && layout.getFields() != null && getFieldList().size() < getImportableFields().size() + 2) {
    		boolean required = false;
			// Only importable fields become import fields, each keyed by its layout id as a
			// string, and each is required only when its label says TRUE. A null required flag
			// counts as not required.
			for (TrackerLayoutLabelDto label : getImportableFields()) {
            	required = Boolean.TRUE.equals(label.getRequired());
            	getFieldList().add(new ImportField(String.valueOf(label.getId()), label.getLabelWithoutBR(), required));
            }
            // The Comment and Comment Format entries always go after the layout fields, and their
            // ids are plain names rather than numeric ids, so they can never clash with a layout
            // field id.
            getFieldList().add(new ImportField(COMMENT_FIELD_ID,   COMMENT_FIELD_ID, false));
            getFieldList().add(new ImportField(COMMENT_FORMAT_FIELD_ID,COMMENT_FORMAT_FIELD_ID, false));
        }
	}

	public void setUserList(List<LabelValueBean> userList) {
		this.userList = userList;
	}

	public List<LabelValueBean> getUserList() {
		return userList;
	}

	public void setStatusList(List<LabelValueBean> statusList) {
		this.statusList = statusList;
	}

	public List<LabelValueBean> getStatusList() {
		return statusList;
	}

	public void setImportedIssues(int importedIssues) {
		this.importedIssues = importedIssues;
	}

	public int getImportedIssues() {
		return importedIssues;
	}

	/**
	 * Builds one option per distinct number rendering. Each option's name is the sample text and
	 * its value is the language code.
	 */
	public void initializeNumberFormats(UserSessionLocaleController localeController) {
		ArrayList<PropertyValue> opts = new ArrayList<PropertyValue>();
		Locale loc;
		NumberFormat nf;
		String sample;
		Set<String> knownFormats = new HashSet<String>();
		for (String lang : localeController.getAvailableLanguages()) {
			loc = new Locale(lang);
			nf = NumberFormat.getInstance(loc);
			nf.setGroupingUsed(false);
			// With grouping turned off, the sample shows only the decimal separator, for example
			// "12345,1" or "12345.1". Languages that give the same sample share a single entry,
			// and the first language to produce it wins.
			sample = nf.format(12345.1);
			if (!knownFormats.contains(sample)) {
				opts.add(new PropertyValue(sample, lang));
				knownFormats.add(sample);
			}
		}
		numberFormats = opts;
	}

	@Override
	public List<String> getFileFormats() {
		List<String> format = new ArrayList<String>(3);
		format.add(FileFormat.excel.name());
		format.add(FileFormat.excelCSV.name());
		// Word is offered only when the license enables it. Excel and CSV are always offered, in
		// that order.
		if (LicenseCodeImpl.getInstance().isEnabled("trackerWordImport")) {
			format.add(FileFormat.word.name());
		}
		return format;
	}

	public boolean isImportHierarchies() {
		return importHierarchies;
	}

	public void setImportHierarchies(boolean importHierarchies) {
		this.importHierarchies = importHierarchies;
	}

	public Integer getImportHierarchyIndentationColumn() {
		return importHierarchyIndentationColumn;
	}

	public void setImportHierarchyIndentationColumn(Integer importHierarchyIndentationColumn) {
		this.importHierarchyIndentationColumn = importHierarchyIndentationColumn;
	}

}
