/*
 * Turns a tracker item's history into an HTML fragment. populateModel reuses the model that the
 * item details controller builds for displaying the item. The second renderTrackerItemHistory
 * copies that model into request attributes and renders the history JSP. The public entry point
 * chains both steps; on any Throwable it logs a warning and returns rendered error HTML instead of
 * throwing.
 */
package com.oblavel.codebeamer.controller.bugs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.TrackerItemDetailsController;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.ModelAndView;

/**
 * Renders the history table of an {@link TrackerItemDto}.
 *
 */
public class TrackerItemHistoryTableRenderer {

	private static final Logger logger = Logger.getLogger(TrackerItemHistoryTableRenderer.class);

	@Autowired
	private TrackerItemDetailsController trackerItemDetailsController;

	/**
	 * Catching Throwable means callers always get a string, either the history table or an error
	 * fragment, and never an exception.
	 */
	public String renderTrackerItemHistory(HttpServletRequest request, UserDto user, TrackerItemDto item) {
		try {
			Map<String, Object> model = populateModel(request, user, item);
			return renderTrackerItemHistory(request, model);
		} catch (Throwable th) {
			logger.warn("Failed to render tracker-item's history:" + item, th);
			return TemplateRenderer.Parameters.renderErrorAsHtml(th);
		}
	}

	public Map<String, Object> populateModel(HttpServletRequest request, UserDto user, TrackerItemDto item) throws AccessRightsException {
		Map<String, Object> model = new HashMap<String, Object>();
		ModelAndView mav = trackerItemDetailsController.displayTrackerItem(request, item.getId());
		// When the details controller answers with its error view, the still empty model is
		// returned, so the rendering step below yields an empty string instead of an error page.
		if(mav.getViewName().equals(trackerItemDetailsController.getErrorView())) {
			return model;
		}
		model.putAll(mav.getModel());
		return model;
	}

	public String renderTrackerItemHistory(HttpServletRequest request, Map<String, Object> model) {
		if (model == null || model.isEmpty()) {
			return "";
		}
		// The JSP reads its data from request attributes, so the model must be copied there before
		// rendering.
		ControllerUtils.putModelToRequest(request, model);

		//Headers are always shown here
		request.setAttribute("showHeaders", Boolean.TRUE);

		String html = ControllerUtils.renderJSP(request, "/bugs/itemHistoryTable.jsp");
		// trimToEmpty turns a null render result into an empty string and strips surrounding
		// whitespace.
		html = StringUtils.trimToEmpty(html);
		return html;
	}
}
