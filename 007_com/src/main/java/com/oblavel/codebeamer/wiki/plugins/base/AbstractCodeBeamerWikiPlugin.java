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
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

/**
 * Base of the codeBeamer wiki plugins: reads the user, page and parameters of the call and
 * renders the plugin's Velocity template.
 */
public abstract class AbstractCodeBeamerWikiPlugin implements WikiPlugin {

	/**
	 * One renderer is shared by all plugin instances of every subclass.
	 */
	protected static TemplateRenderer templateRenderer = TemplateRenderer.getInstance();

	/** Whether the project found by discoverProject is the one the markup belongs to. */
	private boolean enclosingProject = false;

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
		// A codeBeamer context carries the user itself. Any other context falls back to the user
		// of its HTTP request.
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
		// Without a request, links are built from the root, e.g. "/images/x.png".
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
		// Templates are rendered in the locale of the codeBeamer context. Other contexts use the
		// JVM's default locale.
		Locale locale = (context instanceof CodeBeamerWikiContext) ? ((CodeBeamerWikiContext) context).getLocale() : Locale.getDefault();
		return templateRenderer.renderTemplateOnPath(templateName, velocityContext, new TemplateRenderer.Parameters(locale));
	}

	/**
	 * @return the HTML showing the error in place of the plugin
	 */
	protected String renderErrorTemplate(Throwable error) {
		// The text is HTML-escaped because it is written into the page. An error without a message
		// shows its toString instead.
		return "<span class=\"error\">" + JSPWikiMarkupParser.escapeHTMLEntities(error.getMessage() != null ? error.getMessage() : error.toString()) + "</span>";
	}

	/**
	 * @return the trimmed parameter, or null if it is missing or blank
	 */
	protected String getParameter(Map params, String name) {
		Object value = params.get(name);
		// Non-string values are turned into text first. For example, "  abc " becomes "abc" and "
		// " becomes null.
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

	/**
	 * @return the project named by the "projectId" parameter, else the project the markup belongs to
	 * @throws NamedPluginException if there is no such project (or the user may not see it)
	 */
	protected ProjectDto discoverProject(Map params, WikiContext context) throws NamedPluginException {
		return discoverProject(params, context, false);
	}

	/**
	 * @param nullIfMissing return null instead of failing if there is no such project
	 * @return the project named by the "projectId" parameter, else the project the markup belongs to
	 */
	protected ProjectDto discoverProject(Map params, WikiContext context, boolean nullIfMissing) throws NamedPluginException {
		String projectId = getParameter(params, "projectId");
		ProjectDto enclosing = (context instanceof CodeBeamerWikiContext) ? ((CodeBeamerWikiContext) context).getProject() : null;
		ProjectDto project = enclosing;
		if (projectId != null) {
			try {
				// The project is looked up as the user the markup is rendered for.
				project = ProjectDaoImpl.getInstance().findById(getUserFromContext(context), Integer.valueOf(projectId));
			} catch (NumberFormatException ex) {
				// A non-numeric projectId is always an error, even when nullIfMissing is set.
				throw new NamedPluginException("Invalid projectId: " + projectId);
			}
		}
		// This is not updated when the projectId fails to parse above. Otherwise it is set on
		// every call, before the not-found check, and is false whenever either project is null.
		enclosingProject = project != null && enclosing != null && project.getId().equals(enclosing.getId());
		if (project == null && !nullIfMissing) {
			throw new NamedPluginException(projectId != null ? "Project not found: " + projectId : "No project given (projectId)");
		}
		return project;
	}

	/**
	 * @return true if the project found by the last discoverProject call is the one the markup belongs to
	 */
	protected boolean isEnclosingProject() {
		return enclosingProject;
	}
}
