/*
 * Routes an object already resolved from the request URL, read from the request attribute
 * "PROJECT_AWARE_DTO", to the page that shows it. Wiki pages go to WikiPageMultiActionController.
 * Tracker items and tracker item comments go to TrackerItemDetailsController. Other referable
 * objects are redirected to their URL link. Anything else throws IllegalStateException naming the
 * request URI.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/** Resolves RESTful URLs */
public class RestfulUrlController extends AbstractController {
	private final static Logger logger = Logger.getLogger(RestfulUrlController.class);

	private WikiPageMultiActionController wikiPageMultiActionController;
	private TrackerItemDetailsController trackerItemDetailsController;

	public void setWikiPageMultiActionController(WikiPageMultiActionController wikiPageMultiActionController) {
		this.wikiPageMultiActionController = wikiPageMultiActionController;
	}

	public void setTrackerItemDetailsController(TrackerItemDetailsController trackerItemDetailsController) {
		this.trackerItemDetailsController = trackerItemDetailsController;
	}

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The attribute must be set before this controller runs; a missing value fails every
		// instanceof test and ends in the exception.
		ProjectAwareDto projectAware = (ProjectAwareDto)request.getAttribute("PROJECT_AWARE_DTO");

		if (projectAware instanceof WikiPageDto) {
			WikiPageDto wikiPage = (WikiPageDto)projectAware;
			return wikiPageMultiActionController.displayWikiPage(request, wikiPage.getId());

		} else if (projectAware instanceof TrackerItemDto) {
			TrackerItemDto trackerItem = (TrackerItemDto)projectAware;
			return trackerItemDetailsController.displayTrackerItem(request, trackerItem.getId());

		} else if (projectAware instanceof TrackerItemCommentDto) {
			// A comment is shown through its parent tracker item's page rather than on its own.
			TrackerItemCommentDto trackerItemComment = (TrackerItemCommentDto)projectAware;
			return trackerItemDetailsController.displayTrackerItem(request, trackerItemComment.getTrackerItem().getId());

		} else if (projectAware instanceof ReferableDto) {
			String view = "redirect:" + ((ReferableDto)projectAware).getUrlLink();
			logger.warn(view);

			return new ModelAndView(view);

		} else {
			throw new IllegalStateException("Unable to resolve RESTful URL: " + request.getRequestURI());
		}
	}
}
