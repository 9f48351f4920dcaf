/*
 * Serves the REST v2 user endpoints: a paged, filtered user list and single-user lookups by email,
 * by name or by id. Every handler first calls the inherited permission check, which gives back the
 * requesting user. The list endpoint gets its candidates from the group's members or from all
 * users visible to that requester. It then filters them by the query string, sorts them, and
 * passes the list with the page numbers to the user converter. The lookups raise
 * ResourceNotFoundException when the DAO finds nothing, and they use the shared converter store to
 * build the response models.
 */
package com.oblavel.codebeamer.controller.rest.v2;

import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceForbiddenException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceUnauthorizedException;
import com.oblavel.codebeamer.controller.rest.v2.model.UserModel;
import com.oblavel.codebeamer.controller.rest.v2.model.UserSearchResultModel;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.util.UserComparator;
import com.oblavel.codebeamer.utils.MessageFormatterUtil;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@OpenAPIDefinition
@Controller
public class UserRestController extends AbstractRestController {

	/**
	 * Injected DAO that holds every user query in this controller; nothing else here reads or
	 * writes user data.
	 */
	@Autowired
	private UserDao userDao;


	@Operation(summary = "Get users", tags = {"User"})
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Users"),
			@ApiResponse(responseCode = "403", description = "Authentication is required") })
	@RequestMapping(value = "/v2/user", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public UserSearchResultModel getUsers(
			@RequestParam(value = "page", required = true, defaultValue = "1") Integer page,
			@RequestParam(value = "pageSize", required = false, defaultValue = "25") Integer pageSize,
			@RequestParam(value = "groupId", required = false) Integer groupId,
			@Parameter(example = "Examplecorp") @RequestParam(value = "queryString", required = false) String queryString) throws ResourceForbiddenException, ResourceUnauthorizedException {

		// The permission check gets a description of the request, with its {} placeholders filled
		// from all four parameters, and returns the requesting user, who then scopes the lookup.
		UserDto user = checkUserHasPermission(MessageFormatterUtil.format("/user?page={}&pageSize={}&groupId={}&queryString={}", page, pageSize, groupId, queryString));

		// Fetching and filtering happen before any paging, so the filter sees every candidate.
		List<UserDto> filteredUsers = filter(getUsers(user, groupId), queryString);

		UserSearchResultModel userSearchResultModel = new UserSearchResultModel();
		userSearchResultModel.setPage(page);
		userSearchResultModel.setPageSize(pageSize);
		// Total is the size of the whole filtered list, set before that list and the page numbers
		// go to the converter.
		userSearchResultModel.setTotal(filteredUsers.size());

		// The converter gets the full filtered list together with page and pageSize.
		userSearchResultModel.setUsers(converterStore.getUserConverter().convert(filteredUsers, page, pageSize));

		return userSearchResultModel;
	}

	@Operation(summary = "Get user by email address", tags = {"User"})
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "User"),
			@ApiResponse(responseCode = "403", description = "Authentication is required"),
			@ApiResponse(responseCode = "404", description = "User not found") })
	@RequestMapping(value = "/v2/user/findByEmail", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public UserModel getUserByEmail(
			@RequestParam("email") final String email) throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException {
		// Plain permission check with no UserPermission argument, unlike the by-id endpoint; the
		// returned user is not needed here.
		checkUserHasPermission(MessageFormatterUtil.format("/user/findByEmail?email={}", email));

		// Searches by email only, with null for the name; if several users match, only the first
		// one in the DAO's order is returned.
		final List<UserDto> foundUser = userDao.findByNameOrEmail(null, email);
		if(CollectionUtils.isEmpty(foundUser)) {
			// The message embeds the email, and the template and argument repeat the request
			// description used for the permission check.
			throw new ResourceNotFoundException("User is not found by email(" + email + ")", "/user/findByEmail?email={}", email);
		}

		return converterStore.getUserConverter().convert(foundUser.get(0));
	}


	@Operation(summary = "Get user by name", tags = {"User"})
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "User"),
			@ApiResponse(responseCode = "403", description = "Authentication is required"),
			@ApiResponse(responseCode = "404", description = "User not found") })
	@RequestMapping(value = "/v2/user/findByName", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public UserModel getUserByName(
			@RequestParam("name") final String name) throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException {
		checkUserHasPermission(MessageFormatterUtil.format("/user/findByName?name={}", name));

		// Searches by name only, with null for the email; as with email, only the first match is
		// converted.
		final List<UserDto> foundUser = userDao.findByNameOrEmail(name, null);
		if(CollectionUtils.isEmpty(foundUser)) {
			throw new ResourceNotFoundException("User is not found by name(" + name + ")", "/user/findByName?name={}", name);
		}

		return converterStore.getUserConverter().convert(foundUser.get(0));
	}

	@Operation(summary = "Get user", tags = {"User"})
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "User"),
			@ApiResponse(responseCode = "403", description = "Authentication is required"),
			@ApiResponse(responseCode = "404", description = "User not found") })
	@RequestMapping(value = "/v2/user/{userId}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public UserModel getUser(
			@PathVariable("userId") Integer userId) throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException {
		// Needs UserPermission.account_admin, a stricter check than the other endpoints use.
		UserDto user = checkUserHasPermission("/user", UserPermission.account_admin);
		// The requesting user is passed along so the DAO lookup runs on that user's behalf; a null
		// result is turned into the 404 below.
		UserDto foundUser = userDao.findById(user, userId);
		if(foundUser == null) {
			throw new ResourceNotFoundException("User is not found", "/user", userId);
		}

		return converterStore.getUserConverter().convert(foundUser);
	}


	/**
	 * Picks the candidate source: the members of one group when groupId is given, or else every
	 * user the DAO's findAll returns for the requester.
	 */
	private List<UserDto> getUsers(UserDto user, Integer groupId) {
		if(groupId != null) {
			// getGroupMembers takes a list of group ids and returns a map keyed by group id; this
			// reads the single entry for groupId and resolves those members to UserDto through the
			// list form of findById.
			return userDao.findById(user, userDao.getGroupMembers(Collections.singletonList(groupId)).get(groupId));
		} else {
			return userDao.findAll(user);
		}
	}


	/**
	 * Returns a new list of the users for which matches(userFilter) holds, ordered by
	 * UserComparator; a null or empty input gives an empty list right away.
	 */
	private List<UserDto> filter(List<UserDto> users, String userFilter) {
		if (CollectionUtils.isEmpty(users)) {
			return Collections.emptyList();
		}

		return users.stream()
			.filter(u -> u.matches(userFilter))
			.sorted(new UserComparator())
			.collect(Collectors.toList());
	}
}
