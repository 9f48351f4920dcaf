/*
 * Backs the popup that records time spent on a tracker item as a new work log item. referenceData
 * resolves the task from "task_id", checks access to its spent-hours field, finds the work log
 * trackers whose subject field references the task's tracker, pre-fills the form on first display
 * and builds a model with the user's own entries and totals. createBinder resets the form on POST
 * before binding. onBindAndValidate then checks the lock, the dates and the spent time, including
 * a 24h-per-day total. onSubmit repeats the access checks, creates the work log item under the
 * task and returns a view that closes the popup and refreshes the shown value.
 * HttpServletRequestMapper supplies overriding parameters to form.reset.
 */
package com.oblavel.codebeamer.controller.bugs;

import com.google.common.collect.Iterators;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.hierarchy.SummationRule;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.utils.AnchoredDate;
import com.oblavel.codebeamer.utils.AnchoredPeriod;
import com.oblavel.codebeamer.utils.CalendarUnit;
import com.oblavel.codebeamer.utils.DurationFormat;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.context.MessageSource;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

public class TimeRecordingController extends CancellableFormController {

	/**
	 * Start of a 90-day period in the past; onBindAndValidate rejects start dates before it and
	 * shows the period size (90) in the error message.
	 */
	public static final AnchoredDate MAX_BACKDATING_DATE = new AnchoredDate(AnchoredPeriod.Edge.Begin, new AnchoredPeriod(AnchoredPeriod.Anchor.Past, 90, CalendarUnit.Day));

	private ProjectManager projectManager;
	private TrackerItemManager trackerItemManager;

	/**
	 * Request wrapper, where the given parameters override the parameters of the wrapped request
	 */
	public static class HttpServletRequestMapper extends HttpServletRequestWrapper {

		/**
		 * Override values, checked with containsKey rather than by value, so a key mapped to null
		 * hides the wrapped request's value: "task_id" -> null makes getParameter("task_id")
		 * return null.
		 */
		private Map<String, String> params;

		public HttpServletRequestMapper(HttpServletRequest request, Map<String, String> params) {
			super(request);
			this.params = params != null ? params : Collections.<String, String>emptyMap();
		}

		@Override
		public String getParameter(String name) {
			return params.containsKey(name) ? params.get(name) : super.getParameter(name);
		}

		@Override
		public Enumeration<String> getParameterNames() {
			// Names from the wrapped request come first, then the override keys, so a name present
			// in both is listed twice.
			Iterator<String> result = Iterators.forEnumeration(super.getParameterNames());
			if (params != null) {
				result = Iterators.concat(result, params.keySet().iterator());
			}
			return Iterators.asEnumeration(result);
		}

		@Override
		public Map<String, String[]> getParameterMap() {
			Map<String, String[]> result = new HashMap<String, String[]>();
			// Each value comes through the overridden getParameterValues, so overrides win, and a
			// name listed twice just writes the same map key again.
			for (Enumeration<String> parameterNames = getParameterNames(); parameterNames.hasMoreElements();) {
				String param = parameterNames.nextElement();
				result.put(param, getParameterValues(param));
			}
			return result;
		}

		@Override
		public String[] getParameterValues(String name) {
			// An override always yields a one-element array, even when its value is null.
			return params.containsKey(name) ? new String[] { params.get(name) } : super.getParameterValues(name);
		}
		
	}

	/**
	 * @param projectManager the project manager to set
	 */
	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
		this.trackerItemManager = trackerItemManager;
	}

	/**
	 * Returns a clone with children, accrued millis and the Aggregated flag cleared, leaving the
	 * cached task untouched; null passes through as null. Every access check and work log tracker
	 * lookup in this class uses this stripped copy.
	 */
	protected static TrackerItemDto getSubject(TrackerItemDto task) {
		TrackerItemDto subject = task;
		if (task != null) {
			subject = task.clone();
			subject.setChildren(null);
			subject.setAccruedMillis(null);
			TrackerItemFlagHandler.clearFlag(subject, TrackerItemDto.Flag.Aggregated);
		}
		return subject;
	}

	public static boolean canRecordSpentHours(final UserDto user, final TrackerItemDto task) {
		// task must be non-null because its id is read first; the result is false if another user
		// holds the lock or no work log tracker is usable.
		return !TrackerItemManager.getInstance().isLockedByAnotherUser(user, task.getId()) && !getWorkLogTrackers(user, getSubject(task)).isEmpty();
	}

	public static List<TrackerDto> getWorkLogTrackers(final UserDto user, final TrackerItemDto task) {
		List<TrackerDto> trackers = Collections.emptyList();
		// Stays empty unless user, task and its tracker are all present and the "timeTracking"
		// license feature is enabled.
		if (user != null && task != null && task.getTracker() != null && LicenseCodeImpl.getInstance().isEnabled("timeTracking")) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			TrackerLayoutDto layout = resolver.getItemLayout(task);
			TrackerLayoutLabelDto spentH = layout.getField(TrackerItemFieldHandler.SPENT_H_LABEL_ID);
			// The task's layout must contain the spent-hours field, that field's aggregation rule
			// must be a SummationRule, and the user must pass the level-2 access check on it.
			if (spentH != null && RuleEngine.getInstance().getRule(spentH.getAggregationRuleId()) instanceof SummationRule && resolver.hasAccess(task, layout, spentH, 2)) {
				trackers = getWorkLogTrackers(user, task.getTracker());
			}
		}
		return trackers;
	}

	public static List<TrackerDto> getWorkLogTrackers(final UserDto user, final TrackerDto tracker) {
		List<TrackerDto> trackers = Collections.emptyList();
		// A work log tracker asked about itself gets the empty list.
		if (tracker != null && tracker.getId() != null && !TrackerTypeDto.WORKLOG.isInstance(tracker)) {
			// Each value of the result maps a field id to the ids of trackers holding that field;
			// only entries keyed by the subject field id are collected, as candidate work log
			// trackers.
			Map<String, Map<Integer, List<Integer>>> referenceFields = TrackerLayoutDaoImpl.getInstance().findReferencingFields(tracker.getId());
			if (referenceFields != null && referenceFields.size() > 0) {
				Set<Integer> trackerIds = new HashSet<Integer>(32);
				for (Map<Integer, List<Integer>> fieldsInTrackers : referenceFields.values()) {
					for (Map.Entry<Integer, List<Integer>> fieldInTrackers : fieldsInTrackers.entrySet()) {
						if (TrackerItemFieldHandler.SUBJECT_LABEL_ID.equals(fieldInTrackers.getKey())) {
							trackerIds.addAll(fieldInTrackers.getValue());
						}
					}
				}
				if (trackerIds.size() > 0) {
					EntityCache cache = EntityCache.getInstance(user);
					// The cached trackers are filtered in place: each one that is not a work log
					// tracker, or, when a user is given, lacks issue_add permission for that user,
					// is removed.
					if ((trackers = cache.get(TrackerDto.class, EntityCache.TRACKER_TYPE, trackerIds)) != null && trackers.size() > 0) {
						for (Iterator<TrackerDto> it = trackers.iterator(); it.hasNext();) {
							TrackerDto check = it.next();
							if (!TrackerTypeDto.WORKLOG.isInstance(check) || (user != null && !cache.hasAccess(check, TrackerPermission.issue_add.bit()))) {
								it.remove();
							}
						}
					}
				}
			}
		}
		return trackers;
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		Integer taskId = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("task_id")));
		TrackerItemDto task = resolver.getEntityCache().getTrackerItem(taskId);// WARNING: task could be null (??)
		TrackerLayoutDto layout = resolver.getItemLayout(task);
		TrackerLayoutLabelDto spentH = layout != null ? layout.getField(TrackerLayoutLabelDto.SPENT_H_LABEL_ID) : null;
		List<TrackerDto> trackers = Collections.emptyList();
		TimeRecordingForm form = (TimeRecordingForm) command;
		TrackerItemDto subject = getSubject(task);
		// Needs the stripped subject and the level-3 access check on its spent-hours field;
		// otherwise the task counts as not accessible.
		if (subject != null && resolver.hasAccess(user, subject, layout, spentH, 3)) {
			if ((trackers = getWorkLogTrackers(user, subject)).isEmpty()) {
				MessageSource messageSource = ControllerUtils.getMessageSource(request);
				// The localized field label falls back to the raw label when no message exists.
				String label = messageSource.getMessage("tracker.field." + spentH.getLabel() + ".label", null, spentH.getLabel(), request.getLocale());
				errors.rejectValue("task_id", "issue.time.recording.no.permission", new Object[] {user.getName(), label}, "The user {0} has no permission to edit/enter {1} in the current task status");
			}
		} else {
			errors.rejectValue("task_id", "issue.time.recording.task.not.accessible", new Object[] {user.getName()}, "The user {0} has no edit permission for the specified task");
		}
		// Only on first display, when the form has no tracker yet: prefers the first tracker in
		// the task's own project, otherwise the first one found.
		if (form.getTracker() == null && trackers.size() > 0) {
			TrackerDto tracker = trackers.get(0);
			for (TrackerDto check : trackers) {
				if (IdentifiableDto.equals(check.getProject(), task.getProject())) {
					tracker = check;
					break;
				}
			}
			// The reset sees tracker_id as the chosen tracker, task_id hidden as null, and
			// source_task_id carrying the task's id.
			Map<String, String> params = new HashMap<String, String>(8);
			params.put("tracker_id", tracker.getId().toString());
			params.put("task_id", null);
			params.put("source_task_id", task.getId().toString());
			form.reset(null, new HttpServletRequestMapper(request, params));
			form.setReferrerUrl(request.getHeader("referer"));
			// A missing start date defaults to today.
			if (form.getTrackerItem().getStartDate() == null) {
				form.getTrackerItem().setStartDate(PersistenceUtils.getToday());
			}
		}
		// personally sums all of the user's entries for this task before the list is cut to 5; for
		// example 8 entries give 5 shown, moreEntries 3, and a total over all 8.
		long personally = 0L;
		int moreEntries = 0;
		List<TrackerItemDto> workLog = trackerItemManager.getTrackerItemDao().getWorkLog(user, task, Collections.singleton(user), null, null, null, TrackerItemRowHandler.RESOLVE_NO_REFERENCES);
		if (workLog != null && workLog.size() > 0) {
			for (TrackerItemDto record : workLog) {
				if (record != null && record.getSpentMillis() != null) {
					personally += record.getSpentMillis();
				}
			}
			if (workLog.size() > 5) {
				moreEntries = workLog.size() - 5;
				workLog = workLog.subList(0, 5);
			}
		}
		DurationFormat durationFormat = new DurationFormat(request.getLocale());
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("user", user);
		model.put("subject", task);
		model.put("workLog", workLog);
		model.put("moreEntries", moreEntries);
		// Always the first allowed tracker, which can differ from the one preselected above for
		// the task's project.
		model.put("tracker_id", trackers != null && trackers.size() > 0 ? trackers.get(0).getId() : null);
		// Field "2" is the same choice field the form exposes as its category.
		model.put("categories", form.getChoiceOptions(String.valueOf(2)));
		model.put("estimation", task != null && task.getEstimatedMillis() != null ? durationFormat.format(task.getEstimatedMillis()) : "--");
		model.put("recording", task != null && task.getSpentMillis() != null ? durationFormat.format(task.getSpentMillis()) : "--");
		model.put("personally", durationFormat.format(personally));
		// True only when both values exist and spent time is strictly greater than the estimate.
		model.put("overtime", task != null && task.getEstimatedMillis() != null && task.getSpentMillis() != null && task.getSpentMillis().compareTo(task.getEstimatedMillis()) > 0);
		return model;
	}

	@Override
	protected ServletRequestDataBinder createBinder(HttpServletRequest request, Object command) throws Exception {
		// On POST the form is reset with task_id hidden, so binding fills a fresh work log item;
		// GET requests bind without a reset.
		if (request.getMethod().equalsIgnoreCase("POST")) {
			Map<String, String> params = new HashMap<String, String>(8);
			params.put("task_id", null);
			TimeRecordingForm form = (TimeRecordingForm) command;
			form.reset(null, new HttpServletRequestMapper(request, params));
		}
		return super.createBinder(request, command);
	}

	@Override
	protected void onBindAndValidate(HttpServletRequest request, Object command, BindException errors) throws Exception {
		super.onBindAndValidate(request, command, errors);
		UserDto user = ControllerUtils.getCurrentUser(request);
		TimeRecordingForm form = (TimeRecordingForm) command;
		Integer taskId = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("task_id")));
		// The lock check uses the raw "task_id" parameter, because TimeRecordingForm ignores
		// task_id during binding.
		if (trackerItemManager.isLockedByAnotherUser(user, taskId)) {
			TrackerItemDto subject = trackerItemManager.findById(user, taskId);
			UserDto locker = trackerItemManager.getLocker(user, taskId);
			errors.reject("document.lockedBy.info", new Object[]{subject, locker}, "\"{0}\" currently locked by {1}");
		}
		TrackerItemDto work = form.getTrackerItem();
		if (work.getStartDate() == null) {
			errors.rejectValue("startDate", "issue.time.recording.startDate.required", null, "The work start date (at least the day) must be specified");
		} else {
			// Both limits are computed in the user's time zone: no earlier than the start of the
			// 90-day window and no later than the end of today.
			if (work.getStartDate().before(MAX_BACKDATING_DATE.getDate(null, user.getTimeZone()))) {
				errors.rejectValue("startDate", "issue.time.recording.startDate.backdated", new Object[]{new Integer(MAX_BACKDATING_DATE.getPeriod().getSize())}, "The work start date must not be backdated by more than {0} days");
			} else if (work.getStartDate().after(AnchoredDate.END_OF_TODAY.getDate(null, user.getTimeZone()))) {
				errors.rejectValue("startDate", "issue.time.recording.startDate.future", null, "The work start date must not be after end of today");
			}
			// End-date checks run in order and stop at the first failure; their errors are
			// reported on "closeDate".
			if (work.getEndDate() != null) {
				long millis = work.getEndDate().getTime() - work.getStartDate().getTime();
				if (!work.getEndDate().after(work.getStartDate())) {
					errors.rejectValue("closeDate", "issue.time.recording.endDate.before.start", null, "The work end must be later than the work begin");
				} else if (millis > 86400000L) {
					errors.rejectValue("closeDate", "issue.time.recording.endDate.24h.after.start", null, "The work end must not be more than 24 hours after the work begin");
				} else if (work.getSpentMillis() != null && work.getSpentMillis() > millis) {
					errors.rejectValue("spentMillis", "issue.time.recording.spentMillis.exceed.period", null, "You cannot have spent these hours in the specified period of time");
				} else if (work.getSpentMillis() == null) {
					// With no spent time entered, it is derived from the span: the project's
					// work-time calendar decides it when one exists, otherwise the whole span
					// counts; for example 09:00 to 17:30 with no calendar gives 30,600,000 ms
					// (8.5h).
					WorkTimeCalendar worktime = work.getProject() != null ? projectManager.getWorkTimeCalender(user, work.getProject().getId()) : null;
					if (worktime != null) {
						Calendar begin = Calendar.getInstance(user.getTimeZone(), user.getLocale());
						Calendar end = (Calendar) begin.clone();
						begin.setTime(work.getStartDate());
						end.setTime(work.getEndDate());
						millis = worktime.getWorkTimeBetween(begin, end);
					}
					work.setSpentMillis(new Long(millis));
				}
			}
		}
		// Spent time must be positive whether it was entered or derived; the daily total is
		// checked only when it is and a start date exists.
		if (work.getSpentMillis() == null || work.getSpentMillis() <= 0L) {
			errors.rejectValue("spentMillis", "issue.time.recording.spentMillis.required", null, "The time spent on the issue must be specified and must be greater than 0");
		} else if (work.getStartDate() != null) {
			// The edges of the calendar day containing the start date in the user's time zone; the
			// query takes work log items with start_date at or after the first edge and before the
			// second.
			Date[] today = AnchoredPeriod.TODAY.getEdges(work.getStartDate(), user.getTimeZone());
			Criteria criteria = new Criteria();
			criteria.add(Restrictions.eq("TRACKER.desc_id", TrackerTypeDto.WORKLOG.getId()));
			criteria.add(Restrictions.ge("TASK.start_date", today[0]));
			criteria.add(Restrictions.lt("TASK.start_date", today[1]));
			// Work log items submitted by this user; the entry being validated is not saved yet,
			// so it is not among them.
			List<TrackerItemDto> workLog = trackerItemManager.getTrackerItemDao().findByUser(user, TrackerItemDao.SUBMITTED_BY, user, true, null, null, null, null, criteria, 0);
			if (workLog != null && workLog.size() > 0) {
				Set<Integer> taskIds = new HashSet<Integer>();
				long totalDay = 0L;
				// Sums recorded time and counts the distinct parent tasks reported in the message.
				for (TrackerItemDto record : workLog) {
					if (record != null && record.getSpentMillis() != null) {
						if (record.getParent() != null) {
							taskIds.add(record.getParent().getId());
						}
						totalDay += record.getSpentMillis();
					}
				}
				// Example: 20h already recorded plus 5h new gives 25h, more than 24h, so it is
				// rejected; the message arguments are name {0}, new time {1}, task count {2} and
				// day total {3}.
				if (totalDay + work.getSpentMillis() > 86400000L) {
					DurationFormat durationFormat = new DurationFormat(request.getLocale());
					errors.rejectValue("spentMillis", "issue.time.recording.spentMillis.userTotalDayExceed24h", new Object[]{user.getName(), durationFormat.format(work.getSpentMillis()), taskIds.size(), durationFormat.format(totalDay)}, "User {0} has already recorded {3} on {2} different tasks at this day. Adding another {1} would exceed 24h/day");
				}
			}
		}
	}

	@Override
	protected ModelAndView onCancel(HttpServletRequest request, HttpServletResponse response, Object command) {
		// Closes the popup without reloading the page.
		return new ModelAndView("/menu/closeInlinePopup.jsp?noReload=true");
	}

	private String closePopupAndRefresh(Integer taskId, String newValue) {
		// The view's script refreshes the task's time field with the formatted total, or "--" when
		// there is none.
		return "/menu/closeInlinePopup.jsp?noReload=true&executeJS=refreshTimeRecordingField(" + taskId + ", '" + newValue + "')";
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TimeRecordingForm form = (TimeRecordingForm) command;
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		Integer taskId = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("task_id")));
		TrackerItemDto task = resolver.getEntityCache().getTrackerItem(taskId);// WARNING: could be null
		TrackerLayoutDto layout = resolver.getItemLayout(task);
		TrackerLayoutLabelDto spentH = layout != null ? layout.getField(TrackerLayoutLabelDto.SPENT_H_LABEL_ID) : null;
		List<TrackerDto> trackers = Collections.emptyList();
		TrackerItemDto worklog = form.getTrackerItem();
		// The task may be null here, which the access check below rejects.
		Long spentMillis = task != null ? task.getSpentMillis() : null;
		DurationFormat durationFormat = new DurationFormat(request.getLocale());
		// Pre-formatted from the task's current spent time; it stays as the shown value if the
		// task cannot be re-read after creation.
		String value = spentMillis == null ? "--" : durationFormat.format(spentMillis.longValue());
		TrackerItemDto subject = getSubject(task);
		if (subject != null && resolver.hasAccess(user, subject, layout, spentH, 3)) {
			if ((trackers = getWorkLogTrackers(user, subject)).isEmpty() || !trackers.contains(worklog.getTracker())) {
				MessageSource messageSource = ControllerUtils.getMessageSource(request);
				String label = messageSource.getMessage("tracker.field." + spentH.getLabel() + ".label", null, spentH.getLabel(), request.getLocale());
				errors.rejectValue("task_id", "issue.time.recording.no.permission", new Object[] {user.getName(), label}, "The user {0} has no permission to edit/enter {1} in the current task status");
			}
		} else {
			errors.rejectValue("task_id", "issue.time.recording.task.not.accessible", new Object[] {user.getName()}, "The user {0} has no edit permission for the specified task");
		}
		// Any validation or access error sends the user back to the form instead of creating the
		// item.
		if (errors.hasErrors()) {
			return showForm(request, response, errors);
		}
		try {
			// The work log item gets the task as parent and only subject and the current user and
			// time as submitter, with versions, milestones and assignee cleared before creation.
			worklog.setParent(task);
			worklog.setSubjects(Collections.singletonList(task));
			worklog.setSubmitter(user);
			worklog.setSubmittedAt(new Date());
			worklog.setVersions(null);
			worklog.setMilestones(null);
			worklog.setAssignedTo(null);
			trackerItemManager.create(user, worklog, new ActionData<TrackerItemDto>(request));
			// Re-read after creation so the popup shows the task's new total.
			TrackerItemDto updated = trackerItemManager.findById(user, taskId);
			if (updated != null) {
				spentMillis = updated.getSpentMillis();
				value = spentMillis == null ? "--" : durationFormat.format(spentMillis.longValue());
			}
		} catch (Throwable ex) {
			// Any failure becomes a global error: its message is HTML-unescaped, "<br/>" turns
			// into a sentence break, and a null message becomes empty.
			String errorMessage = StringEscapeUtils.unescapeHtml4(ex.getMessage());
			errorMessage = errorMessage != null ? errorMessage.replace("<br/>", ".\n") : "";
			errors.reject("errors.message", new Object[] {errorMessage}, "{0}");
			return showForm(request, response, errors);
		}
		return new ModelAndView(closePopupAndRefresh(taskId, value));
	}


}
