package com.oblavel.codebeamer.taglib.actionmenu;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.web.util.JavaScriptUtils;

/**
 * JSP tag that renders a combo box with the passed ActionItems.
 * Two functional modes are supported:
 * - automatic javascript action handler generation: when automaticJavascriptGeneration=true
 * (the onchange event handler is not allowed)
 * - otherwise the destination url will be provided as option value, and the onchange handler
 * must execute arbitrary javascript; the first option is a dummy item without value
 */
public class ActionComboBoxTag extends TagSupport {

	private static final Logger logger = Logger.getLogger(ActionComboBoxTag.class);

	/**
	 * Shared by every instance and incremented without synchronization; it only needs to give each
	 * combo box on a page its own handler name, e.g. actionComboBoxTagHandler_0, then _1.
	 */
	private static int uniqueId = 0;

	private Map<String, ActionItem> actions;

	/** comma separated list of keys */
	private String keys;

	/** JS function body to execute if combo box value is changed */
	private String onchange;

	/**
	 * If true: create a handler script closure, and make the onchange event to invoke that script, passing the form and key
	 * When false the generated onchange must invoke something meaningful (i.e. go to the url in the combobox's value)
	 */
	private boolean automaticJavascriptGeneration = false;

	private boolean submitForm = true;

	/** If given: arbitrary javascript code to execute before form submit. Only when automatic javascript generation used. */
	private String onBeforeSubmit = null;

	public void setActions(final Map<String, ActionItem> actions) {
		this.actions = actions;
	}

	public void setKeys(final String keys) {
		this.keys = keys;
	}

	public void setOnchange(final String onchange) {
		this.onchange = onchange;
	}

	public boolean isSubmitForm() {
		return submitForm;
	}

	public void setSubmitForm(final boolean submitForm) {
		this.submitForm = submitForm;
	}

	public void setOnBeforeSubmit(final String onBeforeSubmit) {
		this.onBeforeSubmit = onBeforeSubmit;
	}

	public boolean isAutomaticJavascriptGeneration() {
		return automaticJavascriptGeneration;
	}

	public void setAutomaticJavascriptGeneration(final boolean automaticJavascriptGeneration) {
		this.automaticJavascriptGeneration = automaticJavascriptGeneration;
	}

	/** {@inheritDoc} */
	@Override
	public int doStartTag() throws JspException {
		super.doStartTag();
		final HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

		final MessageSource messageSource = ControllerUtils.getMessageSource(request);

		final StringBuilder buffer = new StringBuilder(256);
		final List<String> actionHandlerScripts = new ArrayList<String>();

		String onchangeScript = onchange;
		String jsHandlerName = null;

		if (automaticJavascriptGeneration) {
			// A caller-supplied onchange would take the place of the generated dispatch call, so
			// the two modes cannot be combined.
			if (!StringUtils.isEmpty(onchangeScript)) {
				throw new IllegalArgumentException(
					"Onchange event handler must not be used, when automaticJavascriptGeneration is 'true'");
			}
			// Post-increment: the first tag gets suffix 0 and the counter moves to 1 for the next
			// one.
			jsHandlerName = "actionComboBoxTagHandler_" + uniqueId++;

			// The generated handler is found by name, so this string must match the name passed to
			// the ComboBoxActionHandler constructor in generateJavascript.
			onchangeScript = String.format("return YAHOO.codebeamer.ComboBoxActionHandler.get('%s').onSelectionChange(this);",
				jsHandlerName);

		} else if (StringUtils.isEmpty(onchangeScript)) {
			throw new IllegalArgumentException("Missing onchange handler (or turn on automaticJavascriptGeneration).");
		}

		buffer.append("<select class=\"actionComboBox\"");
		buffer.append(" onchange=\"").append(onchangeScript).append("\"");
		if (getId() != null) {
			buffer.append(" id='").append(getId()).append("'");
		}
		buffer.append(">");
		String extraActions = "Extra actions...";
		if (messageSource != null) {
			extraActions = messageSource.getMessage("menu.extras.title", null, extraActions, request.getLocale());
		}

		// Dummy first option with no value, so picking any real action always fires onchange.
		buffer.append("<option>").append(extraActions).append("</option>\n");
		// Recorded so we can tell afterwards whether any option was appended.
		final int lengthBeforeActions = buffer.length();

		final ActionSelector selector = new ActionSelector(actions, keys) {

			@Override
			public void onAction(final String key, final ActionItem action) {
				if ((action != null) && !action.isDisabled()) {

					buffer.append("\t<option class=\"actionComboBoxOption\"");
					if (!automaticJavascriptGeneration) {
						buffer.append(" value=\"")
								.append(action.getUrl())
								.append("\"");
					} else {
						// In automatic mode the option value is the action key, which the
						// generated script uses to look up the matching handler function.
						buffer.append(String.format(" value=\"%s\"", key));
						actionHandlerScripts.add(createAutomaticHandlerJavascript(key, action));
					}

					// Never true here, because disabled actions are already filtered out above.
					if (action.isDisabled()) {
						buffer.append(" disabled=\"disabled\"");
					}

					String label = action.getLabel();

					if (messageSource != null) {
						label = messageSource.getMessage(label, null, label, request.getLocale());
					}

					buffer.append(">")
							.append(label)
							.append("</option>\n");

					buffer.append(action.printHTMLFragments(request));
				}
			}
		};
		selector.process();

		// Unchanged length means onAction appended nothing, because every action was missing or
		// disabled.
		if (lengthBeforeActions == buffer.length()) {
			// no action was published. Add at least an empty optgroup to show that there are no 'extra actions'
			buffer.append("<optgroup label=\"not available\"></optgroup>");
		}

		buffer.append("</select>");

		// The script has to follow the select because it registers the handler that the onchange
		// attribute refers to by name.
		if (automaticJavascriptGeneration) {
			buffer.append("\n")
				.append(generateJavascript(actionHandlerScripts, jsHandlerName));
		}

		final JspWriter writer = pageContext.getOut();
		try {
			writer.write(buffer.toString());
		} catch (final IOException ex) {
			throw new JspException(ex);
		}

		return SKIP_BODY;
	}

	private String generateJavascript(final List<String> actionHandlerScripts, final String jsHandlerName) {
		final StringBuilder buffer = new StringBuilder();

		buffer.append("<script type='text/javascript'>\n");

		buffer.append(String.format("var actionHandler = new YAHOO.codebeamer.ComboBoxActionHandler('%s');", jsHandlerName))
				.append("\n");

		// With no handlers the registerActions call is left out entirely; the handler object is
		// still created so onchange can resolve it.
		if (!actionHandlerScripts.isEmpty()) {
			buffer.append("actionHandler.registerActions({\n");
			for (int i = 0; i < actionHandlerScripts.size(); i++) {
				buffer.append(actionHandlerScripts.get(i));
				// Comma between entries only, so the last one has no trailing comma inside the
				// object literal.
				if (i < actionHandlerScripts.size() - 1) {
					buffer.append(",");
				}
				buffer.append("\n");
			}
			buffer.append("});\n");
		}

		if (!StringUtils.isEmpty(onBeforeSubmit)) {
			buffer.append("actionHandler.onBeforeSubmit= function(form, action) {")
					.append(onBeforeSubmit)
					.append("};\n");
		}

		buffer.append("</script>\n");
		return buffer.toString();
	}

	/** Function will generate a js obj entry : actionKey: function. Eg: 'actionKey:function(form,action){}' */
	private String createAutomaticHandlerJavascript(final String key, final ActionItem action) {

		String actionFunction = null;
		// onClick has precedence over the URL; the URL is JavaScript-escaped because it is placed
		// inside a double-quoted string.
		if (!StringUtils.isEmpty(action.getOnClick())) {
			actionFunction = action.getOnClick();
		} else if (!StringUtils.isEmpty(action.getUrl())) {
			actionFunction = String.format("document.location.href=\"%s\";", JavaScriptUtils.javaScriptEscape(action.getUrl()));
		}

		// Every rendered action needs either onClick or a URL, otherwise the option would have no
		// handler to dispatch to.
		if (actionFunction == null) {
			throw new IllegalStateException("Neither URL, nor onClick function is provided for action:" + action);
		}

		final String script = String.format(" '%s' : function(form, action) { %s }", key, actionFunction);

		if (logger.isDebugEnabled()) {
			logger.debug("Script for key " + key + " is :" + script + " (action=" + action + ")");
		}
		return script;
	}

}
