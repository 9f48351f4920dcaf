/*
 * Lets users view and edit the weekday and holiday entries of a project calendar, or of the system
 * calendar when no project is given, through a Spring cancellable form. formBackingObject finds
 * the calendar, loads its stored entries into weekday and holiday rows and pads both lists with
 * blank rows. Pressing add-more only grows the padding and shows the form again. On a real submit,
 * onBindAndValidate turns the rows into CalendarEntryDto objects and records a field error for
 * each bad row. It passes the valid entries to onSubmit through a request attribute. onSubmit
 * saves them, reads the calendar back and compares entry counts to choose a warning or a success
 * message.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.form.EditCalendarForm;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.persistence.dao.impl.CalendarDaoImpl;
import com.oblavel.codebeamer.persistence.dto.CalendarDto;
import com.oblavel.codebeamer.persistence.dto.CalendarEntryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.ui.view.table.CalendarEntryDecorator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/** This controller is for managing Calendar entries of a project */
public class EditCalendarController extends CancellableFormController {
	private static final Logger logger = Logger.getLogger(EditCalendarController.class);

	private CalendarDaoImpl calendarDao;
	private ProjectManager projectManager;
	private ProjectCalendarDateValidator projectCalendarDateValidator;

	/**
	 * Request attribute that carries the entries built in onBindAndValidate to onSubmit within the
	 * same request; onSubmit never rebuilds them from the form.
	 */
	private static final String ATTR_SUBMITTED_ENTRIES = "submittedEntries";

	/**
	 * With bind-on-new-form set, request parameters are bound onto the form on first display as
	 * well, not only on submit.
	 */
	public EditCalendarController() {
		super();
		setBindOnNewForm(true);
	}

	public void setProjectCalendarDateValidator(final ProjectCalendarDateValidator projectCalendarDateValidator) {
		this.projectCalendarDateValidator = projectCalendarDateValidator;
	}

	public void setCalendarDao(CalendarDaoImpl calendarDao) {
		this.calendarDao = calendarDao;
	}

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	/**
	 * Prefers the calendar whose id is a positive dir_id; otherwise falls back to the project
	 * calendar for a positive proj_id, or for a null project id when proj_id is missing or not
	 * positive. It writes the found id back into dir_id, so later calls in the same request load
	 * the calendar by id directly. When nothing is found, dir_id becomes null.
	 */
	protected CalendarDto getCalendar(UserDto user, EditCalendarForm form) {
		CalendarDto calendar = null;

		if (form.getDir_id() != null && form.getDir_id() > 0) {
			calendar = calendarDao.getCalendar(user, form.getDir_id());
		}

		if (calendar == null) {
			// if no calendar exists yet, then get the default calendar for the project
			Integer projectId = (form.getProj_id() != null && form.getProj_id() > 0) ? form.getProj_id() : null;

			calendar = projectManager.getProjectCalendar(user, projectId);
			if (calendar != null) {
				calendar.setProject(projectManager.findById(user, projectId));
			}
		}

		// update the directory ID in the form
		form.setDir_id((calendar != null) ? calendar.getId() : null);

		return calendar;
	}

	/**
	 * Any of these parameters that is present but not numeric throws NumberFormatException, which
	 * escapes formBackingObject.
	 */
	private void parseParameters(HttpServletRequest request, EditCalendarForm form) {
		final String pAddMoreCounter = request.getParameter("addMoreCounter");
		if (pAddMoreCounter != null) {
			form.setAddMoreCounter(Integer.parseInt(pAddMoreCounter));
		}

		final String pDir_id = request.getParameter("dir_id");
		if (pDir_id != null) {
			form.setDir_id(Integer.valueOf(pDir_id));
		}

		final String pProj_id = request.getParameter("proj_id");
		if (pProj_id != null) {
			form.setProj_id(Integer.valueOf(pProj_id));
		}
	}

	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);

		final EditCalendarForm form = (EditCalendarForm)super.formBackingObject(request);

		// Must run before getCalendar, which reads dir_id and proj_id from the form.
		parseParameters(request, form);

		CalendarDto calendar = getCalendar(user, form);
		if (calendar != null) {
			final CalendarEntryDecorator decorator = getCalendarEntryDecorator(request);
			loadCalendarEntries(form, calendar, decorator, request);

			final String pAddMoreCounter = request.getParameter("addMoreCounter");
			if (pAddMoreCounter != null) {
				form.setAddMoreCounter(Integer.parseInt(pAddMoreCounter));
			}

			// Pads both row lists, so a calendar with three stored holidays still shows ten
			// holiday rows while the counter is zero.
			addMoreEntriesIfNecessary(form, decorator);
		}

		return form;
	}

	@Override
	protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		final EditCalendarForm form = (EditCalendarForm)command;
		final Map<String, Object> result = new HashMap<>(4);

		final CalendarDto calendar = getCalendar(user, form);
		if (calendar != null) {
			final CalendarEntryDecorator decorator = getCalendarEntryDecorator(request);
			addMoreEntriesIfNecessary(form, decorator);

			result.put("daysOfWeek", decorator.getWeekdays().entrySet());
			result.put("states", decorator.getStates().entrySet());
			result.put("fullDateFormat", decorator.getFullDateFormat().getPattern());
			result.put("monthDayFormat", decorator.getMonthDayFormat().getPattern());
		}

		return result;
	}

	private CalendarEntryDecorator getCalendarEntryDecorator(HttpServletRequest request) {
		return new CalendarEntryDecorator(request);
	}

	/**
	 * Any request that carries an addMore parameter counts as a form change. The controller then
	 * calls onFormChange and shows the form again instead of calling onSubmit.
	 */
	protected boolean isFormChangeRequest(HttpServletRequest request) {
		return isAddMoreSubmit(request);
	}

	private boolean isAddMoreSubmit(HttpServletRequest request) {
		return (request.getParameter("addMore") != null);
	}

	@Override
	protected void onFormChange(HttpServletRequest request, HttpServletResponse response, Object command) throws Exception {
		final EditCalendarForm form = (EditCalendarForm) command;
		if (isAddMoreSubmit(request)) {
			// Each add-more press raises the counter by one, which adds five rows to each list.
			form.setAddMoreCounter(form.getAddMoreCounter() + 1);
			addMoreEntriesIfNecessary(form, getCalendarEntryDecorator(request));
		}
	}

	@Override
	protected void onBindAndValidate(HttpServletRequest request, Object command, BindException errors) throws Exception {
		final EditCalendarForm form = (EditCalendarForm) command;
		// The list holds only the rows that converted and validated. Bad rows are left out and
		// reported through errors.
		final List<CalendarEntryDto> submittedEntries = buildAndValidateCalendarEntries(request, errors, form);
		request.setAttribute(ATTR_SUBMITTED_ENTRIES, submittedEntries);
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command,
			BindException errors) throws Exception {

		UserDto user = ControllerUtils.getCurrentUser(request);

		EditCalendarForm form = (EditCalendarForm) command;
		if (form != null) {
			logger.info("Calendar form: " + form);
		}
		// Re-resolving here also normalizes dir_id before the redirect URL is built.
		CalendarDto calendar = getCalendar(user, form);
		if (calendar != null) {
			logger.info("Get calendar: " + ReflectionToStringBuilder.toString(calendar));
		}
		// When the calendar is missing or not writable, nothing is saved and no message is set;
		// the user is simply redirected.
		if (calendar != null && calendar.isWritable()) {
			logger.info("Calendar is writeable.");
			@SuppressWarnings("unchecked")
			List<CalendarEntryDto> submittedEntries = (List<CalendarEntryDto>) request.getAttribute(ATTR_SUBMITTED_ENTRIES);
			// A missing attribute counts as zero submitted entries.
			int sizeOfSubmittedEntries = CollectionUtils.isEmpty(submittedEntries) ? 0 : submittedEntries.size();
			logger.info("Size of submitted entries: " + sizeOfSubmittedEntries);

			// The clone takes the modifier and timestamp, so the instance returned by getCalendar
			// is not changed.
			calendar = (CalendarDto)calendar.clone();

			calendar.setLastModifiedBy(user);
			calendar.setLastModifiedAt(new Date());

			logger.info("Update calendar.");
			calendarDao.update(calendar, submittedEntries);
			// The stored entries are read back by proj_id, so a null proj_id reads the system
			// calendar.
			CalendarDto calendarDto = calendarDao.getProjectCalendar(form.getProj_id());
			if (calendarDto != null) {
				logger.info("Update calendar, new calendar: " + ReflectionToStringBuilder.toString(calendarDto));
			}
			List<CalendarEntryDto> calendarEntries = calendarDao.getCalendarEntries(calendarDto);
			if (calendarEntries != null) {
				logger.info("New calendar entries: " + ReflectionToStringBuilder.toString(calendarEntries));
				if (CollectionUtils.isNotEmpty(calendarEntries)) {
					for (CalendarEntryDto dto : calendarEntries) {
						logger.info("Calendar entry: " + ReflectionToStringBuilder.toString(dto));
					}
				}
			}
			int sizeOfCalendarEntries = CollectionUtils.isEmpty(calendarEntries) ? 0 : calendarEntries.size();
			// A count mismatch is reported as unsaved entries. For example, 12 submitted entries
			// against 11 read back gives the warning.
			if (sizeOfSubmittedEntries != sizeOfCalendarEntries) {
				GlobalMessages.getInstance(request).warn("Some calendar entries are not saved.");
			} else {
				// A calendar without a project is reported as the system calendar.
				String msg = (calendar.getProject() == null) ? "System Calendar is successfully saved."
						: "Project Calendar is successfully saved.";
				GlobalMessages.getInstance(request).info(msg);
			}
		}

		return new ModelAndView(getSuccessCancelViewUrl(form));
	}

	@Override
	protected ModelAndView onCancel(HttpServletRequest request, HttpServletResponse response, Object command) throws Exception {
		EditCalendarForm form = (EditCalendarForm)command;
		return new ModelAndView(getSuccessCancelViewUrl(form));
	}

	/**
	 * Appends the project id to the success view, for example the success view followed by
	 * ?proj_id=7. Without a project the success view is returned unchanged.
	 */
	private String getSuccessCancelViewUrl(EditCalendarForm form) {
		String url = getSuccessView();
		if (form.getProj_id() != null) {
			url += "?proj_id=" + form.getProj_id();
		}
		return url;
	}

	/**
	 * Entries are sorted with WorkTimeCalendar.DayComparator, and the decorator decides whether
	 * each one becomes a weekday row or a holiday row.
	 */
	private void loadCalendarEntries(EditCalendarForm form, CalendarDto calendar, CalendarEntryDecorator decorator,
			HttpServletRequest request) {
		logger.info("Loading Calendar entries from the database: " + calendar);

		List<CalendarEntryDto> entries = calendarDao.getCalendarEntries(calendar);

		if (entries != null && entries.size() > 1) {
			Collections.sort(entries, new WorkTimeCalendar.DayComparator());
		}

		final List<EditCalendarForm.Weekday> weekdays = new ArrayList<EditCalendarForm.Weekday>();
		final List<EditCalendarForm.Holiday> holidays = new ArrayList<EditCalendarForm.Holiday>(entries.size());

		// get the system calendar
		CalendarDto systemCalendar = null;
		List<CalendarEntryDto> systemCalendarEntries = null;
		// The system calendar is consulted only for a project calendar. Project entries whose
		// non-empty name matches a system entry are flagged with the disabled attribute.
		if (form.getProj_id() != null) {
			systemCalendar = calendarDao.getProjectCalendar(null);
			systemCalendarEntries = calendarDao.getCalendarEntries(systemCalendar);
		}
		for (final CalendarEntryDto entry : entries) {
			decorator.setEntry(entry);

			if (systemCalendar != null && CollectionUtils.isNotEmpty(systemCalendarEntries)) {
				for (final CalendarEntryDto dto : systemCalendarEntries) {
					if (StringUtils.isNotEmpty(dto.getName()) && dto.getName().equals(entry.getName())) {
						entry.setAttribute("disabled", Boolean.TRUE);
					}
				}
			}

			if (decorator.isWeekday()) {
				weekdays.add(new EditCalendarForm.Weekday(decorator));
			} else {
				holidays.add(new EditCalendarForm.Holiday(decorator));
			}
		}

		int workDayCounter = 0;
		for (final EditCalendarForm.Weekday weekDay : weekdays) {
			if (weekDay.isWorkday()) {
				++workDayCounter;
			}
		}
		// A warning is raised when fewer than five weekday rows are workdays, for example four
		// workdays and three days off.
		if (workDayCounter < 5) {
			GlobalMessages.getInstance(request).warn("calendar.work.week.notification");
		}

		form.setWeekday(weekdays);
		form.setHoliday(holidays);
	}

	/**
	 * Wants 10 + 5 × addMoreCounter rows in each list, so a counter of 0 gives 10 and 3 gives 25.
	 * Lists that are already longer are never trimmed.
	 */
	private void addMoreEntriesIfNecessary(EditCalendarForm form, CalendarEntryDecorator decorator) {
		int numEntries = 10 + (5 * form.getAddMoreCounter());

		logger.debug("Extending form size to " + numEntries + " from " + form.getWeekday().size() + ", " + form.getHoliday().size());

		while (form.getWeekday().size() < numEntries) {
			// Each blank row gets a fresh entry, so no values carry over from the previous
			// setEntry.
			decorator.setEntry(new CalendarEntryDto()); // make sure empty attributes
			form.getWeekday().add(new EditCalendarForm.Weekday(decorator));
		}

		while (form.getHoliday().size() < numEntries) {
			decorator.setEntry(new CalendarEntryDto()); // make sure empty attributes
			form.getHoliday().add(new EditCalendarForm.Holiday(decorator));
		}
	}

	/**
	 * Each row is converted through the decorator. Date text that fails to parse leaves a null or
	 * zero value next to non-blank text, and that case is turned into an exception. Rows whose
	 * date is still zero after the checks are blank and are skipped without error. Rows with a
	 * date go through WorkTimeCalendar.validate before they are kept.
	 */
	private List<CalendarEntryDto> buildAndValidateCalendarEntries(HttpServletRequest request, BindException errors, EditCalendarForm form) {
		CalendarEntryDecorator decorator = getCalendarEntryDecorator(request);

		List<CalendarEntryDto> entries = new ArrayList<CalendarEntryDto>(40);

		if (form.getWeekday() != null && form.getWeekday().size() > 0) {
			ListIterator<EditCalendarForm.Weekday> it = form.getWeekday().listIterator();

			while (it.hasNext()) {
				try {
					EditCalendarForm.Weekday weekday = it.next();

					CalendarEntryDto entry = weekday.getEntry(decorator);

					if (entry.getValidFrom() == null && StringUtils.isNotBlank(weekday.getValidFrom())) {
						throw new IllegalArgumentException("Valid from '" + weekday.getValidFrom() + "' must be a valid date");
					}

					if (entry.getValidUntil() == null && StringUtils.isNotBlank(weekday.getValidUntil())) {
						throw new IllegalArgumentException("Valid until '" + weekday.getValidUntil() + "' must be a valid date");
					}

					checkHours(entry, weekday.getHours());

					if (entry.getDate() > 0) {
						WorkTimeCalendar.validate(entry);
						entries.add(entry);
					}
				} catch (Throwable ex) {
					errors.rejectValue("weekday[" + it.previousIndex() + "]", "error.calendarDay.invalid", ex.getMessage());
				}
			}
		}

		if (form.getHoliday() != null && form.getHoliday().size() > 0) {
			ListIterator<EditCalendarForm.Holiday> it = form.getHoliday().listIterator();

			while (it.hasNext()) {
				try {
					EditCalendarForm.Holiday holiday = it.next();

					CalendarEntryDto entry = holiday.getEntry(decorator);

					if (entry.getDate() == 0 && StringUtils.isNotBlank(holiday.getDate())) {
						throw new IllegalArgumentException("Date '" + holiday.getDate() + "' must be a valid date");
					}

					checkHours(entry, holiday.getHours());

					if (entry.getDate() > 0) {
						WorkTimeCalendar.validate(entry);
						// A holiday with a validity range keeps only the last four digits of its
						// date, for example 987654 % 10000 gives 7654.
						if ((entry.getValidFrom() != null || entry.getValidUntil() != null)) {
							entry.setDate(entry.getDate() % 10000); // keep only the last four digits of the date
						}
						entries.add(entry);
					}
				} catch (Throwable ex) {
					errors.rejectValue("holiday[" + it.previousIndex() + "]", "error.calendarDay.invalid", ex.getMessage());
				}
			}
		}

		return entries;
	}

	/**
	 * Blank hours are always accepted. Non-blank hours are rejected when the entry has no date or
	 * when the validator refuses the hours text.
	 */
	private void checkHours(final CalendarEntryDto entry, final String hours) {
		if (StringUtils.isNotBlank(hours) && (entry.getDate() == 0 || !projectCalendarDateValidator.isValidHours(hours))) {
			throw new IllegalArgumentException("Please specify different business hour(s) instead of " + hours);
		}
	}
}
