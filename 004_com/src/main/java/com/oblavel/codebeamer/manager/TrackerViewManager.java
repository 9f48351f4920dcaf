/*
 * Manages tracker views for users and HTTP sessions. Create and update check the user and view,
 * then hand off to the view DAO. The query methods turn a view's stored strings into a field list,
 * filter criteria, a chain of sort comparators or wiki markup for dashboard charts. Session
 * selection is shared through three session attributes: selectTrackerView writes them,
 * findSelected reads them, and createPredefinedTrackerView builds and caches the views with
 * negative ids. The view DAO, tracker manager and statistics DAO come only through the setters, so
 * they must be set on the singleton before any query method runs.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemChoiceCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterExpression;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.wiki.plugins.command.enums.DisplayType;
import com.oblavel.codebeamer.wiki.plugins.command.enums.TrackerItemField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Tracker View Manager
 */
public class TrackerViewManager extends AbstractEntityManagerImpl {

    /**
     * Session attribute name for a map from subject id to the id of the view selected for that
     * subject; selectTrackerView fills it and findSelected reads it first.
     */
    public static final String TRACKER_VIEW_SELECTOR_KEY = "trackerViewSelector";

    /**
     * Session attribute name for the last predefined (negative) view id chosen; findSelected uses
     * it for any subject that has no selection of its own. selectTrackerView never stores the
     * document view id here.
     */
    public static final String TRACKER_VIEW_PREDEFINED_KEY = "trackerViewPredefinedKey";

    /**
     * Session attribute name for the map from predefined view id to the TrackerViewDto built for
     * it, which createPredefinedTrackerView uses as a cache.
     */
    public static final String TRACKER_VIEW_PREDEFINED_MAP = "trackerViewPredefinedMap";

    // Predefined SuperView
    public static final Integer ATV_OPEN = -1;
    /**
     * Predefined views use negative ids so they never clash with stored views; findSelected treats
     * any negative id as predefined and builds it instead of loading it from the DAO.
     */
    public static final Integer ATV_ALL_ITEMS = -2;
    public static final Integer ATV_ASSIGNED_TO_ME = -3;
    public static final Integer ATV_SUBMITTED_BY_ME = -4;
    public static final Integer ATV_UPDATED_RECENTLY = -5;
    public static final Integer ATV_RESOLVED_RECENTLY = -6;
    public static final Integer ATV_SUBMITTED_RECENTLY = -7;
    public static final Integer ATV_MOST_IMPORTANT = -8;
    public static final Integer ATV_OPEN_TOPLEVEL_ITEMS = -9;
    public static final Integer ATV_ALL_TOPLEVEL_ITEMS = -10;
    public static final Integer ATV_DOCUMENT_VIEW = -11;

    // Builtin Tracker Views
    public static final List<ReadOnlyNamedDto> DEFAULT_TRACKER_VIEWS = Collections.unmodifiableList(Arrays.asList(new ReadOnlyNamedDto[] {
        new ReadOnlyNamedDto(ATV_OPEN, "Open"),
        new ReadOnlyNamedDto(ATV_ALL_ITEMS, "All Items"),
        new ReadOnlyNamedDto(ATV_ASSIGNED_TO_ME, "Assigned to me"),
        new ReadOnlyNamedDto(ATV_SUBMITTED_BY_ME, "Submitted by me"),
        new ReadOnlyNamedDto(ATV_UPDATED_RECENTLY, "Updated recently"),
        new ReadOnlyNamedDto(ATV_RESOLVED_RECENTLY, "Resolved recently"),
        new ReadOnlyNamedDto(ATV_MOST_IMPORTANT, "Most important"),
        new ReadOnlyNamedDto(ATV_ALL_TOPLEVEL_ITEMS, "All top-level items"),
        new ReadOnlyNamedDto(ATV_OPEN_TOPLEVEL_ITEMS, "Open top-level items")
    }));
    /**
     * Kept apart from DEFAULT_TRACKER_VIEWS because getViewSelection adds it only when
     * hasDocumentView is true, and findSelected returns it only when the tracker has an outline.
     */
    public static final ReadOnlyNamedDto DEFAULT_DOCUMENT_VIEW = new ReadOnlyNamedDto(ATV_DOCUMENT_VIEW, "Document view");

    // Builtin layouts
    public static final List<NamedDto> DEFAULT_LAYOUTS = Collections.unmodifiableList(Arrays.asList(new NamedDto[] {
            TrackerViewDto.TABLE_LAYOUT,
            TrackerViewDto.DASHBOARD_LAYOUT
    }));
    /**
     * Returned by getViewLayouts for every view type other than tracker views, so those views can
     * only use the table layout.
     */
    public static final List<NamedDto> ONLY_TABLE_LAYOUT = Collections.singletonList(TrackerViewDto.TABLE_LAYOUT);

    // Builtin chart types
    public static final int BAR_CHART       = 0;
    /**
     * Chart type codes matched against the second part of a regular chart definition and the
     * chartType argument of buildRefChart. The two table variants add a data table to the chart,
     * and DATA_SET produces a table only.
     */
    public static final int BAR_TABLE       = 1;
    public static final int PIE_CHART       = 2;
    public static final int PIE_TABLE       = 3;
    public static final int DATA_SET        = 4;
    public static final List<ReadOnlyNamedDto> CHART_TYPES = Collections.unmodifiableList(Arrays.asList(new ReadOnlyNamedDto[] {
        new ReadOnlyNamedDto(BAR_CHART, "bar"),
        new ReadOnlyNamedDto(BAR_TABLE, "barPlusTable"),
        new ReadOnlyNamedDto(PIE_CHART, "pie"),
        new ReadOnlyNamedDto(PIE_TABLE, "piePlusTable"),
        new ReadOnlyNamedDto(DATA_SET, "table")
    }));

    // Referencing charts
    public static final int COUNT_ALL       = 0;
    /**
     * Counting modes for referencing charts. Each mode chooses which statistics value
     * buildRefChart uses as an item's bucket key; OPEN_CLOSED_RATIO instead maps items to
     * completion stages 0 to 4.
     */
    public static final int COUNT_OPEN      = 1;
    public static final int COUNT_CLOSED    = 2;
    public static final int COUNT_SUCCESS   = 3;
    public static final int COUNT_FAILURE   = 4;
    public static final int OPEN_CLOSED_RATIO = 5;
    /**
     * buildRefChart finds a mode's label by matching its id against this list and builds the
     * message key from the name here.
     */
    public static final List<ReadOnlyNamedDto> REF_CHART_TYPES = Collections.unmodifiableList(Arrays.asList(new ReadOnlyNamedDto[] {
        new ReadOnlyNamedDto(COUNT_ALL, "all"),
        new ReadOnlyNamedDto(COUNT_OPEN, "open"),
        new ReadOnlyNamedDto(COUNT_CLOSED, "closed"),
        new ReadOnlyNamedDto(OPEN_CLOSED_RATIO, "progress")
    }));
    /**
     * Labels for the OPEN_CLOSED_RATIO buckets, indexed by the bucket key 0 to 4 that
     * buildRefChart computes. Index 0 also covers items that have no statistics or no closed
     * referring items.
     */
    private static final String[] CompletionStages = new String[] {
        "0%", "25%", "50%", "75%", "100%"
    };

    /** This class's logger. */
    private static final Logger log = Logger.getLogger(TrackerViewManager.class);

    /**
     * Mutable count stored as the TreeMap value in buildRefChart, so a bucket can be incremented
     * in place without putting a new boxed Integer back into the map.
     */
    static class Counter {
        private int count = 0;

        public void increase() {
            ++count;
        }

        public int getCount() {
            return count;
        }

        public Counter() {
        }
    }

    /**
     * Created eagerly. Its DAOs and tracker manager stay null until the setters are called.
     */
    private static TrackerViewManager instance = new TrackerViewManager();

    private TrackerViewDao trackerViewDao;

    private TrackerManager trackerManager;

    private TrackerItemStatisticsDao trackerItemStatisticsDao;

    /**
     * @return the singleton instance
     */
    public static TrackerViewManager getInstance() {
        return instance;
    }

    /**
     * Protected, so outside this package and its subclasses the only way to get an instance is
     * getInstance.
     */
    protected TrackerViewManager() {
    }

    /**
     * Validates and stores a new tracker view with its layout.
     */
    public void create(UserDto user, TrackerViewDto trackerView, List<?> layout, ActionData ad) throws IllegalArgumentException {
        // Validation comes before the DAO call, so a null view or user fails with
        // IllegalArgumentException before anything is written.
        validate(user, trackerView);

        this.trackerViewDao.create(trackerView, layout);
    }

    /**
     * Validates and updates a tracker view with its layout.
     */
    public void updateTrackerView(UserDto user, TrackerViewDto trackerView, List<?> layout, ActionData ad) throws IllegalArgumentException {
        validate(user, trackerView);

        // The untyped layout list is passed through unchanged; the DAO's update decides how it is
        // stored alongside the view.
        this.trackerViewDao.update(trackerView, layout);
    }

    /**
     * Deletes the tracker view with the given id.
     */
    public void delete(UserDto user, Integer trackerViewId, ActionData ad) throws IllegalArgumentException {
        // Deletion goes straight to the DAO by id; the user argument is not looked at here.
        this.trackerViewDao.delete(trackerViewId);
    }

    /**
     * Checks that both the user and the tracker view are given.
     */
    protected void validate(UserDto user, TrackerViewDto trackerView) throws IllegalArgumentException {
        // The view is checked before the user, so when both are null the message names the view.
        if (trackerView == null) {
            throw new IllegalArgumentException("TrackerViewDto must be passed");
        }

        if (user == null) {
            throw new IllegalArgumentException("Unknown user cannot access tracker views");
        }
    }

    /**
     * @param user the current user.
     * @return list of view dtos
     */
    public List<TrackerViewDto> findAll(UserDto user) {
        List<TrackerViewDto> result = this.trackerViewDao.findAll(user);

        return result;
    }

    /**
     * @param trackerViewId the id of the tracker view dto to find.
     * @return tracker view dto
     */
    public TrackerViewDto findById(UserDto user, Integer trackerViewId) {
        // The user argument plays no part; the lookup is by id alone and returns whatever the DAO
        // returns, including null.
        TrackerViewDto view = this.trackerViewDao.findById(trackerViewId);

        return (view);
    }

    /**
     * @param trackerId the tracker id.
     * @return list of view dtos of a given tracker
     */
    public List<TrackerViewDto> findByTracker(UserDto user, Integer trackerId) {
        // Restricted to TRACKER_VIEW_TYPE for this tracker; visibility for the user is decided
        // inside the DAO's findAll.
        List<TrackerViewDto> list = this.trackerViewDao.findAll(user, trackerId, TrackerViewDto.TRACKER_VIEW_TYPE);

        return list;
    }

    /**
     * @param user authenticated user
     * @param trackerId tracker id
     * @param viewName tracker view name
     *
     * @return the view with the given name
     */
    public TrackerViewDto findByTrackerAndName(UserDto user, Integer trackerId, String viewName) {
        // Same filter as findByTracker, narrowed by the DAO to the single view with the given
        // name.
        return this.trackerViewDao.findByName(user, trackerId, TrackerViewDto.TRACKER_VIEW_TYPE, viewName);
    }

    /**
     * Returns the selected tracker item fields for the tracker view
     *
     * @param user authenticated user
     * @param trackerView tracker view dto
     *
     * @return label dtos
     */
    public List<TrackerLayoutLabelDto> getTrackerViewFields(UserDto user, TrackerViewDto trackerView) {
        // Passing a null layout makes the three-argument form load the layout from the view's
        // entity id.
        return getTrackerViewFields(user, trackerView, null);
    }

    /**
     * Returns the selected tracker item fields for the tracker view
     *
     * @param user authenticated user
     * @param view tracker view dto
     * @param layout original layout of the tracker
     *
     * @return label dtos
     */
    public List<TrackerLayoutLabelDto> getTrackerViewFields(UserDto user, TrackerViewDto view, TrackerLayoutDto layout) {
        // Immutable empty default returned when no layout can be found or the layout has no
        // fields; callers must not add to it.
        List<TrackerLayoutLabelDto> fields = Collections.emptyList();

        // get tracker layout if not passed
        if ((layout == null) && (view != null)) {
            // The layout is loaded only when none was passed and a view exists; the constant
            // second argument goes to getTrackerLayout as it is.
            layout = TrackerItemFieldHandler.getInstance(user).getTrackerLayout(view.getEntityId(), 1);
        }

        // tracker labels of view
        if (layout != null && ((layout.getFields() != null) && (layout.getFields().size() > 0))) {
            // Field ids stored for the view give its column order. Ids that the layout no longer
            // holds are dropped, so a removed field simply vanishes from the result.
            List<Integer> fldIds = this.trackerViewDao.findLayout(view);
            // if specific layout was defined in the database use that
            if ((fldIds != null) && (fldIds.size() > 0)) {
                fields = new ArrayList<>(fldIds.size());

                for (Integer fldId : fldIds) {
                    TrackerLayoutLabelDto field = layout.getField(fldId);
                    if (field != null) {
                        fields.add(field);
                    }
                }
            }
            // otherwise create a list of all visible fields (except context menu)
            else {
                // Fallback: every field not marked unlistable, in layout order. A null listable
                // flag counts as listable, because only Boolean.FALSE excludes a field.
                fields = new ArrayList<>(layout.getFields().size());

                for (TrackerLayoutLabelDto field : layout.getFields()) {
                    if (field != null && (!Boolean.FALSE.equals(field.getListable()))) {
                        // Label ids 1, 72 and 73 are always left out of the default column set,
                        // even when they are listable.
                        switch (field.getId()) {
                            case 1:
                            case 72:
                            case 73:
                                break;
                            default:
                                fields.add(field);
                                break;
                        }
                    }
                }
            }
        }

        return fields;
    }

    /**
     * Load tracker view criteria. If criteria is not specified at the time of the call a new one is allocated. The
     * criteria is set from tracker view's filter and type fields.
     *
     * @param user authenticated user
     * @param trackerView tracker view dto
     * @param layout tracker layout or NULL
     * @param criteria where the criteria will be saved
     *
     * @return reference back to criteria
     */
    public Criteria getTrackerViewCriteria(UserDto user, TrackerViewDto trackerView, TrackerLayoutDto layout, Criteria criteria) {
        // With a null view the given criteria come back unchanged, which may be null too.
        if (trackerView != null) {
            if (criteria == null) {
                criteria = new Criteria();
            }

            // hint: the stored criteria pre-empt the raw and advanced criteria
            if (StringUtils.isNotBlank(trackerView.getCriteria())) {
                // The stored criteria string becomes one Criterion as a whole, and the raw and
                // advanced criteria are then ignored.
                criteria.add(new Criterion(trackerView.getCriteria()));
            } else {
                if (StringUtils.isNotBlank(trackerView.getRawCriteria())) {
                    if (layout == null) {
                        // The layout is needed only to parse raw criteria, so it is loaded here
                        // and only when the caller gave none.
                        layout = trackerManager.getBasicLayout(trackerView.getEntityId());
                    }

                    // The parse handler adds what it parses to the same criteria object, so the
                    // results add to any criteria the caller passed in.
                    TrackerItemFilterExpression.parse(layout, trackerView.getRawCriteria(),
                            new TrackerItemFilterExpression.CriteriaParseHandler(user, criteria));
                }

                if (StringUtils.isNotBlank(trackerView.getAdvancedCriteria())) {
                    // Added after the parsed raw criteria, so when both are present the view is
                    // filtered by both.
                    criteria.add(new Criterion(trackerView.getAdvancedCriteria()));
                }
            }
        }

        return criteria;
    }

    /**
     * Load tracker view order by criteria from sorting field.
     *
     * @param trackerView tracker view dto
     * @param layout tracker layout
     * @param criteria the initial criteria or NULL
     *
     * @return comparator object
     */
    public TrackerItemFieldComparator getTrackerViewOrderBy(TrackerViewDto trackerView, TrackerLayoutDto layout, Criteria criteria) {
        // Stays null when there is no view, no sorting text or no layout, or when no sort token
        // names a field in the layout.
        TrackerItemFieldComparator chain = null;

        if (trackerView != null && (StringUtils.isNotBlank(trackerView.getSorting())) && (layout != null)) {
            TrackerItemFieldComparator last = null;

            // Sorting is a list of "labelId-direction" tokens split by semicolons, where "D" means
            // descending and anything else ascending. For example, "74-D;2-A" gives a comparator
            // on field 74 descending, chained to one on field 2 ascending, and adds ORDER BY
            // entries in the same order.
            String[] sortfld = trackerView.getSorting().split(";");
            for (int i = 0; i < sortfld.length; ++i) {
                String sort = sortfld[i].trim();
                if (StringUtils.isNotBlank(sort)) {
                    String[] parts = sort.split("-");
                    if (parts.length == 2) {
                        // A label id that is not a number throws NumberFormatException, which is
                        // not caught here; tokens without exactly one dash are skipped.
                        int labelId = Integer.parseInt(parts[0]);
                        boolean desc = "D".equals(parts[1]);

                        TrackerLayoutLabelDto field = layout.getField(labelId);
                        if (field != null) {
                            // The comparator takes an ascending flag, hence the negation of desc.
                            TrackerItemFieldComparator sorter = new TrackerItemFieldComparator(field, !desc);
                            if (chain == null) {
                                chain = sorter;
                            } else {
                                // Each new comparator is linked behind the previous one, so ties
                                // on an earlier field are settled by the next field in token
                                // order.
                                last.setNext(sorter);
                            }
                            last = sorter;

                            if (criteria != null) {
                                // A field without an SQL column still takes part in the comparator
                                // chain but adds no ORDER BY entry to the criteria.
                                String column = TrackerItemRestrictions.getSqlOrderByName(field);
                                if (column != null) {
                                    criteria.addOrder(new Order(column, !desc));
                                }
                            }
                        }
                    }
                }
            }
        }

        return chain;
    }

    /**
     * Retrieves the list of item fields and element counts chosen for display in charts
     *
     * @param user logged in user
     * @param locale accepted locale
     * @param tracker tracker entity
     * @param view tracker view dto
     * @param layout tracker layout dto
     *
     * @return the wiki markup of the charts
     */
    public List<String> getTrackerViewCharts(UserDto user, Locale locale, TrackerDto tracker, TrackerViewDto view, TrackerLayoutDto layout) {
        // Immutable empty result for views without the dashboard layout, or without chart
        // definitions or a tracker id.
        List<String> result = Collections.emptyList();

        if ((view != null) && TrackerViewDto.DASHBOARD_LAYOUT.getId().equals(view.getLayoutId())) {
            // Dashboard views keep their chart definitions in the advanced criteria string,
            // separated by semicolons.
            String chartDefinitions = view.getAdvancedCriteria();

            if ((chartDefinitions != null) && (tracker != null && tracker.getId() != null )) {
                TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

                // Plural item label used in every title, falling back to the raw item name when
                // there is no translation.
                String trackerItems = getText(locale, "tracker.type." + tracker.getItemName() + ".plural", tracker.getItemName());
                String onlyOpenLabel = getText(locale, "tracker.view.Open.label", "Open") + " ";
                // Built once and handed to each referencing chart, which appends it to its heading
                // when closed items are counted.
                String includeClosedLabel = " (" + getText(locale, "tracker.view.chart.includeClosed.label", "Include closed {0}", trackerItems) + ")";

                result = new ArrayList<>();
                // Both are created lazily, only when a token first needs them.
                Map<Integer, TrackerItemField> chartFieldMap = null;
                List<IdentifiableFieldValueDto> refCharts = null;

                StringTokenizer parser = new StringTokenizer(chartDefinitions, ";");
                while (parser.hasMoreTokens()) {
                    String chart = StringUtils.trimToNull(parser.nextToken());

                    if (chart != null) {
                        StringBuilder markup = null;

                        // work estimation progressbar
                        if (chart.equals("-1")) {
                            // The definition "-1" yields the literal progressBar marker instead of
                            // a plugin call.
                            markup = new StringBuilder("progressBar");
                        }
                        // issues trend
                        else if (chart.equals("-2")) {
                            // The definition "-2" yields an IssueCountTrends plugin call for this
                            // tracker with a translated title and tooltip.
                            markup = new StringBuilder(256);
                            markup.append("[{IssueCountTrends trackerId='").append(tracker.getId());
                            markup.append("' title='").append(getText(locale, "tracker.view.chart.issueCountTrend.label", "Issue Count Trends"));
                            markup.append("' tooltip='").append(getText(locale, "tracker.view.chart.issueCountTrend.tooltip", ""));
                            markup.append("'}]\n");
                        } else if (chart.contains(":")) {
                            // With colons, a definition whose first part holds '|' after its first
                            // character is a referencing chart
                            // "field|typeId:mode:chartType[:includeClosed]". Otherwise it is a
                            // regular chart "fieldId:chartType:includeClosed". Definitions with
                            // fewer than three parts give no markup.
                            String[] chartDef = chart.split(":");

                            // referencing chart
                            if (chartDef.length >= 3) {
                                int splitIdx = chartDef[0].indexOf('|');

                                // A '|' at index 0 does not count, so only a non-empty prefix
                                // before the bar marks a referencing chart.
                                if (splitIdx > 0) {
                                    if (refCharts == null) {
                                        refCharts = new ArrayList<>();
                                    }

                                    // Referencing charts are only collected here; their markup
                                    // comes after all other charts because they share one
                                    // statistics query. The parts are read back later as the id
                                    // (mode), the field id (chart type), the string value
                                    // (field|type) and the type id (1 when the optional fourth
                                    // part is "true"). For example, "Total|5:1:0:true" gives open
                                    // counts in a bar chart with closed items included.
                                    refCharts.add(new IdentifiableFieldValueDto(
                                            Integer.valueOf(chartDef[1]), Integer.valueOf(chartDef[2]), chartDef[0],
                                            Integer.valueOf((chartDef.length > 3) && Boolean.parseBoolean(chartDef[3]) ? 1 : 0)
                                    ));
                                }
                                // regular chart
                                else {
                                    // A non-numeric field id throws NumberFormatException out of
                                    // this method.
                                    Integer fieldId = Integer.valueOf(chartDef[0]);

                                    if (layout == null) {
                                        // Loaded on the first regular chart and reused for the
                                        // rest of the definitions.
                                        layout = resolver.getTrackerLayout(tracker.getId());
                                    }

                                    TrackerLayoutLabelDto field = layout.getField(fieldId);
                                    // The field must exist in the layout and be accessible to the
                                    // user; the arguments to hasAccess are passed as they stand.
                                    if (field != null && resolver.hasAccess(null, layout, field, 1)) {
                                        if (chartFieldMap == null) {
                                            // Maps field id to its TrackerItemField constant,
                                            // built once per call. A field without a matching
                                            // constant produces no chart.
                                            chartFieldMap = new HashMap<>();

                                            for (TrackerItemField chartField : TrackerItemField.values()) {
                                                chartFieldMap.put(chartField.getId(), chartField);
                                            }
                                        }

                                        TrackerItemField chartField = chartFieldMap.get(fieldId);
                                        if (chartField != null) {
                                            String fieldLabel = getText(locale, "tracker.field." + field.getLabel() + ".label", field.getLabel());
                                            String title = getText(locale, "tracker.view.chart.issueCountByField.label", "{0} by {1}", trackerItems, fieldLabel);

                                            // The third part is read as the include-closed flag;
                                            // parseBoolean gives false for anything but "true" in
                                            // any case.
                                            boolean includeClosed = Boolean.parseBoolean(chartDef[2]);

                                            markup = new StringBuilder(512);
                                            // Pie codes give a wikichartbox with a PieChart over a
                                            // DataSet. Every other number, including unknown ones,
                                            // falls to the IssueCountByField branch.
                                            int chartType = Integer.parseInt(chartDef[1]);
                                            if ((chartType == PIE_CHART) || (chartType == PIE_TABLE)) {
                                                markup.append("%%wikichartbox\n");
                                                markup.append("!").append(title).append("\n");

                                                markup.append("[{PieChart title='").append(title).append("'\n");
                                                markup.append("\n");
                                                markup.append("[{DataSet data='trackerItemsByLabel' format='pieChart' trackerId='").append(tracker.getId());
                                                markup.append("' label='").append(field.getProperty());
                                                markup.append("'}]\n");
                                                markup.append("}]\n");
                                                markup.append("%%\n");

                                                // PIE_TABLE adds a separate table DataSet after the
                                                // closing chart box.
                                                if (chartType == PIE_TABLE) {
                                                    markup.append("[{DataSet data='trackerItemsByLabel' format='table' trackerId='").append(tracker.getId());
                                                    markup.append("' label='").append(field.getProperty());
                                                    markup.append("'}]\n");
                                                }
                                            }
                                            // bar chart with possible data table
                                            else {
                                                markup.append("[{IssueCountByField trackerId='").append(tracker.getId());
                                                markup.append("' field='").append(chartField.name());
                                                markup.append("' includeClosed='").append(chartDef[2]);
                                                // The open-only prefix goes in front when closed
                                                // items are excluded. For example, with items
                                                // "Bugs", field "Status" and includeClosed "false",
                                                // the title reads "Open Bugs by Status".
                                                markup.append("' title='").append((includeClosed ? "" : onlyOpenLabel)).append(getText(locale, "tracker.view.chart.issueCountByField.label", "{0} by {1}", trackerItems, fieldLabel));
                                                markup.append("' tooltip='").append(getText(locale, "tracker.view.chart.issueCountByField.tooltip", "Displays the number of {0} per {1}", trackerItems, fieldLabel));
                                                // BAR_CHART shows the chart, DATA_SET the table, and
                                                // any other code (BAR_TABLE or an unknown number)
                                                // both.
                                                markup.append("' display='").append((chartType == BAR_CHART ? DisplayType.CHART.name() : (chartType == DATA_SET ? DisplayType.TABLE.name() : DisplayType.BOTH.name())));
                                                markup.append("'}]\n");
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Tokens that match no form, fail the access check or lack a
                        // TrackerItemField leave markup null and add nothing.
                        if (markup != null) {
                            result.add(markup.toString());
                        }
                    }
                }

                if (refCharts != null) {
                    // The "per item" suffix uses the singular item name, unlike trackerItems.
                    String perItemLabel = getText(locale, "tracker.view.chart.per.item.label", "per {0}",
                            getText(locale, "tracker.type." + tracker.getItemName(), tracker.getItemName())
                    );
                    // Gathers the referenced type ids of all referencing charts. As soon as one
                    // chart has no type id, the set becomes null and stays null, and the
                    // statistics query receives that null.
                    Set<Integer> typeIds = new HashSet<>();
                    boolean includeClosed = false;

                    for (IdentifiableFieldValueDto refChart : refCharts) {
                        if (typeIds != null) {
                            String typeId = StringUtils.trimToNull(
                                    StringUtils.substringAfter(refChart.getStringValue(), "|"));

                            if (typeId != null) {
                                typeIds.add(Integer.valueOf(typeId));
                            } else {
                                typeIds = null;
                            }
                        }

                        // One chart that counts closed items widens the shared query for all of
                        // them; buildRefChart then filters closed items again per chart using that
                        // chart's own flag.
                        if (refChart.getTypeId() > 0) {
                            includeClosed = true;
                        }
                    }

                    Criteria criteria = new Criteria();
                    // Restricts to items of this tracker and always excludes deleted items; closed
                    // items are excluded too unless some chart includes them.
                    criteria.add(Restrictions.eq("TASK.type_id", tracker.getId()));
                    criteria.add(TrackerItemRestrictions.getFlagsCriterion(
                            (includeClosed ?
                             EnumSet.of(TrackerItemDto.Flag.Deleted) :
                             EnumSet.of(TrackerItemDto.Flag.Deleted, TrackerItemDto.Flag.Closed)),
                            false, true)
                    );

                    Map<Integer, Map<String, Map<String, TrackerItemStatsDto>>> itemStats = Collections.emptyMap();
                    // Maps each item id to its flag bits; buildRefChart tests the Closed flag
                    // against these bits.
                    Map<Integer, Integer> items = trackerItemStatisticsDao.getTrackerItemIdsAndFlags(criteria);

                    // The statistics query runs only when there are items; otherwise the empty map
                    // is kept and each chart shows just the zero bucket with count 0.
                    if (items != null && items.size() > 0) {
                        itemStats = trackerItemStatisticsDao.getReferringIssueStatsGroupedByFieldAndIssueType(null,
                                criteria, typeIds, true);
                    }

                    for (IdentifiableFieldValueDto refChart : refCharts) {
                        // Passes the mode, the "field|type" string, the chart type and the
                        // per-chart include-closed flag restored from the type id.
                        String chartMarkup = buildRefChart(refChart.getId(), refChart.getStringValue(),
                                refChart.getFieldId(), (refChart.getTypeId() > 0), items, itemStats,
                                locale, trackerItems, perItemLabel, includeClosedLabel);

                        if (chartMarkup != null) {
                            result.add(chartMarkup);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Builds the wiki markup of a chart and/or data table about the items referring to the tracker items.
     *
     * @return the chart markup
     */
    protected String buildRefChart(int refChartType, String refType, int chartType, boolean includeClosed,
            Map<Integer, Integer> items, Map<Integer, Map<String, Map<String, TrackerItemStatsDto>>> itemStats,
            Locale locale, String trackerItemsLabel, String perItemLabel, String includeClosedLabel) {

        // parse chart type
        int splitIdx = refType.indexOf('|');
        // refType is "field|typeId" and its caller guarantees a '|' at index 1 or later; the text
        // before it is the field name, or "Total" when blank. For example, "Status|" gives field
        // "Status", no type id and type name "Item".
        String fieldName = StringUtils.defaultIfEmpty(StringUtils.trimToNull(refType.substring(0, splitIdx)), "Total");
        String typeName = "Item";
        // createInteger turns null into null, so an empty type part keeps "Item"; text that is not
        // a number throws NumberFormatException.
        Integer typeId = NumberUtils.createInteger(StringUtils.trimToNull(refType.substring(splitIdx + 1)));

        if (typeId != null) {
            // The enum's toString becomes both the key into the per-field statistics and part of
            // the plural label's message key.
            TrackerTypeDto.DefaultTypes type = TrackerTypeDto.DefaultTypes.findById(typeId);

            if (type != null) {
                typeName = type.toString();
            }
        }

        // fill counter
        final Integer ZERO = Integer.valueOf(0);
        // The TreeMap keeps buckets in ascending key order for the chart rows and table rows;
        // bucket 0 is seeded so it always appears, even with no items.
        TreeMap<Integer, Counter> counts = new TreeMap<Integer, Counter>();
        Counter counter = new Counter();

        counts.put(ZERO, counter);
        for (Map.Entry<Integer, Integer> item : items.entrySet()) {
            // skip closed issues unless they are included
            if ((includeClosed) || (!TrackerItemDto.Flag.Closed.check(item.getValue().intValue()))) {
                Integer counterId = ZERO;

                // try find data
                TrackerItemStatsDto stats = null;
                // Lookup goes item id, then field name, then type name. A missing level leaves
                // stats null and puts the item in bucket 0.
                Map<String, Map<String, TrackerItemStatsDto>> fieldStats = itemStats.get(item.getKey());

                if (fieldStats != null) {
                    Map<String, TrackerItemStatsDto> typeStats = fieldStats.get(fieldName);

                    if (typeStats != null) {
                        stats = typeStats.get(typeName);
                    }
                }

                if (stats != null) {
                    switch (refChartType) {
                        case COUNT_ALL:
                            // For the count modes the bucket key is the number of referring items,
                            // so each row pairs a count with how many tracker items have it. Three
                            // items with 2, 2 and 5 open references give rows 0:0, 2:2 and 5:1.
                            counterId = stats.getAllItems();
                            break;
                        case COUNT_OPEN:
                            counterId = stats.getOpenItems();
                            break;
                        case COUNT_CLOSED:
                            counterId = stats.getAllItems() - stats.getOpenItems();
                            break;
                        case OPEN_CLOSED_RATIO:
                            // Closed share mapped to stages. All 8 with 3 open gives 5 closed, a
                            // ratio of 0.625 and stage 2 ("50%"). All 4 closed gives stage 4. 1
                            // closed of 10 gives 0.1, which stays at stage 0.
                            int closedItems = stats.getAllItems() - stats.getOpenItems();

                            if (closedItems > 0) {
                                if (closedItems >= stats.getAllItems()) {
                                    counterId = 4;
                                } else {
                                    float closedRatio = ((float)closedItems) / stats.getAllItems();

                                    if (closedRatio >= 0.75f) {
                                        counterId = 3;
                                    } else if (closedRatio >= 0.5f) {
                                        counterId = 2;
                                    } else if (closedRatio >= 0.25f) {
                                        counterId = 1;
                                    }
                                }
                            }
                            break;
                        // Any other mode value leaves every item in bucket 0.
                        default:
                            break;
                    }
                }

                // Reuses the seeded or earlier counter for this key, or creates one the first time
                // a key is seen.
                counter = counts.get(counterId);
                if (counter == null) {
                    counts.put(counterId, counter = new Counter());
                }

                counter.increase();
            }
        }

        // translate labels
        String refChartLabel = null;
        // Finds the label of the counting mode by its id; refChartLabel stays null when no entry
        // matches.
        for (NamedDto refChart : REF_CHART_TYPES) {
            if (refChart.getId() == refChartType) {
                refChartLabel = getText(locale,
                        "tracker.view.ref.chart." + refChart.getName() + ".label",
                        refChart.getName());
                break;
            }
        }

        // Plural label of the referring type, defaulting to the type name plus "s", for example
        // "Items".
        String refTypeLabel = getText(locale, "tracker.type." + typeName + ".plural", typeName + "s");
        String refFldLabel = getText(locale, "tracker.field." + fieldName + ".label", fieldName);
        String referenceLabel = getText(locale, "issue.references.from.type.with.field", "{0} with {1}", refTypeLabel, refFldLabel);

        // The same title is used for the box heading and the chart plugin.
        String title = refChartLabel + " " + referenceLabel;

        StringBuilder markup = new StringBuilder(512);

        // chart view
        markup.append("%%wikichartbox\n");
        // The heading line is "!" plus the title, the per-item suffix and, when closed items
        // count, the include-closed note.
        markup.append("!").append(title).append(" ").append(perItemLabel);

        if (includeClosed) {
            markup.append(includeClosedLabel);
        }

        markup.append("\n");

        // Chart definition
        if ((chartType == BAR_CHART)  || (chartType == BAR_TABLE)) {
            markup.append("[{BarChart title='").append(title).append("'\n\n");
            markup
                    .append(":")
                    .append(refChartLabel)
                    .append(" ")
                    .append(referenceLabel)
                    .append("|String, ")
                    .append(trackerItemsLabel)
                    .append("\n");

            // chart data
            for (Map.Entry<Integer, Counter> count : counts.entrySet()) {
                if (refChartType == OPEN_CLOSED_RATIO) {
                    // Indexing CompletionStages is only done in ratio mode, where keys are limited
                    // to 0 to 4.
                    markup.append(CompletionStages[count.getKey()]);
                } else {
                    markup.append(count.getKey());
                }

                markup.append(", ").append(count.getValue().getCount()).append("\n");
            }
            markup.append("}]\n");
        } else if ((chartType == PIE_CHART) || (chartType == PIE_TABLE) ){
            // Same data layout as the bar branch, only rendered through the PieChart plugin.
            markup.append("[{PieChart title='").append(title).append("'\n\n");
            markup
                    .append(":")
                    .append(refChartLabel)
                    .append(" ")
                    .append(referenceLabel)
                    .append("|String, ")
                    .append(trackerItemsLabel)
                    .append("\n");

            // chart data
            for (Map.Entry<Integer, Counter> count : counts.entrySet()) {
                if (refChartType == OPEN_CLOSED_RATIO) {
                    markup.append(CompletionStages[count.getKey()]);
                } else {
                    markup.append(count.getKey());
                }

                markup.append(", ").append(count.getValue().getCount()).append("\n");
            }
            markup.append("}]\n");
        }

        // Data Sets
        markup.append("%%\n");
        if ((chartType == BAR_TABLE) || (chartType == PIE_TABLE) || (chartType == DATA_SET)) {
            // The table comes after the closed chart box. Each row gives the number of tracker
            // items first, then the bucket value, matching the header order.
            markup.append("||").append(trackerItemsLabel).append("||").append(refChartLabel).append(" ").append(referenceLabel).append("\n");
            for (Map.Entry<Integer, Counter> count : counts.entrySet()) {
                markup.append("|").append(count.getValue().getCount()).append("|");

                if (refChartType == OPEN_CLOSED_RATIO) {
                    markup.append(CompletionStages[count.getKey()]);
                } else {
                    markup.append(count.getKey());
                }

                markup.append("\n");
            }
        }

        return markup.toString();
    }

    /**
     * Returns the list of selectable views for a given entity.
     *
     * @param user authenticated user
     * @param entityId project or tracker id
     * @param viewTypeId Tracker View, Project View or Release View
     * @return a list of NamedDto entities (dividers have NULL Id)
     */
    public List<? extends NamedDto> getViewSelection(UserDto user, Integer entityId, Integer viewTypeId) {
        // Calls the grouped form with grouping off, so the result is one flat list.
        return getViewSelection(user, entityId, viewTypeId, false);
    }

    /**
     * Returns the list of selectable views for a given entity.
     *
     * @param user authenticated user
     * @param entityId project or tracker id
     * @param viewTypeId Tracker View, Project View or Release View
     * @param layoutGrouped whether create view layout groups
     *
     * @return a list of NamedDto entities (dividers and group headers have NULL Id)
     */
    public List<? extends NamedDto> getViewSelection(UserDto user, Integer entityId, Integer viewTypeId, boolean layoutGrouped) {
        List<NamedDto> result = Collections.emptyList();

        if ((entityId != null) && (viewTypeId != null)) {
            // Layouts allowed for this entity and view type, keyed by id. Stored views whose
            // layout is not in it are dropped below.
            Map<Integer, NamedDto> layouts = PersistenceUtils.createLookupMap(getViewLayouts(user, entityId, viewTypeId));
            // Keyed by layout id in a TreeMap, so groups come out in ascending layout id order.
            Map<Integer, List<NamedDto>> viewGroups = new TreeMap<Integer, List<NamedDto>>();
            List<NamedDto> viewGroup = new ArrayList<NamedDto>();

            // The table group is seeded. Without grouping it is the only list, and everything is
            // added to it.
            viewGroups.put(TrackerViewDto.TABLE_LAYOUT.getId(), viewGroup);

            // Predefined views can be only in case of Tracker Views
            if (TrackerViewDto.TRACKER_VIEW_TYPE.equals(viewTypeId)) {
                viewGroup.addAll(DEFAULT_TRACKER_VIEWS);

                // Divider
                viewGroup.add(new ReadOnlyNamedDto(null, "------------------"));

                // The document view only exists when the tracker has an outline
                if (hasDocumentView(user, entityId, viewTypeId)) {
                    if (layoutGrouped) {
                        // With grouping, the document view opens its own group and viewGroup now
                        // points to it; without grouping it joins the single list.
                        viewGroups.put(TrackerViewDto.DOCUMENT_LAYOUT.getId(), viewGroup = new ArrayList<NamedDto>());
                    }
                    viewGroup.add(DEFAULT_DOCUMENT_VIEW);
                }
            }

            List<TrackerViewDto> viewList = this.trackerViewDao.findAll(user, entityId, viewTypeId);
            if (viewList != null && viewList.size() > 0) {
                for (final TrackerViewDto view : viewList) {
                    // A view without a layout id counts as a table view.
                    Integer layoutId = ((view.getLayoutId() != null) ? view.getLayoutId() : TrackerViewDto.TABLE_LAYOUT.getId());

                    if ((view != null && view.getId() != null) && layouts.containsKey(layoutId)) {
                        // With grouping, the group for the view's layout is looked up or created.
                        // Without grouping, viewGroup stays the single table list.
                        if ((layoutGrouped) && ((viewGroup = viewGroups.get(layoutId)) == null)) {
                            viewGroups.put(layoutId, viewGroup = new ArrayList<NamedDto>());
                        }

                        viewGroup.add(view);
                    }
                }
            }

            // remove tailing divider from table layout
            if (((viewGroup = viewGroups.get(TrackerViewDto.TABLE_LAYOUT.getId())) != null) && (viewGroup.size() > 0) &&
                    (viewGroup.get(viewGroup.size() - 1).getId() == null)) {

                viewGroup.remove(viewGroup.size() -1);
            }

            // put viewGroups into result
            if (layoutGrouped && (viewGroups.size() > 1)) {
                result = new ArrayList<NamedDto>();

                for (Map.Entry<Integer, List<NamedDto>> group : viewGroups.entrySet()) {
                    NamedDto layout = layouts.get(group.getKey());

                    result.add(new ReadOnlyNamedDto(null, layout.getName()));
                    result.addAll(group.getValue());
                }
            } else {
                // viewGroup was just reset to the table group, so that list is the result in both
                // modes.
                result = viewGroup;
            }
        }

        return result;
    }

    /**
     * Picks the view to show for a subject: its own selection first, then the session-wide
     * predefined id, then open top-level items. Returns null only when there is no request.
     */
    public TrackerViewDto findSelected(UserDto user, Integer subjectId, HttpServletRequest request) {
        TrackerViewDto view = null;

        if (request != null) {
            HttpSession session = request.getSession();

            Integer viewId = null;

            if (subjectId != null) {
                Map<Integer, Integer> selectedViewPerSubject = (Map) session.getAttribute(TrackerViewManager.TRACKER_VIEW_SELECTOR_KEY);
                if (selectedViewPerSubject == null) {
                    // The map is created on first use so that selectTrackerView and later calls
                    // share it; a new map has no entry, so viewId stays null.
                    session.setAttribute(TrackerViewManager.TRACKER_VIEW_SELECTOR_KEY, (selectedViewPerSubject = new HashMap<Integer, Integer>()));
                } else {
                    viewId = selectedViewPerSubject.get(subjectId);
                }
            }

            if (viewId == null) {
                // Applies the last predefined view chosen in the session to any subject without
                // its own selection.
                viewId = (Integer) session.getAttribute(TrackerViewManager.TRACKER_VIEW_PREDEFINED_KEY);
            }

            if (viewId != null) {
                if (viewId < 0) {
                    // check for document view
                    if (!ATV_DOCUMENT_VIEW.equals(viewId) || trackerManager.hasOutline(subjectId)) {
                        view = createPredefinedTrackerView(user, subjectId, viewId, request);
                    }
                }
                else if ((view = this.trackerViewDao.findById(viewId)) != null) {
                    // do not return the selected view if its layout changed in the mean time and which cannot be used
                    // for the view anymore.
                    boolean allowed = false;

                    // A stored view is kept only if its layout (table when null) is still among
                    // the layouts offered for its view type.
                    for (NamedDto layout : getViewLayouts(user, subjectId, view.getTypeId())) {
                        if (layout.getId().equals((view.getLayoutId() != null ? view.getLayoutId() : TrackerViewDto.TABLE_LAYOUT.getId()))) {
                            allowed = true;
                            break;
                        }
                    }

                    if (!allowed) {
                        view = null;
                    }
                }
            }

            if (view == null) {
                // Default when nothing was selected or the selection can no longer be shown.
                view = createPredefinedTrackerView(user, subjectId, ATV_OPEN_TOPLEVEL_ITEMS, request);
            }
        }

        return view;
    }

    /**
     * A null view id removes the subject's entry. For example, selecting -3 on subject 10 stores
     * 10 to -3 and also records -3 session-wide.
     */
    public void selectTrackerView(UserDto user, Integer subjectId, Integer trackerViewId,
            HttpServletRequest request) {

        if (request != null) {
            HttpSession session = request.getSession();

            // save the selection per subject
            if (subjectId != null) {
                Map<Integer, Integer> selectedViewPerSubject = (Map) session.getAttribute(TrackerViewManager.TRACKER_VIEW_SELECTOR_KEY);
                if (selectedViewPerSubject == null) {
                    session.setAttribute(TrackerViewManager.TRACKER_VIEW_SELECTOR_KEY, (selectedViewPerSubject = new HashMap<Integer, Integer>()));
                }

                if (trackerViewId != null) {
                    selectedViewPerSubject.put(subjectId, trackerViewId);
                } else {
                    selectedViewPerSubject.remove(subjectId);
                }
            }
            // no subject: clear the session wide predefined view selection
            else if (trackerViewId == null) {
                session.removeAttribute(TrackerViewManager.TRACKER_VIEW_PREDEFINED_KEY);
            }

            // Negative ids other than the document view are remembered session-wide, so
            // findSelected can apply them to subjects without their own selection.
            if (trackerViewId != null && (trackerViewId < 0) && (!ATV_DOCUMENT_VIEW.equals(trackerViewId))) {
                session.setAttribute(TrackerViewManager.TRACKER_VIEW_PREDEFINED_KEY, trackerViewId);
            }
        }
    }

    /**
     * Static, and cached per session by view id alone. A cached view is reused only if it was
     * built for the same entity; otherwise it is rebuilt and replaces the entry.
     */
    public static TrackerViewDto createPredefinedTrackerView(UserDto user, Integer entityId, Integer viewId,
            HttpServletRequest request) {
        // Only ids of 0 or less are accepted; a null or positive id throws.
        if ((viewId == null) || (viewId > 0)) {
            throw new IllegalArgumentException("Wrong artificial view id: " + viewId);
        }
        if (request == null) {
            throw new IllegalArgumentException("HttpServletRequest object is not provided");
        }

        @SuppressWarnings("unchecked")
        Map<Integer, TrackerViewDto> map = (Map<Integer, TrackerViewDto>)request.getSession().getAttribute(TRACKER_VIEW_PREDEFINED_MAP);
        if (map == null) {
            if (log.isDebugEnabled()) {
                log.debug("Creating Tracker Predefined session map.");
            }

            map = new HashMap<Integer, TrackerViewDto>();
            request.getSession().setAttribute(TRACKER_VIEW_PREDEFINED_MAP, map);
        } else if (map.containsKey(viewId) && Objects.equals(map.get(viewId).getEntityId(), entityId)) {
            // Preventing from recreation of entries.
            return map.get(viewId);
        }

        TrackerViewDto view = new TrackerViewDto();
        view.setId(viewId);
        // The creation time is reset whenever the view is rebuilt for a different entity.
        view.setCreatedAt(new Date());
        view.setEntityId(entityId);
        view.setTypeId(TrackerViewDto.TRACKER_VIEW_TYPE);
        view.setUser(user);
        Criteria crit = new Criteria();
        // Stays empty for views without an ordering, which getTrackerViewOrderBy then treats as
        // unsorted.
        String orderBy = "";

        // Shared criterion parts; the column and label numbers are passed through as they stand.
        Criterion notClosed = TrackerItemRestrictions.getFlagsCriterion(TrackerItemDto.Flag.Closed, false);
        Criterion toplevel = Restrictions.isNull(TrackerItemRestrictions.getSqlColumnName(76));
        Criterion resolved = TrackerItemRestrictions.getFlagsCriterion(TrackerItemDto.Flag.Resolved, true);
        // Both use the sorting format parsed by getTrackerViewOrderBy and sort descending.
        String orderByUpdateTime = "74-D";
        String orderByPriority = "2-D";

        if (viewId.equals(ATV_OPEN)) {
            crit.add(notClosed);
        } else if (viewId.equals(ATV_OPEN_TOPLEVEL_ITEMS)) {
            // let's show all the items in case of a worklog type
            TrackerDto tracker = EntityCache.getInstance(user).getTracker(entityId);
            // The top-level restriction also applies when the tracker is not found; only worklog
            // trackers skip it.
            if ((tracker == null) || (!TrackerTypeDto.DefaultTypes.WORKLOG.isInstance(tracker.getType()))) {
                crit.add(toplevel);
            }

            crit.add(notClosed);
        } else if (viewId.equals(ATV_ALL_ITEMS)) {
            // no restriction
        } else if (viewId.equals(ATV_ALL_TOPLEVEL_ITEMS)) {
            // let's show all the items in case of a worklog type
            TrackerDto tracker = EntityCache.getInstance(user).getTracker(entityId);
            if ((tracker == null) || (!TrackerTypeDto.DefaultTypes.WORKLOG.isInstance(tracker.getType()))) {
                crit.add(toplevel);
            }
        } else if (viewId.equals(ATV_ASSIGNED_TO_ME)) {
            crit.add(notClosed);
            // Adds a choice criterion on label 5 that matches the user's id; the arguments are
            // passed as they stand.
            crit.add(new TrackerItemChoiceCriterion(false).addLabelReferenceValue(
                    new TrackerLayoutLabelDto(5), Integer.valueOf(1), user.getId()));
        } else if (viewId.equals(ATV_SUBMITTED_BY_ME)) {
            crit.add(notClosed);
            crit.add(Restrictions.in(TrackerItemRestrictions.getSqlColumnName(6), user.getId()));
        } else if (viewId.equals(ATV_UPDATED_RECENTLY)) {
            crit.add(notClosed);
            orderBy = orderByUpdateTime;
        } else if (viewId.equals(ATV_RESOLVED_RECENTLY)) {
            crit.add(resolved);
            orderBy = orderByUpdateTime;
        } else if (viewId.equals(ATV_SUBMITTED_RECENTLY)) {
            crit.add(notClosed);
        } else if (viewId.equals(ATV_MOST_IMPORTANT)) {
            crit.add(notClosed);
            orderBy = orderByPriority;
        } else if (viewId.equals(ATV_DOCUMENT_VIEW)) {
            // The document view sets only the layout and keeps empty criteria and sorting.
            view.setLayoutId(TrackerViewDto.DOCUMENT_LAYOUT.getId());
        }

        // Stored as the view's criteria string, so getTrackerViewCriteria later wraps it as one
        // Criterion that outranks raw and advanced criteria.
        view.setCriteria(crit.toString());
        view.setSorting(orderBy);

        // Replaces any cached entry for this id, including one built for another entity.
        map.put(viewId, view);

        return view;
    }

    public boolean canDefinePublicView(UserDto user, int trackerId) {
        // Looks up the ACL group for the tracker, builds a group for that tracker's project id,
        // and grants public views only to users with project_admin on it.
        GroupDto trackerGroup = Acl.findGroup(trackerId, 3);
        GroupDto projectGroup = new GroupDto(null, 2, trackerGroup.getProjectId());
        boolean canDefinePublicView = Acl.hasUserPermission(user, "project_admin", projectGroup);

        return canDefinePublicView;
    }

    public boolean hasDocumentView(UserDto user, Integer entityId, Integer viewTypeId) {
        // True only for tracker views whose tracker has an outline.
        return (TrackerViewDto.TRACKER_VIEW_TYPE.equals(viewTypeId)) && trackerManager.hasOutline(entityId);
    }

    /**
     * Retrieves the possible layouts of a view.
     *
     * @param user authenticated user
     * @param entityId project or tracker id
     * @param viewTypeId identifier of the view
     *
     * @return list of available layouts for that view
     */
    public List<NamedDto> getViewLayouts(UserDto user, Integer entityId, Integer viewTypeId) {
        // make a complete list of layouts in case of a Tracker view
        if (TrackerViewDto.TRACKER_VIEW_TYPE.equals(viewTypeId)) {
            // Trackers with an outline also get the layouts in TrackerViewDto.LAYOUTS; others get
            // table and dashboard only.
            return trackerManager.hasOutline(entityId) ? TrackerViewDto.LAYOUTS : DEFAULT_LAYOUTS;
        }
        // only the table layout in all other cases
        else {
            return ONLY_TABLE_LAYOUT;
        }
    }

    /**
     * Setter for the <code>trackerViewDao</code> property.
     *
     * @param trackerViewDao the trackerViewDao to set
     */
    public void setTrackerViewDao(TrackerViewDao trackerViewDao) {
        // Needed by every lookup and by create, update and delete.
        this.trackerViewDao = trackerViewDao;
    }

    /**
     * Setter for the <code>trackerItemStatisticsDao</code> property.
     *
     * @param trackerItemStatisticsDao the trackerItemStatisticsDao to set
     */
    public void setTrackerItemStatisticsDao(TrackerItemStatisticsDao trackerItemStatisticsDao) {
        // Used only by getTrackerViewCharts for referencing charts.
        this.trackerItemStatisticsDao = trackerItemStatisticsDao;
    }

    /**
     * Setter for the <code>trackerManager</code> property.
     *
     * @param trackerManager the trackerManager to set
     */
    public void setTrackerManager(TrackerManager trackerManager) {
        // Used for outline checks, basic layouts and predefined document views.
        this.trackerManager = trackerManager;
    }
}
