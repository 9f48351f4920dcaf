/*
 * Renders service desk item table cells as HTML, linking items to the service desk item page. It
 * extends the simple layout decorator and takes the ServiceDeskSupport bean from the web
 * application context in init, so init must run before the cell methods that call it. Tracker
 * labels and icons come from each tracker's service desk settings through ServiceDeskSupport, with
 * text values HTML-escaped before output.
 */
package com.oblavel.codebeamer.controller.servicedesk;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.ui.view.LetterIconRenderer;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.displaytag.properties.MediaTypeEnum;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class ServiceDeskTableDecorator extends TrackerSimpleLayoutDecorator {

	/**
	 * Settings keyed by tracker id; getIcon builds an icon only when no entry is present for the
	 * item's tracker.
	 */
	private Map<Integer, TrackerServiceDeskSettings> trackerConfigCache = new HashMap<>();
	@Autowired
	private ServiceDeskSupport serviceDeskSupport;
	
	@Override
	public String getName() {
		// field 3 is the item's name (summary) field
		TrackerLayoutLabelDto field = getField(Integer.valueOf(3));
		TrackerItemDto item = getItem();
		
		String summary = null;
		// When the summary field is hidden, the link text falls back to the item id, so every row
		// still gets a link.
		if (isVisible(field)) {
			summary = String.format("<a href=\"%s\" class=\"summary\">%s</a>", getUrl(item), StringEscapeUtils.escapeHtml(item.getName()));
		} else {
			summary = String.format("<a href=\"%s\" class=\"summary\">%d</a>", getUrl(item), item.getId());
		}
		
		return summary;
	}
	
	@Override
	public String getTracker() {
		TrackerItemDto item = getItem();
		if (item == null) {
			return emptyString();
		}

		HttpServletRequest lRequest = (HttpServletRequest)getPageContext().getRequest();
		Pair<String, String> details = serviceDeskSupport.getTrackerLabelAndDescription(lRequest, item.getTracker(), this.user);
		// The title is escaped once and used both as the tooltip and as the link text.
		String title = StringEscapeUtils.escapeHtml(details.getLeft());
		return String.format("<a href=\"%s%s\" title=\"%s\">%s</a>", contextPath, item.getTracker().getUrlLink(), title, title);
	}
	
	/**
	 * Uses the uploaded image on the configured background colour when the settings carry an image
	 * id, otherwise a letter icon built from the tracker label and colour code; any exception
	 * yields null.
	 */
	public String getIcon() {
		
		TrackerItemDto item = getItem();
		
		Integer trackerId = item.getTracker().getId();
		TrackerServiceDeskSettings settings = trackerConfigCache.get(trackerId);
		
		HttpServletRequest lRequest = (HttpServletRequest)getPageContext().getRequest();
		if (settings == null) {
			try {
				settings = serviceDeskSupport.loadSettings(this.user, item.getTracker());
				
				if (settings != null && settings.getImageId() != null) {
					return String.format("<img src=\"%s/displayDocument?doc_id=%d\" class=\"icon-img\" style=\"background-color:%s\"/>", contextPath, settings.getImageId(), StringEscapeUtils.escapeHtml(settings.getColorCode()));
				}
				
				Pair<String, String> details = serviceDeskSupport.getTrackerLabelAndDescription(lRequest, item.getTracker(), this.user);
				String title = details.getLeft();
	
				return LetterIconRenderer.renderIconHtml(title, trackerId, settings.getColorCode(), lRequest);
			} catch (Exception e) {
				return null;
			}
		}
		
		return null;
	}

	@Override
	public TrackerSimpleLayoutDecorator init(HttpServletRequest lRequest, UserDto _user, Locale _locale, MediaTypeEnum mediaType) {
		if (lRequest != null) {
			// getSession(true) creates a session when none exists, so the servlet context for the
			// bean lookup can always be reached.
			ServletContext servletContext = lRequest.getSession(true).getServletContext();
			ApplicationContext lApplicationContext = ControllerUtils.getApplicationContext(servletContext);
			this.serviceDeskSupport = lApplicationContext.getBean(ServiceDeskSupport.class);
		}
		
		return super.init(lRequest, _user, _locale, mediaType);
	}
	
	private String getUrl(TrackerItemDto item) {
		// Service desk item page link, with the item id passed as task_id.
		return contextPath + "/servicedesk/showItem.spr?task_id=" + item.getId();
	}
	
	public Object getTracker(String name) {
		TrackerDto tracker = getItem().getTracker();
		// Works on a clone, so the rename does not change the tracker held by the current item.
		tracker = (TrackerDto) tracker.clone();
		tracker.setName(name);
		return new TrackerDecorator(tracker);
	}
}
