package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.utils.DateChoice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.LabelValueBean;
import org.springframework.context.MessageSource;

/**
 * This form serves visibility/accessebility control of a tracker's fields to selected roles.
 */
public class RoleTrackerFieldPermissionForm extends ActionForm
{

	private static final TrackerManager trackerManager = TrackerManager.getInstance();

	private static final TrackerLayoutDao trackerLayoutDao = TrackerLayoutDaoImpl.getInstance();

	private static final TrackerDao trackerDao = TrackerDaoImpl.getInstance();

	public static final int flag1 = 1;
	public static final int flag2 = 2;

	// tracker ID
	private String tracker_id = null;

	private int template_id = -1;

	private boolean resetAvailable = false;

	// selected status ID
	private String statusId = null;

	// table of permissions
	private List<String> editableTable = new ArrayList<>();
	private List<String> visibleTable = new ArrayList<>();
	private Set<Integer> requiredTable = new HashSet<>();

	// optional flags
	private List<Integer> flags1 = new ArrayList<>();
	private List<Integer> flags2 = new ArrayList<>();

	// table of "allowed to be only visible"
	private Map<Integer, Boolean> onlyVisibleTable = new HashMap<>();

	private Map<String, Boolean> overrides = new HashMap<>();

	// the filter expressions
	private Map<Integer, String> filters = new HashMap<>();

	// the default values
	private Map<Integer, String> defaultValue = new HashMap<>();



	// choice options per field
	private Map<Integer, Map<Object,TrackerChoiceOptionDto>> trackerLabelChoices = null;

	// member field definitions
	private List<TrackerLayoutLabelDto> memberFields = Collections.emptyList();

	private ReferenceHandlerSupport referenceHandlerSupport = new ReferenceHandlerSupport();

	// the messageSource and locale for internationalization
	private MessageSource messageSource;

	private Locale locale;

	/**
	 * Fetch data from database
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String,Object>> fetchData() {
		List<Map<String,Object>> result = new ArrayList<>();
		Map<String,Object> record = null;

		// get the tracker
		TrackerDto tracker = trackerDao.findById(new Integer(tracker_id));

		Integer stid = getStatusIdInteger();

		setTemplate_id(tracker.getTemplateId() != null ? tracker.getTemplateId() : -1);

		setResetAvailable(tracker.isCategory() || tracker.isUsingWorkflow());

		// A null status id asks the DAO for the layout without a selected status; when there is no
		// layout or it has no fields, the result is empty and no tables are filled.
		TrackerLayoutDto layout = trackerLayoutDao.getStatusLayout(null, tracker.getId(), stid);
		if (layout != null && layout.getFields() != null) {

			// An empty map rather than null, so the lookup per field works without a template and
			// every "override" flag then compares against null.
			Map<Integer, TrackerLayoutLabelDto> templateDefaults = Collections.emptyMap();
			Map<Integer, Map<AccessPermissionDto,AccessPermissionDto>> templateFieldPerms = null;

			if (tracker.getTemplateId() != null) {
				// the template's field defaults for the selected status
				templateDefaults = trackerLayoutDao.getBasicLayout(tracker.getTemplateId()).getDefaultsPerField(stid);

				// load template permissions
				templateFieldPerms = (Map)trackerLayoutDao.groupFieldAccessPermissions(trackerLayoutDao.getParentPermissions(tracker.getId(), stid)).get(stid);
			}

			memberFields = new ArrayList<>(4);

			for (TrackerLayoutLabelDto fld : layout.getFields()) {

				TrackerLayoutLabelDto tmp = templateDefaults.get(fld.getId());

				// Fields that can never be edited are kept only visible. They are never required,
				// never get edit permissions and never count as overridden.
				boolean onlyVisible = !TrackerLayoutLabelDto.isEditableAtAll(fld.getId());

				// Overrides are only reported for trackers derived from a template.
				boolean canOverride = tracker.getTemplateId() != null && !onlyVisible;

				if (TrackerItemFieldHandler.isMemberField(fld)) {
					memberFields.add(fld);
				}

				// only visible?
				onlyVisibleTable.put(fld.getId(), onlyVisible);

				// required?
				if ((!onlyVisible && Boolean.TRUE.equals(fld.getRequired()))) {
					requiredTable.add(fld.getId());
				}

				// set the filter
				setFilter(fld.getId().toString(), fld.getFilter());

				// set the optional flags
				if (fld.getFlags() != null) {
					// Flags is a bit mask, so one field can land in both lists; a value of 3 adds
					// the id to flags1 and flags2.
					if ((fld.getFlags() & flag1) == flag1) {
						flags1.add(fld.getId());
					}
					if ((fld.getFlags() & flag2) == flag2) {
						flags2.add(fld.getId());
					}
				}

				// set the default value
				setDefaultValue(fld.getId().toString(), fld.getDefaultValue());

				record = new HashMap<>(8);
				record.put("label_id", fld.getId());
				record.put("label_text", fld.getLabel());
				record.put("layout_offset", fld.getOffset());

				// Input type 3 is shown as a choice field even when isChoiceField() is false.
				record.put("choiceField", fld.isChoiceField()  || fld.getInputType() == 3);

				record.put("labelDto", fld);

				// Null filters or flags on either side count as null or 0, so a template flag of
				// null and a field flag of 0 do not count as an override.
				record.put("overrideFilter", canOverride && (NamedDto.compareString((tmp != null ? tmp.getFilter():null), fld.getFilter()) != 0
						|| (tmp != null && tmp.getFlags() != null ? tmp.getFlags() : 0) != (fld.getFlags() != null ? fld.getFlags() : 0)));
				record.put("overrideDefault", canOverride && (NamedDto.compareString((tmp != null ? tmp.getDefaultValue():null), fld.getDefaultValue()) != 0));
				record.put("overrideRequired", canOverride && (Boolean.TRUE.equals((tmp != null ? tmp.getRequired():null)) != Boolean.TRUE.equals(fld.getRequired())));

				// The tables above are already filled before this switch, so skipped fields still
				// appear in them. They just get no row and no permission keys.
				switch (fld.getId()) {
					case 7: {
						// a change in status may cause dependent field refresh...
						record.put("dependencyField", (tracker.isUsingWorkflow() || stid != null));
						break;
					}
					case 1:
					case 76:
					case 77:
					case 79:
					case 84:
					case 85:
					case 88:
					{
						// not reporting these...
						continue;
					}
					default: {
						if (fld.isChoiceField() || fld.isLanguageField() || fld.isCountryField()) {
							// add filter
							record.put("filter", StringUtils.defaultString(fld.getFilter()));
						}

						if (TrackerLayoutLabelDto.pseudoFields.contains(fld.getId())) {
							// a change in status (+ workflow or not) may cause dependent field refresh...
							record.put("dependencyField", Boolean.TRUE);
						}
					}
				}

				result.add(record);

				Collection<? extends AccessPermissionDto> perms = fld.getAccessPermissions();
				if (perms != null && perms.size() > 0) {

					Map<AccessPermissionDto,AccessPermissionDto> templatePerms = templateFieldPerms != null ? templateFieldPerms.get(fld.getId()) : null;

					for (AccessPermissionDto perm : perms) {
						if (perm != null) {
							// get the permission key
							String key = getPermKey(fld.getId(), perm);

							boolean ovr = false;

							if (perm.hasAccess(1)) {
								visibleTable.add(key);
							}

							if (!onlyVisible && perm.hasAccess(2)) {
								editableTable.add(key);
							}

							if (tracker.getTemplateId() != null) {
								AccessPermissionDto templatePerm = templatePerms != null ? templatePerms.get(perm) : null;
								// A permission counts as overridden when the template has no equal
								// permission for this field or grants a different access mask.
								ovr = templatePerm == null || templatePerm.getAccess() != perm.getAccess();
							}

							overrides.put(key, ovr);
						}
					}
				}
			}

			// reload the reference data of the field defaults
			referenceHandlerSupport.getFieldReferenceData().clear();
			// The old reference data is cleared first so defaults of an earlier tracker or status
			// do not linger.
			referenceHandlerSupport.loadReferencesFromLabelDefaults(tracker.getId(), layout.getFields());
		}
		return result;
	}


	/**
	 * Builds the permission key
	 */
	public static String getPermKey(Integer fldId, AccessPermissionDto perm) {
		StringBuilder key = new StringBuilder(20);
		key.append(fldId).append(",");
		if (perm.getRoleId() != null) {
			key.append(perm.getRoleId());
		} else {
			key.append("-").append(perm.getFieldId());
		}
		return key.toString();
	}

	/**
	 * Return the permissions
	 */
	public List<Map<String,Object>> getPermissions() {
		// Runs the whole database load again on every call and adds to the tables already held by
		// the form.
		List<Map<String,Object>> result = fetchData();
		return result;
	}

	/**
	 * Returns the locally maintained member fields
	 */
	public List<TrackerLayoutLabelDto> getMemberFields() {
		return memberFields;
	}

	/**
	 * set the member fields
	 */
	public void setMemberFields(List<TrackerLayoutLabelDto> memberFields) {
		this.memberFields = memberFields;
	}

	/**
	 * Returns the template id
	 */
	public int getTemplate_id() {
		return template_id;
	}

	/**
	 * Sets the template id
	 */
	public void setTemplate_id(int id) {
		this.template_id = id;
	}


	/**
	 * Returns the tracker id
	 */
	public String getTracker_id() {
		return tracker_id;
	}

	/**
	 * Sets the tracker id
	 */
	public void setTracker_id(String id) {
		tracker_id = id;
	}

	/**
	 * Gets the list of editable fields per role
	 */
	public List<String> getEditable() {
		return editableTable;
	}

	/**
	 * Gets the list of visible fields per role
	 */
	public List<String> getVisible() {
		return visibleTable;
	}

	/**
	 * Gets the list of required fields
	 */
	public List<Integer> getRequired() {
		// Returns a copy, so changes to the list do not reach the form, unlike the other getters,
		// which return the live collections.
		return new ArrayList<>(requiredTable);
	}

	/**
	 * Gets the list of flags1
	 */
	public List<Integer> getFlags1() {
		return flags1;
	}

	/**
	 * Gets the list of flags2
	 */
	public List<Integer> getFlags2() {
		return flags2;
	}

	
	public Map<Integer, Boolean> getOnlyVisible() {
		return onlyVisibleTable;
	}


	public Map<String, Boolean> getOverrides() {
		return overrides;
	}


	/**
	 * This property is for radio buttons on top of table, to select all fields
	 */
	public boolean getSelect_all () {
		return false;
	}

	/**
	 * Returns the status list
	 */
	public List<Map<String, Object>> getStatusList() {

		// a new list
		List<Map<String, Object>> statusList = new ArrayList<>();
		// The first entry has an empty value; setStatusId turns it into null, meaning "no status".
		Map<String, Object> emptyStatus = new HashMap<>(4);
		emptyStatus.put("name", "--");
		emptyStatus.put("value", "");
		emptyStatus.put("disabled", Boolean.FALSE);
		statusList.add(emptyStatus);

		// get the tracker
		TrackerDto tracker = trackerDao.findById(new Integer(getTracker_id()));

		// tracker_id must be numeric or new Integer throws NumberFormatException; a missing
		// tracker leaves only the empty entry.
		if (tracker != null) {

			// Cached until reset(), so choice options are fetched once per request.
			if (trackerLabelChoices == null) {
				trackerLabelChoices = trackerManager.getTrackerChoiceOptions(tracker);
			}

			Map<Object, TrackerChoiceOptionDto> statusMap = trackerLabelChoices.get(TrackerItemFieldHandler.STATUS_LABEL_ID);

			if (statusMap != null && !statusMap.isEmpty()) {

				Set<Integer> transitionTargetNodes = trackerManager.getTransitionTargetStates(tracker);

				// add all status the user can set
				for (Map.Entry<Object, TrackerChoiceOptionDto> entry : statusMap.entrySet()) {
					// Only Integer keys are statuses; other key types in the map are skipped.
					if (entry.getKey() instanceof Integer) {
						TrackerChoiceOptionDto status = entry.getValue();
						Boolean disabled = Boolean.FALSE;
						// only those are selectable for which a transition exists
						if (tracker.isUsingWorkflow()) {
							// With a workflow, a status is selectable only if some transition
							// leads to it.
							disabled = !transitionTargetNodes.contains(status.getId());
						}
						else if (!tracker.isCategory() || !status.isVisible()) {
							disabled = Boolean.TRUE;
						}

						Map<String, Object> choice  = new HashMap<>(4);
						choice.put("name", status.getName());
						choice.put("value", status.getId());
						choice.put("disabled", disabled);
						statusList.add(choice);
					}
				}
			}
			// check it after the status list is generated
			setResetAvailable(tracker.isCategory() || tracker.isUsingWorkflow());
		}
		return statusList;
	}

	/**
	 * Returns the selected status ID
	 */
	public String getStatusId() {
		return statusId;
	}

	/**
	 * Set the selected status ID
	 */
	public void setStatusId(String statusId) {
		this.statusId = StringUtils.trimToNull(statusId);
	}

	public Integer getStatusIdInteger() {
	    Integer _statusId = null;

	    // A non-numeric status id throws NumberFormatException here and in fetchData.
	    String statusId_string = StringUtils.trimToNull(getStatusId());
        if (statusId_string != null) {
            _statusId = new Integer(statusId_string);
        }

        return _statusId;
	}

	public boolean isResetAvailable() {
		// Reset is offered only while no status is selected.
		return resetAvailable && statusId == null;
	}

	public void setResetAvailable(boolean resetAvailable) {
		this.resetAvailable = resetAvailable;
	}


	/**
	 * Returns the filter for a choice field with given label id
	 */
	public String getFilter(String key) {
	    // Throws NumberFormatException for a non-numeric key; returns null when no filter is set.
	    String filter = (String) filters.get(new Integer(key));
	    return filter;
	}

	/**
	 * Sets the filter for a choice field with given label id
	 */	
	public void setFilter(String key, String value) {
		String str = StringUtils.trimToNull(value);
		// Blank values remove the entry, so the map never holds empty strings.
		if (str != null) {
			filters.put(new Integer(key), str);
		} else {
			filters.remove(new Integer(key));
		}
	}


	/**
	 * Returns the default value for the field with given label id
	 */
	public String getDefaultValue(String key) {
		String defValue = (String) defaultValue.get(new Integer(key));
		return defValue;
	}

	/**
	 * Sets the default value for the field with given label id
	 */
	public void setDefaultValue(String key, String value) {
		String str = StringUtils.trimToNull(value);
		if (str != null) {
			// Blank values remove the entry, as in setFilter.
			defaultValue.put(new Integer(key), str);
		} else {
			defaultValue.remove(new Integer(key));
		}
	}

	/**
	 * Returns the value options for boolean fields
	 */
	public List<LabelValueBean> getBooleanValueOptions() {
		List<LabelValueBean>  values = new ArrayList<>(3);

		values.add(new LabelValueBean("--", ""));
		// Before reset() has set the message source and locale, plain "true"/"false" labels are
		// used.
		if (messageSource != null && locale != null) {
			values.add(new LabelValueBean(messageSource.getMessage("boolean.true.label", null, Boolean.TRUE.toString(), locale), Boolean.TRUE.toString()));
			values.add(new LabelValueBean(messageSource.getMessage("boolean.false.label", null, Boolean.FALSE.toString(), locale), Boolean.FALSE.toString()));
		} else {
			values.add(new LabelValueBean(Boolean.TRUE.toString(), Boolean.TRUE.toString()));
			values.add(new LabelValueBean(Boolean.FALSE.toString(), Boolean.FALSE.toString()));
		}

		return values;
	}

	/**
	 * Returns the options for date or choice fields
	 */
	public List<LabelValueBean> getDefaultValueOptions(String key) {
		List<LabelValueBean> values = new ArrayList<>();
		values.add(new LabelValueBean("--", ""));

		// Non-choice fields are assumed to be date fields and get the DateChoice options.
		int labelId = Integer.parseInt(key);

		if (TrackerLayoutLabelDto.isChoiceField(labelId)) {
			// get choice field list
			getChoiceFieldList(values, new Integer(labelId));
		} else {
			for (DateChoice option : DateChoice.getOptions()) {
				values.add(new LabelValueBean(getChoiceLabel(option), option.getId().toString()));
			}
		}

		return values;
	}

	/**
	 * Get the translated label
	 */
	private String getChoiceLabel(DateChoice option) {
		if (messageSource != null && locale != null) {
			return messageSource.getMessage("date.choice." + option.getId() + ".label", null, option.getLabel(), locale);
		}
		return option.getLabel();
	}

	/**
	 * Puts the visible choice options of the given field into <code>result</code>. Also initializes <code>trackerLabelChoices</code> if needed.
	 */
	private void getChoiceFieldList(List<LabelValueBean> result, Integer label_id) {

		if (label_id != null) {

			if (trackerLabelChoices == null) {
				// Only the tracker id is filled in the DTO passed here, unlike getStatusList,
				// which passes the loaded tracker.
				trackerLabelChoices = trackerManager.getTrackerChoiceOptions(new TrackerDto(new Integer(getTracker_id()), null));
			}

			Map<Object, TrackerChoiceOptionDto> labelChoices = trackerLabelChoices.get(label_id);

			if (labelChoices != null) {

				for (Map.Entry<Object, TrackerChoiceOptionDto> entry : labelChoices.entrySet()) {
					// Hidden options and non-Integer keys are left out.
					if (entry.getKey() instanceof Integer && entry.getValue().isVisible()) {
						// add to the result
						result.add(new LabelValueBean(getChoiceLabel(entry.getValue().getName()), entry.getKey().toString()));
					}
				}
			}
		}
	}

	/**
	 * Get the translated choice
	 */
	private String getChoiceLabel(String label) {
		if (messageSource != null && locale != null) {
			// The raw label is the fallback when no message exists for the key.
			label = messageSource.getMessage("tracker.choice." + label + ".label", null, label, locale);
		}
		return label;
	}

	/**
	 * Reset all of the Actions checkboxes to their initial state
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {

		super.reset(mapping, request);

		// Reset the Actions checkboxes
		editableTable.clear();
		visibleTable.clear();
		onlyVisibleTable.clear();
		requiredTable.clear();
		flags1.clear();
		flags2.clear();
		overrides.clear();
		filters.clear();
		defaultValue.clear();

		// remove the choices, so it will be recreated when the form is rendered
		trackerLabelChoices = null;

		// An immutable empty list; fetchData replaces it before adding member fields.
		memberFields = Collections.emptyList();

		// the message source and locale to get internationalized labels/values
		messageSource = ControllerUtils.getMessageSource(request);
		locale = request.getLocale();

		// pull out the reference parameters
		referenceHandlerSupport.processRequest(request);
	}

	/**
	 * Get the reference handler support: used to re-populate the reference fields
	 */
	public ReferenceHandlerSupport getReferenceHandlerSupport() {
		return referenceHandlerSupport;
	}
}
