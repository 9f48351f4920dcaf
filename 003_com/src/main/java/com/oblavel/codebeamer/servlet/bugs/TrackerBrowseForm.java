package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.struts.UploadFileForm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.LabelValueBean;

/**
 * Form base for tracker filters
 */
public class TrackerBrowseForm extends UploadFileForm {

	/**
	 * Logger class
	 */
	private static final Logger log = Logger.getLogger(TrackerBrowseForm.class);

	// Data access and manager objects
	protected static final TrackerDao trackerDao = TrackerDaoImpl.getInstance();
	protected static final TrackerManager trackerManager = TrackerManager.getInstance();

	/** Session key of the advanced view flag */
	public static final String ADVANCED_VIEW_KEY = "TrackerBrowseForm.advancedView";

	/** Special Id for unset value */
	public static final String UNSET_VALUE = "NULL";
	/** Display label for unset value */
	public static final String UNSET_LABEL = "--";

	/** Special Id for any value */
	public static final String ANY_VALUE = "";
	/** Display label for any value */
	public static final String ANY_LABEL = "Any";

	/** Request parameter asking to remember the referrer page */
	public static final String REQUEST_PARAMETER_COME_BACK = "comeBack";

	/** Display label for the option of statuses which are not closed */
	protected static final String NOT_CLOSED = "Not Closed";

	/** Consider this case as no selection for lists */
	protected String anyValue = ANY_VALUE;

	protected String anyLabel = ANY_LABEL;

	protected boolean insertAnyField = true;

	protected UserDto user = null;

	protected TrackerDto tracker = null;

	protected TrackerLayoutDto layout = null;
	protected ReferenceHandlerSupport referenceHandlerSupport = new ReferenceHandlerSupport();
	/**
	 * Lazily loaded cache of each field's options keyed by option key. It is cleared on reset and
	 * when the tracker changes.
	 */
	private Map<Integer/* field id */, Map<Object, TrackerChoiceOptionDto>/* options */> choiceValueMap;

	private Map<String/* field id */, String[]/* selected values */> choiceFieldValues = null;

	private String filter = null;

	private int defaultSortedColumn = -1;

	private boolean advancedView;

	private String[] clipboard_task_id = null;

	private String referrerUrl = null;

	/**
	 * Reference fields that have no selection default to the same "any" value the option lists
	 * use.
	 */
	public TrackerBrowseForm() {
		referenceHandlerSupport.setReferencesDefaultValue(anyValue);
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		super.reset(mapping, request);

		user = (UserDto) request.getUserPrincipal();
		choiceValueMap = null;

		// get the advanced view state from the session
		final HttpSession session = request.getSession();
		// The advanced view defaults to on for a new session. An explicit advancedView parameter
		// then overrides it and is stored for later requests.
		if (session.getAttribute(ADVANCED_VIEW_KEY) == null) {
			session.setAttribute(ADVANCED_VIEW_KEY, Boolean.TRUE.toString());
		}
		if (request.getParameter("advancedView") != null) {
			Boolean newValue = Boolean.valueOf(request.getParameter("advancedView"));
			session.setAttribute(ADVANCED_VIEW_KEY, newValue.toString());
		}
		this.advancedView = Boolean.valueOf(session.getAttribute(ADVANCED_VIEW_KEY).toString());

		// A missing or non-positive tracker_id leaves the current tracker in place.
		final int tracker_id = NumberUtils.toInt(request.getParameter("tracker_id"), -1);
		if (tracker_id > 0) {
			this.setTracker_id(Integer.toString(tracker_id));
		}
		// note the referrer
		if (StringUtils.isBlank(getReferrerUrl())) {
			if ("true".equalsIgnoreCase(request.getParameter(REQUEST_PARAMETER_COME_BACK))) {
				final String referrer = request.getHeader("Referer");
				log.debug("Referrer <" + referrer + ">");
				this.setReferrerUrl(referrer);
			}
		}
		referenceHandlerSupport.processRequest(request);
	}

	/**
	 * Zero initial filters
	 */
	protected void resetValues() {
		defaultSortedColumn = -1;
		layout = null;
		choiceValueMap = null;
		choiceFieldValues = null;
		clipboard_task_id = null;
		referrerUrl = null;
	}

	public String getTracker_id() {
		return tracker == null ? null : tracker.getId().toString();
	}

	public void setTracker_id(final String id) {
		// Filter state is cleared only when the tracker actually changes. The layout is always
		// reloaded, because the user may differ.
		if (NamedDto.compareString(id, getTracker_id()) != 0) {
			resetValues();
		}
		layout = null;
		// A non-numeric id throws NumberFormatException here.
		tracker = trackerManager.findById(user, new Integer(id));
	}

	public TrackerDto getTracker() {
		return tracker;
	}

	/**
	 * Get the filter pattern for trackers
	 */
	public String getTrackerFilter() {
		return filter;
	}

	public void setTrackerFilter(final String f) {
		filter = StringUtils.trimToNull(f);
		// "*" is treated the same as no filter.
		if (filter != null && filter.equals("*")) {
			filter = null;
		}
	}

	public List<LabelValueBean> getTrackerList() {
		return createTrackerList();
	}

	protected List<LabelValueBean> createTrackerList() {
		ProjectDto project = tracker != null ? tracker.getProject() : null;
		// With no tracker, trackers are listed for a null project and for the non-category kind.
		boolean cmdb = tracker != null ? tracker.isCategory() : false;
		List<TrackerDto> trackers = trackerManager.findByProject(getUser(), project, cmdb);
		List<LabelValueBean> list = new ArrayList<LabelValueBean>(trackers.size());
		for (TrackerDto trc : trackers) {
			list.add(new LabelValueBean(trc.getName(), trc.getId().toString()));
		}
		return list;
	}

	/**
	 * Override me to reduce list of fields in the masks only to visible fields
	 */
	protected Boolean getFieldVisibility() {
		return Boolean.TRUE;
	}

	public TrackerLayoutDto getLayout() {
		// The layout is loaded once and cached until resetValues or setTracker_id clears it. With
		// no tracker, an empty placeholder layout is cached.
		if (layout == null) {
			if (tracker != null) {
				layout = trackerManager.findTrackerLayoutByTrackerAndStatus(user, tracker.getId(),
						null/* unspecified status */, getFieldVisibility());
			} else {
				layout = new TrackerLayoutDto(new TrackerDto(), Collections.<TrackerLayoutLabelDto> emptyList());
			}
		}
		return layout;
	}

	public List<TrackerLayoutLabelDto> getLayoutList() {
		return getLayout().getFields();
	}

	public Map<Integer, TrackerLayoutLabelDto> getLayoutField() {
		return getLayout().getMapTable();
	}

	public List<LabelValueBean> getBooleanOptions() {
		// Options appear in this order: "Any" (if enabled), unset, true, false.
		List<LabelValueBean> result = new ArrayList<LabelValueBean>(4);
		if (insertAnyField) {
			result.add(new LabelValueBean(anyLabel, anyValue));
		}
		result.add(new LabelValueBean(UNSET_LABEL, UNSET_VALUE));
		result.add(new LabelValueBean(Boolean.TRUE.toString(), Boolean.TRUE.toString()));
		result.add(new LabelValueBean(Boolean.FALSE.toString(), Boolean.FALSE.toString()));
		return result;
	}

	protected final Map<Integer, Map<Object, TrackerChoiceOptionDto>> getChoiceValueMap() {
		if (choiceValueMap == null) {
			choiceValueMap = trackerManager.getTrackerChoiceOptions(this.tracker);
		}
		return choiceValueMap;
	}

	/**
	 * Get the list of choice options for the specific field
	 *
	 * @param labelId -
	 *            string encoded id of the layout field
	 * @return list of choice options
	 */
	public List<LabelValueBean> getChoiceOptions(final String labelId) {
		final Integer fieldId = Integer.valueOf(labelId);
		final List<LabelValueBean> list = new ArrayList<LabelValueBean>();
		if (insertAnyField) {
			list.add(new LabelValueBean(anyLabel, anyValue));
		}
		// The priority field never offers an unset option.
		if (!TrackerItemFieldHandler.PRIORITY_LABEL_ID.equals(fieldId)) {
			list.add(new LabelValueBean(UNSET_LABEL, UNSET_VALUE));
		}
		// add special predefined option
		if (insertAnyField && TrackerItemFieldHandler.STATUS_LABEL_ID.equals(fieldId)) {
			// -6 is the special value for the "Not Closed" status option. The same value is used
			// as the status default in getChoiceFieldValues.
			list.add(new LabelValueBean(NOT_CLOSED, Integer.toString(-6)));
		}
		if (fieldId != null) {
			final Map<Object, TrackerChoiceOptionDto> labelChoices = getChoiceValueMap().get(fieldId);
			if (labelChoices != null) {
				final String[] currentValues = getChoiceFieldValues(labelId);
				for (final Map.Entry<Object, TrackerChoiceOptionDto> entry : labelChoices.entrySet()) {
					// Only Integer keys are listed. Entries with other keys are left out.
					if (entry.getKey() instanceof Integer) {// not the predefined option
						// A hidden option is still listed when it is currently selected, so an
						// existing selection is not silently lost. The match is by option id.
						if (Boolean.TRUE.equals(entry.getValue().isVisible())
								|| ArrayUtils.contains(currentValues, entry.getValue().getId().toString())) {
							list.add(new LabelValueBean(entry.getValue().getName(), entry.getValue().getId().toString()));
						}
					}
				}
			}
		}
		return list;
	}

	public String[] getChoiceFieldValues(final String fieldId) {
		String[] values = null;
		if (choiceFieldValues != null && fieldId != null) {
			values = choiceFieldValues.get(fieldId);
		}
		// default status selection: "not closed", unless a tracker filter is set
		if (values == null && TrackerItemFieldHandler.STATUS_LABEL_ID.toString().equals(fieldId)) {
			 // When no status is selected, the default is "Not Closed" without a tracker filter
			 // and an empty string (any) with one.
			 values = new String[] {(filter == null ? Integer.toString(-6) : "")};
		}
		return values;
	}

	public void setChoiceFieldValues(final String fieldId, final String[] values) {
		if (fieldId != null) {
			if (choiceFieldValues == null) {
				choiceFieldValues = new HashMap<String, String[]>();
			}
			if (values != null && values.length > 0) {
				// The array is copied, so later changes by the caller do not alter the stored
				// selection. A null or empty array removes the entry.
				choiceFieldValues.put(fieldId, values.clone());
			} else if (choiceFieldValues != null) {
				choiceFieldValues.remove(fieldId);
			}
		}
	}

	protected void setInitValues(final HttpServletRequest request) {
		// OVERRIDE if needed
	}

	public int getDefaultSortedColumn() {
		return defaultSortedColumn;
	}

	public void setDefaultSortedColumn(int defaultSortedColumn) {
		this.defaultSortedColumn = defaultSortedColumn;
	}

	public String[] getClipboard_task_id() {
		return clipboard_task_id;
	}

	public void setClipboard_task_id(final String[] clipboard_task_id) {
		this.clipboard_task_id = clipboard_task_id;
	}

	public UserDto getUser() {
		return user;
	}

	/**
	 * Is the advanced view of the filter screen switched on?
	 *
	 * @return true | false
	 */
	public boolean isAdvancedView() {
		return advancedView;
	}

	public void setAdvancedView(boolean advancedView) {
		this.advancedView = advancedView;
	}

	/**
	 * Register the last url for the filter screen
	 */
	public void setReferrerUrl(String referrerUrl) {
		this.referrerUrl = StringUtils.trimToNull(referrerUrl);
	}

	public String getReferrerUrl() {
		return referrerUrl;
	}

	public String getAnyValue() {
		return anyValue;
	}

	public ReferenceHandlerSupport getReferenceHandlerSupport() {
		return referenceHandlerSupport;
	}

	/**
	 * Provides new field name to be used for the reference handler support
	 *
	 * @return field name pattern
	 */
	public String getReferenceFieldName(TrackerLayoutLabelDto field) {
		// This and the two methods below require a current tracker, and throw NullPointerException
		// when none is set.
		return referenceHandlerSupport.getPropertyName(getTracker().getId(), field);
	}

	/**
	 * Returns the reference field value from the reference handler support
	 */
	public String getReferenceFieldIds(Integer fieldId) {
		return referenceHandlerSupport.getCurrentValue(getTracker().getId(), fieldId);
	}

	/**
	 * Sets reference field value to the reference handler support
	 */
	public void setReferenceFieldIds(Integer fieldId, String ids) {
		referenceHandlerSupport.setCurrentValue(getTracker().getId(), fieldId, ids);
	}

}
