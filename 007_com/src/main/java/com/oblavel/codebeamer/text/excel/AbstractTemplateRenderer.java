package com.oblavel.codebeamer.text.excel;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Generic renderer that generates documents from object using a template.
 */
public abstract class AbstractTemplateRenderer<T> {
	@Autowired
	protected ApplicationContext applicationContext;

	/**
	 * Built lazily on first getDefaultScope() call and then reused; createScope() sets "now" to
	 * the current time for every render by this instance.
	 */
	private Map<String, Object> _defaultScope = null;

	public static final String ITEMS_VAR_NAME = "items";

	/**
	 * Generate entity from the template read from the param <code>template</code>, and writes generated content into the param <code>output</code>
	 * 
	 * @param template
	 *            the template where to start
	 * @param entities
	 *            the entities to render
	 * @param output
	 *            the stream where generated content will be written into
	 */
	public abstract OutputStream render(InputStream template, List<T> entities, OutputStream output, ActionData actionData) throws IOException;

	/**
	 * Return the default variables of the render-engine.
	 */
	protected Map<String, Object> initDefaultScope() {
		// Insertion order is kept, so "engine", "applicationContext" and "now" overwrite any
		// same-named default variables added before them.
		Map<String, Object> vars = new LinkedHashMap<String, Object>();

		TemplateRenderer.Parameters params = new TemplateRenderer.Parameters(Locale.getDefault(), true);
		// default variables available to scripts
		vars.putAll(TemplateRenderer.getDefaultVariables(applicationContext, params));

		// allow scripts to access and modify passed data
		vars.put("engine", this);
		vars.put("applicationContext", applicationContext);

		// the current time for rendering
		vars.put("now", new Date());

		return vars;
	}

	protected OutputStream saveWorkbook(OutputStream out, Workbook workBook) throws IOException {
		return POIExcelUtils.saveWorkbook(out, workBook);
	}

	public Map<String, Object> getDefaultScope() {
		// Not synchronized; two threads arriving together may each build a scope, and the last
		// assignment wins.
		if (this._defaultScope == null) {
			this._defaultScope = initDefaultScope();
		}
		return this._defaultScope;
	}

	/**
	 * Construct and initialize {@link Dates} helper and add it to scope as <code>"dates"</code>
	 */
	protected Dates initDates(Map<String, Object> scope) {
		Dates dates = new Dates();

		// builtin script variable to work with dates
		scope.put("dates", dates);
		scope.putAll(dates.getAsMap());
		return dates;
	}

	protected Map<String, Object> createScope(final List<T> entites, final ActionData actionData) {
		Map<String, Object> scope = new HashMap<String, Object>();
		// Copied into a fresh map so per-render entries never leak into the shared default scope.
		scope.putAll(this.getDefaultScope());
		// the current time for this render
		scope.put("now", new Date());

		// Dates must exist before the user block below, which switches it to the user's date
		// formats.
		Dates dates = initDates(scope);

		FieldAccessor fields = new FieldAccessor(applicationContext);
		scope.put("fields", fields);

		// add the items to be rendered
		scope.put(ITEMS_VAR_NAME, entites);

		// Without an action data or request, the scope has no "request" or "user" entries and
		// dates keep their built-in patterns.
		if (actionData != null) {
			HttpServletRequest request = actionData.getRequest();
			if (request != null) {
				scope.put("request", request);

				UserDto user = ControllerUtils.getCurrentUser(request);
				scope.put("user", user);
				dates.setDateFormatsOfUser(user);
				fields.setUser(user);
			}
		}

		return scope;

	}

}
