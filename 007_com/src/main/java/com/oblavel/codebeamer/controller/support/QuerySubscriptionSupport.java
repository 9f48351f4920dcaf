/*
 * Turns the form input of a query subscription into scheduler job data, and turns stored jobs back
 * into readable text. getReportScheduleJobData parses a comma-separated recipient string into user
 * and role id lists: a "0" entry stands for the current user and "project_role" entries name
 * project roles. It pairs them with a daily, weekly or monthly frequency, and parseRoles writes
 * the role map back into the same string format. getSubscriptionsForUser loads the user's jobs,
 * keeps those whose query the user can still find, and describes each schedule with localized
 * messages and the weekday labels from getDaysOfWeek. getPossibleRecipients groups a query's
 * aggregated permissions into projects with roles sorted by name.
 */
package com.oblavel.codebeamer.controller.support;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.controller.QuerySubscriptionFrequencyCommand;
import com.oblavel.codebeamer.date.PredefinedDateRangeSupport;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.report.schedule.ReportQuartzScheduleDto;
import com.oblavel.codebeamer.manager.report.schedule.ReportScheduleFrequencyDataDto;
import com.oblavel.codebeamer.manager.report.schedule.ReportScheduleFrequencyDataDto.FrequencyDay;
import com.oblavel.codebeamer.manager.report.schedule.ReportScheduleFrequencyDataDto.FrequencyType;
import com.oblavel.codebeamer.manager.report.schedule.ReportScheduleJobDataDto;
import com.oblavel.codebeamer.manager.report.schedule.ReportScheduler;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.ObjectQuartzScheduleDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.ui.view.table.CalendarEntryDecorator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
public class QuerySubscriptionSupport {
	/**
	 * Separates recipient entries, as in "0,12_3,12_5"; getRecipientRoles and parseRoles both use
	 * it, so the string they read and the string they write share one format.
	 */
	public static final char RECIPIENT_SEPARATOR_CHAR = ',';
	/**
	 * Splits a role recipient into project id and role id, so "12_3" means project 12, role 3.
	 */
	public static final char PROJECT_ROLE_SEPARATOR_CHAR = '_';

	@Autowired
	private CbQLManager cbQLManager;

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private RoleDao roleDao;

	@Autowired
	private ReportScheduler reportScheduler;

	@Autowired
	private MessageSource messageSource;

	/**
	 * Only builds the record, linking the query id and cron expression to the user; the group and
	 * type ids are the same for every subscription made here, and nothing is stored or scheduled
	 * by this method.
	 */
	public ObjectQuartzScheduleDto createJob(UserDto user, String name, Integer queryId, String cron) {
		ObjectQuartzScheduleDto result = new ObjectQuartzScheduleDto();
		result.setName(name);
		result.setGroupId(EntityCache.ARTIFACT_TYPE);
		result.setTypeId(29);
		result.setObjectId(queryId);
		result.setCron(cron);
		result.setUserId(user.getId());

		return result;
	}

	/**
	 * Fills the same job data type that getFrequencyText later reads back from a job's data as
	 * JSON, so fields set here are the ones the text is built from.
	 */
	public ReportScheduleJobDataDto getReportScheduleJobData(UserDto user, String recipients,
			Integer resultThreshold, QuerySubscriptionFrequencyCommand frequency) {
		ReportScheduleJobDataDto scheduleData = new ReportScheduleJobDataDto();
		List<Integer> userIds = new ArrayList<Integer>();
		if (isPersonalSubscription(recipients)) {
			userIds.add(user.getId());
		}
		Map<Integer, List<Integer>> roleIds = getRecipientRoles(recipients);
		// The lists are set only when non-empty, so a subscription without a "0" entry leaves the
		// user ids unset rather than setting an empty list.
		if (! userIds.isEmpty()) {
			scheduleData.setUserIds(userIds);
		}
		if (! roleIds.isEmpty()) {
			scheduleData.setRoleIds(roleIds);
		}
		if (resultThreshold != null) {
			scheduleData.setResultThreshold(resultThreshold);
		}
		ReportScheduleFrequencyDataDto frequencyData = null;
		// Defaults to once per day; only the every-4-hours flag changes it, whatever the frequency
		// type is.
		FrequencyDay frequencyDay = FrequencyDay.ONCE_PER_DAY;
		if (frequency.isEvery4Hours()) {
			frequencyDay = FrequencyDay.EVERY_4_HOURS;
		}
		// Daily takes precedence over weekly and weekly over monthly; if none is set, the
		// frequency data stays null.
		if (frequency.isDaily()) {
			frequencyData = createDailyFrequencyData(frequencyDay, frequency.getFrequencyAt());
		} else if (frequency.isWeekly()) {
			frequencyData = createWeeklyFrequencyData(frequencyDay, frequency.getFrequencyAt(), frequency.getWeekdays());
		} else if (frequency.isMonthly()) {
			frequencyData = createMonthlyFrequencyData(frequencyDay, frequency.getFrequencyAt(), frequency.getDayOfMonth(),
					frequency.getMonthlyWeekdayNumber(), frequency.getMonthlyWeekdayDay());
		}
		scheduleData.setFrequencyData(frequencyData);

		return scheduleData;
	}

	private ReportScheduleFrequencyDataDto createDailyFrequencyData(FrequencyDay frequencyDay,
			Integer frequencyAt) {
		ReportScheduleFrequencyDataDto result = new ReportScheduleFrequencyDataDto();
		result.setFrequencyType(FrequencyType.DAILY);
		result.setFrequencyDay(frequencyDay);
		result.setFrequencyAt(frequencyAt);

		return result;
	}

	private ReportScheduleFrequencyDataDto createWeeklyFrequencyData(FrequencyDay frequencyDay,
			Integer frequencyAt, String weekdays) {
		ReportScheduleFrequencyDataDto result = new ReportScheduleFrequencyDataDto();
		result.setFrequencyType(FrequencyType.WEEKLY);
		result.setFrequencyDay(frequencyDay);
		result.setFrequencyAt(frequencyAt);
		result.setWeekdays(weekdays);

		return result;
	}

	/**
	 * Day of month and the nth-weekday pattern exclude each other: a non-empty day of month such
	 * as "L" is stored alone, otherwise the weekday number and weekday are stored, even when they
	 * are null.
	 */
	private ReportScheduleFrequencyDataDto createMonthlyFrequencyData(FrequencyDay frequencyDay,
			Integer frequencyAt, String dayOfMonth, String monthlyWeekdayNumber, Integer monthlyWeekdayDay) {
		ReportScheduleFrequencyDataDto result = new ReportScheduleFrequencyDataDto();
		result.setFrequencyType(FrequencyType.MONTHLY);
		result.setFrequencyDay(frequencyDay);
		result.setFrequencyAt(frequencyAt);
		if ((dayOfMonth != null) && (! dayOfMonth.isEmpty())) {
			result.setDayOfMonth(dayOfMonth);
		} else {
			result.setMonthlyWeekdayNumber(monthlyWeekdayNumber);
			result.setMonthlyWeekdayDay(monthlyWeekdayDay);
		}

		return result;
	}

	/**
	 * True when any entry is exactly "0", so "12_3,0" yields true while "10" or "0_5" do not.
	 */
	private boolean isPersonalSubscription(String recipients) {
		String[] recipientsArray = StringUtils.split(recipients, RECIPIENT_SEPARATOR_CHAR);
		for (String recipient : recipientsArray) {
			if (recipient.equals("0")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps project id to role ids in entry order, e.g. "12_3,0,12_5,7_2" gives {12:[3,5], 7:[2]};
	 * the "0" entry is skipped, a repeated entry adds its role id again, and an entry without two
	 * numeric parts throws and aborts the call.
	 */
	private Map<Integer, List<Integer>> getRecipientRoles(String recipients) {
		String[] recipientsArray = StringUtils.split(recipients, RECIPIENT_SEPARATOR_CHAR);
		Map<Integer, List<Integer>> result = new HashMap<Integer, List<Integer>>();
		for (String recipient : recipientsArray) {
			if (recipient.equals("0")) {
				continue;
			}
			String[] recipientParts = StringUtils.split(recipient, PROJECT_ROLE_SEPARATOR_CHAR);
			Integer projectId = Integer.valueOf(recipientParts[0]);
			Integer roleId = Integer.valueOf(recipientParts[1]);
			if (result.containsKey(projectId)) {
				List<Integer> roleIdsPerProject = result.get(projectId);
				if (roleIdsPerProject == null) {
					roleIdsPerProject = new ArrayList<Integer>();
					roleIdsPerProject.add(roleId);
				} else {
					roleIdsPerProject.add(roleId);
				}
				result.put(projectId, roleIdsPerProject);
			} else {
				List<Integer> roleIdsPerProject = new ArrayList<Integer>();
				roleIdsPerProject.add(roleId);
				result.put(projectId, roleIdsPerProject);
			}
		}
		return result;
	}

	/**
	 * Jobs whose query the user can no longer find are left out, so the result can be shorter than
	 * the job list.
	 */
	public List<ReportQuartzScheduleDto> getSubscriptionsForUser(UserDto user, HttpServletRequest request) {
		final List<ObjectQuartzScheduleDto> jobs = reportScheduler.findJobsByUser(user);
		// Built once from the request and shared by the text of every job.
		final LinkedHashMap<Integer, String> daysOfWeek = getDaysOfWeek(request);

		final List<ReportQuartzScheduleDto> result = new ArrayList<ReportQuartzScheduleDto>(jobs.size());

		for (ObjectQuartzScheduleDto job : jobs) {
			Integer queryId = job.getObjectId();
			CbQLDto cbQLDto = cbQLManager.findById(user, queryId);
			if (cbQLDto != null) {
				result.add(new ReportQuartzScheduleDto(job, cbQLDto, getFrequencyText(job, daysOfWeek, request)));
			}
		}

		return result;
	}

	/**
	 * Builds text such as "<weekly>: <recurs on> A, B <once per day> <at> 9:00" for a weekly job
	 * on two weekday ids at hour 9, where A and B are the labels of those ids.
	 */
	private String getFrequencyText(ObjectQuartzScheduleDto job, LinkedHashMap<Integer, String> daysOfWeeks,
			HttpServletRequest request) {
		String result = "";
		// A new mapper is made on each call; the request locale chooses the language of every
		// message.
		ObjectMapper mapper = new ObjectMapper();
		Locale locale = request.getLocale();
		try {
			// Any failure from here on, such as data that cannot be read or missing frequency
			// data, lands in the catch and returns the text built so far, which may be empty.
			ReportScheduleJobDataDto reportData = mapper.readValue(job.getData(), ReportScheduleJobDataDto.class);
			ReportScheduleFrequencyDataDto frequencyData = reportData.getFrequencyData();
			FrequencyDay frequencyDay = frequencyData.getFrequencyDay();
			String dailyPart = "";
			if (frequencyDay.equals(FrequencyDay.ONCE_PER_DAY)) {
				dailyPart += messageSource.getMessage("queries.frequency.once.per.day", null, locale);
			}
			if (frequencyDay.equals(FrequencyDay.EVERY_4_HOURS)) {
				dailyPart += messageSource.getMessage("queries.frequency.every.4.hours", null, locale);
			}
			// This time part ends every branch, e.g. a frequencyAt of 9 becomes "9:00".
			dailyPart += " " + messageSource.getMessage("queries.subscription.at.label", null, locale);
			dailyPart += " " + frequencyData.getFrequencyAt().toString() + ":00";
			if (frequencyData.getFrequencyType().equals(FrequencyType.DAILY)) {
				result += messageSource.getMessage("queries.frequency.daily", null, locale) + ": ";
				result += dailyPart;
				return result;
			}
			if (frequencyData.getFrequencyType().equals(FrequencyType.WEEKLY)) {
				result += messageSource.getMessage("queries.frequency.weekly", null, locale) + ": ";
				result += messageSource.getMessage("queries.subscription.recurs.on.label", null, locale) + " ";
				String weekdayIdsString = frequencyData.getWeekdays();
				// Weekday ids are stored as comma-separated numbers and each is looked up in the
				// label map.
				String [] weekdays = StringUtils.split(weekdayIdsString, ',');
				List<String> weekdaysString = new ArrayList<String>(weekdays.length);
				for (String weekday : weekdays) {
					Integer weekdayId = Integer.valueOf(weekday);
					weekdaysString.add(daysOfWeeks.get(weekdayId));
				}
				result += StringUtils.join(weekdaysString, ", ") + " ";
				result += dailyPart;
				return result;
			}
			if (frequencyData.getFrequencyType().equals(FrequencyType.MONTHLY)) {
				result += messageSource.getMessage("queries.frequency.monthly", null, locale) + ": ";
				String dayOfMonth = frequencyData.getDayOfMonth();
				// A stored day of month takes the day-based branch, in which "1" and "L" get their
				// own labels and any other value is shown as the number itself.
				if (dayOfMonth != null) {
					result += messageSource.getMessage("queries.subscription.recurs.on.label", null, locale) + " ";
					if (dayOfMonth.equals("1")) {
						result += messageSource.getMessage("queries.subscription.first.day.of.label", null, locale);
					} else if (dayOfMonth.equals("L")) {
						result += messageSource.getMessage("queries.subscription.last.day.of.label", null, locale);
					} else {
						result += messageSource.getMessage("queries.subscription.day.label", null, locale) + " " + dayOfMonth;
					}
					result += " " + dailyPart;
					return result;
				}
				// Otherwise the nth-weekday pattern applies; a weekday number other than "1" to
				// "4" or "L" adds no ordinal label.
				String weekdayNumber = frequencyData.getMonthlyWeekdayNumber();
				Integer weekdayDay = frequencyData.getMonthlyWeekdayDay();
				result += messageSource.getMessage("queries.subscription.recurs.on.the.label", null, locale) + " ";
				if (weekdayNumber.equals("1")) {
					result += messageSource.getMessage("queries.subscription.first.label", null, locale);
				} else if (weekdayNumber.equals("2")) {
					result += messageSource.getMessage("queries.subscription.second.label", null, locale);
				} else if (weekdayNumber.equals("3")) {
					result += messageSource.getMessage("queries.subscription.third.label", null, locale);
				} else if (weekdayNumber.equals("4")) {
					result += messageSource.getMessage("queries.subscription.fourth.label", null, locale);
				} else if (weekdayNumber.equals("L")) {
					result += messageSource.getMessage("queries.subscription.last.label", null, locale);
				}
				// A weekday id without a label is concatenated as "null".
				result += " " + daysOfWeeks.get(weekdayDay) + " "
						+ messageSource.getMessage("queries.subscription.of.every.month.label", null, locale) + " ";
				result += dailyPart;

				return result;
			}

			// Reached only for a frequency type other than the three handled, giving an empty
			// string.
			return result;
		}
		catch (Throwable ex) {
			return result;
		}
	}

	/**
	 * Reverses getRecipientRoles, e.g. {12:[3,5]} becomes "12_3,12_5" in the map's iteration
	 * order; null or empty input gives "", and no "0" personal entry is ever produced.
	 */
	public String parseRoles(Map<Integer, List<Integer>> roles) {
		String result = "";
		if ((roles != null) && (! roles.isEmpty())) {
			List<String> resultArray = new ArrayList<String>();
			for (Map.Entry<Integer, List<Integer>> entry : roles.entrySet()) {
				List<Integer> roleIds = entry.getValue();
				for (Integer roleId : roleIds) {
					resultArray.add(entry.getKey().toString() + PROJECT_ROLE_SEPARATOR_CHAR + roleId.toString());
				}
			}
			return StringUtils.join(resultArray, RECIPIENT_SEPARATOR_CHAR);
		}
		return result;
	}

	/**
	 * Empty when the user cannot find the query; otherwise drops projects and roles that cannot be
	 * found and sorts each project's roles by name.
	 */
	public Map<ProjectDto, List<RoleDto>> getPossibleRecipients(UserDto user, Integer queryId) {
		Map<ProjectDto, List<RoleDto>> result = new HashMap<ProjectDto, List<RoleDto>>();
		CbQLDto query = cbQLManager.findById(user, queryId);
		if (query == null) {
			return result;
		}
		List<AccessPermissionDto> permissions = cbQLManager.getQueryPermissionsAggregated(queryId);
		// Groups role ids by project id; a repeated project and role pair adds that role twice.
		Map<Integer, List<Integer>> permissionMap = new HashMap<Integer, List<Integer>>();
		for (AccessPermissionDto permission : permissions) {
			Integer projectId = permission.getProjectId();
			Integer roleId = permission.getRoleId();
			if (permissionMap.get(projectId) == null) {
				List<Integer> roleIds = new ArrayList<Integer>();
				roleIds.add(roleId);
				permissionMap.put(projectId, roleIds);
			} else {
				List<Integer> existingRoleIds = permissionMap.get(projectId);
				existingRoleIds.add(roleId);
				permissionMap.put(projectId, existingRoleIds);
			}
		}
		for (Map.Entry<Integer, List<Integer>> entry : permissionMap.entrySet()) {
			ProjectDto project = projectManager.findById(user, entry.getKey());
			if (project != null) {
				List<RoleDto> roles = new ArrayList<RoleDto>();
				for (Integer roleId : entry.getValue()) {
					RoleDto role = roleDao.findById(roleId);
					if (role != null) {
						roles.add(role);
					}
				}
				// A role with a null name compares as equal to any other, so the sort leaves it
				// wherever it lands.
				Collections.sort(roles, new Comparator<RoleDto>() {
					@Override
					public int compare(RoleDto o1, RoleDto o2) {
						if ((o1 == null) || (o2 == null) || (o1.getName() == null) || (o2.getName() == null)) {
							return 0;
						}
						return o1.getName().compareTo(o2.getName());
					}
				});
				result.put(project, roles);
			}
		}

		return result;
	}

	/**
	 * Drops null and 0 ids and keeps the other ids in the decorator's order, except id 1: it comes
	 * first when the first day of week is 0, last when it is 1, and is omitted for any other
	 * value.
	 */
	public LinkedHashMap<Integer, String> getDaysOfWeek(HttpServletRequest request) {
		CalendarEntryDecorator decorator = new CalendarEntryDecorator(request);
		Integer firstDayOfWeek = PredefinedDateRangeSupport.getFirstDayOfWeek(request);
		Map<Integer, String> weekDays = decorator.getWeekdays();
		LinkedHashMap<Integer, String> result = new LinkedHashMap<Integer, String>();
		for (Map.Entry<Integer, String> entry : weekDays.entrySet()) {
			Integer dayId = entry.getKey();
			String dayLabel = entry.getValue();
			if (dayId == null || dayId.equals(0)) {
				continue;
			}
			if (dayId.equals(1)) {
				if (firstDayOfWeek.equals(0)) {
					result.put(dayId, dayLabel);
				}
				continue;
			}
			result.put(dayId, dayLabel);
		}

		// append Sunday to the end of the week as we put Monday first
		if (firstDayOfWeek.equals(1)) {
			result.put(1, weekDays.get(1));
		}

		return result;
	}
}
