package com.oblavel.codebeamer.wiki.plugins.base;

import java.util.Map;

import org.apache.velocity.VelocityContext;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;

/**
 * Base of the plugins that get their dependencies injected on each call: the subclass puts its
 * data in the Velocity context, which is rendered with the subclass's template.
 */
public abstract class AutoWiringCodeBeamerPlugin extends AbstractCodeBeamerWikiPlugin {

	/** The context of the current call. */
	protected WikiContext wikiContext;

	/**
	 * @return the name of the Velocity template rendering the context
	 */
	protected abstract String getTemplateFilename();

	/**
	 * Puts the data of the plugin in the Velocity context.
	 */
	protected abstract void populateContext(VelocityContext velocityContext, Map params) throws PluginException;

	@Override
	public String execute(WikiContext context, Map params) throws PluginException {
		// Stored before populateContext runs, so getUser already works inside it.
		this.wikiContext = context;
		if (context.getHttpRequest() != null) {
			// the plugin engine makes plugins with new: inject their dependencies
			ControllerUtils.autoWire(this, context.getHttpRequest());
		}
		// The default entries go in first, so populateContext can overwrite any of them, e.g.
		// "user".
		VelocityContext velocityContext = getDefaultVelocityContextFromContext(context);
		populateContext(velocityContext, params);
		return renderPluginTemplate(getTemplateFilename(), velocityContext);
	}

	protected UserDto getUser() {
		return wikiContext != null ? getUserFromContext(wikiContext) : null;
	}
}
