/*
 * Renders a wiki plugin that lists reviews for the current user, returning a model whose content
 * entry is HTML produced by a JSP. populateModelInternal first checks the read license and the
 * user group permission. If either fails, it puts a localized error text in the model and returns
 * early. Otherwise it sets request attributes for the project, reviews page, progress bars, layout
 * columns and decorator, which the JSP reads. All of these must be set before renderJSP is called.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.review.ReviewControllerSupport;
import com.oblavel.codebeamer.controller.review.ReviewLayoutDecorator;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.ajax.AbstractAjaxRefreshingWikiPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;
import org.springframework.validation.DataBinder;

@Component
public class MyReviewsPlugin extends AbstractAjaxRefreshingWikiPlugin<MyReviewsPluginCommand> {

    private static final String MY_REVIEWS_JSP = "/wikispace/myreviews/myreviews.jsp";

    private static final Logger log = Logger.getLogger(MyReviewsPlugin.class);

    @Autowired
    private ReviewSupport reviewSupport;

	@Autowired
	private ReviewControllerSupport reviewControllerSupport;

	@Autowired
	private TrackerViewManager trackerViewManager;

    @Override
    protected String getTemplateFilename() {
        return "my-reviews-plugin.vm";
    }

    @Override
    public MyReviewsPluginCommand createCommand() throws PluginException {
        return new MyReviewsPluginCommand();
    }

    @Override
    protected Map populateModelInternal(DataBinder binder, MyReviewsPluginCommand command, Map params) throws PluginException {
        Map model = new HashMap();

        // Export mode is read only from a CodeBeamerWikiContext; any other context is treated as
        // not exporting.
        boolean isExportMode = (wikiContext instanceof CodeBeamerWikiContext) ? ((CodeBeamerWikiContext) wikiContext)
                .isExportMode() : false;
        ProjectDto currentProject = discoverProject(params, wikiContext, true);
        UserDto user = getUser();

		// BooleanUtils.isTrue maps a null flag (parameter not given) to false, so both filters are
		// off unless set to true.
		boolean showOnlyOpenReviews = BooleanUtils.isTrue(command.getShowOnlyOpenReviews());
		boolean showOnlyCurrentProjectRelatedReviews = BooleanUtils.isTrue(command.getShowOnlyCurrentProjectRelatedReviews());

		HttpServletRequest request = wikiContext.getHttpRequest();

		boolean hasReadLicense = reviewSupport.hasReadLicenseForReview();
        boolean hasEditLicense = reviewSupport.hasEditLicenseForReview();

        // The license flags go on the request before the read check, so they are present even when
        // the method returns early.
        request.setAttribute("hasLicense", hasReadLicense);
        request.setAttribute("hasEditLicense", hasEditLicense);

		// Without read license the model holds only the permissionIsMissingMessage text; no JSP is
		// rendered and no content entry is added.
		if(!hasReadLicense){
			setErrorMessageInContext(model, "permissionIsMissingMessage", "plugin.permission.is.missing.label");
			return model;
		}

		// An AccessRightsException from the group permission check ends the method the same way as
		// a missing read license.
		try {
			reviewControllerSupport.checkPermissionUserGroupPermission(user);
		}catch (AccessRightsException e){
			setErrorMessageInContext(model, "permissionIsMissingMessage", "plugin.permission.is.missing.label");
			return model;
		}
        request.setAttribute("project", currentProject);
        request.setAttribute("isExportMode", isExportMode);
		// Appending the plugin id gives the table a distinct id per plugin id.
		request.setAttribute("pluginTableId", "trackerItems" + getPluginId());

		TrackerDto reviewTracker = reviewSupport.getReviewTracker();

		// The global items-per-page value is used with the request to pick the current page, and
		// the same value is passed to the JSP as pageSize.
		int defaultPageSize = Config.getItemsPerPage();
		PaginatedDtoList<?> page = ControllerUtils.getCurrentPage(request, defaultPageSize);

		PaginatedDtoList<? extends TrackerItemDto> reviews = reviewSupport.findReviewsByProject(user, currentProject, page, showOnlyOpenReviews, showOnlyCurrentProjectRelatedReviews);

		request.setAttribute("reviews", reviews);

		// This stays null if the progress lookup throws AccessRightsException. The failure is only
		// logged, the list still renders, and progressColumn is set to null.
		Map<TrackerItemDto, String> reviewProgressPerItem = null;
		try{
			reviewProgressPerItem = reviewControllerSupport.getReviewProgressBarPerItem(request, user, (List<TrackerItemDto>) reviews.getList());
		}catch (AccessRightsException ex){
			log.warn("Missing permission for my reviews plugin progressbars", ex);
		}
		request.setAttribute("progressColumn", reviewProgressPerItem);

        request.setAttribute("pageSize", defaultPageSize);

		// The columns are the review tracker's view fields for the request locale, then narrowed
		// by getReviewViewFields with false as its flag.
		List<TrackerLayoutLabelDto> layoutList = reviewSupport.getReviewViewFields(trackerViewManager.getTrackerViewFields(user, request.getLocale(), reviewTracker, null, null), false);
		request.setAttribute("layoutList", layoutList);
		request.setAttribute("decorator", new ReviewLayoutDecorator(request));

		request.setAttribute("onlyOpen", showOnlyOpenReviews);

		// trimToEmpty turns a null render result into an empty string and strips surrounding
		// whitespace.
		String content = StringUtils.trimToEmpty(ControllerUtils.renderJSP(request, MY_REVIEWS_JSP));

        model.put("content", content);

        return model;
    }

	/**
	 * Looks up messageKey, with no arguments, in the request's message source for the request
	 * locale, and stores the text under messageName in the model.
	 */
	private void setErrorMessageInContext(Map model, String messageName, String messageKey){
		MessageSource messageSource = ControllerUtils.getMessageSource(wikiContext.getHttpRequest());
		Locale locale = ControllerUtils.getLocale(wikiContext.getHttpRequest());

		String message = messageSource.getMessage(messageKey, null, locale);
		model.put(messageName, message);
	}
}
