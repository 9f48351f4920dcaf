/*
 * Spring MVC controller for the periodic build settings page, with both handlers on one URL. GET
 * loads the current settings into the bound command and renders the JSP. POST saves the bound
 * values unless cancelled, then redirects to the sysadmin page.
 */
package com.oblavel.codebeamer.controller.sysadmin;

import com.oblavel.codebeamer.controller.support.GlobalMessages;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.util.HtmlUtils;

@Controller
public class ConfigSysadminPeriodicalBuildController {

	/**
	 *  The My Url.
	 */
	private static final String MY_URL = "/sysadmin/configPeriodicalBuild.spr";

	/**
	 * The My JSP.
	 */
	private static final String MY_JSP = "/sysadmin/configPeriodicalBuild.jsp";


	@RequestMapping(value = MY_URL, method = RequestMethod.GET)
	public String showPeriodicalInbox(HttpServletRequest request, @ModelAttribute("command") ConfigSysadminPeriodicalBuildCommand command) {
		command.load();

		return MY_JSP;
	}

	@RequestMapping(value = MY_URL, method = RequestMethod.POST)
	public String savePeriodicalInbox(HttpServletRequest request, @ModelAttribute("command") ConfigSysadminPeriodicalBuildCommand command) {
		// A non-blank _cancel parameter skips saving but still redirects.
		if (StringUtils.isBlank(request.getParameter("_cancel"))) {
			try {
				command.save(request);
			} catch (Exception ex) {
				// The exception message is HTML-escaped before being shown as an error. The form
				// is then redisplayed with the values the user submitted, because the command is
				// not reloaded.
				GlobalMessages.getInstance(request).error(HtmlUtils.htmlEscape(ex.getMessage()), ex);
				return MY_JSP;
			}
		}

		return "redirect:/sysadmin.do";
	}

}
