/*
 * Renders the user column of audit trail rows as HTML. renderUser fetches the field renderer and
 * photo manager Spring beans from the request. Anonymous users and users with a photo are shown
 * through a Velocity template, other users as initials plus a profile link, and a row without a
 * user as the text "Deleted".
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.UserPhotoManager;
import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.ui.view.table.renderer.DefaultUserDtoFieldRenderers;
import com.oblavel.codebeamer.ui.view.table.renderer.UserDtoFieldRenderers;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.velocity.VelocityContext;

public class AuditDecoratorUtils {

	public static String renderUser(HttpServletRequest request, AuditTrailEntryDto currentRow) {
		String result = "";

		final UserDtoFieldRenderers userDtoFieldRenderers = ControllerUtils.getSpringBean(request, DefaultUserDtoFieldRenderers.class);
		final UserPhotoManager userPhotoManager = ControllerUtils.getSpringBean(request, UserPhotoManager.class);

		final UserDto currentUser = currentRow.getUser();

		if (currentUser != null) {
			// Anonymous users take the photo path even without a photo, because renderPhoto gives
			// them the default photo URL.
			if (Config.isAnonymousUser(currentUser) || userPhotoManager.hasPhoto(request, currentUser.getId())) {
				result = renderPhoto(currentUser, userPhotoManager, request);
			} else {
				// The user name is HTML-escaped and linked to contextPath/userdata/<id>, next to
				// the initials icon.
				result = userDtoFieldRenderers.renderUserNameInitials(currentUser, "tableIcon") +
						String.format("<a href=\"%s/userdata/%s\">%s</a>", request.getContextPath(), currentUser.getId(), StringEscapeUtils.escapeHtml(currentUser.getName()));
			}
		} else {
			result = "Deleted";
		}

		return result;
	}

	/**
	 * Builds a context-relative photo URL and passes it with the context path, user name and id to
	 * the user/user-image.vm template.
	 */
	private static String renderPhoto(UserDto currentUser, UserPhotoManager userPhotoManager, HttpServletRequest request) {
		String url = "";
		if (Config.isAnonymousUser(currentUser)) {
			url = request.getContextPath() + userPhotoManager.getDefaultUserPhotoUrl(false);
		} else {
			url = request.getContextPath() + userPhotoManager.getUserPhotoUrl(currentUser.getId(), false);
		}

		TemplateRenderer templateRenderer = ControllerUtils.getSpringBean(request, TemplateRenderer.class);

		VelocityContext velocityContext = new VelocityContext();
		velocityContext.put("url", url);
		velocityContext.put("contextPath", request.getContextPath());
		velocityContext.put("username", currentUser.getName());
		velocityContext.put("userId", currentUser.getId());
		return templateRenderer.renderTemplateOnPath("user/user-image.vm", velocityContext, null);
	}

}
