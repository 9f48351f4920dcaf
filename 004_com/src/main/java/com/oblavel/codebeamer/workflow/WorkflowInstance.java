/*
 * Declares a running workflow's contract: its current state, per-user checks on which transitions
 * are allowed, firing a transition by name, and reading or writing named variables.
 */
package com.oblavel.codebeamer.workflow;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

public interface WorkflowInstance {

    public Integer getId();

    public String getState();

    public boolean isTransitionGranted(UserDto user, String transitionName);

    public List getTransitionsGranted(UserDto user);

    public void signal(UserDto user, String transitionName);

    public void setVariable(String name, Object value);

    public Object getVariable(String name);
}
