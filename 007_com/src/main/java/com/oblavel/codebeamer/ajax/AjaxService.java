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

	void setNotification(UserDto currentUser, Integer entityTypeId, Integer entityId, boolean subscribed);

	ObjectRatingStatsDto setObjectRating(UserDto currentUser, Integer objectTypeId, Integer objectId, Integer rating, String comment, boolean ratingType);

	Map<String, IdentifiableDto> getObjectRatingStats(UserDto currentUser, Integer entityTypeId, Integer entityId);

	/**
	 * The auto-complete filter filters the candidates, and the context path is used to render the
	 * result.
	 */
	String getReferenceFieldSuggestions(UserDto user, String autoCompleteFilter, SelectReferenceCommand command,
                                      String contextPath, Locale locale) throws JsonGenerationException, JsonMappingException, IOException;

	/**
	 * Members, groups, roles and member fields are the candidate sets the user field may offer;
	 * selectedItems names the already selected ones, which are left out.
	 */
	String getUserFieldSuggestions(UserDto currentUser, UserSelectorCommand command, String autoCompleteFilter, String selectedItems, Collection<UserDto> members, Collection<ArtifactDto> groups, Collection<RoleDto> roles, Collection<TrackerLayoutLabelDto> memberFields, String contextPath, Locale locale) throws JsonGenerationException, JsonMappingException, IOException;

	String getWorkItemSuggestions(UserDto currentUser, String autoCompleteFilter, String trackerIds,
                                String contextPath, Locale locale) throws JsonGenerationException, JsonMappingException, IOException;

	public String getTrackerItemsByVersion(HttpServletRequest request, UserDto currentUser, Integer version);

	/**
	 * Returns all the message codes defined by the application.
	 *
	 * @param locale the target locale
	 */
	String getMessageCodes(Locale locale) throws JsonGenerationException, JsonMappingException, IOException;

}
