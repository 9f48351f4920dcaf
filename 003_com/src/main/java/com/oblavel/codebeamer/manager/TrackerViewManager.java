/*
 * Manages saved tracker views and remembers which view each user has selected in the HTTP session.
 * Create, update, delete and the lookups pass through to trackerViewDao, with validate checking
 * only that arguments are present. getTrackerViewFields, getTrackerViewCriteria and
 * getTrackerViewOrderBy turn a view's stored field list, filter strings and sorting spec into
 * visible fields, a Criteria and a comparator chain. findSelected and selectTrackerView share
 * session attributes: a per-tracker map of selected view ids plus one session-wide predefined id.
 * Negative ids are resolved by createPredefinedTrackerView, which builds and caches synthetic
 * views. Both collaborators come from setters and must be set before any DAO-backed call.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemChoiceCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterExpression;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.security.acl.Acl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TrackerViewManager extends AbstractEntityManagerImpl {
	// Session attribute keys for the view selection
	public static final String TRACKER_VIEW_SELECTOR_KEY = "trackerViewSelector";
	/**
	 * Holds a single Integer for the whole session, not one per tracker; while it is set,
	 * findSelected uses it for every tracker ahead of the per-tracker selector map.
	 */
	public static final String TRACKER_VIEW_PREDEFINED_KEY = "trackerViewPredefinedKey";
	/**
	 * Session map from a negative view id to the last TrackerViewDto built for it; it is keyed by
	 * view id alone, so one entry per predefined view is shared by all trackers.
	 */
	public static final String TRACKER_VIEW_PREDEFINED_MAP = "trackerViewPredefinedMap";
	// Predefined views supported by the system
	public static final Integer ATV_OPEN					= -1;
	/**
	 * Negative ids mark predefined views: findSelected and selectTrackerView treat any id below
	 * zero as predefined, and createPredefinedTrackerView maps each constant to its criteria and
	 * sort order.
	 */
	public static final Integer ATV_ALL_ITEMS				= -2;
	public static final Integer ATV_ASSIGNED_TO_ME			= -3;
	public static final Integer ATV_SUBMITTED_BY_ME			= -4;
	public static final Integer ATV_UPDATED_RECENTLY		= -5;
	public static final Integer ATV_RESOLVED_RECENTLY		= -6;
	public static final Integer ATV_SUBMITTED_RECENTLY		= -7;
	public static final Integer ATV_MOST_IMPORTANT			= -8;
	public static final Integer ATV_OPEN_TOPLEVEL_ITEMS		= -9;
	public static final Integer ATV_ALL_TOPLEVEL_ITEMS		= -10;

	private final static Logger log = Logger.getLogger(TrackerViewManager.class);
	/**
	 * Eager singleton; trackerViewDao and trackerManager stay null until the setters are called on
	 * this instance.
	 */
	private static TrackerViewManager instance = new TrackerViewManager();

	private TrackerViewDao trackerViewDao;
	private TrackerManager trackerManager;
	
	protected TrackerViewManager() {
		super();
	}

	public static TrackerViewManager getInstance() {
		return instance;
	}
		
	public void create(UserDto user, TrackerViewDto trackerView, List<?> layout, ActionData actionData)
	throws IllegalArgumentException {
		validate(user, trackerView);

		// The type is forced so that findByTracker and findByTrackerAndName, which both filter on
		// TRACKER_VIEW_TYPE, can find the new view.
		trackerView.setTypeId(TrackerViewDto.TRACKER_VIEW_TYPE);
		trackerViewDao.create(trackerView, layout);
	}

	public void updateTrackerView(UserDto user, TrackerViewDto trackerView, List<?> layout, ActionData actionData)
	throws IllegalArgumentException {
		validate(user, trackerView);
		trackerViewDao.update(trackerView, layout);
	}

	public void delete(UserDto user, Integer trackerViewId, ActionData actionData)
	throws IllegalArgumentException {
		trackerViewDao.delete(trackerViewId);
	}

	/**
	 * Only presence is checked; a null view is reported before a null user, so a call with both
	 * null names the view.
	 */
	protected void validate(UserDto user, TrackerViewDto trackerView) throws IllegalArgumentException {
		if (trackerView == null) {
			throw new IllegalArgumentException("TrackerViewDto must be passed");
		}

		if (user == null) {
			throw new IllegalArgumentException("Unknown user cannot access tracker views");
		}
	}

	/**
	 * Return the list of all Tracker View objects visible to the user
	 */
	public List<TrackerViewDto> findAll(UserDto user) {
		List result = trackerViewDao.findAll(user);
		return result;
	}

	/**
	 * Return the Tracker View object by the ID
	 * 
	 * @param trackerViewId Tracker View ID
	 */
	public TrackerViewDto findById(UserDto user, Integer trackerViewId) {
		TrackerViewDto view = trackerViewDao.findById(trackerViewId);
		return (view);
	}

	/**
	 * Return all TrackerView objects belong to a Tracker
	 * 
	 * @param user user
	 * @param trackerId Tracker ID
	 */
	public List<TrackerViewDto> findByTracker(UserDto user, Integer trackerId) {
		List list = trackerViewDao.findAll(user, trackerId, TrackerViewDto.TRACKER_VIEW_TYPE);
		return (list);
	}

	/**
	 * Returns the Tracker View of the tracker with the given name.
	 * 
	 * @param user user
	 * @param trackerId Tracker ID
	 * @param name name
	 * @return the Tracker View
	 */
	public TrackerViewDto findByTrackerAndName(UserDto user, Integer trackerId, String name) {
		return trackerViewDao.findByName(user, trackerId, TrackerViewDto.TRACKER_VIEW_TYPE, name);
	}

	public List<TrackerLayoutLabelDto> getTrackerViewFields(UserDto user, TrackerViewDto view) {
		return getTrackerViewFields(user, view, null);
	}
	
	/**
	 * Field ids come back from the DAO in stored order, and the result keeps that order, skipping
	 * ids missing from the layout and fields whose listable flag is FALSE; null counts as
	 * listable. Example: ids [3, 9, 12] where 9 is absent and 12 has listable FALSE gives [3].
	 * With no stored ids or no layout, the result is the immutable empty list.
	 */
	public List<TrackerLayoutLabelDto> getTrackerViewFields(UserDto user, TrackerViewDto view,TrackerLayoutDto layout) {
		List<TrackerLayoutLabelDto> fields = Collections.emptyList();
		List<Integer> fldIds = trackerViewDao.findLayout(view);

		if (fldIds != null && !fldIds.isEmpty()) {
			if (layout == null) {	// If tracker layout is not passed explicitely
				// Only looked up when there are ids to resolve, using the view's entity id as the
				// tracker.
				layout = trackerManager.findTrackerLayoutByTracker(user, view.getEntityId(), Boolean.TRUE);
			}

			if (layout != null) {
				fields = new ArrayList<TrackerLayoutLabelDto>(fldIds.size());
				for (Integer fldId : fldIds) {
					TrackerLayoutLabelDto field = layout.getField(fldId);
					if (field != null && (field.getListable() == null || Boolean.TRUE.equals(field.getListable()))) {
						fields.add(field);
					}
				}
			}
		}
		return fields;
	}

	/**
	 * The passed criteria is extended in place, or a new one is made; when view is null the
	 * argument is returned unchanged, possibly null. A non-blank stored criteria string takes
	 * precedence, and only when it is blank are the raw and advanced filters applied, both if
	 * present.
	 */
	public Criteria getTrackerViewCriteria(UserDto user, TrackerViewDto view, TrackerLayoutDto layout, Criteria criteria) {
		if (view != null) {
			if (criteria == null) {
				criteria = new Criteria();
			}

			if (StringUtils.isNotBlank(view.getCriteria())) {
				criteria.add(new Criterion(view.getCriteria()));
			} else {
				if (StringUtils.isNotBlank(view.getRawCriteria())) {
					if (layout == null) {
						layout = trackerManager.getBasicLayout(view.getEntityId());
					}
					// The parse handler is given the same criteria instance that this method
					// returns.
					TrackerItemFilterExpression.parse(layout, view.getRawCriteria(), new TrackerItemFilterExpression.CriteriaParseHandler(user, criteria));
				}
				if (StringUtils.isNotBlank(view.getAdvancedCriteria())) {
					criteria.add(new Criterion(view.getAdvancedCriteria()));
				}
			}
		}
		return criteria;
	}

	/**
	 * The sorting string is a ';'-separated list of "labelId-Dir" entries, and any Dir other than
	 * "D" means ascending. Example: "74-D;2-A" gives a comparator for field 74 descending whose
	 * next is field 2 ascending, and adds the matching SQL orders to criteria. Entries without
	 * exactly one '-' or with unknown fields are skipped; a non-numeric id throws
	 * NumberFormatException. The result is null when layout, view or sorting is missing or no
	 * entry is usable.
	 */
	public TrackerItemFieldComparator getTrackerViewOrderBy(TrackerViewDto view, TrackerLayoutDto layout, Criteria criteria) {
		TrackerItemFieldComparator chain = null;
		TrackerItemFieldComparator last = null;

		if (view != null && StringUtils.isNotBlank(view.getSorting()) && layout != null) {
			String[] sortfld = view.getSorting().split(";");

			for (int i=0; i < sortfld.length; ++i) {
				String sort = sortfld[i].trim();

				if (StringUtils.isNotBlank(sort)) {
					String[] parts = sort.split("-");

					if (parts.length == 2) {
						int labelId = Integer.parseInt(parts[0]);
						boolean desc = "D".equals(parts[1]);
						TrackerLayoutLabelDto field = layout.getField(labelId);

						if (field != null) {
							TrackerItemFieldComparator sorter = new TrackerItemFieldComparator(field, ! desc);

							if (chain == null) {
								chain = sorter;
							} else {
								// last tracks the tail, so comparators are chained in the same
								// priority order as the string.
								last.setNext(sorter);
							}
							last = sorter;

							if (criteria != null) {
								// A null column means the field is sorted only by the comparator
								// chain, with no SQL ORDER BY.
								String column = TrackerItemRestrictions.getSqlOrderByName(field);
								if (column != null)
									criteria.addOrder(new Order(column, ! desc));
							}
						}
					}
				}
			}
		}
		return chain;
	}

	/**
	 * Returns the selected Tracker View object for a Tracker.
	 * 
	 * @param trackerId Tracker ID
	 * @return Selected Tracker View DTO object
	 */
	public TrackerViewDto findSelected(UserDto user, Integer trackerId, ActionData actionData) {
		// Resolution order: the session-wide predefined id, then this tracker's entry in the
		// selector map, then ATV_OPEN_TOPLEVEL_ITEMS. A stored non-negative id whose view no
		// longer exists also falls back to that default. The selector map is created in the
		// session as a side effect.
		if (log.isInfoEnabled()) {
			log.info("Finding selected Tracker View for Tracker ID: " + trackerId);
		}

		HttpServletRequest request = actionData.getRequest();
		if (request == null) {
			log.warn("No HttpServletRequest object defined.");
			return null;
		}

		Integer viewId = null;
		// Because this key is session-wide, picking a predefined view on one tracker makes every
		// other tracker resolve to the same predefined kind until a non-negative selection clears
		// it.
		if (request.getSession().getAttribute(TRACKER_VIEW_PREDEFINED_KEY) != null) {
			viewId = (Integer) request.getSession().getAttribute(TRACKER_VIEW_PREDEFINED_KEY);
		} else {
			Map<Integer, Integer> map = (Map) request.getSession().getAttribute(TRACKER_VIEW_SELECTOR_KEY);
			if (map == null) {
				if (log.isDebugEnabled()) {
					log.debug("Creating Tracker Selector session map.");
				}
				map = new HashMap<Integer, Integer>();
				request.getSession().setAttribute(TRACKER_VIEW_SELECTOR_KEY, map);
			}
			viewId = map.get(trackerId);
		}

		if (viewId != null) {
			// Negative ids never reach the DAO; zero goes to findById like a saved view.
			if (viewId.intValue() < 0) {		// If system predefined tracker view
				return createPredefinedTrackerView(user, trackerId, viewId, actionData);
			} else {
				TrackerViewDto view = trackerViewDao.findById(viewId);
				if (view != null) {	// The selected view, if the selected tracker view still exists (not deleted)
					return view;
				}
			}
		}

		// If there is no selected tracker view, by default select item from open toplevel as default view
		return createPredefinedTrackerView(user, trackerId, ATV_OPEN_TOPLEVEL_ITEMS, actionData);
	}

	/**
	 * Writes the id into this tracker's selector map and sets or clears the session-wide
	 * predefined key. A null id clears the key and stores null, so findSelected then returns the
	 * default view.
	 */
	public void selectTrackerView(UserDto user, Integer trackerId, Integer trackerViewId, ActionData actionData) {
		if (log.isInfoEnabled()) {
			log.info("Selecting Tracker View ID: " + trackerViewId + " for Tracker ID: " + trackerId );
		}

		HttpServletRequest request = actionData.getRequest();
		if (request == null) {
			log.warn("No HttpServletRequest object defined.");
			return;
		}

		Map<Integer, Integer> map = (Map) request.getSession().getAttribute(TRACKER_VIEW_SELECTOR_KEY);
		if (map == null) {
			if (log.isDebugEnabled()) {
				log.debug("Creating Tracker Selector session map.");
			}

			map = new HashMap<Integer, Integer>();
			request.getSession().setAttribute(TRACKER_VIEW_SELECTOR_KEY, map);
		}

		if (trackerViewId != null && trackerViewId.intValue() < 0) {	// If this a predefined built-in tracker view
			request.getSession().setAttribute(TRACKER_VIEW_PREDEFINED_KEY, trackerViewId);
		} else {
			request.getSession().removeAttribute(TRACKER_VIEW_PREDEFINED_KEY);
		}

		map.put(trackerId, trackerViewId);
	}

	/**
	 * Zero passes the check but matches no branch, giving a view with empty criteria and empty
	 * sorting. A cached view is reused only if it was built for the same tracker; otherwise it is
	 * rebuilt and replaces the entry, so alternating between trackers rebuilds each time.
	 */
	private TrackerViewDto createPredefinedTrackerView(UserDto user, Integer trackerId, Integer viewId, ActionData actionData) {
		if (viewId == null || viewId.intValue() > 0) {
			throw new IllegalArgumentException("Wrong artificial view id: " + viewId);
		}

		HttpServletRequest request = actionData.getRequest();
		if (request == null) {
			throw new IllegalArgumentException("HttpServletRequest object is not provided");
		}

		Map<Integer, TrackerViewDto> map = (Map) request.getSession().getAttribute(TRACKER_VIEW_PREDEFINED_MAP);
		if (map == null) {
			if (log.isDebugEnabled()) {
				log.debug("Creating Tracker Predefined session map.");
			}
			map = new HashMap<Integer, TrackerViewDto>();
			request.getSession().setAttribute(TRACKER_VIEW_PREDEFINED_MAP, map);
		}

		if (map.containsKey(viewId) && trackerId != null && trackerId.equals(map.get(viewId).getEntityId())) {
			return map.get(viewId);
		}

		TrackerViewDto view = new TrackerViewDto();
		view.setId(viewId);
		view.setCreatedAt(new Date());
		view.setEntityId(trackerId);
		view.setTypeId(TrackerViewDto.TRACKER_VIEW_TYPE);
		view.setUser(user);

		// Definition of predefined views
		Criteria crit            = new Criteria();
		String orderBy           = "";
		// Used as a disjunction: the label 7 column is null, or it is not equal to 6.
		List<Criterion> notClosed = new ArrayList<Criterion>();
		notClosed.add(Restrictions.isNull(TrackerItemRestrictions.getSqlColumnName(7)));
		notClosed.add(Restrictions.ne(TrackerItemRestrictions.getSqlColumnName(7), new Integer(6)));

		Criterion toplevel       = Restrictions.isNull(TrackerItemRestrictions.getSqlColumnName(76));
		Criterion resolved       = Restrictions.eq(TrackerItemRestrictions.getSqlColumnName(7), new Integer(4));
		
		// These use the same "labelId-D" format that getTrackerViewOrderBy parses, and all sort
		// descending.
		String orderBySubmittionDate = "0-D";
		String orderByUpdateTime = "74-D";
		String orderByPriority = "2-D";
		
		if (viewId.equals(ATV_OPEN)) {					// Issues not closed yet
			crit.addDisjunction(notClosed);
			orderBy = orderBySubmittionDate;
		} else if (viewId.equals(ATV_OPEN_TOPLEVEL_ITEMS)) {	// Top-level items not closed yet
			crit.add(toplevel);
			crit.addDisjunction(notClosed);
			orderBy = orderBySubmittionDate;
		} else if (viewId.equals(ATV_ALL_ITEMS)) {			// All issues
			orderBy = orderBySubmittionDate;
		} else if (viewId.equals(ATV_ALL_TOPLEVEL_ITEMS)) {	// All top-level items
			crit.add(toplevel);
			orderBy = orderBySubmittionDate;
		} else if (viewId.equals(ATV_ASSIGNED_TO_ME)) {
			crit.addDisjunction(notClosed);
			// Reads user.getId(), so a null user throws NullPointerException here and in
			// ATV_SUBMITTED_BY_ME.
			crit.add(new TrackerItemChoiceCriterion(false).addLabelReferenceValue(new TrackerLayoutLabelDto(5), Integer.valueOf(1), user.getId()));
			orderBy = orderBySubmittionDate;
		} else if (viewId.equals(ATV_SUBMITTED_BY_ME)) {
			crit.addDisjunction(notClosed);
			crit.add(Restrictions.in(TrackerItemRestrictions.getSqlColumnName(6), user.getId()));
			orderBy = orderBySubmittionDate;
		} else if (viewId.equals(ATV_UPDATED_RECENTLY)) {
			crit.addDisjunction(notClosed);
			orderBy = orderByUpdateTime;
		} else if (viewId.equals(ATV_RESOLVED_RECENTLY)) {
			crit.add(resolved);
			orderBy = orderByUpdateTime;
		} else if (viewId.equals(ATV_SUBMITTED_RECENTLY)) {
			crit.addDisjunction(notClosed);
			orderBy = orderBySubmittionDate;
		} else if (viewId.equals(ATV_MOST_IMPORTANT)) {
			crit.addDisjunction(notClosed);
			orderBy = orderByPriority;
		}

		// Stored as a string so that getTrackerViewCriteria takes its non-blank criteria branch
		// and wraps it in a single Criterion.
		view.setCriteria(crit.toString());
		view.setSorting(orderBy);

		map.put(viewId, view);
		return view;
	}
	
	/**
	 * Checks if the user can define public Track Views. Returns true if the user is the admin of the project of the specified tracker
	 * 
	 * @param user		the current user
	 * @param trackerId the tracker node
	 * @return true if user can define public Track Views, false otherwise
	 */
	public boolean canDefinePublicView(UserDto user, int trackerId) {
		// Resolves the tracker's group with findGroup(trackerId, 3), builds a GroupDto with 2 and
		// that group's project id, and checks "project_admin" on it. A null result from findGroup
		// throws NullPointerException.
		GroupDto trackerGroup = Acl.findGroup(trackerId, 3);
		GroupDto projectGroup = new GroupDto(null, 2, trackerGroup.getProjectId());
		boolean canDefinePublicView = Acl.hasUserPermission(user, "project_admin", projectGroup);

		return canDefinePublicView;
	}

	public void setTrackerViewDao(TrackerViewDao trackerViewDao) {
		this.trackerViewDao = trackerViewDao;
	}

	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}
}
