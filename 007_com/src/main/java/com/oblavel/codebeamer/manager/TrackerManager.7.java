package com.oblavel.codebeamer.manager;
import com.oblavel.codebeamer.manager.util.TrackerPredicate;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.FilterPredicates;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.persistence.util.LocalString;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.struts.LabelValueBean;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import org.apache.commons.lang.StringUtils;

public class TrackerManager extends AbstractEntityManagerImpl
implements EntityPermissionManager<TrackerDto>, FilterHandler<TrackerDto>, ArtifactManager.Extension<TrackerDto> {
	public static enum SpecialTrackerFilter {Children, Invisible, Worklog, Testruns, Repositories, Branch};

	public static class TrackerComparator implements Comparator<TrackerDto> {
		private Collator collator;

		public TrackerComparator(Collator collator) {
			super();
			this.collator = collator;
		}

		@Override
		public int compare(TrackerDto t1, TrackerDto t2) {
			if (t1 == t2) {
				return 0;
			} else {
				if (t1 != null) {
					if (t2 != null) {
						int diff = collateStrings(t1.getProject() != null ? t1.getProject().getName() : null,
								t2.getProject() != null ? t2.getProject().getName() : null);
						if (diff == 0) {
							diff = collateStrings(t1.getPath(), t2.getPath());
						}
						return diff;
					}
				} else if (t2 != null) {
					return +1;
				}
			}

			// Reached only when t1 is non-null and t2 is null, so a non-null tracker sorts first.
			return -1;
		}

		protected int collateStrings(String s1, String s2) {
			// Null strings sort after non-null ones; two nulls are equal. Without a collator,
			// plain String.compareTo is used.
			return s1 != null ? s2 != null ? (collator != null ? collator.compare(s1, s2) : s1.compareTo(s2)) : -1 : (s2 != null ? +1 : 0);
		}
	}

	private TrackerDaoImpl trackerDao;
	private TrackerLayoutDaoImpl trackerLayoutDao;

	/**
	 * Returns a collection of possible reference types for the given {@link TrackerDto} instances. The keys
	 * in the resulting {@link Map} are {@link LabelValueBean} instances used to select one of the reference
	 * types. The value-parts of {@link LabelValueBean}s contain encoded information used by the calling
	 * Javascript code; - examples: "", "1089|", "upstream_revision_id|3053". The values in the resulting
	 * {@link Map} are sets of {@link TrackerDto} instances that satisfy the given reference type.
	 *
	 * @param user user to use when selecting linked trackers
	 * @param locale locale to use for building reference type descriptions
	 * @param trackers list of source {@link TrackerDto} instances whose references we are looking for
	 * @param outgoing if {@code true} and exactly one tracker is given, include its outgoing references
	 * @param incoming special tracker filters for incoming references, or {@code null} to skip incoming references
	 * @param itemsLabel description to use for tracker item references that use direct
	 *        tracker reference fields; e.g. {@code "tracker.type.Issue.plural"} resulting labels to describe
	 *        references like "Issues". If this parameter is {@code null}, no combined entries are added.
	 *
	 * @return a {@link Map} containing entries of a single or more {@link LabelValueBean}-s and their set
	 *         of referenced {@link TrackerDto} instances; or an empty {@link Map} if none were found
	 */
	public Map<LabelValueBean, Set<TrackerDto>> getReferenceTypes(final UserDto user,
			final Locale locale, final Collection<?> trackers, final boolean outgoing,
			final Set<SpecialTrackerFilter> incoming, final String itemsLabel) {
		// Stays an immutable empty map when no ids or no field labels are found, so callers must
		// not add to it.
		Map<LabelValueBean, Set<TrackerDto>> result = Collections.emptyMap();
		final List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
		if (trackerIds != null && trackerIds.size() > 0) {
			final Collator collator = Collator.getInstance(locale);
			final TrackerComparator comparator = new TrackerComparator(collator);
			final Map<String, String> fieldLabels = new HashMap<String, String>();
			final Set<TrackerTypeDto> trackerTypes = new HashSet<TrackerTypeDto>();

			// Resolve outgoing references for a single source tracker
			Map<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>> targetsPerFieldAndType = Collections.emptyMap();
			// Outgoing references are only resolved for a single source tracker; with several
			// trackers the flag is ignored.
			if (outgoing && trackerIds.size() == 1) {
				targetsPerFieldAndType = getOutgoingReferenceFields(user, trackerIds.get(0));
				for (Map.Entry<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>> outref : targetsPerFieldAndType.entrySet()) {
					trackerTypes.addAll(outref.getValue().keySet());
					final TrackerLayoutLabelDto field = outref.getKey();
					// Field labels are keyed by the field label, so outgoing and incoming fields
					// with the same name share one localized label.
					fieldLabels.put(field.getLabel(), getText(locale, "tracker.field." + field.getLabel() + ".label", field.getLabel()));
				}
			}

			// Incoming references from referencing trackers
			Set<TrackerTypeDto> sourceTypes = Collections.emptySet();
			Map<String, Map<TrackerTypeDto, Set<TrackerDto>>> sourcesPerFldNameAndType = Collections.emptyMap();
			if (incoming != null) {
				final Map<String, List<TrackerDto>> referencingTrackers = findReferencingTrackers(user, trackerIds, incoming, false, null);
				if (referencingTrackers != null && referencingTrackers.size() > 0) {
					sourcesPerFldNameAndType = new HashMap<String, Map<TrackerTypeDto, Set<TrackerDto>>>(referencingTrackers.size());
					sourceTypes = new HashSet<TrackerTypeDto>();
					for (Map.Entry<String, List<TrackerDto>> refField : referencingTrackers.entrySet()) {
						final Map<TrackerTypeDto, Set<TrackerDto>> sourcesPerType = new HashMap<TrackerTypeDto, Set<TrackerDto>>(8);
						for (TrackerDto source : refField.getValue()) {
							Set<TrackerDto> sourceGroup = sourcesPerType.get(source.getType());
							if (sourceGroup == null) {
								sourceTypes.add(source.getType());
								trackerTypes.add(source.getType());
								// One set per tracker type is created the first time that type is
								// seen for this field; the same check also records the type in
								// sourceTypes and trackerTypes.
								sourcesPerType.put(source.getType(), sourceGroup = new HashSet<TrackerDto>(refField.getValue().size()));
							}
							sourceGroup.add(source);
						}
						fieldLabels.put(refField.getKey(), getText(locale, "tracker.field." + refField.getKey() + ".label", refField.getKey()));
						sourcesPerFldNameAndType.put(refField.getKey(), sourcesPerType);
					}
				}
			}

			// Construct the map of interest to return
			if (fieldLabels.size() > 0) {
				result = new LinkedHashMap<LabelValueBean, Set<TrackerDto>>(32);

				// Add the "Any" entry, if item references are enabled
				if (itemsLabel != null) {
					// LinkedHashMap keeps insertion order, so this "Any" entry comes first and the
					// order of the puts below is the order shown to the caller.
					result.put(new LabelValueBean(getText(locale, "tracker.filter.Any.label", "Any"), ""), Collections.EMPTY_SET);
				}

				// Order reference fields by their localized labels
				final List<String> orderedFields = new ArrayList<String>(fieldLabels.keySet());
				if (orderedFields.size() > 0) {
					Collections.sort(orderedFields, new Comparator<String>() {
						@Override
						public int compare(String fldName1, String fldName2) {
							// Sorts field names by their localized labels, not by the raw names.
							return collator.compare(fieldLabels.get(fldName1), fieldLabels.get(fldName2));
						}
					});
				}

				// Localized plural type names, sorted by the collator
				final TreeMap<String, TrackerTypeDto> localizedTypes = new TreeMap<String, TrackerTypeDto>(collator);
				for (TrackerTypeDto trackerType : trackerTypes) {
					localizedTypes.put(getText(locale, "tracker.type." + trackerType.getName() + ".plural", trackerType.getName() + "s"), trackerType);
				}

				if (targetsPerFieldAndType.size() > 0) {
					for (Map.Entry<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>> field : targetsPerFieldAndType.entrySet()) {
						boolean first = true;
						for (Map.Entry<String, TrackerTypeDto> localizedType : localizedTypes.entrySet()) {
							final TrackerTypeDto trackerType = localizedType.getValue();
							final Set<TrackerDto> targets = field.getValue().get(trackerType);
							if (targets != null) {
								String label = fieldLabels.get(field.getKey().getLabel());
								String value = field.getKey().getId() + "|";
								if (first) {
									first = false;
									// Add single reference type for the single source tracker
									if (itemsLabel != null && field.getValue().size() > 1) {
										result.put(new LabelValueBean(label, value), targets);
									}
								}
								// The tracker type id appended to the value restricts the reference to items of that type
								label = getText(locale, "issue.references.via.field.of.type", "{0} ({1})", label, localizedType.getKey());
								// Worked example: field id 1089 and type id 3 give the value
								// "1089|3".
								value = value + trackerType.getId();
								result.put(new LabelValueBean(label, value), getLocalizedTrackerSet(targets, locale, comparator));
							}
						}
					}
				}

				// Incoming references
				if (sourcesPerFldNameAndType.size() > 0) {
					if (itemsLabel != null) {
						// Same key as the earlier "Any" entry, so this put replaces its value and
						// keeps its first position.
						result.put(new LabelValueBean(getText(locale, "tracker.filter.Any.label", "Any"), ""), Collections.EMPTY_SET);
						// With more than one source type, add combined entries per field
						if (sourceTypes.size() > 1) {
							String issues = getText(locale, StringUtils.defaultIfEmpty(itemsLabel, "tracker.type.Issue.plural"), "Issues");
							result.put(new LabelValueBean(issues, "|"), Collections.EMPTY_SET);
							for (String fldName : orderedFields) {
								final Map<TrackerTypeDto, Set<TrackerDto>> sourceGroups = sourcesPerFldNameAndType.get(fldName);
								if (sourceGroups != null && sourceGroups.size() > 1) {
									final String label = getText(locale, "issue.references.from.type.with.field", "{0} with {1}", issues, fieldLabels.get(fldName));
									final String value = fldName + "|";
									final Set<TrackerDto> sources = new HashSet<TrackerDto>(32);
									for (Set<TrackerDto> sourceGroup : sourceGroups.values()) {
										sources.addAll(sourceGroup);
									}
									result.put(new LabelValueBean(label, value), getLocalizedTrackerSet(sources, locale, comparator));
								}
							}
						}
					}

					for (Map.Entry<String, TrackerTypeDto> localizedType : localizedTypes.entrySet()) {
						final TrackerTypeDto trackerType = localizedType.getValue();
						for (String fldName : orderedFields) {
							final Map<TrackerTypeDto, Set<TrackerDto>> sourceGroups = sourcesPerFldNameAndType.get(fldName);
							if (sourceGroups != null) {
								final Set<TrackerDto> sources = sourceGroups.get(trackerType);
								if (sources != null) {
									final TreeSet<TrackerDto> trackerSet = getLocalizedTrackerSet(sources, locale, comparator);
									final String label = getText(locale, "issue.references.from.type.with.field", "{0} for {1}", localizedType.getKey(), fieldLabels.get(fldName));
									// Example: field "upstream_revision_id" with type id 3053
									// gives "upstream_revision_id|3053".
									final String value = fldName + "|" + trackerType.getId();
									final String title = getText(locale, "issue.references.from.type.with.field.title",
											"Tracker <b>{0}</b> for field <b>{1}</b>", trackerSet.first().getName(), fldName);
									result.put(new LabelValueBean(label, value, title), trackerSet);
								}
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns a collection of possible reference types for the given {@link TrackerDto} instance. The keys
	 * in the resulting {@link Map} are {@link LabelValueBean} instances used to select one of the reference
	 * types. The value-parts of {@link LabelValueBean}s contain encoded information used by the calling
	 * Javascript code; - examples: "", "1089|", "upstream_revision_id|3053". The values in the resulting
	 * {@link Map} are sets of {@link TrackerDto} instances that satisfy the given reference type.
	 *
	 * @param user user to use when selecting linked trackers
	 * @param locale locale to use for building reference type descriptions
	 * @param trackerId id of the source {@link TrackerDto} instance whose references we are looking for
	 * @param outgoing if {@code true}, include outgoing references
	 * @param incoming special tracker filters for incoming references, or {@code null} to skip incoming references
	 * @param itemsLabel description to use for tracker item references that use direct
	 *        tracker reference fields; e.g. {@code "tracker.type.Issue.plural"} resulting labels to describe
	 *        references like "Issues". If this parameter is {@code null}, no combined entries are added.
	 *
	 * @return a {@link Map} containing entries of a single or more {@link LabelValueBean}-s and their set
	 *         of referenced {@link TrackerDto} instances; or an empty {@link Map} if none were found
	 */
	public Map<LabelValueBean, Set<TrackerDto>> getReferenceTypes(final UserDto user,
			final Locale locale, final Integer trackerId, final boolean outgoing,
			final Set<SpecialTrackerFilter> incoming, final String itemsLabel) {
		// A null id yields an empty map instead of a lookup.
		return trackerId != null ? getReferenceTypes(user, locale, Collections.singletonList(trackerId), outgoing, incoming, itemsLabel) : Collections.<LabelValueBean, Set<TrackerDto>>emptyMap();
	}

	/**
	 * Given that {@code field1} and {@code field2} are item reference fields, return the tracker reference
	 * types that exist among the trackers referenced by {@code field1} and trackers referenced by field
	 * {@code field2}.
	 *
	 * @param user user to use for evaluating field references
	 * @param locale locale to use for constructing localized names from i18n bundle resources
	 * @param field1 {@link TrackerLayoutLabelDto} item reference field to use as a source tracker reference
	 *        when looking for incoming references
	 * @param field2 {@link TrackerLayoutLabelDto} item reference field to use as a target tracker reference
	 *        when looking for incoming references
	 *
	 * @return a {@link Map} containing source trackers as keys to reference type names as {link
	 *         LabelValueBean}-s including values encoded for the Javascript calling code and target
	 *         {@link TrackerDto}-s found as a {@link Set} in the reference type name
	 */
	public Map<TrackerDto, Map<LabelValueBean, Set<TrackerDto>>> getReferencesBetweenTrackerItemReferenceFields(
			final UserDto user, final Locale locale, final TrackerLayoutLabelDto field1, final TrackerLayoutLabelDto field2) {
		Map<TrackerDto, Map<LabelValueBean, Set<TrackerDto>>> result = Collections.emptyMap();
		if (field1 != null && EntityCache.TRACKER_ITEM_TYPE.equals(field1.getReferenceType())
				&& field2 != null && EntityCache.TRACKER_ITEM_TYPE.equals(field2.getReferenceType()) && !IdentifiableDto.equals(field1, field2)) {
			final Collection<TrackerDto> trackers1 = evaluate(user, field1.getReferenceFilters(), null);
			if (trackers1 != null && trackers1.size() > 0) {
				final List<TrackerDto> trackers2 = evaluate(user, field2.getReferenceFilters(), null);
				if (trackers2 != null && trackers2.size() > 0) {
					result = new LinkedHashMap<TrackerDto, Map<LabelValueBean, Set<TrackerDto>>>(trackers1.size());
					for (TrackerDto tracker : trackers1) {
						// Called with itemsLabel null, so no "Any" or combined entries appear;
						// each reference set is narrowed below.
						final Map<LabelValueBean, Set<TrackerDto>> references = getReferenceTypes(user, locale, tracker.getId(), true, EnumSet.allOf(SpecialTrackerFilter.class), null);
						if (references != null && references.size() > 0) {
							for (final Iterator<Map.Entry<LabelValueBean, Set<TrackerDto>>> it = references.entrySet().iterator(); it.hasNext();) {
								final Map.Entry<LabelValueBean, Set<TrackerDto>> reference = it.next();
								// This narrows the returned sets in place, so each entry then
								// holds only trackers also referenced by field2.
								reference.getValue().retainAll(trackers2);
								if (reference.getValue().isEmpty()) {
									// Entries with no target left in field2 are dropped, and a
									// tracker with no remaining references is left out of the
									// result.
									it.remove();
								}
							}
							if (references.size() > 0) {
								result.put(tracker, references);
							}
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public Integer getEntityTypeId() {
		return EntityCache.TRACKER_TYPE;
	}

	@Override
	public List<TrackerDto> evaluate(final UserDto user, final ReferenceFilterDto filter, final LocalString pattern) {
		// A filter of another entity type yields an empty list rather than an error.
		return filter != null && getEntityTypeId().equals(filter.getTypeId()) ?
				evaluate(user, Collections.singletonList(filter), pattern) : Collections.<TrackerDto>emptyList();
	}

	@Override
	public List<TrackerDto> evaluate(final UserDto user, final Collection<? extends ReferenceFilterDto> filters, final LocalString pattern) {
		List<TrackerDto> result = Collections.emptyList();
		if (filters != null && filters.size() > 0) {
			final Set<Integer> trackerIds = new TreeSet<Integer>();
			for (ReferenceFilterDto filter : filters) {
				if (filter != null && (getEntityTypeId().equals(filter.getTypeId()) ||
						EntityCache.TRACKER_ITEM_TYPE.equals(filter.getTypeId()) && filter.getReference() != null && filter.getReference().getId() != null)) {
					// A filter with no reference or a project reference is a name/type query; a
					// tracker reference contributes its id directly.
					if (filter.getReference() == null || EntityCache.PROJECT_TYPE.equals(filter.getReference().getTypeId())) {
						final List<TrackerDto> found = findTrackers(user, filter.getReference() != null ? filter.getReference().getId() : null, filter.getName());
						if (found != null && found.size() > 0) {
							trackerIds.addAll(PersistenceUtils.grabIds(found));
						}
					} else if (EntityCache.TRACKER_TYPE.equals(filter.getReference().getTypeId()) && filter.getReference().getId() != null) {
						trackerIds.add(filter.getReference().getId());
					}
				}
			}
			// The TreeSet merges duplicate ids from several filters and keeps them in ascending id
			// order for the lookup.
			result = findById(user, trackerIds);
			// The pattern filter needs a locale and non-blank text; a name matches if it contains
			// the pattern text, ignoring case.
			if (pattern != null && pattern.getLocale() != null && StringUtils.isNotBlank(pattern.toString()) && result.size() > 0) {
				final List<TrackerDto> matching = new ArrayList<TrackerDto>(result.size());
				for (TrackerDto tracker : result) {
					if (tracker != null && StringUtils.containsIgnoreCase(getName(pattern.getLocale(), tracker), pattern.getString())) {
						matching.add(tracker);
					}
				}
				result = matching;
			}
		}
		return result;
	}

	@Override
	public PaginatedDtoList<TrackerDto> evaluate(final UserDto user, final Collection<? extends ReferenceFilterDto> filters,
			final LocalString pattern, final PaginatedDtoList<?> page) {
		return PaginatedDtoList.getPage(evaluate(user, filters, pattern), page);
	}

	@Override
	public FilterPredicate<TrackerDto> getPredicate(final Collection<? extends ReferenceFilterDto> filters) {
		return getPredicate(filters, false);
	}

	public FilterPredicate<TrackerDto> getPredicate(final Collection<? extends ReferenceFilterDto> filters, final boolean checkBranchrestrictions) {
		// With no usable filters the predicate matches nothing.
		FilterPredicate<TrackerDto> result = FilterPredicates.alwaysFalse();
		if (filters != null && filters.size() > 0) {
			final List<FilterPredicate<TrackerDto>> predicates = new ArrayList<FilterPredicate<TrackerDto>>(filters.size());
			final Set<Integer> trackerIds = new TreeSet<Integer>();
			for (ReferenceFilterDto filter : filters) {
				if (filter != null && (getEntityTypeId().equals(filter.getTypeId()) ||
						EntityCache.TRACKER_ITEM_TYPE.equals(filter.getTypeId()) && filter.getReference() != null && filter.getReference().getId() != null)) {
					if (filter.getReference() == null || EntityCache.PROJECT_TYPE.equals(filter.getReference().getTypeId())) {
						final TrackerPredicate predicate = new TrackerPredicate(filter.getReference() != null ? filter.getReference().getId() : null, filter.getName());
						predicate.setCheckBranchrestrictions(checkBranchrestrictions);
						predicates.add(predicate);
					} else if (EntityCache.TRACKER_TYPE.equals(filter.getReference().getTypeId()) && filter.getReference().getId() != null) {
						trackerIds.add(filter.getReference().getId());
					}
				}
			}
			if (trackerIds.size() > 0) {
				// Explicit tracker ids are gathered into one predicate placed first in the OR
				// chain.
				predicates.add(0, new TrackerPredicate(trackerIds));
			}
			// A single predicate is used as is; two or more are combined with OR.
			if (predicates.size() > 1) {
				result = FilterPredicates.or(predicates);
			} else if (predicates.size() > 0) {
				result = predicates.get(0);
			}
		}
		return result;
	}

	/**
	 * Find a list of trackers that match the conditions given in <code>qualifier</code>,
	 * which is a comma separated list of terms which can be:
	 * <ul>
	 *   <li><strong>tracker type name</strong>: {@link TrackerTypeDto}</li>
	 *   <li><strong>permission name</strong>: {@link TrackerPermission} (for the requesting user)</li>
	 * </ul>
	 * @param user to return trackers for
	 * @param projectId is an optional parameter, which may restrict the search to the given project.
	 * @param qualifier comma separated list of tracker type and permission names
	 * @return list of {@link TrackerDto}
	 */
	public List<TrackerDto> findTrackers(final UserDto user, final Integer projectId, final String qualifier) {
		final EnumSet<TrackerPermission> permissions = EnumSet.noneOf(TrackerPermission.class);
		Set<Integer> typeIds = null;

		List<TrackerDto> result = Collections.emptyList();
		if (StringUtils.isNotBlank(qualifier)) {
			final StringTokenizer parser = new StringTokenizer(qualifier, ",");
			while (parser.hasMoreTokens()) {
				final String token = StringUtils.trimToNull(parser.nextToken());
				if (token != null) {
					final TrackerTypeDto type = TrackerTypeDto.valueOf(token);
					if (type != null) {
						if (typeIds == null) {
							typeIds = new TreeSet<Integer>();
						}
						typeIds.add(type.getId());
						continue;
					}
					if (user != null && user.getId() != null) {
						try {
							permissions.add(TrackerPermission.valueOf(token));
						} catch (Throwable t) {
							// Ignore
						}
					}
				}
			}
			// Returns the empty result here, so a non-blank qualifier that yields no type and no
			// permission never falls through to findAll.
			if (permissions.isEmpty() && (typeIds == null || typeIds.isEmpty())) {
				return result;
			}
		}

		if (permissions.size() > 0) {
			// Permission lookup already filters by project and types, so typeIds is cleared to
			// skip the type filter below.
			result = trackerDao.findById(user, findTrackerIdsWhereUserHasAccess(user, projectId, typeIds, null, null, (int) EnumSetHandler.encode(permissions)));
			// Remove already finished filtering
			typeIds = null;
		} else if (projectId != null) {
			result = findByProjectAndTypes(user, projectId, typeIds);
			// Remove already finished filtering
			typeIds = null;
		} else if (user != null && user.getId() != null) {
			result = findAll(user);
		}
		// Only the findAll branch (or a blank qualifier) leaves typeIds set, so this filter runs
		// only on results not already narrowed by type.
		if (result != null && result.size() > 0 && typeIds != null) {
			// We need mutable type
			result = new ArrayList<TrackerDto>(result);
			final Iterator<TrackerDto> it = result.iterator();
			while (it.hasNext()) {
				if (!typeIds.contains(it.next().getIssueTypeId())) {
					it.remove();
				}
			}
		}

		return result;
	}

	public boolean hasOutline(Integer trackerId) {
		return trackerDao.hasOutline(trackerDao.findById(trackerId));
	}

	public boolean isDoceditViewAvailable(Integer trackerId) {
		TrackerDto tracker = trackerDao.findById(trackerId);
		// Null when no tracker exists for the id, so the type is read only for a found tracker.
		return tracker != null && tracker.getType().isDocEditView();
	}


	public BasicLayoutDto getBasicLayout(final Integer trackerId) {
		return trackerLayoutDao.getBasicLayout(trackerId);
	}


	public BasicLayoutDto getBasicLayout(final ArtifactRevision<TrackerDto> tracker) {
		return trackerLayoutDao.getBasicLayout(tracker);
	}

	/**
	 * Get the default layout of a tracker.
	 * @param user
	 * @param trackerId
	 * @return default layout of the given tracker or <code>null</code> if not found
	 */
	public TrackerLayoutDto findTrackerLayoutByTracker(UserDto user, Integer trackerId) {
		return findTrackerLayoutByTrackerAndStatus(user, trackerId, null);
	}

	/**
	 * Get the layout of a tracker based on a status.
	 *
	 * @param user
	 * @param trackerId
	 * @param statusId
	 * @return layout of the given tracker for the given status or <code>null</code> if not found
	 */
	public TrackerLayoutDto findTrackerLayoutByTrackerAndStatus(UserDto user, Integer trackerId, Integer statusId) {
		final TrackerDto tracker = findById(user, trackerId);
		// The layout is looked up only when the tracker is found for this user; a statusId of null
		// asks for the default layout.
		return (tracker != null ? getBasicLayout(trackerId).getStatusLayout(statusId) : null);
	}


	public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getTrackerRevisionChoiceOptions(ArtifactRevision<TrackerDto> tracker) {
		return trackerLayoutDao.getTrackerRevisionChoiceOptions(tracker);
	}


	/**
	 * Find all choice field options for a specific tracker.
	 *
	 * @param tracker
	 *            the tracker.
	 * @param fieldId
	 *            the field identifier.
	 * @return a map the variation key as key and the tracker choice option as value.
	 */
	public Map<Object, TrackerChoiceOptionDto> getFieldChoiceOptions(final ArtifactRevision<TrackerDto> tracker, final Integer fieldId) {
		return trackerLayoutDao.getFieldChoiceOptions(tracker, fieldId);
	}


	/**
	 * Get the status options of a tracker, optionally filtered by a predicate.
	 *
	 * @param tracker
	 *            the tracker
	 * @param predicate
	 *            the predicate used to filter status options
	 * @return a list of status options extracted from the specified tracker
	 */
	public List<TrackerStatusOptionDto> getStatusOptions(final TrackerDto tracker, final org.apache.commons.collections.Predicate predicate) {
		List<TrackerStatusOptionDto> result = Collections.emptyList();
		final Map<Object, TrackerChoiceOptionDto> statusOptions = (Map) trackerLayoutDao.getTrackerChoiceOptions(tracker).get(TrackerItemFieldHandler.STATUS_LABEL_ID);
		if (statusOptions != null) {
			for (Map.Entry<Object, TrackerChoiceOptionDto> option : statusOptions.entrySet()) {
				// Only Integer keys holding status options are kept; other keys in the same map
				// are skipped.
				if (option.getKey() instanceof Integer && option.getValue() instanceof TrackerStatusOptionDto) {
					final TrackerStatusOptionDto status = (TrackerStatusOptionDto) option.getValue();
					if (predicate == null || predicate.evaluate(status) == true) {
						// The first match swaps the shared immutable empty list for a mutable one;
						// with no match the caller gets the immutable empty list.
						if (result.isEmpty()) {
							// Capacity is half the map size, an estimate for a map that holds more
							// than one key per status.
							result = new ArrayList<TrackerStatusOptionDto>(statusOptions.size() / 2);
						}
						result.add(status);
					}
				}
			}
		}

		return result;
	}
}
