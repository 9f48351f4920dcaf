package com.oblavel.codebeamer.controller.rest.v2;

import com.oblavel.codebeamer.controller.rest.RestController;
import com.oblavel.codebeamer.controller.rest.v2.converter.ConverterStore;
import com.oblavel.codebeamer.controller.rest.v2.converter.GenericListEditorSupport;
import com.oblavel.codebeamer.controller.rest.v2.exception.InternalServerErrorException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceForbiddenException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceUnauthorizedException;
import com.oblavel.codebeamer.controller.rest.v2.exception.RestException;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.ParticipantReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.RoleReferenceModel;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Common methods for the REST controllers.
 *
 */
public class AbstractRestController implements RestController {

	private static final Logger logger = Logger.getLogger(AbstractRestController.class);

	@Autowired
	protected UserManager userManager;

	@Autowired
	protected ConverterStore converterStore;

	/**
	 * Converts an exception to a response body.
	 * Handles all {@link RestException} the same way.
	 * @param ex exception to convert
	 * @return the exception itself if it is a {@link RestException}, otherwise an {@link InternalServerErrorException}
	 */
	@ExceptionHandler(Exception.class)
	@ResponseBody
	public RestException handleException(Exception ex) {
		logger.error(ex.getMessage(), ex);

		// Any RestException is returned unchanged. Everything else becomes an internal server
		// error carrying the original message.
		return ex instanceof RestException ? (RestException) ex: new InternalServerErrorException(ex.getMessage());
	}

	@InitBinder
	public void initBinder(WebDataBinder dataBinder) {
		// Lets request parameters named participants and roles bind into typed reference-model
		// lists.
		dataBinder.registerCustomEditor(List.class, "participants", new GenericListEditorSupport(ParticipantReferenceModel.class));
		dataBinder.registerCustomEditor(List.class, "roles", new GenericListEditorSupport(RoleReferenceModel.class));
	}

    /**
     * Check the user received from the session dose have the permissions.
     *
     * @throws ResourceUnauthorizedException If the user is not received from the session.
     * @throws ResourceForbiddenException If the user dos not have the permissions.
     *
     * @param resourceUriFormat Required for the exception.
     * @param requiredPermissions Permissions that the user should have.
     * @return The user received from the session.
     */
    public UserDto checkUserHasPermission(String resourceUriFormat, UserPermission... requiredPermissions)
            throws ResourceForbiddenException, ResourceUnauthorizedException {

        // Authentication is checked before permissions, so anonymous callers get unauthorized,
        // never forbidden.
        UserDto user = getUser();
        if (user == null) {
            throw new ResourceUnauthorizedException("Resource is not available without authentication", resourceUriFormat);
        }

        // With no permissions passed, any authenticated user passes the check.
        if (!ArrayUtils.isEmpty(requiredPermissions) && !userManager.hasUserPermission(user, requiredPermissions)) {
            // get permission names
            List<String> permissionNames = Arrays.stream(requiredPermissions)
                    .filter(Objects::nonNull)
                    .map(Enum::name)
                    .collect(Collectors.toList());
            // throw exception
            throw new ResourceForbiddenException(getExceptionMessage(user, permissionNames), resourceUriFormat);
        }

        return user;
    }

    /**
     * Return the user from the session cache
     * @return the user, or null if there is no session cache
     */
    protected UserDto getUser() {
        // Without a session cache there is no user, which callers treat as unauthenticated.
        if (SessionCache.getInstance() == null) {
            return null;
        }

        return SessionCache.getInstance().getUser();
    }

    private String getExceptionMessage(UserDto user, List<String> permissionNames) {
        // Always rendered in English, whatever the user's locale.
        return userManager.getText(Locale.ENGLISH, "permission.denied", "The user {0} does not have permission {1}", getUsername(user), getJoinedNames(permissionNames));
    }

    private String getJoinedNames(List<String> permissionNames) {
        // The quotes wrap the whole list, not each name: ["A","B"] gives "'A,B'".
        return permissionNames.stream()
                .collect(Collectors.joining(",", "'", "'"));
    }

    private Object getUsername(UserDto user) {
        // The caller has already rejected a null user, so the "--" branch is not reached from
        // there.
        return user != null ? user.getName() : "--";
    }
}
