/*
 * Lets a system administrator view and change how often inboxes are processed, and start an
 * immediate poll. The GET handler reads the stored period, converts it from seconds to minutes and
 * renders it together with all inboxes and their last access times. The POST handler validates the
 * minutes, saves them as seconds under the current user and reschedules background processing.
 * Scheduling and saving errors go through showError, and both the POST and poll handlers redirect
 * back to the form.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.context.BackgroundProcessManager;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.persistence.dao.InboxDao;
import com.oblavel.codebeamer.persistence.dto.InboxDto;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

/**
 * This class is a controller to configure the period of the processing of Inboxes.
 */
@Controller
public class ConfigSysadminPeriodicalInboxController {

	private static final Logger logger = Logger.getLogger(ConfigSysadminPeriodicalInboxController.class);

	static final String URL = "/sysadmin/configPeriodicalInbox.spr";

	@Autowired
	private ServletContext servletContext;

	@Autowired
	private InboxDao inboxDao;

	@RequestMapping(value = URL, method = RequestMethod.GET)
	public String configPeriodicalInbox(final HttpServletRequest request, final Model model) {
		// The stored period is in seconds; integer division drops any remainder, so 150 seconds
		// shows as 2 minutes.
		final long period = Config.getInboxProcessingPeriod() / 60;
		return showForm(period, model);
	}

	/**
	 * The period may be null or negative when the form is re-shown after invalid input.
	 */
	private String showForm(final Long period, final Model model) {
		model.addAttribute("period", period);
		final List<InboxDto> inboxes = inboxDao.findAll();
		model.addAttribute("inboxes", inboxes);

		// compile last contact times
		if (inboxes != null && inboxes.size() > 0) {
			final Map<Integer, Date> lastAccessAt = new HashMap<>(inboxes.size());
			for (final InboxDto inbox : inboxes) {
				// Null entries and null ids are skipped because the id is the map key.
				if (inbox != null && inbox.getId() != null) {
					lastAccessAt.put(inbox.getId(), inboxDao.getLastAccess(inbox));
				}
			}
			model.addAttribute("lastAccessAt", lastAccessAt);
		}

		return "/admin/inbox/configPeriodicalInbox.jsp";
	}

	@RequestMapping(value = URL, method = RequestMethod.POST)
	public String configPeriodicalInbox(final HttpServletRequest request,
										@RequestParam(value = "period", required = false) final Long period,
										@RequestParam(value = "_cancel", required = false) final String cancel,
										final Model model) {
		// Cancel is checked first, so nothing is validated or saved.
		if (cancel != null) {
			return "redirect:/sysadmin.do";
		}

		// Zero is accepted. A missing or negative value re-renders the form directly instead of
		// redirecting, so the entered value and the invalidPeriod flag survive.
		if (period == null || period.intValue() < 0) {
			model.addAttribute("invalidPeriod", Boolean.TRUE);
			return showForm(period, model);
		}

		// Minutes are converted back to seconds, so 5 becomes 300.
		final long periodSeconds = period.intValue() * 60L;

		try {
			Config.setInboxProcessingPeriod(periodSeconds);
			// If setting or saving throws, rescheduling is skipped and the error is reported, but
			// the redirect still happens.
			Config.save(ControllerUtils.getCurrentUser(request));

			// set up the thread for processing the incoming mails
			setupBackgroundInboxProcessing(false);
		} catch (final Exception e) {
			showError(e, request);
		}

		return "redirect:" + URL;
	}

	@RequestMapping(value = "/sysadmin/pollInboxNow.spr", method = RequestMethod.GET)
	public String pollInboxNow(final HttpServletRequest request) {
		try {
			// The message is queued before scheduling, so it appears even if scheduling fails.
			GlobalMessages.getInstance(request).warn("sysadmin.inboxes.polling.started");

			setupBackgroundInboxProcessing(true);
		} catch (final Exception e) {
			showError(e, request);
		}

		return "redirect:" + URL;
	}

	private void showError(final Exception e, final HttpServletRequest request) {
		final GlobalMessages globalMessages = GlobalMessages.getInstance(request);

		// According to the debug text, this exception means a poll is already running, so the user
		// sees no message for it.
		if (e instanceof ObjectAlreadyExistsException) {
			if (logger.isDebugEnabled()) {
				logger.debug("Inbox is already being polled now, can not reschedule polling", e);
			}
		} else {
			logger.error("Exception", e);
			globalMessages.warn("error.io.error", e.getMessage());
		}
	}

	private void setupBackgroundInboxProcessing(final boolean pollNow) throws SchedulerException {
		// A new manager is built per call; pollNow true requests an immediate run.
		new BackgroundProcessManager(servletContext).setupBackgroundInboxProcessing(pollNow);
	}
}
