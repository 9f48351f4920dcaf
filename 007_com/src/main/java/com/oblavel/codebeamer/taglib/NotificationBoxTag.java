package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.springframework.web.servlet.tags.RequestContextAwareTag;

/**
 * Renders the HTML content of the "Notify Me" icon image.
 *
 */
public class NotificationBoxTag extends RequestContextAwareTag {

	/**
	 * The type ID of the HTML entity for which to render the icon.
	 */
	private String entityTypeId;

	/**
	 * The ID of the HTML entity for which to render the icon.
	 */
	private String entityId;

	/**
	 * The current subscription of the entity. If this is null, nothing is rendered.
	 */
	private SubscriptionDto entitySubscription;


	/**
	 * The image's DOM ID prefix.
	 */
	public static final String SUBSCRIPTION_STATE_ICON_PREFIX	= "subscriptionStateIcon";

	public String getEntityTypeId() {
		return entityTypeId;
	}

	public void setEntityTypeId(String entityTypeId) {
		this.entityTypeId = entityTypeId;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public SubscriptionDto getEntitySubscription() {
		return entitySubscription;
	}

	public void setEntitySubscription(SubscriptionDto entitySubscription) {
		this.entitySubscription = entitySubscription;
	}

	@Override
	protected int doStartTagInternal() throws Exception {
		// A null subscription renders an empty string, so nothing at all is written for it.
		String notificationBoxHTML = renderNotificationBoxHTML((HttpServletRequest) pageContext.getRequest(), entityTypeId, entityId, entitySubscription);

		// Render the HTML content of this tag.
		final JspWriter writer = pageContext.getOut();
		try {
			writer.write(notificationBoxHTML);
		} catch (final IOException ex) {
			throw new JspException(ex);
		}

		return SKIP_BODY;
	}

	/**
	 * Renders the HTML content of the "Notify Me" icon.
	 *
	 * @param request the HTTP request
	 * @param entityTypeId the type ID of the HTML entity for which to render the icon.
	 * @param entityId the ID of the HTML entity for which to render the icon.
	 * @param entitySubscription the current subscription of the entity. If this is null, nothing is rendered.
	 * @return the HTML of the icon image, or an empty string if there is no subscription
	 */
	public static String renderNotificationBoxHTML(final HttpServletRequest request, final String entityTypeId, final String entityId, final SubscriptionDto entitySubscription) {
		if (entitySubscription == null) {
			return "";
		}

		final StringBuffer buf = new StringBuffer();

		// The id joins prefix, type id and entity id, e.g. type "3" and id "42" give
		// "subscriptionStateIcon3_42"; scripts can find the icon by this id.
		String subscriptionStateIconId = SUBSCRIPTION_STATE_ICON_PREFIX + entityTypeId + "_" + entityId;
		final String contextPath = request.getContextPath();

		// Only a blank 16x16 image is written; the values are put into the HTML without escaping.
		buf.append("<img id='" + subscriptionStateIconId + "' src='" + contextPath + "/images/space.gif' width='16' height='16' />");

		return buf.toString();
	}
}
