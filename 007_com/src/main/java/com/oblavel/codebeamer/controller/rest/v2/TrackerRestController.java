/*
 * Serves read-only endpoints that list the trackers of a project and return one tracker by id.
 * Both resolve the user through the inherited permission check on a formatted resource path. They
 * query a DAO on behalf of that user and answer 404 when the DAO returns null. The tracker
 * converter from converterStore maps the resulting DTOs to TrackerModel.
 */
package com.oblavel.codebeamer.controller.rest.v2;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceForbiddenException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceUnauthorizedException;
import com.oblavel.codebeamer.controller.rest.v2.model.TrackerModel;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.MessageFormatterUtil;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@OpenAPIDefinition
@Controller
public class TrackerRestController extends AbstractRestController {

	/**
	 * Used only to confirm the project exists for the user before its trackers are listed.
	 */
	@Autowired
	private ProjectDao projectDao;

	/**
	 * Serves both the per-project list query and the single-tracker lookup.
	 */
	@Autowired
	private TrackerDao trackerDao;

	/**
	 * Lists the project's trackers. The project lookup comes first, so an unknown project is
	 * reported as 404 instead of producing an empty list.
	 */
	@io.swagger.v3.oas.annotations.Operation(summary = "Get trackers", tags = {"Tracker"})
	@io.swagger.v3.oas.annotations.responses.ApiResponses(value = {
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Trackers"),
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "403", description = "Authentication is required"),
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "Project / Tracker not found")})
	@RequestMapping(value = "/v2/project/{projectId}/tracker", method = RequestMethod.GET, produces = APPLICATION_JSON_VALUE)
	@ResponseBody
	public List<TrackerModel> getTrackers(@PathVariable("projectId") Integer projectId)
			throws ResourceForbiddenException, ResourceNotFoundException, ResourceUnauthorizedException {
		UserDto user = checkUserHasPermission(MessageFormatterUtil.format("/project/{}/tracker", projectId));

		ProjectDto project = this.projectDao.findById(user, projectId);

		if (project == null) {
			throw new ResourceNotFoundException("Project is not found", "/project/{}/tracker", projectId);
		}

		// The DAO takes a list of project ids, so the single id is wrapped in a one-element
		// immutable list. For project 5 that is [5].
		List<TrackerDto> trackers = this.trackerDao.findByProjectIds(user, Collections.singletonList(projectId));

		return this.converterStore.getTrackerConverter().convert(trackers);
	}

	/**
	 * Fetches one tracker directly by its id, with no project lookup involved. A null from the DAO
	 * becomes a 404 with the tracker path.
	 */
	@io.swagger.v3.oas.annotations.Operation(summary = "Get tracker", tags = {"Tracker"})
	@io.swagger.v3.oas.annotations.responses.ApiResponses(value = {
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Tracker"),
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "403", description = "Authentication is required"),
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "Project / Tracker not found")})
	@RequestMapping(value = "/v2/tracker/{trackerId}", method = RequestMethod.GET, produces = APPLICATION_JSON_VALUE)
	@ResponseBody
	public TrackerModel getTracker(@PathVariable("trackerId") Integer trackerId)
			throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException {
		UserDto user = checkUserHasPermission(MessageFormatterUtil.format("/tracker/{}", trackerId));

		// The user from the permission check is passed to the DAO along with the id.
		TrackerDto tracker = this.trackerDao.findById(user, trackerId);

		if (tracker == null) {
			throw new ResourceNotFoundException("Tracker is not found", "/tracker/{}", trackerId);
		}

		return this.converterStore.getTrackerConverter().convert(tracker);
	}
}
