package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.event.impl.DefaultWorkflowListener;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.impl.WorkflowTransitionDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ReferencedIssueFieldUpdateDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.utils.Base64;
import com.oblavel.codebeamer.utils.DateChoice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.util.LabelValueBean;

/**
 * Form for editing workflow transitions.
 */
@SuppressWarnings("serial")
public class EditTransitionForm extends MassUpdateTaskForm {

    private String name                                 = null;
    private String description;
    private String descriptionFormat;
    private NamedDto fromStatus                         = null;
    private NamedDto toStatus                           = null;
    private NamedDto guard                              = null;
    private String transId                              = null;
    private String actionClass;

    private List<TrackerLayoutLabelDto> fields          = null;
    private List<LabelValueBean> dates					= null;

    private String[] selectedRefTypes                        = null;
    private Map<String, Integer> refTypeFlags           = null;
    private Map<String, Integer> refTypeFilter          = null;
    private Map<String, Boolean> refTypeAsynchron       = null;
    private Map<String, String> refFieldsToUpdate       = null;

    @Override
    public TrackerLayoutDto getLayout() {
        if (layout == null) {
            layout = trackerManager.getBasicLayout(tracker.getId());
        }

        return layout;
    }

    /**
     * Returns a list of the available tracker fields which can be changed
     * by the user, excluding pseudo fields and tracker fields which cannot
     * be changed directly, such as fields whose values are computed by a formula.
     * <p>
     * Note: The fields list is cached.
     *
     * @return
     *      a list of {@link TrackerLayoutLabelDto} objects which are changeable
     */
    @Override
    public List<TrackerLayoutLabelDto> getLayoutList() {
        if (fields == null) {
            fields = new ArrayList<TrackerLayoutLabelDto>(getLayout().getFields());

            for (Iterator<TrackerLayoutLabelDto> it = fields.iterator(); it.hasNext(); ) {
                TrackerLayoutLabelDto field = it.next();
                // Fields with these IDs are always left out of the editable list, along with
                // pseudo fields and formula fields below. The result is cached in the fields
                // member and cleared only by building a new form instance.
                switch (field.getId()) {
                case 0:
                case 1:
                case 3:
                case 4:
                case 6:
                case 7:
                case 12:
                case 29:
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 84:
                    it.remove();
                    break;

                default:
                    if (TrackerLayoutLabelDto.pseudoFields.contains(field.getId()) || StringUtils.isNotBlank(field.getFormula())) {
                        it.remove();
                    }
                }
            }

        }
        return fields;
    }

    @Override
    public List<LabelValueBean> getAssociationTypes() {
    	List<LabelValueBean> result = super.getAssociationTypes();
    	// "___DONT_MODIFIY_VALUE__" is added at index 0 only once. This check stops repeated calls
    	// from inserting it again when the superclass returns the same list.
    	if (result.isEmpty() || !"___DONT_MODIFIY_VALUE__".equals(result.get(0).getValue())) {
    		result.add(0, new LabelValueBean(anyLabel, "___DONT_MODIFIY_VALUE__"));
    	}
    	return result;
    }

    /**
     * Method used to generate the tracker status choice options for the {@code fromStatus}
     * and the {@code toStatus} select/drop-down controls.<br/>
     * <p>The &lt;Any / Unchanged&gt; choice option, which is prepared for mass editing,
     *  is excluded, because it is not valid for transitions.</p>
     *  @return A list of {@link LabelValueBean} wrapping the workflow status values.
     */
    public List<LabelValueBean> getStatusOptions() {
        // getChoiceOptions reads insertAnyField, so it is switched off only for this call and then
        // restored. If getChoiceOptions throws, the flag stays false.
        insertAnyField = false;
        List<LabelValueBean> options = getChoiceOptions(String.valueOf(7));
        insertAnyField = true;

        return options;
    }

    /**
     * Returns a list of all available date property values, including date on which event
     * occurred and relative past dates as well as the
     * Any / Unchanged and No Value options.
     *
     * @return a list of potential date values
     */
    public List<LabelValueBean> getDateOptions() {
    	// The date options are built once and cached. The first two entries are the "unchanged"
    	// marker and "NULL" for no value, followed by each DateChoice in its given order.
    	if (dates == null) {
    		dates = new ArrayList<LabelValueBean>();
    		dates.add(new LabelValueBean(anyLabel, "___DONT_MODIFIY_VALUE__"));
    		dates.add(new LabelValueBean("--", "NULL"));

    		for (final DateChoice option : DateChoice.getOptions()) {
    			dates.add(new LabelValueBean(
    					getText("date.choice." + option.getId() + ".label", option.getLabel()),
    					option.getId().toString()));
    		}
    	}
    	return dates;
    }

    /**
     * Always returns null; dates are not parsed by this form.
     */
    @Override
    protected Date parseDate(String string) {
        return null;
    }

    /**
     * Overrides super. Resets and prepares this UI form object for editing tracker workflow
     * transition actions.
     *
     * @param mapping the Struts mapping
     * @param request the Servlet request, where request parameters are looked up.
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);

        name              = null;
        description       = null;
        descriptionFormat = null;
        fromStatus        = null;
        toStatus          = null;
        transId           = null;
        guard             = null;
        actionClass       = null;

        refFieldsToUpdate = null;
        selectedRefTypes        = null;
        refTypeFlags      = null;
        refTypeFilter     = null;
        refTypeAsynchron  = null;

        // Values are loaded from the stored transition only on a non-POST request. On POST, the
        // fields stay null after reset so that the submitted parameters fill them. If transitionId
        // is not numeric, Integer.valueOf throws.
        if (!request.getMethod().equalsIgnoreCase("POST")) {
            String transitionIdParam = request.getParameter("transitionId");

            if (tracker != null && StringUtils.isNotBlank(transitionIdParam)) {

                WorkflowTransitionDto dto = WorkflowTransitionDaoImpl.getInstance().findById(tracker.getId(), Integer.valueOf(transitionIdParam));

                if (dto != null) {

                    fromStatus = dto.getFromStatus();
                    toStatus = dto.getToStatus();
                    name = getText("tracker.transition." + dto.getName() + ".label", dto.getName());
                    description = dto.getDescription();
                    descriptionFormat = dto.getDescriptionFormat();
                    guard = dto.getGuard();
                    actionClass = dto.getActionClass();

                    setFieldUpdates(WorkflowTransitionDaoImpl.getInstance().getFieldUpdates(dto));
                    setRefFieldUpdates(WorkflowTransitionDaoImpl.getInstance().getRefFieldUpdates(dto));
                }
            }
        }
    }

    /**
     * Returns a map which assigns field values to the corresponding tracker fields.
     * @return a Map<field IDs as String, value as a String> object.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getFieldValues() {
        return getReferenceHandlerSupport().getFieldReferenceData();
    }

    /**
     * Returns a String value which corresponds to the given field, if this field is supposed to be updated by the workflow-transition.
     * If field is not among the workflow-managed fields, the Any / Unchanged String
     * value is returned.
     *
     * @param field the ID of the tracker field
     * @return a String value.
     */
    public String getFieldValue(String field) {
        // A field not marked for update always reads as the unchanged marker. A null stored value
        // is shown as "NULL".
        String value = isToUpdate(Integer.valueOf(field)) ? getFieldValues().get(field) : "___DONT_MODIFIY_VALUE__";
        return (value != null ? value : "NULL");
    }

    /**
     * Changes the value string which belongs to the given tracker field.
     *
     * @param field the ID of the tracker field
     * @param value the new value.
     */
    public void setFieldValue(String field, String value) {
        // This method stores "NULL" as null. The field is marked for update unless the value is
        // the unchanged marker, so any other value, including "NULL", enables the update.
        getFieldValues().put(field, ("NULL".equals(value) ? null : value));
        setToUpdate(Integer.valueOf(field), !"___DONT_MODIFIY_VALUE__".equals(value));
    }

    /**
     * Returns the transition name.
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the transition name.
     */
    public void setName(String name) {
        this.name = StringUtils.trimToNull(name);
    }

    /**
     * Gets the description text of the workflow transition.
     *
     * @return a string.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description for the workflow transition.
     *
     * @param description the description text.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getDescriptionFormat() {
		return descriptionFormat;
	}

	@Override
	public void setDescriptionFormat(String descriptionFormat) {
		this.descriptionFormat = descriptionFormat;
	}

	/**
     * Returns the source tracker status of the workflow transition.
     *
     * @return the source tracker status,
     */
    public NamedDto getFromStatusDto() {
    	return fromStatus;
    }

    /**
     * Returns the name of the source tracker status of the workflow transition.
     *
     * @return the source tracker status name.
     */
    public String getFromStatus() {
        return fromStatus != null ? fromStatus.getName() : "--";
    }

    /**
     * Sets the source tracker status of the workflow transition.
     *
     * @param fromStatus the source status name.
     */
    public void setFromStatus(String fromStatus) {
        // ANY_STATUS is matched by name before the choice lookup. Only the source status accepts
        // ANY; setToStatus always resolves through the status choices.
        if (WorkflowTransitionDto.ANY_STATUS.getName().equals(fromStatus)) {
            this.fromStatus = WorkflowTransitionDto.ANY_STATUS;
        } else {
            this.fromStatus = getChoice(Integer.valueOf(7), fromStatus);
        }
    }

    /**
     * Returns the destination tracker status of the workflow transition.
     *
     * @return the destination tracker status,
     */
    public NamedDto getToStatusDto() {
    	return toStatus;
    }

    /**
     * Returns the name of the destination tracker-status of the workflow transition.
     *
     * @return the destination tracker status name.
     */
    public String getToStatus() {
        return toStatus != null ? toStatus.getName() : "--";
    }

    /**
     * Sets the destination tracker-status of the workflow transition.
     *
     * @param toStatus the destination status name.
     */
    public void setToStatus(String toStatus) {
        this.toStatus = getChoice(Integer.valueOf(7), toStatus);
    }

    /**
     * Transition ID, the unique identifier of the workflow-transition.
     *
     * @return the transition ID
     */
    public String getTransitionId() {
        return transId;
    }

    /**
     * Sets the transition ID value for the workflow-transition.
     *
     * @param transitionId the transition ID
     */
    public void setTransitionId(String transitionId) {
        this.transId = StringUtils.trimToNull(transitionId);
    }

    /**
     * Returns the integer version of the transition ID value which has the {@code String} type.
     *
     * @return the transition ID value as an integer value, or null if the transition ID has not been set.
     */
    @Override
    public Integer getTransition_id() {
        // Integer.valueOf throws for a non-numeric transition ID; setTransitionId only trims it.
        return transId != null ? Integer.valueOf(transId) : null;
    }

    /**
     * Returns the guard DTO.
     *
     * @return a {@link NamedDto} object, or null.
     */
    public NamedDto getGuardDto() {
    	return guard;
    }

    /**
     * Sets the guard used for the transition.
     *
     * @param guard the {@link NamedDto} object to be used for guard.
     */
    public void setGuardDto(NamedDto guard) {
    	this.guard = guard;
    }

    /**
     * Returns the guard ID.
     *
     * @return the guard ID.
     */
    public Integer getGuard() {
        return guard != null ? guard.getId() : null;
    }

    /**
     * Sets the guard-ID for the workflow-transition.
     *
     * @param id ID of the guard
     */
    public void setGuard(Integer id) {
        // Zero, negative or null IDs clear the guard. Otherwise only the ID is kept, with a null
        // name.
        this.guard = (id != null && id.intValue() > 0 ? new NamedDto(id, null) : null);
    }

    /**
     * Returns the ID of the workflow listener action used by the workflow transition.
     *
     * @return the ID of the listener action,
     */
    public String getActionClass() {
        return actionClass;
    }

    /**
     * Sets the ID of the workflow listener action which is used to determine the behavior
     * of the workflow-transition.
     *
     * @param actionClass the listener-action ID to be set.
     */
    public void setActionClass(String actionClass) {
        this.actionClass = StringUtils.trimToNull(actionClass);
    }

    /**
     * Returns the set array of current (selected) tracker reference types
     * which are used for the workflow transition
     *
     * @return an array of tracker reference type encoded data strings
     */
    public String[] getSelectedRefTypes() {
        return selectedRefTypes;
    }

    /**
     * Assigns the array of selected reference types.
     *
     * @param selectedRefTypes an array of encoded reference type strings
     */
    public void setSelectedRefTypes(String[] selectedRefTypes) {
        this.selectedRefTypes = selectedRefTypes;
    }

    /**
     * Returns the integer value which is set as tracker-item reference flag value
     * for the given reference type.
     *
     * @param   refType a String object used to identify the reference type.
     * @return  the integer value of the tracker-item referenced type flag, or
     *          0 if flag for the given reference type is not set.
     */
    public String getRefTypeFlags(String refType) {
        Integer result = refTypeFlags != null ? refTypeFlags.get(refType) : null;

        return result != null ? result.toString() : "0";
    }

    /**
     * Sets the integer value to be used to mark the "flags" value for the give reference type.
     *
     * @param refType   a String object used to identify the tracker-item reference type.
     * @param flags     the integer value of the "flags" parameter to be set for the reference
     *                  type, or null to eliminate the reference type flag value.
     */
    public void setRefTypeFlags(String refType, String flags) {
        if (refType != null) {
            // "0" and null both remove the entry, so 0 is never stored. The getter returns "0" for
            // a missing entry, so the two behave the same way. A non-numeric value makes
            // Integer.valueOf throw.
            if (flags != null && !flags.equals("0")) {
                if (refTypeFlags == null) {
                    refTypeFlags = new HashMap<String, Integer>();
                }
                refTypeFlags.put(refType, Integer.valueOf(flags));
            }
            else if (refTypeFlags != null) {
                refTypeFlags.remove(refType);
            }
        }
    }

    /**
     * Returns the integer value which is set as "filter" flag value of the given tracker-item reference type.
     *
     * @param   refType a String object used to identify the tracker reference type.
     * @return  The integer "filter" value for the given reference type, or 0 if flag
     *          for the given reference type is not set.
     */
    public String getRefTypeFilter(String refType) {
        Integer result = refTypeFilter != null ? refTypeFilter.get(refType) : null;

        return result != null ? result.toString() : "0";
    }

    /**
     * Assigns the integer value of the reference-type "filter" parameter to the give tracker-item reference type.
     *
     * @param refType   a String object used to identify the tracker-item reference type.
     * @param filter    the integer value of the "filter" parameter to be set for the reference
     *                  type, or null to eliminate the reference type filter.
     */
    public void setRefTypeFilter(String refType, String filter) {
        if (refType != null) {
            // Same rule as the flags: "0" or null clears the entry, and any other value must parse
            // as an integer.
            if (filter != null && !filter.equals("0")) {
                if (refTypeFilter == null) {
                    refTypeFilter = new HashMap<String, Integer>();
                }
                refTypeFilter.put(refType, Integer.valueOf(filter));
            }
            else if (refTypeFilter != null) {
                refTypeFilter.remove(refType);
            }
        }
    }

    /**
     * Returns "true" is the given reference type is marked as being asynchronously managed.
     *
     * @param   refType a String object used to identify the tracker-item reference type.
     * @return  {@code true}, if the reference type is to be realized asynchronously,
     *          or {@code false} otherwise.
     */
    public String getRefTypeAsynchron(String refType) {
        Boolean result = refTypeAsynchron != null ? refTypeAsynchron.get(refType) : null;

        return result != null ? result.toString() : "false";
    }

    /**
     * Sets the given value of "asynchron" as property value of the given reference type.
     *
     * @param refType   a String object used to identify the tracker-item reference type.
     *
     * @param asynchron the Boolean parameter which defines if the reference type is going to be realized
     *                  asynchronously.
     */
    public void setRefTypeAsynchron(String refType, String asynchron) {
        if (refType != null) {
            // Only true is stored. Anything that does not parse as true removes the entry, which
            // the getter then reports as "false".
            if (asynchron != null && Boolean.parseBoolean(asynchron)) {
                if (refTypeAsynchron == null) {
                    refTypeAsynchron = new HashMap<String, Boolean>();
                }
                refTypeAsynchron.put(refType, Boolean.TRUE);
            }
            else if (refTypeAsynchron != null) {
                refTypeAsynchron.remove(refType);
            }
        }
    }

    /**
     * Returns a String byte-coded ID of the reference-type/tracker-field pair.
     *
     * @param   refType         identifier (relation-type) of the referenced tracker
     * @param   field           the tracker field definition  {@link TrackerLayoutLabelDto} object).
     * @return                  a string composed of reference-type, tracker field ID,
     *                          original input type, and the label
     */
    public String encodeRefFldId(String refType, TrackerLayoutLabelDto field) {
        // An empty string is returned when any input is missing, so a caller can always use the
        // result as a key.
        String result = "";

        if (refType != null && field != null && field.getId() != null) {
            // The capacity is only an initial size hint; StringBuilder grows as needed.
            StringBuilder buf = new StringBuilder(refType.length() + 10 + StringUtils.length(field.getLabel()));

            buf.append(refType)
                .append("|").append(field.getId())
                .append("|").append(field.getInputType())
                .append("|").append(Base64.encode(field.getLabel()).replaceAll("\\s", ""));

            result = buf.toString();
        }

        return result;
    }

    /**
     * Returns the tracker-field value which is to be updated in course of the transition event.
     *
     * @param refFldId the field specification string.
     * @return the field's value assigned to it.
     */
    public String getReferencedFieldChange(String refFldId) {

        String value = refFieldsToUpdate != null ? refFieldsToUpdate.get(refFldId) : null;

        return (value == null ? "___DONT_MODIFIY_VALUE__" : value);
    }

    /**
     * Sets the tracker-field value which is updated after the workflow transition
     * event happens.
     *
     * @param refFldId  the field specification string.
     *
     * @param value     the field's value.
     */
    public void setReferencedFieldChange(String refFldId, String value) {
        // The unchanged marker removes the entry. A blank value is stored as "NULL", which means
        // the field is explicitly cleared.
        if (!"___DONT_MODIFIY_VALUE__".equals(value)) {
            if (refFieldsToUpdate == null) {
                refFieldsToUpdate = new HashMap<String, String>();
            }
            refFieldsToUpdate.put(refFldId, StringUtils.isBlank(value) ? "NULL" : value);
        }
        else if (refFieldsToUpdate != null) {
            refFieldsToUpdate.remove(refFldId);
        }
    }

    /**
     * Returns the tracker-field value which is to be updated in course of the transition event.
     *
     * @param refFldId the field specification string.
     * @return the field's value assigned to it.
     */
    public String getReferencedFieldValue(String refFldId) {
        String value = getReferencedFieldChange(refFldId);

        return ("___DONT_MODIFIY_VALUE__".equals(value) ? anyLabel :
            ("NULL".equals(value) ? "--" : value));
    }

    /**
     * Sets the tracker-field value which is updated after the workflow transition
     * event happens.
     *
     * @param refFldId  the field specification string.
     *
     * @param value     the field's value.
     */
    public void setReferencedFieldValue(String refFldId, String value) {
        // This method translates the display labels back to internal markers. anyLabel becomes the
        // unchanged marker and "--" becomes "NULL", which is the reverse of
        // getReferencedFieldValue.
        setReferencedFieldChange(refFldId, (anyLabel.equals(value) ? "___DONT_MODIFIY_VALUE__" :
            ("--".equals(value) ? "NULL" : value)));
    }

    /**
     * Returns the list of all available workflow transition listeners to be chosen as
     * action-class for the given transition
     *
     * @return a {@link List} object, which contains a list of all registered workflow listeners
     */
    public List<LabelValueBean> getActionClasses() {
        List<LabelValueBean> actionClasses;

        List<DefaultWorkflowListener> registered = EventMulticaster.getInstance().getListeners(DefaultWorkflowListener.class);
        // A "--" entry with an empty ID always comes first. The listener with ID
        // "defaultWorkflowListener" and listeners with blank IDs are not offered. When no
        // listeners are registered, the returned list is immutable.
        if (registered != null && registered.size() > 0) {
            actionClasses = new ArrayList<LabelValueBean>(registered.size());
            actionClasses.add(new LabelValueBean("--", ""));

            for (DefaultWorkflowListener listener : registered) {
                if (StringUtils.isNotBlank(listener.getId()) && !"defaultWorkflowListener".equals(listener.getId())) {
                    actionClasses.add(new LabelValueBean(getText("tracker.transition.action." + listener.getId() + ".label", listener.getLabel()), listener.getId()));
                }
            }
        }
        else {
            actionClasses = Collections.singletonList(new LabelValueBean("--", ""));
        }

        return actionClasses;
    }

    /**
     * Assigns the tracker field updates for the current transition.
     *
     * @param fieldUpdates      a list of {@link TrackerLayoutLabelDto} objects
     * to be updated in course of the transition event.
     */
    public void setFieldUpdates(List<TrackerLayoutLabelDto> fieldUpdates) {
        if (fieldUpdates != null && fieldUpdates.size() > 0) {
            TrackerItemManager manager = TrackerItemManager.getInstance();
            TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(this.user);

            for (TrackerLayoutLabelDto update : fieldUpdates) {
                String value = StringUtils.trimToNull(update.getDefaultValue());

                if (value != null) {
                    // The branching here must match getFieldUpdates so that the values read back
                    // from the same store. Multi-value choice fields go through the reference-ID
                    // store, fields 8 and 9 go through the field value map, custom fields go
                    // through the custom values, and all others are set on the tracker item.
                    if (update.isDynamicChoice() || update.isMemberChoice() || update.isLanguageField() || update.isCountryField()
                            || (update.isReferenceFieldConfigurationAllowed() && Boolean.TRUE.equals(update.getMultipleSelection()))) {

                        setReferenceFieldIds(update.getId(), value);
                    }
                    else if (update.getId().intValue() == 8 || update.getId().intValue() == 9) {
                        setFieldValue(String.valueOf(update.getId()), value);
                    }
                    else if (update.isUserDefined()) {
                        setCustomFieldValue(String.valueOf(update.getId()), value);
                    }
                    else {
                        manager.setDefaultValue(getTrackerItem(), update, true, handler);
                    }
                }

                // Each listed field is marked for update even when its value is blank, so that a
                // stored update with an empty value is preserved.
                setToUpdate(update.getId(), true);
            }
        }
    }

    /**
     * Creates and encapsulates all field-updates which belong to the given transition as a {@link List}
     * object, which contains {@link TrackerLayoutLabelDto} objects.
     *
     * @return  the list of {@link TrackerLayoutLabelDto} objects which define values of the updated fields.
     */
    public List<TrackerLayoutLabelDto> getFieldUpdates() {
        List<TrackerLayoutLabelDto> fieldUpdates = Collections.emptyList();

        if (!getFieldsToUpdate().isEmpty()) {

            fieldUpdates = new ArrayList<TrackerLayoutLabelDto>(getFieldsToUpdate().size());

            for (TrackerLayoutLabelDto field : getLayoutList()) {
                if (isToUpdate(field.getId())) {
                    String value = null;

                    if (field.isDynamicChoice() || field.isMemberChoice() || field.isLanguageField() || field.isCountryField()
                            || (field.isReferenceFieldConfigurationAllowed() && Boolean.TRUE.equals(field.getMultipleSelection()))) {

                        value = getReferenceFieldIds(field.getId());
                    }
                    else if (field.getId().intValue() == 8 || field.getId().intValue() == 9) {
                        value = getFieldValues().get(String.valueOf(field.getId()));
                    }
                    else if (field.isUserDefined()) {
                        value = (String) getCustomFieldValue(String.valueOf(field.getId()));
                    }
                    else if (field.isChoiceField()) {
                        // List choices are joined as comma-separated IDs, for example "3,5".
                        // Entries that are not IdentifiableDto are skipped. An empty list leaves
                        // the value null.
                        Object choice = field.getValue(getTrackerItem());

                        if (choice instanceof List) {
                            List<?> list = (List<?>) choice;
                            if (!list.isEmpty()) {
                                StringBuilder buf = new StringBuilder(40);
                                for (Object entry: list) {
                                    if (entry instanceof IdentifiableDto) {
                                        if (buf.length() > 0) {
                                            buf.append(",");
                                        }
                                        buf.append(((IdentifiableDto) entry).getId());
                                    }
                                }
                                value = buf.toString();
                            }
                        }
                        else if (choice instanceof IdentifiableDto) {
                            value = String.valueOf(((IdentifiableDto) choice).getId());
                        }
                    }
                    else {
                        Object obj = field.getValue(getTrackerItem());
                        value = obj != null ? obj.toString() : null;
                    }

                    TrackerLayoutLabelDto update = new TrackerLayoutLabelDto();
                    update.setTracker(getTracker());
                    update.setId(field.getId());
                    update.setDefaultValue(value);
                    // Setting required to TRUE marks this entry as an update record. The value may
                    // still be null, which means the field should be cleared.
                    update.setRequired(Boolean.TRUE);

                    fieldUpdates.add(update);
                }
            }
        }

        return fieldUpdates;
    }

    /**
     * Makes the data requested by referenced-tracker-field updates available before it is directly accessible by web form.
     *
     * @param refFieldUpdates a list of {@link ReferencedIssueFieldUpdateDto} objects with information derived from
     * their DTO representations.
     */
    public void setRefFieldUpdates(List<ReferencedIssueFieldUpdateDto> refFieldUpdates) {
        if (refFieldUpdates != null && refFieldUpdates.size() > 0) {
            List<String> refTypes = new ArrayList<String>(refFieldUpdates.size());
            Map<String, Integer> refCount = new HashMap<String, Integer>(refFieldUpdates.size());

            // These maps are replaced rather than merged, so loading a transition discards any
            // ref-type settings held before.
            refTypeFlags = new HashMap<String, Integer>();
            refTypeFilter = new HashMap<String, Integer>();
            refTypeAsynchron = new HashMap<String, Boolean>();
            refFieldsToUpdate = new HashMap<String, String>();

            for (ReferencedIssueFieldUpdateDto ref : refFieldUpdates) {
                if (ref != null && ref.getFieldUpdates() != null) {

                    String refType = ref.getRefType();
                    Integer count = refCount.get(refType);

                    int idx = (count != null ?  count.intValue() : 0);

                    refCount.put(refType, idx + 1);
                    // The per-type counter lets the same ref type appear more than once and still
                    // get distinct keys. For example, two updates of type "x" become "0#<b64 x>"
                    // and "1#<b64 x>". Whitespace is removed from the Base64 text so the key stays
                    // a single token in form parameter names.
                    refType = Integer.toString(idx) + "#" + Base64.encode(refType).replaceAll("\\s", "");
                    refTypes.add(refType);

                    if (ref.getFlags() != null) {
                        refTypeFlags.put(refType, ref.getFlags());
                    }

                    if (ref.getFilter() != null) {
                        refTypeFilter.put(refType, ref.getFilter());
                    }

                    if (ref.getMode() != null) {
                        refTypeAsynchron.put(refType,
                                ReferencedIssueFieldUpdateDto.ASYNCHRON.equals(ref.getMode()));
                    }

                    // Blank default values are skipped, so those fields read back as
                    // "___DONT_MODIFIY_VALUE__" through getReferencedFieldChange.
                    for (TrackerLayoutLabelDto update : ref.getFieldUpdates()) {
                        String value = StringUtils.trimToNull(update.getDefaultValue());

                        if (value != null) {
                            refFieldsToUpdate.put(encodeRefFldId(refType, update), value);
                        }
                    }
                }
            }

            setSelectedRefTypes(refTypes.toArray(new String[refTypes.size()]));
        }
    }

    protected static Integer getIntValue(Map<String, Integer> map, String key) {
        return (map != null ?  map.get(key) : null);
    }

    /**
     * Returns the integer mode value for the given reference key.
     *
     * @param map   a {@link Map} object, from which the field-mode values are looked-up.
     *
     * @param key   the reference field key
     *
     * @return      either the constant {@link ReferencedIssueFieldUpdateDto#SYNCHRON}
     *              or {@link ReferencedIssueFieldUpdateDto#ASYNCHRON}
     */
    protected static Integer getMode(Map<String, Boolean> map, String key) {
        Boolean value = map != null ? map.get(key) : null;
        // A null map, a missing key, or false all give SYNCHRON.
        return (value != null && value ? ReferencedIssueFieldUpdateDto.ASYNCHRON : ReferencedIssueFieldUpdateDto.SYNCHRON);
    }

    /**
     * Constructs and encapsulates referenced-issue field-updates as a {@link List} object which contains
     * {@link ReferencedIssueFieldUpdateDto} objects.
     *
     * @return a list of {@link ReferencedIssueFieldUpdateDto} object representing referenced-issue field-updates
     */
    public List<ReferencedIssueFieldUpdateDto> getRefFieldUpdates() {
        List<ReferencedIssueFieldUpdateDto> result = Collections.emptyList();

        if (selectedRefTypes != null && selectedRefTypes.length > 0 && refFieldsToUpdate != null && refFieldsToUpdate.size() > 0) {
            Map<String, ReferencedIssueFieldUpdateDto> references = new HashMap<String, ReferencedIssueFieldUpdateDto>(selectedRefTypes.length);

            for (String refKey : selectedRefTypes) {
                if (refKey != null) {
                    // Each selected key has the form "<index>#<Base64 of the ref type>", as built
                    // by setRefFieldUpdates. Only the part after the first '#' is decoded; with no
                    // '#', indexOf returns -1 and the whole key is used. If decoding throws, the
                    // raw text is kept as the ref type.
                    String refType = refKey.substring(refKey.indexOf('#') + 1);

                    try {
                        refType = Base64.decodeToString(refType);
                    } catch (Throwable notEncoded) { }

                    references.put(refKey, new ReferencedIssueFieldUpdateDto(refType, getIntValue(refTypeFlags, refKey), getIntValue(refTypeFilter, refKey),
                            new ArrayList<TrackerLayoutLabelDto>(), getMode(refTypeAsynchron, refKey)));
                }
            }

            for (Map.Entry<String, String> refFieldUpdate : refFieldsToUpdate.entrySet()) {
                String refFldKey = refFieldUpdate.getKey();
                if (refFldKey != null && refFieldUpdate.getValue() != null) {

                    // Field keys follow encodeRefFldId: "<ref key>|<field id>|<input type>|<Base64
                    // label>". The first three '|' positions split the key into those four parts.
                    // The ref key and the Base64 text contain no '|', so these positions are
                    // unambiguous.
                    int refKeyEnd = refFldKey.indexOf('|');
                    int fldIdEnd = refFldKey.indexOf('|', refKeyEnd + 1);
                    int typeIdEnd = refFldKey.indexOf('|', fldIdEnd + 1);

                    // Updates whose ref key is not among the selected ref types find no entry here
                    // and are dropped, so deselecting a type discards its field values.
                    ReferencedIssueFieldUpdateDto reference = references.get(refFldKey.substring(0, refKeyEnd));
                    if (reference != null) {
                        TrackerLayoutLabelDto update = new TrackerLayoutLabelDto();

                        update.setId(Integer.valueOf(refFldKey.substring(refKeyEnd + 1, fldIdEnd)));
                        update.setInputType(Integer.parseInt(refFldKey.substring(fldIdEnd + 1, typeIdEnd)));
                        update.setLabel(refFldKey.substring(typeIdEnd + 1));
                        update.setDefaultValue(refFieldUpdate.getValue());

                        try {
                            update.setLabel(Base64.decodeToString(update.getLabel()));
                        } catch (Throwable notEncoded) { }

                        reference.getFieldUpdates().add(update);
                    }
                }
            }

            result = new ArrayList<ReferencedIssueFieldUpdateDto>(references.size());

            // Only reference types with at least one field update are returned. A selected type
            // with no field values is left out of the result entirely.
            for (ReferencedIssueFieldUpdateDto reference : references.values()) {
                if (reference.getFieldUpdates().size() > 0) {
                    result.add(reference);
                }
            }
        }

        return result;
    }

    /**
     * Defines and applies the form validation rules, before the web form is submitted or controller-executed.
     *
     * @param mapping
     *      the Struts mapping associated with the form
     * @param request
     *      the servlet context request object, where request parameters are looked-up
     * @return
     *      the validation error object with information about the validation errors occurred
     *      on the data-model, which is empty if the form passes the validation test.
     */
    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {

        ActionErrors errors = super.validate(mapping, request);

        if (errors == null) {
            errors = new ActionErrors();
        }

        // The source and destination statuses must differ. The duplicate check below runs only
        // when no other error was found.
        if (IdentifiableDto.equals(fromStatus, toStatus)) {
            errors.add("org.apache.struts.action.ERROR", new ActionMessage("error.tracker.transition.from.to.same"));
        }

        if (errors.isEmpty()) {

            Integer transitionId = getTransition_id();
            // The transition being edited is excluded by its ID. When the ID is null, meaning a
            // new transition, any transition with the same status pair is reported. Only the first
            // clash is reported.
            List<WorkflowTransitionDto> transitions = WorkflowTransitionDaoImpl.getInstance().findByTrackerId(getTracker().getId());

            // Another transition between the same statuses must not exist
            for (WorkflowTransitionDto transition : transitions) {
                if (IdentifiableDto.equals(fromStatus, transition.getFromStatus()) && IdentifiableDto.equals(toStatus, transition.getToStatus())
                        && (transitionId == null || !transitionId.equals(transition.getId()))) {

                    String fromStatusName = getFromStatus();
                    String toStatusName = getToStatus();

                    fromStatusName = getText("tracker.choice." + fromStatusName + ".label", fromStatusName);
                    toStatusName = getText("tracker.choice." + toStatusName + ".label", toStatusName);

                    errors.add("org.apache.struts.action.ERROR", new ActionMessage("error.tracker.transition.exists", fromStatusName, toStatusName));

                    break;
                }
            }
        }

        return errors;
    }

}
