/*
 * Edits the weekday and holiday entries of one calendar, either a directly addressed one or a
 * project's calendar, through Spring's form controller lifecycle. formBackingObject reads dir_id,
 * proj_id and addMoreCounter from the request, resolves the calendar, and loads its sorted entries
 * into separate weekday and holiday rows. It then pads both lists with blank rows. An addMore
 * submit is treated as a form change that only grows the lists. A real submit is validated in
 * onBindAndValidate, which passes the built entries to onSubmit through a request attribute.
 * onSubmit writes them to a modified clone of the calendar.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.form.EditCalendarForm;
import com.oblavel.codebeamer.controller.form.EditCalendarForm.Holiday;
import com.oblavel.codebeamer.controller.form.EditCalendarForm.Weekday;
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 * Controller to edit calendars.
 */
public class EditCalendarController extends CancellableFormController {

	private static final Logger logger = Logger.getLogger(EditCalendarController.class);

	private CalendarDaoImpl calendarDao;
	private ProjectManager projectManager;

	/**
	 * Request attribute that carries the validated entries from onBindAndValidate to onSubmit
	 * within the same request.
	 */
	private static final String ATTR_SUBMITTED_ENTRIES = "submittedEntries";

	public EditCalendarController() {
		// Binding on the new form lets request parameters fill the backing form even on the first
		// GET.
		setBindOnNewForm(true);
	}

	/**
	 * Looks up the calendar by dir_id when it is positive. Otherwise it asks for the project
	 * calendar, passing null when proj_id is missing or not positive; a non-null result also gets
	 * its project attached.
	 */
	protected CalendarDto getCalendar(final UserDto user, final EditCalendarForm form) {
		CalendarDto calendar = null;

		if (form.getDir_id() != null && form.getDir_id().intValue() > 0) {
			calendar = calendarDao.getCalendar(user, form.getDir_id());
		}

		if (calendar == null) {
			Integer projectId = ((form.getProj_id()!=null) && form.getProj_id().intValue() > 0) ? form.getProj_id() : null;
			if ((calendar = projectManager.getProjectCalendar(user, projectId)) != null) {
				calendar.setProject(projectManager.findById(user, projectId));
			}
		}

		// Writing the resolved id back means later calls in the same request find the calendar by
		// dir_id. If nothing was found, dir_id becomes null.
		form.setDir_id(calendar != null ? calendar.getId() : null);
		return calendar;
	}

	private void parseParameters(HttpServletRequest request, EditCalendarForm form) {
		String pAddMoreCounter = request.getParameter("addMoreCounter");
		if (pAddMoreCounter!=null) {
			// Integer.parseInt and Integer.valueOf throw NumberFormatException on non-numeric
			// text, so a malformed parameter fails the request.
			form.setAddMoreCounter(Integer.parseInt(pAddMoreCounter));
		}
		String pDir_id = request.getParameter("dir_id");
		if (pDir_id!=null) {
			form.setDir_id(Integer.valueOf(pDir_id));
		}
		String pProj_id = request.getParameter("proj_id");
		if (pProj_id!=null) {
			form.setProj_id(Integer.valueOf(pProj_id));
		}
	}

	@Override
	protected Object formBackingObject(final HttpServletRequest request) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		final EditCalendarForm form = (EditCalendarForm) super.formBackingObject(request);

		parseParameters(request, form);

		final CalendarDto calendar = getCalendar(user, form);
		if (calendar != null) {
			final CalendarEntryDecorator decorator = getCalendarEntryDecorator(request);
			loadCalendarEntries(form, calendar, decorator);

			String pAddMoreCounter = request.getParameter("addMoreCounter");
			if (pAddMoreCounter!=null) {
				form.setAddMoreCounter(Integer.parseInt(pAddMoreCounter));
			}
			// With no counter parameter, the counter keeps the form's default and the lists are
			// padded to the base size.
			addMoreEntriesIfNecessary(form, decorator);
		}
		return form;
	}

	@Override
	protected Map referenceData(final HttpServletRequest request, final Object command, final Errors errors) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		final EditCalendarForm form = (EditCalendarForm) command;
		final Map<String, Object> result = new HashMap<String, Object>(4);

		final CalendarDto calendar = getCalendar(user, form);
		if (calendar != null) {
			final CalendarEntryDecorator decorator = getCalendarEntryDecorator(request);

			// Padding again here keeps the blank rows present when the form is shown again after a
			// validation error or a form change.
			addMoreEntriesIfNecessary(form, decorator);

			result.put("daysOfWeek", decorator.getWeekdays().entrySet());
			result.put("states", decorator.getStates().entrySet());
			result.put("fullDateFormat", decorator.getFullDateFormat().getPattern());
			result.put("monthDayFormat", decorator.getMonthDayFormat().getPattern());
		}

		return result;
	}

	private CalendarEntryDecorator getCalendarEntryDecorator(final HttpServletRequest request) {
		return new CalendarEntryDecorator(request);
	}

	@Override
	protected boolean isFormChangeRequest(final HttpServletRequest request) {
		// Only a request with an addMore parameter counts as a form change. It re-shows the form
		// instead of submitting.
		return isAddMoreSubmit(request);
	}

	private boolean isAddMoreSubmit(final HttpServletRequest request) {
		boolean addMore = request.getParameter("addMore")!=null;
		return addMore;
	}

	@Override
	protected void onFormChange(final HttpServletRequest request, final HttpServletResponse response, final Object command) throws Exception {
		final EditCalendarForm form = (EditCalendarForm) command;

		if (isAddMoreSubmit(request)) {
			// Each addMore click raises the counter by one, which adds five blank rows to each
			// list.
			form.setAddMoreCounter(form.getAddMoreCounter()+1);
			addMoreEntriesIfNecessary(form, getCalendarEntryDecorator(request));
		}
	}
	
	@Override
	protected void onBindAndValidate(final HttpServletRequest request, final Object command, final BindException errors) throws Exception {
		final EditCalendarForm form = (EditCalendarForm) command;
		// Invalid rows become field errors, and the valid entries are stashed for onSubmit.
		List<CalendarEntryDto> submittedEntries = buildAndValidateCalendarEntries(request, errors, form);
		request.setAttribute(ATTR_SUBMITTED_ENTRIES, submittedEntries);
	}

	@Override
	protected ModelAndView onSubmit(final HttpServletRequest request, final HttpServletResponse response, final Object command, final BindException errors) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		final EditCalendarForm form = (EditCalendarForm) command;
		CalendarDto calendar = getCalendar(user, form);
		// A missing or read-only calendar is skipped without a message, and the user is still
		// redirected to the success view.
		if (calendar!=null && calendar.isWritable()) {
			List<CalendarEntryDto> submittedEntries = (List<CalendarEntryDto>) request.getAttribute(ATTR_SUBMITTED_ENTRIES);
			// The changes are applied to a clone, so the instance returned by getCalendar is not
			// modified.
			calendar = (CalendarDto)calendar.clone();
			calendar.setLastModifiedBy(user);
			calendar.setLastModifiedAt(new Date());
			calendarDao.update(calendar, submittedEntries);
			// A calendar with no project is reported as the system calendar.
			String msg = (calendar.getProject()==null) ? "System Calendar is successfully saved." : "Project Calendar is successfully saved.";
			GlobalMessages.getInstance(request).info(msg);
		}
		
		return new ModelAndView(this.getSuccessCancelViewUrl(form));
	}

	@Override
	protected ModelAndView onCancel(final HttpServletRequest request, final HttpServletResponse response, final Object command) throws Exception {
		final EditCalendarForm form = (EditCalendarForm) command;
		return new ModelAndView(this.getSuccessCancelViewUrl(form));
	}

	private String getSuccessCancelViewUrl(EditCalendarForm form) {
		String url = getSuccessView();
		if (form.getProj_id()!=null) {
			// The project id is carried back so the success or cancel view reopens in the same
			// project.
			url += "?proj_id="+form.getProj_id();
		}
		return url;
	}

	private void loadCalendarEntries(final EditCalendarForm form, final CalendarDto calendar, final CalendarEntryDecorator decorator) {
		logger.info("Loading Calendar entries from the database: "+calendar);

		List<CalendarEntryDto> entries = calendarDao.getCalendarEntries(calendar);
		// Sorting with DayComparator fixes the display order; one or zero entries need no sort.
		if (entries!=null && entries.size()>1) {
			Collections.sort(entries, new WorkTimeCalendar.DayComparator());
		}

		List<Weekday> weekdays = new ArrayList<Weekday>();
		List<Holiday> holidays = new ArrayList<Holiday>(entries.size());

		for(CalendarEntryDto entry : entries) {
			// One decorator is reused for every entry. setEntry must come before each Weekday or
			// Holiday is built from it.
			decorator.setEntry(entry);

			if (decorator.isWeekday()) {
				weekdays.add(new Weekday(decorator));
			} else {
				holidays.add(new Holiday(decorator));
			}
		}

		form.setWeekday(weekdays);
		form.setHoliday(holidays);
	}

	private void addMoreEntriesIfNecessary(final EditCalendarForm form, final CalendarEntryDecorator decorator) {
		// The target row count per list is 10 + 5 × counter; a counter of 2 gives 20 rows each.
		// The loops only add rows, so a list that is already longer keeps all its rows.
		int numEntries = 10 + 5*form.getAddMoreCounter();
		logger.debug("Extending form size to "+numEntries+" from "+form.getWeekday().size()+", "+form.getHoliday().size());
		while (form.getWeekday().size() < numEntries) {
			decorator.setEntry(new CalendarEntryDto());
			form.getWeekday().add(new Weekday(decorator));
		}
		while (form.getHoliday().size() < numEntries) {
			decorator.setEntry(new CalendarEntryDto());
			form.getHoliday().add(new Holiday(decorator));
		}
	}

	private List<CalendarEntryDto> buildAndValidateCalendarEntries(final HttpServletRequest request, final BindException errors, final EditCalendarForm form) {
		final CalendarEntryDecorator decorator = getCalendarEntryDecorator(request);

		List<CalendarEntryDto> entries = new ArrayList<CalendarEntryDto>(40);

		if (form.getWeekday() != null && form.getWeekday().size() > 0) {
			ListIterator<Weekday> it = form.getWeekday().listIterator();
			while (it.hasNext()) {
				try {
					Weekday weekday =  it.next();
					CalendarEntryDto entry = weekday.getEntry(decorator);
					// A non-blank date text that produced no date means it did not parse, and this
					// is reported as an error for this row.
					if (entry.getValidFrom()==null && StringUtils.isNotBlank(weekday.getValidFrom())) {
						throw new IllegalArgumentException("Valid from '" + weekday.getValidFrom() + "' must be a valid date");
					}
					if (entry.getValidUntil()==null && StringUtils.isNotBlank(weekday.getValidUntil())) {
						throw new IllegalArgumentException("Valid until '" + weekday.getValidUntil() + "' must be a valid date");
					}

					// Rows with no positive date are the blank padding rows and are skipped
					// silently.
					if(entry.getDate() > 0) {
						WorkTimeCalendar.validate(entry);
						entries.add(entry);
					}
				} catch(Throwable ex) {
					// Any failure, including one from WorkTimeCalendar.validate, becomes an error
					// on this row. previousIndex is the index of the row just read by next().
					errors.rejectValue("weekday[" + it.previousIndex() + "]", "error.calendarDay.invalid", ex.getMessage());
				}
			}
		}

		// and now, validate the holidays:
		if(form.getHoliday() != null && form.getHoliday().size() > 0) {
			ListIterator<Holiday> it = form.getHoliday().listIterator();
			while (it.hasNext()) {
				try {
					Holiday holiday =  it.next();
					CalendarEntryDto entry = holiday.getEntry(decorator);
					// For holidays, a date of 0 alongside non-blank date text marks unparsable
					// input.
					if (entry.getDate()==0 && StringUtils.isNotBlank(holiday.getDate())) {
						throw new IllegalArgumentException("Date '" + holiday.getDate() + "' must be a valid date");
					}

					if(entry.getDate() > 0) {
						WorkTimeCalendar.validate(entry);
						if (entry.getValidFrom()!=null || entry.getValidUntil()!=null) {
							// When a validity range is set, only the four lowest decimal digits of
							// the date are kept; 123456 becomes 3456.
							entry.setDate(entry.getDate() % 10000);
						}
						entries.add(entry);
					}
				} catch(Throwable ex) {
					errors.rejectValue("holiday[" + it.previousIndex() + "]", "error.calendarDay.invalid", ex.getMessage());
				}
			}
		}

		return entries;
	}

	public void setCalendarDao(final CalendarDaoImpl calendarDao) {
		this.calendarDao = calendarDao;
	}

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}
}
