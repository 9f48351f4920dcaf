package com.oblavel.codebeamer.wiki.plugins.base;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.springframework.context.ApplicationContext;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.parser.JSPWikiMarkupParser;
import com.calsanix.jspwiki.plugin.WikiPlugin;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

/**
 * Base of the codeBeamer wiki plugins: reads the user, page and parameters of the call and
 * renders the plugin's Velocity template.
 */
public abstract class AbstractCodeBeamerWikiPlugin implements WikiPlugin {

	protected static TemplateRenderer templateRenderer = TemplateRenderer.getInstance();

	/**
	 * Injects the plugin's dependencies from the application context (for plugins made with new).
	 */
	public void autowire(ApplicationContext context) {
		ControllerUtils.autoWire(this, context);
	}

	/**
	 * @return the user the markup is rendered for: the user of a codeBeamer context, else the user of the request
	 */
	protected UserDto getUserFromContext(WikiContext context) {
		if (context instanceof CodeBeamerWikiContext) {
			return ((CodeBeamerWikiContext) context).getUser();
		}
		return ControllerUtils.getCurrentUser(context.getHttpRequest());
	}

	/**
	 * @return the wiki page the markup belongs to, or null if it is not a wiki page's
	 */
	protected WikiPageDto getPageFromContext(WikiContext context) {
		return (context instanceof CodeBeamerWikiContext) ? ((CodeBeamerWikiContext) context).getOwnerAsWikiPage() : null;
	}

	/**
	 * @return the context path of the application ("" without request)
	 */
	protected String getApplicationContextPath(WikiContext context) {
		HttpServletRequest request = context.getHttpRequest();
		return request != null ? request.getContextPath() : "";
	}

	/**
	 * @return a Velocity context holding the wiki context, the user, the page, the request and the context path
	 */
	protected VelocityContext getDefaultVelocityContextFromContext(WikiContext context) {
		VelocityContext velocityContext = new VelocityContext();
		velocityContext.put("wikiContext", context);
		velocityContext.put("user", getUserFromContext(context));
		velocityContext.put("wikiPage", getPageFromContext(context));
		velocityContext.put("request", context.getHttpRequest());
		velocityContext.put("contextPath", getApplicationContextPath(context));
		return velocityContext;
	}

	/**
	 * Renders the plugin's template (found on the template path) with the context.
	 */
	protected String renderPluginTemplate(String templateName, VelocityContext velocityContext) {
		WikiContext context = (WikiContext) velocityContext.get("wikiContext");
		Locale locale = (context instanceof CodeBeamerWikiContext) ? ((CodeBeamerWikiContext) context).getLocale() : Locale.getDefault();
		return templateRenderer.renderTemplateOnPath(templateName, velocityContext, new TemplateRenderer.Parameters(locale));
	}

	/**
	 * @return the HTML showing the error in place of the plugin
	 */
	protected String renderErrorTemplate(Throwable error) {
		return "<span class=\"error\">" + JSPWikiMarkupParser.escapeHTMLEntities(error.getMessage() != null ? error.getMessage() : error.toString()) + "</span>";
	}

	/**
	 * @return the trimmed parameter, or null if it is missing or blank
	 */
	protected String getParameter(Map params, String name) {
		Object value = params.get(name);
		String text = value != null ? value.toString().trim() : null;
		return text != null && text.length() > 0 ? text : null;
	}

	/**
	 * @return the trimmed parameter, or the default if it is missing or blank
	 */
	protected String getParameter(Map params, String name, String defaultValue) {
		String value = getParameter(params, name);
		return value != null ? value : defaultValue;
	}
}
