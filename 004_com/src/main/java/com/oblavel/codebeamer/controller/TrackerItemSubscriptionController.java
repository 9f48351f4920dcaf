/*
 * Shows and saves notification subscriptions for either one tracker item (task_id) or a whole
 * tracker (tracker_id), as a Spring form controller. referenceData loads the existing
 * subscriptions and merges them into SubscriberGroup rows keyed by filter, change filter, event
 * mask and, for users who may subscribe others, the only-members flag; each key is encoded into a
 * dotted string that the page sends back as a form key. onFormChange deletes one group when
 * deleteGroup is set, and onSubmit decodes the posted keys back into notification templates and
 * hands the rebuilt list to the DAO. Every handler resolves the item or tracker and the user's
 * permissions the same way, and the subscribe-others permission decides whether all subscribers or
 * only the current user are edited. getTargetView redirects back, accepting a stored referrer only
 * when isLocalUrl allows it.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.TrackerItemSubscriptionForm;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

public class TrackerItemSubscriptionController extends CancellableFormController {

	/**
	 * Sent as the eventMask parameter of the event filter URL built in referenceData.
	 */
	public static final int DEFAULT_EVENT_MASK = 31;

	/**
	 * One row of the page: the notification whose filter settings define the group, plus
	 * references to every subscriber that shares those settings. The encoded group key goes in as
	 * the second constructor argument and is read back through getName in referenceData as the key
	 * of the form's onlyMembers map.
	 */
	public static class SubscriberGroup extends ReadOnlyNamedDto {
		private TrackerNotificationDto eventFilter;
		private List<ReferenceDto<?>> subscribers;

		public SubscriberGroup(String id, TrackerNotificationDto eventFilter) {
			super(null, id);

			this.eventFilter = eventFilter;
			this.subscribers = new ArrayList<ReferenceDto<?>>();
		}

		public TrackerNotificationDto getEventFilter() {
			return (this.eventFilter);
		}

		/**
		 * A user reference wins over a role, and a role over a field; a field counts only if the
		 * layout marks it as a user reference field, and a subscription with none of the three
		 * adds nothing.
		 */
		public void addSubscriber(TrackerLayoutDto layout, TrackerNotificationDto subscriber) {
			if (subscriber != null) {
				if (subscriber.getUser() != null && subscriber.getUser().getId() != null) {
					this.subscribers.add(new ReferenceDto<UserDto>(
					EntityCache.USER_TYPE, subscriber.getUser().getId()));
				} else if (subscriber.getRole() != null && subscriber.getRole().getId() != null) {
					this.subscribers.add(new ReferenceDto<RoleDto>(
					EntityCache.ROLE_TYPE, subscriber.getRole().getId()));
				} else if (subscriber.getFieldId() != null) {
					final TrackerLayoutLabelDto field = layout.getField(subscriber.getFieldId());
					if (field != null && field.isUserReferenceField()) {
						// The subscribing field id travels in the version slot of a tracker
						// reference; onSubmit reads it back with getVersion to set fieldId.
						this.subscribers.add(new VersionReferenceDto<TrackerDto>(EntityCache.TRACKER_TYPE, //
						subscriber.getTrackerItem().getTracker().getId(), subscriber.getFieldId()));
					}
				}
			}
		}

		public List<ReferenceDto<?>> getSubscribers() {
			return (this.subscribers);
		}

		/**
		 * The id string rendered into the page; onSubmit turns the posted strings back into
		 * references with TrackerItemFieldHandler.decodeFieldReferences.
		 */
		public String getSubscriberRefs() {
			return (ReferenceHandlerSupport.getReferenceIds(this.subscribers, false));
		}
	}

	/**
	 * Injected through the setters below and used by onFormChange and onSubmit to delete or
	 * replace notification configuration.
	 */
	private TrackerDao trackerDao;
	/**
	 * Path of this form below the context path; it forms both the post target and the back link
	 * handed to the event filter page.
	 */
	private String formUrl;
	private String notificationFilterUrl;

	public TrackerItemSubscriptionController() {
		super();
	}

	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setFormUrl(String formUrl) {
		this.formUrl = formUrl;
	}

	public void setNotificationFilterUrl(String notificationFilterUrl) {
		this.notificationFilterUrl = notificationFilterUrl;
	}

	/**
	 * A non-blank deleteGroup makes the post a form change, so onFormChange runs instead of
	 * onSubmit and the form is shown again.
	 */
	@Override
	protected boolean isFormChangeRequest(HttpServletRequest request, Object command) {
		final TrackerItemSubscriptionForm form = (TrackerItemSubscriptionForm) command;
		return (StringUtils.isNotBlank(form.getDeleteGroup()));
	}

	/**
	 * Resolves the context, loads the subscriptions, groups them and returns the model map with
	 * URLs, sorted groups and the two permission flags.
	 */
	@Override
	protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemSubscriptionForm form = (TrackerItemSubscriptionForm) command;

		final EntityCache cache = EntityCache.getInstance(user);
		final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);

		StringBuilder eventFilterUrl = new StringBuilder(128).append(request.getContextPath()).append(notificationFilterUrl);
		StringBuilder backRefUrl = new StringBuilder(128).append(formUrl);

		TrackerDto tracker = null;
		TrackerItemDto trackerItem = null;
		Set<String> permissions = Collections.emptySet();
		List<TrackerNotificationDto> subscriptions = Collections.emptyList();

		// The Referer header is taken only while the form has no referrer, so later posts of the
		// same form keep the page the user first came from.
		if (StringUtils.isBlank(form.getReferrerUrl())) {
			form.setReferrerUrl(request.getHeader("referer"));
		}

		// task_id wins over tracker_id; if the id does not resolve, permissions stay empty, both
		// subscribe flags end up false and only the default group is listed.
		if (form.getTask_id() != null) {
			if ((trackerItem = cache.getTrackerItem(form.getTask_id())) != null) {
				tracker = trackerItem.getTracker();
				permissions = resolver.getUserItemPermissions(trackerItem);

				subscriptions = this.trackerDao.findItemNotificationConfig(trackerItem, null, false);

				eventFilterUrl.append("?task_id=").append(form.getTask_id());
				backRefUrl.append("?task_id=").append(form.getTask_id());
			}
		} else if (form.getTracker_id() != null) {
			if ((tracker = cache.getTracker(form.getTracker_id())) != null) {
				// An unsaved item that only carries the tracker gives the default group and the
				// loaded subscriptions a tracker context.
				trackerItem = new TrackerItemDto();
				trackerItem.setTracker(tracker);
				permissions = cache.getUserPermissions(EntityCache.TRACKER_TYPE, tracker.getId());

				// The DAO answers with a map keyed by tracker id; a missing entry leaves
				// subscriptions null, which the check before grouping allows for.
				subscriptions = (List) this.trackerDao.findTrackerNotifications(Collections.singleton(tracker.getId()), null, null).get(tracker.getId());

				eventFilterUrl.append("?tracker_id=").append(form.getTracker_id());
				backRefUrl.append("?tracker_id=").append(form.getTracker_id());
			}
		}

		// Taken before the referrer is appended, so the form posts without it; for context path
		// "/ctx", formUrl "/f" and task 42 it is "/ctx/f?task_id=42".
		final String actionUrl = request.getContextPath() + backRefUrl.toString();

		if (form.getReferrerUrl() != null) {
			backRefUrl.append("&referrerUrl=").append(URLEncoder.encode(form.getReferrerUrl(), "UTF-8"));
		}

		// build the event subscription filter URL
		eventFilterUrl.append("&eventMask=").append(DEFAULT_EVENT_MASK);
		// The back link, already holding its own encoded referrer, is encoded once more so the
		// filter page can return here and still carry the original referrer.
		eventFilterUrl.append("&referrerUrl=").append(URLEncoder.encode(backRefUrl.toString(), "UTF-8"));

		// The issue-level permissions count only in item mode; in tracker mode only the tracker
		// permissions apply.
		final boolean canSubscribeSelf = permissions.contains("tracker_subscribe")
				|| (form.getTask_id() != null && permissions.contains("issue_subscribe"));
		final boolean canSubscribeOthers = permissions.contains("tracker_subscribe_others")
				|| (form.getTask_id() != null && permissions.contains("issue_subscribe_others"));

		// Cleared so flags bound from an earlier post do not survive for groups that no longer
		// exist.
		form.getOnlyMembers().clear(); //reset group id to isOnlyMembers mapping

		// A group with no filters is always put in the map, so the page offers an empty group even
		// when nothing is subscribed yet.
		TrackerNotificationDto dfltGroup = new TrackerNotificationDto();
		dfltGroup.setTrackerItem(trackerItem);

		IdentifiableFieldValueDto grpId = getSubscriberGroupId(dfltGroup, canSubscribeOthers);

		SubscriberGroup group = new SubscriberGroup(encodeSubscriberGroupId(grpId), dfltGroup);

		final Map<IdentifiableFieldValueDto, SubscriberGroup> groups = new HashMap<IdentifiableFieldValueDto, SubscriberGroup>();
		groups.put(grpId, group);
		form.setOnlyMembers(group.getName(), Boolean.FALSE); //default isOnlyMembers setting

		if (subscriptions != null && subscriptions.size() > 0) {
			final TrackerLayoutDto layout = resolver.getBasicLayout(tracker.getId());

			for (TrackerNotificationDto subscription : subscriptions) {
				// Subscriptions whose keys are equal fall into one group; without the
				// subscribe-others permission the key leaves out the only-members flag, so both
				// flag values merge.
				grpId = getSubscriberGroupId(subscription, canSubscribeOthers);

				if ((group = groups.get(grpId)) == null) {
					// The first subscription of a key becomes the group's event filter, and the
					// form flag for it starts as its only-members value, but only for users who
					// may subscribe others.
					groups.put(grpId, group = new SubscriberGroup(encodeSubscriberGroupId(grpId), subscription));
					subscription.setTrackerItem(trackerItem); //attach context to the subscription

					//set default value!
					form.setOnlyMembers(group.getName(), Boolean.valueOf(canSubscribeOthers && subscription.isOnlyMembers()));
				}

				// With the subscribe-others permission every subscriber is listed; otherwise only
				// the current user's own entries matter, and the group's checkbox is turned on to
				// show that user is subscribed.
				if (canSubscribeOthers) {
					group.addSubscriber(layout, subscription);
				} else {
					if (IdentifiableDto.equals(user, subscription.getUser())) {
						//NOTE: new group is already set to default FALSE!
						form.setOnlyMembers(group.getName(), Boolean.TRUE);
					}
				}
			}
		}

		// Ordered by the groups' natural ordering so the page lists them in a stable order.
		final List<SubscriberGroup> subscriberGroups = new ArrayList<SubscriberGroup>(groups.values());
		if (subscriberGroups.size() > 0) {
			Collections.sort(subscriberGroups);
		}

		final Map<String, Object> result = new HashMap<String, Object>(8);
		result.put("actionUrl", actionUrl);
		result.put("subscriberGroups", subscriberGroups);
		result.put("canSubscribeSelf", canSubscribeSelf);
		result.put("canSubscribeOthers", canSubscribeOthers);
		result.put("subscriberPermissions", permissions);
		result.put("eventFilterUrl", eventFilterUrl.toString());
		// tracker is null when neither id resolves, and categoryMode is then false.
		result.put("categoryMode", tracker != null && tracker.isCategory());

		return (result);
	}

	/**
	 * Deletes one subscriber group, named by deleteGroup, when the user holds either subscribe
	 * permission.
	 */
	@Override
	protected void onFormChange(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemSubscriptionForm form = (TrackerItemSubscriptionForm) command;

		final EntityCache cache = EntityCache.getInstance(user);
		final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);

		TrackerDto tracker = null;
		TrackerItemDto trackerItem = null;
		Set<String> permissions = Collections.emptySet();

		if (form.getTask_id() != null) {
			if ((trackerItem = cache.getTrackerItem(form.getTask_id())) != null) {
				tracker = trackerItem.getTracker();
				permissions = resolver.getUserItemPermissions(trackerItem);
			}
		} else if (form.getTracker_id() != null) {
			if ((tracker = cache.getTracker(form.getTracker_id())) != null) {
				trackerItem = new TrackerItemDto();
				trackerItem.setTracker(tracker);
				permissions = cache.getUserPermissions(EntityCache.TRACKER_TYPE, tracker.getId());
			}
		}

		final boolean canSubscribeSelf = permissions.contains("tracker_subscribe")
				|| (form.getTask_id() != null && permissions.contains("issue_subscribe"));
		final boolean canSubscribeOthers = permissions.contains("tracker_subscribe_others")
				|| (form.getTask_id() != null && permissions.contains("issue_subscribe_others"));

		if (canSubscribeSelf || canSubscribeOthers) {
			String deleteGroup = StringUtils.trimToNull(form.getDeleteGroup());
			if (deleteGroup != null) {
				TrackerNotificationDto group = getSubscriberGroup(decodeSubscriberGroupId(deleteGroup));

				// A key with no positive event mask, no filter, no change filter and no
				// only-members flag deletes nothing.
				if ((group.getEventMask() != null && group.getEventMask() > 0) || //
						(group.getFilter() != null && group.getFilter().getId() != null) || //
						(group.getChangeFilter() != null && group.getChangeFilter().getId() != null) || //
						group.isOnlyMembers()) {
					group.setTrackerItem(trackerItem);
					group.setNotified(Boolean.FALSE);

					List<TrackerNotificationDto> groups = new ArrayList<TrackerNotificationDto>(2);
					groups.add(group);
					// In self mode the key carried no only-members flag, so the user's
					// subscription is deleted once with each flag value; setUser comes before
					// clone, so the second entry is taken from a template that already names the
					// user.
					if (!canSubscribeOthers) {
						//delete the user's own subscription with both isOnlyMembers settings
						group.setUser(user);

						group = group.clone();
						group.setOnlyMembers(!group.isOnlyMembers());

						groups.add(group);
					}

					this.trackerDao.deleteNotificationConfig(groups);
				}

				// Cleared so the redisplayed form is not taken as another delete request.
				form.setDeleteGroup(null);
			}
		}
	}

	/**
	 * Rebuilds the whole subscription list from the posted groups and stores it for the item or
	 * tracker, then redirects back.
	 */
	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemSubscriptionForm form = (TrackerItemSubscriptionForm) command;

		final EntityCache cache = EntityCache.getInstance(user);
		final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);

		TrackerDto tracker = null;
		TrackerItemDto trackerItem = null;
		Set<String> permissions = Collections.emptySet();

		if (form.getTask_id() != null) {
			if ((trackerItem = cache.getTrackerItem(form.getTask_id())) != null) {
				tracker = trackerItem.getTracker();
				permissions = resolver.getUserItemPermissions(trackerItem);
			}
		} else if (form.getTracker_id() != null) {
			if ((tracker = cache.getTracker(form.getTracker_id())) != null) {
				trackerItem = new TrackerItemDto();
				trackerItem.setTracker(tracker);
				permissions = cache.getUserPermissions(EntityCache.TRACKER_TYPE, tracker.getId());
			}
		}

		final boolean canSubscribeSelf = permissions.contains("tracker_subscribe")
				|| (form.getTask_id() != null && permissions.contains("issue_subscribe"));
		final boolean canSubscribeOthers = permissions.contains("tracker_subscribe_others")
				|| (form.getTask_id() != null && permissions.contains("issue_subscribe_others"));

		if (canSubscribeSelf || canSubscribeOthers) {
			// In self mode each checked group maps to this ready-made entry: only-members TRUE
			// with the current user as the sole subscriber.
			final Map<Boolean, Set<ReferenceDto<?>>> userSubscribedRef = Collections.singletonMap(Boolean.TRUE,
					Collections.<ReferenceDto<?>>singleton(ReferenceDto.of(user)));

			List<TrackerNotificationDto> subscriptions = new ArrayList<TrackerNotificationDto>();
			Map<String, String> subscriberGroups = form.getSubscribers();

			if (subscriberGroups != null && subscriberGroups.size() > 0) {
				Map<IdentifiableFieldValueDto, Map<Boolean, Set<ReferenceDto<?>>>> filterGroups = //
						new HashMap<IdentifiableFieldValueDto, Map<Boolean, Set<ReferenceDto<?>>>>(subscriberGroups.size());

				for (Map.Entry<String, String> subscriberGroup : subscriberGroups.entrySet()) {
					// The form's onlyMembers map is read under the same encoded key the page
					// posted.
					IdentifiableFieldValueDto filterId = decodeSubscriberGroupId(subscriberGroup.getKey());
					Boolean onlyMembers = form.getOnlyMembers(subscriberGroup.getKey());

					// The decoded key's value is cleared before it is used as a filterGroups key;
					// the only-members choice travels in the inner map key instead.
					filterId.setValue(null);

					if (canSubscribeOthers) {
						Set<ReferenceDto<?>> subscribers = null;
						Map<Boolean, Set<ReferenceDto<?>>> filterGroup = filterGroups.get(filterId);

						if (filterGroup == null) {
							filterGroups.put(filterId, filterGroup = new HashMap<Boolean, Set<ReferenceDto<?>>>(4));
						} else {
							// Entries with the same key and the same flag share one set, and the
							// HashSet drops duplicate references.
							subscribers = filterGroup.get(onlyMembers);
						}

						if (subscribers == null) {
							filterGroup.put(onlyMembers, subscribers = new HashSet<ReferenceDto<?>>());
						}

						subscribers.addAll(TrackerItemFieldHandler.decodeFieldReferences(null, subscriberGroup.getValue()));
					} else {
						// Unchecked groups add nothing in self mode, so they are absent from the
						// list passed to the DAO.
						if (onlyMembers) {
							filterGroups.put(filterId, userSubscribedRef);
						}
					}
				}

				for (Map.Entry<IdentifiableFieldValueDto, Map<Boolean, Set<ReferenceDto<?>>>> filterGroup : filterGroups.entrySet()) {
					final TrackerNotificationDto group = getSubscriberGroup(filterGroup.getKey());
					group.setTrackerItem(trackerItem);
					group.setNotified(Boolean.TRUE);

					final Map<Boolean, Set<ReferenceDto<?>>> subGroups = filterGroup.getValue();
					// When the inner map holds more than one flag, anyone in both sets keeps only
					// the FALSE entry; TRUE {u1,u2} and FALSE {u2} leave TRUE as {u1}.
					if (subGroups.size() > 1) {
						subGroups.get(Boolean.TRUE).removeAll(subGroups.get(Boolean.FALSE));
					}

					for (Map.Entry<Boolean, Set<ReferenceDto<?>>> subGroup : subGroups.entrySet()) {
						// The shared template is changed per flag, and the clones below are taken
						// after this, so each of them is made from a template with that flag.
						group.setOnlyMembers(subGroup.getKey().booleanValue());
						final Set<ReferenceDto<?>> subscribers = subGroup.getValue();

						if (subscribers != null && subscribers.size() > 0) {
							for (ReferenceDto<?> subscriber : subscribers) {
								if (subscriber != null && subscriber.getId() != null) {
									// User and role references become a user or role subscription;
									// tracker references count only as VersionReferenceDto, whose
									// version is the field id; any other type is skipped.
									if (EntityCache.USER_TYPE.equals(subscriber.getTypeId())) {
										final TrackerNotificationDto userSubscription = group.clone();
										userSubscription.setUser(new UserDto(subscriber.getId()));

										subscriptions.add(userSubscription);
									} else if (EntityCache.ROLE_TYPE.equals(subscriber.getTypeId())) {
										final TrackerNotificationDto roleSubscription = group.clone();
										roleSubscription.setRole(new RoleDto(subscriber.getId(), null));

										subscriptions.add(roleSubscription);
									} else if (EntityCache.TRACKER_TYPE.equals(subscriber.getTypeId())) {
										if (subscriber instanceof VersionReferenceDto<?>) {
											final VersionReferenceDto<?> trackerField = (VersionReferenceDto<?>) subscriber;
											final TrackerNotificationDto fieldSubscription = group.clone();
											fieldSubscription.setFieldId(trackerField.getVersion());

											subscriptions.add(fieldSubscription);
										}
									}
								}
							}
						} else {
							//filters without subscribers
							if (group.getEventMask() != null || group.getFilter() != null || //
									group.getChangeFilter() != null || group.isOnlyMembers()) {
								// A group with no subscribers is still kept when it has any
								// setting; this test uses non-null checks, while onFormChange
								// requires an event mask above zero.
								subscriptions.add(group);
							}
						}
					}
				}
			}

			// The current user is passed only when the caller lacks the subscribe-others
			// permission; this point is reached only after the item or tracker has resolved, since
			// unresolved ids leave permissions empty.
			if (form.getTask_id() != null) {
				this.trackerDao.setItemNotificationConfig(trackerItem, canSubscribeOthers ? null : user, subscriptions);
			} else {
				this.trackerDao.setTrackerNotificationConfig(tracker, canSubscribeOthers ? null : user, subscriptions);
			}
		}

		return (getTargetView(request, form));
	}

	@Override
	protected ModelAndView onCancel(HttpServletRequest request, HttpServletResponse response, Object command) throws Exception {
		return (getTargetView(request, (TrackerItemSubscriptionForm) command));
	}

	/**
	 * Prefers the stored referrer if isLocalUrl accepts it, then the item's link, then the
	 * tracker's link, and falls back to "/user" when none is found.
	 */
	protected ModelAndView getTargetView(HttpServletRequest request, TrackerItemSubscriptionForm form) {
		String referer = StringUtils.trimToNull(form.getReferrerUrl());

		if (referer != null && !isLocalUrl(request, referer)) {
			referer = null;
		}

		if (referer == null) {
			final UserDto user = ControllerUtils.getCurrentUser(request);
			final EntityCache cache = EntityCache.getInstance(user);
			ReferableDto ref = null;

			if (form.getTask_id() != null) {
				ref = cache.getTrackerItem(form.getTask_id());
			}

			if (ref == null && form.getTracker_id() != null) {
				ref = cache.getTracker(form.getTracker_id());
			}

			if (ref != null) {
				referer = ref.getUrlLink();
			}
		}

		return (new ModelAndView("redirect:" + StringUtils.defaultIfEmpty(referer, "/user")));
	}

	/**
	 * A URL with no scheme counts as local only without an authority and without a leading "//",
	 * so "/tracker/5" passes and "//host/x" fails; an absolute URL must be http or https with a
	 * host equal to the request's server name, ignoring case and port; an unparsable URL is
	 * rejected.
	 */
	private static boolean isLocalUrl(HttpServletRequest request, String url) {
		try {
			final URI uri = new URI(url);
			if (uri.getScheme() == null) {
				return uri.getRawAuthority() == null && !url.startsWith("//");
			}
			return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
					&& uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	// group key: filter id, change filter id, optional only-members flag and event mask
	public static IdentifiableFieldValueDto getSubscriberGroupId(TrackerNotificationDto subscription, boolean includingOnlyMembers) {
		// Filter id, change filter id, flag and event mask go into the id, fieldId, booleanValue
		// and typeId slots, the same slots getSubscriberGroup and encodeSubscriberGroupId read;
		// with includingOnlyMembers false the flag is null.
		return (new IdentifiableFieldValueDto(subscription.getFilter() != null ? subscription.getFilter().getId() : null, //
				subscription.getChangeFilter() != null ? subscription.getChangeFilter().getId() : null, //
				includingOnlyMembers ? Boolean.valueOf(subscription.isOnlyMembers()) : null, //
				subscription.getEventMask()));
	}

	// builds a notification template from a group key
	public static TrackerNotificationDto getSubscriberGroup(IdentifiableFieldValueDto grpId) {
		// The template carries no user, role or field; a null flag in the key gives onlyMembers
		// false.
		final TrackerNotificationDto result = new TrackerNotificationDto();
		result.setEventMask(grpId.getTypeId());
		if (grpId.getId() != null) {
			result.setFilter(new TrackerViewDto(grpId.getId()));
		}
		if (grpId.getFieldId() != null) {
			result.setChangeFilter(new TrackerViewDto(grpId.getFieldId()));
		}
		result.setOnlyMembers(Boolean.TRUE.equals(grpId.getBooleanValue()));

		return (result);
	}

	// format: eventMask.changeFilterId.filterId.onlyMembers
	public static String encodeSubscriberGroupId(IdentifiableFieldValueDto grpId) {
		// Null parts print as "null"; event mask 31, change filter 7, filter 5 and flag true give
		// "31.7.5.true".
		final StringBuilder buf = new StringBuilder(40);
		buf.append(grpId.getTypeId()).append(".").append(grpId.getFieldId()).append(".") //
				.append(grpId.getId()).append(".").append(grpId.getBooleanValue());
		return (buf.toString());
	}

	/**
	 * Tokens that are blank or read "null" in any case become null; commons-lang createInteger
	 * returns null for them and throws NumberFormatException on other non-numeric text.
	 */
	public static IdentifiableFieldValueDto decodeSubscriberGroupId(String grpId) {
		final List<String> tokens = new ArrayList<String>(4);

		final StringTokenizer parser = new StringTokenizer(grpId, ".");
		while (parser.hasMoreTokens()) {
			String token = StringUtils.trimToNull(parser.nextToken());
			if (StringUtils.equalsIgnoreCase(token, "null")) {
				token = null;
			}

			tokens.add(token);
		}

		// Exactly the order written by encodeSubscriberGroupId: "31.7.5.true" gives filter 5,
		// change filter 7, TRUE and mask 31; a "null" flag becomes FALSE through Boolean.valueOf,
		// and StringTokenizer skips empty tokens, so a key like "31..5.true" has too few tokens
		// and tokens.get throws IndexOutOfBoundsException.
		return (new IdentifiableFieldValueDto(NumberUtils.createInteger(tokens.get(2)), NumberUtils.createInteger(tokens.get(1)), //
				Boolean.valueOf(tokens.get(3)), NumberUtils.createInteger(tokens.get(0))));
	}
}
