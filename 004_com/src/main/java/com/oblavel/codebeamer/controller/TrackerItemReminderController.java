/*
 * Lets the current user set, change or remove a reminder on one tracker item, shown in a popup.
 * Each reminder is saved through TrackerItemEscalationDao and linked to a per-user named
 * TrackerViewDto predicate, which is created on first use. On submit the due time comes from an
 * offset and unit, using the tracker's work-time calendar when one exists, or else from a typed
 * due date. The reminder's level then picks the action: 0 creates it, and a negative level updates
 * or deletes it. Submit closes the popup and reopens the item's escalation tab; cancel redirects
 * to that tab directly.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.TrackerItemReminderForm;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.struts.ActionUtils;
import com.oblavel.codebeamer.utils.FancyDate;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

public class TrackerItemReminderController extends CancellableFormController {

    /**
     * Combined with REMINDER_PREDICATE_NAME and the user's id to find each user's single reminder
     * predicate.
     */
    public static final Integer REMINDER_PREDICATE_TYPE = 3;
    public static final String REMINDER_PREDICATE_NAME = "Reminder";
    /**
     * Choices for the unit select, built in the static block and unmodifiable.
     */
    public static final List<ReadOnlyNamedDto> REMINDER_UNITS;

    private TrackerItemManager trackerItemManager;

    private TrackerItemEscalationDao trackerItemEscalationDao;

    private TrackerViewDao trackerViewDao;

    public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
        this.trackerItemManager = trackerItemManager;
    }

    public void setTrackerItemEscalationDao(TrackerItemEscalationDao trackerItemEscalationDao) {
        this.trackerItemEscalationDao = trackerItemEscalationDao;
    }
    
    public void setTrackerViewDao(TrackerViewDao trackerViewDao) {
        this.trackerViewDao = trackerViewDao;
    }

    /**
     * Looks the predicate up by the user, the user's id as entity id, the type and the name. If
     * none exists, it creates and persists one, so later calls find the same record.
     */
    public TrackerViewDto getReminderPredicate(UserDto user) {
        TrackerViewDto predicate = trackerViewDao.findByName(user, user.getId(), REMINDER_PREDICATE_TYPE, REMINDER_PREDICATE_NAME);
        
        if (predicate == null) {
            predicate = new TrackerViewDto();
            predicate.setUser(user);
            predicate.setCreatedAt(new Date());
            predicate.setEntityId(user.getId());
            predicate.setTypeId(REMINDER_PREDICATE_TYPE);
            predicate.setName(REMINDER_PREDICATE_NAME);
            
            trackerViewDao.create(predicate);
        }
        
        return predicate;
    }

    /**
     * Returns without setting dueAt when the issue, the offset or the unit is missing, or when the
     * offset is not positive; onSubmit then falls back to the typed due date.
     */
    protected void calculateDueDate(TrackerItemDto issue, TrackerItemReminderForm reminder) {
        if (issue == null || reminder.getOffset() == null || reminder.getOffset().floatValue() <= 0.0 || reminder.getUnit() == null) {
            return;
        }

        // The calendar belongs to the issue's tracker; when it is null, plain calendar arithmetic
        // from the current time is used.
        WorkTimeCalendar worktime = trackerItemManager.getTrackerManager().getWorkTimeCalender(null, issue.getTracker().getId());

        // Offsets are counted from the current time.
        Calendar calendar = Calendar.getInstance();

        if (TrackerItemEscalationRuleDto.DAYS.equals(reminder.getUnit())) {
            // The offset is rounded to whole days, e.g. 1.4 gives 1 and 1.5 gives 2, while 0.3
            // gives 0, which the branches below handle separately.
            int days = Math.abs(Math.round(reminder.getOffset().floatValue()));

            if (worktime != null) {
                if (days == 0) {
                    worktime.scrollToHours(calendar, true);
                } else {
                    worktime.scrollWorkdays(calendar, days);
                }
            } else if (days != 0) {
                calendar.add(Calendar.DAY_OF_MONTH, days);
            }
        } else {
            // Hours and minutes are converted to a whole number of seconds before scrolling.
            long secs = TrackerItemEscalationRuleDto.getOffset(reminder.getOffset(), reminder.getUnit(), TimeUnit.SECONDS);

            if (worktime != null) {
                if (secs == 0) {
                    worktime.scrollToHours(calendar, true);
                } else {
                    worktime.scroll(calendar, secs, TimeUnit.SECONDS);
                }
            } else if (secs != 0) {
                // The cast to int loses any amount of seconds beyond Integer.MAX_VALUE.
                calendar.add(Calendar.SECOND, (int) secs);
            }
        }

        reminder.setDueAt(calendar.getTime());
    }

    @Override
    protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException bindErrors) throws Exception {
        // When the request is denied, returning null tells Spring that no view needs rendering.
        if (ControllerUtils.denyIfRobot(request, response, false)) {
            return null;
        }

        return super.showForm(request, response, bindErrors);
    }

    /**
     * @see CancellableFormController#referenceData(javax.servlet.http.HttpServletRequest, Object, org.springframework.validation.Errors)
     */
    @SuppressWarnings({ "unchecked" })
    protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
        TrackerItemReminderForm reminder = (TrackerItemReminderForm) command;
        UserDto user = ControllerUtils.getCurrentUser(request);

        // A task_id request parameter overrides the id already bound to the form.
        String issueId = StringUtils.trimToNull(request.getParameter("task_id"));
        if (issueId != null) {
            reminder.setId(NumberUtils.createInteger(issueId));
        }

        Map<String, Object> model = new HashMap<String, Object>(4);

        // The issue is null when no item with this id is found for the user.
        model.put("issue", trackerItemManager.findById(user, reminder.getId()));
        model.put("units", REMINDER_UNITS);

        return model;
    }

    @Override
    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
        UserDto user = ControllerUtils.getCurrentUser(request);
        TrackerItemReminderForm reminder = (TrackerItemReminderForm) command;
        TrackerItemDto issue = trackerItemManager.findById(user, reminder.getId());

        // Default target; when the user or the issue is missing, nothing is saved and the popup
        // closes without a targetURL.
        String path = "redirect:/menu/closePopup.jsp";

        if (user != null && issue != null) {
            try {
                // The per-user predicate is attached before any save, so every stored reminder
                // refers to it.
                reminder.setPredicate(getReminderPredicate(user));
                calculateDueDate(issue, reminder);
                
                // A due time computed from the offset wins over a typed due date.
                if (reminder.getDueAt() == null && reminder.getDueDate() != null) {
                    reminder.setDueAt(FancyDate.getInstance(reminder.getDueDate(), user));
                }

                // With no due time, only an existing reminder (negative level) is deleted; a new
                // one is simply not created.
                if (reminder.getDueAt() == null) {
                    if (reminder.getLevel() < 0) {
                        trackerItemEscalationDao.delete(reminder);
                    }
                } else {
                    // The due time must lie strictly after now; a time equal to now is rejected
                    // too.
                    if (!reminder.getDueAt().after(new Date())) {
                        errors.rejectValue("dueAt", null, "Remind date and time must not be in the past");

                        return showForm(request, errors, getFormView());
                    }

                    // A positive level matches neither branch, so the reminder is neither created
                    // nor updated.
                    if (reminder.getLevel() == 0) {
                        trackerItemEscalationDao.createReminder(reminder);
                    } else if (reminder.getLevel() < 0) {
                        trackerItemEscalationDao.update(reminder);
                    }
                }
            } catch (Throwable ex) {
                // Any failure, including errors, is shown as a global message and the form is
                // displayed again.
                GlobalMessages.getInstance(request).error(ex.getMessage());
                
                return showForm(request, errors, getFormView());
            }

            // Tells the popup page to reopen the issue on its escalation-schedule tab.
            path += "?targetURL=" + URLCoder.encode(ActionUtils.appendParam(issue.getUrlLink(), "orgDitchnetTabPaneId=task-escalation-schedule"));
        }

        return new ModelAndView(path);
    }

    /**
     * @see CancellableFormController#onCancel(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, Object)
     */
    protected ModelAndView onCancel(HttpServletRequest request, HttpServletResponse response, Object command) throws Exception {
        TrackerItemReminderForm reminder = (TrackerItemReminderForm) command;

        // Redirect the user back to the issue
        return new ModelAndView("redirect:" + "/issue/" + reminder.getId() + "?orgDitchnetTabPaneId=task-escalation-schedule");
    }

    static {
        // The insertion order is the order shown in the select, with days first.
        List<ReadOnlyNamedDto> units = new ArrayList<ReadOnlyNamedDto>();

        units.add(new ReadOnlyNamedDto(TrackerItemEscalationRuleDto.DAYS, "days"));
        units.add(new ReadOnlyNamedDto(TrackerItemEscalationRuleDto.HOURS, "hours"));
        units.add(new ReadOnlyNamedDto(TrackerItemEscalationRuleDto.MINUTES, "minutes"));

        REMINDER_UNITS = Collections.unmodifiableList(units);
    }
}
