/*
 * Wicket Border that puts its body and a title label inside a "dialog" container, and generates
 * JavaScript that builds a YUI tooltip, panel or dialog around that element. On each render,
 * onBeforeRender (re)builds a header script from YUIInlineDialogTemplate.js, filled with the
 * values from getTemplateVariables, and schedules the object's pageLoadInit on DOM ready. The
 * JavaScript object name comes from the dialog's markup id, so the show and hide scripts address
 * the same object. Settings changed through the fluent setters appear in the script built at the
 * next render.
 */
package com.oblavel.codebeamer.wicket.components;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.IBehavior;
import org.apache.wicket.markup.html.JavascriptPackageResource;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.border.Border;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.util.template.TextTemplateHeaderContributor;

/** Creates an inline dialog using YUI's Dialog component */
public class YUIInlineDialog extends Border {
	private static final Logger logger = Logger.getLogger(YUIInlineDialog.class);
	
	public static enum Type {
		/**
		 * The chosen value goes into the template variables as the enum itself, so it is rendered
		 * by its name, such as "Dialog".
		 */
		Tooltip,
		Panel,
		Dialog
	};
	
	private WebMarkupContainer dialog;
	private String title = "";
	private String jsonConfig = null;
	private Component alignTo = null;
	/**
	 * Corner codes are only used when alignTo is set; they form the YUI "context" array together
	 * with the aligned element's id.
	 */
	protected String overlayCorner = "tl";
	protected String contextCorner = "bl";
	
	private String handleSubmitScript = null;
	private String handleCancelScript = null;
	private String okButtonTitle = null;
	
	private Type type = Type.Dialog;
	
	/**
	 * Holds the current header contributor so it can be removed before a new one replaces it.
	 */
	private IBehavior initJavascript = null;
	/**
	 * When true, the script is rebuilt on every render so that setter changes show up; when false,
	 * it is built only on the first render.
	 */
	protected boolean reinitializeOnEachRender = true;

	/** The constructor with the embedded markup */
	public YUIInlineDialog(String id) {
		super(id);
		
		this.setOutputMarkupId(true);
		
		this.add(dialog = new WebMarkupContainer("dialog"));
		
		// The PropertyModel reads title at render time, so setTitle after construction still
		// changes the label.
		dialog.add(new Label("title", new PropertyModel(this, "title")));
		// Placing the border's body container inside the dialog makes the wrapped content part of
		// the YUI dialog element.
		dialog.add(getBodyContainer());
		// The dialog's markup id is needed as the template "id" and in getJavascriptObjectName.
		dialog.setOutputMarkupId(true);

		this.add(JavascriptPackageResource.getHeaderContribution(YUIInlineDialog.class, "YUIInlineDialog.js"));
	}
	
	@Override
	protected void onBeforeRender() {
		if (initJavascript == null || reinitializeOnEachRender) {
			if (initJavascript != null) {
				logger.debug("Removing previous init-javascript:" + initJavascript);
				// Removing the old contributor stops a second initialization script being added to
				// the page header.
				this.remove(initJavascript);
			}

			initJavascript = createInitJavascript();
			
			this.add(initJavascript);
		}

		// A new page-load call is added on every render; its setters mark it temporary and not run
		// on Ajax.
		this.add(new ExecuteJavascriptBehavior(String.format("YAHOO.util.Event.onDOMReady(%s.pageLoadInit);", getJavascriptObjectName())).
				setTemporary(true).
				setExecuteOnAjax(false));

		super.onBeforeRender();
	}
	
	protected TextTemplateHeaderContributor createInitJavascript() {
		Map<String,Object> variables = getTemplateVariables();
		if (logger.isDebugEnabled()) {
			logger.debug("Script variables:" + variables);
		}
		
		// HashMap is Serializable, so the cast lets the variables be held in a Model and
		// substituted into the template.
		TextTemplateHeaderContributor _initJavascript = TextTemplateHeaderContributor.forJavaScript(YUIInlineDialog.class, "YUIInlineDialogTemplate.js", new Model((Serializable)variables));
		logger.debug("Creating intialization javascript:" + _initJavascript);
		
		return _initJavascript;
	}

	protected Map<String,Object> getTemplateVariables() {
		Map<String,Object> variables = new HashMap<String,Object>(10);
		variables.put("id", dialog.getMarkupId());
		if (alignTo != null) {
			// Example: alignTo with markup id "btn5" and default corners gives ['btn5','tl','bl'];
			// without alignTo, the JavaScript literal null is passed.
			variables.put("context", createContextElementString(alignTo.getMarkupId()));
		} else {
			variables.put("context", "null");
		}
		// Unlike the scripts and config below, a null OK-button title is passed unchanged rather
		// than replaced with a default.
		variables.put("okButtonTitle", okButtonTitle);
		// A missing config becomes an empty JSON object, and missing handler scripts become empty
		// strings.
		variables.put("jsonConfig", jsonConfig == null ? "{}" : jsonConfig);
		variables.put("handleSubmitScript", handleSubmitScript == null ? "" : handleSubmitScript);
		variables.put("handleCancelScript", handleCancelScript == null ? "" : handleCancelScript);
		variables.put("type", type);

		return variables;
	}
	
	protected String createContextElementString(String markupId) {
		return String.format("['%s','%s','%s']", markupId, overlayCorner, contextCorner);
	}
	
	public Type getType() {
		return this.type;
	}
	
	public void setType(Type type) {
		this.type = type;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public YUIInlineDialog setTitle(String title) {
		this.title = title;
		return this;
	}
	
	/** Sets the JSON config object of the YUI dialog */
	public void setJsonConfig(String jsonConfig) {
		this.jsonConfig = jsonConfig;
	}
	
	/** Returns the JSON config object */
	public String getJsonConfig() {
		return jsonConfig;
	}
	
	public String getJavascriptObjectName() {
		// Example: a dialog markup id of "dialog12" gives the object name
		// "YUIInlineDialogdialog12", and show script "YUIInlineDialogdialog12.show();".
		return String.format("YUIInlineDialog%s", dialog.getMarkupId());
	}
	
	public String getShowDialogJavascript() {
		return getJavascriptObjectName() + ".show();";
	}
	
	/** Returns the javascript which hides the dialog */
	public String getHideDialogJavascript() {
		return getJavascriptObjectName() + ".hide();";
	}
	
	public YUIInlineDialog setAlignTo(Component alignTo) {
		this.alignTo = alignTo;
		if (alignTo != null) {
			// Forcing a markup id ensures the id used in the context array refers to a real
			// element.
			alignTo.setOutputMarkupId(true);
		}
		
		return this;
	}
	
	/** Sets from where the tooltip will be aligned. Passed to the YUI component as "context" property */ 
	public YUIInlineDialog setAlignTo(Component alignTo, String overlayCorner, String contextCorner) {
		// The corners are stored after alignment is set; like all settings, they reach the page
		// only when the script is next built.
		setAlignTo(alignTo);
		this.overlayCorner = overlayCorner;
		this.contextCorner = contextCorner;


		return this;
	}

	public String getOkButtonTitle() {
		return okButtonTitle;
	}

	public YUIInlineDialog setOkButtonTitle(String okButtonTitle) {
		this.okButtonTitle = okButtonTitle;
		return this;
	}

	public String getHandleSubmitScript() {
		return handleSubmitScript;
	}

	public YUIInlineDialog setHandleSubmitScript(String handleSubmitScript) {
		this.handleSubmitScript = handleSubmitScript;
		return this;
	}

	public String getHandleCancelScript() {
		return handleCancelScript;
	}

	public YUIInlineDialog setHandleCancelScript(String handleCancelScript) {
		this.handleCancelScript = handleCancelScript;
		return this;
	}
}
