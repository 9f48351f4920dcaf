/*
 * Contract for finding the tracker items a user sees, driven by the settings of a
 * MyCurrentIssuesCommand.
 */
package com.oblavel.codebeamer.wiki.plugins.mycurrentissues;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

public interface IMyCurrentIssuesManager {

	List<TrackerItemDto> findIssues(UserDto user, MyCurrentIssuesCommand command);

}
