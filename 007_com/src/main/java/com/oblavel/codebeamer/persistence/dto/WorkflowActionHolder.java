/*
 * Exposes a tracker and a replaceable list of workflow action DTOs.
 */
package com.oblavel.codebeamer.persistence.dto;

import java.util.List;

public interface WorkflowActionHolder {

	TrackerDto getTracker();

	List<WorkflowActionDto> getActions();

	void setActions(List<WorkflowActionDto> actions);
}
