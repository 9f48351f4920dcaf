package com.oblavel.codebeamer.servlet.view;

import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.utils.DateChoice;
import com.oblavel.codebeamer.utils.FancyDate;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.util.LabelValueBean;

/**
 * Form for creating and editing a tracker view.
 */
public class TrackerViewForm extends ActionForm {
	/** The Log. */
	private static final Logger log = Logger.getLogger(TrackerViewForm.class);

	public static final int TOTAL_CRITERIA = 10;
	public static final int TOTAL_ORDER_BY = 3;

	private String referrer;
	private String viewId;
	private String tracker_id;
	private String viewName; // name for the view

	private boolean publicView; // if true, it's a public view
	private boolean inheritedView; // if true, it's an inherited view
	private String defaultSort[]; // column for defaults sort (Note: it's String, not int)
	private String defaultOrder[]; // default order
	private String layout; // the name of a default layout

	private String nonSelectedColumnIds[]; // remained (unselected) columns -- needed for columns
	private List<LabelValueBean> nonSelectedColumns; // ext for non selected columns (remained)
	private String selectedColumnIds[]; // selected columns -- needed for columns
	private List<LabelValueBean> selectedColumns; // ext for selected columns

	private String criteriaLabel[]; // field id of each criterion
	private boolean criteriaNot[]; // not
	private String criteriaCondition[]; // criteria condition
	private String criteriaValue[]; // criteria value

	private Map<Integer, String[]> criteriaChoiceValues;
	private Map<Integer, String> notCriteriaChoiceValues;

	private String criteriaOption; // just for pass-through

	// ---- to display page
	private List<LabelValueBean> simpleFields;
	private List<TrackerLayoutLabelDto> choiceFields;
	private List<TrackerLayoutLabelDto> referenceFields;

	private Map<Integer, List<LabelValueBean>> choiceValues;

	private List<LabelValueBean> layoutColumns; // columns names

	private Map<String, String> fieldTypes; // field types

	private List<LabelValueBean> views; // name + id for every view
	private String selectedView; // id of the selected view

	private List<TrackerLayoutLabelDto> trackerLayoutFields;

	private ReferenceHandlerSupport referenceHandlerSupport = new ReferenceHandlerSupport();

	/**
	 * Creates TrackerViewForm instance
	 */
	public TrackerViewForm() {
		// References with no value default to the empty string rather than null.
		referenceHandlerSupport.setReferencesDefaultValue("");
	}

	/* (non-Javadoc)
	 * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		super.reset(mapping, request);

		// tracker_id and view_id are overwritten only when the request carries them, so a request
		// without them keeps the earlier values.
		if (request.getParameter("tracker_id") != null) {
			tracker_id = request.getParameter("tracker_id");
		}

		if (request.getParameter("view_id") != null) {
			viewId = request.getParameter("view_id");
		}

		viewName = "";
		// Every other field below is also reset on each request, so values posted in a previous
		// request do not leak into this one.
		publicView = false; // checkbox is special: you will not get this parameter in request if it's not set
		inheritedView = false;
		// The arrays are sized here because the indexed setters write into them directly and never
		// allocate.
		defaultSort = new String[TOTAL_ORDER_BY];
		defaultOrder = new String[TOTAL_ORDER_BY];

		nonSelectedColumnIds = new String[0];
		selectedColumnIds = new String[0];

		criteriaLabel = new String[TOTAL_CRITERIA];
		criteriaNot = new boolean[TOTAL_CRITERIA];
		criteriaCondition = new String[TOTAL_CRITERIA];
		criteriaValue = new String[TOTAL_CRITERIA];

		criteriaChoiceValues = new HashMap<Integer, String[]>();
		notCriteriaChoiceValues = new HashMap<Integer, String>();

		// prepareViews reads tracker_id, so it must run after tracker_id has been taken from the
		// request above.
		views = prepareViews(request);
		referenceHandlerSupport.processRequest(request);
	}

	/**
	 * Builds the view drop-down: the built-in views first, then a "-" separator and the user's own
	 * views for this tracker. With no tracker id the list is empty and selectedView is left
	 * unchanged.
	 */
	private List<LabelValueBean> prepareViews(HttpServletRequest request) {
		UserDto user = (UserDto) request.getUserPrincipal();
		Integer entityId = getTrackerId();

		List<LabelValueBean> list = new ArrayList<LabelValueBean>();
		if (entityId != null) {
			list.add(new LabelValueBean("Open", TrackerViewManager.ATV_OPEN.toString()));
            list.add(new LabelValueBean("All Items", TrackerViewManager.ATV_ALL_ITEMS.toString()));
            list.add(new LabelValueBean("Assigned to me", TrackerViewManager.ATV_ASSIGNED_TO_ME.toString()));
            list.add(new LabelValueBean("Submitted by me", TrackerViewManager.ATV_SUBMITTED_BY_ME.toString()));
            list.add(new LabelValueBean("Updated recently", TrackerViewManager.ATV_UPDATED_RECENTLY.toString()));
            list.add(new LabelValueBean("Resolved recently", TrackerViewManager.ATV_RESOLVED_RECENTLY.toString()));
            list.add(new LabelValueBean("Most important", TrackerViewManager.ATV_MOST_IMPORTANT.toString()));
            list.add(new LabelValueBean("All top-level items", TrackerViewManager.ATV_ALL_TOPLEVEL_ITEMS.toString()));
            list.add(new LabelValueBean("Open top-level items", TrackerViewManager.ATV_OPEN_TOPLEVEL_ITEMS.toString()));

            List<TrackerViewDto> viewList = TrackerViewManager.getInstance().findByTracker(user, entityId);
			if (!viewList.isEmpty()) {
				// The separator's value is "-", not a view id, so code that reads the chosen value
				// must not treat it as a number.
				list.add(new LabelValueBean("------------------", "-"));
				for (TrackerViewDto view : viewList) {
					list.add(new LabelValueBean(view.getName(), view.getId().toString()));
				}
			}

			ActionData actionData = new ActionData(request);
			// Marks the view the manager reports as currently selected for this user and tracker.
			selectedView = TrackerViewManager.getInstance().findSelected(user, entityId, actionData).getId().toString();
		}
		return list;
	}

	/* (non-Javadoc)
	 * @see org.apache.struts.action.ActionForm#validate(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		UserDto user = (UserDto) request.getUserPrincipal();
		ActionErrors errors = super.validate(mapping, request);

		// Any method name containing "delete", in any case, skips all checks. The result may then
		// still be null.
		String method = request.getParameter("method");
		// no need for validation if we are deleting it
		if (method != null && method.toUpperCase().indexOf("DELETE") != -1) {
			return errors;
		}

		if (errors == null) {
			errors = new ActionErrors();
		}

		if (StringUtils.isBlank(getViewName())) {
			errors.add("viewName", new ActionMessage("Please specify the view name.", false));
		} else if (StringUtils.isBlank(viewId)) {
			TrackerViewDto view = TrackerViewManager.getInstance().findByTrackerAndName(user, getTrackerId(), getViewName());
			if ( view != null && IdentifiableDto.compareInteger(getTrackerId(), view.getEntityId()) == 0
			     && IdentifiableDto.equals(isPublicView() ? null : user, view.getUser())) {
				errors.add("viewName", new ActionMessage("The '" + getViewName() + "' Tracker View already defined. Please specify another name.", false));
			}
		}

		if (ArrayUtils.isEmpty(getSelectedColumnIds())) {
			errors.add("selectedColumnIds", new ActionMessage("Please select at least one column for layout.", false));
		}

		// Criteria are looked up against this tracker's layout. A label that matches no field is
		// skipped without an error.
		TrackerLayoutDto trackerLayout = TrackerManager.getInstance().findTrackerLayoutByTracker(user, getTrackerId(), Boolean.TRUE);
		for (int i = 0; i < TOTAL_CRITERIA; i++) {
			String idx = Integer.toString(i);
			String critLabel = getCriteriaLabel(idx);
			String critCond = getCriteriaCondition(idx);
			String critValue = getCriteriaValue(idx);
			// A criterion row is used only if its field label is set. Rows with a blank label are
			// ignored, even if a condition or value was posted.
			if (!StringUtils.isBlank(critLabel)) {
				// critLabel will be a number of a column	
				TrackerLayoutLabelDto field = trackerLayout.getField(critLabel);

				// no field with such ID
				if (field == null) {
					if (log.isDebugEnabled()) {
						log.debug("Cannot find tracker field by id: " + critLabel);
					}
					continue;
				}

				if (StringUtils.isBlank(critCond)) {
					errors.add("criteriaValue" + idx, new ActionMessage("Advanced Criteria for '" + field.getLabelWithoutBR() + "': Condition is missing", false));
				} else {
					char cond = critCond.charAt(0);
					// Condition 'u' needs no value, so its value is not checked. Every other
					// condition needs a non-blank value.
					if (cond != 'u') {
						if (StringUtils.isBlank(critValue)) {
							errors.add("criteriaValue" + idx, new ActionMessage("Advanced Criteria for '" + field.getLabelWithoutBR() + "': Value is missing.", false));
						} else {
							// 'i' conditions take a comma separated list of values
							if (cond == 'i') {
								// Each comma-separated token is trimmed and checked on its own.
								// Empty tokens are dropped, so "1,,2" is checked as "1" and "2".
								StringTokenizer parser = new StringTokenizer(critValue, ",");
								while (parser.hasMoreTokens()) {
									String token = parser.nextToken().trim();
									validateFieldValue(user, field, idx, token, errors);
								}
							} else {
								validateFieldValue(user, field, idx, critValue, errors);
							}
						}
					}
				}
			}
		}
		return errors;
	}

	/**
	 * Checks one value against the field's input type: 1 integer, 2 decimal, 3 date. Any other
	 * type is accepted as is. A failure adds an error under "criteriaValue" plus the row index.
	 */
	protected void validateFieldValue(UserDto user, TrackerLayoutLabelDto field, String idx, String value, ActionErrors errors) {
		Locale locale = Locale.US;
		switch (field.getInputType()) {
			case 1: // integer
				try {
					// Integer.parseInt rejects "1.5" and values outside the int range.
					Integer.parseInt(value);
				} catch (NumberFormatException ex) {
					errors.add("criteriaValue" + idx, new ActionMessage("Advanced Criteria for '" + field.getLabelWithoutBR() + "': Value is not an Integer.", false));
				}
				break;

			case 2: // decimal
				try {
					// Decimals use US number format, so "1,234.5" is read as 1234.5. Parsing stops
					// at the first character it cannot use, so only a leading number is required:
					// "12abc" is accepted, "abc" is not.
					NumberFormat.getInstance(locale).parse(value);
				} catch (ParseException ex) {
					errors.add("criteriaValue" + idx, new ActionMessage("Advanced Criteria for '" + field.getLabelWithoutBR() + "': Value is not a decimal number.", false));
				}
				break;

			case 3: // date
				// A named date choice is tried first. Only if none matches is the value parsed as
				// a date for this user.
				DateChoice choice = DateChoice.findDefinition(value);
				if (choice == null) {
					FancyDate fancyDate = FancyDate.getInstance(value, user);
					if (fancyDate == null) {
						errors.add("criteriaValue" + idx, new ActionMessage("Advanced Criteria for '" + field.getLabelWithoutBR() + "': Value is not a date.", false));
					}
				}
				break;

			default:
		}
	}

	/**
	 * Returns the trackerId
	 *
	 * @return the trackerId
	 */
	public String getTracker_id() {
		return tracker_id;
	}

	/**
	 * Sets the trackerId
	 *
	 * @param trackerId
	 */
	public void setTracker_id(String trackerId) {
		this.tracker_id = trackerId;
	}

	/*
	 * utility method - get trackerId as Integer
	 */
	public Integer getTrackerId() {
		// A null or all-blank tracker_id gives null. Otherwise the raw string is parsed, so " 5 "
		// or any non-numeric text throws NumberFormatException.
		if (StringUtils.trimToNull(tracker_id) == null) {
			return null;
		}
		Integer trackerId = new Integer(getTracker_id());
		return trackerId;
	}

	/** Returns the defaultSort at the given index
	 * @return the defaultSort */
	public String getDefaultSort(String index) {
		// The index arrives as a string from the request property name. Non-numeric text throws
		// NumberFormatException. An index at or above TOTAL_ORDER_BY reads as "", and so does a
		// slot that was never set.
		int idx = Integer.parseInt(index);
		return idx >= TOTAL_ORDER_BY ? "" : defaultSort[idx] == null ? "" : defaultSort[idx];
	}

	/** Sets the defaultSort at the given index
	 * @param index
	 * @param value */
	public void setDefaultSort(String index, String value) {
		int idx = Integer.parseInt(index);
		// Writes at or above TOTAL_ORDER_BY are silently dropped.
		if (idx < TOTAL_ORDER_BY) {
			defaultSort[idx] = value;
		}
	}

	/** Returns the defaultOrder at the given index
	 * @return the defaultOrder */
	public String getDefaultOrder(String index) {
		int idx = Integer.parseInt(index);
		return idx >= TOTAL_ORDER_BY ? "" : defaultOrder[idx] == null ? "" : defaultOrder[idx];
	}

	/** Sets the defaultOrder at the given index
	 * @param index
	 * @param value */
	public void setDefaultOrder(String index, String value) {
		int idx = Integer.parseInt(index);
		if (idx < TOTAL_ORDER_BY) {
			defaultOrder[idx] = value;
		}
	}

	/** Returns the layout
	 * @return the layout */
	public String getLayout() {
		return layout;
	}

	/** Sets the layout
	 * @param layout */
	public void setLayout(String layout) {
		this.layout = layout;
	}

	/** Returns the id
	 * @return the viewId */
	public String getViewId() {
		return viewId;
	}

	/** Sets the id
	 * @param viewId */
	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	/** Returns the viewName
	 * @return the viewName */
	public String getViewName() {
		return viewName;
	}

	/** Sets the viewName
	 * @param viewName */
	public void setViewName(String viewName) {
		// Trimmed on the way in, so the blank and duplicate checks in validate see the trimmed
		// name. Null stays null.
		this.viewName = StringUtils.trim(viewName);
	}

	/** Returns the publicView
	 * @return the publicView */
	public boolean isPublicView() {
		return publicView;
	}

	/** Sets the publicView
	 * @param publicView */
	public void setPublicView(boolean publicView) {
		this.publicView = publicView;
	}

	/** Returns the inheritedView
	 * @return true if view is inherited */
	public boolean isInheritedView() {
		return inheritedView;
	}

	/** Sets the inheritedView
	 * @param inheritedView */
	public void setInheritedView(boolean inheritedView) {
		this.inheritedView = inheritedView;
	}

	/** Returns the nonSelectedColumnIds
	 * @return the nonSelectedColumnIds */
	public String[] getNonSelectedColumnIds() {
		return nonSelectedColumnIds;
	}

	/** Sets the nonSelectedColumnIds
	 * @param nonSelectedColumnIds */
	public void setNonSelectedColumnIds(String[] nonSelectedColumnIds) {
		this.nonSelectedColumnIds = nonSelectedColumnIds;
	}

	/** Returns the nonSelectedColumns
	 * @return the nonSelectedColumns */
	public List<LabelValueBean> getNonSelectedColumns() {
		return nonSelectedColumns;
	}

	/** Sets the nonSelectedColumns
	 * @param nonSelectedColumns */
	public void setNonSelectedColumns(List<LabelValueBean> nonSelectedColumns) {
		this.nonSelectedColumns = nonSelectedColumns;
	}

	/** Returns the selectedColumnIds
	 * @return the selectedColumnIds */
	public String[] getSelectedColumnIds() {
		return selectedColumnIds;
	}

	/** Sets the selectedColumnIds
	 * @param selectedColumnIds */
	public void setSelectedColumnIds(String[] selectedColumnIds) {
		this.selectedColumnIds = selectedColumnIds;
	}

	/** Returns the selectedColumns
	 * @return the selectedColumns */
	public List<LabelValueBean> getSelectedColumns() {
		return selectedColumns;
	}

	/** Sets the selectedColumns
	 * @param selectedColumns */
	public void setSelectedColumns(List<LabelValueBean> selectedColumns) {
		this.selectedColumns = selectedColumns;
	}

	/** Returns the layoutColumns
	 * @return the layoutColumns */
	public List<LabelValueBean> getLayoutColumns() {
		return layoutColumns;
	}

	/** Sets the layoutColumns
	 * @param layoutColumns */
	public void setLayoutColumns(List<LabelValueBean> layoutColumns) {
		this.layoutColumns = layoutColumns;
	}

	/** Returns the fieldTypes
	 * @return the fieldTypes */
	public Map<String, String> getFieldTypes() {
		return fieldTypes;
	}

	/** Sets the fieldTypes
	 * @param fieldTypes */
	public void setFieldTypes(Map<String, String> fieldTypes) {
		this.fieldTypes = fieldTypes;
	}

	/** Returns the criteriaLabel at the given index
	 * @return the criteriaLabel */
	public String getCriteriaLabel(String index) {
		int idx = Integer.parseInt(index);
		// Unlike getDefaultSort, an unset slot in range returns null, not "". An index at or above
		// TOTAL_CRITERIA returns "".
		return idx >= TOTAL_CRITERIA ? "" : criteriaLabel[idx];
	}

	/** Sets the criteriaLabel at the given index
	 * @param index
	 * @param value */
	public void setCriteriaLabel(String index, String value) {
		int idx = Integer.parseInt(index);
		// Rows at or above TOTAL_CRITERIA are silently dropped, so at most 10 criteria are kept.
		if (idx < TOTAL_CRITERIA) {
			criteriaLabel[idx] = value;
		}
	}

	/**
	 * Returns the criteriaNot at the given index
	 *
	 * @return the criteriaNot
	 */
	public boolean getCriteriaNot(String index) {
		int idx = Integer.parseInt(index);
		// Unposted checkboxes stay false after reset.
		return idx >= TOTAL_CRITERIA ? false : criteriaNot[idx];
	}

	/**
	 * Sets the criteriaNot at the given index
	 *
	 * @param index
	 * @param value
	 */
	public void setCriteriaNot(String index, boolean value) {
		int idx = Integer.parseInt(index);
		if (idx < TOTAL_CRITERIA) {
			criteriaNot[idx] = value;
		}
	}

	/** Returns the criteriaCondition at the given index
	 * @return the criteriaCondition */
	public String getCriteriaCondition(String index) {
		int idx = Integer.parseInt(index);
		return idx >= TOTAL_CRITERIA ? "" : criteriaCondition[idx];
	}

	/** Sets the criteriaCondition at the given index
	 * @param index
	 * @param value */
	public void setCriteriaCondition(String index, String value) {
		int idx = Integer.parseInt(index);
		if (idx < TOTAL_CRITERIA) {
			criteriaCondition[idx] = value;
		}
	}

	/** Returns the criteriaValue at the given index
	 * @return the criteriaValue */
	public String getCriteriaValue(String index) {
		int idx = Integer.parseInt(index);
		return idx >= TOTAL_CRITERIA ? "" : criteriaValue[idx];
	}

	/** Sets the criteriaValue at the given index
	 * @param index
	 * @param value */
	public void setCriteriaValue(String index, String value) {
		int idx = Integer.parseInt(index);
		if (idx < TOTAL_CRITERIA) {
			criteriaValue[idx] = value;
		}
	}

	/** Returns the criteriaOption
	 * @return the criteriaOption */
	public String getCriteriaOption() {
		return criteriaOption;
	}

	/** Sets the criteriaOption
	 * @param criteriaOption */
	public void setCriteriaOption(String criteriaOption) {
		this.criteriaOption = criteriaOption;
	}

	/** Returns the selectedView
	 * @return the selectedView */
	public String getSelectedView() {
		// Never returns null: an unset view gives "".
		return StringUtils.trimToEmpty(selectedView);
	}

	/** Sets the selectedView
	 * @param selectedView */
	public void setSelectedView(String selectedView) {
		this.selectedView = selectedView;
	}

	/** Returns the views
	 * @return the views */
	public List<LabelValueBean> getViews() {
		return views;
	}

	/** Sets the views
	 * @param views */
	public void setViews(List<LabelValueBean> views) {
		this.views = views;
	}

	/** Returns the referenceFields
	 * @return the referenceFields */
	public List<TrackerLayoutLabelDto> getReferenceFields() {
		return referenceFields;
	}

	/** Sets the referenceFields
	 * @param referenceFields */
	public void setReferenceFields(List<TrackerLayoutLabelDto> referenceFields) {
		this.referenceFields = referenceFields;
	}

	/** Returns the choiceFields
	 * @return the choiceFields */
	public List<TrackerLayoutLabelDto> getChoiceFields() {
		return choiceFields;
	}

	/** Sets the choiceFields
	 * @param choiceFields */
	public void setChoiceFields(List<TrackerLayoutLabelDto> choiceFields) {
		this.choiceFields = choiceFields;
	}

	/** Returns the simpleFields
	 * @return the simpleFields */
	public List<LabelValueBean> getSimpleFields() {
		return simpleFields;
	}

	/** Sets the simpleFields
	 * @param simpleFields */
	public void setSimpleFields(List<LabelValueBean> simpleFields) {
		this.simpleFields = simpleFields;
	}

	/** Returns the criteriaChoiceValues for the given key
	 * @return the criteriaChoiceValues */
	public String[] getCriteriaChoiceValues(String key) {
		// A key with no stored values gives an empty array, never null. A non-numeric key throws
		// NumberFormatException.
		Integer idx = new Integer(key);
		if (!criteriaChoiceValues.containsKey(idx)) {
			return new String[0];
		}
		return criteriaChoiceValues.get(idx);
	}

	/** Sets the criteriaChoiceValues for the given key
	 * @param key
	 * @param value */
	public void setCriteriaChoiceValues(String key, String[] value) {
		criteriaChoiceValues.put(new Integer(key), value);
	}

	/** Returns the choiceValues
	 * @return the choiceValues */
	public Map<Integer, List<LabelValueBean>> getChoiceValues() {
		return choiceValues;
	}

	/** Sets the choiceValues
	 * @param choiceValues */
	public void setChoiceValues(Map<Integer, List<LabelValueBean>> choiceValues) {
		this.choiceValues = choiceValues;
	}

	/**
	 * Returns "true" when the key was ever set, otherwise null. The stored value itself is never
	 * read.
	 */
	public String getNotCriteriaChoiceValues(String key) {
		if (notCriteriaChoiceValues.containsKey(new Integer(key))) {
			return "true";
		}
		return null;
	}

	public void setNotCriteriaChoiceValues(String key, String value) {
		// Only the key is recorded. The posted value is ignored, so any submitted value, even
		// "false", marks the key as set.
		notCriteriaChoiceValues.put(new Integer(key.toString()), "true");
	}

	public void setTrackerLayoutFields(List<TrackerLayoutLabelDto> trackerLayoutFields) {
		this.trackerLayoutFields = trackerLayoutFields;
	}

	/**
	 * @return the trackerLayoutFields
	 */
	public List<TrackerLayoutLabelDto> getTrackerLayoutFields() {
		return trackerLayoutFields;
	}

	public ReferenceHandlerSupport getReferenceHandlerSupport() {
		return referenceHandlerSupport;
	}

	/**
	 * @return the referrer
	 */
	public String getReferrer() {
		return referrer;
	}

	/**
	 * @param referrer the referrer to set
	 */
	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}
}
