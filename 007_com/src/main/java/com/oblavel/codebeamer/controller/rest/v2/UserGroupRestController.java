/*
 * Serves read-only endpoints that list all user groups and return one group by id. They use the
 * inherited userManager and the group converter from converterStore. Each handler first runs the
 * inherited permission check on its resource path. The user it returns is not used afterwards,
 * because the group queries take no user argument.
 */
package com.oblavel.codebeamer.controller.rest.v2;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceForbiddenException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceUnauthorizedException;
import com.oblavel.codebeamer.controller.rest.v2.model.UserGroupModel;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.utils.MessageFormatterUtil;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@OpenAPIDefinition
@Controller
public class UserGroupRestController extends AbstractRestController {

	/**
	 * Returns every group that userManager.getUserGroups yields, mapped to UserGroupModel. There
	 * is no filtering per caller beyond passing the permission check.
	 */
	@io.swagger.v3.oas.annotations.Operation(summary = "Get user groups", tags = {"Group"})
	@io.swagger.v3.oas.annotations.responses.ApiResponses(value = {
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "User Groups"),
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "403", description = "Authentication is required")})
	@RequestMapping(value = "/v2/user/group", method = RequestMethod.GET, produces = APPLICATION_JSON_VALUE)
	@ResponseBody
	public List<UserGroupModel> getGroups()
			throws ResourceForbiddenException, ResourceUnauthorizedException {
		// The returned user is discarded. The call matters only for the exceptions it may throw,
		// which stop the request before any group data is read.
		checkUserHasPermission("/user/group");

		return this.converterStore.getUserGroupConverter().convert(this.userManager.getUserGroups());
	}

	@io.swagger.v3.oas.annotations.Operation(summary = "Get user group", tags = {"Group"})
	@io.swagger.v3.oas.annotations.responses.ApiResponses(value = {
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "User Group"),
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "403", description = "Authentication is required"),
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "User Group not found")})
	@RequestMapping(value = "/v2/user/group/{groupId}", method = RequestMethod.GET, produces = APPLICATION_JSON_VALUE)
	@ResponseBody
	public UserGroupModel getGroup(@PathVariable("groupId") Integer groupId)
			throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException {
		// As in the list endpoint, this call only gates access. The path is formatted with the
		// group id, for example /user/group/7.
		checkUserHasPermission(MessageFormatterUtil.format("/user/group/{}", groupId));

		UserGroup userGroup = this.userManager.getUserGroup(groupId);

		// A null from userManager means no group with that id, answered as 404 with the group's
		// path.
		if (userGroup == null) {
			throw new ResourceNotFoundException("User group is not found", "/user/group/{}", groupId);
		}

		return this.converterStore.getUserGroupConverter().convert(userGroup);
	}

}
