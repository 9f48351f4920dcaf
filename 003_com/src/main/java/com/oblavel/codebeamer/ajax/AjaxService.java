/*
 * Declares the operations behind the Ajax request handlers, each taking the current user; the
 * controller writes each String result straight to the response as JSON.
 */
package com.oblavel.codebeamer.ajax;

import com.oblavel.codebeamer.persistence.dto.ObjectRatingStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.SelectReferenceCommand;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface AjaxService {
	
	public String getLabelSuggestions(UserDto user, String labelPrefix);
	
	public void setNotification(UserDto user, Integer entityTypeId, Integer entityId, boolean subscribed);
	
	public ObjectRatingStatsDto setObjectRating(UserDto user, Integer entityTypeId, Integer entityId, Integer rating);
	
	public String getReferenceFieldSuggestions(UserDto user, String autoCompleteFilter, SelectReferenceCommand command, String contextPath);

	/**
	 * projectRoles is empty unless the selector allows role selection; otherwise it maps each
	 * project to its roles.
	 */
	public String getUserFieldSuggestions(UserDto user, String autoCompleteFilter, String selectedItems, Collection<UserDto> users, Map<ProjectDto, Set<RoleDto>> projectRoles, String context);
	
	/**
	 * lastTimestamp carries the caller's "since" request parameter.
	 */
	public String queryEvents(UserDto user, Integer requestGroup, Integer id, Long lastTimestamp);

}
