package com.oblavel.codebeamer.manager;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.MultiTrackerFieldDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemChoiceCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.security.acl.Acl;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.displaytag.properties.SortOrderEnum;

public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, FilterHandler<TrackerItemDto> {


	/**
	 * Options to skip different actions.
	 *
	 * NO_PERMISSION_CHECK - Suppress permission check on status transition
	 * IGNORE_INVALID_TRANSITION - Suppresses the exception in case of an invalid transition
	 */
	public static enum ActionOptions {
		NO_PERMISSION_CHECK, IGNORE_INVALID_TRANSITION, DONT_LOCK, DONT_AGGREGATE, DONT_DISTRIBUTE, DONT_INDEX, NO_NOTIFICATION;
	}

	protected TrackerManager trackerManager;

	protected TrackerItemDao trackerItemDao;

	protected RoleDao roleDao;

	protected WorkflowTransitionDao workflowTransitionDao;

	protected TrackerItemPropertyLabelIdTranslator trackerItemPropertyLabelIdTranslator;

	/**
	 * Returns the state transition to execute, or <code>null</code> if the workflow is disabled, the status did not change
	 * or the transition is not defined and ignored.
	 * @param locale the current locale
	 * @param user the current user
	 * @param tracker the tracker configuration
	 * @param item the current tracker item
	 * @param original the original tracker item in the database. May be <code>null</code> for new item.
	 * @param layoutResolver resolves the field layout
	 * @param options additional options or <code>null</code>
	 * @return the transition or <code>null</code>
	 * @throws AccessRightsException
	 * @throws IllegalArgumentException if status transition is not defined via the workflow of the tracker (unless {@link ActionOptions#IGNORE_INVALID_TRANSITION} is set)
	 */
	protected WorkflowTransitionDto getTransitionToExecute(Locale locale, UserDto user, TrackerDto tracker, TrackerItemDto item, TrackerItemDto original, TrackerItemFieldHandler layoutResolver, EnumSet<ActionOptions> options) throws AccessRightsException {
		Integer oldStatus = original != null && original.getStatus() != null ? original.getStatus().getId() : null;
		Integer newStatus = item.getStatus() != null ? item.getStatus().getId() : null;
		WorkflowTransitionDto transition = null;

		// A transition is needed only when the workflow is on and the status id really changes. A
		// null status on both sides counts as no change.
		if (tracker.isUsingWorkflow() && IdentifiableDto.compareInteger(oldStatus, newStatus) != 0) {
			transition = workflowTransitionDao.findByAlternateKey(tracker.getId(), oldStatus, newStatus);
			if (transition != null) {
				if (options == null || !options.contains(ActionOptions.NO_PERMISSION_CHECK)) {
					// For a new item, a copy with no status stands in as the original. This way
					// the transition check sees the same field values with a from-status of null.
					if (original == null) {
						original = new TrackerItemDto(item);
						original.setStatus(null);
					}

					checkTransition(user, original, transition, layoutResolver, locale);
				}
			} else if (options == null || !options.contains(ActionOptions.IGNORE_INVALID_TRANSITION)) {
				// A missing status shows as "--" in the error. State names are localized through
				// "tracker.choice.<name>.label", with the raw name as fallback.
				String oldState = original != null && original.getStatus() != null ? getText(locale, "tracker.choice." + original.getStatus().getName() + ".label", original.getStatus().getName()) : "--";
				String newState = item.getStatus() != null ? getText(locale, "tracker.choice." + item.getStatus().getName() + ".label", item.getStatus().getName()) : "--";
				throw new IllegalArgumentException(getText(locale, "issue.transition.undefined", "State transition from {0} to {1} is not defined for {2}", oldState, newState, item));
			}
		}

		return transition;
	}

	/**
	 * Returns the effective layout to be used when validating a new (trial) item before creation or change before update.
	 * @param tracker the tracker configuration
	 * @param item the current tracker item
	 * @param original the original tracker item in the database. May be <code>null</code> for new item.
	 * @param layoutResolver resolves the field layout
	 * @return the effective layout to be used when validating a new (trial) item before creation.
	 */
	protected TrackerLayoutDto getLayoutToCheck(TrackerDto tracker, TrackerItemDto item, TrackerItemDto original, TrackerItemFieldHandler layoutResolver) {
		TrackerLayoutDto layout = null;

		if (tracker.isCategory() || tracker.isUsingWorkflow()) {
			// When the status is unchanged, the layout for that status is used. A status change is
			// checked against the layout of a made-up transition that has no field updates, and it
			// does not matter whether such a transition is defined.
			if (IdentifiableDto.equals(item.getStatus(), (original != null ? original.getStatus() : null))) {
				layout = layoutResolver.getStatusLayout(tracker.getId(), (item.getStatus() != null ? item.getStatus().getId() : null));
			} else {
				WorkflowTransitionDto transition = new WorkflowTransitionDto();
				transition.setFromStatus((original != null ? original.getStatus() : null));
				transition.setToStatus(item.getStatus());
				transition.setFieldUpdates(Collections.EMPTY_LIST);

				layout = layoutResolver.getTransitionLayout(tracker.getId(), transition);
			}
		} else {
			// No workflow and no category: status independent layout
			layout = layoutResolver.getStatusLayout(tracker.getId(), null);
		}

		return layout;
	}

	public Map<RoleDto, Set<UserDto>> getItemStaff(UserDto user, TrackerItemDto item) {
		return TrackerItemFieldHandler.getInstance(user).getItemStaff(item != null ? item.getId() : null);
	}

	public Collection<RoleDto> getUserItemRoles(UserDto user, TrackerItemDto item) {
		// A null user gives null, not an empty collection.
		return user != null ? TrackerItemFieldHandler.getInstance(user).getUserObjectRoles(user, item) : null;
	}

	/**
	 * Returns the current (status based) layout of the specified issue item.
	 *
	 * @param user the current user
	 * @param item the tracker item
	 * @param onlyVisible <code>null</code> means getting all fields, <code>true</code> is for the visible ones only,
	 * <code>false</code> is for the invisibles only
	 * @return the filtered layout or <code>null</code> if parameters <code>item</code> - or its tracker is null, or its tracker id is null
	 */
	public TrackerLayoutDto getLayout(UserDto user, TrackerItemDto item, Boolean onlyVisible) {
		return getLayout(user, item, null, onlyVisible);
	}

	/**
	 * Returns the current (status based) layout of the specified issue item or the layout related to the specified
	 * transition if a non-<code>null</code> value is present.
	 *
	 * @param user the current user
	 * @param item the tracker item
	 * @param transition the layout belonging to the specified workflow transition instead of the standard, status layout;
	 * {@code null} to ignore
	 * @param onlyVisible <code>null</code> means getting all fields, <code>true</code> is for the visible ones only,
	 * <code>false</code> is for the invisibles only
	 * @return the filtered layout or <code>null</code> if parameters <code>item</code> - or its tracker is null, or its tracker id is null
	 */
	public TrackerLayoutDto getLayout(UserDto user, TrackerItemDto item, WorkflowTransitionDto transition, Boolean onlyVisible) {
		TrackerLayoutDto layout = null;

		// Without a tracker id no layout can be resolved, so null is returned.
		if (item != null && item.getTracker() != null && item.getTracker().getId() != null) {
			TrackerItemFieldHandler layoutResolver = TrackerItemFieldHandler.getInstance(user);

			if (transition != null) {
				layout = layoutResolver.getTransitionLayout(item.getTracker().getId(), transition);
			} else {
				layout = layoutResolver.getItemLayout(item);
			}

			if (onlyVisible != null) {
				// 1: visible fields, 3: invisible fields
				layout = layoutResolver.filterFields(layout, item, onlyVisible.booleanValue() ? 1 : 3);
			}
		}

		return layout;
	}

	/**
	 * Returns all tracker items
	 */
	public List<TrackerItemDto> findAll(UserDto user) {
		// Filter 0 is passed through to the DAO as the time filter.
		return findAll(user, 0);
	}

	/**
	 * Returns all tracker items
	 */
	public List<TrackerItemDto> findAll(UserDto user, int filter) {
		return trackerItemDao.findByUser(user, TrackerItemDao.DEFAULT_MEMBER_FIELDS, user, false, null, null, Boolean.FALSE, null, null, filter);
	}

	/**
	 * Returns the tracker item with the specified id.
	 */
	public TrackerItemDto findById(UserDto user, Integer itemId) {
		TrackerItemDto item = trackerItemDao.findById(user, itemId);
		return applyPropertyLevelSecurity(user, item);
	}

	/**
	 * Retrieves records by id list.
	 */
	public List<TrackerItemDto> findById(UserDto user, Collection<?> itemIds) {
		List<TrackerItemDto> result = trackerItemDao.findById(user, itemIds);
		return applyPropertyLevelSecurity(user, result);
	}

	/**
	 * Retrieves records by id list.
	 * @param onlyCoreData <code>true</code> to load only the core data, without property level security applied
	 */
	public List<TrackerItemDto> findById(UserDto user, Collection<?> itemIds, boolean onlyCoreData) {
		if (onlyCoreData) {
			// The core-data path loads only permission references and skips property level
			// security.
			return trackerItemDao.findById(user, itemIds, false, false, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
		} else {
			return findById(user, itemIds);
		}
	}

	/**
	 * Retrieves all items which belongs to the specified trackers.
	 * @param trackerIds if null then the trackers found for the user are used.
	 */
	public List<TrackerItemDto> findByTracker(UserDto user, Collection<?> trackerIds, Set<TrackerItemDto.Flag> flags) {
		// A null tracker list means every tracker the user can find in any project. Property level
		// security is not applied to these results.
		if (trackerIds == null) {
			trackerIds = trackerManager.findTrackerIdsByUserAndProject(user, null);
		}

		List<TrackerItemDto> result = trackerItemDao.findByTrackers(user, trackerIds, flags);
		return result;
	}

	/**
	 * Retrieves the issues related to the specified item, or an empty list if the item does not exist.
	 */
	public List<TrackerItemDto> findRelatedIssues(UserDto user, Integer itemId) {
		List<TrackerItemDto> result = Collections.emptyList();
		TrackerItemDto item = trackerItemDao.findById(user, itemId);

		// The item is looked up first so that an unknown id gives an empty list without running
		// the related-issues query.
		if (item != null) {
			result = trackerItemDao.findRelatedIssues(user, itemId, null);
			result = applyPropertyLevelSecurity(user, result);
		}

		return result;
	}

	/**
	 * Retrieves the items inside the trackers specified by <code>trackerIds</code>.
	 *
	 * @param user the user
	 * @param trackerIds the tracker ids in which we search
	 * @param orFilters the OR filter expressions
	 * @param andFilters the AND filter expressions
	 * @param changedSince only items created or modified since this date, <code>null</code> for no date restriction
	 * @param page the page number, 0-based
	 * @param pageSize the page size
	 * @return the list of the found items, can not be null
	 */
	public PaginatedDtoList<TrackerItemDto> findByFilters(UserDto user, Collection<Integer> trackerIds, Map<Integer, Collection<String>> orFilters, Map<Integer, Collection<String>> andFilters, Date changedSince, int page, int pageSize) {
		// The default result is an empty page. Page numbers here start at 0, but the list holds
		// them starting at 1, so a page of 0 is stored as 1.
		PaginatedDtoList<TrackerItemDto>  result = new PaginatedDtoList<TrackerItemDto>(page + 1, pageSize, Collections.<TrackerItemDto> emptyList(), 0);
		List<TrackerDto> trackers = trackerManager.findById(user, trackerIds);

		// If none of the given tracker ids resolve to trackers, no query runs.
		if (trackers != null && !trackers.isEmpty()) {
			Criteria criteria = new Criteria();

			if (changedSince != null) {
				String value = TrackerLayoutLabelDto.getGMTDateTimeFormat().format(changedSince);
				List<Criterion> createdOrModifiedAfter = new ArrayList<Criterion>(2);
				// 4: created at, 74: modified at
				createdOrModifiedAfter.add(new TrackerItemFieldCriterion(new TrackerLayoutLabelDto(4), ">=", value));
				createdOrModifiedAfter.add(new TrackerItemFieldCriterion(new TrackerLayoutLabelDto(74), ">=", value));
				// A filter on the created or modified date goes in as one OR group, so items match
				// when either date is on or after the cutoff. The date is written in GMT so that
				// it compares the same way whatever the server's zone is.
				criteria.addDisjunction(createdOrModifiedAfter);
			}

			if ((orFilters != null && orFilters.size() > 0) || (andFilters != null && andFilters.size() > 0)) {
				Map<ProjectDto, Map<String, RoleDto>> projectRoles = new HashMap<ProjectDto, Map<String, RoleDto>>(2);
				TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
				// The OR filters make one disjunction. The AND filters get added one by one, each
				// with setAnd(true). The same projectRoles map goes to both calls, so a project's
				// roles are loaded no more than once per search.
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

	protected List<Criterion> createCriteriaList(UserDto user, Map<Integer, Collection<String>> filters, List<TrackerDto> trackers, Map<ProjectDto, Map<String, RoleDto>> projectRoles, TrackerItemFieldHandler resolver) {
		List<Criterion> criteria = Collections.emptyList();

		if (filters != null && filters.size() > 0) {
			criteria = new ArrayList<Criterion>(filters.size());

			for (Map.Entry<Integer, Collection<String>> filter : filters.entrySet()) {
				// Entries with a null field id are skipped without any effect.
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

						if (field.isUserReferenceField() || field.isChoiceField()) {
							for (String value : filter.getValue()) {
								value = StringUtils.trimToNull(value);

								if (field.isUserReferenceField()) {
									if (value != null) {
										UserDto member = Acl.findUser(value);

										if (member != null) {
											criterion.addLabelReferenceValue(field, EntityCache.USER_TYPE, member.getId());
										} else if (!field.isForeignKey()) {// search in project roles
											Map<String, RoleDto> roles = projectRoles.get(tracker.getProject());

											if (roles == null) {
												roles = NamedDto.createLookupMap(roleDao.findByProjectId(tracker.getProject().getId()));
												projectRoles.put(tracker.getProject(), roles);
											}

											RoleDto role = roles.get(value);

											if (role != null) {
												criterion.addLabelReferenceValue(field, EntityCache.ROLE_TYPE, role.getId());
											}
										}
									} else {
										// A blank or null value adds an empty user reference,
										// which matches an unset field. The choice branch below
										// does the same thing with a null merged value.
										criterion.addLabelReferenceValue(field, null, null);
									}
								} else if (field.isChoiceField()) {
									if (TrackerItemFieldHandler.fieldIsReference(field)) {
										criterion.addLabelReferenceValues(field, value, null);
									} else if (value != null) {
										// Option names are looked up in lower case, so any
										// matching done here does not depend on case. Reference
										// choice fields skip this lookup and take the raw value,
										// even when it is null.
										TrackerChoiceOptionDto option = resolver.getFieldChoiceOption(tracker, field.getId(), value.toLowerCase());

										if (option != null) {
											criterion.addMergedChoiceValue(tracker.getId(), field.getId(), option.getId().toString());
										}
									} else {
										criterion.addMergedChoiceValue(tracker.getId(), field.getId(), null);
									}
								}
							}
						} else if (filter.getValue() != null && filter.getValue().size() > 0) { // use operators
							List<String> args = new ArrayList<String>(filter.getValue());
							// A known operator or alias in the first value is used and then
							// dropped from the arguments. Anything else counts as a plain value,
							// and the operator is IN. For example, [">=", "5"] gives ">= 5", but
							// ["5", "7"] gives "IN 5,7".
							String op = StringUtils.trimToNull(args.get(0));

							if (op == null || !(ArrayUtils.contains(TrackerItemFieldCriterion.OPERATORS, op) || ArrayUtils.contains(TrackerItemFieldCriterion.ALIASES, op))) {
								op = "IN";
							} else  {
								args = args.subList(1, args.size());
							}

							if (args.size() > 0) {
								String value = args.get(0);

								// Only IN and NOT IN take the values joined with commas. Any other
								// operator uses only the first argument and ignores the rest.
								if (args.size() > 1 && ("IN".equalsIgnoreCase(op) || "NOT IN".equalsIgnoreCase(op))) {
									value = StringUtils.join(args, ',');
								}

								criteria.add(new TrackerItemFieldCriterion(field, op, value));
							}

							// A field that is not a user reference or a choice gets one operator
							// criterion for the first tracker that has it, and no more trackers
							// are checked. Only user and choice filters gather values across all
							// the given trackers.
							break;
						}
					}

					// The criterion is added only if at least one tracker gave it a value. A
					// filter key that no tracker layout knows adds nothing, so it does not
					// restrict the search.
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
		return applyPropertyLevelSecurity(user, result);
	}

	/**
	 * Gets the list of track items by the specified user, user role and time filter.
	 *
	 * @param user the user object
	 * @param fields the ids of the fields to retrieve
	 * @param subject the subject user
	 * @param onlyDirectUserItems <code>true</code> means ignore the project level role assignment, group roles
	 * @param projects the projects to search in
	 * @param trackers the trackers to search in
	 * @param cmdb restricts to Configuration Item trackers
	 * @param flags optional flags to consider
	 * @param criteria the criteria to consider, can be null
	 * @param timeFilter the time filter
	 * @return the list of the found items
	 */
	public List<TrackerItemDto> findByOwner(UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems, Collection<?> projects, Collection<?> trackers, Boolean cmdb, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter) {
		List<TrackerItemDto> result = trackerItemDao.findByUser(user, fields, subject, onlyDirectUserItems, projects, trackers, cmdb, flags, criteria, timeFilter);
		return result;
	}

	/**
	 * Retrieves items according to the contents of the given page.
	 * The items will be filtered based on the allowed projects and the given criteria.
	 *
	 * @param user the user object
	 * @param fields the ids of the fields to retrieve
	 * @param subject the subject user
	 * @param onlyDirectUserItems <code>true</code> means ignore the project level role assignment, group roles
	 * @param projects the allowed projects; when <code>user</code> has an id, the trackers of these projects and
	 * the view restrictions are searched instead
	 * @param cmdb restricts to Configuration Item trackers
	 * @param flags optional flags to consider
	 * @param criteria the criteria to consider, can be null
	 * @param timeFilter the time filter
	 * @param page page containing sorting and paging information
	 * @return page with retrieved items, or the given page if no trackers were found
	 */
	public PaginatedDtoList<TrackerItemDto> findByOwner(UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems, Collection<ProjectDto> projects, Boolean cmdb, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter, PaginatedDtoList<TrackerItemDto> page) {
		List<Integer> trackerIds = null;
		List<Integer> restricted = null;

		// Only a user with an id gets the tracker-id search and view restrictions. Otherwise the
		// projects and cmdb are handed to the DAO as they are.
		if (user != null && user.getId() != null) {
			trackerIds = PersistenceUtils.grabIds(trackerManager.findByProjects(user, projects, cmdb));
			restricted = trackerManager.getViewRestrictions(user, subject, trackerIds);

			// With no accessible trackers the query would give nothing, so the page passed in is
			// returned untouched.
			if (trackerIds.isEmpty()) {
				return page; // prune the rest of query
			}
		}

		// Projects and cmdb are already reflected in trackerIds when these are present, so they
		// are passed as null to avoid filtering twice.
		return trackerItemDao.findByUser(user, fields, subject, onlyDirectUserItems, (trackerIds == null ? projects : null), trackerIds, (trackerIds == null ? cmdb : null), flags, criteria, timeFilter, restricted, page);
	}

	public TrackerItemFieldComparator getOrderBy(TrackerLayoutDto layout, PaginatedDtoList<?> page) {
		return getOrderBy((layout != null ? layout.getFields() : Collections.<TrackerLayoutLabelDto> emptyList()), page);
	}

	public TrackerItemFieldComparator getOrderBy(Collection<? extends TrackerLayoutLabelDto> fields, PaginatedDtoList<?> page) {
		TrackerItemFieldComparator orderBy = null;

		if (page != null && StringUtils.isNotBlank(page.getSortCriterion())) {
			String sortProperty = page.getSortCriterion();

			// Sort criteria may arrive as "sortXxx". For example, "sortName" becomes "name" before
			// it is turned into a label id.
			if (sortProperty.startsWith("sort")) {
				sortProperty = StringUtils.uncapitalize(sortProperty.substring("sort".length()));
			}

			Integer sortFieldId = trackerItemPropertyLabelIdTranslator.getLabelId(sortProperty);

			if (sortFieldId != null && fields != null) {
				for (TrackerLayoutLabelDto field: fields) {
					if (sortFieldId.equals(field.getId())) {
						// Any direction other than DESCENDING, null included, sorts ascending. A
						// sort property that names no field in the layout gives a null comparator.
						boolean desc = SortOrderEnum.DESCENDING.equals(page.getSortDirection());
						orderBy = new TrackerItemFieldComparator(field, !desc);
						break;
					}
				}
			}
		}

		return orderBy;
	}

	public Criteria getSQLOrderBy(TrackerItemFieldComparator orderBy, Criteria criteria) {
		// force complete ORDER BY using JAVA, if the criteria contains at least one field which uses JAVA ORDER BY
		for (TrackerItemFieldComparator sorter = orderBy; sorter != null; sorter = sorter.getNext()) {
			TrackerLayoutLabelDto field = sorter.getField();

			if ((field instanceof MultiTrackerFieldDto && (field.isUserDefined() || field.isReferenceFieldConfigurationAllowed())) || !TrackerItemRestrictions.canSortInDatabase(field)) {
				return criteria;
			}
		}

		for (TrackerItemFieldComparator sorter = orderBy; sorter != null; sorter = sorter.getNext()) {
			String column = TrackerItemRestrictions.getSqlOrderByName(sorter.getField());

			if (column != null) {
				// Criteria is created only when there is a column to order by. If no column exists
				// and criteria came in as null, null is returned.
				if (criteria == null) {
					criteria = new Criteria();
				}

				criteria.addOrder(new Order(column, sorter.isAscending()));
			}
		}

		return criteria;
	}
}
