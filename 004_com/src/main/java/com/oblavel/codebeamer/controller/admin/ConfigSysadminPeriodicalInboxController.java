/*
 * Serves the sysadmin page that sets how often the configured inboxes are polled, plus a request
 * that starts a poll at once. GET reads the stored period, which is kept in seconds, and shows it
 * in minutes next to the list of all inboxes. POST turns the minutes back into seconds, saves the
 * configuration and reschedules background processing through Startup. Both POST and the poll-now
 * request end with a redirect to the form URL. Scheduler failures go to showError instead of being
 * thrown.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.persistence.dao.InboxDao;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.servlet.Startup;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ConfigSysadminPeriodicalInboxController {
	
	private static final Logger logger = Logger.getLogger(ConfigSysadminPeriodicalInboxController.class);
	
	@Autowired
	private ServletContext servletContext;
	
    @Autowired
    private InboxDao inboxDao;
    
	static final String URL = "/sysadmin/configPeriodicalInbox.spr";

	/**
	 * Configure the period used for polling the configured inboxes. Period is shown in minutes.
	 */
	@RequestMapping(value = URL, method = RequestMethod.GET)
	public String configPeriodicalInbox(HttpServletRequest request, Model model) {
		// Integer division truncates here, so a stored period of 150 seconds shows as 2 minutes.
		long period = Config.getInboxProcessingPeriod() / 60;
		return showForm(period, model);
	}

	private String showForm(Long period, Model model) {
		// On the invalid-input path this attribute can be null, because showForm receives the
		// submitted value unchanged.
		model.addAttribute("period", period);
		
        List<InboxDto> inboxes = inboxDao.findAll();
        model.addAttribute("inboxes", inboxes);
        
		return "/admin/inbox/configPeriodicalInbox.jsp";
	}
	
	@RequestMapping(value = URL, method = RequestMethod.POST)
	public String configPeriodicalInbox(HttpServletRequest request, 
				@RequestParam(value = "period", required = false) Long period,
				@RequestParam(value = "_cancel", required = false) String cancel,
				Model model) {
        if (cancel != null) {
        	return "redirect:/sysadmin.do";
        }

		// A missing or negative value re-renders the form with the invalidPeriod flag and saves
		// nothing. Zero passes this check.
		if (period==null || period.intValue()<0) {
			model.addAttribute("invalidPeriod", Boolean.TRUE);
			return showForm(period, model);
        }
        
		// Multiplying by 60L keeps the product a long, so 5 minutes becomes 300 seconds.
		long periodSeconds = period.intValue() * 60L;
        try {
			Config.setInboxProcessingPeriod(periodSeconds);
			Config.save();
	        // The period is saved before rescheduling, so the new schedule is built from the new
	        // value. This call passes false, while pollInboxNow passes true.
	        setupBackgroundInboxProcessing(false);
		} catch (Exception e) {
			showError(e, request);
		}
        
        return "redirect:" + URL;
		
	}

	private void showError(Exception e, HttpServletRequest request) {
		GlobalMessages globalMessages = GlobalMessages.getInstance(request);
		// A Quartz ObjectAlreadyExistsException is logged only at debug level and gives the user
		// no message. Any other failure is logged as an error and shown as a warning that carries
		// the exception message.
		if (e instanceof ObjectAlreadyExistsException) {
			if (logger.isDebugEnabled()) {
				logger.debug("Inbox is already being polled now, can not reschedule polling", e);
			} 
		} else {
			logger.error("Exception", e);
			globalMessages.warn("error.io.error", e.getMessage());
		}
	}
	private void setupBackgroundInboxProcessing(boolean pollNow) throws SchedulerException {
		Startup.setupBackgroundInboxProcessing(servletContext, pollNow);
	}
	
	/**
	 * Trigger polling of the individual inboxes immediately.
	 */
	@RequestMapping(value = "/sysadmin/pollInboxNow.spr", method = RequestMethod.GET)
	public String pollInboxNow(HttpServletRequest request) {
		try {
			// The started message is added before scheduling, so it is still shown if scheduling
			// then fails.
			GlobalMessages.getInstance(request).warn("sysadmin.inboxes.polling.started");
			setupBackgroundInboxProcessing(true);
		} catch (Exception e) {
			showError(e, request);
		}
        
		return "redirect:" + URL;
	}

}
