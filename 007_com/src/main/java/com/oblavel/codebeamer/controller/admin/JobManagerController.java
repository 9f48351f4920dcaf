/*
 * Serves the system-admin job manager page and two GET actions on scheduled report jobs. The list
 * page loads one page of schedule records using the paging state held by ControllerUtils, then
 * stores the result back as the current page. Delete and stop/enable pass the job id to
 * ReportScheduler and only log a failure instead of propagating it. Both actions then redirect
 * through getReturnUrl, so the browser goes back to a list page even when the action failed.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.report.schedule.ReportScheduler;
import com.oblavel.codebeamer.persistence.dao.ObjectQuartzScheduleDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.ObjectQuartzScheduleDto;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class JobManagerController {

	private static final String JSP_NAME = "/sysadmin/jobManager.jsp";

	@Autowired
	private ObjectQuartzScheduleDao objectQuartzScheduleDao;

	@Autowired
	private ReportScheduler reportScheduler;

	private static final Logger logger = Logger.getLogger(JobManagerController.class);
	
	@RequestMapping(value="/sysadmin/jobManager.spr", method=RequestMethod.GET)
	public String getJobManager(HttpServletRequest request, Model model) {
		// The page number and page size come from the request, and the page returned by findAll is
		// stored back so that later requests continue from it.
		PaginatedDtoList<ObjectQuartzScheduleDto> page = ControllerUtils.getCurrentPage(request);
		PaginatedDtoList<ObjectQuartzScheduleDto> result = objectQuartzScheduleDao.findAll(page.getPageNumber(), page.getObjectsPerPage());
		model.addAttribute("items", result);
		
		model.addAttribute("reportTypeId", Integer.valueOf(29));
		
		ControllerUtils.setCurrentPage(request, result);

		return JSP_NAME;
	}
	
	@RequestMapping(value = "/sysadmin/deleteJob.spr", method = RequestMethod.GET)
	public void deleteJob(HttpServletRequest request, HttpServletResponse response, @RequestParam Integer jobId) throws IOException {
		// A failure is only logged, so the user is redirected exactly as after a success and sees
		// no message.
		try {
			reportScheduler.deleteJob(jobId);
		}
		catch (Exception e) {
			logger.warn("Exception during deleting Job:", e);
		}
		response.sendRedirect(getReturnUrl(request));
	}

	/**
	 * Returns the referer only when it parses as a URI whose scheme is http or https and whose
	 * host equals this request's server name, ignoring case. A referer on another host, a relative
	 * one with no host, or a malformed one falls back to the job manager page under the context
	 * path.
	 */
	private static String getReturnUrl(HttpServletRequest request) {
		String referer = request.getHeader("referer");
		if (referer != null) {
			try {
				URI uri = new URI(referer);
				String scheme = uri.getScheme();
				if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
						&& uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName())) {
					return referer;
				}
			} catch (URISyntaxException e) {
				logger.debug("Invalid referer: " + referer, e);
			}
		}
		return request.getContextPath() + "/sysadmin/jobManager.spr";
	}
	
	/**
	 * Enables a stopped or failed job, stops any other.
	 */
	@RequestMapping(value = "/sysadmin/stopEnable.spr", method = RequestMethod.GET)
	public void stopEnableJob(HttpServletRequest request, HttpServletResponse response, @RequestParam Integer jobId) throws IOException {
		try {
			ObjectQuartzScheduleDto dto = objectQuartzScheduleDao.findById(jobId);
			// The stored status is compared as a string with the enum names: STOPPED or
			// FAILED_TO_START enables the job, and any other status stops it. If findById returns
			// null, the exception is caught below and the redirect still happens.
			if (ObjectQuartzScheduleDto.Status.STOPPED.toString().equals(dto.getStatus())
			|| ObjectQuartzScheduleDto.Status.FAILED_TO_START.toString().equals(dto.getStatus())) {
				reportScheduler.enableJob(jobId);
			}
			else {
				reportScheduler.stopJob(jobId);
			}
		}
		catch (Exception e) {
			logger.warn("Exception during stopping/enabling Job:", e);
		}
		response.sendRedirect(getReturnUrl(request));
	}
}
