/*
 * Backs the page that creates or edits a tracker item. reset builds the TrackerItemDto for the
 * request: an empty item, an item loaded by task_id, or a child or sibling of another item. It
 * then picks the tracker and workflow transition and initializes the item. Struts then fills the
 * item through the property setters, which turn text into numbers, dates and choice options, and
 * validate checks the HTTP method, the tracker, the references and every readable field. The typed
 * text of custom, estimated-hours and spent-hours inputs is kept apart in numericInputValues, so
 * the page can echo back unparseable input and validation can tell it from an empty field. reset
 * must run before the setters, because most of them dereference trackerItem without a null check.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.bugs.controller.AllowedTrackersConfig;
import com.oblavel.codebeamer.utils.DurationFormat;
import com.oblavel.codebeamer.utils.FancyDate;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.util.LabelValueBean;

/**
 * Relies on inherited state (tracker, layout, user, locale, the managers and
 * referenceHandlerSupport) that reset and the getters below read and replace.
 */
public class AddUpdateTaskForm extends TrackerBrowseForm {

    private static final Logger log = Logger.getLogger(AddUpdateTaskForm.class);

    /** request parameter holding the login of the default owner */
    public static final String PARAM_DEFAULT_OWNER = "defaultOwner";

    /**
     * Request parameter holding the id of the tracker reset preselects, when that id is among the
     * allowed trackers.
     */
    public static final String PARAM_DEFAULT_TRACKER = "defaultTracker";
    /**
     * reset reads an AllowedTrackersConfig under this session key and then removes it, so a config
     * placed there applies to one request only.
     */
    public static final String SESSION_ATTRIBUTE_ALLOWED_TRACKER_CONFIG = "SESSION_ATTRIBUTE_ALLOWED_TRACKER_CONFIG";

    /**
     * Fallback pattern for formatDate when there is no user or the user has no date-time pattern
     * of their own.
     */
    protected static final String DATETIME_FORMAT  = "yyyy-MM-dd HH:mm";

    /** technical field for "Status" field */
    protected static final String STATUS_FIELD = String.valueOf(7);

    /**
     * Allowed trackers, filled by reset when it has to choose a tracker, otherwise built lazily by
     * getTrackers.
     */
    private List<TrackerDto> trackers = null;
    /**
     * The item being added or edited; it is null until reset or setTask_id sets it, and many
     * setters below fail with a NullPointerException if they run before that.
     */
    private TrackerItemDto trackerItem = null;
    /**
     * Transition loaded or auto-selected by reset; setTransition_id clears it when the transition
     * id changes while a layout is cached.
     */
    private WorkflowTransitionDto transition = null;

    /**
     * Kept in step with transition at the end of reset: it holds the transition's id, or null when
     * there is no transition.
     */
    private Integer transitionId = null;
    /**
     * True when the form was posted only to switch trackers; validate then skips reference and
     * field validation.
     */
    private boolean changingTrackerSubmit = false;

    /**
     * Holds the project id and the two tracker filter flags used by findTrackers; reset may
     * replace it with a config from the session.
     */
    private AllowedTrackersConfig allowedTrackersConfig = new AllowedTrackersConfig();

    /** map of the non-foreign keys (INTEGER, FLOAT and DATE) which have to be treated as String */
    private Map<Integer, String> numericInputValues = new HashMap<Integer, String>();

    /**
     * Plain form flag; nothing in this class reads it besides its getter.
     */
    private boolean submitted = false;

    /**
     * Default wiki format marker, the same value setTrackerItem gives the description of new
     * items.
     */
    private String comment_format = "W";
    private String comment = null;

    /**
     * Association inputs are plain form properties here; this class only stores and returns them.
     */
    private String association = null;
    private String associationType = null;
    private String associationComment = null;
    /**
     * Label/value pairs of association types, built once from the DAO on first use unless set from
     * outside.
     */
    private List<LabelValueBean> associationTypes = null;

    /**
     * Locale-dependent formats are rebuilt on every reset because the locale can change between
     * requests.
     */
    private NumberFormat integerFormat;
    private NumberFormat groupedDecimalFormat;
    private NumberFormat nogroupDecimalFormat;
    private DurationFormat durationFormat;

    /**
     * Lazy caches of field id to access flag; null means not yet computed, and reset sets both
     * back to null.
     */
    private transient Map<Integer, Boolean> readable;
    private transient Map<Integer, Boolean> editable;

    /**
     * Identifier of the parent item when adding a new item below another one
     */
    private String parent_id;

    /**
     * Should the new task be added "as a child" of the view item, before or after it
     */
    private String position;

    /** CTI mode: trackers of all projects are offered, but only those with a writable owner field */
    private String CTIMode;

    /** Constructor */
    public AddUpdateTaskForm() {
        // With insertAnyField off, reset takes the full path of tracker selection, item loading
        // and transition handling instead of just creating an empty item.
        insertAnyField = false;
    }

    /**
     * Set TrackerItem ID
     * @param id
     */
    public void setTask_id(String id) {
        // Keeps the current item when the same id arrives again, so values already bound to it
        // survive; a different id replaces it with a bare DTO holding only that id, and a blank id
        // clears it.
        if (StringUtils.isNotBlank(id)) {
            // Non-numeric text throws NumberFormatException out of this setter.
            Integer taskId = Integer.valueOf(id);
            if (trackerItem == null || !taskId.equals(trackerItem.getId())) {
                trackerItem = new TrackerItemDto(taskId);
            }
        } else {
            trackerItem = null;
        }
    }

    /**
     * Get the current TrackerItem ID as String
     * @return
     */
    public String getTask_id() {
        // Null both when there is no item and when the item is new and has no id yet.
        String id = (trackerItem != null && trackerItem.getId() != null ? trackerItem.getId().toString() : null);
        return id;
    }

    public void setDescriptionFormat(String format) {
        // Blank or null input is stored as an empty string, never as null.
        trackerItem.setDescriptionFormat(StringUtils.trimToEmpty(format));
    }

    public String getDescriptionFormat() {
        return trackerItem.getDescriptionFormat();
    }

    public void setCommentFormat(String format) {
        // Null input becomes an empty string, so the comment format is never null after this
        // setter.
        this.comment_format = StringUtils.trimToEmpty(format);
    }

    public String getCommentFormat() {
        return this.comment_format;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        // A blank comment is stored as null, so later code can treat null as "no comment".
        this.comment = StringUtils.trimToNull(comment);
    }

    public void setSummary(String summary) {
        // The summary is trimmed, and null becomes an empty string, so the name is never null
        // after this setter.
        trackerItem.setName(StringUtils.trimToEmpty(summary));
    }

    public String getSummary() {
        return trackerItem.getName();
    }

    public void setDetails(String details) {
        // Blank details are stored as null rather than as an empty description.
        trackerItem.setDescription(StringUtils.trimToNull(details));
    }

    public String getDetails() {
        return trackerItem.getDescription();
    }

    public void setStartDate(String startDate) {
        // The text is parsed by FancyDate with the user's settings and locale; see parseDate.
        trackerItem.setStartDate(parseDate(startDate));
    }

    public String getStartDate() {
        // Formats the item's date with the user's pattern and time zone, or with DATETIME_FORMAT.
        return formatDate(trackerItem.getStartDate());
    }

    public void setCloseDate(String closeDate) {
        trackerItem.setEndDate(parseDate(closeDate));
    }

    public String getCloseDate() {
        return formatDate(trackerItem.getEndDate());
    }

    // field 10: estimated hours
    public void setEstimatedHours(String hours) {
        // The raw text is stored before parsing, so getEstimatedHours returns exactly what was
        // typed even when it cannot be parsed; for example "abc" is echoed back while the item's
        // value becomes null.
        numericInputValues.put(10, hours);
        // Text with a colon after its first character, such as "1:30", is parsed as a duration;
        // other text, such as "1.5", is parsed as a plain number.
        Number duration = parseDuration(hours);
        trackerItem.setEstimatedHours(duration == null ? null : new Double(duration.doubleValue()));
    }

    public String getEstimatedHours() {
        // Typed text wins over the stored value, so a failed parse is shown to the user unchanged.
        String value = numericInputValues.get(10);
        if (value != null) {
            return value;
        }

        // Without typed text the item's value is formatted, and field 10's multiple-selection flag
        // chooses between duration format and plain decimal format.
        return formatDuration(getLayout().getField(10), trackerItem.getEstimatedHours());
    }

    // field 11: spent hours
    public void setSpentHours(String hours) {
        // Same scheme as estimated hours: raw text is kept under field 11 and the parsed number
        // goes to the item, or null when parsing fails.
        numericInputValues.put(11, hours);
        Number duration = parseDuration(hours);
        trackerItem.setSpentHours(duration == null ? null : new Double(duration.doubleValue()));
    }

    public String getSpentHours() {
        // Typed text for field 11 is returned first; the formatted item value is only the
        // fallback.
        String value = numericInputValues.get(11);
        if (value != null) {
            return value;
        }

        return formatDuration(getLayout().getField(11), trackerItem.getSpentHours());
    }

    /** Get the field values defined by the filter-expression from tracker configuration. */
    @Override
    protected Map<Object, TrackerChoiceOptionDto> getFieldChoiceOptionMap(Integer fieldId) {
        // When the field has a filter expression, the handler decodes the matching choices and
        // only TrackerChoiceOptionDto entries are kept, keyed by id in the order they were
        // decoded.
        TrackerLayoutLabelDto field = getLayout().getField(fieldId);

        if (field != null && StringUtils.isNotBlank(field.getFilter())) {
            List<? extends NamedDto> filtered = TrackerItemFieldHandler.getInstance(user).decodeChoiceValues(field, field.getFilter());
            if (filtered != null && filtered.size() > 0) {
                // LinkedHashMap keeps the decoded order, so the options appear in that order.
                Map<Object, TrackerChoiceOptionDto> filteredOptionMap = new LinkedHashMap<Object, TrackerChoiceOptionDto>(filtered.size());
                for (NamedDto choice : filtered) {
                    if (choice instanceof TrackerChoiceOptionDto) {
                        filteredOptionMap.put(choice.getId(), (TrackerChoiceOptionDto) choice);
                    }
                }

                return filteredOptionMap;
            }
        }

        // A field without a filter, or a filter that decodes to nothing, falls back to the
        // unfiltered options.
        return super.getFieldChoiceOptionMap(fieldId);
    }


    /**
     * Return a list of options for a select input label
     */
    @Override
    public List<LabelValueBean> getChoiceOptions(String fieldId) {
        // Takes the inherited option list and edits it in place: it drops some entries and
        // replaces numeric option values with option names.
        List<LabelValueBean> result = super.getChoiceOptions(fieldId);
        if (result != null && result.size() > 0) {
            // An empty set means nothing is removed unless the closed-status check below fills it.
            Set<String> valueToRemove = Collections.emptySet();

            // hide closed statuses for users without permission
            if (STATUS_FIELD.equals(fieldId) &&
                    getTransition() == null &&
                    !getTrackerItem().isClosed() &&
                    !EntityCache.getInstance(getUser()).getUserPermissions(EntityCache.TRACKER_TYPE, getTracker().getId()).contains("issue_close")) {
                // Runs only for the status field, outside a transition, on an item that is not
                // closed, for a user without issue_close on this tracker; the ids of closed
                // statuses are then collected as strings to match the option values.
                List<TrackerStatusOptionDto> closedValues = trackerManager.getFlaggedStatusOptions(getTracker(), TrackerItemDto.Flag.Closed);
                if (closedValues != null && closedValues.size() > 0) {
                    valueToRemove = new HashSet<String>(closedValues.size());
                    for (TrackerStatusOptionDto status : closedValues) {
                        valueToRemove.add(status.getId().toString());
                    }
                }
            }

            // Id-keyed choice map of this field; when it is null, the values are left as they are.
            Map<Object, TrackerChoiceOptionDto> choices = getChoiceValueMap().get(Integer.valueOf(fieldId));
            for (Iterator<LabelValueBean> it = result.iterator(); it.hasNext();) {
                LabelValueBean value = it.next();
                // Entries valued "-1" and entries valued with a closed-status id are removed
                // through the iterator; every other entry is kept.
                if (!"-1".equals(value.getValue()) && (valueToRemove == null || !valueToRemove.contains(value.getValue()))) {
                    // The "NULL" placeholder and the any-value placeholder are kept as they are.
                    if (choices == null || "NULL".equals(value.getValue()) || anyValue.equals(value.getValue())) {
                        continue;
                    }

                    //depending on tracker configuration screen setting the value can be the id (for integer values) or name (for other ones.)
                    // So the name has to be kept in order to avoid date store problem.
                    try {
                        // A numeric value is swapped for its option's name; for example, the value
                        // "3" becomes that option's name when option 3 exists. Non-numeric values
                        // throw, and the catch leaves them unchanged.
                        TrackerChoiceOptionDto option = choices.get(Integer.valueOf(value.getValue()));
                        if (option != null) {
                            value.setValue(option.getName());
                        }
                    } catch (Throwable ex) {
                        // keep the original value
                    }
                } else {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the list.
                    it.remove();
                }
            }
        }

        return result;
    }

    /**
     * Blank text and the "NULL" placeholder resolve to no choice; otherwise the field's choice map
     * is searched with the lower-cased name as key.
     */
    protected TrackerChoiceOptionDto getChoice(Integer labelId, String name) {
        if (StringUtils.isNotBlank(name) && !"NULL".equals(name)) {
            Map<Object, TrackerChoiceOptionDto> choices = getChoiceValueMap().get(labelId);
            if (choices != null) {
                return choices.get(name.toLowerCase());
            }
        }

        return null;
    }

    /**
     * Same choice map as the name lookup, but searched by Integer id; a null id or an unknown
     * field gives null.
     */
    protected TrackerChoiceOptionDto getChoice(Integer labelId, Integer id) {
        if (id != null) {
            Map<Object, TrackerChoiceOptionDto> choices = getChoiceValueMap().get(labelId);
            if (choices != null) {
                return choices.get(id);
            }
        }

        return null;
    }

    /** Convert String array to list of NamedDto. */
    private List<TrackerChoiceOptionDto> convertToChoiceField(Integer labelId, String[] value) {
        // Returns null for null or empty input, but an empty list when none of the names resolves,
        // because unknown names are skipped.
        List<TrackerChoiceOptionDto> list = null;
        if (value != null && value.length > 0) {
            list = new ArrayList<TrackerChoiceOptionDto>(value.length);
            for (int i = 0; i < value.length; i++) {
                TrackerChoiceOptionDto choice = getChoice(labelId, value[i]);
                // do not add null-values
                if (choice != null) {
                    list.add(choice);
                }
            }
        }

        return list;
    }

    /** Convert list of NamedDto to String array of ids. */
    private String[] convertToChoiceFieldIds(Integer label_id, List<? extends IdentifiableDto> items) {
        // Despite its name, this method returns option names, since the choice setters resolve
        // names, not ids; the result always has at least one element.
        if (items != null && (!items.isEmpty()) ) {
            List<String> ids = new ArrayList<String>(items.size());
            for (IdentifiableDto dto : items) {
                if (dto == null || dto.getId() == null) {
                    continue;
                }

                // it is a NamedDto, and the name is filled
                if (dto instanceof NamedDto) {
                    NamedDto named = (NamedDto) dto;
                    if (StringUtils.isNotBlank(named.getName())) {
                        // A filled name is used directly, without checking it against the field's
                        // choices.
                        ids.add(named.getName());
                        continue;
                    }
                }

                // it is not a NamedDto or the name is not filled
                TrackerChoiceOptionDto choice = getChoice(label_id, dto.getId());
                if (choice != null) {
                    ids.add(choice.getName());
                }

            }
            if (ids.isEmpty()) {
                // When nothing resolves, the "NULL" placeholder is returned, which setters and
                // validation treat as no value.
                ids.add("NULL");
            }
            return ids.toArray(new String[ids.size()]);
        } else {
            return new String[] { "NULL" };
        }
    }

    /**
     * Set the field value.
     *
     * @param values the selected choice names
     */
    @Override
    public void setChoiceFieldValues(String fieldId, String[] values) {
        // A null field id is ignored; a non-numeric id throws NumberFormatException.
        if (fieldId != null) {
            Integer labelId = Integer.valueOf(fieldId);

            List<TrackerChoiceOptionDto> list = convertToChoiceField(labelId, values);
            // Foreign-key fields hold one value, so only the first resolved choice is stored, or
            // null; other fields receive the whole list, which may be null or empty.
            if (TrackerLayoutLabelDto.isForeignKey(labelId.intValue())) {
                TrackerLayoutLabelDto.setValue(trackerItem, labelId.intValue(), list != null && !list.isEmpty() ? list.get(0) : null);
            } else {
                TrackerLayoutLabelDto.setValue(trackerItem, labelId.intValue(), list);
            }
        }
    }

    /**
     * Get the field values.
     *
     * @return String[] of selected values
     */
    @Override
    public String[] getChoiceFieldValues(String fieldId) {
        String[] values = null;
        if (fieldId != null) {
            Integer labelId = Integer.valueOf(fieldId);
            List<? extends IdentifiableDto> list = null;
            // Status and priority come from the item's own properties and become a single-item
            // list only when they have an id; otherwise the list stays null and becomes {"NULL"}.
            if (labelId.intValue() == 7) {          // status
                if (trackerItem.getStatus() != null && trackerItem.getStatus().getId() != null) {
                    list = PersistenceUtils.createSingleItemList(trackerItem.getStatus());
                }
            } else if (labelId.intValue() == 2) {   // priority
                if (trackerItem.getNamedPriority() != null && trackerItem.getNamedPriority().getId() != null) {
                    list = PersistenceUtils.createSingleItemList(trackerItem.getNamedPriority());
                }
            } else {
                // NOTE: nothing to do with dynamic choices
                list = (List<? extends IdentifiableDto>) TrackerLayoutLabelDto.getValue(getTrackerItem(), labelId.intValue());
            }

            // A null or empty list comes back as {"NULL"}, so the select shows no selection.
            values = convertToChoiceFieldIds(labelId, list);
        }

        return values;
    }

    /**
     * Set the field value. Validation is not triggered here.
     *
     * @param key field lable id
     * @param object input value
     */
    public void setCustomFieldValue(String key, Object object) {
        // The trimmed text is stored before the field is even looked up, so it survives for
        // getCustomFieldValue and for validateField's check for invalid input.
        Integer labelId = Integer.valueOf(key);
        String value = object != null ? StringUtils.trimToNull(object.toString()) : null;
        numericInputValues.put(labelId, value);

        // Fields missing from the current layout, for example because the user cannot see them,
        // are logged and left unchanged on the item.
        TrackerLayoutLabelDto field = getLayout().getField(labelId);
        if (field == null) {
            log.warn("Label (id: " + labelId + ") not accessible in tracker (id: " + getTracker_id() + ")");
            return;
        }

        // normalize the value
        if (value != null) {
            // The "NULL" placeholder clears the field, like blank input does.
            if ("NULL".equals(value)) {
                object = null;
            } else {
                // Input type 1 or 2 is parsed as a number, 3 as a date, 4 as a Boolean; any other
                // type is stored as the trimmed text.
                switch (field.getInputType()) {
                    case 1: // integer
                    case 2: // decimal
                        // parseNumber gives null for text it cannot fully parse, so the item's
                        // field is cleared while the raw text stays in numericInputValues for
                        // validation to report.
                        object = parseNumber(value);
                        break;

                    case 3: // date
                        object = parseDate(value);
                        break;

                    case 4: // checkbox
                        // Boolean.valueOf is true only for "true" in any letter case; any other
                        // text becomes false.
                        object = Boolean.valueOf(value);
                        break;

                    default:
                        object = value;
                }
            }
        } else {
            object = null;
        }

        try {
            // A failing setter is only logged, so a bad value never aborts the binding of the
            // other fields.
            field.setValue(trackerItem, object);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Returns the text the user typed when there is any; otherwise it formats the item's value by
     * type.
     */
    public Object getCustomFieldValue(String key) {
        Integer labelId = Integer.valueOf(key);
        Object value;

        // use saved value first
        value = numericInputValues.get(labelId);
        if (value != null) {
            return value;
        }

        try {
            TrackerLayoutLabelDto field = getLayout().getField(labelId);
            if (field != null) {
                value = field.getValue(getTrackerItem());
                if (value != null) {
                    if (value instanceof Number) {
                        // Numbers are formatted as decimals only for input type 2; dates use the
                        // user's date pattern.
                        value = formatNumber(field, (Number) value, field.getInputType() == 2);
                    } else if (value instanceof Date) {
                        value = formatDate((Date) value);
                    }
                }
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }

        return value;
    }

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // The tracker is cleared first, so after super.reset a non-null tracker comes only from
        // that call or from the steps below.
        tracker = null;

        super.reset(mapping, request);

        // Both decimal formats show two to six fraction digits; in an English locale 1234.5
        // becomes "1,234.50" with grouping and "1234.50" without.
        integerFormat = NumberFormat.getIntegerInstance(locale);
        groupedDecimalFormat = NumberFormat.getNumberInstance(locale);
        groupedDecimalFormat.setMinimumFractionDigits(2);
        groupedDecimalFormat.setMaximumFractionDigits(6);
        nogroupDecimalFormat = NumberFormat.getNumberInstance(locale);
        nogroupDecimalFormat.setMinimumFractionDigits(2);
        nogroupDecimalFormat.setMaximumFractionDigits(6);
        nogroupDecimalFormat.setGroupingUsed(false);

        durationFormat = new DurationFormat();

        // All per-request state is dropped here, because the form object can be reused across
        // requests.
        trackerItem = null;
        parent_id = null;
        position = null;
        readable = null;
        editable = null;
        associationType = null;
        association = null;
        associationComment = null;
        numericInputValues.clear();
        changingTrackerSubmit = false;

        TrackerItemDto sourceTrackerItem = null;

        //check if the filter came from the filter selection dialog
        AllowedTrackersConfig cfg = (AllowedTrackersConfig) request.getSession().getAttribute(SESSION_ATTRIBUTE_ALLOWED_TRACKER_CONFIG);
        // A config from the session takes the place of the request-based settings and is removed,
        // so it is not applied to a later request.
        if (cfg != null) {
            log.info("Using AllowedFilterConfig arrived in session: " + cfg);
            allowedTrackersConfig = cfg;
            request.getSession().removeAttribute(SESSION_ATTRIBUTE_ALLOWED_TRACKER_CONFIG);
        } else {
            // When super.reset already set a tracker, only that project's trackers are offered;
            // the owner filter is off unless setCTIMode turns it on.
            allowedTrackersConfig.setShowOnlyCurrentProjectsTracker(tracker != null);
            allowedTrackersConfig.setShowOnlyTrackersWithWritableOwner(false);

            //get project id for tracker list-box
            setProj_id(NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("proj_id"))));

            // Given CTIMode text overrides both filter flags set just above.
            setCTIMode(request.getParameter("CTIMode"));
        }

        // used by direct artifact insertion
        if (insertAnyField) {
            // Direct insertion only gets an empty item; tracker selection, loading and
            // initialization are skipped and only reference processing follows.
            setTrackerItem(new TrackerItemDto());
        } else {
            // use default owner from request
            String defaultOwner = request.getParameter(PARAM_DEFAULT_OWNER);
            // The login in defaultOwner becomes the supervisor, which filters the trackers and
            // becomes the new item's supervisor.
            UserDto supervisor = StringUtils.isNotBlank(defaultOwner) ? Acl.findUser(defaultOwner) : null;

            if (tracker == null) {
                // No tracker is known yet, so the allowed list is searched and its first entry is
                // the default.
                trackers = allowedTrackersConfig.findTrackers(getUser(), tracker, supervisor);
                if (trackers != null && trackers.size() > 0) {
                    // set the first one
                    tracker = trackers.get(0);

                    // check request param for default tracker
                    try {
                        // A missing parameter gives null; non-numeric text throws
                        // NumberFormatException, which the catch ignores; an id that is not in the
                        // allowed list leaves the first tracker selected.
                        Integer defaultTrackerId = NumberUtils.createInteger(request.getParameter(PARAM_DEFAULT_TRACKER));
                        if (defaultTrackerId != null) {
                            for (TrackerDto candidate : trackers) {
                                if (candidate.getId().equals(defaultTrackerId)) {
                                    tracker = candidate;
                                    break;
                                }
                            }
                        }
                    } catch (NumberFormatException ex) {
                        // ignore
                    }

                    // Exposes the chosen tracker id to the page.
                    request.setAttribute("tracker_id", tracker.getId());
                }
            } else {
                // set selected project's id in order to keep it on page refresh
                setProj_id(tracker.getProject().getId());
            }

            // if there is a task, shown it
            Integer task_id = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("task_id")));
            if (task_id != null) {
                // Loads the item with the current user's rights.
                TrackerItemDto item = trackerItemManager.getTrackerItemDao().findById(user, task_id);
                if (item == null) {
                    // When the lookup returns null, an empty item is used, and the tracker is
                    // taken from the tracker that owns that item id, when one is found.
                    setTrackerItem(new TrackerItemDto());

                    TrackerDto trc = trackerDao.findByItemId(task_id);
                    if (trc != null) {
                        setTracker_id(trc.getId());
                    }
                    getTrackerItem().setTracker(tracker);      // related non-persistent object -> can call setter here
                } else {
                    // Edits work on a clone, so changes made during binding and validation do not
                    // reach the loaded DTO; the closed flag comes from the loaded item.
                    setTrackerItem(item.clone());
                    request.setAttribute("isItemClosed", item.isClosed());

                    // set item's tracker
                    setTracker_id(item.getTracker().getId());
                }
            } else {
                // A new item gets the current user as submitter.
                setTrackerItem(new TrackerItemDto());
                getTrackerItem().setSubmitter(user);    // related non-persistent object -> can call setter here

                // add subtask to a parent, if given in request
                int parentId = NumberUtils.toInt(request.getParameter("parent_id"), -1);
                if (parentId > 0) {
                    position = Position.Child.name();
                } else if ((parentId = NumberUtils.toInt(request.getParameter("before"), -1)) > 0) {
                    position = Position.Before.name();
                } else if ((parentId = NumberUtils.toInt(request.getParameter("after"), -1)) > 0) {
                    position = Position.After.name();
                }

                // For all three positions the referenced item is set as the item's parent and its
                // tracker becomes the current one; parent_id is set only when that item is found.
                if (parentId > 0) {
                    TrackerItemDto parent = trackerItemManager.getTrackerItemDao().findById(user, Integer.valueOf(parentId));
                    if (parent != null) {
                        getTrackerItem().setParent(parent);         // related non-persistent object -> can call setter here
                        setTracker_id(parent.getTracker().getId()); // on parent task page, only add task is visible, so the child tracker can be determined in advance
                        parent_id = Integer.toString(parentId);
                    }
                }

                // set the currently selected tracker
                getTrackerItem().setTracker(tracker);   // related non-persistent object -> can call setter here

                // set currently used supervisor filter as user's subject
                if (supervisor != null) {
                    getTrackerItem().setSupervisors(PersistenceUtils.createSingleItemList(supervisor)); // related non-persistent object -> can call setter here
                    // return to the owner's page afterwards
                    setReferrerUrl("/userdata.do?user_id=" + supervisor.getId());
                }

                // set the item from we start copy attributes
                int sourceTrackerItemId = NumberUtils.toInt(request.getParameter("source_task_id"), -1);
                // A positive source_task_id names an item whose values initialize copies into the
                // new item.
                if (sourceTrackerItemId > 0) {
                    // The source item is looked up as the current user, whatever the default owner is.
                    sourceTrackerItem = trackerItemManager.findById(user, Integer.valueOf(sourceTrackerItemId));
                }
            }

            //Leave the reset action if the user have not access to any trackers
            if (tracker == null && (trackerItem == null || trackerItem.getId() == null)) {
                // Without a tracker and without an existing item nothing can be shown, so reset
                // stops here and also skips transition handling, populateRequest and reference
                // processing.
                return;
            }

            // capture the possible workflow transition_id
            int transition_id = NumberUtils.toInt(request.getParameter("transition_id"), -1);
            // Non-positive or missing ids become null; setTransition_id also drops the cached
            // layout when the id changes.
            setTransition_id(transition_id > 0 ? Integer.valueOf(transition_id) : null);

            //load the Transition, if Transition_id is provided
            if (transitionId != null) {
                // A transition that fails checkTransition is still kept; the failure only becomes
                // a global error message on the page.
                transition = trackerItemManager.getTransition(trackerItem, transitionId);
                if (transition != null) {
                    try {
                        trackerItemManager.checkTransition(user, trackerItem, transition, TrackerItemFieldHandler.getInstance(user), locale);
                    } catch (Exception ex) {
                        log.info(ex.getMessage());
                        GlobalMessages.getInstance(request).error("errors.message", ex.getMessage());
                    }
                }
            } else if (trackerItem.getId() == null) {   //Get the only available Transition
                // A new item with exactly one available transition uses it automatically; zero or
                // several leave transition null.
                List<WorkflowTransitionDto> initialTransitions = trackerItemManager.getAvailableTransitions(user, trackerItem);
                if (initialTransitions != null && initialTransitions.size() == 1) {
                    transition = initialTransitions.get(0);
                }
            }

            String transitionName = null;
            if (transition != null) {
                // transitionId is synced to the transition actually chosen, and the page gets its
                // name, or "Submit" or "Edit" when there is no transition.
                transitionId = transition.getId();
                transitionName = transition.getName();
            } else {
                transitionId = null;
                transitionName = trackerItem.getId() == null ? "Submit" : "Edit";
            }
            request.setAttribute("transitionName", transitionName);

            //Initialize the TrackerItem, if its a new item or a valid Transition is provided
            if (trackerItem.getId() == null || transition != null) {
                // Only new items and items going through a transition are initialized; a plain
                // edit keeps the loaded values.
                trackerItemManager.initialize(user, trackerItem, getLayoutList(), transition, sourceTrackerItem);
            }

            // initialize the references from the executed workflow rules
            referenceHandlerSupport.loadReferencesFromTrackerItem(trackerItem.getTracker().getId(), trackerItem, getLayoutList(), null, true);

            // Needs tracker to be non-null, which the early return above ensures when no item is
            // loaded.
            populateRequest(request);
        }

        // handle the potentially added / removed references
        referenceHandlerSupport.processRequest(request);
    }

    /**
     * @return true if the item/tracker is writable
     */
    public boolean isWritable() {
        // An existing item is writable when its tracker is set, is not a pull request and the
        // handler allows editing; a new item needs a writable tracker that is not a pull request
        // and create rights for the user.
        return (trackerItem != null && trackerItem.getId() != null ? trackerItem.getTracker() != null && !trackerItem.getTracker().isPullRequest() && TrackerItemFieldHandler.getInstance(user).isEditable(trackerItem)
                : (tracker != null && tracker.isWritable() && !tracker.isPullRequest()) && trackerItemManager.canCreateNewItem(user, tracker));
    }

    /**
     * Validate the user inputs and the salient fields used when adding or updating a task
     *
     * @param mapping
     * @param request
     */
    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        // Checks run in order, and the first two failures return at once, so field checks run only
        // for a POST with a known tracker.
        ActionErrors errors = super.validate(mapping, request);

        // Only POST submissions are accepted; any other method adds a global error.
        if (!request.getMethod().equalsIgnoreCase("POST")) {        //form submission is done with POST method only!!!
            String msg = "The method was <" + request.getMethod() + "> instead of POST.";
            log.warn(msg);
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("errors.message", msg));
            return errors;
        }

        // No tracker means the user may add items to none of the allowed trackers; the message
        // names the owner filter when it was in effect.
        if (tracker == null) {
            String msg = "The user <" + user + "> has no 'Add Issue' permission in any tracker";
            if (allowedTrackersConfig.isShowOnlyTrackersWithWritableOwner()) {
                msg += " with editable 'Owner/Supervisors' field";
            }

            log.info(msg);
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("errors.message", msg));
            return errors;
        }

        //Validate the form fields only if the regular save button is used
        if (!isChangingTracker()) {
            // References are saved to the item first, then the fields are validated; an
            // IllegalArgumentException from either step becomes a global error message.
            try {
                // validate the incoming references from the request, any error found here cancels tracker item saving
                saveReferencesToTrackerItem(request, trackerItem);

                validateParameters(errors);
            } catch (IllegalArgumentException ex) {
                log.info(ex.getMessage());
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("errors.message", ex.getMessage()));
            }
        }

        return errors;
    }
    /**
     * The populateRequest method populates all HTTP request with the required data populated in the form
     *
     * @param request
     */
    public void populateRequest(HttpServletRequest request) {
        // Item permissions are checked for the request's principal, which is cast to UserDto.
        TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance((UserDto) request.getUserPrincipal());
        Set<String> itemPerms = handler.getUserItemPermissions(trackerItem);
        request.setAttribute("canSubmitNew", itemPerms.contains("issue_add"));
        request.setAttribute("canAddAttachment", itemPerms.contains("issue_attachment_add"));
        request.setAttribute("canViewAttachment", itemPerms.contains("issue_attachment_view"));

        // Project permissions decide whether the choice-list configuration link is offered;
        // tracker must not be null here.
        Set<String> projectPerms = handler.getEntityCache().getUserPermissions(EntityCache.PROJECT_TYPE, tracker.getProject().getId());
        request.setAttribute("canConfigChoiceList", projectPerms.contains("tracker_admin"));
    }

    /**
     * Get the error message for invalid field of its type.
     *
     * @param field
     *
     * @return one of:
     * <li><b>errors.integer</b></li>
     * <li><b>errors.invalid.decimal</b></li>
     * <li><b>errors.date</b></li>
     * <li><b>errors.value</b></li>
     */
    protected String getFieldTypeError(TrackerLayoutLabelDto field) {
        // Input type 1 maps to the integer message, 2 to the decimal message, 3 to the date
        // message; every other type, the checkbox included, falls through to the generic value
        // message.
        switch (field.getInputType()) {
            case 1: // integer
                return "errors.integer";

            case 2: // decimal
                return "errors.invalid.decimal";

            case 3: // date
                return "errors.date";
        }

        return "errors.value";
    }

    /**
     * Validate the field value acording to the field type.
     *
     * @param errors the error container
     * @param field validated field
     * @param value field value to be validated
     */
    protected void validateField(ActionErrors errors, TrackerLayoutLabelDto field, Object value) {
        // Uses the localized label when the key exists, otherwise the field's label without BR
        // markup.
        String label = getText("tracker.field." + field.getLabel() + ".label", field.getLabelWithoutBR());

        // filled constraints
        boolean empty = "NULL".equals(value) || DtoComparator.IgnoreCase.compare(value, null) == 0;
        if (empty) {
            // An empty value with non-blank typed text means parsing failed, so a type error is
            // reported instead of a required error; for example, "12x" in an integer field gives
            // errors.integer.
            String strval = numericInputValues.get(field.getId());
            if (StringUtils.isNotBlank(strval) && !"NULL".equals(strval)) {
                log.info("Field <" + label + "> (" + field.getId() + ") has invalid value <" + strval + ">");
                errors.add(label, new ActionMessage(getFieldTypeError(field), "\"" + label + "\""));
            } else if (Boolean.TRUE.equals(field.getRequired())) {
                log.info("Field <" + label + "> (" + field.getId() + ") is required but is empty <" + value + ">");
                errors.add(label, new ActionMessage("errors.required", "\"" + label + "\""));
            }

            // Empty values are never checked against the minimum or maximum.
            return;
        }

        if (!getTrackerItem().isAggregated()) { // min and max value constraints are not checked for aggregated items
            if (StringUtils.isNotBlank(field.getMinValue())) {
                try {
                    // The bound is decoded according to the field's input type and compared with
                    // the value; a decoding or comparison failure is only logged, so a bad bound
                    // never blocks saving.
                    Comparable minValue = TrackerLayoutLabelDto.decodeString(user, field.getMinValue(), field.getInputType());
                    if (minValue.compareTo(value) > 0) {
                        errors.add(label, new ActionMessage("errors.invalid_min_value", label, field.getMinValue()));
                    }
                } catch (Throwable ex) {
                    log.warn("Field <" + label + "> (" + field.getId() + ") has invalid minimum value <" + field.getMinValue() + ">", ex);
                }
            }

            if (StringUtils.isNotBlank(field.getMaxValue())) {
                try {
                    Comparable maxValue = TrackerLayoutLabelDto.decodeString(user, field.getMaxValue(), field.getInputType());
                    // A value above the decoded maximum adds an error naming the field and the
                    // configured bound.
                    if (maxValue.compareTo(value) < 0) {
                        errors.add(label, new ActionMessage("errors.invalid_max_value", label, field.getMaxValue()));
                    }
                } catch (Throwable ex) {
                    log.warn("Field <" + label + "> (" + field.getId() + ") has invalid maximum value <" + field.getMaxValue() + ">", ex);
                }
            }
        }
    }

    /**
     * Validate the optional, required, min and max value constraints.
     *
     * @param errors the error container
     */
    protected void validateParameters(ActionErrors errors) {
        // Validates every field the user can read at level 1, the level getReadable uses, then
        // checks start and close date order.
        boolean endDateValidated = false;

        TrackerItemDto item = getTrackerItem();
        TrackerLayoutDto fields = getLayout();

        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
        for (TrackerLayoutLabelDto field : getLayoutList()) {
            // Fields the user cannot read at level 1 are skipped, even when they are required.
            if (!resolver.hasAccess(item, fields, field, 1)) {
                // only readable fields are validated
                continue;
            }

            Object value = null;
            // Dynamic choice fields are validated with the value held by the reference handler,
            // not with the item's property.
            if (field.isDynamicChoice()) {
                value = referenceHandlerSupport.getCurrentValue(getTracker().getId(), field.getId());
            } else {
                value = field.getValue(item);
            }

            validateField(errors, field, value);

            // field 9: close date
            endDateValidated = endDateValidated || field.getId().equals(9);
        }

        // Date order is checked only when no other error was found and field 9 was among the
        // validated fields; for example, a start date after the close date adds an error under
        // startDate.
        if (errors.isEmpty() && endDateValidated) {
            Date startDateValue = trackerItem.getStartDate();
            Date closeDateValue = trackerItem.getEndDate();
            if (startDateValue != null && closeDateValue != null && startDateValue.after(closeDateValue)) {
                errors.add("startDate", new ActionMessage("errors.start.close.date"));
            }
        }
    }

    /**
     * Returns the submitted flag as set by setSubmitted.
     */
    public boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    /**
     * @return TrackerItemDto trackerItem
     */
    public TrackerItemDto getTrackerItem() {
        return trackerItem;
    }

    /**
     * @param trackerItem The trackerItem to set.
     */
    public void setTrackerItem(TrackerItemDto trackerItem) {
        // New items get the current tracker and the "W" description format; loaded items keep
        // their own.
        if (trackerItem != null && trackerItem.getId() == null) {
            trackerItem.setTracker(getTracker());
            trackerItem.setDescriptionFormat("W");
        }
        this.trackerItem = trackerItem;
    }

    /**
     * @return Transition id
     */
    public Integer getTransition_id() {
        return transitionId;
    }

    /**
     * Set the transition_id
     *
     * @param id
     */
    public void setTransition_id(Integer id) {
        // Zero and negative ids mean no transition.
        if (id != null && id.intValue() <= 0) {
            id = null;
        }

        // reset layout if transition has changed
        if (IdentifiableDto.compareInteger(transitionId, id) != 0 && layout != null) {
            layout = null;
            transition = null;
        }

        this.transitionId = id;
    }

    public WorkflowTransitionDto getTransition() {
        return transition;
    }

    /**
     * @return TrackerLayoutDto layout
     */
    @Override
    public TrackerLayoutDto getLayout() {
        // An existing item takes the manager's layout; a new item takes the transition's layout
        // when there is a transition, otherwise the tracker's; the result is then filtered by
        // field visibility.
        if (layout == null) {
            TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

            if (trackerItem != null && trackerItem.getId() != null) {
                layout = trackerItemManager.getLayout(user, trackerItem, getTransition(), null);
            } else if (getTransition() != null) {
                layout = resolver.getTransitionLayout(tracker.getId(), getTransition());
            } else if (tracker != null) {
                layout = resolver.getTrackerLayout(tracker.getId());
            }

            layout = resolver.filterFields(layout, trackerItem, getFieldVisibility());
        }
        return layout;
    }

    /**
     * Maps each layout field id to whether the user has the given access level on the current
     * item; with no layout the result is an empty immutable map.
     */
    public Map<Integer, Boolean> getFieldAccessMap(int access) {
        Map<Integer, Boolean> result = Collections.emptyMap();

        TrackerLayoutDto _layout = getLayout();

        if (_layout != null && _layout.getFields() != null) {
            TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
            TrackerItemDto item = getTrackerItem();

            result = new HashMap<Integer, Boolean>(_layout.getFields().size());
            for (TrackerLayoutLabelDto field : _layout.getFields()) {
                result.put(field.getId(), resolver.hasAccess(item, _layout, field, access));
            }
        }

        return result;
    }

    public Map<Integer, Boolean> getReadable() {
        if (readable == null) {
            // Level 1 is the same level validateParameters uses to choose fields.
            readable = getFieldAccessMap(1);
        }

        return readable;
    }

    public Map<Integer, Boolean> getEditable() {
        if (editable == null) {
            // Level 3 is cached separately from the level 1 map.
            editable = getFieldAccessMap(3);
        }

        return editable;
    }
    /**
     * @return AssociationID
     */
    public String getAssociation() {
        return association;
    }

    /**
     * Set AssociationID
     *
     * @param association
     */
    public void setAssociation(String association) {
        this.association = association;
    }

    public List<LabelValueBean> getAssociationTypes() {
        // Built once from the DAO's association types, with the type id as the option value.
        if (associationTypes == null) {
            associationTypes = new ArrayList<LabelValueBean>();
            for (AssociationTypeDto type : AssociationDaoImpl.getInstance().findTypes()) {
                associationTypes.add(new LabelValueBean(type.getName(), type.getId().toString()));
            }
        }

        return associationTypes;
    }

    public String getAssociationType() {
        return associationType;
    }

    public void setAssociationType(String associationType) {
        this.associationType = associationType;
    }

    public void setAssociationTypes(List<LabelValueBean> associationTypes) {
        this.associationTypes = associationTypes;
    }

    public String getAssociationComment() {
        return associationComment;
    }

    public void setAssociationComment(String associationComment) {
        this.associationComment = associationComment;
    }

    /** Format the field value according to the nature of field. */
    protected String formatNumber(TrackerLayoutLabelDto field, Number number, boolean decimal) {
        // The field's multiple-selection flag chooses the grouped locale formats; without it
        // decimals use the ungrouped format and integers use toString, so 1234.5 becomes
        // "1,234.50" or "1234.50" and 1234 becomes "1,234" or "1234".
        String string = null;

        if (number != null) {
            if (decimal) {
                if (field != null && Boolean.TRUE.equals(field.getMultipleSelection())) {
                    string = groupedDecimalFormat.format(number);
                } else {
                    string = nogroupDecimalFormat.format(number);
                }
            } else {
                if (field != null && Boolean.TRUE.equals(field.getMultipleSelection())) {
                    string = integerFormat.format(number);
                } else {
                    string = number.toString();
                }
            }
        }

        return string;
    }

    private Number parseNumber(String str) {
        Number value = null;

        // The whole string must parse; with "12abc" the parse stops at index 2 rather than 5, so
        // null is returned. Grouped input such as "1,234.5" is accepted.
        if ((str = StringUtils.trimToNull(str)) != null) {
            try {
                ParsePosition pos = new ParsePosition(0);
                value = groupedDecimalFormat.parse(str, pos);
                if (pos.getIndex() != str.length()) {
                    log.warn("Cannot parse value <" + str + "> as number");
                    value = null;
                }
            } catch (Exception ex) {
                log.warn("Cannot parse value <" + str + "> as number: " + ex.getMessage());
            }
        }

        return value;
    }

    /** Format the duration value. */
    protected String formatDuration(TrackerLayoutLabelDto field, Number duration) {
        // The multiple-selection flag chooses duration notation; without it the plain ungrouped
        // decimal format is used.
        String string = null;

        if (duration != null) {
            if (field != null && Boolean.TRUE.equals(field.getMultipleSelection())) {
                string = durationFormat.format(duration);
            } else {
                string = nogroupDecimalFormat.format(duration);
            }
        }

        return string;
    }

    /** Parse the input string as time duration if necessary. */
    protected Number parseDuration(String str) {
        Number value = null;

        // A colon after the first character selects duration parsing, and failures give null;
        // ":30" and plain numbers go to parseNumber.
        if (str != null && str.indexOf(':') > 0) {
            try {
                value = durationFormat.parse(str);
            } catch (Exception ex) {
                log.warn("Cannot parse value <" + str + "> as duration: " + ex.getMessage());
            }
        } else {
            value = parseNumber(str);
        }

        return value;
    }

    /** Parse the input string as FancyDate. */
    protected Date parseDate(String string) {
        // Parses with the user's settings and the form's locale.
        Date date = FancyDate.getInstance(string, getUser(), locale);
        return date;
    }

    /**
     * Format the date value.
     *
     * @return String representation of the date, using the user's pattern or the defined <code>DATETIME_FORMAT</code>.
     *
     * @see {@link AddUpdateTaskForm#DATETIME_FORMAT}
     */
    protected String formatDate(Date date) {
        String string = null;
        if (date != null) {
            UserDto usr = getUser();

            // The user's own pattern and time zone are used when present; without a user the
            // default pattern is used with a null time zone.
            FastDateFormat df = FastDateFormat.getInstance(usr != null ? StringUtils.defaultIfEmpty(usr.getDateTimeFormatPattern(), DATETIME_FORMAT) : DATETIME_FORMAT,
                                                           (usr != null ? usr.getTimeZone() : null),
                                                           locale);
            string = df.format(date);
        }

        return string;
    }

    public boolean isChangingTracker() {
        return changingTrackerSubmit;
    }

    /**
     * Getter of the changingTrackerSubmit form property, always returns null.
     */
    public String getChangingTrackerSubmit() {
        // Returning null keeps the field empty when the form is rendered, so a tracker-change flag
        // from one submission is not sent again.
        return null;
    }

    public void setChangingTrackerSubmit(String actualChange) {
        // Only the exact text "true" marks a tracker-change submit.
        this.changingTrackerSubmit = "true".equals(actualChange);
    }

    /**
     * The project id is stored in the tracker filter config, not in the form.
     */
    public void setProj_id(Integer proj_id) {
        allowedTrackersConfig.setProj_id(proj_id);
    }

    public Integer getProj_id() {
        return allowedTrackersConfig.getProj_id();
    }

    public String getCTIMode() {
        return CTIMode;
    }

    /**
     * Blank input only stores the text; "true" in any letter case offers trackers from all
     * projects with a writable owner field, and any other text restricts to the current project
     * without the owner filter.
     */
    public void setCTIMode(String mode) {
        this.CTIMode = mode;

        if (StringUtils.isNotBlank(mode)) {
            boolean ctiMode = Boolean.valueOf(mode);

            // configure the config to return all trackers from all projects we can insert items
            allowedTrackersConfig.setShowOnlyCurrentProjectsTracker(!ctiMode);

            // filter out trackers allowed in CTI mode
            allowedTrackersConfig.setShowOnlyTrackersWithWritableOwner(ctiMode);
        }
    }

    public AllowedTrackersConfig getAllowedTrackersConfig() {
        return allowedTrackersConfig;
    }

    public void setAllowedTrackersConfig(AllowedTrackersConfig allowedTrackersConfig) {
        this.allowedTrackersConfig = allowedTrackersConfig;
    }

    public List<TrackerDto> getTrackers() {
        // The supervisor is used only when the item has exactly one supervisor and it is a user;
        // trackerItem must not be null when the list is built here.
        if (trackers == null) {
            // obtain current supervisor if there's only one
            UserDto supervisor = null;
            if (trackerItem.getSupervisors() != null && trackerItem.getSupervisors().size() == 1 && trackerItem.getSupervisors().get(0) instanceof UserDto) {
                supervisor = (UserDto) trackerItem.getSupervisors().get(0);
            }

            trackers = allowedTrackersConfig.findTrackers(getUser(), tracker, supervisor);
        }

        return trackers;
    }

    @Override
    protected List<LabelValueBean> createTrackerList() {
        // Each label is localized, and is prefixed with the project name when trackers are not
        // limited to the current project.
        List<TrackerDto> trks = getTrackers();

        List<LabelValueBean> list = new ArrayList<LabelValueBean>(trks.size());
        for (TrackerDto trk : trks) {
            String name = getText("tracker." + trk.getName() + ".label", trk.getName());

            // in CTI mode, display project name as well
            if (!allowedTrackersConfig.isShowOnlyCurrentProjectsTracker()) {
                name = trk.getProject().getName() + " - " + name;
            }

            list.add(new LabelValueBean(name, trk.getId().toString()));
        }

        return list;
    }

    /**
     * Returns the parent_id when adding subtasks
     *
     * @return the parent_id
     */
    public String getParent_id() {
        return parent_id;
    }

    /**
     * set the parent_id when adding subtask
     *
     * @param parent_id
     */
    public void setParent_id(String parent_id) {
        // "-1" means no parent, so it is stored as null.
        if ("-1".equals(parent_id)) {
            //Reset the parent_id if "-1" is used as a parameter
            parent_id = null;
        }

        this.parent_id = parent_id;
    }

    /**
     * @return the position
     */
    public String getPosition() {
        return position;
    }

    /**
     * Should the new task be added "as a child" of the view item, before or after it
     *
     * @param position the position to set
     */
    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * @return The record version
     */
    public Integer getVersion() {
        // Reports version 1 when there is no item.
        return (trackerItem != null ? trackerItem.getVersion() : Integer.valueOf(1));
    }

    /**
     * Set the version of the TrackerItem
     * @param version
     */
    public void setVersion(Integer version) {
        if (trackerItem != null) {
            trackerItem.setVersion(version);
        }
    }

    public TrackerItemDto getParentTask() {
        // The parent is loaded again on every call; a non-numeric parent_id gives null.
        if (isCreatingSubTask()) {
            try {
                TrackerItemDto parentTask = trackerItemManager.getTrackerItemDao().findById(user, Integer.valueOf(getParent_id()));

                return parentTask;
            } catch (NumberFormatException ignored) {
                return null;
            }
        }

        return null;
    }

    public boolean isCreatingSubTask() {
        // Any non-empty parent_id counts as creating a subtask, whatever position was chosen.
        return !StringUtils.isEmpty(parent_id);
    }

    /**
     * Update an existing tracker item with the references from the request
     *
     * @param request
     * @param targetTrackerItem
     *            the tracker item to update
     */
    protected void saveReferencesToTrackerItem(HttpServletRequest request, TrackerItemDto targetTrackerItem) {
        // The checked CodebeamerException is wrapped in a runtime exception, which validate's
        // IllegalArgumentException handler does not catch.
        try {
            Integer trackerId = getTracker().getId();
            referenceHandlerSupport.saveReferencesToTrackerItem(request, trackerId, targetTrackerItem, getLayoutList());
        } catch (CodebeamerException ex) {
            throw new CodebeamerRuntimeException(ex);
        }
    }

}
