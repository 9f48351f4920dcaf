/*
 * Struts form bean holding one tracker view being edited: its name, visibility, selected columns,
 * up to three sort keys, ten filter criteria, reference filters and chart settings. Struts calls
 * reset before it copies request parameters in, and reset rebuilds the per-request state. It takes
 * the user, locale and entity from the request and allocates fixed-size arrays, so the indexed
 * setters have slots to fill. validate then checks the name, the columns and each filter row,
 * dry-running free-form criteria through a real item query. The indexed accessors drop writes and
 * return empty or false for indexes past the array size.
 */
package com.oblavel.codebeamer.servlet.view;

import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterExpression;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.utils.DateChoice;
import com.oblavel.codebeamer.utils.FancyDate;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.util.LabelValueBean;

public class TrackerViewForm extends ActionForm {

    private static final Logger log = Logger.getLogger(TrackerViewForm.class);

    /**
     * Size of every per-row array: criteria, references and reference charts. Valid indexes are 0
     * to 9, and the indexed setters ignore index 10 and above.
     */
    public static final int TOTAL_CRITERIA = 10;

    /**
     * Size of the defaultSort and defaultOrder arrays, so at most three sort slots are kept.
     */
    public static final int TOTAL_ORDER_BY = 3;

    private String referrer;

    private String viewId;

    private String viewName;

    private Integer viewTypeId;

    /**
     * Raw tracker id string. reset overwrites it only when the request carries a tracker_id
     * parameter, and getTrackerId parses it on each call.
     */
    private String tracker_id;

    /**
     * Entity the view belongs to. reset takes it from the entityId parameter, and a tracker_id
     * parameter replaces it.
     */
    private Integer entityId;

    private Integer entityTypeId;

    private boolean publicView;

    private boolean inheritedView;

    private String[] defaultSort;

    private String[] defaultOrder;

    private Integer layoutId;

    private String layout;

    private String[] nonSelectedColumnIds;

    private List<LabelValueBean> nonSelectedColumns;

    private String[] selectedColumnIds;

    private List<LabelValueBean> selectedColumns;

    private String[] criteriaLabel;

    private boolean[] criteriaNot;

    private String[] criteriaCondition;

    private String[] criteriaValue;

    /**
     * Selected choice values keyed by the integer parsed from the indexed property key. Keys never
     * written read back as an empty array.
     */
    private Map<Integer, String[]> criteriaChoiceValues;

    /**
     * Presence-only map: the stored value is always "true", and only whether a key exists matters.
     */
    private Map<Integer, String> notCriteriaChoiceValues;

    private String criteriaOption;

    private boolean[] referencesNot;

    private String[] referencesType;

    private String[] referencesFlags;

    private String[] referencesFilter;

    private List<LabelValueBean> simpleFields;

    private List<TrackerLayoutLabelDto> choiceFields;

    private List<LabelValueBean> layoutColumns;

    private Map<String, String> fieldTypes;

    /**
     * Lazily loaded view list. Null means not yet loaded, and reset sets it back to null on every
     * request.
     */
    private List<? extends NamedDto> views;

    private Integer selectedView;

    /**
     * user and locale are captured in reset and used later by validate and validateFieldValue for
     * lookups, number parsing and date parsing.
     */
    private transient UserDto user;

    private transient Locale locale;

    private String charts[];

    /**
     * Created on the first non-null setChartType call. A field with no entry reads back as "0".
     */
    private Map<String, String> chartTypes;

    /**
     * Holds only entries whose value is TRUE, because setIncludeClosed removes a key for any other
     * value.
     */
    private Map<String, Boolean> chartIncludeClosed;

    private String[] chartRefType;

    private String[] refChartType;

    private String[] refChartFormat;

    private boolean[] refChartClosed;

    private List<TrackerLayoutLabelDto> trackerLayoutFields;

    private ReferenceHandlerSupport referenceHandlerSupport = new ReferenceHandlerSupport();

    public TrackerViewForm() {
        // References start with an empty-string default rather than null.
        referenceHandlerSupport.setReferencesDefaultValue("");
    }

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);
        // The principal must be a UserDto; any other principal type makes this cast throw a
        // ClassCastException.
        this.user = (UserDto)request.getUserPrincipal();
        this.locale = request.getLocale();
        // A missing or blank parameter gives a null entity id, because trimToNull yields null and
        // createInteger(null) returns null. A non-numeric value throws a NumberFormatException.
        this.entityId = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("entityId")));
        this.entityTypeId = null;
        this.viewTypeId = null;
        // A tracker_id parameter wins over entityId. It fixes the entity type and the view type to
        // the tracker ones, so the view list and the selected view are looked up for that tracker.
        if (request.getParameter("tracker_id") != null) {
            this.tracker_id = request.getParameter("tracker_id");

            this.entityTypeId = EntityCache.TRACKER_TYPE;
            this.entityId = NumberUtils.createInteger(tracker_id);

            this.viewTypeId = TrackerViewDto.TRACKER_VIEW_TYPE;
        }

        // Clearing the cached list makes getViews reload it with this request's user, entity and
        // view type.
        this.views = null;
        this.viewName = "";
        this.publicView = false;
        this.inheritedView = false;
        this.layoutId = null;

        // Chart settings are cleared so that only values posted in this request survive. The
        // setters recreate the maps on demand.
        this.charts = null;
        this.chartTypes = null;
        this.chartIncludeClosed = null;

        // Arrays are reallocated on every request so Struts has slots to populate and values from
        // an earlier submit cannot leak into this one.
        this.defaultSort = new String[TOTAL_ORDER_BY];
        this.defaultOrder = new String[TOTAL_ORDER_BY];

        // Empty column arrays ensure that validate reports "no column" when the request posts no
        // selected columns.
        this.nonSelectedColumnIds = new String[0];
        this.selectedColumnIds = new String[0];

        this.criteriaLabel = new String[TOTAL_CRITERIA];
        this.criteriaNot = new boolean[TOTAL_CRITERIA];
        this.criteriaCondition = new String[TOTAL_CRITERIA];
        this.criteriaValue = new String[TOTAL_CRITERIA];
        this.criteriaChoiceValues = new HashMap<Integer, String[]>();
        this.notCriteriaChoiceValues = new HashMap<Integer, String>();

        this.referencesNot = new boolean[TOTAL_CRITERIA];
        this.referencesType = new String[TOTAL_CRITERIA];
        this.referencesFlags = new String[TOTAL_CRITERIA];
        this.referencesFilter = new String[TOTAL_CRITERIA];

        this.chartRefType = new String[TOTAL_CRITERIA];
        this.refChartType = new String[TOTAL_CRITERIA];
        this.refChartFormat = new String[TOTAL_CRITERIA];
        this.refChartClosed = new boolean[TOTAL_CRITERIA];

        // Goes through setViewId so the id is trimmed and negative ids become null.
        if (request.getParameter("view_id") != null) {
            setViewId(request.getParameter("view_id"));
        }

        /* remember the currently selected view */
        selectedView = TrackerViewManager.getInstance().findSelected(user, entityId, request).getId();

        // The support object reads its own reference parameters from the request, after all form
        // fields have been reset.
        referenceHandlerSupport.processRequest(request);
    }

    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = super.validate(mapping, request);

        // A delete request skips all checks and returns the superclass result unchanged, which may
        // be null.
        if (request.getParameter("DELETE") != null) {
            return errors;
        }

        if (errors == null) {
            errors = new ActionErrors();
        }

        // view name is required and must be unique for the given user
        if (StringUtils.isBlank(getViewName())) {
            errors.add("viewName", new ActionMessage("tracker.view.name.required.message"));
        } else if (StringUtils.isBlank(viewId)) {
            TrackerViewDto view = TrackerViewManager.getInstance().findByTrackerAndName(user, getTrackerId(), getViewName());
            // It is a duplicate only if the found view is on the same tracker and has the same
            // owner. A public view is compared against a null owner, so a public and a private
            // view may share a name.
            if ((view != null)
                && (IdentifiableDto.compareInteger(getTrackerId(), view.getEntityId()) == 0)
                && (IdentifiableDto.equals(isPublicView() ? null : user, view.getUser()))) {
                errors.add("viewName", new ActionMessage("tracker.view.name.duplicate.message", getViewName()));
            }
        }

        // at least one column must be selected
        if (ArrayUtils.isEmpty(getSelectedColumnIds())) {
            errors.add("selectedColumnIds", new ActionMessage("tracker.view.no.column.message"));
        }

        // advanced filter criteria
        TrackerLayoutDto trackerLayout = TrackerManager.getInstance().getBasicLayout(getTrackerId());
        // Each of the ten rows is checked independently. An error is keyed "criteriaValue" plus
        // the row index, so the page can show it next to that row.
        for (int i = 0; i < TOTAL_CRITERIA; i++) {
            String idx = Integer.toString(i);

            String critLabel = getCriteriaLabel(idx);
            String critCond = getCriteriaCondition(idx);
            String critValue = getCriteriaValue(idx);

            // Rows with no field chosen are unused and are skipped. A label that names no field in
            // the layout is only logged, not reported.
            if (!StringUtils.isBlank(critLabel)) {
                TrackerLayoutLabelDto field = trackerLayout.getField(critLabel);
                if (field == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Cannot find tracker field by id: " + critLabel);
                    }
                    continue;
                }

                if (StringUtils.isBlank(critCond)) {
                    errors.add("criteriaValue" + idx, new ActionMessage("tracker.view.advanced.op.missing", field.getLabelWithoutBR()));
                } else if (critCond.charAt(0) == 'u') {
                    continue;
                } else if (StringUtils.isBlank(critValue)) {
                    errors.add("criteriaValue" + idx, new ActionMessage("tracker.view.advanced.value.missing", field.getLabelWithoutBR()));
                } else if (critCond.charAt(0) == 'i') {
                    StringTokenizer parser = new StringTokenizer(critValue, ",");
                    while (parser.hasMoreTokens()) {
                        validateFieldValue(field, idx, critCond, parser.nextToken().trim(), errors);
                    }
                } else {
                    validateFieldValue(field, idx, critCond, critValue, errors);
                }
            }
        }

        return errors;
    }

    /**
     * Checks one value against the field's input type and adds a "criteriaValue"+idx error when it
     * fails. Types 1, 2 and 3 are parsed directly, and any other type is dry-run through a real
     * query.
     */
    protected void validateFieldValue(TrackerLayoutLabelDto field, String idx, String op, String value, ActionErrors errors) {
        switch (field.getInputType()) {
            // Integer field: Integer.parseInt rejects fractions and values beyond the int range.
            // For example, "1.5" and "3000000000" both fail.
            case 1:
                try {
                    Integer.parseInt(value);
                } catch (NumberFormatException ex) {
                    errors.add("criteriaValue" + idx,
                            new ActionMessage("tracker.view.advanced.value.not.integer", field.getLabelWithoutBR()));
                }
                break;
            case 2:
                // Decimal field: parsed with the request locale's number format, so the accepted
                // decimal separator depends on the browser locale.
                try {
                    NumberFormat.getInstance(locale).parse(value);
                } catch (ParseException ex) {
                    errors.add("criteriaValue" + idx,
                            new ActionMessage("tracker.view.advanced.value.not.decimal", field.getLabelWithoutBR()));
                }
                break;
            case 3:
                // Date field: a value is accepted if it names a predefined date choice, or else if
                // FancyDate can interpret it for this user and locale.
                DateChoice choice = DateChoice.findDefinition(value);
                if (choice == null) {
                    if (FancyDate.getInstance(value, user, locale) == null) {
                        errors.add("criteriaValue" + idx,
                                new ActionMessage("tracker.view.advanced.value.not.date", field.getLabelWithoutBR()));
                    }
                }
                break;
            default:
                // Quotes are rejected before the dry run, so they never reach the generated query.
                if (value.contains("'") || value.contains("\"")) {
                    errors.add("criteriaValue" + idx,
                            new ActionMessage("tracker.view.advanced.value.illegal", field.getLabelWithoutBR()));
                } else {
                    try {
                        /* simulate the criteria condition */
                        Criteria criteria = new Criteria();
                        // Restricting to item id 0 keeps the trial query from returning real rows.
                        // Only whether the condition can be built and executed matters.
                        criteria.add(Restrictions.eq("TASK.id", Integer.valueOf(0)));
                        new TrackerItemFilterExpression.CriteriaParseHandler(user, criteria).addCondition(field, false, op, value);
                        /* simulate the SQL statement */
                        TrackerItemDaoImpl.getInstance().findByCriteria(user, criteria);
                    } catch (Throwable ex) {
                        errors.add("criteriaValue" + idx,
                                new ActionMessage("tracker.view.advanced.value.illegal", field.getLabelWithoutBR()));
                    }
                }
        }
    }

    public String getTracker_id() {
        return tracker_id;
    }

    public void setTracker_id(String trackerId) {
        this.tracker_id = StringUtils.trimToNull(trackerId);
    }

    /**
     * Returns null for a missing or blank id. Otherwise the string is parsed as an Integer, which
     * throws a NumberFormatException for non-numeric text.
     */
    public Integer getTrackerId() {
        if (StringUtils.trimToNull(tracker_id) == null) {
            return null;
        }

        Integer trackerId = new Integer(this.getTracker_id());
        return trackerId;
    }

    /**
     * Returns "" for an index of 3 or more and for an unset slot, so the page never sees null
     * here.
     */
    public String getDefaultSort(String index) {
        int idx = Integer.parseInt(index);
        return  idx >= TOTAL_ORDER_BY ? "" : (defaultSort[idx] == null ? "" : defaultSort[idx]);
    }

    /**
     * An index of 3 or more is ignored silently, so extra posted sort slots are discarded.
     */
    public void setDefaultSort(String index, String value) {
        int idx = Integer.parseInt(index);
        if (idx < TOTAL_ORDER_BY) {
            this.defaultSort[idx] = value;
        }
    }

    public String getDefaultOrder(String index) {
        int idx = Integer.parseInt(index);
        return  idx >= TOTAL_ORDER_BY ? "" : (defaultOrder[idx] == null ? "" : defaultOrder[idx]);
    }

    public void setDefaultOrder(String index, String value) {
        int idx = Integer.parseInt(index);
        if (idx < TOTAL_ORDER_BY) {
            this.defaultOrder[idx] = value;
        }
    }

    public Integer getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(Integer layoutId) {
        this.layoutId = layoutId;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getViewId() {
        return viewId;
    }

    /**
     * A blank id becomes null, and an id starting with "-" is treated as no view at all. For
     * example, "-1" becomes null, so validate handles the form as a new view and checks name
     * uniqueness.
     */
    public void setViewId(String viewId) {
        this.viewId = StringUtils.trimToNull(viewId);
        if (StringUtils.startsWith(this.viewId, "-")) {
            this.viewId = null;
        }
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        // Surrounding whitespace is removed, so validate sees "  x " as "x" and a name of only
        // spaces as blank.
        this.viewName = StringUtils.trim(viewName);
    }

    public Integer getViewTypeId() {
        return viewTypeId;
    }

    public void setViewTypeId(Integer viewTypeId) {
        this.viewTypeId = viewTypeId;
    }

    public Integer getEntityId() {
        return entityId;
    }

    public void setEntityId(Integer entityId) {
        this.entityId = entityId;
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(Integer entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public boolean isPublicView() {
        return publicView;
    }

    public void setPublicView(boolean publicView) {
        this.publicView = publicView;
    }

    public boolean isInheritedView() {
        return inheritedView;
    }

    public void setInheritedView(boolean inheritedView) {
        this.inheritedView = inheritedView;
    }

    public String[] getNonSelectedColumnIds() {
        return nonSelectedColumnIds;
    }

    public void setNonSelectedColumnIds(String[] nonSelectedColumnIds) {
        this.nonSelectedColumnIds = nonSelectedColumnIds;
    }

    public List<LabelValueBean> getNonSelectedColumns() {
        return nonSelectedColumns;
    }

    public void setNonSelectedColumns(List<LabelValueBean> nonSelectedColumns) {
        this.nonSelectedColumns = nonSelectedColumns;
    }

    public String[] getSelectedColumnIds() {
        return selectedColumnIds;
    }

    public void setSelectedColumnIds(String[] selectedColumnIds) {
        this.selectedColumnIds = selectedColumnIds;
    }

    public List<LabelValueBean> getSelectedColumns() {
        return selectedColumns;
    }

    public void setSelectedColumns(List<LabelValueBean> selectedColumns) {
        this.selectedColumns = selectedColumns;
    }

    public List<LabelValueBean> getLayoutColumns() {
        return layoutColumns;
    }

    public void setLayoutColumns(List<LabelValueBean> layoutColumns) {
        this.layoutColumns = layoutColumns;
    }

    public Map<String, String> getFieldTypes() {
        return fieldTypes;
    }

    public void setFieldTypes(Map<String, String> fieldTypes) {
        this.fieldTypes = fieldTypes;
    }

    /**
     * Unlike getDefaultSort, an unset slot returns null rather than "". Only an index of 10 or
     * more returns "".
     */
    public String getCriteriaLabel(String index) {
        int idx = Integer.parseInt(index);
        return  idx >= TOTAL_CRITERIA ? "" : criteriaLabel[idx];
    }

    public void setCriteriaLabel(String index, String value) {
        int idx = Integer.parseInt(index);
        if (idx < TOTAL_CRITERIA) {
            this.criteriaLabel[idx] = value;
        }
    }

    /**
     * Index 10 or more reads as false. Slots the request did not post stay false, because reset
     * reallocates the array.
     */
    public boolean getCriteriaNot(String index) {
        int idx = Integer.parseInt(index);
        return  idx >= TOTAL_CRITERIA ? false : criteriaNot[idx];
    }

    public void setCriteriaNot(String index, boolean value) {
        int idx = Integer.parseInt(index);
        if (idx < TOTAL_CRITERIA) {
            this.criteriaNot[idx] = value;
        }
    }

    public String getCriteriaCondition(String index) {
        int idx = Integer.parseInt(index);
        return  idx >= TOTAL_CRITERIA ? "" : criteriaCondition[idx];
    }

    public void setCriteriaCondition(String index, String value) {
        int idx = Integer.parseInt(index);
        if (idx < TOTAL_CRITERIA) {
            this.criteriaCondition[idx] = value;
        }
    }

    public String getCriteriaValue(String index) {
        int idx = Integer.parseInt(index);
        return  idx >= TOTAL_CRITERIA ? "" : criteriaValue[idx];
    }

    public void setCriteriaValue(String index, String value) {
        int idx = Integer.parseInt(index);
        if (idx < TOTAL_CRITERIA) {
            this.criteriaValue[idx] = value;
        }
    }

    public String getCriteriaOption() {
        return criteriaOption;
    }

    public void setCriteriaOption(String criteriaOption) {
        this.criteriaOption = criteriaOption;
    }

    public Integer getSelectedView() {
        return selectedView;
    }

    public void setSelectedView(Integer selectedView) {
        this.selectedView = selectedView;
    }

    /**
     * Loaded once from the manager with the user, entity and view type that reset set up, then
     * cached until the next reset or setViews.
     */
    public List<? extends NamedDto> getViews() {
        if (this.views == null) {
            this.views = TrackerViewManager.getInstance().getViewSelection(this.user, this.entityId, this.viewTypeId);
        }

        return this.views;
    }

    public void setViews(List<? extends NamedDto> views) {
        this.views = views;
    }

    public List<TrackerLayoutLabelDto> getChoiceFields() {
        return choiceFields;
    }

    public void setChoiceFields(List<TrackerLayoutLabelDto> choiceFields) {
        this.choiceFields = choiceFields;
    }

    public List<LabelValueBean> getSimpleFields() {
        return simpleFields;
    }

    public void setSimpleFields(List<LabelValueBean> simpleFields) {
        this.simpleFields = simpleFields;
    }

    /**
     * A key that was never set returns an empty array rather than null. A non-numeric key throws a
     * NumberFormatException.
     */
    public String[] getCriteriaChoiceValues(String key) {
        Integer idx = new Integer(key);
        if (!criteriaChoiceValues.containsKey(idx)) {
            return new String[0];
        }

        return criteriaChoiceValues.get(idx);
    }

    public void setCriteriaChoiceValues(String key, String[] value) {
        criteriaChoiceValues.put(new Integer(key), value);
    }

    /**
     * Returns "true" when the key was set in this request and null otherwise.
     */
    public String getNotCriteriaChoiceValues(String key) {
        if(notCriteriaChoiceValues.containsKey(new Integer(key))) {
            return "true";
        }
        return null;
    }

    /**
     * The posted value is ignored: any submission for a key marks it as set, and the map cannot be
     * cleared except by reset.
     */
    public void setNotCriteriaChoiceValues(String key, String value) {
        notCriteriaChoiceValues.put(new Integer(key.toString()), "true");
    }

    public void setTrackerLayoutFields(List<TrackerLayoutLabelDto> trackerLayoutFields) {
        this.trackerLayoutFields = trackerLayoutFields;
    }

    public List<TrackerLayoutLabelDto> getTrackerLayoutFields() {
        return trackerLayoutFields;
    }

    public ReferenceHandlerSupport getReferenceHandlerSupport() {
        return referenceHandlerSupport;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public boolean[] getReferencesNot() {
        return referencesNot;
    }

    /**
     * Replaces the whole array. The int-indexed accessors below still guard only against indexes
     * of 10 or more.
     */
    public void setReferencesNot(boolean[] referencesNot) {
        this.referencesNot = referencesNot;
    }

    /**
     * Index 10 or more reads as false instead of failing.
     */
    public boolean getReferencesNot(int idx) {
        return  idx >= TOTAL_CRITERIA ? false : referencesNot[idx];
    }

    public void setReferencesNot(int idx, boolean value) {
        if (idx < TOTAL_CRITERIA) {
            this.referencesNot[idx] = value;
        }
    }

    public String[] getReferencesType() {
        return referencesType;
    }

    public void setReferencesType(String[] referencesType) {
        this.referencesType = referencesType;
    }

    /**
     * Index 10 or more reads as "". An unset slot inside the range returns null.
     */
    public String getReferencesType(int idx) {
        return  idx >= TOTAL_CRITERIA ? "" : referencesType[idx];
    }

    public void setReferencesType(int idx, String value) {
        if (idx < TOTAL_CRITERIA) {
            this.referencesType[idx] = value;
        }
    }

    public String[] getReferencesFlags() {
        return referencesFlags;
    }

    public void setReferencesFlags(String[] referencesFlags) {
        this.referencesFlags = referencesFlags;
    }

    public String getReferencesFlags(int idx) {
        return  idx >= TOTAL_CRITERIA ? "" : referencesFlags[idx];
    }

    public void setReferencesFlags(int idx, String value) {
        if (idx < TOTAL_CRITERIA) {
            this.referencesFlags[idx] = value;
        }
    }

    public String[] getReferencesFilter() {
        return referencesFilter;
    }

    public void setReferencesFilter(String[] referencesFilter) {
        this.referencesFilter = referencesFilter;
    }

    public String getReferencesFilter(int idx) {
        return  idx >= TOTAL_CRITERIA ? "" : referencesFilter[idx];
    }

    public void setReferencesFilter(int idx, String value) {
        if (idx < TOTAL_CRITERIA) {
            this.referencesFilter[idx] = value;
        }
    }

    public String[] getCharts() {
        return charts;
    }

    public void setCharts(String[] charts) {
        this.charts = charts;
    }

    public Map<String, String> getChartTypes() {
        return chartTypes;
    }

    public void setChartTypes(Map<String, String> chartTypes) {
        this.chartTypes = chartTypes;
    }

    /**
     * Falls back to "0" when the field is null, no map exists, or the field has no entry.
     */
    public String getChartType(String field) {
        String result = null;
        if (field != null && chartTypes != null) {
            result = chartTypes.get(field);
        }
        return (result != null ? result : "0");
    }

    /**
     * A null type removes the field's entry, and a null field is ignored. The map is created only
     * when a real type is stored.
     */
    public void setChartType(String field, String type) {
        if (field != null) {
            if (type != null) {
                if (chartTypes == null) {
                    chartTypes = new HashMap<String,String>();
                }
                chartTypes.put(field, type);
            } else if (chartTypes != null) {
                chartTypes.remove(field);
            }
        }
    }

    public Map<String, Boolean> getChartIncludeClosed() {
        return chartIncludeClosed;
    }

    public void setChartIncludeClosed(Map<String, Boolean> chartIncludeClosed) {
        this.chartIncludeClosed = chartIncludeClosed;
    }

    /**
     * Returns FALSE when the field is null, no map exists, or the field has no entry.
     */
    public Boolean getIncludeClosed(String field) {
        Boolean result = null;
        if (field != null && chartIncludeClosed != null) {
            result = chartIncludeClosed.get(field);
        }
        return (result != null ? result : Boolean.FALSE);
    }

    /**
     * Only TRUE is stored. FALSE or null removes the entry, so an absent key and a false setting
     * read the same.
     */
    public void setIncludeClosed(String field, Boolean value) {
        if (field != null) {
            if (Boolean.TRUE.equals(value)) {
                if (chartIncludeClosed == null) {
                    chartIncludeClosed = new HashMap<String,Boolean>();
                }
                chartIncludeClosed.put(field, value);
            } else if (chartIncludeClosed != null) {
                chartIncludeClosed.remove(field);
            }
        }
    }

    public String[] getChartRefType() {
        return chartRefType;
    }

    public void setChartRefType(String[] chartRefType) {
        this.chartRefType = chartRefType;
    }

    /**
     * Index 10 or more reads as "". Unset slots return null.
     */
    public String getChartRefType(int idx) {
        return  idx >= TOTAL_CRITERIA ? "" : chartRefType[idx];
    }

    public void setChartRefType(int idx, String value) {
        if (idx < TOTAL_CRITERIA) {
            this.chartRefType[idx] = value;
        }
    }

    public String[] getRefChartType() {
        return refChartType;
    }

    public void setRefChartType(String[] refChartType) {
        this.refChartType = refChartType;
    }

    public String getRefChartType(int idx) {
        return  idx >= TOTAL_CRITERIA ? "" : refChartType[idx];
    }

    /**
     * Writes past index 9 are dropped silently, matching the other per-row setters.
     */
    public void setRefChartType(int idx, String value) {
        if (idx < TOTAL_CRITERIA) {
            this.refChartType[idx] = value;
        }
    }

    public String[] getRefChartFormat() {
        return refChartFormat;
    }

    public void setRefChartFormat(String[] refChartFormat) {
        this.refChartFormat = refChartFormat;
    }

    public String getRefChartFormat(int idx) {
        return  idx >= TOTAL_CRITERIA ? "" : refChartFormat[idx];
    }

    public void setRefChartFormat(int idx, String value) {
        if (idx < TOTAL_CRITERIA) {
            this.refChartFormat[idx] = value;
        }
    }

    public boolean[] getRefChartClosed() {
        return refChartClosed;
    }

    public void setRefChartClosed(boolean[] refChartClosed) {
        this.refChartClosed = refChartClosed;
    }

    /**
     * Index 10 or more reads as false. Unset slots are false, because reset allocates a fresh
     * array.
     */
    public boolean getRefChartClosed(int idx) {
        return  idx >= TOTAL_CRITERIA ? false : refChartClosed[idx];
    }

    public void setRefChartClosed(int idx, boolean value) {
        if (idx < TOTAL_CRITERIA) {
            this.refChartClosed[idx] = value;
        }
    }
}
