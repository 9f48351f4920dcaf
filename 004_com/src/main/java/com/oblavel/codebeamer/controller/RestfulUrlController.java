/*
 * Resolves a RESTful URL by the runtime type of the object stored in the PROJECT_AWARE_DTO request
 * attribute. Wiki pages and tracker items are rendered directly by the two injected controllers,
 * while artifacts, trackers and other referable objects are forwarded to their own URLs. A tracker
 * item comment is shown as its tracker item page, with the comments tab opened and scrolled to
 * that comment.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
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

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class RestfulUrlController extends AbstractController {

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
        // If the attribute is missing or of no listed type, none of the checks match and the
        // method ends with IllegalStateException.
        ProjectAwareDto projectAware = (ProjectAwareDto) request.getAttribute("PROJECT_AWARE_DTO");

        // Checks run in order and the first match wins, so ReferableDto, tested last, only catches
        // objects not matched above.
        if (projectAware instanceof WikiPageDto) {
        	WikiPageDto wikiPage = (WikiPageDto) projectAware;
        	return wikiPageMultiActionController.displayWikiPage(request, wikiPage.getId());
        } else if (projectAware instanceof ArtifactDto) {
            String view = "forward:" + ((ArtifactDto) projectAware).getUrlLinkLowLevel();
            return new ModelAndView(view);
        } else if (projectAware instanceof TrackerDto) {
            String view = "forward:/proj/tracker/browseTracker.do?tracker_id=" + ((IdentifiableDto) projectAware).getId();
            return new ModelAndView(view);
        } else if (projectAware instanceof TrackerItemDto) {
        	TrackerItemDto trackerItem = (TrackerItemDto) projectAware;
			return trackerItemDetailsController.displayTrackerItem(request, trackerItem.getId());
		} else if (projectAware instanceof TrackerItemCommentDto) {
        	TrackerItemCommentDto trackerItemComment = (TrackerItemCommentDto) projectAware;
        	TrackerItemDto trackerItem = trackerItemComment.getTrackerItem();
        	// The attribute is replaced with the parent item, so later reads of it in the same
        	// request see the item rather than the comment.
        	request.setAttribute("PROJECT_AWARE_DTO", trackerItem);
        	RequestResourceManager htmlResources = RequestResourceManager.getInstance(request);
        	// The delayed script clicks the comments tab and sets the location hash to the comment
        	// id; for example, a comment with id 42 yields location.hash='42'.
        	String js = String.format("<script type='text/javascript'>$('#task-details-comments-tab').click(); location.hash='%s';</script>", trackerItemComment.getId());
        	htmlResources.addDelayedScript(js);
			return trackerItemDetailsController.displayTrackerItem(request, trackerItem.getId());
        } else if (projectAware instanceof ReferableDto) {
            String view = "forward:" + ((ReferableDto) projectAware).getUrlLink();
            return new ModelAndView(view);
        }
        throw new IllegalStateException("Unable to resolve RESTful URL: " + request.getRequestURI());
    }


}
