package com.oblavel.codebeamer.ajax;

import com.oblavel.codebeamer.persistence.dto.ObjectRatingStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.SelectReferenceCommand;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorCommand;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

/**
 * Contract for the AJAX endpoints; most methods return a JSON string that the caller writes out as
 * the response body.
 */
public interface AjaxService {

	/**
	 *
	 * Get label suggestions for auto-completion
	 * @return json output
	 */
	public abstract String getLabelSuggestions(UserDto currentuser, final String keys);

	/**
	 * Set notification state
	 */
	public abstract void setNotification(UserDto currentuser, Integer objectId, Integer objectType, boolean state);

	/**
	 * Set object rating.
	 */
	public abstract ObjectRatingStatsDto setObjectRating(UserDto currentuser,
			Integer fieldId, Integer trackerItemId, Integer rating);

	/**
	 * Get reference fields suggestions for auto-completion and populate the list with them.
	 *
	 * @param currentUser the current user
	 * @param projectIds the project ids
	 * @param command the reference query to use
	 * @param query the query to execute
	 * @param locale current locale - used for date reference display
	 */
	public abstract String getReferenceFieldSuggestions(UserDto currentUser,
														String projectIds,
														SelectReferenceCommand command,
														String query, Locale locale) throws JsonGenerationException, JsonMappingException, IOException;

	/**
	 * Get users suggestions for auto-completion and populate the list with them.
	 *
	 * @param currentuser current user
	 * @param userFilter optional filter the users/roles
	 * @param keys the search key word or 'keys'
	 * @param currentOwnerId the current owner Id
	 * @param currentValue the currently selected users
	 */
	public abstract String getUserFieldSuggestions(UserDto currentuser, UserSelectorCommand userFilter, String keys,
												  String currentOwnerId, Collection<UserDto> currentValue, Map<ProjectDto,Set<RoleDto>> projectRoleMap, Collection<TrackerLayoutLabelDto> trackerLabels,
												  final String trackerElement, Locale locale) throws JsonGenerationException, JsonMappingException, IOException;

	/**
	 * Returns events for the object of the given type and id that were recorded after the since
	 * cursor, serialized as a JSON string.
	 */
	public abstract String queryEvents(UserDto currentUser, Integer type, Integer id, Long since);

	/**
	 * Returns the tracker items in the specified {@link TrackerVersionDto} ({@link AssociationSuperTypeDto#WORKITEM} associations of the {@link TrackerVersionDto}).
	 * @return the tracker items in the specified {@link TrackerVersionDto}
	 */
	public abstract String getTrackerItemsByVersion(HttpServletRequest httpServletRequest, UserDto currentuser, Integer versionId);

	/**
	 * Returns every message code for the locale as a single JSON object string, including the
	 * calendar strings for date widgets.
	 */
	String getMessageCodes(Locale locale) throws JsonGenerationException, JsonMappingException, IOException;
}
