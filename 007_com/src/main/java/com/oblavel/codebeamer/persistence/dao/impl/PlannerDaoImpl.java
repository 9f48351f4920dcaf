/*
 * Collects statistics for product and sprint planning over a set of release items: per-team and
 * per-member figures, an aggregated total, a release item count, and the items used for coloring.
 * Each query receives the release ids as an IN clause on the reference target column, plus the
 * encoded Deleted, Resolved and Closed flags. Team and member rows are then resolved against
 * EntityCache or EntityResolver for the calling user, and rows whose entity cannot be resolved are
 * dropped. A static instance is created at class load, and trackerItemDao is needed only by
 * getReleaseItemCount.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.PlannerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.PlannerMemberStatisticsDto;
import com.oblavel.codebeamer.persistence.dto.PlannerTeamStatisticsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto.Flag;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of methods for Product/Sprint Planner
 *
 */
public class PlannerDaoImpl extends AbstractDao implements PlannerDao {

	private static final PlannerDao instance = new PlannerDaoImpl();

	public static PlannerDao getInstance() {
		return instance;
	}
	
	@Autowired
	private TrackerItemDao trackerItemDao;	

	@Override
	public List<PlannerTeamStatisticsDto> getTeamStatistics(UserDto user, List<?> releases) {
		// A null or empty release list returns a new empty list, so no IN clause is ever built
		// from zero ids.
		if (releases == null || releases.isEmpty()) {
			return new ArrayList<>();
		}

		Map<String, Object> param = new HashMap<>();
		param.put("releaseIdInClause", getInClause("ref.to_id", PersistenceUtils.grabIds(releases)));
		param.put("teamFieldId", 21); // hardcoded id of the Teams field
		param.put("flags", TrackerItemFlagHandler.encodeFlags(EnumSet.of(Flag.Deleted, Flag.Resolved, Flag.Closed)));

		List<PlannerTeamStatisticsDto> result = findList("getPlannerTeamStatistics", param);

		if (result != null) {
			EntityCache entityCache = EntityCache.getInstance(user);
			// Gathers the distinct team ids first so that EntityCache loads all team items in one
			// call before the per-row lookups.
			Collection<Integer> teamIds = new HashSet<>();
			for (PlannerTeamStatisticsDto plannerTeamStatisticsDto : result) {
				if (plannerTeamStatisticsDto.getTeam() != null && plannerTeamStatisticsDto.getTeam().getId() != null) {
					teamIds.add(plannerTeamStatisticsDto.getTeam().getId());
				}
			}
			entityCache.load(EntityCache.TRACKER_ITEM_TYPE, teamIds);

			// Rows whose team id has no item in the cache after loading are removed. Rows with no
			// team or team id are kept unchanged.
			for (Iterator<PlannerTeamStatisticsDto> it = result.iterator(); it.hasNext();) {
				PlannerTeamStatisticsDto currentTeamInfo = it.next();

				if (currentTeamInfo.getTeam() != null && currentTeamInfo.getTeam().getId() != null) {
					TrackerItemDto currentTeam = entityCache.getTrackerItem(currentTeamInfo.getTeam().getId());
					if (currentTeam == null) {
						it.remove();
						continue;
					}

					currentTeamInfo.setTeam(currentTeam);
				}
			}

		}

		return result;
	}

	@Override
	public List<PlannerMemberStatisticsDto> getMemberStatistics(UserDto user, List<TrackerItemDto> releases) {
		if (releases == null || releases.isEmpty()) {
			return new ArrayList<>();
		}

		Map<String, Object> param = new HashMap<>();
		param.put("releaseIdInClause", getInClause("ref.to_id", PersistenceUtils.grabIds(releases)));
		param.put("memberFieldId", 5); // hardcoded id of the Member field
		param.put("flags", TrackerItemFlagHandler.encodeFlags(EnumSet.of(Flag.Deleted, Flag.Resolved, Flag.Closed)));

		@SuppressWarnings("unchecked")
		List<PlannerMemberStatisticsDto> result = findList("getPlannerMemberStatistics", param);

		// Member references are resolved together in one EntityResolver call. A row is dropped
		// afterwards if its member is set but still has no resolved DTO.
		Set<ReferenceDto<?>> references = new HashSet<>();
		for (PlannerMemberStatisticsDto plannerMemberStatisticsDto : result) {
			references.add(plannerMemberStatisticsDto.getMember());
		}
		EntityResolver.getInstance().resolve(user, references, EntityResolver.DummyAccessor);

		for (Iterator<PlannerMemberStatisticsDto> it = result.iterator(); it.hasNext();) {
			PlannerMemberStatisticsDto stat = it.next();
			if (stat.getMember() != null && stat.getMember().getDto() == null) {
				it.remove();
			}
		}

		return result;
	}

	@Override
	public PlannerMemberStatisticsDto getAggregatedMemberStatistics(UserDto user, List<TrackerItemDto> releases) {
		// Returns the first row when the query yields any. Otherwise, including null or empty
		// releases, it returns a new DTO with item count and story points set to 0, so callers
		// never get null.
		if (releases != null && !releases.isEmpty()) {
			Map<String, Object> param = new HashMap<>();
			param.put("releaseIdInClause", getInClause("ref.to_id", PersistenceUtils.grabIds(releases)));
			param.put("flags", TrackerItemFlagHandler.encodeFlags(EnumSet.of(Flag.Deleted, Flag.Resolved, Flag.Closed)));

			@SuppressWarnings("unchecked")
			List<PlannerMemberStatisticsDto> result = findList("getPlannerAggregatedMemberStatistics", param);
			if (result != null && !result.isEmpty()) {
				return result.get(0);
			}
		}

		PlannerMemberStatisticsDto empty = new PlannerMemberStatisticsDto();
		empty.setItemCount(0);
		empty.setStoryPoints(0);
		return empty;
	}

	@Override
	public Integer getReleaseItemCount(UserDto currentUser, TrackerItemDto release) {
		Map<Integer, List<Integer>> refFields = new HashMap<>();
		// Field id 31 is mapped to a null value list and passed to countReferringItems, with
		// Resolved, Closed and Deleted items given as the flag set.
		refFields.put(31, null);
		
		return trackerItemDao.countReferringItems(currentUser, release, refFields, null, EnumSet.of(Flag.Resolved, Flag.Closed, Flag.Deleted), null, 0, null);
	}

	@Override
	public List<TrackerItemDto> getColoringItems(UserDto user, List<TrackerItemDto> releases) {
		// Ranks user stories above requirements. The map keys also restrict the parent types the
		// query asks for.
		Map<Integer, Integer> trackerTypesPriority = new HashMap<>();
		trackerTypesPriority.put(TrackerTypeDto.USERSTORY.getId(), 1);
		trackerTypesPriority.put(TrackerTypeDto.REQUIREMENT.getId(), 2);
		
		Map<String, Object> param = new HashMap<>();		
		param.put("flags", TrackerItemFlagHandler.encodeFlags(EnumSet.of(Flag.Deleted, Flag.Resolved, Flag.Closed)));
		param.put("releaseIds", getInClause("release_ref.to_id", PersistenceUtils.grabIds(releases)));
		param.put("parentTypes", new ArrayList<>(trackerTypesPriority.keySet()));

		List<ColoringResultDto> found = findList("getPlannerColoredParent", param);

		// Orders rows by from-item id, then by this ranking. Each item's rows are therefore
		// adjacent, with its best-ranked parent type first.
		Collections.sort(found, (first, second) -> {
				int idCompare = first.fromItemId.compareTo(second.fromItemId);
				return idCompare != 0 ? idCompare : trackerTypesPriority.get(first.getToItemTrackerType()).compareTo(trackerTypesPriority.get(second.getToItemTrackerType()));
		});
		
		Set<Integer> resultItemIds = new HashSet<>();
		Map<Integer, Integer> itemFirstType = new HashMap<>();
		// The first row seen for a from-item fixes its chosen type, and only targets of that type
		// are kept. For example, item 7 with user stories 30 and 31 and requirement 40 keeps 30
		// and 31 and skips 40.
		for (ColoringResultDto coloringResultDto : found) {
			Integer fromItemToType = itemFirstType.get(coloringResultDto.getFromItemId());
			if (fromItemToType == null) {
				fromItemToType = coloringResultDto.getToItemTrackerType();
				itemFirstType.put(coloringResultDto.getFromItemId(), fromItemToType);
			}
			
			if (fromItemToType.equals(coloringResultDto.getToItemTrackerType())) {
				resultItemIds.add(coloringResultDto.getToItemId());
			}
		}
		
		Set<Integer> availableStoryIds = new HashSet<>();
		// Copies the items loaded from EntityCache for the collected ids into a new list, which is
		// what the method returns.
		List<TrackerItemDto> result = new ArrayList<>(EntityCache.getInstance(user).get(TrackerItemDto.class, resultItemIds));
		
		for (TrackerItemDto trackerItemDto : result) {
			if (trackerItemDto.getTracker().isA(TrackerTypeDto.USERSTORY)) {
				availableStoryIds.add(trackerItemDto.getId());
			}
		}
			
		return result;
	}

	/**
	 * Helper DTO for the getColoringItems query
	 * 
	 */
	public static class ColoringResultDto implements BaseDto {
		
		/**
		 * A query row linking a from-item to a target item, with the target's tracker type.
		 * getColoringItems groups rows by fromItemId, ranks them by toItemTrackerType and collects
		 * toItemId.
		 */
		private Integer fromItemId;
		private Integer toItemId;
		private Integer toItemTrackerType;
		
		public Integer getFromItemId() {
			return fromItemId;
		}
		
		public void setFromItemId(Integer fromItemId) {
			this.fromItemId = fromItemId;
		}
		
		public Integer getToItemId() {
			return toItemId;
		}
		
		public void setToItemId(Integer toItemId) {
			this.toItemId = toItemId;
		}
		
		public Integer getToItemTrackerType() {
			return toItemTrackerType;
		}
		
		public void setToItemTrackerType(Integer toItemTrackerType) {
			this.toItemTrackerType = toItemTrackerType;
		}
	}

}
