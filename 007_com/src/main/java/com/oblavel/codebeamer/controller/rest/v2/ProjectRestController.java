/*
 * REST endpoints that return one project or all projects as ProjectModel JSON. Both require only
 * an authenticated session user, because checkUserHasPermission is called without permissions and
 * so skips the permission test. Each passes that user to ProjectDao, so lookups are made on the
 * user's behalf, and builds the models through the shared ConverterStore. A missing single project
 * becomes ResourceNotFoundException, and any thrown exception is turned into a response body by
 * the inherited handler.
 */
package com.oblavel.codebeamer.controller.rest.v2;

import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceForbiddenException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceUnauthorizedException;
import com.oblavel.codebeamer.controller.rest.v2.model.ProjectModel;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.MessageFormatterUtil;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller to manage Projects REST API.
 * Handling GET projects/ requests.
 *
 */
@OpenAPIDefinition
@Controller
public class ProjectRestController extends AbstractRestController {

    @Autowired
    private ProjectDao projectDao;

    @Operation(summary = "Get projects", tags = "Project")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Project"),
            @ApiResponse(responseCode = "401", description = "Authentication is required"),
            @ApiResponse(responseCode = "403", description = "Authentication is required"),
            @ApiResponse(responseCode = "404", description = "Project not found")
    })
    @RequestMapping(value = "/v2/project/{projectId}", method = RequestMethod.GET, produces = "application/json")
    @ResponseBody
    public ProjectModel getProjects(@PathVariable(value = "projectId") Integer projectId)
            throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException {

        // With no permissions given, this only demands a session user; without one it throws
        // ResourceUnauthorizedException carrying the URI built from the id.
        UserDto user = checkUserHasPermission(MessageFormatterUtil.format("/project/{}", projectId));

        ProjectDto project = projectDao.findById(user, projectId);

        // A null result from the user-scoped lookup is reported as not found rather than
        // converted.
        if (project == null) {
            // Unlike the permission check, this passes the URI template and id to the exception
            // separately instead of formatting them first.
            throw new ResourceNotFoundException("Project is not found", "/project/{}", projectId);
        }
        return converterStore.getProjectConverter().convert(project);
    }

    @Operation(summary = "Get projects", tags = "Project")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Projects"),
            @ApiResponse(responseCode = "401", description = "Authentication is required"),
            @ApiResponse(responseCode = "403", description = "Authentication is required"),
            @ApiResponse(responseCode = "404", description = "Role not found")
    })
    @RequestMapping(value = "/v2/project", method = RequestMethod.GET, produces = "application/json")
    @ResponseBody
    public List<ProjectModel> getProjects() throws ResourceForbiddenException, ResourceUnauthorizedException {

        UserDto user = checkUserHasPermission("/project");

        // findAll is scoped to the user, and the whole list is converted in one call.
        return converterStore.getProjectConverter().convert(projectDao.findAll(user));
    }
}
