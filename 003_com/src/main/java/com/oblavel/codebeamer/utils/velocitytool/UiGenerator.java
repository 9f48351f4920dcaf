/*
 * Renders two UI fragments as HTML strings for Velocity templates by running JSP tag code outside
 * a real JSP page. The notification box is delegated to a static helper on the tag class. The
 * action menu builds the tag itself, attaches a mock page context built around the live request,
 * runs its start and end callbacks, and then reads back what the tag wrote. Both methods log any
 * throwable and return an empty string, so a template never receives an exception.
 */
package com.oblavel.codebeamer.utils.velocitytool;

import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;
import com.oblavel.codebeamer.taglib.NotificationBoxTag;
import com.oblavel.codebeamer.taglib.actionmenu.ActionMenuTag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.web.servlet.support.RequestContext;

/**
 * Velocity tool to generate UI parts (action menu and notification box).
 */
public class UiGenerator {

	private static final Logger logger = Logger.getLogger(UiGenerator.class);

	/**
	 * Utility function for notification box tag
	 */
	public String renderNotificationBox(HttpServletRequest request, Integer entityTypeId, SubscriptionDto entitySubscription) {
		try {
			logger.debug("Rendering notification box in VM: entityTypeId=" + entityTypeId + " entitySubscription="
					+ entitySubscription);

			// A missing subscription, subject or subject id gives empty output instead of a box.
			// entityTypeId is not checked here, so a null value throws at toString and ends in the
			// catch below, which also returns empty text.
			if (entitySubscription == null || entitySubscription.getSubject() == null
					|| entitySubscription.getSubject().getId() == null) {
				return "";
			}

			final String html = NotificationBoxTag.renderNotificationBoxHTML(request, entityTypeId.toString(),
					entitySubscription.getSubject().getId().toString(), entitySubscription);
			return html;
		} catch (Throwable t) {
			logger.error("Failed to render notification box", t);
			return "";
		}
	}

	/**
	 * Utility function for action menu tag.
	 */
	public String renderActionMenu(HttpServletRequest request, String builder, Object subject, String keys) {
		try {
			logger.debug("Rendering action menu in VM: builder=" + builder + " subject=" + subject + " keys="
					+ keys);

			// The tag writes into this mock context's response, which is cast back and read after
			// doEndTag.
			final MockPageContext pageContext = new MockPageContext(null, request);
			final RequestContext requestContext = new RequestContext(request);
			// Registers the request context under the attribute key read by Spring's tag support,
			// and does so before the tag is attached to the page context.
			pageContext.setAttribute("org.springframework.web.servlet.tags.REQUEST_CONTEXT", requestContext);

			final ActionMenuTag tag = new ActionMenuTag();
			tag.setPageContext(pageContext);
			tag.setBuilder(builder);
			tag.setSubject(subject);
			tag.setKeys(keys);
			try {
				tag.doStartTag();
				tag.doEndTag();
			} catch (JspException ex) {
				logger.error("Unable to render action menu in Velocity", ex);
				// When the tag itself fails, the exception message becomes the output, unlike
				// other failures, which return empty text.
				return ex.getMessage();
			}

			final MockHttpServletResponse response = (MockHttpServletResponse) pageContext.getResponse();
			// Bytes are decoded with the response character encoding.
			final String html = response.getContentAsString();

			return html;
		} catch (Throwable t) {
			logger.error("Failed to render action menu", t);
			return "";
		}
	}
}
