/*
 * Finds or creates the tree state kept in the HTTP session for one tree. getTreeState builds the
 * session attribute name from getType() and getTreeStateId. By default getTreeStateId returns
 * getTreeId, which is the project id, so each project gets its own state unless a subclass
 * overrides one of these hooks. getProjectId reads the proj_id request parameter first and falls
 * back to the current project from ControllerUtils.
 */
package com.oblavel.codebeamer.ajax.tree;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.math.NumberUtils;

public abstract class AbstractTreeBuilderFactory<T extends ITreeBuilder> implements ITreeBuilderFactory<T> {

    @Override
    public TreeState getTreeState(final HttpServletRequest request) {
    	HttpSession session = request.getSession(true);
    	// Key example: a type of X with project 12 gives "treeState_X_12". When no project is
    	// found, getProjectId returns null and the key ends in "null".
    	String stateId = "treeState_" + getType() + "_" + getTreeStateId(request);
    	TreeState treeState = (TreeState) session.getAttribute(stateId);
    	// A missing attribute gets a fresh TreeState stored under the key, so later requests with
    	// the same key read and change that same object.
    	if (treeState == null) {
    		treeState = new TreeState();
    		session.setAttribute(stateId, treeState);
    	}
    	return treeState;
    }

    /**
     * Returns a unique identifier that is used as session attribute name on the tree state.
     * by default it will be tree's id.
     * @param request
     * @return
     */
    protected String getTreeStateId(final HttpServletRequest request) {
    	return getTreeId(request);
    }

    protected String getTreeId(HttpServletRequest request) {
		return String.valueOf(getProjectId(request));
	}

    protected void checkRequiredProjectId(final Integer projectId) {
    	if (projectId == null) {
    		throw new CodebeamerRuntimeException("Unknown project, probably missing request parameter proj_id!");
    	}
    }

    protected Integer getProjectId(final HttpServletRequest request) {
    	// NumberUtils.toInt gives 0 for a missing or non-numeric parameter, and the <= 0 check
    	// below treats that as absent.
    	int projectId = NumberUtils.toInt(request.getParameter("proj_id"));

    	if (projectId <= 0) {
    		ProjectDto project = ControllerUtils.getCurrentProject(request);
    		if (project != null) {
    			projectId = project.getId();
    		}
    	}

    	// Zero or negative ids from either source end as null rather than being returned.
    	if (projectId > 0) {
    		return projectId;
    	}

    	return null;
    }
}
