/*
 * Serves the self-service pages for tracker items: a list of the current user's submitted items
 * across the trackers the support layer offers, a single-item page, and a POST that lets an item's
 * submitter close it. Both views are JSP paths filled through the Spring Model, plus request
 * attributes for the comment widgets. Closing redirects back to the list, or on failure to the
 * item page with an escaped error message. The item page and the close action both depend on
 * findClosedStatus, so the close button is offered only when a closing status exists. The feature
 * switch and the license are checked only by the list page.
 */
package com.oblavel.codebeamer.controller.servicedesk;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.ServiceDeskConfig;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.AddAttachmentSupport;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.controller.AddAttachmentCommand;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.util.HtmlUtils;

@Controller
public class ServiceDeskController {

	private static final Logger logger = Logger.getLogger(ServiceDeskController.class);

	/**
	 * Items with more attachment groups than this show only the first this many unless
	 * showAllComments is set; see showItem.
	 */
	private static final int MAXIMUM_COMMENTS = 20;

	@Autowired
	private ServiceDeskSupport serviceDeskSupport;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private LicenseCode licenseCode;

	@Autowired
	private AddAttachmentSupport addAttachmentSupport;

	/**
	 * Selects which of the user's items the list shows, judged by closed_at.
	 */
	protected enum StatusFilter {
		Open,
		Closed,
		All
	}

	@RequestMapping(value = "/servicedesk/serviceDesk.spr", method = RequestMethod.GET)
	public String showServiceDesk(HttpServletRequest request, @ModelAttribute("command") ServiceDeskForm form, Model model) throws AccessRightsException {

		UserDto user = ControllerUtils.getCurrentUser(request);

		// A disabled feature is refused with an exception. A missing license still renders the
		// page but sets only licenseDisabled, so the JSP gets none of the other attributes in that
		// case.
		ServiceDeskConfig config = Config.getServiceDeskConfig();
		if (!config.isEnabled()) {
			SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
			throw new AccessRightsException(resolver.getMessage("tracker.serviceDesk.disabled.message"));
		}

		if (!licenseCode.isEnabled("serviceDesk")) {
			model.addAttribute("licenseDisabled", Boolean.TRUE);
		} else {
			List<TrackerDto> serviceDeskTrackers = serviceDeskSupport.collectTrackersOrdered(user);

			// Only the titles keep insertion order, which follows collectTrackersOrdered; the
			// other maps are looked up by tracker.
			Map<TrackerDto, String> trackerTitles = new LinkedHashMap<>();
			Map<TrackerDto, String> trackerColors = new HashMap<>();
			Map<TrackerDto, String> trackerDescriptions = new HashMap<TrackerDto, String>();
			Map<TrackerDto, Integer> trackerImages = new HashMap<TrackerDto, Integer>();
			Map<TrackerDto, Boolean> trackersWithPermission = new HashMap<TrackerDto, Boolean>();
			for (TrackerDto tracker : serviceDeskTrackers) {
				// Stays null, and is stored as null, when the settings are missing, fail to load
				// or carry no color; an image id is stored only when present.
				String trackerColor = null;
				Pair<String, String> details = serviceDeskSupport.getTrackerLabelAndDescription(request, tracker, user);
				try {
					TrackerServiceDeskSettings settings = serviceDeskSupport.loadSettings(user, tracker);
					if (settings != null) {
						if (settings.getImageId() != null) {
							trackerImages.put(tracker, settings.getImageId());
						}
						trackerColor = settings.getColorCode();
					}
				} catch (Exception ignore) {
					// ignore the exception and just don't display the image/color
				}
				trackerTitles.put(tracker, details.getLeft());
				trackerDescriptions.put(tracker, details.getRight());
				trackersWithPermission.put(tracker, trackerItemManager.canCreateNewItem(request, user, tracker));
				trackerColors.put(tracker, trackerColor);
			}

			// A form tracker id of null or -1 lists items from every tracker above; any other
			// value restricts the list to that single id.
			List<TrackerItemDto> items = findItemsByUser(user, serviceDeskTrackers, form.getTrackerId(), form.getStatusFilter());

			model.addAttribute("trackerTitles", trackerTitles);
			model.addAttribute("trackerImages", trackerImages);
			model.addAttribute("trackerDescriptions", trackerDescriptions);
			model.addAttribute("trackersWithPermission", trackersWithPermission);
			model.addAttribute("trackerColors", trackerColors);
			model.addAttribute("items", items);
			model.addAttribute("config", config);

			// Also true when there are no trackers at all, since an empty value set contains no
			// TRUE.
			boolean noTrackersWithPermission = !trackersWithPermission.values().contains(Boolean.TRUE);
			model.addAttribute("noTrackersWithPermission", noTrackersWithPermission);
		}

		return "/bugs/servicedesk/serviceDesk.jsp";
	}

	@RequestMapping(value = "/servicedesk/showItem.spr", method = RequestMethod.GET)
	public String showItem(HttpServletRequest request, @RequestParam(value="task_id") Integer itemId, @RequestParam(value="showAllComments", defaultValue="false") boolean showAllComments, Model model) throws NumberFormatException, ParseException {

		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);
		TrackerItemDto item = trackerItemManager.findById(user, itemId);
		model.addAttribute("task", item);

		// Unlike the overview, a failing settings load is not caught here and ends the request;
		// null settings only leave the image and color unset.
		TrackerServiceDeskSettings settings = serviceDeskSupport.loadSettings(user, item.getTracker());
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		String descriptionLabel = getDescriptionLabel(item, settings, resolver);

		model.addAttribute("imageId", settings != null ? settings.getImageId() : null);
		model.addAttribute("colorCode", settings != null ? settings.getColorCode() : null);
		model.addAttribute("trackerId", item.getTracker().getId());
		model.addAttribute("descriptionLabel", descriptionLabel);
		// Closing is offered only to the submitter of an item that is still open and whose tracker
		// has a status option flagged Closed.
		model.addAttribute("canClose", !item.isClosed() && user.equals(item.getSubmitter()) && findClosedStatus(user, item) != null);

		TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
		decorator.initForTrackerItem(item);
		model.addAttribute("decorated", decorator);

		List<TrackerItemAttachmentGroup> itemAttachments = decorator.getAttachments(false);
		// Example: with 25 groups and showAllComments false, the first 20 are shown, commentCount
		// is 25 and commentListTruncated is set below. With 20 or fewer groups the flag is never
		// set.
		model.addAttribute("itemAttachments", showAllComments ? itemAttachments : itemAttachments.subList(0, Math.min(MAXIMUM_COMMENTS, itemAttachments.size())));
		model.addAttribute("commentCount", itemAttachments.size());
		boolean canAddCommentsAttachments = resolver.checkUserItemPermission(item, TrackerPermission.issue_comment_add);
		model.addAttribute("canInsertAttachment", canAddCommentsAttachments);

		ServiceDeskConfig config = Config.getServiceDeskConfig();
		model.addAttribute("serviceDeskTitle", config.getTitle());

		if (itemAttachments.size() > MAXIMUM_COMMENTS && !showAllComments) {
			model.addAttribute("commentListTruncated", Boolean.TRUE);
		}
		model.addAttribute("showAllComments", showAllComments);
		model.addAttribute("canEdit", TrackerItemFieldHandler.getInstance(user).isEditable(user, item));

		int itemAccess = resolver.getUserItemAccess(user, item);
		boolean canViewAttachments = TrackerPermission.issue_attachment_view.check(itemAccess);
		model.addAttribute("canViewAttachment", canViewAttachments);

		Pair<String, String> details = serviceDeskSupport.getTrackerLabelAndDescription(request, item.getTracker(), user);
		model.addAttribute("trackerTitle", details.getLeft());

		AddAttachmentCommand commentCommand = new AddAttachmentCommand();
		commentCommand.setTask_id(itemId);
		commentCommand.setTracker_id(item.getTracker().getId());

		// Visibility reaches the command and the request only when the set is non-empty, joined
		// with commas; for a set of a and b the value is "a,b".
		Set<String> visibility = addAttachmentSupport.getVisibility(TrackerItemFieldHandler.getInstance(cache), item, AddAttachmentSupport.DEFAULT_VISIBILITY);
		if (visibility != null && visibility.size() > 0) {
			commentCommand.setVisibility(StringUtils.join(visibility, ','));
			request.setAttribute("defaultVisibility", commentCommand.getVisibility());
		}

		model.addAttribute("commentCommand", commentCommand);
		model.addAttribute("canAddComment", canAddCommentsAttachments);

		// Reference data for the comment form goes to request attributes rather than the Model. If
		// loading it fails, the page still renders and only a warning is logged.
		try {
			Map<String, Object> commentModel = addAttachmentSupport.getReferenceData(request, user, commentCommand);
			for (Map.Entry<String, Object> entry : commentModel.entrySet()) {
				request.setAttribute(entry.getKey(), entry.getValue());
			}
		} catch (Exception ex) {
			logger.warn("Unable to load comment model: " + ex.getMessage());
		}

		return "/bugs/servicedesk/item.jsp";
	}

	/**
	 * Returns the description label customized in the service desk settings, or else the one of the tracker layout.
	 * @param item The issue, used for retrieving tracker.
	 * @param settings The service desk settings of a tracker. Users can customize labels in these settings.
	 * @param resolver Used to get labels from custom layout settings.
	 * @return The description label of tracker item.
	 */
	private String getDescriptionLabel(TrackerItemDto item, TrackerServiceDeskSettings settings, TrackerItemFieldHandler resolver) {
		String descriptionLabel = null;

		if (settings != null) {
			Map<Integer, ServiceDeskField> fieldById = createLookupMapForFields(settings);
			// Only the settings entry for field id 80 is consulted; an entry whose label is null
			// falls through to the layout lookup.
			if (fieldById.containsKey(80) && fieldById.get(80).getLabel() != null) {
				descriptionLabel = fieldById.get(80).getLabel();
			}
		}

		if (descriptionLabel == null) {
			// Note: the tracker might use a custom layout

			TrackerLayoutDto layout = resolver.getBasicLayout(item.getTracker().getId());
			final TrackerLayoutLabelDto descriptionField = layout.getField(TrackerItemFieldHandler.DESCRIPTION_LABEL_ID);
			if (descriptionField != null && descriptionField.getLabel() != null) {
				descriptionLabel = descriptionField.getLabel();
			} else {
				// Used when the basic layout has no description field or that field has no label.
				descriptionLabel = "tracker.field.Description.label";
			}
		}

		return descriptionLabel;
	}

	@RequestMapping(value = "/servicedesk/closeItem.spr", method = RequestMethod.POST)
	public String closeItem(HttpServletRequest request, @RequestParam(value="issue_id") Integer issueId) throws IllegalArgumentException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto issue = trackerItemManager.findById(user, issueId);
		// Only the submitter may close. A missing item or any other user falls through to the list
		// redirect with no change and no message.
		if (issue != null && user.equals(issue.getSubmitter())) {
			// The status change goes on a clone, not on the instance findById returned.
			issue = issue.clone();
			NamedDto closedStatus = findClosedStatus(user, issue);
			// With no Closed status the update still runs, with the status left as it was.
			if (closedStatus != null) {
				issue.setStatus(closedStatus);
			}
			// The manager is told to skip its permission check and to ignore an invalid
			// transition, so access here rests on the submitter check above.
			ActionData<EnumSet<TrackerItemManager.ActionOptions>> actionData = new ActionData<>(request);
			actionData.setData(EnumSet.of(
					TrackerItemManager.ActionOptions.NO_PERMISSION_CHECK,
					TrackerItemManager.ActionOptions.IGNORE_INVALID_TRANSITION));
			try {
				trackerItemManager.update(user, issue, actionData);
			} catch (Exception ex) {
				return redirectOnException(request, issueId, ex);
			}
		}

		return "redirect:/servicedesk/serviceDesk.spr";
	}

	private String redirectOnException(HttpServletRequest request, Integer issueId, Exception ex) {
		// The exception message is HTML-escaped before it becomes a global error; the user lands
		// back on the item page.
		GlobalMessages.getInstance(request).error(HtmlUtils.htmlEscape(ex.getMessage()));
		return "redirect:/servicedesk/showItem.spr?task_id=" + issueId;
	}

	private NamedDto findClosedStatus(UserDto user, TrackerItemDto issue) {
		TrackerDto tracker = issue.getTracker();
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		// Returns the first status option, in the order the choice-option map yields them, whose
		// flags include Closed; null when none does.
		Collection<TrackerChoiceOptionDto> statuses = fieldHandler.getFieldChoiceOptions(tracker, TrackerItemFieldHandler.STATUS_LABEL_ID).values();
		for (TrackerChoiceOptionDto option : statuses) {
			if (option instanceof TrackerStatusOptionDto && TrackerItemDto.Flag.Closed.check(option.getFlags())) {
				return option;
			}
		}
		return null;
	}

	/**
	 * Get a hash map for {@link TrackerServiceDeskSettings#getFields()}, with {@link ServiceDeskField#getId()} as key
	 * @param settings The service desk settings for a tracker
	 */
	private Map<Integer, ServiceDeskField> createLookupMapForFields(final TrackerServiceDeskSettings settings) {
		Map<Integer, ServiceDeskField> fieldById = new HashMap<>();
		if (settings.getFields() != null) {
			for (ServiceDeskField field : settings.getFields()) {
				fieldById.put(field.getId(), field);
			}
		}
		return fieldById;
	}

	private List<TrackerItemDto> findItemsByUser(UserDto user, List<TrackerDto> serviceDeskTrackers, Integer trackerId, StatusFilter statusFilter) {
		List<Integer> trackerIds = null;
		if (trackerId == null || trackerId == -1) {
			trackerIds = PersistenceUtils.grabIds(serviceDeskTrackers);
        } else {
			trackerIds = Collections.singletonList(trackerId);
        }
		Criteria criteria = createCriteria(user, trackerIds, statusFilter);
		return trackerItemManager.findByCriteria(user, criteria);
	}

	private Criteria createCriteria(UserDto user, List<Integer> trackerIds, StatusFilter statusFilter) {
		Criteria criteria = new Criteria();

		criteria.add(Restrictions.in("TASK.type_id", PersistenceUtils.grabIds(trackerIds)));
		// Only items submitted by the current user are returned, whatever the tracker ids.
		criteria.add(Restrictions.eq("TASK.submitted_by", user.getId()));

		// Closed requires closed_at to be set and Open requires it to be null; All and a null
		// filter add nothing, so both show every item.
		if (statusFilter != null) {
			if (statusFilter == StatusFilter.Closed) {
				criteria.add(Restrictions.isNotNull("TASK.closed_at"));
			} else if (statusFilter == StatusFilter.Open) {
				criteria.add(Restrictions.isNull("TASK.closed_at"));
			}
		}

		return criteria;
	}
}
