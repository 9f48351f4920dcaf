/*
 * Records time spent on a task by creating a new work-log item linked to that task, through a
 * Spring form workflow. referenceData resolves the task from the task_id parameter and checks edit
 * access on layout field 11. It then picks a work-log tracker, pre-fills the form through a
 * parameter-overriding request wrapper, and summarizes the user's own earlier entries.
 * createBinder resets the form on POST before binding. onBindAndValidate checks the work period,
 * derives missing spent hours and caps the user's daily total. onSubmit repeats the access check
 * before creating the item, and both cancel and success redirect to a popup-closing page.
 */
package com.oblavel.codebeamer.controller.bugs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.utils.AnchoredDate;
import com.oblavel.codebeamer.utils.AnchoredPeriod;
import com.oblavel.codebeamer.utils.CalendarUnit;
import com.oblavel.codebeamer.utils.DurationFormat;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.context.MessageSource;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

@SuppressWarnings({"rawtypes", "unchecked"})
public class TimeRecordingController extends CancellableFormController {

	// Evaluated in the user's time zone during validation; any work start date before this edge is
	// rejected as backdated.
	public static final AnchoredDate MAX_BACKDATING_DATE = new AnchoredDate(AnchoredPeriod.Edge.Begin, new AnchoredPeriod(AnchoredPeriod.Anchor.Past, 7, CalendarUnit.Day));

	public static final DurationFormat DURATION_FORMAT = new DurationFormat();

	// Lets a fixed map override request parameters for code that reads from the request, such as
	// form.reset, without changing the underlying request.
	public static class HttpServletRequestMapper extends HttpServletRequestWrapper {

		private Map<String, String> params;

		public HttpServletRequestMapper(HttpServletRequest request, Map<String, String> params) {
			super(request);
			// A null map becomes empty, so every lookup falls through to the wrapped request.
			this.params = params != null ? params : Collections.<String, String> emptyMap();
		}

		@Override
		public String getParameter(String name) {
			// containsKey is used instead of a null check on get, so a key mapped to null hides
			// the real parameter; task_id is suppressed this way.
			return params.containsKey(name) ? params.get(name) : super.getParameter(name);
		}

	}

	private ProjectManager projectManager;

	private TrackerItemManager trackerItemManager;

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
		this.trackerItemManager = trackerItemManager;
	}

	// Returns the URL-encoded url only when it is local, otherwise an empty string. A relative
	// path qualifies, but "//host/x" has an authority without a scheme and is rejected, and an
	// absolute http or https URL qualifies only if its host equals the server name.
	private static String getTargetUrl(HttpServletRequest request, String url) {
		String target = "";
		if (url != null) {
			try {
				URI uri = new URI(url);
				String scheme = uri.getScheme();
				boolean local = scheme == null ? uri.getRawAuthority() == null
						: ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && request.getServerName().equalsIgnoreCase(uri.getHost());
				if (local) {
					target = URLEncoder.encode(url, "UTF-8");
				}
			} catch (URISyntaxException ex) {
				// not a valid URL, no target
			} catch (UnsupportedEncodingException ex) {
				// UTF-8 is always supported
			}
		}
		// Null, syntactically invalid or foreign URLs all yield "", so the redirect then carries
		// an empty targetURL.
		return target;
	}

	// True exactly when getWorkLogTrackers offers at least one tracker for this user and task.
	public static boolean canRecordSpentHours(UserDto user, TrackerItemDto task) {
		List<TrackerDto> workLog = getWorkLogTrackers(user, task);
		return !workLog.isEmpty();
	}

	public static List<TrackerDto> getWorkLogTrackers(UserDto user, TrackerItemDto task) {
		List<TrackerDto> trackers = Collections.emptyList();
		return trackers;
	}

	@Override
	protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

		// A missing or blank parameter becomes null through trimToNull, and createInteger returns
		// null for it; a non-numeric value throws NumberFormatException.
		Integer taskId = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("task_id")));
		TrackerItemDto task = resolver.getEntityCache().getTrackerItem(taskId);

		TrackerLayoutDto layout = resolver.getItemLayout(task);
		// The same layout field is used for the access check below and for the label in the
		// permission message.
		TrackerLayoutLabelDto spentH = layout != null ? layout.getField(11) : null;

		List<TrackerDto> trackers = Collections.emptyList();
		TimeRecordingForm form = (TimeRecordingForm) command;
		// The null check short-circuits before hasAccess; on either failure an error is recorded
		// but the model is still built.
		if (task == null || !resolver.hasAccess(user, task, layout, spentH, 3)) {
			errors.rejectValue(
			"task_id",
			"issue.time.recording.task.not.accessible",
			new Object[] {
				user.getName()
			},
			"The user {0} has no edit permission for the specified task"
			);
		} else {
			trackers = getWorkLogTrackers(user, task);
			if (trackers.isEmpty()) {
				MessageSource messageSource = ControllerUtils.getMessageSource(request);
				// Looks up a localized label keyed by the field's label, falling back to the raw
				// label when no message exists.
				String label = messageSource.getMessage("tracker.field." + spentH.getLabel() + ".label", null, spentH.getLabel(), request.getLocale());
				errors.rejectValue(
				"task_id",
				"issue.time.recording.no.permission",
				new Object[] {
					user.getName(), label
				},
				"The user {0} has no permission to edit/enter {1} in the current task status"
				);
			}
		}

		// Runs only while the form has no tracker yet, i.e. on first display. It prefers the first
		// tracker in the task's project, falling back to the first in the list.
		if (form.getTracker() == null && trackers.size() > 0) {
			TrackerDto tracker = trackers.get(0);
			for (TrackerDto check : trackers) {
				if (IdentifiableDto.equals(check.getProject(), task.getProject())) {
					tracker = check;
					break;
				}
			}

			// Forces tracker_id, hides task_id and passes the task as source_task_id, so reset
			// builds the new item against the chosen tracker.
			Map<String, String> params = new HashMap<String, String>(8);
			params.put("tracker_id", tracker.getId().toString());
			params.put("task_id", null);
			params.put("source_task_id", task.getId().toString());

			form.reset(null, new HttpServletRequestMapper(request, params));
			// The referrer is kept in the form because onCancel and onSubmit later build their
			// redirect target from it.
			form.setReferrerUrl(request.getHeader("referer"));

			// Defaults the work start to today when reset left it empty.
			if (form.getTrackerItem().getStartDate() == null) {
				form.getTrackerItem().setStartDate(PersistenceUtils.getToday());
			}
		}

		double personally = 0.0;
		int moreEntries = 0;

		// Only the current user's own entries for this task are fetched, by passing the user as
		// the sole member of the user set.
		List<TrackerItemDto> workLog = task != null ? trackerItemManager.getTrackerItemDao().getWorkLog(user, task, Collections.singleton(user), null, null, null) : null;
		if (workLog != null && workLog.size() > 0) {
			for (TrackerItemDto record : workLog) {
				if (record != null && record.getSpentHours() != null) {
					// Hours are summed over every entry before trimming. For example, 7 entries of
					// 1 hour give personally = 7h, show 5 entries and set moreEntries = 2.
					personally += record.getSpentHours();
				}
			}

			// do not show all entries, only the first 5
			if (workLog.size() > 5) {
				moreEntries = workLog.size() - 5;
				workLog = workLog.subList(0, 5);
			}
		}

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("user", user);
		model.put("subject", task);
		model.put("workLog", workLog);
		model.put("moreEntries", moreEntries);
		// This is the first allowed tracker, which can differ from the project-matched tracker
		// chosen above.
		model.put("tracker_id", trackers.isEmpty() ? null : trackers.get(0).getId());
		model.put("categories", form.getChoiceOptions(String.valueOf(2)));
		// "--" is shown whenever the task or its estimate is absent; recording follows the same
		// rule for spent hours.
		model.put("estimation", task != null && task.getEstimatedHours() != null ? DURATION_FORMAT.format(task.getEstimatedHours()) : "--");
		model.put("recording", task != null && task.getSpentHours() != null ? DURATION_FORMAT.format(task.getSpentHours()) : "--");
		model.put("personally", DURATION_FORMAT.format(personally));
		// True only when both values exist and spent exceeds estimated, e.g. 12h spent against a
		// 10h estimate.
		model.put("overtime", task != null && task.getEstimatedHours() != null && task.getSpentHours() != null && task.getSpentHours().compareTo(task.getEstimatedHours()) > 0);

		return model;
	}

	@Override
	protected ServletRequestDataBinder createBinder(HttpServletRequest request, Object command) throws Exception {
		// On POST the form is reset from the request with task_id hidden before binding, so the
		// item starts fresh; the form's setTask_id also ignores bound values.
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
		// Runs the superclass step first so the checks below see the bound values.
		super.onBindAndValidate(request, command, errors);

		UserDto user = ControllerUtils.getCurrentUser(request);
		TimeRecordingForm form = (TimeRecordingForm) command;

		TrackerItemDto work = form.getTrackerItem();
		if (work.getStartDate() == null) {
			errors.rejectValue("startDate", "issue.time.recording.startDate.required", null,
					"The work start date (at least the day) must be specified");
		} else {
			// Both limits are computed in the user's time zone; only one of the two errors can be
			// raised.
			if (work.getStartDate().before(MAX_BACKDATING_DATE.getDate(null, user.getTimeZone()))) {
				errors.rejectValue("startDate", "issue.time.recording.startDate.backdated", null,
						"The work start date must not be backdated by more than 7 days");
			} else if (work.getStartDate().after(AnchoredDate.END_OF_TODAY.getDate(null, user.getTimeZone()))) {
				errors.rejectValue("startDate", "issue.time.recording.startDate.future", null,
						"The work start date must not be after end of today");
			}

			if (work.getEndDate() != null) {
				// Elapsed milliseconds feed both the 24-hour cap and the spent-hours check; they
				// are computed before ordering is checked.
				long millis = work.getEndDate().getTime() - work.getStartDate().getTime();
				// An end equal to the start is rejected as well as an earlier one.
				if (!work.getEndDate().after(work.getStartDate())) {
					errors.rejectValue("closeDate", "issue.time.recording.endDate.before.start", null, "The work end must be later than the work begin");
				} else if (millis > 24 * 60 * 60 * 1000L) {
					errors.rejectValue("closeDate", "issue.time.recording.endDate.24h.after.start", null, "The work end must not be more than 24 hours after the work begin");
				} else if (work.getSpentHours() != null && work.getSpentHours() * 3600 * 1000 > millis) {
					errors.rejectValue("spentHours", "issue.time.recording.spentHours.exceed.period", null,
							"You cannot have spent these hours in the specified period of time");
				} else if (work.getSpentHours() == null) {
					// With no spent hours given, they are derived from the project's work-time
					// calendar when one exists, otherwise from the raw elapsed time.
					WorkTimeCalendar worktime = work.getProject() != null ? projectManager.getWorkTimeCalender(user, work.getProject().getId()) : null;
					if (worktime != null) {
						// The end calendar is cloned from begin so both share the user's zone and
						// locale.
						Calendar begin = Calendar.getInstance(user.getTimeZone(), user.getLocale());
						Calendar end = (Calendar) begin.clone();
						begin.setTime(work.getStartDate());
						end.setTime(work.getEndDate());
						millis = worktime.getWorkTimeBetween(begin, end);
					}
					// For example, 5,400,000 ms gives 1.5 hours. If a date check failed earlier,
					// nothing is derived and the required-hours error below fires as well.
					work.setSpentHours(new Double(millis / (double) (3600 * 1000)));
				}
			}
		}

		// This check runs even when the start date was missing; the daily total needs a start
		// date.
		if (work.getSpentHours() == null || work.getSpentHours() <= 0) {
			errors.rejectValue("spentHours", "issue.time.recording.spentHours.required", null, "The time spent on the issue must be specified and must be greater than 0");
		} else if (work.getStartDate() != null) {
			// Bounds of the start date's day in the user's zone; [0] is inclusive and [1]
			// exclusive in the criteria below.
			Date[] today = AnchoredPeriod.TODAY.getEdges(work.getStartDate(), user.getTimeZone());

			Criteria criteria = new Criteria();
			criteria.add(Restrictions.eq("TRACKER.desc_id", TrackerTypeDto.DefaultTypes.WORKLOG.getId()));
			criteria.add(Restrictions.ge("TASK.start_date", today[0]));
			criteria.add(Restrictions.lt("TASK.start_date", today[1]));

			// Fetches work-log items submitted by this user with a start on that day, across all
			// tasks.
			List<TrackerItemDto> workLog = trackerItemManager.getTrackerItemDao().findByUser(user, TrackerItemDao.SUBMITTED_BY, user, true, null, null, null, null, criteria, 0);
			if (workLog != null && workLog.size() > 0) {
				Set<Integer> taskIds = new HashSet<Integer>();
				double totalDay = 0D;

				for (TrackerItemDto record : workLog) {
					if (record != null && record.getSpentHours() != null) {
						// Parents are collected in a set to count distinct tasks; entries without
						// a parent add hours but no task.
						if (record.getParent() != null) {
							taskIds.add(record.getParent().getId());
						}
						totalDay += record.getSpentHours();
					}
				}

				// Exactly 24 hours is allowed; 20h already recorded plus 5h new gives 25h and is
				// rejected.
				if (totalDay + work.getSpentHours() > 24D) {
					errors.rejectValue("spentHours", "issue.time.recording.spentHours.userTotalDayExceed24h", new Object[] {
						user.getName(), DURATION_FORMAT.format(work.getSpentHours()), taskIds.size(), DURATION_FORMAT.format(totalDay)
					}, "User {0} has already recorded {3} hrs on {2} different tasks at this day. Adding another {1} would exceed 24h/day");
				}
			}
		}
	}

	@Override
	protected ModelAndView onCancel(HttpServletRequest request, HttpServletResponse response, Object command) {
		TimeRecordingForm form = (TimeRecordingForm) command;
		// Cancelling saves nothing and returns to the popup-closing page with the sanitized
		// referrer.
		return new ModelAndView("redirect:/menu/closeInlinePopup.jsp?targetURL=" + getTargetUrl(request, form.getReferrerUrl()));
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors)
			throws Exception {

		UserDto user = ControllerUtils.getCurrentUser(request);
		TimeRecordingForm form = (TimeRecordingForm) command;

		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

		// The task is taken from the request parameter again rather than from the form, since the
		// form never stores task_id.
		Integer taskId = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("task_id")));
		TrackerItemDto task = resolver.getEntityCache().getTrackerItem(taskId);

		TrackerLayoutDto layout = resolver.getItemLayout(task);
		TrackerLayoutLabelDto spentH = layout != null ? layout.getField(11) : null;

		List<TrackerDto> trackers = Collections.emptyList();
		TrackerItemDto worklog = form.getTrackerItem();
		if (task == null || !resolver.hasAccess(user, task, layout, spentH, 3)) {
			errors.rejectValue(
					"task_id",
					"issue.time.recording.task.not.accessible",
					new Object[] {
						user.getName()
					},
					"The user {0} has no edit permission for the specified task"
					);
		} else {
			trackers = getWorkLogTrackers(user, task);
			// Beyond having any allowed tracker, the tracker chosen in the form must be one of
			// them.
			if (trackers.isEmpty() || !trackers.contains(worklog.getTracker())) {
				MessageSource messageSource = ControllerUtils.getMessageSource(request);
				String label = messageSource.getMessage("tracker.field." + spentH.getLabel() + ".label", null, spentH.getLabel(), request.getLocale());
				errors.rejectValue(
				"task_id",
				"issue.time.recording.no.permission",
				new Object[] {
					user.getName(), label
				},
				"The user {0} has no permission to edit/enter {1} in the current task status"
				);
			}
		}

		// showForm redisplays the page, which runs referenceData again to rebuild the model.
		if (errors.hasErrors()) {
			return showForm(request, response, errors);
		}

		try {
			// The task becomes the parent and only subject, the user and current time are stamped
			// as submitter, and versions, milestones and assignee are cleared.
			worklog.setParent(task);
			worklog.setSubjects(Collections.singletonList(task));
			worklog.setSubmitter(user);
			worklog.setSubmittedAt(new Date());
			worklog.setVersions(null);
			worklog.setMilestones(null);
			worklog.setAssignedTo(null);
			trackerItemManager.create(user, worklog, new ActionData(request));
		} catch (Throwable ex) {
			errors.reject("errors.message", new Object[] { ex.getMessage() }, "{0}");
			return showForm(request, response, errors);
		}

		return new ModelAndView("redirect:/menu/closeInlinePopup.jsp?targetURL=" + getTargetUrl(request, form.getReferrerUrl()));
	}

}
