/*
 * Serves the sysadmin cluster testing page at one URL. GET shows the current server mode, the time
 * of the last check and the stored test status; POST with _cancel returns to the admin page, and
 * any other POST replaces the test status held in the shared ServerStatus bean. When testing is
 * disabled in the cluster config, GET still shows the page with an info message, while submit adds
 * the message and leaves the state unchanged. Each submit ends in a redirect to the same URL, so
 * the page is shown again by GET with the new state.
 */
package com.oblavel.codebeamer.controller.admin.cluster;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.context.cluster.ServerStatus;
import com.oblavel.codebeamer.context.cluster.ServerTestStatus;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.GlobalMessagesFactory;
import com.oblavel.codebeamer.manager.cluster.ServerModeDeciderManager;
import com.oblavel.codebeamer.persistence.dto.cluster.ServerInformationDto;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ClusterTestingController  {

	private static final String MY_URL = "/sysadmin/clusterTesting.spr";
	private static final String FORM_JSP = "/admin/cluster/testClusterForm.jsp";

	@Autowired
	private GlobalMessagesFactory globalMessagesFactory;

	@Autowired
	private ServerModeDeciderManager serverModeDeciderManager;

	@Autowired
	private ServerStatus serverStatus;

	@RequestMapping(value = MY_URL, method = RequestMethod.GET)
	protected ModelAndView viewSelectedConfiguration(final HttpServletRequest request) {
		if(!Config.getClusterConfig().isTestingEnabled()) {
			globalMessagesFactory.createGlobal(request).info("sysadmin.cluster.testing.feature.info.message");
		}
		ServerInformationDto info = serverModeDeciderManager.getCurrentServerStatus();
		ClusterTestingModel clusterTestingModel = new ClusterTestingModel();
		// With no current server information, the mode and last check stay null in the model.
		if (info != null) {
			clusterTestingModel.setServerMode(info.getServerMode());
			clusterTestingModel.setLastCallAt(info.getLastCheck());
		}
		// Requires a logged-in user; their date-time pattern is passed to the view with the model.
		clusterTestingModel.setDateTimeFormatPattern(ControllerUtils.getCurrentUser(request).getDateTimeFormatPattern());
		// The view gets two objects: the read-only model and the command prefilled from the
		// current test status.
		return new ModelAndView(FORM_JSP, "clusterTestingModel", clusterTestingModel).addObject("clusterTestingCommand", buildCommand(serverStatus.getTestStatus()));
	}

	@RequestMapping(value = MY_URL, method = RequestMethod.POST, params = "_cancel")
	protected ModelAndView onCancel() {
		return new ModelAndView("redirect:/sysadmin.do");
	}

	/**
	 * The "!_cancel" condition makes this handler and onCancel exclusive, so each POST matches
	 * exactly one of them.
	 */
	@RequestMapping(value = MY_URL, method = RequestMethod.POST, params = "!_cancel")
	protected ModelAndView onSubmit(final HttpServletRequest request, ClusterTestingCommand configurationCommand) throws Exception {
		GlobalMessages gm = globalMessagesFactory.createGlobal(request);
		if(!Config.getClusterConfig().isTestingEnabled()) {
			gm.info("sysadmin.cluster.testing.feature.info.message");
			return new ModelAndView("redirect:" + MY_URL);
		}

		// isTrue treats null as false, so an unchecked or missing flag clears the test status
		// rather than setting it.
		if (BooleanUtils.isTrue(configurationCommand.getNetworkError())) {
			gm.info("sysadmin.cluster.testing.status.info.save.message", configurationCommand.getDuration());
			// Stores the flag, the current time as the start, and the chosen duration.
			serverStatus.setTestStatus(new ServerTestStatus(configurationCommand.getNetworkError(), new Date(), configurationCommand.getDuration()));
		} else {
			gm.info("sysadmin.cluster.testing.status.info.removed.message", configurationCommand.getDuration());
			serverStatus.setTestStatus(new ServerTestStatus(configurationCommand.getNetworkError()));
		}

		return new ModelAndView("redirect:" + MY_URL);
	}

	/**
	 * Copies the running flag into networkError and the duration, so the form shows the stored
	 * settings; the test status must be non-null.
	 */
	private ClusterTestingCommand buildCommand(ServerTestStatus serverTestStatus) {
		return new ClusterTestingCommand(serverTestStatus.getRunning(), serverTestStatus.getDuration());
	}
}
