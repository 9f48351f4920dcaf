package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.TrackerItemDetailsController;
import com.oblavel.codebeamer.controller.TrackerItemFlagsOption;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.search.IndexSearcherFactory;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.struts.DateRange;
import com.oblavel.codebeamer.utils.DateChoice;
import com.oblavel.codebeamer.utils.FancyDate;
import com.oblavel.codebeamer.utils.FancyDateFormat;

import java.io.IOException;
import java.io.InputStreamReader;
import java.text.Collator;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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
import org.apache.struts.util.LabelValueBean;
import org.apache.struts.validator.ValidatorForm;
import org.springframework.context.MessageSource;
import org.xml.sax.SAXException;

/**
 * Most fields are cleared by reset depending on the page number, so a value set on one wizard page
 * is still there on a later page only where reset leaves it alone.
 */
public class AddUpdateTrackerReportForm extends ValidatorForm {

	private static final Logger log = Logger.getLogger(AddUpdateTrackerReportForm.class);

	/**
	 * DAO and manager singletons are static and shared by every form instance, and they take the
	 * current user as an argument instead of holding per-request state.
	 */
	private static final ProjectDao projectDao = ProjectDaoImpl.getInstance();
	private static final TrackerDao trackerDao = TrackerDaoImpl.getInstance();
	private static final TrackerLayoutDao trackerLayoutDao = TrackerLayoutDaoImpl.getInstance();

	private static final ProjectManager projectManager = ProjectManager.getInstance();
	private static final TrackerManager trackerManager = TrackerManager.getInstance();
	private static final ArtifactManager artifactManager = ArtifactManager.getInstance();

	/**
	 * First id given to the synthetic reference statistics columns built by
	 * addReferenceStatisticFields; each further reference type takes the next id, so three types
	 * plus Total use this value up to this value plus three.
	 */
	public static final int REF_ISSUE_STATUS_FIELD_OFFSET = 2147473647;
	/**
	 * Label and value of the no-restriction choice put at the top of every dropdown;
	 * getTrackerMasks stores a one-element array holding ANY_VALUE as the default selection of
	 * each choice field.
	 */
	public static final String ANY_LABEL = "Any";
	public static final String ANY_VALUE = "";

	/**
	 * UNSET_VALUE marks an empty field: it is the single entry filterValue2Reference writes for
	 * blank or "NULL" tokens, and the tail of the "--" choice value, e.g. "12-7-NULL" for tracker
	 * 12 and field 7.
	 */
	public static final String UNSET_LABEL = "--";
	public static final String UNSET_VALUE = "NULL";

	/**
	 * Cleared on every reset and worked out again from the document or directory in the request;
	 * validate reports an error when neither this nor doc_id is set.
	 */
	private Integer proj_id = null;
	private String doc_id = null;
	private String dir_id = null;		// This is the id of the directory chosen inside the selected project

	private String reportName = null;
	private String reportDescription = null;
	private String descriptionFormat = "W";

	/**
	 * Selected tracker ids kept as strings; setTrackerId adds and removes them, getTrackerIds
	 * sorts the array in place, and validate turns an empty array or an empty first entry into
	 * null.
	 */
	private String[] trackerId = null;

	/**
	 * Comma-joined "typeId-id" tokens, plus "NULL" for an empty filter, as produced by
	 * filterValue2Reference when a saved report is loaded.
	 */
	private String submittedByReferenceIds;
	private String modifiedByReferenceIds;
	private String assignedToReferenceIds;
	private String supervisorReferenceIds;

	/**
	 * Whether the matching user filter is negated; reset clears these on pages 0 and 4 because an
	 * unticked checkbox sends no parameter and would otherwise leave an old true in place.
	 */
	private boolean negateSubmittedBy = false;
	private boolean negateModifiedBy = false;
	private boolean negateAssignedTo = false;
	private boolean negateSupervisor = false;

	/**
	 * Each date filter is held as a duration text or as a From/To pair; getDateRange prefers the
	 * duration, and loadDocumentData clears whichever form is not in use.
	 */
	private String submittedAtDuration = null;
	private Date submittedAtFrom = null;
	private Date submittedAtTo = null;

	private String startDateDuration = null;
	private Date startDateFrom = null;
	private Date startDateTo = null;

	private String endDateDuration = null;
	private Date endDateFrom = null;
	private Date endDateTo = null;

	private String closedAtDuration = null;
	private Date closedAtFrom = null;
	private Date closedAtTo = null;

	private String lastModifiedAtDuration = null;
	private Date lastModifiedAtFrom = null;
	private Date lastModifiedAtTo = null;

	/**
	 * Keyed "trackerId_labelId" with the selected choice values; it is null until a page-4 reset
	 * creates it, and setDropDownSelection ignores values while it is null.
	 */
	private Map<String, String[]> dropDownSelection = null;
	/**
	 * Created by a page-4 reset; the dyn choice accessors dereference it directly, so they need
	 * that reset to have run first.
	 */
	private ReferenceHandlerSupport referenceHandlerSupport = null;

	/**
	 * Per-tracker column, history, summary and ordering selections from the page; all are null
	 * until a page-4 reset, and their setters drop values while they are null.
	 */
	private Map<String, String[]> selectedColumnIds = null;
	private Map<String, String[]> nonSelectedColumnIds = null;

	private Map<String, String[]> selectedHistoryFields = null;
	private Map<String, String[]> nonSelectedHistoryFields = null;

	private Map<String, String[]> selectedSummaryFields = null;
	private Map<String, String[]> nonSelectedSummaryFields = null;

	private Map<String, String> orderByColumnIds = null;
	private Map<String, String[]> nonOrderByColumnIds = null;

	/**
	 * Reference criteria keyed "trackerId_refIndex"; unlike the column maps, their setters create
	 * the map on demand and remove the key when given a blank or null value.
	 */
	private Map<String, Boolean> referencesNot = null;
	private Map<String, String> referencesType = null;
	private Map<String, String> referencesFlags = null;
	private Map<String, String> referencesFilter = null;

	/**
	 * Custom criteria keyed "trackerId_index", filled by the page or by getTrackerMasks from a
	 * saved query; extraWhere is keyed by tracker id alone.
	 */
	private Map<String, String> advCriteriaField = null;
	private Map<String, Boolean> advCriteriaNot = null;
	private Map<String, String> advCriteriaCmpOp = null;
	private Map<String, String> advCriteriaValue = null;
	private Map<String, String> extraWhere = null;

	/**
	 * Sort direction per order-by slot, keyed "trackerId_index" like orderByColumnIds.
	 */
	private Map<String, Boolean> ascend = null;

	/**
	 * Parsed definition of the report being edited; when it is non-null, getTrackerMasks replays
	 * its queries into the selection maps.
	 */
	private Report report = null;

	/**
	 * Negation flag of choice and reference filters, keyed "trackerId_labelId".
	 */
	private Map<String, Boolean> notSelection = null;

	/**
	 * In merged mode all selected trackers are shown as one combined tracker; cmdb is passed to
	 * the tracker lookup and exposed to the page as a request attribute.
	 */
	private boolean merged = false;
	private boolean cmdb = false;

	private String projectFilter = null;
	private String projectCategoryFilter = null;

	/**
	 * Keys are project ids as strings; setSelectedProjectId stores only TRUE and removes the key
	 * otherwise, so the key set is the selection.
	 */
	private Map<String, Boolean> selectedProjects = new HashMap<String, Boolean>();

	/**
	 * Request context refreshed by reset on every request; date parsing, formatting and message
	 * lookups depend on it.
	 */
	private UserDto user = null;
	private transient Locale locale;
	private transient MessageSource messageSource;
	private FancyDateFormat dateFormat;
	private NumberFormat integerFormat;
	private NumberFormat decimalFormat;

	/**
	 * Null stays null; other dates use dateFormat, which reset chooses according to the locale.
	 */
	protected String formatDate(Date date) {
		return date != null ?  dateFormat.format(date) : null;
	}

	/**
	 * Parses text in the current user's and locale's context, so the date setters need reset to
	 * have set user and locale before population.
	 */
	protected Date parseDate(String dateStr) {
		return FancyDate.getInstance(dateStr, user, locale);
	}

	/**
	 * A non-blank duration wins over From/To, e.g. duration set together with From still yields a
	 * duration range; with no duration and both ends null the result is null, and validate then
	 * skips that range.
	 */
	protected DateRange getDateRange(String duration, Date from, Date to) {
		if (StringUtils.isNotBlank(duration)) {
			return new DateRange(duration, (user != null) ? user.getTimeZone() : null);
		}
		if (from == null && to == null) {
			return null;
		}
		return new DateRange(from, to);
	}

	/**
	 * Each date filter exposes the same trio: a DateRange getter for the query, plus duration and
	 * From/To text properties for the page.
	 */
	public DateRange getStartDate() {
		return getDateRange(startDateDuration, startDateFrom, startDateTo);
	}

	public String getStartDateDuration() {
		return startDateDuration;
	}

	public void setStartDateDuration(String startDateDuration) {
		this.startDateDuration = startDateDuration;
	}

	public String getStartDateFrom() {
		return formatDate(startDateFrom);
	}

	/**
	 * Text is parsed into a Date on the way in and formatted back on the way out, so the page
	 * shows the value in dateFormat whatever way it was typed.
	 */
	public void setStartDateFrom(String startDateFrom) {
		this.startDateFrom = parseDate(startDateFrom);
	}

	public String getStartDateTo() {
		return formatDate(startDateTo);
	}

	public void setStartDateTo(String startDateTo) {
		this.startDateTo = parseDate(startDateTo);
	}

	public DateRange getEndDate() {
		return getDateRange(endDateDuration, endDateFrom, endDateTo);
	}

	public String getEndDateDuration() {
		return endDateDuration;
	}

	public void setEndDateDuration(String endDateDuration) {
		this.endDateDuration = endDateDuration;
	}

	public String getEndDateFrom() {
		return formatDate(endDateFrom);
	}

	public void setEndDateFrom(String endDateFrom) {
		this.endDateFrom = parseDate(endDateFrom);
	}

	public String getEndDateTo() {
		return formatDate(endDateTo);
	}

	public void setEndDateTo(String endDateTo) {
		this.endDateTo = parseDate(endDateTo);
	}

	public DateRange getClosedAt() {
		return getDateRange(closedAtDuration, closedAtFrom, closedAtTo);
	}

	public String getClosedAtDuration() {
		return closedAtDuration;
	}

	public void setClosedAtDuration(String v) {
		closedAtDuration = v;
	}

	public String getClosedAtFrom() {
		return formatDate(closedAtFrom);
	}

	public void setClosedAtFrom(String v) {
		closedAtFrom = parseDate(v);
	}

	public String getClosedAtTo() {
		return formatDate(closedAtTo);
	}

	public void setClosedAtTo(String v) {
		closedAtTo = parseDate(v);
	}

	public String getReportDescription() {
		return reportDescription;
	}

	/**
	 * trimToEmpty turns null into "", so a document without a description leaves "" here rather
	 * than null.
	 */
	public void setReportDescription(String v) {
		reportDescription = StringUtils.trimToEmpty(v);
	}

	public String getDescriptionFormat() {
		return descriptionFormat;
	}

	public void setDescriptionFormat(String v) {
		descriptionFormat = StringUtils.trimToEmpty(v);
	}

	public String getReportName() {
		return reportName;
	}

	/**
	 * Stored trimmed; validate runs its duplicate-name lookup only when the trimmed name is not
	 * blank.
	 */
	public void setReportName(String v) {
		reportName = StringUtils.trimToEmpty(v);
	}

	public DateRange getSubmittedAt() {
		return getDateRange(submittedAtDuration, submittedAtFrom, submittedAtTo);
	}

	public String getSubmittedAtDuration() {
		return submittedAtDuration;
	}

	public void setSubmittedAtDuration(String v) {
		submittedAtDuration = v;
	}

	public String getSubmittedAtFrom() {
		return formatDate(submittedAtFrom);
	}

	public void setSubmittedAtFrom(String v) {
		submittedAtFrom = parseDate(v);
	}

	public String getSubmittedAtTo() {
		return formatDate(submittedAtTo);
	}

	public void setSubmittedAtTo(String v) {
		submittedAtTo = parseDate(v);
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
	 * When an existing report is being edited (doc_id set and not "-1"), returns the id only if
	 * that tracker is selected and "" otherwise; for a new report the id is returned unchanged,
	 * e.g. "12" gives "12" whether or not it is selected.
	 */
	public String getTrackerId(String id) {
		if (doc_id != null && !doc_id.equals("-1")) {

			return ArrayUtils.contains(trackerId, id) ? id : "";
		}

		return id;
	}

	/**
	 * Sorts the array itself as strings, so "10" comes before "9"; in merged mode this order picks
	 * the first tracker, which becomes the base map.
	 */
	public String[] getTrackerIds() {
		if (trackerId != null) {
			Arrays.sort(trackerId);
		}

		return trackerId;
	}

	/**
	 * The value "false" removes the key; any other value, null included, adds it once, and
	 * duplicates are ignored.
	 */
	public void setTrackerId(String key, String v) {
		if ("false".equals(v)) {
			trackerId = (String[]) ArrayUtils.removeElement(trackerId, key);
		} else if (!ArrayUtils.contains(trackerId, key)) {
			trackerId = (String[]) ArrayUtils.add(trackerId, key);
		}
		// the trackers' masks (columns, fields) are of the selection
		trackerMasks = null;

		// Logs the key, the value and the resulting comma-joined selection.
		log.debug("setTrackerId key: <" + key + "> value: <" + v + "> result: " + StringUtils.join(trackerId, ','));
	}

	/**
	 * Matches each selected id against the trackers the user can see in the selected projects and
	 * turns each hit into a bean-property map plus projectName; ids with no match are skipped, and
	 * a non-numeric id throws NumberFormatException.
	 */
	private List<Map<String, Object>> getSelectedTrackers() {
		final List<TrackerDto> availTrackers = getAvailableTrackers();

		// The immutable empty list is returned when nothing is selected.
		List<Map<String, Object>> trc = Collections.emptyList();

		final String[] ids = getTrackerIds();
		if (ids != null && ids.length > 0) {
			trc = new ArrayList<Map<String, Object>>(ids.length);
			for (int i = 0; i < ids.length; i++) {
				Integer tracker_id = new Integer(ids[i]);

				for (TrackerDto tracker : availTrackers) {

					if (!tracker_id.equals(tracker.getId())) {
						continue;
					}

					try {
						// BeanUtils.describe yields string values, so the map's "id" is a String;
						// prepareMaskData and getTracker rely on that.
						final Map<String, Object> properties = new HashMap<String, Object>(BeanUtils.describe(tracker));
						properties.put("projectName", tracker.getProject().getName());

						trc.add(new HashMap(properties));
					} catch (Exception e) {
						log.warn("Exception.", e);
					}
					// Stops scanning at the first tracker with the matching id.
					break;
				}
			}

			// Merged mode keeps the sorted-id order so that the first entry is the same base
			// tracker on every call; otherwise the list is ordered by project name and then
			// tracker name.
			if (!merged) {
				// sort by project name ASC, tracker name ASC
				Collections.sort(trc, new Comparator<Map<String, Object>>() {
					public int compare(Map<String, Object> t1, Map<String, Object> t2) {
						String name1 = (String) t1.get("projectName");
						String name2 = (String) t2.get("projectName");
						// String.compareTo is case-sensitive, so uppercase names come before
						// lowercase ones.
						int rs = name1.compareTo(name2);

						if (rs == 0) {
							name1 = (String) t1.get("name");
							name2 = (String) t2.get("name");
							rs = name1.compareTo(name2);
						}
						return rs;
					}
				});
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Selected trackers: " + trc);
		}

		return trc;
	}

	/**
	 * Loads the trackers of the selected projects for the current user on every call, with no
	 * caching, and sorts them with a locale-aware Collator.
	 */
	public List<TrackerDto> getAvailableTrackers() {
		final List<TrackerDto> trackerList = new ArrayList<TrackerDto>(trackerDao.findByProjects(user, selectedProjects.keySet(), cmdb, true));

		Collections.sort(trackerList, new TrackerManager.TrackerComparator(Collator.getInstance(locale)));

		if (log.isDebugEnabled()) {
			log.debug("Available trackers: " + trackerList);
		}

		return trackerList;
	}

	public DateRange getLastModifiedAt() {
		return getDateRange(lastModifiedAtDuration, lastModifiedAtFrom, lastModifiedAtTo);
	}

	public String getLastModifiedAtDuration() {
		return lastModifiedAtDuration;
	}

	public void setLastModifiedAtDuration(String v) {
		lastModifiedAtDuration = v;
	}

	public String getLastModifiedAtFrom() {
		return formatDate(lastModifiedAtFrom);
	}

	public void setLastModifiedAtFrom(String v) {
		lastModifiedAtFrom = parseDate(v);
	}

	public String getLastModifiedAtTo() {
		return formatDate(lastModifiedAtTo);
	}

	public void setLastModifiedAtTo(String v) {
		lastModifiedAtTo = parseDate(v);
	}

	/**
	 * Called when the wizard starts: clears the report fields and date and user filters, then
	 * either starts a new report with only proj_id's project selected (document_id null or "-1")
	 * or loads the existing document.
	 */
	public void setInitialValues(String document_id) {
		// Values, set at first time form is loaded up:
		doc_id = null;
		report = null;
		reportName = null;
		reportDescription = null;
		descriptionFormat = "W";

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

		// "-1" is treated like no document, so it starts an empty report with the current project
		// preselected.
		if (document_id == null || document_id.equals("-1")) {
			selectedProjects.clear();
			if (proj_id != null) {
				setSelectedProjectId(proj_id.toString(), "true");
			}
		} else {
			doc_id = document_id;
			loadDocumentData();
		}
	}

	/**
	 * Locks the document, copies its name, description, directory and project, then parses the
	 * stored definition to restore the date and user filters from the first query, and the
	 * trackers and their projects from all queries.
	 */
	private void loadDocumentData() {
		ArtifactDto doc = artifactManager.findById(user, Integer.valueOf(doc_id));

		// An id with no visible document returns quietly and leaves the form as setInitialValues
		// cleared it.
		if (doc == null) {
			return;
		}

		// get document lock to prevent of parallel updates
		if (!artifactManager.lock(user, doc.getId(), false)) {
			// Locking failed, so the holder is looked up and named in the localized
			// ConcurrentModificationException, with "?" when the holder is unknown.
			ArtifactManager.LockInfo lock = artifactManager.getLock(user, doc.getId());
			UserDto locker = (lock != null) ? EntityCache.getInstance(user).getUser(lock.getUserId()) : null;

			String message = messageSource.getMessage("document.liveEdit.active",
					new Object[]{(locker != null ? locker.getName() : "?")},
					"Document is being edited by {0} ...", locale);
			throw new ConcurrentModificationException(message);
		}

		setReportName(doc.getName());
		setReportDescription(doc.getDescription());
		setDescriptionFormat(doc.getDescriptionFormat());

		// Only a document with a parent sets dir_id; otherwise the value derived by reset stays.
		final Number did = (doc.getParent() == null) ? null : doc.getParent().getId();
		if (did != null) {
			log.debug("Document parent id: " + did);
			setDir_id(did.toString());
		}

		if (doc.getProject() != null) {
			setProj_id(doc.getProject().getId());
		}

		// Missing content is logged and ends the load after name, description and location are
		// set, with no trackers restored.
		BinaryStreamDto def = artifactManager.getContent(user, doc, null, ArtifactManager.SILENTLY);
		if (def == null) {
			log.warn("Report definition of " + doc + " not found");
			return;
		}

		try {
			// The definition is read as UTF-8; cmdb and merged come from it before the queries are
			// processed.
			report = new Report(new InputStreamReader(def.getInputStream(), "UTF-8"), ReportQuery.class);

			setCMDB(report.isCMDB());
			setMerged(report.isMerged());

			boolean firstQuery = true;
			List<Integer> trackerIds = new ArrayList<Integer>();
			final List<String> submittedByReferenceIdsList = new ArrayList<String>();
			final List<String> modifiedByReferenceIdsList = new ArrayList<String>();
			final List<String> assignedToReferenceIdsList = new ArrayList<String>();
			final List<String> supervisorReferenceIdsList = new ArrayList<String>();
			Map<Integer, Integer> roleMapping = null;
			// Definitions older than TrackerReportQuery.CB_6_2 hold old role ids, so a mapping to
			// the new ids is loaded and applied by filterValue2Reference.
			if (new ReleaseId(report.getVersion()).compareTo(TrackerReportQuery.CB_6_2) < 0) {
				roleMapping = RoleDaoImpl.getInstance().getOldToNewRoleIdMap();
			}

			for (ReportQuery rq : report.getQueries()) {
				for (ReportColumn rc : rq.getFilterColumns()) {
					String filterColumnName = StringUtils.defaultString(rc.getName());
					Integer labelId = NumberUtils.createInteger(rc.getLabelId());
					// A missing label id becomes 0, and then the column name decides the filter,
					// so both old name-based and label-based definitions are recognized.
					int label_id =  (labelId != null) ? labelId.intValue() : 0;

					// The iterator is advanced by hand because a date filter takes its following
					// value: ["duration", d] sets the duration to d, while [a, b] sets From a and
					// To b, and a single [a] leaves To null.
					for (Iterator<String> vit = rc.getInValues().iterator(); vit.hasNext();) {
						String v = vit.next();
						if (log.isDebugEnabled()) {
							log.debug("Column: " + filterColumnName + " value: <" + v + ">");
						}

						if (label_id == 1 || (label_id == 0 &&
								(filterColumnName.equals("TASK.type_id") || filterColumnName.equals("TRACKER.id")))) {
							trackerIds.add(Integer.valueOf(v));
							// do NOT use 'continue' here!
						}

						// The form holds one set of date and user filters, so these are restored
						// from the first query only; tracker ids are still gathered from every
						// query.
						if (firstQuery) {
							if (label_id == 4 ||
									(label_id == 0 && filterColumnName.equals("TASK.submitted_at"))) {
								if ("duration".equals(v)) {
									submittedAtDuration = vit.hasNext() ? vit.next() : null;
									submittedAtFrom = null;
									submittedAtTo = null;
								} else {
									submittedAtDuration = null;
									submittedAtFrom = ReportColumn.parseDate(v);
									submittedAtTo = vit.hasNext() ? ReportColumn.parseDate(vit.next()) : null;
								}
							} else if (label_id == 74 ||
									(label_id == 0 && filterColumnName.equals("TASK.modified_at"))) {
								if ("duration".equals(v)) {
									lastModifiedAtDuration = vit.hasNext() ? vit.next() : null;
									lastModifiedAtFrom = null;
									lastModifiedAtTo = null;
								} else {
									lastModifiedAtDuration = null;
									lastModifiedAtFrom = ReportColumn.parseDate(v);
									lastModifiedAtTo = vit.hasNext() ? ReportColumn.parseDate(vit.next()) : null;
								}
							} else if (label_id == 8 ||
									(label_id == 0 && filterColumnName.equals("TASK.start_date"))) {
								if ("duration".equals(v)) {
									startDateDuration = vit.hasNext() ? vit.next() : null;
									startDateFrom = null;
									startDateTo = null;
								} else {
									startDateDuration = null;
									startDateFrom = ReportColumn.parseDate(v);
									startDateTo = vit.hasNext() ? ReportColumn.parseDate(vit.next()) : null;
								}
							} else if (label_id == 9 ||
									(label_id == 0 && filterColumnName.equals("TASK.close_date"))) {
								if ("duration".equals(v)) {
									endDateDuration = vit.hasNext() ? vit.next() : null;
									endDateFrom = null;
									endDateTo = null;
								} else {
									endDateDuration = null;
									endDateFrom = ReportColumn.parseDate(v);
									endDateTo = vit.hasNext() ? ReportColumn.parseDate(vit.next()) : null;
								}
							} else if (label_id == 81 ||
									(label_id == 0 && filterColumnName.equals("TASK.closed_at"))) {
								if ("duration".equals(v)) {
									closedAtDuration = vit.hasNext() ? vit.next() : null;
									closedAtFrom = null;
									closedAtTo = null;
								} else {
									closedAtDuration = null;
									closedAtFrom = ReportColumn.parseDate(v);
									closedAtTo = vit.hasNext() ? ReportColumn.parseDate(vit.next()) : null;
								}
							} else if (label_id == 6 ||
									(label_id == 0 &&
											(filterColumnName.equals("TASK.submitted_by") || filterColumnName.equals("SUBMITTER.id"))) ) {
								// The negation comes from the column's isNot; if several columns
								// match the same filter, the last one sets it.
								setNegateSubmittedBy(rc.isNot());
								filterValue2Reference(labelId, v, submittedByReferenceIdsList, roleMapping);
							} else if (label_id == 75  ||
									(label_id == 0 &&
											(filterColumnName.equals("TASK.modified_by") || filterColumnName.equals("MODIFIER.id"))) ) {
								setNegateModifiedBy(rc.isNot());
								filterValue2Reference(labelId, v, modifiedByReferenceIdsList, roleMapping);
							} else if (label_id == 5 ||
									(label_id == 0 && filterColumnName.equals("ASSIGNED_TO_USER.id"))) {
								setNegateAssignedTo(rc.isNot());
								filterValue2Reference(labelId, v, assignedToReferenceIdsList, roleMapping);
							} else if (label_id == 32 ||
									(label_id == 0 && filterColumnName.equals("SUPERVISOR.id"))) {
								setNegateSupervisor(rc.isNot());
								filterValue2Reference(labelId, v, supervisorReferenceIdsList, roleMapping);
							}
						}
					} // for VALUES
				} // for FILTER
				// Set after the first query, so later queries only add tracker ids.
				firstQuery = false;
			} // for QUERY

			// Joining an empty list gives "", so a filter that is absent ends up as an empty
			// string.
			setSubmittedByReferenceIds(StringUtils.join(submittedByReferenceIdsList.iterator(), ","));
			setModifiedByReferenceIds(StringUtils.join(modifiedByReferenceIdsList.iterator(), ","));
			setAssignedToReferenceIds(StringUtils.join(assignedToReferenceIdsList.iterator(), ","));
			setSupervisorReferenceIds(StringUtils.join(supervisorReferenceIdsList.iterator(), ","));

			// get trackerIds and selected projects
			List<TrackerDto> trackers = trackerManager.findById(user, trackerIds);
			trackerId = new String[trackers.size()];

			int i = 0;
			for (TrackerDto tracker : trackers) {
				trackerId[i++] = tracker.getId().toString();
				setSelectedProjectId(tracker.getProject().getId().toString(), "true");
			}
		} catch (IOException ex) {
			log.error("IOException", ex);
		} catch (SAXException ex) {
			log.error("SAXException", ex);
		}
	}

	/**
	 * Splits the value on commas; blank tokens and "NULL" add a single UNSET_VALUE entry, and
	 * other tokens are decoded and added as "typeId-id" after old role ids are remapped. A wholly
	 * blank value adds nothing.
	 */
	protected void filterValue2Reference(Integer labelId, String value, List<String> refs, Map<Integer, Integer> roleMapping) {
		if ((value = StringUtils.trimToNull(value)) != null) {
			// StringTokenizer drops empty tokens, so "a,,b" yields two tokens, while ", " yields a
			// blank token that becomes UNSET_VALUE.
			StringTokenizer parser = new StringTokenizer(value, ",");
			while (parser.hasMoreTokens()) {
				final String token = StringUtils.trimToNull(parser.nextToken());
				if (token == null || UNSET_VALUE.equalsIgnoreCase(token)) {
					if (!refs.contains(UNSET_VALUE)) {
						refs.add(UNSET_VALUE);
					}
					continue;
				}

				final ReferenceDto<?> ref = TrackerItemFieldHandler.decodeFieldReference(labelId, token);
				if (ref != null) {
					// Remaps role references only, and only when a mapping was loaded for an old
					// definition and contains this id.
					if (EntityCache.ROLE_TYPE.equals(ref.getTypeId()) && roleMapping != null && roleMapping.containsKey(ref.getId())) {
						ref.setId(roleMapping.get(ref.getId()));
					}
					refs.add(ref.getTypeId() + "-" + ref.getId());
				}
			}
		}
	}

	/**
	 * Picks the entries whose "trackerId_labelId" key starts with the tracker id and rekeys them
	 * by label id, e.g. "12_7" becomes "7" for tracker "12"; it reads dropDownSelection without a
	 * null check, so a page-4 reset must have run.
	 */
	public Map<String, String[]> getTrackerDropDownSelections(String tracker_id) {
		Map<String, String[]> selection = new HashMap<String, String[]>();
		for (String key : dropDownSelection.keySet()) {
			StringTokenizer st = new StringTokenizer(key, "_");

			String trc_id = st.nextToken();

			if (tracker_id.equals(trc_id)) {
				String label_id = st.nextToken();
				final String[] v = dropDownSelection.get(key);
				selection.put(label_id, v);
			}
		}

		return selection;
	}

	public String[] getDropDownSelection(String key) {
		return (dropDownSelection != null) ? dropDownSelection.get(key) : null;
	}

	public void setDropDownSelection(String key, String[] v) {
		if (dropDownSelection != null && key != null) {
			dropDownSelection.put(key, v);
		}
	}

	/**
	 * Values live in the map of referenceHandlerSupport, keyed "trackerId_labelId", and
	 * getTrackerMasks writes restored reference, language and country filters into it.
	 */
	public String getDynChoiceValue(String key) {
		return referenceHandlerSupport.getFieldReferenceData().get(key);
	}

	public void setDynChoiceValue(String key, String value) {
		referenceHandlerSupport.getFieldReferenceData().put(key, value);
	}

	public Map<String, String> getDynChoiceValues() {
		return referenceHandlerSupport.getFieldReferenceData();
	}

	/**
	 * A null value removes the key; the map is created on the first non-null value.
	 */
	public void setReferencesNot(String key, Boolean value) {
		if (value != null) {
			if (referencesNot == null) {
				referencesNot = new HashMap<String, Boolean>();
			}
			referencesNot.put(key, value);
		} else if (referencesNot != null) {
			referencesNot.remove(key);
		}
	}

	/**
	 * An absent key reads as FALSE, so the page always receives a Boolean.
	 */
	public Boolean getReferencesNot(String key) {
		Boolean result = (referencesNot != null) ? referencesNot.get(key) : null;

		return (result != null) ? result : Boolean.FALSE;
	}

	/**
	 * The reference setters trim the value, remove the key when it is blank and create the map on
	 * demand; getTrackerMasks fills them from saved four-value reference filters.
	 */
	public void setReferencesType(String key, String value) {
		if ((value = StringUtils.trimToNull(value)) != null) {
			if (referencesType == null) {
				referencesType = new HashMap<String, String>();
			}
			referencesType.put(key, value);
		} else if (referencesType != null) {
			referencesType.remove(key);
		}
	}

	public String getReferencesType(String key) {
		return (referencesType != null) ? referencesType.get(key) : null;
	}

	public void setReferencesFlags(String key, String value) {
		if ((value = StringUtils.trimToNull(value)) != null) {
			if (referencesFlags == null) {
				referencesFlags = new HashMap<String, String>();
			}
			referencesFlags.put(key, value);
		} else if (referencesFlags != null) {
			referencesFlags.remove(key);
		}
	}

	public String getReferencesFlags(String key) {
		return (referencesFlags != null) ? referencesFlags.get(key) : null;
	}

	public void setReferencesFilter(String key, String value) {
		if ((value = StringUtils.trimToNull(value)) != null) {
			if (referencesFilter == null) {
				referencesFilter = new HashMap<String, String>();
			}
			referencesFilter.put(key, value);
		} else if (referencesFilter != null) {
			referencesFilter.remove(key);
		}
	}

	public String getReferencesFilter(String key) {
		return (referencesFilter != null) ? referencesFilter.get(key) : null;
	}

	public String getCriteriaField(String key) {
		return (advCriteriaField != null) ? advCriteriaField.get(key) : null;
	}

	/**
	 * The criteria setters share the pattern: a trimmed non-blank value is stored, and a blank one
	 * removes the key.
	 */
	public void setCriteriaField(String key, String value) {
		value = StringUtils.trimToNull(value);
		if (value != null) {
			if (advCriteriaField == null) {
				advCriteriaField = new HashMap<String, String>();
			}
			advCriteriaField.put(key, value);
		} else if (advCriteriaField != null) {
			advCriteriaField.remove(key);
		}
	}

	public void setCriteriaNot(String key, Boolean value) {
		if (value != null) {
			if (advCriteriaNot == null) {
				advCriteriaNot = new HashMap<String, Boolean>();
			}
			advCriteriaNot.put(key, value);
		} else if (advCriteriaNot != null) {
			advCriteriaNot.remove(key);
		}
	}

	/**
	 * Unlike getReferencesNot, an absent key reads as null here.
	 */
	public Boolean getCriteriaNot(String key) {
		return (advCriteriaNot != null) ? advCriteriaNot.get(key) : null;
	}

	public String getCriteriaCmpOp(String key) {
		return (advCriteriaCmpOp != null) ? advCriteriaCmpOp.get(key) : null;
	}

	public void setCriteriaCmpOp(String key, String value) {
		value = StringUtils.trimToNull(value);
		if (value != null) {
			if (advCriteriaCmpOp == null) {
				advCriteriaCmpOp = new HashMap<String, String>();
			}
			advCriteriaCmpOp.put(key, value);
		} else if (advCriteriaCmpOp != null) {
			advCriteriaCmpOp.remove(key);
		}
	}

	public String getCriteriaValue(String key) {
		return (advCriteriaValue != null) ? advCriteriaValue.get(key) : null;
	}

	public void setCriteriaValue(String key, String value) {
		value = StringUtils.trimToNull(value);
		if (value != null) {
			if (advCriteriaValue == null) {
				advCriteriaValue = new HashMap<String, String>();
			}
			advCriteriaValue.put(key, value);
		} else if (advCriteriaValue != null) {
			advCriteriaValue.remove(key);
		}
	}

	public String getExtraWhere(String key) {
		return (extraWhere != null) ? extraWhere.get(key) : null;
	}

	public void setExtraWhere(String key, String v) {
		v = StringUtils.trimToNull(v);
		if (v != null) {
			if (extraWhere == null) {
				extraWhere = new HashMap<String, String>();
			}
			extraWhere.put(key, v);
		} else if (extraWhere != null) {
			extraWhere.remove(key);
		}
	}

	/**
	 * Returns the selected projects first, whatever the filters, then adds either the user's
	 * working set (no text filter and category blank or "all") or the projects matching the text
	 * search and category, skipping any already in the list.
	 */
	public List<ProjectDto> getAvailableProjects() throws IOException, IndexSearcherFactory.SearchNotAvailableException {
		List<ProjectDto> filtered = null;
		final List<ProjectDto> projects = new ArrayList<ProjectDto>();
		projects.addAll(getSelectedProjectList());		// selected projects are always returned (regardless to filter)

		// The unfiltered branch is taken when the text filter is blank and the category is blank
		// or "all", ignoring case.
		if (!StringUtils.isNotBlank(projectFilter) && (!StringUtils.isNotBlank(projectCategoryFilter)
						|| StringUtils.equalsIgnoreCase(projectCategoryFilter, "all"))) {

			if (log.isDebugEnabled()) {
				log.debug("Select all available projects.");
			}

			filtered = projectManager.findByUserWorkingSet(user);
		} else {
			final Criteria criteria = new Criteria();

			if (StringUtils.isNotBlank(projectFilter)) {
				final List<Integer> matchingProjIds = getMatchingProjects(projectFilter);
				// A text filter with no search hits returns just the selected projects, without
				// querying by category.
				if (matchingProjIds != null && matchingProjIds.size() > 0) {
					criteria.add(Restrictions.in("project.proj_id", matchingProjIds));
				} else {
					return projects;
				}
			}

			if (StringUtils.isNotBlank(projectCategoryFilter)
					&& !StringUtils.equalsIgnoreCase(projectCategoryFilter, "all")) {
				// The category is compared with project.topic, and "all" in any case adds no
				// restriction.
				criteria.add(Restrictions.eq("project.topic", projectCategoryFilter));
			}

			filtered = projectDao.findByCriteria(user, criteria);
		}

		// contains stops a selected project from being added twice.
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
	 * A blank pattern gives an empty list without searching; otherwise the full-text search
	 * returns matching project ids and throws SearchNotAvailableException when search is
	 * unavailable.
	 */
	private List<Integer> getMatchingProjects(String pattern) throws IndexSearcherFactory.SearchNotAvailableException {
		if (StringUtils.isBlank(pattern)) {
			return Collections.emptyList();
		}

		final String[] fields = new String[] {
			"text",
			"text",
			"text"
		};
		final List<Integer> result =
			SearchManager.getInstance().search(pattern, ProjectDto.class, fields, null);

		return result;
	}

	/**
	 * Counts projects per category, skipping those without one, and returns "All (n)" first
	 * followed by each category in key order with its count, e.g. categories A, A, B and none give
	 * "All (3)", "A (2)", "B (1)".
	 */
	public List<LabelValueBean> getCategories() {
		final List<ProjectDto> projects = projectDao.findAll(user);

		final Map<String, Integer> catMap = new TreeMap<String, Integer>();
		int all = 0;

		for (ProjectDto project : projects) {
			final String category = project.getCategory();
			if (category != null) {
				Integer nr = catMap.get(category);
				if (nr == null) {
					nr = 0;
				}

				catMap.put(category, nr + 1);
				all++;
			}
		}

		final List<LabelValueBean> categories = new ArrayList<LabelValueBean>(catMap.size() + 1);
		categories.add(new LabelValueBean(messageSource.getMessage("project.category.all.label", null, "All", locale) + " (" + all + ")", "All"));

		for (Map.Entry<String, Integer> cat : catMap.entrySet()) {
			// Labels are looked up per category and fall back to the category key itself.
			final String label = messageSource.getMessage("project.category." + cat.getKey() + ".label", null, cat.getKey(), locale) + " (" + cat.getValue() + ")";
			categories.add(new LabelValueBean(label, cat.getKey()));
		}

		return categories;
	}

	/**
	 * Runs before each population: per-page clearing first, then request context, then project and
	 * directory from the request, and finally forwarding the request to referenceHandlerSupport.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		super.reset(mapping, request);

		try {
			// If the page parameter is missing or not a number, the exception is swallowed and the
			// page value is left as it was.
			setPage(Integer.parseInt(request.getParameter("page")));
		} catch (Exception ex) {
		}

		// Page 0 clears the negation checkboxes, the merged flag, the project filters and the
		// tracker selection, so that what this page submits replaces them.
		if (getPage() == 0) {
			negateSubmittedBy = false;
			negateModifiedBy = false;
			negateAssignedTo = false;
			negateSupervisor = false;

			merged = false;
			projectCategoryFilter = null;
			projectFilter = null;
			// The checkboxes set the tracker selection through setTrackerId, so the old selection
			// must be cleared first.
			trackerId = null;
		} else if (getPage() == 4) {
			// Reset fields that will be read in particular screen
			negateSubmittedBy = false;
			negateModifiedBy = false;
			negateAssignedTo = false;
			negateSupervisor = false;

			// Page 4 creates new selection maps and drops the cached masks, so the next
			// getTrackerMasks rebuilds them and replays the saved report into these maps.
			referenceHandlerSupport = new ReferenceHandlerSupport();
			referenceHandlerSupport.setReferencesDefaultValue("");
			dropDownSelection = new HashMap<String, String[]>();

			nonSelectedColumnIds = new HashMap<String, String[]>();
			selectedColumnIds = new HashMap<String, String[]>();

			nonSelectedHistoryFields = new HashMap<String, String[]>();
			selectedHistoryFields = new HashMap<String, String[]>();

			nonSelectedSummaryFields = new HashMap<String, String[]>();
			selectedSummaryFields = new HashMap<String, String[]>();

			orderByColumnIds = new HashMap<String, String>();
			nonOrderByColumnIds = new HashMap<String, String[]>();

			referencesNot = new HashMap<String, Boolean>();
			referencesType = new HashMap<String, String>();
			referencesFlags = new HashMap<String, String>();
			referencesFilter = new HashMap<String, String>();

			advCriteriaField = new HashMap<String, String>();
			advCriteriaNot = new HashMap<String, Boolean>();
			advCriteriaCmpOp = new HashMap<String, String>();
			advCriteriaValue = new HashMap<String, String>();

			extraWhere = new HashMap<String, String>();

			ascend = new HashMap<String, Boolean>();
			notSelection = new HashMap<String, Boolean>();
			trackerMasks = null;
		} else if (getPage() == 5) {
			if (referencesNot != null) {
				referencesNot.clear();
			}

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

		user = ControllerUtils.getCurrentUser(request);
		locale = request.getLocale();
		messageSource = ControllerUtils.getMessageSource(request);
		// The localized date format is used only when the message bundle's "language" entry
		// matches the request locale's language; otherwise US formatting is used.
		if (locale != null && messageSource != null && StringUtils.equals(locale.getLanguage(),
				messageSource.getMessage("language", null, null, locale))) {
			// Get proper localized Fancy Date Formatter in case the locale exists in properties
			dateFormat = FancyDateFormat.getInstance(user, locale, messageSource);
		} else {
			// Get English Fancy Date Formatter in case the locale does not exists in properties
			dateFormat = FancyDateFormat.getInstance(user, Locale.US, null);
		}
		// The decimal format always shows two fraction digits, e.g. 3.14159 becomes "3.14" and 2
		// becomes "2.00" with the locale's separator; decodeValue uses it.
		integerFormat = NumberFormat.getIntegerInstance(locale);
		decimalFormat = NumberFormat.getNumberInstance(locale);
		decimalFormat.setMinimumFractionDigits(2);
		decimalFormat.setMaximumFractionDigits(2);

		// Values, set at every request
		doc_id = null;
		dir_id = null;
		proj_id = null;

		// Initialize project and directory from the requested document or directory:
		Integer docId = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("doc_id")));
		if (docId != null) {
			ArtifactDto doc = EntityCache.getInstance(user).getArtifact(docId);

			if (doc != null) {
				setProj_id((doc.getProject() != null) ? doc.getProject().getId() : null);
				setDir_id((doc.getParent() != null) ? doc.getParent().getId().toString() : null);
			}
		} else {
			Integer dirId = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("dir_id")));

			if (dirId != null) {
				ArtifactDto dir = EntityCache.getInstance(user).getArtifact(dirId);

				if (dir != null) {
					setProj_id((dir.getProject() != null) ? dir.getProject().getId() : null);
				}
			}
		}

		// Exposes the form's cmdb flag to the page as the request attribute "CMDB".
		request.setAttribute("CMDB", cmdb);

		// Runs only after a page-4 reset has created the support object.
		if (referenceHandlerSupport != null) {
			referenceHandlerSupport.processRequest(request);
		}
	}

	/**
	 * trackerId is normalized before anything else; going back with PREVIOUS skips validation
	 * altogether, and the other checks depend on the wizard page.
	 */
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		if (trackerId != null && (trackerId.length == 0 || trackerId[0].length() == 0)) {
			trackerId = null;
		}

		if (request.getParameter("PREVIOUS") != null) {
			return null;
		}

		ActionErrors errors = new ActionErrors();
		// Having neither a document nor a project is an error on every page, including page 0.
		if (doc_id == null && proj_id == null) {
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.report.select_projects"));
		} else if (getPage() == 0) {
			// first page of the wizard isn't validated
			return errors;
		} else if (getPage() == 1) {
			// nothing to validate
		} else if (getPage() == 2) {
			// The ITEMFILTER request skips the check that at least one project is selected.
			boolean filter = request.getParameter("ITEMFILTER") != null;
			if (!filter && selectedProjects.keySet().isEmpty()) {
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.report.select_projects"));
			}
		} else if (getPage() == 3) {
			// error if trackers aren't selected
			if (isMerged()) {
				if (trackerId != null && trackerId.length > 1) {
					// fully=false skips choice values and reference data, since only the common
					// layout list is checked.
					List<Map<String, Object>> trackers = prepareMaskData(false);
					List<TrackerLayoutLabelDto> layoutList = (List<TrackerLayoutLabelDto>) trackers.get(0).get("layoutList");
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
			// Later pages run the Validator rules, reject a new report whose name already exists
			// in the same project and directory, and reject each date range that DateRange reports
			// invalid.
			errors = super.validate(mapping, request);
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
				// The example document carries the same type id that identifies report documents
				// in this lookup, and together with project, parent and name it must find no
				// existing match.
				document.setTypeId(5);

				document = artifactManager.findByExample(user, document);
				if (document != null) {
					errors.add("reportName", new ActionMessage("docs.exists", getReportName()));
				}
			}

			DateRange dateRange = getStartDate();
			if (dateRange != null && !dateRange.isRangeValid()) {
				errors.add("startDateFrom", new ActionMessage("errors.start.close.date"));
			}

			dateRange = getEndDate();
			if (dateRange != null && !dateRange.isRangeValid()) {
				errors.add("endDateFrom", new ActionMessage("errors.start.close.date"));
			}

			dateRange = getClosedAt();
			if (dateRange != null && !dateRange.isRangeValid()) {
				errors.add("closedAtFrom", new ActionMessage("errors.start.close.date"));
			}

			dateRange = getSubmittedAt();
			if (dateRange != null && !dateRange.isRangeValid()) {
				errors.add("submittedAtFrom", new ActionMessage("errors.start.close.date"));
			}

			dateRange = getLastModifiedAt();
			if (dateRange != null && !dateRange.isRangeValid()) {
				errors.add("lastModifiedAtFrom", new ActionMessage("errors.start.close.date"));
			}
		}
		return errors;
	}

	/**
	 * Create a map containing a number of trackers and informations about their fields.
	 *
	 * @param fully if TRUE then get also choice values and reference types
	 */
	private List<Map<String, Object>> prepareMaskData(boolean fully) {
		// For each selected tracker, loads its basic layout and sorts the fields into column,
		// dropdown, dynamic-choice, summary and custom-criteria lists stored in the tracker's map;
		// lookup keeps the same maps by tracker id, in the same order, for the later steps.
		final List<Map<String, Object>> trackers = getSelectedTrackers();

		Map<Integer, Map<String, Object>> lookup = new LinkedHashMap<Integer, Map<String, Object>>(trackers.size());
		for (Map<String, Object> tracker : trackers) {
			Object id = tracker.get("id");

			// The id is normally the String from BeanUtils.describe, so it is converted back to an
			// Integer.
			final Integer tracker_id = (id instanceof Integer) ? (Integer) id : new Integer(id.toString());
			final TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(tracker_id);
			final List<TrackerLayoutLabelDto> layoutList = new ArrayList<TrackerLayoutLabelDto>(layout.getFields().size());
			final List<TrackerLayoutLabelDto> dropDownLists = new ArrayList<TrackerLayoutLabelDto>();
			final List<TrackerLayoutLabelDto> dynChoiceFlds = new ArrayList<TrackerLayoutLabelDto>();
			final List<TrackerLayoutLabelDto> summaryList = new ArrayList<TrackerLayoutLabelDto>();
			final List<TrackerLayoutLabelDto> customFlds = new ArrayList<TrackerLayoutLabelDto>();

			lookup.put(tracker_id, tracker);
			// The listed ids in the first group are dropped entirely; the second group becomes
			// columns and summary fields without getting choice lists; other fields become columns
			// unless they are 80, 84 or pseudo fields, and are then classed by kind, e.g. a
			// user-defined choice field lands in the layout, dropdown and summary lists.
			for (TrackerLayoutLabelDto fld : layout.getFields()) {
				switch (fld.getId()) {
					case 1:
					case 72:
					case 73:
					case 77:
					case 78:
					case 79:
					case 85:
					case 88:
						// skip
						break;
					case 5:
					case 6:
					case 32:
					case 75:
						layoutList.add(fld);
						summaryList.add(fld);
						break;
					default:
						if (fld.getId() != 80 && fld.getId() != 84
								&& !TrackerLayoutLabelDto.pseudoFields.contains(fld.getId())) {
							layoutList.add(fld);
						}

						if (TrackerItemFieldHandler.fieldIsReference(fld)) {
							dynChoiceFlds.add(fld);
							summaryList.add(fld);
						} else if (fld.isChoiceField()) {
							dropDownLists.add(fld);
							summaryList.add(fld);
						} else if (fld.isLanguageField() || fld.isCountryField()) {
							dynChoiceFlds.add(fld);
							summaryList.add(fld);
						} else if (fld.isUserDefined() || fld.getId() == 0
								|| fld.getId() == 3
								|| fld.getId() == 80
								|| fld.getId() == 10
								|| fld.getId() == 11) {
							customFlds.add(fld);
						}
						break;
				}
			}

			tracker.put("layout", layout);
			tracker.put("layoutList", layoutList);
			tracker.put("customFlds", customFlds);
			tracker.put("dropDownLists", dropDownLists);
			tracker.put("dynChoiceFlds", dynChoiceFlds);
			tracker.put("summaryList", summaryList);
		}

		// Choice values, history fields and reference data are added only when requested, so the
		// masks built by validate lack them.
		if (fully) {
			setDropDownListValues(lookup);
		}

		// The first tracker's map is the base that holds the merged result.
		if (isMerged()) {
			prepareMergedMaskData(lookup, trackers.get(0));
		}

		return trackers;
	}

	/**
	 * Builds for each tracker the dropdown options of its choice fields, the history field list
	 * and, when not merged, the reference type, flag, filter and statistics data.
	 */
	private void setDropDownListValues(Map<Integer, Map<String, Object>> trackers) {
		for (Map.Entry<Integer, Map<String, Object>> entry : trackers.entrySet()) {
			Integer trackId = entry.getKey();
			Map tracker = entry.getValue();

			if (log.isTraceEnabled()) {
				log.trace("Preparing choice values for tracker (id: " + tracker.get("id") + ")");
			}

			final List<TrackerLayoutLabelDto> dropDownFields = (List<TrackerLayoutLabelDto>) tracker.get("dropDownLists");
			if (dropDownFields != null && !dropDownFields.isEmpty()) {
				final Map<Integer, Map<Object, TrackerChoiceOptionDto>> trackerChoices = trackerManager.getTrackerChoiceOptions(new TrackerDto(trackId, null));
				final Map<Integer, List<LabelValueBean>> choiceValues = new HashMap<Integer, List<LabelValueBean>>(dropDownFields.size());

				for (TrackerLayoutLabelDto fld : dropDownFields) {
					Map<Object, TrackerChoiceOptionDto> choices = trackerChoices.get(fld.getId());

					final List<LabelValueBean> fieldChoice = new ArrayList<LabelValueBean>(2 + (choices != null ? (choices.size() / 2) : 0));
					// Every list starts with Any (value "") and "--" (value
					// "trackerId-fieldId-NULL"), followed by one entry per option with value
					// "trackerId-fieldId-optionId", e.g. "12-7-3".
					fieldChoice.add(new LabelValueBean(messageSource.getMessage("tracker.filter.Any.label", null, "Any", locale), ANY_VALUE));
					fieldChoice.add(new LabelValueBean(UNSET_LABEL,
							new StringBuilder().append(trackId).append("-").append(fld.getId()).append("-").append(UNSET_VALUE).toString()));
					if (choices != null) {

						for (Map.Entry<Object, TrackerChoiceOptionDto> choice : choices.entrySet()) {
							// Option entries keyed by anything other than an Integer are skipped.
							if (choice.getKey() instanceof Integer) {
								final TrackerChoiceOptionDto option = choice.getValue();
								fieldChoice.add(new LabelValueBean(
										messageSource.getMessage("tracker.choice."
										+ option.getName() + ".label", null, option.getName(), locale),
												trackId + "-" + fld.getId() + "-" + option.getId()));
							}
						}
					}

					choiceValues.put(fld.getId(), fieldChoice);
				}
				tracker.put("choiceValues", choiceValues);
			} else {
				// Trackers without choice fields get the immutable empty map, so later code can
				// read choiceValues without null checks.
				tracker.put("choiceValues", Collections.EMPTY_MAP);
			}

			List<TrackerLayoutLabelDto> layoutList = (List<TrackerLayoutLabelDto>) tracker.get("layoutList");
			List<LabelValueBean> historyList = new ArrayList<LabelValueBean>(layoutList.size());

			for (TrackerLayoutLabelDto fld : layoutList) {
				// History offers only the fields the comparator can compare, with values
				// "trackerId-fieldId", e.g. "12-7".
				if (TrackerItemPropertyComparator.doCompare(fld)) {
					historyList.add(new LabelValueBean(fld.getLabelWithoutBR().trim(), trackId.toString() + "-" + fld.getId()));
				}
			}

			tracker.put("historyList", historyList);

			// In merged mode this reference data is built once for all trackers by
			// prepareMergedMaskData instead.
			if (!isMerged()) {
				tracker.put("referenceTypeList",
									trackerManager.getReferenceTypes(user,
									locale,
									trackId,
									true, EnumSet.allOf(TrackerManager.SpecialTrackerFilter.class),
									"tracker.type.Issue.plural").keySet());
				tracker.put("referenceFlagsList", TrackerItemFlagsOption.LIST);
				tracker.put("referenceFilterList", TrackerItemDetailsController.FILTER_LIST);

				// Appends the statistics fields to the tracker's own layout list, so they become
				// selectable columns.
				tracker.put("referenceStatFields", addReferenceStatisticFields(Collections.singleton(trackId), layoutList));
			}
		}
	}

	/**
	 * Appends one synthetic field to fields per reference type, with ids counted up from
	 * REF_ISSUE_STATUS_FIELD_OFFSET, and returns the id-to-type map; types {"B","A"} become Total,
	 * A and B with ids offset, offset+1 and offset+2, while a single type gets no Total entry.
	 */
	private Map<Integer, String> addReferenceStatisticFields(Set<Integer> trackerIds, List<TrackerLayoutLabelDto> fields) {
		Map<Integer, String> result = Collections.emptyMap();

		Map<String, Map<Integer, List<Integer>>> references = trackerLayoutDao.findReferencingFields(trackerIds);
		if (references != null && references.size() > 0) {
			// get and add reference statistics fields

			int fieldId = REF_ISSUE_STATUS_FIELD_OFFSET;
			List<String> referenceTypes = new ArrayList<String>(references.keySet());
			if (referenceTypes.size() > 1) {
				Collections.sort(referenceTypes);
				referenceTypes.add(0, "Total");
			}

			result = new HashMap<Integer, String>(referenceTypes.size());
			for (String referenceType : referenceTypes) {
				// The Total entry takes its label from the References field label, and the other
				// entries from their own type.
				String refFieldLabel = messageSource.getMessage("tracker.field."
						+ ("Total".equals(referenceType) ? "References" : referenceType) + ".label", null,
						referenceType, locale);
				final String refStatsLabel = messageSource.getMessage("issue.references.statistics.per.field",
						new Object[]{refFieldLabel}, "{0} Statistics", locale);

				final TrackerLayoutLabelDto refIssueStats = new TrackerLayoutLabelDto(fieldId++);
				refIssueStats.setLabel(refStatsLabel);
				fields.add(refIssueStats);

				result.put(refIssueStats.getId(), referenceType);
			}
		}

		return result;
	}

	/**
	 * Merges the selected trackers into the base map: choice options with the same label are
	 * combined across trackers, the base lists are pruned to the common fields, history values are
	 * rewritten to cover every tracker, and reference data is gathered for all tracker ids.
	 */
	private void prepareMergedMaskData(Map<Integer, Map<String, Object>> trackers, Map<String, Object> base) {

		Map<String, Map<Integer, List<Integer>>> fieldNames = getFieldMap(trackers);
		final List<TrackerLayoutLabelDto> commonLayoutList = (List<TrackerLayoutLabelDto>) base.get("layoutList");
		final List<TrackerLayoutLabelDto> commonDropDownLists = (List<TrackerLayoutLabelDto>) base.get("dropDownLists");
		final List<TrackerLayoutLabelDto> commonSummary = (List<TrackerLayoutLabelDto>) base.get("summaryList");
		final List<LabelValueBean> commonHistory = (List<LabelValueBean>) base.get("historyList");
		final Set<Integer> commonFieldIds = new HashSet<Integer>();
		final Map<String, SortedSet<String>> mergedChoice = new TreeMap<String, SortedSet<String>>();

		// collect DropDown list values, if truly common
		for (Map<Integer, List<Integer>> fieldMap : fieldNames.values()) {
			commonFieldIds.addAll(fieldMap.keySet());
			for (Map.Entry<Integer, List<Integer>> field : fieldMap.entrySet()) {
				Integer labelId = field.getKey();

				for (Integer tracker_id : field.getValue()) {
					Map tracker = trackers.get(tracker_id);

					Map<Integer, List<LabelValueBean>> choiceValues = (Map<Integer, List<LabelValueBean>>) tracker.get("choiceValues");
					final List<LabelValueBean> fieldChoice = (choiceValues != null) ? choiceValues.get(labelId) : null;
					if (fieldChoice != null) {
						for (LabelValueBean choice : fieldChoice) {
							SortedSet<String> values = mergedChoice.get(choice.getLabel());
							if (values == null) {
								mergedChoice.put(choice.getLabel(), (values = new TreeSet<String>()));
							}
							// Blank values are skipped, so the merged Any option keeps the value
							// "".
							if (StringUtils.isNotBlank(choice.getValue())) {
								values.add(choice.getValue());
							}
						}
					}
				}
			}

			if (!mergedChoice.isEmpty()) {
				final List<LabelValueBean> fieldChoices = new ArrayList<LabelValueBean>(mergedChoice.size());
				// Any and "--" are taken out of the map and put first, in that order; the
				// remaining labels follow alphabetically by way of the TreeMap.
				for (String label : Arrays.asList(new String[] {
							messageSource.getMessage("tracker.filter.Any.label", null, "Any", locale),
							UNSET_LABEL})) {
					final Set<String> values = mergedChoice.remove(label);
					if (values != null) {
						fieldChoices.add(new LabelValueBean(label, StringUtils.join(values.iterator(), '_')));
					}
				}

				for (Map.Entry<String, SortedSet<String>> choice : mergedChoice.entrySet()) {
					final String joined = StringUtils.join(choice.getValue().iterator(), '_');
					fieldChoices.add(new LabelValueBean(choice.getKey(), joined));
				}

				for (Map.Entry<Integer, List<Integer>> field : fieldMap.entrySet()) {
					Integer labelId = field.getKey();

					for (Integer tracker_id : field.getValue()) {
						Map tracker = trackers.get(tracker_id);
						// Only the base map is given the merged lists, under each of its own field
						// ids that carry this label.
						if (tracker == base) {
							Map<Integer, List<LabelValueBean>> choiceValues =
								(Map<Integer, List<LabelValueBean>>) tracker.get("commonChoiceValues");

							if (choiceValues == null) {
								tracker.put("commonChoiceValues", (choiceValues = new HashMap<Integer, List<LabelValueBean>>()));
							}

							choiceValues.put(labelId, fieldChoices);
						}
					}

				}
				// Cleared so the next label starts with no options.
				mergedChoice.clear();
			}

		}

		// keep truly common fields only
		for (Iterator<TrackerLayoutLabelDto> it = commonLayoutList.iterator(); it.hasNext();) {
			TrackerLayoutLabelDto field = it.next();
			// Fields are kept if their id belongs to any label common to all trackers.
			if (!commonFieldIds.contains(field.getId())) {
				it.remove();
			}
		}

		for (Iterator<TrackerLayoutLabelDto> it = commonDropDownLists.iterator(); it.hasNext();) {
			TrackerLayoutLabelDto field = it.next();
			if (!commonFieldIds.contains(field.getId())) {
				it.remove();
			}
		}

		for (Iterator<TrackerLayoutLabelDto> it = commonSummary.iterator(); it.hasNext();) {
			TrackerLayoutLabelDto field = it.next();
			if (!commonFieldIds.contains(field.getId())) {
				it.remove();
			}
		}

		if (commonHistory != null) {
			for (Iterator<LabelValueBean> it = commonHistory.iterator(); it.hasNext();) {
				LabelValueBean field = it.next();

				// A history entry whose label is common gets a value listing every tracker's
				// field, sorted and comma-joined, e.g. "12-7,15-9"; the others are removed.
				final Map<Integer, List<Integer>> fieldMap = fieldNames.get(field.getLabel());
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

		base.put("fieldMap", fieldNames);

		TrackerLayoutDto commonLayout = new TrackerLayoutDto();
		commonLayout.setFields(commonLayoutList);
		base.put("layout", commonLayout);

		// replace base choice vlaues with commonChoiceValues
		Object commonChoiceValues = base.get("commonChoiceValues");
		if (commonChoiceValues != null) {
			base.put("choiceValues", commonChoiceValues);
		}

		base.put("referenceTypeList", trackerManager.getReferenceTypes(user, locale, trackers.keySet(), true, EnumSet.allOf(TrackerManager.SpecialTrackerFilter.class), "tracker.type.Issue.plural").keySet());
		base.put("referenceFlagsList", TrackerItemFlagsOption.LIST);
		base.put("referenceFilterList", TrackerItemDetailsController.FILTER_LIST);
		// Statistics fields are appended after pruning so they are not removed, and before the two
		// leading columns are inserted.
		base.put("referenceStatFields", addReferenceStatisticFields(trackers.keySet(), commonLayoutList));

		// add project and key columns in front
		TrackerLayoutLabelDto projectLabel = new TrackerLayoutLabelDto(72);
		commonLayoutList.add(0, projectLabel);
		TrackerLayoutLabelDto keyLabel = new TrackerLayoutLabelDto(73);
		commonLayoutList.add(1, keyLabel);
	}

	/**
	 * Maps each trimmed field label to field id and the trackers that have it, then drops labels
	 * seen fewer times than there are trackers, e.g. "Priority" in two of three trackers is
	 * dropped.
	 */
	private Map<String, Map<Integer, List<Integer>>> getFieldMap(Map<Integer, Map<String, Object>> trackers) {
		Map<String, Map<Integer, List<Integer>>> fieldNames = new HashMap<String, Map<Integer, List<Integer>>>();

		for (Map.Entry<Integer, Map<String, Object>> tracker : trackers.entrySet()) {
			Integer tracker_id = tracker.getKey();
			final List<TrackerLayoutLabelDto> layoutList = (List<TrackerLayoutLabelDto>) tracker.getValue().get("layoutList");
			for (TrackerLayoutLabelDto field : layoutList) {
				Integer fieldId = field.getId();
				String name = field.getLabelWithoutBR().trim();

				Map<Integer, List<Integer>> fieldMap = fieldNames.get(name);
				if (fieldMap == null) {
					fieldNames.put(name, (fieldMap = new HashMap<Integer, List<Integer>>()));
				}

				List<Integer> trackerFieldList = fieldMap.get(fieldId);
				if (trackerFieldList == null) {
					fieldMap.put(fieldId, (trackerFieldList = new ArrayList<Integer>(trackers.size())));
				}

				trackerFieldList.add(tracker_id);
			}
		}

		for (Iterator<Map.Entry<String, Map<Integer, List<Integer>>>> fields = fieldNames.entrySet().iterator(); fields.hasNext();) {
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
	 * Cache of the per-tracker maps; setTrackerId and a page-4 reset set it to null so the next
	 * getTrackerMasks rebuilds it.
	 */
	private List<Map<String, Object>> trackerMasks = null;

	/**
	 * Returns the cache if present; otherwise builds the masks, replays each saved query into the
	 * selection maps, and gives trackers with no saved query default selections. It writes to
	 * dropDownSelection directly, so a page-4 reset must come first.
	 */
	public List<Map<String, Object>> getTrackerMasks() {
		if (trackerMasks != null) {
			if (isMerged()) {

				// return merged tracker only

				List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(1);
				result.add(trackerMasks.get(0));

				return result;
			}

			return trackerMasks;
		}

		trackerMasks = prepareMaskData(true);
		final List<Map<String, Object>> trackers = trackerMasks;
		final String[] any = new String[] { ANY_VALUE };

		if (report != null) {
			final EntityCache cache = EntityCache.getInstance(user);

			Map<Integer, Integer> roleMapping = null;
			if (new ReleaseId(report.getVersion()).compareTo(TrackerReportQuery.CB_6_2) < 0) {
				roleMapping = RoleDaoImpl.getInstance().getOldToNewRoleIdMap();
			}

			for (ReportQuery rq : report.getQueries()) {
				String tracker_id = ANY_VALUE;
				TreeSet<Integer> trackerIds = new TreeSet<Integer>();
				// Each saved tracker id is passed through the entity cache, and the tracker's id
				// is used when found.
				for (String trackerIdString : rq.getTrackerIds()) {
					 Integer _trackerId = Integer.valueOf(trackerIdString);
					 final TrackerDto tracker = cache.getTracker(_trackerId);
					 if (tracker != null) {
						 _trackerId = tracker.getId();
					 }
					 trackerIds.add(_trackerId);
				}

				Map<String, Object> tracker = null;
				// In merged mode every query restores into the base map; otherwise the query
				// belongs to its lowest tracker id.
				if (isMerged()) {
					tracker = trackers.get(0);
					tracker_id = (String) tracker.get("id");
				} else if (trackerIds.size() > 0) {
					tracker_id = trackerIds.first().toString();
					for (Iterator trackerIterator = trackers.iterator(); trackerIterator.hasNext();) {
						final Map<String, Object> trc = (Map<String, Object>) trackerIterator.next();
						final String tid = (String) trc.get("id");
						if (tracker_id.equals(tid)) {
							tracker = trc;
							break;
						}
					}
				}

				// A query whose tracker is no longer selected is skipped and its settings are
				// dropped.
				if (tracker == null) {

					// There can be old tracker filter queries in the report for trackers,
					// that are not anymore selected for the report!

					log.info("Tracker #" + tracker_id + " not (longer) selected for report '" + getReportName() + "': Ignoring (old) tracker item query");
					continue;
				}

				final String ex_where = StringUtils.trimToNull(rq.getExtraWhere());
				if (ex_where != null) {
					setExtraWhere(tracker_id, ex_where);
				}

				// Marks the map so the defaults loop at the end leaves it alone.
				tracker.put("restored", "true");
				TrackerLayoutDto layout = null;
				List<LabelValueBean> historyList = null;
				List<TrackerLayoutLabelDto> layoutList = null;
				List<TrackerLayoutLabelDto> summaryList = null;

				// In merged mode the field lists come from the base map.
				if (merged) {
					layout = (TrackerLayoutDto) trackers.get(0).get("layout");
					layoutList = (List<TrackerLayoutLabelDto>) trackers.get(0).get("layoutList");
					historyList = (List<LabelValueBean>) trackers.get(0).get("historyList");
					summaryList = (List<TrackerLayoutLabelDto>) trackers.get(0).get("summaryList");
				} else {
					layout = (TrackerLayoutDto) tracker.get("layout");
					layoutList = (List<TrackerLayoutLabelDto>) tracker.get("layoutList");
					historyList = (List<LabelValueBean>) tracker.get("historyList");
					summaryList = (List<TrackerLayoutLabelDto>) tracker.get("summaryList");
				}

				final List<TrackerLayoutLabelDto> selectedColumns = new ArrayList<TrackerLayoutLabelDto>();
				tracker.put("selectedColumns", selectedColumns);

				for (ReportColumn rc : rq.getSelectedColumns()) {
					// Saved label ids go through TrackerReportColumn.getFieldId; fields missing
					// from the layout are dropped.
					int label_id = TrackerReportColumn.getFieldId(Integer.parseInt(rc.getLabelId()));
					// Label 86 columns are matched by name to a reference type in
					// referenceStatFields, then to the synthetic field with that id in the layout
					// list.
					if (label_id == 86) {
						Map<Integer, String> referenceStatFields = (Map<Integer, String>) tracker.get("referenceStatFields");
						if (referenceStatFields != null) {
							for (Map.Entry<Integer, String> referenceStatField : referenceStatFields.entrySet()) {
								if (StringUtils.equals(rc.getName(), referenceStatField.getValue())) {
									for (TrackerLayoutLabelDto field : layoutList) {
										if (field.getId().equals(referenceStatField.getKey())) {
											selectedColumns.add(field);
											break;
										}
									}
									break;
								}
							}
						}
					} else {
						TrackerLayoutLabelDto fld = layout.getField(label_id);
						if (fld != null) {
							selectedColumns.add(fld);
						}
					}
				}

				final List<TrackerLayoutLabelDto> nonSelectedColumns = new ArrayList<TrackerLayoutLabelDto>();
				tracker.put("nonSelectedColumns", nonSelectedColumns);
				// Unselected columns keep the layout order.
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

				final List<TrackerLayoutLabelDto> summaryFields = new ArrayList<TrackerLayoutLabelDto>();
				tracker.put("summaryFields", summaryFields);
				if (rq.getSummaryColumns() != null) {
					for (ReportColumn rc : rq.getSummaryColumns()) {
						int label_id = TrackerReportColumn.getFieldId(Integer.parseInt(rc.getLabelId()));
						TrackerLayoutLabelDto fld = layout.getField(label_id);
						if (fld != null) {
							summaryFields.add(fld);
						}
					}
				}

				final List<TrackerLayoutLabelDto> nonSummaryFields = new ArrayList<TrackerLayoutLabelDto>();
				tracker.put("nonSummaryFields", nonSummaryFields);
				for (TrackerLayoutLabelDto fld : summaryList) {
					boolean found = false;
					for (TrackerLayoutLabelDto sfd : summaryFields) {
						// Summary fields are compared with IdentifiableDto.equals, whereas columns
						// are compared by id.
						if (IdentifiableDto.equals(fld, sfd)) {
							found = true;
							break;
						}

					}

					if (!found) {
						nonSummaryFields.add(fld);
					}
				}

				final List<LabelValueBean> historyFields = new ArrayList<LabelValueBean>();
				tracker.put("historyFields", historyFields);
				if (rq.getHistoryFields() != null) {
					for (ReportColumn rc : rq.getHistoryFields()) {
						if (rc.getInValues() != null) {
							// Tracker prefixes are remapped and the values sorted so that the
							// joined text matches a history value exactly, e.g. ["15-9","12-7"]
							// gives "12-7,15-9".
							final Set<String> trackerFields = new TreeSet<String>();
							for (Iterator<String> vit = rc.getInValues().iterator(); vit.hasNext();) {
								String val = vit.next();
								int sep = val.indexOf('-');
								if (sep != -1) {
									final TrackerDto cached = cache.getTracker(Integer.valueOf(val.substring(0, sep)));
									if (cached != null) {
										val = cached.getId().toString() + val.substring(sep);
									}
								}

								trackerFields.add(val);
							}

							String value = StringUtils.join(trackerFields, ',');
							for (LabelValueBean choice : historyList) {
								if (choice.getValue().equals(value)) {
									historyFields.add(choice);
									break;
								}
							}
						}
					}
				}

				final List<LabelValueBean> nonHistoryFields = new ArrayList<LabelValueBean>();
				tracker.put("nonHistoryFields", nonHistoryFields);
				for (LabelValueBean choice : historyList) {
					boolean found = false;
					for (LabelValueBean sld : historyFields) {
						// History choices are compared by label.
						if (choice.getLabel().equals(sld.getLabel())) {
							found = true;
							break;
						}

					}

					if (!found) {
						nonHistoryFields.add(choice);
					}
				}

				final List<TrackerLayoutLabelDto> orderByColumns = new ArrayList<TrackerLayoutLabelDto>();
				tracker.put("orderByColumns", orderByColumns);
				if (rq.getOrderByColumns() != null) {
					int idx = 0;
					// Only columns found in the layout consume an index, so the keys run "tid_0",
					// "tid_1", … with no gaps; ascend gets true only for "ASC".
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

				// at this point the order does not matter!
				tracker.put("nonOrderByColumns", layoutList);

				// The choice lists let saved dropdown values be matched to current options.
				Map<Integer, List<LabelValueBean>> choiceLists = (Map<Integer, List<LabelValueBean>>) tracker.get("choiceValues");

				int idx = 0;
				int refIdx = 0;
				for (ReportColumn rc : rq.getFilterColumns()) {
					int label_id = rc.getLabelId() == null ? -1 : TrackerReportColumn.getFieldId(Integer.parseInt(rc.getLabelId()));

					// Filters with these label ids are skipped here; none of them sets criteria or
					// selections in this loop.
					if (label_id == 5 ||
						label_id == 29 ||
						label_id == 6 ||
						label_id == 4 ||
						label_id == 75 ||
						label_id == 74 ||
						label_id == 32 ||
						label_id == 8 ||
						label_id == 9) {
						continue;
					} else if (label_id == 86) {
						final String key = tracker_id + "_" + refIdx;
						final List<String> values = rc.getInValues();

						setReferencesNot(key, rc.isNot());
						if (values != null && values.size() == 4) {
							setReferencesType(key, StringUtils.defaultString(values.get(0)) +
									"|" + StringUtils.defaultString(values.get(1)));
							setReferencesFlags(key, StringUtils.defaultIfEmpty(values.get(2), "0"));
							setReferencesFilter(key, StringUtils.defaultIfEmpty(values.get(3), "0"));
						}

						refIdx++;
						continue;
					}

					TrackerLayoutLabelDto field = layout.getField(label_id);
					if (field != null) {
						// Parent, choice, language and country filters are restored under
						// "tid_labelId" with their negation flag.
						if (TrackerItemFieldHandler.PARENT_LABEL_ID.equals(field.getId()) || field.isChoiceField() ||
								field.isLanguageField() || field.isCountryField()) {

							final String field_id = tracker_id + "_" + label_id;
							setNotSelection(field_id, rc.isNot());

							List<String> values = rc.getInValues();
							if (values != null && values.size() > 0) {
								if (TrackerItemFieldHandler.PARENT_LABEL_ID.equals(field.getId()) ||
										TrackerItemFieldHandler.fieldIsReference(field)) {

									// Parent and reference values become "typeId-id" lists; at the
									// first value holding ':' the loop stops and keeps what was
									// collected.
									final List<String> refs = new ArrayList<String>();
									for (String value : values) {
										if (StringUtils.contains(value, ':')) {
											break;  // old style values
										}

										filterValue2Reference(field.getId(), value, refs, roleMapping);
									}

									setDynChoiceValue(field_id, StringUtils.join(refs, ','));
								} else if (field.isLanguageField() || field.isCountryField()) {
									// Language and country filters restore only the first value.
									setDynChoiceValue(field_id, values.get(0));
								} else {
									final List<LabelValueBean> choiceValues = (choiceLists != null) ? choiceLists.get(field.getId()) : null;
									final List<String> choices = new ArrayList<String>(values.size());
									for (String value : values) {
										if ((value = StringUtils.trimToNull(value)) != null) {
											StringTokenizer csv = new StringTokenizer(value, ",");
											while (csv.hasMoreTokens()) {
												if ((value = StringUtils.trimToNull(csv.nextToken())) != null) {
													String choice = null;

													// Each comma token is matched against the current
													// options; a merged token like "12-7-3_15-9-4" is
													// tried part by part until one part matches.
													if (value.indexOf('_') > 0) {
														final StringTokenizer parser = new StringTokenizer(value, "_");
														while (parser.hasMoreTokens() && choice == null) {
															choice = findChoiceValue(cache, choiceValues, parser.nextToken());
														}
													} else {
														choice = findChoiceValue(cache, choiceValues, value);
													}

													if (choice != null) {
														choices.add(choice);
													}
												}
											}
										}
									}

									// Nothing is stored when no value matched, so the defaults
									// loop below sets Any.
									if (choices.size() > 0) {
										dropDownSelection.put(field_id, choices.toArray(new String[choices.size()]));
									}
								}
							}
						} else if (field.isUserDefined() || label_id == 0 ||
								label_id == 3 ||
								label_id == 80 ||
								label_id == 10 ||
								label_id == 11) {

							final String key = tracker_id + "_" + idx;

							setCriteriaField(key, rc.getLabelId());
							setCriteriaNot(key, rc.isNot());

							final List<String> values = rc.getInValues();
							if (values != null && values.size() >= 2) {
								String cmpOp = values.get(0);
								String valStr = values.get(1);
								if (StringUtils.isNotBlank(cmpOp) && StringUtils.isNotBlank(valStr)) {
									// An operator starting with 'i' is an IN list: each item is
									// decoded and they are joined with ", ", e.g. "1.5,2" on a
									// decimal field becomes "1.50, 2.00" in a US locale.
									if (cmpOp.charAt(0) == 'i') {
										// IN
										final StringBuilder decoded = new StringBuilder(valStr.length() + 8);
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

									// "not like" is restored as negated "like"
									if ("not like".equalsIgnoreCase(cmpOp)) {
										cmpOp = "like";
										setCriteriaNot(key, Boolean.TRUE);
									}
								}
								// A blank operator or value removes the key from its map instead
								// of storing it.
								setCriteriaCmpOp(key, cmpOp);
								setCriteriaValue(key, valStr);
							}

							idx++;
						}
					}
				}
				// The next free indexes, so new criteria added on the page do not overwrite
				// restored ones.
				tracker.put("nextCustomCriterion", idx);
				tracker.put("nextReferenceCriterion", refIdx);

				choiceLists = (Map<Integer, List<LabelValueBean>>) tracker.get("choiceValues");

				// Every choice field without a restored selection defaults to Any.
				for (Integer label_id : choiceLists.keySet()) {
					String lb = tracker_id + "_" + label_id;
					if (dropDownSelection.get(lb) == null) {
						dropDownSelection.put(tracker_id + "_" + label_id, any);
					}
				}
			}
		}

		// Trackers with no saved query start with Any on label 32 and on every choice field, every
		// layout column selected, and empty history and summary selections.
		for (Map<String, Object> tracker : trackers) {
			if (tracker.get("restored") == null) {
				int tracker_id = Integer.parseInt((String) tracker.get("id"));
				dropDownSelection.put(tracker_id + "_" + 32, any);

				Map<Integer, List<LabelValueBean>> choiceValues = (Map<Integer, List<LabelValueBean>>) tracker.get("choiceValues");
				if (choiceValues == null) {
					log.warn("Tracker (id: " + tracker_id + ") has no choiceValues");
				} else {
					for (Integer label_id : choiceValues.keySet()) {
						dropDownSelection.put(tracker_id + "_" + label_id, any);
					}
				}

				tracker.put("selectedColumns", tracker.get("layoutList"));
				tracker.put("nonHistoryFields", tracker.get("historyList"));
				tracker.put("historyFields", Collections.EMPTY_LIST);
				tracker.put("nonSummaryFields", tracker.get("summaryList"));
				tracker.put("summaryFields", Collections.EMPTY_LIST);
				tracker.put("nonOrderByColumns", tracker.get("layoutList"));
				tracker.put("nextCustomCriterion", 0);
				tracker.put("nextReferenceCriterion", 0);
			}
		}

		// Merged mode returns a one-element list holding the base map; the other maps stay in the
		// cache.
		if (isMerged()) {
			final List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(1);
			result.add(trackers.get(0));

			return result;
		}

		return trackers;
	}

	/**
	 * Dates become the DateChoice label when the value names one, or else the user's date-time
	 * format; doubles get two decimals; other types, and values that fail to decode, are returned
	 * unchanged.
	 */
	protected String decodeValue(TrackerLayoutLabelDto field, String value) {
		try {
			Object decoded = TrackerLayoutLabelDto.decodeString(user, value, field.getInputType());
			if (decoded instanceof Date) {
				DateChoice choice = DateChoice.findDefinition(value);
				if (choice != null) {
					value = choice.getLabel();
				} else {
					value = user.getDateTimeFormat().format((Date) decoded);
				}
			} else if (decoded instanceof Double) {
				value = decimalFormat.format(decoded);
			}
		} catch (Exception e) {
			// keep value as is
		}
		return value;
	}

	/**
	 * After remapping the value's tracker prefix through the cache, returns the whole option value
	 * that equals the value or has it as one '_'-separated part; returns null when nothing matches
	 * or the inputs are empty or blank.
	 */
	protected String findChoiceValue(EntityCache cache, List<LabelValueBean> choiceValues, String value) {
		if (choiceValues != null && choiceValues.size() > 0 && StringUtils.isNotBlank(value)) {
			int sep = value.indexOf('-');
			if (sep != -1) {
				try {
					final TrackerDto tracker = cache.getTracker(Integer.valueOf(value.substring(0, sep)));
					if (tracker != null) {
						value = tracker.getId().toString() + value.substring(sep);
					}
				} catch (Throwable ex) {
					log.warn("Invalid choice value: " + value, ex);
				}
			}
			for (LabelValueBean choice : choiceValues) {
				if (choice.getValue().indexOf('_') > 0) {
					if (ArrayUtils.contains(StringUtils.split(choice.getValue(), '_'), value)) {
						return choice.getValue();
					}
				} else if (value.equals(choice.getValue())) {
					return choice.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Builds the masks if needed and compares the String ids; in merged mode only the base tracker
	 * can be found.
	 */
	public Map<String, Object> getTracker(String tracker_id) {
		final List<Map<String, Object>> trackers = getTrackerMasks();

		for (Map<String, Object> tracker : trackers) {
			String tid = (String) tracker.get("id");
			if (tracker_id.equals(tid)) {
				return tracker;
			}
		}

		return null;
	}

	public Map<String, Object> getMergedTracker() {
		if (isMerged()) {
			return getTrackerMasks().get(0);
		}

		return null;
	}

	/**
	 * The column, history, summary and order-by setters store nothing until a page-4 reset has
	 * created their maps.
	 */
	public void setNonSelectedColumnIds(String key, String[] v) {
		if (nonSelectedColumnIds != null && key != null) {
			nonSelectedColumnIds.put(key, v);
		}
	}

	public String[] getNonSelectedColumnIds(String key) {
		return (nonSelectedColumnIds != null) ? nonSelectedColumnIds.get(key) : null;
	}

	public String[] getSelectedColumnIds(String tracker_id) {
		return (selectedColumnIds != null) ? selectedColumnIds.get(tracker_id) : null;
	}

	public void setSelectedColumnIds(String key, String[] v) {
		if (selectedColumnIds != null && key != null) {
			selectedColumnIds.put(key, v);
		}
	}

	public void setNonSelectedHistoryFields(String tracker_id, String[] v) {
		if (nonSelectedHistoryFields != null && tracker_id != null) {
			nonSelectedHistoryFields.put(tracker_id, v);
		}
	}

	public String[] getNonSelectedHistoryFields(String tracker_id) {
		return (nonSelectedHistoryFields != null) ? nonSelectedHistoryFields.get(tracker_id) : null;
	}

	public String[] getSelectedHistoryFields(String tracker_id) {
		return (selectedHistoryFields != null) ? selectedHistoryFields.get(tracker_id) : null;
	}

	public void setSelectedHistoryFields(String tracker_id, String[] v) {
		if (selectedHistoryFields != null && tracker_id != null) {
			selectedHistoryFields.put(tracker_id, v);
		}
	}

	public void setNonSelectedSummaryFields(String tracker_id, String[] v) {
		if (nonSelectedSummaryFields != null && tracker_id != null) {
			nonSelectedSummaryFields.put(tracker_id, v);
		}
	}

	public String[] getNonSelectedSummaryFields(String tracker_id) {
		return (nonSelectedSummaryFields != null) ? nonSelectedSummaryFields.get(tracker_id) : null;
	}

	public String[] getSelectedSummaryFields(String tracker_id) {
		return (selectedSummaryFields != null) ? selectedSummaryFields.get(tracker_id) : null;
	}

	public void setSelectedSummaryFields(String tracker_id, String[] v) {
		if (selectedSummaryFields != null && tracker_id != null) {
			selectedSummaryFields.put(tracker_id, v);
		}
	}

	public void setNonOrderByColumnIds(String tracker_id, String[] v) {
		if (nonOrderByColumnIds != null && tracker_id != null) {
			nonOrderByColumnIds.put(tracker_id, v);
		}
	}

	public String[] getNonOrderByColumnIds(String tracker_id) {
		return (nonOrderByColumnIds != null) ? nonOrderByColumnIds.get(tracker_id) : null;
	}

	/**
	 * Keys are "trackerId_index" and values are the saved or submitted label ids.
	 */
	public void setOrderByColumnIds(String key, String v) {
		if (orderByColumnIds != null && key != null) {
			orderByColumnIds.put(key, v);
		}
	}

	public String getOrderByColumnIds(String idx) {
		return (orderByColumnIds != null) ? orderByColumnIds.get(idx) : null;
	}

	/**
	 * Keys are "trackerId_labelId"; nothing is stored until a page-4 reset creates the map.
	 */
	public void setNotSelection(String key, Boolean value) {
		if (notSelection != null && key != null) {
			notSelection.put(key, value);
		}
	}

	public Boolean getNotSelection(String key) {
		return (notSelection != null) ? notSelection.get(key) : null;
	}

	public void setAscend(String tracker_id, Boolean v) {
		if (ascend != null && tracker_id != null) {
			ascend.put(tracker_id, v);
		}
	}

	public Boolean getAscend(String tracker_id) {
		return (ascend != null) ? ascend.get(tracker_id) : null;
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
	 * Blank ids are ignored, so this setter cannot clear dir_id; reset clears the field directly.
	 */
	public void setDir_id(String did) {
		if ((did = StringUtils.trimToNull(did)) != null) {
			dir_id = did;
		}
	}

	public String getDoc_id() {
		return doc_id;
	}

	public void setDoc_id(String did) {
		doc_id = did;
	}

	public boolean isNegateAssignedTo() {
		return negateAssignedTo;
	}

	public void setNegateAssignedTo(boolean v) {
		this.negateAssignedTo = v;
	}

	public boolean isNegateSubmittedBy() {
		return negateSubmittedBy;
	}

	public void setNegateSubmittedBy(boolean v) {
		this.negateSubmittedBy = v;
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
		this.merged = v;
	}

	public boolean isMerged() {
		return merged;
	}

	public void setCMDB(boolean v) {
		this.cmdb = v;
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
	 * Looks up the selected project ids, which are kept as string keys.
	 */
	public List<ProjectDto> getSelectedProjectList() {
		return projectDao.findById(selectedProjects.keySet());
	}

	/**
	 * Returns "true" or "false" as text, "false" for unknown keys.
	 */
	public String getSelectedProjectId(String key) {
		Boolean v = (selectedProjects != null) ? selectedProjects.get(key) : null;
		return (v != null) ? v.toString() : Boolean.FALSE.toString();
	}

	/**
	 * Boolean.valueOf ignores case, so "TRUE" selects; any other text, null included, deselects.
	 */
	public void setSelectedProjectId(String key, String v) {
		boolean b = Boolean.valueOf(v).booleanValue();
		if (b) {
			selectedProjects.put(key, Boolean.TRUE);
		} else {
			selectedProjects.remove(key);
		}
	}

	public ReferenceHandlerSupport getReferenceHandlerSupport() {
		return referenceHandlerSupport;
	}

	@Override
	public String toString() {
		// Includes every field by reflection, the cached masks and maps among them.
		return ReflectionToStringBuilder.toString(this);
	}

	public UserDto getUser() {
		return user;
	}

	public Locale getLocale() {
		return locale;
	}

	public NumberFormat getIntegerFormat() {
		return integerFormat;
	}

	public NumberFormat getDecimalFormat() {
		return decimalFormat;
	}
}
