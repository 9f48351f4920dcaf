/*
 * Backs a multi-page Struts wizard that creates or edits a saved tracker report. Struts calls
 * reset before each request's parameters are bound; it clears or allocates per-page state.
 * validate then checks the current page, and the getters feed the pages. setInitialValues either
 * preselects a project for a new report, or checks out a stored report document and copies its
 * first query's date and user filters, plus every query's tracker ids, into the form.
 * getTrackerMasks turns the chosen trackers into per-tracker maps of layout fields, choice lists
 * and history fields, optionally cut down to the fields all trackers share, restores a loaded
 * report's selections into them and caches the result. The map-based accessors need the maps that
 * reset allocates on page 4.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.struts.DateRange;
import com.oblavel.codebeamer.utils.DateChoice;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;
import org.apache.struts.validator.ValidatorForm;
import org.xml.sax.SAXException;

public class AddUpdateTrackerReportForm extends ValidatorForm {

	private static final Logger log = Logger.getLogger(AddUpdateTrackerReportForm.class);

	/**
	 * Shared singleton data-access and manager objects; every form instance uses the same ones and
	 * keeps no per-request state in them.
	 */
	private static final ProjectDao projectDao = ProjectDaoImpl.getInstance();
	private static final TrackerDao trackerDao = TrackerDaoImpl.getInstance();
	private static final ProjectManager projectManager = ProjectManager.getInstance();
	private static final TrackerManager trackerManager = TrackerManager.getInstance();
	private static final ArtifactManager artifactManager = ArtifactManager.getInstance();
	/**
	 * Label/value pairs for the two fixed entries at the top of every choice list. UNSET_VALUE
	 * also marks an unset reference in filterValue2Reference, where it is matched
	 * case-insensitively.
	 */
	public static final String ANY_LABEL = "Any";
	public static final String ANY_VALUE = "";
	public static final String UNSET_LABEL = "--";
	public static final String UNSET_VALUE = "NULL";
	/**
	 * The labels prepareMergedMaskData emits first, in this order, before the alphabetically
	 * sorted merged choices.
	 */
	private static final String[] fixed = {ANY_LABEL, UNSET_LABEL};

	// GLOBAL
	private Integer proj_id = null;
	/**
	 * Id of the loaded report document as a string, or null for a new report; setInitialValues and
	 * getTrackerId also treat "-1" as no document.
	 */
	private String doc_id = null;
	private String dir_id = null;
	private String reportName = null;
	private String reportDescription = null;
	private String descriptionFormat = null;
	/**
	 * Ids of the selected trackers, kept as strings. setTrackerId builds it from posted checkbox
	 * keys, loadDocumentData from the stored filters, and getTrackerIds sorts it in place.
	 */
	private String[] trackerId = null;

	// TAB 0
	private String submittedByReferenceIds;
	/**
	 * These and submittedByReferenceIds hold comma-joined "typeId-id" references, or NULL for
	 * unset, for the four user filters; loadDocumentData fills them from the first stored query
	 * only.
	 */
	private String modifiedByReferenceIds;
	private String assignedToReferenceIds;
	private String supervisorReferenceIds;

	/**
	 * Whether each user filter is inverted. reset clears them on pages 0 and 4, so a flag stays
	 * true only if the current request posts it again.
	 */
	private boolean negateSubmittedBy = false;
	private boolean negateModifiedBy = false;
	private boolean negateAssignedTo = false;
	private boolean negateSupervisor = false;

	/**
	 * Each date filter is either a duration choice or an explicit From/To pair; loadDocumentData
	 * sets one side and nulls the other, and validate checks the From/To pair as a DateRange.
	 */
	private String submittedAtDuration = null;
	private String submittedAtFrom = null;
	private String submittedAtTo = null;

	private String startDateDuration = null;
	private String startDateFrom = null;
	private String startDateTo = null;

	private String endDateDuration = null;
	private String endDateFrom = null;
	private String endDateTo = null;

	private String closedAtDuration = null;
	private String closedAtFrom = null;
	private String closedAtTo = null;

	private String lastModifiedAtDuration = null;
	private String lastModifiedAtFrom = null;
	private String lastModifiedAtTo = null;

	// TAB 4
	private Map<String, String[]> dropDownSelection = null;
	/**
	 * Created on the page-4 reset and then given every later request to process; the
	 * DynChoiceValue accessors read and write its field reference data, so they fail before that
	 * first page-4 reset.
	 */
	private ReferenceHandlerSupport referenceHandlerSupport = null;
	/**
	 * Page-4 maps, all allocated together by reset on page 4; the accessors below read and write
	 * them directly and so depend on that reset having run.
	 */
	private Map<String, String[]> selectedColumnIds = null;
	private Map<String, String[]> nonSelectedColumnIds = null;
	private Map<String, String[]> selectedHistoryFields = null;
	private Map<String, String[]> nonSelectedHistoryFields = null;
	private Map<String, String> orderByColumnIds = null;
	private Map<String, String[]> nonOrderByColumnIds = null;

	/**
	 * Advanced criteria keyed by "<trackerId>_<index>"; the field, operator and value setters
	 * remove the key on blank input instead of storing an empty string.
	 */
	private Map<String, String> advCriteriaField = null;
	private Map<String, Boolean> advCriteriaNot = null;
	private Map<String, String> advCriteriaCmpOp = null;
	private Map<String, String> advCriteriaValue = null;
	private Map<String, String> extraWhere = null;
	/**
	 * Sort direction per order-by slot, keyed "<trackerId>_<position>" as built in
	 * getTrackerMasks; page 5 resets clear it so unchecked boxes read as absent.
	 */
	private Map<String, Boolean> ascend = null;

	// The report being loaded
	private Report report = null;

	// OTHER FIELDS
	private Map<String, Boolean> notSelection = null;
	/**
	 * When true the selected trackers are offered as one mask limited to their shared fields (see
	 * prepareMergedMaskData); when false each tracker gets its own mask.
	 */
	private boolean merged = false;
	/**
	 * Selects which tracker types getAvailableTrackers keeps, and is exposed to pages as the CMDB
	 * request attribute on every reset.
	 */
	private boolean cmdb = false;

	// TAB 2
	// projects
	private String projectFilter = null;
	private String projectCategoryFilter = null;
	/**
	 * Chosen project ids. Only TRUE is ever stored, because setSelectedProjectId removes the key
	 * on false, so keySet() is exactly the selection.
	 */
	private Map<String, Boolean> selectedProjects = new HashMap<String, Boolean>();

	// COMMON

	private UserDto user = null;
	/**
	 * Locale formats rebuilt on every reset from the request locale; decimalFormat is fixed to two
	 * fraction digits, so 3.14159 shows as 3.14 with the locale's separator.
	 */
	private NumberFormat integerFormat;
	private NumberFormat decimalFormat;

	public AddUpdateTrackerReportForm() {
	}

	public String getStartDateDuration() {
		return startDateDuration;
	}

	public void setStartDateDuration(String startDateDuration) {
		this.startDateDuration = startDateDuration;
	}

	public String getStartDateFrom() {
		return startDateFrom;
	}

	public void setStartDateFrom(String startDateFrom) {
		this.startDateFrom = startDateFrom;
	}

	public String getStartDateTo() {
		return startDateTo;
	}

	public void setStartDateTo(String startDateTo) {
		this.startDateTo = startDateTo;
	}

	public String getEndDateDuration() {
		return endDateDuration;
	}

	public void setEndDateDuration(String endDateDuration) {
		this.endDateDuration = endDateDuration;
	}

	public String getEndDateFrom() {
		return endDateFrom;
	}

	public void setEndDateFrom(String endDateFrom) {
		this.endDateFrom = endDateFrom;
	}

	public String getEndDateTo() {
		return endDateTo;
	}

	public void setEndDateTo(String endDateTo) {
		this.endDateTo = endDateTo;
	}

	public String getClosedAtDuration() {
		return closedAtDuration;
	}

	public void setClosedAtDuration(String v) {
		this.closedAtDuration = v;
	}

	public String getClosedAtFrom() {
		return closedAtFrom;
	}

	public void setClosedAtFrom(String v) {
		this.closedAtFrom = v;
	}

	public String getClosedAtTo() {
		return closedAtTo;
	}

	public void setClosedAtTo(String v) {
		this.closedAtTo = v;
	}

	public String getReportDescription() {
		return reportDescription;
	}

	public void setReportDescription(String v) {
		// Trimmed, with null stored as an empty string; the last-modified From/To setters instead
		// turn blank input into null.
		this.reportDescription = StringUtils.trimToEmpty(v);
	}

	public String getDescriptionFormat() {
		return descriptionFormat;
	}

	public void setDescriptionFormat(String v) {
		this.descriptionFormat = StringUtils.trimToEmpty(v);
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String v) {
		this.reportName = StringUtils.trimToEmpty(v);
	}

	public String getSubmittedAtDuration() {
		return submittedAtDuration;
	}

	public void setSubmittedAtDuration(String v) {
		this.submittedAtDuration = v;
	}

	public String getSubmittedAtFrom() {
		return submittedAtFrom;
	}

	public void setSubmittedAtFrom(String v) {
		this.submittedAtFrom = StringUtils.trimToEmpty(v);
	}

	public String getSubmittedAtTo() {
		return submittedAtTo;
	}

	public void setSubmittedAtTo(String v) {
		this.submittedAtTo = StringUtils.trimToEmpty(v);
	}

	public String getAssignedToReferenceIds() {
		return assignedToReferenceIds;
	}

	public void setAssignedToReferenceIds(String assignedToReferenceIds) {
		this.assignedToReferenceIds = assignedToReferenceIds;
	}

	public String getSubmittedByReferenceIds() {
		return submittedByReferenceIds;
	}

	public void setSubmittedByReferenceIds(String submittedByReferenceIds) {
		this.submittedByReferenceIds = submittedByReferenceIds;
	}

	public String getModifiedByReferenceIds() {
		return modifiedByReferenceIds;
	}

	public void setModifiedByReferenceIds(String modifiedByReferenceIds) {
		this.modifiedByReferenceIds = modifiedByReferenceIds;
	}

	public String getSupervisorReferenceIds() {
		return supervisorReferenceIds;
	}

	public void setSupervisorReferenceIds(String supervisorReferenceIds) {
		this.supervisorReferenceIds = supervisorReferenceIds;
	}

	/**
	 * Returns the id itself when no document is loaded (doc_id null or "-1"). Otherwise it returns
	 * the id only if it is among the selected trackerId values, else an empty string. Example:
	 * with trackerId {"12","15"}, "15" gives "15" and "20" gives "".
	 */
	public String getTrackerId(String id) {
		if (doc_id == null || doc_id == null || doc_id.equals("-1")) {
			return id;
		}
		return ArrayUtils.contains(trackerId, id) ? id : "";
	}

	/**
	 * Sorts the stored array in place as strings, so "100" sorts before "99", and returns that
	 * same array.
	 */
	public String[] getTrackerIds() {
		if (trackerId != null) {
			Arrays.sort(trackerId);
		}
		return trackerId;
	}

	/**
	 * Indexed-property setter: "false" removes the key; any other value, null included, adds it
	 * once, so a key posted twice is not duplicated. ArrayUtils.add on a null array starts a
	 * one-element array.
	 */
	public void setTrackerId(String key, String v) {
		if ("false".equals(v)) {
			trackerId = (String[])ArrayUtils.removeElement(trackerId, key);
		} else if (!ArrayUtils.contains(trackerId, key)) {
			trackerId = (String[])ArrayUtils.add(trackerId, key);
		}
		log.debug("setTrackerId key: <" + key + "> value: <" + v + "> result: " + StringUtils.join(trackerId, ','));
	}

	/**
	 * Turns each selected id into a property map of the matching available tracker, plus
	 * projectName. Ids that are not among the available trackers are skipped without notice, and a
	 * describe failure is only logged.
	 */
	private List<Map<String, Object>> getSelectedTrackers() {
		List<TrackerDto> availTrackers = getAvailableTrackers();
		String[] ids = getTrackerIds();
		List<Map<String, Object>> trc = new ArrayList<Map<String, Object>>(ids.length);
		for (int i = 0; i < ids.length; i++) {
			Integer tracker_id = new Integer(ids[i]);
			for (TrackerDto tracker : availTrackers) {
				if (!tracker_id.equals(tracker.getId())) {
					continue;
				}
				try {
					@SuppressWarnings("unchecked")
					Map<String, Object> properties = BeanUtils.describe(tracker);
					properties.put("projectName", tracker.getProject().getName());
					trc.add(new HashMap<String, Object>(properties));
				} catch (Exception e) {
					log.warn("Exception.", e);
				}
				break;
			}
		}
		// Non-merged lists are sorted by project name, then tracker name. Merged lists keep the
		// string-sorted id order, so the merge base at index 0 is the lowest id as a string.
		if (!merged) {
			Collections.sort(trc, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> t1, Map<String, Object> t2) {
					String name1 = (String)t1.get("projectName");
					String name2 = (String)t2.get("projectName");
					int rs = name1.compareTo(name2);
					if (rs == 0) {
						name1 = (String)t1.get("name");
						name2 = (String)t2.get("name");
						rs = name1.compareTo(name2);
					}
					return rs;
				}
			});
		}
		if (log.isDebugEnabled()) {
			log.debug("Selected trackers: " + trc);
		}
		return trc;
	}

	/**
	 * Loads the trackers of every selected project visible to the user, then drops those whose
	 * type does not match the CMDB flag; the list is recomputed on each call.
	 */
	public List<TrackerDto> getAvailableTrackers() {
		List<TrackerDto> trackerList = new ArrayList<TrackerDto>(trackerDao.findByProjectIds(user, selectedProjects.keySet()));

		Iterator<TrackerDto> it = trackerList.iterator();
		while (it.hasNext()) {
			TrackerDto tracker = it.next();
			if (!TrackerTypeDto.isA(tracker.getType(), isCMDB())) {
				it.remove();
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Available trackers: " + trackerList);
		}
		return trackerList;
	}

	public String getLastModifiedAtDuration() {
		return lastModifiedAtDuration;
	}

	public void setLastModifiedAtDuration(String v) {
		this.lastModifiedAtDuration = v;
	}

	public String getLastModifiedAtFrom() {
		return lastModifiedAtFrom;
	}

	public void setLastModifiedAtFrom(String v) {
		// Blank input becomes null here, whereas the submittedAt setters store an empty string;
		// both kinds reach DateRange in validate.
		this.lastModifiedAtFrom = StringUtils.trimToNull(v);
	}

	public String getLastModifiedAtTo() {
		return lastModifiedAtTo;
	}

	public void setLastModifiedAtTo(String v) {
		this.lastModifiedAtTo = StringUtils.trimToNull(v);
	}

	/**
	 * Clears the scalar filter state, then either preselects proj_id for a new report (document_id
	 * null or "-1") or loads the stored report. trackerId, selectedProjects and the page-4 maps
	 * are not cleared here; loadDocumentData replaces trackerId only when the report parses.
	 */
	public void setInitialValues(String document_id) {
		doc_id = null;
		report = null;
		reportName = null;
		reportDescription = null;
		descriptionFormat = null;
		assignedToReferenceIds = null;
		submittedByReferenceIds = null;
		modifiedByReferenceIds = null;
		supervisorReferenceIds = null;
		submittedAtDuration = null;
		submittedAtFrom = null;
		submittedAtTo = null;
		startDateDuration = null;
		startDateFrom = null;
		startDateTo = null;
		endDateDuration = null;
		endDateFrom = null;
		endDateTo = null;
		closedAtDuration = null;
		closedAtFrom = null;
		closedAtTo = null;
		lastModifiedAtDuration = null;
		lastModifiedAtFrom = null;
		lastModifiedAtTo = null;
		negateSubmittedBy = false;
		negateModifiedBy = false;
		negateAssignedTo = false;
		negateSupervisor = false;
		merged = false;
		cmdb = false;
		if (document_id == null || document_id.equals("-1")) {
			if (proj_id != null) {
				setSelectedProjectId(proj_id.toString(), "true");
			}
			return;
		}
		// doc_id must be set before loadDocumentData, which reads it to fetch the artifact.
		doc_id = document_id;
		loadDocumentData();
	}

	/**
	 * Fetches the artifact, copies its name, description, parent directory and project, checks out
	 * its file and parses it as a Report. A missing artifact, checkout failure or parse failure is
	 * logged (or ignored) and returns, leaving whatever was already copied.
	 */
	private void loadDocumentData() {
		ArtifactDto doc = artifactManager.findById(user, Integer.valueOf(doc_id));
		if (doc == null) {
			return;
		}
		setReportName(doc.getName());
		setReportDescription(doc.getDescription());
		setDescriptionFormat(doc.getDescriptionFormat());
		// The parent's id becomes dir_id; a document without a parent leaves dir_id as it was.
		Number did = doc.getParent() == null ? null : doc.getParent().getId();
		if (did != null) {
			log.debug("Document parent id: " + did);
			setDir_id(did.toString());
		}
		if (doc.getProject() != null) {
			setProj_id(doc.getProject().getId());
		}
		File file = null;
		try {
			file = ArtifactManager.getDocumentScc().checkout(user, doc);
		} catch (DocumentSccException ex) {
			log.error("DocumentSccException", ex);
			return;
		}
		try {
			report = new Report(file);
			setCMDB(report.isCMDB());
			setMerged(report.isMerged());
			// Only the first query supplies the shared date and user filters; later queries are
			// scanned only for tracker ids.
			boolean firstQuery = true;
			List<String> trackers = new ArrayList<String>();
			List<String> submittedByReferenceIdsList = new ArrayList<String>();
			List<String> modifiedByReferenceIdsList = new ArrayList<String>();
			List<String> assignedToReferenceIdsList = new ArrayList<String>();
			List<String> supervisorReferenceIdsList = new ArrayList<String>();
			for (ReportQuery rq : report.getQueries()) {
				for (ReportColumn rc : rq.getFilterColumns()) {
					String filterColumnName = StringUtils.defaultString(rc.getName());
					// A null label id gives null and then 0, which switches the matching below
					// from label id to column name.
					Integer labelId = NumberUtils.createInteger(rc.getLabelId());
					int label_id = (labelId != null) ? labelId.intValue() : 0;
					// An explicit iterator is used because a date filter consumes two entries, and
					// the second is pulled with vit.next() so it is not examined again as a column
					// value.
					for (Iterator<String> vit = rc.getInValues().iterator(); vit.hasNext(); ) {
						String v = vit.next();
						if (log.isDebugEnabled()) {
							log.debug("Column: " + filterColumnName + " value: <" + v + ">");
						}
						// Label 1, or an unlabelled TASK.type_id or TRACKER.id column, names a
						// tracker; its values are collected from every query, not just the first.
						if ((label_id == 1) || (label_id == 0 && (filterColumnName.equals("TASK.type_id") || filterColumnName.equals("TRACKER.id")))) {
							trackers.add(v);
						}
						if (firstQuery) {
							if (label_id == 4 || (label_id == 0 && filterColumnName.equals("TASK.submitted_at"))) {
								// A date filter stores either ["duration", d] or [f, t]: the first
								// sets the duration to d and clears From/To, the second sets From
								// f and To t and clears the duration. The same pattern repeats for
								// each date field below.
								if ("duration".equals(v)) {
									if (vit.hasNext()) {
										setSubmittedAtDuration(vit.next());
									}
									setSubmittedAtFrom(null);
									setSubmittedAtTo(null);
								} else {
									setSubmittedAtDuration(null);
									setSubmittedAtFrom(v);
									if (vit.hasNext()) {
										setSubmittedAtTo(vit.next());
									}
								}
							} else if (label_id == 74 || (label_id == 0 && filterColumnName.equals("TASK.modified_at"))) {
								if ("duration".equals(v)) {
									if (vit.hasNext()) {
										setLastModifiedAtDuration(vit.next());
									}
									setLastModifiedAtFrom(null);
									setLastModifiedAtTo(null);
								} else {
									setLastModifiedAtDuration(null);
									setLastModifiedAtFrom(v);
									if (vit.hasNext()) {
										setLastModifiedAtTo(vit.next());
									}
								}
							} else if (label_id == 8 || (label_id == 0 && filterColumnName.equals("TASK.start_date"))) {
								if ("duration".equals(v)) {
									if (vit.hasNext()) {
										setStartDateDuration(vit.next());
									}
									setStartDateFrom(null);
									setStartDateTo(null);
								} else {
									setStartDateDuration(null);
									setStartDateFrom(v);
									if (vit.hasNext()) {
										setStartDateTo(vit.next());
									}
								}
							} else if (label_id == 9 || (label_id == 0 && filterColumnName.equals("TASK.close_date"))) {
								if ("duration".equals(v)) {
									if (vit.hasNext()) {
										setEndDateDuration(vit.next());
									}
									setEndDateFrom(null);
									setEndDateTo(null);
								} else {
									setEndDateDuration(null);
									setEndDateFrom(v);
									if (vit.hasNext()) {
										setEndDateTo(vit.next());
									}
								}
							} else if (label_id == 81 || (label_id == 0 && filterColumnName.equals("TASK.closed_at"))) {
								if ("duration".equals(v)) {
									if (vit.hasNext()) {
										setClosedAtDuration(vit.next());
									}
									setClosedAtFrom(null);
									setClosedAtTo(null);
								} else {
									setClosedAtDuration(null);
									setClosedAtFrom(v);
									if (vit.hasNext()) {
										setClosedAtTo(vit.next());
									}
								}
							} else if (label_id == 6 || (label_id == 0 && (filterColumnName.equals("TASK.submitted_by") || filterColumnName.equals("SUBMITTER.id")))) {
								// The negate flag comes from the column's not flag, and each value
								// is decoded into the matching reference list.
								setNegateSubmittedBy(rc.isNot());
								filterValue2Reference(labelId, v, submittedByReferenceIdsList);
							} else if (label_id == 75 || (label_id == 0 && (filterColumnName.equals("TASK.modified_by") || filterColumnName.equals("MODIFIER.id")))) {
								setNegateModifiedBy(rc.isNot());
								filterValue2Reference(labelId, v, modifiedByReferenceIdsList);
							} else if (label_id == 5 || (label_id == 0 && filterColumnName.equals("ASSIGNED_TO_USER.id"))) {
								setNegateAssignedTo(rc.isNot());
								filterValue2Reference(labelId, v, assignedToReferenceIdsList);
							} else if (label_id == 32 || (label_id == 0 && filterColumnName.equals("SUPERVISOR.id"))) {
								setNegateSupervisor(rc.isNot());
								filterValue2Reference(labelId, v, supervisorReferenceIdsList);
							}
						}
					}
				}
				firstQuery = false;
			}
			// The lists are joined with commas; an empty list yields an empty string rather than
			// null.
			setSubmittedByReferenceIds(StringUtils.join(submittedByReferenceIdsList.iterator(), ","));
			setModifiedByReferenceIds(StringUtils.join(modifiedByReferenceIdsList.iterator(), ","));
			setAssignedToReferenceIds(StringUtils.join(assignedToReferenceIdsList.iterator(), ","));
			setSupervisorReferenceIds(StringUtils.join(supervisorReferenceIdsList.iterator(), ","));
			// trackerId is replaced wholesale by the ids collected from all queries, in query
			// order.
			trackerId = new String[trackers.size()];
			trackers.toArray(trackerId);
			// Each restored tracker's project is preselected so the project page lists it; ids
			// that findById cannot resolve are skipped.
			for (String trcId : trackers) {
				TrackerDto trc = trackerManager.findById(user, new Integer(trcId));
				if (trc != null) {
					setSelectedProjectId(trc.getProject().getId().toString(), "true");
				}
			}
		} catch (IOException ex) {
			log.error("IOException", ex);
		} catch (SAXException ex) {
			log.error("SAXException", ex);
		}
	}


	/**
	 * Splits a comma list. Each token other than NULL is decoded with the label id, and a
	 * decodable token becomes "t-i" from its type id t and id i. Whitespace-only tokens and NULL
	 * add a single NULL marker however often they occur, so "NULL, ,x" gives NULL plus x's
	 * reference.
	 */
	protected void filterValue2Reference(Integer labelId, String value, List<String> refs) {
		value = StringUtils.trimToNull(value);
		if (value == null) {
			return;
		}
		StringTokenizer parser = new StringTokenizer(value, ",");
		while (parser.hasMoreTokens()) {
			String token = StringUtils.trimToNull(parser.nextToken());
			if (token != null && !UNSET_VALUE.equalsIgnoreCase(token)) {
				ReferenceDto ref = TrackerItemFieldHandler.decodeFieldReference(labelId, token);
				if (ref != null) {
					refs.add(ref.getTypeId() + "-" + ref.getId());
				}
			} else if (!refs.contains(UNSET_VALUE)) {
				refs.add(UNSET_VALUE);
			}
		}
	}

	/**
	 * Collects the entries whose key is "<trackerId>_<labelId>" for the given tracker, re-keyed by
	 * label id. Example: keys "12_5" and "13_5" with tracker "12" yield {"5": ...}. A key for this
	 * tracker needs both parts, or nextToken throws.
	 */
	public Map<String, String[]> getTrackerDropDownSelections(String tracker_id) {
		Map<String, String[]> selection = new HashMap<String, String[]>();
		for (String key : dropDownSelection.keySet()) {
			StringTokenizer st = new StringTokenizer(key, "_");
			String trc_id = st.nextToken();
			if (tracker_id.equals(trc_id)) {
				String label_id = st.nextToken();
				String[] v = dropDownSelection.get(key);
				selection.put(label_id, v);
			}
		}
		return selection;
	}

	/**
	 * Indexed accessors bound to page fields; they need the map that the page-4 reset creates.
	 */
	public String[] getDropDownSelection(String key) {
		return dropDownSelection.get(key);
	}

	public void setDropDownSelection(String key, String[] v) {
		dropDownSelection.put(key, v);
	}

	/**
	 * Dynamic-choice values live in the reference handler's field reference data under keys such
	 * as "<trackerId>_<labelId>", as written by getTrackerMasks.
	 */
	public String getDynChoiceValue(String key) {
		return (String) referenceHandlerSupport.getFieldReferenceData().get(key);
	}

	public void setDynChoiceValue(String key, String value) {
		referenceHandlerSupport.getFieldReferenceData().put(key, value);
	}

	public Map<String, String> getDynChoiceValues() {
		return referenceHandlerSupport.getFieldReferenceData();
	}

	public String getCriteriaField(String key) {
		return advCriteriaField.get(key);
	}

	public void setCriteriaField(String key, String value) {
		value = StringUtils.trimToNull(value);
		if (value != null) {
			advCriteriaField.put(key, value);
		} else {
			advCriteriaField.remove(key);
		}
	}

	public void setCriteriaNot(String key, Boolean value) {
		advCriteriaNot.put(key, value);
	}

	public Boolean getCriteriaNot(String key) {
		return advCriteriaNot.get(key);
	}

	public String getCriteriaCmpOp(String key) {
		return advCriteriaCmpOp.get(key);
	}

	public void setCriteriaCmpOp(String key, String value) {
		value = StringUtils.trimToNull(value);
		if (value != null) {
			advCriteriaCmpOp.put(key, value);
		} else {
			advCriteriaCmpOp.remove(key);
		}
	}

	public String getCriteriaValue(String key) {
		return advCriteriaValue.get(key);
	}

	public void setCriteriaValue(String key, String value) {
		value = StringUtils.trimToNull(value);
		if (value != null) {
			advCriteriaValue.put(key, value);
		} else {
			advCriteriaValue.remove(key);
		}
	}

	public String getExtraWhere(String key) {
		return extraWhere.get(key);
	}

	public void setExtraWhere(String key, String v) {
		v = StringUtils.trimToNull(v);
		if (v != null) {
			extraWhere.put(key, v);
		} else {
			extraWhere.remove(key);
		}
	}

	/**
	 * Starts with the currently selected projects so they stay listed even when a filter excludes
	 * them, then appends further candidates not already present (by ProjectDto.equals). With no
	 * text filter and no category, or a category starting with "all", it takes the user's working
	 * set. Otherwise it builds Criteria from the full-text matches and the category. A text filter
	 * with no matches returns only the selected projects.
	 */
	public List<ProjectDto> getAvailableProjects() {
		List<ProjectDto> filtered = null;
		List<ProjectDto> projects = new ArrayList<ProjectDto>();
		projects.addAll(getSelectedProjectList());
		if (projectFilter == null && (projectCategoryFilter == null || projectCategoryFilter.toLowerCase().startsWith("all"))) {
			if (log.isDebugEnabled()) {
				log.debug("Select all available projects.");
			}
			filtered = projectManager.findByUserWorkingSet(user);
		} else {
			Criteria criteria = new Criteria();
			if (projectFilter != null) {
				List<Integer> matchingProjIds = getMatchingProjects(projectFilter);
				if (matchingProjIds == null || matchingProjIds.size() <= 0) {
					return projects;
				}
				criteria.add(Restrictions.in("project.proj_id", matchingProjIds));
			}
			if (projectCategoryFilter != null) {
				// Category labels come from getCategories as "Name (n)", so "QA (12)" is cut
				// before its last "(" and trimmed to "QA".
				String category = StringUtils.substringBeforeLast(projectCategoryFilter, "(").trim();
				criteria.add(Restrictions.eq("project.topic", category));
			}
			filtered = projectDao.findByCriteria(user, criteria);
		}
		if (filtered != null && filtered.size() > 0) {
			for (ProjectDto project : filtered) {
				if (!projects.contains(project)) {
					projects.add(project);
				}
			}
		}
		return projects;
	}

	/**
	 * Runs a full-text search for project ids through SearchManager; a blank pattern returns an
	 * empty list without searching.
	 */
	private List<Integer> getMatchingProjects(String pattern) {
		if (StringUtils.isBlank(pattern)) {
			return Collections.emptyList();
		}
		String[] fields = new String[]{ "text", "text", "text" };
		List<Integer> result = SearchManager.getInstance().search(pattern, ProjectDto.class, fields, null);
		return result;
	}

	/**
	 * Counts projects per non-null category in alphabetical TreeMap order and puts an "All (n)"
	 * entry first, where n counts only categorized projects. Example: categories A, A, B plus one
	 * uncategorized project give ["All (3)", "A (2)", "B (1)"].
	 */
	public List<String> getCategories() {
		List<ProjectDto> projects = projectDao.findAll(user);
		Map<String, Integer> catMap = new TreeMap<String, Integer>();
		int all = 0;
		for (ProjectDto project : projects) {
			String category = project.getCategory();
			if (category != null) {
				Integer nr = catMap.get(category);
				if (nr == null) {
					nr = 0;
				}
				catMap.put(category, nr + 1);
				all++;
			}
		}
		List<String> categories = new ArrayList<String>(catMap.size() + 1);
		categories.add("All (" + all + ")");
		for (Map.Entry<String, Integer> cat : catMap.entrySet()) {
			String label = cat.getKey() + " (" + cat.getValue() + ")";
			categories.add(label);
		}
		return categories;
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		super.reset(mapping, request);
		try {
			// A missing or non-numeric page parameter throws here and is swallowed, so the page
			// stays as super.reset left it.
			setPage(Integer.parseInt(request.getParameter("page")));
		} catch (Exception ex) {
		}
		if (getPage() == 0) {
			negateSubmittedBy = false;
			negateModifiedBy = false;
			negateAssignedTo = false;
			negateSupervisor = false;
			merged = false;
			projectCategoryFilter = null;
			projectFilter = null;
			trackerId = null;
		} else if (getPage() == 4) {
			negateSubmittedBy = false;
			negateModifiedBy = false;
			negateAssignedTo = false;
			negateSupervisor = false;
			referenceHandlerSupport = new ReferenceHandlerSupport();
			referenceHandlerSupport.setReferencesDefaultValue("");
			dropDownSelection = new HashMap<String, String[]>();
			nonSelectedColumnIds = new HashMap<String, String[]>();
			selectedColumnIds = new HashMap<String, String[]>();
			nonSelectedHistoryFields = new HashMap<String, String[]>();
			selectedHistoryFields = new HashMap<String, String[]>();
			orderByColumnIds = new HashMap<String, String>();
			nonOrderByColumnIds = new HashMap<String, String[]>();
			advCriteriaField = new HashMap<String, String>();
			advCriteriaNot = new HashMap<String, Boolean>();
			advCriteriaCmpOp = new HashMap<String, String>();
			advCriteriaValue = new HashMap<String, String>();
			extraWhere = new HashMap<String, String>();
			ascend = new HashMap<String, Boolean>();
			notSelection = new HashMap<String, Boolean>();
			// Dropping the cache makes the next getTrackerMasks rebuild the masks and write
			// defaults into the new maps.
			trackerMasks = null;
		} else if (getPage() == 5) {
			if (advCriteriaNot != null && !advCriteriaNot.isEmpty()) {
				advCriteriaNot.clear();
			}
			if (notSelection != null && !notSelection.isEmpty()) {
				notSelection.clear();
			}
			if (ascend != null && !ascend.isEmpty()) {
				ascend.clear();
			}
		}
		// The principal is cast to UserDto, so the container must supply that type; the date
		// checks in validate and decodeValue use this user's formats.
		user = (UserDto)request.getUserPrincipal();
		integerFormat = NumberFormat.getIntegerInstance(request.getLocale());
		decimalFormat = NumberFormat.getNumberInstance(request.getLocale());
		decimalFormat.setMinimumFractionDigits(2);
		decimalFormat.setMaximumFractionDigits(2);
		String did = request.getParameter("dir_id");
		if (did != null) {
			setDir_id(did);
		}
		request.setAttribute("CMDB", cmdb);
		// The handler exists only after a page-4 reset; from then on it processes every request.
		if (referenceHandlerSupport != null) {
			referenceHandlerSupport.processRequest(request);
		}
	}

	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		// A posted array that is empty or starts with an empty string counts as no selection, so
		// {""} becomes null.
		if (trackerId != null && (trackerId.length == 0 || trackerId[0].length() == 0)) {
			trackerId = null;
		}
		// previous
		if (request.getParameter("PREVIOUS") != null) {
			// Returning null reports no errors, so PREVIOUS always proceeds.
			return null;
		}
		ActionErrors errors = new ActionErrors();
		if (doc_id == null && proj_id == null) {
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.report.select_projects"));
			return errors;
		}
		if (getPage() == 0 || getPage() == 1) {
			// ignore
		} else if (getPage() == 2) {
			boolean filter = request.getParameter("ITEMFILTER") != null;
			if (!filter && selectedProjects.keySet().isEmpty()) {
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.report.select_projects"));
			}
		} else if (getPage() == 3) {
			if (isMerged()) {
				// A merged report needs more than one tracker. The base layout list holds the two
				// fixed labels that prepareMergedMaskData inserts plus the common fields, so a
				// size below 3 means no shared field at all.
				if (trackerId != null && trackerId.length > 1) {
					List<Map<String, Object>> trackers = prepareMaskData(false);
					List<TrackerLayoutLabelDto> layoutList = (List<TrackerLayoutLabelDto>)trackers.get(0).get("layoutList");
					if (layoutList == null || layoutList.size() < 3) {
						errors.add("merged", new ActionMessage("error.report.select_trackers.no_common_fields"));
					}
				} else {
					errors.add("merged", new ActionMessage("error.report.select_trackers_merged"));
				}
			} else {
				if (trackerId == null || trackerId.length < 1) {
					errors.add("merged", new ActionMessage("error.report.select_trackers_simple"));
				}
			}
		} else {
			// Runs the Validator rules for the current page; the checks below add to its errors.
			errors = super.validate(mapping, request);
			// Only new reports are checked. An example artifact with the same project, parent
			// directory, name and type 5 is looked up, and an existing match is a name clash.
			if (doc_id == null && StringUtils.isNotBlank(getReportName())) {
				ArtifactDto document = new ArtifactDto();
				if (proj_id != null) {
					document.setProject(new ProjectDto(proj_id, null));
				}
				if (dir_id != null) {
					ArtifactDto parent = new ArtifactDto();
					parent.setId(Integer.valueOf(dir_id));
					document.setParent(parent);
				}
				document.setName(getReportName());
				document.setTypeId(5);
				document = artifactManager.findByExample(user, document);
				if (document != null && document.isExists()) {
					errors.add("reportName", new ActionMessage("docs.exists", getReportName()));
				}
			}
			// Each range is parsed with the user's date format, and any error is attached to its
			// From field.
			DateRange dateRange = new DateRange(this.startDateFrom, this.startDateTo);
			dateRange.setDateFormat(this.user.getDateFormat());
			if (!dateRange.isRangeValid()) {
				errors.add("startDateFrom", new ActionMessage("errors.start.close.date"));
			}
			dateRange = new DateRange(this.endDateFrom, this.endDateTo);
			dateRange.setDateFormat(this.user.getDateFormat());
			if (!dateRange.isRangeValid()) {
				errors.add("endDateFrom", new ActionMessage("errors.start.close.date"));
			}
			dateRange = new DateRange(this.closedAtFrom, this.closedAtTo);
			dateRange.setDateFormat(this.user.getDateFormat());
			if (!dateRange.isRangeValid()) {
				errors.add("closedAtFrom", new ActionMessage("errors.start.close.date"));
			}
			dateRange = new DateRange(this.submittedAtFrom, this.submittedAtTo);
			dateRange.setDateFormat(this.user.getDateFormat());
			if (!dateRange.isRangeValid()) {
				errors.add("submittedAtFrom", new ActionMessage("errors.start.close.date"));
			}
			dateRange = new DateRange(this.lastModifiedAtFrom, this.lastModifiedAtTo);
			dateRange.setDateFormat(this.user.getDateFormat());
			if (!dateRange.isRangeValid()) {
				errors.add("lastModifiedAtFrom", new ActionMessage("errors.start.close.date"));
			}
		}
		return errors;
	}

	/**
	 * For each selected tracker, loads its basic layout and sorts the fields into the lists stored
	 * in that tracker's map. layoutList holds the columns offered, dynChoiceFlds the reference
	 * fields, dropDownLists the choice fields and customFlds the free criteria. lookup holds the
	 * same map objects as the returned list, so later steps change the returned entries.
	 */
	private List<Map<String, Object>> prepareMaskData(boolean fully) {
		List<Map<String, Object>> trackers = getSelectedTrackers();
		Map<Integer, Map<String, Object>> lookup = new LinkedHashMap<Integer, Map<String, Object>>(trackers.size());
		for (Map<String, Object> tracker : trackers) {
			Object id = tracker.get("id");
			// The id may be a String from BeanUtils.describe, so it is parsed when not already an
			// Integer.
			Integer tracker_id = (id instanceof Integer) ? (Integer)id : new Integer(id.toString());
			TrackerLayoutDto layout = trackerManager.getBasicLayout(tracker_id);
			List<TrackerLayoutLabelDto> layoutList = new ArrayList<TrackerLayoutLabelDto>(layout.getFields().size());
			List<TrackerLayoutLabelDto> dropDownLists = new ArrayList<TrackerLayoutLabelDto>();
			List<TrackerLayoutLabelDto> dynChoiceFlds = new ArrayList<TrackerLayoutLabelDto>();
			List<TrackerLayoutLabelDto> customFlds = new ArrayList<TrackerLayoutLabelDto>();
			lookup.put(tracker_id, tracker);
			for (TrackerLayoutLabelDto fld : layout.getFields()) {
				// Ids 1, 72, 73, 77, 78 and 79 are skipped entirely. The four user reference
				// fields go only into layoutList, because the form filters them through its own
				// user fields rather than per-tracker criteria.
				switch (fld.getId()) {
				case 1:
				case 72:
				case 73:
				case 77:
				case 78:
				case 79:
					continue;
				// dynamic references
				case 32: // supervisor
				case 5: // assignedTo
				case 6: // submittedBy
				case 75: // modifiedBy
					layoutList.add(fld);
					continue;
				default:
					break;
				}
				// Field 80 is kept out of the column list but can still become a custom criterion
				// below.
				if (fld.getId() != 80) {
					layoutList.add(fld);
				}
				// A reference field is classed first, then a choice field, then a custom one, so a
				// field lands in at most one of the three lists.
				if (TrackerItemFieldHandler.fieldIsReference(fld)) {
					dynChoiceFlds.add(fld);
				} else if (fld.isChoiceField()) {
					dropDownLists.add(fld);
				} else if (fld.isUserDefined() || fld.getId() == 0 || fld.getId() == 3 || fld.getId() == 80 || fld.getId() == 10 || fld.getId() == 11) {
					customFlds.add(fld);
				}
			}
			tracker.put("layout", layout);
			tracker.put("layoutList", layoutList);
			tracker.put("customFlds", customFlds);
			tracker.put("dropDownLists", dropDownLists);
			tracker.put("dynChoiceFlds", dynChoiceFlds);
		}
		// Choice and history lists must exist before merging, because prepareMergedMaskData reads
		// choiceValues and historyList. With fully false those are absent and the merge only trims
		// fields.
		if (fully) {
			setDropDownListValues(lookup);
		}
		if (isMerged()) {
			// The first tracker is the merge base, so merged mode needs at least one selected
			// tracker here.
			prepareMergedMaskData(lookup, trackers.get(0));
		}
		return trackers;
	}

	/**
	 * For each tracker, builds per choice field a list that starts with Any and "--", then the
	 * options with Integer keys, each valued "<trackerId>-<fieldId>-<optionId>". It also builds
	 * historyList from the fields TrackerItemPropertyComparator compares. Example: tracker 12,
	 * field 7, option 3 gives "12-7-3", and unset gives "12-7-NULL".
	 */
	private void setDropDownListValues(Map<Integer, Map<String, Object>> trackers) {
		for (Map.Entry<Integer, Map<String, Object>> entry : trackers.entrySet()) {
			Integer trackId = entry.getKey();
			Map tracker = entry.getValue();
			if (log.isTraceEnabled()) {
				log.trace("Preparing choice values for tracker (id: " + tracker.get("id") + ")");
			}
			List<TrackerLayoutLabelDto> dropDownFields = (List<TrackerLayoutLabelDto>)tracker.get("dropDownLists");
			if (dropDownFields != null && !dropDownFields.isEmpty()) {
				Map<Integer, Map<Object, TrackerChoiceOptionDto>> trackerChoices = trackerManager.getTrackerChoiceOptions(new TrackerDto(trackId, null));
				Map<Integer, List<LabelValueBean>> choiceValues = new HashMap<Integer, List<LabelValueBean>>(dropDownFields.size());
				for (TrackerLayoutLabelDto fld : dropDownFields) {
					Map<Object, TrackerChoiceOptionDto> choices = trackerChoices.get(fld.getId());
					List<LabelValueBean> fieldChoice = new ArrayList<LabelValueBean>(2 + ((choices != null) ? choices.size() / 2 : 0));
					fieldChoice.add(new LabelValueBean(ANY_LABEL, ANY_VALUE));
					fieldChoice.add(new LabelValueBean(UNSET_LABEL, trackId + "-" + fld.getId() + "-" + UNSET_VALUE));
					if (choices != null) {
						for (Map.Entry<Object, TrackerChoiceOptionDto> choice : choices.entrySet()) {
							if (choice.getKey() instanceof Integer) {
								TrackerChoiceOptionDto option = choice.getValue();
								fieldChoice.add(new LabelValueBean(option.getName(), trackId + "-" + fld.getId() + "-" + option.getId()));
							}
						}
					}
					choiceValues.put(fld.getId(), fieldChoice);
				}
				tracker.put("choiceValues", choiceValues);
			} else {
				// An immutable empty map; later steps only read choiceValues, never add to it.
				tracker.put("choiceValues", Collections.EMPTY_MAP);
			}
			List<TrackerLayoutLabelDto> layoutList = (List<TrackerLayoutLabelDto>)tracker.get("layoutList");
			List<LabelValueBean> historyList = new ArrayList<LabelValueBean>(layoutList.size());
			for (TrackerLayoutLabelDto fld : layoutList) {
				if (TrackerItemPropertyComparator.doCompare(fld)) {
					// A history entry's value is "<trackerId>-<fieldId>" and its label the trimmed
					// label without line breaks, the same name key getFieldMap uses.
					historyList.add(new LabelValueBean(fld.getLabelWithoutBR().trim(), trackId.toString() + "-" + fld.getId()));
				}
			}
			tracker.put("historyList", historyList);
		}
	}

	/**
	 * Cuts the base tracker's lists down to the fields shared by name across all trackers. The
	 * choice lists of a shared name are merged by label, and each merged option joins its distinct
	 * values with '_'. Example: "Open" as "12-7-3" and "13-9-4" becomes one option valued
	 * "12-7-3_13-9-4". History entries get every tracker-field pair, and two fixed labels go first
	 * in the layout list.
	 */
	private void prepareMergedMaskData(Map<Integer, Map<String, Object>> trackers, Map<String, Object> base) {
		Map<String, Map<Integer, List<Integer>>> fieldNames = getFieldMap(trackers);
		List<TrackerLayoutLabelDto> commonLayoutList = (List<TrackerLayoutLabelDto>)base.get("layoutList");
		List<TrackerLayoutLabelDto> commonDropDownLists = (List<TrackerLayoutLabelDto>)base.get("dropDownLists");
		List<LabelValueBean> commonHistory = (List<LabelValueBean>)base.get("historyList");
		// COLLECT COMMONS
		Set<Integer> commonFieldIds = new HashSet<Integer>();
		Map<String, SortedSet<String>> mergedChoice = new TreeMap<String, SortedSet<String>>();
		// mergedChoice is built per shared name and cleared afterwards, so options of one field
		// never leak into the next.
		for (Map<Integer, List<Integer>> fieldMap : fieldNames.values()) {
			commonFieldIds.addAll(fieldMap.keySet());
			for (Map.Entry<Integer, List<Integer>> field : fieldMap.entrySet()) {
				Integer labelId = field.getKey();
				for (Integer tracker_id : field.getValue()) {
					Map tracker = trackers.get(tracker_id);
					Map<Integer, List<LabelValueBean>> choiceValues = (Map<Integer, List<LabelValueBean>>)tracker.get("choiceValues");
					List<LabelValueBean> fieldChoice = (choiceValues != null) ? choiceValues.get(labelId) : null;
					if (fieldChoice != null) {
						for (LabelValueBean choice : fieldChoice) {
							SortedSet<String> values = mergedChoice.get(choice.getLabel());
							if (values == null) {
								mergedChoice.put(choice.getLabel(), values = new TreeSet<String>());
							}
							// Blank values are skipped, so Any ends up with an empty set and is
							// emitted with an empty joined value.
							if (StringUtils.isNotBlank(choice.getValue())) {
								values.add(choice.getValue());
							}
						}
					}
				}
			}
			if (!mergedChoice.isEmpty()) {
				List<LabelValueBean> fieldChoices = new ArrayList<LabelValueBean>(mergedChoice.size());
				// The fixed labels are taken out first and emitted in the order of the fixed
				// array; the rest follow in TreeMap label order.
				for (String label : fixed) {
					Set<String> values = mergedChoice.remove(label);
					if (values != null) {
						fieldChoices.add(new LabelValueBean(label, StringUtils.join(values.iterator(), '_')));
					}
				}
				for (Map.Entry<String, SortedSet<String>> choice : mergedChoice.entrySet()) {
					String joined = StringUtils.join(choice.getValue().iterator(), '_');
					fieldChoices.add(new LabelValueBean(choice.getKey(), joined));
				}
				// Only remember merged lists for the base tracker
				for (Map.Entry<Integer, List<Integer>> field : fieldMap.entrySet()) {
					Integer labelId = field.getKey();
					for (Integer tracker_id : field.getValue()) {
						Map tracker = trackers.get(tracker_id);
						// Identity comparison works because lookup and the returned list share the
						// same tracker maps.
						if (tracker == base) {
							Map<Integer, List<LabelValueBean>> choiceValues = (Map<Integer, List<LabelValueBean>>)tracker.get("commonChoiceValues");
							if (choiceValues == null) {
								tracker.put("commonChoiceValues", choiceValues = new HashMap<Integer, List<LabelValueBean>>());
							}
							choiceValues.put(labelId, fieldChoices);
						}
					}
				}
				mergedChoice.clear();
			}
		}
		// update common layout list
		for (Iterator<TrackerLayoutLabelDto> it = commonLayoutList.iterator(); it.hasNext(); ) {
			TrackerLayoutLabelDto field = it.next();
			if (!commonFieldIds.contains(field.getId())) {
				it.remove();
			}
		}
		for (Iterator<TrackerLayoutLabelDto> it = commonDropDownLists.iterator(); it.hasNext(); ) {
			TrackerLayoutLabelDto field = it.next();
			if (!commonFieldIds.contains(field.getId())) {
				it.remove();
			}
		}
		// Each surviving history entry gets a sorted comma list of every tracker-field pair with
		// that name, such as "12-7,13-9"; entries with no shared name are removed.
		if (commonHistory != null) {
			for (Iterator<LabelValueBean> it = commonHistory.iterator(); it.hasNext(); ) {
				LabelValueBean field = it.next();
				Map<Integer, List<Integer>> fieldMap = fieldNames.get(field.getLabel());
				if (fieldMap != null) {
					SortedSet<String> labelSet = new TreeSet<String>();
					for (Map.Entry<Integer, List<Integer>> label : fieldMap.entrySet()) {
						Integer labelId = label.getKey();
						for (Integer tracker_id : label.getValue()) {
							labelSet.add(tracker_id.toString() + "-" + labelId);
						}
					}
					field.setValue(StringUtils.join(labelSet.iterator(), ','));
				} else {
					it.remove();
				}
			}
		}
		// The base map now carries the name map, a layout over the trimmed list and, when built,
		// the merged choice lists in place of its own.
		base.put("fieldMap", fieldNames);
		TrackerLayoutDto commonLayout = new TrackerLayoutDto();
		commonLayout.setFields(commonLayoutList);
		base.put("layout", commonLayout);
		Object commonChoiceValues = base.get("commonChoiceValues");
		if (commonChoiceValues != null) {
			base.put("choiceValues", commonChoiceValues);
		}
		// add Project
		TrackerLayoutLabelDto projectLabel = new TrackerLayoutLabelDto(72);
		commonLayoutList.add(0, projectLabel);
		TrackerLayoutLabelDto keyLabel = new TrackerLayoutLabelDto(73);
		commonLayoutList.add(1, keyLabel);
	}

	/**
	 * Maps each field name (trimmed label text without line breaks) to fieldId → tracker ids. A
	 * name is kept only when the sizes of its tracker lists add up to at least the tracker count.
	 * Example: with 3 trackers, field 7 in trackers 12 and 13 plus field 9 in 14 totals 3 and
	 * stays; a name found in 2 trackers is dropped.
	 */
	private Map<String, Map<Integer, List<Integer>>> getFieldMap(Map<Integer, Map<String, Object>> trackers) {
		Map<String, Map<Integer, List<Integer>>> fieldNames = new HashMap<String, Map<Integer, List<Integer>>>();
		for (Map.Entry<Integer, Map<String, Object>> tracker : trackers.entrySet()) {
			Integer tracker_id = tracker.getKey();
			List<TrackerLayoutLabelDto> layoutList = (List<TrackerLayoutLabelDto>)tracker.getValue().get("layoutList");
			for (TrackerLayoutLabelDto field : layoutList) {
				Integer fieldId = field.getId();
				String name = field.getLabelWithoutBR().trim();
				Map<Integer, List<Integer>> fieldMap = fieldNames.get(name);
				if (fieldMap == null) {
					fieldNames.put(name, fieldMap = new HashMap<Integer, List<Integer>>());
				}
				List<Integer> trackerFieldList = fieldMap.get(fieldId);
				if (trackerFieldList == null) {
					fieldMap.put(fieldId, trackerFieldList = new ArrayList<Integer>(trackers.size()));
				}
				trackerFieldList.add(tracker_id);
			}
		}
		// remove fields that are not common
		for (Iterator<Map.Entry<String, Map<Integer, List<Integer>>>> fields = fieldNames.entrySet().iterator(); fields.hasNext(); ) {
			Map.Entry<String, Map<Integer, List<Integer>>> field = fields.next();
			int count = 0;
			for (List<Integer> values : field.getValue().values()) {
				count += values.size();
			}
			if (count < trackers.size()) {
				if (log.isDebugEnabled()) {
					log.debug("Field <" + field.getKey() + "> is not common for all trackers");
				}
				fields.remove();
			}
		}
		return fieldNames;
	}

	/**
	 * Cached output of prepareMaskData(true) with restored selections; the page-4 reset nulls it
	 * to force a rebuild.
	 */
	private List<Map<String, Object>> trackerMasks = null;

	/**
	 * Later calls return the cache, or only the base entry in merged mode. The first call after a
	 * reset builds the masks and, for a loaded report, restores each query's selections into its
	 * tracker map and the form maps. Trackers not restored then get defaults.
	 */
	public List<Map<String, Object>> getTrackerMasks() {
		if (trackerMasks != null) {
			if (isMerged()) {
				List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(1);
				result.add(trackerMasks.get(0));
				return result;
			}
			return trackerMasks;
		}
		trackerMasks = prepareMaskData(true);

		List<Map<String, Object>> trackers = trackerMasks;
		String[] any = {ANY_VALUE};
		if (report != null) {
			for (ReportQuery rq : report.getQueries()) {
				// A query's tracker is the first value of its TASK.type_id filter, or else its
				// TRACKER.id filter; get(0) needs one of them to be present.
				List<ReportColumn> filterColumns = rq.getFilterColumns("TASK.type_id");
				if (filterColumns == null || filterColumns.isEmpty()) {
					filterColumns = rq.getFilterColumns("TRACKER.id");
				}
				String tracker_id = filterColumns.get(0).getInValues().get(0);
				Map<String, Object> tracker = null;
				for (Map<String, Object> trc : trackers) {
					String tid = (String)trc.get("id");
					if (tracker_id.equals(tid)) {
						tracker = trc;
						break;
					}
				}
				// An unmatched query stops the restore loop, leaving it and all later queries'
				// trackers on the defaults below.
				if (tracker == null) {
					log.error("No tracker found");
					break;
				}
				String ex_where = StringUtils.trimToNull(rq.getExtraWhere());
				if (ex_where != null) {
					setExtraWhere(tracker_id, ex_where);
				}
				tracker.put("restored", "true");
				TrackerLayoutDto layout = null;
				List<LabelValueBean> historyList = null;
				List<TrackerLayoutLabelDto> layoutList = null;
				// In merged mode the fields are looked up in the base's common layout and history
				// lists, while selections are still stored on the query's own tracker map.
				if (merged) {
					layout = (TrackerLayoutDto)trackers.get(0).get("layout");
					layoutList = (List<TrackerLayoutLabelDto>)trackers.get(0).get("layoutList");
					historyList = (List<LabelValueBean>)trackers.get(0).get("historyList");
				} else {
					layout = (TrackerLayoutDto)tracker.get("layout");
					layoutList = (List<TrackerLayoutLabelDto>)tracker.get("layoutList");
					historyList = (List<LabelValueBean>)tracker.get("historyList");
				}
				// SELECTED COLUMNS
				// pre-selected fields
				List<TrackerLayoutLabelDto> selectedColumns = new ArrayList<TrackerLayoutLabelDto>();
				tracker.put("selectedColumns", selectedColumns);
				for (ReportColumn rc : rq.getSelectedColumns()) {
					// TrackerReportColumn.getFieldId turns the stored label id into a layout field
					// id; columns the layout lacks are skipped.
					int label_id = TrackerReportColumn.getFieldId(Integer.parseInt(rc.getLabelId()));
					TrackerLayoutLabelDto fld = layout.getField(label_id);
					if (fld != null) {
						selectedColumns.add(fld);
					}
				}
				//others
				List<TrackerLayoutLabelDto> nonSelectedColumns = new ArrayList<TrackerLayoutLabelDto>();
				tracker.put("nonSelectedColumns", nonSelectedColumns);
				// Every layout field whose id is not among the selected columns, in layout order.
				for (TrackerLayoutLabelDto ld : layoutList) {
					int label_id = ld.getId();
					boolean found = false;
					for (TrackerLayoutLabelDto sld : selectedColumns) {
						if (label_id == sld.getId()) {
							found = true;
							break;
						}
					}
					if (!found) {
						nonSelectedColumns.add(ld);
					}
				}
				// History fields
				List<LabelValueBean> historyFields = new ArrayList<LabelValueBean>();
				tracker.put("historyFields", historyFields);
				if (rq.getHistoryFields() != null) {
					for (ReportColumn rc : rq.getHistoryFields()) {
						if (rc.getInValues() != null) {
							// The stored values are joined with commas and must equal a history
							// value exactly, such as "12-7,13-9" in merged mode.
							String value = StringUtils.join(rc.getInValues().iterator(), ",");
							for (LabelValueBean choice : historyList) {
								if (choice.getValue().equals(value)) {
									historyFields.add(choice);
									break;
								}
							}
						}
					}
				}
				List<LabelValueBean> nonHistoryFields = new ArrayList<LabelValueBean>();
				tracker.put("nonHistoryFields", nonHistoryFields);
				for (LabelValueBean choice : historyList) {
					boolean found = false;
					for (LabelValueBean sld : historyFields) {
						// Already chosen history fields are recognised by label, not by value.
						if (choice.getLabel().equals(sld.getLabel())) {
							found = true;
							break;
						}
					}
					if (!found) {
						nonHistoryFields.add(choice);
					}
				}
				// ORDER BY
				List<TrackerLayoutLabelDto> orderByColumns = new ArrayList<TrackerLayoutLabelDto>();
				tracker.put("orderByColumns", orderByColumns);
				if (rq.getOrderByColumns() != null) {
					int idx = 0;
					// idx counts only matched columns, so the keys run "<trackerId>_0",
					// "<trackerId>_1" without gaps; each stores its ASC flag and the raw stored
					// label id.
					for (ReportColumn rc : rq.getOrderByColumns()) {
						int label_id = TrackerReportColumn.getFieldId(Integer.parseInt(rc.getLabelId()));
						TrackerLayoutLabelDto ld = layout.getField(label_id);
						if (ld != null) {
							boolean asc = "ASC".equals(rc.getOrder());
							setAscend(tracker_id + "_" + idx, asc);
							orderByColumns.add(ld);
							setOrderByColumnIds(tracker_id + "_" + idx, rc.getLabelId());
							idx++;
						}
					}
				}
				// Every layout field is offered for ordering, including those already in
				// orderByColumns.
				tracker.put("nonOrderByColumns", layoutList);
				// ADVANCED SEARCH CRITERIA
				Map<Integer, List<LabelValueBean>> choiceLists = (Map<Integer, List<LabelValueBean>>)tracker.get("choiceValues");
				int idx = 0;
				for (ReportColumn rc : rq.getFilterColumns()) {
					// A null label id becomes -1. The user and date filters restored by
					// loadDocumentData, and id 29, are skipped here.
					int label_id = (rc.getLabelId() == null) ? -1 : TrackerReportColumn.getFieldId(Integer.parseInt(rc.getLabelId()));
					if (label_id == 5 || label_id == 29
							|| label_id == 6 || label_id == 4 || label_id == 75
							|| label_id == 74
							|| label_id == 32 || label_id == 8 || label_id == 9) {
						continue;
					}
					TrackerLayoutLabelDto field = layout.getField(label_id);
					if (field == null) {
						continue;
					}
					// The NOT flag is stored under "<trackerId>_<labelId>". Reference-typed choice
					// fields go to the dynamic-choice values, stopping at the first value that
					// contains ':'.
					if (field.isChoiceField()) {
						String field_id = tracker_id + "_" + label_id;
						setNotSelection(field_id, rc.isNot());
						List<String> values = rc.getInValues();
						if (values != null && !values.isEmpty()) {
							if (TrackerItemFieldHandler.fieldIsReference(field)) {
								List<String> refs = new ArrayList<String>();
								for (String value : values) {
									if (StringUtils.contains(value, ':')) {
										// variable
										break;
									}
									filterValue2Reference(field.getId(), value, refs);
								}
								setDynChoiceValue(field_id, StringUtils.join(refs, ','));
							} else {
								List<LabelValueBean> choiceValues = (choiceLists != null) ? choiceLists.get(field.getId()) : null;
								// Stored values are mapped to current option values through the
								// list iterator of getInValues; unmatched values are removed from
								// it. A merged value "a_b" is split, and the first part that
								// matches wins: "12-7-3_13-9-4" resolves to "12-7-3" when that
								// option exists.
								for (ListIterator<String> vit = values.listIterator(); vit.hasNext(); ) {
									String value = vit.next();
									String choice = null;
									if (value.indexOf('_') > 0) {
										StringTokenizer parser = new StringTokenizer(value, "_");
										while (parser.hasMoreTokens() && choice == null) {
											value = parser.nextToken();
											choice = findChoiceValue(choiceValues, value);
										}
									} else {
										choice = findChoiceValue(choiceValues, value);
									}
									if (choice != null) {
										vit.set(choice);
									} else {
										vit.remove();
									}
								}
								if (!values.isEmpty()) {
									dropDownSelection.put(field_id, values.toArray(new String[values.size()]));
								}
							}
						}
					} else if (field.isUserDefined() || label_id == 0 || label_id == 3 || label_id == 80 || label_id == 10 || label_id == 11) {
						String key = tracker_id + "_" + idx;
						setCriteriaField(key, rc.getLabelId());
						setCriteriaNot(key, rc.isNot());
						List<String> values = rc.getInValues();
						if (values != null && values.size() >= 2) {
							String cmpOp = values.get(0);
							String valStr = values.get(1);
							if (StringUtils.isNotBlank(cmpOp) && StringUtils.isNotBlank(valStr)) {
								if (cmpOp.charAt(0) == 'i') {
									StringBuilder decoded = new StringBuilder(valStr.length() + 8);
									StringTokenizer parser = new StringTokenizer(valStr, ",");
									while (parser.hasMoreTokens()) {
										decoded.append(decodeValue(field, parser.nextToken().trim()));
										if (parser.hasMoreTokens()) {
											decoded.append(", ");
										}
									}
									valStr = decoded.toString();
								} else {
									valStr = decodeValue(field, valStr);
								}
								// "not like" is stored as like with NOT set, so the page offers a
								// single like operator.
								if ("not like".equalsIgnoreCase(cmpOp)) {
									cmpOp = "like";
									setCriteriaNot(key, Boolean.TRUE);
								}
							}
							// Blank operator or value strings are dropped by these setters through
							// trimToNull.
							setCriteriaCmpOp(key, cmpOp);
							setCriteriaValue(key, valStr);
						}
						idx++;
					}
				}
				// Tells the page how many custom criteria were restored, so new ones are numbered
				// after them.
				tracker.put("nextCustomCriterion", idx);
				// Choice fields with no restored selection default to Any, the one-element {""}
				// array.
				Map<Integer, List<LabelValueBean>> choiceValues = (Map<Integer, List<LabelValueBean>>)tracker.get("choiceValues");
				for (Integer label_id : choiceValues.keySet()) {
					String lb = tracker_id + "_" + label_id;
					if (dropDownSelection.get(lb) == null) {
						dropDownSelection.put(tracker_id + "_" + label_id, any);
					}
				}
			}
		}
		// Trackers left unrestored get defaults. Label 32 and every choice field are set to Any,
		// all fields are selected and offered for ordering, there are no history fields and there
		// are no criteria.
		for (Map<String, Object> tracker : trackers) {
			if (tracker.get("restored") == null) {
				// set all
				int tracker_id = Integer.parseInt((String)tracker.get("id"));
				dropDownSelection.put(tracker_id + "_" + 32, any);
				Map<Integer, List<LabelValueBean>> choiceValues = (Map<Integer, List<LabelValueBean>>)tracker.get("choiceValues");
				if (choiceValues == null) {
					log.warn("Tracker (id: " + tracker_id + ") has no choiceValues");
				} else {
					for (Integer label_id : choiceValues.keySet()) {
						dropDownSelection.put(tracker_id + "_" + label_id, any);
					}
				}
				// SELECTED COLUMNS
				tracker.put("selectedColumns", tracker.get("layoutList"));
				// History fields
				tracker.put("nonHistoryFields", tracker.get("historyList"));
				tracker.put("historyFields", Collections.EMPTY_LIST);
				// ORDER BY
				tracker.put("nonOrderByColumns", tracker.get("layoutList"));
				// ADVANCED SEARCH CRITERIA
				tracker.put("nextCustomCriterion", 0);
			}
		}
		if (isMerged()) {
			List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(1);
			result.add(trackers.get(0));
			return result;
		}
		return trackers;
	}

	/**
	 * Reformats a stored criterion value for display according to the field's input type. A date
	 * becomes its DateChoice label when the value names one, else the user's date-time format. A
	 * double uses the two-decimal format. Anything else, or any parse failure, returns the input
	 * unchanged.
	 */
	protected String decodeValue(TrackerLayoutLabelDto field, String value) {
		try {
			Object decoded = TrackerLayoutLabelDto.decodeString(value, field.getInputType());
			if (decoded instanceof Date) {
				DateChoice choice = DateChoice.findDefinition(value);
				if (choice != null) {
					value = choice.getLabel();
				} else {
					value = user.getDateTimeFormat().format((Date)decoded);
				}
			} else if (decoded instanceof Double) {
				value = decimalFormat.format(decoded);
			}
		} catch (Exception e) {
			// ignore
		}
		return value;
	}

	/**
	 * Returns the option value equal to value, or a merged option value with value as one of its
	 * '_' parts; the first match in list order wins. Example: "13-9-4" against "12-7-3_13-9-4"
	 * returns the merged string. Blank input or a missing list gives null.
	 */
	protected String findChoiceValue(List<LabelValueBean> choiceValues, String value) {
		if (choiceValues == null || choiceValues.isEmpty() || StringUtils.isBlank(value)) {
			return null;
		}
		// find choice
		for (LabelValueBean choice : choiceValues) {
			if (choice.getValue().indexOf('_') > 0) {
				if (ArrayUtils.contains(StringUtils.split(choice.getValue(), '_'), value)) {
					return choice.getValue();
				}
			} else if (value.equals(choice.getValue())) {
				return choice.getValue();
			}
		}
		return null;
	}

	/**
	 * Builds the masks if needed and finds one by id string; in merged mode only the base tracker
	 * can be found.
	 */
	public Map<String, Object> getTracker(String tracker_id) {
		List<Map<String, Object>> trackers = getTrackerMasks();
		for (Map<String, Object> tracker : trackers) {
			String tid = (String)tracker.get("id");
			if (tracker_id.equals(tid)) {
				return tracker;
			}
		}
		return null;
	}

	/**
	 * Returns the single base mask in merged mode, otherwise null.
	 */
	public Map<String, Object> getMergedTracker() {
		if (isMerged()) {
			return getTrackerMasks().get(0);
		}
		return null;
	}

	public void setNonSelectedColumnIds(String key, String[] v) {
		nonSelectedColumnIds.put(key, v);
	}

	public String[] getNonSelectedColumnIds(String key) {
		return nonSelectedColumnIds.get(key);
	}

	public String[] getSelectedColumnIds(String tracker_id) {
		return selectedColumnIds.get(tracker_id);
	}

	public void setSelectedColumnIds(String key, String[] v) {
		selectedColumnIds.put(key, v);
	}

	public void setNonSelectedHistoryFields(String tracker_id, String[] v) {
		nonSelectedHistoryFields.put(tracker_id, v);
	}

	public String[] getNonSelectedHistoryFields(String tracker_id) {
		return nonSelectedHistoryFields.get(tracker_id);
	}

	public String[] getSelectedHistoryFields(String tracker_id) {
		return selectedHistoryFields.get(tracker_id);
	}

	public void setSelectedHistoryFields(String tracker_id, String[] v) {
		selectedHistoryFields.put(tracker_id, v);
	}

	public void setNonOrderByColumnIds(String tracker_id, String[] v) {
		nonOrderByColumnIds.put(tracker_id, v);
	}

	public String[] getNonOrderByColumnIds(String tracker_id) {
		return nonOrderByColumnIds.get(tracker_id);
	}

	/**
	 * The key is "<trackerId>_<position>" as built in getTrackerMasks.
	 */
	public void setOrderByColumnIds(String key, String v) {
		orderByColumnIds.put(key, v);
	}

	public String getOrderByColumnIds(String idx) {
		return orderByColumnIds.get(idx);
	}

	public void setNotSelection(String key, Boolean value) {
		notSelection.put(key, value);
	}

	public Boolean getNotSelection(String key) {
		return notSelection.get(key);
	}

	/**
	 * Despite the parameter name, the key is "<trackerId>_<position>", not a bare tracker id.
	 */
	public void setAscend(String tracker_id, Boolean v) {
		ascend.put(tracker_id, v);
	}

	public Boolean getAscend(String tracker_id) {
		return ascend.get(tracker_id);
	}

	public Integer getProj_id() {
		return proj_id;
	}

	public void setProj_id(Integer proj_id) {
		this.proj_id = proj_id;
	}

	public String getDir_id() {
		return dir_id;
	}

	/**
	 * Blank input becomes null, so an empty dir_id parameter on reset clears the directory.
	 */
	public void setDir_id(String did) {
		dir_id = StringUtils.trimToNull(did);
	}

	public String getDoc_id() {
		return doc_id;
	}

	/**
	 * Stored as given; setInitialValues and getTrackerId treat "-1" as no document.
	 */
	public void setDoc_id(String did) {
		doc_id = did;
	}

	public boolean isNegateAssignedTo() {
		return negateAssignedTo;
	}

	public void setNegateAssignedTo(boolean v) {
		negateAssignedTo = v;
	}

	public boolean isNegateSubmittedBy() {
		return negateSubmittedBy;
	}

	public void setNegateSubmittedBy(boolean v) {
		negateSubmittedBy = v;
	}

	public boolean isNegateModifiedBy() {
		return negateModifiedBy;
	}

	public void setNegateModifiedBy(boolean negateModifiedBy) {
		this.negateModifiedBy = negateModifiedBy;
	}

	public boolean isNegateSupervisor() {
		return negateSupervisor;
	}

	public void setNegateSupervisor(boolean negateSupervisor) {
		this.negateSupervisor = negateSupervisor;
	}

	public void setMerged(boolean v) {
		merged = v;
	}

	public boolean isMerged() {
		return merged;
	}

	public void setCMDB(boolean v) {
		cmdb = v;
	}

	public boolean isCMDB() {
		return cmdb;
	}

	public String getProjectFilter() {
		return projectFilter;
	}

	public void setProjectFilter(String projectFilter) {
		this.projectFilter = StringUtils.trimToNull(projectFilter);
	}

	public String getProjectCategoryFilter() {
		return projectCategoryFilter;
	}

	public void setProjectCategoryFilter(String projectCategoryFilter) {
		this.projectCategoryFilter = StringUtils.trimToNull(projectCategoryFilter);
	}

	/**
	 * Loads the ProjectDto of every selected id.
	 */
	public List<ProjectDto> getSelectedProjectList() {
		return projectDao.findById(selectedProjects.keySet());
	}

	/**
	 * Renders the selection as "true" or "false" for the project checkboxes.
	 */
	public String getSelectedProjectId(String key) {
		Boolean v = selectedProjects.get(key);
		return (v != null) ? v.toString() : Boolean.FALSE.toString();
	}

	/**
	 * Boolean.valueOf accepts only "true", in any case; "TRUE" selects, while "on", null or
	 * anything else deselects.
	 */
	public void setSelectedProjectId(String key, String v) {
		boolean b = Boolean.valueOf(v).booleanValue();
		if (b) {
			selectedProjects.put(key, Boolean.TRUE);
		} else {
			selectedProjects.remove(key);
		}
	}

	/**
	 * Null until the first page-4 reset.
	 */
	public ReferenceHandlerSupport getReferenceHandlerSupport() {
		return referenceHandlerSupport;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * The principal taken from the request on the last reset.
	 */
	public UserDto getUser() {
		return user;
	}

	public NumberFormat getIntegerFormat() {
		return integerFormat;
	}

	public NumberFormat getDecimalFormat() {
		return decimalFormat;
	}
}
