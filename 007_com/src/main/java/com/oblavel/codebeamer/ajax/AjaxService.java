package com.oblavel.codebeamer.ajax;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingStatsDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.SelectReferenceCommand;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorCommand;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Server-side operations behind the asynchronous page requests; the suggestion and message code
 * methods return ready-made JSON strings.
 */
public interface AjaxService {

	String getLabelSuggestions(UserDto user, String input);

	void setNotification(UserDto currentUser, Integer objectId, Integer subjectId, boolean isAnyObjectNotified);

	ObjectRatingStatsDto setObjectRating(UserDto currentUser, Integer objectTypeId, Integer objectId, Integer rating, String comment, boolean setAnonymousRating);

	Map<String, IdentifiableDto> getObjectRatingStats(UserDto currentUser, Integer objectId, Integer objectTypeId);

	/**
	 * Keywords filter the candidates, and the already selected ids are passed as a string so the
	 * result can take them into account.
	 */
	String getReferenceFieldSuggestions(UserDto user, String selectedUserIds, SelectReferenceCommand command,
                                      String keywords, Locale locale) throws JsonGenerationException, JsonMappingException, IOException;

	/**
	 * Members, tracks, roles and labels are the candidate sets the user field may offer;
	 * additionalUserId names one more user to add.
	 */
	String getUserFieldSuggestions(UserDto currentUser, UserSelectorCommand command, String keywords, String allowedUserOnly, Collection<UserDto> members, Collection<ArtifactDto> tracks, Collection<RoleDto> roles, Collection<TrackerLayoutLabelDto> labels, String additionalUserId, Locale locale) throws JsonGenerationException, JsonMappingException, IOException;

	String getWorkItemSuggestions(UserDto currentUser, String selectedWorkItemIds, String keywords,
                                String limitToTrackerIds, Locale locale) throws JsonGenerationException, JsonMappingException, IOException;

	public String getTrackerItemsByVersion(HttpServletRequest request, UserDto currentUser, Integer version);

	/**
	 * Returns all the message codes defined by the application.
	 *
	 * @param locale the target locale
	 */
	String getMessageCodes(Locale locale) throws JsonGenerationException, JsonMappingException, IOException;

}
