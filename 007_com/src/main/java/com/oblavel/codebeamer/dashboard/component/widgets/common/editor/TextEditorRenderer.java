/*
 * Renders the dashboard editor field for rich text widget attributes. It first renders a WYSIWYG
 * editor JSP into a string, passing it the value, the dashboard and a new upload conversation id
 * as request attributes. It then puts that HTML and the same conversation id into a Velocity
 * context along with the basic field attributes. Last, it renders text-editor.vm in the request's
 * locale, so the outer template and the embedded editor share one upload conversation.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TextAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The renderer for text attributes.
 */
@Component
@Qualifier("textEditorRenderer")
public class TextEditorRenderer implements WidgetEditorFieldRenderer<TextAttribute> {

	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";
	private static final String TEMPLATE = "text-editor.vm";

	private final TemplateRenderer templateRenderer;
	private final BasicFieldEditorModelPopulator<VelocityContext> modelPopulator;

	@Autowired
	public TextEditorRenderer(final TemplateRenderer templateRenderer,
			@Qualifier("velocityBasicFieldEditorModelPopulator") final BasicFieldEditorModelPopulator<VelocityContext> modelPopulator) {
		this.templateRenderer = templateRenderer;
		this.modelPopulator = modelPopulator;
	}

	/**
	 * @see com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer#render
	 */
	@Override
	public String render(final WidgetEditorFieldRenderingContext renderingContext, final TextAttribute widgetAttribute) {
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");

		final VelocityContext velocityContext = new VelocityContext();

		this.modelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);

		// The editor must be rendered before the template, because it produces both the "editor"
		// HTML and the uploadConversationId entry the template reads.
		final String editor = renderEditor(renderingContext, widgetAttribute, velocityContext);
		velocityContext.put("editor", editor);

		return this.templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext, new TemplateRenderer.Parameters(
				renderingContext.getRequest().getLocale(), false));
	}

	/**
	 * Passes data to the JSP through request attributes. These stay on the request after the call
	 * and are overwritten by any later text editor rendered in the same request.
	 */
	private String renderEditor(final RenderingContext renderingContext, final TextAttribute widgetAttribute,
			final VelocityContext context) {

		final HttpServletRequest request = renderingContext.getRequest();
		// A null value is given to the editor as an empty string, and any other value is given as
		// its toString.
		request.setAttribute("value", widgetAttribute.getValue() != null ? widgetAttribute.getValue().toString() : "");
		request.setAttribute("entity", renderingContext.getDashboard());

		// Each render opens a new upload conversation. Its id goes both to the JSP, through the
		// request, and to the Velocity context, so uploads made in the editor can be tied to this
		// field.
		String uploadConversationId = UploadStorage.newConversationId();
		request.setAttribute("uploadConversationId", uploadConversationId);
		context.put("uploadConversationId", uploadConversationId);
		return ControllerUtils.renderJSP(request, "/dashboard/wysiwygEditorComponent.jsp");
	}

	/**
	 * @see com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer#isCapableOfRenderingAttribute
	 */
	@Override
	public boolean isCapableOfRenderingAttribute(final WidgetAttribute widgetAttribute) {
		return widgetAttribute instanceof TextAttribute;
	}
}
