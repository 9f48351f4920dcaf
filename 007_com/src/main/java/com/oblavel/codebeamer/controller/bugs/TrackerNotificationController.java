/*
 * Serves the notification subscription settings of a tracker or of a single tracker item, both as
 * JSON through an AJAX GET/POST pair and as model attributes for server-rendered pages. Each entry
 * point resolves either the item (task_id) or the tracker (tracker_id, with a placeholder item
 * holding only the tracker), reads the user's permission bits and derives canSubscribeSelf and
 * canSubscribeOthers from them. Reading goes through getNotifications, which groups stored
 * subscriptions under a filter key built by getSubscriberGroupId. Saving merges the posted groups
 * by the same key, turns keys back into filters with getSubscriberGroup, and replaces the stored
 * configuration through TrackerDao.
 */
package com.oblavel.codebeamer.controller.bugs;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.AbstractJsonController;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.form.SubscriberGroup;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class TrackerNotificationController extends AbstractJsonController {

	public static final Logger logger = Logger.getLogger(TrackerNotificationController.class);

	@Autowired
	private TrackerDao trackerDao;

	@Autowired
	private EntityReferenceManager entityReferenceManager;

	/**
	 * Create a linear ID value for Event Group Filters (EventMask + StatusID + OnlyMembers).
	 *
	 * @param eventMask
	 * 	Event Mask
	 * @param statusId
	 * 	Status ID
	 * @param onlyMembers
	 * 	Only Members flag
	 *
	 * @return {@link IdentifiableFieldValueDto}
	 */
	public static IdentifiableFieldValueDto getSubscriberGroupId(Integer eventMask, Integer statusId, boolean onlyMembers) {
		// A null or negative mask is normalised to -1, so every "no mask" filter yields an equal
		// key. getSubscriberGroup reads the mask back from the key's id, the status from its type
		// id and the flag from its boolean value. Example: (null, 3, true) gives a key with id -1,
		// type id 3 and TRUE.
		return new IdentifiableFieldValueDto(eventMask != null && eventMask >= 0 ? eventMask : Integer.valueOf(-1),
				null, Boolean.valueOf(onlyMembers), statusId);
	}

	/**
	 * Create a linear ID value for the event filter of a subscription (EventMask + StatusID + OnlyMembers).
	 *
	 * @param subscription
	 * 	Event Filter/Group
	 * @param includingOnlyMembers
	 * 	Only Members flag maybe excluded
	 *
	 * @return {@link IdentifiableFieldValueDto}
	 */
	public static IdentifiableFieldValueDto getSubscriberGroupId(TrackerNotificationDto subscription, boolean includingOnlyMembers) {
		// With includingOnlyMembers false the flag is forced to false, so subscriptions that
		// differ only in that flag share one key and fall into one group.
		return getSubscriberGroupId(subscription.getEventMask(), subscription.getStatusId(),
				includingOnlyMembers ? subscription.isOnlyMembers() : false);
	}

	/**
	 * Reverses getSubscriberGroupId into a fresh filter without user, role or item.
	 */
	public static TrackerNotificationDto getSubscriberGroup(IdentifiableFieldValueDto grpId) {
		TrackerNotificationDto result = new TrackerNotificationDto();
		// Only a positive id becomes the event mask, so both the -1 placeholder and 0 leave it
		// unset; a status id of 0 or more is kept, a negative one is left unset.
		if(grpId.getId() != null && grpId.getId() > 0) {
			result.setEventMask(grpId.getId());
		}
		if(grpId.getTypeId() != null && grpId.getTypeId() >= 0) {
			result.setStatusId(grpId.getTypeId());
		}
		// A null flag reads as false.
		result.setOnlyMembers(Boolean.TRUE.equals(grpId.getBooleanValue()));
		return result;
	}

	/**
	 * Prepare data for showing notification configuration.
	 *
	 * @param request
	 * 	Servlet request
	 * @param user
	 * 	Current user
	 * @param tracker
	 * 	Tracker reference
	 * @param item
	 * 	Tracker Item
	 * @param subscriptions
	 * 	List if User subscribed for
	 * @param canSubscribeSelf
	 * 	Can User subscribe for Tracker
	 * @param canSubscribeOthers
	 * 	Can User subscribe for other members
	 * @param resolver
	 * 	Field Value Handler
	 *
	 * @return Data
	 */
	public Map<String, Object> getNotifications(HttpServletRequest request, UserDto user, TrackerDto tracker, TrackerItemDto item,
			Collection<TrackerNotificationDto> subscriptions, boolean canSubscribeSelf, boolean canSubscribeOthers, TrackerItemFieldHandler resolver) {
		Locale locale = request.getLocale();

		// The default group has no mask or status and is always added first, so there is an entry
		// to show even when nothing is stored yet.
		TrackerNotificationDto dfltGroup = new TrackerNotificationDto();
		dfltGroup.setTrackerItem(item);
		IdentifiableFieldValueDto grpId = getSubscriberGroupId(dfltGroup, canSubscribeOthers);

		SubscriberGroup group = new SubscriberGroup(dfltGroup);
		// TreeMap keeps the groups ordered by key, which needs IdentifiableFieldValueDto to be
		// Comparable; the output list follows this order.
		Map<IdentifiableFieldValueDto, SubscriberGroup> groups = new TreeMap<IdentifiableFieldValueDto, SubscriberGroup>();
		groups.put(grpId, group);

		if(subscriptions != null && subscriptions.size() > 0) {
			// The layout is fetched once, and only when there are subscriptions, because only
			// addSubscriber needs it.
			TrackerLayoutDto layout = resolver.getBasicLayout(tracker.getId());
			for(TrackerNotificationDto subscription : subscriptions) {
				grpId = getSubscriberGroupId(subscription, canSubscribeOthers);
				// The first subscription seen for a key becomes that group's event filter. It is
				// adjusted in place so the filter carries the shown item, is not deleted, and
				// keeps onlyMembers only when the user may subscribe others.
				if((group = groups.get(grpId)) == null) {
					groups.put(grpId, group = new SubscriberGroup(subscription));

					//Fix values
					subscription.setTrackerItem(item);
					subscription.setOnlyMembers(canSubscribeOthers && subscription.isOnlyMembers());
					subscription.setDeleted(false);
				}
				// Users who may subscribe others see every subscriber. For other users,
				// subscribers are not listed; a subscription of the current user instead sets
				// onlyMembers on its group's filter, the same marker that saveNotifications reads
				// back as "subscribed".
				if(canSubscribeOthers) {
					group.addSubscriber(layout, subscription);
				} else if(IdentifiableDto.equals(user, subscription.getUser())) {
					group.getEventFilter().setOnlyMembers(true);
				}
			}
		}

		List<Map<String,Object>> notifications = new ArrayList<Map<String,Object>>(groups.size());
		for(SubscriberGroup notification : groups.values()) {
			// Groups without subscribers, including the default one, are hidden from users who
			// manage others' subscriptions; all other users see every group so they can tick their
			// own.
			if(!canSubscribeOthers || !notification.getSubscribers().isEmpty()) {
				Map<String,Object> description = new HashMap<String,Object>(4);
				description.put("eventFilter", ResponseViewHandler.prepare(notification.getEventFilter(), "TrackerNotificationDto",
						user, request, request.getLocale(), entityReferenceManager.getMessageSource()));
				description.put("subscribers", entityReferenceManager.renderReferences(user, request, null, notification.getSubscribers(), false));
				notifications.add(description);
			}
		}

		// Builds the AJAX URL the editor uses to load this tracker's status choices, including
		// deleted options.
		StringBuilder statusOptionsUrl = new StringBuilder(128)
		.append(request.getContextPath())
		.append("/trackers/ajax/choiceOptions.spr");
		statusOptionsUrl.append("?").append("tracker_id").append("=")
		.append(tracker.getId()).append("&fieldId=").append(7);
		statusOptionsUrl.append("&options=IgnoreDeletedFlag");

		Map<String,Object> configuration = new HashMap<String,Object>(32);
		// A branch tracker is never editable here, whatever the permissions.
		configuration.put("editable", !tracker.isBranch() && (canSubscribeSelf || canSubscribeOthers));
		configuration.put("canSubscribeOthers", canSubscribeOthers);
		configuration.put("subscribedLabel", entityReferenceManager.getText(locale, "tracker.notification.subscribed.label", "Subscribed"));
		configuration.put("subscribersLabel", entityReferenceManager.getText(locale, "tracker.notification.subscribers.label", "Subscribers"));
		configuration.put("onlyMembersLabel", entityReferenceManager.getText(locale, "tracker.notification.onlyMembers.label", "Only Members"));
		configuration.put("onlyMembersTitle", entityReferenceManager.getText(locale, "tracker.notification.onlyMembers.tooltip", "Only notify direct project members in the specified roles, no indirect members"));
		configuration.put("statusOptionsUrl", statusOptionsUrl.toString());

		StringBuilder notificationsUrl = new StringBuilder(128)
		.append(request.getContextPath())
		.append("/trackers/ajax/notifications.spr");
		// A persisted item yields an item-level URL; the placeholder item built for tracker-level
		// views has no id, so the tracker id is used instead.
		if(item != null && item.getId() != null && item.getTracker() != null) {
			notificationsUrl.append("?").append("task_id").append("=").append(item.getId());
		} else if(tracker != null && tracker.getId() != null) {
			notificationsUrl.append("?").append("tracker_id").append("=").append(tracker.getId());
		}

		Map<String,Object> result = new HashMap<String,Object>(8);
		result.put("tracker", ResponseViewHandler.prepare(tracker, "NamedDto", user, request, request.getLocale(), entityReferenceManager.getMessageSource()));
		result.put("notifications", notifications);
		result.put("configuration", configuration);
		result.put("notificationsUrl",notificationsUrl.toString());
		return result;
	}

	/**
	 * Supplies the same data as the AJAX GET to a server-rendered page, with the notifications and
	 * the configuration serialised to JSON strings.
	 */
	public void showNotifications(HttpServletRequest request, UserDto user, TrackerDto tracker, TrackerItemDto item, Model model) {
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

		int permissions = 0;
		Collection<TrackerNotificationDto> subscriptions = Collections.emptyList();
		// A real item wins and replaces the tracker argument with the item's own tracker.
		// Otherwise a placeholder item carries the tracker, and the code further on tells item
		// level from tracker level by whether item.getId() is null.
		if(item != null && item.getId() != null && item.getTracker() != null) {
			tracker = item.getTracker();
			permissions = resolver.getUserItemAccess(item);
			subscriptions = trackerDao.getItemNotificationConfig(item, null, null, false);
		} else if(tracker != null && tracker.getId() != null) {
			item = new TrackerItemDto();
			item.setTracker(tracker);
			permissions = resolver.getEntityCache().getAccess(tracker);
			subscriptions = trackerDao.getTrackerNotificationConfig(tracker.getId(), null);
		}

		// Reached when neither argument identified a tracker; permissions would still be 0 at this
		// point.
		if(tracker == null || tracker.getId() == null) {
			throw new IllegalArgumentException("Invalid tracker");
		}

		// Tracker-level rights always count, item-level rights only for a real item. For the
		// placeholder item getId() is null, so only tracker_subscribe and tracker_subscribe_others
		// decide.
		boolean canSubscribeSelf = TrackerPermission.tracker_subscribe.check(permissions)
				|| item.getId() != null && TrackerPermission.issue_subscribe.check(permissions);
		boolean canSubscribeOthers = TrackerPermission.tracker_subscribe_others.check(permissions)
				|| item.getId() != null && TrackerPermission.issue_subscribe_others.check(permissions);

		Map<String,Object> notificationData = getNotifications(request, user, tracker, item,
				subscriptions, canSubscribeSelf, canSubscribeOthers, resolver);

		model.addAttribute("tracker", tracker);
		model.addAttribute("notificationsUrl", notificationData.get("notificationsUrl"));
		model.addAttribute("notificationsJSON", toJSONString(notificationData.get("notifications")));
		model.addAttribute("notificationConfigJSON", toJSONString(notificationData.get("configuration")));
		model.addAttribute("canSubscribeSelf", canSubscribeSelf);
		model.addAttribute("canSubscribeOthers", canSubscribeOthers);
	}

	/**
	 * Download current configuration for user.
	 *
	 * @param request
	 * 	Servlet request
	 * @param trackerId
	 * 	Tracker ID (optional)
	 * @param taskId
	 * 	Item ID (optional)
	 *
	 * @return Data
	 */

	@RequestMapping(value = "/trackers/ajax/notifications.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getNotifications(HttpServletRequest request,
			@RequestParam(value = "tracker_id", required = false) Integer trackerId,
			@RequestParam(value = "task_id", required = false) Integer taskId)
					throws AccessRightsException {
		// Everything is resolved through the current user's entity cache. When both parameters are
		// given, task_id is used and tracker_id is ignored.
		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);

		TrackerDto tracker = null;
		TrackerItemDto item = null;
		int permissions = 0;
		Collection<TrackerNotificationDto> notifications = Collections.emptyList();
		if(taskId != null) {
			// If the item cannot be loaded through the cache, tracker stays null and the request
			// fails below, even when tracker_id was also sent.
			if((item = cache.getTrackerItem(taskId)) != null) {
				tracker = item.getTracker();
				permissions = resolver.getUserItemAccess(item);
				notifications = trackerDao.getItemNotificationConfig(item, null, null, false);
			}
		} else if((tracker = cache.getTracker(trackerId)) != null) {
			item = new TrackerItemDto();
			item.setTracker(tracker);
			permissions = resolver.getEntityCache().getAccess(tracker);
			notifications = trackerDao.getTrackerNotificationConfig(tracker.getId(), null);
		}

		// An item or tracker that did not resolve is reported as missing access rather than as not
		// found.
		if(tracker == null) {
			throw new AccessRightsException("User " + user + " has no access to tracker #" + trackerId);
		}

		boolean canSubscribeSelf = TrackerPermission.tracker_subscribe.check(permissions)
				|| item.getId() != null && TrackerPermission.issue_subscribe.check(permissions);
		boolean canSubscribeOthers = TrackerPermission.tracker_subscribe_others.check(permissions)
				|| item.getId() != null && TrackerPermission.issue_subscribe_others.check(permissions);

		return getNotifications(request, user, tracker, item, notifications, canSubscribeSelf, canSubscribeOthers, resolver);
	}

	/**
	 * Save configuration for a user.
	 *
	 * @param request
	 * 	Servlet request
	 * @param trackerId
	 * 	Tracker ID (optional)
	 * @param taskId
	 * 	Item (optional)
	 * @param notifications
	 * 	Subscription configuration
	 */
	@RequestMapping(value = "/trackers/ajax/notifications.spr", method = RequestMethod.POST)
	@ResponseView
	public void saveNotifications(HttpServletRequest request,
			@RequestParam(value = "tracker_id", required = false) Integer trackerId,
			@RequestParam(value = "task_id", required = false) Integer taskId,
			@RequestBody JsonNode notifications)
					throws AccessRightsException {
		// Resolves the target and the permissions the same way as the GET handler, then rebuilds
		// the whole subscription list from the posted groups.
		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);

		TrackerDto tracker = null;
		TrackerItemDto item = null;
		int permissions = 0;
		if(taskId != null) {
			if((item = cache.getTrackerItem(taskId)) != null) {
				tracker = item.getTracker();
				permissions = TrackerItemFieldHandler.getInstance(cache).getUserItemAccess(item);
			}
		} else if((tracker = cache.getTracker(trackerId)) != null) {
			item = new TrackerItemDto();
			item.setTracker(tracker);
			permissions = cache.getAccess(tracker);
		}

		if(tracker == null) {
			throw new AccessRightsException("User " + user + " has no access to tracker #" + trackerId);
		}

		boolean canSubscribeSelf = TrackerPermission.tracker_subscribe.check(permissions)
				|| item.getId() != null && TrackerPermission.issue_subscribe.check(permissions);
		boolean canSubscribeOthers = TrackerPermission.tracker_subscribe_others.check(permissions)
				|| item.getId() != null && TrackerPermission.issue_subscribe_others.check(permissions);

		// A user with neither right changes nothing, and the request still ends without an error.
		if(canSubscribeSelf || canSubscribeOthers) {
			// A missing, non-array or empty body keeps this list empty, and the empty list is
			// still passed to the DAO call at the end.
			List<TrackerNotificationDto> subscriptions = Collections.emptyList();
			if(notifications != null && notifications.isArray() && notifications.size() > 0) {
				// This immutable set is shared by every group of a user who cannot subscribe
				// others. Those groups always carry a false flag, so the pruning pass never finds
				// a true counterpart that would remove entries from it.
				Set<ReferenceDto<?>> subscribeUser = Collections.<ReferenceDto<?>>singleton(ReferenceDto.of(user));

				Map<IdentifiableFieldValueDto,Set<ReferenceDto<?>>> subscriberGroups = new HashMap<IdentifiableFieldValueDto,Set<ReferenceDto<?>>>(notifications.size());

				// Each element is expected to be an object with eventFilter and subscribers.
				// Non-objects are skipped, and an element without a filter object gets the default
				// key (mask -1, no status, false).
				for(Iterator<JsonNode> it = notifications.iterator(); it.hasNext(); ) {
					JsonNode notification = it.next();
					if(notification == null || !notification.isObject()) {
						continue;
					}
					Integer eventMask = null, statusId = null;
					boolean onlyMembers = false;

					JsonNode eventFilter = notification.get("eventFilter");
					if(eventFilter != null && eventFilter.isObject()) {
						eventMask = getInteger(eventFilter.get("eventMask"), null);
						statusId  = getInteger(eventFilter.get("statusId"), null);
						onlyMembers = getBoolean(eventFilter.get("onlyMembers"), null);
					}

					IdentifiableFieldValueDto groupId = getSubscriberGroupId(eventMask, statusId, onlyMembers);
					// With the right to subscribe others, each group's full subscriber list is
					// posted, and entries with equal keys are merged into one set, so duplicates
					// collapse. Without it, only groups whose flag is ticked survive, with the
					// user as sole subscriber; unticked groups are dropped.
					if(canSubscribeOthers) {
						Set<ReferenceDto<?>> subscriberGroup = subscriberGroups.get(groupId);
						if(subscriberGroup == null) {
							subscriberGroups.put(groupId, subscriberGroup = new HashSet<ReferenceDto<?>>());
						}
						subscriberGroup.addAll(TrackerItemFieldHandler.decodeFieldReferences(null, encodeFieldValue(notification.get("subscribers"))));
					} else if(onlyMembers) {
						//Without the right to subscribe others the flag marks the current user's own subscription
						groupId.setBooleanValue(Boolean.FALSE);
						subscriberGroups.put(groupId, subscribeUser);
					}
				}

				/*
				 * An "only members" notification is superseded by an "all subscribers" (including the project members) one
				 * with the same filter. (which notifies more people, thus the "only members" version becomes pointless)
				 */
				for(Map.Entry<IdentifiableFieldValueDto,Set<ReferenceDto<?>>> entry : subscriberGroups.entrySet()) {
					IdentifiableFieldValueDto group = entry.getKey();
					Set<ReferenceDto<?>> subscribers = entry.getValue();
					// Example: (mask 4, status 2, false) with {A, B} and (4, 2, true) with {B, C}
					// leave the true group as {C}. A true group left empty yields no subscriptions
					// below.
					if(!Boolean.TRUE.equals(group.getBooleanValue())) {
						// A new key is built rather than flipping the flag on the map's own key,
						// which would break its lookup during the iteration.
						IdentifiableFieldValueDto other = new IdentifiableFieldValueDto(group);
						other.setBooleanValue(Boolean.TRUE);
						Set<ReferenceDto<?>> subset = subscriberGroups.get(other);
						if(subset != null) {
							subset.removeAll(subscribers);
						}
					}
				}

				// Each group becomes one subscription per subscriber, cloned from the group's
				// filter. A user or role sets its own field, and a tracker reference that is a
				// VersionReferenceDto sets the field id from its version. Any other reference, or
				// one without an id, is ignored.
				subscriptions = new ArrayList<TrackerNotificationDto>();
				for(Map.Entry<IdentifiableFieldValueDto,Set<ReferenceDto<?>>> entry : subscriberGroups.entrySet()) {
					TrackerNotificationDto subscription = getSubscriberGroup(entry.getKey());
					Set<ReferenceDto<?>> subscribers = entry.getValue();
					if(subscribers != null && subscribers.size() > 0) {
						for(ReferenceDto<?> subscriber : subscribers) {
							if(subscriber != null && subscriber.getId() != null) {
								if(EntityCache.USER_TYPE.equals(subscriber.getTypeId())) {
									TrackerNotificationDto userSubscription = subscription.clone();
									userSubscription.setUser(new UserDto(subscriber.getId()));
									subscriptions.add(userSubscription);
								} else if(EntityCache.ROLE_TYPE.equals(subscriber.getTypeId())) {
									TrackerNotificationDto roleSubscription = subscription.clone();
									roleSubscription.setRole(new RoleDto(subscriber.getId(), null));
									subscriptions.add(roleSubscription);
								} else if(EntityCache.TRACKER_TYPE.equals(subscriber.getTypeId()) && (subscriber instanceof VersionReferenceDto)) {
									VersionReferenceDto<?> trackerField = (VersionReferenceDto<?>)subscriber;
									TrackerNotificationDto fieldSubscription = subscription.clone();
									fieldSubscription.setFieldId(trackerField.getVersion());
									subscriptions.add(fieldSubscription);
								}
							}
						}
					}
				}
			}

			// The save targets the item for a real item and the tracker otherwise. The user is
			// passed only when the caller lacks the right to subscribe others; otherwise null is
			// passed.
			if(item.getId() != null) {
				trackerDao.setItemNotificationConfig(item, canSubscribeOthers ? null : user, subscriptions);
			} else {
				trackerDao.setTrackerNotificationConfig(tracker.getId(), canSubscribeOthers ? null : user, subscriptions);
			}
		}
	}

	/**
	 * Show my subscriptions.
	 *
	 * @param request
	 * 	Servlet request
	 * @param itemId
	 * 	Task ID
	 * @param model
	 * 	Model
	 *
	 * @return page
	 */
	@RequestMapping(value = "/notifications.spr", method = RequestMethod.GET)
	public String getTrackerItemNotificationConfiguration(HttpServletRequest request,
			@RequestParam("task_id") Integer itemId,
			Model model)
					throws AccessRightsException {
		// Unlike the other entry points, this one requires task_id and rejects a missing or
		// inaccessible item before reading any permissions.
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		TrackerItemDto trackerItem = resolver.getEntityCache().getTrackerItem(itemId);
		if (trackerItem == null || trackerItem.getId() == null || trackerItem.getTracker() == null) {
			throw new AccessRightsException("There is no issue for id:" + itemId +
					" or it not accessible by user " + user.getId());
		}

		int permissions = resolver.getUserItemAccess(trackerItem);
		Collection<TrackerNotificationDto> subscriptions = trackerDao.getItemNotificationConfig(trackerItem, null, null, false);
		// trackerItem.getId() was checked above, so item-level rights always count here.
		boolean canSubscribeSelf = TrackerPermission.tracker_subscribe.check(permissions)
				|| trackerItem.getId() != null && TrackerPermission.issue_subscribe.check(permissions);
		boolean canSubscribeOthers = TrackerPermission.tracker_subscribe_others.check(permissions)
				|| trackerItem.getId() != null && TrackerPermission.issue_subscribe_others.check(permissions);

		Map<String, Object> notificationData = getNotifications(request, user, trackerItem.getTracker(), trackerItem,
				subscriptions, canSubscribeSelf, canSubscribeOthers, resolver);
		// The cast relies on getNotifications building the configuration as a HashMap;
		// simpleSelect is added for this page only, before the map is serialised.
		@SuppressWarnings("unchecked")
		HashMap<String, Object> configuration = (HashMap<String, Object>)notificationData.get("configuration");
		configuration.put("simpleSelect", Boolean.TRUE);

		model.addAttribute("tracker", trackerItem.getTracker());
		model.addAttribute("notificationsUrl", notificationData.get("notificationsUrl"));
		model.addAttribute("notificationsJSON", toJSONString(notificationData.get("notifications")));
		model.addAttribute("canSubscribeSelf", canSubscribeSelf);
		model.addAttribute("canSubscribeOthers", canSubscribeOthers);
		model.addAttribute("notificationConfigJSON", toJSONString(configuration));

		return "/bugs/issueSubscriptions.jsp";
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
}
