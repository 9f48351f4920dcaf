/*
 * Persists tracker views and their field layouts through SQL map statements, keeps two caches in
 * step with them and attaches filter predicates to loaded views. Writes run inside doInTransaction
 * callbacks: the view row is written first, then its layout rows are replaced, and afterwards
 * SessionCache entries tied to the view and its name are removed. Reads go through findViews,
 * which builds a parameter map, runs one select, hands the results to EntityCache, merges private
 * and public views and registers each view under a name-based resource key that findByName and
 * findByNames look up. When the class loads, the single instance registers itself as the predicate
 * factory of TrackerViewDto.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.TrackerItemChangePredicate;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterPredicate;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.springframework.transaction.TransactionStatus;

/**
 * DAO for tracker views.
 */
public class TrackerViewDaoImpl extends AbstractReferableDaoImpl<TrackerViewDto> implements TrackerViewDao {
	/**
	 * Entity type of views.
	 */
	public static final Integer VIEW_TYPE = Integer.valueOf(15);

	/**
	 * This initializer runs before the static block below, so the instance handed to
	 * TrackerViewDto is never null.
	 */
	private static final TrackerViewDaoImpl instance = new TrackerViewDaoImpl();
	static {
		TrackerViewDto.setPredicateFactory(instance);
	}
	public static TrackerViewDao getInstance() {
		return instance;
	}

	protected TrackerViewDaoImpl() {
		super(VIEW_TYPE, TrackerViewDto.class, "TrackerView.view-cache", null);
	}

	/**
	 * Save a new view without layout.
	 * @param view to be saved
	 */
	@Override
	public void create(TrackerViewDto view) {
		create(view, null);
	}

	/**
	 * Save a new view with layout.
	 * @param view new view object
	 * @param fields fields that defines the view layout
	 * <br><b>NOTE:</b> relationship and field values are not saved!
	 */
	@Override
	public void create(final TrackerViewDto view, final List<?> fields) {
		// A null view is ignored without touching the database or the cache.
		if (view != null) {
			doInTransaction(new TransactionCallback<TrackerViewDto>() {
				public TrackerViewDto doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					if (view.getCreatedAt() == null) {
						view.setCreatedAt(new Date());
					}
					if (view.getTypeId() == null || view.getTypeId().intValue() <= 0) {
						view.setTypeId(TrackerViewDto.TRACKER_VIEW_TYPE);
					}

					// getFields only builds layout rows once the view has an id, so the layout is
					// written after the insert.
					sqlMap.insert("createView", view);
					// Layout rows already stored under this id are removed first, so the batch
					// below leaves exactly the passed field list.
					sqlMap.delete("deleteViewLayout", view.getId());
					TrackerViewDaoImpl.this.batch(sqlMap, 1, 100, "createViewLayout", TrackerViewDaoImpl.this.getFields(view, fields));
					return view;
				}
			});
			// Cache removal happens after the transaction callback returns, and only when
			// SessionCache.getInstance returns a cache.
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.removeResources(new TrackerViewNameFilter(view.getName()));
			}
		}
	}

	@Override
	public void update(TrackerViewDto view) {
		update(view, null);
	}

	/**
	 * Update a view with layout.
	 * @param view view object with new data
	 * @param fields fields that define the new view layout;
	 * null means do not update the layout
	 * <br><b>NOTE:</b> relationship and field values are not updated!
	 */
	public void update(final TrackerViewDto view, final List<?> fields) {
		// Views without an id are skipped, since the update, the layout replacement and the cache
		// removal are all keyed by id.
		if (view != null && view.getId() != null) {
			doInTransaction(new TransactionCallback<TrackerViewDto>() {
				public TrackerViewDto doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					TrackerViewDto previous = null;
					SessionCache session = SessionCache.getInstance();
					if (session != null) {
						// The stored state is read before the update only when a session cache
						// exists, because it is used solely to detect a rename for the cache
						// removal below.
						previous = TrackerViewDaoImpl.this.findById(view.getId());
					}
					// When no row was updated nothing else happens, so an unknown view leaves the
					// layout and the caches untouched.
					if (sqlMap.update("updateView", view) > 0) {
						// A null field list keeps the stored layout; an empty list deletes it,
						// because getFields then returns no rows.
						if (fields != null) {
							sqlMap.delete("deleteViewLayout", view.getId());
							TrackerViewDaoImpl.this.batch(sqlMap, 1, 100, "createViewLayout", TrackerViewDaoImpl.this.getFields(view, fields));
						}
						if (session != null) {
							session.remove(VIEW_TYPE, view.getId());
							session.removeResources(new TrackerViewNameFilter(view.getName()));

							if (previous != null) {
								// A result of 0 from compareNames means the name is unchanged, and
								// then the old-name removal and predicate rename are skipped.
								if (NamedDto.compareNames(view, previous) != 0) {
									session.removeResources(new TrackerViewNameFilter(previous.getName()));

									// update name of main predicate
									if (previous.getUser() == null) {
										// Only a view that had no owning user in its stored state
										// gets its predicate renamed; the predicates of private
										// views are left as they are.
										sqlMap.update("updatePredicateName", view);
									}
								}
							}
						}
					}
					return view;
				}
			});
		}
	}

	@Override
	public void delete(Integer viewId) {
		// The layout is deleted only when the view row itself was deleted, so an unknown id
		// changes nothing.
		if (viewId != null && delete("deleteView", viewId) > 0) {
			delete("deleteViewLayout", viewId);
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(VIEW_TYPE, viewId);
				// The filter is built with a null name, for which TrackerViewNameFilter.evaluate
				// returns false on every view entry, unlike the name-specific filters used by
				// create and update.
				session.removeResources(new TrackerViewNameFilter(null));
			}
		}
	}

	/**
	 * Create a predicate object for the passed view.
	 * @param view view object
	 * @return predicate for the passed view
	 * or null if cannot create any predicate
	 */
	public Predicate createPredicate(TrackerViewDto view) {
		// Returns null for a null view or when the chosen factory is null.
		Predicate result = null;
		if (view != null) {
			TrackerViewDto.PredicateFactory factory = null;
			// Views of the issue-changes type get a change predicate; every other type, including
			// a null type, falls back to the item filter predicate.
			if (TrackerViewDto.ISSUE_CHANGES_FILTER.equals(view.getTypeId())) {
				factory = TrackerItemChangePredicate.getFactory();
			}
			else {
				factory = TrackerItemFilterPredicate.getFactory();
			}
			if (factory != null) {
				result = factory.createPredicate(view);
			}
		}
		return result;
	}

	/**
	 * Get all views.
	 * @return list of views
	 */
	@Override
	public List<TrackerViewDto> findAll() {
		return findAll(null, null, null);
	}

	/**
	 * Get all views visible for the passed user.
	 * @param user current user
	 * @return list of views
	 */
	@Override
	public List<TrackerViewDto> findAll(UserDto user) {
		return findAll(user, null, null);
	}

	/**
	 * Get all views by entity type.
	 * @param entityId ID of the parent object
	 * @param typeId type of view
	 * @return matching TrackerViewDto list
	 */
	@Override
	public List<TrackerViewDto> findAll(UserDto user, Integer entityId, Integer typeId) {
		// Any null argument leaves its condition out of the parameter map built in findViews.
		return findViews(user, entityId, typeId, null, null);
	}

	@Override
	public List<TrackerViewDto> findAll(UserDto user, Integer entityId, Integer typeId, List<Integer> layouts) {
		return findViews(user, entityId, typeId, layouts, null);
	}

	@Override
	public TrackerViewDto findByName(UserDto user, Integer entityId, Integer typeId, String name) {
		TrackerViewDto result = null;
		if (StringUtils.isNotBlank(name)) {
			if (entityId != null && typeId != null) {
				// The cache is consulted only when both entityId and typeId are given, because
				// both are part of the key built by getResourceName.
				result = EntityCache.getInstance(user).getResource(getResourceName(entityId, typeId, name), TrackerViewDto.class);
			}
			if (result == null) {
				// On a cache miss one query runs for the single name and its first row is taken; a
				// lone row is neither cached nor registered by findViews.
				List<TrackerViewDto> found = findViews(user, entityId, typeId, null, Collections.singletonList(name));
				if (found != null && found.size() > 0) {
					result = found.get(0);
				}
			}
		}
		return result;
	}

	@Override
	public List<TrackerViewDto> findByNames(UserDto user, Integer entityId, Integer typeId, Collection<String> names) {
		// The shared empty list is returned for null or empty names and is replaced by a real list
		// only once a view is found.
		List<TrackerViewDto> result = Collections.emptyList();
		if (names != null && names.size() > 0) {
			if (entityId != null && typeId != null) {
				EntityCache cache = EntityCache.getInstance(user);
				Set<String> missing = null;
				// Blank names are skipped here, while the else branch passes the names unchanged
				// to findViews.
				for (String name : names) {
					if (StringUtils.isNotBlank(name)) {
						TrackerViewDto cached = cache.getResource(getResourceName(entityId, typeId, name), TrackerViewDto.class);
						if (cached != null) {
							if (result.isEmpty()) {
								result = new ArrayList<>(names.size());
							}
							result.add(cached);
						}
						else {
							if (missing == null) {
								// The TreeSet drops duplicate missing names before they go into
								// one query.
								missing = new TreeSet<>();
							}
							missing.add(name);
						}
					}
				}

				if (missing != null) {
					// Only names not found in the cache are queried, so the result lists cached
					// views first, then the queried ones in query order.
					List<TrackerViewDto> found = findViews(user, entityId, typeId, null, missing);
					if (found != null && !found.isEmpty()) {
						// append not cached results
						if (result.isEmpty()) {
							// When nothing was cached, the list from findViews is returned as is
							// instead of being copied.
							result = found;
						}
						else {
							result.addAll(found);
						}
					}
				}
			}
			else {
				result = findViews(user, entityId, typeId, null, names);
			}
		}
		return result;
	}

	@Override
	protected List<TrackerViewDto> findListByIds(UserDto user, Collection<Integer> viewIds) {
		List<TrackerViewDto> found = this.findListByIds("selectViewsById", viewIds);
		if (found != null && found.size() > 0) {
			// Each view loaded by id gets its predicate from createPredicate before it is
			// returned.
			for (TrackerViewDto view : found) {
				// attach predicate on the view
				view.setPredicate(createPredicate(view));
			}
		}
		return found;
	}

	/**
	 * Builds the select parameters from whichever arguments are non-null, runs selectViews once
	 * and then, for more than one row, caches, filters and registers the results.
	 */
	protected List<TrackerViewDto> findViews(UserDto user, Integer entityId, Integer typeId, List<Integer> layouts, Collection<String> names) {
		GroupHierarchy.Node tracker = null;
		Map<String, Object> param = new HashMap<>(8);
		if (user != null) {
			param.put("userId", user.getId());
		}

		if (entityId != null) {
			// trackers below the top level also see the views of the trackers on their path
			if ((TrackerViewDto.TRACKER_VIEW_TYPE.equals(typeId) || TrackerViewDto.REFERENCE_VIEW_TYPE.equals(typeId) || TrackerViewDto.ISSUE_CHANGES_FILTER.equals(typeId))
					&& (tracker = TrackerDaoImpl.getInstance().getTrackerInHierarchy(entityId)) != null && tracker.getLevel() > 1) {
				// Here entityId itself is not put into the map; the ids on the tracker's path
				// replace it, and the node kept in tracker later selects filterTrackerViews.
				param.put("typeId", typeId);
				param.put("entityIds", new GroupHierarchy.ObjectIdCollector(tracker.getPath()));
			}
			else {
				param.put("entityId", entityId);
				if (typeId != null) {
					param.put("typeId", typeId);
				}
			}
		}
		else if (typeId != null) {
			param.put("typeId", typeId);
		}
		if (names != null && names.size() > 0) {
			// Names are copied into a list, so a Set passed by findByNames reaches the query as a
			// list.
			param.put("names", new ArrayList<>(names));
		}
		if (layouts != null && layouts.size() > 0) {
			param.put("layouts", layouts);
		}

		List<TrackerViewDto> found = findList("selectViews", param);
		// With zero or one row nothing is cached, filtered or registered, and the list from the
		// query is returned directly.
		if (found != null && found.size() > 1) {
			EntityCache cache = EntityCache.getInstance(user);
			// The list returned by the cache replaces the query result and is the one filtered
			// below.
			found = cache.put(VIEW_TYPE, found);

			if (tracker != null && tracker.getLevel() > 1) {
				// Views merged from the tracker path are reduced to one per name; otherwise, for a
				// user with an id, private views hide public ones with the same type, entity and
				// name.
				found = filterTrackerViews(TrackerDaoImpl.getInstance().getTrackerTemplateHierarchy(), tracker, found);
			}
			else if (user != null && user.getId() != null) {
				found = filterUserViews(found);
			}

			if (entityId != null && found.size() > 0) {
				for (TrackerViewDto view : found) {
					// Each view is registered under the requested entityId, not its own, so a view
					// inherited from a tracker on the path is later found by findByName for the
					// child tracker.
					cache.addResource(getResourceName(entityId, view.getTypeId(), view.getName()), view);
				}
			}
		}
		return found;
	}

	/**
	 * Builds the key for the resource cache; name must not be null. For name "Open", entity 12 and
	 * type 3 the key is "V$Open#12-3".
	 */
	protected String getResourceName(Integer entityId, Integer typeId, String name) {
		StringBuilder buf = new StringBuilder(name.length() + 15);
		buf.append("V$").append(name).append("#").append(entityId).append("-").append(typeId);
		return buf.toString();
	}

	protected boolean isPrivate(TrackerViewDto view) {
		// A view counts as private only when its user has an id; a user object without an id
		// leaves the view public here.
		return view != null && view.getUser() != null && view.getUser().getId() != null;
	}

	/**
	 * Filter out public views that have a private view with the same type, entity and name.
	 */
	protected List<TrackerViewDto> filterUserViews(List<TrackerViewDto> views) {
		// create user view map
		Map<String, Integer> userViews = new HashMap<>(views.size());
		// Set once any public view is seen; without public views, or without private ones, the
		// list is returned unchanged.
		boolean containsPublicViews = false;
		for (TrackerViewDto view : views) {
			if (isPrivate(view)) {
				// A private view of type 3 on entity 12 named "Open" yields the key "3.12.Open",
				// and a public view with that key is dropped below.
				String key = view.getTypeId() + "." + view.getEntityId() + "." + view.getName();
				userViews.put(key, view.getUser().getId());
			}
			else {
				containsPublicViews = true;
			}
		}

		if (!userViews.isEmpty() && containsPublicViews) {
			// filter views
			List<TrackerViewDto> filtered = new ArrayList<>(views.size());
			for (TrackerViewDto view : views) {
				if (isPrivate(view)) {
					filtered.add(view);
				}
				else {
					String key = view.getTypeId() + "." + view.getEntityId() + "." + view.getName();
					if (!userViews.containsKey(key)) {
						filtered.add(view);
					}
				}
			}
			views = filtered;
		}
		return views;
	}

	/**
	 * Sort views by tracker level, filter out public views that have a private view
	 * with the same name, and keep one view per name.
	 */
	protected List<TrackerViewDto> filterTrackerViews(GroupHierarchy hierarchy, GroupHierarchy.Node tracker, List<TrackerViewDto> views) {
		// Unlike filterUserViews, private views are matched by name alone here, since the list
		// holds views of several trackers on the path.
		Map<String, Integer> userViews = Collections.emptyMap();
		for (TrackerViewDto view : views) {
			if (isPrivate(view)) {
				if (userViews.isEmpty()) {
					userViews = new HashMap<>(views.size());
				}
				userViews.put(view.getName(), view.getUser().getId());
			}
		}

		// Sorts the passed list in place by the level of each view's tracker.
		Collections.sort(views, new TrackerViewLevelComparator(hierarchy));
		Map<String, TrackerViewDto> mergedViews = new TreeMap<>();
		for (TrackerViewDto view : views) {
			if (isPrivate(view) || !userViews.containsKey(view.getName())) {
				// Later views overwrite earlier ones with the same name, so the one sorting last
				// by level is kept; the TreeMap also orders the result by name.
				mergedViews.put(view.getName(), view);
			}
		}
		return new ArrayList<>(mergedViews.values());
	}

	/**
	 * Create layout configuration for the passed view.
	 * @param view view instance
	 * @param fields fields of layout
	 * @return layout configuration list or empty list
	 */
	protected List<IdentifiableFieldValueDto> getFields(TrackerViewDto view, Collection<?> fields) {
		List<IdentifiableFieldValueDto> layout = Collections.emptyList();
		// An empty layout is returned for a view without an id or for no fields.
		if (view != null && view.getId() != null && fields != null && fields.size() > 0) {
			Set<Integer> fldIds = new HashSet<>(fields.size());
			layout = new ArrayList<>(fields.size());
			int i = 0;
			for (Object field : fields) {
				Integer fldId = null;
				if (field instanceof IdentifiableDto) {
					fldId = ((IdentifiableDto) field).getId();
				}
				else if (field instanceof Integer) {
					fldId = (Integer) field;
				}
				// Duplicate ids and elements that are neither IdentifiableDto nor Integer are
				// skipped, and the position advances only on an added field, so positions run
				// without gaps. For example [5, a field with id 7, 5, "x"] gives (5, 1) and (7,
				// 2).
				if (fldId != null && fldIds.add(fldId)) {
					layout.add(new IdentifiableFieldValueDto(view, fldId, Integer.valueOf(++i), null));
				}
			}
		}
		return layout;
	}

	@Override
	public List<Integer> findLayout(TrackerViewDto view) {
		List<Integer> layout = Collections.emptyList();
		// Unsaved views and non-positive ids get an empty list without a query.
		if (view != null && view.getId() != null && view.getId().intValue() > 0) {
			layout = findListById("selectViewFieldIds", view.getId());
		}
		return layout;
	}

	@Override
	public TrackerViewDto createCacheEntry(EntityCache cache, TrackerViewDto view) {
		if (cache != null && view != null) {
			// replace user with a cached instance
			UserDto user = cache.getUser(view.getUser());
			if (user != null) {
				view.setUser(user);
			}
		}
		return view;
	}

	/**
	 * Comparator for sorting views by their owner tracker level.
	 */
	public static class TrackerViewLevelComparator extends GroupHierarchy.NodeLevelComparator {
		public TrackerViewLevelComparator(GroupHierarchy hierarchy) {
			super(hierarchy);
		}
		/**
		 * Views are ranked by the level of their entity id; any other object goes to the hierarchy
		 * comparator unchanged.
		 */
		protected int getLevel(Object obj) {
			if (obj instanceof TrackerViewDto) {
				obj = ((TrackerViewDto) obj).getEntityId();
			}
			return super.getLevel(obj);
		}
	}

	/**
	 * Predicate passed to SessionCache.removeResources; it reads each object as a map entry and
	 * judges only entries whose value is a TrackerViewDto.
	 */
	public static class TrackerViewNameFilter implements Predicate {
		private String name;

		public TrackerViewNameFilter(String name) {
			this.name = name;
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean evaluate(Object object) {
			Map.Entry<String, Object> entry = (Map.Entry) object;
			if (entry.getValue() instanceof TrackerViewDto) {
				TrackerViewDto view = (TrackerViewDto) entry.getValue();
				// True for views with another name, false for views with this name, and false for
				// every view when name is null; entries that are not views give true.
				return name != null && !name.equals(view.getName());
			}
			return true;
		}
	}
}
