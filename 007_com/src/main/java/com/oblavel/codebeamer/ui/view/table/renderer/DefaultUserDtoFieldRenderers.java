/*
 * Renders a user's initials badge from a fixed Velocity template. A fresh context is filled with
 * the user's initials, a hex colour the photo manager derives from the user id, and the CSS class
 * when one is given.
 */
package com.oblavel.codebeamer.ui.view.table.renderer;

import com.oblavel.codebeamer.manager.UserPhotoManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultUserDtoFieldRenderers implements UserDtoFieldRenderers {

	private static final String NULL_MESSAGE_FORMAT = "The object %s must not be null.";
	
	private UserPhotoManager userPhotoManager;
	private TemplateRenderer templateRenderer;
	
	/**
	 * Dependency injection constructor for this class.
	 * 
	 */
	@Autowired
	public DefaultUserDtoFieldRenderers(UserPhotoManager userPhotoManager, TemplateRenderer templateRenderer) {
		
		Validate.notNull(userPhotoManager, NULL_MESSAGE_FORMAT, "userPhotoManager");
		Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");
		
		this.userPhotoManager = userPhotoManager;
		this.templateRenderer = templateRenderer;
	}
	
	@Override
	public String renderUserNameInitials(UserDto user, String cssClass) {
		VelocityContext velocityContext = new VelocityContext();
		velocityContext.put("userInitials", user.getInitials());
		velocityContext.put("userColors", userPhotoManager.getUniqueHexColor(user.getId()));
		// With one argument isNoneBlank acts like isNotBlank; for a null or blank class the
		// cssClass key is simply absent from the context.
		if (StringUtils.isNoneBlank(cssClass)) {
			velocityContext.put("cssClass", cssClass);
		}
		// The template path is relative to the template renderer's lookup, and the filled context
		// is its only source of values.
		return templateRenderer.renderTemplateOnPath("user/user-initials-image.vm", velocityContext, null);
	}
}
