/*
 * Manages tracker views: predefined views with negative ids, built in memory, and saved views read
 * and written through TrackerViewDao. A caller records a choice with selectTrackerView as a
 * request attribute, and findSelected later resolves it. If nothing was recorded it asks the
 * default view manager, and if the view is still not usable it falls back to a predefined view,
 * applying the Trash permission rule and the allowed layouts along the way. getTrackerViewFields,
 * getTrackerViewCriteria and getTrackerViewOrderBy turn a view's stored field list, filter and
 * sorting strings into layout fields, Criteria and a comparator chain. getViewSelection builds the
 * grouped menu of views, and the DAO and manager fields are supplied through the setter methods.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto.Flag;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterExpression;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.DefaultTrackerViewManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * TrackerViewManager
 */
public class TrackerViewManager extends AbstractEntityManagerImpl {

	/**
	 * Request attribute name under which selectTrackerView stores a map from tracker id to view id
	 * and findSelected reads it back.
	 */
	public static final String TRACKER_VIEW_SELECTOR_KEY = "trackerViewSelector";

	// Artificial (pre-defined) view ids
	public static final Integer ATV_OPEN										= -1; // "Open"
	/**
	 * Every predefined id is negative; findSelected treats any id below zero as predefined and
	 * builds it with createPredefinedTrackerView, while other ids are looked up as saved views.
	 */
	public static final Integer ATV_ALL_ITEMS								= -2; // "All Items"
	public static final Integer ATV_ASSIGNED_TO_ME					= -3; // "Assigned to me"
	public static final Integer ATV_SUBMITTED_BY_ME					= -4; // "Submitted by me"
	public static final Integer ATV_UPDATED_RECENTLY				= -5; // "Updated recently"
	public static final Integer ATV_RESOLVED_RECENTLY				= -6; // "Resolved recently"
	public static final Integer ATV_RESOLVED_OR_CLOSED			= -14; // "All Resolved/Closed"
	public static final Integer ATV_UNRESOLVED_ITEMS				= -7; // "All Unresolved"
	public static final Integer ATV_OVERDUE_ITEMS						= -15; // "All Overdue"
	public static final Integer ATV_OVERTIME_ITEMS					= -16; // "All Overtime"
	public static final Integer ATV_MOST_IMPORTANT					= -8; // "Most important"
	public static final Integer ATV_OPEN_TOPLEVEL_ITEMS			= -9; // "Open top-level items"
	public static final Integer ATV_ALL_TOPLEVEL_ITEMS			= -10; // "All top-level items"
	public static final Integer ATV_DOCUMENT_VIEW						= -11; // "Document view";
	public static final Integer ATV_TRASH										= -12; // "Trash";
	public static final Integer ATV_TESTRUN_ALL							= -17; // "TESTRUN All"
	public static final Integer ATV_TESTRUN_NOT_COMPLETED		= -18; // "TESTRUN Not Completed"
	public static final Integer ATV_TESTRUN_NOT_STARTED			= -19; // "TESTRUN Not Started"
	public static final Integer ATV_TESTRUN_IN_PROGRESS			= -20; // "TESTRUN In Progress"
	public static final Integer ATV_TESTRUN_COMPLETED				= -21; // "TESTRUN Completed"
	public static final Integer ATV_TESTRUN_ASSIGNED_TO_ME	= -22; // "TESTRUN Assigned To Me"
	/**
	 * Appears in neither view list below, so it is never offered in the menu; findSelected picks
	 * it only as a fallback when the tracker's default layout is the document edit layout.
	 */
	public static final Integer ATV_DOCUMENT_EDIT_VIEW			= -23;

	/**
	 * Used only by findSelected, to get a tracker's default view when the request carries no
	 * selection.
	 */
	@Autowired
	private DefaultTrackerViewManager defaultTrackerViewManager;
	/**
	 * List order is menu order, and Trash must stay last: getViewSelection drops the last element
	 * for users without delete or admin rights. This list is also the only source
	 * createPredefinedTrackerView uses to name a view.
	 */
	public static final List<ReadOnlyNamedDto> DEFAULT_TRACKER_VIEWS = Collections.unmodifiableList(Arrays.asList(
			new ReadOnlyNamedDto(ATV_OPEN, "Open"), new ReadOnlyNamedDto(ATV_ALL_ITEMS, "All Items"),
			new ReadOnlyNamedDto(ATV_UNRESOLVED_ITEMS, "All Unresolved"), new ReadOnlyNamedDto(ATV_RESOLVED_OR_CLOSED, "All Resolved/Closed"), new ReadOnlyNamedDto(ATV_OVERDUE_ITEMS, "All Overdue"), new ReadOnlyNamedDto(ATV_OVERTIME_ITEMS, "All Overtime"),
			new ReadOnlyNamedDto(ATV_ASSIGNED_TO_ME, "Assigned to me"),	new ReadOnlyNamedDto(ATV_SUBMITTED_BY_ME, "Submitted by me"),
			new ReadOnlyNamedDto(ATV_UPDATED_RECENTLY, "Updated recently"), new ReadOnlyNamedDto(ATV_RESOLVED_RECENTLY, "Resolved recently"), new ReadOnlyNamedDto(ATV_MOST_IMPORTANT, "Most important"),
			new ReadOnlyNamedDto(ATV_ALL_TOPLEVEL_ITEMS, "All top-level items"), new ReadOnlyNamedDto(ATV_OPEN_TOPLEVEL_ITEMS, "Open top-level items"),
			new ReadOnlyNamedDto(ATV_TRASH, "Trash")));

	/**
	 * Used instead of DEFAULT_TRACKER_VIEWS for test run trackers; Trash is last here too, for the
	 * same sublist cut in getViewSelection.
	 */
	public static final List<ReadOnlyNamedDto> TESTRUN_TRACKER_VIEWS = Collections.unmodifiableList(Arrays.asList(
					new ReadOnlyNamedDto(ATV_TESTRUN_ALL, "TESTRUN All"), new ReadOnlyNamedDto(ATV_TESTRUN_NOT_COMPLETED, "TESTRUN Not Completed"), new ReadOnlyNamedDto(ATV_TESTRUN_NOT_STARTED, "TESTRUN Not Started"),
					new ReadOnlyNamedDto(ATV_TESTRUN_IN_PROGRESS, "TESTRUN In Progress"), new ReadOnlyNamedDto(ATV_TESTRUN_COMPLETED, "TESTRUN Completed"),
					new ReadOnlyNamedDto(ATV_TESTRUN_ASSIGNED_TO_ME, "TESTRUN Assigned To Me"),
					new ReadOnlyNamedDto(ATV_TRASH, "Trash")));

	/**
	 * Linear search of DEFAULT_TRACKER_VIEWS only, so test run ids, the document view id and the
	 * document edit id all return null, as does a null id.
	 */
	static public ReadOnlyNamedDto findDefaultTrackerViewDefinitionById(final Integer viewId) {
		if (viewId == null) {
			return null;
		}
		for (ReadOnlyNamedDto view : DEFAULT_TRACKER_VIEWS) {
			if (viewId.equals(view.getId())) {
				return view;
			}
		}
		return null;
	}

	/**
	 * Placed in the menu by getViewSelection only when the document layout is offered, and used to
	 * name both document views.
	 */
	public static final ReadOnlyNamedDto DEFAULT_DOCUMENT_VIEW = new ReadOnlyNamedDto( ATV_DOCUMENT_VIEW, "Document view");

	/**
	 * Returned by getViewLayouts whenever document layouts are not offered; it is an unmodifiable
	 * singleton, so callers must not add to or remove from it.
	 */
	public static final List<NamedDto> ONLY_TABLE_LAYOUT = Collections.singletonList(TrackerViewDto.TABLE_LAYOUT);

	public static final int BAR_CHART = 0;
	public static final int BAR_TABLE = 1;
	public static final int PIE_CHART = 2;
	public static final int PIE_TABLE = 3;
	public static final int DATA_SET  = 4;
	/**
	 * Each entry pairs one of the chart constants above with its name, so a chart type id doubles
	 * as its index in this list.
	 */
	public static final List<ReadOnlyNamedDto> CHART_TYPES = Collections.unmodifiableList(Arrays.asList(new ReadOnlyNamedDto(BAR_CHART, "bar"),
					new ReadOnlyNamedDto(BAR_TABLE, "barPlusTable"), new ReadOnlyNamedDto(PIE_CHART, "pie"), new ReadOnlyNamedDto(PIE_TABLE, "piePlusTable"),
					new ReadOnlyNamedDto(DATA_SET, "table") ));

	public static final int COUNT_ALL 		  = 0;
	public static final int COUNT_OPEN        = 1;
	public static final int COUNT_CLOSED      = 2;
	public static final int COUNT_SUCCESS     = 3;
	public static final int COUNT_FAILURE     = 4;
	public static final int OPEN_CLOSED_RATIO = 5;
	/**
	 * Only four of the six count constants are listed: COUNT_SUCCESS and COUNT_FAILURE have no
	 * entry here.
	 */
	public static final List<ReadOnlyNamedDto> REF_CHART_TYPES = Collections.unmodifiableList(Arrays.asList(new ReadOnlyNamedDto(COUNT_ALL, "all"),
					new ReadOnlyNamedDto(COUNT_OPEN, "open"), new ReadOnlyNamedDto(COUNT_CLOSED, "closed"), new ReadOnlyNamedDto(OPEN_CLOSED_RATIO, "progress") ));

	/** TrackerViewManager singleton instance. */
	private static TrackerViewManager instance = new TrackerViewManager();

	/** tracker view Data Access Object. */
	private TrackerViewDao trackerViewDao;

	/** tracker Manager */
	private TrackerManager trackerManager;

	/** tracker layout data access object */
	private TrackerLayoutDao trackerLayoutDao;

	/**
	 * Constructor
	 */
	protected TrackerViewManager() {}

	/**
	 * Returns singleton instance.
	 * 
	 * @return TrackerViewManager singleton instance.
	 */
	public static TrackerViewManager getInstance() {
		// Returns the eagerly created static instance; its DAO and manager fields stay null until
		// the setter methods below are called on it.
		return instance;
	}

	/**
	 * Creates a tracker view.
	 * 
	 * @param user the user who creates the view.
	 * @param view the tracker view to create.
	 * @param actionData
	 * @throws IllegalArgumentException when someone tries to persist a tracker view with not allowed value.
	 */
	public void create(UserDto user, TrackerViewDto view, ActionData actionData) throws IllegalArgumentException  { // not @Transactional!
		// validate throws before the DAO is reached, so nothing is stored for a null view or user.
		validate(user, view);
		trackerViewDao.create(view);
	}

	/**
	 * Updates a tracker view into the database.
	 * 
	 * @param user the user who update the tracker view.
	 * @param view the tracker view to update.
	 * @param actionData
	 * @throws IllegalArgumentException when someone tries to persist a tracker view with not allowed value.
	 */
	public void update(UserDto user, TrackerViewDto view, ActionData actionData)  throws IllegalArgumentException { // not @Transactional!
		// Same order as create: validation first, then the DAO update.
		validate(user, view);
		trackerViewDao.update(view);
	}

	/**
	 * Deletes a tracker view.
	 * 
	 * @param user the user who deletes the tracker view
	 * @param actionData
	 * @throws IllegalArgumentException when someone tries to persist a tracker view with not allowed value.
	 */
	public void delete(UserDto user, Integer viewId, ActionData actionData) throws IllegalArgumentException {
		// No validate call here; the user and id go straight to the DAO, which decides what a
		// delete may do.
		trackerViewDao.delete(user, viewId);
	}

	/**
	 * Validates a tracker view before insert into/update to database.
	 * 
	 * @param user current user the current user
	 * @param view the tracker view
	 * throws IllegalArgumentException when someone tries to persist a tracker view with not allowed value.
	 */
	protected void validate(UserDto user, TrackerViewDto view) throws IllegalArgumentException {
		// The view is checked first, so a call with both arguments null reports the missing view,
		// not the missing user.
		if (view == null) {
			throw new IllegalArgumentException("TrackerViewDto must be passed");
		}
		if (user == null) {
			throw new IllegalArgumentException("Unknown user cannot access tracker views");
		}
	}

	/**
	 * Find all user's views
	 * @param user
	 * @return
	 */
	public List<TrackerViewDto> findAll(UserDto user){
		// Returns every view the DAO holds for this user, across trackers and view types.
		return trackerViewDao.findAll(user);
	}

	/**
	 * The user argument is not passed on; the lookup goes by id alone.
	 */
	public TrackerViewDto findById(UserDto user, Integer trackerViewId){
		return trackerViewDao.findById(trackerViewId);
	}

	/**
	 * Find all saved trackerViews under the specified tracker and user
	 * 
	 * @param user
	 * @param trackerId
	 * @return
	 */
	public List<TrackerViewDto> findByTracker(UserDto user, Integer trackerId) {
		// Restricts the DAO query to the tracker view type, so reference views on the same tracker
		// are not returned.
		return trackerViewDao.findAll(user, trackerId, TrackerViewDto.TRACKER_VIEW_TYPE);
	}

	/**
	 * Returns the TrackerView with the given name in the given tracker.
	 * 
	 * @param user
	 * @param trackerId
	 * @param name
	 * @return
	 */
	public TrackerViewDto findByTrackerAndName(UserDto user, Integer trackerId, String name) {

		// Name matching and any permission filtering happen in the DAO, limited to the tracker
		// view type.
		return trackerViewDao.findByName(user, trackerId, name, TrackerViewDto.TRACKER_VIEW_TYPE);
	}

	/**
	 * Returns field statistics name, that have format: {referring tracker item type} {statistics} {field label}
	 */
	public String getReferringIssueStatisticsFieldLabel(final Locale locale, String referenceFieldLabel) {
		// With a null locale or null label, the label is returned unchanged.
		String result = referenceFieldLabel;
		if (locale != null && referenceFieldLabel != null) {
			// The inner lookup translates the field label, mapping "Total" to the key
			// tracker.field.References.label and falling back to the raw label. Its result is the
			// argument to the outer pattern, whose fallback text is "{0} Statistics".
			result = getText(locale, "issue.references.statistics.per.field", "{0} Statistics",
					getText(locale, "tracker.field." + ("Total".equals(referenceFieldLabel) ? "References" : referenceFieldLabel) + ".label", referenceFieldLabel));
		}
		return result;
	}

	public List<TrackerLayoutLabelDto> getTrackerViewFields(final UserDto user, final Locale locale,
			final TrackerDto tracker, final TrackerViewDto view) {
		// Convenience overload that lets the three-argument-deeper variant load the tracker's
		// layout.
		return getTrackerViewFields(user, locale, tracker, view, null);
	}

	public List<TrackerLayoutLabelDto> getTrackerViewFields(final UserDto user, final Locale locale,
			final TrackerDto tracker, final TrackerViewDto view,
			TrackerLayoutDto layout) {
		// Keeps field id 0 in the default field list; pass ignoreId true to drop it.
		return getTrackerViewFields(user, locale, tracker, view, layout, false);
	}

	public List<TrackerLayoutLabelDto> getTrackerViewFields(final UserDto user, final Locale locale,
			final TrackerDto tracker, final TrackerViewDto view,
			TrackerLayoutDto layout, boolean ignoreId) {

		// An empty immutable list is returned when there is no layout or it has no fields; callers
		// must not add to it.
		List<TrackerLayoutLabelDto> fields = Collections.emptyList();

		if (layout == null && tracker != null) {
			// The layout is taken from the field handler for the given user, with 1 as its second
			// argument, only when the caller passed none.
			layout = TrackerItemFieldHandler.getInstance(user).getTrackerLayout(tracker.getId(), 1);
		}

		// Both branches below build a new list, so the shared layout field list is never modified.
		if (layout != null && layout.getFields() != null && layout.getFields().size() > 0) {

			// A blank field layout counts as none and selects the default listable fields instead.
			final String viewLayout = StringUtils.trimToNull((view != null) ? view.getFieldLayout() : null);

			if (viewLayout != null) {
				Map<String, Map<Integer, List<Integer>>> references = null;
				fields = new ArrayList<TrackerLayoutLabelDto>(32);
				// The field layout is a comma-separated list. For example, "0,3,Total" yields
				// layout fields 0 and 3 plus a statistics column for "Total", if the tracker has
				// more than one referencing field. Empty tokens are ignored.
				for (StringTokenizer parser = new StringTokenizer(viewLayout, ","); parser.hasMoreTokens();) {
					final String token = StringUtils.trimToNull(parser.nextToken());
					if (token != null) {
						TrackerLayoutLabelDto field = null;
						// Only all-digit tokens are treated as layout field ids, so a token such
						// as "-1" goes down the reference branch.
						if (StringUtils.isNumeric(token)) { // numeric ids
							field = layout.getField(token);
						} else if (tracker != null) { // alphanumeric ids, i.e. references
							if (references == null) {
								// The referencing fields are loaded lazily, at most once per call,
								// and only if a non-numeric token appears.
								references = trackerLayoutDao.findReferencingFields(tracker.getId());
							}
							// A token qualifies if it is a key of the reference map. "Total"
							// qualifies only when the map has more than one entry, since a single
							// reference needs no total.
							if (references != null  && (references.containsKey(token) || (references.size() > 1) && token.equals("Total"))) {
								// referring issue statistics column
								field = new TrackerLayoutLabelDto(86) {

									@Override
									public String getTitle() {
										return getLabel();
									}

									@Override
									public String getProperty() {
										return "referringIssueStats(" + getFilter() + ")";
									}
								};
								// The filter must be set before use, because getProperty builds
								// its value from it.
								field.setFilter(token);
								field.setLabel(getReferringIssueStatisticsFieldLabel(locale, token));
								field.setListable(Boolean.TRUE);
							}
						}
						// Unknown ids give a null field and are skipped, as are hidden fields, so
						// the result may be shorter than the token list.
						if ((field != null) && !Boolean.TRUE.equals(field.getHidden())) {
							fields.add(field);
						}
					}
				}
			} else { // no view layout was defined => use default fields (all the listable ones)
				fields = new ArrayList<TrackerLayoutLabelDto>(layout.getFields().size());
				for (TrackerLayoutLabelDto field : layout.getFields()) {
					// A field is kept unless its listable flag is explicitly FALSE or its hidden
					// flag is TRUE, so a null listable flag counts as listable.
					if (field != null && !Boolean.FALSE.equals(field.getListable()) && !Boolean.TRUE.equals(field.getHidden())) {
						// Fields with ids 1, 72 and 73 are never part of the default column set.
						switch (field.getId()) {
							case 1:
							case 72:
							case 73:
								break; // skip these fields
							default:
								// With ignoreId set, the field with id 0 is left out as well.
								if (ignoreId && field.getId() == 0) {
									continue;
								}
								fields.add(field);
						}
					}
				}
			}
		}

		// Fields come back in field layout order when one is defined, or in layout order
		// otherwise.
		return fields;
	}

	public Criteria getTrackerViewCriteria(final UserDto user,
										   final TrackerViewDto view,
										   TrackerLayoutDto layout,
										   Criteria criteria) {
		// With a null view, the incoming criteria come back untouched, which may be null.
		if (view != null) {
			if (criteria == null) {
				criteria = new Criteria();
			}
			// A non-blank criteria string wins outright; the raw and advanced criteria of such a
			// view are ignored.
			if (StringUtils.isNotBlank(view.getCriteria())) { // advanced view
				criteria.add(new Criterion(view.getCriteria()));
			} else { // plain view
				if (StringUtils.isNotBlank(view.getRawCriteria())) {
					// The raw filter string refers to layout fields, so a layout is needed to
					// parse it; the basic layout of the view's parent tracker is used when the
					// caller gave none.
					if (layout == null && view.getParent() != null) {
						layout = trackerManager.getBasicLayout(view.getParent().getId());
					}
					// The parse handler adds the parsed restrictions to the same criteria object,
					// so they combine with any advanced criterion added next.
					TrackerItemFilterExpression.parse(layout, view.getRawCriteria(),
													  new TrackerItemFilterExpression.CriteriaParseHandler(user, criteria));
				}
				if (StringUtils.isNotBlank(view.getAdvancedCriteria())) {
					criteria.add(new Criterion(view.getAdvancedCriteria()));
				}
			}
		}
		return criteria;
	}

	/**
	 * Builds a chain of comparators for in-memory sorting and, when criteria are given, the
	 * matching SQL order clauses in the same sequence.
	 */
	public TrackerItemFieldComparator getTrackerViewOrderBy(final TrackerViewDto view,
															final TrackerLayoutDto layout,
															final Criteria criteria) {
		TrackerItemFieldComparator chain = null;
		TrackerItemFieldComparator last = null;
		if ((view != null) && StringUtils.isNotBlank(view.getSorting()) && (layout != null)) {
			// Sorting is a semicolon-separated list of "fieldId-direction" pairs. For example,
			// "74-D;2-A" sorts by field 74 descending, then by field 2 ascending.
			String[] sortfld = view.getSorting().split(";");
			for (int i = 0; i < sortfld.length; i++) {
				final String sort = sortfld[i].trim();
				if (StringUtils.isNotBlank(sort)) {
					final String[] parts = sort.split("-");
					// Entries that do not split into exactly two parts are skipped, such as "74"
					// with no direction. A non-numeric id still reaches parseInt and throws
					// NumberFormatException.
					if (parts.length == 2) {
						final int labelId = Integer.parseInt(parts[0]);
						// Only "D" means descending; any other suffix sorts ascending.
						final boolean desc = "D".equals(parts[1]);
						TrackerLayoutLabelDto field = layout.getField(labelId);
						// Ids not found in the layout are skipped, and this keeps the comparator
						// chain and the SQL order list aligned.
						if (field != null) {
							TrackerItemFieldComparator sorter = new TrackerItemFieldComparator(field, !desc);
							// The first comparator becomes the head of the chain that is returned;
							// each later one is linked behind the previous one, so ties fall
							// through in list order.
							if (chain == null) {
								chain = sorter;
							} else {
								last.setNext(sorter);
							}
							last = sorter;

							if (criteria != null) {
								// Fields with no SQL column still sort in memory, but add no order
								// clause to the criteria.
								String column = TrackerItemRestrictions.getSqlOrderByName(field);
								if (column != null) {
									// sort the summary case insensitively
									if ("TASK.summary".equals(column)) {
										column = getDatabaseProvider().caseInsensitiveSort(column);
									}
									criteria.addOrder(new Order(column, !desc));
								}
							}
						}
					}
				}
			}
		}
		// Returns null when there is no view, no sorting or no layout, or when no entry matched a
		// field.
		return chain;
	}

	public List<? extends DescribeableDto> getViewSelection(final UserDto user,
															final Integer entityId, final Integer viewTypeId) {
		// Without a group filter, all the layouts the tracker offers are included.
		return getViewSelection(user, entityId, viewTypeId, null);
	}

	/**
	 * Builds the view menu as a flat list. Entries with a null id are separators or layout
	 * headers, and the rest are predefined or saved views.
	 */
	public List<? extends DescribeableDto> getViewSelection(final UserDto user,
															final Integer entityId,
															final Integer viewTypeId,
															final Collection<?> groups) {

		List<DescribeableDto> result = Collections.emptyList();
		// An empty group collection gives an empty id set, and the condition below then returns
		// the empty result.
		final Set<Integer> groupIds = PersistenceUtils.grabIdSet(groups);

		if (entityId != null && viewTypeId != null &&
				(groupIds == null || groupIds.size() > 0)) {

			// Maps layout id to layout for the layouts this tracker and view type allow.
			Map<Integer, NamedDto> layouts = PersistenceUtils.createLookupMap(getViewLayouts(user, entityId, viewTypeId));

			// The TreeMap orders groups by ascending layout id, and this sets the header order in
			// the flattened result.
			Map<Integer, List<DescribeableDto>> viewGroups = new TreeMap<Integer, List<DescribeableDto>>();
			List<DescribeableDto> viewGroup = new ArrayList<DescribeableDto>();
			// With a group filter, only the requested layouts survive.
			if (groupIds != null) {
				layouts.keySet().retainAll(groupIds);
			}
			if (layouts.containsKey(TrackerViewDto.TABLE_LAYOUT.getId())) {
				// The predefined views are added only when the table layout is offered, and they
				// always go into the table group.
				viewGroups.put(TrackerViewDto.TABLE_LAYOUT.getId(), viewGroup);

				// add pre-defined views
				if (TrackerViewDto.TRACKER_VIEW_TYPE.equals(viewTypeId)) { // only tracker views
					EntityCache cache = EntityCache.getInstance(user);
					TrackerDto tracker = cache.getTracker(entityId);
					if (tracker != null) {
						// Test run trackers get their own predefined set, and every other tracker
						// type gets the default set.
						List<ReadOnlyNamedDto> defaultViews = tracker.getType().equals(TrackerTypeDto.TESTRUN) ?
								TESTRUN_TRACKER_VIEWS : DEFAULT_TRACKER_VIEWS;

						if (user != null &&
							!cache.hasPermission(tracker, TrackerPermission.issue_delete) &&
							!cache.hasPermission(tracker.getProject(), tracker.isCategory() ?
														 ProjectPermission.cmdb_admin : ProjectPermission.tracker_admin)) {
									// the Trash view (last one) is only for admins
						 defaultViews = defaultViews.subList(0, defaultViews.size() - 1);
					 }

						// add view list
						for (NamedDto view: defaultViews) {
							viewGroup.add(new DescribeableDto(view, null, null));
						}

						// A separator with a null id; it is removed again below if nothing follows
						// it in the table group.
						viewGroup.add(new DescribeableDto(null, "------------------", null, null));
						if (layouts.containsKey(TrackerViewDto.DOCUMENT_LAYOUT.getId())) {
							if (groupIds != null) {
								// With a group filter, the document view starts its own group
								// under the document layout; without one it stays in the table
								// list, below the separator.
								viewGroups.put(TrackerViewDto.DOCUMENT_LAYOUT.getId(), viewGroup = new ArrayList<DescribeableDto>());
							}
							viewGroup.add(new DescribeableDto(DEFAULT_DOCUMENT_VIEW, null, null));
						}
					}
				}
			}

			// add the saved views, grouped by their layouts
			List<TrackerViewDto> viewList = trackerViewDao.findAll(user, entityId, viewTypeId);
			if (viewList != null && viewList.size() > 0) {
				for (TrackerViewDto view: viewList) {

					// Saved views without a layout id are treated as table views.
					Integer layoutId = view.getLayoutId() != null ? view.getLayoutId() : TrackerViewDto.TABLE_LAYOUT.getId();

					// Views whose layout is not offered, or that have no id yet, are left out.
					if (view != null && view.getId() != null && layouts.containsKey(layoutId)) {
						// With a group filter each layout gets its own list, created on first use.
						// Without one, every saved view goes into the single current list.
						if (groupIds != null && (viewGroup = viewGroups.get(layoutId)) == null) {
							viewGroups.put(layoutId, viewGroup = new ArrayList<DescribeableDto>());
						}
						viewGroup.add(view);
					}
				}
			}

			// remove last menu line separator
			List<DescribeableDto> tableGroup;
			// If the separator is still last, no document view or saved table view followed it, so
			// it would only close the menu.
			if ((tableGroup = viewGroups.get(TrackerViewDto.TABLE_LAYOUT.getId())) != null
					&& tableGroup.size() > 0 && tableGroup.get(tableGroup.size() - 1).getId() == null) {
				tableGroup.remove(tableGroup.size() - 1);
			}

			// put result into flat list
			if (viewGroups.size() > 1) {
				result = new ArrayList<DescribeableDto>();
				for (Map.Entry<Integer, List<DescribeableDto>> group: viewGroups.entrySet()) {
					NamedDto layout = layouts.get(group.getKey());
					result.add(new DescribeableDto(null, layout.getName(), null, null));
					result.addAll(group.getValue());
				}
			} else { // single group - don't add header label
				// The single-group case returns the list last assigned to viewGroup. Without a
				// group filter, this is the one list every entry went into.
				result = viewGroup;
			}
		}

		return result;
	}

	public void selectTrackerView(final UserDto user, final TrackerDto tracker, final Integer trackerViewId,
			final HttpServletRequest request) {
		// Nothing is recorded without a request or a tracker id.
		if (request != null && tracker != null && tracker.getId() != null) {
			Integer viewId = trackerViewId;

			// the Trash view is only for admins
			if (ATV_TRASH.equals(viewId) && user != null) {
				EntityCache cache = EntityCache.getInstance(user);
				if (!cache.hasPermission(tracker, TrackerPermission.issue_delete) &&
					!cache.hasPermission(tracker.getProject(), tracker.isCategory() ?
												 ProjectPermission.cmdb_admin : ProjectPermission.tracker_admin)) {
					viewId = null;
				}
			}

			if (viewId != null) {
				// A new map replaces any earlier one, so the request holds the selection for only
				// the most recent tracker.
				Map<Integer, Integer> map = new HashMap<Integer, Integer>();
				map.put(tracker.getId(), viewId);
				request.setAttribute(TRACKER_VIEW_SELECTOR_KEY, map);
			}
		}
	}

	public TrackerViewDto findSelected(final UserDto user, final TrackerDto tracker, HttpServletRequest request) {
		TrackerViewDto view = null;
		boolean isTestRunTracker = false;
		// Returns null only when the tracker, its id or the request is missing; otherwise some
		// view is always produced.
		if (tracker != null && tracker.getId() != null && request != null) {

			isTestRunTracker = tracker.getType().equals(TrackerTypeDto.TESTRUN);

			Integer viewId = null;
			Map<Integer, Integer> map = (Map<Integer, Integer>) request.getAttribute(TRACKER_VIEW_SELECTOR_KEY);
			// The request selection comes first, then the tracker's default view from
			// defaultTrackerViewManager.
			viewId = map != null ? map.get(tracker.getId()) : null;

			if (viewId == null) {
				viewId = defaultTrackerViewManager.getDefaultViewForTracker(user, tracker);
			}

			// non admin users should not see this view and it should be handled as if the selected view was the deleted one
			if (ATV_TRASH.equals(viewId) && user != null) {
				EntityCache cache = EntityCache.getInstance(user);
				if (!cache.hasPermission(tracker, TrackerPermission.issue_delete) &&
					!cache.hasPermission(tracker.getProject(), tracker.isCategory() ?
						ProjectPermission.cmdb_admin : ProjectPermission.tracker_admin)) {
					viewId = null;
				}
			}

			if (viewId != null) {
				if (viewId < 0) {
					// The document view is built only for trackers with an outline; otherwise the
					// view stays null and the fallback below applies.
					if (!ATV_DOCUMENT_VIEW.equals(viewId) || trackerManager.hasOutline(tracker.getId())) {
						view = createPredefinedTrackerView(user, tracker, viewId, request);
					}
				} else {
					// A saved view is kept only if its layout, with table as the default, is among
					// the layouts this tracker currently offers. This catches document layout
					// views on a tracker that no longer has an outline.
					if ((view = trackerViewDao.findById(viewId)) != null) {

						boolean allowed = false;
						for (NamedDto layout : getViewLayouts(user, tracker.getId(), view.getViewTypeId())) {
							if (layout.getId().equals((view.getLayoutId() != null) ?
									view.getLayoutId() : TrackerViewDto.TABLE_LAYOUT.getId()) ) {
								allowed = true;
								break;
							}
						}

						if (!allowed) {
							view = null;
						}
					}
				}
			}

			if (view == null) {
				boolean hasOutline = trackerManager.hasOutline(tracker.getId());

				// The fallback is "TESTRUN Not Completed" for test run trackers and "All Items"
				// for the rest.
				viewId = isTestRunTracker ? ATV_TESTRUN_NOT_COMPLETED : ATV_ALL_ITEMS;

				if (hasOutline) {
					// The document views are chosen only when the tracker has an outline, the
					// "trackerDocumentView" feature is enabled, and the tracker's default layout
					// is one of the two document layouts.
					boolean hasDocumentLicense = licenseCode.isEnabled("trackerDocumentView");
					if (hasDocumentLicense) {
						if (tracker.getDefaultLayout().equals(TrackerViewDto.DOCUMENT_LAYOUT)) {
							viewId = ATV_DOCUMENT_VIEW;
						} else if (tracker.getDefaultLayout().equals(TrackerViewDto.DOCUMENT_EDIT_LAYOUT)) {
							viewId = ATV_DOCUMENT_EDIT_VIEW;
						}
					}
				}
				view = createPredefinedTrackerView(user, tracker, viewId, request);
			}
		}
		return view;
	}

	/**
	 * Applies the same null checks as the three-argument version, then delegates to it.
	 */
	public static TrackerViewDto createPredefinedTrackerView(final UserDto user, final TrackerDto tracker,
			final Integer viewId, final HttpServletRequest request) {
		if (tracker != null && tracker.getId() != null) {
			if (viewId == null) {
				throw new IllegalArgumentException("createPredefinedTrackerView(): Wrong artificial view id: " + viewId);
			}
			return createPredefinedTrackerView(user, tracker, viewId);
		} else {
			throw new IllegalArgumentException("createPredefinedTrackerView(): tracker id is required");
		}
	}

	/**
	 * Builds an unsaved view object whose id is the predefined id. Its filter and sorting are
	 * stored as raw strings, which getTrackerViewCriteria and getTrackerViewOrderBy later parse
	 * against the tracker's basic layout.
	 */
	public static TrackerViewDto createPredefinedTrackerView(final UserDto user, final TrackerDto tracker,
			final Integer viewId) {

		if (tracker != null && tracker.getId() != null) {

			if (viewId == null) {
				throw new IllegalArgumentException("createPredefinedTrackerView(): Wrong artificial view id: " + viewId);
			}

			// The basic layout supplies the field definitions that the filter expressions below
			// are encoded against.
			TrackerLayoutDto layout = TrackerLayoutDaoImpl.getInstance().getBasicLayout(tracker.getId());

			final TrackerViewDto view = new TrackerViewDto();
			view.setId(viewId);
			view.setOwner(user);
			view.setCreatedAt(new Date());
			view.setParent(tracker);
			view.setViewTypeId(TrackerViewDto.TRACKER_VIEW_TYPE);

			String orderBy = "";
			String orderByUpdateTime = "74-D", orderByPriority = "2-D"; // UpdateTime desc, Priority desc
			String notClosedExpression = null; // Status!=Closed
			StringBuilder expression = new StringBuilder();
			// Three common filter fragments are encoded first, each into a fresh builder and
			// captured as a string, then reused by several branches.
			TrackerItemFilterExpression.encode(layout.getField(TrackerLayoutLabelDto.FLAGS_LABEL_ID), "e", true,
											   String.valueOf(TrackerItemDto.Flag.Closed.bit()), expression);
			notClosedExpression = expression.toString();
			String resolvedExpression = null; // Status==Resolved
			expression = new StringBuilder();
			TrackerItemFilterExpression.encode(layout.getField(TrackerLayoutLabelDto.FLAGS_LABEL_ID), "e", false,
											   String.valueOf(TrackerItemDto.Flag.Resolved.bit()), expression);
			resolvedExpression = expression.toString();
			String topLevelExpression = null; // TaskLink.taskId==null
			expression = new StringBuilder();
			TrackerItemFilterExpression.encode(layout.getField(TrackerLayoutLabelDto.PARENT_LABEL_ID), "u", false, "null", expression);
			topLevelExpression = expression.toString();

			// This builder collects the final filter for the chosen view.
			expression = new StringBuilder();
			
			if (viewId.equals(ATV_OPEN)) {
				expression.append(notClosedExpression);
			} else if (viewId.equals(ATV_OPEN_TOPLEVEL_ITEMS)) {
				// Worklog trackers get no top-level condition, and the not-closed part is always
				// kept. In other trackers the two fragments are joined with ";".
				if (tracker == null || !TrackerTypeDto.WORKLOG.isInstance(tracker)) {
					expression.append(topLevelExpression).append(";");
				}				
				expression.append(notClosedExpression);
			} else if (viewId.equals(ATV_ALL_ITEMS)) {
				// no filter
			} else if (viewId.equals(ATV_ALL_TOPLEVEL_ITEMS)) {
				if (tracker == null || !TrackerTypeDto.WORKLOG.isInstance(tracker)) {
					expression.append(topLevelExpression);
				}
			} else if (viewId.equals(ATV_ASSIGNED_TO_ME)) {
				expression.append(notClosedExpression);
				// The assigned-to and submitted-by branches read user.getId(), so these views need
				// a non-null user.
				TrackerItemFilterExpression.encode(layout.getField(TrackerLayoutLabelDto.ASSIGNED_TO_LABEL_ID), "in", false, String.valueOf(user.getId()), expression);
			} else if (viewId.equals(ATV_SUBMITTED_BY_ME)) {
				expression.append(notClosedExpression);
				TrackerItemFilterExpression.encode(layout.getField(TrackerLayoutLabelDto.SUBMITTED_BY_LABEL_ID), "in", false, String.valueOf(user.getId()), expression);
			} else if (viewId.equals(ATV_UPDATED_RECENTLY)) {
				expression.append(notClosedExpression);
				orderBy = orderByUpdateTime;
			} else if (viewId.equals(ATV_RESOLVED_RECENTLY)) {
				expression.append(resolvedExpression);
				orderBy = orderByUpdateTime;
			} else if (viewId.equals(ATV_RESOLVED_OR_CLOSED)) {
				TrackerItemFilterExpression.encode(layout.getField(TrackerLayoutLabelDto.FLAGS_LABEL_ID), "in", false,
												   String.valueOf(TrackerItemDto.Flag.Closed.bit()) + "," +
												   String.valueOf(TrackerItemDto.Flag.Resolved.bit()), expression);
				orderBy = orderByUpdateTime;
			} else if (viewId.equals(ATV_UNRESOLVED_ITEMS)) {
				TrackerItemFilterExpression.encode(layout.getField(TrackerLayoutLabelDto.FLAGS_LABEL_ID), "in", true,
												   String.valueOf(TrackerItemDto.Flag.Deleted.bit()) + "," +
												   String.valueOf(TrackerItemDto.Flag.Closed.bit()) + "," +
												   String.valueOf(TrackerItemDto.Flag.Resolved.bit()), expression);
			} else if (viewId.equals(ATV_OVERDUE_ITEMS)) {
				expression.append(notClosedExpression);
				// Compares the end date field with today's date formatted as yyyy-MM-dd, so the
				// result changes from day to day.
				TrackerItemFilterExpression.encode(layout.getField(TrackerLayoutLabelDto.END_DATE_LABEL_ID), "l", false,
												   FastDateFormat.getInstance("yyyy-MM-dd").format(new Date()), expression);
			} else if (viewId.equals(ATV_OVERTIME_ITEMS)) {
				// The operand is the string "@@FIELD_REFTASK.estimated_ms" rather than a literal
				// value.
				TrackerItemFilterExpression.encode(layout.getField(TrackerLayoutLabelDto.SPENT_H_LABEL_ID), "g", false, "@@FIELD_REFTASK.estimated_ms",
												   expression);
			} else if (viewId.equals(ATV_MOST_IMPORTANT)) {
				expression.append(notClosedExpression);
				orderBy = orderByPriority;
			} else if (viewId.equals(ATV_DOCUMENT_VIEW)) {
				// No filter is set, so the document view lists all items under the document
				// layout.
				view.setLayoutId(TrackerViewDto.DOCUMENT_LAYOUT.getId());
				view.setName(DEFAULT_DOCUMENT_VIEW.getName());
			} else if (viewId.equals(ATV_DOCUMENT_EDIT_VIEW)) {
				// The edit view uses the document edit layout and the document view name; its id is
				// not in the default list, so the name is not replaced below.
				view.setLayoutId(TrackerViewDto.DOCUMENT_EDIT_LAYOUT.getId());
				// The edit view uses the document edit layout and the document view name. Its id
				// is not in the default list, so the name is not replaced below.
				view.setName(DEFAULT_DOCUMENT_VIEW.getName());
			} else if (viewId.equals(ATV_TRASH)) {
				// Trash lists only items carrying the Deleted flag bit.
				TrackerItemFilterExpression.encode(layout.getField(TrackerLayoutLabelDto.FLAGS_LABEL_ID), "in", false,
												   String.valueOf(TrackerItemDto.Flag.Deleted.bit()), expression);
			} else if (viewId.equals(ATV_TESTRUN_ALL)) {
				// Every test run view filters to top-level items, sorts by update time and applies
				// the fixed test run column order.
				expression.append(topLevelExpression);
				orderBy = orderByUpdateTime;
				applyDefaultTestRunViewOrder(view, layout);
			} else if (viewId.equals(ATV_TESTRUN_NOT_COMPLETED)) {
				expression.append(topLevelExpression);
				// Not Completed excludes items flagged Deleted or Closed, passing the two bits as
				// a comma-joined list with negation set.
				TrackerItemFilterExpression.encode(layout.getField(TrackerLayoutLabelDto.FLAGS_LABEL_ID), "in", true,
												   joinFlagBits(Flag.Deleted, Flag.Closed), expression);
				orderBy = orderByUpdateTime;
				applyDefaultTestRunViewOrder(view, layout);
			} else if (viewId.equals(ATV_TESTRUN_NOT_STARTED)) {
				expression.append(topLevelExpression);
				// Not Started excludes every item carrying any of five flags: in progress,
				// deleted, closed, resolved or successful.
				TrackerItemFilterExpression.encode(layout.getField(TrackerLayoutLabelDto.FLAGS_LABEL_ID), "in", true,
												   joinFlagBits(Flag.InProgress, Flag.Deleted, Flag.Closed, Flag.Resolved,
																Flag.Successful), expression);
				orderBy = orderByUpdateTime;
				applyDefaultTestRunViewOrder(view, layout);
			} else if (viewId.equals(ATV_TESTRUN_IN_PROGRESS)) {
				expression.append(topLevelExpression);
				// In Progress combines two conditions: the InProgress flag is required and the
				// Deleted flag is excluded.
				TrackerItemFilterExpression.encode(layout.getField(TrackerLayoutLabelDto.FLAGS_LABEL_ID), "in", false,
												   joinFlagBits(Flag.InProgress), expression);
				TrackerItemFilterExpression.encode(layout.getField(TrackerLayoutLabelDto.FLAGS_LABEL_ID), "in", true,
												   joinFlagBits(Flag.Deleted), expression);
				orderBy = orderByUpdateTime;
				applyDefaultTestRunViewOrder(view, layout);
			} else if (viewId.equals(ATV_TESTRUN_COMPLETED)) {
				expression.append(topLevelExpression);
				TrackerItemFilterExpression.encode(layout.getField(TrackerLayoutLabelDto.FLAGS_LABEL_ID), "in", false,
												   joinFlagBits(Flag.Closed), expression);
				TrackerItemFilterExpression.encode(layout.getField(TrackerLayoutLabelDto.FLAGS_LABEL_ID), "in", true,
												   joinFlagBits(Flag.Deleted), expression);
				orderBy = orderByUpdateTime;
				applyDefaultTestRunViewOrder(view, layout);
			} else if (viewId.equals(ATV_TESTRUN_ASSIGNED_TO_ME)) {
				expression.append(topLevelExpression);
				TrackerItemFilterExpression.encode(layout.getField(TrackerLayoutLabelDto.ASSIGNED_TO_LABEL_ID), "in", false,
												   String.valueOf(user.getId()), expression);
				TrackerItemFilterExpression.encode(layout.getField(TrackerLayoutLabelDto.FLAGS_LABEL_ID), "in", true,
												   joinFlagBits(Flag.Deleted, Flag.Closed), expression);
				orderBy = orderByUpdateTime;
				applyDefaultTestRunViewOrder(view, layout);
			}

			// An id that matches no branch leaves both strings empty, so the view behaves like All
			// Items.
			view.setRawCriteria(expression.toString());
			view.setSorting(orderBy);

			// Only ids in DEFAULT_TRACKER_VIEWS get a name here, so test run views keep whatever
			// name the new object has.
			final ReadOnlyNamedDto defaultViewDef = findDefaultTrackerViewDefinitionById(viewId);
			if(defaultViewDef != null) {
				view.setName(defaultViewDef.getName());
			}

			return view;
		} else {
			throw new IllegalArgumentException("createPredefinedTrackerView(): tracker id is required");
		}
	}

	/**
	 * Apply testrunner view's default tracker view order
	 */
	private static void applyDefaultTestRunViewOrder(TrackerViewDto view, TrackerLayoutDto layout) {
		// With no view or no layout, the view's field layout is left unchanged.
		if(view == null || layout == null) {
			return;
		}
		
		final List<TrackerLayoutLabelDto> fieldsOrdered = getDefaultTestRunTrackerViewsFieldOrder(layout);
		
		// Stores the ordered labels as the view's field layout, which getTrackerViewFields later
		// reads as its column list.
		view.setFieldLayoutFromLabels(fieldsOrdered);
	}
	
	// field ids or labels in the order of the testrun tracker view columns
	private static List<?> TESTRUN_VIEWS_FIELD_ORDER = Arrays.<Serializable>asList(0,
			3,
 			2,
 			7,
 			15,
 			31,
 			17,
 			16,
 			"Build",
 			5,
 			6,
 			4
 			);

	/**
	 * Re-establish the order of fields, to get the expected collumns on the testrun tracker views
	 */
	private static List<TrackerLayoutLabelDto> getDefaultTestRunTrackerViewsFieldOrder(TrackerLayoutDto layout) {

		// An empty layout field list is returned as is, without copying.
		List<TrackerLayoutLabelDto> defaultFields = layout.getFields();
		if(defaultFields.isEmpty()) {
			return defaultFields;
		}

		// skip those field which is not listable
		List<TrackerLayoutLabelDto> fieldsOrdered = new ArrayList<TrackerLayoutLabelDto>(defaultFields);
		ListIterator<TrackerLayoutLabelDto> it = fieldsOrdered.listIterator();
		while (it.hasNext()) {
			TrackerLayoutLabelDto field = it.next();
			if( field.getListable() != null && field.getListable() ) {
				continue;
			}

			it.remove();
		}

		// re-order them
		Comparator<TrackerLayoutLabelDto> comparator = new Comparator<TrackerLayoutLabelDto>() {

			// Looks up the label's id first and then its label text, since the order list mixes
			// ids and the label "Build". Unlisted fields get 1000000 and sort after every listed
			// one.
			private int getIndex(TrackerLayoutLabelDto label) {
				int index = TESTRUN_VIEWS_FIELD_ORDER.indexOf(label.getId());
				if(index == -1) {
					index = TESTRUN_VIEWS_FIELD_ORDER.indexOf(label.getLabel());
				}
				return index != -1 ? index : 1000000;
			}
			@Override
			public int compare(TrackerLayoutLabelDto o1, TrackerLayoutLabelDto o2) {
				int c1 = getIndex(o1);
				int c2 = getIndex(o2);
				if(c1 != c2) {
					return c1 - c2;
				}

				// Ties, which occur only between unlisted fields, keep their original layout
				// order. For example, listable fields with ids 4, 0 and 99 end up ordered 0, 4,
				// then 99.
				c1 = defaultFields.indexOf(o1);
				c2 = defaultFields.indexOf(o2);
				return c1 - c2;
			}
		};

		Collections.sort(fieldsOrdered, comparator);

		return fieldsOrdered;
	}

	/**
	 * Joins the flag bits with ", ". For Deleted and Closed the result is the Deleted bit, a comma
	 * and a space, then the Closed bit. No flags give an empty string.
	 */
	private static String joinFlagBits(final Flag... flags) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < flags.length; ++i) {
			final String bit = String.valueOf(flags[i].bit());
			result.append((i == flags.length - 1) ? bit : (bit + ", "));
		}
		return result.toString();
	}

	/**
	 * True when the tracker exists and the user has the public view permission on it or
	 * administers its project. An unknown tracker id gives false.
	 */
	public boolean canDefinePublicView(final UserDto user, final Integer trackerId) {
		EntityCache cache = EntityCache.getInstance(user);
		TrackerDto tracker = cache.getTracker(trackerId);
		return (tracker != null) &&
			   (cache.hasPermission(tracker, TrackerPermission.admin_public_view) ||
				(tracker.getProject() != null && cache.isProjectAdmin(tracker.getProject().getId())));
	}

	public boolean hasDocumentView(final UserDto user, final Integer trackerId, final Integer viewTypeId) {
		// Document views require the tracker view type and a tracker with an outline.
		if (TrackerViewDto.TRACKER_VIEW_TYPE.equals(viewTypeId) && trackerManager.hasOutline(trackerId)) {

			return true;
		}

		return false;
	}

	public List<NamedDto> getViewLayouts(final UserDto user, final Integer trackerId, final Integer viewTypeId) {
		if (TrackerViewDto.TRACKER_VIEW_TYPE.equals(viewTypeId)) {
			if (hasDocumentView(user, trackerId, viewTypeId)) {
				// Copies the shared layout list, so removing the document edit layout for this
				// tracker does not change TrackerViewDto.LAYOUTS.
				List<NamedDto> layouts = new ArrayList<NamedDto>(TrackerViewDto.LAYOUTS);
				if (!trackerManager.isDoceditViewAvailable(trackerId)) {
					layouts.remove(TrackerViewDto.DOCUMENT_EDIT_LAYOUT);
 				}
				return layouts;
			}
			return ONLY_TABLE_LAYOUT;
		}
		return ONLY_TABLE_LAYOUT;
	}

	/**
	 * Reference views use the referring issues layout, and any other view type uses the tracker's
	 * layout. A missing tracker id, view or view type gives the shared empty layout.
	 */
	public TrackerLayoutDto getViewLayout(final UserDto user, final Integer trackerId, final TrackerViewDto view) {
		return (trackerId != null && view != null && view.getViewTypeId() != null) ?
			(TrackerViewDto.REFERENCE_VIEW_TYPE.equals(view.getViewTypeId()) ?
			 		trackerLayoutDao.getReferringIssuesLayout(user, trackerId, null) :
					trackerManager.findTrackerLayoutByTracker(user, trackerId)) :
			TrackerLayoutDaoImpl.EMPTY_LAYOUT;

	}

	public boolean isDefaultView(final TrackerViewDto view) {
		// Relies on the equals of the list's elements; only the ids in DEFAULT_TRACKER_VIEWS can
		// match, so test run and document views never count as default here.
		return DEFAULT_TRACKER_VIEWS.contains(view);
	}

	public boolean isEditableViewId(final UserDto user, final Integer viewId, final Integer trackerId) {
		TrackerViewDto view = findById(user, viewId);
		// A public view is editable only by users who may define public views on the tracker,
		// while a non-public view needs only its own editable flag.
		return  (view != null && !isDefaultView(view) && view.isEditable() &&
			     (!view.isPublic() || canDefinePublicView(user, trackerId)));
	}

	/**
	 * Sets tracker view dao
	 * @param trackerViewDao tracker view dao
	 */
	public void setTrackerViewDao(TrackerViewDao trackerViewDao) {
		// Must be called before any lookup or write, since the singleton is created without DAOs.
		this.trackerViewDao = trackerViewDao;
	}

	public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
		this.trackerLayoutDao = trackerLayoutDao;
	}

	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

	/**
	 * Mutable count that starts at zero and goes up by one per increase call; getCount reads the
	 * current value.
	 */
	static class Counter {
		private int count = 0;

		public Counter() {}

		public void increase()
		{
			++count;
		}

		public int getCount()
		{
			return count;
		}
	}
}
