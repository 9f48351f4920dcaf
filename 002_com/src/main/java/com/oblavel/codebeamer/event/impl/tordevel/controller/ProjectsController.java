/*
 * Serves a JSON list of full project details. It first fetches the project references available
 * through the v2 project controller, then loads each project again by its id. A project whose
 * detail lookup fails is logged and dropped, so the response can be shorter than the reference
 * list.
 */
package com.oblavel.codebeamer.event.impl.tordevel.controller;

import com.oblavel.codebeamer.controller.rest.v2.ProjectRestController;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceForbiddenException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceUnauthorizedException;
import com.oblavel.codebeamer.controller.rest.v2.model.ProjectModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.ProjectReferenceModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Validated
@RequestMapping("/v3")
public class ProjectsController {

    private static final Logger log = LogManager.getLogger(ProjectsController.class);

    @Autowired
    private ProjectRestController projectRestController;

    @RequestMapping(value = "tordevel/projects", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public List<ProjectModel> get() throws ResourceUnauthorizedException, ResourceForbiddenException, ResourceNotFoundException {
        // Exceptions from this listing call are not caught here and propagate out of the method;
        // only the per-project lookups below are guarded.
        List<? extends ProjectReferenceModel> projects = projectRestController.getProjects();

        ArrayList<ProjectModel> result = new ArrayList<>();
        for (ProjectReferenceModel project : projects) {
            // Any exception for one project is caught, checked or not, so a single failing id does
            // not fail the whole request and the later ids are still processed.
            try {
                result.add(projectRestController.getProjects(project.getId()));
            } catch (Exception ex) {
                log.warn("Skipping project. Could not fetch project details for project id {}", project.getId(), ex);
            }
        }
        // Details keep the order of the reference list, minus skipped projects; the list is empty
        // when no references came back.
        return result;
    }
}
