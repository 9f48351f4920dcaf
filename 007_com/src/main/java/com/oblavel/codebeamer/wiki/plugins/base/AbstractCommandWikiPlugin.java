package com.oblavel.codebeamer.wiki.plugins.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Validation;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyEditorRegistrar;
import org.springframework.context.ApplicationContext;
import org.springframework.validation.BindException;
import org.springframework.validation.DataBinder;
import org.springframework.validation.beanvalidation.SpringValidatorAdapter;
import org.springframework.web.bind.ServletRequestParameterPropertyValues;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.support.WebBindingInitializer;
import org.springframework.web.context.support.WebApplicationContextUtils;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
import com.calsanix.jspwiki.plugin.PluginManager;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractWikiPluginCommand;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

/**
 * Base of the plugins whose parameters are bound to a command bean: the parameters (or the
 * request parameters; the body goes to the command's pluginBody) are bound and validated (JSR-303 annotations of the command), the
 * subclass fills the model from the command, and the model is rendered with the subclass's template.
 * A binding or validation error makes the plugin fail with a PluginException caused by the BindException.
 */
public abstract class AbstractCommandWikiPlugin<Command> extends AbstractCodeBeamerWikiPlugin {

	/** The context of the current call. */
	protected WikiContext wikiContext;

	/**
	 * Off by default, so binding a parameter that names no property of the command fails.
	 */
	private boolean ignoreUnknownFields = false;
	private WebBindingInitializer webBindingInitializer;
	private final List<PropertyEditorRegistrar> propertyEditorRegistrars = new ArrayList<>();
	private String pluginId;

	/**
	 * @return a new command to bind the parameters to
	 */
	public abstract Command createCommand() throws PluginException;

	/**
	 * @return the model of the template, made from the bound command
	 */
	protected abstract Map populateModel(DataBinder binder, Command command, Map params) throws PluginException;

	/**
	 * @return the name of the Velocity template rendering the model
	 */
	protected abstract String getTemplateFilename();

	/**
	 * Called after the template was rendered (also when rendering failed).
	 */
	protected void doAfterRender() {
	}

	@Override
	public String execute(WikiContext context, Map params) throws PluginException {
		// Kept for the getters below and for subclasses while populateModel and the template run.
		this.wikiContext = context;
		if (context.getHttpRequest() != null) {
			// the plugin engine makes plugins with new: inject their dependencies
			ControllerUtils.autoWire(this, context.getHttpRequest());
		}
		Command command = createCommand();
		DataBinder binder = createBinder(command);
		MutablePropertyValues values = new MutablePropertyValues();
		for (Object entry : params.entrySet()) {
			Map.Entry<?, ?> param = (Map.Entry<?, ?>) entry;
			String name = String.valueOf(param.getKey());
			// The engine's command line and body entries are not command properties. The body is
			// handed over separately below.
			if (!name.equals(PluginManager.PARAM_CMDLINE) && !name.equals(PluginManager.PARAM_BODY)) {
				values.add(name, param.getValue());
			}
		}
		// Only commands of this base type receive the body. For example, a String[] {"text"} from
		// a request map gives "text".
		if (command instanceof AbstractWikiPluginCommand) {
			// request parameter maps (ajax refresh) hold arrays
			Object body = params.get(PluginManager.PARAM_BODY);
			((AbstractWikiPluginCommand) command).setPluginBody(body instanceof String[] ? ((String[]) body)[0] : (String) body);
		}
		// Binding and validation come before populateModel, so subclasses only see a command
		// without errors. On any error, execute stops here with a PluginException.
		bindAndValidate(binder, command, values, params);
		try {
			Map model = populateModel(binder, command, params);
			VelocityContext velocityContext = getDefaultVelocityContextFromContext(context);
			for (Object entry : model.entrySet()) {
				Map.Entry<?, ?> item = (Map.Entry<?, ?>) entry;
				velocityContext.put(String.valueOf(item.getKey()), item.getValue());
			}
			return renderPluginTemplate(getTemplateFilename(), velocityContext);
		} finally {
			// This is in the finally block, so it also runs when populateModel or the template
			// throws. It does not run when binding fails, because that happens before the try.
			doAfterRender();
		}
	}

	/**
	 * Binds the request parameters to a new command and validates it.
	 */
	public Command bindAndValidateFromRequest(HttpServletRequest request) throws PluginException {
		Command command = createCommand();
		// Request parameters go through the same binding and validation as markup parameters. The
		// request's parameter map becomes the params seen by validate.
		bindAndValidate(createBinder(command), command, new ServletRequestParameterPropertyValues(request), request.getParameterMap());
		return command;
	}

	private void bindAndValidate(DataBinder binder, Command command, MutablePropertyValues values, Map params) throws PluginException {
		binder.bind(values);
		// Validation only runs on a command that bound without errors, so validators never see
		// values that failed conversion.
		if (!binder.getBindingResult().hasErrors()) {
			validate(binder, command, params);
		}
		if (binder.getBindingResult().hasErrors()) {
			// The message lists all errors. The BindException cause keeps them one by one for
			// callers that read them.
			throw new PluginException("Invalid plugin parameters: " + binder.getBindingResult().getAllErrors(), new BindException(binder.getBindingResult()));
		}
	}

	/**
	 * Validates the bound command (JSR-303 annotations); subclasses add their own checks as errors of the binding result.
	 */
	protected void validate(DataBinder binder, Command command, Map params) throws NamedPluginException {
		// An override that does not call this skips the annotation checks.
		binder.validate();
	}

	protected DataBinder createBinder(Command command) {
		WebDataBinder binder = new WebDataBinder(command, "command");
		binder.setIgnoreUnknownFields(ignoreUnknownFields);
		// The initializer's editors are registered first and the plugin's own registrars after, so
		// a later editor for the same type replaces an earlier one.
		if (webBindingInitializer != null) {
			webBindingInitializer.initBinder(binder);
		}
		for (PropertyEditorRegistrar registrar : propertyEditorRegistrars) {
			registrar.registerCustomEditors(binder);
		}
		try {
			// A new validator factory is built for every binder.
			binder.setValidator(new SpringValidatorAdapter(Validation.buildDefaultValidatorFactory().getValidator()));
		} catch (javax.validation.ValidationException noProvider) {
			// without a bean validation provider the command is only bound
		}
		return binder;
	}

	public void setIgnoreUnknownFields(boolean ignoreUnknownFields) {
		this.ignoreUnknownFields = ignoreUnknownFields;
	}

	public void setWebBindingInitializer(WebBindingInitializer webBindingInitializer) {
		this.webBindingInitializer = webBindingInitializer;
	}

	public void addPropertyEditorRegistrar(PropertyEditorRegistrar registrar) {
		propertyEditorRegistrars.add(registrar);
	}

	public WikiContext getWikiContext() {
		return wikiContext;
	}

	protected HttpServletRequest getHttpRequest() {
		return wikiContext != null ? wikiContext.getHttpRequest() : null;
	}

	protected UserDto getUser() {
		return wikiContext != null ? getUserFromContext(wikiContext) : null;
	}

	protected ProjectDto getProject() {
		return (wikiContext instanceof CodeBeamerWikiContext) ? ((CodeBeamerWikiContext) wikiContext).getProject() : null;
	}

	protected String getContextPath() {
		return wikiContext != null ? getApplicationContextPath(wikiContext) : "";
	}

	/**
	 * @return the message resolver of the current request
	 */
	protected SimpleMessageResolver getSimpleMessageResolver() {
		return SimpleMessageResolver.getInstance(getHttpRequest());
	}

	protected ApplicationContext getApplicationContext() {
		HttpServletRequest request = getHttpRequest();
		// Null when there is no request.
		return request != null ? WebApplicationContextUtils.getWebApplicationContext(request.getServletContext()) : null;
	}

	/**
	 * @return the id of this plugin on the page (made once, unique)
	 */
	public String getPluginId() {
		// The id is made on first use and then kept, so the template and later calls on this
		// instance see the same id. It is "plugin-" followed by 32 hex digits.
		if (pluginId == null) {
			pluginId = "plugin-" + UUID.randomUUID().toString().replace("-", "");
		}
		return pluginId;
	}

	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

	/**
	 * @return the trimmed parameter, or the default if it is missing or blank
	 */
	protected String getStringParameter(Map params, String name, String defaultValue) {
		return getParameter(params, name, defaultValue);
	}

	/**
	 * @return the release with the id, or (without id) the tracker item the markup belongs to; null with
	 * a binding error if there is no such release
	 */
	protected TrackerItemDto discoverRelease(UserDto user, Integer releaseId, DataBinder binder) {
		TrackerItemDto release = null;
		if (releaseId != null) {
			// An explicit id wins. If it finds nothing, the owner of the markup is not tried.
			release = TrackerItemManager.getInstance().findById(user, releaseId);
		} else if (wikiContext instanceof CodeBeamerWikiContext && ((CodeBeamerWikiContext) wikiContext).getOwner() instanceof TrackerItemDto) {
			release = (TrackerItemDto) ((CodeBeamerWikiContext) wikiContext).getOwner();
		}
		// The failure is recorded as a global error on the binding result rather than thrown, and
		// the caller gets null.
		if (release == null) {
			binder.getBindingResult().reject("release.not.found", "Release not found: " + (releaseId != null ? releaseId : "no release given"));
		}
		return release;
	}

	/**
	 * @return the team (tracker item) with the id, or null if none is given or found
	 */
	protected ReferableDto getTeam(UserDto user, String team) {
		// Only an all-digit team is looked up: " 42 " finds item 42, "T42" gives null. A digit
		// string beyond the int range makes Integer.valueOf throw NumberFormatException.
		Integer teamId = team != null && team.trim().matches("\\d+") ? Integer.valueOf(team.trim()) : null;
		return teamId != null ? TrackerItemManager.getInstance().findById(user, teamId) : null;
	}
}
