package com.oblavel.codebeamer.persistence.dao.impl;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.oblavel.codebeamer.controller.TrackerItemFlagsOption;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemDeadlines;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Nullable;
import org.apache.commons.lang.StringUtils;

/**
 * DAO for tracker items and their revisions. The referring-item lookups below read either live
 * data or a baseline snapshot.
 */
public class TrackerItemDaoImpl extends AbstractVersionedReferableDaoImpl<TrackerItemDto, TrackerItemRevisionDto> implements TrackerItemDao {
	private TrackerLayoutDao trackerLayoutDao;

	/**
	 * A non-null targetTrackerId takes precedence, and targetIds are then ignored.
	 */
	private List<TrackerItemDto> findReferringItems(Integer targetTrackerId, Map<Integer, List<Integer>> refFieldsInTrackers, int timeFilter, Boolean allColumns, List<Integer> targetIds, List<Integer> typeIds, Map<String, Object> params) {
		if (targetTrackerId != null) {
			params.put("targetTrackerId", targetTrackerId);
		} else {
			params.put("taskIdInClause", getInClause("TGT.id", targetIds));
		}
		params.put("typeIdInClause", getInClause("TRACKER.desc_id", typeIds));

		if (refFieldsInTrackers != null) {
			params.put("refFieldIds", refFieldsInTrackers.keySet());

			// The per tracker field map is only passed on if at least one entry is usable
			for (Map.Entry<Integer, List<Integer>> refField : refFieldsInTrackers.entrySet()) {
				if (refField.getKey() != null && refField.getValue() != null && refField.getValue().size() > 0) {
					params.put("refFieldsInTrackers", refFieldsInTrackers);
					break;
				}
			}
		}

		// With timeFilter < 0 the reference-columns statement is the default. allColumns true
		// restores the full statement there, allColumns false forces reference columns for any
		// timeFilter, and null keeps the default.
		String sqlId = timeFilter < 0 ? "findReferringIssuesReferenceColumns" : "findReferringIssues";

		if (allColumns != null && allColumns && (timeFilter < 0)) {
			sqlId = "findReferringIssues";
		}
		if (allColumns != null && !allColumns) {
			sqlId = "findReferringIssuesReferenceColumns";
		}

		return findList(sqlId, params);
	}


	/**
	 * Groups already loaded referring items by target id. Every requested target gets an entry,
	 * which is empty when nothing refers to it. With no target ids the immutable empty map is
	 * returned.
	 */
	protected Map<Integer, List<TrackerItemDto>> fetchReferringIssues(final UserDto user, List<Integer> targetIds, List<TrackerItemDto> referringIssues, boolean allColumns, List<Integer> loadRefFields) {
		Map<Integer, List<TrackerItemDto>> result = Collections.emptyMap();
		if (targetIds != null && targetIds.size() > 0) {
			result = new HashMap<Integer, List<TrackerItemDto>>(targetIds.size());
			for (Integer targetId : targetIds) {
				result.put(targetId, Collections.<TrackerItemDto>emptyList());
			}

			if (referringIssues != null && referringIssues.size() > 0) {
				// All references are resolved only when all columns are requested and no explicit
				// field list is given.
				TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlSession(), user, allColumns, allColumns && loadRefFields == null ? TrackerItemRowHandler.RESOLVE_ALL_REFERENCES : loadRefFields) {
					@Override
					public void postProcess(TrackerItemDto item) {
						List<? extends IdentifiableDto> referers = item.getReferers();
						// The raw referers are held aside while the base post-processing runs,
						// then reattached or converted.
						item.setReferers(null);
						super.postProcess(item);

						if (referers != null && referers.size() > 0) {
							// With a single target the referers become the referring fields of the
							// item's layout. Field ids not found in the layout are dropped, so an
							// item can end up with an empty list.
							if (targetIds.size() == 1) {
								TrackerLayoutDto layout = getFieldHandler().getBasicLayout(item.getTracker().getId());
								List<TrackerLayoutLabelDto> refFields = new ArrayList<TrackerLayoutLabelDto>(referers.size());

								for (IdentifiableDto referer : referers) {
									if (referer instanceof IdentifiableFieldValueDto) {
										TrackerLayoutLabelDto field = layout.getField(((IdentifiableFieldValueDto) referer).getFieldId());
										if (field != null) {
											refFields.add(field);
										}
									}
								}

								item.setReferers(refFields);
							} else {
								// With several targets the raw referers are kept, because their
								// ids are needed below to split the item per target.
								item.setReferers(referers);
							}
						}
					}
				};

				try {
					referringIssues = rowHandler.addItems(referringIssues).getRows();
				} finally {
					rowHandler.close();
				}
			}

			if (referringIssues != null && referringIssues.size() > 0) {
				if (targetIds.size() > 1) {
					TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
					for (TrackerItemDto item : referringIssues) {
						List<? extends IdentifiableDto> referers = item.getReferers();
						if (referers != null && referers.size() > 0) {
							TrackerLayoutDto layout = fieldHandler.getBasicLayout(item.getTracker().getId());
							Map<Integer, List<TrackerLayoutLabelDto>> refFieldsPerTarget = new HashMap<Integer, List<TrackerLayoutLabelDto>>();

							for (IdentifiableDto referer : referers) {
								if (referer instanceof IdentifiableFieldValueDto) {
									TrackerLayoutLabelDto field = layout.getField(((IdentifiableFieldValueDto) referer).getFieldId());
									if (field != null) {
										// The referer id is the referenced target's id, so fields
										// are grouped per target.
										List<TrackerLayoutLabelDto> refFields = refFieldsPerTarget.get(referer.getId());
										if (refFields == null) {
											refFieldsPerTarget.put(referer.getId(), refFields = new ArrayList<TrackerLayoutLabelDto>());
										}
										refFields.add(field);
									}
								}
							}

							for (Map.Entry<Integer, List<TrackerLayoutLabelDto>> targetRef : refFieldsPerTarget.entrySet()) {
								List<TrackerItemDto> referersPerTarget = result.get(targetRef.getKey());
								// The prefilled entries are immutable empty lists, so they are
								// swapped for a growable list on the first add.
								if (referersPerTarget == null || referersPerTarget.isEmpty()) {
									result.put(targetRef.getKey(), referersPerTarget = new ArrayList<TrackerItemDto>(referringIssues.size()));
								}

								// Each target gets its own clone carrying only the fields that
								// refer to that target.
								TrackerItemDto referer = item.clone();
								referer.setReferers(targetRef.getValue());
								referersPerTarget.add(referer);
							}
						}
					}
				} else {
					for (Iterator<TrackerItemDto> it = referringIssues.iterator(); it.hasNext(); ) {
						TrackerItemDto item = it.next();
						// Items left without referring fields, for example because no field was
						// found in the layout, are dropped.
						if (item.getReferers() == null || item.getReferers().isEmpty()) {
							it.remove();
						}
					}

					result.put(targetIds.get(0), referringIssues);
				}
			}
		}
		return result;
	}



	@Override
	public List<TrackerItemDto> getReferringIssues(UserDto user, TrackerItemDto item, TrackerItemReferenceFilterDto which) {
		List<TrackerItemDto> result = Collections.emptyList();
		// Needs a tracker and either a field id, or a relation name together with the item id.
		// Otherwise the immutable empty list is returned.
		if (item != null && item.getTracker() != null && which != null && (which.getId() != null || (which.getName() != null && item.getId() != null))) {
			Integer refFieldId = which.getId();

			Set<Integer> typeIds = which.getTypeIds();
			TrackerItemFlagsOption flagsOption = which.getFlags() != null ? TrackerItemFlagsOption.FLAGS_BY_ID.get(which.getFlags()) : null;
			int timeFilter = which.getFilter() != null ? which.getFilter().intValue() : 0;

			if (refFieldId != null) {
				TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
				TrackerLayoutDto layout = resolver.getItemLayout(item);
				TrackerLayoutLabelDto field = layout.getField(refFieldId);

				// Field access is checked only when the resolver has a user.
				if (field != null && (resolver.getUser() == null || resolver.hasAccess(item, layout, field, 1))) {
					Object value = field.getValue(item);
					// A single-valued reference field is treated as a one-element list.
					if (value instanceof TrackerItemDto) {
						value = Collections.singletonList(value);
					}

					if (value instanceof Collection<?>) {
						final Collection<?> objects = (Collection<?>) value;
						if (objects.size() > 0) {
							// Deadlines are evaluated only for a positive time filter.
							TrackerItemDeadlines deadlines = timeFilter > 0 ? new TrackerItemDeadlines(resolver.getUser(), null) : null;
							for (Object object : objects) {
								if (object instanceof TrackerItemDto) {
									TrackerItemDto check = (TrackerItemDto) object;

									// A null typeIds excludes repository-type trackers. Otherwise
									// only the listed tracker types pass.
									if ((flagsOption == null || flagsOption.apply(check)) &&
										(typeIds == null ? !TrackerTypeDto.isRepositoryType(check.getTracker().getType()) : typeIds.contains(check.getTracker().getType().getId())) &&
										(deadlines == null || deadlines.check(check, timeFilter))) {
										// The list is allocated lazily, so a call with no matches
										// still returns the shared empty list.
										if (result.isEmpty()) {
											result = new ArrayList<TrackerItemDto>(objects.size());
										}
										result.add(check);
									}
								}
							}
						}
					}
				}
			} else if (StringUtils.equals(which.getName(), "Parent")) {
				// Excluded flags go into the sub-item query, and included flags are applied
				// afterwards in memory.
				result = findSubItems(user, item, flagsOption != null ? flagsOption.getExcludes() : null);
				if (flagsOption != null && flagsOption.getIncludes() != null && flagsOption.getIncludes().size() > 0 && result != null && result.size() > 0) {
					for (Iterator<TrackerItemDto> it = result.iterator(); it.hasNext(); ) {
						if (!flagsOption.apply(it.next())) {
							it.remove();
						}
					}
				}
			} else {
				// Any other name resolves the referencing fields of the item's tracker. Excluded
				// flags and a criterion for the included flags are passed to the query.
				Map<Integer, List<Integer>> refFieldsInTrackers = (Map) trackerLayoutDao.findReferencingFields(item.getTracker().getId()).get(which.getName());

				Criteria criteria = null;

				Set<TrackerItemDto.Flag> flags = null;

				if (flagsOption != null) {
					flags = flagsOption.getExcludes();
					if (flagsOption.getIncludes() != null && flagsOption.getIncludes().size() > 0) {
						criteria = new Criteria();
						criteria.add(TrackerItemRestrictions.getFlagsCriterion(flagsOption.getIncludes(), true, flagsOption.isAll()));
					}
				}

				result = getReferringIssues(user, item.getId(), refFieldsInTrackers, typeIds, flags, criteria, timeFilter);
			}
		}

		return result;
	}
	/**
	 * Returns referring items as they were in the target's baseline. A null refFieldsInTrackers or
	 * types means no restriction. An empty one means nothing can match, so an empty list is
	 * returned.
	 */
	@Override
	public List<TrackerItemRevisionDto> getReferringIssues(UserDto user, TrackerItemRevisionDto target, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, TrackerItemFlagsOption flags, int timeFilter) {
		List<TrackerItemRevisionDto> result = Collections.emptyList();

		Set<Integer> typeIds = PersistenceUtils.grabIdSet(types);
		Baseline baseline = null;
		if (target != null && target.getId() != null && (baseline = target.getBaseline()) != null && (refFieldsInTrackers == null || refFieldsInTrackers.size() > 0) && (typeIds == null || typeIds.size() > 0)) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("tagId", baseline.getId());
			params.put("taskId", target.getId());

			if (refFieldsInTrackers != null) {
				params.put("fieldIds", refFieldsInTrackers.keySet());
				// The parent pseudo-field also has to cover child items, so checkChild is set for
				// it.
				if (refFieldsInTrackers.containsKey(TrackerItemFieldHandler.PARENT_LABEL_ID)) {
					params.put("checkChild", Boolean.TRUE);
				}
			} else {
				// Without a field restriction, only reference fields and child links are searched.
				params.put("onlyRefFields", Boolean.TRUE);
				params.put("checkChild", Boolean.TRUE);
			}

			List<IdentifiableFieldValueDto> references = findList("findBaselineReferences", params);
			if (references != null && references.size() > 0) {
				// The query returns one row per referrer and field. Rows are folded into one
				// revision per referrer, in first-seen order, and each referrer's field ids are
				// kept sorted.
				Map<Integer, Set<Integer>> refFieldsPerReferrer = new HashMap<Integer, Set<Integer>>(references.size());
				result = new ArrayList<TrackerItemRevisionDto>(references.size());

				// Preload the baseline revisions of all referring items
				baseline.getItemRevisions(PersistenceUtils.grabIds(Collections2.transform(references, new Function<IdentifiableFieldValueDto, Integer>() {
					@Nullable
					@Override
					public Integer apply(@Nullable IdentifiableFieldValueDto identifiableFieldValueDto) {
						return identifiableFieldValueDto.getIntValue();
					}
				})));

				Integer referrerId;
				Set<Integer> refFields;
				for (IdentifiableFieldValueDto reference : references) {
					referrerId = reference.getIntValue();
					refFields = refFieldsPerReferrer.get(referrerId);
					if (refFields == null) {
						refFieldsPerReferrer.put(referrerId, refFields = new TreeSet<Integer>());
						result.add(new TrackerItemRevisionDto(referrerId, baseline.getItemRevision(referrerId), baseline));
					}

					refFields.add(reference.getFieldId());
				}

				if ((result = findRevisions(user, result)) != null && result.size() > 0) {
					// Deadlines are measured against the baseline's creation time.
					TrackerItemDeadlines deadlines = timeFilter > 0 ? new TrackerItemDeadlines(user, baseline.getCreatedAt()) : null;
					TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
					TrackerItemDto item;
					for (Iterator<TrackerItemRevisionDto> it = result.iterator(); it.hasNext(); ) {
						TrackerItemRevisionDto rev = it.next();
						// Read-only DTOs are cloned because setReferrers below writes into the
						// item.
						if (rev != null && rev.getDto() != null && rev.getDto() instanceof ReadOnlyDto) {
							rev.setDto(rev.getDto().clone());
						}

						// An item is removed if any check fails. Because of short-circuit
						// evaluation, setReferrers runs only when refFieldsInTrackers is non-null
						// and the earlier checks have passed.
						if (!(rev != null && (item = rev.getDto()) != null && item.getTracker() != null && item.getTracker().getType() != null
								&& (flags == null || flags.apply(item))
								&& (typeIds == null ? !TrackerTypeDto.isRepositoryType(item.getTracker().getType()) : typeIds.contains(item.getTracker().getType().getId()))
								&& (deadlines == null || deadlines.check(item, timeFilter))
								&& (refFieldsInTrackers == null || TrackerItemStatisticsDaoImpl.checkRefField(setReferrers(item, target.getId(), refFieldsPerReferrer.get(item.getId())), refFieldsInTrackers))
								&& checkRefFields(resolver, item, refFieldsPerReferrer.get(item.getId())))) {
							it.remove();
						}
					}
				}
			}
		}

		return result;
	}

	@Override
	public PaginatedDtoList<TrackerItemRevisionDto> getReferringIssuesPage(UserDto user, TrackerItemRevisionDto target, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, TrackerItemFlagsOption flags, int timeFilter, boolean allColumns, PaginatedDtoList<?> page) {
		Set<Integer> typeIds = PersistenceUtils.grabIdSet(types);
		// Without a page, page 1 with 25 items per page is used. The empty result already carries
		// the requested sort.
		PaginatedDtoList<TrackerItemRevisionDto> result = new PaginatedDtoList<TrackerItemRevisionDto>(page != null ? page.getPageNumber() : 1, page != null ? page.getObjectsPerPage() : 25, Collections.<TrackerItemRevisionDto>emptyList(), 0);
		if (page != null) {
			result.setSortCriterion(page.getSortCriterion());
			result.setSortDirection(page.getSortDirection());
		}

		if (target != null && target.getId() != null && target.getDto() != null && target.getDto().getTracker() != null && target.getDto().getTracker().getId() != null && (refFieldsInTrackers == null || refFieldsInTrackers.size() > 0) && (typeIds == null || typeIds.size() > 0)) {
			// A baseline target has no paging query. All referrers are loaded, sorted in memory by
			// the page's order on the target tracker's basic layout, and then sliced.
			if (target.getBaseline() != null) {
				List<TrackerItemRevisionDto> items = getReferringIssues(user, target, refFieldsInTrackers, types, flags, timeFilter);
				if (items.size() > 1) {
					TrackerItemFieldComparator orderBy = getOrderBy(page, trackerLayoutDao.getBasicLayout(target.getDto().getTracker().getId()));
					TrackerItemFieldComparator.sortReferences(items, orderBy);
				}
				result = PaginatedDtoList.getPage(items, result);
			} else {
				// For live data, included flags become a criterion and excluded flags go to the
				// query. The found items are then wrapped as revisions.
				Criteria criteria = null;
				if (flags != null) {
					if (flags.getIncludes() != null) {
						criteria = new Criteria();
						criteria.add(TrackerItemRestrictions.getFlagsCriterion(flags.getIncludes(), true, flags.isAll()));
					}
				}

				PaginatedDtoList<TrackerItemDto> found = getReferringIssuesPage(user, target.getDto(), refFieldsInTrackers, types, flags != null ? flags.getExcludes() : null, criteria, timeFilter, allColumns, page);

				if (found != null) {
					result.setFullListSize(found.getFullListSize());
					result.setList(TrackerItemRevisionDto.wrap(found.getList()));
				}
			}
		}

		return result;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<Integer, List<TrackerItemRevisionDto>> getReferringIssues(UserDto user, Baseline baseline, Collection<?> targets, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, TrackerItemFlagsOption flags, int timeFilter) {
		Map<Integer, List<TrackerItemRevisionDto>> result = Collections.emptyMap();
		Set<Integer> taskIds = PersistenceUtils.grabIdSet(targets);
		Set<Integer> typeIds = PersistenceUtils.grabIdSet(types);

		if (baseline != null && taskIds != null && taskIds.size() > 0 && (refFieldsInTrackers == null || refFieldsInTrackers.size() > 0) && (typeIds == null || typeIds.size() > 0)) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("tagId", baseline.getId());
			params.put("taskIds", taskIds);

			if (refFieldsInTrackers != null) {
				params.put("fieldIds", refFieldsInTrackers.keySet());
				if (refFieldsInTrackers.containsKey(TrackerItemFieldHandler.PARENT_LABEL_ID)) {
					params.put("checkChild", Boolean.TRUE);
				}
			} else {
				params.put("onlyRefFields", Boolean.TRUE);
				params.put("checkChild", Boolean.TRUE);
			}

			List<IdentifiableFieldValueDto> references = findList("findBaselineReferences", params);
			if (references != null && references.size() > 0) {
				Set<Integer> refFields;
				// referrer id -> target id -> referencing field ids
				Map<Integer, Map<Integer, Set<Integer>>> referrerTargetRefFields = new TreeMap<Integer, Map<Integer, Set<Integer>>>();

				for (IdentifiableFieldValueDto reference : references) {
					Integer referrerId = reference.getIntValue();
					refFields = null;
					Map<Integer, Set<Integer>> targetRefFields = referrerTargetRefFields.get(referrerId);
					if (targetRefFields == null) {
						referrerTargetRefFields.put(referrerId, targetRefFields = new TreeMap<Integer, Set<Integer>>());
					} else {
						refFields = targetRefFields.get(reference.getId());
					}

					if (refFields == null) {
						targetRefFields.put(reference.getId(), refFields = new TreeSet<Integer>());
					}

					refFields.add(reference.getFieldId());
				}

				List<TrackerItemRevisionDto> referrers = new ArrayList<TrackerItemRevisionDto>(referrerTargetRefFields.size());
				// Loads all referrer revisions in one call before the per-referrer DTOs are built.
				baseline.getItemRevisions(referrerTargetRefFields.keySet());
				// Referrers are visited in ascending id order, because the map is a TreeMap.
				for (Integer referrerId : referrerTargetRefFields.keySet()) {
					referrers.add(new TrackerItemRevisionDto(referrerId, baseline.getId(), baseline));
				}

				if ((referrers = findRevisions(user, referrers)) != null && referrers.size() > 0) {
					TrackerItemDeadlines deadlines = timeFilter > 0 ? new TrackerItemDeadlines(user, baseline.getCreatedAt()) : null;
					TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
					result = new HashMap<Integer, List<TrackerItemRevisionDto>>(taskIds.size());
					TrackerItemDto item;

					for (TrackerItemRevisionDto rev : referrers) {
						if (rev != null && (item = rev.getDto()) != null && item.getTracker() != null && item.getTracker().getType() != null) {
							Map<Integer, Set<Integer>> targetRefFields = referrerTargetRefFields.get(rev.getId());

							if (targetRefFields != null && targetRefFields.size() > 0) {
								for (Map.Entry<Integer, Set<Integer>> target : targetRefFields.entrySet()) {

									// A read-only item is copied once per referrer so that
									// setReferrers can write into it. Later targets reuse the
									// copy.
									if (item instanceof ReadOnlyTrackerItemDto) {
										item = new TrackerItemDto(item);
									}

									// Referrers are set per target before filtering, so the
									// ref-field checks see only this target's fields.
									setReferrers(item, target.getKey(), target.getValue());
									if (!((flags == null || flags.apply(item)) &&
										  (typeIds == null ? !TrackerTypeDto.isRepositoryType(item.getTracker().getType()) : typeIds.contains(item.getTracker().getType().getId())) &&
										  (deadlines == null || deadlines.check(item, timeFilter)) &&
										  (refFieldsInTrackers == null || TrackerItemStatisticsDaoImpl.checkRefField(item, refFieldsInTrackers)) &&
										  checkRefFields(resolver, item, target.getValue()))) {
										continue;
									}

									List<TrackerItemRevisionDto> targetRefs = result.get(target.getKey());
									if (targetRefs == null) {
										result.put(target.getKey(), targetRefs = new ArrayList<TrackerItemRevisionDto>());
									}

									// When one referrer points at several targets, the shared item
									// is overwritten for the next target. Each entry therefore
									// gets a read-only snapshot holding its own target's
									// referrers.
									if (targetRefFields.size() > 1) {
										rev = new TrackerItemRevisionDto(new ReadOnlyTrackerItemDto(item), rev.getVersion(), baseline);
									}

									targetRefs.add(rev);
								}
							}

						}
					}
				}
			}
		}
		return result;
	}
}
