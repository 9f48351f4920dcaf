package com.oblavel.codebeamer.servlet.bugs;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.primitives.Ints;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.struts.UploadFileForm;
import com.oblavel.codebeamer.utils.Common;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.springframework.context.MessageSource;

/**
 * Base Form class for all Tracker Browser Forms
 */
public class TrackerBrowseForm extends UploadFileForm {

    /** Log4J Logger */
    private static final Logger log = Logger.getLogger(TrackerBrowseForm.class);

    /**
     * Shared by all form instances.
     */
    protected static final TrackerDao trackerDao = TrackerDaoImpl.getInstance();
    protected static final TrackerManager trackerManager = TrackerManager.getInstance();
    protected static final TrackerItemManager trackerItemManager = TrackerItemManager.getInstance();
    protected static final TrackerItemDao trackerItemDao = trackerItemManager.getTrackerItemDao();

    /**
     * Transient: locale and message source are restored from each request in reset, not kept when
     * the form is serialized.
     */
    protected transient MessageSource messageSource;
    protected transient Locale locale;

    /** During validation, this value is used for "NO VALUE" at tracker picker */
    public static final String UNSET_VALUE = "NULL";

    /** During view this value is the display at choice or boolean field */
    public static final String UNSET_LABEL = "--";
    /** During validation, this value is used for "ANY VALUE" at tracker picker */
    public static final String ANY_VALUE = "";
    /** During view this value is the display at choice or boolean field */
    public static final String ANY_LABEL = "Any";

    public final static String REQUEST_PARAMETER_COME_BACK = "comeBack";

    //Not Closed fake Status option
    protected static final String NOT_CLOSED_LABEL = "Not Closed";
    /**
     * A virtual status choice that is not a real option id; getChoiceFieldValues picks it as the
     * default status filter when no text filter is set.
     */
    protected static final String NOT_CLOSED_VALUE = "-1";

    // this value is used for "ANY VALUE"
    protected String anyValue = ANY_VALUE;
    protected String anyLabel = ANY_LABEL;

    //indicates whether "Any " and "--" values must be added to the tracker field choice options.
    protected boolean insertAnyField = true;

    /* ======================================================================= */
    /* ============================== ATTRIBUTES ============================== */
    /* ======================================================================= */

    protected UserDto user = null;

    /** current selected tracker or issue container (category/folder/subject) */
    protected TrackerDto tracker = null;

    /** layout of the project or issue container */
    protected TrackerLayoutDto layout = null;

    /**
     * Reference field selection support
     */
    protected ReferenceHandlerSupport referenceHandlerSupport = new ReferenceHandlerSupport();

    /**
     * choice select field values to filter list of tracker items
     */
    private Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceValueMap;
    private Map<String, String[]> choiceFieldValues = null;
    private String filter = null;
    //user-defined main column sort index
    private int defaultSortedColumn = -1;

    //shows whether the area of advanced search options is must be collapsed or opened
    private boolean advancedView = true;

    private String[] clipboard_task_id = null;

    //url of the page which is used to return to the search select page
    private String referrerUrl = null;

    private Integer branchId;

    /**
     * Sole constructor
     */
    public TrackerBrowseForm() {
        // The default must be set after the support object exists, so it belongs in the
        // constructor.
        super();
        // use the "any" value as the default value of the reference fields
        referenceHandlerSupport.setReferencesDefaultValue(anyValue);
    }

    /**
     * {@inheritDoc}
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);

        this.user = ControllerUtils.getCurrentUser(request);
        this.locale = request.getLocale();
        this.messageSource = ControllerUtils.getMessageSource(request);

        // try to retrieve tracker ID from request
        Integer tracker_id = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("tracker_id")));
        // A positive tracker_id selects a tracker, which clears filters if it differs from the
        // current one.
        if (tracker_id!=null && tracker_id>0) {
            setTracker_id(tracker_id);
        }
        // re-fetch the tracker, in case it changed
        else if (tracker != null) {
            // Reloaded so edits to the tracker made since the last request are seen; this may
            // return null if it is no longer accessible.
            tracker = trackerManager.findById(user, tracker.getId());
        }

        // Detect branch id
        branchId = Common.tryToCreateInteger(request.getParameter("branchId"));

        // reset on any request
        this.layout = null;
        // Layout and choice options are per request caches, rebuilt lazily by getLayout and
        // getChoiceValueMap.
        this.choiceValueMap = null;
        // Set the referrer URL if necessary
        if (StringUtils.isBlank(getReferrerUrl()) && "true".equalsIgnoreCase(request.getParameter(REQUEST_PARAMETER_COME_BACK))) {
            String referrer = request.getHeader("Referer");

            log.debug("Referrer <" + referrer + ">");
            // Only a same-host referer is stored, so the "come back" link cannot lead to another
            // site.
            if (referrer != null && isSameHost(referrer, request)) {
                setReferrerUrl(referrer);
            }
        }
        // Process the reference field selections of the request
        referenceHandlerSupport.processRequest(request);
    }

    /**
     * Same rule as the redirect check in DeleteObject: relative URLs without authority, or http(s)
     * URLs whose host equals the server name.
     */
    private static boolean isSameHost(String url, HttpServletRequest request) {
        try {
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme();
            if (scheme == null) {
                return uri.getRawAuthority() == null;
            }
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return false;
            }
            return uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
        } catch (URISyntaxException ex) {
            return false;
        }
    }

    /**
     * Get the internationalized message to use
     * @param key name (or key) of the messages
     * @param value a default value if the key cannot be found in the messages
     * @param params optional parameters (arguments) to pass
     * @return the message string belonging to the key if found or otherwise the specified default value
     */
    public String getText(String key, String value, Object... params) {
        // Until reset has run, messageSource and locale are null and the default value is returned
        // unchanged.
        if ( (key != null) && (messageSource != null) && (locale != null) ) {
            value = messageSource.getMessage(key, params, value, locale);
        }
        return value;
    }


    /**
     * @return the id of the currently selected tracker, or null
     */
    public Integer getTracker_id() {
        return (tracker == null ? null : tracker.getId());
    }

    /**
     * set the selected tracker
     * @param tracker_id the id of the tracker to set
     */
    public void setTracker_id(Integer tracker_id) {
        //always reset filter, sort etc. settings on new tracker
        if (IdentifiableDto.compareInteger(tracker_id, this.getTracker_id()) != 0) {
            // Filters, sort and selections belong to one tracker, so they are cleared only when
            // the id actually changes.
            resetValues();
        }
        this.tracker = trackerManager.findById(user, tracker_id);
    }

    /**
     * @return the current tracker
     */
    public TrackerDto getTracker() {
        return tracker;
    }

    /**
     * Returns the filter text
     * @return the filter text specified by the user in the "search for" box
     */
    public String getTrackerFilter() {
        return filter;
    }

    /**
     * Sets the filter text
     * @param filterText the text to filter the tracker items
     */
    public void setTrackerFilter(String filterText) {
        filter = StringUtils.trimToNull(filterText);

        if (filter != null) {
            String hintText = getText("filter.input.box.hint", null);

            //resets the filter if the user does not type in the filter input box
            //JS check sets "*" to the input filter box for skipping necessary value check
            if ("*".equals(filter) || (hintText != null && hintText.equals(filter))) {
                filter = null;
            }
        }
    }

    /**
     * @return List of available Trackers or Issue Containers
     */
    public List<LabelValueBean> getTrackerList() {
        return createTrackerList();
    }

    /**
     * @see getTrackerList()
     * @return list of available Trackers or Issue Containers
     */
    protected List<LabelValueBean> createTrackerList() {
        final ProjectDto project = (tracker != null ? tracker.getProject() : null);

        // With no tracker selected, project is null and the result depends on how findByProject
        // treats that.
        List<TrackerDto> trackers = trackerManager.findByProject(getUser(), project, EnumSet.of(TrackerTypeDto.Kind.Tracker, TrackerTypeDto.Kind.Category), Boolean.TRUE, null);
        // The current tracker is always offered, even when the project query does not return it.
        if (tracker != null) {
            if (trackers == null || trackers.isEmpty()) {
                trackers = Collections.singletonList(tracker);
            }
            else if (!trackers.contains(tracker)) {
                // Copied before adding, since the returned list may be immutable.
                trackers = new ArrayList<TrackerDto>(trackers);
                trackers.add(tracker);
            }
        }
        List<LabelValueBean> list = new ArrayList<LabelValueBean>(trackers.size());
        for (TrackerDto trc : trackers) {
            list.add(new LabelValueBean(trackerManager.getName(locale, trc), trc.getId().toString()));
        }
        if (list.size()>1) {
            // Sorted with a locale-aware collator so accented names order as the user expects.
            Collections.sort(list, new Comparator<LabelValueBean>() {
                private Collator collator = Collator.getInstance(locale);

                public int compare(LabelValueBean bean1, LabelValueBean bean2) {
                    return collator.compare(bean1.getLabel(), bean2.getLabel());
                }
            });
        }
        return list;
    }

    protected int getFieldVisibility() {
        return 1;
    }

    /**
     * Sets the tracker layout
     * @param layout
     */
    public void setLayout(TrackerLayoutDto layout) {
        this.layout = layout;
    }

    /**
     * @return the tracker layout details.
     */
    public TrackerLayoutDto getLayout() {
        // Lazily built; with no tracker an empty layout is returned rather than null.
        if (layout == null) {
            if (tracker != null) {
                layout = TrackerItemFieldHandler.getInstance(user).getTrackerLayout(
                        tracker.getId(),
                        getFieldVisibility()
                );
            }
            else {
                layout = new TrackerLayoutDto(new TrackerDto(), Collections.EMPTY_LIST);
            }
        }
        return layout;
    }

    /**
     * Matches fields by id; with no ids nothing matches.
     */
    protected static Predicate<TrackerLayoutLabelDto> fieldsOfType(final int ... fieldIds) {
        final List<Integer> fieldIdsArr = Ints.asList(fieldIds);
        return new Predicate<TrackerLayoutLabelDto>() {
            @Override
            public boolean apply(TrackerLayoutLabelDto input) {
                return fieldIdsArr.contains(input.getId());
            }
        };
    }

    /**
     * Returns a new list so the caller's list is never altered; a null predicate copies it
     * unchanged.
     */
    protected static List<TrackerLayoutLabelDto> removeFields(List<TrackerLayoutLabelDto> fields, Predicate<TrackerLayoutLabelDto> fieldsToRemove) {
        if (fields == null) {
            return null;
        } else {
            List<TrackerLayoutLabelDto> filtered = new ArrayList<TrackerLayoutLabelDto>(fields);
            if (fieldsToRemove != null) {
                Iterators.removeIf(filtered.iterator(), fieldsToRemove);
            }
            return filtered;
        }
    }

    /**
     * @return the list of available fields of the current layout of the tracker.
     */
    public List<TrackerLayoutLabelDto> getLayoutList() {
        TrackerLayoutDto _layout = getLayout();
        return (_layout != null ? _layout.getFields() : Collections.<TrackerLayoutLabelDto> emptyList());
    }

    /**
     * @return the map of available fields of the current layout of the tracker.
     */
    public Map<Integer, TrackerLayoutLabelDto> getLayoutField() {
        TrackerLayoutDto _layout = getLayout();
        return (_layout != null ? _layout.getMapTable() : Collections.<Integer, TrackerLayoutLabelDto> emptyMap());
    }

    /*******************************************************************************/
    /* Fields value setter/getter for JSP */
    /*******************************************************************************/
    /**
     * Clears the bean attributes when a new tracker is set
     */
    protected void resetValues() {
        // values connected to the tracker
        filter = null;
        //reset to default sort value
        advancedView = true;
        defaultSortedColumn = -1;

        //reuse view data
        layout = null;
        choiceValueMap = null;
        choiceFieldValues = null;
        clipboard_task_id = null;
        referrerUrl = null;
    }

    public List<LabelValueBean> getBooleanOptions() {
        final List<LabelValueBean> result = new ArrayList<LabelValueBean>(4);
        if (insertAnyField) {
            // Option order is fixed: Any (optional), unset, true, false.
            result.add(new LabelValueBean(getText("tracker.filter."+anyLabel+".label", anyLabel), anyValue));
        }
        result.add(new LabelValueBean(UNSET_LABEL, UNSET_VALUE));
        result.add(new LabelValueBean(getText("boolean.true.label", Boolean.TRUE.toString()), Boolean.TRUE.toString()));
        result.add(new LabelValueBean(getText("boolean.false.label", Boolean.FALSE.toString()), Boolean.FALSE.toString()));
        return result;
    }

    /**
     * @return the map of the tracker field choice values
     */
    protected final Map<Integer, Map<Object, TrackerChoiceOptionDto>> getChoiceValueMap() {
        if (choiceValueMap == null) {
            // May return a map without an entry for a field, so lookups through
            // getFieldChoiceOptionMap can give null.
            choiceValueMap = trackerManager.getTrackerChoiceOptions(tracker);
        }
        return choiceValueMap;
    }

    protected Map<Object, TrackerChoiceOptionDto> getFieldChoiceOptionMap(Integer fieldId) {
        return getChoiceValueMap().get(fieldId);
    }

    /**
     * Returns the list of labels and their values for choice fields.
     * If there is no available value list then always returns an empty values.
     *
     * @param labelId label id of a field in the tracker structure
     * @return the list of value list of the multiple choice list fields
     */
    public List<LabelValueBean> getChoiceOptions(final String labelId) {
        // A non-numeric labelId throws NumberFormatException before anything else.
        final Integer fieldId = Integer.valueOf(labelId);
        List<LabelValueBean> list = new ArrayList<LabelValueBean>();
        if (tracker == null) {
            return list;
        }

        if (insertAnyField) {
            list.add(new LabelValueBean(getText("tracker.filter."+anyLabel+".label", anyLabel), anyValue));
        }

        final boolean isStatusField = TrackerItemFieldHandler.STATUS_LABEL_ID.equals(fieldId);
        // Status without workflow always has a value, so "unset" would never match.
        final boolean isStatusFieldWithoutWorkflow = isStatusField && !tracker.isUsingWorkflow();

        // selections from status field without workflow do not allow UNSET_LABEL
        if (!isStatusFieldWithoutWorkflow) {
            list.add(new LabelValueBean(UNSET_LABEL, UNSET_VALUE));
        }

        // only the status field can have the virtual NOT_CLOSED_VALUE status choice
        if (insertAnyField && isStatusField) {
            list.add(new LabelValueBean(getText("tracker.filter."+NOT_CLOSED_LABEL+".label",NOT_CLOSED_LABEL), NOT_CLOSED_VALUE));
        }

        if (fieldId != null) {
            final Map<Object, TrackerChoiceOptionDto> labelChoices = getFieldChoiceOptionMap(fieldId);
            if (labelChoices != null) {
                String[] currentValues = getChoiceFieldValues(labelId);
                for (Map.Entry<Object, TrackerChoiceOptionDto> entry : labelChoices.entrySet()) {

                    if(!(entry.getKey() instanceof Integer)) {
                        //drop options without an integer key
                        continue;
                    }

                    // Hidden options stay listed while still selected, so the current filter can
                    // still be shown and cleared.
                    if (entry.getValue().isVisible() || ArrayUtils.contains(currentValues, entry.getValue().getId().toString())) {
                        LabelValueBean option =  new LabelValueBean(
                            getText("tracker.choice."+entry.getValue().getName()+".label", entry.getValue().getName()),
                            entry.getValue().getId().toString());
                        option.setTitle(entry.getValue().getDescription());
                        list.add(option);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Retrieve the selected value for a multipart choice field.
     *
     * @param fieldId ID of the filed
     * @return selected values, or the defalt values
     */
    public String[] getChoiceFieldValues(String fieldId) {
        String[] values = null;
        if (choiceFieldValues != null && fieldId != null) {
            values = choiceFieldValues.get(fieldId);
        }

        if (values == null) {
            if (TrackerItemFieldHandler.STATUS_LABEL_ID.toString().equals(fieldId)) {
                // Default status filter: "Not Closed" with no text filter, otherwise Any, so text
                // searches cover closed items too.
                values = new String[] { (filter == null) ? NOT_CLOSED_VALUE : ANY_VALUE };
            }
        }

        return values;
    }

    /**
     * Sets the selected value for a multipart choice field.
     *
     * @param fieldId ID of the field
     * @param values selected values
     */
    public void setChoiceFieldValues(String fieldId, String[] values) {
        if (fieldId != null) {
            if (choiceFieldValues == null) {
                choiceFieldValues = new HashMap<String, String[]>();
            }
            // Values are copied so later changes to the caller's array do not leak in; empty or
            // null selection removes the field.
            if (values != null && values.length > 0) {
                choiceFieldValues.put(fieldId, values.clone());
            }
            else if (choiceFieldValues != null) {
                choiceFieldValues.remove(fieldId);
            }
        }
    }

    /**
     * Hook for subclasses to initialize values from the request
     */
    protected void setInitValues(HttpServletRequest request) {
    }

    /**
     * @return Returns the MainTable default sort column index.
     */
    public int getDefaultSortedColumn() {
        return defaultSortedColumn;
    }

    /**
     * @param defaultSortedColumn The MainTabledefault sort column index to set.
     */
    public void setDefaultSortedColumn(int defaultSortedColumn) {
        this.defaultSortedColumn = defaultSortedColumn;
    }

    /**
     * @return the clipboard_task_id
     */
    public String[] getClipboard_task_id() {
        return clipboard_task_id;
    }

    /**
     * @param clipboard_task_id the clipboard_task_id to set
     */
    public void setClipboard_task_id(String[] clipboard_task_id) {
        this.clipboard_task_id = clipboard_task_id;
    }

    /**
     * @return the user
     */
    public UserDto getUser() {
        return user;
    }

    /**
     * @return the advancedView
     */
    public boolean isAdvancedView() {
        return advancedView;
    }

    /**
     * @param advancedView the advancedView to set
     */
    public void setAdvancedView(boolean advancedView) {
        this.advancedView = advancedView;
    }

    /**
     * @return the referrerUrl
     */
    public String getReferrerUrl() {
        return referrerUrl;
    }

    /**
     * @param referrerUrl the referrerUrl to set
     */
    public void setReferrerUrl(String referrerUrl) {
        // trim referrerUrl
        this.referrerUrl = StringUtils.trimToNull(referrerUrl);
    }

    /**
     * @return the anyValue
     */
    public String getAnyValue() {
        return anyValue;
    }

    /**
     * Returns the ReferenceReader Support
     * @return the ReferenceReader Support
     */
    public ReferenceHandlerSupport getReferenceHandlerSupport() {
        return referenceHandlerSupport;
    }

    /**
     * Retrieves the name of the hidden field holding the database ids for the items selected through the
     * reference browser linked to the specified field.
     *
     * @param field
     *            the field
     * @return the name of the relative parameter
     */
    public String getReferenceFieldName(TrackerLayoutLabelDto field) {
        return referenceHandlerSupport.getPropertyName(getTracker().getId(), field);
    }

    /**
     * Retrieves the currently selected referenced item ids of the specified field if referenced
     * item browser is currently active for this field.
     * @param fieldId id of the reference field
     * @return the currently selected referenced item ids of the specified field, null otherwise
     */
    public String getReferenceFieldIds(Integer fieldId) {
        return referenceHandlerSupport.getCurrentValue(getTracker().getId(), fieldId);
    }

    /**
     * Set the currently selected referenced item ids of the specified field.
     * This is set invariant of being the referenced item browser for the specified field
     * is currently active or not.
     *
     * @param fieldId id of the reference field
     * @param ids
     *            the comma separated database ids of the selected items
     */
    public void setReferenceFieldIds(Integer fieldId, String ids) {
        referenceHandlerSupport.setCurrentValue(getTracker().getId(), fieldId, ids);
    }

    /**
     * Performs the generic validation on the text search field.
     * pre-condition: the length of text search must be greater than or equal to 3
     *                 characters.
     */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        // This will work, even when the filter was just posted by the ajax
        // request, instead of going through the setter method
        String trackerFilter = StringUtils.trimToNull(request.getParameter("trackerFilter"));
        // The request parameter takes priority, so validation sees a filter posted by ajax even
        // without the setter.
        if (StringUtils.isBlank(trackerFilter)) {
            trackerFilter = StringUtils.trimToNull(getTrackerFilter());
        }

        ActionErrors result = new ActionErrors();
        // Filters of one or two characters are rejected; no filter is allowed.
        if (trackerFilter != null && trackerFilter.length() < 3) {
            result.add("trackerFilter", new ActionMessage("search.for.required"));
        }

        return result;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

}
