package com.oblavel.codebeamer.manager;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.controller.TrackerItemFlagsOption;
import com.oblavel.codebeamer.manager.util.TrackerItemPredicate;
import com.oblavel.codebeamer.manager.util.TrackerPredicate;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.FilterPredicates;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.LocalString;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemChoiceCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.persistence.util.VersionComparatorByDate;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.displaytag.properties.SortOrderEnum;

@WorkflowAction(value = "selfUpdates", iconUrl = "/images/Editor.gif", helpUrl = "https://help.example/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl
	implements PropertyChangeListener, ScheduledJobManager.Extension, FilterHandler<TrackerItemDto> {

	protected ProjectManager projectManager;

	protected UserDao userDao;

	protected TrackerManager trackerManager;

	protected TrackerViewManager trackerViewManager;

	protected TrackerLayoutDao trackerLayoutDao;

	protected TrackerItemDaoImpl trackerItemDao;

	protected TrackerViewDao trackerViewDao;

	protected TrackerDao trackerDao;

	public PaginatedDtoList<TrackerItemDto> findByFilters(UserDto user, Collection<Integer> trackerIds,
		Map<Integer, Collection<String>> orFilters, Map<Integer, Collection<String>> andFilters, Date changedSince,
		int page, int pageSize) {
		// The default result is an empty page. It is returned when none of the requested trackers
		// is visible to the user. The page number is shifted by one here, while the DAO call below
		// passes the zero-based page.
		PaginatedDtoList<TrackerItemDto> result = new PaginatedDtoList<TrackerItemDto>(page + 1, pageSize,
			Collections.EMPTY_LIST, 0);
		List<TrackerDto> trackers = trackerManager.findById(user, trackerIds);
		if (trackers != null && !trackers.isEmpty()) {
			Criteria criteria = new Criteria();
			addNewerThenCriteria(criteria, changedSince);
			// Filters are only resolved when at least one map is non-empty. The OR filters form a
			// single disjunction, and each AND filter is flagged and added on its own.
			if ((orFilters != null && orFilters.size() > 0) || (andFilters != null && andFilters.size() > 0)) {
				// The project roles map is shared by both createCriteriaList calls, so each
				// project's defined roles are loaded at most once per request.
				Map<ProjectDto, Map<String, RoleDto>> projectRoles = new HashMap<ProjectDto, Map<String, RoleDto>>(2);
				TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
				criteria.addDisjunction(createCriteriaList(user, orFilters, trackers, projectRoles, resolver));
				for (Criterion criterion : createCriteriaList(user, andFilters, trackers, projectRoles, resolver)) {
					criterion.setAnd(true);
					criteria.add(criterion);
				}
			}
			result = trackerItemDao.findByCriteria(user, trackerIds, criteria, null, page, pageSize);
		}
		return result;
	}

	/**
	 * Create criteria by filtering data
	 *
	 * @param user      Already logged in user
	 * @param filters   Filter data
	 * @param trackers  Specified tracker DTO(s)
	 * @param projectRoles Cache of the defined roles per project
	 * @param resolver  TrackerItemFieldHandler
	 * @return Criteria list
	 */
	protected List<Criterion> createCriteriaList(UserDto user, Map<Integer, Collection<String>> filters, List<TrackerDto> trackers, Map<ProjectDto, Map<String, RoleDto>> projectRoles, TrackerItemFieldHandler resolver) {
		// An empty or null filter map returns an immutable empty list. Callers must not add to the
		// result in that case.
		List<Criterion> criteria = Collections.emptyList();
		if (filters != null && filters.size() > 0) {
			criteria = new ArrayList<Criterion>(filters.size());
			for (Map.Entry<Integer, Collection<String>> filter : filters.entrySet()) {
				// A filter with a null key (field id) is skipped. Every other entry produces at
				// most one combined choice criterion, plus field criteria that are added directly
				// to the list.
				if (filter.getKey() != null) {
					TrackerItemChoiceCriterion criterion = new TrackerItemChoiceCriterion(user, false);
					for (TrackerDto tracker : trackers) {
						TrackerLayoutDto layout = resolver.getBasicLayout(tracker.getId());
						if (layout == null) {
							continue;
						}
						TrackerLayoutLabelDto field = layout.getField(filter.getKey());
						if (field == null) {
							continue;
						}

						// handle custom choice fields and user reference fields
						if (field.isUserReferenceField() || (field.isChoiceField())) {
							for (String value : filter.getValue()) {
								value = StringUtils.trimToNull(value);
								if (field.isUserReferenceField()) {
									if (value != null) {
										// A value is first tried as a user name or id. If no user
										// matches and the field is not a foreign key, it is tried
										// as a role name of the tracker's project.
										UserDto member = userDao.findByNameOrId(value);
										if (member != null) {
											criterion.addLabelReferenceValue(field, EntityCache.USER_TYPE, member.getId());
										} else if (!field.isForeignKey()) {
											Map<String, RoleDto> roles = projectRoles.get(tracker.getProject());
											if (roles == null) {
												roles = NamedDto.createLookupMap(projectManager.getDefinedRoles(tracker.getProject().getId()));
												projectRoles.put(tracker.getProject(), roles);
											}
											RoleDto role = roles.get(value);
											if (role != null) {
												criterion.addLabelReferenceValue(field, EntityCache.ROLE_TYPE, role.getId());
											}
										}
									} else {
										// A blank value becomes a null reference, which selects
										// items that have no value in this field.
										criterion.addLabelReferenceValue(field, null, null);
									}
								} else if (field.isChoiceField()) {
									if (TrackerItemFieldHandler.fieldIsReference(field)) {
										criterion.addLabelReferenceValues(field, value, null);
									} else {
										if (value != null) {
											TrackerChoiceOptionDto option = resolver.resolveFieldChoiceOption(field, value);
											if (option != null) {
												criterion.addMergedChoiceValue(tracker.getId(), field.getId(), option.getId().toString());
											}
										} else {
											// A blank value on a plain choice field adds a null
											// choice, which matches an unset field. A value that
											// does not resolve to an option is silently dropped.
											criterion.addMergedChoiceValue(tracker.getId(), field.getId(), null);
										}
									}
								}
							}
						}

						// handle custom fields
						else if (filter.getValue() != null && filter.getValue().size() > 0) {
							List<String> args = new ArrayList<String>(filter.getValue());
							// The first element may be an operator or an alias. If it is neither,
							// the whole list is treated as values with an implicit IN. For
							// example, ["<", "5"] gives op "<" and value "5", while ["a", "b"]
							// gives IN "a,b".
							String op = StringUtils.trimToNull(args.get(0));
							if (op != null && (ArrayUtils.contains(TrackerItemFieldCriterion.OPERATORS, op) || ArrayUtils.contains(TrackerItemFieldCriterion.ALIASES, op))) {
								args = args.subList(1, args.size());	// remove the 1st (operator)
							} else {
								op = "IN";
							}

							if (args.size() > 0) {
								String value = args.get(0);
								if (args.size() > 1 && ("IN".equalsIgnoreCase(op) || "NOT IN".equalsIgnoreCase(op))) {
									// Only IN and NOT IN with several values are joined by commas.
									// For any other operator, extra values after the first are
									// ignored.
									value = StringUtils.join(args, ',');
								} else if ("LIKE".equalsIgnoreCase(op) || "NOT LIKE".equalsIgnoreCase(op)) {
									// User-facing "*" wildcards are turned into SQL "%". For
									// example, "abc*" becomes "abc%".
									value = StringUtils.replaceChars(value, '*', '%');
								}
								criteria.add(new TrackerItemFieldCriterion(field, op, value));
							}

							// only the first tracker having this field is used
							break;
						}
					}

					// add OR-ed filters as a one 'smart' criterion
					if (!criterion.isEmpty()) {
						criteria.add(criterion);
					}
				}
			}
		}
		return criteria;
	}

	public List<TrackerItemDto> findByCriteria(UserDto user, Criteria criteria) {
		List<TrackerItemDto> result = trackerItemDao.findByCriteria(user, criteria);
		// DAO results are filtered afterwards so that fields the user may not see are handled by
		// property-level security.
		return applyPropertyLevelSecurity(user, result); //post-filter on property level security settings
	}

	public List<TrackerItemDto> findByOwner(UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems,
		Collection<?> projects, Collection<?> trackers, Boolean cmdb, Set<TrackerItemDto.Flag> flags, Criteria criteria,
		int timeFilter) {
		return trackerItemDao.findByUser(user, fields, subject, onlyDirectUserItems, projects, trackers, cmdb, flags, criteria, timeFilter);
	}

	public PaginatedDtoList<TrackerItemDto> findByOwner(UserDto user, Collection<?> fields, UserDto subject,
		boolean onlyDirectUserItems, Collection<ProjectDto> projects, Collection<?> trackers, Boolean cmdb,
		Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter, PaginatedDtoList<TrackerItemDto> page) {
		List<Integer> trackerIds = null;
		List<Integer> restricted = null;
		// The stats query, visibility lookup and view restrictions only run for a user with an id.
		// Without one, the original projects and cmdb scope are passed straight to the DAO.
		if (user != null && user.getId() != null) {
			Map<Integer, Integer> possibleResults = trackerItemDao.findByUserStats(user, fields, subject, onlyDirectUserItems,
				projects, trackers, cmdb, flags, criteria, timeFilter);
			trackerIds = PersistenceUtils.grabIds(trackerManager.findById(user, possibleResults.keySet()));
			restricted = trackerManager.getViewRestrictions(user, subject, trackerIds);
			// None of the trackers that hold matching items are visible, so the caller's page is
			// returned unchanged without querying items.
			if (trackerIds.isEmpty()) {
				// short-circuit empty result
				return page;
			}
		}
		// Once the tracker ids are known, they replace the project and cmdb scope. The tracker
		// list already reflects those restrictions, so they are not applied a second time.
		return trackerItemDao.findByUser(user, fields, subject, onlyDirectUserItems, trackerIds == null ? projects : null,
			trackerIds, trackerIds == null ? cmdb : null, flags,
			criteria, timeFilter, restricted, page);
	}

	public TrackerItemFieldComparator getOrderBy(PaginatedDtoList<?> page, TrackerLayoutDto layout) {
		return trackerItemDao.getOrderBy(page, layout);
	}

	public TrackerItemFieldComparator getOrderBy(PaginatedDtoList<?> page, Collection<? extends TrackerLayoutLabelDto> fields) {
		return trackerItemDao.getOrderBy(page, fields);
	}

	public Criteria getSQLOrderBy(TrackerItemFieldComparator orderBy, Criteria criteria) {
		return trackerItemDao.getSQLOrderBy(orderBy, criteria);
	}

	public static boolean isSortableBySQL(final TrackerItemFieldComparator chain) {
		return TrackerItemDaoImpl.isSortableBySQL(chain);
	}

	/**
	 * Create database search criteria for the specified filter.
	 *
	 * @param user      the user to do the query
	 * @param filters   the specified filter, a wrapper of TrackerView
	 * @param trackers  output parameter, the trackers affected by the filter. It can be null.
	 * @param onlyTopLevel restrict to items without a parent, unless a flags option above 1 is selected
	 * @return database search criteria for the specified filter.
	 */
	public Criteria getFilterCriteria(UserDto user, Collection<? extends ReferenceFilterDto> filters, Set<TrackerDto> trackers, boolean onlyTopLevel) {
		Criteria result = null;
		if (filters != null && filters.size() > 0) {
			List<Criteria> parts = new ArrayList<Criteria>(filters.size());
			for (ReferenceFilterDto filter : filters) {
				// Only filters of this manager's entity type that carry a referenced id
				// contribute. Anything else is ignored.
				if (filter != null && getEntityTypeId().equals(filter.getTypeId())
						&& filter.getReference() != null && filter.getReference().getId() != null) {
					Criteria criteria = new Criteria();
					if (EntityCache.TRACKER_TYPE.equals(filter.getReference().getTypeId())) {
						TrackerDto tracker = trackerDao.findById(user, filter.getReference().getId());
						if (tracker != null) {
							criteria.add(Restrictions.eq("TASK.type_id", tracker.getId()));
							if (trackers != null) {
								trackers.add(tracker);
							}

							TrackerViewDto view = null;
							if (filter.getFilter() != null) {
								// A filter name that matches a saved tracker view takes precedence
								// over the flags option for this tracker.
								view = trackerViewDao.findByName(null, tracker.getId(), filter.getFilter().getName(), TrackerViewDto.TRACKER_VIEW_TYPE);
							}
							if (view != null) {
								// process a TrackerView definition
								TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(tracker.getId());
								trackerViewManager.getTrackerViewCriteria(user, view, layout, criteria);
								trackerViewManager.getTrackerViewOrderBy(view, layout, criteria);
							} else {
								// try to parse as pre-defined flags
								TrackerItemFlagsOption flagOption = TrackerItemFlagsOption.FLAGS_BY_ID.get(filter.getFlagsOptionId());
								if (flagOption != null) {
									if (flagOption.getIncludes() != null && flagOption.getIncludes().size() > 0) {
										criteria.add(TrackerItemRestrictions.getFlagsCriterion(flagOption.getIncludes(), true, flagOption.isAll()));
									}
									if (flagOption.getExcludes() != null && flagOption.getExcludes().size() > 0) {
										criteria.add(TrackerItemRestrictions.getFlagsCriterion(flagOption.getExcludes(), false, true));
									}
								}
								// Restricting to top-level items applies only without a flags
								// option or with option id 0 or 1. Higher options may need child
								// items too.
								if (onlyTopLevel && (flagOption == null || flagOption.getId().intValue() <= 1)) {
									criteria.add(Restrictions.isNull("TASK.parent_id"));
								}
							}
						}
					} else if (EntityCache.PROJECT_TYPE.equals(filter.getReference().getTypeId())) {
						// Branch trackers are removed in place from the returned list before their
						// ids and the output set are used.
						List<TrackerDto> projTrackers = trackerManager.findTrackers(user, filter.getReference().getId(), filter.getName());
						if (projTrackers != null && projTrackers.size() > 0) {
							// "branches" are excluded from the search
							ListIterator<TrackerDto> trackerIt = projTrackers.listIterator();
							while(trackerIt.hasNext()) {
								TrackerDto currentTracker = trackerIt.next();
								if (currentTracker.isBranch()) {
									trackerIt.remove();
								}
							}

							criteria.add(Restrictions.in("TASK.type_id", PersistenceUtils.grabIds(projTrackers)));
							if (trackers != null) {
								trackers.addAll(projTrackers);
							}

							TrackerItemFlagsOption flagOption = TrackerItemFlagsOption.FLAGS_BY_ID.get(filter.getFlagsOptionId());
							if (flagOption != null) {
								if (flagOption.getIncludes() != null && flagOption.getIncludes().size() > 0) {
									criteria.add(TrackerItemRestrictions.getFlagsCriterion(flagOption.getIncludes(), true, flagOption.isAll()));
								}
								if (flagOption.getExcludes() != null && flagOption.getExcludes().size() > 0) {
									criteria.add(TrackerItemRestrictions.getFlagsCriterion(flagOption.getExcludes(), false, true));
								}
							}
							if (onlyTopLevel && (flagOption == null || flagOption.getId().intValue() <= 1)) {
								criteria.add(Restrictions.isNull("TASK.parent_id"));
							}
						}
					}

					// A filter that resolved to nothing, such as an unknown tracker or a project
					// without trackers, adds no part. This keeps it from matching everything.
					if (criteria.hasCriteria()) {
						parts.add(criteria);
					}
				}
			}

			// merge criteria of two or more filters
			if (parts.size() > 1) {
				List<Criterion> orParts = new ArrayList<Criterion>(parts.size());
				result = new Criteria();
				for (Criteria part : parts) {
					orParts.add(new Criterion("(" + part.getCriteria() + ")"));
					if (!result.hasOrderBy() && part.hasOrderBy()) {
						// share the same ORDER BY for the merged SQL criteria
						for (Order order : part.getOrder()) {
							result.addOrder(order);
						}
					}
				}
				result.addDisjunction(orParts);
			} else if (parts.size() == 1) {
				result = parts.get(0);
			}

			// make sure there is an ordered output
			if (result != null && !result.hasOrderBy()) {
				result.addOrder(new Order(getDatabaseProvider().caseInsensitiveSort("TASK.summary"), true));
			}
		}
		return result;
	}

	/**
	 * The result is true only for a non-empty collection in which every tracker is a version
	 * category. Null or empty gives false.
	 */
	public boolean allVersionCategories(Collection<TrackerDto> trackers) {
		if (trackers != null && trackers.size() > 0) {
			for (TrackerDto tracker : trackers) {
				if (!tracker.isVersionCategory()) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Evaluate the specified filter in the scope of the specified context.
	 *
	 * @param user      the user to do evaluation.
	 * @param filter    the filter to be evaluated
	 * @param pattern   optional token for filtering on the evaluated result.
	 * @return the evaluated result or an empty list (never null)
	 */
	@Override
	public List<TrackerItemDto> evaluate(UserDto user, ReferenceFilterDto filter, LocalString pattern) {
		return (filter != null && getEntityTypeId().equals(filter.getTypeId())) ? evaluate(user, Collections.singletonList(filter), pattern) : Collections.EMPTY_LIST;
	}

	/**
	 * Evaluate the specified filters in the scope of the specified context.
	 *
	 * @param user      the user to do evaluation.
	 * @param filters   a set of reference to the filter(s) to be evaluated
	 * @param pattern   optional token for filtering on the evaluated result.
	 * @return the evaluated result or an empty list (never null)
	 */
	@Override
	public List<TrackerItemDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, LocalString pattern) {
		return evaluate(user, filters, pattern, null).getList();
	}

	@Override
	public PaginatedDtoList<TrackerItemDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters,
													 LocalString pattern, PaginatedDtoList<?> page) {
		return evaluate(user, filters, pattern, page, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
	}

	/**
	 * Evaluate the specified filters in the scope of the specified context.
	 *
	 * @param user      the user to do evaluation.
	 * @param filters   a set of reference to the filter(s) to be evaluated
	 * @param pattern   optional token for filtering on the evaluated result.
	 * @param page      optional output parameter, to determine the range of the output.
	 * @return the evaluated result or an empty list (never null)
	 */
	@Override
	public PaginatedDtoList<TrackerItemDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters,
													 LocalString pattern, PaginatedDtoList<?> page, List<Integer> resolveRefs) {
		return evaluate(user, filters, pattern, page, resolveRefs, Collections.<Integer>emptyList());
	}

	/**
	 * Evaluate the specified filters in the scope of the specified context.
	 *
	 * @param user      the user to do evaluation.
	 * @param filters   a set of reference to the filter(s) to be evaluated
	 * @param pattern   optional token for filtering on the evaluated result.
	 * @param page      optional output parameter, to determine the range of the output.
	 * @return the evaluated result or an empty list (never null)
	 */
	public <T> PaginatedDtoList<TrackerItemDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, LocalString pattern,
														 PaginatedDtoList<?> page, List<Integer> resolveRefs, Collection<Integer> excludeIds) {
		Set<TrackerDto> trackers = new HashSet<TrackerDto>();
		// The "onlyTopLevel" search id on the page turns on the top-level restriction in
		// getFilterCriteria.
		Criteria criteria = getFilterCriteria(user, filters, trackers, page != null && StringUtils.equals(page.getSearchId(), "onlyTopLevel"));
		List<TrackerItemDto> items = Collections.emptyList();
		PaginatedDtoList<TrackerItemDto> result = null;
		// Nothing is queried unless the filters resolved to at least one tracker and some
		// criteria. Otherwise an empty page, or an empty list, is returned.
		if (trackers.size() > 0 && criteria != null && criteria.hasCriteria()) {
			if (excludeIds != null && !excludeIds.isEmpty()) {
				// Oracle and some other databases cap an IN list at 1000 entries, so the excluded
				// ids are split into chunks of at most 1000; every chunk becomes its own "not in"
				// restriction, and together they exclude all of them. For example, 2500 ids give
				// three restrictions of 1000, 1000 and 500.
				final List<List<Integer>> partitions = Lists.partition(new ArrayList<Integer>(excludeIds), 1000);
				for (final List<Integer> currentIdPart : partitions) {
					// Each exclusion is inserted at index 0, so it comes before criteria already
					// in the list. The chunks therefore end up in reverse order, which does not
					// change the result.
					criteria.add(0, Restrictions.ne("TASK.id", currentIdPart));
				}
			}
			if (pattern != null && StringUtils.isNotBlank(pattern.toString())) {
				// The pattern is upper-cased and matched against both the prefixed item id and the
				// upper-cased summary, so the search ignores case.
				String matches = EntityReferenceManager.toUpperCase(pattern.toString());
				criteria.addDisjunction(Arrays.asList(new Criterion[] {
						Restrictions.like("CONCAT(TRACKER.prefix, TASK.id)", matches, 1),
						Restrictions.like("UPPER(TASK.summary)", matches, 1)}));
			}

			// Version category trackers skip paging and sorting in SQL. Their items are loaded in
			// full and sorted by date in memory below.
			if (page != null && !allVersionCategories(trackers)) {
				if (StringUtils.isNotBlank(page.getSortCriterion())) {
					// An explicit sort replaces any order that came from views. Unknown sort keys
					// fall back to "name".
					criteria.getOrder().clear();
					boolean sortDirection = !SortOrderEnum.DESCENDING.equals(page.getSortDirection());
					ImmutableMap<String, Order> orderMap = ImmutableMap.of(
							"id", new Order("TASK.id", sortDirection),
							"name", new Order(getDatabaseProvider().caseInsensitiveSort("TASK.summary"), sortDirection),
							"tracker", new Order(getDatabaseProvider().caseInsensitiveSort("TASK.type_id"), sortDirection),
							"project", new Order(getDatabaseProvider().caseInsensitiveSort("PROJECT.name"), sortDirection));
					Order order = orderMap.get(page.getSortCriterion());
					if (order == null)
						order = orderMap.get("name");
					criteria.addOrder(order);
				}
				// The page number here is one-based, so it is converted to the zero-based index
				// the DAO expects.
				result = trackerItemDao.findByCriteria(user, PersistenceUtils.grabIds(trackers), criteria, null,
						page.getPageNumber() - 1, page.getObjectsPerPage(), resolveRefs);
				result.setSearchId(page.getSearchId());
				// When the caller gave no sort key, "shortDescription" is reported on the result.
				result.setSortCriterion(StringUtils.defaultIfEmpty(page.getSortCriterion(), "shortDescription"));
				result.setSortDirection(page.getSortDirection() != null ? page.getSortDirection() : SortOrderEnum.ASCENDING);
			} else {
				items = trackerItemDao.findByCriteria(user, criteria);
				if (items != null && items.size() > 1 && allVersionCategories(trackers)) {
					Collections.sort(items, new VersionComparatorByDate());
				}
			}
		}
		return result != null ? result : PaginatedDtoList.getPage(items, page);
	}

	/**
	 * Create pure java predicate from the filter definition(s).
	 *
	 * @param filters   a set of reference to the filter(s) to be evaluated
	 * @return the predicate matching all items presented by the filters.
	 */
	@Override
	public FilterPredicate<TrackerItemDto> getPredicate(Collection<? extends ReferenceFilterDto> filters) {
		return getPredicate(filters, false);
	}

	/**
	 * Create pure java predicate from the filter definition(s).
	 *
	 * @param filters   a set of reference to the filter(s) to be evaluated
	 * @param checkFlags If set than also check the FlagOption
	 * @return the predicate matching all items presented by the filters.
	 */
	public FilterPredicate<TrackerItemDto> getPredicate(Collection<? extends ReferenceFilterDto> filters, boolean checkFlags) {
		// With no usable filters, the predicate matches nothing rather than everything.
		FilterPredicate<TrackerItemDto> result = FilterPredicates.alwaysFalse();
		if (filters != null && filters.size() > 0) {
			List<FilterPredicate<TrackerItemDto>> predicates = new ArrayList<FilterPredicate<TrackerItemDto>>(filters.size());
			for (ReferenceFilterDto filter : filters) {
				if (filter != null && EntityCache.TRACKER_ITEM_TYPE.equals(filter.getTypeId()) && filter.getReference() != null) {
					ReferenceDto<?> domain = filter.getReference();
					if (EntityCache.PROJECT_TYPE.equals(domain.getTypeId())) {
						// A flags option of 0 is passed when checkFlags is false. That disables
						// flag checking in the predicate.
						predicates.add(new TrackerItemPredicate(new TrackerPredicate(domain.getId(), filter.getName()), null, checkFlags ? filter.getFlagsOptionId() : 0));
					} else if (EntityCache.TRACKER_TYPE.equals(domain.getTypeId()) && domain.getId() != null) {
						TrackerViewDto view = filter.getFilter() != null ? trackerViewDao.findByName(null, domain.getId(), filter.getFilter().getName(), TrackerViewDto.TRACKER_VIEW_TYPE) : null;
						predicates.add(new TrackerItemPredicate(new TrackerPredicate(Collections.singleton(domain.getId())), view, checkFlags ? filter.getFlagsOptionId() : 0));
					}
				}
			}
			// Several predicates are ORed, matching the SQL merge done in getFilterCriteria.
			if (predicates.size() > 1) {
				result = FilterPredicates.or(predicates);
			} else if (predicates.size() > 0) {
				result = predicates.get(0);
			}
		}
		return result;
	}

}
