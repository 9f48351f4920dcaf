/*
 * Declares source-control callbacks, one for a committed change set and one for a repository
 * synchronization whose event carries a ProjectDto and an SCMSynchResult; either callback may
 * throw VetoException.
 */
package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.servlet.admin.project.SCMSynchResult;

public interface ScmListener extends IdentifiableListener {

	static final String SERVLET_CONTEXT_KEY = "servletContext";

	static final String DIFF_OUTPUT_KEY = "diffOutput";

	public void changeSetCommitted(BaseEvent event) throws VetoException;

	public void repositorySynchronized(BaseEvent<ProjectDto, Object, SCMSynchResult> event) throws VetoException;
}
