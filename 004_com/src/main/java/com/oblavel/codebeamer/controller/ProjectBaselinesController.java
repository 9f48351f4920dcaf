/*
 * Shows the current project's baseline tags. It takes the current user and project from the
 * request, fetches the tags through the injected ArtifactDao, wraps them with ArtifactRevision and
 * renders them on the baselines page under the key baselines.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class ProjectBaselinesController implements Controller {

    private ArtifactDao artifactDao;

    public void setArtifactDao(ArtifactDao artifactDao) {
        this.artifactDao = artifactDao;
    }

    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        UserDto user = ControllerUtils.getCurrentUser(request); // current user
        ProjectDto project = ControllerUtils.getCurrentProject(request);

        Map<String, Object> model = new HashMap<String, Object>(2);
        // Nothing is sorted or filtered here; the order is whatever findBaselineTags returns.
        model.put("baselines", ArtifactRevision.wrap(artifactDao.findBaselineTags(user, project, null)));

        return new ModelAndView("/admin/project/baselines.jsp", model);
    }

}
