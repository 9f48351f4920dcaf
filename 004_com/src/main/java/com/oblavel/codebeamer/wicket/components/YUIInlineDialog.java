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

/**
 * Implements inline YUI panel.
 *
 */
public class YUIInlineDialog extends Border {

	private static final Logger logger = Logger.getLogger(YUIInlineDialog.class);

	/**
	 * Wicket Id for the Dialog node.
	 */
	private WebMarkupContainer dialog;

	/**
	 * Title of the dialog.
	 */
	private String title = "";

	/**
	 * Config options for the YUI dialog.
	 */
	private String jsonConfig = null;

	/**
	 * Element to align to.
	 */
	private Component alignTo = null;

	/**
	 * Overlay corner
	 */
	protected String overlayCorner = "tl";
	/**
	 * Context corner
	 */
	protected String contextCorner = "bl";

	/**
	 * Handle yes callback
	 */
	private String handleSubmitScript = null;
	/**
	 * Handle cancel callback
	 */
	private String handleCancelScript = null;

	/**
	 * Title of OK button
	 */
	private String okButtonTitle = null;

	/**
	 * Constants for type
	 */
	public enum Type { Tooltip, Panel, Dialog };
	private Type type = Type.Dialog;

	/**
	 * Javascript to bootstrap the inline display.
	 */
	private IBehavior initJavascript = null;

	/**
	 * When set to true, the init-javascript is regenerated.
	 */
	protected boolean reinitializeOnEachRender = true;

	/**
	 * Construct an empty dialog.
	 *
	 * @param id
	 */
	public YUIInlineDialog(String id) {
		super(id);
		setOutputMarkupId(true);

		add(dialog = new WebMarkupContainer("dialog"));
		// The title is read through a property model, so a later setTitle shows on the next render
		// without rebuilding the label.
		dialog.add(new Label("title", new PropertyModel(this, "title")));
		dialog.add(getBodyContainer());
		dialog.setOutputMarkupId(true);

		add(JavascriptPackageResource.getHeaderContribution(YUIInlineDialog.class, "YUIInlineDialog.js"));
	}

	@Override
	protected void onBeforeRender() {
		// The init script is rebuilt on every render by default, and otherwise only once; the old
		// contributor is removed first so that two copies are never attached.
		if (initJavascript == null || reinitializeOnEachRender) {
			// generate javascript
			if (initJavascript != null) {
				logger.debug("Removing previous init-javascript:" + initJavascript);
				remove(initJavascript);
			}

			initJavascript = createInitJavascript();
			add(initJavascript);
		}

		// Add trigger after page load
		add(new ExecuteJavascriptBehavior(String.format("YAHOO.util.Event.onDOMReady(%s.pageLoadInit);", getJavascriptObjectName()))
				.setTemporary(true)
				.setExecuteOnAjax(false));

		// The behaviors must be added before super.onBeforeRender so that they take part in this
		// render.
		super.onBeforeRender();
	}

	/**
	 * Creates the script to bootstrap the dialog.
	 *
	 * @return the dynamic javscript
	 */
	protected TextTemplateHeaderContributor createInitJavascript() {
		Map<String, Object> variables = getTemplateVariables();
		if (logger.isDebugEnabled()) {
			logger.debug("Script variables:" + variables);
		}

		// Append init-javascript
		TextTemplateHeaderContributor initScriptContributor = TextTemplateHeaderContributor.forJavaScript(
				YUIInlineDialog.class, "YUIInlineDialogTemplate.js",
				new Model((Serializable)variables));

		logger.debug("Creating intialization javascript:" + initScriptContributor);

		return initScriptContributor;
	}

	/**
	 * @return client-side substitutions for the javascript.
	 */
	protected Map<String, Object> getTemplateVariables() {
		Map<String, Object> variables = new HashMap<String, Object>(10);

		// .yui-skin-sam #id.panel
		variables.put("id", dialog.getMarkupId());

		// With no alignment target the template gets the literal "null", so the client dialog gets
		// no context.
		if (alignTo != null) {
			// Align element
			variables.put("context", createContextElementString(alignTo.getMarkupId()));
		} else {
			variables.put("context", "null");
		}

		// The OK button title is passed through as is and may be null, unlike the script values,
		// which become empty strings.
		variables.put("okButtonTitle", this.okButtonTitle);

		// Config options
		variables.put("jsonConfig", jsonConfig == null ? "{}" : jsonConfig);

		variables.put("handleSubmitScript", handleSubmitScript == null ? "" : handleSubmitScript);
		variables.put("handleCancelScript", handleCancelScript == null ? "" : handleCancelScript);
		variables.put("type", type);

		return variables;
	}

	/**
	 * Return the context element for the given markup id.
	 *
	 * @return
	 */
	protected String createContextElementString(String markupId) {
		// This yields, for example, "['btn1','tl','bl',['beforeShow', 'windowResize']]" for markup
		// id btn1 with the default corners, so alignment is redone on show and on resize.
		return String.format("['%s','%s','%s',['beforeShow', 'windowResize']]",
				markupId, overlayCorner, contextCorner);
	}

	/**
	 * Choose dialog-type.
	 */
	public Type getType() {
		return type;
	}

	/**
	 * Choose dialog-type.
	 *
	 * @param type
	 */
	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * @return title of the dialog
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Set the title of the dialog
	 *
	 * @param title
	 * @return
	 */
	public YUIInlineDialog setTitle(final String title) {
		this.title = title;
		return this;
	}

	public void setJsonConfig(String jsonConfig) {
		this.jsonConfig = jsonConfig;
	}

	public String getJsonConfig() {
		return jsonConfig;
	}

	/**
	 * @return the generated javascript object.
	 */
	public String getJavascriptObjectName() {
		// The object name embeds the dialog's markup id, for example YUIInlineDialogdialog12,
		// which keeps several dialogs on one page apart; the show and hide scripts depend on it.
		return String.format("YUIInlineDialog%s", this.dialog.getMarkupId());
	}

	/**
	 * @return the javascript necessary to show the dialog.
	 */
	public String getShowDialogJavascript() {
		return getJavascriptObjectName() + ".show();";
	}

	/**
	 * @return the javascript necessary to hide the dialog.
	 */
	public String getHideDialogJavascript() {
		return getJavascriptObjectName() + ".hide();";
	}

	/**
	 * Sets the component the dialog should be aligned to.
	 *
	 * @param alignTo
	 * @return
	 */
	public YUIInlineDialog setAlignTo(Component alignTo) {
		this.alignTo = alignTo;
		if (alignTo != null) {
			// The target must output its markup id, because its id is put into the context string.
			alignTo.setOutputMarkupId(true);
		}
		return this;
	}

	/**
	 * Sets the component the dialog should be aligned to.
	 *
	 * @param alignTo
	 * @param overlayCorner tl tr bl
	 * @param contextCorner
	 *
	 * @return
	 */
	public YUIInlineDialog setAlignTo(Component alignTo, final String overlayCorner, final String contextCorner) {
		// The corners are set after the target, and are used only when the target is not null.
		setAlignTo(alignTo);
		this.overlayCorner = overlayCorner;
		this.contextCorner = contextCorner;

		return this;
	}

	/**
	 * @return OK button title
	 */
	public String getOkButtonTitle() {
		return okButtonTitle;
	}

	/**
	 * @param okButtonTitle OK button title, eg. "View", "Set"
	 */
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
