/*
 * Callbacks for project lifecycle, daily statistics and membership join requests, each taking a
 * BaseEvent typed to that event and declaring VetoException.
 */
package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.persistence.dto.DailyProjectStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Date;

public interface ProjectListener extends EventListener {
	void projectCreated(BaseEvent<ProjectDto, Void, Void> event) throws VetoException;
	void projectUpdated(BaseEvent<ProjectDto, ProjectDto, Void> event) throws VetoException;
	void projectDeleted(BaseEvent<ProjectDto, Void, Void> event) throws VetoException;
	/**
	 * The secondary source here is the Date of the statistics, and the DailyProjectStatsDto
	 * travels as event data.
	 */
	void projectDailyStatistics(BaseEvent<ProjectDto, Date, DailyProjectStatsDto> event) throws VetoException;
	void userJoinRequested(BaseEvent<ProjectDto, String, Void> event) throws VetoException;
	/**
	 * Accepted and rejected joins carry a String secondary source and a UserDto as data, while a
	 * join request carries no data.
	 */
	void userJoinAccepted(BaseEvent<ProjectDto, String, UserDto> event) throws VetoException;
	void userJoinRejected(BaseEvent<ProjectDto, String, UserDto> event) throws VetoException;
}
