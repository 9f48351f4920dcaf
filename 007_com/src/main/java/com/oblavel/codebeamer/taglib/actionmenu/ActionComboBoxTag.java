/*
 * Renders a select element whose options are action items and writes it to the page. Actions are
 * taken from the actions map through an ActionSelector that uses the keys string, and labels are
 * localized through the request's MessageSource when one is available. The tag runs in one of two
 * modes. In manual mode the caller's onchange script is used and each option's value is the action
 * URL. In automatic mode a generated handler name links the select's onchange to a script block
 * that registers one function per option key.
 */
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

public class ActionComboBoxTag extends TagSupport {
	private static final Logger logger = Logger.getLogger(ActionComboBoxTag.class);

	/**
	 * Static counter shared by every instance and incremented once per automatic-mode render, so
	 * each such combo box gets its own handler name, e.g. actionComboBoxTagHandler_0, then
	 * actionComboBoxTagHandler_1.
	 */
	private static int uniqueId = 0;

	private Map<String, ActionItem> actions;

	private String keys;

	private String onchange;

	/**
	 * When true, onchange must be left empty, and both the option values and the trailing script
	 * are generated.
	 */
	private boolean automaticJavascriptGeneration = false;

	private boolean submitForm = true;

    /**
     * JavaScript body placed inside a function(form, action) that is assigned to the generated
     * handler; it is emitted only in automatic mode and only when not empty.
     */
    private String onBeforeSubmit = null;

	public void setActions(Map<String, ActionItem> actions) {
		this.actions = actions;
	}

	public void setKeys(String keys) {
		this.keys = keys;
	}

	public void setOnchange(String onchange) {
		this.onchange = onchange;
	}

	public boolean isSubmitForm() {
		return submitForm;
	}

	public void setSubmitForm(boolean submitForm) {
		this.submitForm = submitForm;
	}

    public void setOnBeforeSubmit(String onBeforeSubmit) {
        this.onBeforeSubmit = onBeforeSubmit;
    }

	public boolean isAutomaticJavascriptGeneration() {
		return automaticJavascriptGeneration;
	}

	public void setAutomaticJavascriptGeneration(boolean automaticJavascriptGeneration) {
		this.automaticJavascriptGeneration = automaticJavascriptGeneration;
	}

	@Override
	public int doStartTag() throws JspException {
		super.doStartTag();

		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		final MessageSource messageSource = ControllerUtils.getMessageSource(request);
        final StringBuilder buffer = new StringBuilder(256);
        final List<String> actionHandlerScripts = new ArrayList<String>();
        String onchangeScript = onchange;
		String jsHandlerName = null;
		// Exactly one of onchange or automatic generation must be used: if both or neither are
		// set, an IllegalArgumentException is thrown before any output is written.
		if(automaticJavascriptGeneration) {
			if(!StringUtils.isEmpty(onchangeScript)) {
				throw new IllegalArgumentException("Onchange event handler must not be used, when automaticJavascriptGeneration is 'true'");
			}
			jsHandlerName = "actionComboBoxTagHandler_"+(uniqueId++);
			// The generated onchange looks up the client-side handler by the same name that
			// generateJavascript creates, and returns that handler's result.
			onchangeScript = String.format("return codebeamer.ComboBoxActionHandler.get('%s').onSelectionChange(this);", jsHandlerName);
		} else if(StringUtils.isEmpty(onchangeScript)) {
			throw new IllegalArgumentException("Missing onchange handler (or turn on automaticJavascriptGeneration).");
		}

        buffer.append("<select class=\"actionComboBox\"");
        buffer.append(" onchange=\"").append(onchangeScript).append("\"");

        if (getId() != null) {
            buffer.append(" id='").append(getId()).append("'");
        }
        buffer.append(">");

        // Fallback title, also passed as the default when the message code is missing.
        String extraActions = "Extra actions...";
		if (messageSource != null) {
			extraActions = messageSource.getMessage("menu.extras.title", null, extraActions, request.getLocale());
		}

        // The first option is the visible title and carries no value.
        buffer.append("<option>").append(extraActions).append("</option>\n");

		// Snapshot of the buffer length, used after processing to detect whether any action option
		// was appended.
		int lengthBeforeActions = buffer.length();
        ActionSelector selector = new ActionSelector(actions, keys) {
        	@Override
            public void onAction(String key, ActionItem action) {
        		// Null and disabled actions produce no option at all.
        		if(action != null && !action.isDisabled()) {
	                buffer.append("\t<option class=\"actionComboBoxOption\"");
	                if(!automaticJavascriptGeneration) {
		                // In manual mode the option value holds the URL for the caller's onchange
		                // to use. In automatic mode it holds the key, which matches the entry
		                // registered for that action in the script.
		                buffer.append(" value=\"").append(action.getUrl()).append("\"");
	                } else {
	                	buffer.append(String.format(" value=\"%s\"", key));
	                	actionHandlerScripts.add(createAutomaticHandlerJavascript(key, action));
	                }
	                if(action.isDisabled()) {
	                    buffer.append(" disabled=\"disabled\"");
	                }
                    String label = action.getLabel();
					if (messageSource != null) {
						// The label is treated as a message code and falls back to itself when no
						// message exists.
						label = messageSource.getMessage(label, null, label, request.getLocale());
					}
	                buffer.append(">").append(label).append("</option>\n");
                    buffer.append(action.printHTMLFragments(request));
        		}
            }
        };
        selector.process();

		// The length is unchanged only when every action was skipped, so the empty menu gets an
		// optgroup marked "not available".
		if(lengthBeforeActions == buffer.length()) {
			//empty Extras menu
			buffer.append("<optgroup label=\"not available\"></optgroup>");
		}

		buffer.append("</select>");
		if(automaticJavascriptGeneration) {
			// The script follows the select, so the handler is created after the element exists in
			// the markup.
			buffer.append("\n").append(generateJavascript(actionHandlerScripts, jsHandlerName));
		}

        JspWriter writer = pageContext.getOut();
        try {
            writer.write(buffer.toString());
        } catch (IOException ex) {
            throw new JspException(ex);
        }
		// Any tag body is ignored.
		return SKIP_BODY;
	}

    /**
     * Builds a script that creates the handler under jsHandlerName and optionally registers the
     * per-key functions as one object literal. Entries are comma-separated with no trailing comma,
     * e.g. two keys give "'a' : ...,\n 'b' : ...\n". The registerActions call is skipped when the
     * list is empty.
     */
    private String generateJavascript(List<String> actionHandlerScripts, String jsHandlerName) {
    	StringBuilder buffer = new StringBuilder();
    	buffer.append("<script type='text/javascript'>\n");
    	buffer.append(String.format("var actionHandler = new codebeamer.ComboBoxActionHandler('%s');", jsHandlerName)).append("\n");
    	if(!actionHandlerScripts.isEmpty()) {
    		buffer.append("actionHandler.registerActions({\n");
    		for(int i=0; i<actionHandlerScripts.size(); i++) {
    			buffer.append(actionHandlerScripts.get(i));
    			if(i<actionHandlerScripts.size()-1) {
    				buffer.append(",");
    			}
    			buffer.append("\n");
    		}
    		buffer.append("});\n");
    	}
        if (!StringUtils.isEmpty(onBeforeSubmit)) {
            buffer.append("actionHandler.onBeforeSubmit= function(form, action) {").append(onBeforeSubmit).append("};\n");
        }

        buffer.append("</script>\n");
		return buffer.toString();
	}

    /**
     * Create:
     *
     *  'key' : function(form, action) { onClick script or location change to the action's URL }
     */
	private String createAutomaticHandlerJavascript(String key, ActionItem action) {
		String actionFunction = null;
		// onClick takes precedence over the URL. A URL becomes a JavaScript-escaped navigation,
		// and an action with neither throws IllegalStateException, which propagates out of
		// doStartTag.
		if(!StringUtils.isEmpty(action.getOnClick())) {
			actionFunction = action.getOnClick();
		} else if(!StringUtils.isEmpty(action.getUrl())) {
			actionFunction = String.format("document.location.href=\"%s\";", JavaScriptUtils.javaScriptEscape(action.getUrl()));
		}
		if(actionFunction==null) {
			throw new IllegalStateException("Neither URL, nor onClick function is provided for action:"+action);
		}
		String script = String.format(" '%s' : function(form, action) { %s }", key, actionFunction);
		if(logger.isDebugEnabled()) {
			logger.debug("Script for key "+key+" is :"+script+" (action="+action+")");
		}
		return script;
	}
}
