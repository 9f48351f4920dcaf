package com.oblavel.codebeamer.wiki.plugins.tasq;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.MultiValue;

import java.util.List;

/**
 * The result pairs one page of issues with the total count, so paging can show the full number
 * beyond the returned list.
 */
public interface ITaskQManager {

    /**
     * Find issues for the specfied {@link UserDto} using the parameters in a {@link TaskQCommand}.
     * 
     * @param logedUser
     *            The logged in user
     * @param selectedUser
     *            The user to find issues for
     * @param command
     *            The {@link TaskQCommand} containing the parameters
     * @return The found issues with the total number of them
     */
    MultiValue<List<TrackerItemDto>, Integer> findIssues(UserDto logedUser, UserDto selectedUser, TaskQCommand command);

}
