/*
 * Declares persistence for item escalation: named, ordered rules stored per level id, plus
 * schedule entries. Rules can be written as a flat collection or grouped into lists by String
 * name, and are read back in that grouped shape. Schedule entries have single and collection
 * create, update and delete, lookups by level, item, tracker or a Date window, and updateAsFired,
 * which reports a boolean.
 */
package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface TrackerItemEscalationDao extends BaseDao<TrackerItemEscalationRuleDto> {

	public void setEscalationRules(Integer levelId, Collection<? extends TrackerItemEscalationRuleDto> rules);

	/**
	 * Takes the same String-keyed grouping that getEscalationRules returns, so a map read back can
	 * be passed here as is.
	 */
	public void setEscalationRules(Integer levelId, Map<String, List<TrackerItemEscalationRuleDto>> rules);

	public Map<String, List<TrackerItemEscalationRuleDto>> getEscalationRules(Integer levelId);

	/**
	 * Selects one rule by level id, String name and int order.
	 */
	public TrackerItemEscalationRuleDto getEscalationRule(Integer levelId, String name, int order);

	public void deleteEscalationRules(Integer levelId);

	public void create(TrackerItemEscalationScheduleDto dto);

	public void create(Collection<? extends TrackerItemEscalationScheduleDto> dtos);

	public int update(TrackerItemEscalationScheduleDto dto);

	public int update(Collection<? extends TrackerItemEscalationScheduleDto> dtos);

	public int delete(TrackerItemEscalationScheduleDto dto);

	public int delete(Collection<? extends TrackerItemEscalationScheduleDto> dtos);

	public int deleteEscalationSchedule(Integer levelId);

	public int deletePendingEscalations(Integer itemId);

	public int deletePendingEscalations(Collection<?> itemIds);

	/**
	 * Limits the deletion to one tracker and a collection of String level names.
	 */
	public int deletePendingEscalationsByTracker(Integer trackerId, Collection<String> levelNames);

	public List<TrackerItemEscalationScheduleDto> getEscalationSchedule(Integer levelId);

	public List<TrackerItemEscalationScheduleDto> getEscalationSchedule(Integer itemId, Integer levelId);

	public List<TrackerItemEscalationScheduleDto> getEscalationSchedule(Collection<?> itemIds);

	public List<TrackerItemEscalationScheduleDto> getEscalationSchedule(Integer trackerId, Collection<?> escalationMembers);

	/**
	 * The from and until Dates bound the window of schedule entries returned.
	 */
	public List<TrackerItemEscalationScheduleDto> getNextScheduledEscalations(Date from, Date until);

	public boolean updateAsFired(TrackerItemEscalationScheduleDto dto);

	public Date getDateOfLastFiredEscalation(Integer itemId);
}
