/*
 * Re-renders one wiki plugin for an ajax request and returns its HTML as a fragment view. Robot
 * requests are turned away first. The plugin's class name and id are then read from request
 * parameters, and the class is only used if it extends AbstractAjaxRefreshingWikiPlugin. A new
 * instance is autowired from the Spring context, given the id and switched to ajax rendering. It
 * is then executed against a wiki context for the current user, with all request parameters.
 */
package com.oblavel.codebeamer.ajax.wikiplugin;

import com.oblavel.codebeamer.ajax.AjaxHtmlFragmentView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.ajax.AbstractAjaxRefreshingWikiPlugin;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * Supports refreshing wiki plugin via ajax.
 */
public class AjaxWikiPluginController extends AbstractController {
	private static final Logger logger = Logger.getLogger(AjaxWikiPluginController.class);

	public static final String PARAM_PLUGIN_TYPE = "pluginType";
	public static final String PARAM_PLUGIN_ID = "pluginId";

	@Autowired
	private ApplicationContext ctx;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ModelAndView handleRequestInternal(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		// When denyIfRobot returns true, returning null tells Spring MVC to render no view for
		// this request.
		if (ControllerUtils.denyIfRobot(request, response, true)) {
			return null;
		}

		final String pluginType = request.getParameter(PARAM_PLUGIN_TYPE);
		final String pluginId = request.getParameter(PARAM_PLUGIN_ID);
		logger.debug("Refreshing wiki plugin via ajax. Id = " + pluginId + ", type=" + pluginType);

		// A missing or empty parameter fails with IllegalArgumentException before any class
		// lookup. The id is checked first, so a request lacking both reports the id.
		if (StringUtils.isEmpty(pluginId)) {
			throw new IllegalArgumentException("Missing pluginId parameter!");
		}
		if (StringUtils.isEmpty(pluginType)) {
			throw new IllegalArgumentException("Missing pluginType parameter!");
		}

		// only refreshing wiki plugin classes may be instantiated from the request
		final Class<?> pluginClass = Class.forName(pluginType, false, AjaxWikiPluginController.class.getClassLoader());
		// The class is loaded with initialize set to false, so no static initializer runs before
		// this type check; an unknown name throws ClassNotFoundException instead.
		if (!AbstractAjaxRefreshingWikiPlugin.class.isAssignableFrom(pluginClass)) {
			throw new IllegalArgumentException("Invalid pluginType parameter!");
		}

		// BeanUtils.instantiate uses the no-argument constructor. Autowiring, the id and the ajax
		// flag are all set before execute, which produces the HTML.
		final AbstractAjaxRefreshingWikiPlugin plugin = (AbstractAjaxRefreshingWikiPlugin) BeanUtils.instantiate(pluginClass);
		plugin.autowire(ctx);
		plugin.setPluginId(pluginId);
		plugin.setAjaxRendering(true);

		// The two middle context arguments are passed as null; the plugin receives the whole
		// request parameter map as its parameters.
		final CodeBeamerWikiContext context = new CodeBeamerWikiContext(request, null, null, ControllerUtils.getCurrentUser(request));
		final String html = plugin.execute(context, request.getParameterMap());

		return new ModelAndView(new AjaxHtmlFragmentView(html));
	}
}
