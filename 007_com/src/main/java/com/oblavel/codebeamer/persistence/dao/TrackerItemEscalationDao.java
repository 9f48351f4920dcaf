package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Typed on the rule DTO for BaseDao, yet it also creates, updates and deletes schedule DTOs
 * through the overloads below.
 */
public interface TrackerItemEscalationDao extends BaseDao<TrackerItemEscalationRuleDto> {

	/**
	 * Adds the given rules to the database.
	 */
	void setEscalationRules(UserDto user, TrackerDto tracker, Collection<? extends TrackerItemEscalationRuleDto> rules);

	/**
	 * Adds the given rules to the database.
	 */
	void setEscalationRules(UserDto user, TrackerDto tracker, Map<String, List<TrackerItemEscalationRuleDto>> rules);

	/**
	 * Loads the rules from the database.
	 *
	 * @return the mapping.
	 */
	Map<String, List<TrackerItemEscalationRuleDto>> getEscalationRules(UserDto user, TrackerDto tracker);

	/**
	 * Looks up a single rule by a String predicate and an int level within the tracker.
	 */
	TrackerItemEscalationRuleDto getEscalationRule(UserDto user, TrackerDto tracker, String predicate, int level);

	/**
	 * Removes the rules from the database.
	 */
	void deleteEscalationRules(UserDto remover, Integer tracker);

	/**
	 * Create the given reminder.
	 *
	 * @param reminder the reminder to create
	 */
	void createReminder(TrackerItemEscalationScheduleDto reminder);

	/**
	 * Schedule creation alongside createReminder; both take a TrackerItemEscalationScheduleDto.
	 */
	void create(TrackerItemEscalationScheduleDto dto);

	void create(Collection<? extends TrackerItemEscalationScheduleDto> dtos);

	/**
	 * Updates the reminder.
	 *
	 * @return how many were updated. Should be 1.
	 */
	int update(TrackerItemEscalationScheduleDto reminder);

	/**
	 * Returns the affected count; compare it with reminders.size() to find entries that were not
	 * written.
	 */
	int update(Collection<? extends TrackerItemEscalationScheduleDto> reminders);

	/**
	 * Deletes the reminder.
	 *
	 * @return how many were deleted. Should be 1.
	 */
	int delete(TrackerItemEscalationScheduleDto reminder);

	/**
	 * Returns the deleted count; a value below reminders.size() means some reminders were not
	 * found.
	 */
	int delete(Collection<? extends TrackerItemEscalationScheduleDto> reminders);

	/**
	 * Deletes the escalation schedule for the given item.
	 */
	int deleteEscalationSchedule(Integer itemId);

	/**
	 * Deletes all non-fired reminders or escalations.
	 */
	int deletePendingEscalations(Integer itemId);

	/**
	 * Collection form of deletePendingEscalations.
	 */
	int deletePendingEscalations(Collection<?> itemIds);

	/**
	 * Limited to the escalable field names given.
	 */
	int deletePendingEscalationsByTracker(Integer trackerId, Collection<String> escalableFieldName);

	/**
	 * Returns the reminders or escalations for the given item.
	 */
	List<TrackerItemEscalationScheduleDto> getEscalationSchedule(Integer itemId);

	/**
	 * Returns the reminders or escalations for the given item.
	 *
	 * @param tracker the tracker to use.
	 * @param itemId the tracker item from the <code>tracker</code> to use.
	 * @return the schedule loaded from the DB
	 */
	List<TrackerItemEscalationScheduleDto> getEscalationSchedule(TrackerDto tracker, Integer itemId);

	/**
	 * Returns the reminders or escalations for the given items.
	 *
	 * @param tracker the tracker to use.
	 * @param itemIds the tracker items from the <code>tracker</code> to use.
	 * @return the schedule loaded from the DB
	 */
	List<TrackerItemEscalationScheduleDto> getEscalationSchedule(TrackerDto tracker, Collection<?> itemIds);

	/**
	 * Returns the reminders or escalations for the given items.
	 *
	 * @param tracker the tracker to use.
	 * @param itemIds the tracker items from the <code>tracker</code> to use.
	 * @return the schedule loaded from the DB
	 */
	List<TrackerItemEscalationScheduleDto> getEscalationSchedule(TrackerDto tracker,
			Map<String, List<TrackerItemEscalationRuleDto>> rules, Collection<?> itemIds);

	/**
	 * Returns schedules between from and until.
	 */
	List<TrackerItemEscalationScheduleDto> getNextScheduledEscalations(Date from, Date until);

	/**
	 * The boolean result tells whether the schedule was marked fired.
	 */
	boolean updateAsFired(TrackerItemEscalationScheduleDto schedule);

	/**
	 * Returns the date when the last escalation was fired for the given item, or NULL, if no escalation was fired for the item.
	 *
	 * @param itemId the item to check
	 * @return the date of the last escalation
	 */
	Date getDateOfLastFiredEscalation(Integer itemId);

}
