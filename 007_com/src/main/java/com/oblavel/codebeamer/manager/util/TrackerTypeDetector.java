/*
 * Works out which tracker types a reference field, or one of its reference filters, points at.
 * Only filters on tracker items count. If the filter's domain is a tracker, that tracker's type is
 * used once it is checked against the project and the allowed types; otherwise the type names come
 * from the comma-separated filter name. Names are looked up in the types map when one is given,
 * and otherwise through TrackerTypeDto.valueOf. The instance methods pass the stored project, map
 * and cache to the static ones, where a null project skips the project check.
 */
package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

public class TrackerTypeDetector {

	private ProjectDto project;

	/**
	 * Maps qualifier strings, as written in filter names, to tracker types; when it is null, names
	 * go through TrackerTypeDto.valueOf and trackers of any type are accepted.
	 */
	private Map<String, TrackerTypeDto> types;

	/**
	 * Resolves tracker domains by id; when it is null, the DTO carried by the domain reference is
	 * used instead.
	 */
	private EntityCache cache;

	public TrackerTypeDetector(EntityCache cache) {
		this.cache = cache;
	}

	public TrackerTypeDetector(ProjectDto project, EntityCache cache) {
		this.project = project;
		this.cache = cache;
	}

	public TrackerTypeDetector(ProjectDto project,
			Map<String, TrackerTypeDto> types, EntityCache cache) {
		this.project = project;
		this.types = types;
		this.cache = cache;
	}

	/**
	 * The single map key is the qualifier when it is not blank, and otherwise the type id as a
	 * string, so the type must not be null in that case.
	 */
	public TrackerTypeDetector(ProjectDto project, TrackerTypeDto type, String qualifier, EntityCache cache) {
		this(project,
			Collections.singletonMap(StringUtils.isNotBlank(qualifier) ? qualifier : type.getId().toString(), type),
			cache);
	}

	/**
	 * Based on the reference information reconstruct the tracker type the
	 * reference aims at.
	 *
	 * @param reference acts as a filter in a relation between a field and a set
	 *   of artifacts
	 * @param project within which the type should be detected for the filter
	 * @param types to construct the return value from the naming in the filter
	 *   definition regardless whether the {@code reference} specifies a tracker
	 *   or a tracker type
	 * @param cache of all entities used temporary in the process
	 * @return the tracker type that the filter is related to
	 */
	public static TrackerTypeDto getType(ReferenceFilterDto reference, ProjectDto project,
			Map<String, TrackerTypeDto> types, EntityCache cache) {
		TrackerTypeDto type = null;
		if (reference != null && EntityCache.TRACKER_ITEM_TYPE.equals(reference.getTypeId())) {
			ReferenceDto<?> domain = reference.getReference();
			if (domain != null && domain.getId() != null) {
				if (EntityCache.PROJECT_TYPE.equals(domain.getTypeId()) &&
						(project == null || IdentifiableDto.equals(project, domain))) {
					// With commas, the first trimmed qualifier that resolves wins, so "a, b" with
					// only "b" in the map gives b's type; without a comma, the whole name is
					// looked up untrimmed.
					if (StringUtils.contains(reference.getName(), ',')) {
						StringTokenizer parser = new StringTokenizer(reference.getName(), ",");
						String qualifier;
						while (parser.hasMoreTokens()) {
							if ((qualifier = StringUtils.trimToNull(parser.nextToken())) != null &&
									(type = types != null ?
											types.get(qualifier) :
											TrackerTypeDto.valueOf(qualifier)) != null) {
								break;
							}
						}
					} else {
						if (reference.getName() != null) {
							type = types != null ?
									types.get(reference.getName()) :
									TrackerTypeDto.valueOf(reference.getName());
						}
					}
				} else if (EntityCache.TRACKER_TYPE.equals(domain.getTypeId())) {
					// The referenced tracker's type is returned only if the tracker lives in the
					// given project and is one of the mapped types.
					TrackerDto tracker = cache != null ?
							cache.getTracker(domain.getId()) :
							(TrackerDto)domain.getDto();
					if (tracker != null &&
							(project == null || IdentifiableDto.equals(project, tracker.getProject())) &&
							(types == null || tracker.isA(types.values()))) {
						type = tracker.getType();
					}
				}
			} else if (domain == null || EntityCache.PROJECT_TYPE.equals(domain.getTypeId())) {
				/* No specific project referenced, so the type is resolved
				 * from the qualifiers in the filter name.
				 */
				if (StringUtils.contains(reference.getName(), ',')) {
					StringTokenizer parser = new StringTokenizer(reference.getName(), ",");
					String qualifier;
					while (parser.hasMoreTokens()) {
						if ((qualifier = StringUtils.trimToNull(parser.nextToken())) != null &&
								(type = types != null ?
										types.get(qualifier) :
										TrackerTypeDto.valueOf(qualifier)) != null) {
							break;
						}
					}
				} else {
					if (reference.getName() != null) {
						type = types != null ?
								types.get(reference.getName()) :
								TrackerTypeDto.valueOf(reference.getName());
					}
				}
			}
		}
		return type;
	}

	public static Set<TrackerTypeDto> getTypes(ReferenceFilterDto reference, ProjectDto project,
			Map<String, TrackerTypeDto> types, EntityCache cache) {
		Set<TrackerTypeDto> result = Collections.emptySet();
		if (reference != null && EntityCache.TRACKER_ITEM_TYPE.equals(reference.getTypeId())) {
			ReferenceDto<?> domain = reference.getReference();
			// As in getType, no domain or a project domain without id takes the types from the filter name.
			if (domain == null || domain.getId() != null || EntityCache.PROJECT_TYPE.equals(domain.getTypeId())) {
				// Name-based types apply to a project domain that matches the given project, and
				// also when there is no domain or no domain id, in which case the project is not
				// checked.
				if ((domain == null || EntityCache.PROJECT_TYPE.equals(domain.getTypeId())) &&
						(project == null || domain == null || domain.getId() == null || IdentifiableDto.equals(project, domain))) {
					if (StringUtils.contains(reference.getName(), ',')) {
						StringTokenizer parser = new StringTokenizer(reference.getName(), ",");
						String qualifier;
						TrackerTypeDto type;
						while (parser.hasMoreTokens()) {
							if ((qualifier = StringUtils.trimToNull(parser.nextToken())) != null &&
									(type = types != null ?
											types.get(qualifier) :
											TrackerTypeDto.valueOf(qualifier)) != null) {
								// The immutable empty set is replaced on the first hit; the
								// LinkedHashSet keeps qualifier order and drops repeats, so
								// "a,b,a" gives a then b.
								if (result.isEmpty()) {
									result = new LinkedHashSet<TrackerTypeDto>(8);
								}
								result.add(type);
							}
						}
					} else if (reference.getName() != null) {
						TrackerTypeDto type = types != null ?
								types.get(reference.getName()) :
								TrackerTypeDto.valueOf(reference.getName());
						if (type != null) {
							// Singleton and empty results are immutable, so callers must copy them
							// before adding.
							result = Collections.singleton(type);
						}
					}
				} else if (EntityCache.TRACKER_TYPE.equals(domain.getTypeId())) {
					TrackerDto tracker = cache != null ?
							cache.getTracker(domain.getId()) :
							(TrackerDto)domain.getDto();
					if (tracker != null &&
							(project == null || IdentifiableDto.equals(project, tracker.getProject())) &&
							(types == null || tracker.isA(types.values()))) {
						result = Collections.singleton(tracker.getType());
					}
				}
			}
		}
		return result;
	}

	public static TrackerTypeDto getType(TrackerLayoutLabelDto field, ProjectDto project,
			Map<String, TrackerTypeDto> types, EntityCache cache) {
		TrackerTypeDto type = null;
		if (field != null) {
			Collection<? extends ReferenceFilterDto> refFilters = field.getReferenceFilters();
			if (refFilters != null && refFilters.size() > 0) {
				for (ReferenceFilterDto referenceFilter : refFilters) {
					// The first reference filter that yields a type wins, and later filters are
					// not consulted.
					if ((type = getType(referenceFilter, project, types, cache)) != null) {
						break;
					}
				}
			}
		}
		return type;
	}

	public static Set<TrackerTypeDto> getTypes(TrackerLayoutLabelDto field, ProjectDto project,
			Map<String, TrackerTypeDto> types, EntityCache cache) {
		Set<TrackerTypeDto> result = Collections.emptySet();
		if (field != null) {
			Collection<? extends ReferenceFilterDto> refFilters = field.getReferenceFilters();
			if (refFilters != null && refFilters.size() > 0) {
				for (ReferenceFilterDto referenceFilter : refFilters) {
					// Types from all filters are merged in filter order, so a field whose filters
					// give {a} and {b, a} returns a, b.
					Set<TrackerTypeDto> found = getTypes(referenceFilter, project, types, cache);
					if (found != null && found.size() > 0) {
						if (result.isEmpty()) {
							result = new LinkedHashSet<TrackerTypeDto>(8);
						}
						result.addAll(found);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Delegates with the stored project, types map and cache.
	 */
	public TrackerTypeDto getType(ReferenceFilterDto reference) {
		return getType(reference, project, types, cache);
	}

	public TrackerTypeDto getType(TrackerLayoutLabelDto field) {
		return getType(field, project, types, cache);
	}

	public Set<TrackerTypeDto> getTypes(ReferenceFilterDto reference) {
		return getTypes(reference, project, types, cache);
	}

	public Set<TrackerTypeDto> getTypes(TrackerLayoutLabelDto field) {
		return getTypes(field, project, types, cache);
	}

}
