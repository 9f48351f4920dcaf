/*
 * Renders one subscriber group per table row: its ID, its subscribers, which events it reacts to,
 * and its view filter. getEvent decodes the group's event bit mask against EventTypes and, for
 * update events, links to the change filter. getFilter links to the tracker view. Both links carry
 * a doubly encoded return URL built by getReturnUrl, which sends the editor back to the
 * subscriptions page and then to the original referer.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.controller.TrackerItemSubscriptionController;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class TrackerItemSubscriptionDecorator extends FancyDateDecorator {
	/** Available event types, and their translation keys. */
	public static final List<ReadOnlyNamedDto> EventTypes = Collections.unmodifiableList(Arrays.asList(new ReadOnlyNamedDto[] {
			new ReadOnlyNamedDto(Integer.valueOf(1), "tracker.type.{0}.create.label"),
			new ReadOnlyNamedDto(Integer.valueOf(4), "comment.add.label"),
			new ReadOnlyNamedDto(Integer.valueOf(8), "attachment.add.label"),
			new ReadOnlyNamedDto(Integer.valueOf(16), "association.add.label"),
			new ReadOnlyNamedDto(Integer.valueOf(2), "issue.update.of.label")
	}));

	/**
	 * Default constructor.
	 */
	public TrackerItemSubscriptionDecorator() {
		super();
	}

	/**
	 * Construct a decorator.
	 * @param req HTTP request
	 */
	public TrackerItemSubscriptionDecorator(final HttpServletRequest req) {
		super(req);
	}

	/**
	 * Accessor for current subscriber group.
	 * @return SubscriberGroup
	 */
	public TrackerItemSubscriptionController.SubscriberGroup getSubscriberGroup() {
		return (TrackerItemSubscriptionController.SubscriberGroup)getCurrentRowObject();
	}

	/**
	 * @return the subscribers
	 */
	public List<ReferenceDto<?>> getSubscribers() {
		return this.getSubscriberGroup().getSubscribers();
	}

	/**
	 * Return the subscription ID.
	 * @return subscription ID
	 */
	public String getId() {
		return this.getSubscriberGroup().getName();
	}

	public String getEvent() {
		final TrackerNotificationDto group = this.getSubscriberGroup().getEventFilter();
		// A null mask means no event filtering and shows "Any". A mask of zero or less shows "--".
		if (group.getEventMask() != null) {
			final int eventMask = group.getEventMask().intValue();
			if (eventMask > 0) {
				// For example, type name "Bug" turns the create key into
				// "tracker.type.Bug.create.label". "Issue" is used when there is no tracker item.
				final String itemName = (group.getTrackerItem() != null) ? group.getTrackerItem().getTypeName() : "Issue";
				boolean first = true;
				final StringBuilder buf = new StringBuilder(128);
				for (final Iterator i = EventTypes.iterator(); i.hasNext();) {
					final NamedDto eventType = (NamedDto)i.next();
					final int eventBit = eventType.getId().intValue();
					// Each listed type whose bit is set in the mask is printed, separated by
					// <br/>. For example, mask 6 (4|2) gives the comment text, then the update
					// text with its change filter.
					if ((eventMask & eventBit) == eventBit) {
						if (first) {
							first = false;
						} else {
							buf.append("<br/>");
						}
						final String name = MessageFormat.format(eventType.getName(), itemName);
						buf.append(this.getText(name, name));
						// update events (bit 2) show their change filter
						if (eventType.getId().intValue() == 2) {
							final TrackerViewDto changeFilter = group.getChangeFilter();
							buf.append(" ");
							if (changeFilter != null && changeFilter.getId() != null) {
								HttpServletRequest request = (HttpServletRequest)this.getPageContext().getRequest();
								buf.append("<a href=\"").append(request.getContextPath()).append("/proj/tracker/adminChangeFilter.spr");
								buf.append("?");
								if (group.getTrackerItem() != null) {
									buf.append("tracker_id=").append(group.getTrackerItem().getTracker().getId()).append("&");
								}
								buf.append("changeFilterId=").append(changeFilter.getId());
								// The request attribute "canSubscribeOthers" is copied as given,
								// and prints "null" when absent.
								buf.append("&forcePublicView=").append(request.getAttribute("canSubscribeOthers"));
								try {
									String referrer = getReturnUrl(request, group.getTrackerItem(), true);
									buf.append("&referrer=").append(referrer);
								} catch (UnsupportedEncodingException e) {
									// it should be always supported
								}
								buf.append("\">").append(getText("tracker.changeFilter." + changeFilter.getName() + ".label", StringEscapeUtils.escapeHtml(changeFilter.getName()))).append("</a>");
							} else {
								buf.append(this.getText("issue.update.of.any.fields", "Any fields"));
							}
						}
					}
				}
				return buf.toString();
			}
			return "--";
		}
		return this.getText("tracker.filter.Any.label", "Any");
	}

	public String getFilter() {
		final TrackerNotificationDto group = this.getSubscriberGroup().getEventFilter();
		final TrackerViewDto filter = group.getFilter();
		if (filter != null && filter.getId() != null) {
			final HttpServletRequest request = (HttpServletRequest)this.getPageContext().getRequest();
			final StringBuilder filterLink = new StringBuilder(256);
			filterLink.append("<a href=\"").append(request.getContextPath()).append("/proj/tracker/editTrackerView.do");
			// Unlike getEvent, the tracker ID is read here without checking that the group has a
			// tracker item.
			filterLink.append("?tracker_id=").append(group.getTrackerItem().getTracker().getId());
			filterLink.append("&view_id=").append(filter.getId());
			filterLink.append("&forcePublicView=").append(request.getAttribute("canSubscribeOthers"));
			try {
				String referrer = getReturnUrl(request, group.getTrackerItem(), false);
				filterLink.append("&referrer=").append(referrer);
			} catch (UnsupportedEncodingException e) {
				// it should be always supported
			}
			filterLink.append("\">").append(this.getText("tracker.view." + filter.getName() + ".label", StringEscapeUtils.escapeHtml(filter.getName()))).append("</a>");
			return filterLink.toString();
		}
		return "--";
	}

	/**
	 * Utility method for getReferrer from request.referer and encode.
	 */
	protected String getReturnUrl(HttpServletRequest request, TrackerItemDto trackerItem, boolean changeFilter) throws UnsupportedEncodingException {
		// A missing referer header becomes an empty string before encoding.
		String referrerUrl = URLEncoder.encode(StringUtils.defaultString(request.getHeader("referer")), "UTF-8");

		StringBuilder returnUrl = new StringBuilder(128);
		returnUrl.append("/proj/tracker/adminSubscriptions.spr");

		boolean firstArg = true;
		// A saved item's ID takes precedence. The tracker ID is used only for change filter links
		// whose item has no ID.
		if (trackerItem != null && trackerItem.getId() != null) {
			returnUrl.append("?task_id=").append(trackerItem.getId());
			firstArg = false;
		} else if (trackerItem != null && trackerItem.getTracker() != null && changeFilter) {
			returnUrl.append("?tracker_id=").append(trackerItem.getTracker().getId());
			firstArg = false;
		}

		returnUrl.append(firstArg ? "?" : "&").append("referrerUrl=").append(referrerUrl);
		// The whole return URL is encoded again so it travels as a single query value. The referer
		// inside it is therefore encoded twice, e.g. "?task_id=42&referrerUrl=..." becomes one
		// opaque parameter.
		return URLEncoder.encode(returnUrl.toString(), "UTF-8");
	}
}
