/*
 * Reads a reference field configuration, an array of per-project maps, and collects either its
 * project ids or the tracker and tracker type ids it allows. Each project map may list explicitly
 * selected trackers under "explicitly" and "trackers", and tracker types under "types". Types can
 * be expanded into the project's trackers through the tracker manager. A configuration of the
 * wrong shape is logged as a warning and yields the ids gathered up to that point.
 */
package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReferenceConfigurationSupport {
	public final static Logger logger = Logger.getLogger(ReferenceConfigurationSupport.class);

	@Autowired
	private TrackerManager trackerManager;

	/**
	 * Tracker ids only: type ids are skipped, and the flag decides whether the trackers of the
	 * listed types are added.
	 */
	public Set<Integer> getPossibleTrackerIds(UserDto user, Object referenceConfig, boolean includeTrackersOfTypes) {
		return getPossibleTrackerAndTrackerTypeIds(user, referenceConfig, true, includeTrackersOfTypes);
	}

	/**
	 * Includes both the type ids and all trackers of those types.
	 */
	public Set<Integer> getPossibleTrackerAndTrackerTypeIds(UserDto user, Object referenceConfig) {
		return getPossibleTrackerAndTrackerTypeIds(user, referenceConfig, false, true);
	}

	/**
	 * Tracker ids and type ids go into one set, so equal numbers from the two kinds merge into one
	 * entry.
	 */
	public Set<Integer> getPossibleTrackerAndTrackerTypeIds(UserDto user,
			Object referenceConfig, boolean skipTypeIds, boolean includeTrackersOfTypes) {
		Set<Integer> result = new HashSet<Integer>();
		if (referenceConfig != null) {
			try {
				// A wrong shape anywhere, such as a cast that fails or a missing "id", throws into
				// the catch below, so the set keeps only the ids added before the failure.
				Object [] config = (Object []) referenceConfig;
				for (Object projectObj: config) {
					@SuppressWarnings("unchecked")
					Map<String, Object> project = (Map<String, Object>) projectObj;
					Integer projectId = Integer.valueOf(project.get("id").toString());
					if (projectId == null) {
						continue;
					}
					if (project.get("explicitly") != null) {
						@SuppressWarnings("unchecked")
						List<Map<String, Object>> explicitlyList = (List<Map<String, Object>>) project.get("explicitly");
						for (Map<String, Object> explicitly : explicitlyList) {
							if (explicitly.get("trackers") != null) {
								@SuppressWarnings("unchecked")
								List<Map<String, Object>> providedTrackers = (List<Map<String, Object>>) explicitly.get("trackers");
								for (Map<String, Object> expTracker : providedTrackers) {
									// Only trackers whose "selected" value reads as "true", in any
									// letter case, are added; a missing "selected" throws.
									if (Boolean.valueOf(expTracker.get("selected").toString()).equals(Boolean.TRUE)) {
										Integer expTrackerId =  Integer.valueOf(expTracker.get("id").toString());
										if (expTrackerId != null) {
											result.add(expTrackerId);
										}
									}
								}
							}
						}
					}
					if (project.get("types") != null) {
						@SuppressWarnings("unchecked")
						List<Object> typeList = (List<Object>) project.get("types");
						for (Object typeObj : typeList) {
							ReadOnlyNamedDto type = (ReadOnlyNamedDto) typeObj;
							Integer typeId = type.getId();
							if (typeId != null) {
								if (! skipTypeIds) {
									result.add(typeId);
								}
								// Looks up the trackers of each type in this project with one call
								// per type.
								if (includeTrackersOfTypes) {
									List<TrackerDto> typeTrackers = trackerManager.findByProjectAndTypes(
											user, projectId, Collections.singletonList(typeId));
									for (TrackerDto typeTracker : typeTrackers) {
										result.add(typeTracker.getId());
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				logger.warn("Cannot get information from field reference config. ", e);
			}
		}
		return result;
	}

	/**
	 * Collects only the top-level project ids, with the same failure handling, so ids read before
	 * an error are kept.
	 */
	public Set<Integer> getProjectIds(Object referenceConfig) {
		Set<Integer> result = new HashSet<Integer>();
		if (referenceConfig != null) {
			try {
				Object [] config = (Object []) referenceConfig;
				for (Object projectObj: config) {
					@SuppressWarnings("unchecked")
					Map<String, Object> project = (Map<String, Object>) projectObj;
					Integer projectId = Integer.valueOf(project.get("id").toString());
					if (projectId != null) {
						result.add(projectId);
					}
				}
			} catch (Exception e) {
				logger.warn("Cannot get information from field reference config. ", e);
			}
		}
		return result;
	}
}
