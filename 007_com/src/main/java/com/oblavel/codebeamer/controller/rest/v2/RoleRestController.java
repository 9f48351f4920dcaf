/*
 * REST endpoints that list all roles or return one role as RoleModel JSON. Both demand only an
 * authenticated session user, as no permissions are passed to checkUserHasPermission. They then
 * convert DAO results through the shared ConverterStore. The list is fetched without the user,
 * while the single lookup passes the user to RoleDao and raises ResourceNotFoundException on a
 * null result.
 */
package com.oblavel.codebeamer.controller.rest.v2;

import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceForbiddenException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceUnauthorizedException;
import com.oblavel.codebeamer.controller.rest.v2.model.RoleModel;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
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
 * Controller to manage Roles REST API.
 * Handling GET role/ requests.
 *
 */
@OpenAPIDefinition
@Controller
public class RoleRestController extends AbstractRestController {

	/**
	 * Shared path segment for the request mappings and for the URIs carried in exceptions; the
	 * mappings prefix it with /v2, but exception URIs do not.
	 */
	private static final String API_ROLE_URI = "/role";

	@Autowired
	private RoleDao roleDao;

	@Operation(summary = "Get roles", tags = "Role")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Roles"),
			@ApiResponse(responseCode = "403", description = "Authentication is required"),
			@ApiResponse(responseCode = "404", description = "Role not found")
	})
	@RequestMapping(value = "/v2" + API_ROLE_URI, method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	public List<RoleModel> getRoles() throws ResourceForbiddenException, ResourceUnauthorizedException {
		// The returned user is ignored: the call only enforces authentication, throwing
		// ResourceUnauthorizedException when no session user exists.
		checkUserHasPermission(API_ROLE_URI);

		// roleDao.findAll takes no user argument, unlike the single-role lookup below.
		return converterStore.getRoleConverter().convert(roleDao.findAll());
	}

	@Operation(summary = "Get role", tags = "Role")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Roles"),
			@ApiResponse(responseCode = "403", description = "Authentication is required"),
			@ApiResponse(responseCode = "404", description = "Role not found")
	})
	@RequestMapping(value = "/v2" + API_ROLE_URI + "/{roleId}", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	public RoleModel getRole(@PathVariable(value = "roleId") Integer roleId)
			throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException {

		UserDto user = checkUserHasPermission(MessageFormatterUtil.format(API_ROLE_URI + "/{}", roleId));

		// The user from the check is reused here so the lookup runs for that user.
		RoleDto role = roleDao.findById(user, roleId);
		if (role == null) {
			// The template and id go to the exception unformatted, while the authentication check
			// above received the already formatted URI.
			throw new ResourceNotFoundException("Role is not found", API_ROLE_URI + "/{}", roleId);
		}
		return converterStore.getRoleConverter().convert(role);
	}
}
