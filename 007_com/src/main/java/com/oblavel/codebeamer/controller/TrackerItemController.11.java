package com.oblavel.codebeamer.controller;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class TrackerItemController extends AbstractJsonController {
	private static final Map<String, Integer> defaultRoleFields = new TreeMap<String, Integer>();

	@Autowired
	private TrackerController trackerController;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private TrackerItemStatisticsDao trackerItemStatisticsDao;

	/**
	 * Skips candidates that lack an id or name. A null filter accepts every remaining candidate.
	 * Otherwise the match is a case-insensitive substring of either the raw or the localized name.
	 */
	protected void addCandidate(List<NamedDto> result, NamedDto candidate, String filter, Locale locale) {
		if (candidate == null || candidate.getId() == null || candidate.getName() == null) {
			return;
		}

		if (filter != null) {
			final String localName = localize(candidate, locale);
			if (StringUtils.containsIgnoreCase(candidate.getName(), filter) || StringUtils.containsIgnoreCase(localName, filter)) {
				result.add(candidate);
			}
		} else {
			result.add(candidate);
		}
	}

	/**
	 * Falls back to the raw name when the DTO is not a role, tracker or choice option; the message
	 * lookups pass the raw name as their default text.
	 */
	protected String localize(NamedDto dto, final Locale locale) {
		String result = dto.getName();
		if (dto instanceof RoleDto) {
			result = trackerItemManager.getText(locale, "role." + result + ".label", result);
		} else if (dto instanceof TrackerDto) {
			result = trackerManager.getName(locale, (TrackerDto) dto);
		} else if (dto instanceof TrackerChoiceOptionDto) {
			result = trackerItemManager.getText(locale, "tracker.choice." + result + ".label", result);
		}
		return result;
	}

	/**
	 * Resolves a flags option first by its code and then by name or localized label, ignoring
	 * case. Returns null for null, blank or unknown input.
	 */
	public TrackerItemFlagsOption getTrackerItemFlagsOption(String name, Locale locale) {
		TrackerItemFlagsOption result = null;

		name = StringUtils.trimToNull(name);
		if (name != null) {
			result = TrackerItemFlagsOption.decode(name);
			if (result == null) {
				for (TrackerItemFlagsOption candidate : TrackerItemFlagsOption.LIST) {
					final String localName = trackerItemManager.getText(locale, "issue.flags." + candidate.getName() + ".label", candidate.getName());
					if (name.equalsIgnoreCase(candidate.getName()) || name.equalsIgnoreCase(localName)) {
						result = candidate;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Parses a comma-separated list of fields, each given as a numeric id, a property label, or a
	 * default field name. Blank tokens and names that resolve to nothing are skipped, and the
	 * TreeSet drops duplicates.
	 */
	public Set<Integer> getFieldIds(String roleFields, final Locale locale) {
		final Set<Integer> result = new TreeSet<Integer>();

		roleFields = StringUtils.trimToNull(roleFields);
		if (roleFields != null) {
			final StringTokenizer parser = new StringTokenizer(roleFields, ",");
			while (parser.hasMoreTokens()) {
				final String token = StringUtils.trimToNull(parser.nextToken());
				if (token != null) {
					Integer fieldId = null;
					try {
						// A numeric token is taken as a field id as it stands and is not checked
						// against the known fields.
						fieldId = Integer.valueOf(token);
					} catch (NumberFormatException e) {
						fieldId = TrackerItemPropertyLabelIdTranslator.getInstance().getLabelId(token);
						if (fieldId == null) {
							for (Map.Entry<String, Integer> roleField : defaultRoleFields.entrySet()) {
								final String localeFieldName = trackerItemManager.getText(locale, "tracker.field." + roleField.getKey() + ".label", roleField.getKey());
								// A token matches a default field by prefix of its key, so "ass"
								// matches any key starting with it, or by exact match of its
								// localized label. The TreeMap walks keys in sorted order and the
								// first hit wins, so a short prefix resolves to the alphabetically
								// first key.
								if (StringUtils.startsWithIgnoreCase(roleField.getKey(), token) || StringUtils.equalsIgnoreCase(token, localeFieldName)) {
									fieldId = roleField.getValue();
									break;
								}
							}
						}
					}
					if (fieldId != null) {
						result.add(fieldId);
					}
				}
			}
		}

		// An empty, blank or wholly unrecognised field list falls back to the default member
		// fields, so callers never get an empty set.
		if (result.isEmpty()) {
			result.addAll(TrackerItemDao.DEFAULT_MEMBER_FIELDS);
		}

		return result;
	}

	public TrackerItemStatsDto getTrackerItemStats(HttpServletRequest request, TrackerDto tracker, boolean loadOnlyTotalAndOpened) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final List<TrackerStatsDto> found = trackerItemManager.getTrackerManager().getTrackerItemStatsByTracker(user, Collections.singletonList(tracker.getId()), false, false, false, loadOnlyTotalAndOpened);
		// Only the first stats entry is used because exactly one tracker id is requested; returns
		// null when nothing is found.
		return found != null && found.size() > 0 ? found.get(0) : null;
	}

	public List<TrackerItemDto> getTrackerItems(HttpServletRequest request, TrackerDto tracker, String flags, String newerThen) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemFlagsOption flagsOption = getTrackerItemFlagsOption(flags, request.getLocale());
		final Date newer = getNewerThen(newerThen, user, request.getLocale());

		final List<TrackerItemDto> result;
		// The criteria query is only used when there is something to restrict by, either flags to
		// include or a date cutoff. Otherwise the plain per-tracker lookup is used. Exclusions
		// from the flags option apply in both paths.
		if ((flagsOption != null && flagsOption.getIncludes() != null && flagsOption.getIncludes().size() > 0) || newer != null) {
			final Criteria criteria = new Criteria();
			criteria.add(Restrictions.eq("TASK.type_id", tracker.getId()));
			if (flagsOption != null && flagsOption.getIncludes() != null && flagsOption.getIncludes().size() > 0) {
				criteria.add(TrackerItemRestrictions.getFlagsCriterion(flagsOption.getIncludes(), true, flagsOption.isAll()));
			}
			TrackerItemManager.addNewerThenCriteria(criteria, newer);

			result = trackerItemDao.findByCriteria(user, criteria, flagsOption != null ? flagsOption.getExcludes() : null);
		} else {
			result = trackerItemDao.findByTrackers(user, Collections.singletonList(tracker), flagsOption != null ? flagsOption.getExcludes() : null);
		}

		return result;
	}

	public PaginatedDtoList<TrackerItemDto> getTrackerItemsPage(HttpServletRequest request, TrackerDto tracker, String flags, String newerThen, int pageNo, Integer pageSize) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemFlagsOption flagsOption = getTrackerItemFlagsOption(flags, request.getLocale());
		final Date newer = getNewerThen(newerThen, user, request.getLocale());

		PaginatedDtoList<TrackerItemDto> result;
		if ((flagsOption != null && flagsOption.getIncludes() != null && flagsOption.getIncludes().size() > 0) || newer != null) {
			final Criteria criteria = new Criteria();
			criteria.add(Restrictions.eq("TASK.type_id", tracker.getId()));
			if (flagsOption != null && flagsOption.getIncludes() != null && flagsOption.getIncludes().size() > 0) {
				criteria.add(TrackerItemRestrictions.getFlagsCriterion(flagsOption.getIncludes(), true, flagsOption.isAll()));
			}
			TrackerItemManager.addNewerThenCriteria(criteria, newer);

			// pageNo is 1-based here and is clamped to at least 1 before the DAO gets it as a
			// 0-based index, so 0 or a negative page gives the first page. Page size defaults to
			// 100 and is clamped to 1..500, e.g. 0 becomes 1 and 2000 becomes 500.
			result = trackerItemDao.findByCriteria(user, Collections.singletonList(tracker.getId()), criteria, flagsOption != null ? flagsOption.getExcludes() : null, Math.max(1, pageNo) - 1, pageSize != null ? Math.max(1, Math.min(pageSize, 500)) : 100);
		} else {
			// Unlike the criteria branch, this PaginatedDtoList takes the 1-based page number,
			// clamped to at least 1; the page size follows the same 1..500 rule with a default of
			// 100.
			result = trackerItemDao.findByTrackers(user, Collections.singletonList(tracker), flagsOption != null ? flagsOption.getExcludes() : null, new PaginatedDtoList<TrackerItemDto>(Math.max(1, pageNo), pageSize != null ? Math.max(1, Math.min(pageSize, 500)) : 100, null, 0));
		}

		return result;
	}

	public Map<ProjectDto, Map<String, UserItemStatsDto>> getUserItemStatsByProjectAndField(HttpServletRequest request, UserDto owner, String roleProperties, String summaryChart, String flags, String newerThen, Boolean directLink) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final Set<Integer> fieldIds = getFieldIds(roleProperties, request.getLocale());
		final Criteria criteria = new Criteria();

		final Set<Integer> typeIds = trackerController.findTrackerTypeIds(request, null, summaryChart);
		if (typeIds != null) {
			criteria.add(Restrictions.in("TRACKER.desc_id", typeIds));
		}

		final TrackerItemFlagsOption flagsOption = getTrackerItemFlagsOption(flags, request.getLocale());
		if (flagsOption != null && flagsOption.getIncludes() != null && flagsOption.getIncludes().size() > 0) {
			criteria.add(TrackerItemRestrictions.getFlagsCriterion(flagsOption.getIncludes(), true, flagsOption.isAll()));
		}
		TrackerItemManager.addNewerThenCriteria(criteria, getNewerThen(newerThen, user, request.getLocale()));

		Map<ProjectDto, Map<String, UserItemStatsDto>> result = Collections.emptyMap();
		// Stats are gathered for the given owner, or for the current user when the owner is null.
		// directLink counts as true only when it is Boolean.TRUE, so null means false.
		final Map<ProjectDto, Map<Integer, UserItemStatsDto>> stats = trackerItemStatisticsDao.getUserItemStatsByProjectAndField(user, fieldIds, owner != null ? owner : user, Boolean.TRUE.equals(directLink), null, null, flagsOption != null ? flagsOption.getExcludes() : null, criteria);
		if (stats != null && stats.size() > 0) {
			// A TreeMap is used so that projects, and the properties within each project, come
			// back in sorted order.
			result = new TreeMap<ProjectDto, Map<String, UserItemStatsDto>>();
			for (Map.Entry<ProjectDto, Map<Integer, UserItemStatsDto>> project : stats.entrySet()) {
				final Map<String, UserItemStatsDto> projectStats = new TreeMap<String, UserItemStatsDto>();
				for (Map.Entry<Integer, UserItemStatsDto> entry : project.getValue().entrySet()) {
					// A null or non-positive key is the grand total and is stored as "Total". Keys
					// the translator cannot name are dropped from the result.
					String property = entry.getKey() != null && entry.getKey() > 0 ? TrackerItemPropertyLabelIdTranslator.getInstance().getProperty(entry.getKey()) : "Total";
					if (property != null) {
						projectStats.put(property, entry.getValue());
					}
				}
				result.put(project.getKey(), projectStats);
			}
		}

		return result;
	}

	public Map<String, UserItemStatsDto> getUserItemStats(HttpServletRequest request, UserDto owner, String project, TrackerDto tracker, String roleProperties, String summaryChart, String flags, String newerThen, Boolean directLink) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		List<TrackerDto> trackers = null;
		final Set<Integer> fieldIds = getFieldIds(roleProperties, request.getLocale());
		final Criteria criteria = new Criteria();

		// Scope is chosen by priority: an explicit tracker wins over a project, and the tracker
		// type filter is applied only when neither is given.
		if (tracker != null) {
			trackers = Collections.singletonList(tracker);
		} else if (project != null) {
			trackers = trackerController.findTrackers(request, project, null, summaryChart, null, null);
		} else {
			final Set<Integer> typeIds = trackerController.findTrackerTypeIds(request, null, summaryChart);
			if (typeIds != null) {
				criteria.add(Restrictions.in("TRACKER.desc_id", typeIds));
			}
		}

		final TrackerItemFlagsOption flagsOption = getTrackerItemFlagsOption(flags, request.getLocale());
		if (flagsOption != null && flagsOption.getIncludes() != null && flagsOption.getIncludes().size() > 0) {
			criteria.add(TrackerItemRestrictions.getFlagsCriterion(flagsOption.getIncludes(), true, flagsOption.isAll()));
		}
		TrackerItemManager.addNewerThenCriteria(criteria, getNewerThen(newerThen, user, request.getLocale()));

		Map<String, UserItemStatsDto> result = Collections.emptyMap();
		final Map<Integer, UserItemStatsDto> stats = trackerItemStatisticsDao.getUserItemStatsByField(user, fieldIds, owner != null ? owner : user, Boolean.TRUE.equals(directLink), null, trackers, null, flagsOption != null ? flagsOption.getExcludes() : null, criteria);
		if (stats != null && stats.size() > 0) {
			result = new TreeMap<String, UserItemStatsDto>();
			for (Map.Entry<Integer, UserItemStatsDto> entry : stats.entrySet()) {
				// Same mapping as the per-project stats: a null or non-positive key becomes
				// "Total", and unnamed keys are left out.
				String property = entry.getKey() != null && entry.getKey() > 0 ? TrackerItemPropertyLabelIdTranslator.getInstance().getProperty(entry.getKey()) : "Total";
				if (property != null) {
					result.put(property, entry.getValue());
				}
			}
		}

		return result;
	}

	public List<TrackerItemDto> getUserItems(HttpServletRequest request, UserDto owner, String project, TrackerDto tracker, String roleProperties, String summaryChart, String flags, String newerThen, Boolean directLink) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		List<TrackerDto> trackers = null;
		final Set<Integer> fieldIds = getFieldIds(roleProperties, request.getLocale());
		final Criteria criteria = new Criteria();

		if (tracker != null) {
			trackers = Collections.singletonList(tracker);
		} else if (project != null) {
			trackers = trackerController.findTrackers(request, project, null, summaryChart, null, null);
		} else {
			final Set<Integer> typeIds = trackerController.findTrackerTypeIds(request, null, summaryChart);
			if (typeIds != null) {
				criteria.add(Restrictions.in("TRACKER.desc_id", typeIds));
			}
		}

		// Without an explicit type, SCM repositories and test runs are left out
		if (StringUtils.isBlank(summaryChart)) {
			// Copied into a HashSet because TYPES itself must stay unchanged when the SCM and test
			// run types are removed.
			final Set<TrackerTypeDto> types = new HashSet<TrackerTypeDto>(TrackerTypeDto.TYPES);
			types.removeAll(TrackerTypeDto.SCMRepositoryTypes);
			types.remove(TrackerTypeDto.TESTRUN);
			criteria.add(Restrictions.in("TRACKER.desc_id", PersistenceUtils.grabIds(new Collection[] {types})));
		}

		final TrackerItemFlagsOption flagsOption = getTrackerItemFlagsOption(flags, request.getLocale());
		if (flagsOption != null && flagsOption.getIncludes() != null && flagsOption.getIncludes().size() > 0) {
			criteria.add(TrackerItemRestrictions.getFlagsCriterion(flagsOption.getIncludes(), true, flagsOption.isAll()));
		}
		TrackerItemManager.addNewerThenCriteria(criteria, getNewerThen(newerThen, user, request.getLocale()));

		// If no flags option is given, deleted, closed and resolved items are excluded by default.
		// A given option uses its own excludes, which may be null.
		return trackerItemManager.findByOwner(user, fieldIds, owner != null ? owner : user, Boolean.TRUE.equals(directLink), null, trackers, null, flagsOption != null ? flagsOption.getExcludes() : EnumSet.of(TrackerItemDto.Flag.Deleted, TrackerItemDto.Flag.Closed, TrackerItemDto.Flag.Resolved), criteria, 0);
	}

	public PaginatedDtoList<TrackerItemDto> getUserItemsPage(HttpServletRequest request, UserDto owner, String project, TrackerDto tracker, String roleProperties, String summaryChart, String flags, String newerThen, Boolean directLink, int pageNo, Integer pageSize) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		List<TrackerDto> trackers = null;
		final Set<Integer> fieldIds = getFieldIds(roleProperties, request.getLocale());
		final Criteria criteria = new Criteria();

		if (tracker != null) {
			trackers = Collections.singletonList(tracker);
		} else if (project != null) {
			trackers = trackerController.findTrackers(request, project, null, summaryChart, null, null);
		} else {
			final Set<Integer> typeIds = trackerController.findTrackerTypeIds(request, null, summaryChart);
			if (typeIds != null) {
				criteria.add(Restrictions.in("TRACKER.desc_id", typeIds));
			}
		}

		final TrackerItemFlagsOption flagsOption = getTrackerItemFlagsOption(flags, request.getLocale());
		if (flagsOption != null && flagsOption.getIncludes() != null && flagsOption.getIncludes().size() > 0) {
			criteria.add(TrackerItemRestrictions.getFlagsCriterion(flagsOption.getIncludes(), true, flagsOption.isAll()));
		}
		TrackerItemManager.addNewerThenCriteria(criteria, getNewerThen(newerThen, user, request.getLocale()));

		// Same default exclusion as getUserItems: without a flags option, deleted, closed and
		// resolved items are left out.
		return trackerItemManager.findByOwner(user, fieldIds, owner != null ? owner : user, Boolean.TRUE.equals(directLink), null, trackers, null, flagsOption != null ? flagsOption.getExcludes() : EnumSet.of(TrackerItemDto.Flag.Deleted, TrackerItemDto.Flag.Closed, TrackerItemDto.Flag.Resolved), criteria, 0, new PaginatedDtoList<TrackerItemDto>(Math.max(1, pageNo), pageSize != null ? Math.max(1, Math.min(pageSize, 500)) : 100, null, 0));
	}

	public PaginatedDtoList<TrackerItemDto> findTrackerItemsByFilters(HttpServletRequest request, TrackerDto tracker, Map<String, List<String>> andCriteria, Map<String, List<String>> orCriteria, String newerThen, int pageNo, Integer pageSize) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final Date newer = getNewerThen(newerThen, user, request.getLocale());
		final TrackerLayoutDto layout = TrackerItemFieldHandler.getInstance(user).getBasicLayout(tracker.getId());

		final Map<Integer, Collection<String>> orFilters = prepareCriteria(request, tracker, layout, orCriteria);
		final Map<Integer, Collection<String>> andFilters = prepareCriteria(request, tracker, layout, andCriteria);

		// The page number is turned 0-based here, so 0, 1 and negatives all ask for the first
		// page; the page size is clamped to 1..500 and defaults to 100.
		return trackerItemManager.findByFilters(user, Collections.singletonList(tracker.getId()), orFilters, andFilters, newer, Math.max(1, pageNo) - 1, pageSize != null ? Math.max(1, Math.min(pageSize, 500)) : 100);
	}

	/**
	 * Returns null rather than an empty map when no filters are given. Keys that do not resolve to
	 * a tracker field are dropped, and if two keys resolve to the same field, the later one
	 * overwrites the earlier.
	 */
	protected Map<Integer, Collection<String>> prepareCriteria(HttpServletRequest request, TrackerDto tracker, TrackerLayoutDto layout, Map<String, List<String>> filters) {
		Map<Integer, Collection<String>> result = null;
		if (filters != null && filters.size() > 0) {
			result = new HashMap<Integer, Collection<String>>(filters.size());
			for (Map.Entry<String, List<String>> category : filters.entrySet()) {
				final TrackerLayoutLabelDto field = trackerController.getTrackerField(request, tracker, layout, category.getKey());
				if (field != null) {
					result.put(field.getId(), category.getValue());
				}
			}
		}
		return result;
	}

	public static ArtifactDto getTrackerItemAttachment(TrackerItemDto item, final Integer artifactId) {
		return getTrackerItemAttachment(item, new Predicate<ArtifactDto>() {

			@Override
			public boolean apply(ArtifactDto input) {
				// This throws if an attachment has a null id; a null artifactId never matches.
				return input.getId().equals(artifactId);
			}

			@Override
			public String toString() {
				return String.valueOf(artifactId);
			}
		});
	}

	public static ArtifactDto getTrackerItemAttachment(TrackerItemDto item, final String artifactIdOrName) {
		final String _artifactIdOrName = StringUtils.trimToNull(artifactIdOrName);
		return getTrackerItemAttachment(item, new Predicate<ArtifactDto>() {

			@Override
			public boolean apply(ArtifactDto input) {
				// Matches either the id in its string form or the trimmed name, case-sensitive. A
				// blank argument becomes null and then matches nothing.
				return String.valueOf(input.getId()).equals(_artifactIdOrName) || (input.getName() != null && input.getName().trim().equals(_artifactIdOrName));
			}

			@Override
			public String toString() {
				return _artifactIdOrName;
			}
		});
	}

	/**
	 * Returns the first attachment that passes the filter, skipping null attachments. It never
	 * returns null: a null item, a null filter, no attachments or no match all throw
	 * ResourceNotFoundException.
	 */
	public static ArtifactDto getTrackerItemAttachment(TrackerItemDto item, Predicate<ArtifactDto> attachmentFilter) {
		if (item != null && attachmentFilter != null) {
			final List<? extends ArtifactDto> attachments = item.getAttachments();
			if (attachments != null && attachments.size() > 0) {
				for (ArtifactDto attachment : attachments) {
					if (attachment != null && attachmentFilter.apply(attachment)) {
						return attachment;
					}
				}
			}
		}

		throw new ResourceNotFoundException("/item/" + (item != null ? item.getId() : null) + "/attachment/" + attachmentFilter);
	}
}
