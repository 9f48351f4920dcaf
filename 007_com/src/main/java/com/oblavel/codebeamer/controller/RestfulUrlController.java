/*
 * Resolves a RESTful entity URL to a page for the DTO stored in the request attribute
 * "PROJECT_AWARE_DTO", choosing by the DTO's runtime type. Each branch either delegates to one of
 * the four setter-injected controllers or returns a forward or redirect view to an internal URL.
 * The instanceof checks run in order, so a DTO matching several branches takes the first, and
 * ReferableDto is tested last as the catch-all for anything not matched earlier. When no branch
 * matches, or an IllegalUserArgumentException is caught, the method throws IllegalStateException
 * instead of returning a view.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.review.ReviewController;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.manager.exception.IllegalUserArgumentException;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.taglib.performance.RequestResourceManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class RestfulUrlController extends AbstractController {

	public static final Logger log = Logger.getLogger(RestfulUrlController.class);

	/**
	 * These four collaborators are only set through the setters below; a branch that uses one that
	 * was never injected fails when it is called.
	 */
	private WikiPageMultiActionController wikiPageMultiActionController;
	private TrackerItemDetailsController trackerItemDetailsController;
	private QueriesController queriesController;
	private ReviewController reviewController;

	public void setWikiPageMultiActionController(WikiPageMultiActionController wikiPageMultiActionController) {
		this.wikiPageMultiActionController = wikiPageMultiActionController;
	}

	public void setTrackerItemDetailsController(TrackerItemDetailsController trackerItemDetailsController) {
		this.trackerItemDetailsController = trackerItemDetailsController;
	}

	public void setQueriesController(QueriesController queriesController) {
		this.queriesController = queriesController;
	}

	public void setReviewController(ReviewController reviewController) {
		this.reviewController = reviewController;
	}

	/**
	 * Resolve RESTful URL to the view of the referenced entity.
	 * 
	 */
	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// A missing attribute gives null, which fails every instanceof test and ends in the
		// IllegalStateException at the bottom.
		ProjectAwareDto projectAware = (ProjectAwareDto) request.getAttribute("PROJECT_AWARE_DTO");

		try {
			if (projectAware instanceof WikiPageDto) {
				WikiPageDto wikiPage = (WikiPageDto) projectAware;
				return wikiPageMultiActionController.displayWikiPage(request, wikiPage.getId());
			} else if (projectAware instanceof ScmRepositoryDto) {
				// a source repository's page, /repository/{id}
				return new ModelAndView("forward:/proj/scm/repository.spr?repositoryId=" + ((IdentifiableDto) projectAware).getId());
			} else if (projectAware instanceof TrackerDto) {
				// For example, /tracker/5/create?parent_id=9 redirects to
				// submitNew.spr?tracker_id=5&parent_id=9; without a query string nothing is
				// appended.
				if (request.getRequestURI().endsWith("/create")) {
					// its new item form, /tracker/{id}/create (with the request's parameters, e.g. template_id, before, after, parent_id)
					String query = request.getQueryString();
					return new ModelAndView("redirect:/proj/tracker/submitNew.spr?tracker_id=" + ((IdentifiableDto) projectAware).getId() + (query != null ? "&" + query : ""));
				}
				String view = "forward:/proj/tracker/browseTracker.do?tracker_id=" + ((IdentifiableDto) projectAware).getId();
				return new ModelAndView(view);
			} else if (projectAware instanceof CbQLDto) {
				// a query's page, /query/{id}/edit in edit mode
				return queriesController.showQueries(request, (CbQLDto) projectAware, request.getRequestURI().endsWith("/edit"));
			} else if (projectAware instanceof ArtifactDto) {
				String view = "forward:" + ((ArtifactDto) projectAware).getUrlLinkLowLevel();
				return new ModelAndView(view);
			} else if (projectAware instanceof TrackerItemDto) {
				TrackerItemDto trackerItem = (TrackerItemDto) projectAware;
				if (request.getRequestURI().endsWith("/edit")) {
					// its edit form, /issue/{id}/edit (with the request's parameters, e.g. transition_id)
					String query = request.getQueryString();
					return new ModelAndView("redirect:/proj/tracker/addUpdateTrackerItem.spr?task_id=" + trackerItem.getId() + (query != null ? "&" + query : ""));
				}
				// a review's views, /review/{id}/feedback, statistics or history (with the request's parameters, e.g. revision)
				String view = request.getRequestURI().replaceFirst(".*/review/\\d+/(feedback|statistics|history)$", "$1");
				if (!view.equals(request.getRequestURI())) {
					return new ModelAndView("forward:/proj/review/" + view + ".spr?reviewId=" + trackerItem.getId());
				}
				// Both conditions must hold, so an item from another tracker reached via
				// /review/{id} falls through to the plain item details page.
				if (request.getRequestURI().matches(".*/review/\\d+$") && trackerItem.getTracker().equals(ReviewSupport.getInstance().getReviewTracker())) {
					// a review's page, /review/{id} (a review's item, also linked to /review/{id}, shows its item page)
					return reviewController.showReview(request, trackerItem.getId());
				}
				return trackerItemDetailsController.displayTrackerItem(request, trackerItem.getId());
			} else if (projectAware instanceof TrackerItemCommentDto) {
				TrackerItemCommentDto trackerItemComment = ((TrackerItemCommentDto) projectAware);
				TrackerItemDto trackerItem = trackerItemComment.getTrackerItem();

				// return task details area..
				request.setAttribute("PROJECT_AWARE_DTO", trackerItem);

				// and display the comment
				RequestResourceManager htmlResources = RequestResourceManager.getInstance(request);
				// The queued script opens the comments tab and sets the location hash to the
				// comment id, bringing that comment into view on the item page.
				String js = String.format("<script type='text/javascript'>$('#task-details-comments-tab').click(); location.hash='%s';</script>", trackerItemComment.getId());

				htmlResources.addDelayedScript(js);
				return trackerItemDetailsController.displayTrackerItem(request, trackerItem.getId());
			} else if (projectAware instanceof ReferableDto) {
				String view = "forward:" + ((ReferableDto) projectAware).getUrlLink();
				return new ModelAndView(view);
			}
		} catch (IllegalUserArgumentException ex) {
			// The exception is logged and swallowed, so control falls through to the
			// IllegalStateException below.
			log.error("Invalid user", ex);
		}

		// Reached when the DTO matched no branch or after an IllegalUserArgumentException was
		// caught.
		throw new IllegalStateException("Unable to resolve RESTful URL: " + request.getRequestURI());
	}
}
