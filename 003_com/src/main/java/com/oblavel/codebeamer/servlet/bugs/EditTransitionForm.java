/*
 * Backs the form for creating or editing a workflow transition between two status choices of a
 * tracker, together with the field values the transition sets on an item. On a non-POST request,
 * reset loads the stored transition named by the transitionId parameter and feeds its field
 * updates through setFieldUpdates into the inherited mass-update state. On submit, getFieldUpdates
 * turns the fields marked for update back into update DTOs, and validate rejects a transition
 * whose from and to statuses match or that duplicates another transition of the tracker. The
 * status and date option lists and the editable field list are built lazily and cached on the form
 * instance.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.impl.WorkflowTransitionDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.utils.DateChoice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.util.LabelValueBean;

public class EditTransitionForm extends MassUpdateTaskForm {

    private String name = null;
    private NamedDto fromStatus = null;
    private NamedDto toStatus = null;
    private String transId = null;
    private List<TrackerLayoutLabelDto> fields = null;
    private List<LabelValueBean> dates = null;

    /** {@inheritDoc} */
    @Override
    public TrackerLayoutDto getLayout() {
        if (layout == null) {
            layout = trackerManager.getBasicLayout(tracker.getId());
        }
        return layout;
    }

    /** {@inheritDoc} */
    @Override
    public List<TrackerLayoutLabelDto> getLayoutList() {
        // do a shallow clone
        if (fields == null) {
            fields = new ArrayList<TrackerLayoutLabelDto>(getLayout().getFields());
            // remove the excluded built-in fields
            Iterator<TrackerLayoutLabelDto> it = fields.iterator();
            while (it.hasNext()) {
                TrackerLayoutLabelDto field = it.next();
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
                    it.remove();
                    break;

                default:
                    // remove calculated fields
                    if (StringUtils.isNotBlank(field.getFormula())) {
                        it.remove();
                    }
                    break;
                }
            }
        }
        return fields;
    }

    /**
     * Get the status option list.
     *
     * @return the status option list.
     */
    public List<LabelValueBean> getStatusOptions() {
    	this.insertAnyField = false;
    	List<LabelValueBean> options =  getChoiceOptions(String.valueOf(7));
    	this.insertAnyField = true;
        return options;
    }

	/**
	 * Builds the date choices once. The first entry carries the same "don't modify" sentinel that
	 * setFieldValue reads as "leave unchanged", and "--" carries "NULL", which setFieldValue
	 * stores as null. The DateChoice options follow, keyed by their ids.
	 */
	public List<LabelValueBean> getDateOptions() {
		if ( dates == null ) {
			dates = new ArrayList<LabelValueBean>();
			dates.add(new LabelValueBean("<don't modify>", "___DONT_MODIFIY_VALUE__"));
			dates.add(new LabelValueBean("--", "NULL"));
			for (final DateChoice option : DateChoice.getOptions()) {
				dates.add(new LabelValueBean(option.getLabel(), option.getId().toString()));
			}
		}

		return dates;
	}

    /** {@inheritDoc} */
    @Override
    protected Date parseDate(String string) {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);
        this.name = null;
        this.fromStatus = null;
        this.toStatus = null;
        this.transId = null;

        if (!request.getMethod().equalsIgnoreCase("POST")) {
            String trans_id = request.getParameter("transitionId");
            if (tracker != null && StringUtils.isNotBlank(trans_id)) {
                WorkflowTransitionDto dto = WorkflowTransitionDaoImpl.getInstance().findById(tracker.getId(), Integer.valueOf(trans_id));
                if (dto != null) {
                    this.fromStatus = dto.getFromStatus();
                    this.toStatus = dto.getToStatus();
                    this.name = dto.getName();
                    setFieldUpdates(WorkflowTransitionDaoImpl.getInstance().getFieldUpdates(dto));
                }
            }
        }
    }

    /**
     * Return original form field values, where the key is the field id and the value
     * is the set values.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getFieldValues() {
        return getReferenceHandlerSupport().getFieldReferenceData();
    }

    /**
     * Return form field value for the given id.
     * Returns the 'NULL' if there is nothing set.
     */
    public String getFieldValue(final String field) {
    	final String value = this.isToUpdate(Integer.valueOf(field)) ?  this.getFieldValues().get(field) : "___DONT_MODIFIY_VALUE__";
        return (value != null ? value : "NULL");
    }

    /**
     * Sets one of the form field values.
     */
    public void setFieldValue(final String field, final String value) {
        this.getFieldValues().put(field, ("NULL".equals(value) ? null : value));
        this.setToUpdate(Integer.valueOf(field), !"___DONT_MODIFIY_VALUE__".equals(value));
    }

    /**
     * @return the name of the transition
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the new name of the transition
     */
    public void setName(final String name) {
        // Blank names are stored as null.
        this.name = StringUtils.trimToNull(name);
    }

    /**
     * @return the from status
     */
    public NamedDto getFromStatusDto() {
        return fromStatus;
    }

    /**
     * @return the name of the from status
     */
    public String getFromStatus() {
        return (this.fromStatus != null ? this.fromStatus.getName() : "--");
    }

    /**
     * @param fromStatus the new fromStatus
     */
    public void setFromStatus(final String fromStatus) {
        // The submitted value is resolved to a choice of the same field 7 that supplies
        // getStatusOptions, so from and to statuses come from one option list.
        this.fromStatus = getChoice(Integer.valueOf(7), fromStatus);
    }

    /**
     * @return the to status
     */
    public NamedDto getToStatusDto() {
        return toStatus;
    }

    /**
     * @return the name of the to status
     */
    public String getToStatus() {
        return (this.toStatus != null ? this.toStatus.getName() : "--");
    }

    /**
     * @param toStatus the new toStatus
     */
    public void setToStatus(final String toStatus) {
        this.toStatus = getChoice(Integer.valueOf(7), toStatus);
    }

    /**
     * @return the transition's id
     */
    public String getTransitionId() {
        return transId;
    }

    /**
     * @param transitionId The id of the transition. Can be null.
     */
    public void setTransitionId(final String transitionId) {
        // Blank ids become null, which getTransition_id and validate treat as a new transition.
        transId = StringUtils.trimToNull(transitionId);
    }

    /**
     * Return the id of the edited transition, or null if there is none.
     */
    @Override
	public Integer getTransition_id() {
    	// Parses the trimmed id on every call, so a non-numeric id throws NumberFormatException
    	// here and in validate.
    	return this.transId != null ? Integer.valueOf(this.transId) : null;
    }

    /**
     * @param fieldUpdates The field updates of the transition. Can be null.
     */
    public void setFieldUpdates(List<TrackerLayoutLabelDto> fieldUpdates) {
        if (fieldUpdates != null && !fieldUpdates.isEmpty()) {
        	TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(this.user);

            for (TrackerLayoutLabelDto update : fieldUpdates) {
                String value = StringUtils.trimToNull(update.getDefaultValue());
                if (value != null) {
                    if (update.isDynamicChoice() || update.isMemberChoice()) {
                        setReferenceFieldIds(update.getId(), value);
                    } else if (update.getId().intValue() == 8 || update.getId().intValue() == 9) {
                        setFieldValue(String.valueOf(update.getId()), value);
                    } else if (update.isUserDefined()) {
                    	setCustomFieldValue(String.valueOf(update.getId()), value);
                    } else {
                        TrackerItemManager.getInstance().setDefaultValue(getTrackerItem(), update, true, resolver);
                    }
                }

                // Marks the field even when its value was blank, so a stored update without a
                // value still shows as "update" rather than "don't modify".
                setToUpdate(update.getId(), true);
            }
        }
    }

    /**
     * @return the field updates to store with the transition
     */
    @SuppressWarnings("unchecked")
    public List<TrackerLayoutLabelDto> getFieldUpdates() {
        List<TrackerLayoutLabelDto> fieldUpdates = Collections.emptyList();

        if (!getFieldsToUpdate().isEmpty()) {
            fieldUpdates = new ArrayList<TrackerLayoutLabelDto>(getFieldsToUpdate().size());

            // Iterates getLayoutList in layout order, so a marked field that the filter removed
            // from that list is never emitted.
            for (TrackerLayoutLabelDto field : getLayoutList()) {
                if (isToUpdate(field.getId())) {
                    String value = null;
                    if (field.isDynamicChoice() || field.isMemberChoice()) {
                        value = getReferenceFieldIds(field.getId());
                    } else if (field.getId().intValue() == 8 || field.getId().intValue() == 9) {
                        value = (String)getFieldValues().get(String.valueOf(field.getId()));
                    } else if (field.isUserDefined()) {
                    	value = (String)getCustomFieldValue(String.valueOf(field.getId()));
                    } else if (field.isChoiceField()) {
                        Object choice = field.getValue(getTrackerItem());
                        if ( choice instanceof List ) {
                        	List list = ((List) choice);
                        	if (!list.isEmpty()) {
                        		StringBuilder buf = new StringBuilder(40);
                        		for (Object entry : list) {
									if ( entry instanceof IdentifiableDto ) {
										if ( buf.length()>0 ) {
											buf.append(",");
										}
										buf.append(((IdentifiableDto) entry).getId());
									}
								}
                        		value = buf.toString();
                        	}
                        } else if ( choice instanceof IdentifiableDto ) {
                        	value = String.valueOf(((IdentifiableDto) choice).getId());
                        }
                    } else {
                        Object obj = field.getValue(getTrackerItem());
                        if (obj != null) {
                            value = obj.toString();
                        }
                    }

                    // Each update is a fresh DTO that carries only the tracker, the field id, the
                    // value and required set to TRUE, whatever the source field's own flags were.
                    TrackerLayoutLabelDto update = new TrackerLayoutLabelDto();
                    update.setTracker(getTracker());
                    update.setId(field.getId());
                    update.setDefaultValue(value);
                    update.setRequired(Boolean.TRUE);
                    fieldUpdates.add(update);
                }
            }
        }
        return fieldUpdates;
    }

	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		// The parent's errors are kept. A null result is replaced so that the checks below always
		// have a collection to add to.
		ActionErrors errors = super.validate(mapping, request);
		if(errors == null) {
			errors = new ActionErrors();
		}

        if (IdentifiableDto.equals(fromStatus, toStatus)) {
			errors.add("org.apache.struts.action.ERROR", new ActionMessage("error.tracker.transition.from.to.same"));
        }

        // The duplicate check runs only when no error has been found so far, which skips the
        // database query once from and to already match.
        if (errors.isEmpty()) {
        	final Integer transitionId = getTransition_id();
        	final List<WorkflowTransitionDto> transitions = WorkflowTransitionDaoImpl.getInstance().findByTrackerId(getTracker().getId());
        	// A stored transition with the same from and to statuses counts as a duplicate unless
        	// it is the transition being edited. When editing id 12 from A to B, stored transition
        	// 12 A→B is ignored, but stored transition 15 A→B adds the error. The loop stops at
        	// the first match, so at most one such error is added.
        	for (WorkflowTransitionDto transition : transitions) {
        		if (IdentifiableDto.equals(fromStatus, transition.getFromStatus()) &&
        			IdentifiableDto.equals(toStatus, transition.getToStatus()) &&
        			(transitionId == null || !transitionId.equals(transition.getId()))) {
        			errors.add("org.apache.struts.action.ERROR", new ActionMessage("error.tracker.transition.exists", getFromStatus(), getToStatus()));
        			break;
        		}
        	}
        }
        return errors;
	}
}
