/*
 * Stores the subscribers of a comment as JSON in one attribute of the comment artifact, reads them
 * back and converts them for the comment form. setSubscribersForComment writes a
 * CommentSubscriptionDto, and getSubscribersFromComment parses it and resolves its user ids into
 * full users. getIds and the JSON builders turn that result into comma-separated tokens or
 * id/label maps. parseSubscribers turns such a token list back into a new dto, and
 * getPredefinedSubscribersJSON proposes users found in member fields of an item and of the items
 * linked to it.
 */
package com.oblavel.codebeamer.controller.support;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.CommentSubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import info.bliki.commons.validator.routines.EmailValidator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommentSubscriptionSupport {
	@Autowired private UserManager userManager;
	@Autowired private ArtifactManager artifactManager;
	@Autowired private TrackerItemDao trackerItemDao;
	@Autowired private TrackerManager trackerManager;
	
	private static final Logger logger = Logger.getLogger(CommentSubscriptionSupport.class);

	/**
	 * Key shared by the writer and the reader below; a subscription is found again only under this
	 * same key.
	 */
	private static final String SUBSCRIPTION_ATTR = "subscription";
	private static final ObjectMapper jsonMapper = new ObjectMapper();
	
	/** Sets a subscribers in the comment attributes */
	public void setSubscribersForComment(ArtifactDto comment, CommentSubscriptionDto subscription) {
		try {
			// On a serialization failure the error is only logged, and the comment keeps whatever
			// attribute value it had before.
			comment.setAttribute(SUBSCRIPTION_ATTR, jsonMapper.writeValueAsString(subscription));
		} catch (JsonProcessingException e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Returns with the user subscribers of the comment or null if not present.
	 * Changes the users to full users, email addresses are not touched.
	 */
	public CommentSubscriptionDto getSubscribersFromComment(Integer commentId, UserDto user) {
		// Loads the comment as the given user, then delegates to the overload below, which returns
		// null for a null comment.
		return getSubscribersFromComment(artifactManager.findById(user, commentId), user);
	}
	
	/**
	 * Returns with the user subscribers of the comment or null if not present.
	 * Changes the users to full users, email addresses are not touched.
	 */
	public CommentSubscriptionDto getSubscribersFromComment(ArtifactDto comment, UserDto user) {
		CommentSubscriptionDto ret = null;
		if (comment == null) {
			return ret;
		}

		// The attribute holds the JSON text written by setSubscribersForComment; a parse failure
		// is logged and leaves the result null.
		Object subscriptionAttr = comment.getAttribute(SUBSCRIPTION_ATTR);
		if (subscriptionAttr != null) {
			try {
				ret = jsonMapper.readValue(subscriptionAttr.toString(), CommentSubscriptionDto.class);
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
		// Only the users list is filled, from the stored ids through userManager; email addresses
		// stay as stored, and with no ids the users list is left as it was deserialized.
		if (ret != null && ret.getUserIds() != null && !ret.getUserIds().isEmpty()) {
			ret.setUsers(userManager.findById(user, ret.getUserIds()));
		}
		return ret;
	}
	
	/** Converts the subscription object to ids string for the comment settings popup */
	public String getIds(CommentSubscriptionDto dto) {
		if (dto == null) {
			return "";
		}
		
		List<String> commentSubscriptionIds = new ArrayList<>();
		
		List<UserDto> userDtos = dto.getUsers();
		if (userDtos != null && !userDtos.isEmpty()) {
			for (UserDto userDto : userDtos) {
				commentSubscriptionIds.add(EntityCache.USER_TYPE +"-"+ userDto.getId());
			}
		}
		
		List<String> emailAddresses = dto.getEmailAddresses();
		if (emailAddresses != null && !emailAddresses.isEmpty()) {
			for (String emailAddress : emailAddresses) {
				commentSubscriptionIds.add(emailAddress);
			}
		}
		return commentSubscriptionIds.isEmpty() ? "" : StringUtils.join(commentSubscriptionIds, ',');
	}
	
	/** Returns with the predefined comment subscribers (the stakeholders) JSON string */
	public String getPredefinedSubscribersJSON(TrackerItemDto item, UserDto user) throws JsonProcessingException {
		if (item == null) {
			return null;
		}
		
		// Users are gathered from the item itself, the items referring to it and the items it
		// points to; the Set keeps each user once as far as UserDto equality goes.
		final Set<UserDto> users = new HashSet<>();
		
		// The layout of the item's own tracker is applied to every related item, so only fields
		// defined in that tracker are read on referring or referenced items.
		TrackerLayoutDto layout = trackerManager.getBasicLayout(item.getTracker().getId());
		
		final Set<TrackerItemDto> relatedItems = new HashSet<>();
		relatedItems.add(item);
		relatedItems.addAll(trackerItemDao.getReferringIssues(user, item.getId(), null, TrackerTypeDto.TYPES, null, null, 0));
		relatedItems.addAll(getOutgoingRelationItems(item, layout));
		
		// Only member-choice fields whose value is a List contribute, and from each list only
		// UserDto entries are taken.
		for (TrackerItemDto relatedItem : relatedItems) {
			for (TrackerLayoutLabelDto field : layout.getFields()) {
				// member fields of input types 6 and 75 are skipped
				if (!field.isMemberChoice() || field.getInputType() == 6 || field.getInputType() == 75) {
					continue;
				}
				Object values = field.getValue(relatedItem);
				if (values != null && (values instanceof List<?>)) {
					for (Object value : (List<?>) values) {
						if (value instanceof UserDto) {
							users.add((UserDto) value);
						}
					}
				}
			}
		}
		
		if (users.isEmpty()) {
			return null;
		}
		
		// HashSet iteration order is unspecified, so the order of users in the JSON can vary
		// between calls.
		List<Map<String, String>> result = new ArrayList<>(users.size());
		for (UserDto subscriptionUser: users) {
			Map<String, String> subscriptionUserMap = getUserMapForJSON(subscriptionUser);
			if (subscriptionUserMap != null) {
				result.add(subscriptionUserMap);
			}
		}

		ObjectMapper lJsonMapper = new ObjectMapper();
		return lJsonMapper.writeValueAsString(result);
	}
	
	/** Returns with the items the given item has outgoing relations to */
	private Set<TrackerItemDto> getOutgoingRelationItems(TrackerItemDto item, TrackerLayoutDto layout) {
		// Takes the TrackerItemDto values of every dynamic-choice field on the given item; other
		// referable values in those lists are skipped.
		Set<TrackerItemDto> result = new HashSet<>();
		for (TrackerLayoutLabelDto field : layout.getFields()) {
			if (!field.isDynamicChoice()) {
				continue;
			}
			Object values = field.getValue(item);
			if (values != null && (values instanceof List<?>)) {
				List<ReferableDto> referableItems = (List<ReferableDto>) values;
				for (ReferableDto referableItem : referableItems) {
					if (referableItem instanceof TrackerItemDto) {
						result.add((TrackerItemDto)referableItem);
					}
				}
			}			
		}
		return result;
	}

	/** Returns with the comment subscribers JSON string */
	public String getSubscribersFromCommentJSON(ArtifactDto comment, UserDto user) throws JsonProcessingException {
		CommentSubscriptionDto dto = getSubscribersFromComment(comment, user);
		if (dto == null) {
			return null;
		}
		
		List<UserDto> users = dto.getUsers();
		List<String> emails = dto.getEmailAddresses();
		// Returns null when both lists are absent or both are empty. A mix such as null users with
		// an empty email list passes these checks, builds an empty result and is caught by the
		// check further down.
		if (users == null && emails == null) {
			return null;
		}
		
		if (users != null && users.isEmpty() && emails != null && emails.isEmpty()) {
			return null;
		}

		List<Map<String, String>> result = new ArrayList<>();
		if (users != null) {
			for (UserDto subscriptionUser: users) {
				Map<String, String> subscriptionUserMap = getUserMapForJSON(subscriptionUser);
				if (subscriptionUserMap != null) {
					result.add(subscriptionUserMap);
				}
			}			
		}
		if (emails != null) {
			for (String email: emails) {
				result.add(getEmailForJSON(email));
			}
		}
		if (result.isEmpty()) {
			return null;
		}

		ObjectMapper lJsonMapper = new ObjectMapper();
		return lJsonMapper.writeValueAsString(result);
	}
	
	/** Converts a user dto to the pre-comment form value map */
	private Map<String, String> getUserMapForJSON(UserDto user) {
		// A null user gives an empty map, not null. The keys id and value hold the same
		// USER_TYPE-id token that getIds and parseSubscribers use, and the alias name fills the
		// other three keys.
		Map<String, String> result = new HashMap<>();
		if (user == null) {
			return result;
		}
		
		String value = EntityCache.USER_TYPE +"-"+ user.getId().toString();
		result.put("id", value);
		result.put("shortHTML", userManager.getAliasName(user));
		result.put("value", value);
		result.put("label", userManager.getAliasName(user));
		result.put("tooltip", userManager.getAliasName(user));
		return result;
	}
	
	/** Converts a user email to the pre-comment form value map */
	private Map<String, String> getEmailForJSON(String email) {
		Map<String, String> result = new HashMap<>();
		result.put("id", email);
		result.put("shortHTML", email);
		result.put("value", email);
		result.put("label", email);
		result.put("tooltip", email);
		return result;
	}

	/**
	 * Returns with the user subscribers of the comments, mapped by comment id.
	 * Changes the users to full users, email addresses are not touched.
	 */
	public Map<Integer, CommentSubscriptionDto> getSubscribersFromComments(List<Integer> commentIds, UserDto user) {
		// Performs one artifact lookup per id. commentIds must not be null, a repeated id keeps a
		// single entry, and ids with no comment or no stored subscription map to null.
		Map<Integer, CommentSubscriptionDto> result = new HashMap<>();
		for (Integer commentId : commentIds) {
			result.put(commentId, getSubscribersFromComment(commentId, user));
		}
		return result;
	}

	/**
	 * Returns with the subscribers of from the comma separated list of comment subscribers
	 * @param subscription - the subscription list
	 * @param emailSubject - the email subject for the emails
	 */
	public CommentSubscriptionDto parseSubscribers(String subscription, String emailSubject) {
		if (subscription == null || subscription.isEmpty()) {
			return null;
		}
		
		List<Integer> userIds = new ArrayList<>();
		List<String> emails = new ArrayList<>();
		
		// Splitting drops empty tokens and does no trimming. A token starting with the user prefix
		// is read as a user id; any other token must pass email validation or it is silently
		// dropped.
		String[] parts = StringUtils.split(subscription, ',');
		for (String part : parts) {
			if (part.startsWith(EntityCache.USER_TYPE + "-")) {
				// Reads the text after the first two characters; NumberUtils.toInt returns 0 for
				// non-numeric text, and the check below drops that along with negative ids.
				int userId = NumberUtils.toInt(part.substring(2));
				if (userId > 0) {
					userIds.add(userId);
				}
			} else {
				if (EmailValidator.getInstance().isValid(part)) {
					emails.add(part);
				}
			}
		}
		
		// If no token survives, null is returned instead of an empty subscription.
		if (userIds.isEmpty() && emails.isEmpty()) {
			return null;
		}

		return new CommentSubscriptionDto(emails, userIds, emailSubject);
	}

	public boolean userCanAddCommentSubscription(UserDto user) {
		// Anonymous users are refused before the permission lookup in the user's EntityCache.
		return !Config.isAnonymousUser(user) && EntityCache.getInstance(user).hasPermission(UserPermission.allow_comment_subscription);
	}
}
