package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.persistence.dto.DailyProjectStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Date;
import java.util.EventListener;

/**
 * A listener interface for project events.
 */
public interface ProjectListener extends EventListener {
    /**
     * A new project created
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if adding the project is vetoed
     */
    void projectCreated(BaseEvent<ProjectDto, Void, Void> event) throws VetoException;

    /**
     * A project updated
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if updating the project is vetoed
     */
    void projectUpdated(BaseEvent<ProjectDto, ProjectDto, Void> event) throws VetoException;

    /**
     * A project deleted
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if deleting the project is vetoed
     */
    void projectDeleted(BaseEvent<ProjectDto, Void, Void> event) throws VetoException;

    /**
     * A daily statistics calculated for a project
     *
     * @param event project as source + a date as secondarySource + event data is the {@link DailyProjectStatsDto}
     * @throws VetoException
     */
    void projectDailyStatistics(BaseEvent<ProjectDto, Date, DailyProjectStatsDto> event) throws VetoException;

    /**
     * A user requested to join a project.
     *
     * @param event
     * @throws VetoException thrown when the event is vetoed
     */
	void userJoinRequested(BaseEvent<ProjectDto, Void, Void> event) throws VetoException;

    /**
     * A user accepted to join to a project by an admin.
     *
     * @param event with a user as event data
     * @throws VetoException thrown when the event is vetoed
     */
	void userJoinAccepted(BaseEvent<ProjectDto, Void, UserDto> event) throws VetoException;

    /**
     * A user rejected to join to a project by an admin.
     *
     * @param event with a user as event data
     * @throws VetoException thrown when the event is vetoed
     */
	void userJoinRejected(BaseEvent<ProjectDto, Void, UserDto> event) throws VetoException;

}
