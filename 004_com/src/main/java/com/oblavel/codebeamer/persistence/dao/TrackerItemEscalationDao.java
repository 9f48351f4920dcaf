package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Stores escalation rules per tracker item, together with the schedule entries derived from them.
 */
public interface TrackerItemEscalationDao extends BaseDao<TrackerItemEscalationRuleDto> {

	void setEscalationRules(Integer trackerItemId, Collection<? extends TrackerItemEscalationRuleDto> rules);

	/**
	 * The map variant groups rules by escalation type, matching the shape returned by
	 * getEscalationRules.
	 */
	void setEscalationRules(Integer trackerItemId, Map<String, List<TrackerItemEscalationRuleDto>> rules);

    /**
     * Gets the escalation rules assigned for the specified <code>trackerItemId</code>.
     */
    Map<String, List<TrackerItemEscalationRuleDto>> getEscalationRules(Integer trackerItemId);

    /**
     * Gets the whole rule for the specified {@code trackerItemId} and {@code escalationType}.
     * 
     * @param trackerItemId
     *            The tracker item id to get the rule for.
     * @param escalationType
     *            The type of escalation.
     * @param index
	 *            The indx of the rule. See {@link TrackerItemEscalationRuleDto#columnIndex}.
     * @return The rule for the specified parameters, or {@code null} if no such rule exists.
     */
    TrackerItemEscalationRuleDto getEscalationRule(Integer trackerItemId, String escalationType, int index);

	void deleteEscalationRules(Integer trackerItemId);

	void createReminder(TrackerItemEscalationScheduleDto trackerItemEscalationScheduleDto);

	void create(TrackerItemEscalationScheduleDto trackerItemEscalationScheduleDto);

	void create(Collection<? extends TrackerItemEscalationScheduleDto> trackerItemEscalationScheduleDtos);

	/**
	 * The int return values from update and delete are counts reported by the implementation.
	 */
	int update(TrackerItemEscalationScheduleDto trackerItemEscalationScheduleDto);

	int update(Collection<? extends TrackerItemEscalationScheduleDto> trackerItemEscalationScheduleDtos);

	int delete(TrackerItemEscalationScheduleDto trackerItemEscalationScheduleDto);

	int delete(Collection<? extends TrackerItemEscalationScheduleDto> trackerItemEscalationScheduleDtos);

	int deleteEscalationSchedule(Integer trackerItemId);

	/**
	 * Removes only pending entries. Schedule entries that have already fired are left alone.
	 */
	int deletePendingEscalations(Integer trackerItemId);

	int deletePendingEscalations(Collection<?> trackerItemIds);

	/**
	 * Limited to the given escalation types within a single tracker.
	 */
	int deletePendingEscalationsByTracker(Integer trackerId, Collection<String> escalationTypes);

	TrackerItemEscalationScheduleDto getEntry(TrackerItemEscalationScheduleDto trackerItemEscalationDto);

	List<TrackerItemEscalationScheduleDto> getEscalationSchedule(Integer trackerItemId);

	List<TrackerItemEscalationScheduleDto> getEscalationSchedule(Integer trackerItemId, Integer ruleId);

	List<TrackerItemEscalationScheduleDto> getEscalationSchedule(Collection<?> trackerItemIds);

	List<TrackerItemEscalationScheduleDto> getEscalationSchedule(Integer id, Collection<?> types);

	/**
	 * Returns the schedule entries due between from and to.
	 */
	List<TrackerItemEscalationScheduleDto> getNextScheduledEscalations(Date from, Date to);

	/**
	 * Returns whether the entry was actually marked as fired, so callers can detect that the
	 * marking did not happen.
	 */
	boolean updateAsFired(TrackerItemEscalationScheduleDto trackerItemEscalationScheduleDto);

	Date getDateOfLastFiredEscalation(Integer trackerItemId);

}
