package com.oblavel.codebeamer.taglib.actionmenu;

import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.MessageSource;

/**
 * Class for advanced rendering button panel, like the View panel in Tracker items tab.
 * It works in the same way as ActionMenuTag.java, but uses the buttonKeys attribute,
 * which works in the same way as keys, and the action are rendered as buttons
 * before <em>more..</em> combo menu.
 */
public class CombinedActionMenuTag extends ActionMenuTag {
	
	/**
	 * Comma separated list of keys for buttons
	 */
	private String buttonKeys;
	
	/**
	 * Optional active button selector: this option is a key of active button.
	 * Rendered with dedicated highlighting classes.
	 */
	private String activeButtonKey;
	
	/**
	 * Whether hiding "More.." arrow menu or not
	 */
	private boolean hideMoreArrow;

	
	@Override
	public int doEndTag() throws JspException {
		try {
			/* Built actions */
			final Map<String, ActionItem> builtActions = getBuiltActions();
			// When there are no actions, nothing is written at all, not even the container div.
			if (builtActions == null || builtActions.isEmpty()) {
				clearAll();
				return EVAL_PAGE;
			}
			
			/* Build CSS class */
			final Writer writer = pageContext.getOut();
			// The base class is always present; the trim only strips the trailing space when no
			// extra cssClass is given.
			final String classValue = StringUtils.trimToEmpty("viewsMenuContainer " + StringUtils.trimToEmpty(cssClass));
			final String styleValue = StringUtils.trimToNull(cssStyle);
			writer.write("<div");
			writer.write(" class=\"" + StringEscapeUtils.escapeHtml4(classValue) + "\"");
			if (styleValue != null) {
				writer.write(" style=\"" + StringEscapeUtils.escapeHtml4(styleValue) + "\"");
			}
			writer.write(">");
			writer.write("<span class='label'>" + translate("tracker.view.plural", null) + "</span>");
			writer.write("<div class='viewsMenu'>");

			/* Render buttons first */
			if (StringUtils.isNotBlank(buttonKeys)) {
				// Button keys are not trimmed here, so "a, b" looks up " b" and does not match key
				// "b".
				for (String buttonKey : buttonKeys.split(",")) {
					if (builtActions.containsKey(buttonKey)) {
						writer.write(renderButton(builtActions.get(buttonKey), buttonKey.equals(activeButtonKey)));
						// Removing a rendered button keeps it out of the "More.." menu; this
						// changes the map returned by getBuiltActions, which the super.doEndTag
						// call below then renders.
						builtActions.remove(buttonKey);
					}
				}
			}

			/* Rendering optional "More.." arrow */
			if (builtActions.isEmpty() || hideMoreArrow) {
				clearAll();
			} else {
				writer.write("<span class=\"viewControl simpleDropdownMenu\" style=\"float: right;\">");
				// The parent tag writes the dropdown into the same writer, so it lands inside this
				// span; its return value is not used and this method always returns EVAL_PAGE.
				super.doEndTag();
				writer.write("</span>");
			}

			writer.write("</div>");
			writer.write("</div>"); 				
		} catch(IOException ex) {
			throw new JspException(ex);
		}
		
		return EVAL_PAGE;
	}
	
	/**
	 * Render action item as a button
	 * 
	 * @param item Action item
	 * @param isActive Optional selector whether button is active
	 * 
	 * @return Button code
	 */
	private String renderButton(ActionItem item, boolean isActive) {
		final HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
		final String title = StringEscapeUtils.escapeHtml4(translate(item.getLabel(), item.getLabelParams()));
		final String extraClasses = StringUtils.isNotBlank(item.getCssClass()) ? " " + StringEscapeUtils.escapeHtml4(item.getCssClass()) : "";
		final String iconSrc = StringUtils.isNotBlank(item.getToolbarIcon()) ? " <img src='" + item.addContextPathIfNeeded(request.getContextPath(), item.getToolbarIcon()) + "'/>" : "";
		final String onClickAttribute = StringUtils.isNotBlank(item.getOnClick()) ? " onclick=\"" + item.getOnClick() + "\"" : "";

		// The URL, title and CSS classes are HTML-escaped, but the onclick value and icon src are
		// written as given.
		return "<a href='" + StringEscapeUtils.escapeHtml4(item.getUrl()) + "' title='" + title + "' class='viewControl viewButton" + extraClasses + (isActive ? " active" : "") + "'" + onClickAttribute + ">" + iconSrc + "</a>";
	}
	
	private String translate(String key, List<?> params) {
		final HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
		final MessageSource messageSource = getMessageSource();
		// Label parameters are passed as message arguments; a null list becomes an empty array,
		// and the request locale picks the translation.
		return messageSource.getMessage(key, params != null ? params.toArray() : new Object[0], request.getLocale());
	}

	public String getButtonKeys() {
		return buttonKeys;
	}

	public void setButtonKeys(String buttonKeys) {
		this.buttonKeys = buttonKeys;
	}

	public String getActiveButtonKey() {
		return activeButtonKey;
	}

	public void setActiveButtonKey(String activeButtonKey) {
		this.activeButtonKey = activeButtonKey;
	}

	public boolean isHideMoreArrow() {
		return hideMoreArrow;
	}

	public void setHideMoreArrow(boolean hideMoreArrow) {
		this.hideMoreArrow = hideMoreArrow;
	}

}
