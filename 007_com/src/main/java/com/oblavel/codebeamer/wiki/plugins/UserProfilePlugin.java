package com.oblavel.codebeamer.wiki.plugins;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.base.AutoWiringCodeBeamerPlugin;

/**
 * Shows the profile of the user given by the "id" or "name" parameter, or of the current user if neither is given.
 */
public class UserProfilePlugin extends AutoWiringCodeBeamerPlugin {

	@Override
	protected void populateContext(VelocityContext velocityContext, Map params) throws PluginException {
		UserDto user = getUser();
		String id = getParameter(params, "id");
		String name = getParameter(params, "name");
		UserDto profile = user;
		// A numeric id wins over name. A non-numeric id is ignored and name is used instead. With
		// neither, the current user is shown. Only a failed lookup throws.
		if (StringUtils.isNumeric(id)) {
			profile = UserManager.getInstance().findById(user, Integer.valueOf(id));
		} else if (name != null) {
			profile = UserManager.getInstance().findByName(user, name);
		}
		if (profile == null) {
			throw new PluginException("User not found: " + (id != null ? id : name));
		}
		velocityContext.put("profileUser", profile);
	}

	@Override
	protected String getTemplateFilename() {
		return "userProfile-plugin.vm";
	}
}
